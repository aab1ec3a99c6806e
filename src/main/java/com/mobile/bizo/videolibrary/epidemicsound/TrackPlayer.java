package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.b2_2;
import com.google.android.exoplayer2.g2_2;
import com.google.android.exoplayer2.h2_2;
import com.google.android.exoplayer2.v1_2;
import com.google.android.exoplayer2.w1_2;
import com.google.android.exoplayer2.x0_2;
import com.google.android.exoplayer2.y0_2;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.util.List;

import r5.g0_2;

import u3.e0_2;

import v5.d0_2;

/**
 * Holds one player and the track assigned to it. Reports track changes, source loading results and
 * playback state to at most one listener.
 */
public class TrackPlayer {
    protected Context context;
    protected com.google.android.exoplayer2.k_2 player;
    protected EpidemicTrack track;
    protected com.google.android.exoplayer2.source.o_2 mediaSource;
    protected PlayerListener listener;

    public TrackPlayer(Context context) {
        this.context = context;

        createPlayer();
    }

    /**
     * Builds a player only when none exists, so reinit after a release makes a new one but never
     * replaces a live player. The track selector must be configured before the builder receives
     * it.
     */
    protected void createPlayer() {
        if(player == null) {
            u3.d_2 trackSelector = new u3.d_2(context)
                    .j(true);
            b2_2 newPlayer = new b2_2.a_2(context,
                    trackSelector
            ).a();

            // Only Z and f0 below do anything; every other player event is ignored and never
            // reaches the PlayerListener.
            newPlayer.M(new w1_2.d_2() {
                @Override
                @Deprecated
                public void A(boolean isLoading) {

                }

                @Override
                public void a(boolean isLoading) {

                }

                public void B(com.google.android.exoplayer2.audio.a_2 audioAttributes) {

                }

                @Override
                public void C(w1_2.b_2 events) {

                }

                @Override
                public void D(g2_2 timeline, int reason) {

                }

                @Override
                public void E(int playbackState) {

                }

                public void F(int repeatMode) {

                }

                @Override
                public void G(com.google.android.exoplayer2.j_2 info) {

                }

                @Override
                public void I(y0_2 mediaMetadata) {

                }

                @Override
                public void J(boolean shuffleModeEnabled) {

                }

                @Override
                public void L(int reason, boolean playWhenReady) {

                }

                public void M(long seekBackIncrementMs) {

                }

                public void N(y0_2 mediaMetadata) {

                }

                public void O(long seekForwardIncrementMs) {

                }

                @Override
                public void P() {

                }

                public void Q(long maxSeekToPreviousPositionMs) {

                }

                public void R(g0_2 trackGroups) {

                }

                @Override
                public void S(int width, int height) {

                }

                @Override
                public void T(PlaybackException error) {

                }

                @Override
                @Deprecated
                public void V(int reason) {

                }

                @Override
                public void W(h2_2 timeline) {

                }

                @Override
                public void X(boolean isLoading) {

                }

                @Override
                @Deprecated
                public void Y() {

                }

                // The error is reported before the track is cleared. setTrack(null) nulls the
                // track, so reversing the order would skip the report. Clearing also stops the
                // player and fires onTrackChanged(old, null).
                @Override
                public void Z(PlaybackException error) {
                    if(listener != null && track != null) {
                        listener.onPlaybackStateChanged(track, false, error);
                    }

                    setTrack(null);
                }

                @Override
                public void b0(float volume) {

                }

                @Override
                public void d0(w1_2 player, w1_2.c_2 events) {

                }

                @Override
                public void f0(boolean playWhenReady, int reason) {
                    // 3 = ready, 4 = ended
                    if(listener != null && track != null) {
                        // Reports playing only when reason is 3 and playWhenReady is true. Any
                        // other combination reports not playing with no error.
                        listener.onPlaybackStateChanged(track, reason == 3 && playWhenReady, null);
                    }

                    if(reason == 4) {
                        // The null check avoids a second, empty onTrackChanged(null, null) when
                        // the track was already cleared.
                        if(track != null) {
                            setTrack(null);
                        }
                    }
                }

                @Override
                public void g0(int mediaItemTransitionReason) {

                }

                @Override
                public void h0(x0_2 mediaItem, int reason) {

                }

                @Override
                @Deprecated
                public void i(List cues) {

                }

                @Override
                public void j0(boolean playWhenReady, int playWhenReadyChangeReason) {

                }

                @Override
                public void l(v1_2 playbackParameters) {

                }

                @Override
                public void o(h5.f_2 cueGroup) {

                }

                @Override
                public void o0(boolean isPlaying) {

                }

                @Override
                public void q(d0_2 videoSize) {

                }

                @Override
                public void t(n4.a_2 metadata) {

                }

                @Override
                public void y(w1_2.e_2 oldPosition, w1_2.e_2 newPosition, int reason) {

                }

                @Override
                public void z(int cueGroupRenderer) {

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
        // lower value from E() to -1.
        return Math.max(player != null && track != null ? player.E() : -1, -1);
    }

    public PlayerListener getListener() {
        return listener;
    }

    protected EpidemicMusicManager getServerManager() {
        // Assumes the context is the VideoLibraryApp instance, otherwise the cast throws. After
        // detach the context is null.
        return ((VideoLibraryApp) context).getEpidemicMusicManager();
    }

    /**
     * Releases first so that setTrack(null) inside still notifies the current listener. Then drops
     * the listener and context, after which setTrack no longer loads sources.
     */
    public void detach() {
        releasePlayer();

        listener = null;
        context = null;
    }

    public void reinit() {
        createPlayer();
    }

    /**
     * Releases the player rather than pausing it. Sources loaded afterwards are ignored until
     * reinit builds a new player.
     */
    public void stop() {
        releasePlayer();
    }

    /**
     * Always stops the player and drops the previous source, even when the same track is set
     * again. The listener hears the change before loading starts. A null track or a NoMusicTrack
     * only clears the current one.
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

        if(context != null && track != null && !(track instanceof EpidemicTrack.NoMusicTrack)) {
            track.loadSource(context, new EpidemicTrack.SourceCallback() {
                @Override
                public void onSourceLoaded(EpidemicTrack loadedTrack, com.google.android.exoplayer2.source.o_2 mediaSource) {
                    // Drops a source that arrives after the track changed or the player was
                    // released. This is a reference check, so another instance with the same id is
                    // dropped too.
                    if(player != null && loadedTrack == TrackPlayer.this.track) {
                        TrackPlayer.this.mediaSource = mediaSource;

                        if(listener != null) {
                            // The listener gets the source before playback is started on it.
                            listener.onSourceReady(loadedTrack, mediaSource, null);
                        }

                        player.m(true);
                        player.a(mediaSource);
                    }
                }

                @Override
                public void onSourceFailed(EpidemicTrack failedTrack, Exception e) {
                    if(listener != null) {
                        listener.onSourceReady(failedTrack, null, e);
                    }
                }
            });
        }
    }

    protected void releasePlayer() {
        // The track is cleared while the player is still alive, so stop() runs on it and the
        // listener sees the change. Nulling the field lets createPlayer build again.
        setTrack(null);

        if(player != null) {
            player.release();
            player = null;
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public static interface PlayerListener {

        public void onTrackChanged(EpidemicTrack oldTrack, EpidemicTrack newTrack);

        /**
         * On failure mediaSource is null and error is set.
         */
        public void onSourceReady(EpidemicTrack track, com.google.android.exoplayer2.source.o_2 mediaSource, Exception error);

        public void onPlaybackStateChanged(EpidemicTrack track, boolean playing, Exception error);
    }
}
