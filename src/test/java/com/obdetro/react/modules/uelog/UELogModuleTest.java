/*
 * Swaps Logger's strategy for one that collects info lines, starts a local BackendServer and
 * points the HTTP client at it, then checks a local-only log, the flush of the native queue, and
 * JS logs reaching the server. The server is polled through awaitLog, since uploads happen in the
 * background. The flush must come before the JS logs so its check sees only the native segment
 * being closed and sent.
 */
package com.obdetro.react.modules.uelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * RNXLogMonitorModule of the running app: JS logs queued for the UE log server with the project's
 * package info, a local-only log, and the flush that uploads the native queue at once.
 */
@RunWith(RobolectricTestRunner.class)
public class UELogModuleTest {

    @Test
    public void queuesLocalLogsAndFlushes() throws Exception {
        ReactContext context = StartApp.reactContext();
        UELogModule module = context.getNativeModule(UELogModule.class);
        final List<String> local = new ArrayList<>();
        // Only info is overridden; a local log arrives as the tag "UELogModule", a colon and the
        // map as JSON.
        Logger.setLogStrategy(new DefaultLogPrinter() {
            @Override
            public void info(String tag, String content) {
                local.add(tag + ": " + content);
            }
        });
        try (BackendServer server = new BackendServer().start()) {
            // Rewrites request hosts so uploads reach the local server instead of the real log
            // service.
            HttpClientHolder.addCustomizer(server.hostRewriter());

            module.sendLocalLog(event("local"));
            assertEquals("UELogModule: {\"event\":\"local\"}", local.get(local.size() - 1));

            // The native queue's open segment, created by the logKeyValue call below.
            File open = new File(context.getFilesDir(), "cutandroll/ueLogs/current");
            UELogger.getInstance().logKeyValue("flush_check", "1");
            assertTrue(open.exists());
            module.sendLogImmediately();
            // the native queue's open segment is closed and sent at once
            assertFalse(open.exists());
            // The native entry is found by its key under "native_key".
            assertTrue(awaitLog(server, "native_key", "flush_check", 30_000) != null);

            module.sendLog(event("tap"));
            module.sendCoreLog(event("core"));
            JsonNode tap = awaitLog(server, "event", "tap", 30_000);
            // sendLog adds package_info with the project ID and version, and the build's pid.
            assertEquals("tms-driver-app", tap.path("package_info").path("project_id").asText());
            assertEquals(1, tap.path("package_info").path("version").asInt());
            assertEquals("80110", tap.path("pid").asText());
            assertTrue(awaitLog(server, "event", "core", 30_000) != null);
        }
    }

    /**
     * Builds the minimal JS log payload: a map with one "event" entry.
     */
    private static WritableMap event(String name) {
        WritableMap map = Arguments.createMap();
        map.putString("event", name);
        return map;
    }

    /**
     * Polls every 100 ms until ms has passed and returns null on timeout, so callers check for
     * non-null; it iterates over a copy because the server adds logs while the test reads.
     */
    private static JsonNode awaitLog(BackendServer server, String key, String value, long ms)
            throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 100) {
            for (JsonNode log : new ArrayList<>(server.receivedLogs())) {
                if (value.equals(log.path(key).asText())) {
                    return log;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}
