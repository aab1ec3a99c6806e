package com.mobile.bizo.promotion;

import android.app.Application;
import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.content.ContentLoader;

import java.util.Date;
import java.util.Map;

/**
 * Promotions downloaded from AppLibraryApp.getPromotionResources(). Entry keys: sku, start and
 * end (milliseconds since the epoch; no start means started).
 */
public class PromoSchedule extends ContentHelper {

	/**
	 * Set by the app to turn promotions on (AppLibraryApp.isPromotionEnabled).
	 */
	public interface PromotionListener {
	}

	static class PromotionLoader implements ContentLoader {
		private static final long serialVersionUID = 1L;

		@Override
		public ConfigManager getConfigManager(Application application) {
			return ((AppLibraryApp) application).getPromotionResources();
		}
	}

	public PromoSchedule(int helperId) {
		super(helperId, new PromotionLoader());
	}

	public Date getCurrentDate(Context context) {
		return new Date();
	}

	/**
	 * @return the first offer not yet ended, or null.
	 */
	public PromoOffer getCurrentOffer(Context context) {
		for (Map<String, String> entry : getConfigManager((Application) context.getApplicationContext()).getEntries()) {
			try {
				String start = entry.get("start");
				PromoOffer offer = new PromoOffer(entry.get("sku"), new Date(start != null ? Long.parseLong(start) : 0),
						new Date(Long.parseLong(entry.get("end"))));
				if (getCurrentDate(context).before(offer.getEndDate())) {
					return offer;
				}
			} catch (RuntimeException e) {
				Logger.debug("PromoSchedule", "Invalid promotion entry", e);
			}
		}
		return null;
	}
}
