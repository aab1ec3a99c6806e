/*
 * Runs a full-screen video player screen for one video Uri passed in the intent extras, and around
 * it offers sharing to other apps, deleting the video, a one-time feedback panel and banner and
 * interstitial ads. An ExoPlayer instance does the playback, and PlayerControllerView drives it
 * back through the MediaPlayerControl methods here, which add an `ended` flag on top of the
 * player's own state. When the player reports its end, onPlaybackEnded may run a short countdown
 * dialog and then offer the list built by buildAdList to AdHelper; ads can instead be shown on
 * back press when the exit-ad config is on. Videos flagged as internal can be copied out by a
 * VideoCopyTask held in a static field, so a recreated activity re-attaches to a copy already
 * running. Playback position, play state, ad and dialog flags survive recreation through the
 * Serializable SavedState stored under SAVE_STATE_KEY.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.arch.core.util.Function;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoSize;
import com.mobile.bizo.ads.AdDisplay;
import com.mobile.bizo.ads.AdEventLogger;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdMobInterstitialAd;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.CustomDataLogger;
import com.mobile.bizo.common.FileUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ShareIntents;
import com.mobile.bizo.key.CopyResult;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskManager;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements PlayerControllerView.MediaPlayerControl so the controller reads and changes playback
 * only through start, pause, seekTo, getCurrentPosition and isPlaying below, which combine the
 * ExoPlayer state with this class's `ended` flag.
 */
public class VideoPlayer extends PromoBaseActivity implements PlayerControllerView.MediaPlayerControl {
	
	/**
	 * Serializable holder written in onSaveInstanceState and read back in onCreate; every field is
	 * reached only through the static accessors, each taking the instance as its first argument.
	 */
	private static class SavedState implements Serializable {
		private static final long serialVersionUID = 1L;
		private boolean wasPlaying;
		private int savedPosition;
		/**
		 * Copy of the static playCount, so the count comes back after the process is recreated as
		 * well as after a rotation.
		 */
		private int playCount;
		private boolean adShown;
		/**
		 * Holds pendingSharePath, the package a video was handed to, so onActivityResult can still
		 * clear that package's saved video after recreation.
		 */
		private String path;
		/**
		 * Whether the controller was showing and whether its lower container was open; onCreate
		 * passes both to initPlayerWithState, which re-applies them once the player is first
		 * ready.
		 */
		private boolean controlsOpen;
		private boolean moreOpened;
		private boolean feedbackDismissed;
		private boolean errorShown;
		
		static boolean isWasPlaying(SavedState state) {
			return state.wasPlaying;
		}
		
		static boolean isErrorShown(SavedState state) {
			return state.errorShown;
		}
		
		static void setErrorShown(SavedState state, boolean errorShown) {
			state.errorShown = errorShown;
		}
		
		static void setWasPlaying(SavedState state, boolean wasPlaying) {
			state.wasPlaying = wasPlaying;
		}
		
		static int getSavedPosition(SavedState state) {
			return state.savedPosition;
		}
		
		static void setSavedPosition(SavedState state, int savedPosition) {
			state.savedPosition = savedPosition;
		}
		
		static String getPath(SavedState state) {
			return state.path;
		}
		
		static void setPath(SavedState state, String path) {
			state.path = path;
		}
		
		static int getPlayCount(SavedState state) {
			return state.playCount;
		}
		
		static void setPlayCount(SavedState state, int playCount) {
			state.playCount = playCount;
		}
		
		static boolean isAdShown(SavedState state) {
			return state.adShown;
		}
		
		static void setAdShown(SavedState state, boolean adShown) {
			state.adShown = adShown;
		}
		
		static boolean isControlsOpen(SavedState state) {
			return state.controlsOpen;
		}
		
		static void setControlsOpen(SavedState state, boolean controlsOpen) {
			state.controlsOpen = controlsOpen;
		}
		
		static boolean isMoreOpened(SavedState state) {
			return state.moreOpened;
		}
		
		static void setMoreOpened(SavedState state, boolean moreOpened) {
			state.moreOpened = moreOpened;
		}
		
		static boolean isFeedbackDismissed(SavedState state) {
			return state.feedbackDismissed;
		}
		
		static void setFeedbackDismissed(SavedState state, boolean feedbackDismissed) {
			state.feedbackDismissed = feedbackDismissed;
		}
	}
	
	/**
	 * Selected feedback face; setFeedbackState picks the action text and the action button's
	 * target from it, and its name is put into the analytics event names.
	 */
	protected enum FeedbackRating {
		GOOD,
		NEUTRAL,
		BAD
	}

    /**
     * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog adds the
     * install dialog's positive action.
     */
    protected static final int INTERNAL_VIDEO_DIALOG = 914;
    protected static final int DELETE_DIALOG = 915;
    protected static final int INSTALL_APP_DIALOG = 916;
    /**
     * Request codes for startActivityForResult; onActivityResult checks only SHARE_REQUEST, and
     * clears the pending share package for any result.
     */
    protected static final int SHARE_REQUEST = 297;
    protected static final int INSTALL_REQUEST = 298;
    protected static final int SHARE_YOUTUBE_REQUEST = 317;
    protected static final int RESERVED_REQUEST_CODE = 2;
    protected static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    /**
     * Static, so it counts fresh onCreate calls across every player instance in the process: it
     * starts at -1, so the first fresh launch makes it 0 and each later fresh launch adds one,
     * while a restored launch takes the saved value instead.
     */
    protected static int playCount = -1;
    public static final String EXTRA_FRAME_RECHOOSING = "frame_rechoosing";
    private static final String VIDEO_URI_EXTRA = "videoUri";
    private static final String THUMB_PATH_EXTRA = "thumbPath";
    private static final String INTERNAL_VIDEO_EXTRA = "internalVideo";
    private static final String FROM_GALLERY_EXTRA = "fromGallery";
    protected static final String SAVE_STATE_KEY = "videoPlayerSave";
    /**
     * At most one copy task exists at a time; it is static so it outlives a recreated activity,
     * requestUnlockCheck starts one only when this is null, and the task callback sets it back to
     * null on success and on failure.
     */
    protected static VideoCopyTask activeLoader;
    
    protected PlayerView playerView;
    protected SimpleExoPlayer player;
    protected ViewGroup videoAdContainer;
    protected ViewGroup adContainer;
    protected ViewGroup playerRoot;
    protected ViewGroup videoContent;
    protected PlayerControllerView controller;
    protected FrameLayout controllerContainer;
    protected TextFitButton playMiddleButton;
    protected TextFitButton youtubeMiddleButton;
    protected ViewGroup internalContainer;
    protected TextFitButton internalPermissionButton;
    protected View emptyView;
    /**
     * Starts empty and is filled only by markPromoShown in this class, so the preload poll,
     * hasLoadedAd and showInterstitial find no ads before that call.
     */
    protected List<BaseAd> ads = new ArrayList<BaseAd>();
    /**
     * Runs the VideoCopyTask and reports back through the callback set in onCreate; it is released
     * in onDestroy.
     */
    protected TaskManager keyLoader;
    /**
     * The countdown dialog from showInterstitialCountdown; it is checked so a second countdown or
     * a pro dialog does not open over a showing one.
     */
    protected AlertDialog interstitialDialog;
    protected ViewGroup feedbackContent;
    protected TextView feedbackText;
    protected ViewGroup feedbackGoodView;
    protected ViewGroup feedbackNeutralView;
    protected ViewGroup feedbackBadView;
    protected TextFitTextView feedbackGoodText;
    protected TextFitTextView feedbackNeutralText;
    protected TextFitTextView feedbackBadText;
    protected TextView feedbackActionInfo;
    protected Button feedbackActionButton;
    protected ImageView feedbackCloseButton;

