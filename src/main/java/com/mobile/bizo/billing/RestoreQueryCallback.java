/*
 * Once the setup's restore step has the purchases, queries the inventory and wraps the purchases
 * in an InventoryCallbackAdapter, so the details and purchases arrive together.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

class RestoreQueryCallback implements BillingActivity.PurchaseQueryCallback {
	final SetupFinishedRunnable runnable;

	RestoreQueryCallback(SetupFinishedRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onPurchasesReceived(List<Purchase> purchases) {
		runnable.listener.activity.queryInventory(new InventoryCallbackAdapter(this, purchases));		
	}
}
