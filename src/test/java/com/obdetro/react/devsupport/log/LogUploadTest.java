package com.obdetro.react.devsupport.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdetro.react.devsupport.DevBuild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import stubs.backend.BackendServer;
import stubs.backend.Received;

/**
 * In a dev build Lg keeps the entries the filters let through and ReactLogHelper posts them to
 * the configured URL every second; a failed post keeps them for the next one, a 2xx clears them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")
public class LogUploadTest {

    @Test
    public void filteredLogsUploadedUntilAccepted() throws Exception {
        BackendServer server = DevBuild.server();
        HttpUrl store = HttpUrl.get(server.url("/store/rnlog"));
        server.failNext("/store/rnlog", 500, 1);
        LogSettingModule setting = new LogSettingModule();
        setting.setUrl(store.host() + ":" + store.port() + store.encodedPath());
        setting.setCanSendLogForServer(true);
        setting.setCanPrintLogForAS(true);
        for (String tag : ReactLogHelper.FILTER_TAGS) {
            setting.getFilterMap().put(tag, Lg.NATIVE_TAG.equals(tag));
        }
        ReactLogHelper.getInstance().applySetting(setting);

        Lg.i(Lg.NATIVE_TAG, "one");
        Lg.d(Lg.TIMER_TIMING_TAG, "timer");
        Lg.i(Lg.PERFORMANCE_TAG, "perf");
        Lg.w("custom", "two");
        List<String> failed = messages(server.await("/store/rnlog", 1, 20000).get(0));
        // a single entry sent from this thread leaves the kept ones for the next round
        ReactLogHelper.getInstance().uploadLog("single");
        Lg.e(Lg.NATIVE_TAG, "three");
        for (long end = System.currentTimeMillis() + 20000; !accepted(server).contains("NATIVE: three")
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        Thread.sleep(1500);

        assertEquals(List.of("NATIVE: one", "custom: two", "NATIVE: three"), accepted(server));
        assertEquals(failed, messages(batches(server).get(0)).subList(0, failed.size()));
        assertEquals(server.received("/store/rnlog").size(), 1 + server.posts().size());
        // each response is closed, so its connection serves the next post
        Field client = ReactLogHelper.class.getDeclaredField("httpClient");
        client.setAccessible(true);
        assertTrue(((OkHttpClient) client.get(ReactLogHelper.getInstance())).connectionPool().connectionCount() <= 2);
        assertEquals("one", ShadowLog.getLogsForTag(Lg.NATIVE_TAG).get(0).msg);
    }

    /** The messages of all accepted batches, in order. */
    private static List<String> accepted(BackendServer server) {
        List<String> messages = new ArrayList<>();
        for (Received post : batches(server)) {
            messages.addAll(messages(post));
        }
        return messages;
    }

    /** The accepted posts of buffered entries (arrays; a single entry is an object). */
    private static List<Received> batches(BackendServer server) {
        List<Received> batches = new ArrayList<>(server.posts());
        batches.removeIf(post -> !post.json.isArray());
        return batches;
    }

    private static List<String> messages(Received post) {
        List<String> messages = new ArrayList<>();
        for (JsonNode log : post.json) {
            messages.add(log.get("msg").asText());
        }
        return messages;
    }
}
