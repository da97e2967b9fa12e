/*
 * Wraps one shared Gson instance and org.json parsing behind static calls that turn every parse
 * failure into a null result.
 */
package com.braletro.tookkit.json;

import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Gson and org.json helpers. Parsing never throws: bad or null input gives null.
 */
public class JsonHelper {

    private static final Gson gson = new Gson();

    /**
     * Gson's parse and type-mismatch exceptions are swallowed here, so a null result is the only
     * failure signal callers get.
     */
    public static <T> T objectFromJsonString(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return objectFromJsonString(json, clazz);
    }

    /**
     * Parses a JSON object with org.json. Text that is valid JSON but not an object, such as an
     * array, also comes back as null.
     */
    public static JSONObject jsonFromString(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /** The JSON text of the object's fields (JsonModel.toString prints models this way). */
    public static String toString(Object object) {
        return gson.toJson(object);
    }
}
