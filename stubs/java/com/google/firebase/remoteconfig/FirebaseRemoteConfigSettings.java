// Stand-in for Firebase Remote Config: com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
	public static class Builder {
		/**
		 * The interval is ignored; the real builder keeps it to throttle fetches.
		 */
		public Builder setMinimumFetchIntervalInSeconds(long duration) {
			return this;
		}

		public FirebaseRemoteConfigSettings build() {
			return new FirebaseRemoteConfigSettings();
		}
	}
}
