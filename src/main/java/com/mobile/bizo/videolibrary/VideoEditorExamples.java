package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.math.MathUtils;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.material.tabs.TabLayout;
import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Main menu showing example videos grouped in categories
 */
public class VideoEditorExamples extends VideoEditor {

	/**
	 * Saved state of the menu
	 */
	protected static class SavedState implements Parcelable {
		protected List<Category> categories;
		/**
		 * selectedIndex holds the index of the favorites category and favoritesIndex that of the
		 * extra category. restoreCategories reads them with those same meanings, so both sides
		 * must change together.
		 */
		protected int selectedIndex;
		protected int favoritesIndex;
		protected List<VideoItem> selectedVideos;
		protected boolean extraCategoryEnabled;
		protected CategoryAdapter.AdapterState adapterState;

		public SavedState(List<Category> categories, int selectedIndex, int favoritesIndex, List<VideoItem> selectedVideos, boolean extraCategoryEnabled, CategoryAdapter.AdapterState adapterState) {
			this.categories = categories;
			this.selectedIndex = selectedIndex;
			this.favoritesIndex = favoritesIndex;
			this.selectedVideos = selectedVideos;
			this.extraCategoryEnabled = extraCategoryEnabled;
			this.adapterState = adapterState;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are read back in exactly this order in SavedState(Parcel), so a new field
			// must be added at the same place on both sides.
			dest.writeTypedList(categories);
			dest.writeInt(selectedIndex);
			dest.writeInt(favoritesIndex);
			dest.writeTypedList(selectedVideos);
			dest.writeByte((byte) (extraCategoryEnabled ? 1 : 0));
			dest.writeParcelable(adapterState, flags);
		}

		protected SavedState(Parcel in) {
			categories = in.createTypedArrayList(Category.CREATOR);
			selectedIndex = in.readInt();
			favoritesIndex = in.readInt();
			selectedVideos = in.createTypedArrayList(VideoItem.CREATOR);
			extraCategoryEnabled = in.readByte() != 0;
			adapterState = in.readParcelable(CategoryAdapter.AdapterState.class.getClassLoader());
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	/**
	 * Key used for storing savedState in Bundle
	 */
	public static final String EXAMPLES_SAVE_KEY = "examplesSave";

	/**
	 * Object keeping video data
	 */
	protected static class VideoItem implements Parcelable {
		/**
		 * VideoItem does not override equals or hashCode. Set membership and indexOf therefore
		 * compare objects, while favorites are matched across list rebuilds by videoId.
		 */
		protected String videoId;
		protected String title;
		protected String videoUrl;
		protected String streamUrl;
		protected String thumbnailUrl;
		protected String coverUrl;
		/**
		 * This flag is read only for the tutorial button's visibility. The like checkbox takes its
		 * state from the host's selectedVideos.
		 */
		protected boolean selected;

		public VideoItem(String videoId, String title, String videoUrl, String streamUrl, String thumbnailUrl, String coverUrl) {
			this.videoId = videoId;
			this.title = title;
			this.videoUrl = videoUrl;
			this.streamUrl = streamUrl;
			this.thumbnailUrl = thumbnailUrl;
			this.coverUrl = coverUrl;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(videoId);
			dest.writeString(title);
			dest.writeString(videoUrl);
			dest.writeString(streamUrl);
			dest.writeString(thumbnailUrl);
			dest.writeString(coverUrl);
			dest.writeByte((byte) (selected ? 1 : 0));
		}

		protected VideoItem(Parcel in) {
			videoId = in.readString();
			title = in.readString();
			videoUrl = in.readString();
			streamUrl = in.readString();
			thumbnailUrl = in.readString();
			coverUrl = in.readString();
			selected = in.readByte() != 0;
		}

		public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
			@Override
			public VideoItem createFromParcel(Parcel in) {
				return new VideoItem(in);
			}

			@Override
			public VideoItem[] newArray(int size) {
				return new VideoItem[size];
			}
		};
	}

	/**
	 * Object for keeping category data
	 */
	protected static class Category implements Parcelable {
		protected int titleRes;
		protected int iconRes;
		protected List<VideoItem> videos;

		public Category(int titleRes, List<VideoItem> videos) {
			this(titleRes, R.drawable.main3_category, videos);
		}

		public Category(int titleRes, int iconRes, List<VideoItem> videos) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.videos = videos;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(titleRes);
			dest.writeInt(iconRes);
			dest.writeTypedList(videos);
		}

		protected Category(Parcel in) {
			titleRes = in.readInt();
			iconRes = in.readInt();
			videos = in.createTypedArrayList(VideoItem.CREATOR);
		}

		public static final Creator<Category> CREATOR = new Creator<Category>() {
			@Override
			public Category createFromParcel(Parcel in) {
				return new Category(in);
			}

			@Override
			public Category[] newArray(int size) {
				return new Category[size];
			}
		};
	}

	/**
	 * Adapter with one page per category
	 */
	protected static class CategoryAdapter extends RecyclerView.Adapter implements DefaultLifecycleObserver, RecyclerTabLinker.PositionProvider {

		/**
		 * Object for keeping all data required for state restore
		 */
		public static class AdapterState implements Parcelable {
			/**
			 * layoutState is not written to the parcel. After a process restore it is null, and
			 * the page is restored from selectedPage instead.
			 */
			public Parcelable layoutState;
			public int selectedPage;
			public Map<Integer, VideoRowAdapter.RowState> rowStates;

			public AdapterState(Parcelable layoutState, int selectedPage, Map<Integer, VideoRowAdapter.RowState> rowStates) {
				this.layoutState = layoutState;
				this.selectedPage = selectedPage;
				this.rowStates = rowStates;
			}


			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(selectedPage);
				// The map is written as a count followed by key/value pairs, and the Parcel
				// constructor below reads the same layout.
				dest.writeInt(rowStates.size());
				for (Map.Entry<Integer, VideoRowAdapter.RowState> entry : rowStates.entrySet()) {
					dest.writeInt(entry.getKey());
					dest.writeParcelable(entry.getValue(), flags);
				}
			}

			protected AdapterState(Parcel in) {
				selectedPage = in.readInt();
				rowStates = new HashMap<>();
				int mapSize = in.readInt();
				for (int i = 0; i < mapSize; i++) {
					int key = in.readInt();
					VideoRowAdapter.RowState value = in.readParcelable(VideoRowAdapter.RowState.class.getClassLoader());
					rowStates.put(key, value);
				}
			}

			public static final Creator<AdapterState> CREATOR = new Creator<AdapterState>() {
				@Override
				public AdapterState createFromParcel(Parcel in) {
					return new AdapterState(in);
				}

				@Override
				public AdapterState[] newArray(int size) {
					return new AdapterState[size];
				}
			};
		}

		/**
		 * ViewHolder keeping references to views
		 */
		protected static class CategoryViewHolder extends RecyclerView.ViewHolder {
			protected final RecyclerView list;
			protected final TextView emptyText;

			public CategoryViewHolder(View itemView) {
				super(itemView);
				list = itemView.findViewById(R.id.main3_videos_column);
				emptyText = itemView.findViewById(R.id.main3_videos_column_info);
			}
		}

		protected VideoEditorExamples host;
		protected List<Category> categories;
		protected Category favoritesCategory;
		protected VideoCacheManager playbackManager;
		/**
		 * Every per-page map is keyed by adapter position and filled in onBindViewHolder.
		 * releaseViewHolder drops all entries for a position together, except savedStates, which
		 * keeps the row state for the next bind.
		 */
		protected Map<Integer, VideoRowAdapter> rowAdapters;
		protected Map<Integer, CategoryViewHolder> viewHolders;
		protected Map<Integer, SnapHelper> snapHelpers;
		protected Map<Integer, SnapPositionListener> scrollListeners;
		protected Map<Integer, VideoRowAdapter.RowState> savedStates;
		protected int selectedPage;
		protected boolean soundEnabled;

		public CategoryAdapter(VideoEditorExamples host, List<Category> categories, Category favoritesCategory, VideoCacheManager playbackManager, AdapterState savedState) {
			this.host = host;
			this.categories = categories;
			this.favoritesCategory = favoritesCategory;
			this.playbackManager = playbackManager;
			rowAdapters = new HashMap<>();
			viewHolders = new HashMap<>();
			snapHelpers = new HashMap<>();
			scrollListeners = new HashMap<>();
			// The restored map is used as is, so state saved later by this adapter is added to it.
			savedStates = savedState != null ? savedState.rowStates : new HashMap<Integer, VideoRowAdapter.RowState>();
			selectedPage = savedState != null ? savedState.selectedPage : 0;
		}

		@Override
		public int getPosition() {
			return selectedPage;
		}

		@Override
		public int getItemViewType(int pos) {
			return 0;
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			// The layout position must still equal the position used as the key at bind time, or
			// other entries would be released.
			int position = holder.getLayoutPosition();
			releaseViewHolder((CategoryViewHolder) holder, position);
		}

