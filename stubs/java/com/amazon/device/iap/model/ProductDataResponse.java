// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.ProductDataResponse (no products).
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
	private final RequestId requestId;
	private final RequestStatus requestStatus;

	public ProductDataResponse(RequestId requestId, RequestStatus requestStatus) {
		this.requestId = requestId;
		this.requestStatus = requestStatus;
	}

	public RequestId getRequestId() {
		return requestId;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Map<String, Product> getProductData() {
		return Collections.emptyMap();
	}

	public Set<String> getUnavailableSkus() {
		return Collections.emptySet();
	}

	public enum RequestStatus {
		SUCCESSFUL, FAILED, NOT_SUPPORTED
	}
}
