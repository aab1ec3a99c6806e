// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.mediation.MediationAdapter.
package com.google.android.gms.ads.mediation;

public interface MediationAdapter {
}
