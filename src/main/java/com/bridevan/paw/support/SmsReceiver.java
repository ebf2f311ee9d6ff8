package com.bridevan.paw.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.bridevan.paw.NotificationInfo;

/**
 * Registered by MyService for SMS_RECEIVED. Each message becomes a NotificationInfo event that goes
 * to the service's nls2ms receiver, which queues it for the station's side channel.
 */
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) return;
        for (SmsMessage message : messages) {
            if (message == null) continue;
            NotificationInfo info = new NotificationInfo(null, NotificationInfo.EventType.SmsReceived);
            info.packageName = "sms";
            info.title = message.getDisplayOriginatingAddress();
            info.text = message.getDisplayMessageBody();
            info.postTime = message.getTimestampMillis();
            info.msgCount = 1;
            Intent event = new Intent("com.bridevan.paw.nls2ms");
            event.setPackage(context.getPackageName());
            event.putExtra("PawOpEvent", info);
            context.sendBroadcast(event);
        }
    }
}
