// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bridge of one React instance: its native modules, its JS queue and the ReactBridge that
 * keeps the scripts it was given.
 */
public class CatalystInstance {

    private final ReactContext mReactContext;
    private final ReactQueueConfiguration mReactQueueConfiguration;
    private final ReactBridge mBridge = new ReactBridge();
    private final List<NativeModule> mNativeModules = new CopyOnWriteArrayList<>();

    public CatalystInstance(ReactContext reactContext, ReactQueueConfiguration queueConfiguration) {
        mReactContext = reactContext;
        mReactQueueConfiguration = queueConfiguration;
    }

    public ReactQueueConfiguration getReactQueueConfiguration() {
        return mReactQueueConfiguration;
    }

    public ReactBridge getBridge() {
        return mBridge;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        return mReactContext.getJSModule(moduleInterface);
    }

    public void addNativeModules(Collection<? extends NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    public <T> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mNativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public List<NativeModule> getNativeModules() {
        return new ArrayList<>(mNativeModules);
    }

    public void destroy() {
        for (NativeModule module : mNativeModules) {
            module.onCatalystInstanceDestroy();
        }
        mReactQueueConfiguration.getJSQueueThread().quit();
    }
}
