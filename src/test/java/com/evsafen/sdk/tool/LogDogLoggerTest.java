/*
 * Two tests. In the first, entries queued through LogDogLogger with network flags are logged only
 * if their flags allow the active network, WiFi here. The buffer is polled until the entries show
 * up, then drained batch by batch. In the second, broadcasts to RemoteCommandReceiver reach
 * CommandDispatcher's listener only for this app's package, ignoring case, and only for commands
 * added as supported.
 */
package com.evsafen.sdk.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.cutandroll.CutAndRollManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LogDogLoggerTest {

    @Test
    public void ueEntriesAreDispatchedByTypeOnlyOnTheNetworksTheirFlagsAllow() throws Exception {
        Application app = SdkTestSupport.appWithUeLog();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Entries are queued and written in the background. Given WiFi, the one with flags 2 must
        // never appear, while those with flags 1 and 1|4 must.
        LogDogLogger.enqueueDogWithFlags("dog", "ethernet only", 2);
        LogDogLogger.enqueueDogWithFlags("dog", "wifi ok", 1);
        LogDogLogger.enqueueJsonWithFlags("cfg", "{\"a\":1}", 1 | 4);

        JSONArray logs = null;
        // For up to five seconds, the buffer is flushed and polled every 20 ms until two entries
        // can be seen. A pending backlog counts as one more entry.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            CutAndRollManager.getInstance().flush();
            logs = CutAndRollManager.getInstance().takeLogs();
            if (logs != null && logs.length() + (CutAndRollManager.getInstance().hasBacklog() ? 1 : 0) >= 2) {
                break;
            }
            Thread.sleep(20);
        }
        StringBuilder all = new StringBuilder();
        // Each batch is marked uploaded with the current VERSION, so the next takeLogs returns the
        // following batch. The loop ends when takeLogs returns null.
        for (; logs != null; logs = CutAndRollManager.getInstance().takeLogs()) {
            all.append(logs);
            CutAndRollManager.getInstance().markUploaded(CutAndRollManager.VERSION);
        }
        String text = all.toString();
        assertEquals(-1, text.indexOf("ethernet only"));
        // Dog entries are written as "tag: message", while JSON entries are written as the tag
        // mapped to the parsed object.
        assertEquals(true, text.contains("dog: wifi ok"));
        assertEquals(true, text.contains("\"cfg\":{\"a\":1}"));
    }

    @Test
    public void remoteCommandsReachTheListenerOnlyForThisAppAndSupportedCommands() {
        Application app = SdkTestSupport.freshApp();
        final List<String> heard = new ArrayList<>();
        // Only commands added as supported are passed on, so "wipe" below is dropped.
        CommandDispatcher.getInstance().addSupportedCommand("dump");
        CommandDispatcher.getInstance().listener = (command, clientId, args) -> heard.add(command + "/" + clientId + "/" + args);

        // The package name in upper case is still accepted, so the package is compared without
        // regard to case.
        app.sendBroadcast(command(app, app.getPackageName().toUpperCase(), "dump"));
        // A command for another package is dropped.
        app.sendBroadcast(command(app, "other.app", "dump"));
        app.sendBroadcast(command(app, app.getPackageName(), "wipe"));
        shadowOf(Looper.getMainLooper()).idle();

        // The only call heard is the upper-case "dump", with the uuid extra "c1" as clientId and
        // "x" as args.
        assertEquals("[dump/c1/x]", heard.toString());
    }

    /** A command addressed to the app's receiver, as the remote tool sends it. */
    private static Intent command(Application app, String pkg, String command) {
        // An explicit intent, so the broadcast goes straight to RemoteCommandReceiver and needs no
        // intent filter.
        return new Intent().setClass(app, RemoteCommandReceiver.class).putExtra("pkg", pkg).putExtra("uuid", "c1").putExtra("command", command).putExtra("args", "x");
    }
}
