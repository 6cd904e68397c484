/*
 * Keeps an estimate of server time by pairing a server timestamp with the device's monotonic
 * elapsed-realtime reading for it, then adding the time elapsed since. ServerTimeRequester feeds
 * pairs into saveServerTime, which updates the in-memory pair only while the app is in the
 * foreground but always persists the pair's difference together with a boot marker. The static
 * initializer reloads that persisted difference and keeps it only when the device appears not to
 * have rebooted. getServerTime tries sources in order: the in-memory pair, then the persisted
 * difference, then the device clock. resetServerTime clears the in-memory pair when the app goes
 * to the background.
 */
package com.evsafen.sdk.info;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.PrefUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

public class ServerTimeHolder {
    private static final String TAG = "ServerTimeHolder";
    //记录上一次开机时间
    private static final String PRE_BOOT_TIME_KEY = "pre_boot_time";
    //记录上一次开机时刻
    private static final String PRE_POWER_ON_TIME_KEY = "pre_power_on_time";
    //记录上一次服务器时间与开机时间差
    private static final String DIFF_TIME_KEY = "diff_time";
    //开机时间是否可信，默认可信
    private static final String IS_BOOT_TIME_DEPENDABLE_KEY = "is_boot_time_dependable";

    //服务器时间
    private static long serverTime;
    //服务器时间的开机时间
    private static long bootTime;
    //上次服务器时间与开机时间差
    private static long lastServerTime;
    //是否有上次服务器时间
    private static volatile boolean hasLastServerTime = false;
    /**
     * Guards serverTime and bootTime so a reader never sees one of them updated without the other.
     */
    private static final Object lock = new Object();

    static {
        // Runs once, when the class is first used, so the persisted difference is loaded before
        // any getter runs.
        initFromPrefs();
    }

    /**
     * Preferences are written even in the background, so a later process on the same boot can
     * reuse this sync through initFromPrefs.
     */
    public static void saveServerTime(long serverTime, long bootTime) {
        //仅在前台时更新内存中的时间
        if (ActivityMonitorInit.isForeground()) {
            Logger.error(TAG, "Init ServerTime: the app is on Foreground and update the servertime");
            synchronized (lock) {
                ServerTimeHolder.serverTime = serverTime;
                ServerTimeHolder.bootTime = bootTime;
            }
        }

        //记录该次服务器(客户端)时间与开机时间
        long clientTime = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Wall-clock time minus time since boot estimates the wall-clock instant the device
        // started. initFromPrefs compares this value with the next launch's estimate to detect a
        // reboot.
        long powerOnTime = clientTime - elapsedRealtime;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(PRE_BOOT_TIME_KEY, bootTime);
        // Stored as serverTime - bootTime so that adding any later elapsedRealtime from the same
        // boot gives server time. For example, 1,000,000 - 50,000 = 950,000, and at elapsed 60,000
        // the estimate is 1,010,000.
        editor.putLong(DIFF_TIME_KEY, serverTime - bootTime);
//        检测开机时间，每次服务时间都会从服务器更新，powerOnTime 是精确到1秒的，所以用1秒的误差来判断是 REBOOT 状态。
        editor.putLong(PRE_POWER_ON_TIME_KEY, powerOnTime);
        // apply updates the in-memory preferences at once and writes them to disk asynchronously.
        editor.apply();

        Logger.error(TAG, "Init ServerTime: " + PrefUtils.getLong(DIFF_TIME_KEY, 0l));
        StringBuilder b = new StringBuilder();
        b.append("Success record serverTime:").append(serverTime).append(", bootTime:").append(bootTime).append(", diffTime:").append(serverTime - bootTime).append(", powerOnTime:").append(powerOnTime);
        Logger.record(TAG, b.toString());
    }

    /**
     * The dependability flag defaults to true and is read outside the lock because it lives in
     * preferences. Without a synced pair, the persisted difference is used only if initFromPrefs
     * accepted it and the flag is still set; otherwise the device clock is used.
     */
    public static long getServerTime() {
        boolean bootTimeDependable = PrefUtils.getBoolean(IS_BOOT_TIME_DEPENDABLE_KEY, true);
        Logger.error(TAG, "getServerTime() bootTimeDependable is " + bootTimeDependable);
        long serverTime;
        synchronized (lock) {
            if (ServerTimeHolder.serverTime == 0l || ServerTimeHolder.bootTime == 0l) {
                // lastServerTime and hasLastServerTime are assigned only in initFromPrefs. This
                // branch therefore uses the difference saved before this process started, not one
                // saved later by saveServerTime.
                if (hasLastServerTime && bootTimeDependable) {
                    Logger.error(TAG, ":getServerTime() use lastServerTime and bootTime is Dependable");
                    serverTime = lastServerTime + SystemClock.elapsedRealtime();
                } else {
                    Logger.error(TAG, ":getServerTime() use clientTime");
                    //未同步时间
                    serverTime = System.currentTimeMillis();
                }
            } else {
                Logger.error(TAG, "getServerTime() use serverTime");
                serverTime = toServerTime(SystemClock.elapsedRealtime());
            }
        }
        return serverTime;
    }

