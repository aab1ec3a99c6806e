/*
 * Bridges a sku details query to the purchase flow. It picks the requested sku's details and hands
 * them, with the update params, to PurchaseFlowRunnable on the UI thread.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.Map;

/**
 * Waits for the details query started by purchase() and launches the flow for the sku.
 */
class PurchaseFlowCallback implements BillingActivity.InventoryCallback {
	final BillingActivity activity;
	final String sku;
	final BillingFlowParams.SubscriptionUpdateParams params;

	PurchaseFlowCallback(BillingActivity activity, String sku,
			BillingFlowParams.SubscriptionUpdateParams params) {
		this.activity = activity;
		this.sku = sku;
		this.params = params;
	}

	@Override
	public void onInventoryReceived(Map<String, SkuDetails> skuDetails, String errorMessage) {
		// A null map or a sku missing from it yields null details, which are still passed on.
		SkuDetails details = skuDetails != null ? skuDetails.get(sku) : null;
		activity.runOnUiThread(new PurchaseFlowRunnable(this, details));
	}
}
