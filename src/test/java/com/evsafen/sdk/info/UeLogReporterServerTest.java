/*
 * Sends logs stored by UELogger to the stub log server, with the first POST answered 500. The
 * failed batch stays in the store and is resent unchanged. The received logs carry the decorator
 * field, pid and native fields, and a raw text log arrives under rnx_msg. After the 2xx,
 * CutAndRollManager holds nothing.
 */
package com.evsafen.sdk.info;

import static com.evsafen.sdk.ServerTestSupport.awaitCalls;
import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class UeLogReporterServerTest {

    /** A batch answered 500 stays in the store and goes again on the next tick; a 2xx removes it. */
    @Test
    public void aStoredBatchArrivesGzippedWithNativeFieldsIsKeptAfterAnErrorAndDroppedAfter2xx() throws Exception {
        UELogger.init(SdkTestSupport.freshApp(), false, 2000);
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            server.failNext("/app/log/v2", 500, 1);
            UELogger.addJsonDecorator(json -> put(json, "shop", "s1"));
            UELogger logger = UELogger.getInstance();
            // addNativeFields adds fields that are checked on arrival, such as coordinate_system.
            logger.saveLog(logger.addNativeFields(new JSONObject().put("entry_key", "k1")));
            // The raw text is expected to arrive as the rnx_msg field of its own log.
            logger.logRaw("hello");
            logger.flush();

            until(() -> server.receivedLogs().size() == 2);
            awaitCalls();
            List<Received> posts = server.received("/app/log/v2");
            assertEquals("gzip", posts.get(0).headers.get("Content-Encoding"));
            // The retry body is byte-identical to the one answered 500.
            assertArrayEquals(posts.get(0).body, posts.get(1).body);
            JsonNode log = server.receivedLogs().get(0);
            assertEquals("k1", log.path("entry_key").asText());
            assertEquals("s1", log.path("shop").asText());
            assertEquals("80110", log.path("pid").asText());
            assertEquals("BD09", log.path("coordinate_system").asText());
            assertEquals("hello", server.receivedLogs().get(1).path("rnx_msg").asText());
            // takeLogs returns null once the 2xx has removed the batch from the store.
            assertNull(CutAndRollManager.getInstance().takeLogs());
        }
    }

    /**
     * Turns JSONObject.put's checked JSONException into an AssertionError. The decorator lambdas
     * here and in UELogHelperServerTest can then call it without handling the exception.
     */
    static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