    /**
     * Set when the close button on the feedback panel is used; it is saved and restored before
     * setupFeedbackView runs, so a dismissed panel stays hidden after rotation.
     */
    protected boolean feedbackDismissed;
    protected AdView bannerAd;
    protected Handler handler;
    protected Uri videoUri;
    protected String thumbPath;
    protected boolean internalVideo;
    protected boolean fromGallery;
    /**
     * Orientation to put back after the interstitial countdown; lockOrientation sets it from
     * FrameChooser's declared orientation, or -1 when that lookup fails.
     */
    protected int originalOrientation = -1;
    /**
     * Both are captured in onPause and used by onResume to seek back and to decide whether to call
     * start again.
     */
    protected boolean wasPlaying;
    protected int savedPosition;
    /**
     * Once an interstitial has been accepted, canShowInterstitial stays false for the rest of this
     * screen's life, including across recreation.
     */
    protected boolean adShown;
    /**
     * Set when the player reaches STATE_ENDED; while set, getCurrentPosition reports the full
     * duration and isPlaying reports false, and start, seekTo and onPause treat the next play as
     * from the beginning.
     */
    protected boolean ended;
    /**
     * Guards the error toast and error logging so they happen once, and also blocks interstitials
     * once playback has failed.
     */
    protected boolean errorShown;
    protected AutoRotateChecker autoRotateChecker = new AutoRotateChecker(this);
    
    /**
     * Package of the app the video was last sent to
     */
    protected String pendingSharePath;

    /**
     * Builds the launch intent with the gallery flag off; use putVideoExtrasWithGallery to start
     * the player from a gallery with the gallery ad ids.
     */
    public static Intent createIntent(Context context, Class<? extends VideoPlayer> cls, Uri videoUri, boolean internalVideo, String thumbPath) {
        Intent intent = new Intent(context, cls);
        putVideoExtras(intent, videoUri, internalVideo, thumbPath);
        return intent;
    }
    
    public static void putVideoExtras(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath) {
    	putVideoExtrasWithGallery(intent, videoUri, internalVideo, thumbPath, false);
    }
    
