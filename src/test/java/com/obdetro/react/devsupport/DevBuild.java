package com.obdetro.react.devsupport;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.evsafen.standardwormpex.generated.AssignAcceptProp;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Callback;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.modules.internal.SplashModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import io.reactivex.functions.Consumer;
import stubs.backend.BackendServer;

/**
 * A non-product ("debug") build for tests. As a shadow of the generated AssignAcceptProp it runs
 * the real assignments and then sets the variant; declare it with {@code @Config(shadows =
 * DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")}.
 */
@Implements(AssignAcceptProp.class)
public class DevBuild {

    /** Where the default BETA mode (branch "master") loads the main project's business bundle. */
    public static final String BETA_MASTER = "rnx_bundle/packages/tms-driver-app_android_beta_master/index.bundle";

    @Implementation
    public static void assign() {
        reflector(Assign.class).assign();
        GlobalEnvInitHelper.variantName = "debug";
    }

    @ForType(AssignAcceptProp.class)
    interface Assign {
        @Static
        @Direct
        void assign();
    }

    /**
     * Starts the backend stand-in on a fresh data folder holding the beta bundle of branch master,
     * reached through the app's HTTP client.
     */
    public static BackendServer server() throws IOException {
        BackendServer server = new BackendServer(Files.createTempDirectory("backend").toFile()).start();
        write(server, BETA_MASTER, "// beta master");
        HttpClientHolder.addCustomizer(server.hostRewriter());
        return server;
    }

    public static void write(BackendServer server, String path, String text) throws IOException {
        File file = new File(server.dataDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Launches the app as Android does and runs the main looper until the splash has forked and
     * finished (at most 180 s), dismissing the native splash as JavaScript does once the root view
     * is ready. Records the startup events; returns the activity on top.
     */
    public static Activity start(final List<String> events) {
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {
            @Override
            public void accept(BusEvent event) {
                events.add(StringRegistry.lookup(event.code));
                if (event.code == StartupLogMessages.MSG_ROOT_VIEW_READY) {
                    StartApp.mainContext().getNativeModule(SplashModule.class).dismissNativeSplash(new Callback() {
                        @Override
                        public void invoke(Object... args) {
                        }
                    });
                }
            }
        });
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<BaseSplashActivity> splash = Robolectric.buildActivity(BaseSplashActivity.class, launch).setup();
        Activity top = splash.get();
        long end = System.currentTimeMillis() + 180000;
        while (!splash.get().isFinishing() && System.currentTimeMillis() < end) {
            top = idle(top);
        }
        return top;
    }

    /**
     * Runs the main looper for 100 ms and builds a started ReactActivity; returns the newest activity.
     */
    public static Activity idle(Activity top) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && ReactActivity.class.getName().equals(next.getComponent().getClassName())) {
            top = Robolectric.buildActivity(ReactActivity.class, next).setup().get();
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return top;
    }

    /**
     * The first view below {@code view} showing a text that starts with {@code prefix}, or null.
     */
    public static View findText(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Lets the main looper lay out what changed, ends drawable animations, then draws the view into target/NAME.png.
     */
    public static void save(View view, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.jumpDrawablesToCurrentState();
        StartApp.save(view, new File("target", name + ".png"));
    }
}
