// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.core;

/**
 * An activity that asks for runtime permissions on behalf of native modules.
 */
public interface PermissionAwareActivity {

    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);

    boolean shouldShowRequestPermissionRationale(String permission);
}
