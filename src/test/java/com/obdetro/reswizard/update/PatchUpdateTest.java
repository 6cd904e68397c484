/*
 * Puts main version 2 on the server and makes a bsdiff patch to it from the built-in version 1
 * asset. It then checks that the update uses the patch: version 2 is served and installed, the
 * patch is fetched once, and the full package is never fetched.
 */
package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;

import com.obdetro.reswizard.QpTestSupport;
import com.obdetro.reswizard.core.ResWizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PatchUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPatchFromTheInstalledVersionIsAppliedAndServed() throws Exception {
        File data = QpTestSupport.serverWithMainPackage(folder.getRoot(), 2, "v2 by patch");
        // The installed version 1 is the built-in asset; Debian's bsdiff makes the patch to 2.
        File old = folder.newFile("v1.qp");
        // REPLACE_EXISTING is needed because newFile has already created the empty target, and
        // Files.copy would otherwise throw.
        Files.copy(new File("src/main/assets/" + QpTestSupport.MAIN_ID + ".qp").toPath(), old.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        File patch = new File(data, "packages/main.qp.1.patch");
        // bsdiff must be on the test machine's path; any nonzero exit code fails the test at this
        // assert.
        assertEquals(0, new ProcessBuilder("bsdiff", old.getPath(), new File(data, "packages/main.qp").getPath(),
                patch.getPath()).inheritIO().start().waitFor());

        QpTestSupport qp = new QpTestSupport(data);
        qp.await(QpUpdateEvents.EVENT_REPLACE_SUCCESS);

        assertEquals("v2 by patch", QpTestSupport.servedBundle());
        assertEquals(2, ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID).version);
        assertEquals(1, qp.server.received("/packages/main.qp.1.patch").size());
        assertEquals(0, qp.server.received("/packages/main.qp").size());
    }
}
