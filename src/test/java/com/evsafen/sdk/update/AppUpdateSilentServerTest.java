package com.evsafen.sdk.update;

import static com.evsafen.sdk.ServerTestSupport.until;
import static com.evsafen.sdk.update.AppUpdateDialogServerTest.APK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsafen.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.backend.Received;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateSilentServerTest {

    @Test
    public void theJsPathKeepsTheUpdateAndTheSilentCheckResumesThenFindsTheCachedApk() throws Exception {
        SdkTestSupport.freshApp();
        try (BackendServer server = AppUpdateDialogServerTest.serveUpdate()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            List<Object> results = Collections.synchronizedList(new ArrayList<>());
            UpdateUtil.checkUpdate(activity, "80111", "8010003", results::add);
            until(() -> results.size() == 1);
            assertTrue(UpdateUtil.hasPendingUpdate);
            assertEquals(ByteString.of(APK).md5().hex(), UpdateUtil.newAppInfo.checksum);
            assertNull(ShadowDialog.getLatestDialog());

            String url = UpdateUtil.newAppInfo.updateUrl;
            File part = new File(activity.getExternalCacheDir(), ByteString.encodeUtf8(url).md5().hex());
            Files.write(part.toPath(), Arrays.copyOf(APK, 20_000));
            UpdateUtil.checkUpdateSilent("80111", "8010003", results::add);
            until(() -> results.size() == 2);
            assertArrayEquals(APK, Files.readAllBytes(new File((String) results.get(1)).toPath()));
            List<Received> downloads = server.received("/app.apk");
            assertEquals(1, downloads.size());
            assertEquals("bytes=20000-", downloads.get(0).headers.get("Range"));

            UpdateUtil.checkUpdateSilent("80111", "8010003", results::add);
            until(() -> results.size() == 3);
            assertArrayEquals(APK, Files.readAllBytes(new File((String) results.get(2)).toPath()));
            assertEquals(1, server.received("/app.apk").size());
        }
    }
}
