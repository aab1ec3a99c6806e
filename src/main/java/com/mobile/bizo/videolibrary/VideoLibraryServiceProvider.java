/*
 * Supplies the content loader with the trailers configuration from the application, which must be
 * a VideoLibraryApp or the cast fails.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.content.ContentLoader;

import java.io.Serializable;

public class VideoLibraryServiceProvider implements ContentLoader, Serializable
{
    private static final long serialVersionUID = 1L;
    
    @Override
    public ConfigManager getConfigManager(Application application)
    {
        return ((VideoLibraryApp)application).getTrailersPrefs();
    }
}
