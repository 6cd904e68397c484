/*
 * Polls the config center against the local backend server with two pids. For 99999 the answer
 * carries no config data, so nothing is saved, no listener is told, and the asset value 0 stays.
 * For 80110 the new config is parsed, written to config_center.json, and the listener is called
 * once. Setting GlobalEnvInitHelper.pid before each startPolling selects the server's answer.
 */
package com.evsafen.sdk.config;

import static com.evsafen.sdk.ServerTestSupport.awaitCalls;
import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigCenterServerTest {

    @Test
    public void aNewServerConfigIsSavedParsedAndToldWhileEmptyDataChangesNothing() throws Exception {
        Application app = SdkTestSupport.freshApp();
        // try-with-resources closes the server when the test ends, even on failure.
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            ConfigCenter center = ConfigCenter.getInstance();
            AtomicInteger told = new AtomicInteger();
            center.addListener(told::incrementAndGet);
            File saved = new File(app.getFilesDir(), "config_center.json");

            GlobalEnvInitHelper.pid = "99999";
            center.startPolling(app, 0);
            // awaitCalls waits until the request and its callback have finished, so the assertions
            // see the outcome.
            awaitCalls();
            assertEquals(1, server.received("/app/configs/getConfig").size());
            assertFalse(saved.exists());
            assertEquals(0, told.get());
            // 0 is still the value from the bundled asset config.
            assertEquals(0, center.getJsonObjectOrNull("localPackage").getInt("qpUpdateTimeout"));

            GlobalEnvInitHelper.pid = "80110";
            center.startPolling(app, 0);
            // The listener count marks when the new config is in place.
            until(() -> told.get() == 1);
            assertEquals(5000, center.getJsonObjectOrNull("localPackage").getInt("qpUpdateTimeout"));
            assertEquals("{\"localPackage\":{\"qpUpdateTimeout\":5000}}",
                    new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        }
    }
}
