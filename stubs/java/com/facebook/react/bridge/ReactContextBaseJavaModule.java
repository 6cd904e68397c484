// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Base class of native modules that need their ReactApplicationContext.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {

    protected final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    @Nullable
    protected final Activity getCurrentActivity() {
        return mReactApplicationContext.getCurrentActivity();
    }

    /**
     * Fork: see ReactContext.getCurrentActivitySynchronized.
     */
    protected final void getCurrentActivitySynchronized(
            ReactContext.CurrentActivitySynchronizeOperator operator) {
        mReactApplicationContext.getCurrentActivitySynchronized(operator);
    }

    /**
     * Constants exported to JavaScript.
     */
    @Nullable
    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void onReactInitialized() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }
}
