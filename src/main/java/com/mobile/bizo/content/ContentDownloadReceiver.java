package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver that requests a content download through the <b>ContentHelper</b> provided by a
 * subclass.
 */
public abstract class ContentDownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null helper from the subclass means this broadcast requests nothing.
        ContentHelper helper = createHelper(context);

        if (helper != null) {
            helper.requestDownload(context);
        }
    }
    
    /**
     * Creates the <b>ContentHelper</b> used by this receiver to request the download.
     */
    public abstract ContentHelper createHelper(Context context);
    
}
