package com.mobile.bizo.promotion;

import java.util.Date;

/**
 * A promotion: a product sold between two dates.
 */
public class PromoOffer {
	protected String sku;
	protected Date startDate;
	protected Date endDate;

	public PromoOffer(String sku, Date startDate, Date endDate) {
		this.sku = sku;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public String getSku() {
		return sku;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * @return true once the start date has passed.
	 */
	public boolean isActive() {
		return !new Date().before(startDate);
	}
}
