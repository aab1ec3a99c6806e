package com.mobile.bizo.videolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.content.ContentLoader;

import java.io.Serializable;

/**
 * Loads the example videos config. The Application must be a VideoLibraryApp.
 */
public class ExampleVideosContentSource implements ContentLoader, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigManager getConfigManager(Application application) {
        return ((VideoLibraryApp)application).getExamplesPrefs();
    }
}
