/*
 * Turns a Baidu location result into a diagnostic report and sends a few of those reports to
 * UELogger. logException skips results whose type code is marked as success. For other codes it
 * fills a private LocationExceptionInfo with a name and localized message for known failure codes,
 * the app's location and network-state permissions, the enabled location providers and the network
 * type, then serializes it to JSON with the shared Jackson mapper. A static counter shared by all
 * callers limits uploads to the first, fifth and tenth non-empty report in the process.
 */
package com.evsafen.sdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.JsonMapperHolder;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.sdk.utils.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

import resources.R;

public class LocationExceptionLogger {
    private static final String TAG = "LocationExceptionLogger";

    /**
     * Counts every non-empty report since the class was loaded, whether or not it was uploaded. It
     * is never reset, so after the tenth report nothing more is sent.
     */
    private static int logCount = 0;

    public static void logException(String source, BDLocation bdLocation) {
        String logData = "";
        if (null == bdLocation) {
            // A null result still produces a report and advances the counter, just like a failure
            // code does.
            logData = "bdlocation is null";
        } else {
            //compute location type
            int locType = bdLocation.getLocType();

            // ignore success location
            if (/*success*/61 == locType || /*success*/66 == locType || /*success*/161 == locType || /*success*/65 == locType) {

            } else {
                LocationExceptionInfo exInfo = new LocationExceptionInfo();
                exInfo.source = source;
                exInfo.locType = locType;
                // Each known failure code maps to a fixed type name and a message read from the
                // app's string resources, so the message text follows the device locale.
                switch (locType) {
                    case /*no location*/ 0:
                        exInfo.typeName = "TypeNone";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typenone);
                        break;
                    case /*failure*/ 62:
                        exInfo.typeName = "TypeCriteriaException";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typecriteriaexception);
                        break;
                    case /*failure*/ 63:
                        exInfo.typeName = "TypeNetWorkException";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typenetworkexception);
                        break;
                    case /*failure*/ 67:
                        exInfo.typeName = "TypeOffLineLocationFail";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typeofflinelocationfail);
                        break;
                    case /*failure*/ 68:
                        exInfo.typeName = "TypeOffLineLocationNetworkFail";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typeofflinelocationnetworkfail);
                        break;
                    case /*failure*/ 162:
                        exInfo.typeName = "TypeServerDecryptError";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typeserverdecrypterror);
                        break;
                    case /*failure*/ 167:
                        exInfo.typeName = "TypeServerError";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typeservererror);
                        break;
                    case /*failure*/ 505:
                        exInfo.typeName = "TypeServerCheckKeyError";
                        exInfo.message = AppContextHolder.getApplication().getString(R.string.location_exception_typeservercheckkeyerror);
                        break;
                    // For any other code, typeName and message stay unset, but source, code,
                    // permissions, providers and network type are still filled in below.
                    default:
                        break;
                }
                exInfo.hasNetworkStatePermission = PermissionChecker.getInstance().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                exInfo.hasLocationPermission = PermissionChecker.getInstance().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Location permission counts as granted when either fine or coarse access is
                // granted.
                exInfo.hasLocationPermission = exInfo.hasLocationPermission || PermissionChecker.getInstance().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                exInfo.providers = getEnabledProviders(AppContextHolder.getApplication());
                exInfo.networkType = NetworkTypeUtils.getNetworkType(AppContextHolder.getApplication());

                try {
                    logData = JsonMapperHolder.getMapper().writeValueAsString(exInfo);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    // If serialization fails, the error text becomes the report itself, so the
                    // attempt still counts toward the upload limit.
                    logData = "convert LocationException to json fire exception:" + e.getMessage();
                }
            }
        }

        if (!TextUtils.isEmpty(logData)) {
            LocationExceptionLogger.logCount++;
            // Only the 1st, 5th and 10th reports are uploaded. For example, the 2nd to 4th, 6th to
            // 9th and every report after the 10th only raise the counter.
            if (LocationExceptionLogger.logCount == 1 || LocationExceptionLogger.logCount == 5
                    || LocationExceptionLogger.logCount == 10) {
                Logger.debug(TAG, "count:" + LocationExceptionLogger.logCount);
                UELogger.getInstance(AppContextHolder.getApplication()).logKeyValue(TAG, logData);
            }
        }

    }

    /**
     * Returns the names of enabled providers joined with no separator, so "gps" and "network" give
     * "gpsnetwork". Returns "none" when the manager lists no providers or none is enabled.
     */
    private static String getEnabledProviders(Context context) {
        String providers = "none";
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> list = lm.getAllProviders();
        if (list != null) {
            if (list.size() > 0) {
                List<String> listEnable = new ArrayList<String>();
                for (String pv : list) {
                    boolean isEnable = lm.isProviderEnabled(pv);
                    if (isEnable) {
                        listEnable.add(pv);
                    }
                }
                StringBuilder sb = new StringBuilder(providers);
                // The builder starts as "none" and is cleared only when at least one provider is
                // enabled, which is how "none" survives the case where all are disabled.
                if (listEnable.size() > 0) {
                    sb.delete(0, sb.length());
                    for (String item : listEnable) {
                        sb.append(item);
                    }
                }
                providers = sb.toString();
            }
        }

        return providers;
    }


    /**
     * Plain field holder serialized by Jackson into the report; its public fields become the JSON
     * keys.
     */
    private static class LocationExceptionInfo {
        public String source;
        public int locType;
        public String typeName;
        public String message;
        public boolean hasNetworkStatePermission;
        public boolean hasLocationPermission;
        public String providers;
        public String networkType;
    }
}
