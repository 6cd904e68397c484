/*
 * Checks the SDK's activity tracking once ActivityMonitorInit.init has run and ActivityCallbacks
 * is registered. ActivityStack gives an activity an id, ActivityHolder maps that id back to the
 * activity, and the id becomes the vc tag. Foreground listeners return true to be dropped after a
 * call, or false to be kept. Destroying the activity empties the stack.
 */
package com.evsafen.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.evsafen.sdk.SdkTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTrackingTest {

    @Test
    public void oneTrackerServesBothNamesAndDoneListenersAreDropped() {
        Application app = SdkTestSupport.freshApp();
        ActivityMonitorInit.init(app);
        app.registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());
        final List<String> events = new ArrayList<>();
        ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
            @Override
            public boolean onForeground() {
                // The add returns true, so this listener is dropped after its first foreground
                // call and "once" appears only once.
                return events.add("once");
            }

            @Override
            public boolean onBackground() {
                return false;
            }
        }, false);
        ActivityMonitorInit.register(new ActivityMonitorInit.ForegroundListener() {
            @Override
            public boolean onForeground() {
                // Negating the add returns false, so this listener stays registered for every
                // later change.
                return !events.add("fg");
            }

            @Override
            public boolean onBackground() {
                return !events.add("bg");
            }
        }, false);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        int id = ActivityStack.getEntry(activity).id;
        assertSame(activity, ActivityHolder.getRecord(id).getActivity());
        // The id of the activity just set up becomes the vc tag.
        assertEquals(id, ActivityStack.getVcTag());
        assertTrue(ActivityMonitorInit.isForeground());

        controller.pause().stop();
        controller.start().resume();
        // Setup gives "once" and "fg"; stopping gives "bg"; starting again gives "fg" but not a
        // second "once".
        assertEquals("[once, fg, bg, fg]", events.toString());

        controller.pause().stop().destroy();
        // Destroying the only activity takes its entry off the stack.
        assertTrue(ActivityStack.getEntries().isEmpty());
    }
}
