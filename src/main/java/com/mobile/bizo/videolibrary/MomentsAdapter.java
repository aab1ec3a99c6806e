/*
 * Shows moments as a single-column list of screen-sized items with thumbnails, and plays at most
 * one clip at a time in a single VideoView that is moved into the container of whichever item
 * plays. playingIndex records that item; scroll changes, clip completion and resume pick the first
 * item showing over half the screen, and playMoment tears down the current clip before attaching
 * to the next. createLayoutManager must run before any visibility or playback call, since
 * layoutManager is only set there. After MAX_ERRORS playback errors, playMoment only stops video
 * and starts none.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Logger;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MomentsAdapter extends RecyclerView.Adapter {
    protected static final int MAX_ERRORS = 3;
    protected Context context;
    /**
     * Counts playback errors over the adapter's lifetime; nothing here resets it.
     */
    protected int errorCount;
    protected Handler handler;
    protected GridLayoutManager layoutManager;
    protected List<VideoEditorMoments.MomentItem> moments;
    /**
     * Starts true; only setMoments checks it, to decide whether to start playback after swapping
     * the list.
     */
    protected boolean paused = true;
    /**
     * -1 when nothing plays; set to an index only after a clip has been started.
     */
    protected int playingIndex = -1;
    protected OnMomentClickListener itemClickListener;
    protected RecyclerView.SmoothScroller smoothScroller;
    protected Point screenSize;
    /**
     * Reused by isItemVisible so no Rect is allocated per check.
     */
    protected Rect visibleRect = new Rect();
    /**
     * Created lazily by playMoment and then reused for every item.
     */
    protected VideoView videoView;

    public class CenterSmoothScroller extends LinearSmoothScroller {
        public CenterSmoothScroller(Context context) {
            super(context);
        }

        // Aligns the center of the item with the center of the list.
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Example: a view from 100 to 300 in a box from 0 to 1000 gives 500 − 200 = 300,
            // moving it down so both centers meet; snapPreference is ignored.
            int viewHalf = (viewEnd - viewStart) / 2;
            int boxMid = (boxEnd - boxStart) / 2;
            return (boxStart + boxMid) - (viewStart + viewHalf);
        }
    }

    protected static class MomentViewHolder extends RecyclerView.ViewHolder {
        protected final ImageView thumbnail;
        protected final ViewGroup videoContainer;

        public MomentViewHolder(View itemView) {
            super(itemView);
            this.videoContainer = (ViewGroup) itemView.findViewById(R.id.moments_item_videoContainer);
            this.thumbnail = (ImageView) itemView.findViewById(R.id.moments_item_thumb);
        }
    }

    public interface OnMomentClickListener {
        void onMomentClick(VideoEditorMoments.MomentItem momentItem);
    }

    public MomentsAdapter(Context context, List<VideoEditorMoments.MomentItem> moments, Point screenSize) {
        this.context = context;
        this.moments = moments;
        this.screenSize = screenSize;
        // The no-argument Handler uses the looper of the thread that builds the adapter; it runs
        // the delayed fade-in of the video.
        this.handler = new Handler();
        this.smoothScroller = new CenterSmoothScroller(context);
    }

    @Override
    public int getItemCount() {
        return this.moments.size();
    }

    public GridLayoutManager createLayoutManager(Context context) {
        // A span count of 1 makes a single column; the manager is kept for position lookups and
        // smooth scrolling.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 1);
        this.layoutManager = gridLayoutManager;
        return gridLayoutManager;
    }

    public VideoEditorMoments.MomentItem getSelectedMoment() {
        // Returns null while nothing plays, since playingIndex is then -1.
        int i = this.playingIndex;
        if (i < 0 || i >= getItemCount()) {
            return null;
        }
        return this.moments.get(i);
    }

    // An item counts as visible when at least half of the screen area shows it.
    protected boolean isItemVisible(int index) {
        if (index < 0 || index >= getItemCount()) {
            return false;
        }
        View itemView = this.layoutManager.findViewByPosition(index);
        if (itemView == null || !itemView.getGlobalVisibleRect(this.visibleRect)) {
            return false;
        }
        // Example: on a 1080 × 1920 screen, a visible rect of 1080 × 960 gives 1,036,800 /
        // 2,073,600 = 0.5, which counts as visible. Items not currently laid out give no view and
        // count as hidden.
        float visibleProportion = this.visibleRect.width() * 1.0f * this.visibleRect.height();
        if (visibleProportion / (this.screenSize.x * this.screenSize.y) >= 0.5f) {
            return true;
        }
        return false;
    }

    public void stopVideo() {
        if (this.videoView != null) {
            // Unlike playMoment(null), this leaves the view attached and playingIndex unchanged.
            this.videoView.stopPlayback();
            this.videoView.setVideoURI(null);
        }
    }

    public void onScrollChanged(int scrollX, int scrollY) {
        // The scroll offsets are not used; playback moves only when the playing item, or none at
        // all (-1), is no longer at least half on screen.
        if (!isItemVisible(this.playingIndex)) {
            playFirstVisible();
        }
    }

    public void resumeVideo() {
        this.paused = false;
        // With no VideoView yet, resuming only clears the paused flag.
        if (this.videoView != null) {
            if (isItemVisible(this.playingIndex)) {
                this.videoView.start();
            } else {
                playFirstVisible();
            }
        }
    }

    public void pauseVideo() {
        this.paused = true;
        if (this.videoView != null) {
            this.videoView.pause();
        }
    }

    protected void playFirstVisible() {
        // Scans forward from the first laid-out item for one that is half visible. If none is,
        // including an empty list where the start is -1, the index runs past the end and
        // playItemAt stops the current video.
        int firstVisibleItem = this.layoutManager.findFirstVisibleItemPosition();
        while (firstVisibleItem < getItemCount() && !isItemVisible(firstVisibleItem)) {
            firstVisibleItem++;
        }
        playItemAt(firstVisibleItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MomentViewHolder listHolder = (MomentViewHolder) holder;
        final VideoEditorMoments.MomentItem moment = this.moments.get(position);
        // Each item fills the screen, with top and bottom margins of 8% of the screen height, e.g.
        // 153 px each for a height of 1920.
        setViewSize(listHolder.itemView, this.screenSize.x, this.screenSize.y);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) listHolder.itemView.getLayoutParams();
        lp.topMargin = (int) (this.screenSize.y * 0.08f);
        lp.bottomMargin = (int) (this.screenSize.y * 0.08f);
        listHolder.itemView.setLayoutParams(lp);
        Picasso.get().load(moment.thumbUri).into(listHolder.thumbnail);
        // Binding sets only the thumbnail and click; video is attached later by playMoment.
        listHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MomentsAdapter.this.itemClickListener != null) {
                    MomentsAdapter.this.itemClickListener.onMomentClick(moment);
                }
            }
        });
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof MomentViewHolder) {
            MomentViewHolder momentHolder = (MomentViewHolder) holder;
            momentHolder.thumbnail.setImageBitmap(null);
            momentHolder.itemView.setOnClickListener(null);
            // A non-empty container is taken to hold the shared VideoView, which is stopped and
            // detached before the holder is reused.
            if (momentHolder.videoContainer.getChildCount() > 0) {
                playMoment(null);
            }
        }
        super.onViewRecycled(holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MomentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.moments_item, parent, false));
    }

    public void notifyMomentChanged(VideoEditorMoments.MomentItem moment) {
        // indexOf finds the first equal item; a null or absent moment leaves the list where it is.
        // The same scroller object is retargeted on each call.
        int index = moment != null ? this.moments.indexOf(moment) : -1;
        if (index >= 0) {
            this.smoothScroller.setTargetPosition(index);
            this.layoutManager.startSmoothScroll(this.smoothScroller);
        }
    }

    public void setOnMomentClickListener(OnMomentClickListener listener) {
        this.itemClickListener = listener;
    }

    protected void playItemAt(int position) {
        // Out-of-range positions pass null, which just stops the current clip.
        playMoment((position < 0 || position >= getItemCount()) ? null : this.moments.get(position));
    }

    public void playMoment(VideoEditorMoments.MomentItem moment) {
        if (this.videoView != null) {
            // Tear-down: hide, stop, clear the source and detach, so the single view can be moved
            // to another container.
            this.videoView.setAlpha(0.0f);
            this.videoView.stopPlayback();
            this.videoView.setVideoURI(null);
            ViewGroup parent = (ViewGroup) this.videoView.getParent();
            if (parent != null) {
                parent.removeView(this.videoView);
            }
            this.playingIndex = -1;
        }
        // Once MAX_ERRORS errors have been counted, nothing new is started.
        if (this.errorCount < MAX_ERRORS) {
            int index = moment != null ? this.moments.indexOf(moment) : -1;
            if (index >= 0) {
                View itemView = this.layoutManager.findViewByPosition(index);
                // The item must be laid out; otherwise nothing plays and playingIndex stays -1.
                if (itemView != null) {
                    if (this.videoView == null) {
                        this.videoView = new VideoView(this.context);
                    }
                    ViewGroup container = (ViewGroup) itemView.findViewById(R.id.moments_item_videoContainer);
                    this.videoView.setAlpha(0.0f);
                    container.addView(this.videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    this.videoView.setVideoPath(moment.videoUri);
                    this.videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            // Show the video only once rendering has started
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                MomentsAdapter.this.handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MomentsAdapter.this.videoView.setAlpha(1.0f);
                                    }
                                }, 50);
                            }
                            return true;
                        }
                    });
                    this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // Moves on to the next item if it is at least half visible, else to
                            // the first visible one, which can be the same item and so replays it.
                            if (MomentsAdapter.this.isItemVisible(MomentsAdapter.this.playingIndex + 1)) {
                                MomentsAdapter.this.playItemAt(MomentsAdapter.this.playingIndex + 1);
                            } else {
                                MomentsAdapter.this.playFirstVisible();
                            }
                        }
                    });
                    this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Logger.debug("MomentsAdapter", "moments video error, what=" + what + ", extra=" + extra);
                            MomentsAdapter.this.videoView.setAlpha(0.0f);
                            MomentsAdapter.this.errorCount++;
                            // Returning true marks the error as handled, so the completion
                            // listener is not called and playback does not move on; the error
                            // counts toward MAX_ERRORS.
                            return true;
                        }
                    });
                    this.videoView.start();
                    // Set after start, so the index names the item whose container now holds the
                    // view.
                    this.playingIndex = index;
                }
            }
        }
    }

    protected void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams vp = view.getLayoutParams();
        vp.width = width;
        vp.height = height;
        view.setLayoutParams(vp);
    }

    public void setMoments(List<VideoEditorMoments.MomentItem> moments) {
        // Stops and detaches the current clip first, so the old playingIndex is not applied to the
        // new list.
        playMoment(null);
        this.moments = moments;
        if (!this.paused) {
            playFirstVisible();
        }
    }
}
