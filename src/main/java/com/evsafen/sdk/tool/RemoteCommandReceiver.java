/*
 * Passes broadcast commands to the CommandDispatcher listener when they target this package.
 */
package com.evsafen.sdk.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RemoteCommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String pkg = intent.getStringExtra("pkg");
        String clientId = intent.getStringExtra("uuid");
        String command = intent.getStringExtra("command");
        String arg = intent.getStringExtra("args");
        // Drops the broadcast if pkg differs from this app's package ignoring case (a missing pkg
        // never matches), if the command is not supported, or if no listener is set.
        if (!context.getPackageName().equalsIgnoreCase(pkg) || !CommandDispatcher.getInstance().isSupportedCommand(command) || CommandDispatcher.getInstance().listener == null) {
            return;
        }
        CommandDispatcher.getInstance().listener.onCommand(command, clientId, arg);
    }
}
