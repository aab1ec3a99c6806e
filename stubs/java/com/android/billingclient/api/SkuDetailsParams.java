// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.SkuDetailsParams.
package com.android.billingclient.api;

import java.util.List;

/**
 * Setters ignore their arguments; Play Billing keeps them.
 */
public class SkuDetailsParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setType(String type) {
			return this;
		}

		public Builder setSkusList(List<String> skusList) {
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams();
		}
	}
}
