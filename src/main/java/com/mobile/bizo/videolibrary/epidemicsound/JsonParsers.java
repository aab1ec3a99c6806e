/*
 * Base for turning JSON into model objects. Subclasses supply fromJson and a log tag, and the
 * parse methods turn JSONException into null instead of throwing.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import com.mobile.bizo.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParsers {
	public static abstract class JsonParser<T> {
		protected abstract T fromJson(JSONObject jsonObject) throws JSONException;
		protected abstract String getLogTag();

		public T parseObject(JSONObject jsonObject) {
			try {
				return fromJson(jsonObject);
			} catch (JSONException e) {
				Logger.debug(getLogTag(), "fromJson exception", e);
				return null;
			}
		}

		/**
		 * An element that fromJson rejects becomes a null entry while the loop continues, e.g. one
		 * good and one bad object give [object, null]. An element that is not an object makes the
		 * whole result null.
		 */
		public List<T> parseArray(JSONArray jsonArray) {
			List<T> results = new ArrayList<>();

			try {
				for (int i = 0; i < jsonArray.length(); i++){
					results.add(parseObject(jsonArray.getJSONObject(i)));
				}

				return results;
			} catch (JSONException e) {
				return null;
			}
		}

		public List<T> parseArrayString(String string){
			List<T> results = new ArrayList<>();

			try {
				JSONArray jsonArray = new JSONArray(string);

				for (int i = 0; i < jsonArray.length(); i++){
					results.add(parseObject(jsonArray.getJSONObject(i)));
				}

				return results;
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Unparseable text gives null, and so does a fromJson failure through parseObject.
		 */
		public T parseObjectString(String objectString){
			try {
				return parseObject(new JSONObject(objectString));
			} catch (JSONException e) {
				return null;
			}
		}
	}
}
