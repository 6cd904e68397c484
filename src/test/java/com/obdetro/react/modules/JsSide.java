package com.obdetro.react.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a test of a native module needs from the JavaScript side: maps as JS passes them, the
 * events sent to JS, and waiting for promises while the main looper runs.
 */
public final class JsSide {

    /** The native module JS knows under that name, from the context's own modules. */
    @SuppressWarnings("unchecked")
    public static <T> T module(ReactContext context, String jsName) {
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            if (jsName.equals(module.getName())) {
                return (T) module;
            }
        }
        throw new AssertionError("no native module " + jsName);
    }

    /** A map of alternating keys and values (String, Integer, Boolean). */
    public static WritableMap map(Object... keyValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Integer) {
                map.putInt((String) keyValues[i], (Integer) value);
            } else if (value instanceof Boolean) {
                map.putBoolean((String) keyValues[i], (Boolean) value);
            } else {
                map.putString((String) keyValues[i], (String) value);
            }
        }
        return map;
    }

    /** The payloads of the events of that name emitted to JS in the context, oldest first. */
    public static List<HashMap<String, Object>> events(ReactContext context, String name) {
        List<HashMap<String, Object>> out = new ArrayList<>();
        for (ReactContext.JSCall call : context.getJSCalls()) {
            if ("emit".equals(call.method) && name.equals(call.args[0])) {
                out.add(call.args[1] == null ? null : ((WritableNativeMap) call.args[1]).toHashMap());
            }
        }
        return out;
    }

    /** Waits until at least count events of that name were emitted; returns them all. */
    public static List<HashMap<String, Object>> awaitEvents(final ReactContext context, final String name,
                                                            final int count) {
        waitFor(() -> events(context, name).size() >= count);
        return events(context, name);
    }

    /** Waits until the promise is settled; returns it. */
    public static PromiseImpl settled(final PromiseImpl promise) {
        waitFor(promise::isSettled);
        return promise;
    }

    /** Runs the main looper (its clock advancing) until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private JsSide() {
    }
}
