/*
 * First step of the purchase query: appends the in-app purchase records to the shared purchases
 * list, then queries subscription purchases with a SubPurchaseListener that reads this object's
 * list, activity and callback. A failed in-app query is only logged, so the subscription query
 * never starts and the callback is not reached from here.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Logger;

import java.util.List;

class PurchaseQueryListener implements PurchasesResponseListener {
	final BillingActivity activity;
	final List<Purchase> purchases;
	final BillingActivity.PurchaseQueryCallback callback;

	PurchaseQueryListener(BillingActivity activity, List<Purchase> purchases,
			BillingActivity.PurchaseQueryCallback callback) {
		this.activity = activity;
		this.purchases = purchases;
		this.callback = callback;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult responseCode,
			List<Purchase> records) {
		if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			this.purchases.addAll(records);
			activity.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new SubPurchaseListener(this));
		} else {
			Logger.debug(BillingActivity.LOG_TAG,
					"Querying in app purchases has failed. "
							+ responseCode.getDebugMessage());
		}
	}
}
