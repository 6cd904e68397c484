// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The view a JavaScript application renders into. Here startReactApplication records the module
 * and props JavaScript would run and then tells the listeners the root view is initialized.
 */
public class ReactRootView extends FrameLayout {

    /**
     * Fork: hears that the application has started in this root view.
     */
    public interface OnRootViewInitializedListener {
        void rootViewInitialized();
    }

    private final List<OnRootViewInitializedListener> mListeners = new ArrayList<>();
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;
    private boolean mInitialized;

    public ReactRootView(Context context) {
        super(context);
    }

    /**
     * The listeners are called on the main thread after this returns.
     */
    public void startReactApplication(ReactInstanceManager reactInstanceManager,
            String moduleName, Bundle launchOptions) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = launchOptions;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mInitialized = true;
                List<OnRootViewInitializedListener> listeners = new ArrayList<>(mListeners);
                mListeners.clear();
                for (OnRootViewInitializedListener listener : listeners) {
                    listener.rootViewInitialized();
                }
            }
        });
    }

    /**
     * Fork: a listener registered after initialization is called at once.
     */
    public void registerOnRootViewInitialized(OnRootViewInitializedListener listener) {
        if (mInitialized) {
            listener.rootViewInitialized();
        } else {
            mListeners.add(listener);
        }
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
