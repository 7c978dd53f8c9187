/*
 * Broadcast receiver that reads each PDU of an incoming SMS. For every message whose sender
 * address ends in "OTPSRV", it passes the first five characters of the body to a static listener
 * set through setMessageListener.
 */
package com.priratra.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.priratra.callbacks.ServiceCallbacks;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance; if it is still null when a
     * matching SMS arrives, the call throws and the catch below swallows it.
     */
    private static ServiceCallbacks.MessageListener messageListener;

    public static void setMessageListener(ServiceCallbacks.MessageListener listener) {
        messageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Messages arrive under the standard "pdus" extra as an array of byte arrays.
                Object[] pdus = (Object[]) extras.get("pdus");
                if (pdus != null) {

                    for (Object pdu : pdus) {
                        SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                        if (message.getDisplayOriginatingAddress().endsWith("OTPSRV")) {
                            // A body shorter than five characters throws here and, like any
                            // failure in this method, is dropped without notice.
                            messageListener.onMessage(message.getMessageBody().substring(0, 5));
                        }
                    }

                }
            }
        } catch (Exception ignored) {
        }
    }
}
