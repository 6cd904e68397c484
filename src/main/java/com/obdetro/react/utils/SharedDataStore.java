/*
 * Keeps string entries in one private SharedPreferences file, reached through a lazily built
 * singleton. The singleton uses the application context from AppContextHolder, so every project
 * sees the same file. Writes use apply, so they return before reaching disk while reads see the
 * new value at once.
 */
package com.obdetro.react.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.utils.AppContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value strings kept across restarts and shared by every React project of the app.
 */
public class SharedDataStore {

    private static final String PREFS_NAME = "rnx_shared_data";
    /**
     * volatile for double-checked locking: other threads see a fully built instance, and the
     * second null check inside the lock stops two threads from each building one.
     */
    private static volatile SharedDataStore instance;

    private final SharedPreferences prefs;

    private SharedDataStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedDataStore getInstance() {
        if (instance == null) {
            synchronized (SharedDataStore.class) {
                if (instance == null) {
                    instance = new SharedDataStore(AppContextHolder.getContext());
                }
            }
        }
        return instance;
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The value of the key, or null.
     */
    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * A copy of every entry.
     */
    public Map<String, String> getAll() {
        Map<String, String> all = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            // String.valueOf turns any non-string value stored in the file into text; an int 5
            // becomes "5".
            all.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return all;
    }
}
