/*
 * Converts org.json trees into React Native bridge maps and arrays, and bridge arrays of maps back
 * into org.json. convertJsonToMap and convertJsonToArray call each other for nested values. Each
 * value first goes through toJsonValue, which turns collections and plain Java objects into
 * org.json values so the same type checks handle them. The class keeps no state.
 */
package com.dranotia.kiddo_single.util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Iterator;

/**
 * Converts between org.json values and React Native bridge types.
 */
public class ReactNativeJson {

    /**
     * Converts a JSONObject to a WritableMap. Nested objects, arrays and collections are converted
     * too; other objects (the Gson-mapped sync items) are converted through their Gson form.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // toJsonValue runs before the type checks, so a List in the JSONObject lands in the
            // JSONArray branch and a Gson-mapped object in the JSONObject branch, instead of both
            // falling through to putNull.
            Object value = toJsonValue(jsonObject.get(key));
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof String) {
                map.putString(key, (String) value);
            } else {
                // Only null and JSONObject.NULL get here, because toJsonValue turns every other
                // non-JSON value into a JSONArray or JSONObject, or throws.
                map.putNull(key);
            }
        }
        return map;
    }

    /**
     * Mirrors convertJsonToMap element by element, keeping the JSONArray's order.
     */
    private static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = toJsonValue(jsonArray.get(i));
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof String) {
                array.pushString((String) value);
            } else {
                array.pushNull();
            }
        }
        return array;
    }

    /** Collections become JSONArrays; other objects than JSON values become JSONObjects via Gson. */
    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                // Items are converted recursively, so a list of lists or of Gson-mapped objects
                // becomes nested JSONArrays and JSONObjects.
                array.put(toJsonValue(item));
            }
            return array;
        }
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray
                || value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        // Gson serializes the object's fields and JSONObject parses the result; a value whose Gson
        // form is not a JSON object, such as an enum that gives a quoted string, makes the
        // JSONObject constructor throw JSONException.
        return new JSONObject(new Gson().toJson(value));
    }

    /**
     * Converts a ReadableArray of maps (such as {device, childId}) to a JSONArray of JSONObjects.
     */
    public static JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            // Each element is read as a map; toHashMap gives plain Java values that the JSONObject
            // constructor wraps, so a {device, childId} map becomes a JSONObject with the same
            // keys.
            array.put(new JSONObject(readableArray.getMap(i).toHashMap()));
        }
        return array;
    }
}
