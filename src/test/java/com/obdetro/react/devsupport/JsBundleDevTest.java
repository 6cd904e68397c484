package com.obdetro.react.devsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.R;
import com.facebook.react.bridge.ReactBridge;
import com.obdetro.react.devsupport.view.ReactJsBundleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import stubs.backend.BackendServer;
import stubs.backend.Received;

/**
 * The JS bundle settings of a dev build: hybrid ids are added, one is set to DEV (host, port,
 * debug mode, debug frame; debug in Chrome is refused while another id has it) and saved; the
 * next start loads both bundles from that dev server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")
public class JsBundleDevTest {

    @Test
    public void devServerChosenAndLoaded() throws Exception {
        BackendServer server = DevBuild.server();
        // The dev server serves every bundle from index.android.bundle, and requests differ only
        // in their query.
        DevBuild.write(server, "index.android.bundle", "// dev server");
        HttpUrl devServer = HttpUrl.get(server.url("/"));

        Activity screen = Robolectric.buildActivity(ReactJsBundleActivity.class).setup().get();
        BundleScreen.add(screen, "tms-driver-app");
        BundleScreen.add(screen, "other-app");
        // A second add of the same id is refused with a toast, so the list keeps two rows.
        BundleScreen.add(screen, "other-app");
        assertEquals("此hybridId已被添加", ShadowToast.getTextOfLatestToast());
        // Writes the settings list to target/jsbundle-list.png after letting the looper settle.
        DevBuild.save(screen.getWindow().getDecorView(), "jsbundle-list");

        BundleScreen.open(screen, "other-app");
        screen.findViewById(R.id.dev_jsbundle_rb_local_server).performClick();
        BundleScreen.type(screen, R.id.dev_jsbundle_et_host, "10.0.2.2");
        // other-app takes debug in Chrome, which is why the main project is refused it later.
        screen.findViewById(R.id.dev_jsbundle_cb_debug).performClick();
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();

        BundleScreen.open(screen, "tms-driver-app");
        // The id field is edited in the form; this pending rename is what the back press asks
        // about.
        BundleScreen.type(screen, R.id.dev_jsbundle_et_hybridId, "renamed");
        screen.findViewById(R.id.dev_jsbundle_rb_local_server).performClick();
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();
        // No host or port was typed for this id, so the DEV save is refused with a toast.
        assertEquals("Host或者Port不能为空", ShadowToast.getTextOfLatestToast());
        // the refused save kept nothing: back in the stored mode, leaving still asks about the new id
        screen.findViewById(R.id.dev_jsbundle_rb_beta).performClick();
        screen.onBackPressed();
        // The prompt still appears because the id field holds "renamed", which differs from the
        // stored id.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Restoring the id makes the following save apply to the existing entry.
        BundleScreen.type(screen, R.id.dev_jsbundle_et_hybridId, "tms-driver-app");
        screen.findViewById(R.id.dev_jsbundle_rb_local_server).performClick();
        BundleScreen.type(screen, R.id.dev_jsbundle_et_host, devServer.host());
        BundleScreen.type(screen, R.id.dev_jsbundle_et_port, String.valueOf(devServer.port()));
        CheckBox debugInChrome = screen.findViewById(R.id.dev_jsbundle_cb_debug);
        debugInChrome.performClick();
        assertEquals("other-app已处于DebugInChrome模式", ShadowToast.getTextOfLatestToast());
        // The refusal also leaves the box unchecked.
        assertFalse(debugInChrome.isChecked());
        screen.findViewById(R.id.dev_jsbundle_cb_debug_mode).performClick();
        screen.findViewById(R.id.dev_jsbundle_cb_debug_frame).performClick();
        DevBuild.save(screen.getWindow().getDecorView(), "jsbundle-settings");
        screen.findViewById(R.id.dev_jsbundle_detail_save).performClick();

        HybridIdDetail saved = DevPrefs.findHybridIdDetail("tms-driver-app");
        assertEquals(InitEnvironment.DEV, saved.curModule);
        // The order is host, port, debug mode, debug frame, debug in Chrome, and the last stays
        // false after the refusal.
        assertEquals(Arrays.asList(devServer.host(), String.valueOf(devServer.port()), true, true, false),
                Arrays.asList(saved.host, saved.port, saved.debugMode, saved.debugFrame, saved.debugInChrome));

        DevBuild.start(Collections.synchronizedList(new ArrayList<String>()));
        // Requests are listed in arrival order, and the platform bundle is fetched before the
        // business bundle.
        List<Received> fetched = server.received("/index.android.bundle");
        assertEquals("platform", fetched.get(0).url.queryParameter("bundleType"));
        assertEquals("biz", fetched.get(1).url.queryParameter("bundleType"));
        ReactBridge bridge = StartApp.mainContext().getCatalystInstance().getBridge();
        // The bridge loaded both scripts from exactly the fetched URLs, in the same order.
        assertEquals(Arrays.asList(fetched.get(0).url.toString(), fetched.get(1).url.toString()), bridge.getSourceUrls());
        assertEquals("// dev server", bridge.getScript(bridge.getSourceUrls().get(1)));
    }
}
