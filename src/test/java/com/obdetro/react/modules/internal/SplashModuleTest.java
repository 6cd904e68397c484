/*
 * Checks how splash views are hidden, with the main looper advanced by hand so timings are exact.
 * The start's splash is hidden by a three-second timeout. A JS dismissal answers true once and
 * false after that. A later splash view is hidden by the same timeout counted from when it is set.
 */
package com.obdetro.react.modules.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.ReactRootViewWithSplash;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.react.modules.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashModuleTest {

    @Test
    public void jsDismissesTheSplashAndTheProductBuildDismissesItAfterThreeSeconds() {
        ReactContext context = StartApp.reactContext();
        SplashModule module = JsSide.module(context, "RNXSplashManager");
        final List<Object> answers = new ArrayList<>();
        Callback callback = new Callback() {
            @Override
            public void invoke(Object... args) {
                answers.addAll(Arrays.asList(args));
            }
        };
        // The start's splash, which no JavaScript dismisses here: the timeout does.
        ViewGroup content = context.getCurrentActivity().findViewById(android.R.id.content);
        // The first child of the activity's content view is the React root that holds the splash
        // image.
        View startSplash = ((ReactRootViewWithSplash) content.getChildAt(0)).getSplashImage();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, startSplash.getVisibility());

        View splash = new View(context);
        module.setSplashView(splash);
        module.dismissNativeSplash(callback);
        // Idling the main looper lets the posted hide run before the repeat dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        module.dismissNativeSplash(callback);
        // The second dismissal answers false because the splash is already gone.
        assertEquals(Arrays.<Object>asList(true, false), answers);
        assertEquals(View.GONE, splash.getVisibility());

        View late = new View(context);
        module.setSplashView(late);
        // 2900 ms after being set the view is still shown; the next 100 ms reaches the 3000 ms
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, late.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, late.getVisibility());
        module.dismissNativeSplash(callback);
        // Dismissing after the timeout has hidden it answers false.
        assertEquals(Arrays.<Object>asList(true, false, false), answers);
    }
}
