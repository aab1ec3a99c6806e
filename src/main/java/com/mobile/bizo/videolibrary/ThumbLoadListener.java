/*
 * Callback for one asynchronous thumbnail load into a gallery row. It becomes stale once the row's
 * ViewHolder is rebound to another position. A loaded bitmap is posted to the UI thread through
 * ThumbSetter, which checks staleness again before showing it.
 */
package com.mobile.bizo.videolibrary;

import android.graphics.Bitmap;

class ThumbLoadListener implements ThumbnailLoader.LoadCallback {
	final GalleryActivity.GalleryAdapter adapter;
	final GalleryActivity.GalleryAdapter.ViewHolder holder;
	final int position;
	
	ThumbLoadListener(GalleryActivity.GalleryAdapter adapter, GalleryActivity.GalleryAdapter.ViewHolder holder, int position) {
		this.adapter = adapter;
		this.holder = holder;
		this.position = position;
	}
	
	static boolean isCancelled(ThumbLoadListener listener) {
		return listener.isStale();
	}
	
	private boolean isStale() {
		// For example, a load started for position 3 becomes stale after the holder is rebound to
		// position 11.
		return holder.getPosition() != position;
	}

	@Override
	public boolean shouldLoad(Object fileOrUri) {
		return !isStale();
	}
	
	@Override
	public void onLoaded(Object fileOrUri, Bitmap bitmap) {
		adapter.activity.runOnUiThread(new ThumbSetter(this, bitmap));
	}

	@Override
	public void onError(Object fileOrUri, Exception e) { /* Nothing to do */ }
}
