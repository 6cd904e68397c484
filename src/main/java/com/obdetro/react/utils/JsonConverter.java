package com.obdetro.react.utils;

import com.evsafen.sdk.utils.JsonMapperHolder;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON conversions of the React layer, through the shared mapper.
 */
public class JsonConverter {

    public static String toJson(Object value) {
        try {
            return JsonMapperHolder.getMapper().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The map as JSON, or null for null.
     */
    public static JSONObject toJsonObject(ReadableMap map) throws JSONException {
        return Arguments.toJsonObject(map);
    }

    /**
     * A JSON object as a map for JavaScript; null for anything else.
     */
    public static WritableMap toWritableMap(JsonNode node) {
        try {
            return node == null || !node.isObject() ? null : Arguments.fromJsonObject(new JSONObject(node.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
