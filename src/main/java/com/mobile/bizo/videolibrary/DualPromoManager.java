/*
 * Runs a cross-promotion between cooperating apps through per-package AppPreferences stores named
 * by PREFS_NAME. launchPromo picks the first listed app that is neither this one nor marked
 * pro-used, writes an end time, that app's package and a hash into this app's own store, and,
 * unless shouldShowNotification declines, posts a notification. The promoted side calls
 * findPromoApps, which reads every other listed app's store and accepts an entry only when it
 * names that package, has not expired and its hash matches; hasPromoFor and isOwnPromoActive build
 * on it. Read errors from another app's store are swallowed, so an unreadable store counts as no
 * promo, not installed and not pro-used.
 */
package com.mobile.bizo.videolibrary;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.HashUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class DualPromoManager {
    protected static final String KEY_INSTALLED = "installed";
    protected static final String KEY_PROMO_END = "proPromoEnd";
    protected static final String KEY_PROMO_HASH = "proPromoHash";
    protected static final String KEY_PROMO_PACKAGE = "proPromoPackage";
    protected static final String KEY_PRO_USED = "proUsed";
    protected static final String PREFS_NAME = "AppsSharedPreferences";
    protected Context context;

    /**
     * Apps taking part in the promotion, in the order findNextPromoApp tries them; each entry
     * carries its package, the title put into the notification title and the large notification
     * icon.
     */
    public enum PromoApp {
        REVERSE("com.mobile.bizo.reverse", "Reverse Movie FX", R.drawable.dual_promo_icon_reverse);
        
        public final int iconRes;
        public final String packageName;
        public final String title;

        private PromoApp(String packageName, String title, int iconRes) {
            this.packageName = packageName;
            this.title = title;
            this.iconRes = iconRes;
        }
    }

    public DualPromoManager(Context context) {
        this.context = context;
    }

    // Salted hash that lets the promoted app verify the stored promo entry.
    protected String buildPromoHash(String promoAppPackage, long end) {
        // The string joins fixed salts with the package and the end time, so any change to either
        // value, or to the salts in one app only, makes stored hashes stop matching in
        // findPromoApps.
        StringBuilder bri = new StringBuilder();
        bri.append("4kas02d");
        bri.append(promoAppPackage);
        bri.append("z9clza2");
        bri.append(end);
        bri.append("r25nbaw");
        return HashUtils.hash(bri.toString());
    }

    /**
     * 172,800,000 ms is 48 hours; the value sets the promo end time and also caps the hours shown
     * in the notification text.
     */
    protected long getPromoDuration() {
        return 172800000;
    }

    protected String getCategory() {
        return "PROMOTIONS";
    }

    /**
     * The notification opens a broadcast to DualPromoNotificationBroadcastReceiver rather than an
     * activity, with the PromoApp as an extra.
     */
    protected Intent createPromoIntent(PromoApp promoApp) {
        Intent intent = new Intent(this.context, DualPromoNotificationBroadcastReceiver.class);
        intent.putExtra(DualPromoNotificationBroadcastReceiver.EXTRA_PROMO_APP, promoApp);
        return intent;
    }

    protected int getSmallIconRes(PromoApp promoApp) {
        return R.drawable.notification_silhouette_icon;
    }

    /**
     * A fixed id, so posting a new promo notification replaces any earlier one still shown.
     */
    protected int getNotificationId() {
        return 1381;
    }

    protected int getPromoIconRes(PromoApp promoApp) {
        return promoApp.iconRes;
    }

    protected String buildPromoText(PromoApp promoApp) {
        // Collects valid promos aimed at the promoted app; the entry launchPromo has just written
        // is found only if this app's own package is listed in PromoApp.
        List<PromoApp> promoApps = findPromoApps(promoApp.packageName);
        long promoEnd = 0;
        for (PromoApp sourcePromoApp : promoApps) {
            try {
                promoEnd = Math.max(promoEnd, getPrefs(sourcePromoApp.packageName).getLong(KEY_PROMO_END, 0));
            } catch (RuntimeException e) {
            }
        }
        // Hours left are rounded, capped at the promo duration and floored at 2. Example: 30
        // minutes left gives 0.5, which rounds to 1 and is raised to 2; 47.6 hours gives 48; with
        // no valid entry promoEnd stays 0, the difference is far negative and the result is again
        // 2.
        long timeLeftMillis = promoEnd - System.currentTimeMillis();
        long timeLeftHours = Math.max(2, Math.round(Math.min(timeLeftMillis, getPromoDuration()) / 3600000.0));
        return this.context.getString(R.string.dual_promo_notification_text, new Object[]{Long.valueOf(timeLeftHours)});
    }

    protected String buildPromoTitle(PromoApp promoApp) {
        return this.context.getString(R.string.dual_promo_notification_title, new Object[]{promoApp.title});
    }

    public List<PromoApp> findPromoApps(String destinationAppPackage) {
        List<PromoApp> list = new ArrayList<>();
        for (PromoApp sourcePromoApp : PromoApp.values()) {
            // The destination's own store is skipped, so an app never counts its own entry as a
            // promo for itself.
            if (!destinationAppPackage.equals(sourcePromoApp.packageName)) {
                try {
                    AppPreferences sourcePreferences = getPrefs(sourcePromoApp.packageName);
                    String sourcePromoPackage = sourcePreferences.getString(KEY_PROMO_PACKAGE, "");
                    if (sourcePromoPackage.equals(destinationAppPackage)) {
                        long sourcePromoEnd = sourcePreferences.getLong(KEY_PROMO_END, 0);
                        // An entry counts only while its end lies in the future and its stored
                        // hash equals one rebuilt from the stored package and end time.
                        if (sourcePromoEnd > System.currentTimeMillis()) {
                            if (sourcePreferences.getString(KEY_PROMO_HASH, "").equals(buildPromoHash(sourcePromoPackage, sourcePromoEnd))) {
                                list.add(sourcePromoApp);
                            }
                        }
                    }
                } catch (RuntimeException e) {
                }
            }
        }
        return list;
    }

    protected AppPreferences getPrefs(String packageName) {
        // A new store object is built on every call, selected by package name together with
        // PREFS_NAME.
        return new AppPreferences(this.context, packageName, PREFS_NAME);
    }

    public PromoApp findNextPromoApp() {
        for (PromoApp promoApp : PromoApp.values()) {
            // Enum order decides; null when every listed app is this app or has reported pro use.
            if (!this.context.getPackageName().equals(promoApp.packageName) && !isProUsed(promoApp.packageName)) {
                return promoApp;
            }
        }
        return null;
    }

    protected AppPreferences getOwnPrefs() {
        return getPrefs(this.context.getPackageName());
    }

    public boolean isOwnPromoActive() {
        return hasPromoFor(this.context.getPackageName());
    }

    public boolean hasPromoFor(String packageName) {
        return !findPromoApps(packageName).isEmpty();
    }

    public boolean isInstalled(String packageName) {
        try {
            return getPrefs(packageName).getBoolean(KEY_INSTALLED, false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean isProUsed(String packageName) {
        try {
            return getPrefs(packageName).getBoolean(KEY_PRO_USED, false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public PromoApp launchPromo() {
        // The three values are written one at a time, and any failure returns null before a
        // notification is posted.
        PromoApp promoApp = findNextPromoApp();
        if (promoApp != null) {
            try {
                String targetPackage = promoApp.packageName;
                long promoEnd = System.currentTimeMillis() + getPromoDuration();
                String promoHash = buildPromoHash(targetPackage, promoEnd);
                getOwnPrefs().putLong(KEY_PROMO_END, promoEnd);
                getOwnPrefs().putString(KEY_PROMO_PACKAGE, targetPackage);
                getOwnPrefs().putString(KEY_PROMO_HASH, promoHash);
            } catch (RuntimeException e) {
                Logger.error("AppSharedPreferences", "error launching dual promo", e);
                return null;
            }
        }
        // When the notification is declined, the promo stays stored and the app is still returned.
        if (promoApp != null && shouldShowNotification(promoApp)) {
            showNotification(promoApp);
            onPromoLaunched(promoApp);
        }
        return promoApp;
    }

    /**
     * Hook for subclasses, called only after the notification is posted.
     */
    protected boolean onPromoLaunched(PromoApp promoApp) {
        return false;
    }

    /**
     * These flags go into this app's own store, where other apps read them through isInstalled and
     * isProUsed with this package name.
     */
    public void setInstalled(boolean installed) {
        getOwnPrefs().putBoolean(KEY_INSTALLED, installed);
    }

    public void setProUsed(boolean proUsed) {
        getOwnPrefs().putBoolean(KEY_PRO_USED, proUsed);
    }

    protected boolean shouldShowNotification(PromoApp promoApp) {
        return true;
    }

    public void showNotification(PromoApp promoApp) {
        postNotification(this.context, createPromoIntent(promoApp), getPromoIconRes(promoApp), getSmallIconRes(promoApp), buildPromoTitle(promoApp), buildPromoText(promoApp), getCategory(), getNotificationId());
    }

    protected void postNotification(Context context, Intent intent, int largeIconRes, int smallIconRes, String title, String text, String channelId, int notificationId) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, ViewUtils.getPendingIntentFlags(true) | 0x8000002);
        int sdk = Build.VERSION.SDK_INT;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context).setSmallIcon(smallIconRes).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconRes));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; channelId, which comes from getCategory,
        // doubles as the channel name, and creating an existing channel again does not duplicate
        // it.
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
            notification.setChannelId(channelId);
            notificationManager.createNotificationChannel(channel);
        }
        notificationManager.notify(notificationId, notification.build());
    }
}
