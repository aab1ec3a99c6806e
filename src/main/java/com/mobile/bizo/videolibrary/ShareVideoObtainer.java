/*
 * Asks the ShareVideoService of each DualPromoManager promo app for a video and reports the first
 * one received. The constructor binds to every package, and each successful bind is stored under a
 * fresh id. Once connected, a request carrying that id and replyMessenger is sent. The reply
 * handler records the first non-null video URI, notifies the listener once, and unbinds the
 * connection matching the reply's id. release unbinds whatever is still pending.
 */
package com.mobile.bizo.videolibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mobile.bizo.common.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ShareVideoObtainer {
	protected Map<Integer, ServiceConnection> pendingConnections = new HashMap<Integer, ServiceConnection>();
	protected Context context;
	protected Messenger replyMessenger;
	protected VideoObtainListener listener;
	protected int nextId;
    protected Uri videoUri;
	
	public ShareVideoObtainer(Context context, VideoObtainListener listener) {
		// A no-argument Handler uses the constructing thread's Looper, so the object must be built
		// on a thread with a Looper, and replies are handled there.
		this.replyMessenger = new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what != ShareVideoService.MSG_REPLY) {
					super.handleMessage(msg);
				} else {
					Uri videoUri = null;
					int id = -1;
					if(msg.getData() != null) {

					    videoUri = msg.getData().getParcelable(ShareVideoService.EXTRA_VIDEO_URI);
                        // A reply may carry a file path instead of a URI; a non-empty path becomes
                        // a file URI.
                        if (videoUri == null) {
                            final String path = msg.getData().getString(ShareVideoService.EXTRA_VIDEO_PATH);
                            if (!TextUtils.isEmpty(path)) {
                                videoUri = Uri.fromFile(new File(path));
                            }
                        }

						id = msg.getData().getInt(ShareVideoService.EXTRA_ID);
					}
					
					// Only the first URI is kept and reported; later replies just unbind their
					// connections.
					if(ShareVideoObtainer.this.videoUri == null && videoUri != null) {
						ShareVideoObtainer.this.videoUri = videoUri;

                        if(ShareVideoObtainer.this.listener != null) {
                            ShareVideoObtainer.this.listener.onVideoObtained(ShareVideoObtainer.this, videoUri);
                        }
                    }

					// A reply without data leaves id at -1, which matches no stored connection, so
					// nothing is unbound.
					ServiceConnection connection = pendingConnections.remove(id);
					unbind(connection);
				}
			}
		});
		this.context = context;
		this.listener = listener;
		
		for(DualPromoManager.PromoApp promoApp : DualPromoManager.PromoApp.values()) {
			bindToPackage(promoApp.packageName);
		}
	}
	
	protected void bindToPackage(String packageName) {
		if(context != null) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(packageName, "com.mobile.bizo.videolibrary.ShareVideoService"));
			final int id = nextId++;
			ServiceConnection connection = new ServiceConnection() {
				public void onServiceConnected(ComponentName className, IBinder service) {
					// After release the context is null, so a connection that completes late sends
					// nothing.
					if(context == null) return;
					
					Messenger messenger = new Messenger(service);
					Message msg = Message.obtain(null, ShareVideoService.MSG_REQUEST);

					Bundle bundle = new Bundle();
					bundle.putString(ShareVideoService.EXTRA_DST_PACKAGE, context.getPackageName());
					bundle.putInt(ShareVideoService.EXTRA_ID, id);
					msg.setData(bundle);
					
					msg.replyTo = replyMessenger;
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Logger.debug("ShareVideoFirstLaunchObtainer", "get video exception ", e);
					}

				}

				public void onServiceDisconnected(ComponentName className) {
				}
			};
			
			try {
				// The connection is unbound even when bindService returns false, releasing
				// whatever the system kept for the failed bind.
				if(!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
					unbind(connection);
				} else {
					pendingConnections.put(id, connection);
				}
			} catch (SecurityException exception) {
				Logger.debug("ShareVideoFirstLaunchObtainer", "bind exception", exception);
			}
		}
	}

	public Uri getVideoUri() {
		return videoUri;
	}

	public void release() {
        for(ServiceConnection conn : pendingConnections.values()) {
            unbind(conn);
        }

        pendingConnections.clear();

		listener = null;
		context = null;
	}
	
	protected void unbind(ServiceConnection connection) {
		if(context != null && connection != null)
			context.unbindService(connection);
	}
	
	public static interface VideoObtainListener {
		public void onVideoObtained(ShareVideoObtainer obtainer, Uri videoUri);
	}
}
