/*
 * Base for the location sources: request runs the subclass's fetchLocation only once the
 * permission named by getRequiredPermission is granted, or directly when that name is null or
 * empty, and otherwise rejects with CODE_PERMISSION_DENIED. Subclasses settle the promise
 * themselves inside fetchLocation, and infoType records which source an instance is.
 */
package com.obdetro.react.modules.roughlocation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.facebook.react.bridge.Promise;
import com.obdetro.react.modules.roughlocation.bean.BaseLocationInfo;
import com.evsafen.sdk.utils.AppContextHolder;

public abstract class LocationAccessor {

    /**
     * Used as promise rejection codes: "1" for missing permission, "2" for every other failure.
     */
    public static final String CODE_PERMISSION_DENIED = "1";
    public static final String CODE_ERROR = "2";
    protected Context context;
    private int infoType;

    public LocationAccessor(Context context, int infoType) {
        this.context = context;
        this.infoType = infoType;
    }

    protected abstract void fetchLocation(Promise promise);

    /**
     * Null by default, so a subclass that does not override it skips the gate in request.
     */
    protected String getRequiredPermission() {
        return null;
    }

    /**
     * Final, so every subclass passes through the same permission gate before fetchLocation.
     */
    public final void request(Promise promise) {
        String requiredPermission = getRequiredPermission();
        boolean needPermissionCheck = !TextUtils.isEmpty(requiredPermission);

        if (!needPermissionCheck) {
            //不需要权限
            fetchLocation(promise);
        } else if (hasPermission(requiredPermission)) {//已有权限
            fetchLocation(promise);
        } else {
            BaseLocationInfo info = new BaseLocationInfo(infoType);
            info.status = 2;
            promise.reject(CODE_PERMISSION_DENIED, "获取权限失败");
        }
    }

    protected boolean hasPermission(String permission) {
        // checkSelfPermission exists only from API 23, so older versions check the app's own pid
        // and uid; both use the app-wide context from AppContextHolder rather than the context
        // field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return AppContextHolder.getContext().checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        } else {
            return AppContextHolder.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Does nothing and never settles the promise unless a subclass overrides it, as
     * GpsInfoAccessor does.
     */
    public void requestWithTimeout(int timeout, Promise promise) {

    }
}
