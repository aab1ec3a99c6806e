/*
 * Holds one page of search or listing results parsed from a single JSON object. The "tracks" array
 * goes through EpidemicTrack.PARSER.parseArray and the "links" object through
 * EpidemicLinks.PARSER.parseObject. Both keys are required, so getJSONArray or getJSONObject
 * throws JSONException when either is absent.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracksResult {
    private static final String TRACKS_KEY = "tracks";
    private static final String LINKS_KEY = "links";

    public static final JsonParsers.JsonParser<TracksResult> PARSER = new JsonParsers.JsonParser<TracksResult>() {
        @Override
        protected String getLogTag() {
            return "EpidemicTracksResult";
        }

        @Override
        protected TracksResult fromJson(JSONObject item) throws JSONException {
            JSONArray tracksArray = item.getJSONArray(TRACKS_KEY);
            // Copying into a new ArrayList gives this result its own mutable list, whatever kind
            // of list parseArray returns.
            List<EpidemicTrack> tracks = new ArrayList<>(EpidemicTrack.PARSER.parseArray(tracksArray));
            JSONObject links = item.getJSONObject(LINKS_KEY);
            EpidemicLinks linkObj = EpidemicLinks.PARSER.parseObject(links);
            return new TracksResult(tracks, linkObj);
        }
    };

    @NonNull
    public final List<EpidemicTrack> tracks;

    public final EpidemicLinks links;

    public TracksResult(@NonNull List<EpidemicTrack> tracks, EpidemicLinks links) {
        this.tracks = tracks;
        this.links = links;
    }

    @Override
    public String toString() {
        return "EpidemicTracksResult{" +
                "tracks=" + tracks +
                ", links=" + links +
                '}';
    }
}
