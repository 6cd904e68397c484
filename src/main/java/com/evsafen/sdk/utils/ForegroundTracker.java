package com.evsafen.sdk.utils;

import android.app.Application;

/**
 * The preference store the server-time code reads and writes: PrefUtils' default
 * SharedPreferences, the same file PreferenceManager gives for the Application.
 */
public class ForegroundTracker extends PrefUtils {

    public static void init(Application application) {
        AppContextHolder.init(application);
    }
}
