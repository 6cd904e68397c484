// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds and converts the maps and arrays passed between Java and JavaScript, including the fork's
 * JSON, HashMap and launch-option conversions.
 */
public class Arguments {

    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableArray createArray() {
        return new WritableNativeArray();
    }

    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object arg : args) {
            array.mList.add(fromJava(arg));
        }
        return array;
    }

    /**
     * A deep copy of the map, or null for null.
     */
    public static WritableMap fromReadableMap(ReadableMap map) {
        return map == null ? null : (WritableMap) fromJava(toHashMap(map));
    }

    public static HashMap<String, Object> toHashMap(ReadableMap map) {
        return map == null ? null : ((ReadableNativeMap) map).toHashMap();
    }

    public static WritableMap fromJsonObject(JSONObject json) {
        return json == null ? null : (WritableMap) fromJava(json);
    }

    public static JSONObject toJsonObject(ReadableMap map) {
        return map == null ? null : new JSONObject(toHashMap(map));
    }

    /**
     * Numbers become doubles, nested maps Bundles and arrays ArrayLists; null gives null.
     */
    public static Bundle toBundle(ReadableMap map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> e : ((ReadableNativeMap) map).mMap.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof ReadableMap) {
                bundle.putBundle(key, toBundle((ReadableMap) value));
            } else if (value instanceof WritableNativeArray) {
                bundle.putSerializable(key, ((WritableNativeArray) value).toArrayList());
            } else {
                bundle.putString(key, (String) value);
            }
        }
        return bundle;
    }

    /**
     * Fork: the launch options of a ReactIniter as root-view props; null gives an empty Bundle.
     */
    public static Bundle toBundle(HashMap<String, Serializable> options) {
        Bundle bundle = new Bundle();
        if (options != null) {
            for (Map.Entry<String, Serializable> e : options.entrySet()) {
                bundle.putSerializable(e.getKey(), e.getValue());
            }
        }
        return bundle;
    }

    public static WritableMap fromBundle(Bundle bundle) {
        return (WritableMap) fromJava(bundle);
    }

    /**
     * Converts Java, JSON and Bundle values to the values the native maps and arrays hold.
     */
    private static Object fromJava(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            WritableNativeMap map = new WritableNativeMap();
            for (String key : bundle.keySet()) {
                map.mMap.put(key, fromJava(bundle.get(key)));
            }
            return map;
        }
        if (value instanceof Map) {
            WritableNativeMap map = new WritableNativeMap();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.mMap.put(String.valueOf(e.getKey()), fromJava(e.getValue()));
            }
            return map;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.mMap.put(key, fromJava(json.opt(key)));
            }
            return map;
        }
        if (value instanceof List || value instanceof JSONArray) {
            List<?> list = value instanceof List ? (List<?>) value : toList((JSONArray) value);
            WritableNativeArray array = new WritableNativeArray();
            for (Object item : list) {
                array.mList.add(fromJava(item));
            }
            return array;
        }
        // Values such as strings, numbers and booleans are stored as they are. This stub also
        // passes any other object through unchanged, unlike React Native, whose conversions throw
        // IllegalArgumentException for a type they cannot convert.
        return value;
    }

    private static List<Object> toList(JSONArray json) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            list.add(json.opt(i));
        }
        return list;
    }
}
