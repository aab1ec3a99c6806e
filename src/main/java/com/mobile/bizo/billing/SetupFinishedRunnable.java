/*
 * Handles the billing setup result on the UI thread: sets the activity's setupDone flag from the
 * response code and, on success, starts restoring purchases, which goes on through
 * RestoreQueryCallback to the inventory query. The activity then gets onSetupFinished and the raw
 * result whether setup worked or not.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Logger;

class SetupFinishedRunnable implements Runnable {
	final ServiceListener listener;
	final BillingResult result;

	SetupFinishedRunnable(ServiceListener listener,
			BillingResult result) {
		this.listener = listener;
		this.result = result;
	}

	@Override
	public void run() {
		boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
		
		if(!success) { 
			Logger.error(BillingActivity.LOG_TAG, "Problem setting up in-app billing: " + result.getDebugMessage());
			listener.activity.setupDone = false;
		} else {
			listener.activity.setupDone = true;
			// Runs before onSetupFinished, so the restore is already started when the activity
			// hears of success.
			listener.activity.restorePurchases(new RestoreQueryCallback(this));
		}
		
		listener.activity.onSetupFinished(success);
		listener.activity.onBillingResult(result);
	}
}
