// Stand-in for Google Mobile Ads (play-services-ads): com.google.ads.mediation.admob.AdMobAdapter
// (only its class is used, as the key of network extras).
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
