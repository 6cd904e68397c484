package com.obdetro.react.modules.packageupdate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * RNXPackageModule of the running app: the version of the package in use, an update check that
 * downloads version 2 (which the channel marks loaded, so it waits instead of being put in use),
 * its "updateEvent", and the waiting package's version.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageUpdateModuleTest {

    /** The backend's data for the update checks: version 2 of the main project's package, an APK. */
    public static final File DATA = new File("src/test/resources/com/obdetro/react/modules/packageupdate/backend");

    @Test
    public void versionsCheckAndUpdateEvent() throws Exception {
        ReactContext context = StartApp.reactContext();
        PackageUpdateModule module = context.getNativeModule(PackageUpdateModule.class);
        final List<Object> answers = new ArrayList<>();
        module.getCurrentLocalPackageVersion(args -> answers.add(args[0]));
        module.getUpdateLocalPackageVersion(args -> answers.add(args[0]));
        assertEquals("1", answers.get(0));
        assertEquals("", answers.get(1));

        try (BackendServer server = new BackendServer(DATA).start()) {
            HttpClientHolder.addCustomizer(server.hostRewriter());
            module.checkUpdate();
            ReadableMap event = awaitEvent(context, "updateEvent", 0);
            assertEquals("tms-driver-app_android", event.getString("packageid"));
            assertEquals(2, event.getInt("version"));
        }
        module.getUpdateLocalPackageVersion(args -> answers.add(args[0]));
        assertEquals(2, ((ReadableMap) answers.get(2)).getInt("version"));
        module.getCurrentLocalPackageVersion(args -> answers.add(args[0]));
        assertEquals("1", answers.get(3));
    }

    /** Runs the main looper until the event is among the JS calls from index {@code from}. */
    public static ReadableMap awaitEvent(ReactContext context, String name, int from) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            List<ReactContext.JSCall> calls = context.getJSCalls();
            for (int k = from; k < calls.size(); k++) {
                if (name.equals(calls.get(k).args[0])) {
                    return (ReadableMap) calls.get(k).args[1];
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        throw new AssertionError("no " + name);
    }
}
