package com.mobile.bizo.billing;

import billingapi.AcknowledgeParams;
import billingapi.AcknowledgeResponseListener;
import billingapi.ConsumeParams;
import billingapi.ConsumeResponseListener;
import billingapi.PurchaseRecord;
import billingapi.PurchaseUpdateListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mobile.bizo.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Activity that runs purchases through BillingClient when shouldUseBilling() is true. Otherwise
 * each entry point hands off to the superclass.
 */
public class BillingActivity extends GoogleBillingActivity implements PurchaseUpdateListener {
	protected static final String LOG_TAG = "BillingLibActivity";
	BillingClient billingClient;
	/**
	 * Keyed by sku. Filled by the inventory queries and read by purchase(), so a sku already known
	 * skips another details query.
	 */
	private Map<String, SkuDetails> skuDetailsCache = Collections.synchronizedMap(new HashMap<String, SkuDetails>());
	/**
	 * Keyed by sku, so a purchase covering several skus is stored once under each. Only
	 * subscription query results are put here.
	 */
	private Map<String, PurchaseRecord> purchaseCache = Collections.synchronizedMap(new HashMap<String, PurchaseRecord>());
	
	/**
	 * A null list is ignored. A later purchase for the same sku replaces the earlier entry.
	 */
	void cachePurchases(List<PurchaseRecord> list) {
		if(list == null) return;
		
		for(PurchaseRecord purchase : list) {
			for(String sku : purchase.getSkus()) {
				this.purchaseCache.put(sku, purchase);
			}
		}
	}
	
	void cacheSkuDetails(Map<String, SkuDetails> map) {
		this.skuDetailsCache.putAll(map);
	}

	boolean isBillingReady() {
		return billingClient != null && billingClient.isReady();
	}
	
