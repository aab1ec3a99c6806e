// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.PurchasingService. Nothing is
// supported: every request is answered NOT_SUPPORTED (on the main looper), with no receipts.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {
	private static PurchasingListener listener;

	public static void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	public static RequestId getUserData() {
		RequestId id = new RequestId();
		post(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.NOT_SUPPORTED, null)));
		return id;
	}

	public static RequestId getProductData(Set<String> skus) {
		RequestId id = new RequestId();
		// The SKU set is ignored and this response carries no request id, unlike the SDK's
		// ProductDataResponse, which has one.
		post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED)));
		return id;
	}

	public static RequestId purchase(String sku) {
		RequestId id = new RequestId();
		post(() -> listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null))));
		return id;
	}

	public static RequestId getPurchaseUpdates(boolean reset) {
		RequestId id = new RequestId();
		post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED, new UserData(null, null))));
		return id;
	}

	/**
	 * Empty here; the SDK reports the fulfillment result for the receipt.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
	}

	private static void post(Runnable runnable) {
		if (listener != null) new Handler(Looper.getMainLooper()).post(runnable);
	}
}
