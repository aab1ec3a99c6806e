/*
 * Supplies the ad button ConfigManager by casting the Application to AppLibraryApp and returning
 * its ad button resources; any other Application type throws ClassCastException.
 */
package com.mobile.bizo.adbutton;

import android.app.Application;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.content.ContentLoader;

import java.io.Serializable;

public class AppAdButtonProvider implements ContentLoader, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigManager getConfigManager(Application application) {
        return ((AppLibraryApp) application).getAdButtonResources();
    }
}
