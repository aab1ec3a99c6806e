// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.BillingFlowParams.
// The stand-in client launches no flow, so the parameters are not kept.
package com.android.billingclient.api;

import java.util.List;
import java.util.Objects;

public class BillingFlowParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}

	public static final class ProductDetailsParams {
		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				return this;
			}

			public ProductDetailsParams build() {
				Objects.requireNonNull(productDetails, "ProductDetails is required for constructing ProductDetailsParams.");
				return new ProductDetailsParams();
			}
		}
	}

	public static class SubscriptionUpdateParams {
		public static Builder newBuilder() {
			return new Builder();
		}

		public static class Builder {
			public Builder setOldSkuPurchaseToken(String purchaseToken) {
				return this;
			}

			public Builder setReplaceSkusProrationMode(int replaceSkusProrationMode) {
				return this;
			}

			public Builder setOldPurchaseToken(String purchaseToken) {
				return this;
			}

			public Builder setReplaceProrationMode(int replaceProrationMode) {
				return this;
			}

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams();
			}
		}
	}
}
