// Stand-in for Google's User Messaging Platform (UMP): com.google.android.ump.ConsentForm.
package com.google.android.ump;

public interface ConsentForm {
	interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
