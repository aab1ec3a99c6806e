// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.formats.NativeAd (never loaded).
package com.google.android.gms.ads.formats;

public abstract class NativeAd {
}
