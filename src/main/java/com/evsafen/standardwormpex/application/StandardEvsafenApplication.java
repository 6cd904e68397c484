/*
 * Runs the app's startup initialisers only in the main process, so secondary processes of the same
 * app skip them. The main process is the one whose name equals the package name. There,
 * Initializer.init() runs first, and then each MethodProvider registered under ApplicationInit is
 * invoked in list order with this Application.
 */
package com.evsafen.standardwormpex.application;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.evsafen.standardwormpex.annotation.Initializer;
import com.evsafen.standardwormpex.annotation.ProviderRegistry;
import com.evsafen.standardwormpex.annotation.MethodProvider;

import java.util.List;

public class StandardEvsafenApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        if (StandardEvsafenApplication.isMainProcess(this)) {
            Initializer.init();
            List<MethodProvider> pl = ProviderRegistry.getProvideList(ApplicationInit.class);
            if (pl != null) {
                for (MethodProvider m : pl) {
                    m.invoke(this);
                }
            }
        }
    }

    private static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    /**
     * Finds this process's name by matching its pid among the running app processes. It returns
     * null when that list is null or has no named match, and isMainProcess then returns false, so
     * all initialisation is skipped.
     */
    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo proInfo : runningApps) {
            if (proInfo.pid == android.os.Process.myPid()) {
                if (proInfo.processName != null) {
                    return proInfo.processName;
                }
            }
        }
        return null;
    }
}
