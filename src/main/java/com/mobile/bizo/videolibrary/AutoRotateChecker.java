package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

/**
 * Looks at the system auto-rotate setting. When it is off, show() opens the display settings so
 * the user can turn it on.
 */
public class AutoRotateChecker {
    protected final Context context;

    public AutoRotateChecker(Context context) {
        this.context = context;
    }

    public boolean isAvailable() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 0
                && new Intent(Settings.ACTION_DISPLAY_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    public void show(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }
}
