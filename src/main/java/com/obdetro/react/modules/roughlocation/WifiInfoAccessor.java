/*
 * Answers a JS request with nearby Wi-Fi networks. The inherited request runs fetchLocation only
 * once fine location is granted. fetchLocation checks that scanning is possible, asks for a scan
 * and reads the results the system holds. Each result becomes its name, BSSID and a 0 to 4 level,
 * and when a filter is set only exact SSID matches are kept.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class WifiInfoAccessor extends LocationAccessor {
    private static final String TAG = "WifiInfoAccessor";

    private String ssidFilter;

    public WifiInfoAccessor(Context context) {
        // Info type 1 is the Wi-Fi source in BaseLocationInfo.
        super(context, 1);
    }

    @Override
    protected String getRequiredPermission() {
        // 获取wifi信息需要ACCESS_FINE_LOCATION权限
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }

    @Override
    protected void fetchLocation(Promise promise) {
        try {
            // Rejects when there is no manager, or when Wi-Fi is off and scanning while off is
            // unavailable. The short-circuit queries isScanAlwaysAvailable only from API 18
            // (JELLY_BEAN_MR2), where it exists.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // wifi未打开且无法在wifi关闭时扫描，则无法获取
            if (wifiManager == null || (!wifiManager.isWifiEnabled()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !wifiManager.isScanAlwaysAvailable()))) {
                promise.reject("2", "获取wifi失败或者wifi未打开");
                return;
            }

            // startScan only asks for a scan; getScanResults returns whatever results are current,
            // so the answer may come from an earlier scan.
            wifiManager.startScan();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            resolveScanResults(promise, scanResults);
        } catch (Exception e) {
            Logger.e(TAG, "get wifi info failed", e);
            // Any failure, a SecurityException included, rejects with code "2", the same value as
            // CODE_ERROR.
            promise.reject("2", e);
        }
    }

    private void resolveScanResults(Promise promise, List<ScanResult> scanResults) {
        WritableArray array = Arguments.createArray();
        for (ScanResult wifi : scanResults) {
            if (wifi != null) {
                // A null or empty filter keeps every network; otherwise equals keeps only exact,
                // case-sensitive SSID matches.
                if (!TextUtils.isEmpty(ssidFilter)) {
                    if (!ssidFilter.equals(wifi.SSID)) {
                        continue;
                    }
                }
                WritableMap wifiMap = Arguments.createMap();
                wifiMap.putString("name", wifi.SSID);
                wifiMap.putString("bssid", wifi.BSSID);
                // Maps the RSSI in dBm onto 5 buckets, 0 to 4; a strong -50 dBm gives 4.
                int level = WifiManager.calculateSignalLevel(wifi.level, 5);
                wifiMap.putInt("level", level);
                array.pushMap(wifiMap);
            }
        }
        // Resolves with an empty array when nothing matches or no results exist, rather than
        // rejecting.
        promise.resolve(array);
    }

    public void setSsidFilter(String ssidFilter) {
        this.ssidFilter = ssidFilter;
    }
}
