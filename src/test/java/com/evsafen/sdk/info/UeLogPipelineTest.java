/*
 * Checks that MonitorUtils metrics pass through the logger looper into CutAndRollManager with
 * their fields. An average metric carries handleType Stats, its value and its tags. reportError
 * yields an app_exception metric with errorType error and a package_info field. Logs are read
 * after flush, in call order.
 */
package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UeLogPipelineTest {

    @Test
    public void metricsAreEnqueuedOnTheLoggerThreadWithTheirHandleType() throws Exception {
        SdkTestSupport.appWithUeLog();
        JSONObject tags = new JSONObject().put("url", "a/b");
        MonitorUtils.recordAverage("network_request_duration", 120, tags, null);
        MonitorUtils.reportError("QPPackage", "md5", "mismatch");
        // Idling the logger looper runs the queued enqueue work before the logs are read.
        shadowOf(UELogger.getInstance().getHandler().getLooper()).idle();

        // flush moves the buffered logs into the store so takeLogs returns them.
        CutAndRollManager.getInstance().flush();
        JSONArray logs = CutAndRollManager.getInstance().takeLogs();
        JSONObject average = logs.getJSONObject(0).getJSONObject("wmonitor");
        assertEquals("Stats", average.getString("handleType"));
        assertEquals(120, average.getDouble("value"), 0);
        assertEquals("a/b", average.getJSONObject("tags").getString("url"));
        JSONObject error = logs.getJSONObject(1);
        assertEquals("app_exception", error.getJSONObject("wmonitor").getString("metricName"));
        assertEquals("error", error.getJSONObject("wmonitor").getJSONObject("tags").getString("errorType"));
        // Only the error log is checked for package_info.
        assertTrue(error.has("package_info"));
    }
}
