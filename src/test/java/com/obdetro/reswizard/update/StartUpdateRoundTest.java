package com.obdetro.reswizard.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.MainApplication;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.reswizard.QpTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.backend.BackendServer;

/**
 * The start's first update round on a network that reaches the backend from the app's first init
 * step: main v2 is listed with a two-minute wait. The main looper runs before the channel
 * answers, as on a device, and the download is held until the test lets it go.
 */
@RunWith(RobolectricTestRunner.class)
// Instrumented, the start's wait reads the host's clock, as on a device, rather than the JVM's.
@Config(application = StartUpdateRoundTest.App.class, instrumentedPackages = "com.obdetro.react.init")
public class StartUpdateRoundTest {
    static final CountDownLatch asked = new CountDownLatch(1);
    static final CountDownLatch download = new CountDownLatch(1);

    public static class App extends MainApplication {
        @Override
        public void onCreate() {
            try {
                File data = QpTestSupport.serverWithMainPackage(Files.createTempDirectory("backend").toFile(), 2,
                        "v2 main", "{\"timeout\":120000}");
                HttpClientHolder.addCustomizer(new BackendServer(data).start().hostRewriter());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            RxBus.getInstance().observeEvents().subscribe(event -> {
                if (event.code == QpUpdateEvents.EVENT_QP_INFO_REQUEST) {
                    asked.countDown();
                }
            });
            HttpClientHolder.addCustomizer(builder -> builder.addInterceptor(chain -> {
                String path = chain.request().url().encodedPath();
                try {
                    (path.endsWith(".qp") ? download : asked).await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return chain.proceed(chain.request());
            }).build());
            super.onCreate();
        }
    }

    @Test
    public void theStartWaitsForTheListedPackageThenReloadsTheProjectWhenItIsReplaced() throws Exception {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        String ready = StringRegistry.lookup(StartupLogMessages.MSG_INIT_RNX_OK);
        StartApp.start(events);
        assertTrue(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED)));
        assertFalse("held while main v2 may still come", events.contains(ready));

        // The wait ends and main v1 is released; then v2 is put in place in the same round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(1, Collections.frequency(events, ready));
        download.countDown();
        QpTestSupport.idleUntil(events, ready, 2);
        assertTrue(QpTestSupport.runningBundle().contains("v2 main"));
    }
}
