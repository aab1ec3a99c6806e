/*
 * Shows saved video thumbnails in a grid, newest first, with native ad slots placed among them,
 * and opens the matching video in the player when one is tapped. onCreate builds the static
 * thumbnail cache once per process and calls reloadItems, which lists the thumbs directory, sorts
 * it, wraps each file in a GalleryItem and installs a fresh GalleryAdapter. The adapter binds rows
 * through a ViewHolder whose current position lets ThumbLoadListener discard asynchronous loads
 * for rows that have been recycled. openItem turns a thumbnail name into an .mp4 name and searches
 * MediaStore (Android 10+) and then fixed directories; if nothing is found, it offers to delete
 * the thumbnail. Returning from the player reloads the list and restores the scroll position.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdViewBuilder;
import com.mobile.bizo.ads.NativeAdsAdapter;
import com.mobile.bizo.ads.NativeAdsLoader;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.widget.TabLabelStyler;
import com.mobile.bizo.widget.TextFitTextView;
import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseMusicActivity {
	/**
	 * Request code for the player; onActivityResult reloads the grid when a result arrives with
	 * this code.
	 */
	protected static final int REQUEST_REFRESH = 1;
	
	protected static final int DIALOG_MISSING_VIDEO = 11;
	
	/**
	 * Bundle key that carries the thumbnail's absolute path from openItem to onPrepareDialog.
	 */
	protected static final String KEY_THUMB = "thumb";

	protected static final String KEY_SCROLL_POSITION = "listScrollPosition";

	/**
	 * Number of thumbnails the cache budget is split between in onCreate (one share is added on
	 * top).
	 */
	protected static final int THUMB_COUNT = 14;

	protected static final int COLUMN_LIMIT = 2;

	protected ViewGroup mainLayout;

	protected GridViewWithHeaderAndFooter gridView;

	protected GalleryAdapter adapter;

	/**
	 * Refilled and re-sorted by sortFilesByDate on every reload.
	 */
	protected File[] videoFiles;

	protected ThumbInfoExtractor infoExtractor;

	/**
	 * Static, so it is created only once and is then shared by every instance; the adapter reads
	 * it directly in bindView, so onCreate must set it before any row is bound.
	 */
	protected static ThumbnailLoader thumbnailCache;

	protected View headerView;

	/**
	 * First visible grid position, taken from saved state or recorded in openItem; reloadItems
	 * scrolls back to it.
	 */
	protected int scrollPosition;

	protected LinearLayout adContainer;

	protected AdView adView2;

	/**
	 * True when the thumbs directory is missing, unreadable or empty.
	 */
	public static boolean isGalleryEmpty(Context context) {
		return listVideoFiles(context).length == 0;
	}

	/**
	 * A null directory, or a null result from listFiles (not a directory, or an I/O error),
	 * becomes an empty array, so callers never receive null.
	 */
	protected static File[] listVideoFiles(Context context) {
		File dir = FilePaths.getThumbsDir(context);
		File[] filesList = dir != null ? dir.listFiles() : null;
		return filesList == null ? new File[0] : filesList;
	}

	@Override
	protected void updateGoProButtonVisibility() {
		super.updateGoProButtonVisibility();
		// The Go Pro button sits inside the header, so the header is shown only while the button
		// is visible; the null checks cover calls made before reloadItems has created the grid and
		// header.
		if (goProButton != null && gridView != null && headerView != null) {
			headerView.setVisibility(goProButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Holds either a thumbnail file or a native ad; each public constructor sets one of them and
	 * leaves the other null.
	 */
	protected static class GalleryItem {
		
		private GalleryItem(File file, NativeAd nativeAd) {
			this.file = file;
			this.nativeAd = nativeAd;
		}
		
		public GalleryItem(File file) {
			this(file, null);
		}
		
		public GalleryItem(NativeAd nativeAd) {
			this(null, nativeAd);
		}
		
		public final File file;
		public final NativeAd nativeAd;
	}
	
	protected static class ThumbInfoExtractor {
		/**
		 * Reads digits at offsets 0–3, 5–6 and 8–9 of the name after its prefix and returns them
		 * re-formatted as zero-padded yyyy-MM-dd. Returns null when the name is shorter than 10
		 * characters or any part is not a number. The separator characters at offsets 4 and 7 are
		 * not checked.
		 */
		public String extractCreationDate(VideoLibraryApp app, File f) {
			Integer year = null;
			Integer month = null;
			Integer day = null;
			
			String name = getNameWithoutPrefix(app, f);
			// Name starts with the creation date as yyyy-MM-dd
			if (name.length() >= 10) {
				try {
					year = Integer.parseInt(name.substring(0, 0 + 4));
					month = Integer.parseInt(name.substring(5, 5 + 2));
					day = Integer.parseInt(name.substring(8, 8 + 2));
				} catch (NumberFormatException e) {
					Log.e("ThumbFileInfoExtractor", "Failed to get creation date from file " + f.getAbsolutePath());
				}
			}
			
			if (year == null || month == null || day == null) {
				return null;
			}
			
			return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
		}
		
		/**
		 * Strips only the first prefix that matches, in the order getPrefixes gives; a name with
		 * no matching prefix is returned unchanged.
		 */
		public String getNameWithoutPrefix(VideoLibraryApp app, File f) {
			String name = f.getName();
			for (String prefix : getPrefixes(app)) {
				if (name.startsWith(prefix)) {
					return name.substring(prefix.length());
				}
			}
			return name;
		}
		
		protected String[] getPrefixes(VideoLibraryApp app) {
			return new String[]{"video_", app.getAppName() + "_"};
		}
	}
	
	protected static class GalleryAdapter<T extends GalleryItem> extends NativeAdsAdapter<T> {
		protected Activity activity;
		protected Point thumbSize;
		protected LayoutInflater inflater;
		protected ThumbInfoExtractor infoExtractor;
		
		public GalleryAdapter(Activity context, Point thumbSize, List<T> items, NativeAdsAdapter.AdPlacement adSlotConfig, NativeAdsLoader nativeAdSource, NativeAdViewBuilder nativeAdViewBuilder, ThumbInfoExtractor infoExtractor) {
			super(context, items, adSlotConfig, nativeAdSource, nativeAdViewBuilder);
			this.activity = context;
			this.thumbSize = thumbSize;
			this.inflater = LayoutInflater.from(context);
			this.infoExtractor = infoExtractor;
		}
		
		protected int getLayoutId(T item) {
			return R.layout.gallery_row_layout;
		}
		
		/**
		 * Passes the file as a plain Object, so bindView can also take a Uri from callers that
		 * have one.
		 */
		protected View createRow(int position, T item, File file, View convertView) {
			VideoLibraryApp app = (VideoLibraryApp)activity.getApplication();
			String date = infoExtractor.extractCreationDate(app, file);
			return bindView(position, item, date, file, convertView);
		}
		
		@Override
		public View getItemView(T item, int position, View convertView, ViewGroup parent) {
			return createRow(position, item, item.file, convertView);
		}
		
		/**
		 * Reuses the row's ViewHolder when the recycled view carries one and inflates a new row
		 * otherwise. It then sets the size, the date label and the thumbnail. A cached bitmap is
		 * shown at once; otherwise the image is cleared and an asynchronous load starts, with a
		 * listener tied to this holder and position.
		 */
		protected View bindView(int position, T item, String creationDate, Object fileOrUri, View convertView) {
			GalleryImageView imageView;
			TextView textView;
			ViewHolder holder;
			
			// A recycled view without a tag is not reused and a new row is inflated.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder)convertView.getTag();
				imageView = holder.imageView;
				textView = holder.dateView;
			} else {
				convertView = inflater.inflate(getLayoutId(item), null);
				imageView = (GalleryImageView)convertView.findViewById(R.id.gallery_thumb_image);
				textView = (TextView)convertView.findViewById(R.id.gallery_thumb_date);
				holder = new ViewHolder(imageView, textView, position);
				convertView.setTag(holder);
			}
			
			// Applied on every bind so that reused rows also take the current thumbnail size.
			convertView.setLayoutParams(new AbsListView.LayoutParams(thumbSize.x, thumbSize.y));
		
			// Changing the holder's position makes any pending ThumbLoadListener for the row's
			// previous position stale, so its bitmap is never set here.
			holder.setPosition(position);
			textView.setText(creationDate);
			// INVISIBLE rather than GONE keeps the row's layout the same when there is no date.
			textView.setVisibility(creationDate != null ? View.VISIBLE : View.INVISIBLE);
			
			Bitmap cached = thumbnailCache.getCached(fileOrUri);
			if (cached != null) {
				imageView.setThumbBitmap(cached);
			} else {
				// Clears the previous bitmap so a recycled row does not show another item's
				// thumbnail while it loads.
				imageView.setThumbBitmap(null);
				ThumbLoadListener listener = new ThumbLoadListener(this, holder, position);
				// If fileOrUri is neither a File nor a Uri, no load starts and the image stays
				// empty.
				if (fileOrUri instanceof File) {
					thumbnailCache.loadFileAsync((File)fileOrUri, listener);
				} else if (fileOrUri instanceof Uri) {
					thumbnailCache.loadUriAsync((Uri)fileOrUri, listener);
				}
			}
		
			return convertView;
		}
		
		/**
		 * Its position is the adapter position the row currently shows; ThumbLoadListener compares
		 * against it to detect recycling.
		 */
		protected static class ViewHolder {
			public final GalleryImageView imageView;
			public final TextView dateView;
			private int position;
			
			public ViewHolder(GalleryImageView imageView, TextView dateView, int position) {
				this.imageView = imageView;
				this.dateView = dateView;
				this.position = position;
			}
			
			public int getPosition() {
				return position;
			}
			
			public void setPosition(int position) {
				this.position = position;
			}
		}
	}

	protected GalleryAdapter createAdapter(Point thumbSize,
			List<? extends GalleryItem> items,
			NativeAdsAdapter.AdPlacement adSlotConfig,
			NativeAdsLoader nativeAdSource,
			NativeAdViewBuilder nativeAdViewBuilder) {
		return new GalleryAdapter<>(this, thumbSize, items, adSlotConfig, nativeAdSource, nativeAdViewBuilder, infoExtractor);
	}

	protected List<? extends GalleryItem> loadItems() {
		List<GalleryItem> result = new ArrayList<GalleryItem>(videoFiles.length);
		for (File f : videoFiles) {
			result.add(new GalleryItem(f));
		}
		return result;
	}

	protected ThumbInfoExtractor createInfoExtractor() {
		return new ThumbInfoExtractor();
	}

	/**
	 * Sorts descending with d2.compareTo(d1). Because names start with yyyy-MM-dd, this puts the
	 * newest first. For lhs "b…" and rhs "a…" the result is negative, so "b…" comes first.
	 * Arrays.asList is a view over the array, so videoFiles itself is reordered.
	 */
	protected void sortFilesByDate() {
		videoFiles = listVideoFiles(this);
		Collections.sort(Arrays.asList(videoFiles), new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// A null file counts as the smallest name, so it sorts last.
				String d1 = "";
				if (lhs != null) {
					d1 = infoExtractor.getNameWithoutPrefix(getVideoApp(), lhs);
				}
				String d2 = "";
				if (rhs != null) {
					d2 = infoExtractor.getNameWithoutPrefix(getVideoApp(), rhs);
				}
				return d2.compareTo(d1);
			}
		});
	}

	/**
	 * Returns whether an adapter existed whose ads could be removed; it is called before each
	 * reload and in onDestroy.
	 */
	protected boolean releaseAds() {
		if (adapter != null) {
			adapter.removeAds();
			return true;
		}
		return false;
	}

	 /**
	  * Searched in this order by openItem; the first directory that holds the video wins.
	  */
	 protected File[] getThumbDirectories() {
		 return new File[] {FilePaths.getCustomMoviesDir(getApplicationContext()), FilePaths.getExternalStorageFolder(getApplicationContext()), FilePaths.getPublicMoviesDir()};
	 }

	protected int getColumnCount() {
		// Two columns in portrait, three in landscape.
		return isPortrait() ? 2 : 3;
	}

	/**
	 * Each cell is 0.85 / columns of the display width wide, and its height is 0.75 of that width.
	 * For example, 1080 px in portrait gives 0.425 × 1080 = 459 wide and (int)(0.75 × 459) = 344
	 * high.
	 */
	protected Point getThumbSize() {
		Display display = getWindowManager().getDefaultDisplay();

		float widthScale = 0.85f;
		float heightScale = 0.75f;

		int thumbWidth = (int)(widthScale / getColumnCount() * display.getWidth());
		int thumbHeight = (int)(heightScale * thumbWidth);

		return new Point(thumbWidth, thumbHeight);
	}

	protected int getThumbCount() {
		return THUMB_COUNT;
	}

	/**
	 * Ad slots are sized in dp from the thumbnail pixel size so that ads fill a grid cell.
	 * adPosition comes from reloadItems, and the resulting adapter replaces the grid's previous
	 * one.
	 */
	protected GalleryAdapter setupAdapter(List<? extends GalleryItem> items, int adPosition) {
		Point thumbSize = getThumbSize();

		int adWidth = (int)ViewUtils.pxToDp(getApplicationContext(), thumbSize.x);
		int adHeight = (int)ViewUtils.pxToDp(getApplicationContext(), thumbSize.y);

		NativeAdsAdapter.AdPlacement adSlotConfig = new NativeAdsAdapter.AdPlacement(2, 6, adPosition, new AdSize(adWidth, adHeight), getVideoApp().getPromoUrl());
		GalleryAdapter adapter = createAdapter(thumbSize, items, adSlotConfig, getVideoApp().getAdsManager(), new NativeAdViewBuilder());

		gridView.setAdapter(adapter);

		return adapter;
	}

	/**
	 * Order matters: old ads are released before a new adapter is built, and the files are
	 * re-listed and sorted before items are made. With no items, it shows a hint, finishes the
	 * activity and returns false.
	 */
	@SuppressLint("NewApi")
	protected boolean reloadItems() {
		releaseAds();
		sortFilesByDate();

		final List<? extends GalleryItem> items = loadItems();
		if (items.size() <= 0) {
			showNoVideosMessage();
			finish();
			return false;
		}

		gridView = (GridViewWithHeaderAndFooter)findViewById(R.id.galleryView);
		gridView.setNumColumns(getColumnCount());
		gridView.setVerticalSpacing((int)(getThumbSize().y * 0.1f));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The clicked position is resolved through the adapter's item mapping to the
				// underlying GalleryItem.
				GalleryItem item = (GalleryItem)adapter.getItemData(adapter.getItem(position));
				openItem(item);
			}
		});

		// The header is inflated and added only once, so repeated reloads do not stack more
		// headers onto the grid.
		if (headerView == null) {
			headerView = LayoutInflater.from(this).inflate(R.layout.gallery_go_header, null);

			View shareButton = headerView.findViewById(R.id.gallery_go_share_container);
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareApp();
				}
			});

			View goProBtn = headerView.findViewById(R.id.gallery_go_pro_container);
			setGoProButton(goProBtn);

			TextFitTextView shareTextView = (TextFitTextView)headerView.findViewById(R.id.gallery_go_share_text);
			TextFitTextView goProTextView = (TextFitTextView)headerView.findViewById(R.id.gallery_go_pro_text);
			new TabLabelStyler(50f).styleGroup(shareTextView, goProTextView);

			gridView.addHeaderView(headerView, null, false);
		}

		// Passes 3 as the ad position only for non-full versions that have a promo URL; otherwise
		// it passes 0.
		int offset = !UsageManager.isFullVersion(this) && getVideoApp().hasPromoUrl() ? 3 : 0;
		adapter = setupAdapter(items, offset);

		updateGoProButtonVisibility();

		// The saved position is applied only if it is less than the current item count.
		if (scrollPosition < items.size()) {
			gridView.setSelection(scrollPosition);
		}
		return true;
	}

	/**
	 * Returns 0 before the grid exists.
	 */
	protected int getFirstVisiblePosition() {
		return gridView != null ? gridView.getFirstVisiblePosition() : 0;
	}

	/**
	 * Builds the video name by replacing the thumbnail's last four characters with ".mp4" (for
	 * example, "clip.jpg" becomes "clip.mp4"). Names of four characters or fewer are ignored.
	 */
	protected void openItem(final GalleryItem item) {
		if (item != null && item.file != null && item.file.getName().length() > 4) {
			final String fileName = item.file.getName().substring(0, item.file.getName().length() - 4) + ".mp4";
			Uri videoUri = null;
			
			// Try to get video Uri through MediaStore API
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RELATIVE_PATH};
				final String selection = MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?";
				final String[] selectionArg = {fileName};
				
				Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArg, null);
				
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
				int nameColumn =cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
				int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);
				
				// Every row is checked and later matches overwrite earlier ones, so the last row
				// under the default output path or the external storage folder wins.
				while (cursor.moveToNext()) {
					long id = cursor.getLong(idColumn);
					String displayName = cursor.getString(nameColumn);
					String relativePath = cursor.getString(pathColumn);
					
					if(!TextUtils.isEmpty(relativePath)) {
						File file = new File(relativePath, displayName);
						// Joins the external storage root, the relative path and the display name
						// to compare against the app's external folder.
						File fullPathFile = new File(Environment.getExternalStorageDirectory(), file.getAbsolutePath());
						
						if(relativePath.startsWith(getVideoApp().getDefaultOutputPath()) || fullPathFile.getAbsolutePath().startsWith(FilePaths.getExternalStorageFolder(getApplicationContext()).getAbsolutePath())) {
							videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
						}
					}
				}
				
				cursor.close();
			}
			
			// Not found through MediaStore: look for the video file in the known directories
			if(videoUri == null) {
				String videoPath = null;
				File[] thumbDirectories = getThumbDirectories();
				for (File thumbDir : thumbDirectories) {
					File f = new File(thumbDir, fileName);
					if (f.exists()) {
						videoPath = f.getAbsolutePath();
						break;
					}
				}

				// If we still didn't find video either return Uri or show the dialog
				if (videoPath == null) {
					// The dialog gets the thumbnail path so that its positive button can delete
					// it; the scroll position is left untouched.
					Bundle args = new Bundle();
					args.putString(KEY_THUMB, item.file.getAbsolutePath());
					showDialog(DIALOG_MISSING_VIDEO, args);
					return;
				} else {
					videoUri = Uri.fromFile(new File(videoPath));
				}
			}
			
			// Recorded so that the reload after the player returns can scroll back here.
			this.scrollPosition = getFirstVisiblePosition();
			final Uri finalUri = videoUri;
			
			// The player launch and the analytics event run inside this runnable, which
			// requestStoragePermission receives for both of its callbacks.
			Runnable run = new Runnable() {
				@Override
				public void run() {
					Intent videoPlayIntent = ((VideoLibraryApp)getApplication()).getPlayerIntent();
					VideoPlayer.putVideoExtrasWithGallery(videoPlayIntent, finalUri, false, item.file.getAbsolutePath(), true);
					startActivityForResultKeepingMusic(videoPlayIntent, REQUEST_REFRESH, false);
					getVideoApp().logAnalyticsEvent("opened_VideoPlayer_gallery");
				}
			};
			requestStoragePermission(run, run);
		}
	}

	protected void showNoVideosMessage() {
		String start0 = getString(R.string.main_start0);
		String start1 = getString(R.string.main_start1);
		String message = getString(R.string.gallery_no_videos_and_hint, start0, start1);
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void initViews() {
		((VideoLibraryApp)getApplication()).cacheBackgroundView(mainLayout, R.drawable.gallery_background);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reload rebuilds the sorted list and restores the scroll position recorded in
		// openItem.
		if (requestCode == REQUEST_REFRESH) {
			reloadItems();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery_layout);

		mainLayout = (ViewGroup)findViewById(R.id.gallery_mainLayout);

		super.onCreate(savedInstanceState);

		infoExtractor = createInfoExtractor();

		ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
		// One eighth of the memory class in MiB, with a minimum of 9 MiB. For example, a memory
		// class of 256 gives 32 MiB, and 48 gives 9 MiB.
		int cacheSize = Math.max(9, am.getMemoryClass() / 8) * 1024 * 1024;
		// Because the cache is static, only the first activity instance configures it; later
		// instances keep the sampler built with that first thumb width and cache size.
		if (thumbnailCache == null) {
			thumbnailCache = new ThumbnailLoader(this, cacheSize);
			final Point thumbSize = getThumbSize();
			// The cache bytes available per thumbnail; for example, 32 MiB / 15 ≈ 2,236,962 bytes.
			final float thumbByteSize = cacheSize * 1f / (getThumbCount() + 1);
			final int thumbWidth = thumbSize.x;
			thumbnailCache.setSampler(new ThumbnailLoader.SampleSizer() {
				private double log2(double x) {
					return Math.log(x) / Math.log(2d);
				}
				@Override
				public int computeSampleSize(int width, int height) {
					return Math.max(
							Math.max(1, (int)Math.pow(2, Math.ceil(log2(width / thumbWidth)))),
							Math.max(1, (int)Math.pow(2, Math.ceil(log2(Math.sqrt(4 * width * height / thumbByteSize))))));
				}
			});
		}

		if (savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(KEY_SCROLL_POSITION, 0);
		}

		adContainer = (LinearLayout)findViewById(R.id.gallery_ad_container);
		// The ad container starts hidden.
		adContainer.setVisibility(View.GONE);

		// May finish the activity right away when there are no videos.
		reloadItems();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case DIALOG_MISSING_VIDEO:
			return new AlertDialog.Builder(this)
				.setTitle(R.string.gallery_missing_video_title)
				.setMessage(R.string.gallery_missing_video_message)
				.setPositiveButton(android.R.string.yes, null)
				.setNegativeButton(android.R.string.no, null).create();
		default:
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	protected void onDestroy() {
		releaseAds();
		if (adView2 != null) {
			adView2.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView2 != null) {
			adView2.pause();
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_MISSING_VIDEO:
			final String thumb = args.getString(KEY_THUMB);
			AlertDialog ad = (AlertDialog)dialog;
			// Yes deletes the orphaned thumbnail and reloads; if it was the last one, the reload
			// finishes the activity.
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Remove the thumbnail of the missing video
					File f = new File(thumb);
					f.delete();
					reloadItems();
				}
			});
			break;
		default:
			super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView2 != null) {
			adView2.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved before the grid exists, so restoring falls back to position 0.
		if (gridView != null) {
			outState.putInt(KEY_SCROLL_POSITION, getFirstVisiblePosition());
		}
	}

}
