/*
 * Runs Google Play Billing for an activity. It connects a BillingClient, restores and verifies
 * owned purchases, loads product details, and launches purchase or subscription-update flows. When
 * shouldAutoInit returns false, setup and purchases go to the GoogleBillingActivity superclass
 * instead. Each asynchronous step is a small static listener or Runnable that carries the state
 * the next step needs, and most steps hop to the UI thread with runOnUiThread. Setup therefore
 * runs as a chain: connection, then the in-app and subscription purchase queries, then the in-app
 * and subscription product-details queries. Two shared maps cache product details and subscription
 * purchases by product id.
 */
package com.mobile.bizo.billing;

import android.text.TextUtils;

import playbilling.AcknowledgePurchaseParams;
import playbilling.AcknowledgePurchaseResponseListener;
import playbilling.BillingClientStateListener;
import playbilling.ConsumeParams;
import playbilling.ConsumeResponseListener;
import playbilling.ProductDetailsResponseListener;
import playbilling.Purchase;
import playbilling.PurchasesResponseListener;
import playbilling.PurchasesUpdatedListener;
import playbilling.QueryPurchasesParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registered as the client's purchases listener in startSetup, so the results of launchBillingFlow
 * arrive at onPurchasesUpdated.
 */
public class BillingActivity2 extends GoogleBillingActivity implements PurchasesUpdatedListener {

	protected static final String TAG2 = "BillingLibActivity";

	/**
	 * Stays null until startSetup runs in auto-init mode; storeKitLoaded treats null the same as
	 * not ready.
	 */
	private BillingClient billingClient;

	/**
	 * Product id to details; addSkuDetails merges into it after every inventory load and nothing
	 * removes entries, so startPurchase can skip a query for ids seen before.
	 */
	private Map<String, ProductDetails> skuDetails = Collections.synchronizedMap(new HashMap<String, ProductDetails>());
	/**
	 * Filled by cachePurchases from subscription query results only, and read by
	 * updateSubscription; the synchronized wrapper makes each get and put atomic, because writes
	 * come from a response listener that does not post to the UI thread.
	 */
	private Map<String, Purchase> purchasesBySku = Collections.synchronizedMap(new HashMap<String, Purchase>());

	/**
	 * Returning false sends setup and purchases to the superclass and makes the restore in
	 * onResume a no-op.
	 */
	protected boolean shouldAutoInit() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Until the connection is ready, restorePurchases only logs and returns, so the first real
		// restore comes from SetupFinishedRunnable.
		if (shouldAutoInit()) {
			restorePurchases(null);
		}
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// The response code is not checked; only the listed purchases matter, and a null list
		// means there is nothing to handle.
		if (purchases == null) {
			return;
		}

