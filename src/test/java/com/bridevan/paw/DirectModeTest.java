package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Direct mode: START with a direct-mode profile -> PopupDirectMode -> DirectModeComm asks for the
 * local-only hotspot and, once the system has started it, listens on 63222; the test is the station client
 * (as stubs/StandInDirectClient.java) over loopback. With the blank keys the phone's challenge encode
 * ("__dm__") stops the session before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DirectModeTest.HotspotSystem.class)
public class DirectModeTest {

    /** The system's hotspot: Robolectric's WifiManager registers the request and never answers; this one starts it. */
    @Implements(WifiManager.class)
    public static class HotspotSystem extends ShadowWifiManager {
        static int stops;
        @RealObject WifiManager real;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback cb, Handler handler) {
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_1234")
                    .setPassphrase("secret99", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            WifiManager.LocalOnlyHotspotReservation r = real.new LocalOnlyHotspotReservation(config);
            handler.post(() -> cb.onStarted(r));
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
            stops++;
        }
    }

    private Application app;
    private ActivityController<MainActivity> main;
    private DirectModeComm dm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PawDbHandler.getDatabase(app).close();   // also left open by tests of other classes
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HotspotSystem.stops = 0;
        Settings s = new Settings(app);
        s.CreateNew();
        s.ReloadAll();
        s.szFriendlyName = "Phone";
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_DIRECT_MODE;
        s.SaveAll();
    }

    @After
    public void tearDown() throws Exception {
        if (dm != null) {            // Cancel leaves the 63222 listener open: closed here so no test inherits it
            dm.stopCommunication();
            dm.closeSockets();
        }
        if (main != null) main.pause().stop().destroy();
        PawDbHandler.getDatabase(app).close();
    }

    /** START on the main screen; returns the popup once the hotspot is up and DirectModeComm waits. */
    private PopupDirectMode start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Button button = main.get().findViewById(R.id.cmdStartStop);
        assertTrue(button.isEnabled());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Field f = MainActivity.class.getDeclaredField("oDirectMode");
        f.setAccessible(true);
        dm = (DirectModeComm) f.get(main.get());
        assertNotNull(dm);
        PopupDirectMode popup = dm.views;
        assertTrue(popup.isShowing());
        assertEquals(DirectModeComm.DirectModeState.DM_WAIT_FOR_CONNECT, dm.state);
        assertEquals(View.VISIBLE, popup.layoutDirectMode.getVisibility());
        assertEquals(View.GONE, popup.layoutDmFail.getVisibility());
        assertEquals("secret99", popup.txtDmConnectPwd.getText().toString());
        assertTrue(popup.txtDmFriendlyName.getText().toString().contains("AndroidShare_1234"));
        assertFalse(button.isEnabled());
        return popup;
    }

    @Test
    public void stationClientConnectsAndTheSessionEndsAtTheChallengeEncode() throws Exception {
        PopupDirectMode popup = start();
        Socket station = null;
        for (int i = 0; i < 50 && station == null; i++) {     // the listener opens on the comm thread
            try {
                station = new Socket();
                station.connect(new InetSocketAddress("127.0.0.1", 63222), 1000);
            } catch (Exception e) {
                station.close();
                station = null;
                Thread.sleep(100);
            }
        }
        assertNotNull("nothing listens on 63222", station);
        try (Socket s = station) {
            s.setSoTimeout(5000);
            assertEquals("the phone speaks first, but its challenge encode stops at the blank key", -1, s.getInputStream().read());
        }
        for (int i = 0; i < 100 && popup.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(popup.isShowing());
        assertEquals(DirectModeComm.DirectModeState.DM_DISCONNECTED, dm.state);
        assertTrue(dm.stopped);
        assertEquals(1, HotspotSystem.stops);      // the hotspot is released
        // Android 8+: direct mode runs again only after a restart
        assertFalse(((Button) main.get().findViewById(R.id.cmdStartStop)).isEnabled());
    }

    @Test
    public void popupCancelStopsTheWaitAndReleasesTheHotspot() throws Exception {
        PopupDirectMode popup = start();
        assertTrue(popup.cmdCancel.isEnabled());
        popup.cmdCancel.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm to stop Direct Mode connection?", ((TextView) confirm.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isShowing());
        assertTrue(dm.stopped);
        assertEquals(DirectModeComm.DirectModeState.DM_DISCONNECTED, dm.state);
        assertEquals(1, HotspotSystem.stops);
        assertFalse(((Button) main.get().findViewById(R.id.cmdStartStop)).isEnabled());
    }
}
