/*
 * Opens the purchase screen for the found details through the callback's activity and params, or,
 * when the details are null, reports a launch error naming the sku.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

class PurchaseFlowRunnable implements Runnable {
	final PurchaseFlowCallback callback;
	final SkuDetails details;

	PurchaseFlowRunnable(PurchaseFlowCallback callback, SkuDetails details) {
		this.callback = callback;
		this.details = details;
	}

	@Override
	public void run() {
		if(details != null) {
			callback.activity.launchBillingFlow(details, callback.params);
		} else {
			callback.activity.showPurchaseLaunchError(new RuntimeException("Sku details not found for sku=" + callback.sku));
		}
	}
}
