package com.evsafen.standardwormpex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.bus.StringRegistry;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.init.ReactInitManager;
import com.obdetro.react.init.ReactInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.reactivex.functions.Consumer;

/**
 * Starts the app the way Android does, with no server reachable: the manifest's Application is
 * created, the launcher activity is launched, and the main looper runs until the splash has forked
 * to the React activity and finished. Prints the startup events and the activity on top, and saves
 * the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs the start and returns the controller of the activity on top: the forked React activity,
     * or the splash when the start did not fork within the time given. A finished splash is
     * destroyed, as Android does.
     */
    public static ActivityController<? extends Activity> start(List<String> events) {
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {
            @Override
            public void accept(BusEvent event) {
                events.add(StringRegistry.lookup(event.code));
            }
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<BaseSplashActivity> splash = Robolectric.buildActivity(BaseSplashActivity.class, launch).setup();
        ActivityController<? extends Activity> top = splash;
        for (int i = 0; i < 300 && !splash.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && ReactActivity.class.getName().equals(next.getComponent().getClassName())) {
                top = Robolectric.buildActivity(ReactActivity.class, next).setup();
            }
            sleep();
        }
        if (splash.get().isFinishing()) {
            splash.pause().stop().destroy();
        }
        return top;
    }

    /**
     * Starts the app and returns the main project's ReactContext, as JavaScript sees the host:
     * its modules are the ones the app's own packages created.
     */
    public static ReactContext reactContext() {
        start(Collections.synchronizedList(new ArrayList<String>()));
        return mainContext();
    }

    /** The main project's current ReactContext. */
    public static ReactContext mainContext() {
        return ReactInitManager.getInstance().getReactInstanceManager(ReactInitializer.mainProjectId)
                .getCurrentReactContext();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void start() throws IOException {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        Activity top = start(events).get();
        for (String event : events) {
            System.out.println("startup event: " + event);
        }
        System.out.println("activity on top: " + top.getClass().getName());
        save(top.getWindow().getDecorView(), new File("target/start.png"));

        assertEquals(ReactActivity.class, top.getClass());
        assertNotNull(mainContext());
        assertTrue(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_BUSINESS_BUNDLE_LOADED)));
        assertTrue(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_CLEANUP_RESOURCES)));
    }

    /** Draws the view into a PNG file. */
    public static void save(View view, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
