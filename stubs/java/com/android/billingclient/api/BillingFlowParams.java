// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.BillingFlowParams.
// The stand-in client launches no flow, so the parameters are not kept.
package com.android.billingclient.api;

/**
 * Each setter ignores its argument, unlike Play Billing, whose built params keep the SKU details
 * and subscription update settings.
 */
public class BillingFlowParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams subscriptionUpdateParams) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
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

			public SubscriptionUpdateParams build() {
				return new SubscriptionUpdateParams();
			}
		}
	}
}
