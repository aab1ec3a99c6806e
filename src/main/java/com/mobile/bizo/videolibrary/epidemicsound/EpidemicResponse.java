/*
 * Models a server reply that carries only a message string. PARSER reads the required "message"
 * field into an instance, and isOk decides success by comparing that text with "Ok".
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicResponse {

    private static final String MESSAGE_KEY = "message";
    private static final String OK_VALUE = "Ok";

    public static final JsonParsers.JsonParser<EpidemicResponse> PARSER = new JsonParsers.JsonParser<EpidemicResponse>() {
        @Override
        protected String getLogTag() {
            return "EpidemicResponse";
        }

        @Override
        protected EpidemicResponse fromJson(JSONObject item) throws JSONException {
            // getString throws JSONException when the key is absent, so a reply without a message
            // never becomes an instance.
            String message = item.getString(MESSAGE_KEY);
            return new EpidemicResponse(message);
        }
    };

    public final String message;

    public EpidemicResponse(String message) {
        this.message = message;
    }

    /**
     * The match ignores case, so "OK" and "ok" also count as success. A null message gives false
     * rather than throwing, because the constant is the receiver.
     */
    public boolean isOk() {
        return OK_VALUE.equalsIgnoreCase(message);
    }

    @Override
    public String toString() {
        return "EpidemicResponse{" +
                "message='" + message + '\'' +
                '}';
    }
}
