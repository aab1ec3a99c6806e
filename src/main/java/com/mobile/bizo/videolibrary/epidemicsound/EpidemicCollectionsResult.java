/*
 * Turns a JSON object into a result holding a list of collections and a links object. PARSER reads
 * the array under "collections" through EpidemicCollection.PARSER and the object under "links"
 * through EpidemicLinks.PARSER, then builds the result from both, while the constructor stores
 * whatever it is given.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicCollectionsResult {
    private static final String COLLECTIONS_KEY = "collections";
    private static final String LINKS_KEY = "links";

    public static final JsonParsers.JsonParser<EpidemicCollectionsResult> PARSER = new JsonParsers.JsonParser<EpidemicCollectionsResult>() {
        @Override
        protected String getLogTag() {
            return "EpidemicCollectionsResult";
        }
        @Override
        protected EpidemicCollectionsResult fromJson(JSONObject json) throws JSONException {
            // Both keys are required: getJSONArray and getJSONObject throw JSONException when the
            // key is missing or holds another type, so fromJson then builds no result.
            JSONArray colsJson = json.getJSONArray(COLLECTIONS_KEY);
            // The parsed elements are copied into a new ArrayList, so the field holds a list of
            // its own rather than the parser's.
            List<EpidemicCollection> collections = new ArrayList<>(EpidemicCollection.PARSER.parseArray(colsJson));
            JSONObject linksJson = json.getJSONObject(LINKS_KEY);
            EpidemicLinks links = EpidemicLinks.PARSER.parseObject(linksJson);
            return new EpidemicCollectionsResult(collections, links);
        }
    };

    public final List<EpidemicCollection> collections;
    public final EpidemicLinks links;
    public EpidemicCollectionsResult(List<EpidemicCollection> collections, EpidemicLinks links) {
        this.collections = collections;
        this.links = links;
    }

    @Override
    public String toString() {
        return "EpidemicCollectionsResult{" +
                "collections=" + collections +
                ", links=" + links +
                '}';
    }
}
