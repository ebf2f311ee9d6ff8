package com.bridevan.paw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by MyService for ACTION_SHUTDOWN: the device is going down, so the service closes its
 * session and stops.
 */
public class BroadcastReceiverOnShutDown extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof MyService) {
            ((MyService) context).stopMainThread();
        } else {
            context.stopService(new Intent(context, MyService.class));
        }
    }
}
