/*
 * A MediaItem whose only state is the display name passed to the superclass. Code that reads audio
 * through openStream must expect an IOException on every call when it is handed this entry.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Placeholder for no music: it plays through NoMusicTrack and has no stream.
 */
public class EmptyMusicEntry extends MediaItem {

    public EmptyMusicEntry(String displayName) {
        super(displayName);
    }

    @Override
    public EpidemicTrack createPlayer(Context context) {
        return new EpidemicTrack.NoMusicTrack(context);
    }

    @Override
    public FileInputStream openStream() throws IOException {
        throw new IOException("Cannot create FileInputStream for empty music entry");
    }

}
