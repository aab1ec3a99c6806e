/*
 * Represents one collection with a single page of its tracks parsed from a JSON object, plus the
 * total track count the server reports for it. PARSER reads fixed keys and hands the "tracks"
 * array to EpidemicTrack.PARSER. Equality and hashing use only id, so sets and maps treat two
 * pages of the same collection as one entry.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicCollection {
    private static final String idKey = "id";
    private static final String nameKey = "name";
    private static final String tracksKey = "tracks";
    private static final String availableTracksKey =  "availableTracks";
    public final String id;
    public final String name;
    public final List<EpidemicTrack> tracks;
    public final int availableTracks; // count of available tracks in total for the collection

    public EpidemicCollection(String id, String name, List<EpidemicTrack> tracks, int availableTracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.availableTracks = availableTracks;
    }

    public static final JsonParsers.JsonParser<EpidemicCollection> PARSER = new JsonParsers.JsonParser<EpidemicCollection>() {
        @Override
        protected String getLogTag() {
            return "EpidemicCollection";
        }

        @Override
        protected EpidemicCollection fromJson(JSONObject o) throws JSONException {
            // getString, getJSONArray and getInt throw JSONException when their key is absent, so
            // id, name, tracks and availableTracks are all required.
            String id = o.getString(idKey);
            String name = o.getString(nameKey);
            JSONArray tracksJson = o.getJSONArray(tracksKey);
            // Copied into an ArrayList so the field holds a list of its own whatever list type
            // parseArray returns.
            List<EpidemicTrack> tracks = new ArrayList<>(EpidemicTrack.PARSER.parseArray(tracksJson));
            int availableTracks = o.getInt(availableTracksKey);

            return new EpidemicCollection(id, name, tracks, availableTracks);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpidemicCollection)) return false;
        EpidemicCollection that = (EpidemicCollection) o;
        // Two instances with the same id are equal even when their names, tracks or counts differ;
        // hashCode hashes the same single field to keep the equals contract.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }


    @Override
    public String toString() {
        return "EpidemicCollection{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", tracks=" + tracks +
                ", availableTracks=" + availableTracks +
                '}';
    }
}
