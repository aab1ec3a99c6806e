/*
 * Decides whether an incoming intent or push message asks to open the pro dialog automatically, by
 * checking that its autoload_pro_dialog entry equals "1" after trimming. The push variant also
 * posts a notification for the message while the frame chooser is not visible.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.mobile.bizo.notifications.NotificationHelper;

public class AutoloadProDialogHelper {
  
  public final static String autoloadProDialogKey = "autoload_pro_dialog";
  public final static String trueValue = "1";
         
  public static boolean isAutoloadProDialogIntent(Context context, Intent intent) {
    boolean ret = false;
    if(intent != null && intent.getExtras() != null) {
      String autoloadProStr = intent.getStringExtra(autoloadProDialogKey);
      if(!TextUtils.isEmpty(autoloadProStr)) {
        try {
          ret = trueValue.equals(autoloadProStr.trim());
        } catch(Exception e) {}
      }
    }
    
    return ret;
  }
  
  public static boolean isAutoloadProDialogPush(Context context, RemoteMessage data) {
    boolean ret = false;
    if(data != null && data.getData() != null) {
      String autoloadProStr = data.getData().get(autoloadProDialogKey);
      if(!TextUtils.isEmpty(autoloadProStr)) {
        try {
          ret = trueValue.equals(autoloadProStr.trim());
          // The notification is posted for any non-empty value, whatever the result is; a failing
          // cast or call here resets the result to false.
          if(!((VideoLibraryApp) context.getApplicationContext()).isFrameChooserVisible()) {
            NotificationHelper.showMessage(context, 1000, data);
          }
        } catch(Exception e) {
          ret = false;
        }
      }
    }
    
    return ret;
  }

}
