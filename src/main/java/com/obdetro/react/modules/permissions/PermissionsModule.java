/*
 * Exposes Android runtime-permission checks and requests, plus shortcuts to system settings
 * screens, to React Native JavaScript as promise-based methods. Every check goes through a private
 * checkPermission that uses the pre-23 or the 23+ API. On Meizu devices at API 22 or 23, a granted
 * camera permission is then confirmed by actually opening the camera. On API 23 and later, a
 * request that is not yet granted stores a callback under a rotating request code and asks the
 * PermissionAwareActivity host. The promise is resolved when onRequestPermissionsResult delivers
 * that code. Requesting RECEIVE_SMS also registers an SMS broadcast receiver once per process.
 */
package com.obdetro.react.modules.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.obdetro.react.modules.smsreader.SMSReadReceiver;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.Logger;

import java.util.HashSet;

public class PermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {

    private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";

    /**
     * Static, so it is shared by all instances: each permission's check result is logged only the
     * first time it is checked in the process.
     */
    private static final HashSet<String> mCheckedPermissions = new HashSet<>();

    /**
     * Next request code to hand out; it cycles through 0 to 999.
     */
    private int mRequestCode = 0;
    /**
     * Pending promise callbacks keyed by request code. requestPermission fills it and
     * onRequestPermissionsResult drains it.
     */
    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    public PermissionsModule(final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PermissionsAndroid";
    }

    /**
     * 检查是否已授予权限
     */
    @ReactMethod
    public void checkPermission(final String permission, final Promise promise) {
        Logger.e("test", "checkPermission: " + permission);

        // A denied permission resolves false straight away, without the Meizu camera probe.
        if (!checkPermission(permission)) {
            promise.resolve(false);
            return;
        }

        // For a granted camera permission on Meizu API 22/23, the answer comes from actually
        // opening the camera, not from the system's grant alone.
        if (meizuCamera6_0(permission)) {
            boolean result = checkCameraPermission();
            logPermissionCheck(permission,
                    result ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            promise.resolve(result);
            return;
        }

        onPermissionCheckFinish(permission, true);
        promise.resolve(true);
    }

    // On Meizu devices with API 22/23 the camera permission is confirmed by actually opening the camera
    private boolean meizuCamera6_0(String permission) {
        // 检查camera权限
        if (android.Manifest.permission.CAMERA.equals(permission)
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)
                && "Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Reports the check as finished with granted=true before the camera is opened; callers
            // take the real outcome from checkCameraPermission.
            onPermissionCheckFinish(permission, true);
            return true;
        }
        return false;
    }

    private boolean checkCameraPermission() {
        Camera c = null;
        try {
            // A null camera or any exception from opening it or from the parameter round trip
            // counts as no permission. The finally block releases the camera on every path,
            // including the early returns.
            c = Camera.open(); // attempt to get a Camera instance
            if (c == null) {
                return false;
            }
            Camera.Parameters parameters = c.getParameters();
            // Writing back the unchanged parameters exercises the opened camera, so a failure at
            // that point also yields false.
            c.setParameters(parameters);
        } catch (Exception e) {
            return false;
        } finally {
            // release camera
            if (c != null) {
                c.release();
            }
        }

        return true;
    }

