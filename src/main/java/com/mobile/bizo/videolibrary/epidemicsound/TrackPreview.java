/*
 * Holds the short-lived preview link for a track, built from JSON. PARSER requires both "url" and
 * "expires" strings and throws JSONException if either is missing. EpidemicTrack.loadSource turns
 * url into an HLS source, while expires is stored as raw text and never checked.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPreview {

    private static final String URL_KEY = "url";
    private static final String EXPIRES_KEY = "expires";

    public static final JsonParsers.JsonParser<TrackPreview> PARSER = new JsonParsers.JsonParser<TrackPreview>() {
        @Override
        protected String getLogTag() {
            return "EpidemicTrackPreview";
        }

        @Override
        protected TrackPreview fromJson(JSONObject item) throws JSONException {
            String url = item.getString(URL_KEY);
            String expires = item.getString(EXPIRES_KEY);
            return new TrackPreview(url, expires);
        }
    };

    /**
     * The url is handed straight to an HLS media source, so it has to point to a playlist.
     */
    public final String url;
    public final String expires;

    public TrackPreview(String url, String expires) {
        this.url = url;
        this.expires = expires;
    }

    @Override
    public String toString() {
        return "EpidemicTrackPreview{" +
                "url='" + url + '\'' +
                ", expires='" + expires + '\'' +
                '}';
    }
}
