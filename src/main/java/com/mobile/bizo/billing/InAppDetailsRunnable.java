/*
 * Runs on the UI thread once the in-app item details query returns, putting each returned detail
 * into a map keyed by its sku; a failed or null result leaves the map empty and is only logged. If
 * billing is still ready it then starts the subscription details query for the listener's sku
 * list, passing the same map on so subscription details are added to it later.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mobile.bizo.common.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InAppDetailsRunnable implements Runnable {
	final InventoryListener listener;
	final BillingResult result;
	final List<SkuDetails> details;

	InAppDetailsRunnable(InventoryListener listener, BillingResult result,
			List<SkuDetails> details) {
		this.listener = listener;
		this.result = result;
		this.details = details;
	}

	@Override
	public void run() {
		Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

		if(result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if(details != null) {
				for(SkuDetails detail : details) {
					skuDetails.put(detail.getSku(), detail);
				}
			}
		} else {
			Logger.debug(BillingActivity.LOG_TAG, "Querying in app items has failed. " + (result != null ? result.getDebugMessage() : "Unknown reason"));
		}
		
		// Checked after collecting, so a failed in-app query still goes on to the subscription
		// query when billing is ready; if it is not ready, the callback gets a null map and an
		// error text.
		if(!listener.activity.isBillingReady()) {
			Logger.debug(BillingActivity.LOG_TAG, "QueryInventory: Billing not ready");
			if(listener.callback != null) {
				listener.callback.onInventoryReceived(null, "Billing not ready");
			}
			return;
		}

		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setType(BillingClient.SkuType.SUBS)
				.setSkusList(listener.subsSkus).build();	

		listener.activity.billingClient.querySkuDetailsAsync(params, new SubsDetailsListener(this, skuDetails));	
	}
}
