package com.obdetro.react.modules.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.react.modules.smsreader.SMSReadReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * PermissionsAndroid of the running app (the only module of that name): check, rationale, request
 * through the React activity (registering the SMS receiver once), the settings pages, and the
 * rejections once no activity is attached.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsModuleTest {

    @Test
    public void checksExplainsRequestsAndOpensSettings() {
        ReactContext context = StartApp.reactContext();
        int named = 0;
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            named += "PermissionsAndroid".equals(module.getName()) ? 1 : 0;
        }
        assertEquals(1, named);
        PermissionsModule module = context.getNativeModule(PermissionsModule.class);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = context.getCurrentActivity();

        assertEquals(false, call(module, "check", Manifest.permission.CAMERA).getValue());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, call(module, "check", Manifest.permission.CAMERA).getValue());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);
        assertEquals(true, call(module, "rationale", Manifest.permission.RECEIVE_SMS).getValue());

        PromiseImpl sms = call(module, "request", Manifest.permission.RECEIVE_SMS);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECEIVE_SMS, asked.requestedPermissions[0]);
        assertFalse(sms.isSettled());
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(true, sms.getValue());
        assertTrue(AppContextHolder.smsReceiverRegistered);
        PromiseImpl denied = call(module, "request", Manifest.permission.RECEIVE_SMS);
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(false, denied.getValue());
        assertEquals(1, smsReceivers());

        assertEquals(true, call(module, "appDetails", null).getValue());
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.evsafen.standardwormpex", details.getDataString());
        assertEquals(true, call(module, "wifi", null).getValue());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the activity is gone: every call that needs one rejects
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(activity);
        for (String call : new String[]{"rationale", "request", "appDetails", "wifi"}) {
            PromiseImpl promise = call(module, call, Manifest.permission.ACCESS_FINE_LOCATION);
            assertEquals(call, "E_INVALID_ACTIVITY", promise.getCode());
        }
    }

    private static PromiseImpl call(PermissionsModule module, String call, String permission) {
        PromiseImpl promise = new PromiseImpl();
        switch (call) {
            case "check":
                module.checkPermission(permission, promise);
                break;
            case "rationale":
                module.shouldShowRequestPermissionRationale(permission, promise);
                break;
            case "request":
                module.requestPermission(permission, promise);
                break;
            case "appDetails":
                module.gotoAppDetailsPage(promise);
                break;
            default:
                module.gotoWifiSettingPage(promise);
        }
        return promise;
    }

    private static int smsReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += wrapper.getBroadcastReceiver() instanceof SMSReadReceiver ? 1 : 0;
        }
        return count;
    }
}
