package com.obdetro.debugbutton;

import android.app.Application;

/**
 * Sets up the debug-button library at application start. Loading a project's config is started
 * by the startup flow (com.obdetro.react.init.DebugButtonInitializer).
 */
public class DebugButtonInitializer {

    public static void init(Application application) {
        DebugButtonManager.getInstance().init(application);
    }
}
