package com.obdetro.debugbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.view.View;

import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.ReactActivity;
import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.react.devsupport.DevBuild;
import com.obdetro.react.devsupport.log.DevLogActivity;
import com.obdetro.react.devsupport.view.ReactJsBundleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A dev build's start waits for the debug-button config, asks again 3 s after a failed load and
 * goes on once it is loaded (here in the default BETA mode); the screens then show the debug
 * button, whose panel opens the developer screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DevBuild.class, DebugButtonStartTest.FirstLoadFails.class},
        instrumentedPackages = {"com.evsafen.standardwormpex.generated", "com.obdetro.debugbutton"})
public class DebugButtonStartTest {

    /** The first config load fails as an unreadable config would; later ones run for real. */
    @Implements(DebugButtonManager.class)
    public static class FirstLoadFails {
        /**
         * Static, so it counts calls across every DebugButtonManager instance, and only the first
         * call sees zero.
         */
        private static int loads;

        /**
         * Robolectric injects the shadowed instance here so the real method can still be reached
         * on it.
         */
        @RealObject
        private DebugButtonManager real;

        @Implementation
        public void load(String projectId, ConfigLoadCallback callback, int mode) {
            // This is a post-increment, so the comparison uses the old value: the first call reads
            // 0 and fails, and the second reads 1 and runs the real load.
            if (loads++ == 0) {
                // The failure is reported through the callback without loading, and its message is
                // the text the toast check below expects.
                callback.onFailure("unreadable");
            } else {
                // Calling real.load directly would re-enter this shadow, so the reflector is used
                // to reach the original implementation.
                reflector(Load.class, real).load(projectId, callback, mode);
            }
        }

        @ForType(DebugButtonManager.class)
        interface Load {
            @Direct
            void load(String projectId, ConfigLoadCallback callback, int mode);
        }
    }

    @Test
    public void startWaitsForTheConfigAndRetriesAfterAFailure() throws Exception {
        DevBuild.server();
        // DevBuild.start's bus subscriber appends to this list, so the list is synchronized.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        long started = System.currentTimeMillis();
        Activity top = DevBuild.start(events);

        // Events are recorded as strings looked up from their codes, so the expected entries are
        // looked up the same way.
        String load = StringRegistry.lookup(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON);
        String failed = StringRegistry.lookup(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_FAILED);
        String ok = StringRegistry.lookup(StartupLogMessages.MSG_LOAD_DEBUG_BUTTON_OK);
        String initRnx = StringRegistry.lookup(StartupLogMessages.MSG_INIT_RNX);
        List<String> steps = new ArrayList<>(events);
        // retainAll drops every other startup event but keeps duplicates and their order, so both
        // load attempts stay in the list.
        steps.retainAll(Arrays.asList(load, failed, ok, initRnx));
        // Load, failure, retried load, success, and only then RNX initialisation, which shows the
        // start waited for the config.
        assertEquals(Arrays.asList(load, failed, load, ok, initRnx), steps);
        // The whole start took at least 3000 ms, which covers the wait before the retry.
        assertTrue(System.currentTimeMillis() - started >= 3000);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("unreadable"));

        // The activity on top after the start is the ReactActivity that DevBuild.idle built from
        // the started intent.
        assertEquals(ReactActivity.class, top.getClass());
        View button = top.getWindow().getDecorView().findViewWithTag("debug_button");
        assertEquals(View.VISIBLE, button.getVisibility());
        // The bridge holds the text DevBuild.server wrote at the beta-master path, so the default
        // BETA mode fetched that bundle.
        assertEquals("// beta master", StartApp.mainContext().getCatalystInstance().getBridge()
                .getScript("http://bundles-test.example/" + DevBuild.BETA_MASTER));

        button.performClick();
        // Item 3 of the debug panel opens the JS bundle settings screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // getNextStartedActivity consumes the intent, so the next check sees only the later start.
        assertEquals(ReactJsBundleActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        // The panel is opened again because the previous item click used up its dialog.
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals(DevLogActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
    }
}
