package com.bridevan.paw.support;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bridevan.paw.MyService;

/**
 * Reports the phone's call state for the station's device info and heartbeat packets.
 */
public class CallController {
    private final TelephonyManager telephonyManager;

    public CallController(MyService service) {
        telephonyManager = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * TelephonyManager.CALL_STATE_IDLE (0), CALL_STATE_RINGING (1) or CALL_STATE_OFFHOOK (2); -1 when
     * the state cannot be read.
     */
    public int getState() {
        try {
            return telephonyManager.getCallState();
        } catch (SecurityException e) {
            return -1;
        }
    }
}
