/*
 * Reads a mood from a JSON object: PARSER takes the string values under "id" and "name" and passes
 * them to the constructor, which keeps them in two public final fields that toString prints.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicMood {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";

    public static final JsonParsers.JsonParser<EpidemicMood> PARSER = new JsonParsers.JsonParser<EpidemicMood>() {
        @Override
        protected String getLogTag() {
            return "EpidemicMood";
        }
        @Override
        protected EpidemicMood fromJson(JSONObject json) throws JSONException {
            // getString throws JSONException when a key is missing, so both keys must be present
            // for a mood to be built.
            String id       = json.getString(ID_KEY);
            String name     = json.getString(NAME_KEY);
            return new EpidemicMood(id, name);
        }
    };

    public final String id;
    public final String name;

    public EpidemicMood(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "EpidemicMood{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
