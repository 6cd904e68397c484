/*
 * Forwards connectivity-change broadcasts to listeners registered through the static addListener,
 * passing the network type computed once per broadcast. The listener list is static and shared by
 * every receiver instance. Registration and notification both hold LOCK, so a listener added from
 * another thread during a broadcast waits until all current listeners have been called.
 */
package com.evsafen.sdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.NetworkTypeUtils;

import java.util.ArrayList;
import java.util.List;

public class NetBroadcastReceiver extends BroadcastReceiver {
    private static List<NetworkChangeListener> listeners;
    public static final String TAG = "NetBroadcastReceiver";

    public static final byte[] LOCK = new byte[0];

    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CONNECTIVITY_CHANGE.equals(intent.getAction())) {
            synchronized (LOCK) {
                if (listeners != null && listeners.size() > 0) {
                    String currentNetType = NetworkTypeUtils.getNetworkType(context);
                    Logger.error(TAG, "Network environment changed to " + currentNetType);
                    for (NetworkChangeListener listener : listeners) {
                        listener.onNetworkChanged(currentNetType);
                    }
                }
            }
        }
    }

    public static void addListener(NetworkChangeListener listener) {
        synchronized (LOCK) {
            if (null == listeners) {
                listeners = new ArrayList<>(1);
            }
            // The same listener can be added more than once and is then called once per
            // registration.
            listeners.add(listener);
        }
    }

    public interface NetworkChangeListener {
        void onNetworkChanged(String networkType);
    }
}
