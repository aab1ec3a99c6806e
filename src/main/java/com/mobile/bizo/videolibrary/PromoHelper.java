/*
 * Supports a time-limited subscription promotion. A push message or intent carrying
 * promo_sub_duration_hours stores a promo end time through UsageManager. startCountdown shows the
 * time left until that end time in a TextView, and calculateDiscountPercent gives the
 * whole-percent saving of the promo price.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationHelper;

public class PromoHelper {

  public static final String promoDurationHoursKey = "promo_sub_duration_hours";

  /**
   * Example: regular 1000 and promo 750 give round(100 * 0.25) = 25. Equal prices give 0 and a
   * zero promo gives 100, and both are returned as null, as is a missing price or a non-positive
   * regular price.
   */
  public static Integer calculateDiscountPercent(Context context, Long regularPrice, Long promoPrice) {
    Integer discountPercent = null;
    if (regularPrice != null && promoPrice != null && regularPrice > 0) {
      discountPercent = (int) Math.round(100.0d * (1.0d - (double) promoPrice / (double) regularPrice));
      if (discountPercent <= 0 || discountPercent >= 100) {
        discountPercent = null;
      }
    }
    return discountPercent;
  }

  public static CountDownTimer startCountdown(Context context, final TextView countdownText) {
    long diff = UsageManager.getPromoEndTime(context) - System.currentTimeMillis();
    // Runs for at least one second even if the end time has passed, and ticks every 100 ms. Hours
    // are not wrapped, so 90,061,000 ms shows 25:01:01.
    return new CountDownTimer(Math.max(1000L, diff), 100L) {
      @Override
      public void onTick(long millisUntilFinished) {
        if (countdownText != null) {
          millisUntilFinished = Math.max(0L, millisUntilFinished);
          int seconds = (int) (millisUntilFinished / 1000) % 60;
          int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
          int hours = (int) ((millisUntilFinished / (1000 * 60 * 60)));
          String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
          if (!time.equals(countdownText.getText())) {
            countdownText.setText(time);
          }
        }
      }

      @Override
      public void onFinish() {

      }
    }.start();
  }

  public static boolean handlePromoIntent(Context context, Intent intent) {
    if (intent != null && intent.getExtras() != null) {
      String durationStr = intent.getStringExtra(promoDurationHoursKey);
      if (!TextUtils.isEmpty(durationStr)) {
        try {
          // Hours become milliseconds, e.g. 24 gives 86,400,000. A non-numeric value throws, is
          // caught, and the method returns false.
          UsageManager.setPromoEndTime(context, Long.parseLong(durationStr) * 3600000L);
          return true;
        } catch (Exception e) {
        }
      }
    }

    return false;
  }

  public static boolean handlePromoPush(Context context, RemoteMessage data) {
    if (data != null && data.getData() != null) {
      String durationStr = data.getData().get(promoDurationHoursKey);
      if (!TextUtils.isEmpty(durationStr)) {
        try {
          UsageManager.setPromoEndTime(context, Long.parseLong(durationStr) * 3600000L);
          // A failing cast here is caught after the end time has already been stored, and false is
          // returned.
          if (!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserVisible()) {
            NotificationHelper.showMessage(context, 1000, data);
          }
          return true;
        } catch (Exception e) {

        }
      }
    }

    return false;
  }

}
