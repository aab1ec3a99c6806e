package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

/**
 * Plays the YouTube video whose id is passed in the videoId extra, restarting it each time it
 * ends.
 */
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
        // The layout is in place before the base onCreate runs.
        setContentView(R.layout.youtube_player);

        super.onCreate(savedInstanceState);

        playerView = findViewById(R.id.youtube_player_view);
        getLifecycle().a(playerView);

        m9.a_2 listener = new m9.a_2() {

            @Override
            public void a(l9.f_2 youTubePlayer, l9.d_2 state) {
                // Restart playback when the video ends
                if(state == l9.d_2.ENDED) {
                    youTubePlayer.g(0);
                    youTubePlayer.d();
                }
            }

            @Override
            public void h(l9.f_2 youTubePlayer) {
                youTubePlayer.e(getIntent().getStringExtra(VIDEO_ID_EXTRA), 0);
            }
        };
        n9.a_2 options = new n9.a_2.a_3().e(0).d(1).c();

        playerView.h(listener, options);
    }

}
