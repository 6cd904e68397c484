/*
 * Checks ServerTimeRequester against the stub time endpoint. A good reply is stored as a boot time
 * and an offset in preferences, with the server time placed at the midpoint of the round trip. A
 * reply body that is no time makes the requester ask again five seconds later on the main looper.
 * Robolectric's elapsed clock moves only when advanced, which makes the round trip exact.
 */
package com.evsafen.sdk.info;

import static com.evsafen.sdk.ServerTestSupport.awaitCalls;
import static com.evsafen.sdk.ServerTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.ServerTestSupport;
import com.evsafen.sdk.utils.PrefUtils;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeSyncServerTest {

    @Test
    public void theServerTimeIsTakenAtTheMidpointOfTheRoundTripAndPersisted() throws Exception {
        SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // The stub holds its reply for 1000 ms of real time. Robolectric's elapsed clock,
            // though, moves only by the 400 ms advance below, so the measured round trip is 400
            // ms.
            server.delayNext("/app/time", 1000, 1);
            long sent = SystemClock.elapsedRealtime();
            long before = System.currentTimeMillis();
            ServerTimeRequester.getInstance().requestServerTimeIfIdle();
            ShadowSystemClock.advanceBy(Duration.ofMillis(400));
            until(() -> PrefUtils.getLong("pre_boot_time", 0) != 0);

            long bootTime = PrefUtils.getLong("pre_boot_time", 0);
            // The midpoint of a 400 ms round trip: sent + 400 / 2 = sent + 200.
            assertEquals(sent + 200, bootTime);
            long serverTime = PrefUtils.getLong("diff_time", 0) + bootTime;
            // The offset plus the boot time gives the server time. It must fall between the wall
            // clock before the request and now.
            assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
        }
    }

    @Test
    public void aBodyThatIsNoTimeIsAskedAgainFiveSecondsLater() throws Exception {
        SdkTestSupport.freshApp();
        try (BackendServer server = ServerTestSupport.serve(BackendServer.DEFAULT_DATA)) {
            // One 200 reply whose body the stub makes unusable as a time.
            server.failNext("/app/time", 200, 1);
            ServerTimeRequester.getInstance().requestServerTimeIfIdle();
            until(() -> server.received("/app/time").size() == 1);
            awaitCalls();
            // After the bad reply no offset is stored, so diff_time keeps its default of 0.
            assertEquals(0, PrefUtils.getLong("diff_time", 0));

            // Running the main looper forward 5 s fires the delayed retry, which gets a good reply
            // and stores the offset; that makes two requests.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            until(() -> PrefUtils.getLong("diff_time", 0) != 0);
            assertEquals(2, server.received("/app/time").size());
        }
    }
}
