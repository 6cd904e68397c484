package com.obdetro.react.utils;

import android.content.Context;

import com.evsafen.sdk.utils.MainProcessChecker;

/**
 * App helpers for the React host; the process check is MainProcessChecker's.
 */
public class AppUtils {

    public static boolean isMainProcess(Context context) {
        return MainProcessChecker.isMainProcess(context);
    }
}
