/*
 * Runs device registration against the stub backend. The first gid reply is made unusable, the
 * helper is started, and once the uploader is freed the test runs one collect and upload by hand
 * as the loop's next pass. It then checks the waiter registered with whenReady got the gid the
 * server assigned to this device id. The gid file must be non-empty and must not contain the gid
 * as plain text. Clearing the cached gid must still let getGid read it back.
 */
package com.evsafen.sdk.info;

import static com.evsafen.sdk.ServerTestSupport.awaitCalls;
import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.utils.DeviceIdProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationServerTest {

    /**
     * The first reply is no JSON: the uploader is freed, and the loop's next pass (every 30 s,
     * run here at once) registers the device.
     */
    @Test
    public void theDeviceIsRegisteredAfterANonJsonReplyAndWaitersGetTheGid() throws Exception {
        Application app = SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // One reply to the gid path is a 200 whose body the backend makes unusable, per the
            // javadoc no JSON.
            server.failNext("/app/gid", 200, 1);
            List<String> heard = new ArrayList<>();
            // Registered before start, so the test can check the waiter is not called on the
            // failed first attempt.
            GidHelper.getInstance(app).whenReady(heard::add);
            DeviceInfoHelper helper = DeviceInfoHelper.getInstance(app);
            Field field = DeviceInfoHelper.class.getDeclaredField("uploading");
            field.setAccessible(true);
            // Read by reflection to see when the first attempt has released the uploader.
            AtomicBoolean uploading = (AtomicBoolean) field.get(helper);

            helper.start();
            // Exactly one request and a cleared flag mean the first attempt is over. An empty
            // heard shows the failed reply called no waiter.
            until(() -> server.received("/app/gid").size() == 1 && !uploading.get());
            assertTrue(heard.isEmpty());

            Method collect = DeviceInfoHelper.class.getDeclaredMethod("collectDeviceInfo");
            Method upload = DeviceInfoHelper.class.getDeclaredMethod("upload", GidParam.class);
            collect.setAccessible(true);
            upload.setAccessible(true);
            // Claims the flag as the loop would before calling upload; true proves the first
            // attempt left it free.
            assertTrue(uploading.compareAndSet(false, true));
            upload.invoke(helper, collect.invoke(helper));
            until(() -> heard.size() == 1);
            awaitCalls();

            // The stub keeps the gid it assigned per device id, so this is the value the waiter
            // must have received.
            String gid = server.gids().get(DeviceIdProvider.getDeviceId());
            assertEquals(gid, heard.get(0));
            String onDisk = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "gid").toPath()), StandardCharsets.UTF_8);
            assertFalse(onDisk.isEmpty() || onDisk.contains(gid));
            // Clearing the cached gid by reflection forces getGid to decode the file.
            SdkTestSupport.set("com.evsafen.sdk.info.GidHelper", "cachedGid", null);
            assertEquals(gid, GidHelper.getInstance(app).getGid());
        }
    }
}
