package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.vcmanager.VCManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A deep link of the app's scheme starts SchemeActivity, which shows the splash, hands the link to
 * the project's JS and finishes once JS has answered; a recreated instance does not hand it on
 * again, and a link-less start just finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

    private static final String LINK = "garronix://tms-driver-app/open?moduleName=Orders";

    @Test
    public void deepLinkReachesTheProject() throws InterruptedException {
        ReactContext context = StartApp.reactContext();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(SchemeActivity.class.getName(), handler.activityInfo.name);

        view.setClassName(RuntimeEnvironment.getApplication(), handler.activityInfo.name);
        SchemeActivity first = Robolectric.buildActivity(SchemeActivity.class, view).setup().get();
        List<ReadableMap> received = awaitSchemes(context, 1);
        assertEquals(LINK, received.get(0).getString("url"));
        assertFalse(first.isFinishing());
        context.getNativeModule(VCManager.class).schemeCallBack(received.get(0).getString("callbackId"),
                Arguments.createMap());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());

        // recreated while the link is handled: the restored instance finishes and sends nothing
        ActivityController<SchemeActivity> second = Robolectric.buildActivity(SchemeActivity.class, view).setup();
        assertEquals(2, awaitSchemes(context, 2).size());
        second.recreate();
        assertTrue(second.get().isFinishing());
        assertEquals(2, awaitSchemes(context, 3).size());

        SchemeActivity noLink = Robolectric.buildActivity(SchemeActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(noLink.isFinishing());
    }

    /** Runs the main looper (about 3 s) until {@code count} links reached JS; returns those seen. */
    private static List<ReadableMap> awaitSchemes(ReactContext context, int count) throws InterruptedException {
        List<ReadableMap> seen = new ArrayList<>();
        for (int i = 0; i < 30 && seen.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            seen.clear();
            for (ReactContext.JSCall call : context.getJSCalls()) {
                if ("rnx_internal_receiveScheme".equals(call.args[0])) {
                    seen.add((ReadableMap) call.args[1]);
                }
            }
        }
        return seen;
    }
}
