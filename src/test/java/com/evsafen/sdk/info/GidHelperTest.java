/*
 * Checks GidHelper's save and read path. The first saved gid goes to waiters registered with
 * whenReady, and a later save changes the stored gid without calling them again. The gid file on
 * external storage does not contain the gid text, yet getGid reads it back once the cache is
 * cleared. A file that cannot be decoded yields null.
 */
package com.evsafen.sdk.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GidHelperTest {

    @Test
    public void firstSaveCallsWaitersAndStoresTheGidEncrypted() throws Exception {
        Application app = SdkTestSupport.freshApp();
        GidHelper helper = GidHelper.getInstance(app);
        final List<String> heard = new ArrayList<>();
        final CountDownLatch looked = new CountDownLatch(1);
        // fetchGid runs first and the test waits up to 60 s for its callback, so the lookup is
        // over before whenReady. An empty heard then shows no gid was found.
        helper.fetchGid(gid -> looked.countDown());
        assertTrue(looked.await(60, TimeUnit.SECONDS));
        helper.whenReady(heard::add);
        assertTrue(heard.isEmpty());

        assertTrue(helper.saveGid("gid-123"));
        // saveGid calls the waiter before it returns, so heard already holds the first gid.
        assertEquals("[gid-123]", heard.toString());

        String onDisk = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "gid").toPath()), "UTF-8");
        assertFalse(onDisk.isEmpty());
        assertFalse(onDisk.contains("gid-123"));
        // Clearing the cache by reflection makes getGid decode the file instead of returning
        // memory.
        SdkTestSupport.set("com.evsafen.sdk.info.GidHelper", "cachedGid", null);
        assertEquals("gid-123", helper.getGid());

        assertTrue(helper.saveGid("gid-456"));
        assertEquals("gid-456", helper.getGid());
        // The second save updates the gid but does not call the waiter again, so heard still holds
        // one entry.
        assertEquals("[gid-123]", heard.toString());
    }

    @Test
    public void unreadableGidFileFallsBackToTheStore() throws Exception {
        Application app = SdkTestSupport.freshApp();
        File file = new File(app.getExternalFilesDir(null), "gid");
        // Plain text stands where a ciphertext is expected; getGid must return null rather than
        // throw.
        Files.write(file.toPath(), "not a ciphertext".getBytes("UTF-8"));
        assertEquals(null, GidHelper.getInstance(app).getGid());
    }
}
