/*
 * Bridges JS calls for Wi-Fi, cell, GPS and beacon location to accessor objects. Wi-Fi and cell
 * requests build a fresh accessor on each call. The GPS accessor and the beacon scanner are built
 * lazily, once per module, and reused, so start and stop calls reach the same instance.
 * startGPSUpdates stores its context in a static field, and sendEventToJs sends later fixes there.
 * Because that field is shared by every module instance, the last caller to start updates receives
 * the fixes. On bridge teardown the beacon scanner, if one was made, is stopped and its thread
 * released.
 */
package com.obdetro.react.modules.roughlocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventSender;

/**
 * Rough location for JS: Wi-Fi scan, serving cell, one GPS fix, continuous GPS and iBeacon
 * scanning. Continuous fixes reach JS as "gpsLocationUpdate" {longtitude, latitude} (BD-09), in
 * the project that started the updates.
 */
public class GPSInfoLocationModule extends ReactContextBaseJavaModule {

    public static final String EVENT_GPS_LOCATION_UPDATE = "gpsLocationUpdate";

    /**
     * Set to the context of the latest startGPSUpdates call; sendEventToJs is static and reads the
     * context only from here.
     */
    private static ReactContext sUpdatesContext;

    private GpsInfoAccessor gpsInfoAccessor;
    private BeaconScanner beaconScanner;

    public GPSInfoLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXRoughLocation";
    }

    /**
     * Nearby Wi-Fi networks [{name, bssid, level 0..4}], only those named ssidFilter when given.
     */
    @ReactMethod
    public void getWifiList(String ssidFilter, Promise promise) {
        // A new accessor per call, so one request's SSID filter never carries over to another.
        WifiInfoAccessor accessor = new WifiInfoAccessor(getReactApplicationContext());
        accessor.setSsidFilter(ssidFilter);
        accessor.request(promise);
    }

    @ReactMethod
    public void getCellInfo(Promise promise) {
        new CellInfoAccessor(getReactApplicationContext()).request(promise);
    }

    @ReactMethod
    public void getGPSInfo(Promise promise) {
        getGps().request(promise);
    }

    @ReactMethod
    public void startGPSUpdates(double intervalMs, double distanceMeters, Promise promise) {
        // Stored before updates start, so a fix that arrives at once already has a target.
        sUpdatesContext = getReactApplicationContext();
        // JS numbers arrive as doubles, and the casts truncate: an interval of 1500.7 becomes 1500
        // ms.
        getGps().startUpdates((long) intervalMs, (float) distanceMeters, promise);
    }

    @ReactMethod
    public void stopGPSUpdates(Promise promise) {
        getGps().stopUpdates(promise);
    }

    @ReactMethod
    public void setBeaconUuidFilters(ReadableArray uuids) {
        getBeaconScanner().setUuidFilters(uuids);
    }

    @ReactMethod
    public void addBeaconUuidFilters(ReadableArray uuids) {
        getBeaconScanner().addUuidFilters(uuids);
    }

    @ReactMethod
    public void setBeaconPostInterval(int postInterval) {
        getBeaconScanner().setPostInterval(postInterval);
    }

    @ReactMethod
    public void startBeaconScan() {
        getBeaconScanner().startScan();
    }

    @ReactMethod
    public void stopBeaconScan() {
        getBeaconScanner().stopScan();
    }

    @ReactMethod
    public void isBeaconScanning(Promise promise) {
        // Answers false, without creating a scanner, while none has been made.
        promise.resolve(beaconScanner != null && beaconScanner.isScanning());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Uses the field rather than getBeaconScanner, so teardown never creates a scanner only to
        // stop it.
        if (beaconScanner != null) {
            beaconScanner.stopScan();
            beaconScanner.releaseThread();
        }
    }

    /**
     * synchronized so two callers at once cannot build two accessors, which would split start and
     * stop across them.
     */
    private synchronized GpsInfoAccessor getGps() {
        if (gpsInfoAccessor == null) {
            gpsInfoAccessor = new GpsInfoAccessor(getReactApplicationContext());
        }
        return gpsInfoAccessor;
    }

    private synchronized BeaconScanner getBeaconScanner() {
        if (beaconScanner == null) {
            beaconScanner = new BeaconScanner(getReactApplicationContext());
        }
        return beaconScanner;
    }

    /**
     * Sends one continuous-GPS fix to the project that started the updates.
     */
    public static void sendEventToJs(double longitude, double latitude) {
        // Copied to a local, so the null check and the send see the same context.
        ReactContext context = sUpdatesContext;
        if (context == null) {
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("longtitude", longitude);
        map.putDouble("latitude", latitude);
        // Targets the project id of the stored context; EventSender falls back to the context
        // itself when that project is not loaded.
        EventSender.sendEvent(context, context.getProjectID(), EVENT_GPS_LOCATION_UPDATE, map);
    }
}
