/*
 * For each call the telecom system adds, records it through PhoneOngoingCall and opens
 * PhoneCallActivity; on removal the recorded call is set to null.
 */
package com.bridevan.paw;

import android.telecom.Call;
import android.telecom.InCallService;

public class PhoneCallService extends InCallService {

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        new PhoneOngoingCall().setCall(call);
        PhoneCallActivity.start(this, call);
    }

    @Override
    public void onCallRemoved(Call call) {
        super.onCallRemoved(call);
        new PhoneOngoingCall().setCall(null);
    }
}
