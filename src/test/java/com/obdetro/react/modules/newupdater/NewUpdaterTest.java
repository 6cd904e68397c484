/*
 * Runs the updater module against a local backend server that serves a version check, a package
 * file and an app file. It covers the update events sent to JS after a failed and a good check,
 * and the download progress and ready events. It also covers package version queries before and
 * after a package is replaced, the restart on reload, the app download and cached update info when
 * the stored response is broken. The server's host rewriter is added to the shared HTTP client so
 * the module's requests reach it. checkNow repeats checkUpdate until the server has counted the
 * wanted check, so the rounds run one after another.
 */
package com.obdetro.react.modules.newupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.modules.JsSide;
import com.obdetro.reswizard.core.PackageUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class NewUpdaterTest {

    private static final String CHECK = "/app/version/check";
    private static final String MAIN = "tms-driver-app";

    @Test
    public void forwardsUpdatesToJsAnswersPackageQueriesAndReplacesAndDownloadsTheApp() throws Exception {
        ReactContext context = StartApp.reactContext();
        NewUpdater module = JsSide.module(context, "RNXNewUpdater");
        // Version 2 of the built-in main package, padded so that it downloads in several reads.
        byte[] builtIn = Files.readAllBytes(new File("src/main/assets/" + MAIN + "_android.qp").toPath());
        // ISO-8859-1 maps each byte to one char and back, so the package's other bytes survive the
        // text replace of version 1 by 2.
        byte[] v2Small = new String(builtIn, StandardCharsets.ISO_8859_1).replace("\"version\":1", "\"version\":2")
                .getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream v2 = new ByteArrayOutputStream();
        v2.write(v2Small);
        // 40000 zero bytes make the download take several reads, so progress below 100% is
        // reported.
        v2.write(new byte[40000]);
        File data = Files.createTempDirectory("updates").toFile();
        new File(data, "packages").mkdir();
        Files.write(new File(data, "packages/" + MAIN + "_android.qp").toPath(), v2.toByteArray());
        // Marked as loaded, the download waits until JS swaps it in (ResWizardUpdater.shouldReplace).
        Files.write(new File(data, "packages/packages.json").toPath(),
                ("{\"" + MAIN + "_android\": {\"isLoaded\": 1}}").getBytes());
        Files.write(new File(data, "app.apk").toPath(), "an app".getBytes());

        try (BackendServer server = new BackendServer(data).start()) {
            HttpClientHolder.addCustomizer(server.hostRewriter());
            // Before any check there is no cached update info, so it resolves null.
            assertNull(answer(p -> module.getCachedUpdateInfo(p)).getValue());

            // Only the first check gets a 500, which gives an update event with status -1; the
            // next check gives status 0.
            server.failNext(CHECK, 500, 1);
            checkNow(module, server, 1);
            lastUpdateEvent(context, -1);
            checkNow(module, server, 2);
            assertEquals("2", firstPackage(lastUpdateEvent(context, 0)).get("version"));
            HashMap<String, Object> ready = JsSide.awaitEvents(context, "jsPkgHasDownNotUpdateEvent", 1).get(0);
            assertEquals(MAIN, ready.get("projectId"));
            assertEquals("2", ready.get("version"));
            List<HashMap<String, Object>> progress = JsSide.events(context, "jsUpdateProgressEvent");
            // More than two progress events, the last at 1.0 and the one before it below 1.0.
            assertTrue(progress.size() > 2);
            assertEquals(1.0, progress.get(progress.size() - 1).get("percent"));
            assertTrue((Double) progress.get(progress.size() - 2).get("percent") < 1.0);
            // the next round downloads it again, now in one read: its completion is sent too
            Files.write(new File(data, "packages/" + MAIN + "_android.qp").toPath(), v2Small);
            checkNow(module, server, 3);
            JsSide.awaitEvents(context, "jsPkgHasDownNotUpdateEvent", 2);
            List<HashMap<String, Object>> again = JsSide.events(context, "jsUpdateProgressEvent");
            assertTrue(again.size() > progress.size());
            assertEquals(1.0, again.get(again.size() - 1).get("percent"));

            Map<String, Object> cached = map(answer(p -> module.getCachedUpdateInfo(p)));
            assertEquals("2", firstPackage(cached).get("version"));
            // Before the replace, the main package has version 2 downloaded but not applied, an
            // unknown project reports 0, and nothing counts as applied yet.
            assertEquals("2", map(answer(p -> module.checkJsOfflinePkgNotUpdate(p))).get("version"));
            assertEquals("0", map(answer(p -> module.checkOtherJsOfflinePkgNotUpdate("other-app", p))).get("version"));
            assertEquals("0", map(answer(p -> module.checkJsOfflinePkgHasUpdate(p))).get("version"));

            // After replacing the main package, the has-update queries report 2 for it and still 0
            // for other projects.
            module.replaceSinglePkg(MAIN);
            assertEquals("2", map(answer(p -> module.checkJsOfflinePkgHasUpdate(p))).get("version"));
            assertEquals("2", map(answer(p -> module.checkOtherJsOfflinePkgHasUpdate(MAIN, p))).get("version"));
            assertEquals("0", map(answer(p -> module.checkOtherJsOfflinePkgHasUpdate("other-app", p))).get("version"));

            // Reloading starts the app again at its splash, on a fresh task.
            module.reloadJsPackage();
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(BaseSplashActivity.class.getName(), restart.getComponent().getClassName());
            // The restart must clear the old task, not stack on it.
            assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

            final boolean[] calledBack = new boolean[1];
            // The callback runs before the call returns, while the app file is fetched afterwards.
            module.updateAppImmediatelyWithDownloadUrl(server.url("/app.apk"), false, args -> calledBack[0] = true);
            assertTrue(calledBack[0]);
            JsSide.waitFor(() -> server.received("/app.apk").size() == 1);
        }

        // The stored response is private on the update manager singleton, so it is set by
        // reflection.
        Field response = PackageUpdateManager.class.getDeclaredField("updateResponse");
        response.setAccessible(true);
        response.set(PackageUpdateManager.getInstance(), "not json");
        PromiseImpl broken = answer(p -> module.getCachedUpdateInfo(p));
        // A response that is not JSON still resolves the promise, with null, instead of rejecting
        // it.
        assertTrue(broken.isResolved());
        assertNull(broken.getValue());
    }

    /** Asks for updates until the server got the count-th check (a running check skips a new one). */
    private static void checkNow(NewUpdater module, BackendServer server, int count) {
        JsSide.waitFor(() -> {
            if (server.received(CHECK).size() >= count) {
                return true;
            }
            // Each poll that still sees too few checks asks again, since a check already running
            // skips the new one.
            module.checkUpdate();
            return false;
        });
    }

    /** Waits until the last appAndJsUpdateEvent has that status; returns it. */
    private static Map<String, Object> lastUpdateEvent(ReactContext context, int status) {
        JsSide.waitFor(() -> {
            List<HashMap<String, Object>> events = JsSide.events(context, "appAndJsUpdateEvent");
            // The status is compared as a boxed Integer, so it must match the event's value
            // exactly.
            return !events.isEmpty() && Integer.valueOf(status).equals(events.get(events.size() - 1).get("status"));
        });
        List<HashMap<String, Object>> events = JsSide.events(context, "appAndJsUpdateEvent");
        return events.get(events.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstPackage(Map<String, Object> update) {
        Map<String, Object> data = (Map<String, Object>) update.get("data");
        // The first entry of packageUpdateInfo inside the event's data map.
        return ((List<Map<String, Object>>) data.get("packageUpdateInfo")).get(0);
    }

    private static HashMap<String, Object> map(PromiseImpl promise) {
        return ((WritableNativeMap) promise.getValue()).toHashMap();
    }

    private static PromiseImpl answer(Consumer<PromiseImpl> call) {
        PromiseImpl promise = new PromiseImpl();
        call.accept(promise);
        return promise;
    }
}
