// Stand-in for Google's User Messaging Platform (UMP): com.google.android.ump.ConsentInformation.
package com.google.android.ump;

import android.app.Activity;

/**
 * Has fewer methods than the real interface, such as getConsentStatus.
 */
public interface ConsentInformation {
	boolean canRequestAds();

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onConsentInfoUpdateSuccessListener,
			OnConsentInfoUpdateFailureListener onConsentInfoUpdateFailureListener);

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
