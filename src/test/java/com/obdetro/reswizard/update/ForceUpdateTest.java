/*
 * Records every bus event by its registered string, with a backend that lists a forced main
 * version 2 and delays its first download by 1.5 s. It keeps asking for checks until the forced
 * update has started, and only then starts the app. The test expects the React activity on top,
 * the order force start, force end, RN ready, and version 2 running.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.MainApplication;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.ReactActivity;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.reswizard.QpTestSupport;
import com.obdetro.reswizard.core.ResWizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ForceUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aForcedPackageHoldsTheStartUntilItIsInPlaceThenTheStartLoadsIt() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        RxBus.getInstance().observeEvents().subscribe(event -> events.add(StringRegistry.lookup(event.code)));
        File data = QpTestSupport.serverWithMainPackage(folder.getRoot(), 2, "v2 forced", "{\"force\":true,\"timeout\":10000}");
        BackendServer server = new BackendServer(data).start();
        HttpClientHolder.addCustomizer(server.hostRewriter());
        // Only the first request for the package is held for 1500 ms, which keeps the forced
        // update from ending before the loop below sees it begin.
        server.delayNext("/packages/main.qp", 1500, 1);
        // The start's own check found no server; a check is asked for again, as the JS updater does,
        // and the start begins once the forced update is under way.
        String forceStart = StringRegistry.lookup(QpUpdateEvents.EVENT_FORCE_UPDATE_START);
        // Polls every 50 ms and fails after 600 tries, about 30 s. A check is asked for only while
        // the server has seen no version-check request, so the polls do not stack up checks.
        for (int i = 0; !events.contains(forceStart); i++) {
            assertTrue("no forced update under way", i < 600);
            if (server.received("/app/version/check").isEmpty()) {
                ResWizard.getInstance().checkForUpdate();
            }
            Thread.sleep(50);
        }

        // The start is given a fresh list of its own; the order asserted below is read from the
        // bus events recorded at the top.
        Activity top = StartApp.start(Collections.synchronizedList(new ArrayList<String>())).get();

        assertEquals(ReactActivity.class, top.getClass());
        int end = events.indexOf(StringRegistry.lookup(QpUpdateEvents.EVENT_FORCE_UPDATE_END));
        assertTrue(end > events.indexOf(StringRegistry.lookup(QpUpdateEvents.EVENT_FORCE_UPDATE_START)));
        assertTrue(events.indexOf(StringRegistry.lookup(StartupLogMessages.MSG_INIT_RNX_OK)) > end);
        assertTrue(QpTestSupport.runningBundle().contains("v2 forced"));
    }
}
