/*
 * Holds an access token with an absolute expiry time in epoch milliseconds, built either from a
 * JSON auth response through PARSER or from SharedPreferences through load. PARSER turns the
 * response's relative expiresIn into an absolute time, and save stores that absolute time under
 * the same key, so load reads it back without further arithmetic. Every key is joined to the
 * caller's prefix, so clear, load and save must be given the same prefix to reach the same
 * entries.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicAuthToken {
    private static final String accessTokenKey = "accessToken";
    private static final String expiresInKey = "expiresIn";
    private static final long oneHourMillis = TimeUnit.HOURS.toMillis(1);

    public final String accessToken;
    public final Long expirationMillis;

    public EpidemicAuthToken(String access_token, Long expirationMillis) {
        this.accessToken = access_token;
        this.expirationMillis = expirationMillis;
    }

    static long getDefaultExpiryMillis() {
        return oneHourMillis;
    }

    public static void clear(SharedPreferences preferences, String prefix) {
        // commit writes synchronously, so the entries are gone by the time this method returns.
        preferences.edit()
                .remove(prefix + accessTokenKey)
                .remove(prefix + expiresInKey)
                .commit();
    }

    public static EpidemicAuthToken load(SharedPreferences preferences, String prefix) {
        // A missing entry falls back to defaults that fail the check below, so a partly written or
        // cleared entry loads as null.
        String accessToken = preferences.getString(prefix + accessTokenKey, "");
        long expirationMillis = preferences.getLong(prefix + expiresInKey, -1);

        if (!TextUtils.isEmpty(accessToken) && expirationMillis >= 0) {
            return new EpidemicAuthToken(accessToken, expirationMillis);
        }

        return null;
    }

    /**
     * A null expiry never counts as expired; otherwise the token is expired once the wall clock
     * passes the stored time.
     */
    public boolean isExpired() {
        return expirationMillis != null && expirationMillis < System.currentTimeMillis();
    }

    public void save(SharedPreferences preferences, String prefix) {
        preferences.edit()
                .putString(prefix + accessTokenKey, accessToken)
                .putLong(prefix + expiresInKey, expirationMillis)
                .commit();
    }

    public static final JsonParsers.JsonParser<EpidemicAuthToken> PARSER = new JsonParsers.JsonParser<EpidemicAuthToken>() {
        @Override
        protected String getLogTag() {
            return "EpidemicAuthToken";
        }

        @Override
        protected EpidemicAuthToken fromJson(JSONObject o) throws JSONException {
            String accessToken = o.getString(accessTokenKey);
            // expiresIn is added to the clock as milliseconds; when the key is absent it defaults
            // to one hour, so a parse at time T gives T + 3,600,000.
            long expiresIn = o.optLong(expiresInKey, EpidemicAuthToken.getDefaultExpiryMillis());
            long expirationMillis = System.currentTimeMillis() + expiresIn;

            return new EpidemicAuthToken(accessToken,  expirationMillis);
        }
    };

    @Override
    public String toString() {
        return "EpidemicAuthToken{" +
                "accessToken='" + accessToken + '\'' +
                ", expirationMillis=" + expirationMillis +
                '}';
    }
}
