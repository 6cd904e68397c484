/*
 * Exposes input devices to the React Native JS layer: it lists connected devices, emits
 * onInputDeviceChanged events when devices are added or removed, and forwards key presses from
 * chosen devices as onKeyEvent events. JS picks a device by its descriptor and a mode through
 * startReceiveDateFromDevice, which attaches one of three shared key listeners through
 * ReactActivity. stopReceiveDateFromDevice, or module teardown, detaches them again. Each key
 * payload starts from createInputDeviceWritableMap, so key events from a device the system can no
 * longer look up send nothing. simulateKeyCode injects synthetic key presses on a dedicated
 * background thread.
 */
package com.obdetro.react.modules.inputdevice;

import android.app.Instrumentation;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.utils.EventSender;
import com.evsafen.sdk.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class InputDeviceModule extends ReactContextBaseJavaModule {
    /**
     * Mode strings JS passes to startReceiveDateFromDevice; any other value, null included, falls
     * back to the raw listener.
     */
    public static final String MODE_RAW = "raw";//数据流模式，输出原始的KeyEvent到js层
    public static final String MODE_SIMPLIFY = "simplify";// 简化模式，只输出格式化文字字符
    public static final String MODE_SEQUENCE = "sequence";// 序列模式，产生归类的输出。（例如shift+a作为一个事件）

    private String TAG = "InputDeviceModule";
    private InputManager mInputManager;
    /**
     * Descriptors that have had a key listener attached; created on first use and walked at
     * teardown to detach every listener still registered.
     */
    private Set<String> mRegisteredDevices;
    /**
     * The injector and its own HandlerThread and Handler serve only simulateKeyCode, which posts
     * injection work to that thread.
     */
    private Instrumentation instrumentation;
    private HandlerThread handlerThread;
    private Handler mHandler;
    /**
     * Hot-plug listener, registered in onReactInitialized on the main looper and removed in
     * onCatalystInstanceDestroy.
     */
    private InputManager.InputDeviceListener mInputDeviceListener = new InputManager.InputDeviceListener() {
        @Override
        public void onInputDeviceAdded(int deviceId) {
            // The added device is looked up again; if it already vanished the map is null and no
            // event goes out.
            WritableMap writableMap = createInputDeviceWritableMap(deviceId);
            if (writableMap != null) {
                writableMap.putBoolean("connected", true);
                Logger.error("onInputDeviceAdded", "onInputDeviceAdded" + deviceId);

                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "onInputDeviceChanged", writableMap);
            }
        }

        @Override
        public void onInputDeviceRemoved(int deviceId) {
            // A removed device can no longer be looked up, so the payload holds only its id, as a
            // string to match the id field built by createInputDeviceWritableMap.
            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("id", deviceId + "");
            writableMap.putBoolean("connected", false);
            EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "onInputDeviceChanged", writableMap);
            Logger.error(TAG, "onInputDeviceRemoved: " + deviceId);
        }

        // Configuration changes are ignored; only connects and disconnects reach JS.
        @Override
        public void onInputDeviceChanged(int deviceId) {
        }


    };


    /**
     * Simplify mode turns each key-down into one character under "data"; key-ups and other actions
     * are consumed without an event.
     */
    private ReactActivity.OnKeyEventListener mSimplifyKeyEventListener = new ReactActivity.OnKeyEventListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
                // When the device cannot be looked up, false is returned and nothing is sent.
                if (writableMap == null) return false;
                int keyCode = event.getKeyCode();
                char uc;
                // Numpad digits are mapped by offset rather than through getUnicodeChar, e.g.
                // KEYCODE_NUMPAD_7 minus KEYCODE_NUMPAD_0 is 7, giving '7'.
                if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && KeyEvent.KEYCODE_NUMPAD_9 >= keyCode) {
                    uc = (char) ('0' + (keyCode - KeyEvent.KEYCODE_NUMPAD_0));
                } else if (keyCode == KeyEvent.KEYCODE_NUMPAD_DOT) {
                    uc = '.';
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Backspace is sent as the '\b' control character.
                    uc = '\b';
                } else if (keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
                    // Forward delete is sent as the ASCII DEL character, code 127.
                    uc = 127;
                } else {
                    // Other keys use the Unicode character under the event's own meta state, so
                    // shift+a gives 'A'; non-printing keys give char 0 here.
                    uc = (char) event.getUnicodeChar();
                }
                writableMap.putString("data", uc + "");
                // Only key codes accepted by isTextKeyCode produce an event, yet every key-down is
                // still reported as handled by returning true.
                if (isTextKeyCode(keyCode)) {
                    Logger.debug("InputDerviceMoudle", "OnSimplifyKeyEventListener: keycode=" + keyCode + " " + "map： " + ((WritableNativeMap) writableMap).toHashMap().toString());
                    EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "onKeyEvent", writableMap);
                }
            }
            return true;
        }
    };

    /**
     * Sequence mode sends each key-down as its key code plus modifier flags, so JS can treat a
     * combination such as shift+a as one event; key-ups are consumed silently.
     */
    private ReactActivity.OnKeyEventListener mSequenceKeyEventListener = new ReactActivity.OnKeyEventListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
                if (writableMap == null) return false;
                writableMap.putBoolean("isShiftPressed", event.isShiftPressed());
                writableMap.putBoolean("isCtrlPressed", event.isCtrlPressed());
                writableMap.putBoolean("isAltPressed", event.isAltPressed());
                writableMap.putBoolean("isLongPressed", event.isLongPress());
                writableMap.putBoolean("isFunctionPressed", event.isFunctionPressed());
                writableMap.putBoolean("isMetaPressed", event.isMetaPressed());//win键
                writableMap.putInt("keyCode", event.getKeyCode());
                EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "onKeyEvent", writableMap);
            }
            return true;
        }
    };

    /**
     * Raw mode forwards every action, down and up alike, with the numeric action and key code for
     * JS to interpret.
     */
    private ReactActivity.OnKeyEventListener mRawKeyEventListener = new ReactActivity.OnKeyEventListener() {
        @Override
        public boolean onKeyEvent(KeyEvent event) {
            WritableMap writableMap = createInputDeviceWritableMap(event.getDeviceId());
            if (writableMap == null) return false;
            writableMap.putInt("action", event.getAction());
            writableMap.putInt("keyCode", event.getKeyCode());
            EventSender.sendEvent(getReactApplicationContext(), getReactApplicationContext().getProjectID(), "onKeyEvent", writableMap);
            return true;
        }
    };

    /**
     * The input service is fetched once, and the injection thread is started here so
     * simulateKeyCode can post to its looper.
     */
    public InputDeviceModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mInputManager = ((InputManager) reactContext.getSystemService(Context.INPUT_SERVICE));
        instrumentation = new Instrumentation();
        handlerThread = new HandlerThread("Instrumentation");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    @ReactMethod
    public void getInputDevices(Promise promise) {
        // Rejects with NO_INPUT_DEVICE when there are no ids; otherwise resolves with one map per
        // id, in the order the system returns them.
        int[] deviceIds = InputDevice.getDeviceIds();
        if (deviceIds == null || deviceIds.length == 0) {
            promise.reject("NO_INPUT_DEVICE", "Cannot find any device");
        } else {
            WritableArray inputDeviceArray = Arguments.createArray();
            for (int deviceId : deviceIds) {
                WritableMap writableMap = createInputDeviceWritableMap(deviceId);
                Logger.debug("InputDeviceModule", "getInputDevices: " + deviceId);
                inputDeviceArray.pushMap(writableMap);
            }
            promise.resolve(inputDeviceArray);
        }
    }

    @ReactMethod
    public void startReceiveDateFromDevice(String descriptor, String mode) {
        // The descriptor is recorded so onCatalystInstanceDestroy can detach its listener.
        if (mRegisteredDevices == null) mRegisteredDevices = new HashSet<>(4);
        mRegisteredDevices.add(descriptor);
        // The mode chooses which shared listener instance is attached for this descriptor.
        if (MODE_SIMPLIFY.equals(mode)) {
            ReactActivity.addOnKeyEventListeners(descriptor, mSimplifyKeyEventListener);
        } else if (MODE_SEQUENCE.equals(mode)) {
            ReactActivity.addOnKeyEventListeners(descriptor, mSequenceKeyEventListener);
        } else {
            ReactActivity.addOnKeyEventListeners(descriptor, mRawKeyEventListener);
        }
        Logger.debug("InputDeviceModule", "startReceiveDateFromDevice: " + descriptor + "mode " + mode);
    }

    @ReactMethod
    public void stopReceiveDateFromDevice(String descriptor) {
        // Detaches the key listener for this descriptor and drops it from the tracked set.
        ReactActivity.removeOnKeyEventListeners(descriptor);
        if (mRegisteredDevices == null) mRegisteredDevices = new HashSet<>(4);
        mRegisteredDevices.remove(descriptor);
        Logger.debug("InputDeviceModule", "stopReceiveDateFromDevice: " + descriptor);
    }


    @Override
    public void onReactInitialized() {
        // Device callbacks are delivered on the main thread.
        mInputManager.registerInputDeviceListener(mInputDeviceListener, new Handler(Looper.getMainLooper()));
        Logger.error(TAG, "onReactInitialized: ");
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Teardown removes the hot-plug listener and then the key listener of each descriptor
        // still in the set.
        mInputManager.unregisterInputDeviceListener(mInputDeviceListener);
        if (mRegisteredDevices != null) {
            for (String key : mRegisteredDevices) {
                ReactActivity.removeOnKeyEventListeners(key);
            }
        }
        Logger.error(TAG, "onCatalystInstanceDestroy: ");
    }

    /**
     * @return react-native 这个module的名字，js层可以通过这个名字去访问它暴露的方法
     */
    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Key codes that count as text in simplify mode: digits, letters, punctuation, tab, space,
     * enter, both deletes, the numpad block up to its right parenthesis, and KEYCODE_11 and
     * KEYCODE_12. Ranges rely on the KeyEvent constant ordering, e.g. KEYCODE_COMMA through
     * KEYCODE_PERIOD.
     */
    private boolean isTextKeyCode(int keyCode) {
        return (keyCode >= KeyEvent.KEYCODE_0 && KeyEvent.KEYCODE_9 >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_A && KeyEvent.KEYCODE_Z >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_COMMA && KeyEvent.KEYCODE_PERIOD >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_TAB && KeyEvent.KEYCODE_SPACE >= keyCode)
                || (keyCode == KeyEvent.KEYCODE_ENTER)
                || (keyCode == KeyEvent.KEYCODE_DEL)
                || (keyCode >= KeyEvent.KEYCODE_GRAVE && KeyEvent.KEYCODE_AT >= keyCode)
                || (keyCode == KeyEvent.KEYCODE_PLUS)
                || (keyCode == KeyEvent.KEYCODE_FORWARD_DEL)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN >= keyCode)
                || (keyCode >= KeyEvent.KEYCODE_11 && KeyEvent.KEYCODE_12 >= keyCode);
    }

    @Nullable
    private WritableMap createInputDeviceWritableMap(int deviceId) {
        // Returns null when the id no longer names a device; each field is built with + "" so a
        // null name or descriptor becomes the text "null".
        InputDevice inputDevice = InputDevice.getDevice(deviceId);
        WritableMap writableMap = null;
        if (inputDevice != null) {
            writableMap = Arguments.createMap();
            writableMap.putString("name", inputDevice.getName() + "");
            writableMap.putString("id", inputDevice.getId() + "");
            writableMap.putString("descriptor", inputDevice.getDescriptor() + "");
            Logger.debug(TAG, "createInputDeviceWritableMap: name :" + inputDevice.getName()
                    + " id" + inputDevice.getId()
                    + "descriptor " + inputDevice.getDescriptor());
        }
        return writableMap;
    }

    @ReactMethod
    public void simulateKeyCode(final int keyCode, final int metaState) {
        // Each of injector, thread and handler is created again here if it is null, thread before
        // handler since the handler needs its looper.
        if (instrumentation == null) {
            instrumentation = new Instrumentation();
        }
        if (handlerThread == null) {
            handlerThread = new HandlerThread("Instrumentation");
            handlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(handlerThread.getLooper());
        }
        // Down and up share one timestamp for both down time and event time, with repeat count 0
        // and metaState passed through, e.g. META_SHIFT_ON with KEYCODE_A for a capital A.
        final long down = SystemClock.uptimeMillis();
        final KeyEvent downEvent = new KeyEvent(down, down, KeyEvent.ACTION_DOWN, keyCode, 0, metaState);
        final KeyEvent upEvent = new KeyEvent(down, down, KeyEvent.ACTION_UP, keyCode, 0, metaState);
        // sendKeySync blocks and may not run on the main application thread, so both events are
        // sent from the background handler, down before up.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                instrumentation.sendKeySync(downEvent);
                instrumentation.sendKeySync(upEvent);
            }
        });
    }
}
