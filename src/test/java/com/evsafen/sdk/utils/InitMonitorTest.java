/*
 * Checks that InitMonitor, once started and told the app is in the foreground, logs a StepTimeout
 * report carrying a MonitorUUID for a step still open when monitoring stops. Log output is
 * captured by swapping the Logger strategy, and the test polls because the report may arrive after
 * stopMonitor returns.
 */
package com.evsafen.sdk.utils;

import static com.evsafen.sdk.ServerTestSupport.until;

import android.app.Activity;
import android.os.SystemClock;

import com.evsafen.sdk.SdkTestSupport;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class InitMonitorTest {

    @Test
    public void aStepPastItsTimeoutInTheForegroundIsReportedWhenMonitoringStops() throws Exception {
        SdkTestSupport.freshApp();
        // Synchronized because info may be called from another thread while the poll below reads
        // the list.
        final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        Logger.setLogStrategy(new DefaultLogPrinter() {
            @Override
            public void info(String tag, String content) {
                reports.add(content);
            }
        });
        InitMonitor monitor = InitMonitor.getInstance();
        monitor.startMonitor(SystemClock.elapsedRealtime());
        monitor.setExpectedActivity(Activity.class).onForeground();
        // Still open 5 s later, past its 1 s timeout; no VIEW_ATTACH step in this run.
        monitor.startStep(InitMonitor.Step.INIT_BAIDU);
        // Moves the Robolectric clock that SystemClock.elapsedRealtime reads, so the open step
        // ages 5 s without waiting.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        monitor.stopMonitor(0);
        until(() -> {
            // Iterating a synchronized list needs its lock held by hand.
            synchronized (reports) {
                for (String report : reports) {
                    if (report.contains("\"StepTimeout\"") && report.contains("MonitorUUID")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
