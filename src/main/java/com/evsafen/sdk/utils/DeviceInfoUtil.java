package com.evsafen.sdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Pair;

import java.io.File;

/**
 * Device and runtime facts, and the app exit/restart actions.
 */
public class DeviceInfoUtil {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk"};

    private static String splashClassName;

    /**
     * True when an su binary or Superuser app is on the device.
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's total PSS in kB.
     */
    public static long getAppRam(Application application) {
        Debug.MemoryInfo info = new Debug.MemoryInfo();
        Debug.getMemoryInfo(info);
        return info.getTotalPss();
    }

    /**
     * Available and total device memory in MB, or null when unknown.
     */
    public static Pair<Double, Double> getDeviceRam(Application application) {
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return new Pair<>(info.availMem / 1048576.0, info.totalMem / 1048576.0);
    }

    /**
     * Finishes the activity, if one is given, and ends the process.
     */
    public static void exitApp(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Starts the launcher activity in a new task and ends this process.
     */
    public static void restart(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
        exitApp(context);
    }

    /** Reloading the app is a restart. */
    public static void reloadApp(Context context) {
        restart(context);
    }

    /**
     * Remembers the launcher (splash) activity of the app.
     */
    public static void initDeviceInfo(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = intent == null ? null : intent.getComponent();
        if (component != null) {
            splashClassName = component.getClassName();
        }
    }

    public static String getSplashClassName() {
        if (splashClassName == null && AppContextHolder.getContext() != null) {
            initDeviceInfo(AppContextHolder.getContext());
        }
        return splashClassName;
    }
}
