/*
 * Runs the music picker dialog: a single-choice list of all music entries where tapping a row
 * previews it. The confirm button resolves the checked entry to a FileMusicEntry for the callback.
 * Once configureDialog has wired it, the negative button opens the system audio chooser, whose
 * result comes back through onActivityResult. That method records the file as recent and refreshes
 * the list with the last row checked and previewed. One static player is shared by every instance
 * until releasePlayer.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicListManager {
  public interface MusicListCallback {
    void onSelected(MusicListManager dialog, FileMusicEntry entry);

    void onCancelled(MusicListManager dialog);
  }

  protected static final String TAG = "MusicListManager";

  protected AlertDialog dialog;

  /**
   * Static, so every manager shares and stops the same player; it is created on the first preview
   * tap and freed only by releasePlayer.
   */
  protected static MusicEntriesPlayer currentPlayer;

  protected static File getCopiedAssetsDir(Context context) {
    return new File(FilePaths.getExternalFilesRoot(context), "copiedAssetsMusic");
  }

  /**
   * Returns an entry usable as a plain file, or null when the input is null, of another type, or
   * an asset that fails to copy.
   */
  public static FileMusicEntry resolveEntry(Context context, MediaItem musicEntry) {
    if(musicEntry instanceof FileMusicEntry) {
      FileMusicEntry result = (FileMusicEntry)musicEntry;

      // If the probe finds no audio track, a warning is shown and the entry stays inactive. If the
      // probe itself fails, the entry is returned untouched with no message. Either way the same
      // object comes back.
      if(!musicEntry.isActive()) {
        // Check file again
        VideoUtils.CommandResult probeResult = VideoUtils.probeVideoInfo(context, result.getFile().getAbsolutePath());
        if(probeResult.getResult() == VideoUtils.ResultStatus.SUCCESS) {
          VideoUtils.VideoInfo videoInfo = (VideoUtils.VideoInfo)probeResult.getData();
          if(!videoInfo.hasAudio) {
            Toast.makeText(context, R.string.options_music_not_found_warning, Toast.LENGTH_LONG).show();
          } else {
            result.setActive(true);
          }
        }
      }

      return result;
    } else if(musicEntry instanceof AssetMusicEntry) {
      try {
        // Asset entries are copied into the copiedAssetsMusic folder under the external files
        // root, and the resulting file entry is returned marked active.
        FileMusicEntry result = ((AssetMusicEntry)musicEntry).materialize(getCopiedAssetsDir(context));
        result.setActive(true);
        return result;
      } catch(IOException e) {
        Log.e(TAG, "Copying music from assets has failed with exception: ", e);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Close errors are swallowed so they cannot replace a copy exception. If opening failed, in or
   * out is still null, and that close failure is swallowed too.
   */
  protected void copyUri(Context context, Uri from, File to) throws IOException {
    byte[] buffer = new byte[10240];
    InputStream in = null;
    OutputStream out = null;
    try {
      in = context.getContentResolver().openInputStream(from);
      out = new FileOutputStream(to);
      while(true) {
        int count = in.read(buffer);
        // A read result of -1 marks the end of the stream; zero is also treated as the end here.
        if(count <= 0) {
          break;
        }
        out.write(buffer, 0, count);
      }
    } finally {
      try {
        in.close();
      } catch(Exception e) {
      }
      try {
        out.close();
      } catch(Exception e) {
      }
    }
  }

  protected ListAdapter createAdapter(Context context) {
    // Rows use the platform single-choice layout, whose view is a TextView subclass, as
    // MusicEntryAdapter requires.
    return new MusicEntryAdapter(context, android.R.layout.simple_list_item_single_choice, MusicEntriesManager.getAllEntries(context, true));
  }

  public AlertDialog createDialog(final Context context, final MusicListCallback callback) {
    ListAdapter adapter = createAdapter(context);

    AlertDialog.Builder builder = new AlertDialog.Builder(context).setSingleChoiceItems(adapter, 0, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ListView listView = ((AlertDialog)dialog).getListView();
        MediaItem entry = (MediaItem)listView.getItemAtPosition(listView.getCheckedItemPosition());
        // Choosing the empty entry only silences the current preview and leaves its active flag
        // alone.
        if(entry instanceof EmptyMusicEntry) {
          if(currentPlayer != null) {
            currentPlayer.stop();
          }
          return;
        }
        boolean playingResult;
        try {
          if(currentPlayer == null) {
            currentPlayer = new MusicEntriesPlayer();
          }
          playingResult = currentPlayer.play(entry);
        } catch(IOException e) {
          Log.e(TAG, "music play has failed with exception: ", e);
          playingResult = false;
        }
        if(!playingResult) {
          Toast.makeText(context, R.string.options_music_play_error, Toast.LENGTH_SHORT).show();
        }
        // The active flag records whether the entry could be played, and resolveEntry later
        // consults it for file entries.
        entry.setActive(playingResult);
      }
    }).setPositiveButton(R.string.options_music_list_confirm, new OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ListView listView = ((AlertDialog)dialog).getListView();
        MediaItem musicEntry;
        try {
          musicEntry = (MediaItem)listView.getItemAtPosition(listView.getCheckedItemPosition());
        } catch (IndexOutOfBoundsException ex) {
          Log.e(TAG, "music entry position out of bounds", ex);
          musicEntry = null;
        }
        if(callback != null) {
          FileMusicEntry resolvedEntry = resolveEntry(context, musicEntry);
          // onSelected is always followed by onCancelled on the same confirm press.
          callback.onSelected(MusicListManager.this, resolvedEntry);
          callback.onCancelled(MusicListManager.this);
        }
      }
    }).setNegativeButton(R.string.options_music_list_choose, null);
    // The negative button has no listener yet; configureDialog sets a view-level one, which keeps
    // the dialog open while the chooser runs.
    dialog = builder.create();
    // Dismissal by any route, including the confirm button, stops the preview but keeps the player
    // for reuse.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(currentPlayer != null) {
          currentPlayer.stop();
        }
      }
    });
    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    return dialog;
  }

  public AlertDialog createDialogWithListener(Context context, final MusicSelectionListener listener) {
    return createDialog(context, new MusicListCallback() {
      @Override
      public void onSelected(MusicListManager dialog, FileMusicEntry entry) {
        if(listener != null) {
          listener.onMusicSelected(entry);
        }
      }

      @Override
      public void onCancelled(MusicListManager dialog) {
        if(listener != null) {
          listener.onMusicListClosed(true);
        }
      }
    });
  }

  public void releasePlayer() {
    if(currentPlayer != null) {
      currentPlayer.release();
      currentPlayer = null;
    }
  }

  /**
   * Returns true only when a path was obtained and recorded; a cancelled result or a failed copy
   * returns false.
   */
  public boolean onActivityResult(Context context, int resultCode, Intent data) {
    if(resultCode == Activity.RESULT_OK) {
      Uri chosenFile = data.getData();
      String path = null;
      try {
        path = FileUtils.getPathFromUri(context, chosenFile);
      } catch(Exception ex) {
        Log.e(TAG, "Failed to get chosen music path, copying instead");
      }
      if(path == null) {
        // Get music from storage and copy to downloads if needed
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File copy = null;
        try {
          if(chosenFile != null) {
            // The copy is named after the URI's last path segment, and an existing file of that
            // name is overwritten.
            copy = resolveCopyTarget(downloads, chosenFile.getLastPathSegment());
          }
          copyUri(context, chosenFile, copy);
          path = copy.getAbsolutePath();
        } catch(Exception e) {
          // Removes a partial copy so a failed transfer leaves no truncated file behind.
          if(copy != null) {
            copy.delete();
          }
          Log.e(TAG, "music copying has failed", e);
          Toast.makeText(context, R.string.options_music_open_error, Toast.LENGTH_LONG).show();
        }
      }
      if (path != null) {
        MusicEntriesManager.recordRecent(context, path);
        refresh(context, true);
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the copy inside dir: getName drops any directory part, and the canonical-path check
   * rejects a name that still resolves outside. For "..", dir/.. resolves to the parent and fails
   * the prefix test.
   */
  private static File resolveCopyTarget(File dir, String name) throws IOException {
    File target = new File(dir, new File(name).getName());
    String base = dir.getCanonicalPath();
    if(!target.getCanonicalPath().startsWith(base + File.separator)) {
      throw new IOException("Invalid file name: " + name);
    }
    return target;
  }

  public void pickMusic(final CommonDialogActivity activity, final int requestCode) {
    // The first runnable runs once storage access is granted and opens a chooser for any audio
    // type. The second shows the permission rationale, anchored to the dialog's window when a
    // dialog exists.
    activity.requestStoragePermission(new Runnable() {
      @Override
      public void run() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooser = Intent.createChooser(intent, activity.getString(R.string.options_select_audio_title));
        activity.startActivityForResult(chooser, requestCode);
      }
    }, new Runnable() {
      @Override
      public void run() {
        View anchor = null;
        if (dialog != null) {
          anchor = dialog.getWindow().getDecorView();
        }
        activity.requestStorageWithRationaleView(activity.getString(R.string.permission_storage_needed), anchor);
      }
    });
  }

  public void stopPlayer() {
    if (currentPlayer != null) {
      currentPlayer.stop();
    }
  }

  /**
   * Must run after the dialog is shown, because AlertDialog creates its buttons only then and
   * getButton returns null before that.
   */
  public void configureDialog(final CommonDialogActivity activity, final int requestCode) {
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickMusic(activity, requestCode);
      }
    });
    final ListView listView = dialog.getListView();
    listView.setDivider(new ColorDrawable(Color.WHITE));
    // The divider is one density-independent pixel, but never less than one physical pixel where
    // the conversion would round down to zero.
    listView.setDividerHeight(Math.max(
        1,
        (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
        activity.getResources().getDisplayMetrics())));
    listView.setBackgroundColor(Color.BLACK);
  }

  /**
   * Rebuilds the adapter so newly recorded entries appear; without a dialog nothing happens.
   */
  public void refresh(Context context, boolean selectLast) {
    if(dialog != null) {
      ListAdapter adapter = createAdapter(context);
      ListView listView = dialog.getListView();
      listView.setAdapter(adapter);
      if (selectLast) {
        int position = adapter.getCount() - 1;
        listView.setItemChecked(position, true);
        listView.setSelection(position);
        // performItemClick fires the single-choice listener from createDialog, so the checked row
        // also starts playing. Its view is built with a null parent, which MusicEntryAdapter
        // handles.
        listView.performItemClick(adapter.getView(position, null, null), position, listView.getItemIdAtPosition(position));
      }
    }
  }
}
