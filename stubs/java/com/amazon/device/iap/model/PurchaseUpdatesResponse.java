// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.PurchaseUpdatesResponse (no receipts).
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public final class PurchaseUpdatesResponse {
	private final RequestId requestId;
	private final RequestStatus requestStatus;
	private final UserData userData;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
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
	 * Always empty, and hasMore is always false here; the SDK pages receipts through hasMore.
	 */
	public List<Receipt> getReceipts() {
		return Collections.emptyList();
	}

	public boolean hasMore() {
		return false;
	}

	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}
}
