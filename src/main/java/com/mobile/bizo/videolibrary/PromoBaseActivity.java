/*
 * Adds promotion, ad and in-app billing behavior on top of CommonDialogActivity for the app's
 * screens. onCreate starts billing setup when isBillingEnabled() is true, restores the remembered
 * price and any open dialogs, and recomputes promoType; the first onResume posts a delayed initAds
 * call. Billing callbacks (onInventoryLoaded, onPurchasesLoaded) copy store prices into
 * UsageManager and clear each full-version source flag whose SKU is not owned, while purchase
 * callbacks end in refreshProState, which marks full version and refreshes the dialogs, ads and
 * go-pro button on the UI thread. The instance fields promoType, currentPrice, proDialog and
 * pendingActionHandled are shared by these paths, and the static adInitState is shared by every
 * instance. Pending autoload actions wait until the superclass's setupDone is true.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.common.AsyncTaskRunner;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ConfigUtil;
import com.mobile.bizo.common.DebugLogger;
import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.StoreProduct;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.promotion.PromoOffer;
import com.mobile.bizo.promotion.PromoSchedule;
import com.mobile.bizo.social.InvitesHelper;
import com.mobile.bizo.videolibrary.R;
import com.mobile.bizo.videolibrary.VideoLibraryApp.PromoType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must implement initViews, which runs from both onCreate and every onResume, so it has
 * to tolerate being called many times on the same instance.
 */
public abstract class PromoBaseActivity extends CommonDialogActivity {

    /**
     * Lifecycle of the Mobile Ads SDK start-up: initAds moves it to INIT_IN_PROGRESS and the SDK
     * completion callback moves it to INIT_DONE. No branch here returns it to NOT_INITIALIZED, so
     * the body of initAds runs at most once while the class stays loaded.
     */
    public enum AdInitState {
        NOT_INITIALIZED, INIT_IN_PROGRESS, INIT_DONE;
    }
    
    /**
     * Id passed to showDialog by showUnlockConfirmation and matched in onCreateDialog to build the
     * unlock confirmation alert.
     */
    protected static final int UNLOCK_CONFIRMATION_DIALOG_ID = 781293;
    
    /**
     * Name of the private SharedPreferences file that stores one boolean per dialog id, written by
     * setDialogShown and read by isDialogShown.
     */
    protected static final String DIALOG_PREFERENCES_NAME = "dialogPreferences";

    protected View goProButton;
    protected AdView adView;
    /**
     * Becomes true once any autoload action (pro dialog, example video or web page) has run; after
     * that showProDialogIfNeeded, openUsersContentIfPending and openWebPageIfPending do nothing
     * for this instance. It is not written to the saved state, so a recreated activity starts with
     * false.
     */
    protected boolean pendingActionHandled;
    /**
     * Non-null after the first onResume; this is what keeps initAds from being posted again on
     * later resumes.
     */
    protected Handler initHandler;
    /**
     * Set only by markPromoShown, so onAdsInitialized and onResume can tell whether this instance
     * has already run it.
     */
    protected boolean billingSetupDone;
    /**
     * Starts as NORMAL and is changed only by updatePromoType, which never sets it back to NORMAL.
     * It picks the SKU bought from the pro dialog, the price in getPromoPrice and the type given
     * to the dialog.
     */
    protected PromoType promoType = PromoType.NORMAL;

    protected ProDialog proDialog;
    
    protected FloatingAdDialog floatingAdDialog;
    /**
     * Saved-state key telling onCreate to call showFloatingAd(true) after recreation.
     */
    protected static final String FLOATING_AD_SHOWING_KEY = "floatingAdShowing";
    /**
     * Saved-state key telling onCreate to rebuild the pro dialog through restoreProDialog.
     */
    protected static final String PRO_DIALOG_SHOWING_KEY = "proDialogShowing";
    /**
     * Saved-state key holding the bundle produced by proDialog.saveState(), or null when there was
     * no dialog.
     */
    protected static final String PRO_DIALOG_STATE_KEY = "proDialogState";
    /**
     * Last known subscription price as a display string. It comes from the billing callbacks, the
     * saved state or UsageManager, and getPromoPrice falls back to it.
     */
    protected String currentPrice;
    /**
     * 24 * 60 * 60 = 86400. isSessionExpired compares it directly with
     * AppLifecycleTracker.getAppStartDuration(), so both values must use the same unit.
     */
    protected static final long ONE_DAY_SECONDS = 24 * 60 * 60;
    protected static final String SUBSCRIPTION_PRICE_KEY = "subscriptionPrice";
    /**
     * Static, so the state carries over between activities: an activity created after another one
     * finished initialization sees INIT_DONE immediately.
     */
    protected static AdInitState adInitState = AdInitState.NOT_INITIALIZED;

    /**
     * True between the end of this class's onStart and the start of its onStop.
     */
    protected boolean isStarted;
    protected AppLifecycleTracker lifecycleTracker;
    /**
     * Set before super.onCreate runs, from whether a saved-state bundle was given; true means the
     * activity is being recreated rather than opened fresh.
     */
    protected boolean loadWasStarted;
    protected static final int RETRY_LIMIT = 3;
	
    /**
     * Called from onCreate after billing setup has started and again from every onResume.
     */
    protected abstract void initViews();

    /**
     * When the layout has no view with this id, findViewById returns null and setGoProButton
     * leaves the field null without attaching a listener.
     */
    protected void bindGoProButton(int id) {
        View button = findViewById(id);
        setGoProButton(button);
    }

