/*
 * Checks that a failed package download is reported on the bus with the HTTP status in the third
 * item of its value, and that the installed version 1 stays in use. It also checks that a new
 * update check is asked for with an Integer delay. After the main looper is moved on by that
 * delay, the download runs again and version 2 is served.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.bus.BusEvent;
import com.obdetro.reswizard.QpTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FailedDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aFailedDownloadIsReportedAndTheCheckRunsAgainTenSecondsLater() throws Exception {
        QpTestSupport qp = new QpTestSupport(QpTestSupport.serverWithMainPackage(folder.getRoot(), 2, "v2"));
        // Only the first request for the package gets status 500, so the later retry can succeed.
        qp.server.failNext("/packages/main.qp", 500, 1);

        List<?> failed = (List<?>) qp.await(QpUpdateEvents.EVENT_DOWNLOAD_FAILED).value;
        assertEquals(true, ((String) failed.get(2)).contains("500"));
        assertEquals("v1", "v" + com.obdetro.reswizard.core.ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID).version);

        synchronized (qp.events) {
            BusEvent retry = null;
            for (BusEvent event : qp.events) {
                if (event.code == QpUpdateEvents.EVENT_REQUEST_UPDATE && event.value instanceof Integer) {
                    retry = event;
                }
            }
            // The last update request with an Integer value is taken as the retry, and its 10000
            // ms delay is the span that idleFor advances below.
            assertEquals(10000, retry.value);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(qp.await(QpUpdateEvents.EVENT_REPLACE_SUCCESS));
        assertEquals("v2", QpTestSupport.servedBundle());
    }
}
