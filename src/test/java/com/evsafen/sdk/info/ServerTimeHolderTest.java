/*
 * Checks how ServerTimeHolder rebuilds its offset from preferences. persist writes a boot time
 * just before now, the offset, and a power-on time. loadFromPrefs reruns initFromPrefs on them. A
 * power-on time matching this boot keeps the offset; one shifted a minute earlier is taken as a
 * reboot.
 */
package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.utils.PrefUtils;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeHolderTest {

    /**
     * Stored as diff_time; an unsynced read is expected to give this offset plus elapsedRealtime.
     */
    private static final long OFFSET = 1_700_000_000_000L;

    /** The holder's class initialisation, run again on the current preferences. */
    private static void loadFromPrefs() throws Exception {
        // Clearing hasLastServerTime lets initFromPrefs act as on first load instead of keeping
        // earlier state.
        SdkTestSupport.set("com.evsafen.sdk.info.ServerTimeHolder", "hasLastServerTime", false);
        Method init = ServerTimeHolder.class.getDeclaredMethod("initFromPrefs");
        init.setAccessible(true);
        init.invoke(null);
        ServerTimeHolder.resetServerTime();
    }

    private static void persist(long powerOnShift) {
        long elapsed = SystemClock.elapsedRealtime();
        PrefUtils.putLong("pre_boot_time", elapsed - 1);
        PrefUtils.putLong("diff_time", OFFSET);
        // Wall clock minus elapsed time is this boot's start. A shift of 0 matches it; -60000 puts
        // it a minute earlier, so it reads as another boot.
        PrefUtils.putLong("pre_power_on_time", System.currentTimeMillis() - elapsed + powerOnShift);
    }

    @Test
    public void unsyncedReadsUseThePersistedOffsetOfThisBoot() throws Exception {
        SdkTestSupport.freshApp();
        persist(0);
        loadFromPrefs();
        // A 5 ms tolerance covers the time between the two clock reads. Elapsed server time stays
        // 0 because no sync ran.
        assertEquals(OFFSET + SystemClock.elapsedRealtime(), ServerTimeHolder.getServerTime(), 5);
        assertEquals(0, ServerTimeHolder.getElapsedServerTime());
    }

    @Test
    public void afterARebootTheOffsetIsClearedAndDeviceTimeUsed() throws Exception {
        SdkTestSupport.freshApp();
        persist(-60_000);
        loadFromPrefs();
        // After a reboot the holder falls back to device time, within 1 s. diff_time and
        // pre_boot_time are both reset to 0.
        assertEquals(System.currentTimeMillis(), ServerTimeHolder.getServerTime(), 1000);
        assertEquals(0, PrefUtils.getLong("diff_time", -1));
        assertTrue(PrefUtils.getLong("pre_boot_time", -1) == 0);
    }
}
