/*
 * Reports whether this is the app's first launch, using a persisted flag in private
 * SharedPreferences. A static cache makes every later call in the same process return the answer
 * of the first call. The first call needs AppContextHolder to already hold a context.
 */
package com.evsafen.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsafen.sdk.utils.AppContextHolder;

public class FirstInitChecker {
    private static final String FIRST_INIT_KEY = "first_init";
    private static final String FIRST_INIT_PREF = "first_init";
    private static boolean checked = false;
    private static boolean firstInit = false;

    public static boolean isFirstInit() {
        if (checked) {
            return firstInit;
        }
        SharedPreferences sharedPreferences = AppContextHolder.getContext().getSharedPreferences(FIRST_INIT_PREF, Context.MODE_PRIVATE);
        firstInit = sharedPreferences.getBoolean(FIRST_INIT_KEY, true);
        if (firstInit) {
            // apply persists the flag asynchronously; the cached firstInit keeps returning true
            // for the rest of this process regardless.
            sharedPreferences.edit().putBoolean(FIRST_INIT_KEY, false).apply();
        }
        checked = true;
        return firstInit;
    }
}
