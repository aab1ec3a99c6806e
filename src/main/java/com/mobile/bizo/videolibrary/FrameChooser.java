/*
 * Lets the user pick a time range from a source video with a two-thumb seek bar, shows the frame
 * at each moved thumb, then runs an EditorTask that renders the selection while a looping preview
 * video and rotating hints fill a loading screen. On success the rendered file opens in the player
 * activity: at once if this activity is active, otherwise through a static pending record that the
 * next onStart replays. The running task is kept in a static field, so a recreated instance
 * reattaches its own progress bar and listener in onCreate. Range, duration, size and options pass
 * through a Serializable snapshot in onSaveInstanceState and are restored in onCreate. Rewarded
 * ads can unlock HD output or watermark removal for one save, and both unlocks are cleared in
 * startSaving.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.mobile.bizo.ads.AdDisplay;
import com.mobile.bizo.ads.AdEventLogger;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdMobRewardedAd;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.FileWatcher;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.eula.PackageNameBuilder;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subclasses steer behaviour through protected hooks: usesVideoPreview picks ExoPlayer or still
 * frames, isHdAdsEnabled and hasWatermarkAds turn the ad flows on, and getMaxPreviewMs sets the
 * long movie threshold.
 */
public class FrameChooser extends BaseMusicActivity {
    /**
     * Intent extra keys read in onCreate. Width, height, rotation and duration from the intent are
     * used only when the saved state has no value for them.
     */
    public static final String SOURCE_VIDEO_FILEPATH_EXTRA = "source_video_filepath";
    public static final String ORG_SOURCE_VIDEO_FILEPATH_EXTRA = "org_source_video_filepath";
    public static final String VIDEO_DURATION_MS_EXTRA = "video_duration_ms";
    public static final String VIDEO_WIDTH_EXTRA = "video_width";
    public static final String VIDEO_HEIGHT_EXTRA = "video_height";
    public static final String VIDEO_ROTATION_EXTRA = "video_rotation";
    /**
     * openVideoPlayer sets this flag to true on the player intent it builds.
     */
    public static final String ALLOW_FRAME_CHOOSING_EXTRA = "allowframechoosing";

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog. DIALOG_INFO and
     * DIALOG_LONG_MOVIE_WARNING also get extra setup in onPrepareDialog.
     */
    protected static final int DIALOG_LONG_MOVIE_WARNING = 98723;
    protected static final int DIALOG_OPTIONS = 38221;
    protected static final int DIALOG_INFO = 38222;
    protected static final int DIALOG_FILTER = 38223;
    protected static final int DIALOG_WATERMARK_AD = 38224;
    protected static final int DIALOG_MUSIC = 39222;

    /**
     * Request codes that onActivityResult sends to the music helpers or to the return-from-player
     * branch.
     */
    protected static final int REQUEST_PICK_FILE = 9291;
    protected static final int REQUEST_MUSIC_PICK = 9391;
    protected static final int REQUEST_MUSIC_DOWNLOAD = 9392;
    protected static final int REQUEST_MUSIC_LOCAL = 9393;

    /**
     * Sixty seconds. isStartAllowed reads this through getMaxPreviewMs, so a range from 0 to 75000
     * ms counts as long (75000 > 60000).
     */
    protected static final int MAX_PREVIEW_MS = 60 * 1000;

    /**
     * Delay between rotations of the loading hint text in hintHandler.
     */
    protected static final int HINT_INTERVAL_MS = 8000;
    protected static final int HINT_WHAT = 0;

    /**
     * The range seek bar is built in code rather than inflated from the layout, so it gets this
     * fixed id through setId.
     */
    protected static final int RANGE_SEEKBAR_ID = 123456;

    protected static final String SAVE_STATE_KEY = "frameChooserSave";

    protected static final int REQUEST_VIDEO_PLAYER = 928;

    /**
     * Snapshot of the chooser's state, written in onSaveInstanceState and read back in onCreate.
     * Width and height are boxed so that null can mean "no size saved", and onCreate then reads
     * the size from the intent.
     */
    private static class SavedState implements Serializable {
        private int resumePositionMs;
        private int rangeStartMs;
        private int rangeEndMs;
        private int currentPositionMs;
        private Integer videoWidth;
        private Integer videoHeight;
        private int videoRotation;
        private boolean hdAdsUnlocked;
        private int durationMs;
        private int orientation;
        private int hintIndex;
        private OptionsHelper.OptionsState editorParams;
        private PendingPlayback pendingPlayback;
        private boolean adsEnabled;
    }

    /**
     * Arguments of an openVideoPlayer call that could not start the player because the activity
     * was not active. The Uri is kept as a string and parsed again in onStart.
     */
    private static class PendingPlayback implements Serializable {
        String uriString;
        boolean hasAudio;
        File file;
        Object extra;

        public PendingPlayback(String uriString, boolean hasAudio, File file, Object extra) {
            this.uriString = uriString;
            this.hasAudio = hasAudio;
            this.file = file;
            this.extra = extra;
        }
    }

    /**
     * Static, so a save outlives activity recreation. Non-null means a save is running, which is
     * what isEditing tests, and onSaveFinished sets it back to null.
     */
    protected static EditorTask editorTask;

    /**
     * Static so the cancel dialog's button can reach it. It does nothing when no task runs, and an
     * exception thrown by the task is logged rather than passed to the caller.
     */
    public static void cancelEditing() {
        if(isEditing()) {
            try {
                editorTask.cancelProcessing();
            } catch (Exception e) {
                Log.e("FrameChooser", "cancel failed", e);
            }
        }
    }

    public static boolean isEditing() {
        return editorTask != null;
    }

    protected ViewGroup startLayout;
    protected ViewGroup loadingLayout;
    protected ViewGroup startBackgroundLayout;
    protected ProgressBar progressBar = null;
    protected VideoView loadingVideo;
    protected ImageView startButton = null;
    protected ImageView previewImage;
    protected PlayerView previewVideo;
    protected SimpleExoPlayer player;
    protected OutlineTextView helpText;
    protected TextSwitcher loadingHints;
    protected List<String> loadingHintTexts = new ArrayList<>();
    /**
     * Static, so a result that arrives while no instance is active is replayed by the onStart of
     * whichever instance comes next.
     */
    protected static PendingPlayback pendingPlayback;

