/*
 * Checks the input device module against Robolectric's input manager. It covers the device list,
 * connect and disconnect events sent to JS, and a scanner's key events forwarded in three modes
 * while receiving is started. It also covers key presses injected into the system input service.
 * Each device change is made on the shadow input manager and then announced through deviceChanged,
 * so the module's listener sees it. Keys go through the current activity's dispatchKeyEvent, whose
 * result shows whether the module took the key. The onKeyEvent events are read back in order at
 * the end.
 */
package com.obdetro.react.modules.inputdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceModuleTest {

    /**
     * One device id is shared by the added device, every key event and the expected id string.
     */
    private static final int SCANNER = 5;

    @Test
    public void reportsDevicesAndStreamsTheirKeysInEachModeAndInjectsKeys() throws Exception {
        ReactContext context = StartApp.reactContext();
        InputDeviceModule module = JsSide.module(context, "InputDeviceModule");
        Activity activity = context.getCurrentActivity();
        ShadowInputManager inputManager = shadowOf(context.getSystemService(InputManager.class));
        PromiseImpl none = new PromiseImpl();
        module.getInputDevices(none);
        // With no device added yet, the list is rejected with NO_INPUT_DEVICE instead of resolving
        // empty.
        assertEquals("NO_INPUT_DEVICE", none.getCode());

        inputManager.addInputDevice(InputDeviceBuilder.newBuilder().setId(SCANNER).setName("Scanner")
                .setDescriptor("scanner-1").setSources(InputDevice.SOURCE_KEYBOARD).build());
        deviceChanged(1, SCANNER);
        Map<String, Object> connected = JsSide.awaitEvents(context, "onInputDeviceChanged", 1).get(0);
        // Connect events carry the same fields as list entries plus connected=true.
        assertEquals(device(true), connected);
        PromiseImpl devices = new PromiseImpl();
        module.getInputDevices(devices);
        Map<String, Object> listed = device(true);
        listed.remove("connected");
        // List entries leave out the connected flag that change events carry.
        assertEquals(Collections.singletonList(listed), ((WritableNativeArray) devices.getValue()).toArrayList());

        // A null mode forwards each down and each up as its own event with action and keyCode;
        // these are events 0 and 1.
        module.startReceiveDateFromDevice("scanner-1", null);
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0)));
        // In simplify mode the numpad 3 press gives one event with data "3" and DEL gives "\b"
        // (events 2 and 3). DPAD_UP gives no event, yet it is still taken.
        module.startReceiveDateFromDevice("scanner-1", "simplify");
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_3, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_NUMPAD_3, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)));
        // In sequence mode the shift-B press gives one event with modifier flags (event 4).
        module.startReceiveDateFromDevice("scanner-1", "sequence");
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON)));
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, KeyEvent.META_SHIFT_ON)));
        module.stopReceiveDateFromDevice("scanner-1");
        // Once receiving stops, the activity no longer takes the scanner's keys, so dispatch
        // returns false.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));

        List<HashMap<String, Object>> keys = JsSide.events(context, "onKeyEvent");
        // 2 raw events + 2 simplified + 1 sequence = 5.
        assertEquals(5, keys.size());
        assertEquals(KeyEvent.ACTION_DOWN, keys.get(0).get("action"));
        assertEquals(KeyEvent.KEYCODE_A, keys.get(0).get("keyCode"));
        assertEquals(KeyEvent.ACTION_UP, keys.get(1).get("action"));
        assertEquals("scanner-1", keys.get(1).get("descriptor"));
        assertEquals("3", keys.get(2).get("data"));
        assertEquals("\b", keys.get(3).get("data"));
        assertEquals(true, keys.get(4).get("isShiftPressed"));
        assertEquals(false, keys.get(4).get("isCtrlPressed"));
        assertEquals(KeyEvent.KEYCODE_B, keys.get(4).get("keyCode"));

        inputManager.removeInputDevice(SCANNER);
        deviceChanged(2, SCANNER);
        // The second change event is the disconnect; it only has the id and connected=false, with
        // no name or descriptor.
        Map<String, Object> gone = JsSide.awaitEvents(context, "onInputDeviceChanged", 2).get(1);
        Map<String, Object> expected = new HashMap<>();
        expected.put("id", String.valueOf(SCANNER));
        expected.put("connected", false);
        assertEquals(expected, gone);

        // The system's input service, which gets the injected presses.
        final List<KeyEvent> injected = Collections.synchronizedList(new ArrayList<KeyEvent>());
        // Injected key events are recorded and reported as accepted. Every other method returns
        // false for boolean, 0 for int and null otherwise, so calls with those primitive returns
        // don't fail unboxing null.
        IInputManager service = (IInputManager) Proxy.newProxyInstance(IInputManager.class.getClassLoader(),
                new Class<?>[]{IInputManager.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("injectInputEvent")) {
                        injected.add((KeyEvent) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? false
                            : method.getReturnType() == int.class ? 0 : null;
                });
        // The test session puts the proxy in place of the global input service only for this
        // block.
        try (InputManagerGlobal.TestSession session = InputManagerGlobal.createTestSession(service)) {
            module.simulateKeyCode(KeyEvent.KEYCODE_ENTER, KeyEvent.META_SHIFT_ON);
            // Both the down and the up press must be injected before the session closes.
            JsSide.waitFor(() -> injected.size() == 2);
        }
        assertEquals(KeyEvent.ACTION_DOWN, injected.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, injected.get(1).getAction());
        assertEquals(KeyEvent.KEYCODE_ENTER, injected.get(1).getKeyCode());
        assertTrue(injected.get(1).isShiftPressed());
    }

    /** A key event of the scanner; Robolectric's event knows its device only when told. */
    private static KeyEvent key(int action, int keyCode, int metaState) {
        // The device id is set to the scanner so the module can match the event to descriptor
        // scanner-1.
        KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, metaState, SCANNER, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(SCANNER));
        return event;
    }

    /**
     * The expected map for the scanner as the module reports it, with the id as a string.
     */
    private static Map<String, Object> device(boolean connected) {
        Map<String, Object> device = new HashMap<>();
        device.put("name", "Scanner");
        device.put("id", String.valueOf(SCANNER));
        device.put("descriptor", "scanner-1");
        device.put("connected", connected);
        return device;
    }

    /** Tells the registered device listeners what the input service reports: 1 added, 2 removed. */
    private static void deviceChanged(int what, int deviceId) throws Exception {
        Method send = InputManagerGlobal.class.getDeclaredMethod("sendMessageToInputDeviceListenersLocked",
                int.class, int.class);
        // The method is private on InputManagerGlobal, so it must be made accessible before the
        // call.
        send.setAccessible(true);
        send.invoke(InputManagerGlobal.getInstance(), what, deviceId);
    }
}