    /**
     * 应用是否需要向用户解释需要该权限
     */
    @ReactMethod
    public void shouldShowRequestPermissionRationale(final String permission, final Promise promise) {
        // Before API 23 permissions are granted at install time, so there is no rationale to show.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            promise.resolve(false);
            return;
        }
        try {
            promise.resolve(
                    getPermissionAwareActivity().
                            shouldShowRequestPermissionRationale(permission));
        } catch (IllegalStateException e) {
            // getPermissionAwareActivity throws when no suitable activity is attached; this turns
            // that into an E_INVALID_ACTIVITY rejection.
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    /**
     * 请求权限
     */
    @ReactMethod
    public void requestPermission(final String permission, final Promise promise) {
        Logger.e("test", "requestPermission: " + permission);

        // The static flag in AppContextHolder keeps this to one receiver per process, however
        // often RECEIVE_SMS is requested. Registration happens before the grant itself is known.
        if(permission.equals(Manifest.permission.RECEIVE_SMS) && !AppContextHolder.smsReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SMSReadReceiver.smsReceivedAction);
            getReactApplicationContext().registerReceiver(new SMSReadReceiver(getReactApplicationContext()), filter);
            AppContextHolder.smsReceiverRegistered = true;
        }

        // When the permission is already granted, no dialog is shown, but the Meizu camera probe
        // still applies.
        if (checkPermission(permission)) {

            if (meizuCamera6_0(permission)) {
                promise.resolve(checkCameraPermission());
            }
            else {
                onPermissionCheckFinish(permission, true);
                promise.resolve(true);
            }
            return;
        }
        // SDK < 23
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 a permission missing now cannot be requested at runtime, so the answer
            // is false at once.
            onPermissionCheckFinish(permission, false);
            promise.resolve(false);
            return;
        }
        // SDK >= 23
        try {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            // Resolves true only when the first grant result equals PERMISSION_GRANTED; a null
            // argument resolves false.
            Callback cb = new Callback() {
                @Override
                public void invoke(Object... args) {
                    promise.resolve(args[0] != null && args[0].equals(PackageManager.PERMISSION_GRANTED));
                }
            };
            // The callback is stored before the request is made, so onRequestPermissionsResult can
            // find it by code.
            mCallbacks.put(mRequestCode, cb);
            activity.requestPermissions(new String[]{permission}, mRequestCode, this);

            // Codes wrap, so after 999 the next request uses 0.
            mRequestCode++;
            mRequestCode %= 1000;
        } catch (IllegalStateException e) {
            promise.reject(ERROR_INVALID_ACTIVITY, e);
        }
    }

    private boolean checkPermission(String permission) {
        boolean result = true;
        Context context = getReactApplicationContext().getBaseContext();
        int permissionCheck;

        // Below API 23 the check uses this process's pid and uid; from 23 it uses
        // checkSelfPermission. Both count only PERMISSION_GRANTED as true, and both log the result
        // once per permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionCheck

                    = context.checkPermission(
                    permission,
                    android.os.Process.myPid(),
                    android.os.Process.myUid());
            logPermissionCheck(permission, permissionCheck);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }

        } else {

            permissionCheck
                    = context.checkSelfPermission(permission);
            logPermissionCheck(permission, permissionCheck);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }

        return result;
    }

    /**
     * 进入应用详情页
     */
    @ReactMethod
    public void gotoAppDetailsPage(final Promise promise) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
            return;
        }
        Intent intent = new Intent();
        // On API 23+ this opens this app's own details page; older versions get the general
        // settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));

        } else {
            intent.setAction(Settings.ACTION_SETTINGS);

        }
        // The settings screen starts in a new task, leaves no history entry, and is kept out of
        // recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        // Resolves as soon as the activity is started, not when the user comes back.
        promise.resolve(true);
    }

    /**
     * 进入wifi设置页
     */
    @ReactMethod
    public void gotoWifiSettingPage(Promise promise) {
        try {

            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject(ERROR_INVALID_ACTIVITY, "not attached activity");
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivity(intent);
            promise.resolve(true);
        }catch (SecurityException e) {
            promise.reject(e);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        Logger.e("test", "onRequestPermissionsResult: ");

        // Only the first permission and result are read; requestPermission always asks for exactly
        // one.
        if(grantResults.length > 0) {
            onPermissionCheckFinish(permissions[0], grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
        if (mCallbacks.get(requestCode) != null) {
            // An empty grantResults passes null, which the stored callback turns into false; the
            // entry is then removed.
            mCallbacks.get(requestCode).invoke(grantResults.length > 0 ? grantResults[0] : null);
            mCallbacks.remove(requestCode);
        }
        // Returns true once no request is pending, which under the PermissionListener contract
        // tells the host activity this listener is done.
        return mCallbacks.size() == 0;
    }

    /**
     * Callers catch this IllegalStateException and reject with E_INVALID_ACTIVITY.
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException("Tried to use permissions API while not attached to an "
                    + "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException("Tried to use permissions API but the host Activity doesn't"
                    + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }

    private void logPermissionCheck(String permission, int result){
        // 记录重要Android权限检查
        if(!mCheckedPermissions.contains(permission)){
            mCheckedPermissions.add(permission);
            Logger.f("PermissionsModule",
                    String.format("check permission:%s,result is:%s", permission, result));
        }
    }

    private void onPermissionCheckFinish(String permission, boolean granted) {
        Logger.e("test", "onPermissionCheckFinish: " + permission);
    }
}
