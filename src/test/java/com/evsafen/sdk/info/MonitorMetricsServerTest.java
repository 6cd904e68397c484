/*
 * Sends a counter metric and a warning through MonitorUtils, then checks the JSON each one reaches
 * the stub log server with. UELogger is initialised on a fresh app. Its looper is idled so the
 * queued metric work runs, and flush sends the batch. Fields are then read by JSON pointer from
 * the received logs.
 */
package com.evsafen.sdk.info;

import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MonitorMetricsServerTest {

    @Test
    public void metricsReachTheLogServerWithTheirTags() throws Exception {
        UELogger.init(SdkTestSupport.freshApp(), false, 1000);
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // The tags object is expected under wmonitor/tags, and the value 2 under
            // wmonitor/value.
            MonitorUtils.recordCounter("qp_update", 2, new JSONObject().put("result", "ok"), null);
            // The module is expected under tags/module, the third argument under extra/errorInfo,
            // and the JSON object nested under extra/extra. The metric name is app_exception with
            // errorType warning.
            MonitorUtils.reportWarning("QPPackage", "md5", "mismatch", null, new JSONObject().put("file", "a.qp"));
            // Idling runs the work the MonitorUtils calls queued on the logger looper, so both
            // logs exist before flush sends them.
            shadowOf(UELogger.getInstance().getHandler().getLooper()).idle();
            UELogger.getInstance().flush();

            // Received order follows call order: the counter at index 0, the warning at index 1.
            until(() -> server.receivedLogs().size() == 2);
            JsonNode counter = server.receivedLogs().get(0);
            assertEquals("80110", counter.path("pid").asText());
            assertEquals("qp_update", counter.at("/wmonitor/metricName").asText());
            assertEquals(2, counter.at("/wmonitor/value").asInt());
            assertEquals("ok", counter.at("/wmonitor/tags/result").asText());
            JsonNode warning = server.receivedLogs().get(1).path("wmonitor");
            assertEquals("app_exception", warning.path("metricName").asText());
            assertEquals("QPPackage", warning.at("/tags/module").asText());
            assertEquals("warning", warning.at("/tags/errorType").asText());
            assertEquals("mismatch", warning.at("/extra/errorInfo").asText());
            assertEquals("a.qp", warning.at("/extra/extra/file").asText());
        }
    }
}
