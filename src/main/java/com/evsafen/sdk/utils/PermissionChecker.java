/*
 * Returns the permission state of this app's own process, by checking its pid and uid against the
 * context held by AppContextHolder.
 */
package com.evsafen.sdk.utils;

import android.os.Process;

/**
 * Checks the app's own permissions; 0 (PackageManager.PERMISSION_GRANTED) means granted.
 */
public class PermissionChecker {

    private static final PermissionChecker INSTANCE = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return INSTANCE;
    }

    public int checkPermission(String permission) {
        return AppContextHolder.getContext().checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
