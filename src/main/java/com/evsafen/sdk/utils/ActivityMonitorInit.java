package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app is in the foreground (at least one started activity) and tells
 * ForegroundListeners when that changes.
 */
public class ActivityMonitorInit {

    private static final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private static int startedCount;
    private static boolean registered;

    /**
     * A listener returns true from a callback when it is done; it is then removed.
     */
    public interface ForegroundListener {
        boolean onForeground();

        boolean onBackground();
    }

    public static synchronized void init(Application application) {
        if (registered) {
            return;
        }
        registered = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (startedCount++ == 0) {
                    dispatch(true);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedCount > 0 && --startedCount == 0) {
                    dispatch(false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isForeground() {
        return startedCount > 0;
    }

    public static boolean isBackground() {
        return !isForeground();
    }

    /**
     * With notifyNow, a listener added while the app is in the foreground gets onForeground at
     * once (and is not kept if it returns true).
     */
    public static void register(ForegroundListener listener, boolean notifyNow) {
        if (notifyNow && isForeground() && listener.onForeground()) {
            return;
        }
        listeners.add(listener);
    }

    private static void dispatch(boolean foreground) {
        for (ForegroundListener listener : listeners) {
            boolean done;
            if (foreground) {
                done = listener.onForeground();
            } else {
                done = listener.onBackground();
            }
            if (done) {
                listeners.remove(listener);
            }
        }
    }
}
