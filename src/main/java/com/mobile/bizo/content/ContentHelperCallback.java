/*
 * Receives a worker run's config-download events with the application context. onEntriesObtained
 * may return a changed entry list, and onEntriesPersisted or onDownloadingFailed reports the
 * outcome. It is Parcelable so it can travel inside the helper's marshalled work data.
 */
package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigManager;

import java.util.List;
import java.util.Map;

public interface ContentHelperCallback extends Parcelable {

    void onEntriesPersisted(Context context, ConfigManager configManager, List<Map<String, String>> entries);

    List<Map<String, String>> onEntriesObtained(Context context, ConfigManager configManager, List<Map<String, String>> entries);

    void onDownloadingFailed(Context context, ConfigManager configManager);
    
}
