/*
 * Registers the web login with React Native. Each call builds a new WebLoginModule for the given
 * context and a new WebLoginViewManager.
 */
package com.evsafen.lib.login.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * The web login's module and view manager for JavaScript.
 */
public class LoginModule implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList gives a fixed one-element list, so callers cannot add modules to it.
        return Collections.<NativeModule>singletonList(new WebLoginModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new WebLoginViewManager());
    }
}
