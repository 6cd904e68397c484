/*
 * Starts the app with a main project id that no resource package holds and with no server to fetch
 * it from. It then checks that the splash stays up and is not finishing, that the load-failed
 * message is recorded while the bundle-loaded message never is, and that the project is not marked
 * loaded.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.splash.BaseSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadFailureTest {

    @Test
    public void withNoBusinessBundleAnywhereTheSplashStaysAndTheFailureIsReported() {
        // A main project that no resource package holds, on a machine with no server.
        ReactInitializer.mainProjectId = "missing-app";
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        // StartApp.start returns an activity controller; get() gives its activity, which here is
        // still the splash.
        Activity top = StartApp.start(events).get();

        assertEquals(BaseSplashActivity.class, top.getClass());
        assertFalse(top.isFinishing());
        // The events are compared as text, so StringRegistry.lookup gives the string recorded for
        // each message code.
        assertTrue(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_RNX_LOAD_FAILED)));
        assertFalse(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED)));
        assertFalse(ReactInitManager.getInstance().isLoaded("missing-app"));
    }
}
