// Stand-in for the Amazon Appstore IAP SDK: com.amazon.device.iap.model.Receipt (the stand-in gives none).
package com.amazon.device.iap.model;

import org.json.JSONObject;

import java.util.Date;

public abstract class Receipt {
	public abstract String getReceiptId();

	public abstract String getSku();

	public abstract Date getCancelDate();

	public abstract boolean isCanceled();

	public abstract JSONObject toJSON();
}
