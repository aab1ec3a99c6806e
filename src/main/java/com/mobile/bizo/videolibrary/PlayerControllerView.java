/*
 * Provides an overlay of playback controls that is added to the bottom of an anchor ViewGroup
 * while shown and removed when hidden. setAnchorView inflates the controls through
 * createControllerView and initViews. initViews sizes the buttons from screen metrics and wires
 * click listeners that forward to the MediaPlayerControl given to setMediaPlayer. A Handler
 * holding a weak reference drives two messages: a progress refresh that reschedules itself while
 * the overlay is shown and the seek bar is not being dragged, and a delayed fade-out that calls
 * hide. show(timeout), touch and trackball input, and most key input restart the fade-out timer.
 * Until a player is set, the forwarding listeners, key handling and handler messages do nothing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * A view containing playback controls for a video player.
 */
public class PlayerControllerView extends FrameLayout {
    private static final String TAG = "PlayerControllerView";

    /**
     * Handler message code that hides the controller when it arrives; show queues it after the
     * timeout.
     */
    private static final int MSG_FADE_OUT = 1;

    /**
     * Handler message code that refreshes the seek bar and time labels and, while shown and not
     * dragging, queues itself again.
     */
    private static final int MSG_SHOW_PROGRESS = 2;

    /**
     * Player callbacks used by this controller.
     */
    public interface MediaPlayerControl {

        void start();

        void pause();

        /**
         * Read as milliseconds by formatTime; updateProgress leaves the bar's primary progress
         * unchanged when this is zero or less.
         */
        int getDuration();

        int getCurrentPosition();

        /**
         * Receives milliseconds computed from the seek bar's per-mille position.
         */
        void seekTo(int pos);

        boolean isPlaying();

        /**
         * Gets percentage of currently played video buffering.
         *
         * @return Buffering percentage in range [0-100].
         */
        int getBufferPercentage();

        /**
         * When this returns false, disablePauseIfUnsupported disables the pause button.
         */
        boolean canPause();

        /**
         * Called when delete button is clicked.
         */
        void deleteVideo();

        /**
         * Called when share button is clicked.
         */
        void shareVideo();

        /**
         * Called when first slot button is clicked.
         */
        void openPromoApp0(PromoApp promoApp);

        /**
         * Called when second slot button is clicked.
         */
        void openPromoApp1(PromoApp promoApp);
        
        /**
         * Called when TikTok button is clicked.
         */
        void openTikTok();
        
        /**
         * Called when Facebook button is clicked.
         */
        void openFacebook();
        
        /**
         * Called when Instagram button is clicked.
         */
        void openInstagram();
        
        /**
         * Called when YouTube button is clicked.
         */
        void openYoutube();
    }

    /**
     * Parent that show adds this controller to and hide removes it from; while null, both do
     * nothing.
     */
    private ViewGroup anchorView;

    private MediaPlayerControl mediaPlayer;

    /**
     * Inflated controller layout; it stays null until createControllerView runs, and
     * updatePauseButton and onFinishInflate both check it.
     */
    private View rootView;

    /**
     * Holds the secondary row of buttons; it starts GONE and is toggled by the more button.
     */
    private ViewGroup lowerContainer;

    private View goProButton;

    private ProgressBar progressBar;

    private TextView durationText;

    private TextView currentTimeText;

    private ImageButton pauseButton;

    private ImageButton youtubeButton;

    private ImageButton tiktokButton;

    private ImageButton facebookButton;

    private ImageButton instagramButton;

    private ImageButton moreButton;

    private TextFitButton deleteButton;

    private TextFitButton shareButton;

    private TextFitButton promoButton0;

    private TextFitButton promoButton1;

    /**
     * Holds the controller only through a weak reference, so queued delayed messages do not keep a
     * discarded view reachable; messages that arrive after it is collected are dropped.
     */
    private Handler handler = new PlayerControllerHandler(this);

    private Context context;

    /**
     * Filled by loadPromoApps with the first two PromoApp entries that are not the running app.
     */
    private PromoApp promoApp0;

    private PromoApp promoApp1;

    private TabLabelStyler buttonGroup = new TabLabelStyler();

    /**
     * Remembered so a layout rebuilt by setAnchorView gets the same promo button visibility.
     */
    private int app0Visibility = VISIBLE;

