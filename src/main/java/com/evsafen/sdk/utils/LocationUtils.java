package com.evsafen.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The listener, callback and manager live in static fields. A later requestLocation replaces the
 * callback for every caller.
 */
public final class LocationUtils {

    private static final String TAG = "LocationUtils";


    /**
     * encapsulation of location listener
     *
     */
    public interface LocationCallback {

        /**
         * Called with the last known location before any update arrives.
         * 
         * @param location
         *            current location of device
         */
        void onLocationFound(Location location);

        /**
         * Called when the provider status changes.
         * 
         * @param provider
         * @param status
         * @param extras
         */
        void onProviderStatus(String provider, int status, Bundle extras);

        /**
         * Called when a new location is received.
         * 
         * @param location
         */
        void onLocationUpdate(Location location);
    }


    private LocationUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * check whether the Gps can be used
     * 
     * @return true represent Gps is usable
     */
    public static boolean isGpsEnabled() {

        LocationManager lm = (LocationManager) AppContextHolder.getContext()
            .getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * check whether the network or the Gps can be used
     * 
     * @return true represent one of them is usable
     */
    public static boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) AppContextHolder.getContext()
            .getSystemService(Context.LOCATION_SERVICE);
        // True when either the network or the GPS provider is on.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * turn to gps setting screen
     */
    public static void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextHolder.getContext().startActivity(intent);
    }

    /*---------------------------------------------------------------------------------------------------------*/

    private static LocationManager locationManager;
    /**
     * GpsListener forwards to whichever callback was registered last.
     */
    private static LocationCallback locationCallback;
    private static GpsListener gpsListener;

    /**
     * 定位监听，转发给回调
     *
     */
    private static class GpsListener implements LocationListener {

        @Override
        public void onLocationChanged(final Location location) {
            if (locationCallback != null) {
                locationCallback.onLocationUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            if (locationCallback != null) {
                locationCallback.onProviderStatus(provider, status, extras);
            }

            // Status codes are only logged here. The same values were already forwarded to the
            // callback.
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE: {
                    Logger.debug(TAG, "当前GPS状态为服务区外状态");
                    break;
                }

                case LocationProvider.TEMPORARILY_UNAVAILABLE: {
                    Logger.debug(TAG, "当前GPS状态为暂停服务状态");
                    break;
                }

                case LocationProvider.AVAILABLE: {
                    Logger.debug(TAG, "当前GPS状态为可见状态");
                    break;
                }
            }
        }

        @Override
        public void onProviderEnabled(final String provider) {

        }

        @Override
        public void onProviderDisabled(final String provider) {

        }
    }

    /**
     * Reports the last known location first, then requests network location
     * updates, asking for the permission and retrying later if it is missing.
     *
     * @param locationCallback
     */
    public static void requestLocation(final long minTime, final long minDistance,
        LocationCallback locationCallback) {
        // A null callback returns before any static state changes.
        if (locationCallback == null) {
            return;
        }

        locationManager = (LocationManager) AppContextHolder.getContext()
            .getSystemService(Context.LOCATION_SERVICE);
        LocationUtils.locationCallback = locationCallback;

        // The best enabled provider is used only for the initial last-known fix. Updates below
        // always come from the network provider. With every provider off or without the
        // permission there is no last-known fix to read.
        String bestprovider = locationManager.getBestProvider(createCriteria(), true);
        boolean granted = ContextCompat.checkSelfPermission(AppContextHolder.getContext(),
            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        Location location = granted && bestprovider != null ? locationManager.getLastKnownLocation(bestprovider) : null;

        if (location != null) {
            locationCallback.onLocationFound(location);
        }

        // The listener is reused across calls, so repeated requests update one registration
        // instead of adding more. stopLocationUpdates clears it.
        if (gpsListener == null) {
            gpsListener = new GpsListener();
        }

        if (granted){
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                    gpsListener);
        } else {
            // Results go to the current activity under request code 666. This class never reads
            // them and instead re-checks the permission after 5000 ms.
            ActivityCompat.requestPermissions(ActivityHolder.getTopActivity(),
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION}, 666);
            Handler handler = new Handler(Looper.getMainLooper());
            // The retry re-checks the permission and reschedules itself until it is granted or
            // updates are stopped.
            handler.postDelayed(new DelayedLocationRequest(minTime, minDistance, locationCallback), 5000);
        }

    }

    /**
     * 停止接收定位信息
     */
    public static void stopLocationUpdates() {
        // Nulling both fields makes any pending DelayedLocationRequest return without registering.
        if (locationManager != null) {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }

            locationManager = null;
        }

    }

    /**
     * 定位标准
     * 
     * @return
     */
    private static Criteria createCriteria() {
        // Fine accuracy at low power and no cost. Used only to pick a provider through
        // getBestProvider.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * according to geographic coordinate to get the address of location(
     * include country/locality,address line... etc.)
     * 
     * @param latitude
     *            latitude datam
     * @param longitude
     *            longitude datum
     * @return address of this location
     */
    public static Address getAddress(double latitude, double longitude) {
        Geocoder geoCoder = new Geocoder(AppContextHolder.getContext(), Locale.getDefault());
        try {
            // Asks for at most one result. Returns null when nothing matches or the lookup throws
            // IOException.
            List<Address> list = geoCoder.getFromLocation(latitude, longitude, 1);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * according to geographic coordinate to get the address.contry name info of
     * location
     * 
     * @param latitude
     *            latitude datam
     * @param longitude
     *            longitude datum
     * @return contry name info of this location
     */
    public static String getCountryName(double latitude, double longitude) {
        Address address = getAddress(latitude, longitude);
        // "unknown" covers only a missing address. The country field of a found address can still
        // be null.
        return address == null ? "unknown" : address.getCountryName();
    }

    /**
     * according to geographic coordinate to get the address.locality info of
     * location
     * 
     * @param latitude
     *            latitude datam
     * @param longitude
     *            longitude datum
     * @return locality info of this location
     */
    public static String getLocality(double latitude, double longitude) {
        Address address = getAddress(latitude, longitude);
        return address == null ? "unknown" : address.getLocality();
    }

    /**
     * according to geographic coordinate to get the address.addressline info of
     * location
     * 
     * @param latitude
     *            latitude datam
     * @param longitude
     *            longitude datum
     * @return addressline info of this location
     */
    public static String getAddressLine(double latitude, double longitude) {
        Address address = getAddress(latitude, longitude);
        return address == null ? "unknown" : address.getAddressLine(0);
    }

    /**
     * 1000 × 60 × 2 = 120,000 ms, two minutes.
     */
    private static final int MAX_LOCATION_AGE_MS = 1000 * 60 * 2;

    /**
     * Decides whether location should replace currentBestLocation. location must be non-null, and
     * a null current always loses.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > MAX_LOCATION_AGE_MS;
        boolean isSignificantlyOlder = timeDelta < -MAX_LOCATION_AGE_MS;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) {
            // new location is more than 2 minutes newer, just report it
            return true;

        } else if (isSignificantlyOlder) {
            // if new location is more than 2 minutes older than current, too
            // old, just skip it
            return false;
        }

        // not significant older or newer, now check accuracy
        // a negative delta means the new location is more accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // more than 200m less accurate than the current location
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // whether both locations come from the same provider
        boolean isFromSameProvider = providersEqual(location.getProvider(),
            currentBestLocation.getProvider());

        // Within the two-minute window, a more accurate fix wins even if older. A newer fix wins
        // if not less accurate, or if at most 200 m worse and from the same provider.
        if (isMoreAccurate) {
            return true;

        } else if (isNewer && !isLessAccurate) {
            return true;

        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;
    }

    /**
     * Null-safe comparison. Two null providers count as equal.
     */
    public static boolean providersEqual(String oldProvider, String newProvider) {
        return oldProvider == null ? newProvider == null : oldProvider.equals(newProvider);
    }

    /**
     * Returns null until requestLocation has set locationManager, and also when the permission is
     * missing. In that case it only asks for the permission, with no retry.
     */
    public static Location getLastKnownNetworkLocation() {
        Location location = null;
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(AppContextHolder.getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                location = locationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                ActivityCompat.requestPermissions(ActivityHolder.getTopActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION}, 666);
            }

        }
        return location;
    }

    /**
     * Retry task that carries the original request parameters forward into each rescheduled
     * attempt.
     */
    static class DelayedLocationRequest implements Runnable {
        long minTime;
        long minDistance;
        LocationCallback callback;

        DelayedLocationRequest(long minTime, long minDistance, LocationCallback locationCallback) {
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.callback = locationCallback;
        }

        @Override
        public void run() {
            // updates were stopped while waiting for the permission
            if (locationManager == null || gpsListener == null) {
                return;
            }
            if (ContextCompat.checkSelfPermission(AppContextHolder.getContext(),
                    android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                locationManager.getBestProvider(createCriteria(), true);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance,
                        gpsListener);
            } else {
                ActivityCompat.requestPermissions(ActivityHolder.getTopActivity(),
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                                android.Manifest.permission.ACCESS_FINE_LOCATION}, 666);
                Handler handler = new Handler(Looper.getMainLooper());
                // Asks for the permission again and reschedules every 5000 ms, until it is granted
                // or stopLocationUpdates clears the state.
                handler.postDelayed(new DelayedLocationRequest(minTime, minDistance, callback), 5000);
            }

        }
    }

}
