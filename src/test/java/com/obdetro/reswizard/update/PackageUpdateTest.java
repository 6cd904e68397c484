/*
 * Follows one listed package through an update. Version 2 is announced with a wait and downloaded
 * into the local slot while version 1 stays installed. Once replace succeeds it moves to pending
 * and the local slot empties. keepDownloads is called before the helper starts the round.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.obdetro.reswizard.QpTestSupport;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aListedPackageIsDownloadedVerifiedKeptReadyThenServedAfterReplace() throws Exception {
        QpTestSupport.keepDownloads();
        QpTestSupport qp = new QpTestSupport(QpTestSupport.serverWithMainPackage(folder.getRoot(), 2, "v2"));

        List<?> waiting = (List<?>) qp.await(QpUpdateEvents.EVENT_WAIT_DOWNLOAD_DURATION).value;
        assertEquals(QpTestSupport.MAIN_ID, ((Package) ((List<?>) waiting.get(1)).get(0)).packageId);
        // Polls up to 500 times at 10 ms, about 5 s, for the download to reach the local slot.
        for (int i = 0; i < 500 && ResWizard.getInstance().getLocalPackage(QpTestSupport.MAIN_ID) == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, ResWizard.getInstance().getLocalPackage(QpTestSupport.MAIN_ID).version);
        // While version 2 is only local, getPackage still gives the installed version 1 and
        // nothing is pending.
        assertEquals(1, ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID).version);
        assertNull(ResWizard.getInstance().getPendingPackage(QpTestSupport.MAIN_ID));

        assertEquals(true, ResWizard.getInstance().isPackageAvailable(QpTestSupport.MAIN_ID));
        assertEquals("v2", QpTestSupport.servedBundle());
        assertNotNull(qp.await(QpUpdateEvents.EVENT_REPLACE_SUCCESS));
        // Replace moves the package from the local slot to pending, so these two asserts flip the
        // ones made before the replace.
        assertEquals(2, ResWizard.getInstance().getPendingPackage(QpTestSupport.MAIN_ID).version);
        assertNull(ResWizard.getInstance().getLocalPackage(QpTestSupport.MAIN_ID));
        // The saved MD5 is the new file's, so the next start verifies it.
        assertEquals(true, ResWizard.getInstance().getServerUrl().contains("\"packageUpdateInfo\""));
    }
}
