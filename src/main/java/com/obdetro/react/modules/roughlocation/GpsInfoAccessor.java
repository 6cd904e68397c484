/*
 * Gives GPS positions converted with Baidu's CoordinateConverter, either once or continuously. The
 * one-shot path posts a TimeoutRunnable on the main handler and registers a SingleUpdateListener
 * holding it; a fix cancels the timeout and resolves the promise, otherwise the timeout rejects
 * it. The continuous path registers the shared locationListener, which sends every converted fix
 * to JavaScript through GPSInfoLocationModule.sendEventToJs until stopUpdates removes that same
 * listener. Both paths need location permission and an enabled GPS provider, and both reject the
 * promise otherwise.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ThreadUtils;

import java.util.List;

public class GpsInfoAccessor extends LocationAccessor {

    private static final String TAG = "GPSInfoAccessor";
    /**
     * Used by startUpdates when the caller passes a non-positive interval or distance.
     */
    private static final long MIN_TIME_MILLIS = 2000;
    private static final long MIN_DISTANCE_METERS = 5;
    private LocationManager locationManager;

    public GpsInfoAccessor(Context context) {
        // 2 is the infoType the base class stores for this source.
        super(context, 2);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void fetchLocation(Promise promise) {
        // -1 means no timeout was given, which gets the 2000 ms wait.
        requestWithTimeout(-1, promise);
    }

    @Override
    public void requestWithTimeout(int timeout, Promise promise) {
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {//已有权限
            // Only enabled providers are returned, so GPS switched off in settings leads to the
            // "GPS未打开" rejection.
            List<String> providers = locationManager.getProviders(true);

            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // The wait is capped at 2000 ms, e.g. timeout 5000 → 2000 and 1500 → 1500; no
                // timeout (-1, as fetchLocation passes) waits 2000 ms.
                int delay = timeout > 0 ? Math.min(2 * 1000, timeout) : 2 * 1000;
                TimeoutRunnable timeoutRunnable = new TimeoutRunnable(promise);
                // The timeout and the listener both run on the main looper, so the listener
                // removing the timeout cannot overlap with the timeout running.
                ThreadUtils.getMainHandler().postDelayed(timeoutRunnable, delay);
                locationManager.requestSingleUpdate(
                        LocationManager.GPS_PROVIDER,
                        new SingleUpdateListener(timeoutRunnable),
                        Looper.getMainLooper());
            } else {
                promise.reject(CODE_ERROR, "GPS未打开");
            }
        } else {
            promise.reject(LocationAccessor.CODE_PERMISSION_DENIED, "获取粗略位置权限失败");
        }
    }

    /**
     * @param minTimeMs 更新间隔时间 单位ms
     * @param minDistance 改变间隔距离  单位m
     */
    public void startUpdates(long minTimeMs,float minDistance,Promise promise) {

        // Unlike the one-shot path, continuous updates need both coarse and fine location.
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {//已有权限
            if(locationManager == null){
                promise.reject(CODE_ERROR,"增加GPS轮询失败");
                return;
            }
            List<String> providers = locationManager.getProviders(true);

            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                // Non-positive values fall back to the defaults, e.g. 0 ms and -1 m become 2000 ms
                // and 5 m.
                long time = minTimeMs > 0 ? minTimeMs : MIN_TIME_MILLIS;
                float distance = minDistance > 0 ? minDistance : MIN_DISTANCE_METERS;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        time,
                        distance,
                        locationListener);

                promise.resolve("增加GPS轮询成功");
            } else {
                promise.reject(CODE_ERROR, "GPS未打开");
            }
        } else {
            promise.reject(LocationAccessor.CODE_PERMISSION_DENIED, "获取权限失败");
        }
    }
    public void stopUpdates(Promise promise){
        // locationListener is set when the object is built, so this test in practice depends on
        // locationManager being non-null.
        if(locationManager!=null && locationListener!=null){
            locationManager.removeUpdates(locationListener);
            promise.resolve("移除GPS轮询成功");
        }else {
            promise.reject(CODE_ERROR, "未添加GPS轮询");
        }

    }
@Override
protected String getRequiredPermission() {
    return Manifest.permission.ACCESS_FINE_LOCATION;
}

    /**
     * Holds the promise so SingleUpdateListener can resolve through the same object whose
     * rejection it cancels.
     */
    private class TimeoutRunnable implements Runnable {

        private Promise promise;

        public TimeoutRunnable(Promise p) {
            promise = p;
        }

        @Override
        public void run() {
            promise.reject(CODE_ERROR, "获取GPS定位失败");
        }
    }

    private class SingleUpdateListener implements LocationListener {

        private TimeoutRunnable timeout;

        public SingleUpdateListener(TimeoutRunnable timeout) {
            this.timeout = timeout;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (timeout != null) {
                // Cancelling first stops the timeout from rejecting a promise that is being
                // resolved with a fix.
                ThreadUtils.getMainHandler().removeCallbacks(timeout);
            }
            timeout.promise.resolve(toWritableMap(location));
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }
    /**
     * Shared by startUpdates and stopUpdates; null fixes are skipped and the rest are converted
     * before sending.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LatLng newLatLng = convertCoordinates(location);
                GPSInfoLocationModule.sendEventToJs(newLatLng.longitude,newLatLng.latitude);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(final String provider) {
            // When the provider comes back on and both permissions are held, the last known fix is
            // sent at once instead of waiting for a new one.
            if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && hasPermission(Manifest
                    .permission.ACCESS_FINE_LOCATION)) {
                Location newLocation = locationManager.getLastKnownLocation(provider);
                if(newLocation != null){
                    LatLng newLatLng = convertCoordinates(newLocation);
                    GPSInfoLocationModule.sendEventToJs(newLatLng.longitude,newLatLng.latitude);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * A null location gives an empty map rather than null, so the promise still resolves with an
     * object.
     */
    private WritableMap toWritableMap(Location location) {
        WritableMap map = Arguments.createMap();
        if (location != null) {
            LatLng converted = convertCoordinates(location);
            map.putDouble("longtitude", converted.longitude);
            map.putDouble("latitude", converted.latitude);

            Logger.log(TAG, "转换前longtitude:" + location.getLongitude() + "  latitude:" + location.getLatitude() +
                    " 转换后longtitude:" + converted.longitude + "  latitude:" + converted.latitude);
        }

        return map;
    }

    //WGS-84 to BD-09
    private LatLng convertCoordinates(Location location) {
        // Returns null for a null location; LatLng takes latitude first, matching the argument
        // order below.
        LatLng result = null;
        if (location != null) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordType.GPS);
            result = converter.coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
            Logger.log(TAG, "转换前longtitude:" + location.getLongitude() + "  latitude:" + location.getLatitude() +
                    " 转换后longtitude:" + result.longitude + "  latitude:" + result.latitude);
        }

        return result;
    }
}
