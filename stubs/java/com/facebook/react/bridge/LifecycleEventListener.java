// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * Lifecycle of the activity hosting React. The fork adds onHostStart and onHostStop.
 */
public interface LifecycleEventListener {

    void onHostStart();

    void onHostResume();

    void onHostPause();

    void onHostStop();

    void onHostDestroy();
}
