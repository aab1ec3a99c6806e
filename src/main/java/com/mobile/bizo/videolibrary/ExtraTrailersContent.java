/*
 * Turns the entries of the content config into trailer records and picks a random trailer for the
 * device language whose video file is already on disk. findExistingTrailer calls
 * getTrailersForLanguage, which filters the full list built by loadTrailers, so each call re-reads
 * the config through the ContentHelper base. The base class is given VideoLibraryServiceProvider,
 * plus the worker class and work name it uses for background downloading. The class can be passed
 * in a Parcel through CREATOR and the Parcel constructor.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.LocaleUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.content.ContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExtraTrailersContent extends ContentHelper implements Parcelable {
    public static final String KEY_NAME = "name";
    public static final String KEY_LANG = "lang";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_VIDEO_FILEPATH = "video_filepath";

    public ExtraTrailersContent(int helperId) {
        super(helperId, new VideoLibraryServiceProvider());
    }

    public ExtraTrailersContent(Parcel in) {
        super(in);
    }

    public TrailerInfo findExistingTrailer(Application application) {
        List<TrailerInfo> trailers = getTrailersForLanguage(application);

        // Shuffling the freshly built list gives a random choice among the usable trailers on each
        // call, without touching any shared state.
        Collections.shuffle(trailers);

        for (TrailerInfo trailer : trailers) {
            // Entries whose video was not downloaded have no path.
            if (trailer.getVideoFilepath() != null && new File(trailer.getVideoFilepath()).exists()) {
                return trailer;
            }
        }

        // Null when no trailer matches the language or none of their files exist yet.
        return null;
    }

    public List<TrailerInfo> getTrailersForLanguage(Application application) {
        List<TrailerInfo> allTrailers = loadTrailers(application);
        String lang = LocaleUtils.getLanguage();
        List<TrailerInfo> trailersForLang = new ArrayList<TrailerInfo>();
        for (TrailerInfo trailerInfo : allTrailers) {
            // Case-insensitive, so "EN" matches "en"; an entry with no lang value is never
            // matched, because equalsIgnoreCase(null) is false.
            if (lang.equalsIgnoreCase(trailerInfo.getLang())) {
                trailersForLang.add(trailerInfo);
            }
        }
        return trailersForLang;
    }

    public List<TrailerInfo> loadTrailers(Application application) {
        ConfigManager config = getConfigManager(application);
        List<TrailerInfo> trailers = new ArrayList<TrailerInfo>();

        for (Map<String, String> map : config.getEntries()) {
            try {
                String name = map.get(KEY_NAME);
                String lang = map.get(KEY_LANG);
                String videoUrl = map.get(KEY_VIDEO);
                String videoFilepath = map.get(KEY_VIDEO_FILEPATH);

                trailers.add(new TrailerInfo(name, lang, videoUrl, videoFilepath));
            } catch (Throwable t) {
                Logger.debug("ExtraTrailersContentHelper", "Failed to create downloaded extra trailers data", t);
            }
        }

        return trailers;
    }

    @Override
    protected Class<? extends ListenableWorker> getServiceClass() {
        return ExtraTrailersDownloadingService.class;
    }

    @Override
    protected String getWorkName() {
        return "ExtraTrailersContentHelper";
    }

    /**
     * Rebuilds an instance through the Parcel constructor, which hands the parcel to
     * ContentHelper.
     */
    public static final Parcelable.Creator<ExtraTrailersContent> CREATOR = new Parcelable.Creator<ExtraTrailersContent>() {
        @Override
        public ExtraTrailersContent createFromParcel(Parcel source) {
            return new ExtraTrailersContent(source);
        }

        @Override
        public ExtraTrailersContent[] newArray(int size) {
            return new ExtraTrailersContent[size];
        }
    };
}
