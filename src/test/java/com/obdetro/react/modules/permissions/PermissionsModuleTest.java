/*
 * Exercises the permissions module of the running app, after first confirming it is the only
 * native module registered under the name PermissionsAndroid. The check and rationale answers are
 * driven by granting permissions and setting rationale flags on Robolectric's shadows. Requests go
 * through the React activity and stay pending until answer feeds a result back to it. The settings
 * helpers are checked by the Intents they start. Once the React host has been destroyed with that
 * activity, each activity-bound call must reject.
 */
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
        // Counts every registered module that reports this name, so a second module under the same
        // name fails the check.
        int named = 0;
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            named += "PermissionsAndroid".equals(module.getName()) ? 1 : 0;
        }
        assertEquals(1, named);
        PermissionsModule module = context.getNativeModule(PermissionsModule.class);
        Application app = RuntimeEnvironment.getApplication();
        // The activity attached to the React context; permission requests and their results pass
        // through it.
        Activity activity = context.getCurrentActivity();

        assertEquals(false, call(module, "check", Manifest.permission.CAMERA).getValue());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(true, call(module, "check", Manifest.permission.CAMERA).getValue());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECEIVE_SMS, true);
        assertEquals(true, call(module, "rationale", Manifest.permission.RECEIVE_SMS).getValue());

        // The request is recorded on the activity, and the promise stays unsettled until a result
        // is delivered.
        PromiseImpl sms = call(module, "request", Manifest.permission.RECEIVE_SMS);
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(sms.isSettled());
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(true, sms.getValue());
        // A granted RECEIVE_SMS request registers the SMS receiver as a side effect.
        assertTrue(AppContextHolder.smsReceiverRegistered);
        PromiseImpl denied = call(module, "request", Manifest.permission.RECEIVE_SMS);
        assertFalse(denied.isSettled());
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(false, denied.getValue());
        // The denied request adds no second SMSReadReceiver, so exactly one is registered.
        assertEquals(1, smsReceivers());

        assertEquals(true, call(module, "appDetails", null).getValue());
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details page is opened for the app's own package through a package: data URI.
        assertEquals("package:com.evsafen.standardwormpex", details.getDataString());
        assertEquals(true, call(module, "wifi", null).getValue());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // the activity is gone: every call that needs one rejects
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(activity);
        for (String call : new String[]{"rationale", "request", "appDetails", "wifi"}) {
            PromiseImpl promise = call(module, call, Manifest.permission.ACCESS_FINE_LOCATION);
            // The call name is the assertion message, so a failure shows which call did not reject
            // with E_INVALID_ACTIVITY.
            assertEquals(call, "E_INVALID_ACTIVITY", promise.getCode());
        }
    }

    /** Answers the activity's pending permission request as Android delivers it, through its result path. */
    private static void answer(Activity activity, int grant) {
        // Robolectric records a permission request as an activity started for result. Its intent
        // carries the requested names, which are echoed back with one grant result to match the
        // single permission requested.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
    }

    /**
     * Any call name other than the first four falls through to the Wi-Fi settings page. The
     * permission argument is not passed on by appDetails or by the Wi-Fi branch.
     */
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

    /**
     * Counts only the SMSReadReceiver instances among the application's registered receivers.
     */
    private static int smsReceivers() {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += wrapper.getBroadcastReceiver() instanceof SMSReadReceiver ? 1 : 0;
        }
        return count;
    }
}
