/*
 * Shows a full-screen, non-cancelable onboarding dialog that lets the user swipe horizontally
 * through pages, each with an image, a title, a subtitle and an optional looping raw-resource
 * video. The dialog inflates its layout asynchronously, then builds a RecyclerView with a pager
 * snap helper; snap position changes flow into the adapter, which moves the single ExoPlayer to
 * the newly selected page and notifies the dialog so it can update its Back and Next buttons.
 * Dialog lifecycle calls drive the adapter's playback state: onStart and onStop resume or release
 * the player, and window focus changes pause or restart it. dismiss must run last, because it
 * destroys the adapter and clears its context so no player is created afterwards.
 */
package com.mobile.bizo.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.mobile.bizo.widget.SnapOnScrollListener;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import me.relex.circleindicator.CircleIndicator2;
import com.mobile.bizo.videolibrary.R;

public class OnboardingDialog extends Dialog {
    /**
     * Bundle keys shared by onSaveInstanceState, which writes the layout manager state and current
     * page, and initRecycler, which reads them back.
     */
    protected static final String RECYCLER_LAYOUT_KEY = "recyclerLayoutSave";
    protected static final String RECYCLER_POSITION_KEY = "recyclerPositionSave";

    public interface OnFinishListener {
        void onFinish(OnboardingDialog dialog);
    }

    /**
     * Immutable description of one page; a videoRawRes of 0 means the page only shows its image.
     */
    public static class OnboardingPage {
        final int imageRes;
        final int videoRawRes;
        final int titleRes;
        final int subtitleRes;
        public boolean hasVideo() {
            return videoRawRes != 0;
        }
        public OnboardingPage(int imageRes, int videoRawRes, int titleRes, int subtitleRes) {
            this.imageRes = imageRes;
            this.videoRawRes = videoRawRes;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
        }
    }

    /**
     * Keeps at most one live player, tracked by sharedPlayerView, and remembers bound holders by
     * adapter position so the selected page's views can be reached without querying the
     * RecyclerView.
     */
    protected static class OnboardingAdapter extends RecyclerView.Adapter<OnboardingAdapter.PageViewHolder> {
        /**
         * Stays -1 until the snap listener reports a page, so until then onBindViewHolder starts
         * no video.
         */
        protected int currentPosition = -1;
        protected Context context;
        protected List<OnboardingPage> pages;
        protected PlayerView sharedPlayerView;

        // Clean-up:
        protected Map<Integer, PageViewHolder> holders;
        /**
         * Releases the holder's player, clears its bitmap and drops its map entry, keyed by the
         * holder's current layout position.
         */
        protected void releaseHolder(PageViewHolder holder) {
            detachPlayer(holder);
            holder.image.setImageResource(0);

            int position = holder.getLayoutPosition();
            holders.remove(position);
        }
        public void destroy() {
            // Copies the holders first because releaseHolder removes entries from the map, which
            // would break iteration over holders.values() directly.
            final List<PageViewHolder> holdersList = new ArrayList<>(holders.values());
            for(PageViewHolder holder: holdersList) {
                releaseHolder(holder);
            }

            // With context null, bindPlayer returns early, so no player can be built after
            // destroy.
            context = null;
            pageListener = null;
        }

        @Override
        public int getItemViewType(int position) {
            // All pages share one layout, so a single view type is enough.
            return 0;
        }

        @Override
        public int getItemCount() {
            return pages.size();
        }

        public interface OnPageSelectedListener {
            void onPageSelected(int position);
        }
        public OnPageSelectedListener getPageListener() {
            return pageListener;
        }
        public void setPageListener(OnPageSelectedListener pageListener) {
            this.pageListener = pageListener;
        }
        protected OnPageSelectedListener pageListener;
        /**
         * Clearing this when playback auto-starts lets a later resumeCurrent or setFocused(false)
         * auto-start again.
         */
        protected boolean resumeNeeded;
        /**
         * Set from the dialog as the inverse of window focus: true means the window has lost focus
         * and video must not auto-play.
         */
        protected boolean focused;

