/*
 * Forwards each incoming SMS to the JavaScript side. On an SMS-received broadcast, every PDU in
 * the intent extras is decoded into a message. Its body and display sender are then sent as a
 * "localSMSRead" event through the React context given at construction.
 */
package com.obdetro.react.modules.smsreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.EventSender;

public class SMSReadReceiver extends BroadcastReceiver {
    private ReactContext reactContext;
    public final static String tag = "TAG";

    public final static String localSmsReadEvent = "localSMSRead";
    public final static String dataKey = "data";
    public final static String senderKey = "sender";


    public final static String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";

    public SMSReadReceiver(){

    }

    public SMSReadReceiver(ReactContext context){
        reactContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the SMS-received action is handled; any other broadcast does nothing.
        if (intent.getAction().equals(smsReceivedAction)) {
            Bundle bundle = intent.getExtras();
            Object[] pdus = (Object[]) bundle.get("pdus");
            // A long message can arrive as several PDUs, and each one yields its own event, so
            // listeners may see one text split across events.
            for (Object pdu : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);

                String origin = smsMessage.getDisplayOriginatingAddress();
                String sms = smsMessage.getDisplayMessageBody();

                Bundle eventBundle = new Bundle();

                // Event payload is {data: body, sender: address}, converted from a Bundle into a
                // WritableMap for the bridge.
                eventBundle.putString(dataKey,sms);
                eventBundle.putString(senderKey,origin);
                WritableMap map = Arguments.fromBundle(eventBundle);
                EventSender.sendEvent(reactContext, reactContext.getProjectID(), localSmsReadEvent,map,false);
            }
        }
    }


}
