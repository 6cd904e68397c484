// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * A ViewManager for views without children. The fork can build it with its context.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {

    public SimpleViewManager() {
    }

    public SimpleViewManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }
}
