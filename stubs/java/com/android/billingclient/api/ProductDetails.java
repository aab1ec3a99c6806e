// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.ProductDetails
// (the stand-in client returns none).
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {
	public abstract String getProductId();

	public abstract String getProductType();

	public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

	public abstract static class SubscriptionOfferDetails {
		public abstract List<String> getOfferTags();

		public abstract String getOfferToken();
	}
}