		for (Purchase purchase : purchases) {
			// Passes silent=false, unlike the restore path, which passes true for purchases
			// already owned.
			handlePurchase(purchase, false);
		}
	}

	/**
	 * Hook. During setup it is called twice: first from restorePurchases with a copy of the cache
	 * (possibly empty), then from RestoreUpdateRunnable once the inventory has loaded.
	 */
	protected void onSkuDetailsLoaded(Map<String, ProductDetails> skuDetailsMap, List<Purchase> purchases) {
	}

	/**
	 * The default false sends every valid purchase down the acknowledge path instead of
	 * consumeAsync.
	 */
	protected boolean isConsumable(Purchase purchase) {
		return false;
	}

	protected void handlePurchase(final Purchase purchase, boolean silent) {
		// purchase state 1 means purchased
		if (purchase.getPurchaseState() != 1 || !isPurchaseValid(purchase)) {
			return;
		}

		// The items are shown even when the client is not ready; in that case the consume or
		// acknowledge step below is skipped, and the purchase is handled again on the next
		// restore.
		for (String sku : purchase.g()) {
			showItemBought(sku, silent);
		}

		if (storeKitLoaded()) {
			if (isConsumable(purchase)) {
				ConsumeParams consumeParams = ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

				// A failed consume is only logged, so the purchase remains owned and is handled
				// again on later restores.
				billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
					@Override
					public void onConsumeResponse(BillingResult billingResult, String outToken) {
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Logger.log(TAG2, "ConsumePurchase: " + billingResult.getDebugMessage());
						}
					}
				});
			} else {
				// Already acknowledged purchases are skipped, so the restore on every onResume
				// does not send repeated acknowledgements.
				if (!purchase.isAcknowledged()) {
					AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();

					billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
						@Override
						public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
							if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
								if (!purchase.isAcknowledged()) {
									Logger.log(TAG2, "AcknowledgePurchase: " + billingResult.getDebugMessage());
								}
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Both checks use getPublicKey() against the purchase's original JSON and signature; failing
	 * either one logs and rejects the purchase before anything is shown or acknowledged.
	 */
	protected boolean isPurchaseValid(Purchase purchase) {
		if (!Security.verifyPurchase(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.log(TAG2, "VerifyPurchase: signature failed");
			return false;
		}

		if (Security.isLVLEmulationDetected(getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.log(TAG2, "VerifyPurchase: lvl emulation detected");
			return false;
		}

		return true;
	}

	@Override
	public void purchaseItem(String sku) {
		// A null payload makes launchPurchaseFlow pick the first offer for subscriptions.
		purchaseInAppWithPayload(sku, null);
	}

	@Override
	public void purchaseSubscription(String sku) {
		purchaseSubscriptionWithPayload(sku, null);
	}

	/**
	 * Builds update params from the old purchase token and prorationMode, then goes through the
	 * normal startPurchase path as a subscription.
	 */
	public void launchUpdateFlow(final Purchase purchase, String sku, String payload, int prorationMode) {
		BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
				.setOldPurchaseToken(purchase.getPurchaseToken())
				.e(prorationMode)
				.build();

		startPurchase(sku, true, payload, updateParams);
	}

	/**
	 * Looks up the old subscription in purchasesBySku. On a miss it reloads purchases once and
	 * retries the lookup, then reports an error if the id is still absent.
	 */
	public void updateSubscription(final String oldSku, final String sku, final String payload, final int prorationMode) {
		if (!storeKitLoaded()) {
			Logger.log(TAG2, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}

		Purchase purchase = purchasesBySku.get(oldSku);
		if (purchase != null) {
			launchUpdateFlow(purchase, sku, payload, prorationMode);
		} else {
			// The callback runs only if both purchase queries succeed; if either fails, no error
			// is shown here.
			queryPurchases(new PurchasesCallback() {
				@Override
				public void onPurchasesLoaded(List<Purchase> purchases) {
					Purchase purchase = purchasesBySku.get(oldSku);
					if (purchase != null) {
						launchUpdateFlow(purchase, sku, payload, prorationMode);
					} else {
						Logger.log(TAG2, "UpdateSubscription: not purchase found");
						showPurchaseLaunchError(new RuntimeException("Purchased subscription not found"));
					}
				}
			});
		}
	}

	public void purchaseInAppWithPayload(String sku, String payload) {
		if (!shouldAutoInit()) {
			// Calls the superclass directly, because purchaseItem in this class routes back here
			// and would recurse.
			super.purchaseItem(sku);
			return;
		}

		startPurchase(sku, false, payload, null);
	}

	public void purchaseSubscriptionWithPayload(String sku, String payload) {
		if (!shouldAutoInit()) {
			super.purchaseSubscription(sku);
			return;
		}

		startPurchase(sku, true, payload, null);
	}

	/**
	 * Launches at once when details for sku are cached. Otherwise it loads the default ids plus
	 * sku and lets PurchaseCallback launch the flow once they arrive.
	 */
	protected void startPurchase(final String sku, boolean subscription, String payload, BillingFlowParams.SubscriptionUpdateParams updateParams) {
		if (!setupDone) {
			onSetupNotDone();
			return;
		}

		if (!storeKitLoaded()) {
			Logger.log(TAG2, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}

		ProductDetails productDetails = null;
		if (skuDetails != null) {
			productDetails = skuDetails.get(sku);
		}
		List<String> offerTokens = new ArrayList<>();

		if (productDetails != null) {
			launchPurchaseFlow(productDetails, payload, updateParams);

		} else {
			// For example, if getInAppSkus returns [a] and sku b is bought as in-app, the query
			// covers in-app [a, b] and no subscriptions; the sets drop duplicates if b is already
			// listed.
			Set<String> skuSet = new HashSet<>(getInAppSkus());
			Set<String> subSkuSet = new HashSet<>(getSubscriptionSkus());

			Set<String> soughtSet = skuSet;
			if (subscription) {
				soughtSet = subSkuSet;
			}
			soughtSet.add(sku);

			queryInventory(new ArrayList<>(skuSet), new ArrayList<>(subSkuSet), new PurchaseCallback(this, sku, payload, updateParams));
		}
	}

	/**
	 * For subscriptions it picks an offer token. A NullPointerException from build() is reported
	 * through showPurchaseLaunchError instead of propagating.
	 */
	protected void launchPurchaseFlow(ProductDetails productDetails, String payload, BillingFlowParams.SubscriptionUpdateParams updateParams) {
		if (!storeKitLoaded()) {
			Logger.log(TAG2, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}

		ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();

		BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
				.setProductDetails(productDetails);

		if (BillingClient.ProductType.SUBS.equals(productDetails.getProductType())) {
			List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
			if (offerDetailsList != null) {
				// With payload promo and offers A (no tags) and B (tag promo), A is skipped and
				// B's token is used; if no offer matches, no token is set.
				for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
					// takes the first offer, or the first one tagged with the payload
					if (!TextUtils.isEmpty(payload) && !offerDetails.getOfferTags().contains(payload)) {
						continue;
					}

					paramsBuilder.setOfferToken(offerDetails.getOfferToken());
					break;
				}
			}
		}

		BillingFlowParams.ProductDetailsParams params = null;
		try {
			params = paramsBuilder.build();
		} catch (NullPointerException e) {
			Logger.logException(TAG2, "Purchase: Product params building has failed", e);
			showPurchaseLaunchError(new RuntimeException("Product params building has failed"));
			return;
		}

		productDetailsParamsList.add(params);

		BillingFlowParams.Builder paramsBuilder2 = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList);
		if (updateParams != null) {
			paramsBuilder2.setSubscriptionUpdateParams(updateParams);
		}
		BillingFlowParams flowParams = paramsBuilder2.build();
		// An OK result only means the flow started; the outcome of the purchase arrives later at
		// onPurchasesUpdated.
		BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Logger.log(TAG2, "Launch purchasing flow has failed. " + billingResult.getDebugMessage());

			showPurchaseLaunchError(new RuntimeException("Purchase flow failed, code=" + billingResult.getResponseCode() + ", msg=" + billingResult.getDebugMessage()));
		}
	}

	/**
	 * Defaults are empty; subclasses override these to name the products loaded at setup and
	 * merged into purchase queries.
	 */
	protected List<String> getInAppSkus() {
		return new ArrayList<>();
	}

	protected List<String> getSubscriptionSkus() {
		return new ArrayList<>();
	}

	protected void queryInventoryWithDefaults(InventoryCallback callback) {
		queryInventory(getInAppSkus(), getSubscriptionSkus(), callback);
	}

	/**
	 * Only the in-app ids are queried here. InventoryQueryListener carries subsList forward, and
	 * the subscription query follows once this one answers.
	 */
	protected void queryInventory(final List<String> skuList, final List<String> subsList, final InventoryCallback callback) {
		if (!storeKitLoaded()) {
			Logger.log(TAG2, "QueryInventory: Billing not ready");
			if (callback != null) {
				// Called synchronously with a null map, unlike the normal path, which answers
				// later on the UI thread.
				callback.onInventoryLoaded(null, "Billing not ready");
			}
			return;
		}

		List<QueryProductDetailsParams.Product> skus = new ArrayList<>();
		for (String id : skuList) {
			skus.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(id)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}

		QueryProductDetailsParams skuParams = QueryProductDetailsParams.newBuilder()
				.setProductList(skus)
				.build();

		billingClient.queryProductDetailsAsync(skuParams, new InventoryQueryListener(this, callback, subsList));
	}

	/**
	 * Queries in-app purchases and then subscriptions, collecting both into one list that the
	 * callback receives. If either query fails, only a log line is written and the callback is
	 * never called.
	 */
	protected void queryPurchases(final PurchasesCallback callback) {
		final List<Purchase> inAppPurchases = new ArrayList<>();

		if (!storeKitLoaded()) {
			Logger.log(TAG2, "QueryPurchases: Billing not ready");

			if (callback != null) {
				// When not ready, the callback gets the still-empty list at once.
				callback.onPurchasesLoaded(inAppPurchases);
			}

			return;
		}

		QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
		billingClient.queryPurchasesAsync(purchasesParams, new InAppQueryListener(this, inAppPurchases, callback));
	}

	/**
	 * Reloads owned purchases, gives the hook a copy of the cached details, and then handles each
	 * purchase silently. With no connection it returns without calling the callback.
	 */
	public void restorePurchases(final PurchasesCallback callback) {
		if (!storeKitLoaded()) {
			Logger.log(TAG2, "RestorePurchases: Billing not ready");
			return;
		}

		queryPurchases(new PurchasesCallback() {
			@Override
			public void onPurchasesLoaded(List<Purchase> purchases) {
				if (purchases != null) {
					// A separate HashMap, so changes made by onSkuDetailsLoaded do not reach the
					// shared cache.
					Map<String, ProductDetails> skuDetails = new HashMap<>();
					if (BillingActivity2.this.skuDetails != null) {
						skuDetails.putAll(BillingActivity2.this.skuDetails);
					}

					onSkuDetailsLoaded(skuDetails, purchases);

					for (Purchase purchase : purchases) {
						// Silent, because these purchases were made earlier and are only being
						// re-applied.
						handlePurchase(purchase, true);
					}

					if (callback != null) {
						callback.onPurchasesLoaded(purchases);
					}
				}
			}
		});
	}

	@Override
	protected void startSetup() {
		// With auto-init off, the superclass does its own setup and billingClient stays null.
		if (!shouldAutoInit()) {
			super.startSetup();
			return;
		}

		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this)
				.build();

		// Setup continues asynchronously in SetupListener; setupDone stays unset until it answers.
		billingClient.startConnection(new SetupListener(this));
	}

	private boolean storeKitLoaded() {
		// The client must exist and report ready; every query and launch checks this before
		// touching billingClient.
		return billingClient != null && billingClient.isReady();
	}

	private void addSkuDetails(Map<String, ProductDetails> map) {
		// Entries with the same product id are overwritten by the newer details.
		this.skuDetails.putAll(map);
	}

	private void cachePurchases(List<Purchase> purchases) {
		if (purchases != null) {
			for (Purchase purchase : purchases) {
				// A purchase is stored under each of its product strings, so a purchase listing x
				// and y is found under both; a later purchase for the same id replaces the earlier
				// entry.
				for (String sku : purchase.g()) {
					purchasesBySku.put(sku, purchase);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Exceptions from endConnection are swallowed, so super.onDestroy always runs.
		if (storeKitLoaded()) {
			try {
				billingClient.endConnection();
			} catch (Throwable t) {}
		}

		super.onDestroy();
	}

	interface InventoryCallback {
		/**
		 * Receives a null map and a message when the client is not ready; otherwise a map,
		 * possibly empty, and a null message.
		 */
		void onInventoryLoaded(Map<String, ProductDetails> skuDetails, String errorMessage);
	}

	interface PurchasesCallback {
		void onPurchasesLoaded(List<Purchase> purchases);
	}

	/**
	 * First stage of an inventory load. It holds the activity explicitly rather than through an
	 * inner-class reference, and keeps subsList for the second stage.
	 */
	static class InventoryQueryListener implements ProductDetailsResponseListener {

		final BillingActivity2 activity;

		final InventoryCallback callback;
		final List<String> subsList;

		InventoryQueryListener(BillingActivity2 activity, final InventoryCallback callback, final List<String> subsList) {
			this.activity = activity;
			this.callback = callback;
			this.subsList = subsList;
		}

		@Override
		public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> details) {
			// Moves the in-app result handling onto the UI thread.
			activity.runOnUiThread(new InAppDetailsRunnable(this, billingResult, details));
		}
	}

	private static class InAppDetailsRunnable implements Runnable {

		final InventoryQueryListener listener;
		final BillingResult billingResult;
		final List<ProductDetails> details;

		InAppDetailsRunnable(InventoryQueryListener listener, final BillingResult billingResult, final List<ProductDetails> details) {
			this.listener = listener;
			this.billingResult = billingResult;
			this.details = details;
		}

		@Override
		public void run() {
			final Map<String, ProductDetails> skuDetailsMap = new HashMap<>();

			if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				String message = "Querying in app items has failed. ";
				Logger.log(TAG2, message + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
			} else if (details != null) {
				for (ProductDetails detail : details) {
					skuDetailsMap.put(detail.getProductId(), detail);
				}
			}

			// Readiness is checked again after the in-app round trip; if the client is not ready,
			// the in-app results collected above are dropped and the callback gets null.
			if (!isClientReadyOf(listener.activity)) {
				Logger.log(TAG2, "QueryInventory: Billing not ready");
				if (listener.callback != null) {
					listener.callback.onInventoryLoaded(null, "Billing not ready");
				}

				return;
			}

			List<QueryProductDetailsParams.Product> skus = new ArrayList<>();
			for (String id : listener.subsList) {
				skus.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(id)
						.setProductType(BillingClient.ProductType.SUBS)
						.build());
			}

			QueryProductDetailsParams skuParams = QueryProductDetailsParams.newBuilder()
					.setProductList(skus)
					.build();

			billingClientOf(listener.activity).queryProductDetailsAsync(skuParams, new SubsDetailsListener(this, skuDetailsMap));
		}

	}

	/**
	 * Second stage: it carries the map already filled with in-app details so the subscription
	 * details can be added to it.
	 */
	static class SubsDetailsListener implements ProductDetailsResponseListener {

		final InAppDetailsRunnable detailsRunnable;
		final Map<String, ProductDetails> skuDetailsMap;

		SubsDetailsListener(InAppDetailsRunnable detailsRunnable, Map<String, ProductDetails> skuDetailsMap) {
			this.detailsRunnable = detailsRunnable;
			this.skuDetailsMap = skuDetailsMap;
		}

		@Override
		public void onProductDetailsResponse(final BillingResult billingResult, final List<ProductDetails> details) {
			detailsRunnable.listener.activity.runOnUiThread(new SubsDetailsRunnable(this, billingResult, details));
		}
	}

	private static class SubsDetailsRunnable implements Runnable {

		final SubsDetailsListener listener;
		final BillingResult billingResult;
		final List<ProductDetails> details;

		SubsDetailsRunnable(SubsDetailsListener listener, final BillingResult billingResult, final List<ProductDetails> details) {
			this.listener = listener;
			this.billingResult = billingResult;
			this.details = details;
		}

		@Override
		public void run() {
			if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				String message = "Querying subs items has failed. ";
				Logger.log(TAG2, message + (billingResult != null ? billingResult.getDebugMessage() : "Unknown reason"));
			} else if (details != null) {

				for (ProductDetails detail : details) {
					listener.skuDetailsMap.put(detail.getProductId(), detail);
				}
			}

			addSkuDetailsOf(listener.detailsRunnable.listener.activity, listener.skuDetailsMap);
			if (listener.detailsRunnable.listener.callback != null) {
				listener.detailsRunnable.listener.callback.onInventoryLoaded(listener.skuDetailsMap, null);
			}
		}
	}

	/**
	 * The purchases list is shared with SubsQueryListener and ends up holding both in-app and
	 * subscription purchases.
	 */
	private static class InAppQueryListener implements PurchasesResponseListener {

		final BillingActivity2 activity;
		final List purchases;
		final PurchasesCallback callback;

		InAppQueryListener(BillingActivity2 activity, List purchases, PurchasesCallback callback) {
			this.activity = activity;
			this.purchases = purchases;
			this.callback = callback;
		}

		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult,
				List<Purchase> outPurchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				// On success it chains straight into the subscription query without leaving the
				// response thread.
				purchases.addAll(outPurchases);

				QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
				BillingActivity2.billingClientOf(activity).queryPurchasesAsync(purchasesParams, new SubsQueryListener(this));
			} else {
				Logger.log(TAG2, "Querying in app purchases has failed. " + billingResult.getDebugMessage());
			}
		}

	}

	private static class SubsQueryListener implements PurchasesResponseListener {

		final InAppQueryListener inAppListener;

		SubsQueryListener(InAppQueryListener inAppListener) {
			this.inAppListener = inAppListener;
		}

		@Override
		public void onQueryPurchasesResponse(BillingResult billingResult,
				List<Purchase> outPurchases) {
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				inAppListener.purchases.addAll(outPurchases);

				// Only subscription purchases are cached, which is why updateSubscription can find
				// subscriptions in purchasesBySku.
				cachePurchasesOf(inAppListener.activity, outPurchases);

				if (inAppListener.callback != null) {
					// The callback is posted to the UI thread; with a null callback nothing is
					// posted, although the cache was still updated above.
					inAppListener.activity.runOnUiThread(new SubsQueryRunnable(this));
				}
			} else {
				Logger.log(TAG2, "Querying sub purchases has failed. " + billingResult.getDebugMessage());
			}
		}

	}

	static class SubsQueryRunnable implements Runnable {

		final SubsQueryListener subsListener;

		SubsQueryRunnable(SubsQueryListener subsListener) {
			this.subsListener = subsListener;
		}

		@Override
		public void run() {
			subsListener.inAppListener.callback.onPurchasesLoaded(subsListener.inAppListener.purchases);
		}

	}

	static class SetupListener implements BillingClientStateListener {

		final BillingActivity2 activity;

		SetupListener(BillingActivity2 activity) {
			this.activity = activity;
		}

		@Override
		public void onBillingSetupFinished(BillingResult billingResult) {
			activity.runOnUiThread(new SetupFinishedRunnable(this, billingResult));
		}

		/**
		 * Does nothing; no reconnection is attempted here.
		 */
		@Override
		public void onBillingServiceDisconnected() {}
	}

	static class SetupFinishedRunnable implements Runnable {

		final SetupListener listener;
		final BillingResult result;

		SetupFinishedRunnable(SetupListener listener, BillingResult result) {
			this.listener = listener;
			this.result = result;
		}

		@Override
		public void run() {
			boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

			if (!success) {
				Logger.logWarning(TAG2, "Problem setting up in-app billing: " + result.getDebugMessage());
				listener.activity.setupDone = false;
			} else {
				listener.activity.setupDone = true;
				listener.activity.restorePurchases(new RestoreCallback(this));
			}

			listener.activity.onSetupFinished(success);
			listener.activity.onBillingResult(result);
		}

	}

	/**
	 * After the purchases are restored, it loads the default inventory so onSkuDetailsLoaded can
	 * be called again with fresh details.
	 */
	static class RestoreCallback implements PurchasesCallback {

		final SetupFinishedRunnable setupRunnable;

		RestoreCallback(SetupFinishedRunnable setupRunnable) {
			this.setupRunnable = setupRunnable;
		}

		@Override
		public void onPurchasesLoaded(List<Purchase> purchases) {
			setupRunnable.listener.activity.queryInventoryWithDefaults(new InventoryLoadCallback(this, purchases));
		}

	}

	static class InventoryLoadCallback implements InventoryCallback {

		final RestoreCallback restoreCallback;
		final List<Purchase> purchases;

		InventoryLoadCallback(RestoreCallback restoreCallback, List<Purchase> purchases) {
			this.restoreCallback = restoreCallback;
			this.purchases = purchases;
		}

		@Override
		public void onInventoryLoaded(Map<String, ProductDetails> skuDetails, String errorMessage) {
			restoreCallback.setupRunnable.listener.activity.runOnUiThread(new RestoreUpdateRunnable(this, skuDetails));
		}

	}

	static class RestoreUpdateRunnable implements Runnable {

		final InventoryLoadCallback inventoryLoadCallback;
		final Map details;

		RestoreUpdateRunnable(InventoryLoadCallback inventoryLoadCallback, Map details) {
			this.inventoryLoadCallback = inventoryLoadCallback;
			this.details = details;
		}

		@Override
		public void run() {
			// Copies the details so the hook gets its own HashMap, together with the purchases
			// captured at restore time.
			Map<String, ProductDetails> skuDetails = new HashMap<>();
			if (details != null) {
				skuDetails.putAll(details);
			}

			inventoryLoadCallback.restoreCallback.setupRunnable.listener.activity.onSkuDetailsLoaded(skuDetails, inventoryLoadCallback.purchases);
		}

	}

	/**
	 * Used by startPurchase when sku was not cached. flowParams holds the optional
	 * subscription-update params.
	 */
	static class PurchaseCallback implements InventoryCallback {

		final BillingActivity2 activity;
		final String sku;
		final BillingFlowParams.SubscriptionUpdateParams flowParams;
		final String payload;

		PurchaseCallback(BillingActivity2 activity, String sku, String payload, BillingFlowParams.SubscriptionUpdateParams flowParams) {
			this.activity = activity;
			this.sku = sku;
			this.flowParams = flowParams;
			this.payload = payload;
		}

		@Override
		public void onInventoryLoaded(Map<String, ProductDetails> skuDetails,
				String errorMessage) {
			ProductDetails details = null;
			if (skuDetails != null) {
				// A failed or not-ready load gives a null map, which is handled the same way as a
				// missing sku.
				details = skuDetails.get(sku);
			}

			activity.runOnUiThread(new PurchaseLaunchRunnable(this, details));
		}

	}

	static class PurchaseLaunchRunnable implements Runnable {

		final PurchaseCallback callback;
		final ProductDetails details;

		PurchaseLaunchRunnable(PurchaseCallback callback, ProductDetails details) {
			this.callback = callback;
			this.details = details;
		}

		@Override
		public void run() {
			if (details != null) {
				// launchPurchaseFlow checks readiness again, since the client may have changed
				// state while the inventory loaded.
				callback.activity.launchPurchaseFlow(details, callback.payload, callback.flowParams);
			} else {
				callback.activity.showPurchaseLaunchError(new RuntimeException("Product details not found for sku=" + callback.sku));
			}
		}

	}

	/**
	 * Package-level accessors that let the static nested classes reach private members of the
	 * activity they hold; the map getters return the live fields themselves, not copies.
	 */
	static BillingClient billingClientOf(BillingActivity2 billingActivity2) {
		return billingActivity2.billingClient;
	}

	static Map skuDetailsOf(BillingActivity2 billingActivity2) {
		return billingActivity2.skuDetails;
	}

	static Map purchasesOf(BillingActivity2 billingActivity2) {
		return billingActivity2.purchasesBySku;
	}

	static boolean isClientReadyOf(BillingActivity2 billingActivity2) {
		return billingActivity2.storeKitLoaded();
	}

	static void addSkuDetailsOf(BillingActivity2 billingActivity2, Map map) {
		billingActivity2.addSkuDetails(map);
	}

	static void cachePurchasesOf(BillingActivity2 billingActivity2, List purchases) {
		billingActivity2.cachePurchases(purchases);
	}

}
