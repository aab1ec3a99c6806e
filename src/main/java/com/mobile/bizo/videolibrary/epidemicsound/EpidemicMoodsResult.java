/*
 * Turns a JSON object into a result holding a list of moods and a links object. PARSER reads the
 * array under "moods" element by element through EpidemicMood.PARSER and the object under "links"
 * through EpidemicLinks.PARSER, then builds the result from both.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicMoodsResult {
    private static final String MOODS_KEY = "moods";
    private static final String LINKS_KEY = "links";

    public static final JsonParsers.JsonParser<EpidemicMoodsResult> PARSER = new JsonParsers.JsonParser<EpidemicMoodsResult>() {
        @Override
        protected String getLogTag() {
            return "EpidemicMoodsResult";
        }
        @Override
        protected EpidemicMoodsResult fromJson(JSONObject json) throws JSONException {
            // Both keys are required: getJSONArray and getJSONObject throw JSONException when the
            // key is missing or of another type.
            JSONArray moodsJson = json.getJSONArray(MOODS_KEY);
            // The parsed moods are copied into a new ArrayList, so the field holds a list of its
            // own rather than the parser's.
            List<EpidemicMood> moods = new ArrayList<>(EpidemicMood.PARSER.parseArray(moodsJson));
            JSONObject linksJson = json.getJSONObject(LINKS_KEY);
            EpidemicLinks links = EpidemicLinks.PARSER.parseObject(linksJson);
            return new EpidemicMoodsResult(moods, links);
        }
    };

    public final List<EpidemicMood> moods;
    public final EpidemicLinks links;
    public EpidemicMoodsResult(List<EpidemicMood> moods, EpidemicLinks links) {
        this.moods = moods;
        this.links = links;
    }

    @Override
    public String toString() {
        return "EpidemicMoodsResult{" +
                "moods=" + moods +
                ", links=" + links +
                '}';
    }
}
