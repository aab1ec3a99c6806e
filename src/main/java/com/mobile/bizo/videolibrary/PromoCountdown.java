/*
 * Shows the new-user promo countdown as HH:MM:SS in a TextView and records the promo when the app
 * is freshly launched. The end time comes from UsageManager, which applyNewUserPromo fills from
 * config.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.mobile.bizo.common.ConfigUtil;

public class PromoCountdown {
	public static CountDownTimer startCountdown(Context context, final TextView promoTimeText) {
		// At least 1000 ms, so an end time that has passed or was never set (0 gives a negative
		// difference) still runs a one-second timer.
		long promoTimeDiff = Math.max(1000, UsageManager.getNewUserPromoEndTime(context) - System.currentTimeMillis());
		
		// Ticks every 100 ms, so the seconds field changes promptly.
		return new CountDownTimer(promoTimeDiff, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
				if(promoTimeText == null) return;
				long ms = Math.max(0, millisUntilFinished);
				// Hours are not wrapped. For example, 3723500 ms gives 01:02:03.
				String formatedTime = String.format("%02d:%02d:%02d",
						(int) ((ms / 1000) / 60 / 60),
						(int) ((ms / 1000) / 60 % 60),
						(int) (ms / 1000) % 60);
				// Skips setText when the text is unchanged, which avoids most redraws at this tick
				// rate.
				if(!formatedTime.equals(promoTimeText.getText())) {
					promoTimeText.setText(formatedTime);
				}
			}

			@Override
			public void onFinish() {}
		}.start();
	}
	
	public static void applyNewUserPromo(Context context) {
		// Applies only during the first three launches.
		if(UsageManager.getAppLaunchCount(context) <= 3) {
			long subscriptionPromoDuration = ConfigUtil.getLong(context, "new_user_promo_sub_hours", 0L);
			// Config value 0, the default, disables the promo. An existing end time above 0 is
			// never overwritten.
			if(subscriptionPromoDuration > 0 && UsageManager.getNewUserPromoEndTime(context) <= 0) {
				// The value passed is a duration in milliseconds, for example 24 hours gives
				// 86400000.
				UsageManager.setNewUserPromoEndTime(context, subscriptionPromoDuration * 3600000L);
			}
		}
	}
}
