/*
 * Reads the serving cell from TelephonyManager and resolves the promise with a map holding "type"
 * and "data": "cdma" with bid, nid and sid, or "gsm" with cid and lac. Through the base request,
 * fine location permission is checked before fetchLocation runs, and fetchLocation checks coarse
 * location again itself. Each failure rejects the promise, with CODE_PERMISSION_DENIED for missing
 * permission or CODE_ERROR for a missing or unsupported cell location.
 */
package com.obdetro.react.modules.roughlocation;

import android.Manifest;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.evsafen.sdk.utils.Logger;

public class CellInfoAccessor extends LocationAccessor {

    private static final String TAG = CellInfoAccessor.class.getSimpleName();

    public CellInfoAccessor(Context context) {
        // 3 is the infoType the base class stores for this source.
        super(context, 3);
    }

    @Override
    protected void fetchLocation(Promise promise) {
        if (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cellLocation = telephonyManager.getCellLocation();
            // No cell location from the system rejects at once with CODE_ERROR.
            if (cellLocation == null) {
                promise.reject(LocationAccessor.CODE_ERROR, "获取基站定位失败");
                Logger.log(TAG, "获取基站定位失败, cel为null");
                return;
            }
            int phoneType = telephonyManager.getPhoneType();
            // Phone type and the runtime class must agree; a mismatch, such as a GSM phone
            // reporting another location class, falls to the final branch and rejects.
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA && cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                if (cdmaCellLocation != null) {
                    WritableMap result = Arguments.createMap();
                    result.putString("type", "cdma");
                    WritableMap data = Arguments.createMap();
                    // The ids are passed through as read, with no validation or conversion.
                    data.putInt("bid", cdmaCellLocation.getBaseStationId());
                    data.putInt("nid", cdmaCellLocation.getNetworkId());
                    data.putInt("sid", cdmaCellLocation.getSystemId());
                    result.putMap("data", data);
                    promise.resolve(result);
                } else {
                    promise.reject(CODE_ERROR, "获取基站定位失败,cdmaCellLocation为null");
                    Logger.log(TAG, "获取基站定位失败, cdmaCellLocation为null");
                }

            } else if (phoneType == TelephonyManager.PHONE_TYPE_GSM && cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                if (gsmCellLocation != null) {
                    WritableMap result = Arguments.createMap();
                    result.putString("type", "gsm");
                    WritableMap data = Arguments.createMap();
                    data.putInt("cid", gsmCellLocation.getCid());
                    data.putInt("lac", gsmCellLocation.getLac());
                    result.putMap("data", data);
                    promise.resolve(result);
                } else {
                    promise.reject(CODE_ERROR, "获取基站定位失败,gsmCellLocation为null");
                    Logger.log(TAG, "获取基站定位失败, gsmCellLocation为null");
                }
            } else {
                promise.reject(CODE_ERROR, "mTelephonyManager.getCellLocation()为null");
                Logger.log(TAG, "获取基站定位失败, mTelephonyManager.getCellLocation()为null");
            }
        } else {
            // Reached when coarse location is not granted, even if the base request's fine
            // location check passed.
            promise.reject(LocationAccessor.CODE_PERMISSION_DENIED, "获取权限失败");
            Logger.log(TAG, "获取权限失败");
        }
    }

    @Override
    protected String getRequiredPermission() {
        return Manifest.permission.ACCESS_FINE_LOCATION;
    }
}
