package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Station mode. The test plays the station: a ServerSocket on 127.0.0.1 at the profile's port (a free
 * one). With the blank licence keys a connect password cannot be stored (its encode stops), so START
 * stops at the code's "missing" message and MyService at its own gate; the service's session code
 * (StationConnection, what its main thread runs) connects and ends at the login encode, sending nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StationModeTest {
    private Application app;
    private ServerSocket station;
    private ActivityController<MainActivity> main;
    private ServiceController<MyService> service;
    private final List<String> status = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (i.getStringExtra("connect_status") != null) status.add(i.getStringExtra("connect_status"));
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PawDbHandler.getDatabase(app).close();   // also left open by tests of other classes
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        station = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        station.setSoTimeout(5000);
        Settings s = new Settings(app);
        s.CreateNew();
        s.ReloadAll();
        s.szFriendlyName = "Phone";
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_STATION_IP;
        s.aoConnProfile[0].szStationIp = "127.0.0.1";
        s.aoConnProfile[0].szPort = String.valueOf(station.getLocalPort());
        s.eStationConnectMethodForService = Settings.EStationConnectionMethod.BY_STATION_IP;
        s.SaveAll();
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter("com.bridevan.paw.receive_broadcast"));
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (service != null) service.get().stopMainThread();
        if (main != null) main.pause().stop().destroy();
        station.close();
        PawDbHandler.getDatabase(app).close();
    }

    private MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Starts MyService as MainActivity's START does (started, then bound). */
    private MyService startService() {
        Intent intent = new Intent(app, MyService.class);
        service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        service.get().onBind(intent);
        return service.get();
    }

    @Test
    public void startWithoutStoredPasswordStopsAtTheCodesMessageAndTheServiceAtItsGate() throws Exception {
        MainActivity a = startMain();
        Button start = a.findViewById(R.id.cmdStartStop);
        assertEquals("START", start.getText().toString());
        assertFalse(start.isEnabled());          // the profile has no connect password
        start.performClick();
        assertEquals("Connect Password is missing in Settings menu", ((TextView) a.findViewById(R.id.txtFailConnect)).getText().toString());
        assertNull(shadowOf(a).getNextStartedService());

        // the password cannot be stored: its encode stops at the blank key, nothing is saved
        Settings s = new Settings(app);
        s.aoConnProfile[0].szPwd = "1234";
        assertThrows(StringIndexOutOfBoundsException.class, s::UpdateAllConnProfile);
        assertEquals("", new Settings(app).aoConnProfile[0].szPwd);

        MyService svc = startService();
        // the foreground notification comes first, then the gate stops the service (no password)
        assertEquals(2016, shadowOf(svc).getLastForegroundNotificationId());
        assertTrue(shadowOf(svc).isStoppedBySelf());
        station.setSoTimeout(1000);
        try (Socket none = station.accept()) {
            throw new AssertionError("the service connected without a password: " + none);
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void sessionConnectsToTheStationAndEndsAtTheLoginEncode() throws Exception {
        MainActivity a = startMain();
        MyService svc = startService();
        // the system reports the service as running, as it does after START
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MyService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf(app).setComponentNameAndServiceForBindService(info.service, svc.onBind(new Intent(app, MyService.class)));

        // what MyService's main thread runs for one round, on the service's settings
        Settings settings = new Settings(svc);
        settings.SetService(svc);
        settings.ReloadAll();
        StorageFileHelper helper = new StorageFileHelper(svc);
        helper.settings = settings;
        EntryList entries = new EntryList();
        entries.addEntry(settings.aoConnProfile[0].szStationIp, settings.aoConnProfile[0].szPort);
        StationConnection session = new StationConnection();
        svc.pawComm = session;
        Thread round = new Thread(() -> session.connectAndServe(svc, settings, helper, entries, new FileWatcher(settings)));
        round.start();

        try (Socket phone = station.accept()) {
            phone.setSoTimeout(5000);
            InputStream in = phone.getInputStream();
            assertEquals("the phone sends no login packet with the blank keys", -1, in.read());
        }
        round.join(5000);
        assertFalse(round.isAlive());
        assertFalse(session.running);
        shadowOf(Looper.getMainLooper()).idle();
        // connected ("success"), then the session ended ("fail") and the service waits to connect again
        assertEquals("success", status.get(status.size() - 2));
        assertEquals("fail", status.get(status.size() - 1));
        assertEquals(MyService.ServiceState.CONNECTING.getCode(), svc.connState);
        TextView fail = a.findViewById(R.id.txtFailConnect);
        assertTrue(fail.getText().toString(), fail.getText().toString().startsWith("My device \"Phone\" will establish connection"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2016);
        assertNotNull(n);   // last updated on connect (the session's end sends no notification update)
        assertEquals("[Connected] Send: 0 Received: 0", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // the main screen bound to the running service: it shows its state and offers STOP
        Button button = a.findViewById(R.id.cmdStartStop);
        assertEquals("Connecting", ((TextView) a.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals("STOP", button.getText().toString());
        button.performClick();
        for (int i = 0; i < 100 && !button.getText().toString().equals("START"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(svc.stopped);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("START", button.getText().toString());
        assertEquals("Disconnected", ((TextView) a.findViewById(R.id.txtStatus)).getText().toString());
        // a stopped service reports nothing more
        int before = status.size();
        svc.onStatus("connect_status", "fail");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, status.size());
    }

    @Test
    public void noStationTriesTwiceAndAStopEndsTheWaitAtOnce() throws Exception {
        MyService svc = startService();
        int port = station.getLocalPort();
        station.close();                         // nothing listens at the profile's port now
        Settings settings = new Settings(svc);
        StorageFileHelper helper = new StorageFileHelper(svc);
        helper.settings = settings;
        EntryList entries = new EntryList();
        entries.addEntry("127.0.0.1", String.valueOf(port));
        StationConnection session = new StationConnection();
        svc.stopMainThread();                    // STOP before the round: the failed connect ends it, no 10 s wait
        long t0 = System.currentTimeMillis();
        Thread round = new Thread(() -> session.connectAndServe(svc, settings, helper, entries, new FileWatcher(settings)));
        round.start();
        round.join(8000);
        assertFalse(round.isAlive());
        assertTrue(System.currentTimeMillis() - t0 < 8000);
        assertFalse(session.running);
        assertEquals(MyService.ServiceState.CONNECTING.getCode(), svc.connState);
        station = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }
}
