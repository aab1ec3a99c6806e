/*
 * Shows the save options in a vertical layout built in the constructor. The HD box changes the
 * shared OptionsState itself, while the filter, music and save controls only call the
 * OptionsListener. Every setter writes the state and then calls refresh(), so the widgets always
 * mirror it. Implementing MusicSelectionListener lets this dialog receive a picked track directly,
 * and release() drops the listener so later clicks reach nobody.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.io.Serializable;

/**
 * FrameChooser's options dialog before saving: HD, filter and music, with a save button. The state
 * object is shared with the activity, which also changes it directly and then calls refresh().
 */
public class OptionsHelper extends AlertDialog implements MusicSelectionListener {

    public static class OptionsState implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Whether the video is saved in HD; only the HD box and setHdEnabled change it here.
         */
        public boolean hdMode;
        /**
         * HD was asked for without being unlocked; refreshProState turns it on after a pro unlock.
         */
        public boolean hdPending;
        /**
         * Defaults to NONE; refresh() still treats a null filter as NONE.
         */
        public VideoUtils.VideoFilter filter = VideoUtils.VideoFilter.NONE;
        /**
         * Null means no music, which refresh() shows with the "no music" label.
         */
        public FileMusicEntry music;

        /**
         * The source's own sound is always kept; music is mixed over it.
         */
        public boolean hasAudio() {
            return true;
        }
    }

    public interface OptionsListener {
        void onFilterRequested();

        void onMusicRequested();

        /**
         * HD was asked for while neither the full version nor an HD ad unlock allows it.
         */
        void onHdRequested();

        boolean canStartSaving();

        void onSaveRequested();
    }

    /**
     * Locked options need the full version; the error offers it the way the watermark button does.
     */
    public class Requirements {
        /**
         * hasFeedbackUrl decides which of the two activity dialogs is offered.
         */
        public void showRequirementError() {
            if (activity.getVideoApp().hasFeedbackUrl()) {
                activity.showProDialog(true);
            } else {
                activity.showUpgradeDialog(false);
            }
        }
    }

    protected final PromoBaseActivity activity;
    protected OptionsListener listener;
    protected final OptionsState state;
    protected final Requirements requirements = new Requirements();
    protected CheckBox hdBox;
    protected Button filterButton;
    protected Button musicButton;

    public OptionsHelper(PromoBaseActivity activity, OptionsListener optionsListener, OptionsState optionsState) {
        super(activity);
        this.activity = activity;
        this.listener = optionsListener;
        this.state = optionsState;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. 32 px at a display density of 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        layout.setPadding(padding, padding, padding, padding);

        hdBox = new CheckBox(activity);
        hdBox.setText("HD");
        hdBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning HD off is always allowed, because the first test fails while hdMode is
                // true. Turning it on with neither unlock sets hdPending, calls onHdRequested and
                // leaves hdMode false.
                if (!state.hdMode && !UsageManager.isFullVersion(getContext()) && !UsageManager.isHdAdUnlocked(getContext())) {
                    state.hdPending = true;
                    if (listener != null) {
                        listener.onHdRequested();
                    }
                } else {
                    state.hdMode = !state.hdMode;
                }
                // The CheckBox has already toggled itself when the click arrives; refresh() puts
                // it back to state.hdMode, so a refused request leaves it unchecked.
                refresh();
            }
        });
        layout.addView(hdBox);

        filterButton = new Button(activity);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFilterRequested();
                }
            }
        });
        layout.addView(filterButton);

        musicButton = new Button(activity);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMusicRequested();
                }
            }
        });
        layout.addView(musicButton);

        setView(layout);
        // AlertDialog closes after a button click, so the dialog is gone even when canStartSaving
        // refuses.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.main_start0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A refused start shows its own message (e.g. the long movie warning).
                if (listener != null && listener.canStartSaving()) {
                    listener.onSaveRequested();
                }
            }
        });
        // With no click listener, the cancel button only dismisses the dialog and leaves the state
        // unchanged.
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        // Runs once before the first show so the widgets match the state passed in.
        refresh();
    }

    public Requirements getRequirements() {
        return requirements;
    }

    /**
     * Shows the current state.
     */
    public void refresh() {
        // setChecked does not fire the OnClickListener, so refresh() cannot loop back into the HD
        // logic.
        hdBox.setChecked(state.hdMode);
        VideoUtils.VideoFilter filter = state.filter != null ? state.filter : VideoUtils.VideoFilter.NONE;
        filterButton.setText(activity.getString(R.string.player_filters) + ": " + filter.getLabel(activity));
        String musicName = state.music != null ? state.music.getName() : activity.getString(R.string.options_music_list_no_music);
        musicButton.setText(activity.getString(R.string.options_select_audio_title) + ": " + musicName);
    }

    /**
     * Used once HD is granted or refused; clearing hdPending keeps a finished request from
     * lingering.
     */
    public void setHdEnabled(boolean enabled) {
        state.hdMode = enabled;
        state.hdPending = false;
        refresh();
    }

    public void setFilter(VideoUtils.VideoFilter filter) {
        state.filter = filter;
        refresh();
    }

    public void setMusic(FileMusicEntry music) {
        state.music = music;
        refresh();
    }

    @Override
    public void onMusicSelected(FileMusicEntry entry) {
        // The pick is applied at once, before the list closes.
        setMusic(entry);
    }

    @Override
    public void onMusicListClosed(boolean confirmed) {
    }

    public void release() {
        // Cleared before dismissing, so any click handled afterwards finds a null listener and
        // does nothing.
        listener = null;
        if (isShowing()) {
            dismiss();
        }
    }
}