    private int app1Visibility = VISIBLE;

    /**
     * Milliseconds before the controller hides itself after show or user input;
     * setDefaultShowTimeout changes it.
     */
    private int defaultTimeout = 3000;

    /**
     * True while the user drags the seek bar; it blocks updateProgress and stops the progress loop
     * from rescheduling.
     */
    private boolean dragging;

    private boolean autoShow;

    /**
     * Whether this view is currently added to the anchor; show uses it to add the view only once,
     * and the progress loop stops when it is false.
     */
    private boolean shown;

    /**
     * Shared buffer that formatter writes into; formatTime empties it before each use.
     */
    StringBuilder formatBuilder;

    Formatter formatter;

    public PlayerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps onFinishInflate from initializing views before a controller layout has been
        // inflated.
        rootView = null;
        this.context = context;
        autoShow = true;
        Log.i(TAG, TAG);
    }

    public PlayerControllerView(Context context) {
        super(context);
        this.context = context;
        Log.i(TAG, TAG);
    }

    /**
     * Disables the pause button when the player reports that it cannot pause. It never re-enables
     * the button, so setEnabled calls it after enabling its children.
     */
    private void disablePauseIfUnsupported() {
        if (mediaPlayer == null) {
            return;
        }
        
        try {
            if (pauseButton != null && !mediaPlayer.canPause()) {
                pauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // The player implementation lacks canPause(); leave the button enabled.
        }
    }

    /**
     * Toggles playback and restarts the hide timer, so the controller stays up for the full
     * timeout after a tap.
     */
    private OnClickListener pauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            togglePlayPause();
            show(defaultTimeout);
        }
    };

    /**
     * Toggles the secondary row between GONE and VISIBLE and marks the more button selected when
     * the row opens; setMoreOpened reuses this listener.
     */
    private OnClickListener moreClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (lowerContainer != null) {
                boolean visible = lowerContainer.getVisibility() == VISIBLE;
                lowerContainer.setVisibility(visible ? GONE : VISIBLE);
                if(moreButton != null) {
                    moreButton.setSelected(!visible);
                }
            }
        }
    };

    /**
     * Starts or pauses depending on the current state, then refreshes the icon to match the new
     * state.
     */
    private void togglePlayPause() {
        if (mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        updatePauseButton();
    }

    /**
     * Looks up the controls in root, sizes each from screen metrics, wires its listener and
     * creates the time formatter. Most lookups are null-checked, so the layout may omit those
     * controls.
     */
    private void initViews(View root) {
        loadPromoApps();
        
        // The screen counts as landscape when it is wider than it is tall; this doubles both
        // margins below.
        final boolean landscape = getContext().getResources().getDisplayMetrics().widthPixels > getContext().getResources().getDisplayMetrics().heightPixels;
        
        // Setting buttons sizes and margins
        final int mainButtonSize = (int)ViewUtils.dpToPx(getContext(), 60);
        
        // Small buttons are 72% of the main size but are capped at 11% of screen width, and when
        // the cap applies the main size shrinks by the same ratio. Example: 60 dp at density 2
        // gives 120 px main and 86 px small; on a 720 px wide screen the cap is 79, so buttonSize
        // becomes 120*79/86 = 110 and the small size becomes 79.
        int smallButtonSize = (int)(mainButtonSize * 0.72f);
        int maxSmallButtonSize = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.11f);
        
        final int buttonSize;
        if(smallButtonSize > maxSmallButtonSize) {
            buttonSize = (int)(mainButtonSize * 1.0f * maxSmallButtonSize / smallButtonSize);
            smallButtonSize = maxSmallButtonSize;
        } else {
            buttonSize = mainButtonSize;
        }
        
        // Margins scale with the final button size: with buttonSize 110, outer is 27 and inner is
        // 22 in portrait, doubled to 54 and 44 in landscape.
        final int outerMargin = (int)(buttonSize * 0.25f) * (landscape ? 2 : 1);
        final int innerMargin = (int)(buttonSize * 0.20f) * (landscape ? 2 : 1);
        
        // Both promo buttons share one overlay bitmap and one placement rectangle.
        Bitmap linkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.player_app_link);
        RectF linkRect = new RectF(0f, 0.55f, 0.75f, 0.25f);
        Matrix.ScaleToFit linkScale = Matrix.ScaleToFit.FILL;
        
        // The secondary row starts collapsed; this lookup is not null-checked, so the layout must
        // contain it.
        lowerContainer = (ViewGroup)root.findViewById(R.id.container_lower);
        lowerContainer.setVisibility(GONE);
        
        // The pause button takes focus so key navigation starts there; it is drawn at 60% of
        // buttonSize with the outer margin on its left.
        pauseButton = (ImageButton)root.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(pauseClickListener);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)pauseButton.getLayoutParams();
            lp.width = (int)(buttonSize * 0.60f);
            lp.height = (int)(buttonSize * 0.60f);
            lp.leftMargin = outerMargin;
            pauseButton.setLayoutParams(lp);
        }

        // The social buttons and the more button are square at the small size; this first one
        // keeps its layout margins, while the following ones get innerMargin on the left.
        youtubeButton = (ImageButton)root.findViewById(R.id.youtube);
        if(youtubeButton != null) {
            youtubeButton.setOnClickListener(youtubeClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)youtubeButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = smallButtonSize;
            youtubeButton.setLayoutParams(lp);
        }

        tiktokButton = (ImageButton)root.findViewById(R.id.tiktok);
        if(tiktokButton != null) {
            tiktokButton.setOnClickListener(tiktokClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)tiktokButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = smallButtonSize;
            lp.leftMargin = innerMargin;
            tiktokButton.setLayoutParams(lp);
        }

        facebookButton = (ImageButton)root.findViewById(R.id.facebook);
        if(facebookButton != null) {
            facebookButton.setOnClickListener(facebookClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)facebookButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = smallButtonSize;
            lp.leftMargin = innerMargin;
            facebookButton.setLayoutParams(lp);
        }

        instagramButton = (ImageButton)root.findViewById(R.id.instagram);
        if(instagramButton != null) {
            instagramButton.setOnClickListener(instagramClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)instagramButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = smallButtonSize;
            lp.leftMargin = innerMargin;
            instagramButton.setLayoutParams(lp);
        }
        
        // The more button ends the row, so it also gets outerMargin on its right.
        moreButton = (ImageButton)root.findViewById(R.id.more);
        if(moreButton != null) {
            moreButton.setOnClickListener(moreClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)moreButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = smallButtonSize;
            lp.leftMargin = innerMargin;
            lp.rightMargin = outerMargin;
            moreButton.setLayoutParams(lp);
        }
        
        // The text buttons are the small size wide and the full buttonSize tall, so they are
        // taller than they are wide.
        deleteButton = (TextFitButton)root.findViewById(R.id.delete);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(deleteClickListener);
            
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)deleteButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = buttonSize;
            lp.rightMargin = outerMargin;
            deleteButton.setLayoutParams(lp);
        }

        shareButton = (TextFitButton)root.findViewById(R.id.share);
        if (shareButton != null) {
            shareButton.setOnClickListener(shareClickListener);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)shareButton.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = buttonSize;
            lp.leftMargin = innerMargin;
            lp.rightMargin = innerMargin;
            shareButton.setLayoutParams(lp);
        }

        // The label and background come from the chosen PromoApp, and visibility is reapplied from
        // app0Visibility so that a setter call made before inflation still takes effect.
        promoButton0 = (TextFitButton)root.findViewById(R.id.app0);
        if (promoButton0 != null) {
            promoButton0.setText(PromoApp.getLabelRes(promoApp0));
            promoButton0.setBackgroundResource(PromoApp.getIconRes(promoApp0));
            promoButton0.setOverlayBitmap(linkBitmap, linkRect, linkScale);
            promoButton0.setOnClickListener(promoApp0ClickListener);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)promoButton0.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = buttonSize;
            lp.leftMargin = innerMargin;
            lp.rightMargin = innerMargin;
            promoButton0.setLayoutParams(lp);
            promoButton0.setVisibility(app0Visibility);
        }

        promoButton1 = (TextFitButton)root.findViewById(R.id.app1);
        if (promoButton1 != null) {
            promoButton1.setText(PromoApp.getLabelRes(promoApp1));
            promoButton1.setBackgroundResource(PromoApp.getIconRes(promoApp1));
            promoButton1.setOverlayBitmap(linkBitmap, linkRect, linkScale);
            promoButton1.setOnClickListener(promoApp1ClickListener);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)promoButton1.getLayoutParams();
            lp.width = smallButtonSize;
            lp.height = buttonSize;
            lp.rightMargin = innerMargin;
            promoButton1.setLayoutParams(lp);
            promoButton1.setVisibility(app1Visibility);
        }
        
        goProButton = root.findViewById(R.id.go_pro);
        
        buttonGroup.styleGroup(deleteButton, shareButton, promoButton0, promoButton1);
        
        // Progress runs on a 0..1000 scale, so positions are per-mille of the duration; only a
        // SeekBar gets the drag listener, while a plain ProgressBar just displays.
        progressBar = (ProgressBar)root.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            if (progressBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar)progressBar;
                seeker.setOnSeekBarChangeListener(seekBarListener);
            }
            progressBar.setMax(1000);
        }

        durationText = (TextView)root.findViewById(R.id.time);
        currentTimeText = (TextView)root.findViewById(R.id.time_current);
        // The formatter is created here rather than in a constructor, so formatTime depends on
        // initViews having run first.
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    /**
     * Picks the first two PromoApp constants, in declaration order, whose package differs from the
     * running app. The three constants have distinct package names, so at most one is removed and
     * both get calls succeed.
     */
    private void loadPromoApps() {
        PromoApp[] promoApps = PromoApp.values();
        List<PromoApp> apps = new ArrayList<PromoApp>();
        String currentPackage = getContext().getPackageName();
        for (PromoApp app : promoApps) {
            if (!app.packageName.equals(currentPackage)) {
                apps.add(app);
            }
        }
        promoApp0 = apps.get(0);
        promoApp1 = apps.get(1);
    }

    /**
     * Each action listener below forwards to the player and ignores clicks until setMediaPlayer
     * has supplied one; the hide timer for these taps is restarted by dispatchTouchEvent rather
     * than here.
     */
    private OnClickListener deleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.deleteVideo();
        }
    };

    private OnClickListener shareClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.shareVideo();
        }
    };

    private OnClickListener promoApp0ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            // Passes the stored entry so the player knows which app this slot shows.
            mediaPlayer.openPromoApp0(promoApp0);
        }
    };

    private OnClickListener promoApp1ClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.openPromoApp1(promoApp1);
        }
    };
    
    private OnClickListener tiktokClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.openTikTok();
        }
    };

    private OnClickListener facebookClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.openFacebook();
        }
    };
    
    private OnClickListener instagramClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.openInstagram();
        }
    };
    
    private OnClickListener youtubeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) {
                return;
            }

            mediaPlayer.openYoutube();
        }
    };
    
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // An hour-long timeout keeps the controller up while the thumb is held;
            // onStopTrackingTouch restores the default timeout.
            show(3600000);

            dragging = true;

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            handler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (mediaPlayer == null) {
                return;
            }

            if (!fromuser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // Maps the per-mille bar value to milliseconds in long arithmetic to avoid int
            // overflow; for example, progress 250 on a 90000 ms video seeks to 22500 ms and shows
            // 00:22.
            long duration = mediaPlayer.getDuration();
            long newposition = (duration * progress) / 1000L;
            mediaPlayer.seekTo((int)newposition);
            if (currentTimeText != null) {
                currentTimeText.setText(formatTime((int)newposition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // dragging must be cleared first because updateProgress returns early while it is set.
            dragging = false;
            updateProgress();
            updatePauseButton();
            show(defaultTimeout);

            // Restart the periodic progress updates.
            handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        }
    };

    /**
     * Copies the player position into the bar and labels, and returns it so the progress loop can
     * time its next tick. It returns 0 without touching anything when no player is set or the user
     * is dragging. Example: position 45000 of 180000 ms sets progress 250.
     */
    private int updateProgress() {
        if (mediaPlayer == null || dragging) {
            return 0;
        }
        int position = mediaPlayer.getCurrentPosition();
        int duration = mediaPlayer.getDuration();
        if (progressBar != null) {
            // With a zero or negative duration the primary progress keeps its previous value and
            // the division is skipped.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                progressBar.setProgress((int)pos);
            }
            int percent = mediaPlayer.getBufferPercentage();
            // The buffering percentage, 0..100, is scaled by 10 to fit the bar's 0..1000 range.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (durationText != null) {
            durationText.setText(formatTime(duration));
        }

        if (currentTimeText != null) {
            currentTimeText.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Splits milliseconds into h:mm:ss and drops the hour field when it is zero; for example,
     * 3725000 ms gives 1:02:05 and 65000 ms gives 01:05, and sub-second parts are truncated.
     */
    private String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The formatter appends to formatBuilder, so the builder must be emptied first or earlier
        // strings would be included in the result.
        formatBuilder.setLength(0);
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Chooses the pause, play or replay icon; it does nothing until the layout, the pause button
     * and the player all exist.
     */
    public void updatePauseButton() {
        if (rootView == null || pauseButton == null || mediaPlayer == null) {
            return;
        }

        if (mediaPlayer.isPlaying()) {
            pauseButton.setImageResource(R.drawable.player_pause_selector);
        } else {
            // Treats the video as finished when it is stopped within 200 ms of its end; for
            // example, duration 10000 with position 9850 gives 10050 > 10000, so replay is shown.
            boolean videoOver = mediaPlayer.getCurrentPosition() + 200 > mediaPlayer.getDuration();
            pauseButton.setImageResource(videoOver ? R.drawable.player_replay_selector : R.drawable.player_play_selector);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Without a player, every key is consumed and ignored.
        if (mediaPlayer == null) {
            return true;
        }

        int keyCode = event.getKeyCode();
        // Only the first key-down acts, so auto-repeat and key-up events are consumed without
        // toggling again.
        final boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                togglePlayPause();
                show(defaultTimeout);
                if (pauseButton != null) {
                    pauseButton.requestFocus();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                updatePauseButton();
                show(defaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                updatePauseButton();
                show(defaultTimeout);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                   || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Volume keys pass through without restarting the hide timer.
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Back and menu hide the controller on key-down and are consumed.
            if (uniqueDown) {
                hide();
            }
            return true;
        }

        // Any other key keeps the controller up and continues normal dispatch.
        show(defaultTimeout);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the controller itself, so it does not fall through to
        // the views beneath.
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(defaultTimeout);
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Restarts the hide timer on every touch before the children see it, so tapping any button
        // keeps the controller up.
        show(defaultTimeout);
        return super.dispatchTouchEvent(ev);
    }

    public View getGoProButton() {
        return goProButton;
    }

    @Override
    public void onFinishInflate() {
        // initViews runs here only if a layout has already been created; otherwise
        // createControllerView runs it.
        if (rootView != null) {
            initViews(rootView);
        }
        super.onFinishInflate();
    }

    /**
     * Removes this view from the anchor and stops pending progress updates, and logs an
     * IllegalArgumentException from the removal instead of propagating it. shown is cleared either
     * way, so the next show adds the view again.
     */
    public void hide() {
        if (anchorView == null) {
            return;
        }

        try {
            anchorView.removeView(this);
            handler.removeMessages(MSG_SHOW_PROGRESS);
        } catch (IllegalArgumentException ex) {
            Log.w("MediaController", "already removed");
        }
        shown = false;
    }

    /**
     * Set the view group to which the controller is added when it is shown.
     * 
     * @param view
     *            The view to which to anchor the controller when it is visible.
     */
    public void setAnchorView(ViewGroup view) {
        // Each call discards the current controls and inflates a fresh layout; the anchor itself
        // is used only later, by show and hide.
        anchorView = view;

        removeAllViews();
        if (view != null) {
            View v = createControllerView();
            addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * The value is stored as well as applied, so a layout rebuilt by setAnchorView keeps the
     * choice.
     */
    public void setApp0Visibility(int visibility) {
        app0Visibility = visibility;
        if (promoButton0 != null) {
            promoButton0.setVisibility(visibility);
        }
    }

    public void setApp1Visibility(int visibility) {
        app1Visibility = visibility;
        if (promoButton1 != null) {
            promoButton1.setVisibility(visibility);
        }
    }

    public void setDefaultShowTimeout(int defaultShowTimeout) {
        this.defaultTimeout = defaultShowTimeout;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (deleteButton != null) {
            deleteButton.setEnabled(enabled);
        }
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }
        if (promoButton0 != null) {
            promoButton0.setEnabled(enabled);
        }
        if (promoButton1 != null) {
            promoButton1.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // Runs after the enables so that a player that cannot pause keeps the pause button
        // disabled even when enabled is true.
        disablePauseIfUnsupported();
        super.setEnabled(enabled);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        // The icon is refreshed at once so it reflects the new player's state.
        mediaPlayer = player;
        updatePauseButton();
    }

    public void setMoreOpened(boolean opened) {
        // Reuses the more listener so the button's selected state changes together with the row.
        if(isLowerContainerVisible() != opened) {
            moreClickListener.onClick(moreButton);
        }
    }
    
    public boolean isLowerContainerVisible() {
        return lowerContainer != null && lowerContainer.getVisibility() == VISIBLE;
    }
    
    public boolean isShowing() {
        return shown;
    }
    
    /**
     * Create the view that holds the widgets that control playback.
     * 
     * @return The controller view.
     */
    protected View createControllerView() {
        // Inflates without a parent, so the caller supplies the layout params when adding the
        // view; initViews must run on the new root before it is returned.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.player_controller, null);
        initViews(rootView);

        return rootView;
    }

    public void show() {
        show(defaultTimeout);
    }

    /**
     * Show the controller on screen. It hides automatically after the given
     * timeout in milliseconds; a timeout of 0 keeps it shown.
     */
    public void show(int timeout) {
        // The view is added to the anchor once per shown period, bottom-aligned and as tall as its
        // content; progress is refreshed first so the controls open with current values.
        if (!shown && anchorView != null) {
            updateProgress();

            if (pauseButton != null) {
                pauseButton.requestFocus();
            }
            disablePauseIfUnsupported();

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
            
            lp.gravity = Gravity.BOTTOM;
            anchorView.addView(this, lp);
            shown = true;
        }
        updatePauseButton();

        // Cause the progress bar to be updated.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        // Any earlier fade-out is cancelled so only the newest timeout counts; the new message is
        // obtained before the removal but is not queued yet, so the removal does not affect it.
        Message msg = handler.obtainMessage(MSG_FADE_OUT);
        handler.removeMessages(MSG_FADE_OUT);
        if (timeout != 0) {
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Runs the fade-out and the progress loop on the thread that created it, and reaches the
     * controller only through a weak reference.
     */
    private static class PlayerControllerHandler extends Handler {
        private final WeakReference<PlayerControllerView> controller;

        PlayerControllerHandler(PlayerControllerView controller) {
            this.controller = new WeakReference<PlayerControllerView>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerControllerView c = controller.get();
            // Messages are dropped once the view is collected or while no player is set, which
            // also ends the progress loop.
            if (c == null || c.mediaPlayer == null) {
                return;
            }

            int pos;
            switch (msg.what) {
            case MSG_FADE_OUT:
                c.hide();
                break;
            case MSG_SHOW_PROGRESS:
                pos = c.updateProgress();
                if (!c.dragging && c.shown) {
                    msg = obtainMessage(MSG_SHOW_PROGRESS);
                    // While playing, the next tick aims at the next whole second but is at most
                    // 200 ms away; for example, at 12850 ms the delay is 150, landing near 13000,
                    // and at 12100 it is capped at 200. When paused, it polls every 200 ms.
                    sendMessageDelayed(msg, c.mediaPlayer.isPlaying() ? Math.min(200, (1000 - (pos % 1000))) : 200);
                }
                break;
            }
        }
    }

    /**
     * Apps that can fill the two promo slots; loadPromoApps uses packageName to skip the running
     * app.
     */
    public enum PromoApp {
        SLOW_MOTION(R.string.player_slowmotion, R.drawable.player_slowmotion_selector, "com.mobile.bizo.slowmotion"),
        VIDEO_FILTERS(R.string.player_filters, R.drawable.player_filters_selector, "com.mobile.bizo.videofilters"),
        REVERSE(R.string.player_reverse, R.drawable.player_reverse_selector, "com.mobile.bizo.reverse");

        private int labelRes;

        private int iconRes;

        public final String packageName;

        private PromoApp(int labelRes, int iconRes, String packageName) {
            this.labelRes = labelRes;
            this.iconRes = iconRes;
            this.packageName = packageName;
        }

        static int getIconRes(PromoApp app) {
            return app.iconRes;
        }

        static int getLabelRes(PromoApp app) {
            return app.labelRes;
        }
    }

}
