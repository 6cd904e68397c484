/*
 * Checks UELogHelper's spill-to-file and send order against the stub log server. Saves beyond the
 * memory batch go to an encrypted file under uelogs. Once started, the helper sends the memory
 * batch, keeps it after a 500 and sends it again, then sends the file and deletes it after its
 * 2xx. Each send is gzipped and carries decorator and native fields. A log saved during a delayed
 * send waits for the next one.
 */
package com.evsafen.sdk.info;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class UELogHelperServerTest {

    /**
     * 31 logs spill to an encrypted file; the one after them waits in memory. Once the helper
     * starts (as UELogger.init starts it), the memory batch is answered 500 and kept, then sent
     * again; the file goes next and is deleted after its 2xx.
     */
    @Test
    public void spilledAndMemoryBatchesArriveGzippedAndAreKeptUntilA2xx() throws Exception {
        Application app = SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            server.failNext("/app/log/v2", 500, 1);
            UELogger.init(app, false, 2000);
            // The decorator adds shop to each log. The spilled file lacks it, so it is applied
            // when sending.
            UELogger.addJsonDecorator(json -> UeLogReporterServerTest.put(json, "shop", "s1"));
            UELogHelper helper = UELogHelper.getInstance(app);
            // 32 saves: per the javadoc, 31 go to the spill file and the 32nd stays in memory.
            for (int i = 0; i < 32; i++) {
                helper.saveLog(new JSONObject().put("n", i));
            }
            File[] spilled = new File(app.getExternalFilesDir(null), "uelogs").listFiles();
            List<String> lines = Files.readAllLines(spilled[0].toPath(), StandardCharsets.UTF_8);
            // One line per spilled log, 31 in all.
            assertEquals(31, lines.size());
            assertFalse(lines.get(0).contains("shop"));
            helper.start();

            // Waits until all 32 logs have arrived and the spill file is gone.
            until(() -> server.receivedLogs().size() == 32 && !spilled[0].exists());
            List<Received> posts = server.received("/app/log/v2");
            // Three posts: the memory batch answered 500, its retry, then the spilled file.
            assertEquals(3, posts.size());
            assertEquals(helper.getHost(), posts.get(0).url.host());
            assertEquals("gzip", posts.get(0).headers.get("Content-Encoding"));
            // The retry's body is byte-identical to the failed one, so the kept batch is resent
            // unchanged.
            assertArrayEquals(posts.get(0).body, posts.get(1).body);
            JsonNode first = server.receivedLogs().get(0);
            // The first log received is n=31, the one kept in memory, with shop and pid added at
            // send.
            assertEquals(31, first.path("n").asInt());
            assertEquals("s1", first.path("shop").asText());
            assertEquals("80110", first.path("pid").asText());
            // Index 1 is n=0, the first spilled log, so the file follows the memory batch.
            assertEquals(0, server.receivedLogs().get(1).path("n").asInt());

            // A log saved while the next batch is in flight stays for the send after it.
            server.delayNext("/app/log/v2", 5000, 1);
            // Sent in the fourth post, which the stub delays 5000 ms.
            helper.saveLog(new JSONObject().put("n", 40));
            until(() -> server.received("/app/log/v2").size() == 4);
            helper.saveLog(new JSONObject().put("n", 41));
            until(() -> server.receivedLogs().size() == 34);
            // n=41 was saved while the fourth post was in flight. It arrives in a later post as
            // the 34th log.
            assertEquals(41, server.receivedLogs().get(33).path("n").asInt());
        }
    }
}
