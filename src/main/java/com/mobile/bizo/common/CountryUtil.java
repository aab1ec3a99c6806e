package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class CountryUtil {

	/** ISO 3166 country code of the SIM, else of the network, else of the locale; null if none. */
	public static String getCountry(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			if (!TextUtils.isEmpty(manager.getSimCountryIso())) {
				return manager.getSimCountryIso();
			}
			if (!TextUtils.isEmpty(manager.getNetworkCountryIso())) {
				return manager.getNetworkCountryIso();
			}
		}
		String country = Locale.getDefault().getCountry();
		return TextUtils.isEmpty(country) ? null : country;
	}
}