	/**
	 * Queries in-app and then subscription purchases, reports what loaded, and replays every
	 * purchase through handlePurchase with fromRestore true. When billing is not ready nothing
	 * runs and the callback is not called.
	 */
	public void restorePurchases(final PurchaseQueryCallback callback) {
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "RestorePurchases: Billing not ready");
			return;
		}
	
		this.queryPurchases(new PurchaseQueryCallback() {
			@Override
			public void onPurchasesReceived(List<PurchaseRecord> purchases) {
				if(purchases == null) return;
				
				// Copies the cache so onPurchasesLoaded gets a snapshot that later cache writes do
				// not change.
				Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
				if(skuDetailsCache != null) {
					skuDetails.putAll(skuDetailsCache);
				}
				onPurchasesLoaded(skuDetails, purchases);
				
				for(PurchaseRecord purchase : purchases) {
					handlePurchase(purchase, true);
				}
				if(callback != null) {
					callback.onPurchasesReceived(purchases);
				}
			}
		});
	}
	
	/**
	 * The old purchase's token identifies the subscription being replaced. mode goes straight to
	 * setReplaceSkusProrationMode.
	 */
	public void launchUpgradeFlow(PurchaseRecord purchase, String newSku, int mode) {
		BillingFlowParams.SubscriptionUpdateParams param = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(purchase.getPurchaseToken()).setReplaceSkusProrationMode(mode).build();
		
		purchase(newSku, true, param);
	}
	
	public void updateSubscription(final String oldSku, final String newSku, final int mode) {
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}
		
		// With a cached purchase the upgrade starts at once. Otherwise purchases are queried
		// first, which refills the cache.
		PurchaseRecord p = purchaseCache.get(oldSku);
		if(p != null) {
			launchUpgradeFlow(p, newSku, mode);
		} else {
			this.queryPurchases(new PurchaseQueryCallback() {
				@Override
				public void onPurchasesReceived(List<PurchaseRecord> purchases) {
					// Reads the cache rather than the received list, because only subscription
					// results are cached.
					PurchaseRecord purchase = purchaseCache.get(oldSku);
					if(purchase != null) {	
						launchUpgradeFlow(purchase, newSku, mode);
					} else {
						Logger.log(LOG_TAG, "UpdateSubscription: not purchase found");
						showPurchaseLaunchError(new RuntimeException("Purchased subscription not found"));
					}
				}
			});
		}
	}
	
	/**
	 * Both checks must pass. A purchase failing either is neither shown as bought nor acknowledged
	 * by handlePurchase.
	 */
	protected boolean verifyPurchase(PurchaseRecord purchase) {
		if(!com.android.vending.billing.util.Security.verifyPurchase(this.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.log(LOG_TAG, "VerifyPurchase: signature failed");
			return false;
		}
		
		if(com.android.vending.billing.util.Security.isLVLEmulationDetected(this.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.log(LOG_TAG, "VerifyPurchase: lvl emulation detected");
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void startSetup() {
		if(!shouldUseBilling()) {
			super.startSetup();
			return;
		}
		
		// Setup finishes asynchronously through ServiceListener. Until it succeeds, purchase()
		// reports billing as unsupported.
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new ServiceListener(this));
	}
	
	@Override
	public void purchaseItem(String sku) {
		if(!shouldUseBilling()) {
			super.purchaseItem(sku);
			return;
		}
		this.purchase(sku, false, null);
	}

	@Override
	public void purchaseSubscription(String sku) {
		if(!shouldUseBilling()) {
			super.purchaseSubscription(sku);
			return;
		}
		this.purchase(sku, true, null);
	}
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<PurchaseRecord> purchases) {
		// A null list is ignored and the result code is not checked. Each purchase is filtered in
		// handlePurchase instead.
		if(purchases == null) return;
		
		for(PurchaseRecord purchase : purchases) {
			handlePurchase(purchase, false);
		}
	}
	
	protected List<String> getExtraInAppSkus() {
		return new ArrayList<String>();
	}
	
	
	@Override
	protected void onDestroy() {
		if(billingClient != null) {
			try {
				// Failures here are swallowed so that super.onDestroy() always runs.
				billingClient.endConnection();
			} catch (Throwable e) {
			}
		}
		
		super.onDestroy();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(shouldUseBilling()) {
			// Re-syncs owned items on every resume.
			this.restorePurchases(null);
		}
	}	
	
	protected List<String> getExtraSubscriptionSkus() {
		return new ArrayList<String>();
	}
	
	protected void handlePurchase(final PurchaseRecord purchase, boolean fromRestore) {
		// Only purchase state 1 with a valid signature gets through. Anything else returns before
		// showItemBought.
		if(purchase.getPurchaseState() != 1 || !verifyPurchase(purchase)) return;
		
		for(String sku : purchase.getSkus()) {
			showItemBought(sku, fromRestore);
		}
		
		// Items are still shown as bought when the client is not ready. Only consume or
		// acknowledge is skipped.
		if(!isBillingReady()) {
			return;
		}
		
		// Consuming takes precedence, and a consumed purchase is never acknowledged separately. By
		// default shouldConsume is false, so purchases are acknowledged once.
		if(shouldConsume(purchase)) {
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			
			billingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						Logger.log(LOG_TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
					}
				}
			});
		} else if (!purchase.isAcknowledged()) {
			AcknowledgeParams params = AcknowledgeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			
			billingClient.acknowledgePurchase(params, new AcknowledgeResponseListener() {
				@Override
				public void onAcknowledgeResponse(BillingResult billingResult) {
					// isAcknowledged is read from the record captured before the call.
					if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && !purchase.isAcknowledged()) {
						Logger.log(LOG_TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
					}
				}
			});
		}
	}
	
	protected boolean shouldConsume(PurchaseRecord purchase) {
		return false;
	}
	
	protected boolean shouldUseBilling() {
		return true;
	}
	
	protected void onPurchasesLoaded(Map<String, SkuDetails> skuDetails, List<PurchaseRecord> purchase) {
		
	}	
	
	protected void launchBillingFlow(SkuDetails detailsInfo, BillingFlowParams.SubscriptionUpdateParams subscriptionParams) {
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}
		
		BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(detailsInfo);
		
		if(subscriptionParams != null) {
			builder.setSubscriptionUpdateParams(subscriptionParams);
		}
		
		BillingFlowParams flowParams = builder.build();
		
		BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
		
		if(responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Logger.log(LOG_TAG, "Launch purchasing flow has failed. " + responseCode.getDebugMessage());
			showPurchaseLaunchError(new RuntimeException("Purchase flow failed, code=" + responseCode.getResponseCode() + ", msg=" + responseCode.getDebugMessage()));
		}
	}
	
	protected void purchase(final String sku, final boolean isSubscription, final BillingFlowParams.SubscriptionUpdateParams subscriptionParams) {
		// setupDone is set by SetupFinishedRunnable. Before a successful setup the purchase is
		// reported as unsupported, not as a launch error.
		if(!setupDone) { 
			onBillingNotSupported();
			return;
		}
		
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}
		
		SkuDetails details = null;
		if(skuDetailsCache != null) {
			details = skuDetailsCache.get(sku);
		}
		
		if(details != null) {
			launchBillingFlow(details, subscriptionParams);
		} else {
			// An uncached sku is fetched together with the extra skus, and the sets drop
			// duplicates. isSubscription decides which list the sku joins.
			Set<String> newSkus = new HashSet<String>(getExtraInAppSkus());
			Set<String> newSubs = new HashSet<String>(getExtraSubscriptionSkus());
			if(isSubscription) {
				newSubs.add(sku);
			} else {
				newSkus.add(sku);
			}
			
			this.queryInventoryDetails(new ArrayList<>(newSkus), new ArrayList<>(newSubs), new PurchaseFlowCallback(this, sku, subscriptionParams));
		}
	}
	
	protected void queryInventory(InventoryCallback callback) {
		this.queryInventoryDetails(this.getExtraInAppSkus(), this.getExtraSubscriptionSkus(), callback);
	}
	
	/**
	 * Chains the in-app details query, then the subscription details query, into one cached map.
	 * When billing is not ready the callback gets a null map and a message.
	 */
	protected void queryInventoryDetails(List<String> inAppSkus, List<String> subsSkus, final InventoryCallback callback) {		
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "QueryInventory: Billing not ready");
			if(callback != null) {
				callback.onInventoryReceived(null, "Billing not ready");
			}
			return;
		}
		
		SkuDetailsParams queryInAppSkuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inAppSkus).build();
		
		billingClient.querySkuDetailsAsync(queryInAppSkuDetailsParams, new InventoryListener(this, callback, subsSkus));
	}
	
	protected void queryPurchases(PurchaseQueryCallback callback) {
		// When billing is not ready the callback gets this empty list, never null.
		final List<PurchaseRecord> purchases = new ArrayList<PurchaseRecord>();
		if(!isBillingReady()) {
			Logger.log(LOG_TAG, "QueryPurchases: Billing not ready");
			if(callback != null) {
				callback.onPurchasesReceived(purchases);
			}
			return;
		}
		
		// In-app purchases come first. PurchaseQueryListener then queries subscriptions, and the
		// callback fires after both.
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchaseQueryListener(this, purchases, callback));
	}
	
	interface InventoryCallback {
		public void onInventoryReceived(Map<String, SkuDetails> skuDetails, String errorMessage);
	}
	
	interface PurchaseQueryCallback {
		public void onPurchasesReceived(List<PurchaseRecord> purchases);
	}	
}
