/*
 * Runs the base SDK setup at application start, driven by the ConfigEntry static fields. It sets
 * up context holders, native library loading, activity callbacks and preferences. It then
 * registers an OkHttp customizer whose TLS settings and interceptors depend on those flags. After
 * that it picks the log strategy, starts UE logging with a session and Wi-Fi BSSID decorator, and
 * configures Cut&Roll. An unknown log strategy or Cut&Roll type throws, which stops the setup part
 * way through.
 */
package com.evsafen.sdk;

import android.app.Application;
import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.evsafen.sdk.cutandroll.CRHelper;
import com.evsafen.sdk.cutandroll.CutAndRollManager;
import com.evsafen.sdk.http.OkHttpClientCustomizer;
import com.evsafen.sdk.info.SessionHolder;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.network.CallTiming;
import com.evsafen.sdk.network.ClientCertificateFactory;
import com.evsafen.sdk.network.NetworkDurationInterceptor;
import com.evsafen.sdk.network.NetworkLogInterceptor;
import com.evsafen.sdk.network.TrafficControlInterceptor;
import com.evsafen.sdk.network.WsHeaderInterceptor;
import com.evsafen.sdk.tool.FirstInitChecker;
import com.evsafen.sdk.utils.ActivityCallbacks;
import com.evsafen.sdk.utils.ActivityMonitorInit;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.PrefUtils;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.LogSwitches;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;
import com.evsafen.standardwormpex.annotation.ConfigEntry;
import com.evsafen.standardwormpex.application.ApplicationInit;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInitHelper {
    public static final String TAG = "SdkInitHelper";

    @ConfigEntry(defaultValue = "false", key = "BASE_ENABLE_GLOBAL_TRAFFIC_CONTROL")
    public static boolean trafficControlEnabled;

    @ConfigEntry(defaultValue = "true", key = "BASE_CLIENT_AUTHENTICATION")
    public static boolean clientAuthEnabled;

    @ConfigEntry(defaultValue = "Default", key = "BASE_LOG_STRATEGY")
    public static String logStrategy;

    @ConfigEntry(defaultValue = "true", key = "BASE_ENABLE_JS_UELOG")
    public static boolean jsUeLogEnabled;

    @ConfigEntry(defaultValue = "10000", key = "BASE_UELOG_SEND_TIME_INTERVAL")
    public static long ueLogSendInterval;

    @ConfigEntry(defaultValue = "false", key = "BASE_ENABLE_NETWORK_WMONITOR_LOG")
    public static boolean networkWmonitorLogEnabled;

    @ConfigEntry(defaultValue = "false", key = "BASE_ENABLE_NETWORK_DETAIL_LOG")
    public static boolean networkDetailLogEnabled;

    @ConfigEntry(defaultValue = "", key = "BASE_LOG_CR_TYPE")
    public static String crType;

    @ConfigEntry(defaultValue = "-1", key = "BASE_LOG_CR_DIR_SIZE")
    public static int crDirSize;

    /**
     * The customizer below reads the client-auth and network-log flags when the client is built,
     * not during this call, so their values at build time decide the TLS setup and interceptors.
     */
    @ApplicationInit
    public static void initSdk(Application application) {
        Logger.info("OnApplicationCreate", String.format("SdkInitHelper: TRAFFIC_CONTROL=%s CLIENT_AUTHENTICATION=%s LOG=%s UELOG=%s",
                trafficControlEnabled, clientAuthEnabled, logStrategy, jsUeLogEnabled));
        AppContextHolder.init(application);
        Context context = application.getApplicationContext();
        SoLoader.init(context, false);
        ActivityMonitorInit.init(application);
        application.registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());
        PrefUtils.init(application);

        FirstInitChecker.isFirstInit();

        // The install happens only when BASE_ENABLE_GLOBAL_TRAFFIC_CONTROL is true, which is false
        // by default.
        if (trafficControlEnabled) {
            TrafficControlInterceptor.install();
        }
        HttpClientHolder.addCustomizer(new OkHttpClientCustomizer() {
            @Override
            public OkHttpClient replace(OkHttpClient.Builder builder) {
                // Either checked exception from creating the socket factory leaves it null, so the
                // client keeps its default TLS setup instead of failing the build.
                if (clientAuthEnabled) {
                    SSLSocketFactory socketFactory = null;
                    try {
                        socketFactory = ClientCertificateFactory.createSocketFactory();
                    } catch (NoSuchAlgorithmException e) {
                        Logger.error(TAG, "Error while init client authentication", e);
                    } catch (KeyManagementException e) {
                        Logger.error(TAG, "Error while init client authentication", e);
                    }
                    if (socketFactory != null) {
                        try {
                            // The trust manager is fetched before sslSocketFactory is called, so
                            // if fetching it throws, the builder is left unchanged and only the
                            // error is logged.
                            builder.sslSocketFactory(socketFactory, ClientCertificateFactory.getTrustManager());
                        } catch (GeneralSecurityException e) {
                            Logger.error(TAG, "Error while init client authentication", e);
                        }
                    }
                }

                if (networkWmonitorLogEnabled) {
                    builder.addInterceptor(new NetworkDurationInterceptor());
                }

                if (networkDetailLogEnabled) {
                    // Detail logging also installs CallTiming.FACTORY as the event listener
                    // factory, replacing any factory set earlier on this builder.
                    builder.addInterceptor(new NetworkLogInterceptor()).eventListenerFactory(CallTiming.FACTORY);
                }

                // This interceptor is added on every build, after any optional ones above, so it
                // runs after them in the chain.
                builder.addInterceptor(new WsHeaderInterceptor());
                return builder.build();
            }
        });

        // "Default" keeps the logger's current strategy and "Shop" installs LogSwitches. Any other
        // value, including a misspelled one, throws IllegalStateException during app start.
        switch (logStrategy) {
            case "Default":     // default will be used.
                break;
            case "Shop":
                Logger.setLogStrategy(new LogSwitches());
                break;
            default:
                throw new IllegalStateException(String.format("接收到错误的UELog配置 %s，请确认\"BASE_UELOG_STRATEGY\"是否配置正确", logStrategy));
        }

        // ueLogSendInterval comes from BASE_UELOG_SEND_TIME_INTERVAL, with 10000 as the default.
        UELogger.init(context, jsUeLogEnabled, ueLogSendInterval);
        // Each decorated entry gets the current session id and the BSSID, both looked up when the
        // entry is decorated. A JSONException only prints a stack trace.
        UELogger.addJsonDecorator(new UELogger.JsonDecorator() {
            @Override
            public void decorate(JSONObject jsonObject) {
                try {
                    jsonObject.put("session", SessionHolder.getSessionId());
                    jsonObject.put("bssid", NetworkTypeUtils.getBssid(context));//获取当前wifi热点BSSID
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //Cut&Roll配置
        if (!crType.isEmpty()) {
            // The type is matched case-insensitively, so "strip" and "Size" are accepted and
            // anything else throws. An empty value, the default, skips this block and leaves the
            // type untouched.
            CutAndRollManager manager = CutAndRollManager.getInstance();
            if (crType.equalsIgnoreCase("STRIP"))
                manager.setCrType(CRHelper.CRType.STRIP);
            else if (crType.equalsIgnoreCase("SIZE"))
                manager.setCrType(CRHelper.CRType.SIZE);
            else
                throw new IllegalArgumentException("BASE_LOG_CR_TYPE只支持'STRIP','SIZE'，当前传递为:'" + crType + "'");
        }
        // The default of -1, and any zero or negative value, leaves the directory size unchanged.
        if (crDirSize > 0)
            CutAndRollManager.getInstance().setDirSize(crDirSize);

    }
}
