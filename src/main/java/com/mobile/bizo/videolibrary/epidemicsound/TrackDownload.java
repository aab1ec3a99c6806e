/*
 * Holds a download link for a track, built from JSON. PARSER requires both the "url" and "expires"
 * strings and fails the whole object with JSONException if either is missing. expires is kept as
 * raw text and is never parsed or checked here.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackDownload {
    private static final String URL_KEY = "url";
    private static final String EXPIRES_KEY = "expires";

    public static final JsonParsers.JsonParser<TrackDownload> PARSER = new JsonParsers.JsonParser<TrackDownload>() {
        @Override
        protected String getLogTag() {
            return "EpidemicTrackDownload";
        }

        @Override
        protected TrackDownload fromJson(JSONObject item) throws JSONException {
            String url = item.getString(URL_KEY);
            String expires = item.getString(EXPIRES_KEY);

            return new TrackDownload(url, expires);
        }
    };

    /**
     * Both fields are fixed after construction, and the constructor stores null values without
     * checking them.
     */
    public final String url;
    public final String expires;

    public TrackDownload(String url, String expires) {
        this.url = url;
        this.expires = expires;
    }

    @Override
    public String toString() {
        return "EpidemicTrackDownload{" +
                "url='" + url + '\'' +
                ", expires='" + expires + '\'' +
                '}';
    }
}
