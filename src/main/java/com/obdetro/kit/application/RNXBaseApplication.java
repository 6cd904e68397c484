/*
 * Base Application that installs MultiDex, records main-process start time, logs a behaviour event
 * when the UI is hidden, and requires subclasses to supply a splash image id.
 */
package com.obdetro.kit.application;

import android.content.Context;
import android.os.SystemClock;
import android.support.multidex.MultiDex;

import com.obdetro.react.utils.AppUtils;
import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.Logger;

public abstract class RNXBaseApplication extends BaseApplication {

    /**
     * elapsedRealtime milliseconds at main-process onCreate; stays 0 in other processes.
     */
    public static long applicationCreated;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that secondary dex files are loadable before onCreate
        // runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (AppUtils.isMainProcess(this)){
            applicationCreated = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        //只处理主进程
        if (AppUtils.isMainProcess(this) && level >= TRIM_MEMORY_UI_HIDDEN){
            Logger.logEvent("behavior_type", "b");
        }
    }

    public abstract int getSplashImageId();
}
