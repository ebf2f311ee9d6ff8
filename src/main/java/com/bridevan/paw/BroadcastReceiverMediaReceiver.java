package com.bridevan.paw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Forwards system media mount and eject broadcasts as an app broadcast, with the event name in the
 * "ACTION_MEDIA" extra.
 */
public class BroadcastReceiverMediaReceiver extends BroadcastReceiver {

    public BroadcastReceiverMediaReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        switch (action) {
            case Intent.ACTION_MEDIA_MOUNTED:
                Uri uri = intent.getData();
                // Mount events without a data URI are dropped. Eject is forwarded with no such
                // check, and its send failures are ignored.
                if (uri != null) {
                    String str = uri.getPath();
                    try {
                        Intent myIntent = new Intent("com.bridevan.paw.receive_broadcast");
                        myIntent.putExtra("ACTION_MEDIA", "ACTION_MEDIA_MOUNTED");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);
                    }  catch (Exception ex) {
                        Log.e("PAW_USB" ,ex.getMessage());
                    }
                }
                break;
            case Intent.ACTION_MEDIA_EJECT:
                try {
                    Intent myIntent = new Intent("com.bridevan.paw.receive_broadcast");
                    myIntent.putExtra("ACTION_MEDIA", "ACTION_MEDIA_EJECT");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);
                } catch (Exception ex) {
                }
                break;
        }
    }
}
