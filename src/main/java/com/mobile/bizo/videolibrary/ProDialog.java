/*
 * A full-screen purchase dialog that shows a stub layout first, inflates its real layout
 * asynchronously, and then binds a looping promo video, up to four info rows, buy or manage,
 * cancel, restore and back controls, and a terms page that swaps with the main page. Most control
 * texts and visibilities depend on UsageManager.isFullVersion and are re-applied by the update
 * methods, all of which refreshAll calls. User actions reach the caller through ProDialogListener.
 * View fields stay null until the async bind finishes, so the update methods check for null and
 * onStart/onStop check mainLayout. saveState and readDetailsShowing carry whether the terms page
 * was open across a re-creation.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.bizo.common.AsyncLayoutLoader;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Locale;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public class ProDialog extends Dialog {
    /**
     * Passed to ViewUtils.setClickListener for both the buy and the manage handler.
     */
    protected static final int DELAY_MILLIS = 1500;
    protected static final String DETAILS_SHOWING_KEY = "detailsShowing";
    /**
     * Stores the showProButton flag as written by saveState, not whether the cancel button is
     * currently visible.
     */
    protected static final String CANCEL_SHOWING_KEY = "cancelShowing";

    protected ViewGroup mainLayout;
    protected ViewGroup tosLayout;

    protected TabLabelStyler textFitter;

    protected ViewGroup promoOverlay;
    protected ViewGroup promoTimerLayout;
    protected TextView promoTimerText;
    protected TextFitButton promoIcon;
    protected VideoLibraryApp.PromoType promoType;
    /**
     * Any earlier countdown is cancelled before a new one starts in updatePromoState, and
     * stopVideo cancels it too, so only one countdown runs at a time.
     */
    protected CountDownTimer countdownTimer;

    protected TextFitTextView buyButton;
    protected TextFitButton cancelButton;
    protected TextFitTextView detailsText;
    protected TextView restoreView;

    protected VideoView videoView;
    protected ImageView videoCover;

    protected String appName;
    protected String[] infoLines;
    protected boolean showProButton;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    protected boolean locked;
    // Shows the details (TOS) layout once the view is loaded
    protected boolean openDetailsOnStart;

    protected ProDialogListener listener;

    /**
     * With a null bundle or no saved flag, the dialog opens on the main page rather than the terms
     * page.
     */
    public ProDialog(Context context, String[] infoLines, boolean showProButton, String appName, Bundle bundle) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.infoLines = infoLines;
        this.showProButton = showProButton;
        this.appName = appName;
        this.openDetailsOnStart = readDetailsShowing(bundle);
    }

    /**
     * False for a null bundle or a missing key.
     */
    public static boolean readCancelShowing(Bundle bundle) {
        return bundle != null && bundle.getBoolean(CANCEL_SHOWING_KEY, false);
    }

    public static boolean readDetailsShowing(Bundle bundle) {
        return bundle != null && bundle.getBoolean(DETAILS_SHOWING_KEY, false);
    }

    /**
     * Full-version users get the manage action; everyone else gets the buy action, with its label
     * chosen by getBuyButtonTextRes. Each call replaces the button's click handler.
     */
    protected void updateBuyButton() {
        if (buyButton != null) {
            if (UsageManager.isFullVersion(getContext())) {
                showManageButton();
            } else {
                showBuyButton(getContext().getString(getBuyButtonTextRes()));
            }
        }
    }

    protected void showBuyButton(String text) {
        buyButton.setText(text);
        ViewUtils.setClickListener(buyButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onBuyClicked(ProDialog.this);
                }
            }
        }, DELAY_MILLIS);
    }

    protected void showManageButton() {
        buyButton.setText(R.string.pro_window_manage_sub);
        ViewUtils.setClickListener(buyButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onManageClicked(ProDialog.this);
                }
            }
        }, DELAY_MILLIS);
    }

    protected void updateCancelButton() {
        if (cancelButton != null) {
            // The cancel button is visible only when showProButton is set and the user is not on
            // the full version; for example, showProButton true with an active full version gives
            // GONE. The separator always follows the button.
            int visibility = showProButton && !UsageManager.isFullVersion(getContext()) ? View.VISIBLE : View.GONE;
            findViewById(R.id.menu_pro_buy_separator).setVisibility(visibility);
            cancelButton.setVisibility(visibility);
        }
    }

    protected void updateDetailsText() {
        if (detailsText != null) {
            if (UsageManager.isFullVersion(getContext())) {
                detailsText.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_window_sub_active)));
            } else {
                // A null or empty app name becomes "", so the format argument is never null; the
                // result is parsed as HTML.
                String name = !TextUtils.isEmpty(appName) ? appName : "";
                detailsText.setText(Html.fromHtml(getContext().getResources().getString(R.string.pro_window_details_new, name)));
            }
        }
    }

    /**
     * The overlay is visible for PROMO and NEW_USER_PROMO and invisible otherwise, including a
     * null promoType. The countdown text appears only for users without the full version, while
     * the discount badge is set for every user in a promo.
     */
    protected void updatePromoState() {
        if (promoOverlay != null) {
            boolean isPromo = promoType == VideoLibraryApp.PromoType.PROMO;
            boolean isNewUserPromo = promoType == VideoLibraryApp.PromoType.NEW_USER_PROMO;

            promoOverlay.setVisibility(isPromo || isNewUserPromo ? View.VISIBLE : View.INVISIBLE);

            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            boolean textVisible = false;

            if (isPromo) {
                if (!UsageManager.isFullVersion(getContext())) {
                    countdownTimer = PromoHelper.startCountdown(getContext(), promoTimerText);
                    textVisible = true;
                }
                // sub discount
                Integer discountPercent = PromoHelper.calculateDiscountPercent(getContext(), UsageManager.getSubscriptionPriceMicros(getContext()), UsageManager.getPromoPriceMicros(getContext()));
                if (discountPercent == null)
                    discountPercent = 50; // default 50% sub discount promotion
                promoIcon.setText(String.valueOf(discountPercent));
            } else {
                if (isNewUserPromo) {
                    if (!UsageManager.isFullVersion(getContext())) {
                        // The new-user promo runs its timer through PromoCountdown and compares
                        // against the new-user promo price, falling back to 20.
                        countdownTimer = PromoCountdown.startCountdown(getContext(), promoTimerText);
                        textVisible = true;
                    }
                    Integer discountPercent = PromoHelper.calculateDiscountPercent(getContext(), UsageManager.getSubscriptionPriceMicros(getContext()), UsageManager.getNewUserPromoPriceMicros(getContext()));
                    if (discountPercent == null)
                        discountPercent = 20; // default 20% sub discount promotion
                    promoIcon.setText(String.valueOf(discountPercent));
                }
            }

            if (promoTimerLayout != null) {
                // The timer stays hidden when no countdown was started, for example for
                // full-version users or when promoType is null.
                promoTimerLayout.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    protected void updateRestoreVisibility() {
        if (restoreView != null) {
            // INVISIBLE rather than GONE, so the restore view keeps its space in the layout.
            restoreView.setVisibility(UsageManager.isFullVersion(getContext()) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Pairs with the constructor; before the layout is bound isTosShowing is false, so the details
     * flag is saved as false.
     */
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(DETAILS_SHOWING_KEY, isTosShowing());
        bundle.putBoolean(CANCEL_SHOWING_KEY, this.getShowProButton());
        return bundle;
    }

    public ProDialogListener getListener() {
        return listener;
    }

    public int getLayoutId() {
        return R.layout.menu_pro;
    }

    protected int getBuyButtonTextRes() {
        // Once the free trial has been used, the label asks for payment; before that it offers the
        // trial.
        return UsageManager.isSubscriptionFreeTrialUsed(getContext()) ? R.string.pro_window_buy_pay : R.string.pro_window_try_now;
    }

    public VideoLibraryApp.PromoType getPromoType() {
        return promoType;
    }

    protected void setupTosText() {
        // setup scroller
        TextView tosText = (TextView) findViewById(R.id.menu_pro_tos_text);
        tosText.setMovementMethod(new ScrollingMovementMethod());

        // create text
        StringBuilder sb = new StringBuilder();

        // setup font size
        float factor = isPortrait() ? 1 : 1.6f;
        // The size scales with screen height, e.g. 2000 px in portrait gives 1 × 2000 × 0.025 = 50
        // px, and 1080 px in landscape gives 1.6 × 27 = 43.2 px.
        float fontSize = factor * (getContext().getResources().getDisplayMetrics().heightPixels * 0.025f);
        tosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // info 1
        sb.append(getContext().getString(R.string.pro_window_tos_info1)).append("\n\n");

        // info 2
        sb.append(getContext().getString(R.string.pro_window_tos_info2)).append("\n\n");

        // info 3
        sb.append(getContext().getString(R.string.pro_window_tos_info3, appName != null ? appName : "")).append("\n\n");

        // info others
        sb.append(getContext().getString(R.string.pro_window_tos_info4)).append("\n\n");
        sb.append(getContext().getString(R.string.pro_window_tos_info5));

        tosText.setText(sb.toString());
    }

    /**
     * A null or empty text hides the row's container and separator; if a view is not found, that
     * view is skipped. The textFitter must be created before this runs, which onCreate ensures by
     * building it just before setupInfoRows.
     */
    protected void setupInfoRow(int containerId, int separatorId, int textId, String text, TabLabelStyler textFitter) {
        ViewGroup container = (ViewGroup) findViewById(containerId);
        View separator = findViewById(separatorId);

        if (TextUtils.isEmpty(text)) {
            if (container != null)
                container.setVisibility(View.GONE);
            if (separator != null)
                separator.setVisibility(View.GONE);
        } else {
            if (container != null)
                container.setVisibility(View.VISIBLE);
            if (separator != null)
                separator.setVisibility(View.VISIBLE);

            TextFitTextView textView = (TextFitTextView) findViewById(textId);
            if (textView != null) {
                textView.setText(text);
                textFitter.styleGroup(textView);
            }
        }
    }

    protected void setupInfoRows() {
        bindInfoRows(infoLines);
    }

    /**
     * Text i goes to row i, and rows past the end of the array are hidden; for example, two texts
     * show rows 0 and 1 and hide rows 2 and 3. texts must not be null, because its length is read
     * directly.
     */
    protected void bindInfoRows(String[] texts) {
        // Setup info rows with new texts/visibility
        setupInfoRow(
                R.id.menu_pro_info3_container,
                R.id.menu_pro_info3_separator,
                R.id.menu_pro_info3,
                texts.length > 3 ? texts[3] : null,
                textFitter);

        setupInfoRow(
                R.id.menu_pro_info2_container,
                R.id.menu_pro_info2_separator,
                R.id.menu_pro_info2,
                texts.length > 2 ? texts[2] : null,
                textFitter);

        setupInfoRow(
                R.id.menu_pro_info1_container,
                R.id.menu_pro_info1_separator,
                R.id.menu_pro_info1,
                texts.length > 1 ? texts[1] : null,
                textFitter);

        setupInfoRow(
                R.id.menu_pro_info0_container,
                R.id.menu_pro_info0_separator,
                R.id.menu_pro_info0,
                texts.length > 0 ? texts[0] : null,
                textFitter);
    }

    protected boolean setupVideo() {
        try {
            // The video is loaded from the app's own raw resource, addressed through the package
            // name.
            String videoPath = "android.resource://" + getContext().getApplicationInfo().packageName + "/raw/menu_pro_video";
            videoView.setVideoPath(videoPath);

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning true marks the error as handled, so VideoView does not show its
                    // default error dialog; the cover image simply stays.
                    return true;
                }
            });

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // If video is actually started, hide cover
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        videoCover.setVisibility(View.INVISIBLE);
                        return true;
                    }
                    return false;
                }
            });

            // Seeking back to 0 and starting again on completion makes the video loop.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                        videoView.seekTo(0);
                        videoView.start();
                }
            });

            // True only means the listeners were installed; playback itself starts later in
            // startVideo.
            return true;
        } catch (Exception e) {
            Logger.debug("ProDialog", "Playing video has failed", e);
        }

        return false;
    }

    public boolean getShowProButton() {
        return showProButton;
    }

    public boolean isTosShowing() {
        // False until the async layout has bound tosLayout.
        return tosLayout != null && tosLayout.getVisibility() == View.VISIBLE ? true : false;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void onBackPressed() {
        // Back from the terms page returns to the main page; otherwise the dialog closes and the
        // listener is told.
        if (isTosShowing()) {
            showMain();
        } else {
            super.onBackPressed();
            notifyClosed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stub stays on screen until AsyncLayoutLoader delivers the real layout to bindView.
        // Inside bindView, views are looked up before their update methods run, onViewCreated runs
        // after all setup but before the page is chosen, and the video starts last.
        setContentView(R.layout.menu_pro_stub);
        new AsyncLayoutLoader(getContext()).inflate(getLayoutId(), null, new Function2() {
            public Object bindView(View view, Continuation continuation) {
                // Setup layout
                setContentView(view);

                // Setup main layout
                mainLayout = (ViewGroup) findViewById(R.id.menu_pro_layout_main);

                // Setup tos layout
                tosLayout = (ViewGroup) findViewById(R.id.menu_pro_layout_tos);

                findViewById(R.id.menu_pro_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        notifyClosed();
                    }
                });

                restoreView = (TextView) findViewById(R.id.menu_pro_restore);
                restoreView.setMaxLines(1);
                // Upper-cased with the default locale, and limited to one line.
                restoreView.setText(restoreView.getText().toString().toUpperCase(Locale.getDefault()));
                restoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRestoreClicked(ProDialog.this);
                        }
                    }
                });
                updateRestoreVisibility();

                // Setup video
                videoView = (VideoView) findViewById(R.id.menu_pro_video);
                videoCover = (ImageView) findViewById(R.id.menu_pro_video_cover);
                setupVideo();

                // Promo state
                promoOverlay = (ViewGroup) findViewById(R.id.pro_plan_pro_promo_overlay);
                promoTimerLayout = (ViewGroup) findViewById(R.id.pro_plan_pro_promo_timer);
                promoTimerText = (TextView) findViewById(R.id.pro_plan_pro_promo_timer_text);
                promoIcon = (TextFitButton) findViewById(R.id.pro_plan_pro_promo_icon);
                updatePromoState();

                // Setup textfitter
                textFitter = new TabLabelStyler();

                // Setup info rows
                setupInfoRows();

                // Setup buy button
                buyButton = (TextFitTextView) findViewById(R.id.menu_pro_buy);
                buyButton.setMaxLines(2);

                Drawable drawable = buyButton.getBackground();
                // Rounded corners of 10 dp are applied only when the background is a plain
                // BitmapDrawable; any other background is left as it is.
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(getContext().getResources(), bitmap);
                    circularBitmapDrawable.setCornerRadius(ViewUtils.dpToPx(getContext(), 10.0F));
                    buyButton.setBackground(circularBitmapDrawable);
                }
                updateBuyButton();

                // Setup cancel button
                cancelButton = (TextFitButton) findViewById(R.id.menu_pro_cancel);
                cancelButton.setMaxLines(2);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        notifyClosed();
                    }
                });
                updateCancelButton();

                // Setup details text
                detailsText = (TextFitTextView) findViewById(R.id.menu_pro_details);
                detailsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetails();
                    }
                });
                updateDetailsText();

                // Setup "tos_layout"
                findViewById(R.id.menu_pro_tos_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMain();
                    }
                });

                setupTosText();

                onViewCreated(view, savedInstanceState);

                if (openDetailsOnStart) {
                    showDetails();
                    // Cleared so the saved state is applied only to the first bind.
                    openDetailsOnStart = false;
                } else {
                    showMain();
                }

                // Covers the first start: onStart ran before mainLayout existed and skipped
                // playback.
                startVideo();
                return null;
            }

            @Override
            public Object invoke(Object view, Object continuation) {
                return bindView((View) view, (Continuation) continuation);
            }
        });
    }

    @Override
    protected void onStart() {
        // Skipped until the layout is bound; the end of bindView starts the video in that case.
        if (mainLayout != null) {
            startVideo();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (mainLayout != null) {
            stopVideo();
        }
        super.onStop();
    }

    protected boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void startVideo() {
        if (videoView != null) {
            try {
                // Failures to start are ignored, so a missing or broken video never stops the
                // dialog.
                videoView.start();
            } catch (Throwable e) {
                // ignore
            }
        }

        // Also restarts the promo countdown that stopVideo cancelled.
        updatePromoState();
    }

    public void stopVideo() {
        if (videoView != null) {
            videoView.stopPlayback();
        }

        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    protected void notifyClosed() {
        if (listener != null) {
            listener.onClosed(this);
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * Re-applies every state-dependent control, for example after the full-version status changes.
     */
    protected void refreshAll(boolean applyLang, boolean applyLayout) {
        updateRestoreVisibility();
        updateDetailsText();
        updateBuyButton();
        updateCancelButton();
        updatePromoState();
    }

    public void setListener(ProDialogListener listener) {
        this.listener = listener;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setPromoType(VideoLibraryApp.PromoType promoType) {
        this.promoType = promoType;
        // Before the layout is bound, promoOverlay is null, so this only stores the type, and the
        // bind applies it later.
        updatePromoState();
    }

    /**
     * Needs the bound layout; tosLayout and mainLayout are null before bindView runs.
     */
    protected void showDetails() {
        tosLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.INVISIBLE);
    }

    protected void showMain() {
        tosLayout.setVisibility(View.INVISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    public interface ProDialogListener {
        public void onClosed(ProDialog dialog);

        public void onRestoreClicked(ProDialog dialog);

        public void onBuyClicked(ProDialog dialog);

        public void onManageClicked(ProDialog dialog);
    }
}
