package com.bridevan.paw;

import android.telecom.Call;
import android.telecom.VideoProfile;

/**
 * The call the in-call service is handling. It is held statically, so every instance sees the call
 * PhoneCallService stored last.
 */
public class PhoneOngoingCall {
    private static Call call = null;

    public void setCall(Call c) {
        call = c;
    }

    public Call getCall() {
        return call;
    }

    public void answer() {
        if (call != null) {
            call.answer(VideoProfile.STATE_AUDIO_ONLY);
        }
    }

    public void hangup() {
        if (call != null) {
            call.disconnect();
        }
    }
}
