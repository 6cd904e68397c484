/*
 * Checks the RNXBroadCastManager native module. sendBroadcast emits a JS event when the target is
 * the main project or empty, and emits nothing for an unknown project. sendNativeBroadcast turns a
 * JS map into extras of a local broadcast with the given action, and nothing is delivered for an
 * empty action.
 */
package com.obdetro.react.modules.broadcast;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.init.ReactInitializer;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastModuleTest {

    @Test
    public void sendsToOneProjectToAllAndInsideTheApp() {
        ReactContext context = StartApp.reactContext();
        BroadcastModule module = JsSide.module(context, "RNXBroadCastManager");

        module.sendBroadcast("orderChanged", JsSide.map("id", "o1"), ReactInitializer.mainProjectId);
        module.sendBroadcast("orderChanged", JsSide.map("id", "o2"), "");
        // The unknown project gets nothing, so only o1 and o2 appear among the context's JS calls,
        // in that order.
        module.sendBroadcast("orderChanged", JsSide.map("id", "o3"), "no-such-project");
        List<HashMap<String, Object>> events = JsSide.events(context, "orderChanged");
        assertEquals(2, events.size());
        assertEquals("o1", events.get(0).get("id"));
        assertEquals("o2", events.get(1).get("id"));

        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("app.ORDER"));
        // Numbers in the map arrive as double extras, so count 2 is read back as 2.0.
        module.sendNativeBroadcast("app.ORDER", JsSide.map("id", "o4", "count", 2));
        // No broadcast is expected for an empty action, which the final size check of 1 confirms.
        module.sendNativeBroadcast("", JsSide.map("id", "o5"));
        // Local broadcasts are delivered through the main looper, so it is run until the receiver
        // has something.
        JsSide.waitFor(() -> !received.isEmpty());
        assertEquals("o4", received.get(0).getStringExtra("id"));
        assertEquals(2.0, received.get(0).getDoubleExtra("count", 0), 0);
        assertEquals(1, received.size());
    }
}
