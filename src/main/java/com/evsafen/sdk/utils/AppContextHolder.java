package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application for code that has no context of its own. All getters return the same
 * Application; null until init.
 */
public class AppContextHolder {

    private static volatile Application application;

    /**
     * Set by PermissionsModule once its SMS receiver is registered, so it is registered once.
     */
    public static boolean smsReceiverRegistered;

    /**
     * Idempotent: several init steps call it with the same Application.
     */
    public static void init(Application app) {
        if (app != null) {
            application = app;
        }
    }

    public static Context getContext() {
        return application;
    }

    public static Application getApplication() {
        return application;
    }
}
