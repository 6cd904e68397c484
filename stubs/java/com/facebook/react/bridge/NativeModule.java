// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

/**
 * A Java module exposed to JavaScript under getName(). The host calls the lifecycle methods.
 */
public interface NativeModule {

    String getName();

    /** Called on the main thread once the platform bundle is loaded. */
    void initialize();

    /** Fork hook: called on the main thread once the business bundle is loaded. */
    void onReactInitialized();

    /** Called when the instance is destroyed. */
    void onCatalystInstanceDestroy();
}
