/*
 * Reacts to the state changes and errors of one row's ExoPlayer. When the player is ready, it
 * hides the cover, shows the duration and clears the buffering clock. When it buffers, it starts
 * that clock and schedules a delayed control refresh. On the first error at the active row, it
 * re-prepares the player once from the stream URL through the cache source factory.
 */
package com.mobile.bizo.videolibrary;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;

class PlayerListener implements Player.Listener {
	final VideoEditorExamples.VideoRowAdapter rowAdapter;
	final VideoEditorExamples.VideoRowAdapter.VideoViewHolder holder;
	final VideoEditorExamples.VideoItem video;
	/**
	 * True if the fallback source was already tried, so an error is not retried endlessly
	 */
	boolean fallbackUsed;
	final SimpleExoPlayer exoPlayer;

	PlayerListener(VideoEditorExamples.VideoRowAdapter rowAdapter, VideoEditorExamples.VideoRowAdapter.VideoViewHolder holder, VideoEditorExamples.VideoItem video, SimpleExoPlayer exoPlayer) {
		this.rowAdapter = rowAdapter;
		this.holder = holder;
		this.video = video;
		this.exoPlayer = exoPlayer;
	}

	@Override
	public void onPlaybackStateChanged(int playbackState) {
		if (playbackState == Player.STATE_READY) {
			holder.cover.setVisibility(View.INVISIBLE);
			rowAdapter.bindDuration(holder);
			holder.playStartTime = -1;
			holder.cancelAuxCallbacks(false);
		}
		if (playbackState == Player.STATE_BUFFERING) {
			// Keeps the earliest start across repeated buffering states, so the loading delay
			// counts from the first one.
			if (holder.playStartTime <= 0) {
				holder.playStartTime = System.currentTimeMillis();
			}
			// The immediate refresh below sees under 750 ms of buffering; this later refresh lets
			// the loading icon appear.
			holder.getAuxHandler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						rowAdapter.updateControls(holder);
					}
				}, VideoEditorExamples.VideoRowAdapter.THUMBNAIL_DELAY_MS);
		}
		rowAdapter.updateControls(holder);
	}

	@Override
	public void onPlayerError(PlaybackException error) {
		// Errors from rows other than the adapter's active one are ignored.
		if (rowAdapter.activePosition == holder.getLayoutPosition()) {
			if (!fallbackUsed && rowAdapter.playbackManager != null) {
				// Set before re-preparing, so a second error ends in the else branch.
				fallbackUsed = true;
				Uri uri = Uri.parse(video.streamUrl);
				VideoCacheManager playbackManager = rowAdapter.playbackManager;
				MediaSource source = playbackManager.getCachedSourceFactory(playbackManager.context, new CacheDataSource.EventListener() {
							@Override
							public void onCacheIgnored(int reason) { }

							@Override
							public void onCachedBytesRead(long cacheSizeBytes, long cachedBytesRead) { }
						})
					.createMediaSource(MediaItem.fromUri(uri));

				exoPlayer.prepare(source);
			} else {
				// With the error still on the player, updateControls shows the reset icon and
				// text.
				rowAdapter.updateControls(holder);
			}
		}
	}
}
