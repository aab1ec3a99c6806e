// Stand-in for Google Play Billing (billingclient): com.android.billingclient.api.Purchase, read from
// the purchase JSON as the library does.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	public ArrayList<String> getSkus() {
		ArrayList<String> skus = new ArrayList<>();
		JSONArray ids = json.optJSONArray("productIds");
		if (ids != null) {
			for (int i = 0; i < ids.length(); i++) skus.add(ids.optString(i));
		} else if (json.has("productId")) {
			skus.add(json.optString("productId"));
		}
		return skus;
	}

	public String getPurchaseToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}

	/** 1 = PURCHASED, 2 = PENDING (JSON purchaseState 4). */
	public int getPurchaseState() {
		return json.optInt("purchaseState", 1) != 4 ? 1 : 2;
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
