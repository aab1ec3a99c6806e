/*
 * Presents a grid of short "moment" clips on the main editor screen. The clips come from a base
 * list and from dynamic feature modules installed through Play split install. On creation, missing
 * modules are requested, and a listener rebuilds the grid once they install.
 * installationInProgress survives activity recreation so that a second install is not started. A
 * first tap on a moment previews it, and a tap on the already selected moment opens the video
 * source dialog. The adapter's playback follows onStart, onStop and onDestroy.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoEditorMoments extends VideoEditor {
    public static class MomentItem {
        private String videoFileName;
        private String thumbFileName;

        public final String videoUri;
        public final String thumbUri;

        public MomentItem(Context context, String videoName) {
            this.videoFileName = videoName + ".mp4";
            this.thumbFileName = videoName + ".jpg";

            String baseUri = "content://" + context.getApplicationInfo().packageName + ".MomentMedia/";

            this.videoUri = baseUri + videoFileName;
            this.thumbUri = baseUri + thumbFileName;
        }
    }

    /**
     * Recorded in crash reporting, never thrown, when a module install needs user confirmation.
     */
    public static class MomentsInstallConfirmationRequiredException extends RuntimeException {
    }

    protected static final String INSTALLATION_IN_PROGRESS_KEY = "momentsInstallationInProgress";

    protected SplitInstallManager splitInstallManager;

    protected RecyclerView momentsRecyclerView;
    protected MomentsAdapter momentsAdapter;

    /**
     * Saved in the instance state and restored before requestMissingModules reads it, so a
     * recreated activity does not start a second install.
     */
    protected boolean installationInProgress;

    private SplitInstallStateUpdatedListener momentsInstallListener;

    @Override
    protected void bindExampleImage(ImageView exampleImage) {
        Glide.with(this).load(R.raw.main2_examples).into(exampleImage);
    }

    @Override
    protected void setupExampleVideo(VideoView exampleVideo) {
        exampleVideo.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main2;
    }

    /**
     * Scales the display by resource fractions: with 0.5 and a 1080-pixel-wide display, the width
     * is 540.
     */
    @Override
    protected Point getScreenSize() {
        float widthFraction = ResourcesCompat.getFloat(getResources(), R.dimen.main2_main_width);
        float heightFraction = ResourcesCompat.getFloat(getResources(), R.dimen.main2_main_height);
        int screenWidth = (int) (widthFraction * getResources().getDisplayMetrics().widthPixels);
        int screenHeight = (int) (heightFraction * getResources().getDisplayMetrics().heightPixels);

        return new Point(screenWidth, screenHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView startText = (TextView) findViewById(R.id.main2_startText);
        startText.setText(getString(R.string.main_start0) + " " + getString(R.string.main_start1));

        if (savedInstanceState != null) {
            installationInProgress = savedInstanceState.getBoolean(INSTALLATION_IN_PROGRESS_KEY, false);
        }

        // Must exist before requestMissingModules and setupMomentsGrid, since both query the
        // installed modules.
        splitInstallManager = SplitInstallManagerFactory.create(this);
        requestMissingModules();

        setupMomentsGrid();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the install listener, detaches the adapter and stops playback, so no
        // callback touches a destroyed activity.
        if (splitInstallManager != null && momentsInstallListener != null) {
            splitInstallManager.unregisterListener(momentsInstallListener);
            momentsInstallListener = null;
        }
        if (momentsRecyclerView != null) {
            momentsRecyclerView.setAdapter(null);
        }
        if (momentsAdapter != null) {
            momentsAdapter.stopVideo();
            momentsAdapter = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(INSTALLATION_IN_PROGRESS_KEY, installationInProgress);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check covers the adapter being cleared in onDestroy.
        if (momentsAdapter != null) {
            momentsAdapter.resumeVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (momentsAdapter != null) {
            momentsAdapter.pauseVideo();
        }
    }

    /**
     * Base moments come first, then module moments in the map's iteration order; a module's
     * moments are included only if it is installed.
     */
    protected List<MomentItem> buildMomentItems() {
        List<MomentItem> items = new ArrayList<>();

        for (String momentName : getBaseMomentModuleNames()) {
            items.add(new MomentItem(this, momentName));
        }

        // Moments from dynamic feature modules are shown only once installed
        for (Map.Entry<String, List<String>> entry : getMomentModules().entrySet()) {
            if (splitInstallManager.getInstalledModules().contains(entry.getKey())) {
                for (String momentName : entry.getValue()) {
                    items.add(new MomentItem(this, momentName));
                }
            }
        }

        return items;
    }

    /**
     * Empty here, so only a class that overrides it gets base moments.
     */
    protected List<String> getBaseMomentModuleNames() {
        return new ArrayList<>();
    }

    @Override
    protected void setupInviteButton() {
    }

    @Override
    protected void setupInviteAndShare() {
    }

    @Override
    protected void showContentPromo() {
    }

    /**
     * Maps each module name to the moment names it provides; an empty map means no module is
     * requested and no module moments are shown.
     */
    protected Map<String, List<String>> getMomentModules() {
        return new LinkedHashMap<>();
    }

    protected void setupMomentsGrid() {
        momentsRecyclerView = (RecyclerView) findViewById(R.id.main2_momentsGrid);

        float widthFraction = ResourcesCompat.getFloat(getResources(), R.dimen.main2_moments_width);
        // Width is the resource fraction times 0.99 times the display width, and height is 0.5625
        // (16:9) of that width. For example, 0.45 × 0.99 × 1080 gives 481, and 481 × 0.5625 gives
        // 270.
        int itemWidth = (int) (widthFraction * 0.99f * getResources().getDisplayMetrics().widthPixels);
        Context context = getApplicationContext();
        List<MomentItem> items = buildMomentItems();
        Point itemSize = new Point(itemWidth, (int) (itemWidth * 0.5625f));

        momentsAdapter = new MomentsAdapter(context, items, itemSize);
        momentsAdapter.setOnMomentClickListener(new MomentsAdapter.OnMomentClickListener() {
            @Override
            public void onMomentClick(MomentItem item) {
                // A tap on a different moment selects it and plays it; a tap on the selected one
                // opens the source dialog.
                if (item == momentsAdapter.getSelectedMoment()) {
                    showVideoSourceDialog();
                } else {
                    momentsAdapter.notifyMomentChanged(item);
                    momentsAdapter.playMoment(item);
                }
            }
        });

        momentsRecyclerView.setAdapter(momentsAdapter);
        GridLayoutManager layoutManager = momentsAdapter.createLayoutManager(VideoEditorMoments.this);
        momentsRecyclerView.setLayoutManager(layoutManager);

        momentsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (momentsAdapter != null) {
                    momentsAdapter.onScrollChanged(dx, dy);
                }
            }
        });
    }

    /**
     * Puts every configured module that is not installed into a single request. Nothing is
     * registered or started when all modules are present.
     */
    protected void requestMissingModules() {
        SplitInstallRequest.Builder builder = SplitInstallRequest.newBuilder();

        int requestCount = 0;
        for (String moduleName : getMomentModules().keySet()) {
            if (!splitInstallManager.getInstalledModules().contains(moduleName)) {
                requestCount++;
                builder.addModule(moduleName);
            }
        }

        if (requestCount > 0) {
            // The listener is registered even while an install is in progress, so that a recreated
            // activity still gets the running session's updates.
            splitInstallManager.registerListener(momentsInstallListener = new SplitInstallStateUpdatedListener() {
                @Override
                public void onStateUpdate(SplitInstallSessionState state) {
                    // Ignores updates once the activity is finishing and sessions that contain
                    // none of the configured modules.
                    if (!isFinishing() && isMomentModule(state)) {
                        if (state.status() == SplitInstallSessionStatus.INSTALLED) {
                            if (momentsAdapter != null) {
                                momentsAdapter.setMoments(buildMomentItems());
                            }

                            installationInProgress = false;

                            splitInstallManager.unregisterListener(this);
                        } else if (state.status() == SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION) {
                            if (getVideoApp().isCrashReportingEnabled()) {
                                FirebaseCrashlytics.getInstance().recordException(new MomentsInstallConfirmationRequiredException());
                            }

                            installationInProgress = false;

                            splitInstallManager.unregisterListener(this);
                        } else if (state.status() == SplitInstallSessionStatus.FAILED ||
                            state.status() == SplitInstallSessionStatus.CANCELED) {
                            installationInProgress = false;

                            splitInstallManager.unregisterListener(this);
                        }
                    }
                }

                // True if any module in the session is a configured moment module; a null or empty
                // list gives false.
                protected boolean isMomentModule(SplitInstallSessionState state) {
                    List<String> moduleNames = state.moduleNames();

                    if (moduleNames == null || moduleNames.isEmpty()) {
                        return false;
                    }

                    for (String moduleName : getMomentModules().keySet()) {
                        if (moduleNames.contains(moduleName)) {
                            return true;
                        }
                    }

                    return false;
                }
            });

            // Starts an install only when none is marked in progress, so rotation does not send a
            // duplicate request.
            if (!installationInProgress) {
                splitInstallManager.startInstall(builder.build());
                installationInProgress = true;
            }
        }
    }
}
