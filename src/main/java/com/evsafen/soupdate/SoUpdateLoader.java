package com.evsafen.soupdate;

import android.content.Context;

import com.evsafen.sdk.utils.Logger;

import java.io.File;

/**
 * Loads native libraries delivered by the so-update into the private "soupdate" directory, so
 * they are used instead of the copies packed in the APK.
 */
public class SoUpdateLoader {

    private static final String TAG = "so_update_info";
    private static Boolean loaded;

    /**
     * Loads every updated library once and tells whether any was loaded; when none was, the caller
     * loads the APK's own copies.
     */
    public static synchronized boolean isLoadedFromApk(Context context) {
        if (loaded == null) {
            loaded = false;
            File[] libs = context.getDir("soupdate", Context.MODE_PRIVATE).listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    if (lib.getName().endsWith(".so")) {
                        try {
                            System.load(lib.getAbsolutePath());
                            loaded = true;
                        } catch (UnsatisfiedLinkError e) {
                            Logger.error(TAG, "Cannot load " + lib.getName(), e);
                        }
                    }
                }
            }
        }
        return loaded;
    }
}
