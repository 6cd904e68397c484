package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    @Test
    public void aDownloadWhoseMd5DiffersFailsWithTheMismatchCodeAndMessage() throws Exception {
        Application app = SdkTestSupport.freshApp();
        SdkTestSupport.answerLocally(200, "file body");
        final String[] error = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        File target = new File(app.getFilesDir(), "f.bin");
        FileDownloader.getInstance().download("http://files.example/f.bin", target, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess(File outputFile) {
                done.countDown();
            }

            @Override
            public void onError(int errorType, String message, Exception e) {
                error[0] = errorType + " " + message;
                done.countDown();
            }
        }, false, "00000000000000000000000000000000");

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("7 md5 mismatch: " + target.getAbsolutePath(), error[0]);
    }
}
