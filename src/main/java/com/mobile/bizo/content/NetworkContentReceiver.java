package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A receiver that requests a content download through the <b>ContentHelper</b> provided by a
 * subclass once the broadcast network info reports a connection.
 */
public abstract class NetworkContentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without network info, or reporting no connection, request nothing.
        NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        
        if (info != null && info.isConnected()) {
            // The helper is only created once a connection is reported; a null helper skips the
            // request.
            ContentHelper helper = createHelper(context);

            if (helper != null) {
                helper.requestDownload(context);
            }
        }
    }
    
    /**
     * Creates the <b>ContentHelper</b> used by this receiver to request the download.
     */
    public abstract ContentHelper createHelper(Context context);
    
}
