/*
 * Drives the SchemeManager singleton with one link after another, each carrying a callback that
 * appends its (code, data) pair to the shared results list, so every check reads both how many
 * answers have come and what the newest one is. Links meant for JS are found by polling the React
 * context's recorded JS calls, links opened by the system are read from the application's
 * started-activity queue, and the shell info dialog is taken from the alert-dialog shadow. The
 * steps must keep their order: ReactInitializer.scheme is static and changed at the end, and each
 * results index and the final callbacks count depend on every earlier call.
 */
package com.obdetro.react.modules.scheme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.evsafen.sdk.info.GidHelper;
import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.init.ReactInitializer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SchemeManager's built-in routes in the running app, for a build whose own scheme (RNX_SCHEME)
 * is rnx-tms-driver-app: the react path, the errors of project links, the backData answer, an
 * external scheme opened by the system (and its failure), and the shell info dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SchemeRoutesTest {

    /**
     * The build's own scheme; once assigned to ReactInitializer.scheme, links of this scheme are
     * routed internally, and it is the backScheme added to links opened outside.
     */
    private static final String SCHEME = "rnx-tms-driver-app";

    /**
     * Every answer in arrival order as {code, data}; a route that answers twice or never shifts
     * every later index.
     */
    private final List<Object[]> results = new ArrayList<>();

    @Test
    public void builtInRoutes() throws Exception {
        ReactContext context = StartApp.reactContext();
        // Set before the first link so that rnx-tms-driver-app links are read as the app's own.
        ReactInitializer.scheme = SCHEME;
        SchemeManager schemes = SchemeManager.getInstance();

        // The react host is replaced by the projectId value before the link reaches JS, while the
        // path and query stay as they are, as the next check shows.
        schemes.sendScheme(SCHEME + "://react/goto?projectId=tms-driver-app&moduleName=Orders", callback());
        ReadableMap toJs = awaitScheme(context);
        assertEquals(SCHEME + "://tms-driver-app/goto?projectId=tms-driver-app&moduleName=Orders", toJs.getString("url"));
        // the project's JS answers through the backData link
        schemes.sendBackData(-1, new JSONObject().put("picked", "A-7 & B+C #2"), SCHEME
                + "://tms-driver-app/goto?callbackId=" + toJs.getString("callbackId") + "&backScheme=tms-driver-app");
        // The first link's callback gets the code -1 given to sendBackData, and the value with &,
        // +, # and spaces comes back unchanged.
        assertResult(0, -1, "A-7 & B+C #2", ((JSONObject) results.get(0)[1]).getString("picked"));

        // A foreign scheme naming another project is answered with ERROR_NOT_FOUND, whose data
        // holds errorCode 102.
        schemes.sendScheme("garronix://other-app/backTo", callback());
        assertResult(1, SchemeInternalInterceptor.ERROR_NOT_FOUND, 102, ((JSONObject) results.get(1)[1]).getInt("errorCode"));
        // The same foreign scheme with a host but no path is answered with ERROR_ILLEGAL_SCHEME,
        // whose data holds errorCode 101.
        schemes.sendScheme("garronix://tms-driver-app", callback());
        assertResult(2, SchemeInternalInterceptor.ERROR_ILLEGAL_SCHEME, 101, ((JSONObject) results.get(2)[1]).getInt("errorCode"));

        // A web link is started as an activity and left waiting for its answer, which is why
        // results still holds three entries below.
        schemes.sendScheme("https://shop.example/item?id=1", callback());
        Intent external = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri opened = external.getData();
        assertEquals("1", opened.getQueryParameter("id"));
        // The link keeps its own query and gains backScheme set to the app's scheme.
        assertEquals(SCHEME, opened.getQueryParameter("backScheme"));
        assertEquals(Intent.FLAG_ACTIVITY_NO_ANIMATION, external.getFlags());
        assertEquals(3, results.size());
        // From here, starting an activity that nothing resolves throws, so the nomap link cannot
        // open and its callback gets code 0 with null data.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        schemes.sendScheme("nomap://route", callback());
        assertResult(3, 0, null, results.get(3)[1]);

        // Saved before the route so that the dialog shows this GID.
        GidHelper.getInstance(RuntimeEnvironment.getApplication()).saveGid("gid-7");
        schemes.sendScheme(SCHEME + "://shell_info/get", callback());
        // The route answers at once, but the dialog is posted, so the main looper must idle before
        // it can be found.
        assertResult(4, 0, null, results.get(4)[1]);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GID: gid-7\nVID: 8010003",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button copies only the GID, not the whole message, to the clipboard.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("gid-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // with the built-in empty scheme no route takes a web link: its caller still gets an answer
        ReactInitializer.scheme = "";
        schemes.sendScheme("https://shop.example/item?id=2", callback());
        // The answer is code 0 with null data, the same as for the link that failed to open.
        assertResult(5, 0, null, results.get(5)[1]);
        // only the link opened outside still waits for its answer
        assertEquals(1, schemes.callbacks.size());
    }

    /**
     * Each call makes a new callback bound to results, so answers to different links are told
     * apart only by their position.
     */
    private SchemeManager.SchemeCallback callback() {
        return (code, data) -> results.add(new Object[]{code, data});
    }

    /**
     * Requires exactly index + 1 answers so far, so an extra or a missing answer fails here, then
     * compares that entry's code and a value the caller took from its data.
     */
    private void assertResult(int index, int code, Object expected, Object actual) {
        assertEquals(index + 1, results.size());
        assertEquals(code, results.get(index)[0]);
        assertEquals(expected, actual);
    }

    /**
     * Polls up to 300 rounds, each advancing the main looper by 100 ms and sleeping 10 ms so
     * background work can run; it returns the first matching call in the recorded list, so it only
     * suits the first link sent to JS in the run.
     */
    private static ReadableMap awaitScheme(ReactContext context) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (ReactContext.JSCall call : context.getJSCalls()) {
                if ("rnx_internal_receiveScheme".equals(call.args[0])) {
                    return (ReadableMap) call.args[1];
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        throw new AssertionError("the scheme never reached JS");
    }
}
