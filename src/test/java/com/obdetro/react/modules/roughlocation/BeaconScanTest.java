/*
 * Checks iBeacon scanning in the rough-location module of the running app. Scans are started first
 * without location permission, then with Bluetooth off, then for real. The LE callback is taken
 * from Robolectric's Bluetooth adapter shadow and fed hand-built advertisements, which the module
 * filters by UUID and posts to JavaScript in one batch per post interval. Events are read as JS
 * calls on the context, either as the last call or by polling from a recorded index. A scanner
 * built while Bluetooth is unsupported must only report a failure.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.List;

/**
 * iBeacon scanning of the running app's rough-location module: failure events, then
 * advertisements fed to the LE scan callback, filtered by UUID and posted to JS in batches.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {

    /**
     * Two UUIDs that pass the filters set below, and one that does not.
     */
    private static final String UUID_A = "7c7734ef-40b3-92a9-6b94-19efb22c8788";
    private static final String UUID_B = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    private static final String UUID_OTHER = "11111111-2222-3333-4444-555555555555";

    /**
     * Shared with lastEvent and awaitEvent, which read the JS calls recorded on it.
     */
    private ReactContext context;

    @Test
    public void scansFiltersAndReportsBeacons() throws InterruptedException {
        context = StartApp.reactContext();
        GPSInfoLocationModule module = context.getNativeModule(GPSInfoLocationModule.class);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter);

        module.startBeaconScan();
        // Without ACCESS_COARSE_LOCATION the scan fails with type 2, and that failure is already
        // the last JS call when startBeaconScan returns.
        assertEquals(2, ((ReadableMap) lastEvent("beaconScanFail")).getInt("type"));
        assertFalse(scanning(module));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bluetooth.setEnabled(false);
        module.startBeaconScan();
        // With the permission granted but Bluetooth disabled, the failure type is 1.
        assertEquals(1, ((ReadableMap) lastEvent("beaconScanFail")).getInt("type"));
        module.stopBeaconScan();

        bluetooth.setEnabled(true);
        WritableArray filters = Arguments.createArray();
        // One filter is given in upper case and the other in lower case, and both beacons are
        // reported, so UUIDs match regardless of case.
        filters.pushString(UUID_B.toUpperCase());
        module.setBeaconUuidFilters(filters);
        WritableArray more = Arguments.createArray();
        more.pushString(UUID_A);
        module.addBeaconUuidFilters(more);
        // Matches are collected and posted every 500 ms, which the 500 ms idle below covers.
        module.setBeaconPostInterval(500);
        module.startBeaconScan();
        assertTrue(scanning(module));
        BluetoothAdapter.LeScanCallback callback = awaitScanCallback(bluetooth);
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -70, iBeacon(UUID_A, 10, 3, -59));
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -50, iBeacon(UUID_B, 1, 2, -59));
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:03"), -50, iBeacon(UUID_OTHER, 1, 1, -59));
        // UUID_OTHER passes no filter, and this last record carries no iBeacon payload, so neither
        // of them appears in the batch.
        callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:04"), -50, new byte[]{2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xfe});

        int from = context.getJSCalls().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WritableNativeArray batch = (WritableNativeArray) awaitEvent("beaconScanUpdate", from);
        assertEquals(2, batch.size());
        // The batch order is not fixed, so the two beacons are told apart by major: 10 for A and 1
        // for B.
        boolean aFirst = batch.getMap(0).getInt("major") == 10;
        ReadableMap a = batch.getMap(aFirst ? 0 : 1);
        ReadableMap b = batch.getMap(aFirst ? 1 : 0);
        assertEquals(UUID_A.toUpperCase(), a.getString("uuid"));
        // bssid is the upper-case UUID followed by the major and minor, joined with hyphens.
        assertEquals(UUID_A.toUpperCase() + "-10-3", a.getString("bssid"));
        assertEquals(3, a.getInt("minor"));
        assertEquals(-70, a.getInt("rssi"));
        // From rssi -70 against the advertised power -59 the accuracy comes to about 3.47, which
        // the module classes as near. B, at -50 against -59, is classed as immediate.
        assertEquals(3.47, a.getDouble("accuracy"), 0.01);
        assertEquals(Beacon.PROXIMITY_NEAR, a.getInt("proximity"));
        assertEquals(UUID_B.toUpperCase(), b.getString("uuid"));
        assertEquals(Beacon.PROXIMITY_IMMEDIATE, b.getInt("proximity"));

        // Bluetooth switched off while scanning: reported at the next scan cycle
        bluetooth.setEnabled(false);
        from = context.getJSCalls().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        assertEquals(1, ((ReadableMap) awaitEvent("beaconScanFail", from)).getInt("type"));
        module.stopBeaconScan();
        assertFalse(scanning(module));

        // A device without Bluetooth: reported as closed, no crash
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Built directly instead of through the module, with Bluetooth marked unsupported. It
        // reports type 1, and its thread is released at the end.
        BeaconScanner none = new BeaconScanner(context);
        from = context.getJSCalls().size();
        none.startScan();
        assertEquals(1, ((ReadableMap) awaitEvent("beaconScanFail", from)).getInt("type"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7000));
        none.stopScan();
        none.releaseThread();
    }

    private static boolean scanning(GPSInfoLocationModule module) {
        PromiseImpl promise = new PromiseImpl();
        module.isBeaconScanning(promise);
        return (Boolean) promise.getValue();
    }

    /** An advertisement: flags, then Apple manufacturer data with the iBeacon payload. */
    private static byte[] iBeacon(String uuid, int major, int minor, int txPower) {
        // The record is thirty bytes: the fixed header, then the UUID at offsets 9 to 24, major
        // and minor big-endian at 25 to 28, and the power at 29. For example, major 10 is written
        // as 0 then 10.
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits of the hyphen-free UUID becomes one byte.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) txPower;
        return record;
    }

    private static BluetoothAdapter.LeScanCallback awaitScanCallback(ShadowBluetoothAdapter bluetooth)
            throws InterruptedException {
        // The scan thread registers the callback, so this waits up to 500 rounds of 10 ms for it
        // to appear.
        for (int i = 0; i < 500 && bluetooth.getLeScanCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        return bluetooth.getSingleLeScanCallback();
    }

    private Object lastEvent(String name) {
        List<ReactContext.JSCall> calls = context.getJSCalls();
        // Fails unless the most recent JS call is the named event, and returns that event's
        // payload.
        ReactContext.JSCall last = calls.get(calls.size() - 1);
        assertEquals(name, last.args[0]);
        return last.args[1];
    }

    /** Waits for the scan thread to send the event, looking at the calls from index {@code from}. */
    private Object awaitEvent(String name, int from) throws InterruptedException {
        // Polls in real time for up to 500 rounds of 10 ms without running the main looper, so a
        // caller that needs the looper to run must idle it first.
        for (int i = 0; i < 500; i++) {
            List<ReactContext.JSCall> calls = context.getJSCalls();
            for (int k = from; k < calls.size(); k++) {
                if (name.equals(calls.get(k).args[0])) {
                    return calls.get(k).args[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }
}
