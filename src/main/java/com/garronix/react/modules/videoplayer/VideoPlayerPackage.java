/*
 * Gives React Native the video player's native module and view manager, each built with the same
 * React context, as one-element lists that cannot be changed.
 */
package com.garronix.react.modules.videoplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The video player's module and view manager.
 */
public class VideoPlayerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new instance is made on each call, so every React context gets its own module.
        return Collections.<NativeModule>singletonList(new VideoResourceManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new VideoPlayerViewManager(reactContext));
    }
}