    /**
     * A click opens the non-closeable pro dialog when the app hasFeedbackUrl(), and logs an event
     * named after the concrete subclass, for example "opened_prodialog_gopro_VideoEditor";
     * otherwise it opens the upgrade dialog with a cancel button. Visibility is applied right away
     * so the button does not flash before the first refresh.
     */
    protected void setGoProButton(View view) {
        goProButton = view;

        if (goProButton != null) {
            goProButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (getVideoApp().hasFeedbackUrl()) {
                        showProDialog(false);
                        getVideoApp().logAnalyticsEvent("opened_prodialog_gopro_" + PromoBaseActivity.this.getClass().getSimpleName());
                    } else {
                        showUpgradeDialog(true);
                    }
                }
            });

            updateGoProButtonVisibility();
        }
    }

    /**
     * The button is visible only when both conditions hold: the user does not own the full version
     * and the app enables the go-pro button. Either a purchase or the flag being off hides it with
     * GONE, so it takes no layout space.
     */
    protected void updateGoProButtonVisibility() {
        boolean fullVersion = UsageManager.isFullVersion(this);
        boolean gopro = getVideoApp().isGoProButtonEnabled();
        
        if (goProButton != null) {
            goProButton.setVisibility(fullVersion || !gopro ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * applyNewUserPromo runs first so the new-user flags read below are current. PROMO wins when
     * both promos qualify, and each branch also needs its SKU to be non-empty. If neither branch
     * matches, the previous value stays, so an activity that has switched to a promo keeps it
     * until it is recreated.
     */
    protected void updatePromoType() {
        PromoCountdown.applyNewUserPromo(this);
        
        if (!TextUtils.isEmpty(getVideoApp().getBannerId()) && (UsageManager.isPromoActive(this) || UsageManager.isFullVersionFromPromo(this))) {
            promoType = PromoType.PROMO;
        } else if (!TextUtils.isEmpty(getVideoApp().getPromoUrl()) && (UsageManager.isNewUserPromoActive(this) || UsageManager.isFullVersionFromNewUserPromo(this))) {
            promoType = PromoType.NEW_USER_PROMO;
        }
    }

    /**
     * Leaves the container's visibility untouched on failure, because it passes hideAdOnFailure as
     * false.
     */
    protected boolean loadBannerAd(String adUnitId, AdSize adSize, ViewGroup container) {
        return loadBannerAdWithListener(adUnitId, adSize, container, false);
    }
    
    @Override
    protected boolean hasFeatureName() {
        return ((VideoLibraryApp) getApplication()).isDebugBuild();
    }
    
    @Override
    protected String getFeatureName() {
        return ((VideoLibraryApp) getApplication()).getProductId();
    }

    /**
     * Only users without the full version get an AdView. Each call creates a new one, adds it to
     * the container and replaces the adView field, so onPause, onResume and onDestroy reach only
     * the latest view. The result reports whether loadAd was issued without throwing; the ad
     * itself loads asynchronously, and its outcome reaches the listener.
     */
    protected boolean loadBannerAdWithListener(String adUnitId, AdSize adSize, ViewGroup container, final boolean hideAdOnFailure) {
        if (!UsageManager.isFullVersion(this)) {
            adView = new AdView(this);
            adView.setAdSize(adSize);
            adView.setAdUnitId(adUnitId);
            
            container.addView(adView);

            AdRequest.Builder builder = new AdRequest.Builder();
            
            // When GDPR applies and personalized ads were not accepted, the AdMob network extras
            // carry npa=1, which asks for non-personalized ads.
            if (isGdprRequired(this) && !isPersonalizedAdsAccepted(this)) {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdRequest adRequest = builder.build();
            
            if (hideAdOnFailure) {
                // Any listener already on the fresh AdView is wrapped: every callback is forwarded
                // to it when it exists. A failed load hides the whole container and a successful
                // load shows it again, so an empty slot takes no space.
                final AdListener originalListener = adView.getAdListener();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (originalListener != null) {
                            originalListener.onAdClosed();
                        }
                    }
                    
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        if (originalListener != null) {
                            originalListener.onAdFailedToLoad(error);
                        }
                        
                        container.setVisibility(View.GONE);
                    }
                    
                    @Override
                    public void onAdOpened() {
                        if (originalListener != null) {
                            originalListener.onAdOpened();
                        }
                    }
                    
                    @Override
                    public void onAdClicked() {
                        if (originalListener != null) {
                            originalListener.onAdClicked();
                        }
                    }
                    
                    @Override
                    public void onAdLoaded() {
                        if (originalListener != null) {
                            originalListener.onAdLoaded();
                        }
                        
                        container.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onAdImpression() {
                        if (originalListener != null) {
                            originalListener.onAdImpression();
                        }
                    }
                  });
            }
           
            // If loadAd throws, the field is cleared so the lifecycle methods skip the view. The
            // view has already been added to the container and stays there.
            try {
                adView.loadAd(adRequest);
                return true;
            } catch (Exception e) {
                adView = null;
                return false;
            }
        } else {
            // A full-version user still gets the container hidden when the caller asked for
            // hiding, so a slot reserved for the ad does not stay visible.
            if (hideAdOnFailure) {
                container.setVisibility(View.GONE);
            }
            return false;
        }
    }
    
    /**
     * Runs only once per instance and only after GDPR consent when GDPR applies. The autoload
     * state is cleared before the player opens, so the next onStart or onSetupFinished does not
     * open the same example video again.
     */
    protected boolean openUsersContentIfPending() {
    	if (pendingActionHandled) {
    		return false;
    	}

    	if (isGdprRequired(this) && !isGdprAccepted(this)) {
            return false;
        }
    	
        // A null id means no example video is waiting; returning false lets checkPendingPromos try
        // the web page next.
        String videoId = UsageManager.getAutoloadExampleVideoId(this);
        if (videoId != null) {
            pendingActionHandled = true;
            UsageManager.clearAutoloadState(this);
            UsersContentActivity.openYoutubePlayer(this, videoId);
            return true;
        }
        
        return false;
    }

    /**
     * Shares the once-only and GDPR rules with openUsersContentIfPending. The stored URL gets the
     * device language appended as a query parameter; for a German locale, getLanguage() returns
     * "de", so lang=de is added after any existing parameters.
     */
    protected boolean openWebPageIfPending() {
    	if (pendingActionHandled) {
    		return false;
    	}

    	if (isGdprRequired(this) && !isGdprAccepted(this)) {
            return false;
        }
    	
        String url = UsageManager.getAutoloadPage(this);
        
        if (!TextUtils.isEmpty(url)) {
            pendingActionHandled = true;
            UsageManager.clearAutoloadState(this);
            startActivity(WebPageActivity.createIntent(this, Uri.parse(url).buildUpon().appendQueryParameter("lang", Locale.getDefault().getLanguage()).build().toString(), null));
        }
        
        return false;
    }

    /**
     * Returns true only when it acted. When a pending action was already handled or full version
     * is owned, the stored request is dropped instead. Otherwise it waits until setupDone is
     * true.
     */
    protected boolean showProDialogIfNeeded() {
    	// Owning the full version or having already handled an action clears the stored pro-buy
    	// request, so it never fires later.
    	if (pendingActionHandled || UsageManager.isFullVersion(this)) {
    		UsageManager.setAutoloadProBuyHandlingNeeded(this, false);
    	} else if (UsageManager.isAutoloadProBuyHandlingNeeded(this) && setupDone) {
    		// With hasFeedbackUrl() the closeable subscription dialog opens; otherwise a one-time
    		// purchase starts for the SKU picked by getActivePromoText.
    		boolean subscriptionOffered = getVideoApp().hasFeedbackUrl();
            if (subscriptionOffered) {
                showProDialog(true);
                getVideoApp().logAnalyticsEvent("opened_prodialog_autoload");
            } else {
                purchaseItem(getActivePromoText());
            }
            
            // Marking the action handled and clearing the autoload state stops the onStart and
            // onSetupFinished calls that follow from opening it again.
            pendingActionHandled = true;
            UsageManager.clearAutoloadState(this);

            return true;
    	}
    	
    	return false;
    }
    
    /**
     * Ads need isBillingEnabled and no full version.
     */
    protected boolean shouldShowAds() {
        return isBillingEnabled() && !UsageManager.isFullVersion(getApplicationContext());
    }

    /**
     * Only the AdView itself is hidden; a container that loadBannerAdWithListener made visible
     * keeps its own visibility.
     */
    protected void updateAdVisibility() {
        boolean fullVersion = UsageManager.isFullVersion(this);
        
        if (adView != null) {
            adView.setVisibility(fullVersion ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * One cross-promotion entry that opens a Play Store details link through the market scheme,
     * shown with its own drawable and label string.
     */
    @Override
    protected List<StoreProduct> getPromoApps() {
        List<StoreProduct> items = new ArrayList<StoreProduct>();
        items.add(new StoreProduct(0, "", AdButtonLinks.ContentType.MARKET, "market://details?id=" + "com.mobile.bizo.tattoo.two",
                R.drawable.tattoo, Integer.valueOf(R.string.tattoo_ad)));
        return items;

    }

    protected boolean isPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    protected VideoLibraryApp getVideoApp() {
        return ((VideoLibraryApp) getApplication());
    }

    protected SharedPreferences getDialogPreferences() {
        return getSharedPreferences(DIALOG_PREFERENCES_NAME, MODE_PRIVATE);
    }
    
    /**
     * Any Throwable from dismiss is swallowed, including the one raised when floatingAdDialog is
     * null. The field is cleared only when dismiss returns normally.
     */
    public void dismissFloatingAd() {
    	try {
	        floatingAdDialog.dismiss();
            floatingAdDialog = null;
    	} catch (Throwable e) {
    	}
    }

    /**
     * Returns false without building anything while the pro dialog is showing, when the full
     * version is owned, or when a floating ad is already on screen. Otherwise it builds a new
     * dialog using the current promo price and the app's ad interval, and returns what showFor
     * reports for adsClosed. Confirming opens the closeable pro dialog.
     */
    public boolean showFloatingAd(boolean adsClosed) {
    	if(!isProDialogDismissed()) {
    		return false;
    	}
    	
    	boolean isPurchased = UsageManager.isFullVersion(this);
        
    	if (isPurchased) {
            return false;
        }
    	
    	if (floatingAdDialog != null && floatingAdDialog.isShowing()) {
    		return false;
    	}
    	
    	floatingAdDialog = new FloatingAdDialog(this, getVideoApp().getTracker(), getPromoPrice(), getVideoApp().getAdsIntervalMillis());
        floatingAdDialog.setConfirmListener(new FloatingAdDialog.OnConfirmListener() {
            @Override
            public void onConfirm(FloatingAdDialog adDialog) {
                showProDialog(true);
                getVideoApp().logAnalyticsEvent("opened_prodialog_floatingad");
            }
        });
        
        return floatingAdDialog.showFor(adsClosed);
    }

    /**
     * A null state means a fresh dialog with the details view not restored.
     */
    protected void showProDialog(boolean closeable) {
        showProDialogWithState(closeable, null);
    }
    
    /**
     * The closeable choice is read back from the saved bundle, so a restored dialog keeps the
     * cancel option it had before recreation.
     */
    protected void restoreProDialog(Bundle savedInstanceState) {
        boolean closeable = ProDialog.readCancelShowing(savedInstanceState);
        
        showProDialogWithState(closeable, savedInstanceState);
    }

    /**
     * Each call builds a new ProDialog and stores it in proDialog without dismissing an earlier
     * one. The open event is logged only when the details view is not being restored, so reopening
     * a dialog that showed details does not count as a new open.
     */
    protected void showProDialogWithState(boolean closeable, Bundle savedInstanceState) {
        boolean showDetails = ProDialog.readDetailsShowing(savedInstanceState);
        
        if (!showDetails) {
            getVideoApp().logAnalyticsEvent("opened_prodialog");
        }
        
        proDialog = createProDialog(getVideoApp().getProWindowAdsInfo(), getVideoApp().getProFeaturesFree(), getVideoApp().getProWindowInfoAds(), closeable, getPromoPrice(), promoType, savedInstanceState);
        proDialog.setPromoType(promoType);
        proDialog.setListener(new ProDialog.ProDialogListener() {
            @Override
            public void onClosed(ProDialog dialog) {
                onProDialogDismissed(dialog);
            }
            
            @Override
            public void onBuyClicked(ProDialog dialog) {
                // The bought SKU follows the current promo type. Any other type passes null to
                // purchaseSubscription.
                String sku;
                if (promoType == PromoType.NORMAL) {
                    sku = getVideoApp().getFeedbackUrl();
                } else if (promoType == PromoType.PROMO) {
                    sku = getVideoApp().getBannerId();
                } else if (promoType == PromoType.NEW_USER_PROMO) {
                    sku = getVideoApp().getPromoUrl();
                } else {
                    sku = null;
                }
                
                purchaseSubscription(sku);
            }
            
            // The SKU shown on the subscription management page follows what the user owns: promo
            // first, then new-user promo, then the getDualPromoId SKU, and otherwise the
            // getFeedbackUrl SKU. Locale.US keeps the formatting independent of the device locale.
            @Override
            public void onManageClicked(ProDialog dialog) {
                String sku = getVideoApp().getFeedbackUrl();
                if (UsageManager.isFullVersionFromPromo(PromoBaseActivity.this)) {
                    sku = getVideoApp().getBannerId();
                } else if (UsageManager.isFullVersionFromNewUserPromo(PromoBaseActivity.this)) {
                    sku = getVideoApp().getPromoUrl();
                } else if (UsageManager.isFullVersionFromQuarter(PromoBaseActivity.this)) {
                    sku = getVideoApp().getDualPromoId();
                }
                
                Log.i("test", "manageSub sku=" + sku);
                String url = String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s", sku, getApplicationInfo().packageName);                               
                FileDownloader.openUrl(PromoBaseActivity.this, url);
            }
            
            @Override
            public void onRestoreClicked(ProDialog dialog) {
                restorePurchases();
            }
        });
        // Only plan dialogs of this subtype get the short-plan listener. Downgrade passes the SKU
        // found from the ownership flags first and getDualPromoId second. Upgrade passes
        // getDualPromoId first and a SKU chosen from promoType second, rather than from ownership.
        // Both pass the same number 1 as the third argument.
        if (proDialog instanceof ShortSubPlanDialog) {
            ((ShortSubPlanDialog) proDialog).setListener(new ShortSubPlanDialog.PlanSelectionListener() {
                @Override
                public void onBuyShortClicked(ProDialog dialog) {
                    purchaseSubscription(getVideoApp().getDualPromoId());
                }

                @Override
                public void onDowngradeClicked(ProDialog dialog) {
                    String from = getVideoApp().getFeedbackUrl();
                    if (UsageManager.isFullVersionFromPromo(PromoBaseActivity.this)) {
                        from = getVideoApp().getBannerId();
                    } else if (UsageManager.isFullVersionFromNewUserPromo(PromoBaseActivity.this)) {
                        from = getVideoApp().getPromoUrl();
                    }
                    
                    updateSubscription(from, getVideoApp().getDualPromoId(), 1);
                }

                @Override
                public void onUpgradeClicked(ProDialog dialog) {
                    String from = getVideoApp().getFeedbackUrl();
                    if (promoType == PromoType.PROMO) {
                        from = getVideoApp().getBannerId();
                    } else if (promoType == PromoType.NEW_USER_PROMO) {
                        from = getVideoApp().getPromoUrl();
                    }
                    
                    updateSubscription(getVideoApp().getDualPromoId(), from, 1);
                }
            });
        }
        proDialog.show();
    }
    
    /**
     * True when no pro dialog was ever created or the last one is not on screen; showFloatingAd
     * uses this to avoid stacking over it.
     */
    public boolean isProDialogDismissed() {
        return (proDialog == null || !proDialog.isShowing());
    }
    
    /**
     * Swallows any Throwable, including the NullPointerException when no pro dialog was ever
     * created, so onDestroy can call it unconditionally.
     */
    protected void dismissProDialog() {
        try {
            proDialog.dismiss();
        } catch (Throwable t) {
        }
    }
    
    /**
     * When dual promotion yields a next app, a custom view shows the message, the app icon and
     * advancedUnlockText as its own line, hidden when that text is null. Without such an app, the
     * text is appended to the message after a blank line, so "M" and "K" become "M\n\nK".
     */
    protected void showUpgradeMessageDialog(String advancedUnlockText, String buttonText, DialogInterface.OnClickListener listener) {
        DualPromoManager.PromoApp upgradeApp = getVideoApp().isDualPromoEnabled() ? getVideoApp().getDualPromoHelper().findNextPromoApp() : null;

        String message = getUpgradeMessage(getActivePromoText());
        
        View view = null;
        if (upgradeApp != null) {
            view = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null, false);
            ((TextView) view.findViewById(R.id.upgrade_message_main)).setText(message);
            
            TextView tv = (TextView) view.findViewById(R.id.upgrade_message_key);
            tv.setText(advancedUnlockText);
            tv.setVisibility(advancedUnlockText == null ? View.GONE : View.VISIBLE);
            
            ((ImageView) view.findViewById(R.id.upgrade_icon)).setImageResource(upgradeApp.iconRes);
        } else if (advancedUnlockText != null) {
            message += "\n\n" + advancedUnlockText;
        }
        
        buildUpgradeDialog(getActivePromoText(), getProSku(), message, view, buttonText, listener);
    }

    @Override
    protected String getUpgradeMessage(String proTag) {
        return getVideoApp().getUpgradeMessage(this);
    }

    /**
     * withCancelButton controls both the cancel button and whether the unlock hint line in the
     * custom view is visible. Without a dual-promo app, no custom view is passed.
     */
    protected void showUpgradeDialog(boolean withCancelButton) {
        boolean dualPromoEnabled = getVideoApp().isDualPromoEnabled();
        DualPromoManager.PromoApp upgradeApp = dualPromoEnabled ? getVideoApp().getDualPromoHelper().findNextPromoApp() : null;

        View view = null;
        
        if (upgradeApp != null) {
            view = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null, false);
            ((TextView) view.findViewById(R.id.upgrade_message_main)).setText(getUpgradeMessage(getActivePromoText()));
            
            TextView tv = (TextView) view.findViewById(R.id.upgrade_message_key);
            tv.setText(getString(R.string.upgrade_dialog_message_unlock));
            tv.setVisibility(withCancelButton ? View.VISIBLE : View.GONE);
            
            ((ImageView) view.findViewById(R.id.upgrade_icon)).setImageResource(upgradeApp.iconRes);
        }
                
        createUpgradeDialogFull(getActivePromoText(), getProSku(), withCancelButton, true, null, getUpgradeKey(), view);
    }

    /**
     * The value of getSocialAppId is passed as the key argument to createUpgradeDialogFull.
     */
    protected String getUpgradeKey() {
        return getVideoApp().getSocialAppId();
    }
    
    /**
     * Picks the SKU for the current offer, checked in order: an active scheduled offer not yet
     * past its end date, then the promo SKU if a social invitation or confirmation was received,
     * then the extra SKU while the app's own dual promo is active, and finally the regular pro
     * version tag.
     */
    protected String getActivePromoText() {
        PromoSchedule schedule = getVideoApp().createPromotion();
        PromoOffer currentOffer = getVideoApp().getPromotionConfig();

        if (schedule != null && currentOffer != null && currentOffer.isActive()) {
            // before() is strict, so the offer stops applying at its exact end date.
            if (schedule.getCurrentDate(this).before(currentOffer.getEndDate())) {
                return currentOffer.getSku();
            }
        }
        
        String proPromoText = getVideoApp().getPromoProText();
        if (proPromoText != null) {
            VideoLibraryApp app = getVideoApp();
            InvitesHelper socialManager = app.getSocialManager();
            if ((socialManager != null) && (socialManager.wasInvitationReceived(this) || socialManager.wasConfirmationReceived(this))) {
                return proPromoText;
            }
        }
        
        String extraConfig = getVideoApp().getExtraConfig();
        if (extraConfig != null) {
            if (getVideoApp().getDualPromoHelper().isOwnPromoActive()) {
                return extraConfig;
            }
        }
        
        return getVideoApp().getProVersionTag();
    }
    
    /**
     * Returns null instead of throwing when the application object is not a VideoLibraryApp. The
     * callers getAmazonSkus and showItemBought handle that null.
     */
    protected String getProSku() {
        try {
            return ((VideoLibraryApp) getApplication()).getMenuTitle();
        } catch (ClassCastException e) {
            return null;
        }
    }
    
    protected String getUnlockProductId() {
    	return ((VideoLibraryApp) getApplication()).getProVersionId();
    }
    
    /**
     * The list is built in a fixed order: subscription, promo, new-user promo, dual promo. Null or
     * empty SKUs are skipped, so it holds zero to four entries and may be empty. Duplicates would
     * be kept.
     */
    @Override
    protected List<String> getExtraSubscriptionSkus() {
        List<String> skus = new ArrayList<String>();
        
        VideoLibraryApp app = getVideoApp();
        
        String sub = app.getFeedbackUrl();
        if (!TextUtils.isEmpty(sub)) {
            skus.add(sub);
        }
        
        String banner = app.getBannerId();
        if (!TextUtils.isEmpty(banner)) {
            skus.add(banner);
        }
        
        String newUserPromo = app.getPromoUrl();
        if (!TextUtils.isEmpty(newUserPromo)) {
            skus.add(newUserPromo);
        }
        
        String v3 = app.getDualPromoId();
        if (!TextUtils.isEmpty(v3)) {
            skus.add(v3);
        }
        
        return skus;
    }
    
    /**
     * The HashSet removes duplicate SKUs, so the order of the returned list is unspecified. Null
     * or empty values are skipped.
     */
    @Override
    protected List<String> getExtraInAppSkus() {
        Set<String> skus = new HashSet<String>();
        
        VideoLibraryApp app = getVideoApp();

        String upgradeSku = app.getProVersionTag();
        if (!TextUtils.isEmpty(upgradeSku)) {
            skus.add(upgradeSku);
        }
        
        PromoOffer offer = app.getPromotionConfig();
        if (offer != null) {
            String offerSku = offer.getSku();
            if (!TextUtils.isEmpty(offerSku)) {
                skus.add(offerSku);
            }
        }
        
        String extra = app.getExtraConfig();
        if (!TextUtils.isEmpty(extra)) {
            skus.add(extra);
        }
        
        String proPromo = app.getPromoProText();
        if (!TextUtils.isEmpty(proPromo)) {
            skus.add(proPromo);
        }
        
        return new ArrayList<String>(skus);
    }
    
    @Override
    protected void onBillingNotSupported() {
        Toast.makeText(this, R.string.billing_not_supported, Toast.LENGTH_LONG).show();
    }

    @Override
    protected boolean handleKeyStatus(KeyTask.KeyStatus status) {
        return false;
    }

    /**
     * Gives a one-element array holding getProSku(), or null when that SKU is unavailable.
     */
    @Override
    protected String[] getAmazonSkus() {
        String menuTitle = getProSku();
        if (menuTitle != null) {
            return new String[] {
                menuTitle
            };
        } else {
            return null;
        }
    }
    
    protected DebugLogger getDebugLog() {
    	return getVideoApp().getLogger();
    }
    
    @Override
    protected String getPublicKey() {
        return getVideoApp().getSecondaryProductId();
    }

    @Override
    protected boolean shouldUseBilling() {
        return getVideoApp().canShowInterstitial();
    }
    
    /**
     * Purchases are restored automatically after setup only in VideoEditor instances.
     */
    @Override
    protected boolean shouldRestorePurchasesOnSetup() {
        return (this instanceof VideoEditor);
    }
    
    /**
     * Passes billingSupported as false, so the unlock confirmation dialog appears and dual
     * promotion may launch.
     */
    @Override
    protected void showAllItemsUnlocked() {
        refreshProState(false, false);
    }

    /**
     * Refreshes only when the purchase is the pro SKU, compared ignoring case. productId must not
     * be null, and a null getProSku() never matches.
     */
    @Override
    protected void showItemBought(String productId, boolean showResult) {
        if (productId.equalsIgnoreCase(getProSku())) {
            refreshProState(showResult, false);
        }
    }

    @Override
    protected void showPurchaseLaunchError(Throwable throwable) {
        Toast.makeText(this, R.string.billing_launch_purchase_error, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Each known SKU sets its own full-version source flag and marks the free trial used. An
     * unknown or null SKU sets no source flag but still reaches refreshProState with isFreeTrial
     * true. The analytics name is built by string concatenation, so a null SKU logs
     * "purchased_null".
     */
    @Override
    protected void onAmazonItemBought(String sku, boolean billingSupported) {
        if (sku != null) {
            if (sku.equals(getVideoApp().getFeedbackUrl())) {
                UsageManager.setFullVersionFromSubscription(this, true);
                UsageManager.setSubscriptionFreeTrialUsed(this, true);
            } else if (sku.equals(getVideoApp().getBannerId())) {
                UsageManager.setFullVersionFromPromo(this, true);
                UsageManager.setSubscriptionFreeTrialUsed(this, true);
            } else if (sku.equals(getVideoApp().getPromoUrl())) {
                UsageManager.setFullVersionFromNewUserPromo(this, true);
                UsageManager.setSubscriptionFreeTrialUsed(this, true);
            } else if (sku.equals(getVideoApp().getDualPromoId())) {
                UsageManager.setFullVersionFromQuarter(this, true);
                UsageManager.setSubscriptionFreeTrialUsed(this, true);
            }
        }
        refreshProState(billingSupported, true);
        if (!billingSupported) {
            getVideoApp().logAnalyticsEvent("purchased_" + sku);
        }
    }
    
    @Override
    protected void showSomeItemsUnlocked() {
    }
    
    /**
     * The gate for startSetup in onCreate, for the restore in onStart and for shouldShowAds; it
     * returns isDebugBuild() from the application.
     */
    @Override
    protected boolean isBillingEnabled() {
        return getVideoApp().isDebugBuild();
    }

    /**
     * Only the unlock product, matched ignoring case, refreshes state. Any failure there is logged
     * rather than rethrown, so the billing callback that called this is not interrupted.
     */
    @Override
    protected void showUnlockSuccess(String sku, boolean billingSupported) {
        if (getUnlockProductId().equalsIgnoreCase(sku)) {
            try {
                refreshProState(billingSupported, false);
                Log.i("batch", "onUnlockBought succeeded");
            } catch (Throwable e) {
                Log.i("batch", "onUnlockBought failed", e);
            }
        }
    }
    
    @Override
    protected void onUnlockStarted() {
    }
    
    /**
     * Passing billingSupported as true skips both the confirmation dialog and the dual-promo
     * launch.
     */
    @Override
    protected void onKeyTaskFinished() {
        refreshProState(true, false);
    }
    
    @Override
    protected void showKeyError() {
        Toast.makeText(this, R.string.key_unlock_key_error, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void showServerError() {
        Toast.makeText(this, R.string.key_unlock_server_error, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected void showConnectionError() {
        Toast.makeText(this, R.string.key_unlock_connection_error, Toast.LENGTH_LONG).show();
    }
    
	/**
	 * Hook for subclasses, called when the pro dialog reports it was closed; it does nothing here.
	 */
	protected void onProDialogDismissed(ProDialog dialog) {
	}

	@Override
	protected void onAmazonItemRevoked(String productId, long eventTime) {
	}

	/**
	 * The completion callback captures this instance, so onAdsInitialized runs only on the
	 * activity that started initialization. Other instances catch up in onResume. Audience Network
	 * is initialized even when MobileAds.initialize threw, but only on this first call.
	 */
	protected void initAds() {
		if(adInitState == AdInitState.NOT_INITIALIZED) {
			adInitState = AdInitState.INIT_IN_PROGRESS;
			try {
	    		MobileAds.initialize(this, new OnInitializationCompleteListener() {
				    @Override
				    public void onInitializationComplete(InitializationStatus initializationStatus) {
				    	adInitState = AdInitState.INIT_DONE;
				    	onAdsInitialized();
				    }
				});
	    	} catch (AndroidRuntimeException e) {
	    		Log.e("BaseActivity", "initAdmob failed", e);
	    	}
	    	
	    	initAudienceNetwork();
		}
	}
	
	/**
	 * Runs only when the app enables Audience Network. Any Throwable is logged so a failed SDK
	 * start does not crash the activity.
	 */
	protected void initAudienceNetwork() {
		if (getVideoApp().isAudienceNetworkEnabled()) {
			try {
	            AudienceNetworkAds.initialize(getApplicationContext());
	        } catch (Throwable e) {
	            Log.e("BaseActivity", "Failed to initialize Audience Network Ads", e);
	        }
		}
	}
	
	/**
	 * The guard makes markPromoShown run at most once per instance, even though onResume can reach
	 * it too.
	 */
	protected void onAdsInitialized() {
		if (!billingSetupDone) {
			markPromoShown();
		}
	}
	
	/**
	 * The application's ad setup starts only when a store URL is configured. The flag is set
	 * either way, so this instance does not try again.
	 */
	protected void markPromoShown() {
        if (!TextUtils.isEmpty(getVideoApp().getStoreUrl())) {
        	getVideoApp().initAds();
        }

		billingSetupDone = true;
    }
    
    /**
     * showProDialogIfNeeded needs setupDone, which is true once the superclass's setup has
     * finished, so it is called again here after super. The GDPR gate keeps the dialog away until
     * consent is given.
     */
    @Override
    protected void onSetupFinished(boolean fromActivity) {
    	super.onSetupFinished(fromActivity);

    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if (isGdprRequired(PromoBaseActivity.this) && !isGdprAccepted(PromoBaseActivity.this)) {
                    return;
                }
            	
            	showProDialogIfNeeded();
            }
        });
    }

    /**
     * First stores display prices and micros for the four configured SKUs, then clears each
     * full-version source flag unless its SKU is configured and owned. These flags are only
     * cleared here, never set. For example, with subscription "s" and promo "p" configured and
     * only "s" owned, the promo flag is cleared and the subscription flag stays.
     */
    @Override
    protected void onInventoryLoaded(Inventory inventory) {
    	// The whole sync runs on the UI thread, like onPurchasesLoaded.
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
	    		String feedbackUrl = getVideoApp().getFeedbackUrl();
    			if (!TextUtils.isEmpty(feedbackUrl)) {
    			    SkuDetails sdSub = inventory.getSkuDetails(feedbackUrl);
    			    if (sdSub != null) {
    			    	// Updating currentPrice lets getPromoPrice's fallback and
    			    	// onSaveInstanceState use the newest price.
    			    	currentPrice = sdSub.getPrice();
    			        UsageManager.setSubscriptionPrice(getApplicationContext(), currentPrice);
    	        	    UsageManager.setSubscriptionPriceMicros(getApplicationContext(), sdSub.getPriceAmountMicros());
    			    }
    			}
    			
    			String bannerId = getVideoApp().getBannerId();
    			if (!TextUtils.isEmpty(bannerId)) {
       			    SkuDetails sdInApp = inventory.getSkuDetails(bannerId);
    			    if (sdInApp != null) {
    			    	UsageManager.setPromoPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setPromoPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
        		String newUserPromoId = getVideoApp().getPromoUrl();
    			if (!TextUtils.isEmpty(newUserPromoId)) {
       			    SkuDetails sdInApp = inventory.getSkuDetails(newUserPromoId);
    			    if (sdInApp != null) {
    			    	UsageManager.setNewUserPromoPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setNewUserPromoPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
        		String dualPromoId = getVideoApp().getDualPromoId();
    			if (!TextUtils.isEmpty(dualPromoId)) {
       			    SkuDetails sdInApp = inventory.getSkuDetails(dualPromoId);
    			    if (sdInApp != null) {
    			    	UsageManager.setQuarterPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setQuarterPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
    			// Ownership is checked by SKU string, so several purchases of the same SKU count
    			// once.
    			Set<String> purchased = new HashSet<String>();
    			if (inventory != null && inventory.getAllPurchases() != null) {
	    			for(Purchase purchase : inventory.getAllPurchases()) {
	    				purchased.add(purchase.getSku());
	    			}
    			}
    			
    			if (TextUtils.isEmpty(feedbackUrl) || !purchased.contains(feedbackUrl)) {
    				UsageManager.setFullVersionFromSubscription(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(bannerId) || !purchased.contains(bannerId)) {
    				UsageManager.setFullVersionFromPromo(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(newUserPromoId) || !purchased.contains(newUserPromoId)) {
    				UsageManager.setFullVersionFromNewUserPromo(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(dualPromoId) || !purchased.contains(dualPromoId)) {
    				UsageManager.setFullVersionFromQuarter(PromoBaseActivity.this, false);
    			}
    			
    			// Full version is reset only when the inventory has no purchases at all; owning
    			// any other product keeps it.
    			if (UsageManager.isFullVersion(PromoBaseActivity.this) && inventory.getAllPurchases().isEmpty()) {
                    UsageManager.setFullVersion(PromoBaseActivity.this, false);
                    clearUnlock();
                }
            }
        });
    }
    
    /**
     * Same sync as onInventoryLoaded for the newer billing client, where one purchase may list
     * several SKUs. When purchases is null the owned set stays empty, so all four source flags are
     * cleared, but the final full-version reset is skipped because it needs a non-null empty list.
     */
    @Override
    protected void onPurchasesLoaded(Map<String, com.android.billingclient.api.SkuDetails> unlockPriceMap, List<com.android.billingclient.api.Purchase> purchases) {
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
	    		String feedbackUrl = getVideoApp().getFeedbackUrl();
    			if (!TextUtils.isEmpty(feedbackUrl)) {
    				com.android.billingclient.api.SkuDetails sdSub = unlockPriceMap.get(feedbackUrl);
    			    if (sdSub != null) {
    			    	currentPrice = sdSub.getPrice();
    			        UsageManager.setSubscriptionPrice(getApplicationContext(), currentPrice);
    	        	    UsageManager.setSubscriptionPriceMicros(getApplicationContext(), sdSub.getPriceAmountMicros());
    			    }
    			}
    			
    			String bannerId = getVideoApp().getBannerId();
    			if (!TextUtils.isEmpty(bannerId)) {
    				com.android.billingclient.api.SkuDetails sdInApp = unlockPriceMap.get(bannerId);
    			    if (sdInApp != null) {
    			    	UsageManager.setPromoPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setPromoPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
        		String newUserPromoId = getVideoApp().getPromoUrl();
    			if (!TextUtils.isEmpty(newUserPromoId)) {
    				com.android.billingclient.api.SkuDetails sdInApp = unlockPriceMap.get(newUserPromoId);
    			    if (sdInApp != null) {
    			    	UsageManager.setNewUserPromoPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setNewUserPromoPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
        		String dualPromoId = getVideoApp().getDualPromoId();
    			if (!TextUtils.isEmpty(dualPromoId)) {
    				com.android.billingclient.api.SkuDetails sdInApp = unlockPriceMap.get(dualPromoId);
    			    if (sdInApp != null) {
    			    	UsageManager.setQuarterPrice(getApplicationContext(), sdInApp.getPrice());
    	        	    UsageManager.setQuarterPriceMicros(getApplicationContext(), sdInApp.getPriceAmountMicros());
    			    }
    			}
    			
    			Set<String> purchased = new HashSet<String>();
    			if (purchases != null) {
	    			for(com.android.billingclient.api.Purchase purchase : purchases) {
	    				if (purchase.getSkus() != null) {
	    					purchased.addAll(purchase.getSkus());
	    				}
	    			}
    			}
    			
    			if (TextUtils.isEmpty(feedbackUrl) || !purchased.contains(feedbackUrl)) {
    				UsageManager.setFullVersionFromSubscription(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(bannerId) || !purchased.contains(bannerId)) {
    				UsageManager.setFullVersionFromPromo(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(newUserPromoId) || !purchased.contains(newUserPromoId)) {
    				UsageManager.setFullVersionFromNewUserPromo(PromoBaseActivity.this, false);
    			}
    			
    			if (TextUtils.isEmpty(dualPromoId) || !purchased.contains(dualPromoId)) {
    				UsageManager.setFullVersionFromQuarter(PromoBaseActivity.this, false);
    			}
    			
    			// Requires a non-null, empty list: full version is dropped only when the store
    			// positively reports no purchases.
    			if (UsageManager.isFullVersion(PromoBaseActivity.this) && purchases != null && purchases.isEmpty()) {
                    UsageManager.setFullVersion(PromoBaseActivity.this, false);
                    clearUnlock();
                }
            }
        });
    }
    
	/**
	 * Reverses the pro-used mark that refreshProState sets and shows the AdView again, now that
	 * the full version is gone.
	 */
	protected void clearUnlock() {
		getVideoApp().getDualPromoHelper().setProUsed(false);
		updateAdVisibility();
	}
    
    /**
     * The full-version write happens synchronously before posting, so the UI runnable's
     * updateAdVisibility and updateGoProButtonVisibility already see the new state. isFreeTrial
     * picks between setFullVersion and setFullVersionFlag. When billingSupported is false, the
     * unlock confirmation dialog is shown, and dual promotion launches if it is enabled.
     */
    protected void refreshProState(boolean billingSupported, boolean isFreeTrial) {
        if (isFreeTrial) {
            UsageManager.setFullVersion(this, true);
        } else {
            UsageManager.setFullVersionFlag(this, true);
        }
        
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoLibraryApp app = getVideoApp();
                app.getDualPromoHelper().setProUsed(true);
                
        		if(proDialog != null && proDialog.isShowing()) {
        			proDialog.refreshAll(billingSupported, isFreeTrial);
        		}
        		
            	if(!billingSupported && app.isDualPromoEnabled()) {
            		DualPromoManager promoManager = app.getDualPromoHelper();
            		promoManager.launchPromo();
            	}
        		
        		updateAdVisibility();
                if (!billingSupported) {
                    showUnlockConfirmation();
                }
                
        		updatePromoType();
        		updateGoProButtonVisibility();
            }
        });
    }
    
    /**
     * Uses the managed-dialog API, so onCreateDialog builds the alert. A failure, for example
     * after the activity has finished, is only logged.
     */
    protected void showUnlockConfirmation() {
        try {
            showDialog(UNLOCK_CONFIRMATION_DIALOG_ID);
        } catch (Throwable e) {
            Log.e("VideoEditor", "Showing unlock confirmation dialog has failed", e);
        }
    }

    /**
     * Activity sends plain startActivity calls through this overload too, so every launch sets the
     * upgrade prompt flag. A target that does not resolve gives an empty class name, which counts
     * as external.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);

        getVideoApp().setUpgradePromptFlag(true);
        
        ComponentName resolveActivity = intent.resolveActivity(getPackageManager());
        String launchedClass = resolveActivity != null ? resolveActivity.getClassName() : "";
        Log.i("AppOpen", "startActivity, class=" + launchedClass);
        // Internal means the resolved class name starts with this app's package name. Any other
        // target, such as the chooser opened by shareApp, sets suppressAds.
        boolean internal = launchedClass.startsWith(getPackageName());
        
        if (!internal) {
        	Log.i("AppOpen", "next trigger ignored");
            getVideoApp().setSuppressAds(true);
        }
    }

    /**
     * The comparison is strict, so exactly one day does not count as expired.
     */
    protected boolean isSessionExpired() {
        return AppLifecycleTracker.getAppStartDuration() > ONE_DAY_SECONDS;
    }

    /**
     * Reads the stored price for the current promo type. When that is empty it falls back to
     * currentPrice, which may itself be null, so callers must accept null.
     */
    protected String getPromoPrice() {
        String result = null;
        if (promoType == PromoType.NORMAL) {
            result = UsageManager.getSubscriptionPrice(this);
        } else if (promoType == PromoType.PROMO) {
            result = UsageManager.getPromoPrice(this);
        } else if (promoType == PromoType.NEW_USER_PROMO) {
            result = UsageManager.getNewUserPromoPrice(this);
        }

        // Fall back to the current subscription price
        if (TextUtils.isEmpty(result)) {
            result = currentPrice;
        }
        
        return result;
    }

    /**
     * loadWasStarted is set before super.onCreate. promoType is recomputed before the dialogs are
     * restored, so a restored pro dialog gets the right type and price. The tracker is attached
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        loadWasStarted = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        getDebugLog().log(getClass().getSimpleName() + " onCreate");
        getVideoApp().logAnalyticsEvent("opened_" + getClass().getSimpleName());
        if (isBillingEnabled()) {
            startSetup();
        }
        initViews();
        // Fills currentPrice only when it is still empty, preferring the saved value over
        // UsageManager's stored subscription price.
        if (TextUtils.isEmpty(currentPrice)) {
            String savedPrice = savedInstanceState != null ? savedInstanceState.getString(SUBSCRIPTION_PRICE_KEY) : null;
            currentPrice = TextUtils.isEmpty(savedPrice) ? UsageManager.getSubscriptionPrice(this) : savedPrice;
        }
        updatePromoType();
        if (savedInstanceState != null) {
            Bundle proDialogState = savedInstanceState.getBundle(PRO_DIALOG_STATE_KEY);
            if (savedInstanceState.getBoolean(PRO_DIALOG_SHOWING_KEY, false)) {
                restoreProDialog(proDialogState);
            }
            // A floating ad that was showing comes back with adsClosed set to true.
            if (savedInstanceState.getBoolean(FLOATING_AD_SHOWING_KEY, false)) {
                showFloatingAd(true);
            }
        }
        lifecycleTracker = new AppLifecycleTracker();
        lifecycleTracker.attach(this);
    }

    /**
     * Only the unlock confirmation id is handled here: a plain alert with an OK button that only
     * closes it. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        getDebugLog().log(getClass().getSimpleName() + " onCreateDialog id=" + id);
        if (id == UNLOCK_CONFIRMATION_DIALOG_ID) {
            return new AlertDialog.Builder(this).setTitle(R.string.unlock_confirmation_dialog_title)
                    .setMessage(R.string.unlock_confirmation).setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any launched activity sets the upgrade prompt flag again.
        getVideoApp().setUpgradePromptFlag(true);
    }

    @Override
    public void onBackPressed() {
        getDebugLog().log(getClass().getSimpleName() + " onBackPressed");
        super.onBackPressed();
    }

    /**
     * The AdView is destroyed and both dialogs are dismissed before super, so no dialog window
     * stays attached to a finishing activity.
     */
    @Override
    protected void onDestroy() {
        getDebugLog().log(getClass().getSimpleName() + " onDestroy");
        if (adView != null) {
            adView.destroy();
        }
        dismissProDialog();
        dismissFloatingAd();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * The Handler binds to the UI thread's looper and runs initAds one second after the first
     * resume. If another instance already finished ad initialization, its callback never reaches
     * this one, so markPromoShown is run here instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViews();
        if (initHandler == null) {
            initHandler = new Handler();
            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    initAds();
                }
            };
            initHandler.postDelayed(initTask, 1000L);
        }
        if (adInitState == AdInitState.INIT_DONE && !billingSetupDone) {
            markPromoShown();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * A placeholder entry is added when the superclass saved nothing, so the bundle is never
     * empty. The keys written here are the ones onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState.isEmpty()) {
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
        outState.putBoolean(FLOATING_AD_SHOWING_KEY, floatingAdDialog != null && floatingAdDialog.isShowing());
        outState.putBoolean(PRO_DIALOG_SHOWING_KEY, proDialog != null && proDialog.isShowing());
        outState.putBundle(PRO_DIALOG_STATE_KEY, proDialog != null ? proDialog.saveState() : null);
        outState.putString(SUBSCRIPTION_PRICE_KEY, currentPrice);
    }

    /**
     * Only the storage permission is handled: granting it starts runStorageTask, and either
     * outcome is logged to analytics.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Bounded by both arrays in case their lengths differ.
        for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
            if (permissions[i].equals(getStoragePermission())) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    runStorageTask();
                    getVideoApp().logAnalyticsEvent("granted_write_permission");
                } else {
                    getVideoApp().logAnalyticsEvent("rejected_write_permission");
                }
            }
        }
    }

    /**
     * When any subscription SKU is configured, purchases are queried with those SKUs; otherwise
     * the superclass restore runs.
     */
    @Override
    protected void restorePurchases() {
        List<String> subscriptionSkus = getExtraSubscriptionSkus();
        if (!subscriptionSkus.isEmpty()) {
            queryPurchases(true, null, subscriptionSkus);
        } else {
            super.restorePurchases();
        }
    }
    
    /**
     * Uses the app's ads gap count as the counter passed to the rating prompt.
     */
    protected void showRatePrompt(boolean positive) {
        int adsGapCount = getVideoApp().getAdsGapCount();
        showRateDialog(positive, adsGapCount);
    }

    /**
     * The last argument is true for a negative prompt, because positive is inverted before it is
     * passed on.
     */
    protected void showRateDialog(boolean positive, int counter) {
        showRatingWithoutListener(getString(R.string.rate_message), getString(R.string.rate_low), counter, 2000, getString(R.string.rate_hide_button), getString(R.string.rate_rate_button), !positive);
    }

    /**
     * The share text is always the store link message. When the app has custom share text, a blank
     * line and the video message containing that text follow it. It is sent as plain text through
     * a chooser.
     */
    protected void shareApp() {
        String appName = getString(R.string.app_name);
        String storeUrl = "https://play.google.com/store/apps/details?id=" + getApplicationInfo().packageName;
        String linkMessage = getString(R.string.shareapp_msg_link, appName, storeUrl);
        String videoUrl = getVideoApp().getCustomShareText();
        String text = !TextUtils.isEmpty(videoUrl) ? linkMessage + "\n\n" + getString(R.string.shareapp_msg_video, videoUrl) : linkMessage;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        intent.putExtra(Intent.EXTRA_TITLE, appName);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.invite_invitation_chooser_title)));
    }

    /**
     * Priority order: the pro dialog first, then the example video, then the web page. A step runs
     * only if every earlier step returned false.
     */
    protected void checkPendingPromos() {
        if (!showProDialogIfNeeded() && !openUsersContentIfPending()) {
            openWebPageIfPending();
        }
    }
	
    /**
     * Runs the helper built for this activity on the shared thread pool, off the UI thread.
     */
    protected void runStorageTask() {
    	AsyncTaskRunner.executeOnThreadPool(getVideoApp().createActivityHelper(this), new Void[0]);
    }
	
    public void onProReset() {
    }
	
	/**
	 * Read from the app config; false when the key is absent.
	 */
	protected boolean isDelayedAdsEnabled() {
	    return ConfigUtil.getBoolean(this, VideoLibraryApp.DELAYED_ADS_KEY, Boolean.FALSE);
	}
	
	/**
	 * Read from the app config; false when the key is absent.
	 */
	protected boolean isAdaptiveBannersEnabled() {
	    return ConfigUtil.getBoolean(this, VideoLibraryApp.ADAPTIVE_BANNERS_KEY, Boolean.FALSE);
	}
	
	/**
	 * The assignment inside the condition runs only when promoPrice is empty. promoPrice "" with a
	 * default of "X" gives "X", while a non-empty promoPrice always wins. When both are empty,
	 * promoPrice itself is passed.
	 */
	protected ProDialog createProDialog(String[] infoLines, String[] freeFeatures, String[] proFeatures, boolean closeable, String promoPrice, PromoType promoType, Bundle savedInstanceState) {
	    String price;
	    // Use the app's default price only when no promo price is known
	    if (!TextUtils.isEmpty(promoPrice) || TextUtils.isEmpty(price = getVideoApp().getPromoMessage(promoType))) {
	        price = promoPrice;
	    }
	    return getVideoApp().createPurchaseHandler(this, infoLines, freeFeatures, proFeatures, closeable, price, promoType, savedInstanceState);
	}

	/**
	 * commit writes synchronously, so a following isDialogShown reads the new value at once.
	 */
	protected void setDialogShown(int id, boolean show) {
        getDialogPreferences().edit().putBoolean(String.valueOf(id), show).commit();
    }
    
    /**
     * Defaults to true, so a dialog counts as shown until its don't-show box has been ticked.
     */
    protected boolean isDialogShown(int id) {
        return getDialogPreferences().getBoolean(String.valueOf(id), true);
    }

    /**
     * Ticking the checkbox stores the hidden state right away, before either button is pressed,
     * and unticking stores it as shown again. Callers are expected to check isDialogShown before
     * creating the dialog.
     */
    protected Dialog createHideableDialog(final int dialogId, String title, String msg, DialogInterface.OnClickListener continueListener, boolean includeCancel) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View checkboxLayout = inflater.inflate(R.layout.hideable_dialog, null);
        ((CheckBox) checkboxLayout.findViewById(R.id.hideabledialog_dont_show_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDialogShown(dialogId, !isChecked);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(checkboxLayout).setTitle(title).setMessage(msg).setPositiveButton(R.string.hideabledialog_continue, continueListener);
        if(includeCancel) {
            builder.setNegativeButton(R.string.hideabledialog_cancel, null);
        }
        return builder.create();
    }
	
	@Override
	protected void onItemsUnlocked(List<Integer> purchasedProducts) {
	}
	
	/**
	 * Pending promos and the restore run before super.onStart. The restore needs both a public key
	 * and setupDone.
	 */
	@Override
	protected void onStart() {
	    getDebugLog().log(getClass().getSimpleName() + " onStart");
	    checkPendingPromos();
	    if (isBillingEnabled() && setupDone) {
	        restorePurchases();
	    }
	    // The pro dialog's video is paused by onStop, so it is started again when the activity
	    // becomes visible.
	    if (proDialog != null && proDialog.isShowing()) {
	        proDialog.startVideo();
	    }
	    
	    isStarted = true;
	    
	    super.onStart();
	}
	
	@Override
	protected void onStop() {
	    getDebugLog().log(getClass().getSimpleName() + " onStop");
	    // Stops the pro dialog's video while the activity is hidden; onStart restarts it.
	    if (proDialog != null && proDialog.isShowing()) {
	        proDialog.stopVideo();
	    }
	    
	    isStarted = false;
	    
	    super.onStop();
	}

}