		/**
		 * Releases as much as possible resources stored for given playlist view
		 *
		 * @param holder    ViewHolder of this playlist's view
		 * @param position  Adapter position of this playlist's view
		 */
		protected void releaseViewHolder(CategoryViewHolder holder, int position) {
			RecyclerView list = holder.list;

			// The row state is saved before the adapter and layout manager are removed below,
			// because saveState reads the layout manager.
			if (list.getAdapter() != null) {
				savedStates.put(position, ((VideoRowAdapter) list.getAdapter()).saveState(list));
			}
			list.setAdapter(null);
			list.setLayoutManager(null);
			SnapHelper helper = snapHelpers.remove(position);
			if (helper != null) {
				helper.attachToRecyclerView(null);
			}
			SnapPositionListener scrollListener = scrollListeners.remove(position);
			if (scrollListener != null) {
				list.removeOnScrollListener(scrollListener);
			}
			VideoRowAdapter rowAdapter = rowAdapters.remove(position);
			if (rowAdapter != null) {
				rowAdapter.destroy();
				// Paired with addObserver(rowAdapter) at the end of onBindViewHolder.
				host.getLifecycle().removeObserver(rowAdapter);
			}
			viewHolders.remove(position);
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			// Shows the cover over the active video of the page that leaves the window.
			VideoRowAdapter rowAdapter = rowAdapters.get(holder.getLayoutPosition());
			if (rowAdapter != null) {
				rowAdapter.resetActiveRow();
			}
			// Leaving the favorites page applies pending like changes. While the user is on that
			// page, setVideoSelected skips the refresh, so an unliked video stays listed until
			// then.
			if (categories.get(holder.getLayoutPosition()) == favoritesCategory) {
				host.updateSelectedVideos();
			}
			super.onViewDetachedFromWindow(holder);
		}

