package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;

import okio.Buffer;
import okio.GzipSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UeLogPipelineTest {

    /**
     * Logs go into the store with the native fields and decorators; the upload posts them gzipped
     * and a 2xx marks them uploaded.
     */
    @Test
    public void logsAreDecoratedStoredUploadedAndMarked() throws Exception {
        SdkTestSupport.appWithUeLog();
        SdkTestSupport.answerLocally(200, "{}");
        UELogger.addJsonDecorator(json -> {
            try {
                json.put("shop", "s1");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        UELogger logger = UELogger.getInstance();

        logger.saveLog(logger.addNativeFields(new JSONObject().put("entry_key", "k1")));
        logger.logRaw("hello");
        logger.flush();

        // The two logs may go up in one batch or in two.
        long deadline = System.currentTimeMillis() + 30000;
        JSONArray data = new JSONArray();
        for (int sent = 0; data.length() < 2 && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            for (; sent < SdkTestSupport.sent.size(); sent++) {
                Buffer body = new Buffer();
                SdkTestSupport.sent.get(sent).body().writeTo(body);
                JSONArray batch = new JSONObject(Okio.buffer(new GzipSource(body)).readUtf8()).getJSONArray("data");
                for (int i = 0; i < batch.length(); i++) {
                    data.put(batch.get(i));
                }
            }
        }
        assertEquals("s1", data.getJSONObject(0).getString("shop"));
        assertEquals("80110", data.getJSONObject(0).getString("pid"));
        assertEquals("hello", data.getJSONObject(1).getString("rnx_msg"));

        while (CutAndRollManager.getInstance().takeLogs() != null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertNull(CutAndRollManager.getInstance().takeLogs());
    }

    @Test
    public void metricsAreEnqueuedOnTheLoggerThreadWithTheirHandleType() throws Exception {
        SdkTestSupport.appWithUeLog();
        JSONObject tags = new JSONObject().put("url", "a/b");
        MonitorUtils.recordAverage("network_request_duration", 120, tags, null);
        MonitorUtils.reportError("QPPackage", "md5", "mismatch");
        shadowOf(UELogger.getInstance().getHandler().getLooper()).idle();

        CutAndRollManager.getInstance().flush();
        JSONArray logs = CutAndRollManager.getInstance().takeLogs();
        JSONObject average = logs.getJSONObject(0).getJSONObject("wmonitor");
        assertEquals("Stats", average.getString("handleType"));
        assertEquals(120, average.getDouble("value"), 0);
        assertEquals("a/b", average.getJSONObject("tags").getString("url"));
        JSONObject error = logs.getJSONObject(1);
        assertEquals("app_exception", error.getJSONObject("wmonitor").getString("metricName"));
        assertEquals("error", error.getJSONObject("wmonitor").getJSONObject("tags").getString("errorType"));
        assertTrue(error.has("package_info"));
    }
}
