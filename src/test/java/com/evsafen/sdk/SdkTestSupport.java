package com.evsafen.sdk;

import android.app.Application;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.DefaultLogPrinter;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.Logger;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static fields between tests of one run; this puts the SDK singletons back to
 * their unset state, so each test starts like a fresh process on a fresh Application.
 */
public final class SdkTestSupport {

    /** Requests that reached the network end of the shared client (see answerLocally). */
    public static final List<Request> sent = new ArrayList<>();

    public static Application freshApp() {
        set("com.evsafen.sdk.info.UELogger", "config", null);
        set("com.evsafen.sdk.info.UELogger", "instance", null);
        set("com.evsafen.sdk.info.UeLogReporter", "ueLogStore", null);
        set("com.evsafen.sdk.info.UELogHelper", "instance", null);
        set("com.evsafen.sdk.cutandroll.CutAndRollManager", "instance", null);
        set("com.evsafen.sdk.info.GidHelper", "instance", null);
        set("com.evsafen.sdk.info.GidHelper", "cachedGid", null);
        set("com.evsafen.sdk.info.GidHelper", "pendingCallbacks", new ArrayList<>());
        set("com.evsafen.sdk.crypto.CryptoHelper", "instance", null);
        set("com.evsafen.sdk.info.DeviceInfoHelper", "instance", null);
        set("com.evsafen.sdk.config.ConfigCenter", "instance", null);
        set("com.evsafen.sdk.info.LocationFetcher", "instance", null);
        set("com.evsafen.sdk.info.LocationFetcher", "lastLocation", null);
        set("com.evsafen.sdk.info.LocationFetcher", "lastUpdateTime", 0L);
        set("com.evsafen.sdk.location.LocationExceptionLogger", "logCount", 0);
        set("com.evsafen.sdk.network.NetBroadcastReceiver", "listeners", null);
        set("com.evsafen.sdk.utils.ActivityMonitorInit", "registered", false);
        set("com.evsafen.sdk.utils.ActivityMonitorInit", "startedCount", 0);
        set("com.evsafen.sdk.utils.HttpClientHolder", "client", null);
        ((List<?>) get("com.evsafen.sdk.utils.HttpClientHolder", "customizers")).clear();
        ((List<?>) get("com.evsafen.sdk.utils.ActivityMonitorInit", "listeners")).clear();
        Logger.setLogStrategy(new DefaultLogPrinter());
        GlobalEnvInitHelper.variantName = "release";
        GlobalEnvInitHelper.pid = "80110";
        GlobalEnvInitHelper.vid = "8010003";
        sent.clear();
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        return app;
    }

    /**
     * Initialises the UE log pipeline as SdkInitHelper does, with a 10 s upload period.
     */
    public static Application appWithUeLog() {
        Application app = freshApp();
        UELogger.init(app, false, 10000);
        return app;
    }

    /**
     * Adds a customizer that answers every request of the shared client locally (recorded in
     * sent) with the given status and body, so no request leaves the machine.
     */
    public static void answerLocally(final int code, final String body) {
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                return builder.addInterceptor(chain -> {
                    synchronized (sent) {
                        sent.add(chain.request());
                    }
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(code).message("local")
                            .body(ResponseBody.create(MediaType.parse("application/json"), body)).build();
                }).build();
            }
        });
    }

    /**
     * Makes every host of the shared client unresolvable, as on a machine without network.
     */
    public static void offline() {
        HttpClientHolder.addCustomizer(builder -> builder.dns(host -> {
            throw new UnknownHostException(host);
        }).build());
    }

    public static Object get(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private SdkTestSupport() {
    }
}
