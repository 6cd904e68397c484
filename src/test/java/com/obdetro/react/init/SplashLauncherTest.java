/*
 * Checks SplashLauncher.launchSplash after a normal start. It returns false for a project that is
 * not loaded and true for the main project. The relaunch starts the splash activity in a new,
 * cleared task, with the extra that makes the splash ignore the task root.
 */
package com.obdetro.react.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evsafen.sdk.bus.StringRegistry;
import com.evsafen.standardwormpex.StartApp;
import com.obdetro.kit.StartupLogMessages;
import com.obdetro.kit.splash.BaseSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashLauncherTest {

    @Test
    public void aLoadedProjectIsRestartedThroughTheSplashInAFreshTask() {
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        StartApp.start(events);
        // Clearing the list leaves only the messages posted by the launches below.
        events.clear();

        assertFalse(SplashLauncher.launchSplash("not-loaded"));
        assertTrue(SplashLauncher.launchSplash(ReactInitializer.mainProjectId));

        // The load-failed message must be among the events posted during the two launches.
        assertTrue(events.contains(StringRegistry.lookup(StartupLogMessages.MSG_RNX_LOAD_FAILED)));
        // The app is in the foreground, so the splash recorded at the start is started at once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseSplashActivity.class.getName(), intent.getComponent().getClassName());
        // Only the two task flags are masked out, so any other flags on the intent do not affect
        // the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(intent.getBooleanExtra(BaseSplashActivity.IGNORE_TASK_ROOT_EXTRA, false));
    }
}
