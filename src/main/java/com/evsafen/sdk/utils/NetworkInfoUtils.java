package com.evsafen.sdk.utils;

import android.content.Context;

/**
 * Wi-Fi details under the name some callers use; NetworkTypeUtils answers them.
 */
public class NetworkInfoUtils {

    public static String getSsid(Context context) {
        return NetworkTypeUtils.getSsid(context);
    }

    public static String getBssid(Context context) {
        return NetworkTypeUtils.getBssid(context);
    }

    public static int getRssi(Context context) {
        return NetworkTypeUtils.getRssi(context);
    }
}
