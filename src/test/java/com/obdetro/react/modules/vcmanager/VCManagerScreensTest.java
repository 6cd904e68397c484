/*
 * Drives screen handling of the running app's view-controller module. It opens a new screen from
 * JS, builds the activity from the started intent, and checks the view history that results. It
 * then goes back to an earlier screen and closes screens by tag and as current. ActivityStack
 * entry ids act as the string tags JS passes around. The final part ends the host's lifetime and
 * checks which back requests still start an activity.
 */
package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsafen.sdk.utils.ActivityStack;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.react.init.ReactIniter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * RNXViewControllerManager of the running app: a new screen of the project opened from JS, the
 * view history, back to a screen, and closing screens (an unknown tag closes nothing).
 */
@RunWith(RobolectricTestRunner.class)
public class VCManagerScreensTest {

    @Test
    public void opensBacksAndClosesScreens() throws InterruptedException {
        ReactContext context = StartApp.reactContext();
        VCManager module = context.getNativeModule(VCManager.class);
        Activity first = context.getCurrentActivity();

        WritableMap props = Arguments.createMap();
        props.putString("orderId", "A-7");
        final List<Object> opened = new ArrayList<>();
        // The callback gets a map whose ret is true once the new screen is up.
        module.openNewVC("Detail", props, args -> opened.add(args[0]));
        Activity second = null;
        // Polls up to 300 rounds of 100 ms looper time until the callback fires. Any started
        // intent is checked for its ReactIniter extra and built into a real ReactActivity, so the
        // new screen exists.
        for (int i = 0; i < 300 && opened.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ReactIniter initer = (ReactIniter) next.getSerializableExtra(ReactIniter.INTENT_REACT_INITER);
                assertEquals("Detail", initer.moduleName);
                assertEquals("A-7", initer.launchOptions.get("orderId"));
                // setup runs the new activity through create, start and resume.
                second = Robolectric.buildActivity(ReactActivity.class, next).setup().get();
            }
            Thread.sleep(10);
        }
        assertNotNull(second);
        assertEquals(true, ((ReadableMap) opened.get(0)).getBoolean("ret"));

        // The stack entry ids of the two activities are the tags used by the history, back and
        // close calls.
        int firstTag = ActivityStack.getEntry(first).id;
        int secondTag = ActivityStack.getEntry(second).id;
        PromiseImpl history = new PromiseImpl();
        module.queryViewHistory(history);
        WritableNativeArray views = (WritableNativeArray) history.getValue();
        ReadableMap last = views.getMap(views.size() - 1);
        // The newest screen comes last in the history, tagged by its stack id and named by its
        // activity class.
        assertEquals(String.valueOf(secondTag), last.getString("tag"));
        assertEquals(ReactActivity.class.getName(), last.getString("name"));
        WritableArray modules = Arguments.createArray();
        modules.pushString("Detail");
        PromiseImpl recorded = new PromiseImpl();
        module.recordViewHistory(String.valueOf(secondTag), modules, recorded);
        // Recording modules for a known tag resolves "succ".
        assertEquals("succ", recorded.getValue());

        module.backToVC(String.valueOf(firstTag));
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReactActivity.class.getName(), back.getComponent().getClassName());
        // Going back to an earlier tag restarts the ReactActivity with exactly clear-top and
        // single-top, so the existing instance is brought forward rather than stacked again.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // Tag 99999 matches no entry and closes nothing; closing the second tag then finishes only
        // that screen.
        module.closeVC("99999");
        module.closeVC(String.valueOf(secondTag));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        Activity current = context.getCurrentActivity();
        // closeCurrentVC finishes whichever activity the context reports as current at that
        // moment.
        module.closeCurrentVC();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current.isFinishing());

        // without a current activity the top one goes back; a tag no longer in the stack goes nowhere
        ReactInitManager.getInstance().getReactInstanceManager(context.getProjectID()).onHostDestroy(current);
        module.backToVC("99999");
        module.backToVC(String.valueOf(firstTag));
        shadowOf(Looper.getMainLooper()).idle();
        back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReactActivity.class.getName(), back.getComponent().getClassName());
        // The two back calls together start exactly one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
