package com.evsafen;

import android.app.Application;

import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DeviceIdProvider;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

/**
 * Build-time values of the app environment (set by the generated AssignAcceptProp) and the init
 * step that completes GlobalEnv with the values known only at run time.
 */
public class GlobalEnvInitHelper {

    /**
     * "release" is the product build; any other variant uses the test hosts.
     */
    @ConfigEntry(key = "VARIANT_NAME", defaultValue = "release")
    public static String variantName;

    @ConfigEntry(key = "PID")
    public static String pid;

    @ConfigEntry(key = "VID")
    public static String vid;

    @ApplicationInit
    public static void initEnvironment(Application application) {
        AppContextHolder.init(application);
        GlobalEnv.putEnvironment("UDID", DeviceIdProvider.getDeviceId());
    }
}
