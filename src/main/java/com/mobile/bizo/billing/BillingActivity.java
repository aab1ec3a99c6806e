package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.key.KeyBaseActivity;

import java.util.List;

import com.mobile.bizo.videolibrary.R;

public abstract class BillingActivity extends KeyBaseActivity {
    protected static final String TAG = "BillingActivity";
    protected static final int PURCHASE_REQUEST_CODE = 1527;
    protected IabHelper iabHelper;
    protected boolean billingSetupDone = false;
    private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Logger.logError("BillingActivity", "Error purchasing: " + result);
                return;
            }
            BillingActivity.this.onItemBought(purchase.getSku(), false);
        }
    };

    protected String getBase64PublicKey() {
        return null;
    }

    // Maps an IAB response code to a billing client response code
    protected int toBillingResponseCode(int iabResponseCode) {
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
                    Logger.logWarning("BillingActivity", "iabResponseCode not recognized: " + iabResponseCode);
                    return 6;
                }
        }
    }

    protected BillingResult toBillingResult(IabResult result) {
        if (result == null) {
            return null;
        }
        String message = result.getMessage();
        return BillingResult.newBuilder().setResponseCode(toBillingResponseCode(result.getResponse())).setDebugMessage(message == null ? "" : message).build();
    }

    protected void setupBilling() {
        (iabHelper = new IabHelper(this, getBase64PublicKey())).enableDebugLogging(false);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                boolean success = result.isSuccess();
                if (!success) {
                    Logger.logError("BillingActivity", "Problem setting up in-app billing: " + result);
                    BillingActivity.this.billingSetupDone = false;
                } else {
                    BillingActivity.this.billingSetupDone = true;
                    if (BillingActivity.this.shouldRestorePurchasesOnSetup()) {
                        BillingActivity.this.restorePurchases();
                    }
                }
                BillingActivity.this.onBillingSetupFinished(success);
                BillingActivity.this.onBillingSetupResult(BillingActivity.this.toBillingResult(result));
            }
        });
    }

    protected boolean isBillingEnabled() {
        return getBase64PublicKey() != null;
    }

    protected boolean shouldRestorePurchasesOnSetup() {
        return true;
    }

    public boolean isPurchaseFlowLaunched() {
        if (billingSetupDone) {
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

    protected void onBillingSetupResult(BillingResult billingResult) {}

    protected void onBillingSetupFinished(boolean success) {}

    protected void onInventoryQueried(Inventory inventory) {}

    protected void onItemBought(String sku, boolean restored) {
        showToast(getString(R.string.billing_item_bought) + " itemId=" + sku + ", restored=" + restored);
    }

    protected void onPurchaseLaunchError(Throwable error) {
        showToast(getString(R.string.billing_launch_purchase_error));
    }

    public void purchaseItem(String sku) {
        if (billingSetupDone) {
            IabHelper iabHelper = this.iabHelper;
            if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
                this.iabHelper.flagEndAsync();
                try {
                    this.iabHelper.launchPurchaseFlow(this, sku, 1527, purchaseFinishedListener);
                } catch (Throwable error) {
                    onPurchaseLaunchError(error);
                }
            }
        } else {
            onBillingNotSupported();
        }
    }

    public void purchaseSubscription(String sku) {
        if (billingSetupDone) {
            IabHelper iabHelper = this.iabHelper;
            if (iabHelper != null && !iabHelper.isPurchaseFlowAlreadyLaunched() && !isFinishing()) {
                this.iabHelper.flagEndAsync();
                try {
                    this.iabHelper.launchSubscriptionPurchaseFlow(this, sku, 1527, purchaseFinishedListener);
                } catch (Throwable error) {
                    onPurchaseLaunchError(error);
                }
            }
        } else {
            onBillingNotSupported();
        }
    }

    protected void restorePurchases() {
        queryPurchases(false, null, null);
    }

    // Queries the inventory on a background thread and reports every owned purchase as restored
    protected void queryPurchases(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) {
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
                                Logger.logError("BillingActivity", "onQueryInventoryFinished");
                                if (result.isFailure()) {
                                    Logger.logError("BillingActivity", "Failed to query inventory: " + result);
                                    return;
                                }
                                BillingActivity.this.onInventoryQueried(inventory);
                                for (Purchase purchase : inventory.getAllPurchases()) {
                                    BillingActivity.this.onItemBought(purchase.getSku(), true);
                                }
                            }
                        }, handler);
                    } catch (IabHelper.IabAsyncInProgressException error) {
                        Logger.logException("BillingActivity", "restorePurchasesAsync failed, async in progress", error);
                    } catch (IllegalStateException error) {
                        Logger.logException("BillingActivity", "restorePurchasesAsync failed, illegal state", error);
                    }
                }
            }
        }).start();
    }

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
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, intent)) {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        IabHelper iabHelper = this.iabHelper;
        if (iabHelper != null) {
            try {
                iabHelper.disposeWhenFinished();
            } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    private static class RestorePurchasesThreadGroup extends ThreadGroup {
        public RestorePurchasesThreadGroup(String name) {
            super(name);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            Logger.logException("BillingActivity", "restorePurchasesAsync failed with exception: ", error);
        }
    }

    private static class RestorePurchasesThread extends Thread {
        public RestorePurchasesThread(ThreadGroup group, Runnable runnable) {
            super(group, runnable);
        }
    }
}
