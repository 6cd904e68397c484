/*
 * Builds the DebugTool module the way ExtensionPackage creates it for a plain
 * ReactApplicationContext of the main project. It checks that the constants are exactly an empty
 * Constants string and Prod as the build type, with no JsLog entry.
 */
package com.obdetro.react.modules.debugtool;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.extension.ExtensionPackage;
import com.obdetro.react.init.ReactInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * In the product build (the app's own Application) the DebugTool module exports no debug
 * constants.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugToolProductTest {

    @Test
    public void productConstants() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(),
                ReactInitializer.mainProjectId);
        DebugToolModule module = null;
        // The last DebugToolModule among the created modules is kept. If none is created, module
        // stays null and getConstants below throws.
        for (NativeModule m : new ExtensionPackage().createNativeModules(context)) {
            if (m instanceof DebugToolModule) {
                module = (DebugToolModule) m;
            }
        }
        Map<String, Object> expected = new HashMap<>();
        expected.put("Constants", "");
        expected.put("BuildType", "Prod");
        assertEquals(expected, module.getConstants());
    }
}
