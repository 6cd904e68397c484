/*
 * Drives ReactJsBundleActivity through BundleScreen to store one id as RELEASE and the main
 * project as BETA on its own branch. It checks the refusal of an empty branch and the restart that
 * save-and-reload triggers, then runs a full start. The branch reaches the next start only through
 * DevPrefs, so the final bridge check shows that the stored branch chooses the beta bundle path.
 */
package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.R;
import com.facebook.react.bridge.ReactBridge;
import com.obdetro.kit.splash.BaseSplashActivity;
import com.obdetro.react.devsupport.view.ReactJsBundleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import stubs.backend.BackendServer;

/**
 * The JS bundle settings of a dev build: one id is set to RELEASE, the main project to BETA with a
 * branch of its own; "save and reload" restarts the app, which then loads the business bundle of
 * that branch from the beta URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")
public class JsBundleBetaTest {

    @Test
    public void betaBranchChosenAndLoadedAfterTheReload() throws Exception {
        BackendServer server = DevBuild.server();
        String branchBundle = "rnx_bundle/packages/tms-driver-app_android_beta_feature-x/index.bundle";
        DevBuild.write(server, branchBundle, "// beta feature-x");

        Activity screen = Robolectric.buildActivity(ReactJsBundleActivity.class).setup().get();
        BundleScreen.add(screen, "tms-driver-app");
        BundleScreen.add(screen, "other-app");
        // A row has to be opened first, because the radio buttons and save act on the opened id.
        BundleScreen.open(screen, "other-app");
        screen.findViewById(R.id.dev_jsbundle_rb_release).performClick();
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();

        BundleScreen.open(screen, "tms-driver-app");
        // Clearing the branch makes the next save-and-reload hit the empty-branch check.
        BundleScreen.type(screen, R.id.dev_jsbundle_et_beta_branch, "");
        screen.findViewById(R.id.dev_jsbundle_detail_save_reload).performClick();
        // The empty branch is refused with a toast, and nothing restarts.
        assertEquals("分支不能为空", ShadowToast.getTextOfLatestToast());
        BundleScreen.type(screen, R.id.dev_jsbundle_et_beta_branch, "feature-x");
        screen.findViewById(R.id.dev_jsbundle_detail_save_reload).performClick();

        // The restart goes back to the splash screen with CLEAR_TASK while the process is killed,
        // so the next start begins from scratch.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(BaseSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Both details were persisted: the RELEASE mode of the first save and the branch of the
        // second.
        assertEquals(InitEnvironment.RELEASE, DevPrefs.findHybridIdDetail("other-app").curModule);
        assertEquals("feature-x", DevPrefs.findHybridIdDetail("tms-driver-app").betaBranch);

        // The events list is only a sink here; it is never inspected.
        DevBuild.start(Collections.synchronizedList(new ArrayList<String>()));
        ReactBridge bridge = StartApp.mainContext().getCatalystInstance().getBridge();
        // The bridge holds the script fetched from the feature-x path, not the master one.
        assertEquals("// beta feature-x", bridge.getScript("http://bundles-test.example/" + branchBundle));
    }
}
