/*
 * Starts a dev build under the DevBuild shadow with native graphics, then drives the DebugTool
 * module as JS would. It reads the constants, opens the debug button's panel and taps an item,
 * sends the JS-log toggle broadcast, and hides and shows the button. Each effect is checked
 * through the last call emitted to JS or through the view's visibility.
 */
package com.obdetro.react.modules.debugtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.react.devsupport.DevBuild;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The DebugTool module of a dev build, as JavaScript uses it: item changes made on the debug
 * button's panel and the JS-log toggle reach JS, the button hides and shows, and the constants
 * are those of the chosen build type.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")
public class DebugToolModuleTest {

    @Test
    public void debugToolInADevBuild() throws Exception {
        // The dev server is set up before the dev build starts.
        DevBuild.server();
        Activity top = DevBuild.start(Collections.synchronizedList(new ArrayList<String>()));
        ReactContext context = StartApp.mainContext();
        DebugToolModule module = context.getNativeModule(DebugToolModule.class);

        Map<String, Object> constants = module.getConstants();
        assertEquals("Dev", constants.get("BuildType"));
        // The Constants entry holds the chosen build's values, here the test API host. JsLog
        // starts out false.
        assertEquals("https://api-test.example", ((Map<?, ?>) constants.get("Constants")).get("apiHost"));
        assertEquals(false, constants.get("JsLog"));

        View button = top.getWindow().getDecorView().findViewWithTag("debug_button");
        DevBuild.save(top.getWindow().getDecorView(), "debug-button");
        button.performClick();
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        DevBuild.save(panel.getWindow().getDecorView(), "debug-panel");
        // Row 1 shows the project and the item's current value. Clicking it flips mockLocation
        // from off to on and emits the whole item map, in which other items such as
        // showPerfMonitor come as strings.
        CharSequence[] rows = shadowOf(panel).getItems();
        assertEquals("tms-driver-app · mockLocation：off", rows[1].toString());
        shadowOf(panel).clickOnItem(1);
        ReactContext.JSCall itemsChange = last(context);
        assertEquals("DebugItemsChange", itemsChange.args[0]);
        Map<String, Object> items = ((WritableNativeMap) itemsChange.args[1]).toHashMap();
        assertEquals("on", items.get("mockLocation"));
        assertEquals("false", items.get("showPerfMonitor"));

        // The toggle is an app broadcast whose action is the module's class name plus
        // _TOGGLE_JS_LOG_ACTION, with enable as its extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DebugToolModule.class.getName()
                + "_TOGGLE_JS_LOG_ACTION").putExtra("enable", true));
        // Idling lets the broadcast and the emit it causes run before the last JS call is read.
        DevBuild.idle(top);
        ReactContext.JSCall toggle = last(context);
        assertEquals("JSLogEnable", toggle.args[0]);
        assertEquals(true, toggle.args[1]);

        // Each hide and show takes effect through the looper, so the activity is idled before its
        // visibility is read.
        module.hideForMonkeyTest(true);
        DevBuild.idle(top);
        assertEquals(View.GONE, button.getVisibility());
        module.hideForMonkeyTest(false);
        DevBuild.idle(top);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /**
     * Returns the latest call made to JS and asserts that it is an RCTNativeAppEventEmitter emit,
     * so args[0] is the event name and args[1] its payload. With no calls, get(-1) throws.
     */
    private static ReactContext.JSCall last(ReactContext context) {
        List<ReactContext.JSCall> calls = context.getJSCalls();
        ReactContext.JSCall call = calls.get(calls.size() - 1);
        assertEquals("RCTNativeAppEventEmitter.emit", call.module + "." + call.method);
        return call;
    }
}
