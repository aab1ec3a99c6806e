// Stand-in for the in-app billing v3 sample: com.android.vending.billing.util.Inventory (the stand-in
// helper never returns one).
package com.android.vending.billing.util;

import java.util.List;

public abstract class Inventory {
	public abstract SkuDetails getSkuDetails(String sku);

	public abstract List<Purchase> getAllPurchases();
}
