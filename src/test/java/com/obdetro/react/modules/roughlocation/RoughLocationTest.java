/*
 * Checks the rough-location module of the running app against Robolectric's Wi-Fi, telephony and
 * location shadows. Each source is tried in turn, first in a failing state and then with data.
 * Each promise helper wraps one module call. The GPS part drives the main looper so that location
 * callbacks and timeouts run, and continuous updates arrive as JS events read through lastUpdate.
 * Later steps depend on earlier ones, because the permissions granted for Wi-Fi stay in force and
 * GPS updates stay on until stopGPSUpdates.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The rough-location module of the running app on Robolectric's Wi-Fi, telephony and location
 * shadows: Wi-Fi scan, serving cell, one GPS fix and continuous GPS, all GPS values in BD-09.
 */
@RunWith(RobolectricTestRunner.class)
public class RoughLocationTest {

    private GPSInfoLocationModule module;

    @Test
    public void wifiCellAndGps() {
        ReactContext context = StartApp.reactContext();
        module = context.getNativeModule(GPSInfoLocationModule.class);
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(wm);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

        // Before the location permissions are granted, the Wi-Fi list rejects with code 1.
        assertRejected("1", wifi(null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        wm.setWifiEnabled(false);
        wifi.setIsScanAlwaysAvailable(false);
        // With Wi-Fi off and background scanning unavailable, the code is 2.
        assertRejected("2", wifi(null));
        wm.setWifiEnabled(true);
        wifi.setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "", -50, 2412),
                ShadowScanResult.newInstance("Office", "aa:bb:cc:dd:ee:02", "", -90, 2437)));
        // Passing an SSID keeps only the networks with that name, while null keeps all of them.
        WritableNativeArray home = (WritableNativeArray) wifi("Home").getValue();
        assertEquals(1, home.size());
        assertEquals("aa:bb:cc:dd:ee:01", home.getMap(0).getString("bssid"));
        // The module turns the -50 dBm signal into level 4.
        assertEquals(4, home.getMap(0).getInt("level"));
        assertEquals(2, ((WritableNativeArray) wifi(null).getValue()).size());

        // No cell location has been set on the telephony shadow yet, so the cell lookup rejects
        // with 2.
        assertRejected("2", cell());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation gsm = new GsmCellLocation();
        // A GSM location with lac 4660 and cid 1234, which comes back under the type gsm.
        gsm.setLacAndCid(4660, 1234);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setCellLocation(gsm);
        ReadableMap cell = (ReadableMap) cell().getValue();
        assertEquals("gsm", cell.getString("type"));
        assertEquals(1234, cell.getMap("data").getInt("cid"));
        assertEquals(4660, cell.getMap("data").getInt("lac"));

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the GPS provider disabled, the fix rejects without waiting.
        assertRejected("2", fix());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PromiseImpl fix = fix();
        // The fix stays pending until the provider delivers a location.
        assertFalse(fix.isSettled());
        gps.simulateLocation(location(39.9, 116.4));
        shadowOf(Looper.getMainLooper()).idle();
        // The raw fix 39.9, 116.4 comes back converted to BD-09, about 39.90773, 116.41263.
        assertBd09((ReadableMap) fix.getValue(), 39.90773, 116.41263);
        PromiseImpl late = fix();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // No new location arrives within 2000 ms of looper time, so the second fix rejects with 2.
        assertRejected("2", late);

        PromiseImpl start = new PromiseImpl();
        module.startGPSUpdates(1000, 1, start);
        // Starting updates resolves with the module's fixed success text.
        assertEquals("增加GPS轮询成功", start.getValue());
        gps.simulateLocation(location(39.95, 116.45));
        shadowOf(Looper.getMainLooper()).idle();
        // The update for 39.95, 116.45 is sent as about 39.95701, 116.46279.
        assertBd09(lastUpdate(context), 39.95701, 116.46279);
        // GPS switched back on: the last fix is sent again, converted as well
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(39.9, 116.4));
        // Counting JS calls from here shows that re-enabling the provider sends exactly one event.
        int before = context.getJSCalls().size();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, context.getJSCalls().size());
        assertBd09(lastUpdate(context), 39.90773, 116.41263);
        PromiseImpl stop = new PromiseImpl();
        module.stopGPSUpdates(stop);
        // Stopping resolves with its own fixed text.
        assertEquals("移除GPS轮询成功", stop.getValue());
        gps.simulateLocation(location(39.95, 116.45));
        shadowOf(Looper.getMainLooper()).idle();
        // After stopping, a new location adds no JS call.
        assertEquals(before + 1, context.getJSCalls().size());
    }

    private PromiseImpl wifi(String ssid) {
        PromiseImpl promise = new PromiseImpl();
        module.getWifiList(ssid, promise);
        return promise;
    }

    private PromiseImpl cell() {
        PromiseImpl promise = new PromiseImpl();
        module.getCellInfo(promise);
        return promise;
    }

    private PromiseImpl fix() {
        PromiseImpl promise = new PromiseImpl();
        module.getGPSInfo(promise);
        return promise;
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static ReadableMap lastUpdate(ReactContext context) {
        List<ReactContext.JSCall> calls = context.getJSCalls();
        ReactContext.JSCall last = calls.get(calls.size() - 1);
        // Fails unless the last JS call is the GPS update event.
        assertEquals(GPSInfoLocationModule.EVENT_GPS_LOCATION_UPDATE, last.args[0]);
        return (ReadableMap) last.args[1];
    }

    /**
     * The module writes the longitude under the key longtitude, and both values are compared
     * within 1e-4.
     */
    private static void assertBd09(ReadableMap map, double lat, double lng) {
        assertEquals(lat, map.getDouble("latitude"), 1e-4);
        assertEquals(lng, map.getDouble("longtitude"), 1e-4);
    }

    private static void assertRejected(String code, PromiseImpl promise) {
        // The promise must not be resolved and must carry the given code.
        assertFalse(promise.isResolved());
        assertEquals(code, promise.getCode());
    }
}
