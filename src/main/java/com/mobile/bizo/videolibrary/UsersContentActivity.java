/*
 * Shows a grid of videos loaded from the app's database, or the app's promo items when the
 * database yields none, split into two tabs by each video's featured flag and ordered by the sort
 * spinner. The `videos` list is sorted in place, and each tab or sort change runs
 * `rebuildAdapter`, which filters it and builds a fresh `VideoGridAdapter` that mixes native ads
 * into the rows. Tapping an unlocked video opens the in-app player. Tapping a locked one offers a
 * rewarded ad or the pro dialog, and a granted reward unlocks that title. `onCreate` must load the
 * videos before it picks the filter and builds the adapter, and `adList` follows the activity
 * lifecycle.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.mobile.bizo.ads.AdDisplay;
import com.mobile.bizo.ads.AdEventLogger;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdMobRewardedAd;
import com.mobile.bizo.ads.BaseAd;
import com.mobile.bizo.ads.NativeAdsLoader;
import com.mobile.bizo.ads.NativeAdsAdapter;
import com.mobile.bizo.ads.NativeAdViewBuilder;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UsersContentActivity extends BaseMusicActivity {
	/**
	 * Keys for the scroll position, sort index, tab name and last video id, saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	protected static final String KEY_LIST_SCROLL_POSITION = "listScrollPosition";
	protected static final String KEY_SORT_ORDER_INDEX = "sortOrderIndex";
	protected static final String KEY_CONTENT_TYPE = "contentTypeName";
	/**
	 * Column count used in portrait; landscape uses 3 columns.
	 */
	protected static final int WIDE_COLUMN_COUNT = 2;
	/**
	 * Request code checked in onActivityResult; any result other than RESULT_OK falls back to
	 * opening the stored id externally or showing a toast.
	 */
	protected static final int REQUEST_YOUTUBE_APP = 4213;
	protected static final String KEY_LAST_YOUTUBE_VIDEO_ID = "lastYoutubeVideoId";
	/**
	 * Replaced by a restored tab name and then by selectInitialFilter when one filter matches
	 * every video.
	 */
	protected ContentFilter contentFilter = ContentFilter.EXAMPLE;
	/**
	 * Sorted or shuffled in place by sortVideos; each rebuild filters it into a new list.
	 */
	protected List<VideoInfo> videos;
	protected GridView galleryGrid;
	protected LinearLayout tabsLayout;
	protected TextFitButton examplesTab;
	protected TextFitButton trickTab;
	protected VideoGridAdapter adapter;
	protected Bitmap defaultThumb;
	/**
	 * Index into sortOrders; any out-of-range value makes currentSortOrder fall back to
	 * MOST_POPULAR.
	 */
	protected int sortOrderIndex;
	protected Spinner sortSpinner;
	/**
	 * Read from saved state and applied once in onCreate after the first adapter exists.
	 */
	protected int scrollPosition;
	protected SortOrder[] sortOrders;
	protected LinearLayout adContainer;
	/**
	 * Holds the value of getTitle() of the last opened video, which is passed on as the video id.
	 */
	protected String lastYoutubeVideoId;
	protected ViewGroup mainLayout;

	/**
	 * Empty until markPromoShown fills it, and only when the app has no feedback URL; an empty
	 * list means no ad can unlock a video.
	 */
	protected List<BaseAd> adList = new ArrayList<>();

	/**
	 * A video is locked only if it is a trailer and none of three unlocks applies: full version,
	 * all examples unlocked, or this title unlocked. For example, a trailer in a free install with
	 * no unlocks is locked, and the same trailer becomes open once setExampleUnlocked has stored
	 * its title.
	 */
	protected static boolean isLocked(Context context, VideoInfo video) {
		return video.isTrailer()
				&& !UsageManager.isFullVersion(context)
				&& !UsageManager.isExamplesUnlocked(context)
				&& !UsageManager.isExampleUnlocked(context, video.getTitle());
	}

	/**
	 * Shows the no-app toast when the id is null or the external open fails. After a
	 * SecurityException the user sees a second toast on top of the error toast.
	 */
	private static void openYoutubeOrToast(Activity activity, String youtubeId) {
		if (youtubeId == null || !tryOpenYoutubeApp(activity, youtubeId)) {
			Toast.makeText(activity, R.string.example_no_app_error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a watch URL from the id and starts it only if some activity resolves the intent. It
	 * returns false when nothing resolves or the start throws SecurityException.
	 */
	private static boolean tryOpenYoutubeApp(Activity activity, String youtubeId) {
		Uri videoUri = Uri.parse("http://www.youtube.com/watch?v=" + youtubeId);
		Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
		if (com.mobile.bizo.common.ShareIntents.isIntentResolvable(activity, intent)) {
			try {
				activity.startActivity(intent);
				return true;
			} catch (SecurityException e) {
				Toast.makeText(activity, R.string.unknown_error, Toast.LENGTH_SHORT).show();
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Opens the in-app player without any network or lock check; callers do those checks first.
	 */
	public static void openYoutubePlayer(Activity activity, String youtubeId) {
		activity.startActivity(YoutubePlayerActivity.createIntent(activity, youtubeId));
	}

	/**
	 * Passes false to sortVideos so the sort does not call back into this method. It then filters
	 * the sorted list for the current tab and wraps each video in a ListEntry.
	 */
	protected void rebuildAdapter() {
		sortVideos(false);
		List<VideoInfo> filteredVideos = filterVideos(videos, contentFilter);

		List<ListEntry> listEntries = new ArrayList<>(filteredVideos.size());
		for (VideoInfo video : filteredVideos) {
			listEntries.add(new ListEntry(video));
		}

		Point thumbSize = thumbSize();

		// AdSize takes dp, so the thumb size in pixels is converted; this makes each ad slot match
		// a video cell.
		int thumbHeightDp = (int) com.mobile.bizo.common.ViewUtils.pxToDp(getApplicationContext(), thumbSize.y);
		int thumbWidthDp = (int) com.mobile.bizo.common.ViewUtils.pxToDp(getApplicationContext(), thumbSize.x);
		AdSize adSize = new AdSize(thumbWidthDp, thumbHeightDp);

		NativeAdsAdapter.AdPlacement adSlotConfig = new NativeAdsAdapter.AdPlacement(2, 6, getAdPlacement(), adSize, getVideoApp().getPromoUrl());
		NativeAdsLoader adsSource = getVideoApp().getAdsManager();
		Picasso picasso = getVideoApp().getPicasso();

		// The old adapter's thumbs and ads are released before it is replaced. On the first build
		// the adapter is null and nothing happens.
		releaseAdapter(adapter);
		adapter = new VideoGridAdapter(this, thumbSize, defaultThumb, picasso, listEntries, adSlotConfig, adsSource, new NativeAdViewBuilder());
		galleryGrid.setAdapter(adapter);
	}

	@Override
	protected void markPromoShown() {
		// A banner is loaded only in portrait or when the tabs are hidden. The adaptive size is
		// used only if it is enabled and its id is non-empty; its width is the display width in
		// dp.
		if (adContainer != null && (isPortrait() || isTabsHidden())) {
			String adaptiveBannerId = isAdaptiveBannersEnabled() ? getVideoApp().getDebugSecret() : null;

			if (!TextUtils.isEmpty(adaptiveBannerId)) {
				int adWidth = (int) com.mobile.bizo.common.ViewUtils.pxToDp(this, getResources().getDisplayMetrics().widthPixels);
				AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

				loadBannerAdWithListener(adaptiveBannerId, adSize, adContainer, true);
			} else {
				loadBannerAdWithListener(getVideoApp().getPurchaseKey(), AdSize.BANNER, adContainer, true);
			}
		}

		// The same no-feedback-URL condition sends locked taps to the rewarded-ad path in
		// onLockedVideoSelected, so adList is only built when that path can use it.
		if (!getVideoApp().hasFeedbackUrl()) {
			adList = buildAdList();
		}

		super.markPromoShown();
	}

	protected List<VideoInfo> loadVideos() {
		// The database may be null; in that case, on an SQLiteException or on an empty result, the
		// promo items are used instead.
		VideoDatabaseHelper usersContentDb = ((VideoLibraryApp) getApplication()).getUsersContentDb();

		List<VideoInfo> loadedVideos = null;

		if (usersContentDb != null) {
			try {
				loadedVideos = usersContentDb.getVisibleVideos(false, false);
			} catch (SQLiteException ex) {
				Logger.debug("UsersContentActivity", "Error creating data", ex);
			}
		}

		if (loadedVideos == null || loadedVideos.isEmpty()) {
			loadedVideos = getVideoApp().getPromoItems();
		}

		return loadedVideos;
	}

	/**
	 * Yields at most one rewarded ad, and only when the billing key is non-empty.
	 */
	protected List<BaseAd> buildAdList() {
		List<BaseAd> ads = new ArrayList<>();

		String billingKey = ((VideoLibraryApp) getApplication()).getBillingKey();
		if (!TextUtils.isEmpty(billingKey)) {
			ads.add(new AdMobRewardedAd(this, billingKey));
		}

		return ads;
	}

	/**
	 * Returns whether there was an adapter to release.
	 */
	protected boolean releaseAdapter(VideoGridAdapter adapter) {
		if (adapter != null) {
			adapter.clearThumbs();
			adapter.removeAds();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns a new list and keeps the input order, so the sort order done beforehand carries over
	 * to the grid.
	 */
	protected List<VideoInfo> filterVideos(List<VideoInfo> videos, ContentFilter contentFilter) {
		List<VideoInfo> filteredVideos = new ArrayList<VideoInfo>();
		for (VideoInfo video : videos) {
			if (contentFilter.matchesFilter(video)) {
				filteredVideos.add(video);
			}
		}

		return filteredVideos;
	}

	protected SortOrder currentSortOrder() {
		SortOrder sortOrder = SortOrder.MOST_POPULAR;
		if (sortOrderIndex >= 0 && sortOrderIndex < sortOrders.length) {
			sortOrder = sortOrders[sortOrderIndex];
		}

		return sortOrder;
	}

	/**
	 * Portrait gives 2 columns and landscape gives 3.
	 */
	protected int columnCount() {
		return isPortrait() ? WIDE_COLUMN_COUNT : 3;
	}

	/**
	 * Each thumb is 85% of the display width split across the columns, with a height of 0.75 times
	 * its width. For example, a 1080 px portrait display gives a ratio of 0.425, thumbX 459 and
	 * thumbY 344.
	 */
	protected Point thumbSize() {
		Display display = getWindowManager().getDefaultDisplay();

		float thumbXRatio = 0.85f / columnCount();
		int thumbX = (int) (thumbXRatio * display.getWidth());

		float thumbYRatio = 0.75f;
		int thumbY = (int) (thumbYRatio * thumbX);

		return new Point(thumbX, thumbY);
	}

	/**
	 * Placement value passed to AdPlacement in rebuildAdapter; subclasses can override it.
	 */
	protected int getAdPlacement() {
		return 0;
	}

	/**
	 * Filters are tried in declaration order, so EXAMPLE wins a tie. With an empty list, EXAMPLE
	 * matches 0 of 0, so it is chosen and the tabs are hidden. This can override a tab restored
	 * from saved state.
	 */
	protected void selectInitialFilter() {
		// if one category holds all videos, select it and hide the tabs
		for (ContentFilter cf : ContentFilter.values()) {
			List<VideoInfo> fv = filterVideos(videos, cf);
			if (fv.size() == videos.size()) {
				contentFilter = cf;
				tabsLayout.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Read by markPromoShown to allow the banner in landscape when the tabs are gone.
	 */
	protected boolean isTabsHidden() {
		return tabsLayout.getVisibility() == View.GONE;
	}

	/**
	 * Returns 0 before the grid exists.
	 */
	protected int getScrollPosition() {
		return galleryGrid != null ? galleryGrid.getFirstVisiblePosition() : 0;
	}

	/**
	 * Stores the unlock per title. Invalidating the grid rebinds the cells, so isLocked runs again
	 * and the lock icon turns into a play icon.
	 */
	protected void onVideoUnlocked(String videoTitle) {
		UsageManager.setExampleUnlocked(this, videoTitle, true);
		Toast.makeText(getApplicationContext(), R.string.example_unlocked, Toast.LENGTH_SHORT).show();
		if (galleryGrid != null) {
			galleryGrid.invalidateViews();
		}
	}

	/**
	 * The video is unlocked only from onAdRewardGranted, not when an ad is merely shown or closed.
	 */
	protected void showUnlockAd(final String videoTitle) {
		// Takes a snapshot of adList as an array. The logger's reward callback holds the title, so
		// the unlock applies to the video that was tapped.
		BaseAd[] listArray = adList.toArray(new BaseAd[0]);
		AdEventLogger eventLogger = new AdEventLogger(getApplicationContext(), "example") {
			@Override
			public void onAdRewardGranted(AdDisplay adDisplay) {
				onVideoUnlocked(videoTitle);
			}
		};

		AdHelper.anyAdAccepts(eventLogger, listArray);
	}

	/**
	 * The unlock option is offered only if some ad in adList can show. Otherwise the upgrade
	 * dialog gets null text, title and listener. With a feedback URL the pro dialog opens and an
	 * analytics event is logged.
	 */
	protected void onLockedVideoSelected(final String videoTitle) {

		if (!getVideoApp().hasFeedbackUrl()) {
			boolean canShow = false;

			for (BaseAd ad : adList) {
				if (ad.canShow()) {
					canShow = true;
					break;
				}
			}

			String text = null;
			String title = null;
			DialogInterface.OnClickListener listener = null;

			if (canShow) {
				text = getString(R.string.example_locked_message);
				title = getString(R.string.example_locked_button);
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showUnlockAd(videoTitle);
					}
				};
			}

			showUpgradeMessageDialog(text, title, listener);
		} else {
			showProDialog(true);
			getVideoApp().logAnalyticsEvent("opened_prodialog_examplelocked");
		}
	}

	/**
	 * RANDOM_ORDER shuffles and never uses compareVideos. The other orders use Collections.sort,
	 * which is stable, so videos that compare equal keep their previous relative order.
	 */
	protected void sortVideos(boolean rebuildAdapter) {
		final SortOrder order = currentSortOrder();
		if (order == SortOrder.RANDOM_ORDER) {
			Collections.shuffle(videos);
		} else {
			Collections.sort(videos, new Comparator<VideoInfo>() {
				@Override
				public int compare(VideoInfo lhs, VideoInfo rhs) {
					return order.compareVideos(lhs, rhs);
				}
			});
		}

		if (rebuildAdapter) {
			rebuildAdapter();
		}
	}

	/**
	 * Marks the matching tab as selected, then rebuilds, because the filter may have changed.
	 */
	protected void updateTabs() {
		examplesTab.setSelected(contentFilter == ContentFilter.EXAMPLE);
		trickTab.setSelected(contentFilter == ContentFilter.TRICK);

		rebuildAdapter();
	}

	@Override
	protected void initViews() {
		((VideoLibraryApp) getApplication()).cacheBackgroundView(mainLayout, R.drawable.main_background);
	}

	@Override
	protected void clearUnlock() {
		// Invalidating after the base call rebinds the cells so their lock icons match the new
		// unlock state.
		super.clearUnlock();

		if (galleryGrid != null) {
			galleryGrid.invalidateViews();
		}
	}

	@Override
	protected void refreshProState(boolean stillInProgress, boolean proVersion) {
		super.refreshProState(stillInProgress, proVersion);

		// The views are invalidated through runOnUiThread, so this override works from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (galleryGrid != null) {
					galleryGrid.invalidateViews();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_YOUTUBE_APP results are handled here; any other request code is left to the
		// base class.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_YOUTUBE_APP) {
			if (resultCode != RESULT_OK) {
				openYoutubeOrToast(this, lastYoutubeVideoId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An IllegalArgumentException or IllegalStateException from the base back handling is
		// logged, and the activity finishes instead of crashing.
		try {
			super.onBackPressed();
		} catch (IllegalArgumentException e) {
			Logger.debug("UsersContentActivity", "onBackPressed exception", e);
			finish();
		} catch (IllegalStateException e) {
			Logger.debug("UsersContentActivity", "onBackPressed exception", e);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and mainLayout are set before super.onCreate, so they already exist while the
		// base onCreate runs.
		setContentView(R.layout.users_content_layout);
		mainLayout = (ViewGroup) findViewById(R.id.usersContent_mainLayout);
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(KEY_LIST_SCROLL_POSITION, 0);
			sortOrderIndex = savedInstanceState.getInt(KEY_SORT_ORDER_INDEX, 0);
			lastYoutubeVideoId = savedInstanceState.getString(KEY_LAST_YOUTUBE_VIDEO_ID);
			// A missing or unknown name makes valueOf throw; the exception is swallowed and the
			// current filter stays.
			String name = savedInstanceState.getString(KEY_CONTENT_TYPE, "");

			try {
				contentFilter = ContentFilter.valueOf(name);
			} catch (Exception ignored) {
			}
		}

		tabsLayout = (LinearLayout) findViewById(R.id.usersContent_tabs);

		examplesTab = (TextFitButton) findViewById(R.id.usersContent_tab_examples);
		examplesTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected does nothing, so the grid is not
				// rebuilt.
				if (contentFilter != ContentFilter.EXAMPLE) {
					contentFilter = ContentFilter.EXAMPLE;
					updateTabs();
				}
			}
		});

		trickTab = (TextFitButton) findViewById(R.id.usersContent_tab_tricks);
		trickTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contentFilter != ContentFilter.TRICK) {
					contentFilter = ContentFilter.TRICK;
					updateTabs();
				}
			}
		});

		TabLabelStyler tabLabelStyler = new TabLabelStyler();
		tabLabelStyler.styleGroup(examplesTab, trickTab);

		sortOrders = SortOrder.values();

		sortSpinner = (Spinner) findViewById(R.id.usersContent_sort);

		// Labels are written onto the shared enum constants; toString returns them as the spinner
		// text.
		for (SortOrder order : SortOrder.values()) {
			order.setLabel(getString(order.labelResId));
		}

		ArrayAdapter<SortOrder> sortAdapter = new ArrayAdapter<SortOrder>(this, android.R.layout.simple_spinner_item, sortOrders) {
		};

		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The selection index is applied after the adapter is attached and before the listener
		// fires. onItemSelected then compares against the sortOrderIndex restored above.
		sortSpinner.setAdapter(sortAdapter);
		// The selection is set before the listener is attached.
		sortSpinner.setSelection(sortOrderIndex);

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// When the callback reports the stored index, nothing happens unless the order is
				// random; then the list is reshuffled and rebuilt.
				if (sortOrderIndex != position || currentSortOrder() == SortOrder.RANDOM_ORDER) {
					sortOrderIndex = position;
					sortVideos(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});

		galleryGrid = (GridView) findViewById(R.id.usersContent_gallery);
		galleryGrid.setNumColumns(columnCount());
		// Vertical spacing is 10% of the thumb height; for example, 344 px gives 34 px.
		float innerMargin = 0.1f; // thumb Y part of margin
		galleryGrid.setVerticalSpacing((int) (thumbSize().y * innerMargin));

		galleryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// Entries that are null or have no video are ignored, so taps on those rows do
				// nothing.
				Object o = adapterView.getItemAtPosition(index);
				ListEntry entry = adapter.getItemData(o);
				if (entry != null && entry.hasVideo()) {
					if (isLocked(UsersContentActivity.this, entry.video)) {
						onLockedVideoSelected(entry.video.getTitle());
					} else if (!isNetworkAvailable()) { // network offline
						Toast.makeText(getApplicationContext(),
								R.string.examples_offline,
								Toast.LENGTH_SHORT)
								.show();
					} else {
						// The title is stored and used as the player's video id, and it is kept
						// for onActivityResult and saved state.
						lastYoutubeVideoId = entry.video.getTitle();
						openYoutubePlayer(UsersContentActivity.this, lastYoutubeVideoId);
					}
				}
			}
		});

		// Decoded once and shared with every adapter built, then recycled in onDestroy after the
		// adapter is released.
		defaultThumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.users_content_default_thumb);

		// videos must exist before selectInitialFilter, and updateTabs builds the adapter that the
		// scroll check below needs.
		videos = loadVideos();
		selectInitialFilter();
		updateTabs();

		// A restored position is applied only if it is within the new adapter's count.
		if (scrollPosition < adapter.getCount()) {
			galleryGrid.setSelection(scrollPosition);
		}

		// Looked up after the first adapter build; markPromoShown checks it for null.
		adContainer = (LinearLayout) findViewById(R.id.usersContent_adContainer);

		ExampleVideosNotifier.setDialogShown(this, false);
	}

	@Override
	protected void onDestroy() {
		// The adapter's thumbs are cleared before defaultThumb is recycled, then each ad is reset.
		super.onDestroy();

		releaseAdapter(adapter);
		if (defaultThumb != null) {
			defaultThumb.recycle();
			defaultThumb = null;
		}

		for (BaseAd ad : adList) {
			ad.reset();
		}
	}

	@Override
	protected void onPause() {
		// Each ad is stopped on pause.
		super.onPause();

		for (BaseAd ad : adList) {
			ad.onStop();
		}
	}

	@Override
	protected void onResume() {
		// On resume, each ad is reloaded only if its cooldown has passed.
		super.onResume();

		for (BaseAd ad : adList) {
			ad.loadIfCooldownElapsed();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The tab is saved by enum name, so onCreate can read it back with valueOf.
		if (outState != null) {
			outState.putString(KEY_LAST_YOUTUBE_VIDEO_ID, lastYoutubeVideoId);
			outState.putInt(KEY_LIST_SCROLL_POSITION, getScrollPosition());
			outState.putInt(KEY_SORT_ORDER_INDEX, sortOrderIndex);
			outState.putString(KEY_CONTENT_TYPE, contentFilter.name());
		}
	}

	/**
	 * The public constructors set exactly one of video or nativeAd; hasVideo tells a video row
	 * from an ad row.
	 */
	protected static class ListEntry {
		public final VideoInfo video;
		public final com.google.android.gms.ads.formats.NativeAd nativeAd;

		public ListEntry(VideoInfo video) {
			this(video, null);
		}

		public boolean hasVideo() {
			return video != null;
		}

		public ListEntry(com.google.android.gms.ads.formats.NativeAd nativeAd) {
			this(null, nativeAd);
		}

		private ListEntry(VideoInfo video, com.google.android.gms.ads.formats.NativeAd nativeAd) {
			this.video = video;
			this.nativeAd = nativeAd;
		}
	}

	/**
	 * Binds video rows; getItemView reads data.video, so it expects entries that hold a video.
	 */
	protected static class VideoGridAdapter extends NativeAdsAdapter<ListEntry> {
		protected static class ItemViewHolder {
			public final YoutubeThumbImageView thumb;
			public final ImageView centerIcon;
			public final TextView titleView;
			public final TextView dateView;
			public final TextView likesView;
			public final ImageView importantIcon;
			public final View starSeparator;

			public ItemViewHolder(YoutubeThumbImageView thumb, ImageView centerIcon, TextView titleView, TextView dateView, TextView likesView, ImageView importantIcon,
					View starSeparator) {
				this.thumb = thumb;
				this.centerIcon = centerIcon;
				this.titleView = titleView;
				this.dateView = dateView;
				this.likesView = likesView;
				this.importantIcon = importantIcon;
				this.starSeparator = starSeparator;
			}
		}

		protected LayoutInflater inflater;
		protected Activity activity;
		protected Bitmap defaultThumb;
		protected Picasso picasso;
		/**
		 * Every thumb that is inflated is added, so clearThumbs can drop all their drawables;
		 * entries are never removed.
		 */
		protected Set<YoutubeThumbImageView> thumbViews = new HashSet<YoutubeThumbImageView>();
		protected Point itemSize;

		public VideoGridAdapter(Activity activity, Point itemSize, Bitmap defaultThumb, Picasso picasso, List<ListEntry> data, AdPlacement adSlotsConfig, NativeAdsLoader localNativeAdSource, NativeAdViewBuilder builder) {
			super(activity, data, adSlotsConfig, localNativeAdSource, builder);
			this.activity = activity;
			this.itemSize = itemSize;
			this.defaultThumb = defaultThumb;
			this.picasso = picasso;
			inflater = LayoutInflater.from(activity);
		}

		public void clearThumbs() {
			for (YoutubeThumbImageView thumb : thumbViews) {
				thumb.setImageDrawable(null);
			}
		}

		protected View bindView(int position, VideoInfo data, View convertView, ViewGroup parent) {
			YoutubeThumbImageView thumb;
			ImageView centerIcon;
			TextView titleView;
			TextView dateView;
			TextView likesView;
			ImageView importantIcon;
			View starSeparator;

			View view;
			// A recycled view without a holder tag is not reused; a new cell is inflated.
			if (convertView == null || convertView.getTag() == null) {
				view = inflater.inflate(R.layout.users_content_item_layout, null);

				thumb = (YoutubeThumbImageView) view.findViewById(R.id.usersContentItem_thumb);
				centerIcon = (ImageView) view.findViewById(R.id.usersContentItem_centerIcon);
				titleView = (TextView) view.findViewById(R.id.usersContentItem_title);
				dateView = (TextView) view.findViewById(R.id.usersContentItem_date);
				likesView = (TextView) view.findViewById(R.id.usersContentItem_likes);
				importantIcon = (ImageView) view.findViewById(R.id.usersContentItem_important);
				starSeparator = view.findViewById(R.id.usersContentItem_starSep);

				ItemViewHolder holder = new ItemViewHolder(thumb, centerIcon, titleView, dateView, likesView, importantIcon, starSeparator);
				view.setTag(holder);
				thumbViews.add(thumb);
			} else {
				view = convertView;
				ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
				thumb = holder.thumb;
				centerIcon = holder.centerIcon;
				titleView = holder.titleView;
				dateView = holder.dateView;
				likesView = holder.likesView;
				importantIcon = holder.importantIcon;
				starSeparator = holder.starSeparator;
			}

			// Layout params are set on every bind, so a recycled cell always takes the current
			// itemSize.
			view.setLayoutParams(new AbsListView.LayoutParams(itemSize.x, itemSize.y));

			boolean isLocked = isLocked(activity, data);

			centerIcon.setImageResource(isLocked ?
					R.drawable.users_content_item_lock
					: R.drawable.users_content_item_play_selector);

			// The text comes from getVideoUrl and is cut before the first of three suffix markers
			// found. Because pos must be above 0, a marker at index 0 leaves the text whole. For
			// example, "Clip " followed by a marker gives pos 5 and a title of "Clip " with its
			// trailing space.
			String dataTitle = data.getVideoUrl();
			if (dataTitle != null) {
				int pos = dataTitle.indexOf("- Reverse Movie FX");
				if (pos < 0)
					pos = dataTitle.indexOf("- Magic Video");
				if (pos < 0)
					pos = dataTitle.indexOf("- Android App");
				if (pos > 0)
					dataTitle = dataTitle.substring(0, pos);
			}

			titleView.setText(dataTitle);
			// Text size is 9% of the item height; for example, 344 px gives 30.96 px.
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize.y * 0.09f);

			// dateView shows getCategory() and likesView shows getDuration() as plain text.
			dateView.setText(data.getCategory());
			likesView.setText(String.valueOf(data.getDuration()));

			// Free videos show the important icon and hide the star separator; other videos do the
			// reverse.
			if (data.isFree()) {
				importantIcon.setVisibility(View.VISIBLE);
				starSeparator.setVisibility(View.GONE);
			} else {
				importantIcon.setVisibility(View.GONE);
				starSeparator.setVisibility(View.VISIBLE);
			}

			thumb.setDefaultThumbBitmap(defaultThumb);
			// Without a poster URL the image is cleared, so a recycled cell does not keep the
			// previous video's image.
			if (data.getPosterUrl() != null && data.getPosterUrl().length() > 0) {
				picasso.load(data.getPosterUrl()).into(thumb);
			} else {
				thumb.setImageBitmap(null);
			}

			return view;
		}

		@Override
		public View getItemView(ListEntry data, int position, View convertView, ViewGroup parent) {
			return bindView(position, data.video, convertView, parent);
		}
	}

	/**
	 * The two filters are complementary, so every video matches exactly one of them.
	 */
	private enum ContentFilter {
		EXAMPLE, TRICK;

		public boolean matchesFilter(VideoInfo video) {
			switch (this) {
				case EXAMPLE:
					return !video.isFeatured();
				case TRICK:
					return video.isFeatured();
				default:
					return false;
			}
		}
	}

	private enum SortOrder {
		MOST_POPULAR(R.string.users_content_sort_popular),
		MOST_RECENT(R.string.users_content_sort_recent),
		RANDOM_ORDER(R.string.users_content_sort_random);

		/**
		 * Null until onCreate calls setLabel; toString returns it as the spinner text.
		 */
		private String label;

		public final int labelResId;

		SortOrder(int labelResId) {
			this.labelResId = labelResId;
		}

		/**
		 * comparePremium runs first for every order. MOST_POPULAR breaks ties by duration, highest
		 * first. MOST_RECENT discards the free-first result and compares getCategories() strings
		 * in descending order. RANDOM_ORDER returns 0.
		 */
		public int compareVideos(VideoInfo lhs, VideoInfo rhs) {
			int cmp = comparePremium(lhs, rhs);

			switch (this) {
				case MOST_POPULAR:
					// if both have the same isFree() flag, order by duration, descending
					if (cmp == 0) {
						int leftDuration = lhs.getDuration();
						int rightDuration = rhs.getDuration();

						// The right duration is compared with the left one, so the order is
						// descending; for example, durations 30 and 90 compare positive and 90
						// comes first.
						cmp = Integer.valueOf(rightDuration).compareTo(leftDuration);
					}
					break;
				case MOST_RECENT:
					String leftCategories = lhs.getCategories();
					String rightCategories = rhs.getCategories();
					cmp = rightCategories.compareTo(leftCategories);
					break;
				case RANDOM_ORDER:
					cmp = 0;
					break;
			}

			return cmp;
		}

		protected int comparePremium(VideoInfo lhs, VideoInfo rhs) {
			// A free video counts as 1 and any other as 0, so a free lhs against a non-free rhs
			// gives 0 - 1 = -1 and the free video sorts first.
			int lpri = lhs.isFree() ? 1 : 0;
			int rpri = rhs.isFree() ? 1 : 0;

			return rpri - lpri;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
