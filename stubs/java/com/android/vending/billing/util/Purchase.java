// Stand-in for the in-app billing v3 sample: com.android.vending.billing.util.Purchase (never returned).
package com.android.vending.billing.util;

public abstract class Purchase {
	public abstract String getSku();
}
