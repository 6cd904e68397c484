// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Creates and updates the native views of one JavaScript component type, named by getName().
 */
public abstract class ViewManager<T extends View> {

    private ReactApplicationContext mReactApplicationContext;

    public ViewManager() {
    }

    public ViewManager(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /**
     * Creates a view for the UIManager. A manager built without a context takes the view's.
     */
    public final T createView(ThemedReactContext reactContext) {
        if (mReactApplicationContext == null) {
            mReactApplicationContext = reactContext.getReactApplicationContext();
        }
        return createViewInstance(reactContext);
    }

    /**
     * Called when the view is removed for good.
     */
    public void onDropViewInstance(T view) {
    }

    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        return null;
    }

    @Nullable
    public Map<String, Object> getConstants() {
        return null;
    }

    protected ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }
}
