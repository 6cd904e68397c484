/*
 * Covers where ConfigCenter's values come from. The asset config answers until the locally
 * answered server reply arrives; after that, values are read from the new data, which is also
 * saved to config_center.json. A saved file takes precedence over the asset and is kept when the
 * request fails offline.
 */
package com.evsafen.sdk.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigCenterTest {

    @Test
    public void assetConfigAnswersUntilTheServerSendsANewOneThenListenersHear() throws Exception {
        Application app = SdkTestSupport.freshApp();
        SdkTestSupport.answerLocally(200, "{\"ret\":true,\"status\":0,\"msg\":\"\",\"data\":{\"flag\":true,\"n\":7}}");
        // The count of 3 is one lasting listener plus two that remove themselves inside their
        // callback. Reaching zero shows that removal during notification skips no listener.
        final CountDownLatch updated = new CountDownLatch(3);
        ConfigCenter center = ConfigCenter.getInstance();
        center.addListener(updated::countDown);
        for (int i = 0; i < 2; i++) {
            center.addListener(new ConfigCenter.ConfigListener() {
                @Override
                public void onConfigUpdated() {
                    center.removeListener(this);
                    updated.countDown();
                }
            });
        }

        center.startPolling(app, 0);
        // Right after startPolling the asset config already answers, before the server reply.
        assertNotNull(center.getJsonObjectOrNull("localPackage"));

        assertEquals(true, updated.await(60, TimeUnit.SECONDS));
        assertEquals(7, center.getInt("n", -1));
        assertEquals(true, center.getBoolean("flag", false));
        assertEquals("none", center.getString("missing", "none"));
        // Only the data object is saved, without ret, status and msg.
        assertEquals("{\"flag\":true,\"n\":7}", new String(java.nio.file.Files.readAllBytes(
                new File(app.getFilesDir(), "config_center.json").toPath()), "UTF-8"));
    }

    @Test
    public void theLocalFileWinsOverTheAssetAndAFailedRequestKeepsIt() throws Exception {
        Application app = SdkTestSupport.freshApp();
        SdkTestSupport.offline();
        try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "config_center.json"))) {
            w.write("{\"n\":3}");
        }
        ConfigCenter.getInstance().startPolling(app, 0);
        // The request fails on DNS, so n=3 from the file stays. localPackage is absent because the
        // file's content replaces the asset instead of merging with it.
        assertEquals(3, ConfigCenter.getInstance().getInt("n", -1));
        assertEquals(null, ConfigCenter.getInstance().getJsonObjectOrNull("localPackage"));
    }
}
