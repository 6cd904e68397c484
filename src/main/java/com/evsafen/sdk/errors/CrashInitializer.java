/*
 * Sets up crash reporting at application start, using configuration-supplied static fields: it
 * installs the reporter, calls recoverLostCrash, and then registers a listener that adds the app's
 * identity and build values to every crash report.
 */
package com.evsafen.sdk.errors;

import android.app.Application;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.util.Map;

public class CrashInitializer{

    @ConfigEntry(key = "CRASH_ENABLE_NATIVE_CRASH_COLLECTOR", value = "true")
    public static boolean nativeCrashEnabled;

    @ConfigEntry(key = "VERSION_NAME")
    public static String versionName;

    @ConfigEntry(key = "VERSION_CODE")
    public static String versionCode;

    @ConfigEntry(key = "BUILD_NUMBER")
    public static String buildNumber;

    /**
     * An encoded build value set by the generated AssignAcceptProp; it is kept as it is.
     */
    public static String encodedValue;

    @ApplicationInit
    public static void init(final Application application) {
        Logger.log("OnApplicationCreate", String.format("UncaughtExceptionHandlerInitHelper: CRASH_ENABLE_NATIVE_CRASH_COLLECTOR=%s", nativeCrashEnabled));
        // The native collector flag comes from the config entry whose default is "true".
        CrashReporter.getInstance().install(nativeCrashEnabled);
        CrashReporter.getInstance().recoverLostCrash();
        CrashReporter.getInstance().addListener(new CrashReporter.CrashListener() {
            @Override
            public void onCrash(Thread thread, Throwable throwable, Map<String, String> keyValues) {
                // Runs for each crash the reporter passes on, and writes into the supplied
                // keyValues map, so that map must accept puts.
                keyValues.put("applicationId", application.getPackageName());
                keyValues.put("appVersionName", versionName);
                // Concatenating with "" turns a null versionCode into the text "null", while the
                // other values are stored as they are and may be null.
                keyValues.put("appVersionCode", versionCode + "");
                keyValues.put("buildNumber", buildNumber);
            }
        });
    }
}
