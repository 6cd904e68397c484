/*
 * Exercises the RNXFileModule native module against a local BackendServer: a download that resumes
 * from a partial file, a download into a subfolder, and a failing download. Then come argument
 * checks, and reading, writing, appending, listing, hashing and deleting files in the cache and
 * data locations. Results come from promises settled while the main looper runs and from events
 * emitted to JS. The helpers settled, resolved and rejected wrap each call with a fresh promise
 * and check how it ended.
 */
package com.obdetro.react.modules.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.evsafen.sdk.utils.Md5Utils;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import okio.ByteString;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {

    @Test
    public void downloadsResumingAPartialFileThenReadsWritesListsAndDeletes() throws Exception {
        ReactContext context = StartApp.reactContext();
        FileModule module = JsSide.module(context, "RNXFileModule");
        StringBuilder text = new StringBuilder();
        // Builds just over 20000 bytes of numbered lines, so the first 8000 bytes form a real
        // prefix of the file.
        for (int i = 0; text.length() < 20000; i++) {
            text.append("line ").append(i).append('\n');
        }
        byte[] content = text.toString().getBytes(StandardCharsets.UTF_8);
        File data = Files.createTempDirectory("files").toFile();
        Files.write(new File(data, "report.txt").toPath(), content);
        Files.write(new File(data, "copy.txt").toPath(), content);
        try (BackendServer server = new BackendServer(data).start()) {
            String url = server.url("/report.txt");
            // Half of it came in an earlier, broken download of the same URL.
            File partialDir = new File(context.getExternalFilesDir(null), "partial");
            partialDir.mkdirs();
            // The partial file is named by the MD5 of its URL inside "partial" in the external
            // files dir. Its 8000 bytes are why the server later sees a Range of bytes=8000-.
            Files.write(new File(partialDir, Md5Utils.md5(url)).toPath(), Arrays.copyOf(content, 8000));

            PromiseImpl started = new PromiseImpl();
            // The promise resolves at once with the start message. Completion comes later as a
            // downloadFinishEvent with status 1.
            module.startDownload(url, "/sub/report.txt", null, true, started);
            assertEquals("start download success!!", started.getValue());
            HashMap<String, Object> finish = JsSide.awaitEvents(context, "downloadFinishEvent", 1).get(0);
            assertEquals("/sub/report.txt", finish.get("fileName"));
            assertEquals(1, finish.get("status"));
            // Only the rest of the file was requested, yet the progress events below report the
            // full length for both downloaded and total bytes.
            assertEquals("bytes=8000-", server.received("/report.txt").get(0).headers.get("Range"));
            List<HashMap<String, Object>> progress = JsSide.events(context, "downloadProgressEvent");
            assertEquals(content.length, progress.get(progress.size() - 1).get("downloadedBytes"));
            assertEquals(content.length, progress.get(0).get("totalBytes"));
            // The download lands under the external cache dir at the given name, with its leading
            // '/' dropped.
            File downloaded = new File(context.getExternalCacheDir(), "sub/report.txt");
            assertEquals(text.toString(), new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

            // A name with a subfolder and no leading '/'
            assertEquals("start download success!!", settled(p -> module.startDownload(server.url("/copy.txt"), "copy/report.txt", null, false, p)).getValue());
            // Finish events pile up in the context, so this download's event is the second one.
            assertEquals(1, JsSide.awaitEvents(context, "downloadFinishEvent", 2).get(1).get("status"));
            assertEquals(content.length, new File(context.getExternalCacheDir(), "copy/report.txt").length());

            // A missing file on the server still emits a finish event, but with a status other
            // than 1.
            module.startDownload(server.url("/missing.txt"), "missing.txt", null, false, new PromiseImpl());
            HashMap<String, Object> failed = JsSide.awaitEvents(context, "downloadFinishEvent", 3).get(2);
            assertEquals("missing.txt", failed.get("fileName"));
            assertNotEquals(1, failed.get("status"));
        }
        // These checks need no server: an empty url, an empty fileName, and a name containing ".."
        // are each rejected with their own message.
        assertEquals("url cannot be null!!", rejected(p -> module.startDownload("", "a.txt", null, false, p)));
        assertEquals("fileName cannot be null!!!", rejected(p -> module.startDownload("http://x.example/a", "", null, false, p)));
        assertEquals("fileName is invalid!", rejected(p -> module.startDownload("http://x.example/a", "../a.txt", null, false, p)));

        // A null location reads from the cache, where the first download was written. Length and
        // listing name "cache" and "/sub" for the same file.
        assertEquals(ByteString.of(content).md5().hex(), resolved(p -> module.getFileMd5("/sub/report.txt", null, p)).get("md5"));
        assertEquals(String.valueOf(content.length), resolved(p -> module.getLocalFileLength("/sub/report.txt", "cache", p)).get("fileLength"));
        assertEquals(text.toString(), resolved(p -> module.readFile("/sub/report.txt", null, p)).get("data"));
        assertEquals(Arrays.asList("report.txt"), resolved(p -> module.checkFileList("/sub", null, p)).get("fileList"));

        // Writing with false replaces the file and with true appends to it, so "one," and then
        // "two" read back as "one,two". Appending empty content is rejected with "error".
        assertEquals("succ", settled(p -> module.writeFile("notes.txt", "one,", "data", false, p)).getValue());
        assertEquals("succ", settled(p -> module.writeFile("notes.txt", "two", "data", true, p)).getValue());
        assertEquals("error", rejected(p -> module.writeFile("notes.txt", "", "data", true, p)));
        assertEquals("one,two", resolved(p -> module.readFile("notes.txt", "data", p)).get("data"));
        assertEquals(true, resolved(p -> module.checkFileExists("notes.txt", "data", p)).get("exists"));
        // After the delete the file is gone, and a second delete is rejected.
        assertEquals("succ", settled(p -> module.deleteFile("notes.txt", "data", p)).getValue());
        assertEquals(false, resolved(p -> module.checkFileExists("notes.txt", "data", p)).get("exists"));

        assertEquals("The file is not exists", rejected(p -> module.deleteFile("notes.txt", "data", p)));
        assertEquals("FileName can not be null!", rejected(p -> module.getFileMd5("", null, p)));
        // Names containing ".." are refused by read and exists checks, and list paths have their
        // own message. A folder that is not there gives "file not exists!".
        assertEquals("FileName is invalid!", rejected(p -> module.readFile("../../x", null, p)));
        assertEquals("FileName is invalid!", rejected(p -> module.checkFileExists("../x", null, p)));
        assertEquals("file path is invalid!", rejected(p -> module.checkFileList("/../..", null, p)));
        assertEquals("file not exists!", rejected(p -> module.checkFileList("/none", null, p)));
    }

    /**
     * Runs the call with a new promise and waits, running the main looper, until it is settled.
     */
    private static PromiseImpl settled(Consumer<PromiseImpl> call) {
        PromiseImpl promise = new PromiseImpl();
        call.accept(promise);
        return JsSide.settled(promise);
    }

    /**
     * Expects success: no message, and a WritableNativeMap value, which is returned as a HashMap.
     */
    private static HashMap<String, Object> resolved(Consumer<PromiseImpl> call) {
        PromiseImpl promise = settled(call);
        assertEquals(null, promise.getMessage());
        return ((com.facebook.react.bridge.WritableNativeMap) promise.getValue()).toHashMap();
    }

    /**
     * Expects a rejection and returns its message.
     */
    private static String rejected(Consumer<PromiseImpl> call) {
        PromiseImpl promise = settled(call);
        assertFalse(promise.isResolved());
        return promise.getMessage();
    }
}
