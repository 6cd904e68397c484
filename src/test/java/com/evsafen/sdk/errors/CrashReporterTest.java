/*
 * Checks the crash reporter from three sides under Robolectric. An uncaught exception, handled by
 * the reporter that CrashInitializer installs, is saved as a JSON crash record and then passed on
 * to the handler installed before it. collectCrashFiles joins the crash directory's files into
 * JSON array text plus a count, and deletes the empty ones. recoverLostCrash turns each
 * marker-separated record in the lost-crash file into a metric log on the UELogger looper.
 */
package com.evsafen.sdk.errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.evsafen.sdk.info.UELogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void uncaughtExceptionWritesCrashFileWithListenerFieldsThenReachesPreviousHandler() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        final AtomicReference<Throwable> previous = new AtomicReference<>();
        // This handler is the one the reporter must chain to. It is set before init so init sees
        // it as the previous handler, and the assertSame below proves the chain.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        // versionName is a static read when the crash record is built, so it must be set before
        // the crash; the record's appVersionName is expected to echo it.
        CrashInitializer.versionName = "1.0.3";
        CrashInitializer.init(app);

        RuntimeException crash = new IllegalStateException("boom");
        // The installed handler is called directly on the test thread instead of throwing. The
        // record is then written before the assertions run, and the test process keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, previous.get());
        Pair<String, Integer> files = CrashReporter.getInstance().collectCrashFiles(app);
        // first holds the JSON array text and second the record count. The test reads the record
        // at the last index, count minus one, which is index 0 when only this crash exists.
        JSONObject saved = new JSONArray(files.first).getJSONObject(files.second - 1);
        assertEquals("boom", saved.getString("crashMsg"));
        assertEquals(app.getPackageName(), saved.getString("applicationId"));
        assertEquals("1.0.3", saved.getString("appVersionName"));
        assertEquals("80110", saved.getString("pid"));
    }

    @Test
    public void collectCrashFilesDeletesEmptyFilesWithoutSkippingTheNextOne() throws IOException {
        Application app = SdkTestSupport.freshApp();
        File dir = app.getDir(CrashReporter.CRASH_DIR, Context.MODE_PRIVATE);
        // Each empty file sits right before a non-empty one. A loop that deleted a file and then
        // also stepped over the next name would miss "2" or "4".
        String[] names = {"1", "2", "3", "4"};
        String[] contents = {"", "{\"n\":2}", "", "{\"n\":4}"};
        for (int i = 0; i < names.length; i++) {
            try (FileWriter w = new FileWriter(new File(dir, names[i]))) {
                w.write(contents[i]);
            }
        }
        Pair<String, Integer> files = CrashReporter.getInstance().collectCrashFiles(app);
        // A count of 2 with two files left shows that both non-empty files were read and both
        // empty ones deleted.
        assertEquals(Integer.valueOf(2), files.second);
        assertEquals(2, dir.listFiles().length);
    }

    @Test
    public void lostCrashRecordsAreReportedAsMetricsAndTheFileDeleted() throws Exception {
        SdkTestSupport.appWithUeLog();
        File lost = CrashReporter.LOST_CRASH_FILE;
        lost.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(lost)) {
            // Two records, each opened by START_MARKER and followed by a position line and a text
            // line. Two resulting logs show that each marker block becomes one log.
            w.write(CrashReporter.START_MARKER + "\nposition1\nfirst\n" + CrashReporter.START_MARKER + "\nposition2\nsecond\n");
        }
        CrashReporter.getInstance().recoverLostCrash();
        // recoverLostCrash does its work on the UELogger handler's looper. Idling that looper runs
        // the work, so the file is gone and the logs are queued before the checks.
        Looper looper = UELogger.getInstance().getHandler().getLooper();
        shadowOf(looper).idle();

        assertFalse(lost.exists());
        CutAndRollManager.getInstance().flush();
        JSONArray logs = CutAndRollManager.getInstance().takeLogs();
        assertEquals(2, logs.length());
        // Index 1 is the second record, and its crash_info containing "second" shows the file
        // order is kept.
        JSONObject wmonitor = logs.getJSONObject(1).getJSONObject("wmonitor");
        assertEquals("lost_crash", wmonitor.getString("metricName"));
        assertTrue(wmonitor.getJSONObject("extra").getString("crash_info").contains("second"));
    }
}
