/*
 * Starts config polling at application start, with a repeat interval in milliseconds taken from
 * CONFIG_CENTER_REPEAT_REQUEST_TIME. The default of 0 means one server request after the local
 * load.
 */
package com.evsafen.sdk.config;

import android.app.Application;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

public class ConfigCenterInitHelper {

    @ConfigEntry(defaultValue = "0", key = "CONFIG_CENTER_REPEAT_REQUEST_TIME")
    public static long repeatRequestTime;

    @ApplicationInit
    public static void initConfigCenter(Application application) {
        Logger.info("OnApplicationCreate", String.format("ConfigCenterInitHelper: REPEAT_REQUEST_TIME=%s", repeatRequestTime));
        ConfigCenter.getInstance().startPolling(application.getApplicationContext(), repeatRequestTime);
    }

}
