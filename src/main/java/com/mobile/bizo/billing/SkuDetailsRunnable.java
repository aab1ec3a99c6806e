/*
 * Ends the restore chain by giving the activity the sku details and the restored purchases in one
 * onPurchasesLoaded call. The details are copied into a new map, so null arrives as an empty map
 * and the source map is not shared.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

class SkuDetailsRunnable implements Runnable {
	final InventoryCallbackAdapter adapter;
	final Map<String, SkuDetails> skuDetails;

	SkuDetailsRunnable(
			InventoryCallbackAdapter adapter, Map<String, SkuDetails> skuDetails) {
		this.adapter = adapter;
		this.skuDetails = skuDetails;
	}

	@Override
	public void run() {
		Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
		if (this.skuDetails != null) {
			skuDetails.putAll(this.skuDetails);
		}
		adapter.restoreCallback.runnable.listener.activity.onPurchasesLoaded(skuDetails, adapter.purchases);
	}
}
