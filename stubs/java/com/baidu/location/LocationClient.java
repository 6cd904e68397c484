// Stand-in for com.baidu.location.LocationClient (Baidu location SDK): hands on to Android's
// LocationManager (GPS when setOpenGps(true), else the network provider) and reports each fix as
// a BDLocation in the requested coordinate type (WGS-84 converted to GCJ-02 or BD-09) with the fix's
// altitude, accuracy, bearing, speed and time. Without the provider or the permission it reports
// locType 62.
package com.baidu.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final LocationManager locationManager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(toBDLocation(location));
            if (option.scanSpan < 1000) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (started) {
            return;
        }
        String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        try {
            locationManager.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f,
                    androidListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException | IllegalArgumentException e) {
            report(new BDLocation(BDLocation.TypeCriteriaException, 0, 0));
        }
    }

    public void stop() {
        if (started) {
            locationManager.removeUpdates(androidListener);
            started = false;
        }
    }

    private void report(BDLocation location) {
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation toBDLocation(Location location) {
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        if (!"wgs84".equalsIgnoreCase(option.coorType)) {
            LatLng converted = CoordinateConverter.wgsToGcj(new LatLng(lat, lng));
            if ("bd09ll".equalsIgnoreCase(option.coorType)) {
                converted = CoordinateConverter.gcjToBd(converted);
            }
            lat = converted.latitude;
            lng = converted.longitude;
        }
        BDLocation bd = new BDLocation(type, lat, lng);
        bd.altitude = location.getAltitude();
        bd.radius = location.getAccuracy();
        bd.direction = location.getBearing();
        bd.speed = location.getSpeed() * 3.6f;
        bd.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        return bd;
    }
}
