/*
 * Grants RECEIVE_SMS to the shadow application and requests it through PermissionsModule, the step
 * that registers SMSReadReceiver, then broadcasts an SMS-received intent carrying one raw PDU and
 * reads the most recent JS call. The request must come first: before it, no receiver is registered
 * to hear the broadcast.
 */
package com.obdetro.react.modules.smsreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.evsafen.standardwormpex.StartApp;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.permissions.PermissionsModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An incoming SMS reaches JS as "localSMSRead" once PermissionsAndroid has registered the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSReadReceiverTest {

    /** SMS-DELIVER from +15551234567, GSM 7-bit text "hello". */
    private static final String PDU = "00040B915155214365F7000052101121436500" + "05E8329BFD06";

    @Test
    public void forwardsIncomingSmsToJs() {
        ReactContext context = StartApp.reactContext();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        // The promise keeps the value given to resolve; true means the permission is granted.
        PromiseImpl granted = new PromiseImpl();
        context.getNativeModule(PermissionsModule.class).requestPermission(Manifest.permission.RECEIVE_SMS, granted);
        assertEquals(true, granted.getValue());

        Intent sms = new Intent(SMSReadReceiver.smsReceivedAction);
        // pdus holds one byte array per PDU, and the 3gpp format tells the platform parser to read
        // them as GSM PDUs.
        sms.putExtra("pdus", new Object[]{hex(PDU)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        // The receiver runs on the main looper, so idling delivers the broadcast before the JS
        // calls are read.
        shadowOf(Looper.getMainLooper()).idle();

        ReactContext.JSCall last = context.getJSCalls().get(context.getJSCalls().size() - 1);
        assertEquals("localSMSRead", last.args[0]);
        ReadableMap data = (ReadableMap) last.args[1];
        assertEquals("hello", data.getString("data"));
        assertEquals("+15551234567", data.getString("sender"));
    }

    /**
     * Turns each pair of hex digits into one byte, so "E8" becomes 232, stored as -24; a trailing
     * odd digit is dropped.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
