/*
 * Routes in-app purchases, subscriptions and purchase restoring through one of two back ends,
 * chosen by shouldUseBilling(): the Play BillingClient or the older IabHelper. On the
 * BillingClient path, startSetup connects the client. purchase() launches a flow from cached
 * SkuDetails, or first queries details and hands off to PurchaseFlowCallback. New and restored
 * purchases both pass through handlePurchase, which verifies the signature, reports each SKU and
 * then consumes or acknowledges. On the IabHelper path, setupBilling sets setupDone and restores
 * owned items on a worker thread. Two synchronized SKU-keyed caches are shared by purchase,
 * restore and subscription upgrade, and subclasses customise behaviour through the empty or
 * default hook methods.
 */
package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.key.KeyActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mobile.bizo.videolibrary.R;

/**
 * Activity that runs purchases through BillingClient when shouldUseBilling() is true. Otherwise
 * each entry point hands off to the IabHelper layer.
 */
public abstract class BillingActivity extends KeyActivity implements PurchasesUpdatedListener {
    protected static final String TAG = "BillingActivity";
    /**
     * Same number as the literal 1527 passed to both IabHelper purchase launches.
     */
    protected static final int PURCHASE_REQUEST_CODE = 1527;
    protected IabHelper iabHelper;
    /**
     * Assigned only in setupBilling's callback; iabPurchaseItem, iabPurchaseSubscription and
     * purchase() all treat false as billing not supported.
     */
    protected boolean setupDone = false;
	protected static final String LOG_TAG = "BillingLibActivity";
	/**
	 * Null until startSetup takes the BillingClient path; isBillingReady guards every use.
	 */
	BillingClient billingClient;
	/**
	 * Synchronized so single get and put calls from listener callbacks stay atomic; purchase()
	 * reads it to skip a details query.
	 */
	private Map<String, SkuDetails> skuDetailsCache = Collections.synchronizedMap(new HashMap<String, SkuDetails>());
	/**
	 * Maps each SKU to the last Purchase that contained it, so a multi-SKU purchase is stored once
	 * per SKU; updateSubscription reads the old purchase token from here.
	 */
	private Map<String, Purchase> purchaseCache = Collections.synchronizedMap(new HashMap<String, Purchase>());
	