    /**
     * Decides whether the persisted difference still applies. Example: the stored power-on instant
     * is 1,000,000; now the clock reads 1,200,400 with elapsed 200,000, giving 1,000,400, only 400
     * ms away, and 200,000 exceeds the stored bootTime, so the same boot is assumed. A reboot, or
     * a wall-clock change of more than a second, moves the estimate and clears all three keys.
     */
    private static void initFromPrefs() {
        final StringBuilder sb = new StringBuilder();
        long preBootTime = PrefUtils.getLong(PRE_BOOT_TIME_KEY, 0l);
        long prePowerOnTime = PrefUtils.getLong(PRE_POWER_ON_TIME_KEY, 0l);
        lastServerTime = PrefUtils.getLong(DIFF_TIME_KEY, 0l);

        if (preBootTime != 0 && prePowerOnTime != 0 && lastServerTime != 0) {
            long clientTime = System.currentTimeMillis();
            long bootTime = SystemClock.elapsedRealtime();
            long powerOnTime = clientTime - bootTime;
            long diffBootTime = powerOnTime - prePowerOnTime;
            // Both conditions must hold: the power-on instant must match within one second, and
            // elapsed time must have moved past the recorded bootTime, as it does within one boot.
            if (Math.abs(diffBootTime) <= 1000L &&
                    bootTime > preBootTime) {//当前开机并未重启
                Logger.error("tz", ":getServerTime() success use LastServerTime");
                hasLastServerTime = true;

                // Stores this launch's measurement so the next launch compares against it rather
                // than against an older one.
                PrefUtils.putLong(PRE_POWER_ON_TIME_KEY, clientTime - bootTime);
                sb.append("The phone hasn't reboot before.");
            } else {
                // Wipes the keys in preferences and in memory, so hasLastServerTime stays false
                // and getServerTime falls back to the device clock until the in-memory pair is
                // set.
                PrefUtils.putLong(PRE_BOOT_TIME_KEY, 0l);
                PrefUtils.putLong(DIFF_TIME_KEY, 0l);
                PrefUtils.putLong(PRE_POWER_ON_TIME_KEY, 0l);
                prePowerOnTime = 0;
                preBootTime = 0;
                lastServerTime = 0;
                Logger.error(TAG, ": PRE_POWER_ON is true and reset servertime");
                sb.append("The phone has reboot before.");
            }
            sb.append("Init serverTime use ");
            if (hasLastServerTime) {
                sb.append("lastServerTime.");
            } else {
                sb.append("clientTime.");
            }
            sb.append(" ClientTime=").append(System.currentTimeMillis()).append(" BootTime=").append(bootTime).append(" PowerOnTime=").append(powerOnTime).append(" diffBootTime=").append(powerOnTime - prePowerOnTime);
        } else {
            sb.append("clientTime.");
        }
        sb.append(" PreBootTime=").append(preBootTime).append(" PrePowerOnTime=").append(prePowerOnTime).append(" DiffTime=").append(lastServerTime);
        // The summary is recorded later through the main-thread handler, not during class
        // initialization.
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                Logger.record(TAG, sb.toString());
            }
        });
    }

    /**
     * Unlike getServerTime, returns 0 instead of a fallback when no pair is held in memory, so
     * callers can tell a synced time from none.
     */
    public static long getElapsedServerTime() {
        long serverTime;

        synchronized (lock) {
            if (ServerTimeHolder.serverTime == 0l || ServerTimeHolder.bootTime == 0l) {
                //未同步服务器时间
                serverTime = 0l;
            } else {
                serverTime = toServerTime(SystemClock.elapsedRealtime());
            }
        }
        return serverTime;
    }

    /**
     * Example: serverTime 1,000,000 paired with bootTime 50,000 and queried at elapsed 60,000
     * gives 1,010,000. Both callers hold lock.
     */
    private static long toServerTime(long elapsedRealtime) {
        return ServerTimeHolder.serverTime + elapsedRealtime - ServerTimeHolder.bootTime;
    }

    /**
     * Called when the app goes to the background. Until the next sync, getElapsedServerTime
     * returns 0 and getServerTime falls back.
     */
    public static void resetServerTime() {
        // Both getters treat either field being zero as unsynced, so zeroing both here is enough.
        synchronized (lock) {
            ServerTimeHolder.bootTime = 0l;
            ServerTimeHolder.serverTime = 0l;
        }
    }
}
