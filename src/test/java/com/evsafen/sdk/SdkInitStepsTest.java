/*
 * Runs the SDK start-up steps in their fixed order on a fresh, offline app and checks what they
 * leave behind. Afterwards the crash reporter is the default uncaught exception handler, native
 * fields are added to UE logs, and standard headers go on requests of the shared HTTP client. The
 * static build flags are set before the first step because the steps read them during init.
 */
package com.evsafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evsafen.GlobalEnvInitHelper;
import com.evsafen.sdk.config.ConfigCenterInitHelper;
import com.evsafen.sdk.errors.CrashInitializer;
import com.evsafen.sdk.errors.CrashReporter;
import com.evsafen.sdk.info.SdkInitializer;
import com.evsafen.sdk.info.ServerTimeInit;
import com.evsafen.sdk.info.SessionHolder;
import com.evsafen.sdk.info.UELogger;
import com.evsafen.sdk.update.UpdateInitHelper;
import com.evsafen.sdk.utils.AppContextHolder;
import com.evsafen.sdk.utils.HttpClientHolder;
import com.evsafen.sdk.utils.NetworkInitHelper;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkInitStepsTest {

    /**
     * The SDK steps of ProvideMethod in their order (6, 7 and 11 belong to other areas), with the
     * build values of AssignAcceptProp, offline.
     */
    @Test
    public void initStepsRunInOrderAndEquipLogsAndRequests() throws Exception {
        Application app = SdkTestSupport.freshApp();
        // Every host is made unresolvable, so the steps' own requests fail fast instead of
        // reaching the network.
        SdkTestSupport.offline();
        CrashInitializer.nativeCrashEnabled = true;
        CrashInitializer.versionName = "1.0.3";
        SdkInitHelper.clientAuthEnabled = true;
        SdkInitHelper.logStrategy = "Default";
        SdkInitHelper.jsUeLogEnabled = true;
        SdkInitHelper.ueLogSendInterval = 10000;
        SdkInitHelper.crType = "SIZE";
        SdkInitHelper.crDirSize = 2 * 1024 * 1024;
        UpdateInitHelper.enabled = false;

        GlobalEnvInitHelper.initEnvironment(app);          // 0
        SdkInitHelper.initSdk(app);                         // 1
        AppContextHolder.init(app);                         // 2
        NetworkInitHelper.init(app);                        // 3
        SdkInitializer.init(app);                           // 4
        UpdateInitHelper.init(app);                         // 5
        CrashInitializer.init(app);                         // 8
        ConfigCenterInitHelper.initConfigCenter(app);       // 9
        ServerTimeInit.init(app);                           // 10
        GpsSdkInitHelper.initGpsReporting(app);             // 12

        // The crash reporter singleton itself is installed as the default handler.
        assertSame(CrashReporter.getInstance(), Thread.getDefaultUncaughtExceptionHandler());

        JSONObject log = UELogger.getInstance().addNativeFields(new JSONObject());
        // app_version comes out as the vid 8010003 that freshApp set, not the versionName 1.0.3.
        assertEquals("8010003", log.getString("app_version"));
        assertEquals(SessionHolder.getSessionId(), log.getString("session"));
        // Only the presence of these keys is checked, since their values depend on device,
        // location and time.
        for (String key : new String[]{"bssid", "server_time", "gps", "client_time"}) {
            assertTrue(key, log.has(key));
        }

        // This interceptor answers without proceeding down the chain, so no DNS lookup happens
        // despite offline, and the call succeeds and is recorded in sent.
        SdkTestSupport.answerLocally(200, "{}");
        Response response = HttpClientHolder.getClient()
                .newCall(new Request.Builder().url("http://any.example/x").build()).execute();
        response.close();
        // The last recorded request is the one just made, carrying the headers the initialised
        // client added.
        Request sent = SdkTestSupport.sent.get(SdkTestSupport.sent.size() - 1);
        assertEquals("BD09", sent.header("ws_coordinate_system"));
        assertEquals(SessionHolder.getSessionId(), sent.header("ws_session_id"));
        assertEquals("80110", sent.header("ws_pid"));
        assertEquals("8010003", sent.header("ws_vid"));
        // With no location and no gid yet, ws_gps and ws_gid are sent as empty strings rather than
        // left out.
        assertEquals("", sent.header("ws_gps"));
        assertEquals("", sent.header("ws_gid"));
    }
}
