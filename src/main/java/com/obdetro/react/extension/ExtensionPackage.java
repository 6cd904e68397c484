package com.obdetro.react.extension;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.obdetro.react.modules.debugtool.DebugToolModule;
import com.obdetro.react.modules.internal.SplashModule;
import com.obdetro.react.views.hywebview.HyWebViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own native modules for JavaScript.
 */
public class ExtensionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SplashModule(reactContext));
        modules.add(new DebugToolModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        List<ViewManager> managers = new ArrayList<>();
        managers.add(new HyWebViewManager());
        return managers;
    }
}
