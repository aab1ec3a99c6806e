/*
 * Holds one image string for each of five sizes, default plus XS, S, M and L, read from a JSON
 * object. PARSER requires all five keys and hands them to the five-argument constructor in that
 * order, while the one-argument constructor fills every slot with one image.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicImages {
    private static final String DEFAULT_KEY = "default";
    private static final String XS_KEY = "XS";
    private static final String S_KEY = "S";
    private static final String M_KEY = "M";
    private static final String L_KEY = "L";

    public static final JsonParsers.JsonParser<EpidemicImages> PARSER = new JsonParsers.JsonParser<EpidemicImages>() {
        @Override
        protected String getLogTag() {
            return "EpidemicImages";
        }
        @Override
        protected EpidemicImages fromJson(JSONObject json) throws JSONException {
            // Keys are matched case-sensitively, so the size keys must appear in upper case; a
            // missing key makes getString throw JSONException and no object is built.
            String def  = json.getString(DEFAULT_KEY);
            String xs   = json.getString(XS_KEY);
            String s    = json.getString(S_KEY);
            String m    = json.getString(M_KEY);
            String l    = json.getString(L_KEY);
            return new EpidemicImages(def, xs, s, m, l);
        }
    };

    public final String def;
    public final String xs;
    public final String s;
    public final String m;
    public final String l;

    // Uses the same image for every size
    public EpidemicImages(String image)
    {
        this(image, image, image, image, image);
    }
    @Override
    public String toString() {
        return "EpidemicImages{" +
                "def='" + def + '\'' +
                ", xs='" + xs + '\'' +
                ", s='" + s + '\'' +
                ", m='" + m + '\'' +
                ", l='" + l + '\'' +
                '}';
    }

    /**
     * Argument order is def, xs, s, m, l; since all five are String, swapping two of them still
     * compiles, so callers must keep this order.
     */
    public EpidemicImages(String def, String xs, String s, String m, String l) {
        this.def = def;
        this.xs = xs;
        this.s = s;
        this.m = m;
        this.l = l;
    }
}
