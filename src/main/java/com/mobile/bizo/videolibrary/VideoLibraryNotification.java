/*
 * Notification helper that uses the library's silhouette icon and allows notifications only while
 * the full version is not active.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.social.InvitesHelper;

public class VideoLibraryNotification extends InvitesHelper {

    public VideoLibraryNotification(Context context) {
        super(context);
    }

    @Override
    protected int getNotificationIcon(Context context) {
        return R.drawable.notification_silhouette_icon;
    }

    @Override
    protected boolean canShowNotification(Context context) {
        return !UsageManager.isFullVersion(context);
    }
}
