/*
 * Forwards the subscription details response to the UI thread as a SubsDetailsRunnable; it carries
 * the map that already holds the in-app details, and the InAppDetailsRunnable through which the
 * activity and callback are reached.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

class SubsDetailsListener implements SkuDetailsResponseListener {
	final InAppDetailsRunnable runnable;
	final Map<String, SkuDetails> skuDetails;

	SubsDetailsListener(InAppDetailsRunnable runnable,
			Map<String, SkuDetails> skuDetails) {
		this.runnable = runnable;
		this.skuDetails = skuDetails;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult responseCode,
			List<SkuDetails> list) {
		runnable.listener.activity.runOnUiThread(new SubsDetailsRunnable(this, responseCode, list));
	}

}
