/*
 * Represents a music entry and turns it into an ExoPlayer media source. Remote tracks are built
 * from JSON by PARSER. Their loadSource asks the app's helper for a TrackPreview and wraps its URL
 * as an HLS source. AssetTrack and FileTrack wrap local entries as progressive sources and call
 * back before loadSource returns, while NoMusicTrack is a placeholder that TrackPlayer never
 * loads. Results come back through SourceCallback, which may be null. Equality and hashing use
 * only id, so two instances with the same id count as the same track.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.mobile.bizo.videolibrary.AssetMusicEntry;
import com.mobile.bizo.videolibrary.FileMusicEntry;
import com.mobile.bizo.videolibrary.MediaItem;
import com.mobile.bizo.videolibrary.R;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicTrack {
    private static final String ID_KEY = "id";
    private static final String TITLE_KEY = "title";
    private static final String MAIN_ARTISTS_KEY = "mainArtists";
    private static final String LENGTH_KEY = "length";
    private static final String TIER_OPTION_KEY = "tierOption";
    private static final String IS_PREVIEW_ONLY_KEY = "isPreviewOnly";
    private static final String IMAGES_KEY = "images";

    /**
     * Every key read here is required. A missing key, or a value the JSON getter cannot convert,
     * throws JSONException, so one bad field rejects the whole track.
     */
    public static final JsonParsers.JsonParser<EpidemicTrack> PARSER = new JsonParsers.JsonParser<EpidemicTrack>() {
        @Override
        protected String getLogTag() {
            return "EpidemicTrack";
        }

        @Override
        protected EpidemicTrack fromJson(JSONObject item) throws JSONException {
            String id = item.getString(ID_KEY);
            String title = item.getString(TITLE_KEY);
            // Artists keep their JSON order, and the list is pre-sized to the array length.
            JSONArray artistsArray = item.getJSONArray(MAIN_ARTISTS_KEY);
            List<String> artists = new ArrayList<>(artistsArray.length());
            for(int i = 0; i < artistsArray.length(); i++) {
                artists.add(artistsArray.getString(i));
            }
            int length = item.getInt(LENGTH_KEY);
            String tierOption = item.getString(TIER_OPTION_KEY);
            boolean isPreviewOnly = item.getBoolean(IS_PREVIEW_ONLY_KEY);
            JSONObject images = item.getJSONObject(IMAGES_KEY);
            // The nested images object goes straight to fromJson, so any JSONException it throws
            // fails this track as well.
            EpidemicImages imageObj = EpidemicImages.PARSER.fromJson(images);
            return new EpidemicTrack(id, title, artists, length, tierOption, isPreviewOnly, imageObj);
        }
    };

    @NonNull
    public final String id;
    @NonNull
    public final String title;
    @NonNull
    public final List<String> mainArtists;

    /**
     * toString labels this as seconds. For the local subclasses the constructor receives the
     * entry's position, and getLength is overridden to read it live instead of using this field.
     */
    public final int length;
    @NonNull
    public final String tierOption;
    public final boolean isPreviewOnly;
    @NonNull
    public final String coverUrl;

    public EpidemicTrack(@NonNull String id, @NonNull String title, @NonNull List<String> mainArtists, int length, @NonNull String tierOption, boolean isPreviewOnly, @NonNull EpidemicImages images) {
        this.id = id;
        this.title = title;
        this.mainArtists = mainArtists;
        this.length = length;
        this.tierOption = tierOption;
        this.isPreviewOnly = isPreviewOnly;
        // Only this one value from images is kept; the images object itself is not stored.
        this.coverUrl = images.s;
    }

    public int getLength() {
        return length;
    }

    /**
     * The base version returns null, and the two local subclasses return their wrapped entry. A
     * null result therefore marks a remote or placeholder track.
     */
    public MediaItem getAsset() {
        return null;
    }

    /**
     * The context must be the application object, because it is cast to VideoLibraryApp; any other
     * context throws ClassCastException. The source arrives only when the helper invokes the
     * callback, never as a return value.
     */
    public void loadSource(Context context, final SourceCallback callback) {
        ((VideoLibraryApp) context).getEpidemicSoundHelper().getTrackInfo(id, new EpidemicServerManager.Callback<TrackPreview>() {
            @Override
            public void onSuccess(TrackPreview result) {
                String url = result.url;
                // The "-" is passed as the user-agent string for the HTTP requests.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");
                // The preview URL is always treated as an HLS playlist. A URL of another format
                // fails later, during playback, not here.
                HlsMediaSource source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));

                if(callback != null) {
                    callback.onSourceLoaded(EpidemicTrack.this, source);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if(callback != null) {
                    callback.onSourceFailed(EpidemicTrack.this, e);
                }
            }
        });
    }

    /**
     * The base version always returns true; FileTrack overrides it to follow its entry's active
     * flag.
     */
    public boolean isPlayable() {
        return true;
    }

    public void unload() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the check uses instanceof, subclass instances compare by id too, for example an
        // AssetTrack and a FileTrack with the same id would be equal.
        if (!(o instanceof EpidemicTrack)) return false;
        EpidemicTrack that = (EpidemicTrack) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "EpidemicTrack{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", mainArtists=" + mainArtists +
                ", lengthSec=" + getLength() +
                ", tierOption='" + tierOption + '\'' +
                ", isPreviewOnly=" + isPreviewOnly +
                '}';
    }

    public static interface SourceCallback {
        public void onSourceLoaded(EpidemicTrack track, com.google.android.exoplayer2.source.MediaSource mediaSource);

        public void onSourceFailed(EpidemicTrack track, Exception e);
    }

    /**
     * The id is "-", the length is -1 and the artist list is empty. TrackPlayer.setTrack checks
     * for this class and skips loading a source.
     */
    public static class NoMusicTrack extends EpidemicTrack {
        public NoMusicTrack(Context context) {
            super("-", context.getString(R.string.options_music_list_no_music), new ArrayList<>(), -1, "", false, new EpidemicImages(""));
        }
    }

    public static class AssetTrack extends EpidemicTrack {
        private final AssetMusicEntry asset;

        public AssetTrack(@NonNull AssetMusicEntry asset) {
            // The id is "asset_" plus the entry name, so two assets with the same name are equal
            // tracks.
            super("asset_" + asset.getName(), asset.getName(), new ArrayList<>(), asset.getPosition(), "", false, new EpidemicImages(""));
            this.asset = asset;
        }

        @Override
        public int getLength() {
            return asset.getPosition();
        }

        @Override
        public MediaItem getAsset() {
            return asset;
        }

        @Override
        public void loadSource(Context context, SourceCallback callback) {
            String url = "asset:///" + asset.getAssetPath();
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.parse(url)));

            // The callback runs before loadSource returns, unlike the remote path.
            if(callback != null) {
                callback.onSourceLoaded(this, source);
            }
        }
    }

    public static class FileTrack extends EpidemicTrack {
        private final FileMusicEntry file;

        public FileTrack(@NonNull FileMusicEntry file) {
            // The "file_" prefix keeps file ids apart from asset ids that have the same name.
            super("file_" + file.getName(), file.getName(), new ArrayList<>(), file.getPosition(), "", false, new EpidemicImages(""));
            this.file = file;
        }

        @Override
        public int getLength() {
            return file.getPosition();
        }

        @Override
        public MediaItem getAsset() {
            return file;
        }

        @Override
        public void loadSource(Context context, SourceCallback callback) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, "-");
            // The URI is built from the File object, so the path needs no manual encoding.
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(Uri.fromFile(file.getFile())));

            if(callback != null) {
                callback.onSourceLoaded(this, source);
            }
        }

        @Override
        public boolean isPlayable() {
            return file.isActive();
        }

        /**
         * This sets the entry's active flag to true, which is the flag isPlayable reports.
         */
        @Override
        public void unload() {
            file.setActive(true);
        }
    }
}
