/*
 * Tests FileDownloader against answers made locally by SdkTestSupport, which gives every request a
 * 200 with the same body. One download has an expected MD5 that does not match and must report
 * error 7 with the target's path. Another resumes from a stale part file but receives the whole
 * body, which replaces the part. The test also checks that no file descriptor stays open inside
 * the partial directory.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.utils.Md5Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /** "ok", or the error code and message. */
    private static String download(String url, File target, boolean openPartial, String md5) throws Exception {
        // The one-element array carries the outcome out of the listener's callback thread, and the
        // latch marks when it is set.
        final String[] outcome = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        FileDownloader.getInstance().download(url, target, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess(File outputFile) {
                outcome[0] = "ok";
                done.countDown();
            }

            @Override
            public void onError(int errorType, String message, Exception e) {
                outcome[0] = errorType + " " + message;
                done.countDown();
            }
        }, openPartial, md5);
        // If neither callback arrives within 30 seconds, the test fails instead of hanging.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return outcome[0];
    }

    @Test
    public void aDownloadWhoseMd5DiffersFailsAndAWholeAnswerToAResumeReplacesThePart() throws Exception {
        Application app = SdkTestSupport.freshApp();
        SdkTestSupport.answerLocally(200, "file body");
        File target = new File(app.getFilesDir(), "f.bin");
        // The body "file body" does not match this expected MD5, so the download fails with code
        // 7. Its message names the target file.
        assertEquals("7 md5 mismatch: " + target.getAbsolutePath(),
                download("http://files.example/f.bin", target, false, "00000000000000000000000000000000"));

        // The local answer ignores Range: its 200 carries the whole file, which replaces the part.
        File part = new File(app.getExternalFilesDir(null), "partial/" + Md5Utils.md5("http://files.example/g.bin"));
        // The planted part holds "stale", which is not a prefix of the real body.
        Files.write(part.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok", download("http://files.example/g.bin", target, true, Md5Utils.md5("file body")));
        assertEquals("file body", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // Moving the part to the target left no descriptor open on it, once the callback's
        // closing block has run.
        ServerTestSupport.awaitCalls();
        // Each entry in /proc/self/fd is a link to what that descriptor has open, so any target
        // under the partial directory would fail the check.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertFalse(Files.readSymbolicLink(fd.toPath()).toString().startsWith(part.getParent()));
            } catch (IOException closedMeanwhile) {
            }
        }
    }
}
