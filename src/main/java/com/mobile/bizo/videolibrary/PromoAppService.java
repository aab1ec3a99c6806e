/*
 * Declares a service that refuses binding, since onBind returns null, plus a string key constant
 * for other code.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PromoAppService extends Service {
  public static final String PROMO_APP_NAME_KEY = "promoAppName";

  public PromoAppService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
