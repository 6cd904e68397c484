/*
 * Drives the update module of a started app end to end, first with no app update known and no JS
 * package downloaded. It then seeds an app-update result and starts a local backend serving the
 * package data. The package check fires package and update events, and the module's promises must
 * reflect them afterwards. While the server is still open, the test downloads an APK from a local
 * URL and waits for the install intent. After the server closes, reloading the package must report
 * a new local version and restart at the splash screen. Promises are read straight after each
 * call, so every call checked this way must settle synchronously.
 */
package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evsafen.sdk.update.NewAppInfo;
import com.evsafen.sdk.update.UpdateUtil;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.react.modules.packageupdate.PackageUpdateModuleTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.BackendServer;

/**
 * RNXUpdater of the running app: the pending app update and the downloaded JS package before and
 * after an update check (with their events), an APK download from JS, and the reload that puts
 * the downloaded package in use.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterModuleTest {

    /**
     * The started app's React context, kept in a field so awaitEvent can search its recorded JS
     * calls.
     */
    private ReactContext context;

    @Test
    public void appAndPackageUpdates() throws Exception {
        context = StartApp.reactContext();
        UpdaterModule module = context.getNativeModule(UpdaterModule.class);
        // With no app update known, checkAppUpgrade rejects, and its message is "error".
        assertEquals("error", call(module, "app").getMessage());
        ReadableMap none = (ReadableMap) call(module, "js").getValue();
        assertEquals("tms-driver-app", none.getString("packageid"));
        // Before any check the package answer already names the project but carries an empty
        // version string.
        assertEquals("", none.getString("version"));

        // what the app version check leaves when a newer app exists
        NewAppInfo app = new NewAppInfo();
        app.version = "1.0.4";
        app.updateMessage = "Faster routes";
        app.updateUrl = "https://apps.example/app-1.0.4.apk";
        // newAppInfo is a static field written directly, so the seeded value stays for the rest of
        // the test process.
        UpdateUtil.newAppInfo = app;
        try (BackendServer server = new BackendServer(PackageUpdateModuleTest.DATA).start()) {
            // The server's customizer is added to the shared HTTP client holder so the check's
            // requests reach the local server.
            HttpClientHolder.addCustomizer(server.hostRewriter());
            context.getNativeModule(PackageUpdateModule.class).checkUpdate();
            // Each search starts at index 0 of the recorded JS calls, so an event sent before its
            // await is still found.
            assertEquals(2, awaitEvent("jsSourceUpdateEvent", 0).getInt("version"));
            assertEquals(2, awaitEvent("localPackageUpdated", 0).getInt("version"));
            assertEquals("1.0.4", awaitEvent("updateEvent", 0).getString("newVersion"));
            ReadableMap upgrade = (ReadableMap) call(module, "app").getValue();
            assertEquals("Faster routes", upgrade.getString("updateMessage"));
            // Status 0, next to the seeded message, is what the module answers once an app update
            // is pending.
            assertEquals(0, upgrade.getInt("status"));
            // a module made later for another project leaves this one answering for its own project
            new UpdaterModule(new ReactApplicationContext(RuntimeEnvironment.getApplication(), "other-app"));
            ReadableMap waiting = (ReadableMap) call(module, "js").getValue();
            assertEquals("tms-driver-app", waiting.getString("packageid"));
            // Version 2 matches the version the check's events reported, so the original module
            // keeps answering from the downloaded package after the other instance exists.
            assertEquals(2, waiting.getInt("version"));

            // JS gives no checksum, so the downloaded APK is installed as it came
            Activity activity = context.getCurrentActivity();
            final List<Object> invoked = new ArrayList<>();
            // The callback is expected once before the download is awaited, as the size check
            // right after the call shows.
            module.updateAppImmediatelyWithDownloadUrl(server.url("/app.apk"), true, args -> invoked.add(args));
            assertEquals(1, invoked.size());
            server.await("/app.apk", 1, 10_000);
            Intent install = null;
            // Polls at most 100 times with 50 ms sleeps, idling the main looper each round so
            // posted work runs, until the activity has started an intent.
            for (int i = 0; i < 100 && install == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                install = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(50);
            }
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertNull(ShadowToast.getTextOfLatestToast());
            // A download with no checksum ends by starting the package installer and finishing the
            // current activity, with no toast shown.
            assertTrue(activity.isFinishing());
        }

        // Number of JS calls so far; searching from here skips the version-2 localPackageUpdated
        // sent during the check.
        int from = context.getJSCalls().size();
        module.reloadJsPackage();
        // After the reload, the reported local version is 1.
        assertEquals(1, awaitEvent("localPackageUpdated", from).getInt("version"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.obdetro.kit.splash.BaseSplashActivity", splash.getComponent().getClassName());
    }

    /**
     * Sends "app" to checkAppUpgrade and any other string to checkJsOfflinePackageUpdate, then
     * returns the promise without waiting.
     */
    private static PromiseImpl call(UpdaterModule module, String which) {
        PromiseImpl promise = new PromiseImpl();
        if (which.equals("app")) {
            module.checkAppUpgrade(promise);
        } else {
            module.checkJsOfflinePackageUpdate(promise);
        }
        return promise;
    }

    private ReadableMap awaitEvent(String name, int from) throws InterruptedException {
        return PackageUpdateModuleTest.awaitEvent(context, name, from);
    }
}
