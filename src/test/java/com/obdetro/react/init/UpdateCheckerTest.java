/*
 * Checks that a downloaded update of the main package restarts the process only once the app has
 * left the foreground. A local BackendServer serves a version 2 main package, and downloads are
 * kept. The test polls for updates until the package is stored locally. It then advances the main
 * looper's clock, first with the React activity in front and then after pausing and stopping it,
 * and reads ShadowProcess to see whether the process was killed.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.reswizard.QpTestSupport;
import com.obdetro.reswizard.core.ResWizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aWaitingDownloadRestartsTheProcessOnceTheAppIsInTheBackground() throws Exception {
        ActivityController<?> react = StartApp.start(Collections.synchronizedList(new ArrayList<String>()));
        BackendServer server = new BackendServer(QpTestSupport.serverWithMainPackage(folder.getRoot(), 2, "v2")).start();
        HttpClientHolder.addCustomizer(server.hostRewriter());
        QpTestSupport.keepDownloads();
        // Each round asks ResWizard for an update, 50 ms apart, for at most 600 rounds (about 30
        // s), until the main package is local.
        for (int i = 0; ResWizard.getInstance().getLocalPackage(QpTestSupport.MAIN_ID) == null; i++) {
            assertTrue("no download kept", i < 600);
            ResWizard.getInstance().checkForUpdate();
            Thread.sleep(50);
        }

        // Three minutes of looper time with the activity still in front must not cause the
        // restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse("in the foreground nothing restarts", ShadowProcess.wasKilled(Process.myPid()));
        react.pause().stop();
        // Once the activity is stopped, two minutes of looper time are enough for the restart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
