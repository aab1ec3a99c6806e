// Stand-in for Google's User Messaging Platform (UMP): com.google.android.ump.ConsentRequestParameters.
package com.google.android.ump;

public class ConsentRequestParameters {
	public static final class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
