/*
 * Handles a tap on a promo notification that carries a serialized PromoApp extra. If that app is
 * installed, its launch intent is used. Otherwise it falls back to the store's market URI, and
 * then to the store's web page when no activity can handle market links. When no intent resolves,
 * or the extra is missing, nothing is started.
 */
package com.mobile.bizo.videolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mobile.bizo.common.ShareIntents;

public class DualPromoNotificationBroadcastReceiver extends BroadcastReceiver {
  public static final String EXTRA_PROMO_APP = "promoApp";
  
  @Override
  public void onReceive(Context context, Intent intent) {
    DualPromoManager.PromoApp promoApp = null;
    if(intent != null) {
      promoApp = (DualPromoManager.PromoApp) intent.getSerializableExtra(EXTRA_PROMO_APP);
    }
    Intent activityIntent = null;
    if (promoApp != null) {
      if (((VideoLibraryApp) context.getApplicationContext()).getDualPromoHelper().isInstalled(promoApp.packageName)) {
        activityIntent = context.getPackageManager().getLaunchIntentForPackage(promoApp.packageName);
      }
      // A null launch intent also leads here, even for an installed package.
      if (activityIntent == null) {
        activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoApp.packageName));
        if (!ShareIntents.isIntentResolvable(context, activityIntent)) {
          activityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoApp.packageName));
          if (ShareIntents.isIntentResolvable(context, activityIntent)) {
          } else {
            // With neither store link resolvable, the intent is cleared so startActivity is never
            // called with an unhandled intent.
            activityIntent = null;
          }
        }
      }
      if (activityIntent != null) {
        // A receiver has no task of its own to start an activity in.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
      }
    }
  }
  
  
}
