/*
 * Imitates a restart after a run that stopped in force mode: the app's onCreate stores the
 * force-update flag before the real startup runs. The test shows that the start is held while no
 * server can be reached. Once a backend listing a forced version 3 is attached, the RN-ready
 * message must come after the force-update end event, and version 3 must be the running bundle.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.MainApplication;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.reswizard.QpTestSupport;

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

/** The app starts again after a run that stopped in force mode, with no server reachable at first. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ForceModeRestartTest.App.class)
public class ForceModeRestartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so the flag is stored before super.onCreate() starts
            // the application.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean(ResWizardUpdater.FORCE_UPDATE_KEY, true).commit();
            super.onCreate();
        }
    }

    @Test
    public void theKeptForceModeHoldsTheStartUntilTheForcedPackageIsInPlace() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        String ready = StringRegistry.lookup(StartupLogMessages.MSG_INIT_RNX_OK);
        StartApp.start(events);
        assertFalse("held in force mode", events.contains(ready));
        // The start's project is only recorded while suspended: no manager yet, none resumed.
        assertNull(ReactInitManager.getInstance().getActiveManager());

        File data = QpTestSupport.serverWithMainPackage(folder.getRoot(), 3, "v3 forced", "{\"force\":true}");
        // The backend customizer is added only after the held start was checked, so the part of
        // the start before it ran with no reachable server.
        HttpClientHolder.addCustomizer(new BackendServer(data).start().hostRewriter());
        QpTestSupport.idleUntil(events, ready, 1);
        String end = StringRegistry.lookup(QpUpdateEvents.EVENT_FORCE_UPDATE_END);
        assertTrue(events.contains(end));
        // The list keeps arrival order, so a larger index means the ready message was recorded
        // after the force-update end.
        assertTrue(events.indexOf(ready) > events.indexOf(end));
        assertTrue(QpTestSupport.runningBundle().contains("v3 forced"));
    }
}
