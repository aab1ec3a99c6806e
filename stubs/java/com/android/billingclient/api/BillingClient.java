// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.BillingClient.
// Billing is unavailable (setup reports BILLING_UNAVAILABLE, isReady() stays false) unless a test has
// set purchases with setTestPurchases: then setup succeeds and the purchase queries return them. SKU
// queries return nothing and no billing flow can be launched. Callbacks come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingClient {
	/**
	 * Static, so all clients share these purchases, and they stay set across tests until a test
	 * passes null.
	 */
	private static final Map<String, List<Purchase>> testPurchases = new ConcurrentHashMap<>();
	private boolean ready;

	private BillingClient() {
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	/** Tests only: the purchases owned for a SKU type (SkuType.INAPP or SUBS); null removes them. */
	public static void setTestPurchases(String productType, List<Purchase> purchases) {
		if (purchases == null) testPurchases.remove(productType);
		else testPurchases.put(productType, new ArrayList<>(purchases));
	}

	public boolean isReady() {
		return ready;
	}

	public void startConnection(BillingClientStateListener listener) {
		ready = !testPurchases.isEmpty();
		BillingResult result = result();
		post(() -> listener.onBillingSetupFinished(result));
	}

	public void endConnection() {
		ready = false;
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).setDebugMessage("Billing unavailable").build();
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		BillingResult result = result();
		post(() -> listener.onSkuDetailsResponse(result, new ArrayList<>()));
	}

	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		BillingResult result = result();
		List<Purchase> purchases = new ArrayList<>(ready ? testPurchases.getOrDefault(skuType, Collections.emptyList()) : Collections.emptyList());
		post(() -> listener.onQueryPurchasesResponse(result, purchases));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		BillingResult result = result();
		// The consumed purchase stays in the test list, so later queries still return it, whereas
		// Play drops a consumed purchase.
		post(() -> listener.onConsumeResponse(result, params.purchaseToken));
	}

	/**
	 * Acknowledging changes nothing here, so isAcknowledged on the test purchases keeps its JSON
	 * value.
	 */
	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		BillingResult result = result();
		post(() -> listener.onAcknowledgePurchaseResponse(result));
	}

	private BillingResult result() {
		return ready ? BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).setDebugMessage("").build()
				: BillingResult.newBuilder().setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).setDebugMessage("Billing unavailable").build();
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static final class Builder {
		public Builder enablePendingPurchases() {
			return this;
		}

		/**
		 * The listener is dropped, so onPurchasesUpdated never fires here, while the library
		 * reports purchase results through it.
		 */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public BillingClient build() {
			return new BillingClient();
		}
	}

	/**
	 * Only two codes exist here; the library defines more.
	 */
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int BILLING_UNAVAILABLE = 3;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}
}
