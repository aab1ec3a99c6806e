// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.AdRequest.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

public class AdRequest {
	public static class Builder {
		/**
		 * Drops the extras, which the real builder passes on to the adapter.
		 */
		public Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> adapterClass, Bundle networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
