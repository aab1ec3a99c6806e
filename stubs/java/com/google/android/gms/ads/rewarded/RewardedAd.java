// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.rewarded.RewardedAd.
// Never fills: load reports onAdFailedToLoad (no fill) on the main looper; no reward is ever given.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
	public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
	}

	public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

	public abstract void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener);
}
