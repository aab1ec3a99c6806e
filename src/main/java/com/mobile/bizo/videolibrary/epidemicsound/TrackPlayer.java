/*
 * Drives one ExoPlayer that plays at most one EpidemicTrack at a time and reports to a
 * PlayerListener. setTrack stops playback, reports the change, then asks the track for a source
 * and prepares it with play-when-ready set. The player's error and end events clear the track
 * through setTrack(null). stop and detach release the player and reinit builds a new one. detach
 * also drops the listener and context, so later setTrack calls load nothing.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

public class TrackPlayer {
    protected Context context;
    protected com.google.android.exoplayer2.ExoPlayer player;
    /**
     * This is the current track, or null when idle. Source callbacks compare against it by
     * identity to drop results for a track that is no longer current.
     */
    protected EpidemicTrack track;
    /**
     * Reset to null on every setTrack, and set again only once the current track's source arrives.
     */
    protected com.google.android.exoplayer2.source.MediaSource mediaSource;
    protected PlayerListener listener;

    public TrackPlayer(Context context) {
        this.context = context;

        createPlayer();
    }

    /**
     * Builds a player only when none exists, so reinit after a release makes a new one but never
     * replaces a live player. The renderers factory must be configured before the builder
     * receives it.
     */
    protected void createPlayer() {
        if(player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                    .setEnableDecoderFallback(true);
            SimpleExoPlayer newPlayer = new SimpleExoPlayer.Builder(context,
                    renderersFactory
            ).build();

            // Only the two callbacks below do anything; every other player event is ignored and
            // never reaches the PlayerListener.
            newPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException error) {
                    if(listener != null && track != null) {
                        listener.onPlaybackStateChanged(track, false, error);
                    }

                    // Clearing the track stops the player and fires onTrackChanged(failedTrack,
                    // null) after the error report.
                    setTrack(null);
                }

                @Override
                @Deprecated
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if(listener != null && track != null) {
                        // Reports playing only when playbackState is STATE_READY and playWhenReady
                        // is true. Any other combination reports not playing with no error.
                        listener.onPlaybackStateChanged(track, playbackState == Player.STATE_READY && playWhenReady, null);
                    }

                    if(playbackState == Player.STATE_ENDED) {
                        if(track != null) {
                            // setTrack(null) nulls track before calling player.stop(). Any state
                            // callback that stop triggers therefore finds track null, and the
                            // guard above suppresses a second report.
                            setTrack(null);
                        }
                    }
                }
            });
            player = newPlayer;
        }
    }

    public EpidemicTrack getTrack() {
        return track;
    }

    public long getPosition() {
        // Never below -1. Without a player or track the result is -1, and Math.max clamps any
        // lower value from getCurrentPosition() to -1.
        return Math.max(player != null && track != null ? player.getCurrentPosition() : -1, -1);
    }

    public long getDuration() {
        // Like getPosition, never below -1, so an unknown duration also reads as -1.
        return Math.max(player != null && track != null ? player.getDuration() : -1, -1);
    }

    public PlayerListener getListener() {
        return listener;
    }

    protected EpidemicMusicManager getServerManager() {
        return ((VideoLibraryApp) context).getEpidemicSoundHelper();
    }

    /**
     * The player is released first so the listener still receives onTrackChanged(old, null) before
     * it is cleared.
     */
    public void detach() {
        releasePlayer();

        listener = null;
        context = null;
    }

    /**
     * Does nothing if a player already exists. After stop or detach it builds a new player, but a
     * detached instance has a null context.
     */
    public void reinit() {
        createPlayer();
    }

    public void stop() {
        releasePlayer();
    }

    /**
     * Works even with no player. The track and listener still update, and the source still loads,
     * but onSourceLoaded then discards it.
     */
    public void setTrack(EpidemicTrack track) {
        EpidemicTrack oldTrack = this.track;
        this.track = track;
        mediaSource = null;

        if(player != null) {
            player.stop();
        }

        if(listener != null) {
            listener.onTrackChanged(oldTrack, track);
        }

        // With a null context (after detach) or a NoMusicTrack, the new track becomes current
        // without any source load, so mediaSource stays null.
        if(context != null && track != null && !(track instanceof EpidemicTrack.NoMusicTrack)) {
            track.loadSource(context, new EpidemicTrack.SourceCallback() {
                @Override
                public void onSourceLoaded(EpidemicTrack loadedTrack, com.google.android.exoplayer2.source.MediaSource mediaSource) {
                    // Drops the source if the player was released, or if another track was set
                    // while loading. Identity is checked, so an equal but distinct instance is
                    // also dropped.
                    if(player != null && loadedTrack == TrackPlayer.this.track) {
                        TrackPlayer.this.mediaSource = mediaSource;

                        if(listener != null) {
                            listener.onSourceReady(loadedTrack, mediaSource, null);
                        }

                        // Play-when-ready is set before prepare so playback starts as soon as the
                        // source is ready.
                        player.setPlayWhenReady(true);
                        player.prepare(mediaSource);
                    }
                }

                @Override
                public void onSourceFailed(EpidemicTrack failedTrack, Exception e) {
                    // A failure is reported even when failedTrack is no longer current, and
                    // mediaSource stays null.
                    if(listener != null) {
                        listener.onSourceReady(failedTrack, null, e);
                    }
                }
            });
        }
    }

    /**
     * setTrack(null) runs while the player still exists, so playback stops and the listener is
     * told. Nulling player afterwards lets createPlayer build a fresh one.
     */
    protected void releasePlayer() {
        setTrack(null);

        if(player != null) {
            player.release();
            player = null;
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Receives every notification from TrackPlayer. The two playback callbacks come only while
     * track is non-null, while onSourceReady failures come regardless.
     */
    public static interface PlayerListener {

        public void onTrackChanged(EpidemicTrack oldTrack, EpidemicTrack newTrack);

        public void onSourceReady(EpidemicTrack track, com.google.android.exoplayer2.source.MediaSource mediaSource, Exception error);

        public void onPlaybackStateChanged(EpidemicTrack track, boolean playing, Exception error);
    }
}
