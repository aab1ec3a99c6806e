/*
 * Adds Amazon in-app purchasing to an unlock activity. Subclasses switch it on by returning SKUs
 * from getAmazonSkus. The lifecycle then registers a listener in onCreate, requests product data
 * in onStart, and requests user data and purchase updates in onResume. Responses arrive in the
 * inner listener, which stores the product data, user id and marketplace in fields and passes each
 * receipt to handleReceipt. That method dispatches to overridable bought, revoked and failed
 * hooks, whose defaults show toasts.
 */
package com.mobile.bizo.billing;

import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.key.UnlockActivity;

import java.util.Arrays;
import java.util.HashSet;

import com.mobile.bizo.videolibrary.R;

public abstract class AmazonBillingActivity extends UnlockActivity {
    private String amazonUserId;
    private String amazonMarketplace;
    private ProductDataResponse productDataResponse;

    /**
     * restored is false for a new purchase response and true for receipts replayed from purchase
     * updates. A canceled receipt is revoked with its cancel time, or the current time when none
     * is set. Fulfillment is reported only after verifyReceipt passes and onAmazonItemBought
     * returns. If anything throws, including a subclass hook, the failure hook runs instead and no
     * fulfillment is sent.
     */
    private void handleReceipt(Receipt receipt, UserData userData, boolean restored) {
        try {
            if (receipt.isCanceled()) {
                long cancelTime = receipt.getCancelDate() != null ? receipt.getCancelDate().getTime()
                        : System.currentTimeMillis();
                onAmazonItemRevoked(receipt.getSku(), cancelTime);
            } else if (verifyReceipt(receipt, userData)) {
                onAmazonItemBought(receipt.getSku(), restored);
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            }
            return;
        } catch (Throwable e) {
            onAmazonPurchaseFailed(receipt.getSku());
            return;
        }
    }

    private void setProductDataResponse(ProductDataResponse response) {
        productDataResponse = response;
    }

    /**
     * The default null turns Amazon billing off entirely, since isAmazonBillingEnabled needs a
     * non-null, non-empty array.
     */
    protected String[] getAmazonSkus() {
        return null;
    }

    protected void registerAmazonListener() {
        PurchasingService.registerListener(getApplicationContext(), new AmazonBillingActivity.AmazonPurchasingListener());
    }

    protected boolean isAmazonBillingEnabled() {
        String[] skus = getAmazonSkus();
        return skus != null && skus.length > 0;
    }

    /**
     * A purchase may start only when all of these hold: a user id is known from a user-data,
     * purchase or purchase-updates response; the last product data request succeeded; and the sku
     * came back as product data and is not listed as unavailable. Before the product data response
     * from onStart arrives, this is false.
     */
    protected boolean isSkuAvailable(String sku) {
        ProductDataResponse response = productDataResponse;
        int successful = response != null && response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL ? 1 : 0;
        return amazonUserId != null && successful != 0 && productDataResponse.getProductData().containsKey(sku) && !productDataResponse.getUnavailableSkus().contains(sku);
    }

    protected boolean isInstalledFromAmazon() {
        // True only when the installer package name starts with com.amazon; a null installer name
        // gives false.
        String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
        return installerPackageName != null && installerPackageName.startsWith("com.amazon");
    }

    protected void onAmazonItemBought(String sku, boolean restored) {
        showToast(getString(R.string.billing_item_bought) + " itemId=" + sku + ", restored=" + restored);
    }

    protected void onAmazonItemRevoked(String sku, long cancelTime) {
        showToast("Item has been revoked: " + sku);
    }

    protected void onAmazonPurchaseFailed(String sku) {
        showToast(getString(R.string.amazon_purchase_failed));
    }

    /**
     * When the sku is not available, the failure hook runs at once instead of the store being
     * contacted.
     */
    public void purchaseAmazonItem(String sku) {
        if (isSkuAvailable(sku)) {
            PurchasingService.purchase(sku);
        } else {
            onAmazonPurchaseFailed(sku);
        }
    }

    public boolean restoreAmazonPurchases() {
        if (isAmazonBillingEnabled()) {
            // Receipts come back through onPurchaseUpdatesResponse and are handled as restored;
            // the return value only tells whether the request was sent.
            PurchasingService.getPurchaseUpdates(false);
            return true;
        }
        return false;
    }

