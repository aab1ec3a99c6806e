/*
 * Supplies a ContentHelper's ConfigManager; it is Serializable because the helper writes it into
 * its parcel.
 */
package com.mobile.bizo.content;

import android.app.Application;

import com.mobile.bizo.common.ConfigManager;

import java.io.Serializable;

public interface ContentLoader extends Serializable {
    ConfigManager getConfigManager(Application application);
}
