/*
 * Exposes device location to JavaScript as a React Native module. Starting background updates
 * creates a location SDK client and registers a listener that turns each usable fix into a map
 * with locationToMap and emits it as an "RNXLocationDidUpdate" event; stopping unregisters and
 * drops both. mLocationClient and locationListener are shared between the start and stop calls,
 * and stop does nothing until a start has set a listener. Other calls report whether the GPS and
 * network providers are on, or open the system location settings. A reverse-geocode listener
 * answers all queued GeoCodeRequest entries with one result, building each map with
 * reverseGeoToMap, and then empties the queue.
 */
package com.facebook.react.modules.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.devsupport.log.Lg;
import com.evsafen.sdk.info.LocationFetcher;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.location.LocationExceptionLogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationManager extends ReactContextBaseJavaModule {
    private static final float RCT_DEFAULT_LOCATION_ACCURACY = 100;

    private static final String TAG = "RNXLocationManager";

    public LocationManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Below Android M, runtime permissions do not exist, so the check passes; from M on, both fine
     * and coarse location must be granted, and one alone returns false.
     */
    private boolean checkPermissions() {
        Context context = getReactApplicationContext().getBaseContext();
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (
                        context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED &&
                                context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == android.content.pm.PackageManager.PERMISSION_GRANTED
                );
    }

    /**
     * Created lazily by the start method and set back to null by the stop method, so a start after
     * a stop builds a fresh client.
     */
    LocationClient mLocationClient;
    BDLocationListener locationListener;

    @ReactMethod
    public void startAccurateBackgroundLocationUpdates(int minDistanceMetter, int minTimeInterval) {
        // Without permission the call returns silently. Nothing reaches JavaScript, and no client
        // or listener is created.
        if (!checkPermissions()) {
            return;
        }

        if (mLocationClient == null) {
            mLocationClient = new LocationClient(getReactApplicationContext());
        }

        // A second start replaces the listener, so each fix is still sent once.
        if (locationListener != null) {
            mLocationClient.unRegisterLocationListener(locationListener);
        }
        // Each fix is first logged and handed to LocationFetcher, even when it is not emitted
        // below.
        locationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                LocationExceptionLogger.logException("LocationManager", bdLocation);
                Logger.d("mys", "后台定位收到位置 " + bdLocation.toString());
                LocationFetcher.getInstance(getReactApplicationContext()).updateLocation(bdLocation);

                // Skips fixes whose latitude is within 1e-6 of Double.MIN_VALUE, which is in
                // effect zero. A fix at latitude 0.0 is not emitted; one at 31.2 is.
                if (Math.abs(bdLocation.getLatitude() - Double.MIN_VALUE) < 1e-6) {
                    return;
                }
                WritableMap locationMap = locationToMap(bdLocation);
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("RNXLocationDidUpdate", locationMap);
            }
        };
        mLocationClient.registerLocationListener(locationListener);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        // The interval is given in seconds and the SDK takes milliseconds: 5 becomes 5000.
        option.setScanSpan(minTimeInterval * 1000);
        mLocationClient.setLocOption(option);
        mLocationClient.start();
        // The client is restarted on every call, so a second call with a new interval applies it
        // to the existing client.
        UELogger.getInstance(AppContextHolder.getContext()).logRaw("RNXLocationManager:startAccurateBackgroundLocationUpdates");
    }


    @ReactMethod
    public void getLocationProviderState(Promise promise) {
        android.location.LocationManager locationManager = (android.location.LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        WritableMap stateMap = Arguments.createMap();

        boolean gpsEnabled = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);

        // "location" is true when either provider is on: gps false and network true gives location
        // true.
        stateMap.putBoolean("location", gpsEnabled || networkEnabled);
        stateMap.putBoolean("gps", gpsEnabled);
        stateMap.putBoolean("network", networkEnabled);

        promise.resolve(stateMap);
    }

    @ReactMethod
    public void gotoLocationInfoPage(final Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("ERROR_NO_ACTIVITY", "Cannot find current activity");
        } else {
            try {
                Intent intent = new Intent();
                // NEW_TASK lets the settings screen open as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                currentActivity.startActivity(intent);
                promise.resolve(null);
            } catch (Exception e) {
                // Any failure to launch the settings screen, such as no activity handling the
                // intent, is reported as ERROR_OTHER.
                promise.reject("ERROR_OTHER", e);
            }
        }
    }

    @ReactMethod
    public void stopAccurateBackgroundLocationUpdates() {
        // The listener acts as the "started" flag, so repeated stops, or a stop with no prior
        // start, do nothing.
        if (locationListener != null) {
            UELogger.getInstance(AppContextHolder.getContext()).logRaw("RNXLocationManager:stopAccurateBackgroundLocationUpdates");
            mLocationClient.unRegisterLocationListener(locationListener);
            mLocationClient.stop();
            locationListener = null;
            mLocationClient = null;
        }
    }

    /**
     * Pairs a fix with its two JavaScript callbacks. The error callback receives a single string,
     * and the success callback receives the map from reverseGeoToMap.
     */
    class GeoCodeRequest {
        public BDLocation location;
        public Callback success;
        public Callback error;
    }


    GeoCoder geoCoder;

    @ReactMethod
    public void startObserving(ReadableMap configArg) {
    }

    @ReactMethod
    public void stopObserving() {
    }


    private static class LocationOptions {
        private final long timeout;
        private final double maximumAge;
        private final boolean highAccuracy;
        private final float distanceFilter;

        private final boolean geoCode;

        private LocationOptions(
                long timeout,
                double maximumAge,
                boolean highAccuracy,
                float distanceFilter,
                boolean geoCode) {
            this.timeout = timeout;
            this.maximumAge = maximumAge;
            this.highAccuracy = highAccuracy;
            this.distanceFilter = distanceFilter;
            this.geoCode = geoCode;
        }

        /**
         * Missing keys fall back to permissive defaults: no timeout (Long.MAX_VALUE), any age
         * (infinity), high accuracy off, and a distance filter of 100. The timeout cast truncates,
         * so 1500.7 becomes 1500. The geocode flag is read from the key "GeoCode" with a capital
         * G.
         */
        private static LocationOptions fromReactMap(ReadableMap map) {
            long timeout = map.hasKey("timeout") ? ((long) map.getDouble("timeout")) : Long.MAX_VALUE;
            double maximumAge =
                    map.hasKey("maximumAge") ? map.getDouble("maximumAge") : Double.POSITIVE_INFINITY;
            boolean highAccuracy = map.hasKey("enableHighAccuracy") && map.getBoolean("enableHighAccuracy");
            float distanceFilter =
                    map.hasKey("distanceFilter")
                            ? (float) map.getDouble("distanceFilter")
                            : RCT_DEFAULT_LOCATION_ACCURACY;
            boolean geoCode = map.hasKey("GeoCode") && map.getBoolean("GeoCode");
            return new LocationOptions(timeout, maximumAge, highAccuracy, distanceFilter, geoCode);
        }
    }

    private static WritableMap locationToMap(BDLocation location) {
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        map.putDouble("altitude", location.getAltitude());
        // The SDK's radius value is reported as "accuracy".
        map.putDouble("accuracy", location.getRadius());
        map.putDouble("heading", location.getDirection());
        map.putDouble("speed", location.getSpeed());
        try {
            // The time string is parsed in the default time zone. If it is null or in another
            // format, the exception is swallowed and "timestamp" is left out of the map.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(location.getTime());
            map.putDouble("timestamp", date.getTime());
        } catch (Throwable e) {
        }

        // The address sub-map is added only when the fix carries an address. Each field is added
        // only when non-empty, so JavaScript must treat every geocode key as optional, and the map
        // may even be empty.
        if (location.hasAddr()) {
            WritableMap geocode = Arguments.createMap();

            // 国家名称
            String country = location.getCountry();
            if (!TextUtils.isEmpty(country)) {
                geocode.putString("country", country);
            }

            // 省份名称
            String province = location.getProvince();
            if (!TextUtils.isEmpty(province)) {
                geocode.putString("province", province);
            }

            // 城市名称
            String city = location.getCity();
            if (!TextUtils.isEmpty(city)) {
                geocode.putString("city", city);
            }

            // 区县名称
            String district = location.getDistrict();
            if (!TextUtils.isEmpty(district)) {
                geocode.putString("district", district);
            }

            // 街道名称
            String streetName = location.getStreet();
            if (!TextUtils.isEmpty(streetName)) {
                geocode.putString("streetName", streetName);
            }

            // 街道号码
            String streetNumber = location.getStreetNumber();
            if (!TextUtils.isEmpty(streetNumber)) {
                geocode.putString("streetNumber", streetNumber);
            }
            map.putMap("geocode", geocode);
        }
        return map;
    }

    /**
     * Unlike locationToMap, coordinates are nested under "coords" while "timestamp" stays at the
     * top level, and a parse failure is logged. The address comes from the reverse-geocode result
     * rather than the fix and has no country. The caller must pass a non-null result.
     */
    private static WritableMap reverseGeoToMap(BDLocation location, ReverseGeoCodeResult result) {
        WritableMap map = Arguments.createMap();
        WritableMap coordMap = Arguments.createMap();
        coordMap.putDouble("latitude", location.getLatitude());
        coordMap.putDouble("longitude", location.getLongitude());
        coordMap.putDouble("altitude", location.getAltitude());
        coordMap.putDouble("accuracy", location.getRadius());
        coordMap.putDouble("heading", location.getDirection());
        coordMap.putDouble("speed", location.getSpeed());
        map.putMap("coords", coordMap);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = sdf.parse(location.getTime());
            map.putDouble("timestamp", date.getTime());
        } catch (Throwable e) {
            Lg.e(TAG, e.getMessage(), e);
        }

        if (result.getAddressDetail() != null) {
            WritableMap geocode = Arguments.createMap();

            // 省份名称
            String province = result.getAddressDetail().province;
            if (!TextUtils.isEmpty(province)) {
                geocode.putString("province", province);
            }

            // 城市名称
            String city = result.getAddressDetail().city;
            if (!TextUtils.isEmpty(city)) {
                geocode.putString("city", city);
            }

            // 区县名称
            String district = result.getAddressDetail().district;
            if (!TextUtils.isEmpty(district)) {
                geocode.putString("district", district);
            }

            // 街道名称
            String streetName = result.getAddressDetail().street;
            if (!TextUtils.isEmpty(streetName)) {
                geocode.putString("streetName", streetName);
            }

            // 街道号码
            String streetNumber = result.getAddressDetail().streetNumber;
            if (!TextUtils.isEmpty(streetNumber)) {
                geocode.putString("streetNumber", streetNumber);
            }
            map.putMap("geocode", geocode);
        }
        return map;
    }

    List<GeoCodeRequest> geoCodeRequests = new ArrayList<>();
    OnGetGeoCoderResultListener geoCoderResultListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A null result or any error code fails every pending request with the same message.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                for (GeoCodeRequest request : geoCodeRequests) {
                    request.error.invoke("get address failed");
                }
                geoCodeRequests.clear();
            } else {
                for (GeoCodeRequest request : geoCodeRequests) {
                    // Each request gets its own coordinates but shares the address from this
                    // single result.
                    WritableMap locationMap = reverseGeoToMap(request.location, result);
                    Logger.d("LocationModule", "success.invoke:" + locationMap.toString());
                    request.success.invoke(locationMap);
                }
                // Clearing after either branch answers each queued request once, so a later result
                // does not invoke the same callbacks again.
                geoCodeRequests.clear();
            }
        }
    };

}
