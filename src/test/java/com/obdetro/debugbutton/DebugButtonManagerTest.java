/*
 * Exercises DebugButtonManager and DebugConfigManager through their singletons after
 * DebugButtonInitializer.init, recording each load outcome: "ok" on success, the error message on
 * failure. One test loads a project with no bundled config; the other loads a project twice with
 * changes in between, to see which choices survive the reload and what the registered item
 * listener is told.
 */
package com.obdetro.debugbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdetro.debugbutton.config.ConfigLoadCallback;
import com.obdetro.debugbutton.config.DebugConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The debug config rules: a project without a config fails to load; build type and item choices
 * are kept across loads and reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugButtonManagerTest {

    /**
     * A field of the test instance, and JUnit creates a new instance for each test method, so each
     * test sees only its own outcomes.
     */
    private final List<String> outcomes = new ArrayList<>();

    private final ConfigLoadCallback callback = new ConfigLoadCallback() {
        @Override
        public void onSuccess() {
            outcomes.add("ok");
        }

        @Override
        public void onFailure(String errMsg) {
            outcomes.add(errMsg);
        }
    };

    @Test
    public void projectWithoutConfigFails() {
        DebugButtonInitializer.init(RuntimeEnvironment.getApplication());
        DebugButtonManager.getInstance().load("no-such-app", callback, 0);
        // The failure message names the config path looked for, debugbutton/ plus the project and
        // .json, and no model is kept for the project.
        assertTrue(outcomes.get(0).contains("debugbutton/no-such-app.json"));
        assertNull(DebugConfigManager.getInstance().getConfigModels().get("no-such-app"));
    }

    @Test
    public void choicesKeptAcrossLoadsAndReported() {
        DebugButtonInitializer.init(RuntimeEnvironment.getApplication());
        DebugButtonManager manager = DebugButtonManager.getInstance();
        DebugConfigManager configs = DebugConfigManager.getInstance();
        final List<Map<String, String>> reported = new ArrayList<>();
        manager.registerListener("tms-driver-app", new DebugButtonManager.ItemsListener() {
            @Override
            public void onItemsChanged(Map<String, String> items) {
                reported.add(items);
            }
        });
        manager.load("tms-driver-app", callback, 0);
        // test is the build type right after the first load.
        assertEquals("test", configs.getBuildTypeNames().get("tms-driver-app"));
        configs.setBuildTypeName("tms-driver-app", "prod");
        manager.changeItem("tms-driver-app", "showPerfMonitor");
        manager.changeItem("tms-driver-app", "mockLocation");
        // mockLocation is changed twice: the second report shows it on, while the stored value
        // after both calls is off.
        manager.changeItem("tms-driver-app", "mockLocation");

        manager.load("tms-driver-app", callback, 0);
        // The reload keeps the build type set in between instead of returning to test.
        assertEquals("prod", configs.getBuildTypeNames().get("tms-driver-app"));
        assertEquals("{mockLocation=off, showPerfMonitor=true}", configs.getItems("tms-driver-app").toString());
        assertEquals("{mockLocation=on, showPerfMonitor=true}", reported.get(1).toString());
        // Both loads of the configured project succeed.
        assertEquals(List.of("ok", "ok"), outcomes);
    }
}
