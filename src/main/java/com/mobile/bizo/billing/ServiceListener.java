/*
 * Moves the billing client's setup result onto the UI thread, where SetupFinishedRunnable sets the
 * ready flag and starts restoring purchases.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClientStateListener;

import com.android.billingclient.api.BillingResult;

class ServiceListener implements BillingClientStateListener {
	final BillingActivity activity;

	ServiceListener(BillingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBillingSetupFinished(BillingResult result) {
		activity.runOnUiThread(new SetupFinishedRunnable(this, result));		
	}

	@Override
	public void onBillingServiceDisconnected() {
	}
}