		@Override
		public int getItemCount() {
			return categories.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main3_videos_column, parent, false);
			return new CategoryViewHolder(view);
		}

		public void destroy() {
			// Iterates over a copy because releaseViewHolder removes entries from viewHolders.
			for (CategoryViewHolder holder : new ArrayList<>(viewHolders.values())) {
				releaseViewHolder(holder, holder.getLayoutPosition());
			}
			host = null;
		}

		/**
		 * Saves current state of list for later restoring
		 *
		 * @param parent RecyclerView parent
		 * @return Current state of list
		 */
		public AdapterState saveState(RecyclerView parent) {
			Parcelable layoutState = parent.getLayoutManager().onSaveInstanceState();
			// Starts from the states of released pages, then overwrites them with live rows. Live
			// rows are saved without a parent, so their layoutState is null and a restore scrolls
			// by position.
			Map<Integer, VideoRowAdapter.RowState> states = new HashMap<>(savedStates);
			for (Map.Entry<Integer, VideoRowAdapter> entry : rowAdapters.entrySet()) {
				states.put(entry.getKey(), entry.getValue().saveState(null));
			}
			return new AdapterState(layoutState, selectedPage, states);
		}

		/**
		 * Returns currently selected Category
		 *
		 * @return currently selected Category
		 */
		public Category getSelectedCategory() {
			if (selectedPage >= 0 && selectedPage < categories.size()) {
				return categories.get(selectedPage);
			}
			return null;
		}

		/**
		 * Returns current scroll position for Category
		 *
		 * @param category Category to check
		 * @param wrapped  True if scroll position should be wrapped for available children, false otherwise
		 * @return Scroll position for Category
		 */
		public int getCategoryPosition(Category category, boolean wrapped) {
			// Returns -1 for a category that is not in the list. Otherwise it returns the live
			// row's active position, else the saved position, else 0.
			int categoryIndex = categories.indexOf(category);
			int value;

			if (categoryIndex < 0) {
				value = -1;
			} else {
				VideoRowAdapter rowAdapter = rowAdapters.get(categoryIndex);
				if (rowAdapter != null) {
					value = rowAdapter.activePosition;
				} else {
					VideoRowAdapter.RowState state = savedStates.get(categoryIndex);
					value = state != null ? state.position : 0;
				}
			}

			// Wrapped example: active position 10 in a 4-video category gives 2, and -1 stays -1.
			return wrapped ? VideoRowAdapter.wrapIndex(value, category.videos.size()) : value;
		}

		/**
		 * Sets currently selected page
		 *
		 * @param newSelectedPage New page to select
		 * @param parent          Recycler View holding pages
		 */
		public void setSelectedPage(int newSelectedPage, RecyclerView parent) {
			// The old page is deactivated before the new one, so only the selected page's row
			// holds a player. The new page's row always becomes active, and soundEnabled decides
			// whether it plays.
			if (selectedPage != newSelectedPage) {
				VideoRowAdapter oldSelectedAdapter = rowAdapters.get(selectedPage);
				if (oldSelectedAdapter != null) {
					oldSelectedAdapter.setActive(false, false);
				}
				VideoRowAdapter newSelectedAdapter = rowAdapters.get(newSelectedPage);
				if (newSelectedAdapter != null) {
					newSelectedAdapter.setUserPaused(!soundEnabled);
					newSelectedAdapter.setActive(true, soundEnabled);
				}
				selectedPage = newSelectedPage;
			}
		}

		/**
		 * Enables or disables sound for active Category
		 *
		 * @param enabled True to enable sound, false otherwise
		 */
		public void setSoundEnabled(boolean enabled) {
			// soundEnabled drives the row's user pause: false pauses the selected page's player,
			// and true lets it resume.
			this.soundEnabled = enabled;
			VideoRowAdapter selectedAdapter = rowAdapters.get(selectedPage);
			if (selectedAdapter != null) {
				selectedAdapter.setUserPaused(!enabled);
			}
		}

		/**
		 * Updates items for "Favorites" Category
		 *
		 * @param newVideos Videos to set
		 */
		public void updateCategoryVideos(List<VideoItem> newVideos) {
			// favoritesCategory can be null after a restore whose saved index was out of range.
			Category category = favoritesCategory;
			if (category == null) {
				return;
			}
			// Keeps the same video under the row's current spot by looking up its videoId in
			// newVideos, or falls back to 0 if it is gone. Example: old list [A,B,C] at B and new
			// list [C,B] gives 1.
			int position = getCategoryPosition(category, true);
			int newPosition = 0;

			if (position >= 0 && position < category.videos.size()) {
				VideoItem oldPositionVideo = category.videos.get(position);
				for (int i = 0; i < newVideos.size(); i++) {
					if (oldPositionVideo.videoId.equals(newVideos.get(i).videoId)) {
						newPosition = i;
						break;
					}
				}
			}

			// The list is changed in place because the row adapter holds this same Category object
			// and reads category.videos on every bind.
			category.videos.clear();
			category.videos.addAll(newVideos);

			int categoryIndex = categories.indexOf(category);
			if (categoryIndex < 0) {
				return;
			}

			VideoRowAdapter.RowState state = savedStates.get(categoryIndex);
			if (state != null) {
				state.position = newPosition;
				// Dropping layoutState makes the next bind scroll by position instead of restoring
				// an offset taken from the old list.
				state.layoutState = null;
			}
			VideoRowAdapter rowAdapter = rowAdapters.get(categoryIndex);
			{
				// With no bound row, only the saved state is updated and nothing is scrolled.
				if (rowAdapter == null) {
					return;
				}
				rowAdapter.activePosition = newPosition;
				rowAdapter.notifyDataSetChanged();
			}
			CategoryViewHolder holder = viewHolders.get(categoryIndex);
			if (holder != null) {
				holder.list.smoothScrollToPosition(newPosition);
			}
		}

		@SuppressLint("RecyclerView")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			Category category = categories.get(position);
			final CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
			// A new row adapter is created on every bind, and it replaces any map entries for this
			// position.
			final VideoRowAdapter rowAdapter = new VideoRowAdapter(host, category, playbackManager);
			// Keeps up to 2 offscreen rows cached.
			holder.list.setItemViewCacheSize(2);
			holder.list.setAdapter(rowAdapter);
			rowAdapters.put(position, rowAdapter);
			viewHolders.put(position, holder);

			LinearLayoutManager layoutManager = new LinearLayoutManager(host, LinearLayoutManager.VERTICAL, false);
			// A saved layoutState restores the exact scroll offset and is only present within one
			// process. Otherwise the row scrolls to the saved position.
			VideoRowAdapter.RowState state = savedStates.get(position);
			if (state != null) {
				if (state.layoutState != null) {
					layoutManager.onRestoreInstanceState(state.layoutState);
				} else {
					layoutManager.scrollToPosition(state.position);
				}
			}
			holder.list.setLayoutManager(layoutManager);
			SnapHelper snapHelper = new PagerSnapHelper();
			snapHelper.attachToRecyclerView(holder.list);
			snapHelpers.put(position, snapHelper);
			// The snap listener moves the row's active video as items snap. The listener and the
			// snap helper are stored so releaseViewHolder can detach them.
			SnapPositionListener scrollListener = new SnapPositionListener(
				snapHelper,
				SnapPositionListener.NotifyMode.NOTIFY_ON_SCROLL,
				new SnapPositionListener.OnPositionChangedListener() {
					@Override
					public void onPositionChanged(int position) {
						rowAdapter.setActivePosition(position, holder.list);
					}
				}
			);
			scrollListeners.put(position, scrollListener);
			holder.list.addOnScrollListener(scrollListener);

			// Only the selected page starts active, and the others wait for setSelectedPage.
			if (selectedPage == position) {
				rowAdapter.setActive(true, false);
				rowAdapter.setUserPaused(!soundEnabled);
			}
			// The hint is made visible on the favorites page whatever its content, and hidden on
			// every other page.
			if (category == favoritesCategory) {
				holder.emptyText.setText(R.string.main3_category_favs_empty);
				holder.emptyText.setVisibility(View.VISIBLE);
			} else {
				holder.emptyText.setVisibility(View.GONE);
			}
			host.getLifecycle().addObserver(rowAdapter);
		}
	}

	/**
	 * Adapter for row with Videos (player and controls)
	 */
	protected static class VideoRowAdapter extends RecyclerView.Adapter implements DefaultLifecycleObserver {

		/**
		 * Duration in milliseconds of buffering before "Loading..." is displayed
		 */
		public static final long THUMBNAIL_DELAY_MS = 750L;

		/**
		 * Saved scroll state of a row
		 */
		public static class RowState implements Parcelable {
			/**
			 * layoutState is not parceled, so only position survives a process restore.
			 */
			public Parcelable layoutState;
			public int position;

			public RowState(Parcelable layoutState, int position) {
				this.layoutState = layoutState;
				this.position = position;
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(position);
			}

			protected RowState(Parcel in) {
				position = in.readInt();
			}

			public static final Creator<RowState> CREATOR = new Creator<RowState>() {
				@Override
				public RowState createFromParcel(Parcel in) {
					return new RowState(in);
				}

				@Override
				public RowState[] newArray(int size) {
					return new RowState[size];
				}
			};
		}

		/**
		 * Helper for wrapping index to provided size, allows to scroll endlessly
		 *
		 * @param index Index to wrap to provided size
		 * @param size  Size after which index will be wrapped
		 * @return wrapped index value
		 */
		public static int wrapIndex(int index, int size) {
			// Negative indexes, such as the initial activePosition of -1, pass through unchanged,
			// and size 0 returns the index as is, so callers still range-check. Example:
			// wrapIndex(7, 3) = 1.
			if (index < 0) {
				return index;
			}
			return size == 0 ? index : index % size;
		}

		/**
		 * ViewHolder for storing views for single video
		 */
		protected static class VideoViewHolder extends RecyclerView.ViewHolder {
			protected final View clickArea;
			protected final PlayerView playerView;
			protected final ImageView cover;
			protected final TextFitTextView duration;
			protected final ProgressBar progress;
			protected final TextFitTextView name;
			protected final CheckBox likeBox;
			protected final ImageButton shareButton;
			protected final ImageView middleIcon;
			protected final TextFitTextView middleText;
			protected final ImageButton tutorialButton;
			protected final View addButton;
			protected Handler mainHandler;
			protected Handler auxHandler;
			/**
			 * Time when buffering started, -1 if not buffering
			 */
			protected long playStartTime;

			public VideoViewHolder(View itemView) {
				super(itemView);

				playerView = itemView.findViewById(R.id.main3_videos_row_video);
				clickArea = itemView.findViewById(R.id.main3_videos_row_videoClick);
				cover = itemView.findViewById(R.id.main3_videos_row_cover);
				duration = itemView.findViewById(R.id.main3_videos_row_duration);
				progress = itemView.findViewById(R.id.main3_videos_row_progress);
				name = itemView.findViewById(R.id.main3_videos_row_name);
				likeBox = itemView.findViewById(R.id.main3_videos_row_like);
				shareButton = itemView.findViewById(R.id.main3_videos_row_share);
				middleIcon = itemView.findViewById(R.id.main3_videos_row_middle_icon);
				middleText = itemView.findViewById(R.id.main3_videos_row_middle_text);
				tutorialButton = itemView.findViewById(R.id.main3_videos_row_tutorial);
				addButton = itemView.findViewById(R.id.main3_videos_row_add);
			}

			/**
			 * Returns Handler used for updating periodical information (like media progress). Needs to be cleared on cleanup with {@code cancelMainCallbacks}
			 *
			 * @return Handler used for updating periodical information (like media progress)
			 */
			public Handler getMainHandler() {
				// Created lazily. new Handler() binds to the calling thread's looper, so the first
				// call must come from the main thread.
				if (mainHandler == null) {
					mainHandler = new Handler();
				}
				return mainHandler;
			}

			/**
			 * Cleans {@code Runnable} items for handler created by {@code getMainHandler}
			 *
			 * @param remove If true then cleared Handler will be removed
			 */
			public void cancelMainCallbacks(boolean remove) {
				if (mainHandler != null) {
					// Removes every pending Runnable and message, including ProgressUpdater and
					// delayed control updates.
					mainHandler.removeCallbacksAndMessages(null);
					if (remove) {
						mainHandler = null;
					}
				}
			}

			/**
			 * Returns Handler used for delayed control updates. Needs to be cleared on cleanup with {@code cancelAuxCallbacks}
			 *
			 * @return Handler used for delayed control updates
			 */
			public Handler getAuxHandler() {
				if (auxHandler == null) {
					auxHandler = new Handler();
				}
				return auxHandler;
			}

			/**
			 * Cleans {@code Runnable} items for handler created by {@code getAuxHandler}
			 *
			 * @param remove If true then cleared Handler will be removed
			 */
			public void cancelAuxCallbacks(boolean remove) {
				if (auxHandler != null) {
					auxHandler.removeCallbacksAndMessages(null);
					if (remove) {
						auxHandler = null;
					}
				}
			}
		}

		/**
		 * Runnable used for updating progress of video
		 */
		public static class ProgressUpdater implements Runnable {
			/**
			 * A weak reference, so a pending post does not keep a recycled holder alive; the loop
			 * ends once the holder is collected.
			 */
			final WeakReference<VideoViewHolder> holderRef;

			public ProgressUpdater(VideoViewHolder holder) {
				holderRef = new WeakReference<>(holder);
			}

			@Override
			public void run() {
				VideoViewHolder holder = this.holderRef.get();
				if (holder != null) {
					Player player = holder.playerView.getPlayer();

					// Math.max keeps a zero duration from being used as the divisor.
					float progress = player != null ? MathUtils.clamp((float) player.getCurrentPosition() / Math.max(1, player.getDuration()), 0f, 1f) : 0f;

					holder.progress.setProgress((int) (progress * holder.progress.getMax()));
					// Reposts itself every 1000 / 25 = 40 ms, about 25 updates per second, until
					// the main handler's callbacks are cancelled.
					holder.getMainHandler().postDelayed(this, (long) (1000d / 25d));
				}
			}
		}

		protected VideoEditorExamples host;
		protected Category category;
		protected VideoCacheManager playbackManager;
		/**
		 * Keyed by raw, unwrapped adapter position, the same kind of value as activePosition.
		 */
		protected Map<Integer, VideoViewHolder> holders;
		protected boolean attached;
		/**
		 * Stays -1 until the snap listener reports a position. wrapIndex leaves it negative, so
		 * lookups with it find nothing.
		 */
		protected int activePosition = -1;
		/**
		 * True if playback was paused by tapping the video
		 */
		protected boolean autoPaused;
		/**
		 * True if playback is held back by the host (see {@code setUserPaused})
		 */
		protected boolean userPaused;

		public VideoRowAdapter(VideoEditorExamples host, Category category, VideoCacheManager playbackManager) {
			this.host = host;
			this.category = category;
			this.playbackManager = playbackManager;
			holders = new HashMap<>();
		}

		@Override
		public void onStop(LifecycleOwner owner) {
			// Above API 23, release and resume run in onStop and onStart, and on 23 and below in
			// onPause and onResume.
			// Each pair must stay split by the same API check so a player is released once and
			// resumed once.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				releaseActivePlayer();
			}
		}

		@Override
		public void onResume(LifecycleOwner owner) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				resumeActiveRow();
			}
		}

		@Override
		public void onPause(LifecycleOwner owner) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				releaseActivePlayer();
			}
		}

		@Override
		public void onStart(LifecycleOwner owner) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				resumeActiveRow();
			}
		}

		/**
		 * Cleans resources of this adapter and removes host reference
		 */
		public void destroy() {
			// Iterates over a copy because releaseRow removes entries from holders.
			for (VideoViewHolder holder : new ArrayList<>(holders.values())) {
				releaseRow(holder);
			}
			// Listeners created in onBindViewHolder check host, so they do nothing after this.
			host = null;
			playbackManager = null;
		}

		@Override
		public int getItemCount() {
			// Zero or one video is shown as is. Two or more form a long repeating list whose size
			// is a multiple of sourceSize, so the last item maps to the last video.
			int sourceSize = category.videos.size();
			// A single video is not repeated
			if (sourceSize <= 1) {
				return sourceSize;
			} else {
				// Example: 4 videos give (2147483646 / 4) * 4 = 2147483644 items.
				return (Integer.MAX_VALUE - 1) / sourceSize * sourceSize;
			}
		}

		/**
		 * Saves current state of row for later restoring
		 *
		 * @param parent RecyclerView parent
		 * @return Current state of row
		 */
		public RowState saveState(RecyclerView parent) {
			Parcelable layoutState = null;
			if (parent != null && parent.getLayoutManager() != null) {
				// Without a parent, as CategoryAdapter.saveState calls it, layoutState stays null.
				layoutState = parent.getLayoutManager().onSaveInstanceState();
			}
			return new RowState(layoutState, activePosition);
		}

		/**
		 * Cleans resources of given ViewHolder
		 *
		 * @param holder ViewHolder to clean
		 */
		protected void releaseRow(VideoViewHolder holder) {
			releaseRowPlayer(holder);
			// The Glide call for the cover is skipped once host is null or destroyed.
			if (host != null && !host.isDestroyed()) {
				Glide.with(host).clear(holder.cover);
			}

			holder.likeBox.setOnCheckedChangeListener(null);
			holder.addButton.setOnClickListener(null);
			holder.clickArea.setOnClickListener(null);
			holder.cancelMainCallbacks(true);
			holder.cancelAuxCallbacks(true);
			int position = holder.getLayoutPosition();
			holders.remove(position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") final int position) {
			// position is the raw index in the repeating list and is wrapped to pick the video.
			final VideoItem video = category.videos.get(getWrappedPosition(position));
			final VideoViewHolder holder = (VideoViewHolder) viewHolder;
			// Registered before any playback starts, so setActive and setActivePosition can find
			// this holder by position.
			holders.put(position, holder);
			holder.playerView.setShutterBackgroundColor(Color.TRANSPARENT);
			holder.duration.setOutlineEnabled(true);
			holder.name.setText(video.title);
			holder.name.setOutlineEnabled(true);
			holder.likeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (host != null) {
						host.setVideoSelected(video, category, isChecked);
					}
				}
			});
			holder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					VideoEditorExamples activity = host;
					if (activity != null) {
						activity.shareApp();
					}
				}
			});
			holder.tutorialButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (host != null) {
						host.scrollToExtraCategory(video, category);
					}
				}
			});
			holder.tutorialButton.setVisibility(host != null && host.hasExtraCategory() && !video.selected ? View.VISIBLE : View.GONE);
			holder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (host != null) {
						host.onAddVideo(video, category);
					}
				}
			});
			holder.clickArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps only act on the active video of an active row. When a rendered-frame
					// value is present, the player is rebuilt from scratch. Otherwise a tap
					// toggles the pause, and resuming clears both pause flags.
					if (attached && activePosition == position) {
						if (hasRenderedFrame(holder)) {
							releaseRowPlayer(holder);
							startPlayback(holder, video, true);
						} else {
							Player player = holder.playerView.getPlayer();
							if (!autoPaused && !userPaused) {
								if (player != null) {
									player.setPlayWhenReady(false);
								}
								autoPaused = true;
							} else {
								if (player != null) {
									player.setPlayWhenReady(true);
								} else {
									// No player exists here, so a new one is created and started.
									startPlayback(holder, video, true);
								}
								autoPaused = false;
								userPaused = false;
							}
						}
						updateControls(holder);
					}
				}
			});
			// Clears the previous cover request for this view before the new one is loaded.
			if (host != null) {
				Glide.with(host).clear(holder.cover);
			}
			holder.cover.setVisibility(View.VISIBLE);
			loadThumbnail(video, holder, position);
			// -1 marks not buffering, and PlayerListener sets the start time on the first
			// buffering state.
			holder.playStartTime = -1;
			// Binding the active position of an active row starts playback at once, with play
			// following userPaused.
			if (attached && activePosition == position) {
				startPlayback(holder, video, !userPaused);
			}
			bindDuration(holder);
			updateControls(holder);
			bindCheckState(holder, video);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main3_videos_row, parent, false);
			return new VideoViewHolder(view);
		}

		@Override
		public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
			// Starts the 40 ms progress loop, which onViewDetachedFromWindow stops.
			super.onViewAttachedToWindow(holder);
			VideoViewHolder vHolder = (VideoViewHolder) holder;
			(vHolder.getMainHandler())
				.post(new ProgressUpdater(vHolder));
			int position = getWrappedPosition(holder.getLayoutPosition());
			// The like state is rebound on attach because favorites may have changed while the
			// view was offscreen.
			if (position >= 0 && position < category.videos.size()) {
				bindCheckState(vHolder, category.videos.get(position));
			}
		}

		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			VideoViewHolder vHolder = (VideoViewHolder) holder;
			// Callbacks are cleared but the handlers are kept, and releaseRow drops them on
			// recycle.
			vHolder.cancelMainCallbacks(false);
			vHolder.cancelAuxCallbacks(false);
			showCover(vHolder);
			super.onViewDetachedFromWindow(holder);
		}

		@Override
		public void onViewRecycled(RecyclerView.ViewHolder holder) {
			super.onViewRecycled(holder);
			VideoViewHolder vHolder = (VideoViewHolder) holder;
			releaseRow(vHolder);
		}

		@Override
		public int getItemViewType(int pos) {
			return 0;
		}

		/**
		 * Restores active Player and updates ui to match current state of this row
		 */
		protected void resumeActiveRow() {
			// Does nothing while the row is inactive, and plays only if neither pause flag is set.
			if (attached) {
				VideoViewHolder activeHolder = holders.get(activePosition);
				int wrappedPos = getWrappedPosition(activePosition);
				VideoItem video = wrappedPos >=0 && wrappedPos < category.videos.size() ? category.videos.get(wrappedPos) : null;
				if (activeHolder != null && video != null) {
					startPlayback(activeHolder, video, !autoPaused && !userPaused);
				}
			}
		}

		/**
		 * Returns index of video matching to provide holder position
		 *
		 * @param position Position of ViewHolder
		 * @return Index of video in {@code category.videos}
		 */
		protected int getWrappedPosition(int position) {
			return wrapIndex(position, category.videos.size());
		}

		/**
		 * Stops all attached Exo Players and resets state of displayed views. If given {@code active} is same as current state of adapter then nothing will be done
		 *
		 * @param active     If True then adapter should be marked as active (adapter can start video playback)
		 * @param forcePlay  If True then it will be enforced that active player for new state will be playing regardless of paused state
		 */
		public void setActive(boolean active, boolean forcePlay) {
			// A call with the current state does nothing, so forcePlay has no effect on a row that
			// is already active.
			if (attached == active) {
				return;
			}

			if (!active) {
				// Deactivating releases every bound player of this row, not only the active one.
				for (VideoViewHolder holder : holders.values()) {
					releaseRowPlayer(holder);
				}
			} else {
				VideoViewHolder holder = holders.get(activePosition);
				int wrappedPos = getWrappedPosition(activePosition);
				if (holder != null && wrappedPos >= 0 && wrappedPos < category.videos.size()) {
					VideoItem newVideo = category.videos.get(wrappedPos);
					// forcePlay overrides both pause flags when the row becomes active.
					startPlayback(holder, newVideo, (!autoPaused && !userPaused) || forcePlay);
					bindCheckState(holder, newVideo);
				}
			}
			attached = active;
		}

		/**
		 * Pauses or resumes the current active Player if this adapter is marked as active too.
		 *
		 * @param newPaused If True then video playback will be stopped and user can control it by clicking on video view
		 */
		public void setUserPaused(boolean newPaused) {
			// Stored even while the row is inactive, so it applies at the next activation.
			userPaused = newPaused;
			VideoViewHolder holder = holders.get(activePosition);
			int position = getWrappedPosition(activePosition);
			if (holder != null && attached) {
				if (newPaused) {
					Player player = holder.playerView.getPlayer();
					if (player != null) {
						player.setPlayWhenReady(false);
					}
				} else {
					VideoItem video = position >= 0 && position < category.videos.size() ? category.videos.get(position) : null;
					if (video != null) {
						// Resuming still honours a tap pause (autoPaused).
						startPlayback(holder, video, !autoPaused);
					}
				}
				updateControls(holder);
			}
		}

		/**
		 * Displays cover for current active view
		 */
		public void resetActiveRow() {
			VideoViewHolder holder = holders.get(activePosition);
			showCover(holder);
		}

		/**
		 * Displays cover for given row
		 *
		 * @param holder ViewHolder for row
		 */
		public void showCover(VideoViewHolder holder) {
			if (holder != null) {
				holder.cover.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Releases all resources used by Player currently set as active. If no ViewHolder is at the active position it won't do anything
		 */
		protected void releaseActivePlayer() {
			VideoViewHolder holder = holders.get(activePosition);
			if (holder != null) {
				releaseRowPlayer(holder);
			}
		}

		/**
		 * Releases all resources used by Player in row
		 *
		 * @param holder ViewHolder of this row
		 */
		protected void releaseRowPlayer(VideoViewHolder holder) {
			stopPlayback(holder.playerView);
		}

		/**
		 * Releases player of the view and detaches it from the cache manager
		 *
		 * @param targetView Player view used by playback
		 */
		protected void stopPlayback(PlayerView targetView) {
			// After release the view's player is null, which the getPlayer() checks elsewhere
			// treat as no player.
			Player player = targetView.getPlayer();
			if (player != null) {
				player.release();
				targetView.setPlayer(null);
			}
			// Clears the manager's view on every stop, even when it tracked a different view.
			if (playbackManager != null) {
				playbackManager.setPlayerView(null);
			}
		}

		/**
		 * Changes position of currently played video
		 *
		 * @param newPosition Position to set to {@code activePosition}
		 * @param parent      RecyclerView parent
		 */
		public void setActivePosition(int newPosition, RecyclerView parent) {
			// The old position's player is released before the new one is created.
			if (activePosition != newPosition) {
				VideoViewHolder oldHolder = holders.get(activePosition);
				if (oldHolder != null) {
					releaseRowPlayer(oldHolder);
				}

				VideoViewHolder newHolder = holders.get(newPosition);
				int videoPosition = getWrappedPosition(newPosition);

				if (newHolder != null) {
					// Plays only when the row is active and not user-paused. Otherwise the new
					// player is created paused.
					startPlayback(newHolder, category.videos.get(videoPosition), attached && !userPaused);
				}

				activePosition = newPosition;
			}
		}

		/**
		 * Starts video playback
		 *
		 * @param holder  ViewHolder used for displaying video
		 * @param video   Information about video to play
		 * @param enabled If True then exo player instance for {@code holder} will start playback automatically
		 */
		protected void startPlayback(VideoViewHolder holder, VideoItem video, boolean enabled) {
			if (host == null) {
				return;
			}

			Player player = holder.playerView.getPlayer();
			// An existing player is reused: it is resumed only when enabled, and otherwise left as
			// it is.
			if (player != null) {
				if (enabled) {
					player.setPlayWhenReady(true);
					autoPaused = false;
					userPaused = false;
					updateControls(holder);
				}
				return;
			}

			// Only one player exists at a time, so the one the manager tracks, possibly in another
			// row or page, is released first.
			PlayerView playerView = playbackManager.getPlayerView();
			if (playerView != null) {
				stopPlayback(playerView);
			}

			long startTime = System.currentTimeMillis();
			DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
				.setAllocator(new DefaultAllocator(true, 16))
				.setBufferDurationsMs(2_000, 5_000, 1_500, 2_000)
				.setTargetBufferBytes(-1)
				.setPrioritizeTimeOverSizeThresholds(true)
				.build();
			DefaultRenderersFactory renderFactory = new DefaultRenderersFactory(host)
				.setEnableDecoderFallback(true);
			final SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(host, renderFactory)
				.setLoadControl(loadControl)
				.build();
			Uri uri = Uri.parse(video.videoUrl);
			MediaSource videoSource = playbackManager.getCachedSourceFactory(
					playbackManager.context,
					new CacheDataSource.EventListener() {
						@Override
						public void onCacheIgnored(int reason) { }

						@Override
						public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) { }
					}
				)
				.createMediaSource(MediaItem.fromUri(uri));

			// The listener handles state changes and a one-time fallback to streamUrl on error.
			exoPlayer.addListener(new PlayerListener(this, holder, video, exoPlayer));

			holder.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
			holder.playerView.setPlayer(exoPlayer);
			// Registered so the next startPlayback anywhere can release this player.
			playbackManager.setPlayerView(holder.playerView);
			exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
			// Seeks go to the next sync (key) frame.
			exoPlayer.setSeekParameters(SeekParameters.NEXT_SYNC);
			exoPlayer.prepare(videoSource);
			exoPlayer.setPlayWhenReady(enabled);
			if (enabled) {
				autoPaused = false;
			}
			updateControls(holder);

			// Runs only for newly created players, not reused ones. It counts plays and rebuilds
			// the preload queue.
			host.onVideoClicked(video, category);
		}

		/**
		 * Updates visibility of controls for given row
		 *
		 * @param holder ViewHolder of given row
		 */
		protected void updateControls(final VideoViewHolder holder) {
			if (host == null) {
				return;
			}

			boolean showImage = false;
			boolean showText = false;

			// Precedence is the restart option first, then the play icon while paused, then the
			// loading icon once buffering has lasted THUMBNAIL_DELAY_MS.
			if (hasRenderedFrame(holder)) {
				holder.middleIcon.setImageResource(R.drawable.main3_reset);
				holder.middleText.setText(host.getString(R.string.main3_reset0) + "\n" + host.getString(R.string.main3_reset1));
				showImage = true;
				showText = true;
			} else if (autoPaused || userPaused) {
				holder.middleIcon.setImageResource(R.drawable.main3_play);
				showImage = true;
			} else if (isBuffering(holder)) {
				// Example: buffering starts at t and this runs at t+500 ms, so the icon stays
				// hidden. The update PlayerListener posts for t+750 ms then shows it.
				if (System.currentTimeMillis() - holder.playStartTime >= THUMBNAIL_DELAY_MS) {
					holder.middleIcon.setImageResource(R.drawable.main3_loading_animated);
					showImage = true;
				}
			}

			// INVISIBLE rather than GONE keeps the layout space of hidden controls.
			holder.middleIcon.setVisibility(showImage ? View.VISIBLE : View.INVISIBLE);
			holder.middleText.setVisibility(showText ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * Checks if player in provide ViewHolder is currently buffering video
		 *
		 * @param holder ViewHolder for row
		 * @return True if player in provide ViewHolder is currently buffering video
		 */
		protected boolean isBuffering(VideoViewHolder holder) {
			Player player = holder.playerView.getPlayer();
			return player != null && player.getPlaybackState() == Player.STATE_BUFFERING;
		}

		/**
		 * Checks if the row should offer restarting its player
		 *
		 * @param holder ViewHolder for row
		 * @return True if player in provided ViewHolder has a player error
		 */
		protected boolean hasRenderedFrame(VideoViewHolder holder) {
			Player player = holder.playerView.getPlayer();
			Object error = player != null ? player.getPlayerError() : null;
			return error != null;
		}

		/**
		 * Updates text with duration of the video
		 *
		 * @param holder ViewHolder to update labels
		 */
		protected void bindDuration(VideoViewHolder holder) {
			if (host == null) {
				return;
			}

			Player player = holder.playerView.getPlayer();
			// Example: 125000 ms gives 02:05. Minutes are not wrapped, so 3725000 ms gives 62:05.
			// A non-positive or missing duration passes an empty string to the format resource.
			long playerDuration = player != null ? player.getDuration() : -1L;
			String showDuration;
			if (playerDuration > 0) {
				showDuration = String.format(
					"%02d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(playerDuration),
					TimeUnit.MILLISECONDS.toSeconds(playerDuration) % 60
				);
			} else {
				showDuration = "";
			}
			holder.duration.setText(host.getString(R.string.main3_duration, showDuration));
		}

		/**
		 * Updates like checkbox for given row
		 *
		 * @param holder ViewHolder of this row
		 * @param video  Video shown in this row
		 */
		protected void bindCheckState(VideoViewHolder holder, VideoItem video) {
			if (host == null) {
				return;
			}

			holder.likeBox.setChecked(host.isVideoSelected(video));
		}

		/**
		 * Loads image for given video in provided viewId
		 *
		 * @param video      Information about video
		 * @param holder     Row holder with view to bind data to
		 * @param position   Row position
		 */
		protected void loadThumbnail(VideoItem video, VideoViewHolder holder, int position) {
			if (host == null || host.isDestroyed()) {
				return;
			}

			// The thumbnail request (bestOption false) is built first, and the cover request
			// (true) is chained to it as its error request.
			buildThumbnailRequest(video, holder, position, false)
				.error(buildThumbnailRequest(video, holder, position, true))
				.into(holder.cover);

		}

		/**
		 * Build request for loading thumbnail
		 *
		 * @param video      Information about video
		 * @param holder     Row holder with view to bind data to
		 * @param position   Row position
		 * @param bestOption True to load the cover, false to load the thumbnail
		 *
		 * @return Request for loading thumbnail
		 */
		protected RequestBuilder buildThumbnailRequest(VideoItem video, final VideoViewHolder holder, final int position, boolean bestOption) {
			// Width is 40% of the screen height clamped to 320..1024 px, and height is width at
			// 16:9. Example: a 1920 px screen gives 768 x 432, and a 600 px screen gives 240,
			// clamped to 320 x 180.
			int w = host.getResources().getDisplayMetrics().heightPixels;
			float sourceHeight = (float) w * .4f;
			float clamped = MathUtils.clamp(sourceHeight, 320, 1024);
			w = (int) clamped;
			float h = (float) w * 9f / 16f;

			String url = bestOption ? video.coverUrl : video.thumbnailUrl;
			return Glide
				.with(host)
				.load(url)
				.override(
					w,
					(int) h
				)
				.centerCrop()
				.listener(
					new RequestListener() {
						@Override
						public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							return checkPosition((Drawable) resource, model, target, dataSource, isFirstResource);
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
							return false;
						}

						public boolean checkPosition(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
							// True when the holder has been rebound to another position since this
							// request was built. It is false otherwise, and always false on a load
							// failure.
							return holder.getLayoutPosition() != position;
						}
					}
				);
		}
	}

	/**
	 * RecyclerView with one page per category
	 */
	protected RecyclerView videoList;

	/**
	 * List of categories with videos
	 */
	protected List<Category> categories;

	/**
	 * Optional additional category provided by {@code createExtraCategory}
	 */
	protected Category extraCategory;

	/**
	 * TabLayout connected to {@code videoList} for selecting currently displayed category
	 */
	protected TabLayout categoryTabs;

	/**
	 * ViewGroup containing tabs under menu
	 */
	protected ViewGroup menuTabs;

	/**
	 * Tab used for rating the app
	 */
	protected ViewGroup rateTab;

	/**
	 * Tab opening the pro dialog
	 */
	protected ViewGroup proTab;

	/**
	 * Tab opening the video source dialog
	 */
	protected ViewGroup startTab;

	/**
	 * Tab used for opening general gallery
	 */
	protected ViewGroup galleryTab;

	/**
	 * Tab used for opening menu with Settings
	 */
	protected ViewGroup settingsTab;

	/**
	 * Adapter for main RecyclerView and category views
	 */
	protected CategoryAdapter videoAdapter;

	/**
	 * Helper for linking {@code categoryTabs} with selected page of Recycler View
	 */
	protected RecyclerTabLinker categoryTabsHelper;

	/**
	 * Videos liked by user
	 */
	protected LinkedHashSet<VideoItem> selectedVideos;

	/**
	 * Category for liked videos
	 */
	protected Category favoritesCategory;

	/**
	 * True if the first video of the extra category was not put in front of "All" before
	 */
	protected boolean extraCategoryEnabled;

	/**
	 * Layout included in main layout used for displaying feedback popup
	 */
	protected ViewGroup feedbackContainer;

	/**
	 * Number of videos started in this activity
	 */
	protected int playCount;

	/**
	 * Number of videos that should be played before showing feedback
	 */
	public static final int FEEDBACK_PLAY_THRESHOLD = 4;

	/**
	 * Feedback is no longer shown after it was closed this many times
	 */
	public static final int FEEDBACK_MAX_SHOWS = 3;

	/**
	 * True if feedback was closed in this activity
	 */
	protected boolean feedbackDismissed;

	@Override
	protected int getLayoutId() {
		return R.layout.main3;
	}

	@Override
	protected void setupUpperButtons() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null on first creation, and every setup step below accepts null.
		SavedState savedState = savedInstanceState != null ? (SavedState) savedInstanceState.getParcelable(EXAMPLES_SAVE_KEY) : null;

		Glide.get(this).setMemoryCategory(MemoryCategory.LOW);

		// Order matters: categories and favoritesCategory must exist before the adapter is built,
		// and videoList must exist before the tabs are linked to it.
		restoreCategories(savedState);
		setupVideoList(savedState);
		setupCategoryTabs(savedState);
		setupMenuTabs();
		setupFeedbackView();
	}

	/**
	 * Setups views for {@code feedbackContainer}
	 */
	protected void setupFeedbackView() {
		feedbackContainer = findViewById(R.id.main3_feedback_container);

		// Consumes clicks on the container
		feedbackContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		feedbackContainer.findViewById(R.id.main3_feedback_close)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The count persists across sessions toward FEEDBACK_MAX_SHOWS, and the flag
					// hides the popup for the rest of this activity.
					feedbackDismissed = true;
					UsageManager.incrementMenuExamplesFeedbackClosedCount(getApplicationContext());
					updateFeedbackVisibility();
				}
			});
		setupFeedbackOption(R.id.main3_feedback_bad, "BAD");
		setupFeedbackOption(R.id.main3_feedback_neutral, "NEUTRAL");
		setupFeedbackOption(R.id.main3_feedback_good, "GOOD");
	}

	/**
	 * Finds and setups feedback option button
	 *
	 * @param viewId      View ID of button in layout
	 * @param eventSuffix Suffix label for sending event with button click result
	 * @return View found and initialized
	 */
	protected View setupFeedbackOption(int viewId, final String eventSuffix) {
		View optionButton = feedbackContainer.findViewById(viewId);
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getVideoApp().logAnalyticsEvent("main3_feedback_" + eventSuffix);
				// Once any option is clicked, the popup stays hidden for good.
				UsageManager.setMenuExamplesFeedbackClicked(getApplicationContext(), true);
				updateFeedbackVisibility();
				Toast.makeText(getApplicationContext(), R.string.main3_feedback_confirmation, Toast.LENGTH_SHORT)
					.show();
			}
		});
		return optionButton;
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// indexOf gives -1 for an absent category, and restoreCategories then leaves that field
		// null.
		int favoritesIndex = categories.indexOf(favoritesCategory);
		int extraIndex = categories.indexOf(extraCategory);
		List<VideoItem> savedVideos = new ArrayList<VideoItem>(selectedVideos);
		CategoryAdapter.AdapterState adapterState;

		if (videoAdapter != null) {
			adapterState = videoAdapter.saveState(videoList);
		} else {
			adapterState = null;
		}

		outState.putParcelable(
			EXAMPLES_SAVE_KEY,
			new SavedState(categories, favoritesIndex, extraIndex, savedVideos, extraCategoryEnabled, adapterState)
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (videoList != null) {
			// The list drops the adapter first, and destroy() then releases the pages still held
			// in viewHolders.
			videoList.setAdapter(null);
		}

		if (videoAdapter != null) {
			getLifecycle().removeObserver(videoAdapter);
			videoAdapter.destroy();
		}

		if (categoryTabsHelper != null) {
			categoryTabsHelper.detach();
		}

		// Pending preloads are dropped along with the menu.
		getVideoApp().getAppPromoHelper().clearQueue();
	}

	protected void updateFeedbackVisibility() {
		if (feedbackContainer == null) {
			return;
		}

		// Visible only if the popup was not closed in this activity, never answered, closed fewer
		// than 3 times overall, and at least 4 players were created here.
		boolean visible = !feedbackDismissed
			&& !UsageManager.isMenuExamplesFeedbackClicked(this)
			&& UsageManager.getMenuExamplesFeedbackClosedCount(this) < FEEDBACK_MAX_SHOWS
			&& playCount >= FEEDBACK_PLAY_THRESHOLD;
		feedbackContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean visible) {
		super.onWindowFocusChanged(visible);
		updatePlaybackState();
	}

	@Override
	public void setCopyPending(boolean copyPending) {
		super.setCopyPending(copyPending);
		updatePlaybackState();
	}

	@Override
	protected void setupOptions() {
	}

	@Override
	protected void bindExampleImage(ImageView image) {
	}

	@Override
	protected void setupExampleVideo(VideoView video) {
	}

	/**
	 * Returns categories for this main menu
	 *
	 * @return Categories for this main menu
	 */
	protected List<Category> createCategories() {
		return new ArrayList<>();
	}

	@Override
	protected String getMenuPageName() {
		return "menu_examples";
	}

	@Override
	protected void refreshAfterConsent() {
		super.refreshAfterConsent();
		updatePlaybackState();
	}

	/**
	 * Allows playback only when age and consent are settled, the window is visible and no source dialog or copy is pending
	 */
	protected void updatePlaybackState() {
		CommonDialogActivity.AgeGroup userAge = CommonDialogActivity.getUserAge(this);
		// Consent needs a known age, plus GDPR acceptance only where it is required.
		boolean consentObtained = userAge != null && (!CommonDialogActivity.isGdprRequired(this) || CommonDialogActivity.isGdprAccepted(this));

		if (videoAdapter != null) {
			// All four conditions must hold for playback, and every override that changes one of
			// them calls this method.
			videoAdapter.setSoundEnabled(
				consentObtained
					&& windowFocused
					&& !videoSourceShowing
					&& !copyPending
			);
		}
	}

	/**
	 * Creates an optional extra category
	 *
	 * @return Extra category, or null if there is none
	 */
	protected Category createExtraCategory() {
		return null;
	}

	/**
	 * Initializes horizontal list with one page per category
	 *
	 * @param savedState State that may include restore data for main menu
	 */
	protected void setupVideoList(final SavedState savedState) {
		videoList = findViewById(R.id.main3_videos);
		videoList.setBackgroundColor(Color.BLACK);
		videoList.setItemViewCacheSize(2);
		CategoryAdapter.AdapterState adapterState = savedState != null ? savedState.adapterState : null;
		videoAdapter = new CategoryAdapter(this, categories, favoritesCategory, getVideoApp().getAppPromoHelper(), adapterState);
		// Runs before the adapter is attached, so soundEnabled is set before the first bind.
		updatePlaybackState();
		// Fills the favorites page from the restored likes. The update is posted, so it runs after
		// this setup.
		updateSelectedVideos();
		getLifecycle().addObserver(videoAdapter);
		videoList.setAdapter(videoAdapter);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
		videoList.setLayoutManager(layoutManager);
		// The same restore rule as for rows: a saved offset if present, else the saved page.
		if (adapterState != null) {
			if (adapterState.layoutState != null) {
				layoutManager.onRestoreInstanceState(adapterState.layoutState);
			} else {
				layoutManager.scrollToPosition(adapterState.selectedPage);
			}
		}
		SnapHelper snapHelper = new PagerSnapHelper();
		snapHelper.attachToRecyclerView(videoList);
		SnapPositionListener scrollListener = new SnapPositionListener(
			snapHelper,
			SnapPositionListener.NotifyMode.NOTIFY_ON_SCROLL,
			new SnapPositionListener.OnPositionChangedListener() {
				@Override
				public void onPositionChanged(int position) {
					// The snapped page decides which row may hold the player.
					videoAdapter.setSelectedPage(position, videoList);
				}
			}
		);
		videoList.addOnScrollListener(scrollListener);
	}

	/**
	 * Creates a tab for each category and links the tabs with {@code videoList}
	 *
	 * @param savedState State that may include restore data for main menu
	 */
	protected void setupCategoryTabs(SavedState savedState) {
		categoryTabs = findViewById(R.id.main3_categoriesTabs);
		// Tab i maps to page i, with one tab per category in list order.
		List<Integer> tabPositions = new ArrayList<>();
		int i = 0;

		// Initialize tabs for category list
		for (Category category : categories) {
			TabLayout.Tab tab = categoryTabs.newTab()
				.setText(category.titleRes)
				.setIcon(category.iconRes);
			categoryTabs.addTab(tab);
			tabPositions.add(i);

			for (int childIndex = 0; childIndex < tab.view.getChildCount(); childIndex++) {
				if (tab.view.getChildAt(childIndex) instanceof TextView) {
					TextView child = (TextView) tab.view.getChildAt(childIndex);
					child.setShadowLayer(5f, 0f, 0f, Color.BLACK);
					// Extra horizontal padding around the tab label
					int padding = (int) ViewUtils.dpToPx(this, 2f);
					child.setPadding(
						child.getPaddingLeft() + padding,
						child.getPaddingTop(),
						child.getPaddingRight() + padding,
						child.getPaddingBottom()
					);
				}
			}

			if (savedState != null) {
				// The tab for the restored page is selected before the linker attaches.
				if (savedState.adapterState != null && savedState.adapterState.selectedPage == i) {
					categoryTabs.selectTab(tab);
				}
			}
			i++;
		}
		categoryTabsHelper = new RecyclerTabLinker(videoList, categoryTabs, tabPositions);	// Connect state of videoList recycler view with available tabs in categoryTabs
		categoryTabsHelper.attach();
	}

	@Override
	protected void setupInviteButton() {
	}

	@Override
	protected void setupInviteAndShare() {
	}

	@Override
	protected void setupMoreAppsButton() {
	}

	@Override
	protected void showAgeDialogIfNeeded() {
		if (showConsentIfRequired()) {
			getVideoApp().logAnalyticsEvent("opened_AgeTermsDialog");
		} else {
			super.pendingLaunchAd = true;
		}
	}

	@Override
	protected void onConsentAccepted() {
		super.onConsentAccepted();
		getVideoApp().logAnalyticsEvent("closed_AgeTermsDialog");
	}

	@Override
	protected void setVideoSourceShowing(boolean isShowing) {
		super.setVideoSourceShowing(isShowing);
		updatePlaybackState();
	}

	/**
	 * Return internal root path for app
	 *
	 * @return Full path, ends with slash ("/") unless empty
	 */
	protected String getInternalDirectory() {
		String path = getVideoApp().getInternalPath();
		// Example: "/data/app" becomes "/data/app/", and an empty or null path is returned
		// unchanged.
		if (!TextUtils.isEmpty(path)) {
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		return path;
	}

	/**
	 * Return external root path for app
	 *
	 * @return Full path, ends with slash ("/") unless empty
	 */
	protected String getExternalDirectory() {
		String path = getVideoApp().getExternalPath();
		if (!TextUtils.isEmpty(path)) {
			if (!path.endsWith("/")) {
				path += "/";
			}
		}
		return path;
	}

	/**
	 * Initializes UI of rate tab
	 *
	 * @param tabLabelStyler styler for labels in tabs
	 */
	protected void setupRateTab(TabLabelStyler tabLabelStyler) {
		rateTab = findViewById(R.id.main3_rateTab);
		TextFitTextView tabText = findViewById(R.id.main3_rateTabText);
		ViewUtils.applyDefaultStyle(tabText);
		tabLabelStyler.styleGroup(tabText);

		rateTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRating(true);
			}
		});
	}

	/**
	 * Initializes UI of pro tab
	 *
	 * @param tabLabelStyler styler for labels in tabs
	 */
	protected void setupProTab(TabLabelStyler tabLabelStyler) {
		proTab = findViewById(R.id.main3_proTab);
		TextFitTextView tabText = findViewById(R.id.main3_proTabText);
		ViewUtils.applyDefaultStyle(tabText);
		tabLabelStyler.styleGroup(tabText);

		proTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openProDialog();
			}
		});
	}


	/**
	 * Initializes UI of start tab
	 *
	 * @param tabLabelStyler styler for labels in tabs
	 */
	protected void setupStartTab(TabLabelStyler tabLabelStyler) {
		startTab = findViewById(R.id.main3_startTab);
		ViewUtils.applyDefaultStyle((TextFitTextView) findViewById(R.id.main3_startTabText));

		startTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showVideoSourceDialog();
			}
		});
	}

	/**
	 * Initializes UI of settings tab
	 *
	 * @param tabLabelStyler styler for labels in tabs
	 */
	protected void setupSettingsTab(TabLabelStyler tabLabelStyler) {
		settingsTab = findViewById(R.id.main3_settingsTab);
		TextFitTextView tabText = findViewById(R.id.main3_settingsTabText);
		ViewUtils.applyDefaultStyle(tabText);
		tabLabelStyler.styleGroup(tabText);

		settingsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openInfoPage(true, false);
			}
		});
	}

	/**
	 * Initializes UI of gallery tab
	 *
	 * @param tabLabelStyler styler for labels in tabs
	 */
	protected void setupGalleryTab(TabLabelStyler tabLabelStyler) {
		galleryTab = findViewById(R.id.main3_galleryTab);
		TextFitTextView tabText = findViewById(R.id.main3_galleryTabText);
		ViewUtils.applyDefaultStyle(tabText);
		tabLabelStyler.styleGroup(tabText);

		galleryTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (GalleryActivity.isGalleryEmpty(VideoEditorExamples.this)) {
					String startLabel = ((TextView) startTab.findViewById(R.id.main3_startTabText)).getText().toString();
					String message = getString(R.string.main3_empty_gallery, startLabel);
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				} else {
					openGallery();
				}
			}
		});
	}

	/**
	 * Initializes all views for menu tabs
	 */
	protected void setupMenuTabs() {
		TabLabelStyler tabLabelStyler = new TabLabelStyler();
		menuTabs = findViewById(R.id.main3_menuTabs);
		menuTabs.setOnClickListener(new View.OnClickListener() {
			// Consumes clicks on the menu tabs area
			@Override
			public void onClick(View view) {
			}
		});

		setupRateTab(tabLabelStyler);
		setupProTab(tabLabelStyler);
		setupStartTab(tabLabelStyler);
		setupGalleryTab(tabLabelStyler);
		setupSettingsTab(tabLabelStyler);

		// Spreads the tabs over the screen width, or shrinks the tab bar when the tabs don't fit
		ConstraintLayout.LayoutParams tabsParams = (ConstraintLayout.LayoutParams) menuTabs.getLayoutParams();
		// Bar height in px is the layout value times the screen height. Example: 0.1 on a 2000 px
		// screen gives 200 px.
		int height = (int) (tabsParams.matchConstraintPercentHeight * (float) getResources().getDisplayMetrics().heightPixels);
		int width = getResources().getDisplayMetrics().widthPixels;
		int scaledWidth = 0;
		View[] tabs = new View[]{rateTab, proTab, startTab, galleryTab, settingsTab};
		// Sum of tab widths from their dimension ratios at the bar's height
		for (int i = 0; i < tabs.length; i++) {
			// Each tab's ratio string must be "w:h" with numeric parts, or parsing throws.
			// Example: "3:2" at 200 px height adds 300 px.
			String[] imageRatios = ((ConstraintLayout.LayoutParams) tabs[i].getLayoutParams()).dimensionRatio.split(":");
			scaledWidth += (int) ((float) height / Float.valueOf(imageRatios[1]) * Float.valueOf(imageRatios[0]));
		}
		if (scaledWidth <= width) {
			// All tabs fit, the free space goes to margins
			int margin = (width - scaledWidth) / (tabs.length * 2);
			for (int i = 0; i < tabs.length; i++) {
				ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) tabs[i].getLayoutParams();
				buttonParams.leftMargin = margin;
				buttonParams.rightMargin = margin;
				tabs[i].setLayoutParams(buttonParams);
			}
		} else {
			// Reduce height of the bar so all tabs fit in width
			tabsParams.matchConstraintPercentHeight *= (float) width / scaledWidth;
			menuTabs.setLayoutParams(tabsParams);
		}
	}

	/**
	 * Creates categories or restores them from saved state
	 *
	 * @param savedState State that may include categories data
	 */
	protected void restoreCategories(SavedState savedState) {
		if (savedState == null) {
			categories = createCategories();

			// Create category with all videos and add to first position
			List<VideoItem> allVideos = new ArrayList<>();
			for (Category category : categories) {
				allVideos.addAll(category.videos);
			}
			// Shuffled once per fresh start, and the order is then kept through saved state.
			Collections.shuffle(allVideos);
			// Built from the same objects, so stored likes can match any video shown on a page.
			LinkedHashSet<VideoItem> videoSet = new LinkedHashSet<>(allVideos);
			Category allCategory = new Category(
				R.string.main3_category_all,
				R.drawable.main3_category_all,
				allVideos
			);
			// The resulting order is All, the created categories, the extra category, and
			// favorites last.
			categories.add(0, allCategory);

			boolean extraCategoryWasShown = UsageManager.isMenuExamplesTutorialShown(this);
			extraCategoryEnabled = !extraCategoryWasShown;
			extraCategory = createExtraCategory();

			if (extraCategory != null) {
				// Put first video of the extra category in front of "All" category once
				if (!extraCategory.videos.isEmpty() && extraCategoryEnabled) {
					// The same VideoItem object then appears both in All and in the extra
					// category.
					allCategory.videos.add(0, extraCategory.videos.get(0));
					// Marked as shown as soon as it is inserted, so the next fresh start skips it.
					UsageManager.setMenuExamplesTutorialShown(this, true);
				}
				// Extra-category videos are included so their likes are restored as well.
				videoSet.addAll(extraCategory.videos);
				categories.add(extraCategory);
			}

			restoreSelectedVideos(videoSet);

			favoritesCategory = new Category(
				R.string.main3_category_favs,
				R.drawable.main3_category_favs,
				new ArrayList<VideoItem>()
			);
			categories.add(favoritesCategory);
		} else {
			// Restore previous state of categories
			categories = savedState.categories;
			// Out-of-range indexes, such as -1 from indexOf, leave favoritesCategory or
			// extraCategory null.
			favoritesCategory = savedState.selectedIndex >= 0 && savedState.selectedIndex < categories.size() ? categories.get(savedState.selectedIndex) : null;
			extraCategory = savedState.favoritesIndex >= 0 && savedState.favoritesIndex < categories.size() ? categories.get(savedState.favoritesIndex) : null;
			selectedVideos = relinkVideos(categories, savedState.selectedVideos);
			extraCategoryEnabled = savedState.extraCategoryEnabled;
		}
	}

	/**
	 * Makes all categories share one VideoItem per videoId and maps liked videos to those objects
	 */
	private static LinkedHashSet<VideoItem> relinkVideos(List<Category> categories, List<VideoItem> liked) {
		Map<String, VideoItem> lookup = new HashMap<>();
		for (Category category : categories) {
			for (int i = 0; i < category.videos.size(); i++) {
				VideoItem video = category.videos.get(i);
				VideoItem shared = lookup.get(video.videoId);
				if (shared == null) {
					lookup.put(video.videoId, video);
				} else {
					category.videos.set(i, shared);
				}
			}
		}
		LinkedHashSet<VideoItem> result = new LinkedHashSet<>();
		for (VideoItem video : liked) {
			VideoItem shared = lookup.get(video.videoId);
			result.add(shared != null ? shared : video);
		}
		return result;
	}

	/**
	 * Restores state of videos selected by user before this session
	 *
	 * @param videos All videos that can be restored
	 */
	protected void restoreSelectedVideos(Collection<VideoItem> videos) {
		selectedVideos = new LinkedHashSet<>();
		Map<String, VideoItem> lookup = new HashMap<>();
		// When ids repeat, the last video seen wins.
		for (VideoItem video : videos) {
			lookup.put(video.videoId, video);
		}
		// Liked ids with no matching video are dropped, and the order follows the stored list.
		for (String likedId : UsageManager.getMenuExamplesLikedVideos(this)) {
			VideoItem video = lookup.get(likedId);
			if (video != null) {
				selectedVideos.add(video);
			}
		}
	}

	/**
	 * Updates contents of {@code favoritesCategory}
	 */
	protected void updateSelectedVideos() {
		// A snapshot copy, because selectedVideos may change before the posted Runnable runs.
		// Posting also moves the adapter update out of the current RecyclerView callback.
		final List<VideoItem> videos = new ArrayList<>(selectedVideos);
		videoList.post(new Runnable() {
			@Override
			public void run() {
				videoAdapter.updateCategoryVideos(videos);
			}
		});
	}

	/**
	 * Selects or deselects video for Favorites
	 *
	 * @param videoItem Information about video to store
	 * @param category  Category contains {@code videoItem}
	 * @param selected  True to add video to Favorites, false to remove video from Favorites
	 */
	protected void setVideoSelected(VideoItem videoItem, Category category, boolean selected) {
		if (selected) {
			selectedVideos.add(videoItem);
		} else {
			selectedVideos.remove(videoItem);
		}

		// On the favorites page itself the list is not rebuilt, so an unliked video stays until
		// the page leaves the window.
		if (category != favoritesCategory) {
			// Automatically add/remove video from Favorites
			updateSelectedVideos();
		}
		// Persisted on every change.
		UsageManager.saveMenuExamplesLikedVideos(this, selectedVideos);
	}

	protected boolean isVideoSelected(VideoItem videoItem) {
		return selectedVideos.contains(videoItem);
	}

	protected boolean hasExtraCategory() {
		return extraCategory != null;
	}

	protected void scrollToExtraCategory(VideoItem video, Category category) {
		if (extraCategory != null) {
			int extraPosition = categories.indexOf(extraCategory);
			// Tabs were added one per category in the same order, so the category index is also
			// the tab index.
			if (extraPosition >= 0 && extraPosition < categoryTabs.getTabCount()) {
				categoryTabs.getTabAt(extraPosition).view.performClick();
			}
		}
	}

	protected void onAddVideo(VideoItem video, Category category) {
		showVideoSourceDialog();
	}

	/**
	 * Called whenever a player is created for a video; queues neighbouring videos for caching
	 */
	protected void onVideoClicked(VideoItem item, Category category) {
		// Runs for every newly created player, so playCount counts players, not taps.
		playCount++;
		updateFeedbackVisibility();

		final int categoryIndex = categories.indexOf(category);
		if (categoryIndex < 0) {
			return;
		}
		final int videoIndex = category.videos.indexOf(item);
		if (videoIndex < 0) {
			return;
		}

		VideoCacheManager playbackManager = getVideoApp().getAppPromoHelper();
		// The queue is rebuilt from scratch around the new video.
		playbackManager.clearQueue();

		// Priority 1 for videos around the current one, 2 for the rest
		preloadAround(categoryIndex, videoIndex, 1);
		// The calls differ only in their center: the current video, the one after it, the
		// neighbouring pages' current videos, and the one before it.
		preloadAround(categoryIndex, videoIndex + 1, 2);
		preloadAround(categoryIndex + 1, null, 2);
		preloadAround(categoryIndex - 1, null, 2);
		preloadAround(categoryIndex, videoIndex - 1, 2);
	}

	protected void preloadAround(int categoryIndex, Integer videoIndex, int priority) {
		if (categoryIndex < 0 || categoryIndex >= categories.size()) {
			return;
		}
		Category category = categories.get(categoryIndex);
		VideoCacheManager playbackManager = getVideoApp().getAppPromoHelper();
		if (videoIndex == null) {
			// A null index means the row's current wrapped position in that category.
			videoIndex = videoAdapter.getCategoryPosition(category, true);
		}
		// No wrap at list ends, so the last video does not queue the first.
		if (videoIndex + 1 >= 0 && videoIndex + 1 < category.videos.size()) {
			playbackManager.enqueue(category.videos.get(videoIndex + 1), priority);
		}
		// The next and previous pages each contribute their current video.
		if (categoryIndex + 1 < categories.size()) {
			Category nextCategory = categories.get(categoryIndex + 1);
			int nextVideoIndex = videoAdapter.getCategoryPosition(nextCategory, true);
			if (nextVideoIndex >= 0 && nextVideoIndex < nextCategory.videos.size()) {
				playbackManager.enqueue(nextCategory.videos.get(nextVideoIndex), priority);
			}
		}
		if (videoIndex - 1 >= 0 && videoIndex - 1 < category.videos.size()) {
			playbackManager.enqueue(category.videos.get(videoIndex - 1), priority);
		}
		if (categoryIndex > 0) {
			Category prevCategory = categories.get(categoryIndex - 1);
			int prevVideoIndex = videoAdapter.getCategoryPosition(prevCategory, true);
			if (prevVideoIndex >= 0 && prevVideoIndex < prevCategory.videos.size()) {
				playbackManager.enqueue(prevCategory.videos.get(prevVideoIndex), priority);
			}
		}
	}
}
