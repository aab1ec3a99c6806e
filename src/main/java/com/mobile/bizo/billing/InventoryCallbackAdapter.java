package com.mobile.bizo.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

/**
 * Carries the restored purchases until the details of the extra skus arrive, then hands both to
 * onPurchasesLoaded on the UI thread.
 */
class InventoryCallbackAdapter implements BillingActivity.InventoryCallback {
	final RestoreQueryCallback restoreCallback;
	final List<Purchase> purchases;

	InventoryCallbackAdapter(RestoreQueryCallback restoreCallback, List<Purchase> purchases) {
		this.restoreCallback = restoreCallback;
		this.purchases = purchases;
	}

	@Override
	public void onInventoryReceived(Map<String, SkuDetails> skuDetails, String errorMessage) {
		restoreCallback.runnable.listener.activity.runOnUiThread(new SkuDetailsRunnable(this, skuDetails));
	}
}
