package com.evsafen.sdk.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON text of an object's public fields read by reflection: the static fields of the class when
 * the instance is null, its instance fields otherwise. A Map is written as its entries.
 */
public class ReflectJsonUtil {

    public static String toJson(Class<?> clazz, Object instance) {
        if (instance instanceof Map) {
            return new JSONObject((Map<?, ?>) instance).toString();
        }
        JSONObject json = new JSONObject();
        for (Field field : clazz.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) != (instance == null)) {
                continue;
            }
            try {
                json.put(field.getName(), toJsonValue(field.get(instance)));
            } catch (IllegalAccessException | JSONException e) {
                // a field that cannot be read is left out
            }
        }
        return json.toString();
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value != null && value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                array.put(toJsonValue(Array.get(value, i)));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
