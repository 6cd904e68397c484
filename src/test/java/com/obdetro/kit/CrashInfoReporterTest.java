/*
 * Starts the app, passes one JavaScript exception and one Java exception to the default
 * uncaught-exception handler it installed, then reads the crash files back through CrashReporter
 * and checks the fields recorded for each. The two records are told apart by crashType rather than
 * by position, so the test does not depend on the order in which they were written.
 */
package com.obdetro.kit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import com.evsafen.sdk.errors.CrashReporter;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.modules.core.JavascriptException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CrashInfoReporterTest {

    @Test
    public void crashReportsCarryTheCrashTypeAndTheProjectAndItsPackageVersion() throws Exception {
        StartApp.start(Collections.synchronizedList(new ArrayList<String>()));
        // Read after StartApp.start, so this is the handler the app installed.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        handler.uncaughtException(Thread.currentThread(),
                new JavascriptException("undefined is not a function", "at render (index.bundle:1)", "tms-driver-app"));
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("java"));

        Application app = RuntimeEnvironment.getApplication();
        // The first element of the pair is the JSON array text of all the collected crash records.
        Pair<String, Integer> files = CrashReporter.getInstance().collectCrashFiles(app);
        JSONArray crashes = new JSONArray(files.first);
        // A crashType of "2" marks the JavaScript crash; the other record is taken as the Java
        // one.
        JSONObject js = crashes.getJSONObject(0).getString("crashType").equals("2") ? crashes.getJSONObject(0) : crashes.getJSONObject(1);
        JSONObject java = js == crashes.getJSONObject(0) ? crashes.getJSONObject(1) : crashes.getJSONObject(0);
        assertEquals("undefined is not a function", js.getString("crashMsg"));
        assertEquals("at render (index.bundle:1)", js.getString("crashStack"));
        assertEquals("tms-driver-app", js.getString("jsProjectId"));
        // jsVid carries the project's package version, which is "1" here.
        assertEquals("1", js.getString("jsVid"));
        // A Java crash takes the project of the screen in use.
        assertEquals("1", java.getString("crashType"));
        assertEquals("tms-driver-app", java.getString("jsProjectId"));
    }
}
