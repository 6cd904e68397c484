/*
 * Forwards Application lifecycle events to ActivityHolder: creation adds a record, start and stop
 * set its started flag, and destruction removes it. Resume, pause and save-state events are
 * ignored. getInstance returns the one shared instance, and registering it twice would add two
 * records per created activity.
 */
package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The lifecycle callbacks that feed ActivityHolder.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final ActivityCallbacks INSTANCE = new ActivityCallbacks();

    public static Application.ActivityLifecycleCallbacks getInstance() {
        return INSTANCE;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ActivityHolder.onCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityHolder.onStarted(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clearing started on stop keeps stopped activities out of
        // ActivityHolder.hasForegroundActivity.
        ActivityHolder.onStarted(activity, false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityHolder.onDestroyed(activity);
    }
}
