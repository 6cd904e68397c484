/*
 * Checks that preload flows for two further projects run one after the other, each initialising,
 * succeeding and cleaning up before the next begins, while the main project stays loaded. The
 * bundles of those projects exist only on a local BackendServer, which the shared HTTP client
 * reaches through a host rewriter. The order is read from startup events posted on RxBus.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SecondProjectTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void flowsOfOtherProjectsQueueBehindEachOtherWhileTheFirstStaysLoaded() throws Exception {
        // Starting the app loads the main project first, and its loaded state is checked at the
        // end.
        StartApp.start(Collections.synchronizedList(new ArrayList<String>()));
        // The other projects' business bundles are online only.
        for (String project : new String[]{"second-app", "third-app"}) {
            // Each bundle goes under rnx_bundle/packages/<project>_android/index.bundle, the path
            // the server is later asked for.
            File bundle = new File(folder.getRoot(), "rnx_bundle/packages/" + project + "_android/index.bundle");
            bundle.getParentFile().mkdirs();
            Files.write(bundle.toPath(), ("/* " + project + " */").getBytes(StandardCharsets.UTF_8));
        }
        BackendServer server = new BackendServer(folder.getRoot()).start();
        // The customizer points the shared HTTP client at the local server, so it has to be added
        // before the flows start.
        HttpClientHolder.addCustomizer(server.hostRewriter());

        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        // Only events whose value is a ReactIniter are counted. Init, init-ok and cleanup messages
        // become projectID:init, :ok and :done.
        RxBus.getInstance().observeEvents().subscribe(event -> {
            if (event.value instanceof ReactIniter && (event.code == StartupLogMessages.MSG_INIT_RNX
                    || event.code == StartupLogMessages.MSG_INIT_RNX_OK || event.code == StartupLogMessages.MSG_CLEANUP_RESOURCES)) {
                order.add(((ReactIniter) event.value).projectID + ":" + (event.code == StartupLogMessages.MSG_INIT_RNX ? "init"
                        : event.code == StartupLogMessages.MSG_INIT_RNX_OK ? "ok" : "done"));
            }
        });
        // Both flows are started back to back. The expected order shows the third project waits
        // until the second has cleaned up.
        preload("second-app").execute();
        preload("third-app").execute();
        // Runs the main looper in 50 ms steps, for at most 500 rounds, until the third project is
        // done. The short sleep gives the download threads time to progress.
        for (int i = 0; i < 500 && !order.contains("third-app:done"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }

        assertEquals("[second-app:init, second-app:ok, second-app:done, third-app:init, third-app:ok, third-app:done]",
                order.toString());
        assertTrue(ReactInitManager.getInstance().isLoaded(ReactInitializer.mainProjectId));
        assertTrue(ReactInitManager.getInstance().isLoaded("third-app"));
        // The third bundle was requested exactly once.
        assertEquals(1, server.received("/rnx_bundle/packages/third-app_android/index.bundle").size());
    }

    /** A flow that loads a project without showing it, as the scheme and screen modules start them. */
    private static ReactAppInitializer preload(final String project) {
        return new ReactAppInitializer() {
            @Override
            protected ReactIniter createIniter() {
                // With setShouldInitView(false), the project is loaded without building a view.
                return ReactIniter.getBuilder().setProjectId(project).setModuleName("naive")
                        .setShouldInitView(false).build();
            }
        };
    }
}
