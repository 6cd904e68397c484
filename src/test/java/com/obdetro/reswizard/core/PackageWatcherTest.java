/*
 * Lets the start step install the main package, then waits up to 5 s for its security state to
 * reach STATE_PASSED. Next it appends one byte to the installed file and polls the main looper for
 * a toast. The toast must appear while the process is still alive, and the process must be killed
 * within a further 2 s of looper time.
 */
package com.obdetro.reswizard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.obdetro.reswizard.QpTestSupport;
import com.obdetro.reswizard.core.model.Package;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PackageWatcherTest {

    @Test
    public void changingAVerifiedPackageFileWarnsAndEndsTheApp() throws Exception {
        new QpTestSupport(null);
        Package main = ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID);
        // The file is changed only after the check has passed, so the change counts against a
        // verified package.
        for (int i = 0; i < 500 && main.isSecurity != PackageSecurityManager.STATE_PASSED; i++) {
            Thread.sleep(10);
        }
        // Opened in append mode, so the byte is added at the end and the file's length changes.
        try (FileOutputStream out = new FileOutputStream(ResWizard.getInstance().scanManager.getPackageFile(QpTestSupport.MAIN_ID), true)) {
            out.write('X');
        }
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertEquals("关键性文件遭篡改, 请重启App", ShadowToast.getTextOfLatestToast());
        // The warning comes first; the process is still alive when the toast shows, and is killed
        // only after more looper time.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
