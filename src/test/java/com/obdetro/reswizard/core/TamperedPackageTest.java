/*
 * Sets up app storage as an earlier start would have left it. The main package file sits in the
 * "reswizard" directory with one byte changed, and the asset's .qpmd5 content is stored as its
 * expected MD5 in "reswizard_config". The start step then runs with the variant set to debug, and
 * the test waits up to 5 s for the update manager's state to read 0. The tampered file must then
 * be gone, with no package registered, nothing served, and one "localpackage" log of the failed
 * MD5 check.
 */
package com.obdetro.reswizard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkTestSupport;
import com.obdetro.reswizard.QpTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TamperedPackageTest {

    @Test
    public void aTamperedPackageFileIsDeletedAndReportedAtStart() throws Exception {
        // A package installed by an earlier start, whose file was changed since.
        Context app = SdkTestSupport.appWithUeLog();
        File file = new File(app.getDir("reswizard", Context.MODE_PRIVATE), QpTestSupport.MAIN_ID);
        // The file name is the package id itself, with no .qp extension, inside the app's private
        // "reswizard" directory.
        Files.copy(new File("src/main/assets/" + QpTestSupport.MAIN_ID + ".qp").toPath(), file.toPath());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // One byte, three before the end, is overwritten, so the file keeps its length but no
            // longer matches the stored MD5.
            raf.seek(raf.length() - 3);
            raf.write('X');
        }
        String md5 = new String(Files.readAllBytes(new File("src/main/assets/" + QpTestSupport.MAIN_ID + ".qpmd5").toPath()));
        // commit writes synchronously, so the expected MD5 is in place before the start step reads
        // the preferences.
        app.getSharedPreferences("reswizard_config", Context.MODE_PRIVATE).edit().putString(QpTestSupport.MAIN_ID, md5).commit();

        // The configure hook sets the variant after the build's config values are assigned and
        // before the start step runs.
        QpTestSupport qp = new QpTestSupport(null, () -> GlobalEnvInitHelper.variantName = "debug");
        for (int i = 0; i < 500 && PackageUpdateManager.state.get() != 0; i++) {
            Thread.sleep(10);
        }

        assertFalse(file.exists());
        assertNull(ResWizard.getInstance().getPackage(QpTestSupport.MAIN_ID));
        assertNull(QpTestSupport.servedBundle());
        // Exactly one log line for the tag: the failed check is reported once, naming the package.
        assertEquals(1, ShadowLog.getLogsForTag("localpackage").size());
        assertEquals(true, ShadowLog.getLogsForTag("localpackage").get(0).msg.startsWith("Check MD5 fail!file=" + QpTestSupport.MAIN_ID));
    }
}