    /**
     * A failed IAB purchase is only logged, while a successful one is reported as a fresh (not
     * restored) purchase of its SKU.
     */
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, com.android.vending.billing.util.Purchase purchase) {
            if (result.isFailure()) {
                Logger.error("BillingActivity", "Error purchasing: " + result);
                return;
            }
            BillingActivity.this.showItemBought(purchase.getSku(), false);
        }
    };

    /**
     * Null by default, which makes isBillingEnabled false; verifyPurchase passes this key to
     * Security, so subclasses that verify must override it.
     */
    protected String getPublicKey() {
        return null;
    }

    // Maps an IAB response code to a billing client response code
    protected int toBillingResponseCode(int iabResponseCode) {
        // Codes 0 through 8 pass through unchanged; any other code, e.g. -1005, is logged and
        // collapsed to 6.
        switch (iabResponseCode) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            default:
                {
                    Logger.warn("BillingActivity", "iabResponseCode not recognized: " + iabResponseCode);
                    return 6;
                }
        }
    }

    /**
     * Null input gives null, and a null message becomes an empty debug message, e.g. response 7
     * with no message yields code 7 and "".
     */
    protected BillingResult toBillingResult(IabResult result) {
        if (result == null) {
            return null;
        }
        String message = result.getMessage();
        return BillingResult.newBuilder().setResponseCode(toBillingResponseCode(result.getResponse())).setDebugMessage(message == null ? "" : message).build();
    }

    /**
     * Builds a fresh IabHelper each call. The callback first sets setupDone, then optionally
     * starts a restore, and only then fires onSetupFinished followed by onBillingResult.
     */
    protected void setupBilling() {
        (iabHelper = new IabHelper(this, getPublicKey())).enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                boolean success = result.isSuccess();
                if (!success) {
                    Logger.error("BillingActivity", "Problem setting up in-app billing: " + result);
                    BillingActivity.this.setupDone = false;
                } else {
                    BillingActivity.this.setupDone = true;
                    // The restore runs on its own thread, so its showItemBought calls usually
                    // arrive after the two setup hooks below.
                    if (BillingActivity.this.shouldRestorePurchasesOnSetup()) {
                        BillingActivity.this.restorePurchases();
                    }
                }
                BillingActivity.this.onSetupFinished(success);
                BillingActivity.this.onBillingResult(BillingActivity.this.toBillingResult(result));
            }
        });
    }

    protected boolean isBillingEnabled() {
        return getPublicKey() != null;
    }

    protected boolean shouldRestorePurchasesOnSetup() {
        return true;
    }

    /**
     * True only when setup succeeded and the helper reports a flow already in progress.
     */
    public boolean isPurchaseFlowLaunched() {
        if (setupDone) {
            IabHelper iabHelper = this.iabHelper;
            if (iabHelper != null && iabHelper.isPurchaseFlowAlreadyLaunched()) {
                return true;
            }
        }
        return false;
    }

    protected void onBillingNotSupported() {
        showToast(getString(R.string.billing_not_supported));
    }

    protected void onBillingResult(BillingResult billingResult) {}

    protected void onSetupFinished(boolean success) {}

    protected void onInventoryLoaded(Inventory inventory) {}

    /**
     * Both back ends call this once per SKU; restored separates items found by a query from ones
     * just bought.
     */
    protected void showItemBought(String sku, boolean restored) {
        showToast(getString(R.string.billing_item_bought) + " itemId=" + sku + ", restored=" + restored);
    }

    protected void showPurchaseLaunchError(Throwable error) {
        showToast(getString(R.string.billing_launch_purchase_error));
    }

    /**
     * Silently does nothing if a flow is already running, the helper is missing or the activity is
     * finishing; only a failed setup produces the not-supported message.
     */
    protected void iabPurchaseItem(String sku) {
        if (setupDone) {
            IabHelper iabHelper = this.iabHelper;
            if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
                // Clears the helper's async-operation flag so a stale earlier operation does not
                // block this launch.
                this.iabHelper.flagEndAsync();
                try {
                    this.iabHelper.launchPurchaseFlow(this, sku, 1527, purchaseFinishedListener);
                } catch (Throwable error) {
                    showPurchaseLaunchError(error);
                }
            }
        } else {
            onBillingNotSupported();
        }
    }

    /**
     * Same guards and error handling as iabPurchaseItem, but starts the subscription flow.
     */
    protected void iabPurchaseSubscription(String sku) {
        if (setupDone) {
            IabHelper iabHelper = this.iabHelper;
            if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
                this.iabHelper.flagEndAsync();
                try {
                    this.iabHelper.launchSubscriptionPurchaseFlow(this, sku, 1527, purchaseFinishedListener);
                } catch (Throwable error) {
                    showPurchaseLaunchError(error);
                }
            }
        } else {
            onBillingNotSupported();
        }
    }

    /**
     * Restores without fetching SKU details or extra SKUs.
     */
    protected void restorePurchases() {
        queryPurchases(false, null, null);
    }

    // Queries the inventory on a background thread and reports every owned purchase as restored
    protected void queryPurchases(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
        // The Handler is bound to the calling thread, which therefore needs a Looper, and it is
        // passed to queryInventoryAsync along with the listener.
        RestorePurchasesThreadGroup threadGroup = new RestorePurchasesThreadGroup("restorePurchasesThreadGroup");
        Handler handler = new Handler();
        new RestorePurchasesThread(threadGroup, new Runnable() {
            @Override
            public void run() {
                IabHelper iabHelper = BillingActivity.this.iabHelper;
                if (iabHelper != null) {
                    try {
                        iabHelper.queryInventoryAsync(querySkuDetails, moreItemSkus, moreSubsSkus, new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                Logger.error("BillingActivity", "onQueryInventoryFinished");
                                if (result.isFailure()) {
                                    Logger.error("BillingActivity", "Failed to query inventory: " + result);
                                    return;
                                }
                                BillingActivity.this.onInventoryLoaded(inventory);
                                // Every owned item in the inventory is reported, each as
                                // restored=true.
                                for (com.android.vending.billing.util.Purchase purchase : inventory.getAllPurchases()) {
                                    BillingActivity.this.showItemBought(purchase.getSku(), true);
                                }
                            }
                        }, handler);
                    } catch (IabHelper.IabAsyncInProgressException error) {
                        Logger.error("BillingActivity", "restorePurchasesAsync failed, async in progress", error);
                    } catch (IllegalStateException error) {
                        Logger.error("BillingActivity", "restorePurchasesAsync failed, illegal state", error);
                    }
                }
            }
        }).start();
    }

    /**
     * Posts to the UI thread so worker threads and billing callbacks can call it; duration 1 is
     * Toast.LENGTH_LONG.
     */
    protected void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BillingActivity.this, message, 1).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IabHelper iabHelper = this.iabHelper;
        // IabHelper gets the first chance at every result; only results it does not handle reach
        // the superclass.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

	/**
	 * A null list is ignored; a later purchase replaces an earlier one under the same SKU.
	 */
	void cachePurchases(List<Purchase> list) {
		if(list == null) return;
		
		for(Purchase purchase : list) {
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
	 * Does nothing, and never calls the callback, when the client is not ready. Otherwise it
	 * queries in-app purchases, shows the hook a copy of the details cache, handles each purchase
	 * as restored and finally calls the callback. A null purchase list stops before the callback.
	 */
	public void restorePurchases(final PurchaseQueryCallback callback) {
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "RestorePurchases: Billing not ready");
			return;
		}
	
		this.queryPurchases(new PurchaseQueryCallback() {
			@Override
			public void onPurchasesReceived(List<Purchase> purchases) {
				if(purchases == null) return;
				
				// Copying gives the hook a snapshot that later cache writes cannot change.
				Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
				if(skuDetailsCache != null) {
					skuDetails.putAll(skuDetailsCache);
				}
				onPurchasesLoaded(skuDetails, purchases);
				
				for(Purchase purchase : purchases) {
					handlePurchase(purchase, true);
				}
				if(callback != null) {
					callback.onPurchasesReceived(purchases);
				}
			}
		});
	}
	
	/**
	 * The old purchase's token and the proration mode ride along as update params on an ordinary
	 * subscription purchase of newSku.
	 */
	public void launchUpgradeFlow(Purchase purchase, String newSku, int mode) {
		BillingFlowParams.SubscriptionUpdateParams param = BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(purchase.getPurchaseToken()).setReplaceSkusProrationMode(mode).build();
		
		purchase(newSku, true, param);
	}
	
	/**
	 * Tries the cached purchase first. After a fresh query it checks purchaseCache again, so the
	 * upgrade starts only if that query left oldSku in the cache; otherwise a launch error is
	 * shown.
	 */
	public void updateSubscription(final String oldSku, final String newSku, final int mode) {
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "Purchase: Billing not ready");
			showPurchaseLaunchError(new RuntimeException("Billing not ready"));
			return;
		}
		
		Purchase p = purchaseCache.get(oldSku);
		if(p != null) {
			launchUpgradeFlow(p, newSku, mode);
		} else {
			this.queryPurchases(new PurchaseQueryCallback() {
				@Override
				public void onPurchasesReceived(List<Purchase> purchases) {
					Purchase purchase = purchaseCache.get(oldSku);
					if(purchase != null) {	
						launchUpgradeFlow(purchase, newSku, mode);
					} else {
						Logger.debug(LOG_TAG, "UpdateSubscription: not purchase found");
						showPurchaseLaunchError(new RuntimeException("Purchased subscription not found"));
					}
				}
			});
		}
	}
	
	/**
	 * The purchase is rejected if the signature check against getPublicKey fails or if LVL
	 * emulation is detected; handlePurchase then drops it without reporting or acknowledging it.
	 */
	protected boolean verifyPurchase(Purchase purchase) {
		if(!com.android.vending.billing.util.Security.verifyPurchase(this.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.debug(LOG_TAG, "VerifyPurchase: signature failed");
			return false;
		}
		
		if(com.android.vending.billing.util.Security.isLVLEmulationDetected(this.getPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
			Logger.debug(LOG_TAG, "VerifyPurchase: lvl emulation detected");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Falls back to IabHelper setup when shouldUseBilling is false; otherwise this activity is
	 * both the purchases-updated listener and, through ServiceListener, the connection owner.
	 */
	protected void startSetup() {
		if(!shouldUseBilling()) {
			setupBilling();
			return;
		}
		
		billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
		billingClient.startConnection(new ServiceListener(this));
	}
	
	/**
	 * Dispatches to the IabHelper or BillingClient path; no subscription update params are used
	 * here.
	 */
	public void purchaseItem(String sku) {
		if(!shouldUseBilling()) {
			iabPurchaseItem(sku);
			return;
		}
		this.purchase(sku, false, null);
	}

	/**
	 * Same dispatch as purchaseItem, but flagged as a subscription so the SKU is queried as a
	 * subscription if uncached.
	 */
	public void purchaseSubscription(String sku) {
		if(!shouldUseBilling()) {
			iabPurchaseSubscription(sku);
			return;
		}
		this.purchase(sku, true, null);
	}
	
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if(purchases == null) return;
		
		for(Purchase purchase : purchases) {
			handlePurchase(purchase, false);
		}
	}
	
	/**
	 * Returns a new list each call, because purchase() copies it and adds to it.
	 */
	protected List<String> getExtraInAppSkus() {
		return new ArrayList<String>();
	}
	
	
	@Override
	protected void onDestroy() {
		// Failures from both teardown calls are swallowed, so super.onDestroy always runs.
		if(billingClient != null) {
			try {
				billingClient.endConnection();
			} catch (Throwable e) {
			}
		}
        IabHelper iabHelper = this.iabHelper;
        if (iabHelper != null) {
            try {
                iabHelper.disposeWhenFinished();
            } catch (Throwable ignored) {}
        }
		
		super.onDestroy();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume re-queries purchases, so showItemBought runs again for every owned purchase
		// on each return to the activity.
		if(shouldUseBilling()) {
			this.restorePurchases(null);
		}
	}	
	
	protected List<String> getExtraSubscriptionSkus() {
		return new ArrayList<String>();
	}
	
	protected void handlePurchase(final Purchase purchase, boolean fromRestore) {
		// State 1 is Purchase.PurchaseState.PURCHASED; pending and failed-verification purchases
		// stop here with no report.
		if(purchase.getPurchaseState() != 1 || !verifyPurchase(purchase)) return;
		
		// Reporting happens before the readiness check, so a purchase is still shown when the
		// client has disconnected, but it is then neither consumed nor acknowledged.
		for(String sku : purchase.getSkus()) {
			showItemBought(sku, fromRestore);
		}
		
		if(!isBillingReady()) {
			return;
		}
		
		// Consumption wins over acknowledgement; an already acknowledged, non-consumable purchase
		// needs no further call.
		if(shouldConsume(purchase)) {
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			
			billingClient.consumeAsync(params, new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						Logger.debug(LOG_TAG, "ConsumePurchase: " + billingResult.getDebugMessage());
					}
				}
			});
		} else if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			
			billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					// isAcknowledged reads the captured Purchase object, so it reflects the state
					// when the purchase was received, not the result of this call.
					if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && !purchase.isAcknowledged()) {
						Logger.debug(LOG_TAG, "AcknowledgePurchase: " + billingResult.getDebugMessage());
					}
				}
			});
		}
	}
	
	/**
	 * False by default, so every purchase is acknowledged; subclasses return true for consumables.
	 */
	protected boolean shouldConsume(Purchase purchase) {
		return false;
	}
	
	protected boolean shouldUseBilling() {
		return true;
	}
	
	protected void onPurchasesLoaded(Map<String, SkuDetails> skuDetails, List<Purchase> purchase) {
		
	}	
	
	/**
	 * Only launch failures are handled here, with the code and message in the error; the purchase
	 * outcome arrives later in onPurchasesUpdated.
	 */
	protected void launchBillingFlow(SkuDetails detailsInfo, BillingFlowParams.SubscriptionUpdateParams subscriptionParams) {
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "Purchase: Billing not ready");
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
			Logger.debug(LOG_TAG, "Launch purchasing flow has failed. " + responseCode.getDebugMessage());
			showPurchaseLaunchError(new RuntimeException("Purchase flow failed, code=" + responseCode.getResponseCode() + ", msg=" + responseCode.getDebugMessage()));
		}
	}
	
	/**
	 * Example: extra in-app SKUs [a], no extra subscriptions, purchase("s", true, null) with no
	 * cached details queries in-app [a] and subscriptions [s], then PurchaseFlowCallback continues
	 * with "s". The sets drop duplicates between the extras and the requested SKU.
	 */
	protected void purchase(final String sku, final boolean isSubscription, final BillingFlowParams.SubscriptionUpdateParams subscriptionParams) {
		if(!setupDone) { 
			onBillingNotSupported();
			return;
		}
		
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "Purchase: Billing not ready");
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
	 * When not ready, the callback gets null details and a message. Otherwise the in-app details
	 * are queried first, and InventoryListener receives the subscription SKUs and the callback to
	 * finish the lookup.
	 */
	protected void queryInventoryDetails(List<String> inAppSkus, List<String> subsSkus, final InventoryCallback callback) {		
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "QueryInventory: Billing not ready");
			if(callback != null) {
				callback.onInventoryReceived(null, "Billing not ready");
			}
			return;
		}
		
		SkuDetailsParams queryInAppSkuDetailsParams = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(inAppSkus).build();
		
		billingClient.querySkuDetailsAsync(queryInAppSkuDetailsParams, new InventoryListener(this, callback, subsSkus));
	}
	
	/**
	 * When not ready, the callback gets an empty list, not null; otherwise PurchaseQueryListener
	 * fills the same list from an in-app query.
	 */
	protected void queryPurchases(PurchaseQueryCallback callback) {
		final List<Purchase> purchases = new ArrayList<Purchase>();
		if(!isBillingReady()) {
			Logger.debug(LOG_TAG, "QueryPurchases: Billing not ready");
			if(callback != null) {
				callback.onPurchasesReceived(purchases);
			}
			return;
		}
		
		billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchaseQueryListener(this, purchases, callback));
	}
	
	interface InventoryCallback {
		public void onInventoryReceived(Map<String, SkuDetails> skuDetails, String errorMessage);
	}
	
	interface PurchaseQueryCallback {
		public void onPurchasesReceived(List<Purchase> purchases);
	}

    /**
     * Logs any exception escaping the restore worker thread in place of the default
     * uncaught-exception handling.
     */
    private static class RestorePurchasesThreadGroup extends ThreadGroup {
        public RestorePurchasesThreadGroup(String name) {
            super(name);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            Logger.error("BillingActivity", "restorePurchasesAsync failed with exception: ", error);
        }
    }

    private static class RestorePurchasesThread extends Thread {
        public RestorePurchasesThread(ThreadGroup group, Runnable runnable) {
            super(group, runnable);
        }
    }
}
