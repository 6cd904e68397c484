/*
 * End-to-end tests of FileDownloader against a local BackendServer serving 100,000 seeded random
 * bytes. start resets the FileDownloader singleton and writes the served file. It also plants a
 * partial file where the downloader looks for a resume point: the external files dir, under
 * partial/ and the MD5 hex of the URL. download then runs one transfer with the whole file's MD5
 * and polls until a success or error callback arrives. The tests cover resuming with Range,
 * restarting after a 416, and failing on a chunked body without a length.
 */
package com.evsafen.sdk.network;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderServerTest {

    private final byte[] bytes = new byte[100_000];
    private Application app;
    private BackendServer server;

    /** What a download reported: progress as "done/total", then the file or the error code. */
    static class Outcome extends FileDownloader.DownloadListener {
        /**
         * Callbacks arrive on the downloader's thread while the test thread polls, which is why
         * file and error are volatile.
         */
        final List<String> progress = new ArrayList<>();
        volatile File file;
        volatile Integer error;

        @Override
        public void onProgress(long downloadBytes, long totalBytes) {
            progress.add(downloadBytes + "/" + totalBytes);
        }

        @Override
        public void onSuccess(File outputFile) {
            file = outputFile;
        }

        @Override
        public void onError(int errorType, String message, Exception e) {
            error = errorType;
        }
    }

    private String start(int partialLength) throws Exception {
        app = SdkTestSupport.appWithUeLog();
        // Clearing the singleton through reflection makes getInstance build a fresh FileDownloader
        // for each test.
        SdkTestSupport.set("com.evsafen.sdk.network.FileDownloader", "instance", null);
        // Seed 7 makes the content the same on every run.
        new Random(7).nextBytes(bytes);
        File data = ServerTestSupport.dataDir();
        Files.write(new File(data, "f.bin").toPath(), bytes);
        server = ServerTestSupport.serve(data);
        String url = server.url("/f.bin");
        // The resume point is looked up by this path, so a name that differs from the URL's MD5
        // hex would start the download from zero.
        File partial = new File(app.getExternalFilesDir(null), "partial/" + ByteString.encodeUtf8(url).md5().hex());
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), Arrays.copyOf(bytes, partialLength));
        return url;
    }

    private Outcome download(String url, boolean openPartial) throws Exception {
        Outcome outcome = new Outcome();
        FileDownloader.getInstance().download(url, new File(app.getFilesDir(), "out/f.bin"), outcome, openPartial,
                ByteString.of(bytes).md5().hex());
        // The test waits for either callback, so an error ends the wait as well and is then
        // checked by the assertions.
        until(() -> outcome.file != null || outcome.error != null);
        return outcome;
    }

    @Test
    public void aPartialFileIsResumedWithRangeReportingProgressAndCheckedByMd5() throws Exception {
        // A 40,000-byte prefix of the real content is already on disk.
        String url = start(40_000);
        try {
            Outcome outcome = download(url, true);
            assertNull(outcome.error);
            assertArrayEquals(bytes, Files.readAllBytes(outcome.file.toPath()));
            assertEquals("bytes=40000-", server.received("/f.bin").get(0).headers.get("Range"));
            long first = Long.parseLong(outcome.progress.get(0).split("/")[0]);
            // The first progress report lies past the resume point by at most 2048 bytes, e.g.
            // 42,048, so progress counts the bytes already on disk.
            assertTrue(first > 40_000 && first <= 42_048);
            // Totals include the resumed prefix, and the last report is the whole file.
            assertEquals("100000/100000", outcome.progress.get(outcome.progress.size() - 1));
        } finally {
            server.close();
        }
    }

    @Test
    public void a416RestartsFromZeroAndAChunkedBodyWithoutLengthFails() throws Exception {
        // The 200,000-byte part is longer than the 100,000-byte file, so its Range cannot be
        // satisfied.
        String url = start(200_000);
        try {
            Outcome restarted = download(url, true);
            assertArrayEquals(bytes, Files.readAllBytes(restarted.file.toPath()));
            List<Received> asked = server.received("/f.bin");
            assertEquals("bytes=200000-", asked.get(0).headers.get("Range"));
            // The second request has no Range: after the 416 the download starts again from zero.
            assertNull(asked.get(1).headers.get("Range"));

            // This time the server sends a chunked body without a length, and resuming is turned
            // off.
            Outcome chunked = download(url + "?chunked=true", false);
            // Error code 6 comes before any progress report.
            assertEquals(Integer.valueOf(6), chunked.error);
            assertTrue(chunked.progress.isEmpty());
        } finally {
            server.close();
        }
    }
}
