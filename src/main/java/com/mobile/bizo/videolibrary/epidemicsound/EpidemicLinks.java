/*
 * Reads the strings under "next" and "prev" from a JSON object into two public final fields; both
 * result classes here use PARSER to read their "links" object.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicLinks {
    private static final String NEXT_KEY = "next";
    private static final String PREV_KEY = "prev";

    public static final JsonParsers.JsonParser<EpidemicLinks> PARSER = new JsonParsers.JsonParser<EpidemicLinks>() {
        @Override
        protected String getLogTag() {
            return "EpidemicLinks";
        }
        @Override
        protected EpidemicLinks fromJson(JSONObject json) throws JSONException {
            // Both keys must be present, because getString throws JSONException when either one is
            // missing, and fromJson passes that exception on.
            String next     = json.getString(NEXT_KEY);
            String prev     = json.getString(PREV_KEY);
            return new EpidemicLinks(next, prev);
        }
    };

    public final String next;
    public final String prev;

    public EpidemicLinks(String next, String prev) {
        this.next = next;
        this.prev = prev;
    }

    @Override
    public String toString() {
        return "EpidemicLinks{" +
                "next='" + next + '\'' +
                ", prev='" + prev + '\'' +
                '}';
    }
}
