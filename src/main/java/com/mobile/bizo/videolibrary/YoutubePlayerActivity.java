/*
 * Plays one YouTube video, whose id comes from the intent that createIntent builds, in an embedded
 * iframe player. The player view is tied to the activity's lifecycle. The video loads once the
 * player reports ready and restarts from the beginning each time it ends.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class YoutubePlayerActivity extends PromoBaseActivity {
    protected static final String VIDEO_ID_EXTRA = "videoId";

    protected YouTubePlayerView playerView;

    public static Intent createIntent(Context context, String videoId) {
        Intent intent = new Intent(context, YoutubePlayerActivity.class);
        intent.putExtra(VIDEO_ID_EXTRA, videoId);
        return intent;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.youtube_player);

        super.onCreate(savedInstanceState);

        playerView = findViewById(R.id.youtube_player_view);
        // Registering the view as a lifecycle observer lets the player react to the activity's
        // lifecycle events.
        getLifecycle().addObserver(playerView);

        AbstractYouTubePlayerListener listener = new AbstractYouTubePlayerListener() {

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // Restart playback when the video ends
                if(state == PlayerConstants.PlayerState.ENDED) {
                    youTubePlayer.seekTo(0);
                    youTubePlayer.play();
                }
            }

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Loads the id from the intent, starting at second 0, once the iframe player is
                // ready; loadVideo starts playback without a tap.
                youTubePlayer.loadVideo(getIntent().getStringExtra(VIDEO_ID_EXTRA), 0);
            }
        };
        // Player parameters rel=0 and controls=1 (the player's controls are shown).
        IFramePlayerOptions options = new IFramePlayerOptions.Builder().rel(0).controls(1).build();

        playerView.initialize(listener, options);
    }

}
