/*
 * Fills in DevLogActivity (URL, sending to the server, two tag filters), saves a screenshot,
 * presses save, and then checks three effects. The saved LogSettingModule is read back through
 * DevPrefs, and ReactLogHelper already applies the filters. The last broadcast turns JS logging
 * on, and the screen has finished.
 */
package com.obdetro.react.devsupport.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.R;
import com.obdetro.react.devsupport.DevBuild;
import com.obdetro.react.devsupport.DevPrefs;
import com.obdetro.react.modules.debugtool.DebugToolModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

/**
 * The dev log screen of a dev build: the URL, the send/print flags and the per-tag filters are
 * saved and applied, and the JS-log toggle is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevBuild.class, instrumentedPackages = "com.evsafen.standardwormpex.generated")
public class DevLogScreenTest {

    @Test
    public void settingsSavedAndJsLogToggled() throws Exception {
        Activity screen = Robolectric.buildActivity(DevLogActivity.class).setup().get();
        // The decor view is the root used to find filter rows by their tag text and to take the
        // screenshot.
        View root = screen.getWindow().getDecorView();
        ((EditText) screen.findViewById(R.id.dev_log_et_url)).setText("10.0.2.2:8080/log");
        // Only sending to the server is switched on; printing stays off, as the saved values show.
        screen.findViewById(R.id.dev_reactlog_ll_send_log).performClick();
        ((View) DevBuild.findText(root, Lg.PERFORMANCE_TAG).getParent()).performClick();
        ((View) DevBuild.findText(root, Lg.NATIVE_TAG).getParent()).performClick();
        // Writes the filled-in form to target/dev-log.png.
        DevBuild.save(root, "dev-log");
        screen.findViewById(R.id.dev_log_save).performClick();

        LogSettingModule saved = DevPrefs.getLogSetting();
        // The list holds the URL, send on, print off, the two clicked tags on, and the untouched
        // timer tag off.
        assertEquals(Arrays.asList("10.0.2.2:8080/log", true, false, true, true, false),
                Arrays.asList(saved.getUrl(), saved.isCanSendLogForServer(), saved.isCanPrintLogForAS(),
                        saved.getFilterMap().get(Lg.PERFORMANCE_TAG), saved.getFilterMap().get(Lg.NATIVE_TAG),
                        saved.getFilterMap().get(Lg.TIMER_TAG)));
        // The saved filter already applies to the shared ReactLogHelper, without a restart.
        assertTrue(ReactLogHelper.getInstance().shouldLog(Lg.PERFORMANCE_TAG, ""));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The toggle has to be the last broadcast the application sent.
        Intent toggle = sent.get(sent.size() - 1);
        assertEquals(DebugToolModule.class.getName() + "_TOGGLE_JS_LOG_ACTION", toggle.getAction());
        assertTrue(toggle.getBooleanExtra("enable", false));
        // Saving also closes the screen.
        assertTrue(screen.isFinishing());
    }
}
