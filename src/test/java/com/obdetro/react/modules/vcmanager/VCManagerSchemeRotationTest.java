/*
 * Sends schemes to the running app's view-controller module and checks how each is settled. A
 * valid scheme travels to the project's JS, which answers through schemeCallBack using the id it
 * received, and that answer resolves the original promise. Bad actions and empty URLs are rejected
 * with codes. Auto-rotation is then driven by a shadow accelerometer once the system rotation
 * setting is on. It is refused after the host's lifetime ends.
 */
package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactInitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.List;

/**
 * RNXViewControllerManager of the running app: a scheme sent from JS to a project and answered by
 * that project's JS, the rejections of bad schemes, and sensor auto-rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class VCManagerSchemeRotationTest {

    @Test
    public void schemeFromJsAndAutoRotation() throws InterruptedException {
        ReactContext context = StartApp.reactContext();
        VCManager module = context.getNativeModule(VCManager.class);

        PromiseImpl answered = new PromiseImpl();
        // The promise stays open until JS answers with the callback id delivered alongside the
        // URL.
        module.sendScheme("garronix://tms-driver-app/goto?moduleName=Orders", answered);
        ReadableMap received = awaitScheme(context);
        assertEquals("garronix://tms-driver-app/goto?moduleName=Orders", received.getString("url"));
        WritableMap answer = Arguments.createMap();
        WritableMap data = Arguments.createMap();
        data.putString("picked", "A-7");
        answer.putMap("data", data);
        // Answering with the received callbackId resolves the first promise with the whole answer
        // map, so data.picked comes back as "A-7".
        module.schemeCallBack(received.getString("callbackId"), answer);
        assertEquals("A-7", ((ReadableMap) answered.getValue()).getMap("data").getString("picked"));

        PromiseImpl illegal = new PromiseImpl();
        module.sendScheme("garronix://tms-driver-app/fly", illegal);
        // An unknown action is rejected with code "101" and a message naming that action.
        assertEquals("101", illegal.getCode());
        assertEquals("Illegal scheme fly", illegal.getMessage());
        PromiseImpl empty = new PromiseImpl();
        module.sendScheme("", empty);
        assertEquals("0", empty.getCode());
        // An empty URL is rejected with code "0" and never resolved.
        assertFalse(empty.isResolved());

        Activity activity = context.getCurrentActivity();
        // Rotation here needs both the system's accelerometer-rotation setting turned on and an
        // accelerometer registered with the shadow sensor manager.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        PromiseImpl auto = new PromiseImpl();
        module.setCurrentVCAutoRotation(true, 0, auto);
        // Enabling rotation with a sensor available resolves true.
        assertEquals(true, auto.getValue());
        // device held sideways (the sensor reads +g along X): 270 degrees, landscape
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{9.8f, 0f, 0f}).build());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        module.setCurrentVCAutoRotation(false, 0, new PromiseImpl());
        // Disabling rotation unregisters every sensor listener the module added.
        assertTrue(sensors.getListeners().isEmpty());

        // Ending the host's lifetime leaves no current activity, and enabling rotation then is
        // rejected with code "1".
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(activity);
        PromiseImpl background = new PromiseImpl();
        module.setCurrentVCAutoRotation(true, 0, background);
        assertEquals("1", background.getCode());
    }

    /** Runs the main looper until the scheme reaches the project's JS. */
    private static ReadableMap awaitScheme(ReactContext context) throws InterruptedException {
        // Up to 300 rounds, each advancing the main looper by 100 ms of simulated time and then
        // sleeping 10 ms.
        for (int i = 0; i < 300; i++) {
            List<ReactContext.JSCall> calls = context.getJSCalls();
            for (ReactContext.JSCall call : calls) {
                // All recorded JS calls are rescanned each round; the first call whose first
                // argument is the receive-scheme name wins, and its second argument holds url and
                // callbackId.
                if ("rnx_internal_receiveScheme".equals(call.args[0])) {
                    return (ReadableMap) call.args[1];
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        throw new AssertionError("the scheme never reached JS");
    }
}
