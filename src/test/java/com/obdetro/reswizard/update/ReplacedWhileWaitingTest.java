/*
 * Opens the download latch at once instead of moving the clock past the two-minute wait, so the
 * replace happens while the start is still held. It then expects a single ready message, sent
 * after the new bundle is running.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.reswizard.QpTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** StartUpdateRoundTest's start, with main v2 put in place while the start still waits for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartUpdateRoundTest.App.class, instrumentedPackages = "com.obdetro.react.init")
public class ReplacedWhileWaitingTest {

    @Test
    public void theWaitingProjectIsRebuiltWithTheNewPackageAndReleasedOnce() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        String ready = StringRegistry.lookup(StartupLogMessages.MSG_INIT_RNX_OK);
        StartApp.start(events);
        assertFalse("held while main v2 may still come", events.contains(ready));

        // The download ends well before the two-minute wait; the main looper stands still meanwhile.
        StartUpdateRoundTest.download.countDown();
        String replaced = StringRegistry.lookup(QpUpdateEvents.EVENT_REPLACE_SUCCESS);
        // Polls up to 1200 times at 50 ms, about 60 s, for the replace event, without idling the
        // main looper.
        for (int i = 0; !events.contains(replaced); i++) {
            assertTrue("main v2 not put in place", i < 1200);
            Thread.sleep(50);
        }
        QpTestSupport.idleUntil(events, ready, 1);
        assertTrue(QpTestSupport.runningBundle().contains("v2 main"));
        // Exactly one ready message shows the held start was released once, with the rebuilt
        // project. StartUpdateRoundTest instead sees one release for v1 and a second for v2.
        assertEquals(1, Collections.frequency(events, ready));
    }
}
