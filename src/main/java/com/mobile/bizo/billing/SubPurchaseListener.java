/*
 * Second step of the purchase query: appends the subscription records to the list the in-app step
 * filled, caches only these subscription records in the activity, and, when a callback exists,
 * posts SubPurchaseRunnable to the UI thread. A failed response is only logged, so the callback is
 * not called.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Logger;

import java.util.List;

class SubPurchaseListener implements PurchasesResponseListener {
	final PurchaseQueryListener listener;

	SubPurchaseListener(PurchaseQueryListener listener) {
		this.listener = listener;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult responseCode,
			List<Purchase> records) {
		if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			listener.purchases.addAll(records);
			listener.activity.cachePurchases(records);
			if(listener.callback != null) {
				listener.activity.runOnUiThread(new SubPurchaseRunnable(this));
			}
		} else {
			Logger.debug(BillingActivity.LOG_TAG,
					"Querying sub purchases has failed. "
							+ responseCode.getDebugMessage());
		}
	}
}
