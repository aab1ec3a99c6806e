// Stand-in for the in-app billing v3 sample helper (com.android.vending.billing.util.IabHelper):
// billing is unavailable, so setup, purchase flows and inventory queries all report failure (3).
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;

public class IabHelper {
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(unavailable());
	}

	public boolean isPurchaseFlowAlreadyLaunched() {
		return false;
	}

	public void flagEndAsync() {
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		// Answers at once with failure and a null purchase. The real helper opens the Play
		// purchase screen and finishes in handleActivityResult, which here always returns false.
		listener.onIabPurchaseFinished(unavailable(), null);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		listener.onIabPurchaseFinished(unavailable(), null);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
			QueryInventoryFinishedListener listener, Handler handler) throws IabAsyncInProgressException {
		handler.post(() -> listener.onQueryInventoryFinished(unavailable(), null));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void disposeWhenFinished() {
	}

	private static IabResult unavailable() {
		return new IabResult(3, "Billing service unavailable on device.");
	}

	public static class IabAsyncInProgressException extends Exception {
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
}