    /**
     * The manifest orientation saved by setPortraitOrientation before the screen is locked for a
     * save. restoreOrientation applies it again after success or a user cancel.
     */
    protected int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Set true only in onCreate, when the power manager reports the screen on, and set false by
     * screenOffReceiver. Once the screen has gone off during this instance, onPause and onStart
     * skip their loading-video work.
     */
    protected boolean screenOn;
    /**
     * Playback position of the looping loading video. onPause captures it and playPreviewVideo
     * seeks to it, so the clip continues instead of restarting.
     */
    protected int resumePositionMs;
    /**
     * The selected range in milliseconds. It is updated live by the seek bar listener and passed
     * to EditorTask.
     */
    protected int rangeStartMs;
    protected int rangeEndMs;
    /**
     * Video length in ms. It is -1 on a fresh start until the intent extra is read, and if it is
     * still not positive after that the activity shows a validating error and finishes.
     */
    protected int durationMs;
    protected Point videoSize;
    protected int videoRotation;
    /**
     * Last position shown by seekPreview. It is reapplied once the preview becomes ready, so the
     * frame shown matches the thumb after recreation.
     */
    protected int currentPositionMs;
    protected String sourceFilePath;
    protected String orgSourceFilePath;
    protected MediaMetadataRetriever metadataRetriever;
    protected int hintIndex;
    protected MusicListManager dialogHelper;
    protected AlertDialog cancelDialog;
    protected RangeSeekBar<Integer> rangeSeekBar;
    protected OptionsHelper.OptionsState editorParams;
    protected OptionsHelper optionsHelper;
    protected EffectMenuDialog adController;
    protected List<BaseAd> hdAds = new ArrayList<BaseAd>();
    protected FilterItemAdapter qualityAdapter;
    protected List<BaseAd> watermarkAds = new ArrayList<BaseAd>();
    protected ViewGroup watermarkContainer;
    protected ImageView watermarkIcon;
    protected TextView watermarkText;
    /**
     * Becomes true on the first ready state of the preview. From then on onVideoError no longer
     * closes the activity, so only errors before the first frame count as an invalid video.
     */
    protected boolean playbackErrorIgnored;
    protected FileWatcher sourceWatcher;
    protected FileWatcher orgSourceWatcher;
    protected EpidemicMusicDialog libraryDialog;
    protected Handler handler = new Handler();
    /**
     * Set only when a watermark tap opens the pro dialog, so onProDialogDismissed offers the
     * watermark ad just for that route.
     */
    protected boolean watermarkPromptPending;

