/*
 * Main menu activity of the video app. It builds the option tiles and header buttons, gets a video
 * from the camera, a picker or an autoload source, and copies it into the movie directory with a
 * background task. It then opens the frame chooser with the video's metadata. While a copy started
 * by a user pick runs, a menu interstitial may be shown; the ad callbacks and the task result meet
 * under copyLock, and whichever comes second opens the editor or shows the error. Lifecycle
 * methods keep the ad loaders, the copy task (through the static pendingVideoInfo), the example
 * video and the promo countdown in step with the activity. Consent changes reach the AppLovin,
 * Unity Ads and Vungle SDKs through refreshAfterConsent.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.vending.billing.util.Inventory;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mobile.bizo.ads.AdDisplay;
import com.mobile.bizo.ads.AdEventLogger;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdMobInterstitialAd;
import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.adbutton.AdButton;
import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.notifications.FRCNotificationService;
import com.mobile.bizo.content.ContentHelper;
import com.mobile.bizo.key.CopyResult;
import com.mobile.bizo.key.CopyTaskController;
import com.mobile.bizo.key.TaskCallback;
import com.mobile.bizo.key.TaskManager;
import com.mobile.bizo.moreapps.MoreAppsActivity;
import com.mobile.bizo.rating.RatingCallback;
import com.mobile.bizo.videolibrary.R;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitLayout;
import com.mobile.bizo.widget.TextFitTextView;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.acra.util.Installation;

@SuppressWarnings("deprecation")
public class VideoEditor extends BaseMusicActivity {

    /**
     * Intent extra keys read once in onCreate. On a fresh start each value is moved into
     * UsageManager and the extra is cleared from the intent, so a recreated activity does not
     * apply it a second time.
     */
    public static final String autoloadVideoUriKey = "autoloadVideoUri";
    public static final String autoloadExampleVideoIdKey = "autoloadExampleVideoId";
    public static final String autoloadPageKey = "autoloadPage";
    public static final String autoloadProBuyKey = "autoloadProBuy";

    /**
     * Intent extras flag value for {@link #autoloadProBuyKey}, indicating main activity should fire a pro buy purchase dialog on resume.
     */
    public static final String proBuyFlagValue = "1";

	/**
	 * Request codes matched in onActivityResult. Gallery and camera results are deferred to
	 * onResume; the editor result resets the copy state.
	 */
	protected static final int REQUEST_GALLERY = 1234;
	protected static final int REQUEST_CAMERA = 1235;
	protected static final int REQUEST_EDITOR = 1236;

	/**
	 * Ids of managed dialogs built in onCreateDialog; any other id falls through to the
	 * superclass.
	 */
	protected static final int DIALOG_VIDEO_SOURCE = 739323;
	protected static final int DIALOG_RESOLUTION = 739324;
	protected static final int DIALOG_INVITE = 739325;
	protected static final int DIALOG_EXAMPLES = 0x2410;

	protected static final int maxOptionCount = 100;
	/**
	 * Size factor for primary tiles. Non-primary tiles get top and bottom margins that make them
	 * look this much smaller; addOptionViewInternal shows the numbers.
	 */
	protected static final float promoScale = 1.2f;

	/**
	 * Bundle keys under which onSaveInstanceState stores the parked copy result and the
	 * interstitial flag, read back near the end of onCreate.
	 */
	protected static final String copyResultSaveKey = "copyResultSave";
	protected static final String interstitialShowingKey = "interstitialShowing";

	/**
	 * Static so the running copy task outlives the activity instance. onDestroy stores the
	 * detached task here and the next onCreate reattaches it to the new TaskManager. It is cleared
	 * when a result arrives or the editor returns.
	 */
	protected static CopyTaskController pendingVideoInfo;
	/**
	 * Static flag read by isProDialogDismissed, so the pro dialog does not count as dismissed
	 * while the video-source flow is under way. It is set when the source dialog opens and cleared
	 * on cancel, a failed pick, a copy error or an editor launch.
	 */
	public static boolean videoSourceShowing = false;

	/**
	 * Guards interstitialShowing, pendingCopyResult and copyFailed between the task's onResult and
	 * the ad logger's finishLoading. A finished copy is therefore either handled at once or parked
	 * for the ad to release.
	 */
	protected final Object copyLock = new Object();
	/**
	 * Successful copy parked while an interstitial may be showing. finishLoading opens it once the
	 * ad ends, or onCreate opens it after a restore.
	 */
	protected CopyVideoTask.VideoInfo pendingCopyResult;
	/**
	 * Set instead of showing the error while an interstitial is up; finishLoading then shows the
	 * error.
	 */
	protected boolean copyFailed;
	/**
	 * True from editor launch until the editor returns. While true, onActivityResult keeps
	 * videoSourceOpen set and onStop keeps the music playing.
	 */
	protected boolean copyPending;
	/**
	 * Set by the callback of the automatic rating prompt when the rating is 4 or 5.
	 */
	protected boolean highRated = false;
	/**
	 * Request to show the launch interstitial once age and consent are settled. checkPendingPromos
	 * consumes it, and only when no video was autoloaded.
	 */
	protected boolean pendingLaunchAd;
	/**
	 * True from the start of an ad-backed copy until an ad callback ends the wait; saved across
	 * recreation.
	 */
	protected boolean interstitialShowing;
	/**
	 * Keeps autoload to one run per activity instance.
	 */
	protected boolean videoAutoloaded;

	/**
	 * Separate interstitial for the app-launch ad, created by showLaunchAd. It is stopped,
	 * reloaded and reset next to adLoaders in the lifecycle methods.
	 */
	protected AdMobInterstitialAd launchAdLoader;

	protected VideoView exampleVideo;
	protected AlertDialog exampleDialog;
	/**
	 * Also holds the loading spinner shown by showLaunchAd, which dismissResolutionDialog closes.
	 */
	protected AlertDialog resolutionDialog;
	protected LinearLayout optionsContainer;
	protected LayoutInflater layoutInflater;

	/**
	 * Runs the copy task and delivers its result to the callback built in onCreate.
	 */
	protected TaskManager keyManager;
	/**
	 * Supplies a shared video URI as the autoload fallback; its listener retries autoloadVideo
	 * when a video arrives.
	 */
	protected ShareVideoObtainer networkMonitor;

	/**
	 * Menu interstitial loaders, rebuilt by markPromoShown through createAdList. The list is empty
	 * until then, so the lifecycle loops over it do nothing before that.
	 */
	protected List<BaseAd> adLoaders = new ArrayList<BaseAd>();

	/**
	 * Gallery or camera result held from onActivityResult until onResume, which opens it after
	 * super.onResume.
	 */
	protected Intent pendingResultIntent;
	/**
	 * Set when the source dialog opens; onActivityResult clears it unless a copy is pending.
	 */
	protected boolean videoSourceOpen;

	protected ViewGroup mainLayout;

    protected ViewGroup upperContainer;
	protected View galleryOption;
	protected ViewGroup rateButton;
	protected ViewGroup aboutButton;
	protected View proOption;
	protected ViewGroup moreAppsRoot;
	protected ViewGroup facebookButton;
	protected ViewGroup instagramButton;
	protected LinearLayout adContainer;

	protected TextFitTextView moreAppsLabel;
	protected ImageView moreAppsIcon;
	protected TextFitTextView inviteLabel;
	protected ImageView inviteIcon;

	protected View muteButton;

	/**
	 * Running promo countdown. It is cancelled before a new one starts and in onStop.
	 */
	protected CountDownTimer promoCountDown;
	protected ViewGroup promoOverlay;
	protected TextView promoTimerText;
	protected ViewGroup promoTimerView;
	protected TextFitButton promoButton;

	protected View adBackground;

	/**
	 * appAdOverlay is the option tile and appAdButton is the text button inside it;
	 * setupHeaderButton puts the click listener on the overlay when it exists.
	 */
	protected View appAdButton, appAdOverlay;
	protected AdButton adButtonHelper;

	protected TextView proInfoView;

	/**
	 * Shows the new-user promo only when the app has that promo enabled.
	 */
	private void showOptionalPromo() {
		if (getVideoApp().isNewUserPromoEnabled()) {
			new OptionalPromo().show(this);
		}
	}

	/**
	 * The trailer config may be null, so its promo is optional; the users-content promo is checked
	 * every time.
	 */
	protected void showContentPromo() {
		ContentHelper contentHelper = getVideoApp().getTrailerConfig();
		if (contentHelper != null) {
			contentHelper.showPromoIfNeeded(this);
		}
		new UsersContentDownloadHelper().showPromoIfNeeded(this);
	}

	/**
	 * Adds a tile that toggles sound. The menu starts with sound off and the button in its muted
	 * state.
	 */
	protected void setupMuteButton() {
		View view = addOption(R.drawable.main_mute_selector, R.string.main_mute);
		muteButton = view.findViewById(R.id.main_option_button);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean soundEnabled = !isSoundEnabled();
				setSoundEnabled(soundEnabled);
				updateMuteButton(soundEnabled);			
			}
		});
		setSoundEnabled(false);
		updateMuteButton(false);
	}

	/**
	 * Looks up a header button and fills its icon and upper-cased label. It returns null when the
	 * layout lacks that id, so callers can skip optional buttons.
	 */
	protected ViewGroup findUpperButton(int id, int iconRes, int textRes, TabLabelStyler labelStyler) {
		ViewGroup button = (ViewGroup) findViewById(id);
		if (button == null) {
			return null;
		}
		ImageView icon = (ImageView) button.findViewById(R.id.main_upper_button_icon);
		TextFitTextView text = (TextFitTextView) button.findViewById(R.id.main_upper_button_text);

		icon.setImageResource(iconRes);
		if (labelStyler != null)
			labelStyler.styleGroup(text);
		text.setText(getString(textRes).toUpperCase(Locale.getDefault()));

		return button;
	}

	protected void openVoiceChangerPage() {
		// Adds a tile with empty text that opens the store page when some app can handle the link.
		addLinkOption(R.drawable.main_vvc_selector, "", "market://details?id=com.example.voicechanger");
	}

	/**
	 * Refreshes the promo overlay each time the superclass recomputes promoType.
	 */
	@Override
    protected void updatePromoType() {
		super.updatePromoType();
		updatePromoTimer();
	}

	/**
	 * Initializes Vungle with the id from getTrackingId(); an empty id skips it. The callbacks
	 * only log.
	 */
	protected void initVungle() {
		String vungleId = getVideoApp().getTrackingId();
		if (!TextUtils.isEmpty(vungleId)) {
			Vungle.init(vungleId, getApplicationContext(), new InitCallback() {
				
				@Override
				public void onAutoCacheAdAvailable(String placementId) {
					Logger.info("test", "vungle autocache ad available: " + placementId);
				}
				
				@Override
				public void onError(VungleException e) {
					Logger.error("test", "vungle init failed", e);
				}
				
				@Override
				public void onSuccess() {
					Logger.info("test", "vungle init ok");
				}
			});
		}
	}

	/**
	 * True when both the gallery and the full video listing are empty; updateGalleryVisibility
	 * hides the gallery tile in that case.
	 */
	protected boolean canShowGallery() {
		return GalleryActivity.isGalleryEmpty(this) && ThumbnailMigrationTask.listAllVideos(this).isEmpty();
	}

	/**
	 * The copy is marked pending before control leaves, so onStop keeps the music playing and
	 * onActivityResult keeps videoSourceOpen set until the editor returns.
	 */
	protected void launchEditor(Intent intent, String filePath, CopyVideoTask.VideoInfo info) {
		putVideoExtras(intent, filePath, info);
		startActivityForResultKeepingMusic(intent, REQUEST_EDITOR, true);
		setCopyPending(true);
		setVideoSourceShowing(false);
	}

	protected void launchEditorFromPath(String filePath, CopyVideoTask.VideoInfo info) {
		Intent intent = ((VideoLibraryApp) getApplication()).getFrameChooserIntent();
		launchEditor(intent, filePath, info);
	}

	/**
	 * 
	 * @return whether camera intent was launched
	 */
	protected boolean launchCamera() {
		// Capture starts only when some app resolves the intent; otherwise a toast is shown and
		// false is returned.
		Intent intent = createCameraIntent();
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_CAMERA);
			return true;
		} else {
			return showCameraNotFound();
		}
	}

	/**
	 * Logs the installer package and an install-source analytics event. Any Throwable is
	 * swallowed, so a failing call here cannot break onCreate, which calls this near its end.
	 */
	protected void logInstallInfo()  {
		try {
			PackageManager pm = getPackageManager();
			String installerPackageName = pm.getInstallerPackageName(getPackageName());
			Logger.info("VideoEditor", "installerPackageName=" + installerPackageName);
            if (getVideoApp().isAcraDisabled()) {
                // Crashlytics keys are set only when isAcraDisabled() returns true.
                FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installerPackage", installerPackageName);
                FirebaseCrashlytics.getInstance().setCustomKey("APPINFO_installationId", Installation.id(this));
            }
			
			boolean isStoreInstall = ViewUtils.isInstalledFromMarket(this);
			FirebaseAnalytics.getInstance(this).logEvent(isStoreInstall ? "installationMarket" : "installationNonMarket", null);
		} catch (Throwable t) {
		}
	}
	
	protected void openAbout() {
		openInfoPage(/*showInfo:*/true, /*hideMoreApps:*/true);
	}

    /**
     * Adds two conditions to the superclass check: the pro dialog does not count as dismissed
     * while GDPR consent is still needed or while the video-source flow is showing.
     */
    @Override
	public boolean isProDialogDismissed() {
	    boolean gdprConditionsMet = !CommonDialogActivity.isGdprRequired(this) || CommonDialogActivity.isGdprAccepted(this);

        return super.isProDialogDismissed() && gdprConditionsMet && !videoSourceShowing;
	}

    /**
     * With no intent, the source flow just ends. Otherwise the result's data URI is copied through
     * the ad-backed path.
     */
    protected void handleIntentData(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();
			openVideoUri(uri);
		} else {
            VideoEditor.this.setVideoSourceShowing(false);
        }
	}

	/**
	 * Autoload is tried first. The launch ad is shown with a 5000 ms wait only if nothing was
	 * autoloaded, and the pending flag is then cleared so the ad is requested once.
	 */
	@Override
    protected void checkPendingPromos() {
		super.checkPendingPromos();
		if (!videoAutoloaded) {
			autoloadVideo();
            if (!videoAutoloaded && pendingLaunchAd) {
                showLaunchAd(5000);
                pendingLaunchAd = false;
            }
		}
	}

	/**
	 * Returns true only when it starts a copy. It waits until GDPR is not required or has been
	 * accepted, prefers the URI stored by UsageManager and falls back to networkMonitor's.
	 * videoAutoloaded is set and the stored state cleared before the copy starts, so repeated
	 * calls in the same instance do nothing.
	 */
	protected boolean autoloadVideo() {
	    if (!videoAutoloaded) {
            if (!CommonDialogActivity.isGdprRequired(this) || CommonDialogActivity.isGdprAccepted(this)) {
                Uri autoloadVideoUri = UsageManager.getAutoloadVideoUri(this);
                if (autoloadVideoUri == null) {
                    autoloadVideoUri = networkMonitor.getVideoUri();
                }
                if (autoloadVideoUri != null) {

                    videoAutoloaded = true;
                    UsageManager.clearAutoloadState(this);

                    final Uri finalAutoloadVideoUri = autoloadVideoUri;

                    Runnable openRunnable = new Runnable() {
                        @Override
                        public void run() {
                            copyVideo(finalAutoloadVideoUri, false);
                        }
                    };
                    // The same runnable is passed for both callbacks, so the copy is tried
                    // whichever one requestStoragePermission invokes. A copy that fails without
                    // access ends in showCopyError, which asks for the permission.
                    requestStoragePermission(openRunnable, openRunnable);

                    return true;
                }
            }
        }

        return false;
	}

    protected void openVideoUri(Uri uri) {
		copyVideo(uri, /*showTempThumbnail:*/true);
	}

	/**
	 * Builds the interstitial list and loads the banner before the superclass marks the promo
	 * shown. With adaptive banners enabled and a non-empty getAnalyticsKey(), that key gets an
	 * anchored adaptive size from the screen width in dp; otherwise getMarketCode() gets a smart
	 * banner.
	 */
	@Override
	protected void markPromoShown() {
        String adAnalyticsId;
		adLoaders = createAdList();

		if (isAdaptiveBannersEnabled()) {
            adAnalyticsId = getVideoApp().getAnalyticsKey();
        } else {
		    adAnalyticsId = null;
        }

        if (!TextUtils.isEmpty(adAnalyticsId)) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;

            // Example: a 1080 px wide screen at density 2.625 gives a width of about 411 dp.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int) ViewUtils.pxToDp(this, screenWidth));

            loadBannerAd(adAnalyticsId, adSize, adContainer);
        } else {
            loadBannerAd(getVideoApp().getMarketCode(), AdSize.SMART_BANNER, adContainer);
        }

        super.markPromoShown();
	}

	/**
	 * Copies sourceUri into the movie dir. With showTempThumbnail the menu interstitial is offered
	 * and the task waits for it, and the result then meets the ad callbacks under copyLock. The
	 * previous result and failure are cleared first, so nothing left from an earlier copy is
	 * opened.
	 */
	protected void copyVideo(Uri sourceUri, boolean showTempThumbnail) {
		pendingCopyResult = null;
		copyFailed = false;
		interstitialShowing = false;

		File dir = FilePaths.getMovieDir(this);
		final CopyVideoTask copyTask = createCopyTask(sourceUri, dir);

		// The wait is 0 for autoloads. Otherwise it is 500 ms plus the remote menu ad timeout in
		// seconds; a timeout of 2.5 gives 3000 ms. The same value bounds AdHelper.showWhenReady.
		long copyTaskWait = !showTempThumbnail ? 0 : (long) (500 + ConfigUtil.getDouble(VideoEditor.this,
                VideoLibraryApp.MENU_AD_LOADING_TIMEOUT_KEY,
                0.0) * 1000);
		copyTask.setWaitMillis(copyTaskWait);

		if (showTempThumbnail) {
			// Set before the task starts, so a result that comes back while the ad may still be
			// showing is parked instead of opened.
			interstitialShowing = true;

			AdEventLogger logger = new AdEventLogger(getApplicationContext(), "menu") {
				@Override
				public void onAdClosed(AdDisplay manager) {
					finishLoading();
					super.onAdClosed(manager);
				}

				@Override
				public void onAdOpened(AdDisplay manager) {
					getDebugLog().log("VideoEditor.copyVideo onAdOpened from manager=" + manager + " extends " + manager.getClass().getSuperclass());
					super.onAdOpened(manager);
				}

				@Override
				public void onAdFailedToLoad(AdDisplay manager) {
					finishLoading();
					super.onAdFailedToLoad(manager);
				}

				// No ad became ready in time: the wait ends as on a failure.
				@Override
				public void onAdTimeoutReached(AdDisplay manager) {
					finishLoading();
					super.onAdTimeoutReached(manager);
				}

				// Ends the wait: it lets the task finish at once, clears interstitialShowing, and
				// opens a parked result or shows a parked error on the UI thread. A result that
				// arrives after this goes straight through onResult, because the flag is now
				// false.
				void finishLoading() {
					if (copyTask != null)
						copyTask.setWaitMillis(0L);
					
					synchronized (copyLock) {
						interstitialShowing = false;
						if (pendingCopyResult != null) {
							runOnUiThread(new Runnable() {

								public void run() {
									openVideoResult(pendingCopyResult.file.getAbsolutePath(), pendingCopyResult);
								}
							});
						} else if (copyFailed) {
							runOnUiThread(new Runnable() {

								public void run() {
									showCopyError();
								}
							});

						}
					}
				}
			};

			AdHelper.showWhenReady(this, logger, copyTaskWait, adLoaders.toArray(new BaseAd[0]));
		}

		// Kept in the static field so a recreated activity can reattach to the same task.
		pendingVideoInfo = copyTask;
		keyManager.start(copyTask);
	}

	/**
	 * Shows the resolution dialog when isDialogShown(DIALOG_RESOLUTION) is true and launches the
	 * camera directly otherwise; the dialog's positive button also launches the camera.
	 */
	protected void openCameraOrResolution() {
		if (isDialogShown(DIALOG_RESOLUTION)) {
			showDialog(DIALOG_RESOLUTION);
		} else {
			launchCamera();
		}
	}

	protected Intent createAboutIntent() {
		return new Intent(this, AboutActivity.class);
	}

	/**
	 * Clears the copy state and hides the ad backdrop. Without storage permission, the error text
	 * is extended and shown as the permission rationale instead of a toast. The source flow ends
	 * either way.
	 */
	protected void showCopyError() {
		pendingCopyResult = null;
		copyFailed = false;
		if (adBackground != null) {
			adBackground.setVisibility(View.INVISIBLE);
		}
		String message = getString(R.string.movie_opening_error);
		if (hasStoragePermission()) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			message += " " + getString(R.string.permission_storage_needed);
			requestStorageWithRationale(message);
		}
		setVideoSourceShowing(false);
	}

	/**
	 * Builds the single menu interstitial. When delayed ads are enabled and getMailingListId() is
	 * non-empty, that id is the unit; otherwise getAdUnitId() is used and the last constructor
	 * argument is true. The ad turns itself off once the full version is owned.
	 */
	protected List<BaseAd> createAdList() {
		List<BaseAd> adLoaders = new ArrayList<BaseAd>();
        
		String delayedAdId;
		if (isDelayedAdsEnabled()) {
			delayedAdId = getVideoApp().getMailingListId();
		} else {
		    delayedAdId = null;
        }
		
        String unitId = !TextUtils.isEmpty(delayedAdId) ? delayedAdId : getVideoApp().getAdUnitId();
		
		AdMobInterstitialAd ad = new AdMobInterstitialAd(this, unitId, null, TextUtils.isEmpty(delayedAdId)) {
			@Override
			protected boolean isEnabled() {
				return !UsageManager.isFullVersion(VideoEditor.this);
			}
		};
		adLoaders.add(ad);

		return adLoaders;
	}

	protected void openGallery() {
		Intent intent = createGalleryIntent();
		startActivityKeepingMusic(intent, true);
	}

	/**
	 * Non-cancelable indeterminate spinner for the launch-ad wait. Neither touch nor back closes
	 * it; dismissResolutionDialog does.
	 */
	protected ProgressDialog createLoadingDialog() {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getString(R.string.loading_info));
		return progressDialog;
	}

	/**
	 * Asks for storage permission, then opens a chooser for ACTION_GET_CONTENT on the video type;
	 * the pick returns as REQUEST_GALLERY. If no app can pick, a toast is shown. Returns
	 * requestStoragePermission's result.
	 */
	protected boolean openGalleryChooser() {
		Runnable openRunnable = new Runnable() {
			@Override
			public void run() {
				final Intent pickIntent = createPickIntent();
		        String title = getString(R.string.select_video_source);
		        final Intent chooserIntent = Intent.createChooser(pickIntent, title);
		        if (chooserIntent.resolveActivity(getPackageManager()) != null) {
		        	startActivityForResult(chooserIntent, REQUEST_GALLERY);
		        } else {
		        	Toast.makeText(VideoEditor.this, R.string.gallery_app_not_found, Toast.LENGTH_LONG).show();
		        }        
			}
		};

		return requestStoragePermission(openRunnable, openRunnable);
	}

	protected Intent createCameraIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}

	/**
	 * Runs once age and consent are settled. It queues the launch ad, shows onboarding or finishes
	 * it directly (which reaches checkPendingPromos), requests consent info with the non-adult
	 * flag, then pushes the GDPR state to each ad SDK.
	 */
	protected void refreshAfterConsent() {
        pendingLaunchAd = true;

        if (!showOnboardingIfNeeded()) {
            finishOnboarding(false);
        }

        requestConsentInfo(!CommonDialogActivity.isAdult(this), null);
        updateAdConsent();
        updateUnityConsent();
        updateVungleConsent();
    }

	protected CopyVideoTask createCopyTask(Uri sourceUri, File outputDir) {
		return new CopyVideoTask(this, getString(R.string.loading), sourceUri, outputDir);
	}

    /**
     * Builds a short dynamic invite link from the store link, the pro promo key and the launch
     * count, and opens a share intent if one resolves; a failed build is only logged.
     */
    protected void shareInviteLink() {

		String packageId = getApplicationInfo().packageName;
        String link = "https://play.google.com/store/apps/details?id=" + packageId;
	    String key = getVideoApp().getProPromoKey();
		int appLaunchCount = getVideoApp().getPromoLaunchCount();

		getVideoApp().getSocialManager().buildInviteLink(link, key, packageId, appLaunchCount,
    			new OnCompleteListener<ShortDynamicLink>() {

					@Override
					public void onComplete(Task<ShortDynamicLink> task) {
						if (task.isSuccessful()) {
					    	Uri shortLink = task.getResult().getShortLink();
					    	Intent intent = getVideoApp().getSocialManager().createShareIntent(getApplicationContext(), shortLink);
							if (intent.resolveActivity(getPackageManager()) != null) {
								startActivity(intent);
							}
				    	} else {
	    			    	Logger.warn("VideoEditor", "FirebaseInviteLink failed to build", task.getException());
					    }
					}
    		
    	});
    }
	
	/**
	 * Hook for the examples tile image; in this class it leaves the image as inflated.
	 */
	protected void bindExampleImage(ImageView imageView) {
        
    }

    protected boolean showCameraNotFound() {
        Toast.makeText(this, R.string.camera_app_not_found, Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Plays the bundled examples clip, or the first trailer found on disk when trailers exist, and
     * loops it. The view is kept in exampleVideo so onStart and onStop can restart and stop it.
     */
    protected void setupExampleVideo(final VideoView videoView) {
        String movieUriSource;

        movieUriSource = "android.resource://" + getApplicationInfo().packageName + "/raw/main_examples";

        if (getVideoApp().hasTrailers()) {
            TrailerInfo firstTrailerInfo = getVideoApp().getTrailerConfig().findExistingTrailer(getApplication());
            if (firstTrailerInfo != null) {
                movieUriSource = firstTrailerInfo.getVideoFilepath();
            }
        }

        videoView.setVideoPath(movieUriSource);
        videoView.seekTo(0);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // hide videoview on error
                videoView.setVisibility(View.INVISIBLE);
                // Returning true marks the error as handled, so the completion listener is not
                // called for it.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.seekTo(0);
                videoView.start();
            }
        });
        videoView.start();

        exampleVideo = videoView;
    }

	/**
	 * With a feedback URL configured, the unlocked pro dialog opens and the event is logged;
	 * otherwise the upgrade dialog is shown.
	 */
	protected void openProDialog() {
        if (getVideoApp().hasFeedbackUrl()) {
            showProDialog(false);
            getVideoApp().logAnalyticsEvent("opened_prodialog_menubutton");
        } else {
            showUpgradeDialog(true);
        }
    }

	protected Intent createGalleryIntent() {
		return new Intent(getApplicationContext(), GalleryActivity.class);
	}

	/**
	 * Opens the source dialog and marks the source flow as showing. It then reloads each AdMob
	 * interstitial so one may be ready if the pick leads to copyVideo.
	 */
	protected void showVideoSourceDialog() {
		videoSourceOpen = true;
		setVideoSourceShowing(true);
		showDialog(DIALOG_VIDEO_SOURCE);
		getVideoApp().logAnalyticsEvent("opened_VideoSourceChooser");
		// refresh interstitial
		for (BaseAd adLoader : adLoaders) {
			if (adLoader instanceof AdMobInterstitialAd) {
				adLoader.loadAd();
			}
		}
	}

	/**
	 * Any Throwable from dismiss is ignored, so this can be called from onDestroy and from the ad
	 * callbacks.
	 */
	protected void dismissResolutionDialog() {
		if (resolutionDialog != null) {
			try {
                resolutionDialog.dismiss();
            } catch (Throwable t) {}
		}
	}

	protected Intent createPickIntent() {
        Intent intent = new Intent();
        intent.setType(getVideoMimeType());
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
	}

	/**
	 * Logs loaded_video only when the result is a VideoInfo; failures and a null result log
	 * nothing.
	 */
	protected void logLoadedVideo(CopyResult copyResult) {
		if (copyResult != null) {
			Object result = copyResult.getResult();
			boolean success = result instanceof CopyVideoTask.VideoInfo;
			
			if (success) {
				getVideoApp().logAnalyticsEvent("loaded_video");	
			}
		}
	}
	
	protected View addOption(int constIconRes, int constTextRes) {
		return addOptionViewInternal(constIconRes, getString(constTextRes), false);
	}

	/**
	 * Clears the copy state and the backdrop before launching the frame chooser, so a later
	 * finishLoading or restore finds nothing left to open.
	 */
	protected void openVideoResult(String filePath, CopyVideoTask.VideoInfo info) {
		pendingCopyResult = null;
		copyFailed = false;
		if (adBackground != null) {
			adBackground.setVisibility(View.INVISIBLE);
		}
		launchEditorFromPath(filePath, info);
	}

	protected View addSizedOption(int constIconRes, int constTextRes, boolean primary) {
		return addOptionViewInternal(constIconRes, getString(constTextRes), primary);
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing frame chooser in the task. The original-path
	 * extra carries info.title; size and rotation are passed as the copy reported them.
	 */
	protected void putVideoExtras(Intent intent, String filePath, CopyVideoTask.VideoInfo info) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(FrameChooser.SOURCE_VIDEO_FILEPATH_EXTRA, filePath);
		intent.putExtra(FrameChooser.ORG_SOURCE_VIDEO_FILEPATH_EXTRA, info.title);
		intent.putExtra(FrameChooser.VIDEO_DURATION_MS_EXTRA, info.durationMs);
		intent.putExtra(FrameChooser.VIDEO_WIDTH_EXTRA, info.width);
		intent.putExtra(FrameChooser.VIDEO_HEIGHT_EXTRA, info.height);
		intent.putExtra(FrameChooser.VIDEO_ROTATION_EXTRA, info.rotation);
	}

	/**
	 * Logs the dialog close, then applies consent everywhere through refreshAfterConsent.
	 */
	@Override
	protected void onConsentAccepted() {
		super.onConsentAccepted();
		getVideoApp().logAnalyticsEvent("closed_GDPRDialog");
        refreshAfterConsent();
	}

	protected View addTextOption(int constIconRes, String text) {
		return addOptionViewInternal(constIconRes, text, false);
	}

	public void setCopyPending(boolean pending) {
		this.copyPending = pending;
	}

	/**
	 * Shows a locked pro dialog when requested, when the user lacks the full version and when the
	 * remote flag allows it (default true); onProDialogDismissed treats a locked dialog as the
	 * onboarding one. Otherwise pending promos, autoload and the launch ad are checked.
	 */
	@Override
	public void finishOnboarding(boolean shouldShowUpgradeDialog) {
		super.finishOnboarding(shouldShowUpgradeDialog);

        boolean onboardingProEnabled = ConfigUtil.getBoolean(this, AppLibraryApp.ONBOARDING_PRO_ENABLED, true);

        if (shouldShowUpgradeDialog && !UsageManager.isFullVersion(this) && onboardingProEnabled) {
			showProDialog(false);
			if (proDialog != null) {
                proDialog.setLocked(true);
            }
			getVideoApp().logAnalyticsEvent("opened_prodialog_onboarding");
		} else {
			checkPendingPromos();
		}
	}

	/**
	 * The state is read before super.initAds, so the third-party SDKs are set up only on the call
	 * that moves it out of NOT_INITIALIZED; later calls skip them.
	 */
	@Override
	protected void initAds() {
		boolean wasNotInitialized = PromoBaseActivity.adInitState == PromoBaseActivity.AdInitState.NOT_INITIALIZED;
		super.initAds();
		if (wasNotInitialized && (PromoBaseActivity.adInitState == PromoBaseActivity.AdInitState.INIT_IN_PROGRESS
				|| PromoBaseActivity.adInitState == PromoBaseActivity.AdInitState.INIT_DONE)) {
			AppLovinSdk.initializeSdk(getApplicationContext());
			updateAdConsent();
			initVungle();
			updateVungleConsent();
		}
	}

	/**
	 * Inflates a tile and sizes it by weight in optionsContainer. On a 1080x1920 screen, with the
	 * container at 30 of a weight sum of 100, optionAbsHeight is 576 and 0.92*576/1080*1000 is
	 * about 491. That is capped at 225, so a primary tile gets 270. A non-primary tile gets
	 * margins of (576 - 576/1.2)/2 = 48 px.
	 */
	protected View addOptionViewInternal(int constIconRes, String text, boolean primary) {
		View optionView = layoutInflater.inflate(R.layout.main_option, optionsContainer, false);
		optionView.setBackgroundResource(R.drawable.main_option_left);

		TextView textView = (TextView) optionView.findViewById(R.id.main_option_button);
		textView.setBackgroundResource(constIconRes);
		textView.setText(text != null ? text.toUpperCase(Locale.getDefault()) : null);
	 
		Point screenSize = getScreenSize();
		
		LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
		// The parent must be a LinearLayout with a non-zero weightSum, since the tile height is
		// this container's share of that sum times the screen height.
		float optionsHeight = ((LinearLayout) optionsContainer.getParent()).getWeightSum();
		int optionAbsHeight = (int)(containerParams.weight / optionsHeight * (float)screenSize.y);
		int optionWeightedWidth = (int)((primary ? promoScale : 1.0f) * Math.min(0.92f * optionAbsHeight / screenSize.x * 1000, 225f));
		
		optionsContainer.addView(optionView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, optionWeightedWidth));
		
		if (!primary) {
			int yOffset = (int)((float)(optionAbsHeight - (float)optionAbsHeight / promoScale)) / 2;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionView.getLayoutParams();
			params.topMargin = yOffset;
			params.bottomMargin = yOffset;
			optionView.setLayoutParams(params);
		}
		return optionView;
	}

	/**
	 * With sound on, the tile shows the unmute drawable and the main_mute text; with sound off,
	 * the mute drawable and the main_unmute text. The text is set only on a TextView.
	 */
	protected void updateMuteButton(boolean soundEnabled) {
		int res = soundEnabled ? R.drawable.main_unmute_selector : R.drawable.main_mute_selector;
		muteButton.setBackgroundResource(res);

		if (muteButton instanceof TextView) {
			int txtRes = soundEnabled ? R.string.main_mute : R.string.main_unmute;
			((TextView) muteButton).setText(txtRes);
		}
	}

    /**
     * The promo refresh touches views, so it is posted to the UI thread.
     */
    @Override
    protected void onInventoryLoaded(Inventory inventory) {
        super.onInventoryLoaded(inventory);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updatePromoTimer();
            }
        });
    }

    /**
     * When no GDPR dialog is needed, consent is applied at once; otherwise onConsentAccepted
     * applies it after the dialog.
     */
    @Override
	protected void onAgeSelected(CommonDialogActivity.AgeGroup ageGroup) {
		super.onAgeSelected(ageGroup);
		getVideoApp().logAnalyticsEvent("closed_" + this.getClass().getSimpleName());
		if (!showGdprIfNeeded()) {
            refreshAfterConsent();
        }
	}

	/**
	 * Uses the same sizing as addOptionViewInternal, but with the examples layout, no icon
	 * background and the looping example video started.
	 */
	protected View addExamplesOption(boolean primary) {
		View optionView = layoutInflater.inflate(R.layout.main_option_examples, optionsContainer, false);
		optionView.setBackgroundResource(R.drawable.main_option_examples);
		
		TextView textView = (TextView) optionView.findViewById(R.id.main_option_button);
		textView.setBackgroundResource(0);

		setupExampleVideo((VideoView) optionView.findViewById(R.id.main_option_examples_video));
		bindExampleImage((ImageView) optionView.findViewById(R.id.main_option_image));
		Point screenSize = getScreenSize();
		
		LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) optionsContainer.getLayoutParams();
		float optionsHeight = ((LinearLayout) optionsContainer.getParent()).getWeightSum();
		int optionAbsHeight = (int)(containerParams.weight / optionsHeight * (float)screenSize.y);
		int optionWeightedWidth = (int)((primary ? promoScale : 1.0f) * Math.min(0.92f * optionAbsHeight / screenSize.x * 1000, 225f));
		
		optionsContainer.addView(optionView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, optionWeightedWidth));
		
		if (!primary) {
			int yOffset = (int)((float)(optionAbsHeight - (float)optionAbsHeight / promoScale)) / 2;
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) optionView.getLayoutParams();
			params.topMargin = yOffset;
			params.bottomMargin = yOffset;
			optionView.setLayoutParams(params);
		}
		return optionView;
	}

	/**
	 * Writes the static flag, which the next instance to read it also sees.
	 */
	protected void setVideoSourceShowing(boolean showing) {
		videoSourceShowing = showing;
	}

	/**
	 * Builds the tiles in order: gallery, examples (new-user promo only), app ad with header
	 * button, then pro. Callers that rebuild empty optionsContainer first.
	 */
	protected void setupOptions() {
		setupGalleryOption();
		
		boolean showProButton = true;
        if (getVideoApp().isNewUserPromoEnabled()) {
            setupUsersContent(addExamplesOption(/*primary:*/true));
        }

        // If shouldShowAds throws, showProButton stays true and the exception is logged with
        // whether each usage preference file could be opened.
        try {
            showProButton = shouldShowAds();
		}
		catch (RuntimeException e) {
			SharedPreferences usagePrefs = null;
			try {
				usagePrefs = getSharedPreferences("UsagePreferences", Context.MODE_PRIVATE);
			}
			catch (Throwable t) {}
			boolean usagePrefsTestOK = usagePrefs != null;
			
			SharedPreferences prefixedUsagePrefs = null;
			try {
				prefixedUsagePrefs = getSharedPreferences(getPackageName() + ".UsagePreferences", Context.MODE_PRIVATE);
			}
			catch (Throwable t) {}
			boolean prefixedUsagePrefsTestOK = prefixedUsagePrefs != null;
			
			getDebugLog().log(getClass().getSimpleName() + " isUnlockPossible RuntimeException."
					+ " Context.MODE_PRIVATE=" + Context.MODE_PRIVATE + " Context.MODE_WORLD_READABLE=" + Context.MODE_WORLD_READABLE
					+ " usagePrefsTestOK=" + usagePrefsTestOK + " prefixedUsagePrefsTestOK=" + prefixedUsagePrefsTestOK);
		}
		// The app-ad tile and header button need ads shown, social features enabled and content
		// preloading on.
		if (showProButton && getVideoApp().isSocialEnabled() && 
				getVideoApp().shouldPreloadContent()) 
        {
			setupAppAdButton();
			setupHeaderButton();
		}
		// The pro tile also stays for users whose full version comes from a subscription or a
		// promo, since they can still open the pro dialog.
		if (showProButton || UsageManager.isFullVersionFromSubscription(this)
				|| UsageManager.isFullVersionFromPromo(this)
				|| UsageManager.isFullVersionFromNewUserPromo(this)
				|| UsageManager.isFullVersionFromQuarter(this)
				) {
			setupProButton();
		}
	}

	/**
	 * Shows the launch interstitial for non-full users when the remote flag allows it and
	 * getTermsUrl() gives a unit id; it returns true once loading has started. A blocking spinner
	 * covers the wait.
	 */
	protected boolean showLaunchAd(long waitMs) {
		if (isFinishing()) {
			return false;
		}
		if (UsageManager.isFullVersion(this)) {
			return false;
		}

		if (getVideoApp().isRemoteConfigEnabled()
				&& ConfigUtil.getBoolean(
						this,
						VideoLibraryApp.APP_LAUNCH_AD_ENABLED_KEY, false)) {
			final String adKey = getVideoApp().getTermsUrl();
			if (TextUtils.isEmpty(adKey)) {
				return false;
			}
			launchAdLoader = new AdMobInterstitialAd(this, adKey) {
				@Override
				protected boolean isEnabled() {
					return !UsageManager.isFullVersion(VideoEditor.this);
				}
			};

			resolutionDialog = createLoadingDialog();

			try {
				resolutionDialog.show();
			} catch (Exception e) {			
			}

			launchAdLoader.showAdWhenLoaded(waitMs, new AdMobInterstitialAd.ShowCallback() {
				boolean shouldShow = true;
			
				private void finishCallback() {
					shouldShow = false;
					dismissResolutionDialog();
				}

				@Override
				public void onAdClosed(AdDisplay ad) {
					finishCallback();
				}

				@Override
				public void onAdFailedToLoad(AdDisplay ad) {
					finishCallback();
				}

				// The first call returns true and each later call false. Every call, as well as
				// close and load failure, closes the spinner.
				@Override
				public boolean shouldShow(AdDisplay ad) {
					boolean res = shouldShow;
					finishCallback();
					return res;
				}
				
			});
			return true;
		}

		return false;
	}

	/**
	 * Wires the header buttons and sizes the header. Share and more-apps buttons are optional, but
	 * rate, about and the two social-page buttons are used without a null check, so the layout
	 * must contain them. Only visible buttons are counted.
	 */
	protected void setupUpperButtons() {
		upperContainer = (ViewGroup) findViewById(R.id.main_upper_container);

		TabLabelStyler labelStyler = new TabLabelStyler();
		int normalButtonCount = 0;

		ViewGroup shareButton = findUpperButton(R.id.main_shareRoot, R.drawable.main_upper_share_selector, R.string.main2_share, labelStyler);
		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareApp();
				}
			});
			shareButton.setVisibility(View.VISIBLE);
			normalButtonCount++;
		}

		rateButton = findUpperButton(R.id.main_rateRoot, R.drawable.main_upper_rate_selector, R.string.main_rate, labelStyler);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRating(true);
			}
		});
		rateButton.setVisibility(getVideoApp().isSocialEnabled() ? View.VISIBLE : View.GONE);
		if (getVideoApp().isSocialEnabled()) {
			normalButtonCount++;
		}

		aboutButton = findUpperButton(R.id.main_aboutRoot, R.drawable.main_upper_about_selector, R.string.main_about, labelStyler);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAbout();
			}
		});
		normalButtonCount++;
		
		ViewGroup moreAppsButton = findUpperButton(R.id.main_moreAppsRoot, R.drawable.main_upper_moreapps_selector, R.string.menu_more, labelStyler);
		if (moreAppsButton != null) {
			moreAppsButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					openMoreApps(/*showInfo:*/false);
				}
			});
			moreAppsButton.setVisibility(View.VISIBLE);
			normalButtonCount++;
		}

		// The value of getStoragePath() is the page id; null hides the button.
		final String facebookPageId = getVideoApp().getStoragePath();
		facebookButton = findUpperButton(R.id.main_fbRoot, R.drawable.main_upper_fb_selector, R.string.main_fb, labelStyler);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileDownloader.openIntent(VideoEditor.this,
						FileDownloader
								.createFacebookIntent(VideoEditor.this,
										facebookPageId));
			}
		});
		if (facebookPageId != null) {
			facebookButton.setVisibility(View.VISIBLE);
			normalButtonCount++;
		} else {
			facebookButton.setVisibility(View.GONE);
		}

		// The value of getLicenseKey() is the link; null hides the button.
		final String instagramLink = getVideoApp().getLicenseKey();
		instagramButton = findUpperButton(R.id.main_instagramRoot, R.drawable.main_upper_instagram_selector, R.string.main_instagram, labelStyler);
		instagramButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileDownloader.openIntent(VideoEditor.this, FileDownloader.createInstagramIntent(VideoEditor.this, instagramLink));
			}
		});
		if (instagramLink != null) {
			instagramButton.setVisibility(View.VISIBLE);
			normalButtonCount++;
		} else {
			instagramButton.setVisibility(View.GONE);
		}
	
		// The header weight grows with the button count and is capped at 920. If the parent holds
		// 10 of a weight sum of 100 on a 1080x1920 screen, containerHeight is 192. Each button
		// then adds 192*2.5/1080*1000, about 444, and four buttons give about 1777, capped at 920.
		View resizableContainer = (View) upperContainer.getParent();
		
		Point screenSize = getScreenSize();
		LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) resizableContainer.getLayoutParams();
		int containerHeight = (int)(containerParams.weight / 
				((LinearLayout) resizableContainer.getParent()).getWeightSum() * 
				(float)screenSize.y);
		float containerWeightedWidth = containerHeight * 2.5f / screenSize.x * 1000;
		
		LinearLayout.LayoutParams upperParams = (LinearLayout.LayoutParams) upperContainer.getLayoutParams();
		upperParams.weight = Math.min(containerWeightedWidth * normalButtonCount, 920f);
		upperContainer.setLayoutParams(upperParams);
	}

	/**
	 * Shows the examples dialog when the new-user promo is on, the notifier says it is due, and at
	 * least one example was downloaded. Returns whether it was shown.
	 */
	public boolean showExampleDialogIfNeeded() {
	    if (getVideoApp().isNewUserPromoEnabled()) {
	    	int count = ExampleVideosNotifier.getDownloadedCount(this);
	    	if (ExampleVideosNotifier.shouldShowDownloadedDialog(this) && count > 0) {
				showDialog(DIALOG_EXAMPLES);			
				ExampleVideosNotifier.setDialogShown(this, false);
				return true;
			}
	    }

		return false;
	}

	/**
	 * If the age is already known, the GDPR dialog is shown when needed, and when neither dialog
	 * opens the launch ad is queued for checkPendingPromos. If the age dialog opens, the chain
	 * continues in onAgeSelected.
	 */
	protected void showAgeDialogIfNeeded() {
		if (!requestAgeIfMissing()) {
			if (!showGdprIfNeeded()) {
				pendingLaunchAd = true;
			}
		} else {
			getVideoApp().logAnalyticsEvent("opened_UserAgeDialog");
		}
	}

	/**
	 * Offers the upgrade dialog after an odd count of processed movies (1, 3, 5, ...) when ads are
	 * shown and isProVersionReminderDue is false. Showing it refreshes the reminder date. Returns
	 * whether it was shown.
	 */
	protected boolean maybeShowRatingPrompt() {
		if (shouldShowAds() && UsageManager.getProcessedMoviesCount(this) % 2 == 1 && !UsageManager.isProVersionReminderDue(this)) {
			showUpgradeDialog(false);
			UsageManager.refreshProVersionReminderDate(VideoEditor.this);
			return true;
		}
		return false;
	}

	/**
	 * Automatic prompts record a rating of 4 or 5 in highRated; manual prompts clear the callback.
	 */
	protected void showRating(boolean manual) {
		if (!manual) {
			setCallback(new RatingCallback() {
				@Override
				public void onRated(int rating, boolean manual) {
					if (rating > 3) {
						highRated = true;
					}
				}
			});
		} else {
			setCallback(null);
		}
		showRatePrompt(manual);
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Icon rectangle as fractions of the button size, passed to setOverlayBitmap in
	 * setupHeaderButton.
	 */
	protected RectF getButtonIconRect() {
		return new RectF(0.03f, 0.02f, 0.03f, 0.31f);
	}

	protected void openMoreApps(boolean showInfo) {
		openInfoPage(/*showInfo:*/showInfo, /*hideMoreApps:*/false);
	}

	/**
	 * Relative padding applied to the app-ad button in setupHeaderButton.
	 */
	protected TextFitLayout.Padding getButtonPadding() {
		return new TextFitLayout.Padding(0.03f, 0.70f, 0.03f, 0.03f);
	}

	/**
	 * The more-apps section is shown only when the user lacks the full version and the caller did
	 * not hide it.
	 */
	protected void openInfoPage(boolean showInfo, boolean hideMoreApps) {
		Intent intent = createAboutIntent();
		intent.putExtra(AboutActivity.EXTRA_SHOW_INFO, showInfo);
        intent.putExtra(AboutActivity.EXTRA_SHOW_MORE_APPS, !UsageManager.isFullVersion(this) && !hideMoreApps);
		startActivityKeepingMusic(intent, true);
	}

	/**
	 * Caches the main background for mainLayout, which onCreate looks up before super.onCreate.
	 */
	@Override
	protected void initViews() {
		((VideoLibraryApp) getApplication()).cacheBackgroundView(mainLayout, R.drawable.main_background);
	}

	/**
	 * Fetches the messaging token and only logs it; a failure is logged and ignored.
	 */
	protected void fetchFcmToken() {
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
	        @Override
	        public void onComplete(Task<String> task) {
	            if (!task.isSuccessful()) {
	                Logger.error("BillingLibActivity", "Fetching FCM registration token failed", task.getException());
	                return;
	            }

	            // Get new FCM registration token
	            String token = task.getResult();

	            String msg = "fcm token: " + token;
	            Logger.debug("test", msg);
	        }
	    });
	}
	
	/**
	 * Fills the app-ad button from the ad-button config the app selects: icon, padding, text and
	 * click target. It returns early until setupAppAdButton has made the view and styles only
	 * TextFitButton views. The old icon is recycled before the new one is set, since onStart calls
	 * this again.
	 */
	protected void setupHeaderButton() {
		if (appAdButton == null) {
			return;
		}
		adButtonHelper = getVideoApp().selectAdButton();
		if (appAdButton instanceof TextFitButton) {
			TextFitButton selectButton = (TextFitButton) appAdButton;
			RectF iconRect = getButtonIconRect();
			Bitmap icon = adButtonHelper.loadIcon(this);
			selectButton.recycleIcon(true);
			selectButton.setOverlayBitmap(icon, iconRect, Matrix.ScaleToFit.CENTER);
			selectButton.setRelPadding(getButtonPadding());
			selectButton.setTypeface(Typeface.DEFAULT_BOLD);
			selectButton.setGravity(Gravity.CENTER);
			String text = adButtonHelper.getText(this, true);
			selectButton.setText(text);
			selectButton.setMaxSize(50f);
			View clickableView = appAdOverlay != null ? appAdOverlay : appAdButton;
			clickableView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Ads with links open the ad data screen; the rest open their link intent
					// directly.
					AdButtonLinks links = adButtonHelper.getLinks();
					if (links != null) {
						showAdData(links, true);
					} else {
						FileDownloader.openIntent(VideoEditor.this, adButtonHelper.getLinkIntent());
					}
				}
			});
		}
	}
	
	protected int getLayoutId() {
		return R.layout.main;
	}

	/**
	 * Once the full version is owned, a visible app-ad tile is hidden and the tiles are rebuilt
	 * from the current state.
	 */
	protected void hideProIfUnlocked() {
        if (UsageManager.isFullVersion(this) && appAdButton != null && appAdButton.getVisibility() == View.VISIBLE) {
            appAdButton.setVisibility(View.GONE);
            if (optionsContainer != null) {
                 optionsContainer.removeAllViews();
                setupOptions();
            }
        }
    }
    
    /**
     * After the unlock state is cleared, each pro-dependent view is refreshed.
     */
    @Override
	protected void clearUnlock() {
		super.clearUnlock();
		updateProVisibility();
		updateProInfo();
		updateInviteVisibility();
        hideProIfUnlocked();
	}

    protected void updateProInfo() {
		if (proInfoView != null) {
			proInfoView.setVisibility(UsageManager.isFullVersion(this) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	protected Point getScreenSize() {
		return new Point(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
	}

	/**
	 * AppLovin receives consent when GDPR is not required or was accepted.
	 */
	protected void updateAdConsent() {
        Context context = getApplicationContext();
		boolean gdprConditionsMet = !CommonDialogActivity.isGdprRequired(context) || CommonDialogActivity.isGdprAccepted(context);
		AppLovinPrivacySettings.setHasUserConsent(gdprConditionsMet, context);
	}

	@Override
	public void onProReset() {
		super.onProReset();
		updateGalleryVisibility();
	}

    protected String getMenuPageName() {
		return "menu_classic";
	}

	/**
	 * Shows the gallery tile unless canShowGallery() reports nothing to list; if that check
	 * throws, the tile stays visible.
	 */
	protected void updateGalleryVisibility() {
		if (galleryOption != null) {
            boolean visible;
            try {
                visible = !canShowGallery();
            } catch (RuntimeException e) {
                visible = true;
            }
			galleryOption.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A locked dialog is the onboarding one. Closing it offers the menu interstitial when the
	 * remote flag is on (default off).
	 */
	@Override
	protected void onProDialogDismissed(ProDialog proDialog) {
		super.onProDialogDismissed(proDialog);

        if (proDialog.isLocked()) {
            boolean onboardingAdsEnabled = ConfigUtil.getBoolean(this, AppLibraryApp.ONBOARDING_INTERSTITIAL_ENABLED, false);

            if (onboardingAdsEnabled) {
                AdEventLogger logger = new AdEventLogger(this, "onboarding");
                AdHelper.anyAdAccepts(logger, adLoaders.toArray(new AdDisplay[0]));
            }
        }
	}

	protected String getResolutionMessage() {
		return getString(R.string.resolution_dialog_message) + " " + getString(R.string.resolution_info);
	}

	/**
	 * Hides the more-apps label and icon for full-version users and cancels the icon's bounce
	 * animation at that point.
	 */
	protected void updateInviteVisibility() {
		if (moreAppsLabel == null || moreAppsIcon == null) {
			return;
		}
		
		final boolean showAd = !(UsageManager.isFullVersion(this));
		
		int visibility = showAd ? View.VISIBLE : View.INVISIBLE;
		moreAppsLabel.setVisibility(visibility);
		moreAppsIcon.setVisibility(visibility);
		
		if (visibility != View.VISIBLE) {
			Animation a = moreAppsIcon.getAnimation();
			if (a != null) 
				a.cancel();
		}
	}

	/**
	 * The view updates are posted to the UI thread after the superclass refresh.
	 */
	@Override
	protected void refreshProState(final boolean prev, final boolean purchaseCallbackWasRan) {
		super.refreshProState(prev, purchaseCallbackWasRan);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateProVisibility();
				updateProInfo();
				updateInviteVisibility();
				hideProIfUnlocked();
			}
		});
	}

	protected String getVideoMimeType() {
		return "video/*";
	}
	
	/**
	 * Shows the overlay for PROMO or NEW_USER_PROMO and restarts the countdown after cancelling
	 * any old one. Full-version users get no timer. The badge shows the discount from the
	 * subscription and promo prices, falling back to 50 for PROMO and 20 for the new-user promo
	 * when none can be computed. setupProButton must have created promoButton first.
	 */
	protected void updatePromoTimer() {
		if (promoOverlay != null) {
			int promoVisibility = (promoType == VideoLibraryApp.PromoType.PROMO) ? View.VISIBLE : View.INVISIBLE;
			int newUserPromoVisibility = (promoType == VideoLibraryApp.PromoType.NEW_USER_PROMO) ? View.VISIBLE : View.INVISIBLE;
			promoOverlay.setVisibility(
					(promoVisibility == View.VISIBLE || newUserPromoVisibility == View.VISIBLE)
					? View.VISIBLE : View.INVISIBLE);
			if (promoCountDown != null) promoCountDown.cancel();
			if (promoVisibility == View.VISIBLE) {
				if (!UsageManager.isFullVersion(this)) {
					promoCountDown = PromoHelper.startCountdown(this, promoTimerText);
				} else {
					promoVisibility = View.INVISIBLE;
				}
				Integer discount = PromoHelper.calculateDiscountPercent(this, UsageManager.getSubscriptionPriceMicros(this),
						UsageManager.getPromoPriceMicros(this));
				if (discount == null) discount = 50;
				promoButton.setText(String.valueOf(discount));
			} else if (newUserPromoVisibility == View.VISIBLE) {
				if (!UsageManager.isFullVersion(this)) {
					promoCountDown = PromoCountdown.startCountdown(this, promoTimerText);
				} else {
					newUserPromoVisibility = View.INVISIBLE;
				}
				Integer discount = PromoHelper.calculateDiscountPercent(this, UsageManager.getSubscriptionPriceMicros(this),
						UsageManager.getNewUserPromoPriceMicros(this));
				if (discount == null) discount = 20;
				promoButton.setText(String.valueOf(discount));	
			}
			if (promoTimerView != null) promoTimerView.setVisibility((promoVisibility == View.VISIBLE || newUserPromoVisibility == View.VISIBLE) ? View.VISIBLE : View.INVISIBLE);
		}
	}

    /**
     * Logs the open event whatever the superclass returned.
     */
    @Override
    public boolean showGdprDialog(boolean fromMain) {
        boolean showing = super.showGdprDialog(fromMain);
        getVideoApp().logAnalyticsEvent("opened_GDPRDialog");
        return showing;
    }

    protected void setupAboutButton() {
		View aboutButton = addOption(R.drawable.main_about_selector, R.string.main_about);
		aboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openAbout();
			}
		});
	}
	
	/**
	 * Rebuilds the tiles only when the visibility actually changes; setupOptions reaches this
	 * method again through setupProButton.
	 */
	protected void updateProVisibility() {
		if (proOption != null) {
			int prevVisibility = proOption.getVisibility();
			int newVisibility = shouldShowAds() 
					|| UsageManager.isFullVersionFromSubscription(this)
					|| UsageManager.isFullVersionFromPromo(this)
					|| UsageManager.isFullVersionFromNewUserPromo(this)
					|| UsageManager.isFullVersionFromQuarter(this) ? View.VISIBLE : View.GONE;
			if (prevVisibility != newVisibility){
				proOption.setVisibility(newVisibility);
				if (optionsContainer != null) {
					optionsContainer.removeAllViews();
					setupOptions();
				}
			}
		}
	}

	/**
	 * Handles source and editor returns. The movie dir is deleted after a pick, and after the
	 * editor unless the frame chooser is still editing; File.delete removes a directory only when
	 * it is empty.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getDebugLog().log("VideoEditor onActivityResult, requestCode=" + requestCode + ", resultCode=" + resultCode);

		File dir = FilePaths.getMovieDir(this);
		switch (requestCode) {
		case REQUEST_GALLERY:
		case REQUEST_CAMERA:
			dir.delete();
			// The chosen video is not opened here; onResume opens it after super.onResume.
			if (resultCode == RESULT_OK) {
				pendingResultIntent = data;
			} else {
				setVideoSourceShowing(false);
			}
			break;
		case REQUEST_EDITOR:
			if (!FrameChooser.isEditing()) {
				dir.delete();
			}
			pendingVideoInfo = null;
			pendingCopyResult = null;
			setCopyPending(false);
			// Every Nth editor return, with N from remote config, shows a pro prompt when ads are
			// shown. With N=3 it shows when the count before the increment is 0, 3, 6 and so on;
			// N=0 turns it off.
			long menuReturnPromoFreq = ConfigUtil.getLong(this, VideoLibraryApp.MENU_RETURN_PRO_DIALOG_FREQ_KEY, 0L);
			if (shouldShowAds() && menuReturnPromoFreq > 0 && UsageManager.getMenuReturnCount(this) % menuReturnPromoFreq == 0) {
			    if (getVideoApp().hasFeedbackUrl()) {
                    showProDialog(true);
                    getVideoApp().logAnalyticsEvent("opened_prodialog_menureturn");
                } else {
                    showUpgradeDialog(true);
                }
            }
			UsageManager.incrementMenuReturnCount(this);
			break;
		}
		// While a copy is pending, the source flow stays marked open.
		if (!copyPending) {
			videoSourceOpen = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Theme and content are set before super.onCreate, so mainLayout exists by the time it
		// runs.
		setTheme(R.style.AppTheme);
		setContentView(getLayoutId());
	
		mainLayout = (ViewGroup) findViewById(R.id.main_mainLayout);

		super.onCreate(savedInstanceState);

        getDebugLog().log(getClass().getSimpleName() + " onCreate"
                + ", autoloadProBuy=" + getIntent().getStringExtra(autoloadProBuyKey)
                + ", autoloadVideoUri=" + getIntent().getParcelableExtra(autoloadVideoUriKey)
                + ", autoloadExampleVideoId=" + getIntent().getStringExtra(autoloadExampleVideoIdKey)
                + ", autoloadPage=" + getIntent().getStringExtra(autoloadPageKey));

		// The menu starts silent and does not keep music playing by default.
		continueMusicDefault = false;
		setSoundEnabled(false);
		
		Uri videoUri = getIntent().getParcelableExtra(autoloadVideoUriKey);
		if (savedInstanceState == null && videoUri != null) {
			UsageManager.setAutoloadVideoUri(this, videoUri);
			getIntent().putExtra(autoloadVideoUriKey, (Parcelable) null);
		}

		String autoloadExampleVideoID = getIntent().getStringExtra(autoloadExampleVideoIdKey);
		if (savedInstanceState == null && autoloadExampleVideoID != null) {
			UsageManager.setAutoloadExampleVideoId(this, autoloadExampleVideoID);
			getIntent().putExtra(autoloadExampleVideoIdKey, (String) null);
		}

		// Pro-buy handling is flagged only for the exact value proBuyFlagValue.
		boolean autoloadProBuyHandling = proBuyFlagValue.equals(getIntent().getStringExtra(autoloadProBuyKey));

		if (savedInstanceState == null && autoloadProBuyHandling) {
			UsageManager.setAutoloadProBuyHandlingNeeded(this, autoloadProBuyHandling);
			getIntent().putExtra(autoloadProBuyKey, (String) null);
		}

		String autoloadPage = getIntent().getStringExtra(autoloadPageKey);

		if (savedInstanceState == null && !TextUtils.isEmpty(autoloadPage)) {
			UsageManager.setAutoloadPage(this, autoloadPage);
			getIntent().putExtra(autoloadPageKey, (String) null);
		}
		
		// A second instance on top of an existing task finishes itself. The rest of onCreate is
		// skipped for this instance.
		if (!isTaskRoot()) {
			finish();
			return;
		}
	
		// Fresh starts only: the frame chooser is opened and the launch is counted.
		if (savedInstanceState == null) {
			getVideoApp().openFrameChooser();
			UsageManager.incrementAppLaunchCount(this);
		}
		getVideoApp().getDualPromoHelper().setInstalled(true);
		getVideoApp().getDualPromoHelper().setProUsed(UsageManager.isFullVersion(this));
		if (getVideoApp().isPlayerFeedbackEnabled()) {
			getVideoApp().getSocialManager().handleInviteIntent(this, getIntent());
		}
		
		// Promo intents, the autoload pro dialog intent and example video intents become
		// UsageManager flags for later pickup; the first two only for users without the full
		// version.
		if (savedInstanceState == null) {
			boolean showProOnResume = PromoHelper.handlePromoIntent(this, getIntent());
			if (showProOnResume && !UsageManager.isFullVersion(this)) {
				UsageManager.setAutoloadProBuyHandlingNeeded(this, showProOnResume);
			}
			updatePromoType();
			if (AutoloadProDialogHelper.isAutoloadProDialogIntent(this, getIntent()) && !UsageManager.isFullVersion(this)) {
				UsageManager.setAutoloadProBuyHandlingNeeded(this, true);
			}

			String videoId = ExampleVideoIntents.getExampleVideoIdFromIntent(this, getIntent());
			if (!TextUtils.isEmpty(videoId)) {
				UsageManager.setAutoloadExampleVideoId(this, videoId);
			}
		}

		// On a fresh start, a shared video that arrives later triggers autoload; after a restore
		// it does not.
		networkMonitor = new ShareVideoObtainer(this, new ShareVideoObtainer.VideoObtainListener() {
			@Override
			public void onVideoObtained(ShareVideoObtainer obtainer, Uri uri) {
				if (savedInstanceState == null) {
					autoloadVideo();
				}
			}
		});

        MoreAppsActivity.showAppsDialog(getApplication(), null);
		AdsWindowActivity.showAdNow(getApplication(), null);

		getVideoApp().getAdsManager().startDownload(null);

		String unityAdId = getVideoApp().getAdsAppId();
		if (unityAdId != null) {
			// Once Unity Ads is initialized, consent is pushed and any Unity loaders in the
			// current list start loading.
			UnityAds.initialize(this, unityAdId, false, new IUnityAdsInitializationListener() {
				
				@Override
				public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
					Logger.error("test", "unity init failed with error=" + message);
				}
				
				@Override
				public void onInitializationComplete() {
					updateUnityConsent();
					List<BaseAd> loaders = adLoaders;
					if (loaders != null) {
						for (AdDisplay loader : loaders) {
							if (loader instanceof UnityAdsAd) {
								loader.loadAd();
							}
						}
					}
				}
			});
		}

		adBackground = findViewById(R.id.main_ad_bg);
		// The empty click listener makes the backdrop consume clicks, so taps do not reach the
		// menu below it.
		adBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		final VideoLibraryApp app = (VideoLibraryApp) getApplication();

		final View.OnClickListener videoSourceOpener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoEditor.this.showVideoSourceDialog();
			}
		};

		View startView = findViewById(R.id.main_startContainer);
		if (startView != null) {
			startView.setOnClickListener(videoSourceOpener);
		}

		View appLogo = findViewById(R.id.main_logo);
		if (appLogo != null) {
			appLogo.setOnClickListener(videoSourceOpener);
		}

		// Tile and header setup below need layoutInflater and optionsContainer set first.
		layoutInflater = LayoutInflater.from(this);
		optionsContainer = (LinearLayout) findViewById(R.id.main_options_container);

		getVideoApp().showEula();

		setupUpperButtons();
		setupOptions();
		setupInviteAndShare();

		setupMoreAppsButton();
		
		proInfoView = (TextView) findViewById(R.id.main_proInfo);
		updateProInfo();
		
		adContainer = (LinearLayout) findViewById(R.id.main_ad_container);
		
		if (savedInstanceState == null) {
			showAgeDialogIfNeeded();
		}

		// The callback decides under copyLock whether a finished copy opens now or waits for the
		// interstitial. Results that arrive once the activity is finishing are dropped.
		keyManager = new TaskManager(this, new TaskCallback() {

			@Override
			public void onProgress(String label, Integer progress) {
			}

			@Override
			public void onResult(CopyResult copyResult) {
				if (isFinishing())
					return;
				
				pendingVideoInfo = null;
				if (copyResult != null && copyResult.isSuccess()) {
					CopyVideoTask.VideoInfo result = (CopyVideoTask.VideoInfo) copyResult.getResult();
					synchronized (copyLock) {
						if (interstitialShowing) {
							pendingCopyResult = result;
						} else {
							openVideoResult(result.file.getAbsolutePath(), result);
						}
					}
				} else {
					synchronized (copyLock) {
						if (interstitialShowing) {
							copyFailed = true;
						} else {
							showCopyError();
						}
					}
				}
				logLoadedVideo(copyResult);
			}

			@Override
			public void onCancel() {
			}
		});
		// Reattaches a task left by a previous instance; pendingVideoInfo is null when none is
		// running.
		keyManager.attach(pendingVideoInfo);

		// A restored result opens at once unless the saved flag says an interstitial was showing;
		// otherwise a restored upgrade dialog is reopened.
		if (savedInstanceState != null) {
			this.pendingCopyResult = (CopyVideoTask.VideoInfo) savedInstanceState.getSerializable(copyResultSaveKey);
			this.interstitialShowing = savedInstanceState.getBoolean(interstitialShowingKey, false);

			if (pendingCopyResult != null && !interstitialShowing) {
				openVideoResult(pendingCopyResult.file.getAbsolutePath(), pendingCopyResult);
			} else if (wasUpgradeDialogRestored(savedInstanceState)) {
				showUpgradeDialog(true);
			}
		}

		showOptionalPromo();
		showContentPromo();
		runStorageTask();

		// Any recorded movie file left at that path is deleted.
		File recordedFile = FilePaths.getRecordedMoviePath(this);
		if (recordedFile != null) {
			recordedFile.delete();
		}

		if (getVideoApp().getRetentionRules() != null) {
			RetentionNotificationsManager.scheduleDaily(this);
		}
		// Once a day a worker reads the remote config value "notification" and shows the notification
		// it describes, unless a notification with its id was shown already.
		FRCNotificationService.schedule(this, FRCNotificationService.class, 1, TimeUnit.DAYS, "notification", FRCNotificationService.TAG, null);

		logInstallInfo();
        requestNotificationPermission(null, null);
        getVideoApp().logAnalyticsEvent(getMenuPageName());
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The source chooser is sized from the screen width: 90% in portrait, 60% in landscape,
		// with a height of 60% of that width. A 1080 px portrait screen gives 972x583. Cancelling
		// ends the source flow.
		if (id == DIALOG_VIDEO_SOURCE) {
			ViewGroup dialogLayout = (ViewGroup) this.getLayoutInflater().inflate(R.layout.video_source_dialog, null);

			// camera option
			ViewGroup cameraLayout = (ViewGroup) dialogLayout.findViewById(R.id.video_source_camera_layout);
			cameraLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VideoEditor.this.openCameraOrResolution();
					dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});
			TextFitTextView cameraText = (TextFitTextView) dialogLayout.findViewById(R.id.video_source_camera_text);
			cameraText.setMaxLines(1);

			// gallery option
			ViewGroup galleryLayout = (ViewGroup) dialogLayout.findViewById(R.id.video_source_gallery_layout);
			galleryLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openGalleryChooser();
					dismissDialog(DIALOG_VIDEO_SOURCE);
				}
			});
			TextFitTextView galleryText = (TextFitTextView) dialogLayout.findViewById(R.id.video_source_gallery_text);
			galleryText.setMaxLines(1);

			TabLabelStyler labelStyler = new TabLabelStyler();
			labelStyler.styleGroup(cameraText, galleryText);

			boolean portrait = isPortrait();
			float widthPercent = portrait ? 0.9f : 0.6f;
			float heightPercent = 0.6f;
			int dialogWidth = (int) (widthPercent * getResources().getDisplayMetrics().widthPixels);
			int dialogHeight = (int) (heightPercent * dialogWidth); 

			Dialog result = new Dialog(this);
			result.requestWindowFeature(Window.FEATURE_NO_TITLE);
			result.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialogWidth, dialogHeight));
			result.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					VideoEditor.this.setVideoSourceShowing(false);
				}
			});

			return result;
		} else if (id == DIALOG_RESOLUTION) {
			return createHideableDialog(DIALOG_RESOLUTION, getString(R.string.resolution_dialog_title), getResolutionMessage(), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchCamera();
				}
			}, false);
		} else if (id == UNLOCK_CONFIRMATION_DIALOG_ID) {
			return new AlertDialog.Builder(this).setTitle(R.string.unlock_confirmation_dialog_title)
					.setMessage(R.string.unlock_confirmation).setPositiveButton(android.R.string.ok, null).create();
		} else if (id == DIALOG_EXAMPLES) {
			// The count is read when the dialog is first built; a managed dialog is created once
			// per id, so later showings reuse that text.
			int count = ExampleVideosNotifier.getDownloadedCount(this);
			String countMessage = String.format(Locale.getDefault(), getString(R.string.example_videos_dialog_message1), count);
			String message = getString(R.string.example_videos_dialog_message0) + "\n\n" + countMessage;
			exampleDialog = new AlertDialog.Builder(this).setTitle(R.string.example_videos_dialog_title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
			return exampleDialog;
        } else if (id == DIALOG_INVITE) {
            return getVideoApp().getSocialManager().createInviteDialog(this,
                    !UsageManager.isFullVersion(this),
                    new Runnable() {
		                @Override
                        public void run() {
		                    shareInviteLink();
                        }
                    }, null);
		}
		return super.onCreateDialog(id, args);
	}

	/**
	 * Releases ads, the header icon, the copy task and networkMonitor. The running task is
	 * detached into the static field for the next instance. The music player is released only when
	 * finishing, not on a configuration change.
	 */
	@Override
	protected void onDestroy() {
		for (BaseAd adLoader : adLoaders) {
			if (adLoader != null) {
				adLoader.reset();
			}
		}

        if (launchAdLoader != null) {
            launchAdLoader.reset();
        }

		if (isFinishing()) {
			MusicManager.releasePlayer();
		}
		if (appAdButton instanceof TextFitButton) {
			((TextFitButton) appAdButton).recycleIcon(true);
		}
		if (keyManager != null) {
			pendingVideoInfo = (CopyTaskController) keyManager.detach();
			keyManager.release();
		}

		if (networkMonitor != null) {
			networkMonitor.release();
		}

		if (exampleDialog != null) {
			try {
                exampleDialog.dismiss();
            } catch (Throwable t) {}
		}

		dismissResolutionDialog();
		super.onDestroy();
	}

	/**
	 * Stops both the menu and launch interstitial loaders while paused.
	 */
	@Override
	protected void onPause() {
		for (BaseAd adLoader : adLoaders) {
			if (adLoader != null) {
				adLoader.onStop();
			}
		}

        if (launchAdLoader != null) {
            launchAdLoader.onStop();
        }

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_RESOLUTION) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			ViewUtils.applyDialogStyle(alertDialog);
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Loaders reload only once their cooldown has passed. A deferred pick is handled after
	 * super.onResume.
	 */
	@Override
	protected void onResume() {
		for (BaseAd adLoader : adLoaders) {
			if (adLoader != null) {
				adLoader.loadIfCooldownElapsed();
			}
		}

		if (launchAdLoader != null) {
		    launchAdLoader.loadIfCooldownElapsed();
        }

		super.onResume();
		if (pendingResultIntent != null) {
			handleIntentData(pendingResultIntent);
			pendingResultIntent = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save pending copy data during configuration changes and activity kills
		outState.putSerializable(copyResultSaveKey, pendingCopyResult);
		outState.putBoolean(interstitialShowingKey, interstitialShowing);
	}

	@Override
	protected void onStart() {
		// Refreshes each pro-, ad- and promo-dependent view before super.onStart, and restarts the
		// example video that onStop stopped.
		setupHeaderButton();
		updateProVisibility();
		updateProInfo();
		updateInviteVisibility();
        hideProIfUnlocked();
		updateAdVisibility();
		updateGalleryVisibility();
		updatePromoType();

		if (exampleVideo != null) {
			exampleVideo.start();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		// A pending copy keeps the music playing across the switch to the editor.
		if (copyPending) {
			continueMusic = true;
		}

		if (exampleVideo != null) {
			exampleVideo.stopPlayback();
		}
		if (promoCountDown != null) promoCountDown.cancel();
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The fullscreen flag is applied again 0.5, 1.5, 2.5 and 4 s after focus returns.
		if (hasFocus) {
			Runnable runFlags = new Runnable() {
				@Override
				public void run() {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			};
			getWindow().getDecorView().postDelayed(runFlags, 500);
			getWindow().getDecorView().postDelayed(runFlags, 1500);
			getWindow().getDecorView().postDelayed(runFlags, 2500);
			getWindow().getDecorView().postDelayed(runFlags, 4000);
		}
	}
	
	/**
	 * The tile opens the link only when some activity can handle it.
	 */
	protected View addLinkOption(int constIconRes, String text, final String link) {
		View view = addTextOption(constIconRes, text);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				if (getPackageManager().queryIntentActivities(intent, 0).size() > 0) startActivity(intent);
			}
		});
		return view;
	}
	
	/**
	 * Commits three Unity metadata entries: gdpr.consent from the GDPR state, privacy.mode set to
	 * mixed, and user.nonbehavioral as the inverse of that state.
	 */
	protected void updateUnityConsent() {
        Context context = getApplicationContext();
		boolean gdprConditionsMet = !CommonDialogActivity.isGdprRequired(context) || CommonDialogActivity.isGdprAccepted(context);
		MetaData gdprMetaData = new MetaData(this);
		gdprMetaData.set("gdpr.consent", gdprConditionsMet);
		gdprMetaData.commit();
		// Set the Default Consent Status
		MetaData privacyMetaData = new MetaData(this);
		privacyMetaData.set("privacy.mode", "mixed");
		privacyMetaData.commit();
		// Update the Consent Status
		MetaData usersConsent = new MetaData(this);
		usersConsent.set("user.nonbehavioral", !gdprConditionsMet);
		usersConsent.commit();
	}

	protected void setupUsersContent(View button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), UsersContentActivity.class);
                startActivityKeepingMusic(intent, true);
			}
		});
	}

	/**
	 * Maps the GDPR state to Vungle opt-in or opt-out, passing the fixed string 1.0.0.
	 */
	protected void updateVungleConsent() {
		boolean optedIn = !CommonDialogActivity.isGdprRequired(this) || CommonDialogActivity.isGdprAccepted(this);
		Vungle.updateConsentStatus(optedIn ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, "1.0.0");
	}

	/**
	 * The gallery tile is primary-sized only when the new-user promo is off.
	 */
	protected void setupGalleryOption() {
		View.OnClickListener runner = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openGallery();
			}
		};
		galleryOption = addSizedOption(R.drawable.main_option_gallery_selector, R.string.main_option_gallery, isGalleryOptionEnabled());
		galleryOption.setOnClickListener(runner);
	}

	protected boolean isGalleryOptionEnabled() {
		return !getVideoApp().isNewUserPromoEnabled();
	}

	@Override
	protected void onPurchasesLoaded(Map<String, com.android.billingclient.api.SkuDetails> details, List<com.android.billingclient.api.Purchase> purchases) {
		super.onPurchasesLoaded(details, purchases);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePromoTimer();
			}
		});
	}

	/**
	 * Sets up the invite icon and label: clicks open the invite dialog, the label width follows
	 * the icon once it is laid out, and both show only with player feedback enabled.
	 */
	protected void setupInviteButton() {
		inviteLabel = (TextFitTextView) findViewById(R.id.main_inviteLabel);
		inviteLabel.setMaxLines(2);
		inviteLabel.setText(inviteLabel.getText().toString().toUpperCase(Locale.getDefault()));

		final View.OnClickListener inviteAction = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showDialog(DIALOG_INVITE);
			}
		};
		
		inviteLabel.setOnClickListener(inviteAction);

		inviteIcon = (ImageView) findViewById(R.id.main_invite);
		inviteIcon.setOnClickListener(inviteAction);

		inviteIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) inviteIcon.getLayoutParams();
				LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) inviteLabel.getLayoutParams();
				// The width is the icon's plus twice the margin difference; icon 100 px, icon
				// margin 10 and label margin 4 give 112 px. The listener removes itself so this
				// runs once.
				labelParams.width = inviteIcon.getWidth() + (iconParams.leftMargin - labelParams.leftMargin) * 2;
				inviteLabel.setLayoutParams(labelParams);
				inviteIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		boolean enabled = getVideoApp().isPlayerFeedbackEnabled();

		inviteIcon.setVisibility(!enabled ? View.GONE : View.VISIBLE);
		inviteLabel.setVisibility(inviteIcon.getVisibility()); 
	}

	/**
	 * Replaces the invite listeners with the share action and makes both views visible, whatever
	 * setupInviteButton chose.
	 */
	protected void setupInviteAndShare() {
		setupInviteButton();
		View.OnClickListener listener =  new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				shareApp();
			}};
		inviteLabel.setOnClickListener(listener);
		inviteIcon.setOnClickListener(listener);
		inviteLabel.setVisibility(View.VISIBLE);
		inviteIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds a tile that opens a fixed social page when some app can handle it.
	 */
	protected void setupLikeButton() {
		View likeButton = addOption(R.drawable.main_like_selector, R.string.main_like);
		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri uri = Uri.parse("https://www.facebook.com/example");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				if (getPackageManager().queryIntentActivities(i, 0).size() > 0) startActivityKeepingMusic(i, false);
			}
		});
	}

	/**
	 * Sets up the more-apps label and icon, sizes the label to the icon, and starts a repeating
	 * bounce on the icon.
	 */
	protected void setupMoreAppsButton() {
		moreAppsLabel = (TextFitTextView) findViewById(R.id.main_moreAppsLabel);
		moreAppsLabel.setMaxLines(2);
		moreAppsLabel.setText("AD: " + getString(R.string.menu_more).toUpperCase(Locale.getDefault()));
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMoreApps(/*showInfo:*/false);
			}
		};
		
		moreAppsLabel.setOnClickListener(listener);
		
		moreAppsIcon = (ImageView) findViewById(R.id.main_moreApps);
		moreAppsIcon.setOnClickListener(listener);

		moreAppsIcon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) moreAppsIcon.getLayoutParams();
				LinearLayout.LayoutParams moreAppsParams = (LinearLayout.LayoutParams) moreAppsLabel.getLayoutParams();
				// Same sizing as the invite label, using right margins; the listener runs once.
				moreAppsParams.width = moreAppsIcon.getWidth() + (iconParams.rightMargin - moreAppsParams.rightMargin) * 2;
				moreAppsLabel.setLayoutParams(moreAppsParams);
				
				moreAppsIcon.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
		
		// The bounce height is 2.5% of the screen height in portrait and 4% in landscape, so 48 px
		// on a 1920 px portrait screen.
		final float moveUpFactor = isPortrait() ? 0.025f : 0.040f;
		float moveUp = -moveUpFactor * getResources().getDisplayMetrics().heightPixels;
		final int repetitions = 3;
		final TranslateAnimation bounceAnim = new TranslateAnimation(0, 0, 0, moveUp);
		bounceAnim.setInterpolator(this,
				android.R.anim.decelerate_interpolator);
		bounceAnim.setDuration(750);
		bounceAnim.setRepeatCount(1);
		bounceAnim.setRepeatMode(Animation.REVERSE);
		bounceAnim.setStartOffset(2000);
		// The first bounce starts after 2 s, and each bounce goes up and back through one REVERSE
		// repeat. onAnimationEnd counts the plays and restarts with a 3 s gap until 3 have run.
		bounceAnim.setAnimationListener(new Animation.AnimationListener() {
			int count = 0;
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				bounceAnim.setStartOffset(0);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				count++;
				if (count < repetitions) {
					bounceAnim.reset();
					bounceAnim.setStartOffset(0);
					bounceAnim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + 3000); // wait 3s between bounces
				}
			}
		});

		moreAppsIcon.startAnimation(bounceAnim);

		// Applies the full-version hiding right away.
		updateInviteVisibility();
	}
	
	/**
	 * Adds the pro tile with its promo overlay. A click opens the pro dialog only when, at that
	 * moment, the same condition as in setupOptions holds. The promo views are made before
	 * updatePromoTimer, which needs them.
	 */
	protected void setupProButton() {
        proOption = addOption(R.drawable.main_pro_selector, R.string.main_pro);
		proOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (shouldShowAds() || UsageManager.isFullVersionFromSubscription(getApplicationContext())
						|| UsageManager.isFullVersionFromPromo(getApplicationContext())
						|| UsageManager.isFullVersionFromNewUserPromo(getApplicationContext())
						|| UsageManager.isFullVersionFromQuarter(getApplicationContext())) {
					openProDialog();
				}
			}
		});
		promoOverlay = (ViewGroup) proOption.findViewById(R.id.main_option_overlay_container);
		View promoVisuals = layoutInflater.inflate(
				R.layout.main_option_pro_promo,
				promoOverlay, false);
		promoTimerView = (ViewGroup) promoVisuals.findViewById(R.id.main_option_pro_promo_timer);
		promoTimerText = (TextView) promoVisuals.findViewById(R.id.main_option_pro_promo_timer_text);
		promoButton = (TextFitButton) promoVisuals.findViewById(R.id.main_option_pro_promo_icon);
		promoOverlay.addView(promoVisuals, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		updatePromoTimer();
		updateProVisibility();
	}
	
	protected void setupRateButton() {
		View rateButton = addOption(R.drawable.main_rate_selector, R.string.main_rate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showRating(true);
			}
		});
	}

    /**
     * Adds an app-ad tile with no text; setupHeaderButton fills it later.
     */
    protected void setupAppAdButton() {
        appAdOverlay = addTextOption(R.drawable.main_app_ad_selector, null);
        appAdButton = appAdOverlay.findViewById(R.id.main_option_button);
	}
}
