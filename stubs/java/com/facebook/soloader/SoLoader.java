// Stand-in for com.facebook.soloader.SoLoader (React Native's native library loader): loading is
// handed on to System.loadLibrary, so libraries come from java.library.path.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    /**
     * Nothing to prepare: System.loadLibrary finds libraries itself.
     */
    public static void init(Context context, boolean nativeExopackage) {
    }

    public static void init(Context context, int flags) {
    }

    /**
     * Throws UnsatisfiedLinkError when the library cannot be found, as the real loader does.
     */
    public static boolean loadLibrary(String shortName) {
        System.loadLibrary(shortName);
        return true;
    }
}