    /**
     * Swaps the watermark icon and text on each run and reposts itself every 4000 ms. If the text
     * is visible, the next run shows the icon and hides the text, and the run after that reverses
     * it. It keeps going until onDestroy removes the callback.
     */
    protected Runnable watermarkBlinker = new Runnable() {
        @Override
        public void run() {
            boolean showingIcon = watermarkText.getVisibility() == View.VISIBLE;
            watermarkIcon.setVisibility(showingIcon ? View.VISIBLE : View.GONE);
            watermarkText.setVisibility(showingIcon ? View.GONE : View.VISIBLE);
            handler.postDelayed(watermarkBlinker, 4000);
        }
    };

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            screenOn = false;
        }
    };

    /**
     * Each message shows the hint at hintIndex, advances the index and schedules the next message
     * after HINT_INTERVAL_MS. The loop continues until onSaveFinished or onDestroy removes
     * HINT_WHAT messages.
     */
    protected Handler hintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String s = loadingHintTexts.get(hintIndex);
            if(loadingHintTexts.size() <= 1 && loadingHints.getChildCount() != 0) { // Changes text without chance for setInAnimation
                loadingHints.setCurrentText(s);
            } else {
                loadingHints.setText(s);
            }
            // With three hints the index moves 0, 1, 2, 0. With one hint it stays at 0, because
            // (0+1)%1 is 0.
            hintIndex = (hintIndex+1)%loadingHintTexts.size();
            sendEmptyMessageDelayed(HINT_WHAT, HINT_INTERVAL_MS);
        }
    };

    /**
     * Sets the field to null after release, so a second call, or a call from onDestroy when no
     * player was built, does nothing.
     */
    protected void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The progress bar and listener are attached before execute, so progress and the result reach
     * this instance. Music stops first because playMusic refuses while a task exists. The screen
     * is then locked to its current orientation for the whole save.
     */
    protected void startSaving() {
        getVideoApp().logAnalyticsEvent("started_saveTask");
        progressBar.setProgress(0);
        showLoading(true);
        stopMusic();
        editorTask = createEditorTask();
        editorTask.setListener(createProcessingListener());
        editorTask.setProgressBar(progressBar);
        editorTask.execute();
        playPreviewVideo();
        setPortraitOrientation();
        UsageManager.incrementProcessedMoviesCount(this);
        if (optionsHelper != null && editorParams.hdMode && UsageManager.isHdAdUnlocked(this)) {
            optionsHelper.setHdEnabled(false);
        }
        UsageManager.setHdAdUnlocked(this, false);
        UsageManager.setWatermarkAdUnlocked(this, false);
    }

    /**
     * onSuccess opens the player before onSaveFinished clears the static task. onFailure reads
     * isCancelledByUser before onSaveFinished sets editorTask to null, because after that the flag
     * could not be read. A user cancel returns to the chooser screen, and any other failure shows
     * the error dialog.
     */
    private EditorTask.ProcessingListener createProcessingListener() {
        return new EditorTask.ProcessingListener() {
            @Override
            public void onSuccess(Uri videoUri, boolean hasAudio, File file, Object extra) {
                stopPreviewVideo();
                openVideoPlayer(videoUri, hasAudio, file, extra);
                onSaveFinished();
                restoreOrientation();
            }

            @Override
            public void onFailure(Object extra) {
                boolean cancelled = editorTask != null && editorTask.isCancelledByUser();
                onSaveFinished();
                if (cancelled) {
                    FrameChooser.this.onEditorFailed(extra);
                    restoreOrientation();
                    stopPreviewVideo();
                    FrameChooser.this.showLoading(false);
                } else {
                    showErrorDialog(extra);
                }
            }
        };
    }

    @Override
    protected void updateGoProButtonVisibility() {
        super.updateGoProButtonVisibility();
        if(goProButton != null && hasWatermarkAds()) {
            goProButton.setVisibility(View.GONE);
        }
    }

    /**
     * The player intent carries over every extra of this activity's intent, so the source paths
     * and video metadata go along with the new result. CLEAR_TOP drops any activities above an
     * existing player instance.
     */
    public void openVideoPlayer(Uri videoUri, boolean hasAudio, File tempFile, Object extra) {
        Intent i = ((VideoLibraryApp) getApplication()).getPlayerIntent();
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtras(getIntent());
        VideoPlayer.putVideoExtras(i, videoUri, hasAudio, tempFile.getAbsolutePath());
        i.putExtra(ALLOW_FRAME_CHOOSING_EXTRA, true);

        if(ViewUtils.isActivityActive()) {
            startActivityForResult(i, REQUEST_VIDEO_PLAYER);
            getVideoApp().logAnalyticsEvent("opened_VideoPlayer_processing");
        } else {
            // Opened later from onStart
            pendingPlayback = new PendingPlayback(videoUri.toString(), hasAudio, tempFile, extra);
        }
    }

    /**
     * Switches between the start screen and the loading screen. Only the loading branch starts the
     * hint loop. Stopping it is left to onSaveFinished, so calling showLoading(false) alone does
     * not stop the hints.
     */
    protected void showLoading(boolean loading) {
        View previewView = getPreviewView();

        if(loading) {
            startLayout.setVisibility(View.GONE);
            previewView.setVisibility(View.INVISIBLE);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingVideo.setVisibility(View.VISIBLE);
            hintHandler.sendEmptyMessage(HINT_WHAT);
        } else {
            startLayout.setVisibility(View.VISIBLE);
            previewView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadingVideo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the position before showing it, so onVideoPrepared and initImagePreview can show the
     * same frame again later.
     */
    protected void seekPreview(int previewMs) {
        currentPositionMs = previewMs;
        if (usesVideoPreview()) {
            seekVideoPreview(previewMs);
        } else {
            showFramePreview(previewMs);
        }
    }

    /**
     * The effect menu appears only for non-full versions and only when the caller asks for it. A
     * full version always passes false to show.
     */
    protected void updateAdBanner(boolean showEffectMenu) {
        adController.show(!UsageManager.isFullVersion(this) && showEffectMenu);
    }

    /**
     * Offers the HD ads to AdHelper.anyAdAccepts, and a granted reward calls onHdUnlocked. If
     * hdAds is empty, no reward can arrive.
     */
    protected void showHdAd() {
        AdHelper.anyAdAccepts(new AdEventLogger(getApplicationContext(), "hd") {
            @Override
            public void onAdRewardGranted(AdDisplay ad) {
                onHdUnlocked();
            }
        }, hdAds.toArray(new BaseAd[0]));
    }

    protected void showFramePreview(int progressMs) {
        // Stay clear of the last frames of the video
        progressMs = Math.min(progressMs, Math.max(durationMs - 1100, 0));
        Bitmap bitmap = null;
        try {
            // getFrameAtTime takes microseconds, and the long multiply keeps long positions from
            // overflowing an int. OPTION_CLOSEST asks for the nearest frame rather than a sync
            // frame. An out-of-memory error leaves bitmap null, which clears the image.
            bitmap = metadataRetriever.getFrameAtTime(progressMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        } catch (OutOfMemoryError e) {}
        if(bitmap != null && videoRotation != 0) {
            Matrix rotator = new Matrix();
            rotator.postRotate(videoRotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotator, true);

            // createBitmap may return the source bitmap itself, so the original is recycled only
            // when a distinct rotated copy was made.
            if(bitmap != rotated) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        previewImage.setImageBitmap(bitmap);
    }

    /**
     * Does nothing when no ExoPlayer exists, as in image preview mode or after releasePlayer.
     */
    protected void seekVideoPreview(int progressMs) {
        if(player != null) {
            player.seekTo(progressMs);
        }
    }

    @Override
    protected boolean showProDialogIfNeeded() {
        if(isEditing()) {
            UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
            return false;
        }
        return super.showProDialogIfNeeded();
    }

    protected void showWatermarkAd() {
        AdHelper.anyAdAccepts(new AdEventLogger(getApplicationContext(), "watermark") {
            @Override
            public void onAdRewardGranted(AdDisplay ad) {
                onWatermarkAdWatched();
            }
        }, watermarkAds.toArray(new BaseAd[0]));
    }

    @Override
    protected boolean playMusic() {
        if(isEditing()) {
            return false;
        } else {
            return super.playMusic();
        }
    }

    protected void restoreOrientation() {
        setRequestedOrientation(requestedOrientation);
    }

    /**
     * The watermark area is made INVISIBLE rather than GONE, so it keeps its space in the layout
     * when hidden.
     */
    protected void updateWatermark() {
        if(watermarkContainer != null) {
            watermarkContainer.setVisibility(shouldShowWatermarkAds() ? View.VISIBLE : View.INVISIBLE);
        }
        updateGoProButtonVisibility();
    }

    @Override
    protected void markPromoShown() {
        if(shouldShowHdAds() && !getVideoApp().hasFeedbackUrl()) {
            hdAds = buildHdAds();
        }
        if(shouldShowWatermarkAds()) {
            watermarkAds = buildWatermarkAds();
        }
        super.markPromoShown();
    }

    /**
     * The music file is null when no music was chosen. The watermark flag is read at task
     * creation, so a watermark unlock that lands after this does not affect the running save.
     */
    protected EditorTask createEditorTask() {
        EditorTask task = new EditorTask(this, new File(sourceFilePath), rangeStartMs, rangeEndMs, durationMs, videoSize, videoRotation,
                editorParams.hdMode, editorParams.filter, editorParams.hasAudio(), editorParams.music != null ? editorParams.music.getFile() : null);
        task.setWatermarkEnabled(shouldShowWatermarkAds());
        return task;
    }

    /**
     * Holds at most one rewarded ad, using getUpdateUrl as the ad unit. An empty value gives an
     * empty list, and onHdRequested then falls back to the plain upgrade dialog.
     */
    protected List<BaseAd> buildHdAds() {
        List<BaseAd> ads = new ArrayList<BaseAd>();
        String reverseHdAdUnit = ((VideoLibraryApp) getApplication()).getUpdateUrl();
        if (!TextUtils.isEmpty(reverseHdAdUnit)) {
            ads.add(new AdMobRewardedAd(this, reverseHdAdUnit));
        }
        return ads;
    }

    /**
     * HD output starts on only for full versions. Other users reach it through the options dialog
     * or an ad unlock.
     */
    protected OptionsHelper.OptionsState createEditorParams() {
        OptionsHelper.OptionsState editorParams = new OptionsHelper.OptionsState();
        editorParams.hdMode = UsageManager.isFullVersion(this);
        return editorParams;
    }

    protected OptionsHelper createOptionsDialog() {
        return new OptionsHelper(this, createOptionsListener(), editorParams);
    }

    /**
     * onHdRequested takes one of three routes: the pro dialog when the app has a feedback URL, an
     * upgrade dialog with a watch-ad button when any HD ad can show, or the same dialog with null
     * message, button and listener when none is ready.
     */
    protected OptionsHelper.OptionsListener createOptionsListener() {
        return new OptionsHelper.OptionsListener() {
            @Override
            public void onFilterRequested() {
                showDialog(DIALOG_FILTER);
            }

            @Override
            public void onMusicRequested() {
                if(getVideoApp().hasEpidemicKey()) {
                    showDialog(DIALOG_MUSIC);
                } else {
                    showDialog(DIALOG_INFO);
                }
            }

            @Override
            public void onHdRequested() {
                if(getVideoApp().hasFeedbackUrl()) {
                    showProDialog(true);
                    getVideoApp().logAnalyticsEvent("opened_prodialog_options");
                } else {
                    boolean showAd = false;
                    if(shouldShowHdAds()) {
                        for(BaseAd ad : hdAds) {
                            if(ad.canShow()) {
                                showAd = true;
                                break;
                            }
                        }
                    }
                    String message = null;
                    String button = null;
                    DialogInterface.OnClickListener listener = null;
                    if(showAd) {
                        message = getString(R.string.options_hd_ad_unlock_info);
                        button = getString(R.string.options_hd_ad_unlock_button);
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showHdAd();
                            }
                        };
                    }
                    showUpgradeMessageDialog(message, button, listener);
                }
            }

            @Override
            public boolean canStartSaving() {
                return isStartAllowed();
            }

            @Override
            public void onSaveRequested() {
                startSaving();
            }
        };
    }


    /**
     * Reinstall help is offered only when no market app is available and VideoUtils.isWorking
     * reports false. The dialog cannot be cancelled, and every button ends by finishing the
     * activity.
     */
    protected AlertDialog createErrorDialog(Object extra) {
        String message = getString(R.string.reversing_error);
        final boolean installHelpAvailable = !ViewUtils.isMarketAvailable(FrameChooser.this) && !VideoUtils.isWorking(FrameChooser.this);
        if(installHelpAvailable) {
            message = getString(R.string.processing_error_install_msg0)+"\n\n"+
                    getString(R.string.processing_error_install_msg1, getString(R.string.processing_error_install_reinstall));
        }
        AlertDialog dialog = new AlertDialog.Builder(FrameChooser.this).create();
        dialog.setCancelable(false);
        dialog.setTitle(R.string.reversing_error_title);
        dialog.setMessage(message);
        if (installHelpAvailable) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.processing_error_install_reinstall),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The package name for the market details page is built by
                            // PackageNameBuilder from the app's EULA versions.
                            Integer[] eulaVersions = getVideoApp().getEulaVersions();
                            PackageNameBuilder builder = new PackageNameBuilder(eulaVersions);
                            String packageName = builder.build(eulaVersions);
                            FileDownloader.openUrl(FrameChooser.this, "market://details?id=" + packageName);
                            FrameChooser.this.finish();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FrameChooser.this.finish();
                }
            });
        } else {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FrameChooser.this.finish();
                }
            });
        }
        return dialog;
    }

    /**
     * Like buildHdAds, it yields one rewarded ad or none, here keyed by getSupportUrl.
     */
    protected List<BaseAd> buildWatermarkAds() {
        List<BaseAd> ads = new ArrayList<>();
        String watermarkAdUnit = ((VideoLibraryApp)getApplication()).getSupportUrl();
        if(!TextUtils.isEmpty(watermarkAdUnit)) {
            ads.add(new AdMobRewardedAd(this, watermarkAdUnit));
        }
        return ads;
    }

    /**
     * Any throwable from dismiss is swallowed, so this can be called from onSaveFinished and
     * onDestroy whether or not the dialog is showing.
     */
    protected void dismissCancelDialog() {
        try {
            cancelDialog.dismiss();
        } catch (Throwable e) {}
    }

    /**
     * Reads the orientation declared in the manifest for FrameChooser.class itself, so a subclass
     * still gets the base entry. If the component is not found, it returns UNSPECIFIED.
     */
    protected int readScreenOrientation() {
        try {
            ComponentName componentName = new ComponentName(this, FrameChooser.class);
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            return activityInfo.screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Loops the loading video by seeking back to 0 and starting again whenever it completes.
     */
    protected MediaPlayer.OnCompletionListener createCompletionListener(final VideoView videoView) {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoView.seekTo(0);
                videoView.start();
            }
        };
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog and the
     * loading screen simply stays without video.
     */
    protected MediaPlayer.OnErrorListener createErrorListener(VideoView videoView) {
        return new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        };
    }

    /**
     * Defaults to the "trailer" raw resource in this app's package. It is replaced by a downloaded
     * trailer's file path when the trailer config reports one that exists.
     */
    protected String getPreviewUri() {
        String uri = "android.resource://" + getApplicationInfo().packageName + "/raw/trailer";

        if(getVideoApp().hasTrailers()) {
            ExtraTrailersContent config = getVideoApp().getTrailerConfig();
            TrailerInfo trailer = config.findExistingTrailer(getApplication());
            if(trailer != null) {
                uri = trailer.getVideoFilepath();
            }
        }
        return uri;
    }

    /**
     * Subclasses may override this to change the long movie threshold used by isStartAllowed.
     */
    protected int getMaxPreviewMs() {
        return MAX_PREVIEW_MS;
    }

    protected View getPreviewView() {
        if(usesVideoPreview()) {
            return previewVideo;
        }
        return previewImage;
    }

    /**
     * Shows the frame at currentPositionMs at once, so a recreated instance shows the frame that
     * was last shown.
     */
    protected void initImagePreview() {
        previewImage = (ImageView)findViewById(R.id.chooser_previewImage);
        previewImage.setVisibility(View.VISIBLE);
        seekPreview(currentPositionMs);
    }

    /**
     * Produces exactly one hint, which makes hintHandler take its single-item branch.
     */
    protected void setLoadingHints() {
        loadingHintTexts.clear();
        loadingHintTexts.add(getString(R.string.loading_hint)+"\n"+getString(R.string.resolution_info));
    }

    protected void initPreview() {
        if(usesVideoPreview()) {
            initVideoPreview();
        } else {
            initImagePreview();
        }
    }

    /**
     * The player is muted, does not play on its own and does not repeat, because it only serves as
     * a frame viewer for the seek bar. NEXT_SYNC makes seeks land on the next sync frame, which is
     * quicker but can show a later frame than the thumb's exact position.
     */
    protected void initVideoPreview() {
        previewVideo = (PlayerView) findViewById(R.id.chooser_previewVideo);
        previewVideo.setVisibility(View.VISIBLE);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        player = new SimpleExoPlayer.Builder(this, renderersFactory).build();
        player.addListener(new Player.Listener() {
            // Kept per listener, so onVideoPrepared runs for the first ready state only and not
            // after each seek finishes buffering.
            boolean firstFrameShown = false;

            @Override
            public void onPlaybackStateChanged(int state) {
                // 3 is the player's ready state
                if (state == Player.STATE_READY && !firstFrameShown) {
                    onVideoPrepared(null);
                    firstFrameShown = true;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e("FrameChooser", "ExoPlayer error, ignore="+playbackErrorIgnored, error);
                // ExoPlayer errors carry no MediaPlayer codes, so -1 is passed for both.
                onVideoError(-1, -1);
            }
        });

        // The string "-" is given to the data source factory as its user agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "-");
        ProgressiveMediaSource videoSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.fromFile(new File(sourceFilePath))));
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setSeekParameters(SeekParameters.NEXT_SYNC);
        player.setVolume(0.0f);
        player.setPlayWhenReady(false);
        player.prepare(videoSource);
        previewVideo.setPlayer(player);
    }

    /**
     * Binds the watermark views, applies their visibility and starts the blinker. A tap opens the
     * pro dialog when the app has a feedback URL, otherwise the upgrade dialog. Only the pro
     * dialog route marks the watermark ad prompt as pending.
     */
    protected void initWatermark() {
        watermarkContainer = (ViewGroup)findViewById(R.id.chooser_watermark_container);
        watermarkIcon = (ImageView)findViewById(R.id.chooser_watermark_icon);
        watermarkText = (TextView)findViewById(R.id.chooser_watermark_text);
        ViewUtils.setTextScale(watermarkText, 0.33f);

        updateWatermark();
        handler.post(watermarkBlinker);

        watermarkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getVideoApp().hasFeedbackUrl()) {
                    watermarkPromptPending = true;
                    showProDialog(true);
                    getVideoApp().logAnalyticsEvent("opened_prodialog_watermark");
                } else {
                    showUpgradeDialog(false);
                }
            }
        });
    }

    /**
     * Needs all three to hold: HD ads enabled, not the full version, and HD not already unlocked
     * by an ad.
     */
    protected boolean shouldShowHdAds() {
        return isHdAdsEnabled() && !UsageManager.isFullVersion(this) && !UsageManager.isHdAdUnlocked(this);
    }

    /**
     * Returns false here, so shouldShowHdAds is false and startEditing goes straight to
     * startSaving unless a subclass overrides this.
     */
    protected boolean isHdAdsEnabled() {
        return false;
    }

    @Override
    protected void initViews() {
        boolean portrait = isPortrait();
        VideoLibraryApp app = (VideoLibraryApp)getApplication();
        app.cacheBackgroundView(startBackgroundLayout,
                portrait ? R.drawable.chooser_background_portrait : R.drawable.chooser_background);
        app.cacheBackgroundView(loadingLayout,
                portrait ? R.drawable.chooser_loading_background_portrait : R.drawable.chooser_loading_background);
    }

    /**
     * true here, so the ExoPlayer view is used. A subclass returning false switches to frames
     * fetched into previewImage.
     */
    protected boolean usesVideoPreview() {
        return true;
    }

    /**
     * False for the full version or after a watermark ad was watched. The result sets both the
     * on-screen badge and whether EditorTask adds a watermark.
     */
    protected boolean shouldShowWatermarkAds() {
        return hasWatermarkAds() && !UsageManager.isFullVersion(this) && !UsageManager.isWatermarkAdUnlocked(this);
    }

    /**
     * Returns false here, which hides the watermark area and turns the watermark off in EditorTask
     * unless a subclass overrides this.
     */
    protected boolean hasWatermarkAds() {
        return false;
    }

    /**
     * True if at least one watermark ad can show now. With an empty list it returns false.
     */
    protected boolean hasReadyWatermarkAd() {
        for(BaseAd ad : watermarkAds) {
            if(ad.canShow()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onProDialogDismissed(ProDialog dialog) {
        super.onProDialogDismissed(dialog);
        if(watermarkPromptPending && shouldShowWatermarkAds() && hasReadyWatermarkAd()) {
            showDialog(DIALOG_WATERMARK_AD);
        }
        watermarkPromptPending = false;
    }

    /**
     * Despite the name, it locks whatever orientation is current and keeps the manifest value for
     * restoreOrientation. It always returns true.
     */
    protected boolean setPortraitOrientation() {
        requestedOrientation = readScreenOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return true;
    }

    @Override
    protected void refreshProState(boolean forceProGoogleTest, boolean proEnabled) {
        super.refreshProState(forceProGoogleTest, proEnabled);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editorParams.hdPending) {
                    editorParams.hdMode = true;
                    editorParams.hdPending = false;
                    if (optionsHelper != null) {
                        optionsHelper.refresh();
                    }
                }

                if (qualityAdapter != null) {
                    qualityAdapter.notifyDataSetChanged();
                }
                updateWatermark();
            }
        });
    }

    /**
     * The dialog style is applied after show, as in onBackPressed.
     */
    protected void showCancelDialog() {
        cancelDialog.show();
        ViewUtils.applyDialogStyle(cancelDialog);
    }

    /**
     * Shared end of both listener outcomes. It clears the static task, so isEditing turns false,
     * and resets the hint loop to start from the first hint next time.
     */
    public void onSaveFinished() {
        getVideoApp().logAnalyticsEvent("finished_saveTask");
        editorTask = null;
        dismissCancelDialog();
        hintHandler.removeMessages(HINT_WHAT);
        hintIndex = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_VIDEO_PLAYER) {
            showLoading(isEditing());
            updateWatermark();
            if (isSessionExpired()) {
                showRatePrompt(true);
            }
        } else if(requestCode == REQUEST_PICK_FILE) {
            dialogHelper.onActivityResult(this, resultCode, data);
        } else if(requestCode == REQUEST_MUSIC_PICK) {
            getVideoApp().getEpidemicSoundHelper().handleAuthResponse(data);
        } else if(requestCode == REQUEST_MUSIC_DOWNLOAD) {
            getVideoApp().getEpidemicSoundHelper().onAuthIntent(data);
        } else if(requestCode == REQUEST_MUSIC_LOCAL) {
            if(dialogHelper.onActivityResult(this, resultCode, data)) {
                if (libraryDialog != null) libraryDialog.openLocalMusic();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if(isEditing()) {
            try {
                if (!editorTask.isCancelledByUser()) {
                    cancelDialog.show();
                    ViewUtils.applyDialogStyle(cancelDialog);
                }
            } catch (Exception e) {
                Log.e("FrameChooser", "showing cancel dialog failed", e);
            }
        } else if (adController != null && !adController.isShowing()) {
            updateAdBanner(isPortrait());
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("ShowToast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("FrameChooser", "onCreate started");

        setContentView(R.layout.frame_chooser);
        startLayout = (ViewGroup)findViewById(R.id.chooser_startLayout);
        startBackgroundLayout = (ViewGroup)findViewById(R.id.chooser_start_backgroundLayout);
        loadingLayout = (ViewGroup)findViewById(R.id.chooser_loadingLayout);
        progressBar = (ProgressBar) findViewById(R.id.chooser_loadingProgress);
        loadingVideo = (VideoView)findViewById(R.id.chooser_loadingVideo);
        helpText = (OutlineTextView)findViewById(R.id.chooser_help);

        super.onCreate(savedInstanceState);

        final VideoLibraryApp app = (VideoLibraryApp)getApplication();

        // Registered here and unregistered in onDestroy. It only clears screenOn.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        if(powerManager.isScreenOn()) {
            screenOn = true;
        }

        dialogHelper = new MusicListManager();

        editorParams = createEditorParams();

        // The intent is expected to carry extras. A missing source path skips the watcher here,
        // and onStart then reports the file as missing.
        sourceFilePath = getIntent().getExtras().getString(SOURCE_VIDEO_FILEPATH_EXTRA);
        if(!TextUtils.isEmpty(sourceFilePath)) {
            sourceWatcher = new FileWatcher(sourceFilePath, FileWatcher.EVENTS,
                    new FileWatcher.Callback[]{new FileWatcher.LoggingCallback(getDebugLog(), "sourceVideo")});
            sourceWatcher.startWatching();
        }
        orgSourceFilePath = getIntent().getExtras().getString(ORG_SOURCE_VIDEO_FILEPATH_EXTRA);
        // The original file is watched only when it differs from the source, so one file never
        // gets two watchers.
        if(!TextUtils.isEmpty(orgSourceFilePath) && !sourceFilePath.equals(orgSourceFilePath)) {
            orgSourceWatcher = new FileWatcher(orgSourceFilePath, FileWatcher.EVENTS,
                    new FileWatcher.Callback[]{new FileWatcher.LoggingCallback(getDebugLog(), "orgSourceVideo")});
            orgSourceWatcher.startWatching();
        }

        // Reconnects a save that is still running from an earlier instance to this instance's
        // progress bar and listener.
        if(editorTask != null) {
            editorTask.setProgressBar(progressBar);
            editorTask.setListener(createProcessingListener());
        }

        SavedState saved = null;

        if(savedInstanceState != null) {
            saved = (SavedState)savedInstanceState.getSerializable(SAVE_STATE_KEY);
        }

        if(saved != null) {
            resumePositionMs = saved.resumePositionMs;
            durationMs = saved.durationMs;
            rangeStartMs = saved.rangeStartMs;
            rangeEndMs = saved.rangeEndMs;
            currentPositionMs = saved.currentPositionMs;
            // Cleared so that a saved size is used only when both dimensions were stored.
            // Otherwise size and rotation come from the intent below.
            videoSize = null;

            if(saved.videoWidth != null && saved.videoHeight != null) {
                videoSize = new Point(saved.videoWidth, saved.videoHeight);
            }
            videoRotation = saved.videoRotation;
            requestedOrientation = saved.orientation;
            hintIndex = saved.hintIndex;

            if(saved.editorParams != null) {
                editorParams = saved.editorParams;
            }
        } else {
            resumePositionMs = 0;
            rangeStartMs = 0;
            currentPositionMs = 0;
            // -1 forces the duration to be read from the intent extra two steps below.
            durationMs = -1;
            hintIndex = 0;
        }

        if(videoSize == null) {
            int vw = getIntent().getExtras().getInt(VIDEO_WIDTH_EXTRA);
            int vh = getIntent().getExtras().getInt(VIDEO_HEIGHT_EXTRA);
            videoSize = new Point(vw, vh);
            videoRotation = getIntent().getExtras().getInt(VIDEO_ROTATION_EXTRA);
        }

        if(durationMs <=0) {
            durationMs = getIntent().getExtras().getInt(VIDEO_DURATION_MS_EXTRA);
        }
        // A saved positive end wins. Otherwise the range ends at the full duration: saved end 0
        // and duration 12000 give 12000.
        rangeEndMs = saved != null && rangeEndMs > 0 ? saved.rangeEndMs : durationMs;

        // The error finishes the activity, but this call still goes on building the views for the
        // rest of onCreate.
        if(durationMs <= 0) {
            showValidatingError();
        }

        // Full versions get no dual promo id.
        String dualPromoId = UsageManager.isFullVersion(this) ? null : getVideoApp().getDualPromoId();
        adController = new EffectMenuDialog(this, dualPromoId);

        initPreview();

        rangeSeekBar = new RangeSeekBar<>(0, durationMs, FrameChooser.this);
        rangeSeekBar.setId(RANGE_SEEKBAR_ID);
        rangeSeekBar.setNotifyWhileDragging(true);
        // Keeps the thumbs at least 950 ms apart, given as a fraction of the bar. With a 10000 ms
        // video that is 0.095. The max with 1 avoids dividing by zero or by a negative duration.
        rangeSeekBar.setNormalizedMinDifference(950.0f / Math.max(1, durationMs));

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            private long lastToastTime;
            private Toast shortMovieToast = Toast.makeText(FrameChooser.this, R.string.short_movie_warning, Toast.LENGTH_SHORT);

            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, boolean sessionFinished) {
                // Compares with the previous values to find which thumb moved, and previews that
                // thumb's time. If neither changed, nothing is sought.
                if(minValue != rangeStartMs) {
                    seekPreview(minValue);
                } else if(maxValue != rangeEndMs) {
                    seekPreview(maxValue);
                }

                rangeStartMs = minValue;
                rangeEndMs = maxValue;

                // While dragging a range under one second, the warning toast appears at most once
                // every 2000 ms. A finished drag never triggers it.
                if(!sessionFinished && rangeEndMs - rangeStartMs < 1000 && shortMovieToast != null) {
                    if(System.currentTimeMillis() - lastToastTime > 2000) {
                        lastToastTime = System.currentTimeMillis();
                        shortMovieToast.show();
                    }
                }
            }
        });

        LinearLayout seeksSlot = (LinearLayout)findViewById(R.id.chooser_sekkbar_parent);
        // Zero width with weight 740 lets the bar take its share of the row by weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 740);
        seeksSlot.addView(rangeSeekBar, params);

        startButton = (ImageView) findViewById(R.id.chooser_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second tap starting another save while one runs.
                if (!isEditing()) {
                    startEditing();
                }
            }
        });

        initWatermark();

        loadingHints = (TextSwitcher) findViewById(R.id.loading_hints);
        setLoadingHints();
        // New hints slide in from the left and old ones slide out to the right. The factory builds
        // the two centred white text views the switcher alternates.
        loadingHints.setInAnimation(this, android.R.anim.slide_in_left);
        loadingHints.setOutAnimation(this, android.R.anim.slide_out_right);
        loadingHints.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                TextView t = new TextView(FrameChooser.this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                t.setLayoutParams(params);
                t.setGravity(Gravity.CENTER);

                t.setTextColor(Color.WHITE);
                t.setTextSize(16);
                return t;
            }
        });

        loadingHints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap moves to the next hint at once and restarts the 8000 ms timer, because the
                // pending message is removed before a new one is sent.
                hintHandler.removeMessages(HINT_WHAT);
                hintHandler.sendEmptyMessage(HINT_WHAT);
            }
        });

        // Built once per instance and reused by showCancelDialog, onBackPressed and onKeyDown. Yes
        // cancels through the static cancelEditing.
        cancelDialog = new AlertDialog.Builder(FrameChooser.this)
                .setMessage(R.string.editor_cancel_dialog_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FrameChooser.cancelEditing();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();

        // A save that survived recreation keeps the loading screen, unless the user already
        // cancelled it.
        boolean editing = isEditing() && editorTask != null && !editorTask.isCancelledByUser();
        showLoading(editing);

        // The effect menu comes back only if it was showing when state was saved and no save is
        // running.
        if(saved != null && saved.adsEnabled && !editing) {
            updateAdBanner(isPortrait());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if(id == DIALOG_LONG_MOVIE_WARNING) {
            // The hideable dialog's continue button starts the save directly, skipping the range
            // check that opened it.
            return createHideableDialog(DIALOG_LONG_MOVIE_WARNING,
                    getString(R.string.long_movie_warning_title), getString(R.string.long_movie_warning_message),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSaving();
                }
            }, true);
        } else if(id == DIALOG_OPTIONS) {
            // Kept in a field, since the music, filter, HD and refresh paths all update the
            // options through it and check it for null first.
            optionsHelper = createOptionsDialog();
            return optionsHelper;
        } else if(id == DIALOG_INFO) {
            return dialogHelper.createDialogWithListener(this, optionsHelper);
        } else if(id == DIALOG_MUSIC) {
            libraryDialog = new EpidemicMusicDialog(this, getVideoApp().getEpidemicSoundHelper(), new EpidemicMusicDialog.Listener() {
                @Override
                public void onLaunchIntent(EpidemicMusicDialog dialog, Intent intent) {
                    startActivityForResult(intent, REQUEST_MUSIC_PICK);
                }
                @Override
                public void onAddMusicClicked(EpidemicMusicDialog dialog) {
                    dialogHelper.pickMusic(FrameChooser.this, REQUEST_MUSIC_LOCAL);
                }
                @Override
                public void onTrackDownloaded(EpidemicMusicDialog dialog, EpidemicTrack track, File file) {
                    if(optionsHelper != null) {
                        // A null track or file passes null, which clears the chosen music.
                        FileMusicEntry entry = track != null && file != null ? new FileMusicEntry(track.title, file) : null;
                        optionsHelper.setMusic(entry);
                    }
                }
                @Override
                public void onDismissed(EpidemicMusicDialog dialog) {}
                @Override
                public void onLoginIntent(EpidemicMusicDialog dialog, Intent intent) {
                    startActivityForResult(intent, REQUEST_MUSIC_DOWNLOAD);
                }
            });
            return libraryDialog;
        } else if(id == DIALOG_FILTER) {
            // The list is every VideoFilter in enum order, so a filter's ordinal equals its row
            // and setSelectedPosition(item.ordinal()) marks the current one.
            qualityAdapter = new FilterItemAdapter(this, Arrays.asList(VideoUtils.VideoFilter.values()));
            AlertDialog dialog = new AlertDialog.Builder(FrameChooser.this)
                    .setSingleChoiceItems(qualityAdapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ListView listView = ((AlertDialog) dialog).getListView();
                            int position = listView.getCheckedItemPosition();
                            VideoUtils.VideoFilter item = (VideoUtils.VideoFilter) listView.getItemAtPosition(position);
                            // A locked filter leaves the dialog open and shows the requirement
                            // error. An unlocked one is applied, marked as selected and closes the
                            // dialog.
                            if (FilterItemAdapter.isItemUnlocked(FrameChooser.this, item)) {
                                if (optionsHelper != null) {
                                    optionsHelper.setFilter(item);
                                }
                                qualityAdapter.setSelectedPosition(position);
                                dialog.dismiss();
                            } else {
                                if (optionsHelper != null) {
                                    optionsHelper.getRequirements().showRequirementError();
                                }
                            }
                        }
                    }).create();
            if (editorParams != null) {
                VideoUtils.VideoFilter item = editorParams.filter;
                if (item == null) {
                    item = VideoUtils.VideoFilter.NONE;
                }
                qualityAdapter.setSelectedPosition(item.ordinal());

            }
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // One dp converted to pixels, with a floor of 1 so the white divider never disappears
            // on low-density screens.
            int height = Math.max((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()), 1);
            dialog.getListView().setDivider(new ColorDrawable(Color.WHITE));
            dialog.getListView().setDividerHeight(height);
            return dialog;
        } else if(id == DIALOG_WATERMARK_AD) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.chooser_watermark_remove)
                    .setMessage(R.string.chooser_watermark_ad_msg)
                    .setPositiveButton(R.string.chooser_watermark_ad_watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showWatermarkAd();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(watermarkBlinker);
        hintHandler.removeMessages(HINT_WHAT);

        if(metadataRetriever != null) {
            try {
                metadataRetriever.release();
            } catch (IOException e) {}
        }

        unregisterReceiver(screenOffReceiver);

        if(previewImage != null) {
            previewImage.setImageBitmap(null);
        }

        releasePlayer();
        stopPreviewVideo();
        if (sourceWatcher != null) sourceWatcher.stopWatching();
        if (orgSourceWatcher != null) orgSourceWatcher.stopWatching();

        if(dialogHelper != null) {
            dialogHelper.releasePlayer();
        }

        if(optionsHelper != null) {
            optionsHelper.release();
            optionsHelper = null;
        }

        for(BaseAd ad : hdAds) {
            ad.reset();
        }

        for(BaseAd ad : watermarkAds) {
            ad.reset();
        }

        if(adController != null) {
            adController.destroy();
            adController = null;
        }

        if(libraryDialog != null) {
            libraryDialog.destroy();
            libraryDialog = null;
        }

        dismissCancelDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(isEditing() && keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (!editorTask.isCancelledByUser()) {
                    showCancelDialog();
                }
            } catch (Exception e) {
                Log.e("FrameChooser", "showing cancel dialog failed", e);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        if(screenOn) {
            if(loadingVideo.isPlaying()) {
                loadingVideo.pause();
            }

            resumePositionMs = loadingVideo.getCurrentPosition();
            if(resumePositionMs >= loadingVideo.getDuration()) {
                resumePositionMs = 0;
            }

            if(dialogHelper != null) {
                dialogHelper.stopPlayer();
            }
        }

        // Every HD and watermark ad is told to stop, matching loadIfCooldownElapsed in onResume.
        for(BaseAd ad : hdAds) {
            ad.onStop();
        }
        for(BaseAd ad : watermarkAds) {
            ad.onStop();
        }

        if (adController != null) {
            adController.pause();
        }

        super.onPause();
        Log.d("FrameChooser", "onPause ended");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if(id == DIALOG_INFO) {
            // The music info dialog is configured again each time it is shown, with
            // REQUEST_PICK_FILE as its file-pick request code.
            dialogHelper.configureDialog(this, REQUEST_PICK_FILE);
        } else if(id == DIALOG_LONG_MOVIE_WARNING) {
            ViewUtils.applyDialogStyle((AlertDialog)dialog);
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for(BaseAd ad : hdAds) {
            ad.loadIfCooldownElapsed();
        }
        for(BaseAd ad : watermarkAds) {
            ad.loadIfCooldownElapsed();
        }
        if (adController != null) {
            adController.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingPlayback and hdAdsUnlocked are not written here. adsEnabled records whether the
        // effect menu is showing, and onCreate uses it to bring the menu back.
        SavedState saved = new SavedState();
        saved.resumePositionMs = resumePositionMs;
        saved.rangeStartMs = rangeStartMs;
        saved.rangeEndMs = rangeEndMs;
        saved.currentPositionMs = currentPositionMs;
        saved.videoWidth = videoSize != null ? videoSize.x : null;
        saved.videoHeight = videoSize != null ? videoSize.y : null;
        saved.videoRotation = videoRotation;
        saved.durationMs = durationMs;
        saved.orientation = requestedOrientation;
        saved.hintIndex = hintIndex;
        saved.editorParams = editorParams;
        saved.adsEnabled = adController != null && adController.isShowing();

        outState.putSerializable(SAVE_STATE_KEY, saved);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The source file check runs only when no save is active. A missing file shows a toast and
        // finishes.
        if(!isEditing()) {
            boolean sourceVideoExists = !TextUtils.isEmpty(sourceFilePath) && new File(sourceFilePath).exists();
            getDebugLog().log("FrameChooser onStart sourceVideoExists="+sourceVideoExists);
            if (!sourceVideoExists) {
                showMissingError();
            }
        }

        if(isEditing() && screenOn) {
            playPreviewVideo();
        }
        // The preview player is kept paused on every start, so the chooser never plays the source
        // video.
        if (player != null) player.setPlayWhenReady(false);
        if (libraryDialog != null) libraryDialog.onStart();

        // The static record is cleared before openVideoPlayer runs, so if the activity is still
        // not active, that call stores a fresh record rather than replaying this one again.
        if(pendingPlayback != null) {
            getVideoApp().setSuppressAds(true);
            PendingPlayback playback = pendingPlayback;
            pendingPlayback = null;
            openVideoPlayer(Uri.parse(playback.uriString), playback.hasAudio, playback.file, playback.extra);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (libraryDialog != null) libraryDialog.onStop();
    }

    /**
     * If show throws, for example when the window can no longer take a dialog, the activity
     * finishes instead.
     */
    protected void showErrorDialog(Object extra) {
        Dialog d = createErrorDialog(extra);
        try {
            d.show();
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Hook called only after a user cancel, before the chooser screen comes back. It does nothing
     * here.
     */
    protected void onEditorFailed(Object extra) { }

    /**
     * Stores the one-save HD unlock and turns HD on in the options if they exist. startSaving
     * clears the unlock again.
     */
    protected void onHdUnlocked() {
        UsageManager.setHdAdUnlocked(this, true);
        if(optionsHelper != null) {
            optionsHelper.setHdEnabled(true);
        }
    }

    /**
     * Before the first ready state, any playback error shows the validating error and finishes the
     * activity. It always returns true.
     */
    protected boolean onVideoError(int what, int extra) {
        if(!(playbackErrorIgnored || isFinishing())) {
            showValidatingError();
        }
        return true;
    }

    /**
     * The ExoPlayer path passes null for mp. It seeks back to the last recorded position so the
     * preview matches the seek bar.
     */
    protected void onVideoPrepared(MediaPlayer mp) {
        playbackErrorIgnored = true;
        seekPreview(currentPositionMs);
    }

    /**
     * Gate before saving. A selection longer than getMaxPreviewMs shows the long movie warning
     * first (unless the user hid it), and its continue button starts the save.
     */
    protected boolean isStartAllowed() {
        // Example: a range from 5000 to 70000 ms spans 65000 ms, above 60000, so when
        // isDialogShown allows it the warning opens and false is returned.
        if(rangeEndMs - rangeStartMs > getMaxPreviewMs() && isDialogShown(DIALOG_LONG_MOVIE_WARNING)) {
            showDialog(DIALOG_LONG_MOVIE_WARNING);
            return false;
        }
        return true;
    }

    /**
     * The same runnable is passed for both permission outcomes, so editing goes on whether or not
     * storage access is granted.
     */
    protected void startEditing() {
        if(!isEditing()) {
            Runnable proceedRunnable = new Runnable() {
                @Override
                public void run() {
                    if(isHdAdsEnabled())
                        showDialog(DIALOG_OPTIONS);
                    else
                        startSaving();
                }
            };
            requestStoragePermission(proceedRunnable, proceedRunnable);
        }
    }

    /**
     * Shows a long toast and then finishes the activity.
     */
    protected void showValidatingError() {
        Toast.makeText(FrameChooser.this,
                R.string.movie_validating_error, Toast.LENGTH_LONG).show();
        finish();
    }

    protected void showMissingError() {
        Toast.makeText(FrameChooser.this,
                R.string.movie_missing_error, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Stores the watermark unlock and hides the watermark area at once. startSaving clears the
     * unlock after the next save.
     */
    protected void onWatermarkAdWatched() {
        UsageManager.setWatermarkAdUnlocked(this, true);
        updateWatermark();
    }

    /**
     * Plays the loading clip from resumePositionMs, with the looping completion listener and the
     * error-swallowing error listener attached. Exceptions are logged and false is returned.
     */
    protected boolean playPreviewVideo() {
        try {
            loadingVideo.setVideoPath(getPreviewUri());
            loadingVideo.seekTo(resumePositionMs);
            loadingVideo.setOnErrorListener(createErrorListener(loadingVideo));
            loadingVideo.setOnCompletionListener(createCompletionListener(loadingVideo));
            loadingVideo.start();

            return true;
        } catch (Exception e) {
            Log.e("FrameChooser", "Playing example video has failed", e);
        }
        return false;
    }

    /**
     * Exceptions from stopPlayback are swallowed, so this can run from onDestroy and from both
     * listener outcomes whatever state the view is in.
     */
    protected void stopPreviewVideo() {
        try {
            loadingVideo.stopPlayback();
        } catch (Exception e) {
        }
    }
}