    /**
     * All four extras are read back in onCreate; the video Uri is required there, since the player
     * and the existence check both open it.
     */
    public static void putVideoExtrasWithGallery(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath, boolean fromGallery) {
    	intent.putExtra(VIDEO_URI_EXTRA, videoUri);
    	intent.putExtra(THUMB_PATH_EXTRA, thumbPath);
    	intent.putExtra(INTERNAL_VIDEO_EXTRA, internalVideo);
    	intent.putExtra(FROM_GALLERY_EXTRA, fromGallery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.player);

        // These views are assigned before super.onCreate runs, so any superclass setup reached
        // from there sees the fields set rather than null.
        playerRoot = (ViewGroup)findViewById(R.id.relative_player);
        videoContent = (ViewGroup)findViewById(R.id.player_video_content);
        controllerContainer = (FrameLayout)findViewById(R.id.player_controller_container);
        videoAdContainer = (ViewGroup)findViewById(R.id.player_videoad_container);
        adContainer = (ViewGroup)findViewById(R.id.player_ad_container);

        super.onCreate(savedInstanceState);
        this.handler = new Handler();

        // The video Uri, thumbnail path and both flags come only from these extras; none of them
        // is restored from saved state.
        Bundle extras = this.getIntent().getExtras();
        this.videoUri = (Uri)extras.getParcelable(VIDEO_URI_EXTRA);
        this.thumbPath = extras.getString(THUMB_PATH_EXTRA);
        this.internalVideo = extras.getBoolean(INTERNAL_VIDEO_EXTRA, false);
        this.fromGallery = extras.getBoolean(FROM_GALLERY_EXTRA, false);
        // May call finish when the Uri cannot be opened; onCreate still runs to its end in that
        // case.
        this.verifyVideoExists();

        boolean controlsOpen = false;
        boolean moreOpened = false;
        // A restored launch takes play state, position, ad and dialog flags from SavedState, and
        // the static playCount is overwritten rather than incremented.
        if(savedInstanceState != null) {
            SavedState savedState = (SavedState)savedInstanceState.getSerializable(SAVE_STATE_KEY);
            this.wasPlaying = SavedState.isWasPlaying(savedState);
            this.savedPosition = SavedState.getSavedPosition(savedState);
            playCount = SavedState.getPlayCount(savedState);
            this.adShown = SavedState.isAdShown(savedState);
            this.pendingSharePath = SavedState.getPath(savedState);
            controlsOpen = SavedState.isControlsOpen(savedState);
            moreOpened = SavedState.isMoreOpened(savedState);
            this.feedbackDismissed = SavedState.isFeedbackDismissed(savedState);
            this.errorShown = SavedState.isErrorShown(savedState);
        } else {
            // A fresh launch plays on its own unless a copy task is still running, so playback
            // does not start under the copy progress.
            this.wasPlaying = activeLoader == null;
            this.savedPosition = 0;
            ++playCount;
            this.adShown = false;
        }

        this.playMiddleButton = (TextFitButton)this.findViewById(R.id.player_play_middle);
        if(this.playMiddleButton != null) {
            this.playMiddleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.start();
                }
            });
        }

        this.youtubeMiddleButton = (TextFitButton)this.findViewById(R.id.player_share_youtube_middle);
        if(this.youtubeMiddleButton != null) {
            this.youtubeMiddleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.shareToYoutube();
                }
            });
        }

        this.setupFeedbackView();
        // Created before updateAppButtons, which skips its work while the controller is null; the
        // controller is bound to this player only when the player first becomes ready.
        this.controller = new PlayerControllerView(this);
        this.updateAppButtons();
        // A touch anywhere in the video area toggles the controller between shown and hidden.
        this.videoContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(VideoPlayer.this.controller != null) {
                    if(VideoPlayer.this.controller.isShowing()) {
                        VideoPlayer.this.controller.hide();
                    } else {
                        VideoPlayer.this.controller.show();
                    }
                }

                // Returning false leaves the touch unconsumed, so views beneath still receive it.
                return false;
            }
        });
        this.bindGoProButton(R.id.go_pro);
        // Restored controller and "more" state are applied inside the player listener once the
        // first STATE_READY arrives, not here.
        this.initPlayerWithState(controlsOpen, moreOpened);
        // Passing false means "not playing": the middle play button becomes visible and the
        // YouTube button stays gone.
        this.setPlayButtonsVisible(false);
        this.internalContainer = (ViewGroup)this.findViewById(R.id.player_internal_container);
        this.internalPermissionButton = (TextFitButton)this.findViewById(R.id.player_internal_permission);
        if(this.internalPermissionButton != null) {
            this.internalPermissionButton.setMaxLines(3);
            this.internalPermissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // For an internal video without storage permission, the permission is
                    // requested when the rationale check is true and the app settings screen opens
                    // when it is false; with permission granted, the copy task is started.
                    if(VideoPlayer.this.internalVideo && !VideoPlayer.this.hasStoragePermission()) {
                        if(ActivityCompat.shouldShowRequestPermissionRationale(VideoPlayer.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            VideoPlayer.this.requestStoragePermission(null, null);
                        } else {
                            VideoPlayer.this.openAppSettings();
                        }
                    } else if(VideoPlayer.this.internalVideo && VideoPlayer.this.hasStoragePermission()) {
                        VideoPlayer.this.requestUnlockCheck();
                    }

                }
            });
        }

        // Shows the internal-video panel only while internalVideo is true; the copy callback hides
        // it again by clearing that flag.
        this.updateInternalContainer();
        this.keyLoader = new TaskManager(this, new TaskCallback() {
            @Override
            public void onProgress(String message, Integer progress) {
            }

            @Override
            public void onResult(CopyResult taskResult) {
                // A successful copy switches this screen to the copied file's Uri and clears
                // internalVideo, which hides the internal panel and shows the app buttons again;
                // the player keeps the source it was prepared with.
                if(taskResult != null && taskResult.isSuccess()) {
                    VideoCopyTask.CopyResult copyResult = (VideoCopyTask.CopyResult)taskResult.getResult();
                    VideoPlayer.this.videoUri = copyResult.uri;
                    VideoPlayer.this.internalVideo = false;
                    VideoPlayer.this.updateInternalContainer();
                    VideoPlayer.this.updateAppButtons();
                } else {
                    Toast.makeText(VideoPlayer.this, R.string.unknown_error_try_again_contact, Toast.LENGTH_LONG).show();
                }

                // Cleared in both branches so requestUnlockCheck can start a new copy after a
                // failure.
                VideoPlayer.activeLoader = null;
            }

            @Override
            public void onCancel() {
            }
        });
        // Re-attaches a copy task started by an earlier instance of this screen, so its result
        // reaches this instance's callback.
        this.keyLoader.attach(activeLoader);
        String bannerId = this.getVideoApp().getFacebookBannerId();
        // The banner is built only for non-internal videos, with a non-empty placement id, an
        // adult user and Audience Network enabled; otherwise the container is left as the layout
        // sets it.
        if(this.adContainer != null && !this.internalVideo && !TextUtils.isEmpty(bannerId) && CommonDialogActivity.isAdult(this) && this.getVideoApp().isAudienceNetworkEnabled()) {
            AdView.AdViewLoadConfig loadConfig = (this.bannerAd = new AdView(this, bannerId, AdSize.BANNER_HEIGHT_50)).buildLoadAdConfig().withAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    // The container takes space only once a banner has loaded.
                    VideoPlayer.this.adContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    VideoPlayer.this.adContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            }).build();
            // Index 0 puts the banner before any other children of the ad container.
            this.adContainer.addView(this.bannerAd, 0);
            this.bannerAd.loadAd(loadConfig);
        }

    }

    @Override
    public boolean showProDialogIfNeeded() {
        // No pro dialog while a copy task runs or while the interstitial countdown is showing.
        if(activeLoader != null) {
            return false;
        }
        if(this.interstitialDialog != null && this.interstitialDialog.isShowing()) {
            return false;
        }
        boolean shown = super.showProDialogIfNeeded();
        // When the pro dialog appears, wasPlaying is cleared and playback paused, so playback does
        // not carry on behind the dialog.
        if(shown) {
            this.wasPlaying = false;
            this.pause();
        }
        return shown;
    }

    /**
     * Gives the video area the screen height minus the feedback panel; e.g. a 2000 px screen with
     * a 500 px panel leaves 1500 px for the video.
     */
    protected void resizeContentArea(int feedbackHeight) {
        ViewGroup.LayoutParams contentParams = this.videoContent.getLayoutParams();
        contentParams.height = this.getResources().getDisplayMetrics().heightPixels - feedbackHeight;
        this.videoContent.setLayoutParams(contentParams);

        View middleContainer = this.findViewById(R.id.player_middle_container);
        if(middleContainer != null) {
            LinearLayout.LayoutParams middleParams = (LinearLayout.LayoutParams)middleContainer.getLayoutParams();
            // Scales the middle container's weight up by the same ratio the content shrank: with
            // 2000 px and a 500 px panel, 120 * 2000 / 1500 = 160; with no panel it stays 120.
            middleParams.weight = 120.0F * (float)this.getResources().getDisplayMetrics().heightPixels / (float)(this.getResources().getDisplayMetrics().heightPixels - feedbackHeight);
            middleContainer.setLayoutParams(middleParams);
        }

    }

    /**
     * Scales the player view to fit inside its parent while keeping the video's aspect ratio; e.g.
     * a 1920x1080 video in a 1080x1920 parent gives scale min(0.5625, 1.78) = 0.5625 and a
     * 1080x607 view.
     */
    protected boolean fitVideoToParent(int videoWidth, int videoHeight) {
        int parentWidth = ((View)this.playerView.getParent()).getWidth();
        int parentHeight = ((View)this.playerView.getParent()).getHeight();
        // Returns false and leaves the layout alone when any size is zero or less, such as before
        // the parent has been laid out.
        if(videoWidth > 0 && videoHeight > 0 && parentWidth > 0 && parentHeight > 0) {
            float scale = Math.min((float)parentWidth / (float)videoWidth, (float)parentHeight / (float)videoHeight);
            ViewGroup.LayoutParams params = this.playerView.getLayoutParams();
            params.width = (int)((float)videoWidth * scale);
            params.height = (int)((float)videoHeight * scale);
            this.playerView.setLayoutParams(params);
            return true;
        } else {
            return false;
        }
    }

    protected void verifyVideoExists() {
        // The check can be turned off by config; it is on when the key is absent.
        if(!ConfigUtil.getBoolean(this, VideoLibraryApp.PLAYER_VERIFY_VIDEO_EXISTS_KEY, Boolean.valueOf(true))) {
            return;
        }
        try {
            // Opening a stream proves the Uri is readable; a null stream is accepted, and a close
            // failure is ignored since the stream has already served its purpose.
            InputStream stream = this.getContentResolver().openInputStream(this.videoUri);
            if(stream == null) {
                return;
            }

            try {
                stream.close();
            } catch (Throwable closeError) {
                ;
            }
        } catch (Throwable openError) {
            Logger.debug("VideoPlayer", "Failed to open video, finishing activity", openError);
            this.getVideoApp().logAnalyticsEvent("player_video_verification_failed");
            // Any failure to open, including a security error on the Uri, is logged to analytics
            // and ends the screen.
            this.finish();
        }
    }

    protected void initPlayer() {
        this.initPlayerWithState(false, false);
    }

    /**
     * Creates a new ExoPlayer bound to R.id.video and prepares it with the current videoUri;
     * showControls and moreOpened are applied once the first STATE_READY arrives.
     */
    protected void initPlayerWithState(final boolean showControls, final boolean moreOpened) {
        this.playerView = (PlayerView)this.findViewById(R.id.video);
        // Decoder fallback lets ExoPlayer try another decoder when the preferred one fails to
        // initialise.
        DefaultRenderersFactory renderersFactory = (new DefaultRenderersFactory(this)).setEnableDecoderFallback(true);
        this.player = (new SimpleExoPlayer.Builder(this, renderersFactory)).build();
        // The listener's two flags are per player instance, so a newly built player runs its
        // first-ready and end handling afresh.
        this.player.addListener(new Player.Listener() {
            boolean readyHandled = false;
            boolean pauseHandled = false;

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The first time STATE_READY arrives, the controller is bound and the preload poll
                // starts. readyHandled keeps this to once per player instance.
                if (playbackState == Player.STATE_READY && !this.readyHandled) {
                    VideoPlayer.this.controller.setMediaPlayer(VideoPlayer.this);
                    VideoPlayer.this.controller.setAnchorView(VideoPlayer.this.controllerContainer);
                    VideoPlayer.this.setGoProButton(VideoPlayer.this.controller.getGoProButton());
                    if (moreOpened) {
                        VideoPlayer.this.controller.setMoreOpened(true);
                    }

                    if (showControls) {
                        VideoPlayer.this.controller.show();
                    }

                    // Polls the position and preloads AdMob ads during the last seconds of the video
                    VideoPlayer.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (VideoPlayer.this.isFinishing() || VideoPlayer.this.isDestroyed()) {
                                return;
                            }
                            // Polls every second until fewer than 8 s remain; e.g. with a 30000 ms
                            // duration, position 21000 gives 29000 < 30000 and repeats, while
                            // 22000 gives 30000, which is not less, and so preloads.
                            if (VideoPlayer.this.getCurrentPosition() + 8000 < VideoPlayer.this.getDuration()) {
                                VideoPlayer.this.handler.postDelayed(this, 1000L);
                            } else {
                                // Calls loadAd on each AdMobInterstitialAd in the list, skipping
                                // other types, then returns without reposting, so the preload
                                // happens once per first-ready.
                                Iterator<BaseAd> iterator = VideoPlayer.this.ads.iterator();

                                while (true) {
                                    BaseAd ad;
                                    do {
                                        if (!iterator.hasNext()) {
                                            return;
                                        }

                                        ad = iterator.next();
                                    } while (!(ad instanceof AdMobInterstitialAd));

                                    ad.loadAd();
                                }
                            }

                        }
                    });
                    this.readyHandled = true;
                }

                // Every return to STATE_READY re-arms the end handling, so a replay that ends again
                // runs onPlaybackEnded again.
                if (playbackState == Player.STATE_READY) {
                    pauseHandled = false;
                }

                // STATE_ENDED is the one this class treats as the end. pauseHandled keeps repeated
                // reports of it from running onPlaybackEnded twice.
                if (playbackState == Player.STATE_ENDED && !this.pauseHandled) {
                    pauseHandled = true;
                    VideoPlayer.this.pause();
                    VideoPlayer.this.ended = true;
                    VideoPlayer.this.controller.show(0);
                    VideoPlayer.this.onPlaybackEnded();
                }

            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Only the first playback error shows the toast; errorShown is saved, so a
                // recreated screen does not show it again.
                if (!VideoPlayer.this.errorShown) {
                    VideoPlayer.this.errorShown = true;
                    // Analytics and custom exception reports are sent only for videos not opened
                    // from the gallery.
                    if (!VideoPlayer.this.fromGallery) {
                        VideoPlayer.this.getVideoApp().logAnalyticsEvent("player_error");
                        if (VideoPlayer.this.getVideoApp().isCustomDataLoggingEnabled()) {
                            CustomDataLogger logger = new CustomDataLogger("player");
                            logger.reportException(error);
                        }
                    }

                    Toast.makeText(VideoPlayer.this, R.string.movie_opening_error, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                VideoPlayer.this.fitVideoToParent(videoSize.width, videoSize.height);
            }
        });
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                this, "-");
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(this.videoUri));
        this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
        // NEXT_SYNC makes seeks land on the next sync frame at or after the requested position,
        // which trades exact position for faster seeking.
        this.player.setSeekParameters(SeekParameters.NEXT_SYNC);
        this.player.prepare(videoSource);
        this.playerView.setPlayer(this.player);
    }

    /**
     * Ads on exit need remote config enabled and the exit key set; the key defaults to false.
     */
    protected boolean shouldShowAdOnExit() {
        if(!this.getVideoApp().isRemoteConfigEnabled()) {
            return false;
        } else {
            return ConfigUtil.getBoolean(this, VideoLibraryApp.PLAYER_AD_ON_EXIT_KEY, Boolean.valueOf(false));
        }
    }

    /**
     * No interstitial after one has been shown, after a playback error, or for a full-version
     * user.
     */
    protected boolean canShowInterstitial() {
        return !this.adShown && !this.errorShown && !UsageManager.isFullVersion(this);
    }

    /**
     * Overridable gate for the controller's two app buttons; updateAppButtons also hides them for
     * internal videos.
     */
    protected boolean allowControlsVisibility() {
        return true;
    }

    /**
     * The panel needs remote config enabled, not dismissed on this screen, and the config key set,
     * which defaults to false; setupFeedbackView adds further conditions.
     */
    protected boolean shouldShowFeedback() {
        return !this.getVideoApp().isRemoteConfigEnabled()?false:(this.feedbackDismissed?false:ConfigUtil.getBoolean(this, VideoLibraryApp.PLAYER_FEEDBACK_ENABLED_KEY, Boolean.valueOf(false)));
    }

    /**
     * Pauses first so the confirmation dialog does not sit over a running video; the deletion
     * itself runs in deleteVideo2 on confirmation.
     */
    @Override
    public void deleteVideo() {
        this.pause();
        this.showDialog(DELETE_DIALOG);
    }

    protected boolean isRateActionEnabled() {
        return true;
    }

    @Override
    public void shareVideo() {
        this.shareVideo("video/*");
    }

    /**
     * True as soon as any ad in the list reports it can show; an empty list gives false.
     */
    protected boolean hasLoadedAd() {
        Iterator<BaseAd> iterator = this.ads.iterator();

        BaseAd ad;
        do {
            if(!iterator.hasNext()) {
                return false;
            }

            ad = iterator.next();
        } while(!ad.canShow());

        return true;
    }

    @Override
    public void openYoutube() {
        // The builder opens the store page and returns null when no YouTube intent can be built,
        // and scanAndShare then starts nothing.
        this.scanAndShare("video/*", new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = ShareIntents.createYouTubeIntent(VideoPlayer.this.getApplicationContext(), uri, VideoPlayer.this.getShareText(), null);
                if(intent == null) {
                    VideoPlayer.this.openMarketPage(YOUTUBE_PACKAGE);
                }

                return intent;
            }

            @Override
            public Object apply(Object o) {
                return buildIntent((Uri)o);
            }
        });
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
     */
    protected boolean isYoutubeInstalled() {
        try {
            this.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void openInstagram() {
        this.scanAndShare("video/*", new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = ShareIntents.createInstagramIntentWithType(VideoPlayer.this.getApplicationContext(), uri, null, VideoPlayer.this.getShareText(), "video/*");
                if (intent == null) {
                    VideoPlayer.this.openMarketPage(ShareIntents.packageInstagram);
                }
                return intent;
            }

            @Override
            public Object apply(Object uri) {
                return buildIntent((Uri)uri);
            }
        });
    }

    protected boolean isAdsDisabledByDefault() {
        return false;
    }

    /**
     * Builds the ads to offer at playback end or on exit: each network is put in a map under a
     * short key ("fb", "admob", "unity", "vungle"), then reordered by config; each ad disables
     * itself for full-version users.
     */
    protected List<BaseAd> buildAdList() {
        ArrayList adList = new ArrayList();
        if(ConfigUtil.getBoolean(this, VideoLibraryApp.VIDEO_PLAYER_ADS_ENABLED_KEY, Boolean.valueOf(true))) {
            LinkedHashMap map = new LinkedHashMap();
            // The Audience Network ad needs an adult user and the network enabled, and uses the
            // gallery or player placement id depending on fromGallery.
            if(CommonDialogActivity.isAdult(this) && this.getVideoApp().isAudienceNetworkEnabled()) {
                String facebookId = this.fromGallery?this.getVideoApp().getFacebookGalleryInterstitialId():this.getVideoApp().getFacebookPlayerInterstitialId();
                map.put("fb", new FacebookInterstitialAd(this, facebookId) {
                    @Override
                    protected boolean isEnabled() {
                        return !UsageManager.isFullVersion(VideoPlayer.this);
                    }
                });
            }

            // From the player, the AdMob player interstitial id is used; from the gallery, the
            // delayed id is used with interstitial=false when delayed ads are on and that id is
            // non-empty, otherwise the gallery interstitial id with interstitial=true.
            boolean interstitial = true;
            String id = this.getVideoApp().getAdMobPlayerInterstitialId();
            if(this.fromGallery) {
                if(this.isDelayedAdsEnabled()) {
                    id = this.getVideoApp().getAdMobGalleryDelayedId();
                } else {
                    id = null;
                }

                if(TextUtils.isEmpty(id)) {
                    id = this.getVideoApp().getAdMobGalleryInterstitialId();
                } else {
                    interstitial = false;
                }
            }

            // An empty AdMob id leaves AdMob out of the list entirely.
            if(!TextUtils.isEmpty(id)) {
                map.put("admob", new AdMobInterstitialAd(this, id, null, interstitial) {
                    @Override
                    protected boolean isEnabled() {
                        return !UsageManager.isFullVersion(VideoPlayer.this);
                    }
                });
            }

            // The Unity ad is added whenever an ads app id is configured, with the gallery or
            // player placement id.
            if(!TextUtils.isEmpty(this.getVideoApp().getAdsAppId())) {
                id = this.fromGallery?this.getVideoApp().getUnityGalleryPlacementId():this.getVideoApp().getUnityPlayerPlacementId();
                map.put("unity", new UnityAdsAd(this, id) {
                    @Override
                    protected boolean isEnabled() {
                        return !UsageManager.isFullVersion(VideoPlayer.this);
                    }
                });
            }

            // The Vungle ad needs both a tracking id and a non-empty placement id.
            if(!TextUtils.isEmpty(this.getVideoApp().getTrackingId())) {
                id = this.getVideoApp().getVunglePlacementId();
                if(!TextUtils.isEmpty(id)) {
                    map.put("vungle", new VungleRewardedAd(this, id) {
                        @Override
                        protected boolean isEnabled() {
                            return !UsageManager.isFullVersion(VideoPlayer.this);
                        }
                    });
                }
            }

            // Ads named in the config come first, in the configured order
            if(this.getVideoApp().isRemoteConfigEnabled()) {
                // E.g. an order of "unity, admob" with all four present gives unity, admob, then
                // fb and vungle in insertion order; unknown names are skipped, and a repeated name
                // finds nothing the second time because remove already took it.
                String adOrder = ConfigUtil.getString(this, VideoLibraryApp.VIDEO_PLAYER_ADS_KEY, null);
                String[] adNames = TextUtils.isEmpty(adOrder)?new String[0]:adOrder.split(",");
                int count = adNames.length;

                for(int index = 0; index < count; ++index) {
                    String name = adNames[index];
                    BaseAd ad = (BaseAd)map.remove(name.trim());
                    if(ad != null) {
                        adList.add(ad);
                    }
                }
            }

            // Ads not named in the config keep their insertion order after the configured ones;
            // with remote config off, the order is fb, admob, unity, vungle, each only if added.
            adList.addAll(map.values());
        }

        return adList;
    }

    @Override
    protected void markPromoShown() {
        // The ad list is rebuilt here, before the superclass marks the promo shown.
        this.ads = this.buildAdList();
        super.markPromoShown();
    }

    /**
     * Reads the orientation declared for FrameChooser; -1 when the activity cannot be found.
     */
    protected int readFrameChooserOrientation() {
        try {
            ActivityInfo info = this.getPackageManager().getActivityInfo(new ComponentName(this, FrameChooser.class), PackageManager.GET_META_DATA);
            return info.screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    protected String getShareText() {
        return this.getString(R.string.share_text);
    }

    protected String getShareTitle() {
        return "";
    }

    /**
     * Opens the store page for the package; when no activity handles market links, nothing
     * happens.
     */
    protected void openMarketPage(String packageName) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ;
        }

    }

    /**
     * Dismiss failures are swallowed, since this also runs from onDestroy and from the fallback
     * after an ad, when the dialog may already be gone.
     */
    protected void dismissInterstitial() {
        try {
            if(this.interstitialDialog != null) {
                this.interstitialDialog.dismiss();
            }
        } catch (Throwable e) {
            ;
        }

    }

    protected void setupFeedbackView() {
        this.feedbackContent = (ViewGroup)this.findViewById(R.id.player_feedback_content);
        if(this.feedbackContent == null) {
            return;
        }
        final int visible;
        // Besides shouldShowFeedback, the panel stays hidden once any feedback action was clicked
        // before and for internal videos.
        if(this.shouldShowFeedback() && !UsageManager.isPlayerFeedbackClicked(this) && !this.internalVideo) {
            visible = 1;
        } else {
            visible = 0;
        }

        this.feedbackContent.setVisibility(visible != 0?View.VISIBLE:View.GONE);
        // Panel height is the smaller of half the screen height and 71% of its width; e.g.
        // 2000x1080 gives min(1000, 766.8), truncated to 766 px.
        int feedbackHeight = visible != 0? (int) Math.min((float)this.getResources().getDisplayMetrics().heightPixels * 0.5F, (float)this.getResources().getDisplayMetrics().widthPixels * 0.71F):0;
        this.resizeContentArea(feedbackHeight);
        if(visible != 0) {
            this.feedbackText = (TextView)this.findViewById(R.id.player_feedback_text);
            this.feedbackBadView = (ViewGroup)this.findViewById(R.id.player_feedback_bad);
            this.feedbackNeutralView = (ViewGroup)this.findViewById(R.id.player_feedback_neutral);
            this.feedbackGoodView = (ViewGroup)this.findViewById(R.id.player_feedback_good);
            this.feedbackBadText = (TextFitTextView)this.findViewById(R.id.player_feedback_bad_text);
            this.feedbackNeutralText = (TextFitTextView)this.findViewById(R.id.player_feedback_neutral_text);
            this.feedbackGoodText = (TextFitTextView)this.findViewById(R.id.player_feedback_good_text);
            this.feedbackActionInfo = (TextView)this.findViewById(R.id.player_feedback_action_text);
            this.feedbackActionButton = (Button)this.findViewById(R.id.player_feedback_action);
            this.feedbackCloseButton = (ImageView)this.findViewById(R.id.player_feedback_close);
            (new TabLabelStyler()).styleGroup(this.feedbackBadText, this.feedbackNeutralText, this.feedbackGoodText);
            this.feedbackGoodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.setFeedbackState(FeedbackRating.GOOD);
                }
            });
            this.feedbackNeutralView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.setFeedbackState(FeedbackRating.NEUTRAL);
                }
            });
            this.feedbackBadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.setFeedbackState(FeedbackRating.BAD);
                }
            });
            // Closing hides the panel, returns its space to the video, and sets feedbackDismissed
            // so it stays closed after recreation.
            this.feedbackCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.feedbackDismissed = true;
                    VideoPlayer.this.feedbackContent.setVisibility(View.GONE);
                    VideoPlayer.this.resizeContentArea(0);
                }
            });
        }
    }

    @Override
    protected void initViews() {
    }

    /**
     * Called each time a face is tapped; it relabels and rewires the single action button, so a
     * later tap replaces the earlier choice.
     */
    protected void setFeedbackState(final FeedbackRating rating) {
        View.OnClickListener emailListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{VideoPlayer.this.getVideoApp().getSupportEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "[" + VideoPlayer.this.getString(VideoPlayer.this.getApplicationInfo().labelRes) + "] " + VideoPlayer.this.getString(R.string.feedback_title));
                intent.putExtra(Intent.EXTRA_TEXT, VideoPlayer.this.getString(R.string.feedback_rate_hint));

                try {
                    VideoPlayer.this.startActivity(Intent.createChooser(intent, "Send e-mail..."));
                } catch (ActivityNotFoundException e) {
                    ;
                }

                // The clicked flag is set even when no mail app was found, so the panel is not
                // offered on later screens either way.
                UsageManager.setPlayerFeedbackClicked(VideoPlayer.this.getApplicationContext(), true);
                VideoPlayer.this.getVideoApp().logAnalyticsEvent("feedback_rate_" + rating.name());
            }
        };
        // GOOD sends the user to the store page; NEUTRAL and BAD share the email listener and
        // differ only in their texts.
        if(rating == FeedbackRating.GOOD) {
            this.feedbackActionInfo.setText(R.string.player_feedback_good_action_info);
            this.feedbackActionButton.setText(R.string.player_feedback_good_action);
            this.feedbackActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.openMarketPage((Integer) null);
                    UsageManager.setPlayerFeedbackClicked(VideoPlayer.this.getApplicationContext(), true);
                    VideoPlayer.this.getVideoApp().logAnalyticsEvent("feedback_rate_" + rating.name());
                }
            });
        } else if(rating == FeedbackRating.BAD) {
            this.feedbackActionInfo.setText(R.string.player_feedback_bad_action_info);
            this.feedbackActionButton.setText(R.string.player_feedback_bad_action);
            this.feedbackActionButton.setOnClickListener(emailListener);
        } else {
            this.feedbackActionInfo.setText(R.string.player_feedback_neutral_action_info);
            this.feedbackActionButton.setText(R.string.player_feedback_neutral_action);
            this.feedbackActionButton.setOnClickListener(emailListener);
        }

        // Selecting a face logs "feedback_<RATING>"; clicking the action logs
        // "feedback_rate_<RATING>".
        this.getVideoApp().logAnalyticsEvent("feedback_" + rating.name());
        // When the rate action is disabled, every rating ends with the store-page button,
        // overriding the email choice just made.
        if(!this.isRateActionEnabled()) {
            this.feedbackActionButton.setText(R.string.player_feedback_good_action);
            this.feedbackActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoPlayer.this.openMarketPage((Integer) null);
                    UsageManager.setPlayerFeedbackClicked(VideoPlayer.this.getApplicationContext(), true);
                    VideoPlayer.this.getVideoApp().logAnalyticsEvent("feedback_rate_" + rating.name());
                }
            });
        }

        // The prompt text is hidden once a choice is made and the selection state moves to the
        // tapped face.
        this.feedbackText.setVisibility(View.GONE);
        this.feedbackGoodView.setSelected(rating == FeedbackRating.GOOD);
        this.feedbackBadView.setSelected(rating == FeedbackRating.BAD);
        this.feedbackNeutralView.setSelected(rating == FeedbackRating.NEUTRAL);
        if(this.autoRotateChecker.isAvailable()) {
            this.autoRotateChecker.show(this);
        }

    }

    /**
     * Keeps the player prepared and only clears play-when-ready; passing false shows the middle
     * play button.
     */
    @Override
    public void pause() {
        if(this.player != null) {
            this.player.setPlayWhenReady(false);
        }

        this.setPlayButtonsVisible(false);
    }

    @Override
    public int getDuration() {
        // Narrows ExoPlayer's long milliseconds to int for the controller.
        return (int)this.player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        // While ended, the full duration is reported so the controller's progress stays at the
        // end.
        return this.ended?this.getDuration():(int) this.player.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        // Any seek clears `ended`, so position and play state come from the player again.
        this.ended = false;
        this.player.seekTo((long)position);
    }

    @Override
    public boolean isPlaying() {
        // Reports play-when-ready, not whether frames are rendering, and false once ended.
        return this.ended?false:this.player.getPlayWhenReady();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0: no buffer progress is reported to the controller.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void start() {
        this.ended = false;
        // STATE_ENDED is the end state handled in the listener. In that state, position 0 is passed to
        // the same call seekTo uses before play is requested again.
        if(this.player.getPlaybackState() == Player.STATE_ENDED) {
            this.player.seekTo(0L);
        }

        this.player.setPlayWhenReady(true);
        this.controller.show();
        this.setPlayButtonsVisible(true);
    }

    /**
     * Only the play button's visibility depends on the state; the YouTube middle button is set to
     * gone in both cases.
     */
    protected void setPlayButtonsVisible(boolean playing) {
        if(this.playMiddleButton != null && this.youtubeMiddleButton != null) {
            if(playing) {
                this.playMiddleButton.setVisibility(View.GONE);
                this.youtubeMiddleButton.setVisibility(View.GONE);
            } else {
                this.playMiddleButton.setVisibility(View.VISIBLE);
                this.youtubeMiddleButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Stops playback before deleting so the file is not held open by the player.
     */
    protected void deleteVideo2() {
        if(this.player != null) {
            this.player.stop();
        }

        boolean fileDeleted = false;

        try {
            // A file path is tried first; the media scan after a delete lets the media store drop
            // its entry for that file.
            String path = FileUtils.getPathFromUri(this, this.videoUri);
            if(!TextUtils.isEmpty(path)) {
                fileDeleted = (new File(path)).delete();
                if(fileDeleted) {
                    MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/*"}, null);
                }
            }
        } catch (Exception e) {
            ;
        }

        boolean deleted;
        try {
            // Falls back to deleting through the content resolver, which counts only when exactly
            // one row is removed.
            deleted = fileDeleted || this.getContentResolver().delete(this.videoUri, null, null) == 1;
        } catch (RuntimeException e) {
            // A runtime failure from the resolver, such as a denied access, ends the screen with
            // an explanatory toast.
            this.finish();
            Toast.makeText(this.getApplicationContext(), R.string.player_delete_no_access, Toast.LENGTH_LONG).show();
            return;
        }

        if(deleted) {
            this.getDebugLog().log("VideoPlayer videoDeleted, uri=" + this.videoUri);
            this.controller.hide();
            File thumbFile = null;
            // The thumbnail is removed only after the video itself was deleted; when neither
            // delete succeeded and nothing threw, the screen stays open.
            if(!TextUtils.isEmpty(this.thumbPath)) {
                thumbFile = new File(this.thumbPath);
            }

            if(thumbFile != null) {
                thumbFile.delete();
            }

            this.finish();
        }

    }

    /**
     * Starts a copy only for an internal video with a readable file path, and never while another
     * copy task exists.
     */
    protected void requestUnlockCheck() {
        if(activeLoader == null) {
            if(this.internalVideo) {
                String path = FileUtils.getPathFromUri(this, this.videoUri);
                if(!TextUtils.isEmpty(path)) {
                    activeLoader = new VideoCopyTask(this, this.getString(R.string.loading_info), path);
                    this.keyLoader.start(activeLoader);
                }
            }

        }
    }

    protected void updateInternalContainer() {
        if(this.internalContainer != null) {
            this.internalContainer.setVisibility(this.internalVideo?View.VISIBLE:View.GONE);
        }

    }

    protected void updateAppButtons() {
        if(this.controller != null) {
            // INVISIBLE keeps the app buttons' space while they are hidden for internal videos.
            this.controller.setApp0Visibility(!this.internalVideo && this.allowControlsVisibility()?View.VISIBLE:View.INVISIBLE);
            this.controller.setApp1Visibility(!this.internalVideo && this.allowControlsVisibility()?View.VISIBLE:View.INVISIBLE);
        }

    }

    /**
     * Runs on the UI thread because ad callbacks may arrive elsewhere; it can be called twice for
     * one ad, from onAdClosed and from the 2 s fallback.
     */
    protected void onInterstitialDone() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Normally it resets the controller to stay shown and the play button visible,
                // then closes the countdown dialog; null-pointer failures from views already torn
                // down are ignored.
                if(VideoPlayer.this.isFinishing() || !VideoPlayer.this.shouldShowAdOnExit()) {
                    if(VideoPlayer.this.isFinishing() || VideoPlayer.this.controller == null) {
                        return;
                    }

                    try {
                        VideoPlayer.this.controller.hide();
                        VideoPlayer.this.controller.show(0);
                        VideoPlayer.this.setPlayButtonsVisible(false);
                        VideoPlayer.this.dismissInterstitial();
                    } catch (NullPointerException e) {
                        ;
                    }
                } else {
                    // With ads on exit, the ad was shown from onBackPressed, so closing it
                    // finishes the screen.
                    VideoPlayer.this.finish();
                }

            }
        });
    }

    /**
     * Locks orientation, shows a non-cancelable countdown dialog, then tries the interstitial when
     * it runs out.
     */
    protected void showInterstitialCountdown() {
        this.lockOrientation();
        // Held in a one-element array so the posted Runnable can change it.
        final Float[] secondsLeft = new Float[]{Float.valueOf(1.5F)};
        final TextView countdownView = new TextView(this);
        countdownView.setText(String.valueOf(Math.round(secondsLeft[0].floatValue())));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setGravity(Gravity.CENTER);
        // Text size is 10% of the shorter screen side, in pixels.
        countdownView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)Math.min(this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels) * 0.1F);
        this.interstitialDialog = (new AlertDialog.Builder(this)).setTitle(this.getString(R.string.player_interstitial_wait)).setView(countdownView).setCancelable(false).show();
        final Handler countdownHandler = new Handler();
        countdownHandler.post(new Runnable() {
            @Override
            public void run() {
                if(VideoPlayer.this.isFinishing() || VideoPlayer.this.isDestroyed()) {
                    return;
                }

                // Ticks every 500 ms from 1.5 down: the labels are 2, 1, 1, 0, 0, and on the fifth
                // tick, at about 2 s, the value -0.5 is below 0 and the ad is tried.
                countdownView.setText(String.valueOf(Math.round(secondsLeft[0].floatValue())));
                if(secondsLeft[0].floatValue() < 0.0F) {
                    if(!VideoPlayer.this.showInterstitial()) {
                        VideoPlayer.this.onInterstitialDone();
                    } else {
                        // A shown ad gets a 2 s fallback call to onInterstitialDone as well as the
                        // one from onAdClosed, so that method can run twice and must tolerate
                        // it.
                        countdownHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                VideoPlayer.this.onInterstitialDone();
                            }
                        }, 2000L);
                    }

                    // Puts back the orientation read in lockOrientation, which is FrameChooser's
                    // declared orientation and not necessarily the one in use before the
                    // countdown.
                    VideoPlayer.this.restoreOrientation();
                } else {
                    countdownHandler.postDelayed(this, 500L);
                }

                // Decrements after the check, including on the final tick, which has no further
                // effect since nothing is reposted.
                secondsLeft[0] = secondsLeft[0] - 0.5F;
            }
        });
    }

    /**
     * Called once per end by the player listener, after it has already paused and shown the
     * controller.
     */
    protected void onPlaybackEnded() {
        this.controller.show(0);
        this.setPlayButtonsVisible(false);
        // The countdown starts only when no countdown dialog is showing, an interstitial is
        // allowed, an ad is ready, and ads are not reserved for exit.
        if((this.interstitialDialog == null || !this.interstitialDialog.isShowing()) && this.canShowInterstitial() && this.hasLoadedAd() && !this.shouldShowAdOnExit()) {
            this.showInterstitialCountdown();
        }

    }

    /**
     * Offers the ad list to AdHelper through an event logger tagged by source; adShown takes the
     * result, so a true result blocks any further interstitial.
     */
    protected boolean showInterstitial() {
        if(this.canShowInterstitial()) {
            this.adShown = AdHelper.anyAdAccepts(new AdEventLogger(this.getApplicationContext(), this.fromGallery?"playerGallery":"playerSave") {
                @Override
                public void onAdClosed(AdDisplay ad) {
                    super.onAdClosed(ad);
                    VideoPlayer.this.onInterstitialDone();
                }
            }, this.ads.toArray(new BaseAd[0]));
            return this.adShown;
        } else {
            return false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        if(id == INTERNAL_VIDEO_DIALOG) {
            return (new AlertDialog.Builder(this)).setTitle(R.string.internal_video_dialog_title).setMessage(R.string.internal_video_dialog_message).setPositiveButton(android.R.string.ok, null).create();
        } else if(id == DELETE_DIALOG) {
            return (new AlertDialog.Builder(this)).setMessage(R.string.gallery_delete_confirmation_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VideoPlayer.this.deleteVideo2();
                }
            }).setNegativeButton(android.R.string.no, null).create();
        } else if(id == INSTALL_APP_DIALOG) {
            return (new AlertDialog.Builder(this)).setMessage(R.string.player_install_app).setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null).create();
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    /**
     * Always returns true; the current orientation is held by SCREEN_ORIENTATION_LOCKED until
     * restoreOrientation.
     */
    protected boolean lockOrientation() {
        this.originalOrientation = this.readFrameChooserOrientation();
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the screen is in now.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return true;
    }

    protected void restoreOrientation() {
        this.setRequestedOrientation(this.originalOrientation);
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        // The positive button's listener is replaced on every prepare, and a listener set on the
        // button replaces the dialog's own handling, so this one dismisses the dialog itself.
        if(id == INSTALL_APP_DIALOG) {
            ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses pendingSharePath, which handleVideoOption set to the chosen app's
                    // package just before showing this dialog.
                    VideoPlayerAppManager.openVideoInApp(VideoPlayer.this, VideoPlayer.this.pendingSharePath, VideoPlayer.this.videoUri, INSTALL_REQUEST);
                    dialog.dismiss();
                }
            });
        }

        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void openFacebook() {
        this.scanAndShare("video/*", new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = ShareIntents.createFacebookIntentWithType(VideoPlayer.this.getApplicationContext(), uri, null, VideoPlayer.this.getShareText(), "video/*");
                if(intent == null) {
                    VideoPlayer.this.openMarketPage(ShareIntents.packageFacebook);
                }

                return intent;
            }

            @Override
            public Object apply(Object o) {
                return buildIntent((Uri) o);
            }
        });
    }

    @Override
    public void openTikTok() {
        this.scanAndShare("video/*", new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = ShareIntents.createTikTokIntent(VideoPlayer.this.getApplicationContext(), uri);
                if(intent == null) {
                    VideoPlayer.this.openMarketPage(ShareIntents.packageMusically);
                }

                return intent;
            }

            @Override
            public Object apply(Object o) {
                return buildIntent((Uri) o);
            }
        });
    }

    /**
     * With a file path, the file is scanned first and the builder gets the scanned content Uri, or
     * a FileProvider Uri under "<package>.shareprovider" when the scan gives none; without a path
     * the original Uri is used directly.
     */
    protected void scanAndShare(String mimeType, final Function intentBuilder) {
        final String path = FileUtils.getPathFromUri(this, this.videoUri);
        if(!TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String scannedPath, Uri scannedUri) {
                    if(scannedUri == null) {
                        scannedUri = FileProvider.getUriForFile(VideoPlayer.this, VideoPlayer.this.getPackageName() + ".shareprovider", new File(scannedPath));
                    }

                    Intent intent = (Intent)intentBuilder.apply(scannedUri);
                    // A null intent means the builder found no target app and has already opened
                    // its store page, so nothing is started.
                    if(intent != null) {
                        VideoPlayer.this.startActivityForResult(intent, SHARE_REQUEST);
                    }

                }
            });
        } else {
            Intent intent = (Intent)intentBuilder.apply(this.videoUri);
            if(intent != null) {
                this.startActivityForResult(intent, SHARE_REQUEST);
            }
        }

    }

    /**
     * Sends the video straight to the YouTube package, scanning only internal videos with a file
     * path; unlike scanAndShare, a missing scanned Uri falls back to a file Uri.
     */
    protected void shareToYoutube() {
        final Function intentBuilder = new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("video/*");
                intent.setPackage(YOUTUBE_PACKAGE);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TITLE, VideoPlayer.this.getShareTitle());
                // The subject is the share title and the share text joined by two spaces.
                intent.putExtra(Intent.EXTRA_SUBJECT, VideoPlayer.this.getShareTitle() + "  " + VideoPlayer.this.getString(R.string.share_text));
                intent.putExtra(Intent.EXTRA_TEXT, VideoPlayer.this.getShareTitle());
                return intent;
            }

            @Override
            public Object apply(Object o) {
                return buildIntent((Uri) o);
            }
        };
        String path = FileUtils.getPathFromUri(this, this.videoUri);
        if(this.internalVideo && !TextUtils.isEmpty(path)) {
            MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"video/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String scannedPath, Uri scannedUri) {
                    if(scannedUri == null) {
                        scannedUri = Uri.fromFile(new File(scannedPath));
                    }

                    Intent intent = (Intent)intentBuilder.apply(scannedUri);
                    // The intent is started only when some activity resolves it, so nothing
                    // happens when YouTube is absent.
                    if(ShareIntents.isIntentResolvable(VideoPlayer.this, intent)) {
                        VideoPlayer.this.startActivityForResult(intent, SHARE_YOUTUBE_REQUEST);
                    }

                }
            });
        } else {
            Intent intent = (Intent)intentBuilder.apply(this.videoUri);
            if(ShareIntents.isIntentResolvable(this, intent)) {
                this.startActivityForResult(intent, SHARE_YOUTUBE_REQUEST);
            }
        }

    }

    /**
     * Wraps the send in a chooser, so the user picks the target app.
     */
    protected void shareVideo(final String mimeType) {
        this.scanAndShare(mimeType, new Function() {
            public Intent buildIntent(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, VideoPlayer.this.getShareText());
                return Intent.createChooser(intent, VideoPlayer.this.getString(R.string.share_dialog_title));
            }

            @Override
            public Object apply(Object o) {
                return buildIntent((Uri)o);
            }
        });
    }

    /**
     * Returns false for a null app; otherwise pauses playback and records the package, then opens
     * the video in it, or asks to install it when it is missing.
     */
    protected boolean handleVideoOption(PlayerControllerView.PromoApp app) {
        if(app == null) {
            return false;
        } else {
            if(this.player != null) {
                this.player.setPlayWhenReady(false);
            }

            this.pendingSharePath = app.packageName;
            if(VideoPlayerAppManager.isAppInstalled(this, this.pendingSharePath)) {
                return VideoPlayerAppManager.openVideoInApp(this, app.packageName, this.videoUri, INSTALL_REQUEST);
            } else {
                // Returns true because the install dialog counts as handling the option.
                this.showDialog(INSTALL_APP_DIALOG);
                return true;
            }
        }
    }

    @Override
    public void openPromoApp0(PlayerControllerView.PromoApp app) {
        this.handleVideoOption(app);
    }

    @Override
    public void openPromoApp1(PlayerControllerView.PromoApp app) {
        this.handleVideoOption(app);
    }

    /**
     * Sharing an internal video shows a warning after any SHARE_REQUEST result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == SHARE_REQUEST && this.internalVideo) {
            Toast.makeText(this, R.string.internal_video_share_warning, Toast.LENGTH_LONG).show();
        }

        // Any returning activity clears the video saved for the pending app and forgets that
        // package.
        if(this.pendingSharePath != null) {
            VideoPlayerAppManager.clearSavedVideo(this, this.pendingSharePath);
            this.pendingSharePath = null;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When an exit ad is shown, the back press stops here and onInterstitialDone finishes the
     * screen once the ad closes.
     */
    @Override
    public void onBackPressed() {
        if(this.shouldShowAdOnExit()) {
            if(this.showInterstitial()) {
                return;
            }
        }

        super.onBackPressed();
        // Released after super.onBackPressed, which normally finishes the screen.
        this.player.release();
    }

    @Override
    protected void onResume() {
        // Each ad reloads itself if its cooldown has passed, so ads are fresh after returning.
        Iterator<BaseAd> iterator = this.ads.iterator();

        while(iterator.hasNext()) {
            BaseAd ad = iterator.next();
            if(ad != null) {
                ad.loadIfCooldownElapsed();
            }
        }

        // While an internal video has permission, resuming starts the copy instead of resuming
        // playback.
        if(this.internalVideo && this.hasStoragePermission()) {
            this.requestUnlockCheck();
        } else if(this.player != null) {
            // Restores the position from onPause or saved state, and restarts playback only if it
            // was playing.
            this.player.seekTo(this.savedPosition);
            if(wasPlaying) {
                this.start();
            }
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Ads get their stop call while the screen is not in front.
        Iterator<BaseAd> iterator = this.ads.iterator();

        while(iterator.hasNext()) {
            BaseAd ad = iterator.next();
            if(ad != null) {
                ad.onStop();
            }
        }

        if(this.player != null) {
            if(this.player.isPlaying()) {
                this.player.setPlayWhenReady(false);
                this.wasPlaying = true;
            } else {
                this.wasPlaying = false;
            }

            // An ended video saves position 0, so resuming starts from the beginning.
            this.savedPosition = this.ended?0:(int) this.player.getCurrentPosition();
        }

        super.onPause();
    }

    /**
     * Everything that must outlive recreation goes into one SavedState under SAVE_STATE_KEY; the
     * video Uri and flags come back from the intent instead.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        SavedState savedState = new SavedState();
        SavedState.setWasPlaying(savedState, this.wasPlaying);
        SavedState.setSavedPosition(savedState, this.savedPosition);
        SavedState.setPlayCount(savedState, playCount);
        SavedState.setAdShown(savedState, this.adShown);
        SavedState.setPath(savedState, this.pendingSharePath);
        // Controller state is saved only while a controller exists; otherwise both flags keep
        // their false defaults.
        if(this.controller != null) {
            SavedState.setControlsOpen(savedState, this.controller.isShowing());
            SavedState.setMoreOpened(savedState, this.controller.isLowerContainerVisible());
        }

        SavedState.setFeedbackDismissed(savedState, this.feedbackDismissed);
        SavedState.setErrorShown(savedState, this.errorShown);
        outState.putSerializable(SAVE_STATE_KEY, savedState);
    }

    /**
     * Releases the player, unbinds the controller and clears its field, resets every ad, destroys
     * the banner, releases the copy manager and closes any countdown dialog.
     */
    @Override
    protected void onDestroy() {
        this.player.release();
        // Unbinding first drops the controller's references to this screen and its anchor view.
        this.controller.setMediaPlayer(null);
        this.controller.setAnchorView(null);
        this.controller = null;
        this.goProButton = null;
        Iterator<BaseAd> iterator = this.ads.iterator();

        while(iterator.hasNext()) {
            BaseAd ad = iterator.next();
            if(ad != null) {
                ad.reset();
            }
        }

        if(this.bannerAd != null) {
            this.bannerAd.destroy();
        }

        if(this.keyLoader != null) {
            this.keyLoader.release();
        }

        this.dismissInterstitial();
        super.onDestroy();
    }
}
