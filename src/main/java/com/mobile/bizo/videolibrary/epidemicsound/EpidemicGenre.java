/*
 * Reads a genre from a JSON object: PARSER takes the string values under "id" and "name" and
 * passes them to the constructor, which keeps them in two public final fields that toString
 * prints.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicGenre {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";

    public static final JsonParsers.JsonParser<EpidemicGenre> PARSER = new JsonParsers.JsonParser<EpidemicGenre>() {
        @Override
        protected String getLogTag() {
            return "EpidemicGenre";
        }
        @Override
        protected EpidemicGenre fromJson(JSONObject json) throws JSONException {
            // getString throws JSONException when a key is missing, so both keys must be present
            // for a genre to be built.
            String id       = json.getString(ID_KEY);
            String name     = json.getString(NAME_KEY);
            return new EpidemicGenre(id, name);
        }
    };

    public final String id;
    public final String name;

    public EpidemicGenre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return "EpidemicGenre{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
