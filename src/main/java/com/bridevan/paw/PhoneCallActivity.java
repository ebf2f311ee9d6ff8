package com.bridevan.paw;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Call;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Call screen shown by PhoneCallService for an added call: the caller's number, answer and hang up.
 */
public class PhoneCallActivity extends AppCompatActivity {
    public Button answer;
    public Button hangup;
    public TextView callInfo;

    private PhoneCallActivity_ViewBinding binding;
    private final PhoneOngoingCall ongoingCall = new PhoneOngoingCall();
    private final Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            showState(state);
            if (state == Call.STATE_DISCONNECTED) {
                finish();
            }
        }
    };

    public static void start(Context context, Call call) {
        Intent intent = new Intent(context, PhoneCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (call != null && call.getDetails() != null) {
            intent.setData(call.getDetails().getHandle());
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_call);
        binding = new PhoneCallActivity_ViewBinding(this);
        Call call = ongoingCall.getCall();
        if (call != null) {
            call.registerCallback(callback);
            showState(call.getState());
        } else {
            showState(Call.STATE_DISCONNECTED);
        }
    }

    private void showState(int state) {
        String number = getIntent().getData() == null ? "" : getIntent().getData().getSchemeSpecificPart();
        String label;
        switch (state) {
            case Call.STATE_RINGING: label = "Incoming call"; break;
            case Call.STATE_DIALING: label = "Dialing"; break;
            case Call.STATE_ACTIVE: label = "Active"; break;
            case Call.STATE_HOLDING: label = "On hold"; break;
            case Call.STATE_DISCONNECTED: label = "Disconnected"; break;
            default: label = "Connecting"; break;
        }
        callInfo.setText(number + "\n" + label);
        answer.setEnabled(state == Call.STATE_RINGING);
    }

    public void onAnswerClicked() {
        ongoingCall.answer();
    }

    public void onHangupClicked() {
        ongoingCall.hangup();
    }

    @Override
    protected void onDestroy() {
        Call call = ongoingCall.getCall();
        if (call != null) {
            call.unregisterCallback(callback);
        }
        binding.unbind();
        super.onDestroy();
    }
}
