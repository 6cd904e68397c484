/*
 * Application subclass that records an elapsed-realtime boot mark and keeps the application
 * instance in a static field.
 */
package com.evsafen.sdk.tinker;

import android.content.Context;
import android.os.SystemClock;

import com.evsafen.sdk.utils.MainProcessChecker;
import com.evsafen.standardwormpex.application.StandardEvsafenApplication;

public class BaseApplication extends StandardEvsafenApplication {
    private static Context mContext;
    public static long sInitBootTime;

    @Override
    public void onCreate() {
        super.onCreate();
        if (!MainProcessChecker.isMainProcess(this)) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Taken before super.attachBaseContext, so it is the earliest point this class sees;
        // elapsedRealtime keeps counting through deep sleep.
        sInitBootTime = SystemClock.elapsedRealtime();
        super.attachBaseContext(base);
        // Only the first instance is stored; later calls leave mContext unchanged.
        if (mContext == null) {
            mContext = this;
        }
    }

    private static Context getContext() {
        if (mContext == null) {
            throw new RuntimeException("");
        }
        return mContext;
    }
}
