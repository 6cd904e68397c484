package com.evsafen.sdk.utils;

import android.os.Environment;

/**
 * Free bytes on the internal and external storage.
 */
public class DiskSpaceUtil {

    public static long getFreeInternalSpace() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    public static long getFreeExternalSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
