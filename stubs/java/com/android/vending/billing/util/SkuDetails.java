// Stand-in for the in-app billing v3 sample: com.android.vending.billing.util.SkuDetails (never returned).
package com.android.vending.billing.util;

public abstract class SkuDetails {
	public abstract String getPrice();

	public abstract long getPriceAmountMicros();
}
