/*
 * Tests the update path handled by JavaScript (pid 80111, updateByNative false). checkUpdate
 * stores the pending update in UpdateUtil's static fields and shows no dialog. Then
 * checkUpdateSilent is called again and again, each time adding one entry to the same results
 * list. It resumes a planted 20,000-byte part with Range, reuses the complete cached APK without a
 * request, passes null when reading the answer fails, and downloads again after the server's file
 * changes. Last, PartialInterceptor is given an inner client that ignores Range and answers 200
 * with the whole file.
 */
package com.evsafen.sdk.update;

import static com.evsafen.sdk.ServerTestSupport.until;
import static com.evsafen.sdk.update.AppUpdateDialogServerTest.APK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.utils.PartialInterceptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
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
            // Reading the check's answer for pid 80119 fails.
            ServerTestSupport.failBodyReadFor("80119");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Results are added from background threads, so the list is synchronized. Each call
            // adds one entry, which lets the test wait on the list's size.
            List<Object> results = Collections.synchronizedList(new ArrayList<>());
            UpdateUtil.checkUpdate(activity, "80111", "8010003", results::add);
            until(() -> results.size() == 1);
            // The update's data stays in UpdateUtil's static fields, and its checksum is the MD5
            // hex of the served APK.
            assertTrue(UpdateUtil.hasPendingUpdate);
            assertEquals(ByteString.of(APK).md5().hex(), UpdateUtil.newAppInfo.checksum);
            assertNull(ShadowDialog.getLatestDialog());

            String url = UpdateUtil.newAppInfo.updateUrl;
            // The partial download lives in the external cache dir, under the MD5 hex of the
            // update URL.
            File part = new File(activity.getExternalCacheDir(), ByteString.encodeUtf8(url).md5().hex());
            Files.write(part.toPath(), Arrays.copyOf(APK, 20_000));
            UpdateUtil.checkUpdateSilent("80111", "8010003", results::add);
            until(() -> results.size() == 2);
            // Each silent result is the path of the finished APK.
            assertArrayEquals(APK, Files.readAllBytes(new File((String) results.get(1)).toPath()));
            List<Received> downloads = server.received("/app.apk");
            assertEquals(1, downloads.size());
            // The first request resumes at byte 20,000, the size of the planted part.
            assertEquals("bytes=20000-", downloads.get(0).headers.get("Range"));

            UpdateUtil.checkUpdateSilent("80111", "8010003", results::add);
            until(() -> results.size() == 3);
            assertArrayEquals(APK, Files.readAllBytes(new File((String) results.get(2)).toPath()));
            // The complete cached APK is reused: the server still has seen only one request for
            // it.
            assertEquals(1, server.received("/app.apk").size());

            UpdateUtil.checkUpdateSilent("80119", "8010003", results::add);
            until(() -> results.size() == 4);
            // Reading the check's answer for 80119 fails, and the callback gets null.
            assertNull(results.get(3));

            // The app at the URL changed: the complete old download is answered 416 and fetched again.
            byte[] next = APK.clone();
            // Changing one byte keeps the length at 60,000, so a Range starting at the cached
            // file's end lies past the end of the file.
            next[0]++;
            Files.write(new File(server.dataDir(), "app.apk").toPath(), next);
            UpdateUtil.checkUpdateSilent("80111", "8010003", results::add);
            until(() -> results.size() == 5);
            assertArrayEquals(next, Files.readAllBytes(new File((String) results.get(4)).toPath()));
            // Request 2 is the download made again after the 416, and it has no Range.
            assertNull(server.received("/app.apk").get(2).headers.get("Range"));

            // A server that ignores Range answers 200 with the whole file, which replaces the part.
            OkHttpClient whole = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder().request(chain.request())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Content-Type", "application/octet-stream")
                    .body(ResponseBody.create(null, APK)).build()).build();
            Files.write(new File(activity.getExternalCacheDir(), ByteString.encodeUtf8("http://whole.example/app.apk").md5().hex()).toPath(),
                    Arrays.copyOf(APK, 20_000));
            Request request = new Request.Builder().url("http://whole.example/app.apk").header(PartialInterceptor.PARTIAL_HEADER, "").build();
            // The result is the 60,000 bytes of the 200 body, not the 20,000-byte part joined to
            // the whole file, which would be 80,000 bytes.
            assertArrayEquals(APK, new OkHttpClient.Builder().addInterceptor(new PartialInterceptor(activity, whole)).build()
                    .newCall(request).execute().body().bytes());
        }
    }
}
