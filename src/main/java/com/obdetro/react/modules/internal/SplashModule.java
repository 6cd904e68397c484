/*
 * Lets JS dismiss the native splash screen while enforcing a 3 second deadline. Native code
 * installs a dismiss action with setRemoveSplashCallback or setSplashView, which also schedules
 * the dismisser on the main handler. JS later calls dismissNativeSplash, which cancels that timer,
 * runs the action once on the UI thread and reports its result. If the timer fires first,
 * non-production builds throw and production builds dismiss anyway. removeSplashCallback being
 * non-null marks a dismiss still pending, and it is nulled after use.
 */
package com.obdetro.react.modules.internal;

import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.concurrent.TimeoutException;

/**
 * 用于关闭原生splash
 */
public class SplashModule extends ReactContextBaseJavaModule {
    public static final String TAG = "JS接锅";
    private RemoveSplashCallback removeSplashCallback;

    @Override
    public String getName() {
        return "RNXSplashManager";
    }

    public SplashModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public interface RemoveSplashCallback {
        /**
         * @return 是否成功dismiss
         */
        boolean dismiss();
    }

    /**
     * Calling again cancels the previous timer, starts a new 3 second one and replaces the pending
     * action.
     */
    public void setRemoveSplashCallback(RemoveSplashCallback removeSplashCallback) {
        if (this.removeSplashCallback != null)
            Logger.warn(TAG, "quickly set splash twice");
        ThreadUtils.getMainHandler().removeCallbacks(dismisser);
        ThreadUtils.getMainHandler().postDelayed(dismisser, 3000L);
        this.removeSplashCallback = removeSplashCallback;
    }

    /**
     * Shows {@code splashView} until JS dismisses the native splash; dismissing hides it.
     */
    public void setSplashView(final View splashView) {
        setRemoveSplashCallback(new RemoveSplashCallback() {
            @Override
            public boolean dismiss() {
                splashView.setVisibility(View.GONE);
                return true;
            }
        });
    }

    @ReactMethod
    public void dismissNativeSplash(final Callback callback) {
        // With nothing pending, JS gets false at once and no work is posted.
        if (removeSplashCallback == null) {
            Logger.warn(TAG, "callback not set or dismiss twice");
            callback.invoke(false);
            return;
        }
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The timer is cancelled first, and the null check repeats because the dismisser
                // may have run on the main thread before this runnable did.
                ThreadUtils.getMainHandler().removeCallbacks(dismisser);
                if (removeSplashCallback == null) {
                    Logger.warn(TAG, "slower than 3 seconds timeout");
                    return;
                }
                // JS receives the action's result, then the action is cleared so a second call
                // reports false.
                callback.invoke(removeSplashCallback.dismiss());
                removeSplashCallback = null;
            }
        });
    }

    private Runnable dismisser = new Runnable() {
        @Override
        public void run() {
            if (removeSplashCallback != null) {
                Logger.warn(TAG, "3 seconds not dismiss");
                // Outside production a missed deadline throws on the main thread; in production
                // the splash is removed and cleared instead.
                if (!GlobalEnv.isProduct()) {
                    throw new RuntimeException(TAG, new TimeoutException("it has already 3 seconds"));
                } else {
                    removeSplashCallback.dismiss();
                    removeSplashCallback = null;
                }
            }
        }
    };
}
