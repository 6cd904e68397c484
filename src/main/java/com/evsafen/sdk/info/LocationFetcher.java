/*
 * Receives Baidu location updates and keeps the latest one in static fields for the static
 * getters. onActivityResumed starts the client and onActivityPaused stops it, so updates arrive
 * only while an activity is resumed and the object is registered for lifecycle callbacks. A
 * location whose coordinates are both within 1e-6 of zero is stored as exact zeros; any other logs
 * a timeliness entry tagged with the foreground state. The getters return nothing once the last
 * update is two minutes old.
 */
package com.evsafen.sdk.info;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置信息的获取器，从百度地图返回的位置信息，并保存在内存中。
 */
public class LocationFetcher implements Application.ActivityLifecycleCallbacks, BDLocationListener {

    private static final String TAG = "LocationFetcher";
    /**
     * Tolerance, in degrees, for treating a coordinate as zero.
     */
    private static final double EPSILON = 0.000001d;


    private static LocationFetcher instance;
    private UELogger statsReporter = UELogger.getInstance();

    private LocationClient locationClient;
    private LocationClientOption clientOption;

    /**
     * Static, so the static getters can read it without an instance; only updateLocation writes
     * it.
     */
    private static BDLocation lastLocation;
    private static long lastUpdateTime;

    private boolean foreground;

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        LocationExceptionLogger.logException("LocationFetcher", bdLocation);
        updateLocation(bdLocation);
    }

    /**
     * lastUpdateTime is refreshed even for a null location, so a null update makes getLastLocation
     * return null at once.
     */
    public synchronized void updateLocation(BDLocation location) {
        LocationFetcher.lastLocation = location;
        if (lastLocation != null) {
            // Near-zero locations are snapped to exact zeros and do not produce a timeliness
            // report.
            if (isZeroLocation(lastLocation)) {
                lastLocation.setLongitude(0d);
                lastLocation.setLatitude(0d);
            } else {
                reportTimeliness();
            }
        }
        lastUpdateTime = SystemClock.elapsedRealtime();
    }

    private LocationFetcher(Context context) {
        locationClient = new LocationClient(context);
        locationClient.registerLocationListener(this);
        clientOption = new LocationClientOption();
        clientOption.setOpenGps(true);
        clientOption.setCoorType("bd09ll");
        // The scan span is in milliseconds, so a location is requested every 10 seconds while the
        // client is started.
        clientOption.setScanSpan(10000);
        locationClient.setLocOption(clientOption);
    }

    public static LocationFetcher getInstance(Context context) {
        if (instance == null) {
            synchronized (LocationFetcher.class) {
                if (instance == null) {
                    instance = new LocationFetcher(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Before the first update, lastUpdateTime is 0 and nothing counts as stale. For example, an
     * update at 500000 ms of uptime is stale from 620000 ms on, since 620000 − 500000 = 120000.
     */
    private static boolean isStale() {
        return lastUpdateTime != 0 && (SystemClock.elapsedRealtime() - lastUpdateTime) >= 1000 * 120; // 超过两分钟返回null
    }

    private static boolean isZeroLocation(@NonNull BDLocation location) {
        return Math.abs(location.getLongitude()) < EPSILON && Math.abs(location.getLatitude()) < EPSILON;
    }

    public static BDLocation getLastLocation() {
        if (!isStale()) {
            return lastLocation;
        } else {
            return null;
        }
    }

    /**
     * Longitude comes first: a location at longitude 121.5, latitude 31.2 gives "121.5,31.2". A
     * stale or missing location gives "", and a snapped zero location gives "0.0,0.0".
     */
    public static String getLocationString() {
        String locString = "";
        if (isStale()) {
            // 返回空字符串
        } else {
            BDLocation l = lastLocation;
            if (l != null) {
                locString += l.getLongitude() + "," + l.getLatitude();
            }
        }

        return locString;
    }

    /**
     * Tags the entry with the foreground flag as it stands when the update arrives. A failure
     * while building the JSON is only logged.
     */
    private void reportTimeliness() {
        try {
            JSONObject json = new JSONObject();
            json.put("entry_key", "app.location.timeliness");

            JSONObject detail = new JSONObject();
            if (foreground) {
                detail.put("src", "on_stage");
            } else {
                detail.put("src", "back_stage");
            }
            json.put("entry_detail", detail);

            statsReporter.saveLog(json);
        } catch (JSONException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
        // The client starts on every resume and stops on every pause, so moving between activities
        // stops and restarts it.
        locationClient.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        locationClient.stop();
        foreground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
