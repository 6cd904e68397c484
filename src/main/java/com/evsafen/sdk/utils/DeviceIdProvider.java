/*
 * Reads device identifiers and hardware facts through the Application held by AppContextHolder.
 * Most getters catch RuntimeException, which includes the SecurityException Android throws for a
 * missing permission, and turn both failure and null into an empty string. getDeviceId prefers the
 * Android id and otherwise uses a random id stored in private SharedPreferences, so the id stays
 * the same across launches until app data is cleared.
 */
package com.evsafen.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Device identifiers and hardware facts. Identifiers that need a permission the app lacks come
 * back as "".
 */
public class DeviceIdProvider {

    /**
     * The preferences file and key of the fallback id. Renaming either makes existing installs
     * create a new id.
     */
    private static final String PREFS = "device_id";
    private static final String KEY_ID = "id";

    /**
     * The Android id, or else a random id made once and kept in the app's preferences.
     */
    public static synchronized String getDeviceId() {
        // The method is synchronized so that two threads cannot both find no stored id and each
        // save a different one.
        String androidId = getAndroidId();
        if (!TextUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences prefs = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            // A UUID string has 36 characters; dropping its 4 hyphens leaves 32 hex characters.
            id = UUID.randomUUID().toString().replace("-", "");
            // apply writes to disk asynchronously, but the in-memory preferences hold the value at
            // once, so the next call in this process reads the same id.
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public static String getAndroidId() {
        try {
            String id = Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
            // Null is mapped to "" so that getDeviceId's isEmpty check treats a missing id and an
            // empty id alike.
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getImei() {
        try {
            TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
            // The telephony service is null on devices without one.
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getSerialNumber() {
        try {
            // Build.getSerial throws SecurityException without the phone-state permission, and the
            // catch then reads the Build.SERIAL field.
            return Build.getSerial();
        } catch (RuntimeException e) {
            return Build.SERIAL;
        }
    }

    public static int getCoreNumber() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getWifiMac() {
        try {
            WifiManager wm = (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The connection info is checked for null before its MAC address is read.
            String mac = wm == null || wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getBluetoothMac() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            String mac = adapter == null ? null : adapter.getAddress();
            return mac == null ? "" : mac;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Null when the context has no resources.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // A null context also yields null rather than an exception.
        if (context == null || context.getResources() == null) {
            return null;
        }
        return context.getResources().getDisplayMetrics();
    }

    public static String getKernelVersion() {
        // On Android the os.version property holds the Linux kernel version.
        String version = System.getProperty("os.version");
        return version == null ? "" : version;
    }

    public static List<String> getSensors() {
        List<String> names = new ArrayList<>();
        SensorManager sm = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            // TYPE_ALL lists every sensor; the list stays empty when there is no SensorManager.
            for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
                names.add(sensor.getName());
            }
        }
        return names;
    }

    public static List<String> getAbis() {
        // Copying out of Arrays.asList gives the caller a resizable list that does not write
        // through to Build.SUPPORTED_ABIS.
        return new ArrayList<>(Arrays.asList(Build.SUPPORTED_ABIS));
    }

    /**
     * This is null until AppContextHolder.init has run. Getters that catch RuntimeException then
     * return "", while getDeviceId and getSensors throw NullPointerException.
     */
    private static Context context() {
        return AppContextHolder.getContext();
    }
}