    /**
     * The default accepts every receipt; an override that rejects one makes handleReceipt neither
     * report it as bought nor send fulfillment.
     */
    protected boolean verifyReceipt(Receipt receipt, UserData userData) {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The listener is registered here, before onStart and onResume send their requests, so
        // that their responses reach it.
        if (isAmazonBillingEnabled()) {
            registerAmazonListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isAmazonBillingEnabled()) {
            PurchasingService.getUserData();
        }
        // Called without a guard of its own because restoreAmazonPurchases checks
        // isAmazonBillingEnabled itself.
        restoreAmazonPurchases();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isAmazonBillingEnabled()) {
            // The sku array becomes a set for the product data request; its response fills
            // productDataResponse, which isSkuAvailable reads.
            PurchasingService.getProductData(new HashSet<>(Arrays.asList(getAmazonSkus())));
        }
    }

    private class AmazonPurchasingListener implements PurchasingListener {
        private static final String TAG = "AmazonBillingPurchasingListener";

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
            Logger.debug(TAG,
                    "onProductDataResponse: RequestStatus (" + response.getRequestStatus() + ")");
            // Stored whatever its status; isSkuAvailable checks for SUCCESSFUL itself.
            setProductDataResponse(response);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            String requestId = response.getRequestId().toString();
            String userId = response.getUserData().getUserId();
            PurchaseResponse.RequestStatus requestStatus = response.getRequestStatus();
            Logger.debug(TAG,
                    "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus ("
                    + requestStatus + ")");
            switch (requestStatus) {
                case SUCCESSFUL:
                    {
                        Receipt receipt = response.getReceipt();
                        // A successful purchase also refreshes the user id and marketplace before
                        // the receipt is handled as not restored.
                        amazonUserId = response.getUserData().getUserId();
                        amazonMarketplace = response.getUserData().getMarketplace();
                        Logger.debug(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
                        handleReceipt(receipt, response.getUserData(), false);
                        break;
                    }
                // Already-purchased and invalid-sku responses only log; no hook runs, so the UI
                // gets no failure callback for them.
                case ALREADY_PURCHASED:
                    {
                        Logger.error(TAG,
                                "onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side and make sure the purchase was granted to customer");
                        break;
                    }
                case INVALID_SKU:
                    {
                        Logger.debug(TAG,
                                "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                        break;
                    }
                case FAILED:
                case NOT_SUPPORTED:
                    {
                        Logger.debug(TAG,
                                "onPurchaseResponse: failed so remove purchase request from local storage");
                        // The receipt may be absent on failure, so the failure hook can receive a
                        // null sku.
                        Receipt receipt = response.getReceipt();
                        AmazonBillingActivity.this.onAmazonPurchaseFailed(receipt != null ? receipt.getSku() : null);
                        break;
                    }
                default:
                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            Logger.debug(TAG,
                    "onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
                    + ") purchaseUpdatesResponseStatus (" + response.getRequestStatus() + ") userId ("
                    + response.getUserData().getUserId() + ")");
            PurchaseUpdatesResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    amazonUserId = response.getUserData().getUserId();
                    amazonMarketplace = response.getUserData().getMarketplace();
                    for (Receipt receipt : response.getReceipts()) {
                        handleReceipt(receipt, response.getUserData(), true);
                    }
                    // Results come in pages; while hasMore is true, another request fetches the
                    // next page, which this same method handles.
                    if (response.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
                case FAILED:
                case NOT_SUPPORTED:
                    {
                        Logger.debug(TAG, "onProductDataResponse: failed, should retry request");
                        break;
                    }
                default:
                    break;
            }
        }

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            Logger.debug(TAG,
                    "onGetUserDataResponse: requestId (" + response.getRequestId() + ") userIdRequestStatus: "
                    + response.getRequestStatus() + ")");
            UserDataResponse.RequestStatus requestStatus = response.getRequestStatus();
            switch (requestStatus) {
                case SUCCESSFUL:
                    {
                        Logger.debug(TAG,
                                "onUserDataResponse: get user id (" + response.getUserData().getUserId()
                                + ", marketplace (" + response.getUserData().getMarketplace() + ") ");
                        amazonUserId = response.getUserData().getUserId();
                        amazonMarketplace = response.getUserData().getMarketplace();
                        break;
                    }
                case FAILED:
                case NOT_SUPPORTED:
                    {
                        Logger.debug(TAG,
                                "onUserDataResponse failed, status code is " + requestStatus);
                        // Clearing the user id makes isSkuAvailable false, so later
                        // purchaseAmazonItem calls go straight to the failure hook until a
                        // successful response sets it again.
                        amazonUserId = null;
                        amazonMarketplace = null;
                        break;
                    }
                default:
                    break;
            }
        }
    }
}
