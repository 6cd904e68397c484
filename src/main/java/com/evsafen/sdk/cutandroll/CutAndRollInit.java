package com.evsafen.sdk.cutandroll;

import android.content.Context;

import java.io.File;

/**
 * Sets up the store directory of CutAndRollManager (filesDir/cutandroll/ueLogs).
 */
public class CutAndRollInit {

    public static void init(Context context) {
        File dir = new File(new File(context.getFilesDir(), "cutandroll"), CutAndRollManager.CHANNEL);
        CutAndRollManager.init(dir);
    }
}