        public int getCurrentPosition() {
            return currentPosition;
        }
        /**
         * Moves the player from the old page to the new one; the old page's player is released
         * before the new one is bound, keeping one player at a time. The listener fires even when
         * the new holder is not bound yet, so the buttons update anyway.
         */
        public void onPageChanged(int newPosition, RecyclerView recycler) {
            if(currentPosition!=newPosition) {
                // Remove player from previous page:
                PageViewHolder oldHolder = holders.get(currentPosition);
                if(oldHolder!=null) {
                    detachPlayer(oldHolder);
                }

                // Add the player to the current page:
                PageViewHolder holder = holders.get(newPosition);
                // The holder can be missing if the snapped view has not been bound;
                // onBindViewHolder then starts the video when currentPosition matches.
                if(holder!=null && newPosition>=0 && newPosition<pages.size()){
                    bindPlayer(holder, pages.get(newPosition), !focused);
                }

                currentPosition = newPosition;
                if(pageListener!=null) {
                    pageListener.onPageSelected(newPosition);
                }
            }
        }
        /**
         * If the holder already has a player, this only starts it when autoStart is true and
         * leaves a paused player paused otherwise. Otherwise it releases whatever player the
         * shared view holds, builds a new one with decoder fallback, and sets it to loop the
         * page's raw video.
         */
        protected void bindPlayer(PageViewHolder holder, OnboardingPage page, boolean autoStart) {
            if(context==null || !page.hasVideo()) {
                return;
            }
            if(holder.video.getPlayer()!=null) {
                if(autoStart) {
                    holder.video.getPlayer().setPlayWhenReady(true);

                    resumeNeeded = false;
                    // Starting playback here also marks the adapter as not focused, so
                    // setFocused(true) must run again to stop auto-play.
                    focused = false;
                }
                return;
            }

            // Only one player at a time: release the previous one before creating a new one:
            if(sharedPlayerView!=null) {
                releasePlayer(sharedPlayerView);
            }
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context).setEnableDecoderFallback(true);
            ExoPlayer player = new ExoPlayer.Builder(context, renderersFactory).build();
            MediaItem mediaItem = MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(page.videoRawRes));
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    Player.Listener.super.onPlaybackStateChanged(state);
                    if(state==Player.STATE_READY) {
                        // The static image stays on top until the first frame can be rendered,
                        // which avoids showing an empty view while the video loads.
                        holder.image.setVisibility(View.INVISIBLE);
                    }
                    Logger.error("test", "onboarding onPlayerStateChanged, state=" + state);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Player.Listener.super.onPlayerError(error);
                    Logger.debug("test", "onboarding onPlayerError", error);
                }
            });

            holder.video.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
            holder.video.setPlayer(player);
            sharedPlayerView = holder.video;

            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            // Seeks snap to the next sync frame, which is faster than exact seeking while looping.
            player.setSeekParameters(SeekParameters.NEXT_SYNC);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(autoStart);

            if(autoStart) {
                resumeNeeded = false;
            }
        }
        /**
         * Releasing the player frees the decoder; the view reference is cleared only if it is the
         * tracked shared view.
         */
        protected void releasePlayer(PlayerView view) {
            Player player = view.getPlayer();
            if(player!=null) {
                player.release();
                view.setPlayer(null);
            }
            if(sharedPlayerView==view) {
                sharedPlayerView = null;
            }
        }
        protected void detachPlayer(PageViewHolder holder) {
            releasePlayer(holder.video);
        }
        public void showCurrentImage() {
            showImage(holders.get(currentPosition));
        }
        public void showImage(PageViewHolder holder) {
            if(holder!=null) {
                holder.image.setVisibility(View.VISIBLE);
            }
        }
        /**
         * Called from onStop: the player is fully released rather than paused, and the image is
         * shown so the page isn't blank; resumeCurrent builds a fresh player.
         */
        public void pauseCurrent() {
            PageViewHolder holder = holders.get(currentPosition);
            if(holder!=null) {
                detachPlayer(holder);
                showImage(holder);
            }
        }
        public void resumeCurrent() {
            PageViewHolder holder = holders.get(currentPosition);
            // currentPosition can be -1 before the first snap, so the index is range-checked
            // before use.
            OnboardingPage page = (currentPosition>=0 && currentPosition<pages.size())?pages.get(currentPosition):null;
            if(holder!=null && page!=null) {
                bindPlayer(holder, page, !resumeNeeded && !focused);
            }
        }
        /**
         * Losing focus only stops playWhenReady and keeps the player, so playback can continue
         * from the same frame; regaining focus calls bindPlayer, which restarts the existing
         * player unless resumeNeeded is set.
         */
        public void setFocused(boolean focused) {
            this.focused = focused;
            PageViewHolder holder = holders.get(currentPosition);
            if(holder!=null) {
                if(focused) {
                    Player player = holder.video.getPlayer();
                    if (player != null) {
                        player.setPlayWhenReady(false);
                    }
                } else {
                    OnboardingPage page = (currentPosition>=0 && currentPosition<pages.size())?pages.get(currentPosition):null;
                    if(page!=null) {
                        bindPlayer(holder, page, !resumeNeeded);
                    }
                }
            }
        }

        @Override
        public OnboardingAdapter.PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.onboarding_page, parent, false);
            return new PageViewHolder(inflatedView);
        }

        @Override
        public void onViewDetachedFromWindow(OnboardingAdapter.PageViewHolder holder) {
            // Show image when view is detached:
            showImage(holder);

            super.onViewDetachedFromWindow(holder);
        }

        @Override
        public void onViewRecycled(OnboardingAdapter.PageViewHolder holder) {
            super.onViewRecycled(holder);
            // Recycled holders lose their player and image so a later page bound to the same views
            // starts clean.
            releaseHolder(holder);
        }

        @Override
        public void onBindViewHolder(OnboardingAdapter.PageViewHolder holder, int position) {
            OnboardingPage page = pages.get(position);

            // Bind:
            holders.put(position, holder);

            holder.image.setImageResource(page.imageRes);
            // Resets visibility because a holder reused from a page whose video reached
            // STATE_READY had its image hidden.
            holder.image.setVisibility(View.VISIBLE);
            holder.title.setText(page.titleRes);
            holder.title.setOutlineEnabled(true);
            holder.subtitle.setText(page.subtitleRes);
            holder.subtitle.setOutlineEnabled(true);
            // A transparent shutter lets the image show through while the video has no frame yet.
            holder.video.setShutterBackgroundColor(Color.TRANSPARENT);
            holder.video.setVisibility(View.VISIBLE);

            // Start the video if needed:
            if(currentPosition == position) {
                bindPlayer(holder, page, !focused);
            }
        }

        public OnboardingAdapter(Context context, List<OnboardingPage> pages) {
            this.context = context;
            this.pages = pages;
            this.holders = new HashMap<>();
        }

        /**
         * Looks up the page's image, video and two text views in the inflated onboarding_page
         * layout once, so binding doesn't search the view tree again.
         */
        protected static class PageViewHolder extends RecyclerView.ViewHolder {
            protected final ImageView image;
            protected final PlayerView video;
            protected final TextFitTextView title;
            protected final TextFitTextView subtitle;

            PageViewHolder(View inflatedView) {
                super(inflatedView);
                image = inflatedView.findViewById(R.id.onboarding_page_image);
                video = inflatedView.findViewById(R.id.onboarding_page_video);
                title = inflatedView.findViewById(R.id.onboarding_page_title);
                subtitle = inflatedView.findViewById(R.id.onboarding_page_subtitle);
            }
        }
    }

    protected OnboardingAdapter adapter;
    protected RecyclerView recycler;
    protected TextFitTextView nextButton;
    protected TextFitTextView backButton;
    protected OnboardingPage[] pages;
    protected OnFinishListener finishListener;
    /**
     * Last value from onWindowFocusChanged; syncPlayerFocus passes its inverse to the adapter.
     */
    protected boolean windowFocused;

    protected Bundle savedState;

    public OnboardingDialog(Context context, OnboardingPage[] pages) {
        // Uses a full-screen theme without a title bar, so the pages cover the whole screen.
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.pages = pages;
    }

    public OnFinishListener getFinishListener() {
        return finishListener;
    }

    public int getLayoutResId() {
        return R.layout.onboarding_dialog;
    }

    protected void initButtons(Bundle savedInstanceState) {
        // Initialize next button:
        nextButton = findViewById(R.id.onboarding_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three pages, positions 0 and 1 move forward; at position 2, equal to
                // getItemCount() - 1, the button acts as Done and calls the finish listener
                // instead.
                if(adapter==null || adapter.getCurrentPosition()!=adapter.getItemCount()-1) {
                    // Next button:
                    moveToPage(1);
                    return;
                }

                // Done button:
                if(finishListener!=null) {
                    finishListener.onFinish(OnboardingDialog.this);
                }
            }
        });

        // Initialize back button:
        backButton = findViewById(R.id.onboarding_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToPage(-1);
            }
        });

        // Initialize the style on both buttons:
        new TabLabelStyler().styleGroup(nextButton, backButton);

        // Runs once here to set the initial visibility; later updates come from the adapter's page
        // listener.
        updateButtons();
    }

    protected void initRecycler(Bundle savedInstanceState) {
        recycler = findViewById(R.id.onboarding_recycler);

        // A null pages array becomes an empty list, so the adapter can still be created and
        // getItemCount returns 0.
        ArrayList<OnboardingPage> pagesList = pages != null ? new ArrayList<OnboardingPage>(Arrays.asList(pages)) : new ArrayList<OnboardingPage>();

        adapter = new OnboardingAdapter(getContext(), pagesList);
        adapter.setPageListener(new OnboardingAdapter.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        // Pushes the current window focus into the adapter before it is attached, so the first
        // bind already knows whether it may auto-play.
        syncPlayerFocus();

        recycler.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL,false);
        recycler.setLayoutManager(layoutManager);

        // A saved layout state restores the exact scroll offset; otherwise the saved page index is
        // used, and getInt gives 0 when the key is absent.
        Parcelable parcelable = savedInstanceState != null ? savedInstanceState.getParcelable(RECYCLER_LAYOUT_KEY) : null;
        int position = savedInstanceState != null ? savedInstanceState.getInt(RECYCLER_POSITION_KEY) : 0;
        if (parcelable != null) {
            layoutManager.onRestoreInstanceState(parcelable);
        } else {
            layoutManager.scrollToPosition(position);
        }

        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recycler);

        SnapOnScrollListener snapScrollListener = new SnapOnScrollListener(snapHelper,
                SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, new SnapOnScrollListener.OnSnapPositionChangeListener() {
            @Override
            public void onSnapPositionChange(int position) {
                if(adapter!=null) {
                    adapter.onPageChanged(position, recycler);
                }
            }
        });
        // Snap changes are reported while scrolling, so the player and buttons switch as soon as a
        // new page snaps into place.
        recycler.addOnScrollListener(snapScrollListener);

        CircleIndicator2 indicator = findViewById(R.id.onboarding_indicator);
        // The indicator follows the same snap helper, so its dots match the page the adapter
        // treats as current.
        indicator.attachToRecyclerView(recycler, snapHelper);
    }

    @Override
    public void dismiss() {
        // The adapter is detached from the RecyclerView before destroy, then destroyed and nulled
        // so later lifecycle calls such as onStop find no adapter.
        super.dismiss();

        if(recycler!=null) {
            recycler.setAdapter(null);
        }
        if(adapter!=null) {
            adapter.destroy();
            adapter = null;
        }
    }
    public void resumePlayback() {
        if(adapter!=null) {
            adapter.resumeCurrent();
        }
    }
    public void pausePlayback() {
        if(adapter!=null) {
            adapter.pauseCurrent();
        }
    }
    /**
     * Clamps the target to the valid page range: at position 0 a step of -1 stays on 0, and before
     * any snap (-1) a step of +1 goes to 0. The adapter's position changes only when the snap
     * listener reports the new page.
     */
    protected void moveToPage(int relativePosition) {
        if(adapter!=null) {
            int newPosition = MathUtils.clamp(adapter.getCurrentPosition() + relativePosition, 0, adapter.getItemCount() - 1);
            recycler.smoothScrollToPosition(newPosition);
        }
    }
    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }
    protected void updateButtons() {
        // Back appears only after the first page; Next stays visible while an adapter exists,
        // since on the last page it finishes the dialog.
        boolean backVisible = adapter != null && adapter.getCurrentPosition()>0;
        boolean nextVisible = adapter != null;

        if(backButton!=null) {
            backButton.setVisibility(backVisible?View.VISIBLE:View.INVISIBLE);
        }
        if(nextButton!=null) {
            nextButton.setVisibility(nextVisible?View.VISIBLE:View.INVISIBLE);
        }
    }
    protected void syncPlayerFocus() {
        if(adapter!=null) {
            adapter.setFocused(!windowFocused);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Neither back press nor an outside touch can close the dialog; only the finish listener
        // path ends it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // A stub view is shown at once while the real layout inflates in the background.
        View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.onboarding_stub, null);
        setContentView(inflatedView);

        new AsyncLayoutLoader(getContext()).inflate(getLayoutResId(), null, new Function2() {
            public Object onInflated(View contentView, Continuation continuation) {
                ((ViewGroup)inflatedView).addView(contentView);

                // The recycler is set up before the buttons because initButtons calls
                // updateButtons, which reads the adapter.
                initRecycler(savedInstanceState);
                initButtons(savedInstanceState);

                if(pages==null || pages.length==0) {
                    // There is no onboarding page, so we finish the dialog:
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(finishListener!=null) {
                                finishListener.onFinish(OnboardingDialog.this);
                            }
                        }
                    }, 10);
                }

                return null;
            }

            @Override
            public Object invoke(Object view, Object continuation) {
                return onInflated((View) view, (Continuation) continuation);
            }
        });
    }

    @Override
    public Bundle onSaveInstanceState() {
        // Adds the layout manager state and current page to the dialog's own saved state, for
        // initRecycler to restore.
        final Bundle bundle = super.onSaveInstanceState();

        if(recycler!=null && recycler.getLayoutManager()!=null) {
            bundle.putParcelable(RECYCLER_LAYOUT_KEY, recycler.getLayoutManager().onSaveInstanceState());
        }
        if(adapter!=null) {
            bundle.putInt(RECYCLER_POSITION_KEY, adapter.getCurrentPosition());
        }

        return bundle;
    }

    @Override
    protected void onStart() {
        // Builds a player for the current page if one is bound; it auto-starts only while the
        // adapter is not marked focused.
        resumePlayback();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Releases the player rather than pausing it, so no decoder is held while the dialog is
        // stopped.
        pausePlayback();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Losing focus sets the adapter's focused flag, which pauses video; regaining it clears
        // the flag and restarts the current page's player.
        windowFocused = hasFocus;
        syncPlayerFocus();
    }

    @Override
    public void show() {
        super.show();
    }
}
