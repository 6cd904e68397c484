/*
 * Drives the RNXLocationManager module of a fully started app against Robolectric's shadow
 * LocationManager, and reads what it sent to JavaScript from the calls the context records. The
 * steps build on each other and must keep their order: the first start lacks permissions, the
 * granted permissions then allow the double start, stop comes before the last fix, and destroying
 * the host comes last because it removes the activity the settings page is started from.
 */
package com.facebook.react.modules.location;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import com.evsafen.sdk.info.LocationFetcher;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * RNXLocationManager of the running app: fixes streamed to JavaScript, stop, provider state and the
 * location settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Test
    public void streamsFixesAndOpensTheSettings() {
        ReactContext context = StartApp.reactContext();
        LocationManager module = null;
        // The module is found by its JavaScript name; if none matches, module stays null and the
        // first call on it throws.
        for (NativeModule m : context.getCatalystInstance().getNativeModules()) {
            if (m.getName().equals("RNXLocationManager")) {
                module = (LocationManager) m;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager system = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        system.setProviderEnabled(GPS_PROVIDER, true);
        system.setProviderEnabled(NETWORK_PROVIDER, false);
        Location fix = new Location(GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setAccuracy(12);
        fix.setSpeed(10);
        // The time is in milliseconds and must come back unchanged as the event's timestamp.
        fix.setTime(1700000000000L);

        // without the location permissions nothing is started
        module.startAccurateBackgroundLocationUpdates(0, 5);
        simulate(system, fix);
        // fixes counts every RNXLocationDidUpdate sent so far, so the counts below are cumulative.
        assertEquals(0, fixes(context).size());

        // started twice, each fix still arrives once
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        module.startAccurateBackgroundLocationUpdates(0, 5);
        // A second start while updates already run must not add a second listener, or the one fix
        // would be sent twice.
        module.startAccurateBackgroundLocationUpdates(0, 5);
        simulate(system, fix);
        List<ReadableMap> fixes = fixes(context);
        assertEquals(1, fixes.size());
        ReadableMap sent = fixes.get(0);
        assertEquals(39.9, sent.getDouble("latitude"), 0.01);
        assertEquals(116.4, sent.getDouble("longitude"), 0.02);
        assertEquals(12, sent.getDouble("accuracy"), 0);
        // Speed is set as 10 m/s and sent as 36, that is 10 × 3.6 in km/h.
        assertEquals(36, sent.getDouble("speed"), 0.001);
        assertEquals(1700000000000.0, sent.getDouble("timestamp"), 0);
        // Besides notifying JavaScript, the module records the fix as the SDK's last known
        // location.
        assertEquals(sent.getDouble("latitude"), LocationFetcher.getLastLocation().getLatitude(), 0);

        module.stopAccurateBackgroundLocationUpdates();
        simulate(system, fix);
        // Still one: after stop the simulated fix reaches no listener.
        assertEquals(1, fixes(context).size());

        PromiseImpl state = new PromiseImpl();
        module.getLocationProviderState(state);
        ReadableMap providers = (ReadableMap) state.getValue();
        // location is true with gps on and network off, so one enabled provider is enough for it.
        assertTrue(providers.getBoolean("location") && providers.getBoolean("gps") && !providers.getBoolean("network"));

        PromiseImpl settings = new PromiseImpl();
        module.gotoLocationInfoPage(settings);
        assertTrue(settings.isResolved());
        // getNextStartedActivity removes the intent it returns, so this reads the settings intent
        // just started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // once the host is gone there is no activity to start it from
        context.onHostDestroy();
        PromiseImpl noActivity = new PromiseImpl();
        module.gotoLocationInfoPage(noActivity);
        assertEquals("ERROR_NO_ACTIVITY", noActivity.getCode());
    }

    private static void simulate(ShadowLocationManager system, Location fix) {
        // A copy is passed so the module never holds the test's own Location; idling the main
        // looper then runs the listener callbacks posted there.
        system.simulateLocation(new Location(fix));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<ReadableMap> fixes(ReactContext context) {
        List<ReadableMap> fixes = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            // Each matching call carries the event name first and the fix map second; calls with
            // no arguments are skipped by the length check.
            if ("RNXLocationDidUpdate".equals(call.args.length > 0 ? call.args[0] : null)) {
                fixes.add((ReadableMap) call.args[1]);
            }
        }
        return fixes;
    }
}
