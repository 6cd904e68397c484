package com.obdetro.react.extension;

import android.app.Application;

/**
 * The application-start step of the extension modules. They need nothing before their package
 * creates them, so this step has no work.
 */
public class ExtensionInitializer {

    public static void init(Application application) {
    }
}
