/*
 * Drives the crash upload flow against a stub backend. Crash files and a dump file go into the
 * crash directory, a handleCrashInfo event is posted on RxBus, and the test checks both the event
 * codes the reporter posts back and what the server received. install swaps in a new bus and
 * reinstalls the reporter, so each phase starts as at app launch. The posted list gathers every
 * code seen on the bus, in order. The tests cover a retry after a 500, deletion after a 2xx, the
 * already-sent answer, the no-crash and single-crash cases, and the per-upload size limit.
 */
package com.evsafen.sdk.errors;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.CrashMessages;
import com.evsafen.sdk.bus.RxBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class CrashUploadServerTest {

    /**
     * Name of the dump file; the test expects it to arrive unchanged as the filename of the
     * multipart "files" part.
     */
    private static final String DUMP = "20240101120000--abcdefgh-abcd-abcd-abcdefgh-abcdefgh.dmp";

    /**
     * Synchronized because the bus subscriber may add codes on another thread while the test
     * thread reads the list through until and contains.
     */
    private final List<Integer> posted = Collections.synchronizedList(new ArrayList<Integer>());

    /** A new bus and the crash reporter installed on it, as at app start. */
    private void install(Application app) {
        SdkTestSupport.set("com.evsafen.sdk.bus.RxBus", "instance", null);
        // A no-op previous handler, so a crash fed to the reporter later ends there and does not
        // stop the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        CrashInitializer.init(app);
        // Subscribed after init, so only codes posted from now on are recorded, and their order
        // can be compared with indexOf.
        RxBus.getInstance().observeEvents().subscribe(e -> posted.add(e.code));
    }

    private static void post(int code) {
        RxBus.getInstance().post(new BusEvent(code));
    }

    private static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void crashFilesAndDumpsAreSentAFailureRetriesA2xxDeletesThemAndLaterAsksAreAlreadySent() throws Exception {
        Application app = SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            install(app);
            File dir = app.getDir(CrashReporter.CRASH_DIR, Context.MODE_PRIVATE);
            write(dir, "1700000000000", "{\"crashMsg\":\"a\"}");
            write(dir, "1700000000001", "{\"crashMsg\":\"b\"}");
            write(dir, DUMP, "MDMP");
            // Only the first POST to the report path gets a 500. The reporter then posts
            // sendCrashLogFailed and retries, so two report requests reach the server in all.
            server.failNext("/app/crash/report", 500, 1);

            post(CrashMessages.handleCrashInfo);
            // The upload runs off the test thread, so the test polls until success is posted
            // before reading server state.
            until(() -> posted.contains(CrashMessages.sendCrashLogSuccess));
            assertTrue(posted.contains(CrashMessages.sendCrashLogFailed));
            // With two crash files present, the one-crash code must not be posted.
            assertFalse(posted.contains(CrashMessages.onlyOneCrashLog));
            assertEquals(2, server.received("/app/crash/report").size());
            assertEquals(2, server.receivedCrashes().size());
            Received dumps = server.nativeCrashes().get(0);
            assertEquals(DUMP, dumps.part("files").filename);
            assertEquals("MDMP", dumps.part("files").text());
            assertTrue(dumps.part("params").text().contains("\"applicationId\":\"" + app.getPackageName() + "\""));
            // After the 2xx the directory is empty, so the dump file is deleted along with the
            // JSON records.
            assertEquals(0, dir.list().length);

            post(CrashMessages.handleCrashInfo);
            // Read with no wait: with nothing left to send, the last posted code must already be
            // crashLogAlreadySent, and the request count stays at 2.
            assertEquals(CrashMessages.crashLogAlreadySent, (int) posted.get(posted.size() - 1));
            assertEquals(2, server.received("/app/crash/report").size());
        }
    }

    @Test
    public void noCrashPostsNoneAndASingleCrashPostsOnlyOneBeforeItsSuccess() throws Exception {
        Application app = SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            install(app);
            post(CrashMessages.handleCrashInfo);
            // An empty crash directory answers noCrashInfo.
            assertTrue(posted.contains(CrashMessages.noCrashInfo));

            install(app);
            // Feeding the crash straight to the reporter writes exactly one crash file for the
            // next handleCrashInfo.
            CrashReporter.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            post(CrashMessages.handleCrashInfo);
            until(() -> posted.contains(CrashMessages.sendCrashLogSuccess));
            // The one-crash code must come before the success code in the posted order.
            assertTrue(posted.indexOf(CrashMessages.onlyOneCrashLog) < posted.indexOf(CrashMessages.sendCrashLogSuccess));
            assertEquals("boom", server.receivedCrashes().get(0).path("crashMsg").asText());

            // Three 60 kB crashes: the size limit sends two; the third stays for a later send.
            install(app);
            posted.clear();
            File dir = app.getDir(CrashReporter.CRASH_DIR, Context.MODE_PRIVATE);
            // Each record holds a 60,000-character message, so three of them go past the limit one
            // upload allows.
            String big = "{\"crashMsg\":\"" + new String(new char[60000]).replace('\0', 'x') + "\"}";
            for (int i = 0; i < 3; i++) {
                write(dir, "170000000000" + i, big);
            }
            post(CrashMessages.handleCrashInfo);
            until(() -> posted.contains(CrashMessages.sendCrashLogSuccess));
            // Three in all: the single "boom" record from the earlier phase plus two of the big
            // ones. The third big file is left on disk.
            assertEquals(3, server.receivedCrashes().size());
            assertEquals(1, dir.list().length);
        }
    }
}
