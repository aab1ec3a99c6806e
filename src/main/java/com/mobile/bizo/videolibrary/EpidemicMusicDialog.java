/*
 * A full-screen dialog for picking a music track, either from server collections or from local
 * music entries, that previews rows through a shared TrackPlayer and hands the chosen track's file
 * to a Listener. onCreate finds the views and wires them in a fixed order, then restoreLoginState
 * resumes a pending login. Server replies arrive through callbacks that return early once destroy
 * has set dismissed. Each call to showTracks builds a new TrackAdapter, and clearAdapter releases
 * the old one first. Download progress is passed through an AtomicInteger and a main-looper
 * Handler, and onSaveInstanceState writes the ids that the setup methods read back.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicCollection;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicMusicManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicServerManager;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;
import com.mobile.bizo.videolibrary.epidemicsound.TrackPlayer;
import com.mobile.bizo.videolibrary.epidemicsound.TracksResult;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class EpidemicMusicDialog extends Dialog {
  /**
   * Download progress is kept as an integer fraction scaled to 0..MAX_PROGRESS so it fits in an
   * AtomicInteger; for example 3 MB of 12 MB gives 0.25, stored as 2500 and shown as 25%.
   */
  protected static final int MAX_PROGRESS = 10000;

  /**
   * Bundle keys written by onSaveInstanceState and read back by loadCategories, setupSearch,
   * setupDownload, setupTitles, restoreLoginState and showTracks.
   */
  protected static final String KEY_SELECTED_COLLECTION_ID = "selectedCollectionId";
  protected static final String KEY_PLAYING_TRACK_ID = "playingTrackId";
  protected static final String KEY_SEARCH_SHOWING = "searchShowing";
  protected static final String KEY_SEARCH_TERM = "searchTerm";
  protected static final String KEY_TRACK_IN_DOWNLOAD_ID = "trackInDownloadId";
  protected static final String KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS = "lockedTrackLoginInProgress";
  protected static final String KEY_LOCAL_MUSIC_SHOWING = "localMusicShowing";

  /**
   * Static, so it is shared by every dialog and adapter: each new toast from showContextToast
   * cancels the one shown before it.
   */
  protected static Toast lastToast =null;

  protected View searchBackButton;
  protected View searchButton;
  protected ViewGroup searchLayout;
  protected SearchView searchInput;
  
  protected AlertDialog logoutDialog;
  protected AlertDialog lockedTrackDialog;
  
  protected ViewGroup addMusicLayout;
  protected ViewGroup addMusicClickContainer;
  protected ImageView addMusicIcon;
  protected TextView addMusicText;
  
  protected Listener listener;
  protected TrackPlayer player;
  protected TextFitTextView epidemicTitle;
  protected TextFitTextView localTitle;
  protected ViewGroup categoriesLayout;
  protected TabLayout categoriesTabs;
  protected RecyclerView gridView;
  protected EpidemicMusicManager session;
  protected ProgressBar loadingIndicator;
  protected ViewGroup bannerContainer;
  protected ImageView bannerImage;
  protected ImageView logInOutButton;
  protected ViewGroup downloadContainer;
  protected TextFitTextView downloadTitle;
  protected ProgressBar downloadProgress;
  protected TextView downloadProgressText;
  protected TextView downloadCancelButton;
  protected ViewGroup retryContainer;
  protected View retryIcon;
  protected TextFitTextView retryText;
  /**
   * Filled once by a successful getPlaylists reply; its order matches the tab order, which
   * getSelectedCollection relies on.
   */
  protected List<EpidemicCollection> collections;
  /**
   * The local entry list from loadLocalTracks, which showLocalMusic and openLocalMusic display;
   * server results are passed to showTracks directly and never stored here.
   */
  protected List<EpidemicTrack> tracks;
  /**
   * Non-null while the download overlay is shown; onTrackSelected starts no second download while
   * it is set.
   */
  protected EpidemicTrack trackInDownload;
  /**
   * Set by the cancel button and back press; shouldAcceptDownload reports it to the session, and
   * onDownloadError stays silent when it is set.
   */
  protected boolean downloadCancelled;
  /**
   * Set only in destroy; every server and account callback checks it first so no views are touched
   * after teardown.
   */
  protected boolean dismissed = false;
  /**
   * While true, loadCategories does not fetch playlists, setupTitles hides both tab titles, and
   * show opens the local tab.
   */
  protected boolean initialShow = true;
  /**
   * True after the locked-track dialog started a browser login; it is saved with the state so
   * restoreLoginState can request the token once the session is authorized.
   */
  protected boolean lockedTrackLoginInProgress;
  protected boolean localMusicShowing;
  protected String lastSearchTerm;
  /**
   * Written by the download listener's onProgress and read by updateProgress on the main thread;
   * being atomic lets both sides share it without locking.
   */
  protected AtomicInteger downloadProgressValue;
  /**
   * Bound to the main looper, so progress messages sent from the download listener are drawn on
   * the UI thread; destroy sets it to null.
   */
  protected Handler uiHandler;

  /**
   * Callbacks to the hosting screen; the dialog never starts activities itself but passes intents
   * and results here.
   */
  public interface Listener {
    void onLaunchIntent(EpidemicMusicDialog dialog, Intent intent);

    void onLoginIntent(EpidemicMusicDialog dialog, Intent intent);

    void onTrackDownloaded(EpidemicMusicDialog dialog, EpidemicTrack track, File file);

    /**
     * Called when the user clicks the add music container on the local tab.
     */
    void onAddMusicClicked(EpidemicMusicDialog dialog);

    void onDismissed(EpidemicMusicDialog dialog);
  }

  /**
   * Only stores collaborators; views and the player are created later in onCreate, so most methods
   * need onCreate to have run first.
   */
  public EpidemicMusicDialog(Context context, EpidemicMusicManager session, Listener listener) {
    super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

    this.session = session;
    this.listener = listener;

    downloadProgressValue = new AtomicInteger();
    // Message contents are ignored: any message just redraws the progress from
    // downloadProgressValue.
    uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        updateProgress();
        return true;
      }
    });
  }

  /**
   * Returns false without showing anything when context is null. With suggestRetry the retry hint
   * is appended after a space, so "Error" becomes "Error " plus the retry string.
   */
  static boolean showContextToast(Context context, int messageResId, boolean suggestRetry) {
    if (context != null) {
      if (lastToast != null) {
        // If something is on display, let's preempt it
        lastToast.cancel();
      }
      String message = context.getString(messageResId);
      if (suggestRetry) {
        message += " " + context.getString(R.string.epidemic_error_retry);
      }
      lastToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
      lastToast.show();
      return true;
    }

    return false;
  }
  
  /**
   * dismissed is set first so late server callbacks return early. resetState runs while listener
   * is still set, so onDismissed is still delivered, and only then are the listener and handler
   * dropped. Any progress message sent after this goes to a null handler and is caught in
   * onProgress.
   */
  public void destroy() {
    dismissed = true;

    dismiss();
    resetState();

    player.detach();
    session.setDownloadListener(null);

    listener = null;
    uiHandler = null;
    
    dismissLogoutDialog();
    dismissLockedDialog();
  }
  
  /**
   * Notifies the host, hides the download overlay, closes the dialog and resets it to the server
   * tab; resetState also reports onDismissed.
   */
  protected void onTrackDownloaded(EpidemicTrack track, File file) {
    if (listener != null) {
      listener.onTrackDownloaded(this, track, file);
    }

    clearDownload();
    dismiss();
    resetState();
  }
  
  /**
   * Reloads local entries and opens the local tab with its last entry, taken as the newest, set as
   * the playing track, so showTracks previews it and scrolls to it. This needs at least one
   * playable entry, since an empty list makes tracks.get(-1) throw IndexOutOfBoundsException.
   */
  public void openLocalMusic() {
    loadLocalTracks();
    
    String newestTrackId = tracks.get(tracks.size() - 1).id;
    Bundle localState = new Bundle();
    localState.putString(KEY_PLAYING_TRACK_ID, newestTrackId);
    
    showLocalMusic(localState);
  }
  
  /**
   * Returns true only when a listener exists and launching the session's auth intent did not throw
   * ActivityNotFoundException; the locked-track dialog stores this result in
   * lockedTrackLoginInProgress.
   */
  protected boolean launchBrowser(boolean showMessageIfMissingBrowser) {
    if (listener == null) {
      return false;
    }
    
    try {
      Intent intent = session.createAuthIntent();
      listener.onLaunchIntent(this, intent);
      return true;
    } catch (ActivityNotFoundException e) {
      if (showMessageIfMissingBrowser) {
        showToast(R.string.about_policy_no_browser, false);
      }
      return false;
    }
  }
  
  /**
   * Overridable so a subclass can supply its own layout, which must still contain every view id
   * looked up in the setup methods.
   */
  public int getLayoutId() {
    return R.layout.epidemic_music_dialog;
  }
  
  /**
   * Showing the spinner also hides the retry row, so a retry tap clears its own error; hiding the
   * spinner does not bring the retry row back.
   */
  protected void setLoading(boolean loading) {
    loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
    
    if (loading) {
      hideRetry();
    }
  }
  
  protected boolean showToast(int messageResId, boolean suggestRetry) {
    return showContextToast(this.getContext(), messageResId, suggestRetry);
  }
  
  /**
   * Switches to the local tab: it hides search without reloading, hides the category tabs, shows
   * the add-music row and drops the current list. The new list is built in a posted Runnable on
   * the calling thread's looper, so it runs after this call returns, and local lists get no
   * leading no-music row.
   */
  protected void showLocalMusic(final Bundle lastState) {
    localMusicShowing = true;
    
    updateTitleSelection();
    hideSearch(false);
    categoriesLayout.setVisibility(View.INVISIBLE);
    addMusicLayout.setVisibility(View.VISIBLE);
    updateLoginButton();
    clearAdapter();
    hideRetry();
    setLoading(false);
    
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        showTracks(tracks, false, lastState);
      }
    });
  }

  /**
   * The dialog is built once and cached, so its message reflects the authorization state at the
   * first call. Confirming starts the browser login and records whether it launched.
   */
  protected void showLockedTrackDialog() {
    if (lockedTrackDialog == null) {
      String info = getContext().getString(R.string.epidemic_locked_track_dialog_info);
      int msgId = session.isAuthorized() ? R.string.epidemic_locked_track_dialog_auth_msg :
          R.string.epidemic_locked_track_dialog_unauth_msg;
      String msg = getContext().getString(msgId);
      
      lockedTrackDialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme))
          .setTitle(R.string.epidemic_locked_track_dialog_title)
          .setMessage(info + "\n\n" + msg)
          .setPositiveButton(R.string.epidemic_locked_track_dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              lockedTrackLoginInProgress = launchBrowser(true);
            }
          })
          .setNegativeButton(android.R.string.cancel, null)
          .create();
    }
    
    lockedTrackDialog.show();
  }
  
  /**
   * Cached after the first call; confirming calls session.logout, and the outcome comes back
   * through the account listener's onLogout, which refreshes the login button.
   */
  protected void showLogoutDialog() {
    if (logoutDialog == null) {
      logoutDialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.AppTheme))
          .setMessage(R.string.epidemic_logout_confirmation)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              session.logout();
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .create();
    }
    
    logoutDialog.show();
  }
  
  /**
   * Both the icon and the text retry the whole category load with the same saved state the failed
   * attempt used.
   */
  protected void showLoadError(final Bundle lastState) {
    View.OnClickListener retryListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadCategories(lastState);
      }
    };

    retryIcon.setOnClickListener(retryListener);
    retryText.setOnClickListener(retryListener);

    retryContainer.setVisibility(View.VISIBLE);
  }
  
  /**
   * The retry reloads only this collection, reusing the saved state so a restored playing track
   * can still be picked up.
   */
  protected void showCollectionError(final EpidemicCollection collection, final Bundle lastState) {
    View.OnClickListener retryListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadCollection(collection, lastState);
      }
    };
    
    retryIcon.setOnClickListener(retryListener);
    retryText.setOnClickListener(retryListener);

    retryContainer.setVisibility(View.VISIBLE);
  }
  
  /**
   * Collapsing and then expanding the SearchView clears any old query and puts the field back into
   * its expanded, focused state; the list is emptied until a search is submitted.
   */
  protected void showSearch() {
    searchButton.setSelected(true);
    categoriesLayout.setVisibility(View.INVISIBLE);
    searchLayout.setVisibility(View.VISIBLE);
    searchInput.onActionViewCollapsed();
    searchInput.onActionViewExpanded();
    clearAdapter();
    hideRetry();
  }

  /**
   * Entries with an asset are local files: their file is resolved and handed over at once, and a
   * missing listener or unresolved entry shows an error toast. Other tracks start a server
   * download, but only if none is running. The progress is reset to 0 before the request so the
   * overlay never shows the previous download's percentage.
   */
  protected void onTrackSelected(EpidemicTrack track) {
    MediaItem asset = track.getAsset();

    if (asset != null) {
      FileMusicEntry entry = MusicListManager.resolveEntry(getContext(), asset);
      if (listener == null || entry == null) {
        showToast(R.string.unknown_error, false);
        return;
      }

      listener.onTrackDownloaded(this, track, entry.getFile());
      dismiss();
      resetState();
    } else if (trackInDownload == null) {
      trackInDownload = track;
      downloadCancelled = false;

      showDownloadTitle(track);
      downloadProgressValue.set(0);
      updateProgress();

      session.downloadTrack(track);
      downloadContainer.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * The button shows the logout or login icon by authorization, and is visible only when server
   * collections are loaded and the local tab is not showing; the banner is refreshed with the same
   * inputs.
   */
  protected void updateLoginButton() {
    boolean authorized = session.isAuthorized();
    boolean hasCollections = collections != null && !collections.isEmpty() && !localMusicShowing;
    
    if (logInOutButton != null) {
      logInOutButton.setImageResource(authorized ? R.drawable.epidemic_logout_selector : R.drawable.epidemic_login_selector);
      logInOutButton.setVisibility(hasCollections ? View.VISIBLE : View.INVISIBLE);
    }

    updateBanner();
  }
  
  /**
   * The banner is visible only for an unauthorized user looking at loaded server collections;
   * authorization or the local tab hides it.
   */
  protected void updateBanner() {
    if (bannerContainer != null) {
      boolean authorized = session.isAuthorized();
      boolean hasCollections = collections != null && !collections.isEmpty() && !localMusicShowing;
      bannerContainer.setVisibility(authorized || !hasCollections ? View.GONE : View.VISIBLE);
    }
  }

  protected void showDownloadTitle(EpidemicTrack track) {
    if (track != null) {
      String text = getContext().getString(R.string.epidemic_dialog_downloading) + "\n" + track.title;
      downloadTitle.setText(text);
    }
  }

  /**
   * For example a stored 5000 gives 0.5; with a bar maximum of 100 the bar is set to 50 and the
   * text to "50%". The null check covers a progress message that arrives before setupDownload has
   * found the views.
   */
  protected void updateProgress() {
    if (downloadProgress != null) {
      float value = downloadProgressValue.get() / (float) MAX_PROGRESS;

      downloadProgress.setProgress((int) (downloadProgress.getMax() * value));
      downloadProgressText.setText(Math.round(value * 100) + "%");
    }
  }
  
  /**
   * Replaces the field with a fresh list on each call, so the local tab reflects entries added
   * since the last load.
   */
  protected void loadLocalTracks() {
    tracks = MusicEntriesManager.getPlayableEntries(getContext(), true);
  }

  /**
   * Unlike the login button, this ignores localMusicShowing and depends only on whether
   * collections have loaded.
   */
  protected void updateSearchButton() {
    boolean hasCollections = collections != null && !collections.isEmpty();

    if (searchButton != null) {
      searchButton.setVisibility(hasCollections ? View.VISIBLE : View.INVISIBLE);
    }
  }
  
  protected void updateTitleSelection() {
    if (epidemicTitle != null) {
      epidemicTitle.setSelected(!localMusicShowing);
    }
    if (localTitle != null) {
      localTitle.setSelected(localMusicShowing);
    }
  }

  /**
   * Stops any preview and empties the list, then requests up to 100 tracks; the spinner is shown
   * only if getPlaylist returned true. On success the rows are shown only if the dialog is still
   * on the server tab and not searching, and the tracks are copied because showTracks inserts a
   * row into its list. A failure shows the retry row only if this collection is still the selected
   * tab, so an old request failing after a tab switch stays silent.
   */
  protected void loadCollection(final EpidemicCollection collection, final Bundle lastState) {
    player.setTrack(null);
    clearAdapter();
    if (!session.getPlaylist(collection.id, 100,
        new EpidemicServerManager.Callback<EpidemicCollection>() {
      @Override
      public void onSuccess(EpidemicCollection result) {
        if (dismissed) {
          return;
        }

        if (isShowing() && !localMusicShowing && !isSearchShowing()) {
          clearAdapter();
          ArrayList<EpidemicTrack> list = new ArrayList<EpidemicTrack>(result.tracks);
          showTracks(list, true, lastState);
        }
        setLoading(false);
        hideRetry();
      } 

      @Override
      public void onFailure(Exception e) {
        if (dismissed) {
          return;
        }

        setLoading(false);
        if (!isSearchShowing()) {
          EpidemicCollection selected = getSelectedCollection();
          if (selected != null && selected.id.equals(collection.id)) {
            showCollectionError(collection, lastState);
          }
        } 
      }
    })) {
      setLoading(true);
    }
  }

  /**
   * Adapter for one list of rows. Its constructor registers it as the player's only listener so
   * play-state changes redraw the matching rows, and release undoes this; a new adapter is made
   * for every showTracks call.
   */
  protected static class TrackAdapter extends RecyclerView.Adapter {
    public interface OnTrackSelectedListener {
      public void onTrackSelected(EpidemicTrack track);
    }

    protected Context context;
    protected List<EpidemicTrack> tracks;
    protected EpidemicMusicManager session;
    protected OnTrackSelectedListener listener;
    protected TrackPlayer player;
    protected int itemHeight;
    /**
     * Maps an adapter position to the holder currently bound there, so player events can redraw
     * one row without a full rebind; entries are added on bind and removed on recycle.
     */
    protected Map<Integer, TrackViewHolder> holders;

    public TrackAdapter(Context context, List<EpidemicTrack> tracks, int itemHeight,
        TrackPlayer player, EpidemicMusicManager session) {
      this.context = context;
      this.tracks = tracks;
      this.itemHeight = itemHeight;
      this.player = player;
      this.session = session;
      this.holders = new HashMap<Integer, TrackViewHolder>();

      // A change of track redraws both the row that stopped and the row that started; null tracks
      // and tracks not in this list are skipped by refreshTrack.
      player.setListener(new TrackPlayer.PlayerListener() {
        @Override
        public void onTrackChanged(EpidemicTrack oldTrack, EpidemicTrack newTrack) {
          refreshTrack(oldTrack);
          refreshTrack(newTrack);
        }

        @Override
        public void onSourceReady(EpidemicTrack track, com.google.android.exoplayer2.source.MediaSource source,
            Exception downloadError) {
        }
        
        @Override
        public void onPlaybackStateChanged(EpidemicTrack track, boolean playing, Exception playError) {
          refreshTrack(track);

          // For local file entries, the player's duration in milliseconds is stored as whole
          // seconds, e.g. 83500 ms becomes 83. The row's info text is then rewritten in place.
          if (track != null && playing) {
            track.unload();

            MediaItem asset = track.getAsset();
            if (asset instanceof FileMusicEntry && context != null) {
              int currentLength = (int) (player.getDuration() / 1000);
              if (currentLength >= 0) {
                MusicEntriesManager.setStoredLength(context, asset, currentLength);

                // The row is updated only if it is bound right now; an off-screen row gets the new
                // length from formatTrackInfo when it is next bound.
                int position = tracks.indexOf(track);
                TrackViewHolder holder = holders.get(position);
                if (holder != null) {
                  holder.infoText.setText(formatTrackInfo(track));
                }
              }
            }
          }
          
          // Play errors are reported with the shared static toast, since the adapter has no dialog
          // reference.
          if (playError != null) {
            showContextToast(context, R.string.options_music_play_error, false);
          }
        }
        
        // Looks the track up by equals in this adapter's list; a null track or one from another
        // list gives -1 and nothing is redrawn.
        protected void refreshTrack(EpidemicTrack track) {
          int position = track == null ? -1 : tracks.indexOf(track);
          if (position >= 0) {
            refreshRow(position);
          }
        }
      });
    }
    
    @Override
    public int getItemCount() {
      return tracks.size();
    }
    
    public OnTrackSelectedListener getListener() {
      return listener;
    }

    /**
     * The no-music row gets empty text. Otherwise a non-negative length in seconds becomes mm:ss
     * and artists are joined with ", ", the trailing separator being deleted; for example length
     * 83 and artists A and B give "01:23 | A, B", while length -1 gives just "A, B".
     */
    protected String formatTrackInfo(EpidemicTrack track) {
      if (track instanceof EpidemicTrack.NoMusicTrack) {
        return "";
      }

      StringBuilder info = new StringBuilder();
      if (track.getLength() >= 0) {
        info.append(String.format(Locale.US, "%02d:%02d", track.getLength() / 60, track.getLength() % 60));
      }
      if (!track.mainArtists.isEmpty()) {
        if (info.length() > 0) {
          info.append(" | ");
        }

        for (String artist : track.mainArtists) {
          info.append(artist).append(", ");
        }
        info.delete(info.length() - 2, info.length());
      }
      return info.toString();
    }
    
    /**
     * The request size is the row height rounded down to a multiple of 32 and clamped to 128..256:
     * a 268 px row gives 256, and a 100 px row gives 96, raised to 128. The no-music row loads a
     * bundled drawable instead of a URL.
     */
    protected void loadCover(final EpidemicTrack track, final TrackViewHolder holder, final int position) {
      int maxSize = 256;
      int bestSize = MathUtils.clamp(itemHeight / 32 * 32, 128, maxSize);
      
      Object coverModel = track instanceof EpidemicTrack.NoMusicTrack ? R.drawable.epidemic_music_empty_cover :
          track.coverUrl;
      
      RequestBuilder<Drawable> builder = Glide.with(context)
          .load(coverModel)
          .override(bestSize, bestSize);
      
      builder
          .centerCrop()
          .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean firstResource) {
                  // Returning false leaves failure handling to Glide, so the placeholder stays.
                  return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                  // Returning true tells Glide the listener has handled the image, so it is not
                  // set on the view; this happens when the holder now shows another position,
                  // which keeps a late cover out of a reused row.
                  return isStale(resource, model, target, dataSource, isFirstResource);
              }

              public boolean isStale(final Drawable resource, final Object model, final Target<Drawable> target, 
                          final DataSource dataSource, final boolean isFirstResource) {
                return holder.getLayoutPosition() != position;
              }
            })
          .placeholder(R.drawable.epidemic_music_default_cover)
          .into(holder.cover);
    }
    
    /**
     * Stops the preview and unhooks the player listener, then drops the player, listener, context
     * and session; after this, taps on old rows do nothing and onViewRecycled skips the Glide
     * clear.
     */
    public void release() {
      if (player != null) {
        player.setTrack(null);
        player.setListener(null);
        player = null;
      }
      
      setListener(null);
      context = null;
      session = null;
    }

    public void setListener(OnTrackSelectedListener listener) {
      this.listener = listener;
    }

    /**
     * A row counts as playing only when its track is the same object as the player's current
     * track, which gives a pause icon and a dark grey background; every other row gets a play icon
     * and black. Positions outside the list count as not playing.
     */
    protected void refreshRow(int position) {
      TrackViewHolder holder = holders.get(position);
      if (holder != null) {
        EpidemicTrack track = position >= 0 && position < tracks.size() ? tracks.get(position) : null;
        EpidemicTrack currentTrack = player != null ? player.getTrack() : null;
        
        boolean used = track != null && track == currentTrack;
        
        holder.playPauseIcon.setImageResource(used ? R.drawable.epidemic_music_pause : R.drawable.epidemic_music_play);
        holder.itemView.setBackgroundColor(used ? Color.rgb(48, 48, 48) : Color.BLACK);
      }
    }

    /**
     * Each bind records its holder, forces the row height and sizes the text from it: the title is
     * 24% of the height and the info text 90% of that, so a 200 px row gives 48 px and 43 px.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position) {
      final EpidemicTrack track = tracks.get(position);

      boolean isNoMusic = track instanceof EpidemicTrack.NoMusicTrack;

      final TrackViewHolder holder = (TrackViewHolder) vh;
      holders.put(position, holder);

      ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
      if (lp != null) {
        lp.height = itemHeight;
        holder.itemView.setLayoutParams(lp);
      }

      int textSize = (int) (itemHeight * 0.24f);
      
      holder.titleText.setText(track.title);
      holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      
      holder.infoText.setText(formatTrackInfo(track));
      holder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize * 0.90f));
      
      holder.playPauseIcon.setVisibility(isNoMusic ? View.INVISIBLE : View.VISIBLE);

      loadCover(track, holder, position);
      // Tapping the cover toggles the preview of this row; the no-music row has no preview, so its
      // cover is not clickable and its play icon is hidden.
      holder.coverContainer.setOnClickListener(isNoMusic ? null : new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (player != null) {
            if (player.getTrack() == track) {
              player.setTrack(null);
            } else {
              player.setTrack(track);
            }
          }
        }
      });
      holder.coverContainer.setClickable(!isNoMusic);
      
      // Shows the download icon when the track must be fetched and the add icon when it is already
      // available; after release the session is null and the icon is left as it was.
      int actionIcon = R.drawable.epidemic_music_download_selector;
      if (session != null) {
        if (!session.isDownloadNeeded(track)) {
          actionIcon = R.drawable.epidemic_music_add_selector;
        }

        holder.downloadIcon.setImageResource(actionIcon);
      }

      // The download button always stops the preview first, then selects the track, which either
      // delivers it or starts a download.
      holder.downloadContainer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (player != null) {
            player.setTrack(null);
          }

          if (listener != null) {
            listener.onTrackSelected(track);
          }
        }
      });
      // The first tap on a row starts its preview; a tap on the row already previewing stops it
      // and selects the track, which is how a previewed track is picked.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (player != null) {
            EpidemicTrack playerTrack = player.getTrack();
            if (playerTrack == track) {
              player.setTrack(null);
              if (listener != null) {
                listener.onTrackSelected(track);
              }
            } else {
              player.setTrack(track);
            }
          }
        }
      });

      refreshRow(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.epidemic_music_dialog_item, parent, false);
      
      return new TrackViewHolder(v);
    }
    
    /**
     * Drops the click listeners and any pending cover load so a reused view cannot act on or show
     * its old track, and removes its entry from the holder map.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder vh) {
      super.onViewRecycled(vh);
      
      final TrackViewHolder holder = (TrackViewHolder) vh;
      
      holder.coverContainer.setOnClickListener(null);
      holder.downloadContainer.setOnClickListener(null);
      holder.itemView.setOnClickListener(null);
      
      if (context != null) {
        Glide.with(context).clear(holder.cover);
      }
      
      holders.remove(vh.getLayoutPosition());
    }

    /**
     * Caches the row's child views once per inflated view so binding does no lookups.
     */
    protected static class TrackViewHolder extends RecyclerView.ViewHolder {
      public final ViewGroup coverContainer;
      public final ImageView cover;
      public final ImageView playPauseIcon;
      public final TextView titleText;
      public final TextView infoText;
      public final ViewGroup downloadContainer;
      public final ImageView downloadIcon;

      public TrackViewHolder(View v) {
        super(v);

        this.coverContainer = (ViewGroup) v.findViewById(R.id.epidemicMusicItem_coverContainer);
        this.cover = (ImageView) v.findViewById(R.id.epidemicMusicItem_cover);
        this.playPauseIcon = (ImageView) v.findViewById(R.id.epidemicMusicItem_playPause);
        this.titleText = (TextView) v.findViewById(R.id.epidemicMusicItem_title);
        this.infoText = (TextView) v.findViewById(R.id.epidemicMusicItem_info);
        this.downloadContainer = (ViewGroup) v.findViewById(R.id.epidemicMusicItem_downloadContainer);
        this.downloadIcon = (ImageView) v.findViewById(R.id.epidemicMusicItem_downloadIcon);
      }
    }

  }
  
  /**
   * Row height is 9% of the screen height on tablets and 14% otherwise, so a 1920 px phone gives
   * 268 px rows. The no-music row is inserted into the list passed in, which is why callers pass
   * copies. A saved playing-track id is matched over the final list, including the inserted row,
   * so the scroll index points at the right row, and that track's preview is started.
   */
  protected void showTracks(List<EpidemicTrack> tracks, boolean noMusicItem, final Bundle lastState) {
    DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
    float ratio = ViewUtils.isTablet(getContext()) ? 0.09f : 0.14f;
    int itemHeight = (int) (metrics.heightPixels * ratio);
    
    if (noMusicItem) {
      tracks.add(0, new EpidemicTrack.NoMusicTrack(getContext()));
    }
    
    TrackAdapter adapter = new TrackAdapter(getContext(), tracks, itemHeight, player, session);
    adapter.setListener(new TrackAdapter.OnTrackSelectedListener() {
      @Override
      public void onTrackSelected(EpidemicTrack track) {
        EpidemicMusicDialog.this.onTrackSelected(track);
      }
    });
    clearAdapter();
    gridView.setAdapter(adapter);
    
    String playingTrackId = lastState != null ? lastState.getString(KEY_PLAYING_TRACK_ID) : null;
    if (!TextUtils.isEmpty(playingTrackId)) {
      int index = 0;
      EpidemicTrack playingTrack = null;
      
      for (EpidemicTrack track : tracks) {
        if (track.id.equals(playingTrackId)) {
          playingTrack = track;
          break;
        }
        
        index++;
      }

      if (playingTrack != null) {
        player.setTrack(playingTrack);
        gridView.scrollToPosition(index);
      }
    }
  }

  /**
   * The old adapter is released before it is detached so its player listener and preview do not
   * outlive it.
   */
  protected void clearAdapter() {
    if (gridView != null) {
      if (gridView.getAdapter() != null) {
        ((TrackAdapter)gridView.getAdapter()).release();
      }
      gridView.setAdapter(null);
    }
  }

  /**
   * Remembers the term so it can be saved, and shows results only if search is still open. With
   * reportErrors false, as for a search restored from saved state, neither an empty result nor a
   * failure shows a toast.
   */
  protected void search(final String term, final boolean reportErrors, final Bundle lastState) {
    setLoading(true);
    lastSearchTerm = term;

    session.searchTracks(term, new EpidemicServerManager.Callback<TracksResult>() {
      @Override
      public void onSuccess(TracksResult result) {
        if (dismissed) {
          return;
        }

        if (isSearchShowing()) {
          List<EpidemicTrack> list = new ArrayList<EpidemicTrack>(result.tracks);
          showTracks(list, true, lastState);
          if (reportErrors && result.tracks.isEmpty()) {
            showToast(R.string.epidemic_search_empty, false);
          }
        }
        setLoading(false);
      } 
      @Override
      public void onFailure(Exception e) {
        if (dismissed) {
          return;
        }

        if (reportErrors && isSearchShowing()) {
          showToast(R.string.epidemic_search_error, true);
        }
        setLoading(false);
      } 
    });
  }
  
  /**
   * Uses the selected tab's position as an index into collections and returns null when there are
   * no tabs, no collections or no selection.
   */
  protected EpidemicCollection getSelectedCollection() {
    int index = categoriesTabs != null ? categoriesTabs.getSelectedTabPosition() : -1;
    if (collections != null && index >= 0 && index < collections.size()) {
      return collections.get(index);
    } else {
      return null;
    }
  }
  
  /**
   * A saved flag overrides the field. If a locked-track login was started and the session is now
   * authorized, the host is asked to run the token intent. The flag is cleared on every path so
   * the request is made at most once; onLogin calls this with null to continue the flow.
   */
  protected void restoreLoginState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      lockedTrackLoginInProgress = 
          savedInstanceState.getBoolean(KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS, lockedTrackLoginInProgress);
    }
    
    if (lockedTrackLoginInProgress && session.isAuthorized()) {
      if (listener != null) {
        Intent intent = session.createTokenIntent();
        listener.onLoginIntent(this, intent);
      }
    }
    lockedTrackLoginInProgress = false;
  }
  
  /**
   * Only hides the overlay and forgets the track; the session is told nothing here.
   */
  protected void clearDownload() {
    trackInDownload = null;
    downloadContainer.setVisibility(View.GONE);
  }

  /**
   * With reloadCollection the selected collection, or the category list if none loaded, is fetched
   * again through hideSearch; false only switches the view.
   */
  protected void showEpidemicTab(boolean reloadCollection) {
    localMusicShowing = false;
    
    updateTitleSelection();
    categoriesLayout.setVisibility(View.VISIBLE);
    addMusicLayout.setVisibility(View.INVISIBLE);
    updateLoginButton();
    hideSearch(reloadCollection);
  }
  
  /**
   * Exceptions from dismissing are ignored so teardown continues even when the dialog's window is
   * already gone.
   */
  protected void dismissLockedDialog() {
    if (isLockedDialogShowing()) {
      try {
        lockedTrackDialog.dismiss();
      } catch (Exception e) {
        // Ignore
      }
    }
  }
  
  protected void dismissLogoutDialog() {
    if (isLogoutDialogShowing()) {
      try {
        logoutDialog.dismiss();
      } catch (Exception e) {
        // Ignore
      }
    }
  }
  
  protected void hideRetry() {
    retryContainer.setVisibility(View.GONE);
  }
  
  /**
   * Always leaves search mode and empties the list. When loadCollection is true the search term is
   * forgotten and the selected collection is reloaded, or the categories are fetched if none are
   * loaded yet.
   */
  protected void hideSearch(boolean loadCollection) {
    searchButton.setSelected(false);
    categoriesLayout.setVisibility(View.VISIBLE);
    searchLayout.setVisibility(View.INVISIBLE);
    clearAdapter();

    if (loadCollection) {
      lastSearchTerm = null;
      int index = categoriesTabs.getSelectedTabPosition();
      if (collections != null && index >= 0 && index < collections.size()) {
        loadCollection(collections.get(index), null);
      } else {
        loadCategories(null);
      }
    }
  }

  /**
   * The button does nothing without a listener, because both logout and the browser login need the
   * host. The account listener refreshes the button on either result, toasts a successful login,
   * and calls restoreLoginState(null) so a login started from the locked-track dialog continues.
   */
  protected void setupLogInOut(final Bundle lastState) {
    logInOutButton = (ImageView) findViewById(R.id.epidemicMusic_logInOut);
    logInOutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          if (session.isAuthorized()) {
            showLogoutDialog();
          } else {
            launchBrowser(true);
          }
        }
      }
    });

    session.setAccountListener(new EpidemicMusicManager.AccountListener() {
      @Override
      public void onLogout(boolean success, Exception error) {
        if (dismissed) {
          return;
        }

        updateLoginButton();
      }
      
      @Override
      public void onLogin(boolean success, Exception error) {
        if (dismissed) {
          return;
        }

        updateLoginButton();
        
        if (success) {
          Context context = getContext();
          if (context != null) {
            Toast.makeText(context, R.string.epidemic_login_success, Toast.LENGTH_SHORT).show();
          }
        }

        restoreLoginState(null);
      }
    });

    updateLoginButton();
  }

  /**
   * The banner is a shortcut to the same browser login as the login button; its visibility is
   * managed by updateBanner.
   */
  protected void setupBanner(final Bundle lastState) {
    bannerContainer = (ViewGroup) findViewById(R.id.epidemicMusic_bannerContainer);
    bannerImage = (ImageView) findViewById(R.id.epidemicMusic_banner);

    bannerImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchBrowser(true);
      }
    });
  }

  /**
   * Back first cancels a running download, then closes search, and only then closes the dialog.
   * Cancelling just sets the flag and hides the overlay; the session learns of it through
   * shouldAcceptDownload.
   */
  @Override
  public void onBackPressed() {
    if (trackInDownload != null) {
      downloadCancelled = true;
      clearDownload();
    } else if (isSearchShowing()) {
      hideSearch(true);
    } else {
      super.onBackPressed();
      resetState();
    }
  }
  
  /**
   * The setup order matters: the retry views must exist before loadCategories calls setLoading,
   * categoriesLayout must exist before setupSearch calls hideSearch, and restoreLoginState needs
   * the listeners set up before it. The player uses the application context so it does not hold
   * this dialog's context.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(getLayoutId());
    
    player = new TrackPlayer(getContext().getApplicationContext());
    findViewById(R.id.epidemicMusic_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
        resetState();
      }
    });
    loadingIndicator = (ProgressBar) findViewById(R.id.epidemicMusic_loading);
    gridView = (RecyclerView) findViewById(R.id.epidemicMusic_grid);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    gridView.setLayoutManager(layoutManager);

    setupRetry(savedInstanceState);
    loadCategories(savedInstanceState);
    setupSearch(savedInstanceState);
    setupBanner(savedInstanceState);
    setupLogInOut(savedInstanceState);
    setupDownload(savedInstanceState);
    setupTitles(savedInstanceState);
    
    restoreLoginState(savedInstanceState);
  }
  
  /**
   * Only ids and flags are saved; the search term is saved only while search is showing, so a
   * closed search is not restored.
   */
  @Override
  public Bundle onSaveInstanceState() {
    Bundle bundle = super.onSaveInstanceState();
    
    EpidemicCollection selectedCollection = getSelectedCollection();
    bundle.putString(KEY_SELECTED_COLLECTION_ID, selectedCollection != null ? selectedCollection.id : null);
    
    EpidemicTrack playingTrack = player.getTrack();
    bundle.putString(KEY_PLAYING_TRACK_ID, playingTrack != null ? playingTrack.id : null);
    
    bundle.putString(KEY_TRACK_IN_DOWNLOAD_ID, trackInDownload != null ? trackInDownload.id : null);
    
    boolean searchShowing = isSearchShowing();
    bundle.putBoolean(KEY_SEARCH_SHOWING, searchShowing);
    bundle.putString(KEY_SEARCH_TERM, searchShowing ? lastSearchTerm : null);
    
    bundle.putBoolean(KEY_LOCKED_TRACK_LOGIN_IN_PROGRESS, lockedTrackLoginInProgress);
    bundle.putBoolean(KEY_LOCAL_MUSIC_SHOWING, localMusicShowing);
    
    return bundle;
  }

  /**
   * The player is reinitialized on start and stopped on stop, so a preview does not keep playing
   * while the dialog is not visible.
   */
  @Override
  protected void onStart() {
    startPlayback();
    super.onStart();
  }

  @Override
  protected void onStop() {
    stopPlayback();
    super.onStop();
  }
  
  /**
   * The tab listener is added only once, guarded by categoriesTabs. On the first selection after a
   * restore it does not load a collection if search or the local tab is being restored, so the
   * restored view is not replaced, and only that first load gets lastState. Playlists are fetched
   * only after the initial show, and a reply is ignored if collections are already set.
   */
  protected void loadCategories(final Bundle lastState) {
    setLoading(true);

    if (categoriesTabs == null) {
      categoriesLayout = (ViewGroup) findViewById(R.id.epidemicMusic_categoriesLayout);
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) categoriesLayout.getLayoutParams();

      categoriesTabs = (TabLayout) findViewById(R.id.epidemicMusic_categoriesTabs);
      categoriesTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
        boolean initial = true;

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
          int index = tab.getPosition();
          if (collections != null && index >= 0 && index < collections.size()) {
            boolean resuming = initial && lastState != null && lastState.getBoolean(KEY_SEARCH_SHOWING, false);
            boolean resumingLocal =
                initial && lastState != null && lastState.getBoolean(KEY_LOCAL_MUSIC_SHOWING, false);

            if (!resuming && !resumingLocal) {
              loadCollection(collections.get(index), initial ? lastState : null);
            }
          }

          initial = false;
        }
      });
    }

    if (!initialShow) {
      final String selectedCollectionId = lastState != null ? lastState.getString(KEY_SELECTED_COLLECTION_ID) : null;
      session.getPlaylists(100, new EpidemicServerManager.Callback<List<EpidemicCollection>>() {
        @Override
        public void onSuccess(List<EpidemicCollection> result) {
          if (dismissed) {
            return;
          }

          if (collections != null && !collections.isEmpty()) {
            return;
          }

          collections = result;

          // Tabs are added unselected. The first tab is chosen unless a later tab matches the
          // saved collection id, which then replaces it. Selection is posted so the tab listener
          // runs after the tabs have been laid out.
          int index = 0;
          TabLayout.Tab selectedTab = null;
          List<Integer> changedIndexes = new ArrayList<Integer>();
          categoriesTabs.removeAllTabs();

          for (EpidemicCollection collection : result) {
            TabLayout.Tab tab = categoriesTabs.newTab().setText(collection.name);
            categoriesTabs.addTab(tab, false);
            changedIndexes.add(index);

            // Each tab label gets a black shadow and 2 dp more padding on each side.
            for (int i = 0; i < tab.view.getChildCount(); i++) {
              if (tab.view.getChildAt(i) instanceof TextView) {
                TextView titleText = ((TextView) tab.view.getChildAt(i));
                titleText.setShadowLayer(5f, 0f, 0f, Color.BLACK);
                int widthPatch = (int) ViewUtils.dpToPx(getContext(), 2);
                titleText.setPadding(titleText.getPaddingLeft() + widthPatch, titleText.getPaddingTop(),
                    titleText.getPaddingRight() + widthPatch, titleText.getPaddingBottom());
              } 
            }

            if (index == 0 || collection.id.equals(selectedCollectionId)) {
              selectedTab = tab;
            }

            index++;
          }

          if (selectedTab != null) {
            final TabLayout.Tab selectedTabFinal = selectedTab;
            categoriesTabs.post(new Runnable() {
              @Override
              public void run() {
                categoriesTabs.selectTab(selectedTabFinal);
              }
            });
          }

          updateBanner();
          updateLoginButton();
          updateSearchButton();
          setLoading(false);
        }

        @Override
        public void onFailure(Exception e) {
          if (dismissed) {
            return;
          }

          setLoading(false);
          showLoadError(lastState);
        }
      });
    }
  }

  /**
   * Hooks the dialog into the session's download events and restores the overlay for a download
   * that is still running. The overlay's own click listener swallows taps so rows underneath
   * cannot be pressed during a download.
   */
  protected void setupDownload(final Bundle lastState) {
    downloadContainer = (ViewGroup) findViewById(R.id.epidemicMusic_downloadContainer);
    downloadTitle = (TextFitTextView) findViewById(R.id.epidemicMusic_downloadTitle);
    downloadProgress = (ProgressBar) findViewById(R.id.epidemicMusic_downloadProgress);
    downloadProgressText = (TextView) findViewById(R.id.epidemicMusic_downloadProgressText);
    downloadCancelButton = (TextView) findViewById(R.id.epidemicMusic_downloadCancel);

    downloadContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Do nothing, block click below
      }
    });

    downloadCancelButton.setPaintFlags(downloadCancelButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    ViewUtils.setDimAlpha(downloadCancelButton, 0.7f);

    downloadCancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        downloadCancelled = true;
      }
    });

    ViewUtils.setDimAlpha(downloadProgressText, 0.25f);

    session.setDownloadListener(new EpidemicMusicManager.DownloadListener() {
      @Override
      public void onProgress(EpidemicTrack track, long downloadedBytes, long totalBytes) {
        // For example 3,000,000 of 12,000,000 bytes gives 0.25, stored as 2500; the clamp keeps
        // the value within 0..1.
        double value = MathUtils.clamp(((double) downloadedBytes) / totalBytes, 0, 1);
        downloadProgressValue.set((int) (value * MAX_PROGRESS));
        
        try {
          uiHandler.sendEmptyMessage(0);
        } catch (Exception e) {
          // The handler may already be released by destroy()
        }
      }

      @Override
      public void onDownloaded(EpidemicTrack track, File downloadedFile) {
        if (dismissed) {
          return;
        }

        onTrackDownloaded(track, downloadedFile);
      }

      @Override
      public void onDownloadError(EpidemicTrack track, Exception error) {
        if (dismissed) {
          return;
        }

        // After a cancel the error is silent. Otherwise a permanent server error is taken as a
        // locked track and opens the login dialog, while other errors show a toast with the retry
        // hint.
        if (!downloadCancelled) {
          if (session.isPermanentServerError(error)) {
            showLockedTrackDialog();
          } else {
            showToast(R.string.epidemic_downloading_error, true);
          }
        }

        clearDownload();
      }

      @Override
      public boolean shouldAcceptDownload(EpidemicTrack track) {
        return !downloadCancelled;
      }
    });

    trackInDownload = session.getDownloadingTrack();
    if (trackInDownload == null) {
      clearDownload();
    } else {
      showDownloadTitle(trackInDownload);
    }

    String wantedTrackId = lastState != null ? lastState.getString(KEY_TRACK_IN_DOWNLOAD_ID) : null;
    EpidemicTrack completedTrack = session.getCurrentTrack();
    String completedTrackId = completedTrack != null ? completedTrack.id : null;

    // The download saved with the state already finished while the dialog was gone: the session's
    // current track has the saved id and its file exists, so the file is delivered right away.
    if (!TextUtils.isEmpty(wantedTrackId) && trackInDownload == null && wantedTrackId.equals(completedTrackId) &&
        !session.isTrackFileMissing(wantedTrackId)) {
      // The saved download has already completed: hand over its file
      onTrackDownloaded(completedTrack, session.getTrackFile(wantedTrackId));
    }
  }

  /**
   * Wires the server and local tab titles and the add-music row, then restores the local tab if it
   * was saved.
   */
  protected void setupTitles(final Bundle lastState) {
    epidemicTitle = (TextFitTextView) findViewById(R.id.epidemicMusic_titleEpidemic);
    epidemicTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showEpidemicTab(true);
      }
    });
    
    localTitle = (TextFitTextView) findViewById(R.id.epidemicMusic_titleLocal);
    localTitle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLocalMusic(null);
      }
    });
    
    for (final TextFitTextView titleView : new TextFitTextView[] {epidemicTitle, localTitle}) {
      titleView.setFitOnlyHeight(true);
      // Runs once after the first layout: the left compound drawable is scaled to 60% of the
      // view's height keeping its aspect ratio, for example a 50 px view and a 48x24 drawable give
      // 60x30. This expects a left drawable to be set on the view.
      titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          Drawable drawable = titleView.getCompoundDrawables()[0];
          int height = (int) (titleView.getMeasuredHeight() * 0.6f);
          drawable.setBounds(0, 0, height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight(), height);
          titleView.setCompoundDrawables(drawable, null, null, null);

          titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }

    new TabLabelStyler().styleGroup(epidemicTitle, localTitle);

    addMusicLayout = (ViewGroup) findViewById(R.id.epidemicMusic_addMusicLayout);
    addMusicClickContainer = (ViewGroup) findViewById(R.id.epidemicMusic_addMusicClickContainer);
    addMusicIcon = (ImageView) findViewById(R.id.epidemicMusic_addMusicIcon);
    
    addMusicText = (TextView) findViewById(R.id.epidemicMusic_addMusicText);
    ViewUtils.setDimAlpha(addMusicText, 0.75f);
    
    addMusicClickContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onAddMusicClicked(EpidemicMusicDialog.this);
        }
      }
    });
    
    addMusicLayout.setVisibility(View.INVISIBLE);

    loadLocalTracks();

    if (lastState != null && lastState.getBoolean(KEY_LOCAL_MUSIC_SHOWING, false)) {
      showLocalMusic(lastState);
    }
    
    updateTitleSelection();
    
    // On the initial show the tab titles are hidden, leaving only the local list that show opens.
    if (initialShow) {
      epidemicTitle.setVisibility(View.GONE);
      localTitle.setVisibility(View.GONE);
    }
  }
  
  /**
   * The retry row starts hidden, and setLoading(true) hides it again on each load.
   */
  protected void setupRetry(final Bundle savedInstanceState) {
    retryContainer = (ViewGroup) findViewById(R.id.epidemicMusic_retryContainer);
    retryIcon = findViewById(R.id.epidemicMusic_retryIcon);
    retryText = (TextFitTextView) findViewById(R.id.epidemicMusic_retryText);
    retryText.setText(getContext().getString(R.string.epidemic_loading_error));

    hideRetry();
  }

  /**
   * Each show reloads the selected collection so the list is rebuilt, hides a stale download
   * overlay when nothing is downloading, and on the initial show switches to the local tab.
   */
  @Override
  public void show() {
    super.show();

    EpidemicCollection collection = getSelectedCollection();
    if (collection != null) {
      loadCollection(collection, null);
    }

    if (trackInDownload == null) {
      clearDownload();
    }

    if (initialShow) {
      showLocalMusic(null);
    }
  }

  protected void setupSearch(final Bundle lastState) {
    searchButton = findViewById(R.id.epidemicMusic_search);
    searchLayout = (ViewGroup) findViewById(R.id.epidemicMusic_searchLayout);
    searchInput = (SearchView) findViewById(R.id.epidemicMusic_searchInput);
    searchBackButton = findViewById(R.id.epidemicMusic_searchBack);

    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!searchButton.isSelected()) {
          showSearch();
        } else {
          hideSearch(true);
        }
      }
    });

    searchBackButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideSearch(true);
      }
    });

    // Submitting stops the preview and empties the list, and searches only for a non-empty query;
    // returning false leaves the default submit handling to the SearchView.
    searchInput.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        player.setTrack(null);
        clearAdapter();
        if (!TextUtils.isEmpty(query)) {
          search(query, true, null);
        }

        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });

    // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the dialog with a full-screen edit
    // field in landscape.
    searchInput.setImeOptions(searchInput.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // A restored search reopens the search view and reruns the saved term with error reporting
    // off.
    if (lastState != null && lastState.getBoolean(KEY_SEARCH_SHOWING, false)) {
      String term = lastState != null ? lastState.getString(KEY_SEARCH_TERM) : null;
      showSearch();
      if (!TextUtils.isEmpty(term)) {
        search(term, false, lastState);
      }
    } else {
      hideSearch(false);
    }

    updateSearchButton();
  }
  
  protected boolean isLockedDialogShowing() {
    return lockedTrackDialog != null && lockedTrackDialog.isShowing();
  }
  
  protected boolean isLogoutDialogShowing() {
    return logoutDialog != null && logoutDialog.isShowing();
  }
  
  /**
   * Search mode is defined only by the search layout's visibility, which showSearch and hideSearch
   * set.
   */
  protected boolean isSearchShowing() {
    return searchLayout.getVisibility() == View.VISIBLE;
  }
  
  public void startPlayback() {
    player.reinit();
  }

  public void stopPlayback() {
    player.stop();
  }
  
  /**
   * Returns to the server tab without reloading, empties the list, stops the preview and tells the
   * host the dialog was dismissed; every closing path calls this after dismiss.
   */
  protected void resetState() {
    hideSearch(false);
    showEpidemicTab(false);
    clearAdapter();
    player.stop();
    
    if (listener != null) {
      listener.onDismissed(this);
    }
  }
}
