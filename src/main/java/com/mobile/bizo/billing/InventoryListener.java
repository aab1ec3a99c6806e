/*
 * Forwards the in-app item details response to the UI thread through runOnUiThread, where
 * InAppDetailsRunnable goes on with the inventory query; the fields hold the activity, the
 * callback and the subscription skus that later steps read.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

class InventoryListener implements SkuDetailsResponseListener {
	final BillingActivity activity;
	final BillingActivity.InventoryCallback callback;
	final List<String> subsSkus;

	InventoryListener(BillingActivity activity, BillingActivity.InventoryCallback callback,
			List<String> subsSkus) {
		this.activity = activity;
		this.callback = callback;
		this.subsSkus = subsSkus;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult responseCode,
			List<SkuDetails> list) {
		activity.runOnUiThread(new InAppDetailsRunnable(this, responseCode, list));		
	}
}
