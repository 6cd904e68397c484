// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

/**
 * Lifecycle state of the activity hosting a React instance.
 */
public enum LifecycleState {
    BEFORE_CREATE,
    BEFORE_RESUME,
    RESUMED
}
