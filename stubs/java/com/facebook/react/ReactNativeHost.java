// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

import android.app.Application;

import com.obdetro.react.init.ReactIniter;

import java.util.List;

/**
 * Holds the ReactInstanceManager of one project. The fork builds it for a ReactIniter.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    /**
     * Fork: builds the manager for this initer with getPackages() and keeps it.
     */
    public ReactInstanceManager createReactInstanceManager(ReactIniter initer) {
        mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(),
                getUseDeveloperSupport(), initer);
        return mReactInstanceManager;
    }

    /**
     * The manager built by createReactInstanceManager, or null before.
     */
    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    protected abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
