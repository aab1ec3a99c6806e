/*
 * Last step of the inventory query, on the UI thread: adds the subscription details to the map the
 * in-app step filled, keyed by sku, so a subscription with the same sku as an in-app item replaces
 * it.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.mobile.bizo.common.Logger;

import java.util.List;

class SubsDetailsRunnable implements Runnable {
	final SubsDetailsListener listener;
	final BillingResult responseCode;
	final List<SkuDetails> list;

	SubsDetailsRunnable(SubsDetailsListener listener,
			BillingResult responseCode, List<SkuDetails> list) {
		this.listener = listener;
		this.responseCode = responseCode;
		this.list = list;
	}

	@Override
	public void run() {
		if(responseCode != null && responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if(list != null) {
				for(SkuDetails detail : list) {
					listener.skuDetails.put(detail.getSku(), detail);
				}
			}
		} else {
			Logger.debug(BillingActivity.LOG_TAG, "Querying subs items has failed. " + (responseCode != null ? responseCode.getDebugMessage() : "Unknown reason"));
		}
		
		// Even when the subscription query fails, the map with whatever in-app details it has is
		// still cached and given to the callback with a null error.
		listener.runnable.listener.activity.cacheSkuDetails(listener.skuDetails);
		if(listener.runnable.listener.callback != null) {
			listener.runnable.listener.callback.onInventoryReceived(listener.skuDetails, null);
		}
	}
}
