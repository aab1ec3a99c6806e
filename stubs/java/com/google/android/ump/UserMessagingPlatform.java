// Stand-in for Google's User Messaging Platform (UMP): com.google.android.ump.UserMessagingPlatform.
// Consent info: no form needed, ads may be requested; the consent form step ends with no error.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation() {
			@Override
			public boolean canRequestAds() {
				return true;
			}

			@Override
			public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
					OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
				new Handler(Looper.getMainLooper()).post(() -> onSuccess.onConsentInfoUpdateSuccess());
			}
		};
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
	}
}
