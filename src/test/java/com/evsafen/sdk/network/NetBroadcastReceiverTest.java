/*
 * Checks that, after NetworkInitHelper.init, a connectivity-change broadcast is passed to every
 * NetBroadcastReceiver listener, in the order they were added, with the name of the new network
 * type. A WiFi network yields "WiFi". With no active network, each listener gets an empty string.
 */
package com.evsafen.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evsafen.sdk.SdkTestSupport;
import com.evsafen.sdk.utils.NetworkInitHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetBroadcastReceiverTest {

    @Test
    public void aConnectivityChangeReachesEveryListenerWithTheNewType() {
        Application app = SdkTestSupport.freshApp();
        NetworkInitHelper.init(app);
        final List<String> heard = new ArrayList<>();
        // Listeners are called in the order they were added, which is the order the final list
        // checks.
        NetBroadcastReceiver.addListener(heard::add);
        NetBroadcastReceiver.addListener(type -> heard.add("second:" + type));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(NetBroadcastReceiver.ACTION_CONNECTIVITY_CHANGE));
        // The receiver runs on the main looper, so it must be idled before the next state is set.
        shadowOf(Looper.getMainLooper()).idle();
        // With no active network at all, the type passed on is an empty string.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(NetBroadcastReceiver.ACTION_CONNECTIVITY_CHANGE));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[WiFi, second:WiFi, , second:]", heard.toString());
    }
}
