// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.PurchaseResponse (no receipt).
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
		this.userData = userData;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public UserData getUserData() {
		return userData;
	}

	/**
	 * Always null here; the SDK gives the receipt of a successful purchase.
	 */
	public Receipt getReceipt() {
		return null;
	}

	public enum RequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED
	}
}
