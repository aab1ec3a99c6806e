/*
 * A bound service that clients reach through a Messenger. A client sends MSG_REQUEST with a
 * destination package name, an id and a replyTo Messenger. The service looks up the video URI
 * saved for that package, clears the saved entry and resolves a file path from the URI. It then
 * replies with MSG_REPLY carrying the URI, the path and the same id. Messages are handled on the
 * thread whose Looper the handler was created on, which is the main thread here.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;

public class ShareVideoService extends Service {

  public static final int MSG_REQUEST = 1;
  public static final int MSG_REPLY = 2;

  public static final String EXTRA_DST_PACKAGE = "dstPackage";
  public static final String EXTRA_VIDEO_URI = "videoUri";
  public static final String EXTRA_VIDEO_PATH = "videoPath";
  public static final String EXTRA_ID = "id";

  final Messenger messenger = new Messenger(new IncomingHandler());

  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_REQUEST:
          String dstPackage = null;
          int id = -1;
          // Without a data bundle, the package stays null and the id stays -1, so the reply
          // carries a null URI and id -1.
          if(msg.getData() != null) {
            dstPackage = msg.getData().getString(EXTRA_DST_PACKAGE);
            id = msg.getData().getInt(EXTRA_ID);
          }

          Messenger replyTo = msg.replyTo;

          // Requests without replyTo are ignored entirely, and the saved video is not cleared for
          // them.
          if(replyTo != null) {
            Uri videoUri = null;
            if(dstPackage != null) {
              videoUri = VideoPlayerAppManager.getSavedUri(getApplicationContext(), dstPackage);
              // The saved entry is cleared as soon as it has been read, before the reply is sent.
              VideoPlayerAppManager.clearSavedVideo(getApplicationContext(), dstPackage);
            }

            Message msgReply = Message.obtain(null, MSG_REPLY);

            Bundle reply = new Bundle();
            reply.putParcelable(EXTRA_VIDEO_URI, videoUri);

            String videoPath = null;
            if(videoUri != null) {
              videoPath = FileUtils.getPathFromUri(getApplicationContext(), videoUri);
            }

            reply.putString(EXTRA_VIDEO_PATH, videoPath);
            // The request's id is echoed back so the client can match replies to requests.
            reply.putInt(EXTRA_ID, id);

            msgReply.setData(reply);

            try {
              replyTo.send(msgReply);
            } catch(RemoteException e) {
              // A failed send, for example when the client has gone away, is only logged; the
              // saved entry has already been cleared.
              Logger.debug("ShareVideoService", "send reply exception", e);
            }
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
