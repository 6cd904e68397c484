package com.obdetro.reswizard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.bus.BusEvent;
import com.evsafen.sdk.bus.RxBus;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.standardwormpex.StartApp;
import com.evsafen.standardwormpex.generated.AssignAcceptProp;
import com.facebook.react.bridge.ReactBridge;
import com.obdetro.reswizard.core.PackageEventCallback;
import com.obdetro.reswizard.core.PackageUpdateManager;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.reactivex.functions.Consumer;
import okio.Okio;
import stubs.backend.BackendServer;

/**
 * Runs ResWizard's application-start step on a fresh Application, as the app does, with the
 * update channel answered by the backend stand-in; records the bus events it posts.
 */
public final class QpTestSupport {
    public static final String MAIN_ID = "tms-driver-app_android";
    public static final String BIZ_URL = "https://bundles.example/rnx_bundle/packages/" + MAIN_ID + "/index.bundle";

    public final List<BusEvent> events = Collections.synchronizedList(new ArrayList<BusEvent>());
    public final Application app;
    public BackendServer server;

    public QpTestSupport(File serverData) throws IOException {
        this(serverData, null);
    }

    /** {@code configure} runs after the build's config values are set, before the start step. */
    public QpTestSupport(File serverData, Runnable configure) throws IOException {
        app = SdkTestSupport.appWithUeLog();
        AssignAcceptProp.assign();
        if (configure != null) {
            configure.run();
        }
        if (serverData != null) {
            server = new BackendServer(serverData).start();
            HttpClientHolder.addCustomizer(server.hostRewriter());
        } else {
            SdkTestSupport.offline();
        }
        RxBus.getInstance().observeEvents().subscribe(new Consumer<BusEvent>() {
            @Override
            public void accept(BusEvent event) {
                events.add(event);
            }
        });
        ResWizardInitHelper.init(app);
    }

    /** Runs the main looper until an event with {@code code} was posted, at most 10 s. */
    public BusEvent await(int code) {
        for (int i = 0; i < 1000; i++) {
            synchronized (events) {
                for (BusEvent event : events) {
                    if (event.code == code) {
                        return event;
                    }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no event " + code + " in " + events);
    }

    /** Registers a package callback that, as a JS module may, keeps each download until the app restarts or reloads. */
    public static void keepDownloads() {
        PackageUpdateManager.getInstance().addPackageEventCallback(new PackageEventCallback() {
            @Override
            public String getName() {
                return "keep";
            }

            @Override
            public boolean shouldReplace(Package oldVersion, Package newVersion) {
                return false;
            }
        });
    }

    /** A server data folder listing version {@code version} of the main package, holding {@code bundle}. */
    public static File serverWithMainPackage(File dir, int version, String bundle) throws Exception {
        writeQp(new File(dir, "packages/main.qp"), MAIN_ID, version,
                Collections.singletonMap(BIZ_URL, bundle.getBytes(StandardCharsets.UTF_8)));
        return dir;
    }

    /** The same, with the main package's extra fields in the listing ({@code force}, {@code timeout}). */
    public static File serverWithMainPackage(File dir, int version, String bundle, String fields) throws Exception {
        serverWithMainPackage(dir, version, bundle);
        Files.write(new File(dir, "packages/packages.json").toPath(),
                ("{\"" + MAIN_ID + "\":" + fields + "}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Runs the main looper until {@code events} holds {@code name} {@code times} times; fails after 60 s of its time. */
    public static void idleUntil(List<String> events, String name, int times) throws InterruptedException {
        for (int i = 0; Collections.frequency(events, name) < times; i++) {
            if (i == 600) {
                throw new AssertionError("no " + name + " x" + times + " in " + events);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The business bundle that the main project's running instance loaded. */
    public static String runningBundle() {
        ReactBridge bridge = StartApp.mainContext().getCatalystInstance().getBridge();
        return bridge.getScript(bridge.getSourceUrls().get(1));
    }

    /** The main package's business bundle as ResWizard serves it now. */
    public static String servedBundle() throws IOException {
        InputStream in = ResWizard.getInstance().openResource(BIZ_URL);
        return in == null ? null : Okio.buffer(Okio.source(in)).readString(StandardCharsets.UTF_8);
    }

    /** Writes a .qp package: "qp", the header length, the JSON header, then the resources. */
    public static File writeQp(File file, String id, int version, Map<String, byte[]> resources) throws Exception {
        ByteArrayOutputStream blobs = new ByteArrayOutputStream();
        JSONObject header = new JSONObject().put("hybridid", id).put("version", version);
        for (Map.Entry<String, byte[]> entry : resources.entrySet()) {
            header.append("files", new JSONObject().put("url", entry.getKey())
                    .put("sl", blobs.size() + "," + entry.getValue().length));
            blobs.write(entry.getValue());
        }
        byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("qp");
            out.writeInt(json.length);
            out.write(json);
            blobs.writeTo(out);
        }
        return file;
    }
}
