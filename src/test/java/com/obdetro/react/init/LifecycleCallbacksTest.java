/*
 * Checks under Robolectric that activity lifecycle events are logged through Logger at verbose
 * level, and that the keep-screen-on window flag follows ReactInitializer.keepScreenOn: it is set
 * on the React screen while the switch is true and absent on an activity built after it is turned
 * off.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;

import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LifecycleCallbacksTest {

    @Test
    public void activitiesAreLoggedAndKeepTheScreenOnWhenConfigured() {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        // The printer replaces the log strategy, so each verbose line lands in the list as "tag:
        // content". The synchronized list accepts additions from any thread.
        Logger.setLogStrategy(new DefaultLogPrinter() {
            @Override
            public void verbose(String tag, String content) {
                lines.add(tag + ": " + content);
            }
        });
        // The switch is set before the start so that it is in force when the React screen is
        // created.
        ReactInitializer.keepScreenOn = true;
        Activity react = StartApp.start(Collections.synchronizedList(new ArrayList<String>())).get();
        assertTrue((react.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(lines.contains("ActivityState: onActivityCreated: " + react));
        assertTrue(lines.contains("ActivityState: onActivityStarted: " + react));

        ReactInitializer.keepScreenOn = false;
        // This activity is built after the switch is set to false and must lack the flag, so the
        // flag depends on the setting when the activity is built.
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue((plain.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
    }
}
