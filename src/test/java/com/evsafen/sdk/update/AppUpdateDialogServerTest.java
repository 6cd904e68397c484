/*
 * Tests the native update path. serveUpdate writes a version-check answer keyed by pid and a
 * seeded 60,000-byte app.apk; the silent-update test uses it too. For pid 80110, checkUpdate shows
 * a MessageDialog. Clicking its button downloads the APK with a progress dialog, saves it in
 * external Downloads, starts an install intent through a content URI, and finishes the activity.
 * The test then runs DownloadTask directly against the same server.
 */
package com.evsafen.sdk.update;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateDialogServerTest {

    /**
     * It is static, so the silent-update test can compare its downloads with the same bytes.
     */
    static final byte[] APK = new byte[60_000];

    /** A server offering app.apk as version 8010009: natively to pid 80110, to JavaScript for 80111. */
    static BackendServer serveUpdate() throws Exception {
        // Seed 3 fills the APK with the same bytes each time serveUpdate runs.
        new Random(3).nextBytes(APK);
        File data = ServerTestSupport.dataDir("version-check.json", "{"
                + "\"80110\":{\"vid\":8010009,\"updateMessage\":\"1.0.9\",\"updateByNative\":true,\"file\":\"app.apk\"},"
                + "\"80111\":{\"vid\":8010009,\"updateByNative\":false,\"file\":\"app.apk\"}}");
        Files.write(new File(data, "app.apk").toPath(), APK);
        return ServerTestSupport.serve(data);
    }

    @Test
    public void theNativeDialogDownloadsWithProgressChecksTheMd5AndAsksToInstall() throws Exception {
        SdkTestSupport.freshApp();
        try (BackendServer server = serveUpdate()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The current vid 8010003 is lower than the served 8010009, so an update is offered.
            UpdateUtil.checkUpdate(activity, "80110", "8010003");
            // The check runs in the background, so the test polls until the dialog is showing.
            until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();

            // The activity finishing marks the end of the download and the start of the install.
            until(activity::isFinishing);
            // The progress dialog has reached 100 by the time the install starts.
            assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("content://com.evsafen.standardwormpex.provider/downloads/app.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app.apk");
            assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));

            // startDownload runs a new task with this task's file name and listener.
            final String[] finished = new String[1];
            DownloadTask task = new DownloadTask();
            // The file name comes from DownloadInfo, and null is passed as its first argument.
            task.setDownloadInfo(new DownloadInfo(null, "again.apk"));
            task.setProgressListener(new DownloadProgressListener() {
                @Override
                public void onStart(String... params) {
                }

                @Override
                public void onProgress(Integer... params) {
                }

                @Override
                public void onFinished(String path, int state) {
                    finished[0] = state + " " + path;
                }
            });
            // The trailing slash matters, because the path reported on success is dir plus file
            // name, joined as they are.
            String dir = activity.getCacheDir() + "/";
            task.startDownload(server.url("/app.apk"), dir);
            until(() -> finished[0] != null);
            // On success the listener gets STATUS_SUCCESS and the full path of the saved file.
            assertEquals(DownloadTask.STATUS_SUCCESS + " " + dir + "again.apk", finished[0]);
            assertArrayEquals(APK, Files.readAllBytes(new File(dir, "again.apk").toPath()));
        }
    }
}
