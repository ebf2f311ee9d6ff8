package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.ParcelableCall;
import android.telecom.Phone;
import android.telecom.VideoProfile;

import com.android.internal.telecom.IInCallAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls: the system binds PhoneCallService (the app as dialer) and hands it a call; the service shows
 * PhoneCallActivity, whose answer and hang-up reach the system's call adapter. The test plays the system's
 * telecom side: it hands the bound service the call and records what the app asks of it (Robolectric's
 * telecom does not deliver onCallAdded itself).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void addedCallShowsTheCallScreenWithAnswerAndHangUp() {
        Application app = RuntimeEnvironment.getApplication();
        // what the system binds when the app is the dialer: the in-call service, guarded by BIND_INCALL_SERVICE
        List<ResolveInfo> inCall = app.getPackageManager().queryIntentServices(
                new Intent("android.telecom.InCallService").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(PhoneCallService.class.getName(), inCall.get(0).serviceInfo.name);
        assertEquals(Manifest.permission.BIND_INCALL_SERVICE, inCall.get(0).serviceInfo.permission);
        ServiceController<PhoneCallService> bound = Robolectric.buildService(PhoneCallService.class,
                new Intent("android.telecom.InCallService")).create();
        // the call as telecom hands it over: ringing, from tel:5551234, with the adapter that carries the app's requests
        ParcelableCall incoming = new ParcelableCall.ParcelableCallBuilder().setId("call-1").setState(Call.STATE_RINGING)
                .setHandle(Uri.parse("tel:5551234")).setCannedSmsResponses(Collections.emptyList())
                .setChildCallIds(Collections.emptyList()).setConferenceableCallIds(Collections.emptyList())
                .setExtras(new Bundle()).setIntentExtras(new Bundle()).createParcelableCall();
        List<String> asked = new CopyOnWriteArrayList<>();
        InCallAdapter adapter = new InCallAdapter((IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (p, m, a) -> {
                    asked.add(m.getName() + (a != null && a.length > 1 ? ":" + a[1] : ""));
                    return null;
                }));
        Call call = ReflectionHelpers.callConstructor(Call.class, ClassParameter.from(Phone.class, null),
                ClassParameter.from(String.class, "call-1"), ClassParameter.from(InCallAdapter.class, adapter),
                ClassParameter.from(String.class, app.getPackageName()), ClassParameter.from(int.class, 35));
        shadowOf(call).setState(Call.STATE_RINGING);
        shadowOf(call).setDetails(Call.Details.createFromParcelableCall(incoming));
        // Robolectric's telecom keeps an added call to itself (ShadowPhone fires no onCallAdded), so the test
        // makes the system's call into the bound service itself
        bound.get().onCallAdded(call);
        assertSame(call, new PhoneOngoingCall().getCall());

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PhoneCallActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("tel:5551234", String.valueOf(shown.getData()));
        ActivityController<PhoneCallActivity> screen = Robolectric.buildActivity(PhoneCallActivity.class, shown).setup();
        PhoneCallActivity a = screen.get();
        assertEquals("5551234\nIncoming call", a.callInfo.getText().toString());
        assertTrue(a.answer.isEnabled());

        a.answer.performClick();
        assertEquals("answerCall:" + VideoProfile.STATE_AUDIO_ONLY, asked.get(0));
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551234\nActive", a.callInfo.getText().toString());
        assertFalse(a.answer.isEnabled());

        a.hangup.performClick();
        assertEquals("disconnectCall", asked.get(1));
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());

        bound.get().onCallRemoved(call);
        assertNull(new PhoneOngoingCall().getCall());
        screen.destroy();
        bound.destroy();
    }
}
