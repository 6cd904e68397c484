package com.evsafen.sdk.utils;

/**
 * Foreground/background events under the name some callers use; ActivityMonitorInit does the
 * tracking.
 */
public class AppStateMonitor {

    public interface Listener extends ActivityMonitorInit.ForegroundListener {
    }

    public static void addListener(Listener listener) {
        ActivityMonitorInit.register(listener, false);
    }
}
