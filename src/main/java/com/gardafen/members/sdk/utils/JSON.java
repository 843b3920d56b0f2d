/*
 * toMap and toList walk an org.json tree and pass each value to fromJson, which calls back into
 * them for nested objects and arrays, so any depth of nesting becomes plain collections. toJSON
 * walks the other way over maps, collections and arrays, and hands each leaf to JSONObject.wrap.
 * addAll merges only top-level keys and does not merge nested values. No state is shared, and each
 * call builds new containers.
 */
package com.gardafen.members.sdk.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions between org.json values and plain maps and lists. Nested objects become HashMaps,
 * arrays become ArrayLists and JSONObject.NULL becomes null; the reverse direction builds
 * JSONObjects and JSONArrays.
 */
public final class JSON {

    private JSON() {
    }

    /**
     * A null object gives an empty map rather than null. Example: {"a":{"b":[1,null]}} becomes a
     * map whose "a" is a map whose "b" is the list [1, null].
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    /**
     * Order is kept, so element i of the array becomes element i of the list.
     */
    public static List toList(JSONArray array) throws JSONException {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    public static Object fromJson(Object json) throws JSONException {
        // NULL is checked first because JSONObject.NULL is a sentinel object; without this test it
        // would come back unchanged instead of as null. Strings, numbers and booleans are returned
        // unchanged.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        }
        return json;
    }

    /**
     * Map keys go through String.valueOf, so key 1 becomes "1" and a null key becomes "null".
     * Arrays such as int[] are not Collections, so they are read element by element through
     * java.lang.reflect.Array.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        } else if (object instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object value : (Collection<?>) object) {
                json.put(toJSON(value));
            }
            return json;
        } else if (object != null && object.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(object); i++) {
                json.put(toJSON(Array.get(object, i)));
            }
            return json;
        }
        // Null and leaf values reach this call, which turns null into JSONObject.NULL.
        return JSONObject.wrap(object);
    }

    /** Copies every key of source into target, replacing values already there. */
    public static void addAll(JSONObject source, JSONObject target) throws JSONException {
        // Keys that are only in target are left untouched.
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            target.put(key, source.get(key));
        }
    }
}
