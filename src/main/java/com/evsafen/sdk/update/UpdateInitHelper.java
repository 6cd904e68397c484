/*
 * When the UPDATE_ENABLED config entry is true, registers Application lifecycle callbacks that
 * wait for the first activity to resume. That callback unregisters itself and starts
 * UpdateUtil.checkUpdate with the resumed activity and the GlobalEnv pid and vid. The check
 * therefore runs once per registration, always with an activity in the foreground as its context.
 */
package com.evsafen.sdk.update;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evsafen.GlobalEnv;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

/**
 * When enabled, checks for a new app version once, on the first activity that resumes.
 */
public class UpdateInitHelper {

    /**
     * Defaults to false, so init does nothing unless config turns it on; only the value at the
     * moment init runs matters.
     */
    @ConfigEntry(key = "UPDATE_ENABLED", defaultValue = "false")
    public static boolean enabled;

    @ApplicationInit
    public static void init(final Application application) {
        if (!enabled) {
            return;
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Unregistering comes before the check, so later resumes do not start another
                // check, even if checkUpdate throws.
                application.unregisterActivityLifecycleCallbacks(this);
                UpdateUtil.checkUpdate(activity, GlobalEnv.getPid(), GlobalEnv.getVid());
            }

            // The remaining callbacks are empty because only the first resume matters.
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
