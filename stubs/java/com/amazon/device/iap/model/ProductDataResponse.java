// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.ProductDataResponse (no products).
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
	private final RequestStatus requestStatus;

	public ProductDataResponse(RequestStatus requestStatus) {
		this.requestStatus = requestStatus;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	/**
	 * Always empty here, whereas the SDK returns the products found.
	 */
	public Map<String, Product> getProductData() {
		return Collections.emptyMap();
	}

	public Set<String> getUnavailableSkus() {
		return Collections.emptySet();
	}

	public enum RequestStatus {
		SUCCESSFUL, NOT_SUPPORTED
	}
}
