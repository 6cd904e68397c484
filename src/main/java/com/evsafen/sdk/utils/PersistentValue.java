package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * One typed value kept under a key in the "persistent_values" SharedPreferences, as JSON.
 */
public class PersistentValue<T> {

    private static final String PREFS_NAME = "persistent_values";
    private static final String TAG = "PersistentValue";

    private final String key;
    private final Class<T> type;

    public interface Callback<T> {
        void onValue(T value);
    }

    public PersistentValue(String key, Class<T> type) {
        this.key = key;
        this.type = type;
    }

    /**
     * Null when nothing is stored or the stored text cannot be read as T.
     */
    public T get() {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return JsonMapperHolder.getMapper().readValue(json, type);
        } catch (IOException e) {
            Logger.error(TAG, "Cannot read " + key, e);
            return null;
        }
    }

    /**
     * Reads on the background thread and calls back there.
     */
    public void getAsync(final Callback<T> callback) {
        ThreadUtils.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onValue(get());
            }
        });
    }

    public void save(T value) {
        try {
            prefs().edit().putString(key, JsonMapperHolder.getMapper().writeValueAsString(value)).apply();
        } catch (IOException e) {
            Logger.error(TAG, "Cannot save " + key, e);
        }
    }

    private SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
