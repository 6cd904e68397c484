/*
 * Scans for Bluetooth LE beacon advertisements in repeating timed windows, keeps the newest parsed
 * beacon for each device address whose UUID passes the filter list, and regularly pushes the
 * gathered batch to JavaScript as a "beaconScanUpdate" event. startScan checks the OS version,
 * location permission and Bluetooth state, and reports each problem as a "beaconScanFail" event.
 * It then posts scanCycleTask and postTask to one handler thread. The scan callback hands every
 * result to that same thread through scanHandler.post, so map writes, scan stops, draining and
 * posting run one after another there. stopScan cancels both tasks and clears the map, and
 * releaseThread ends the thread.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.EventSender;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BeaconScanner {
    /**
     * Static, so it is shared by every instance; it is assigned only in the constructor, on API
     * 18+ when a BluetoothManager exists, and stays null otherwise, which is why each use is
     * null-checked.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private String tag = "BeaconManager";
    private boolean scanning = false;
    /**
     * The constructor picks the window: on API 24+ a 6000 ms scan with a 1000 ms gap, so a cycle
     * restarts every 7000 ms; below that a 3000 ms scan with a 500 ms gap, restarting every 3500
     * ms.
     */
    private int longScanPeriod = 6000;
    private int shortScanPeriod = 3000;
    private int currentScanPeriod;
    private int scanGap = 1000;
    /**
     * postTask reads this on every reschedule, so a value set through setPostInterval takes effect
     * after the next batch.
     */
    private int postInterval = 1000;
    private HandlerThread scanThread;
    private Handler scanHandler;
    private ReactContext reactContext;
    /**
     * Keyed by device address, so repeated advertisements from one device overwrite each other and
     * a batch holds only its latest reading; written only on scanThread via posts.
     */
    private HashMap<String, Beacon> beaconsByAddress = new HashMap<>();
    private List<String> uuidFilters = new ArrayList<>();
    /**
     * Last seen adapter state; checkBluetoothState compares against it to report only an on-to-off
     * change.
     */
    private boolean bluetoothEnabled = false;

    public BeaconScanner(ReactContext context) {
        this.reactContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // One thread serializes the scan cycle, the delayed scan stops, map updates and batch
        // posting.
        scanThread = new HandlerThread("BeaconManager");
        scanThread.start();
        scanHandler = new Handler(scanThread.getLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentScanPeriod = longScanPeriod;
            scanGap = 1000;
        } else {
            scanGap = 500;
            currentScanPeriod = shortScanPeriod;
        }
        // Default filter; setUuidFilters replaces it and addUuidFilters appends to it.
        uuidFilters.add("7c7734ef-40b3-92a9-6b94-19efb22c8788");
    }

    public synchronized void startScan() {
        // Both this and stopScan are synchronized, so a start and a stop cannot interleave their
        // checks of the scanning flag.
        if (scanning) {
            Logger.e(tag, "already scanning");
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) { //判断版本号 小于4.3
            WritableMap writableMap = Arguments.createMap();
            // The event type is the ordinal of the BeaconError constant, so reordering that enum
            // changes the numbers JavaScript receives.
            writableMap.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            writableMap.putString("description", "用户手机版本过低");

            EventSender.sendEvent(reactContext, reactContext.getProjectID(), "beaconScanFail", writableMap);
            Logger.e(tag, "用户手机版本过低");

            return;
        }

        // On denial checkLocationPermission has already sent the failure event, and scanning stays
        // false so a later call can try again.
        if (checkLocationPermission()) {
            //蓝牙未打开时通知JS
            bluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            // Bluetooth being off does not stop the start: the cycle still runs and searchDevice
            // skips each window while off, so scanning resumes by itself once Bluetooth is
            // switched on.
            if (!bluetoothEnabled) {
                notifyBluetoothClosed();
            }

            //允许搜索的步骤(扫描)
            scanHandler.removeCallbacks(scanCycleTask);
            scanHandler.post(scanCycleTask);

            scanning = true;
            Logger.e(tag, "开启扫描任务");

            //启动数据收集任务
            scanHandler.removeCallbacks(postTask);
            // The first batch is sent only after one full interval, so it already holds that
            // interval's results.
            scanHandler.postDelayed(postTask, postInterval);
        }
    }

    private void notifyBluetoothClosed() {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("type", BeaconError.RNXBeaconErrorTypeBuletoothClose.ordinal());
        writableMap.putString("description", "用户未开启蓝牙");

        EventSender.sendEvent(reactContext, reactContext.getProjectID(), "beaconScanFail", writableMap);
        Logger.e(tag, "用户未开启蓝牙");
    }

    /**
     * Below API 23 this always returns true; on denial it sends the failure event itself, so
     * callers only need the result.
     */
    private boolean checkLocationPermission() { //检查定位权限
        boolean result = true;
        //6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {// 判断拥有位置权限?
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("type", BeaconError.RNXBeaconErrorTypeLocationDenied.ordinal());
                writableMap.putString("description", "用户未授权定位权限");

                Logger.e(tag, "用户未授权定位权限");
                EventSender.sendEvent(reactContext, reactContext.getProjectID(), "beaconScanFail", writableMap);

                result = false;
            }
        }
        return result;
    }

    public synchronized void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }

        // The clear is posted rather than done here, so it runs on scanThread after any map writes
        // already queued.
        scanHandler.post(new Runnable() {
            @Override
            public void run() {
                beaconsByAddress.clear();
            }
        });

        scanHandler.removeCallbacks(scanCycleTask);
        scanHandler.removeCallbacks(postTask);

        scanning = false;
    }

    /**
     * Each run opens a scan window and reschedules itself after window plus gap; e.g. on API 24+
     * it scans 0–6000 ms, idles until 7000 ms, then runs again.
     */
    Runnable scanCycleTask = new Runnable() {
        @Override
        public void run() {
            searchDevice(currentScanPeriod);
            scanHandler.removeCallbacks(this);
            scanHandler.postDelayed(this, currentScanPeriod + scanGap);
        }
    };

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Reschedules every postInterval even when nothing was found; collectBeacons returns null
     * then, so no event is sent.
     */
    Runnable postTask = new Runnable() { //定时上报扫描结果
        @Override
        public void run() {
            Logger.log(tag, "post data");

            WritableArray beacons = collectBeacons();
            if (beacons != null) {
                EventSender.sendEvent(reactContext, reactContext.getProjectID(),"beaconScanUpdate", beacons);
            }

            scanHandler.removeCallbacks(this);
            scanHandler.postDelayed(this, postInterval);
        }
    };

    //手动设置的上传间隔
    public void setPostInterval(int postInterval) {
        this.postInterval = postInterval;
    }

    /**
     * Appends without removing duplicates; duplicates do not change matching, which stops at the
     * first hit.
     */
    public void addUuidFilters(ReadableArray readableArray) {
        for (int i = 0; i < readableArray.size(); i++) {
            String uuid = readableArray.getString(i);
            uuidFilters.add(uuid);
        }
    }

    /**
     * Builds a new list and swaps the reference, dropping the default filter too; an empty array
     * makes every beacon fail the filter.
     */
    public void setUuidFilters(ReadableArray readableArray) {
        List<String> filters = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            String uuid = readableArray.getString(i);
            filters.add(uuid);
        }

        uuidFilters = filters;
    }

    @SuppressLint("NewApi")
    private void searchDevice(final int duration) { //扫描指定时长
        Logger.e(tag, "searchDevice: start-->" + duration);
        if (checkBluetoothState()) { //这里也需要校验蓝牙状态
            //回调在 beaconsByAddress
            bluetoothAdapter.startLeScan(leScanCallback);
            //指定时间之后停止扫描
            scanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.e(tag, "searchDevice: stop-->" + duration);
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }, duration);
        }
    }

    private boolean checkBluetoothState() {
        boolean enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        // Reports only when the adapter was on and is now off, so an adapter that stays off is not
        // reported every cycle.
        if (bluetoothEnabled && !enabled) { //之前开启, 现已关闭
            notifyBluetoothClosed();
        }

        bluetoothEnabled = enabled;

        return bluetoothEnabled;
    }

    //根据集合中的abeacons 数据进行转换 转成 Json Object
    public WritableArray collectBeacons() {
        WritableArray result = null;
        // An empty map gives null, not an empty array, which postTask uses to skip sending.
        if (beaconsByAddress.size() == 0) {
            return null;
        }

        result = Arguments.createArray();

        for (String device : beaconsByAddress.keySet()) {
            result.pushMap(beaconToMap(beaconsByAddress.get(device)));
        }
        // Clearing after reading means each reading goes out in at most one batch.
        beaconsByAddress.clear();

        return result;
    }

    /**
     * A null beacon gives null; bssid joins the upper-cased UUID, major and minor, e.g. major 1
     * and minor 2 give "<UUID>-1-2".
     */
    public WritableMap beaconToMap(Beacon beacon) {
        WritableMap writableMap = null;

        if (beacon != null) {
            writableMap = Arguments.createMap();
            writableMap.putString("uuid", beacon.getUuid().toUpperCase(Locale.ENGLISH));
            writableMap.putInt("major", beacon.getMajor());
            writableMap.putInt("minor", beacon.getMinor());
            writableMap.putInt("proximity", beacon.getProximity());
            writableMap.putDouble("accuracy", beacon.getAccuracy());
            writableMap.putInt("rssi", beacon.getRssi());

            String bssid = beacon.getUuid().toUpperCase(Locale.ENGLISH) + "-" + beacon.getMajor() + "-" + beacon.getMinor();

            writableMap.putString("bssid", bssid);
        }

        return writableMap;
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        //搜索回调
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             final byte[] scanRecord) {
            // Records for which Beacon.parse returns null, or whose UUID matches no filter, are
            // dropped before anything is queued.
            final Beacon beacon = Beacon.parse(scanRecord, rssi);
            if (beacon != null && matchesUuidFilter(beacon.getUuid())) {
                scanHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        beaconsByAddress.put(device.getAddress(), beacon);
                    }
                });
            }
        }
    };

    /**
     * Linear, case-insensitive scan; a null uuid matches nothing, since equalsIgnoreCase(null) is
     * false.
     */
    public boolean matchesUuidFilter(String uuid) {
        boolean matches = false;
        for (String filter : uuidFilters) {
            if (filter.equalsIgnoreCase(uuid)) {
                matches = true;
                break;
            }
        }
        return matches;
    }

    /**
     * quitSafely on API 18+ still runs messages already due; after either quit, runnables posted
     * to scanHandler no longer run.
     */
    public void releaseThread() {
        if (scanThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanThread.quitSafely();
            } else {
                scanThread.quit();
            }
        }
    }

}
