// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.core;

/**
 * Hears the result of PermissionAwareActivity.requestPermissions; returns true when done, which
 * drops it.
 */
public interface PermissionListener {
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
