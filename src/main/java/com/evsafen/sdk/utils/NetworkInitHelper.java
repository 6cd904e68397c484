package com.evsafen.sdk.utils;

import android.app.Application;
import android.content.IntentFilter;

import com.evsafen.sdk.network.NetBroadcastReceiver;
import com.evsafen.standardwormpex.application.ApplicationInit;

/**
 * Registers NetBroadcastReceiver for connectivity changes, so its listeners hear of them.
 */
public class NetworkInitHelper {

    @ApplicationInit
    public static void init(Application application) {
        application.registerReceiver(new NetBroadcastReceiver(),
                new IntentFilter(NetBroadcastReceiver.ACTION_CONNECTIVITY_CHANGE));
    }
}
