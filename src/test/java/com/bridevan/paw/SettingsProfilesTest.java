package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Menu Settings -> connection profiles, connect mode, friendly name, toggles -> read back by the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsProfilesTest {
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Menu Settings on the main screen -> the settings screen. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.mnu_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Back on the settings screen: it saves on pause and the main screen gets szIsFromSettingsPage. */
    static void backToMain(ActivityController<SettingsActivity> settings, ActivityController<MainActivity> main) {
        settings.get().onBackPressed();
        Intent back = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals("1", back.getStringExtra("szIsFromSettingsPage"));
        settings.pause().stop().destroy();
        main.newIntent(back).restart().start().resume();
        idle();
    }

    static Dialog openProfileDialog(SettingsActivity settings) {
        settings.findViewById(R.id.connectProfileButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void directProfileFriendlyNameTogglesAndModeAreReadBackByMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.cmdOk).performClick();   // first-run message
        ActivityController<SettingsActivity> sc = openSettings(main);
        SettingsActivity settings = sc.get();

        // profile dialog: a station IP profile without connect password is refused with the code's message
        Dialog dialog = openProfileDialog(settings);
        ((EditText) dialog.findViewById(R.id.profileName)).setText("Office");
        dialog.findViewById(R.id.stationIpRadio).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.stationIpField).getVisibility());
        ((EditText) dialog.findViewById(R.id.stationIpField)).setText("127.0.0.1");
        dialog.findViewById(R.id.profileOKButton).performClick();
        assertEquals("Connect password must be between 4 - 16 characters.", shownMessage());
        assertTrue(dialog.isShowing());

        // direct mode needs no password: saved
        dialog.findViewById(R.id.directRadio).performClick();
        dialog.findViewById(R.id.profileOKButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Direct mode", text(settings, R.id.connectionSummaryText));

        ((EditText) settings.findViewById(R.id.friendlyNameField)).setText(" Pixel of Ann\n");
        ((CheckBox) settings.findViewById(R.id.clipboardCheckBox)).performClick();   // on by default: off
        ((CheckBox) settings.findViewById(R.id.autoReconnectCheckBox)).performClick();
        ((Spinner) settings.findViewById(R.id.timeoutSpinner)).setSelection(3);
        backToMain(sc, main);

        MainActivity m = main.get();
        assertEquals("Office", text(m, R.id.txtProfile));
        assertEquals("Direct Mode", text(m, R.id.txtStationID));
        assertEquals("Pixel of Ann", text(m, R.id.txtFriendlyName));
        Settings saved = new Settings(m);
        saved.ReloadAll();
        assertEquals(Settings.EStationConnectionMethod.BY_DIRECT_MODE, saved.aoConnProfile[0].eStationConnectMethod);
        assertFalse(saved.bQuickTextRecvCopyToCB);
        assertTrue(saved.autoReconnect);
        assertEquals(3, saved.iScheduleRemoveFileIndex);

        // connect mode P2P chosen in settings: the main screen switches to P2P
        sc = openSettings(main);
        sc.get().findViewById(R.id.p2pModeButton).performClick();
        backToMain(sc, main);
        assertEquals("Peer device", text(m, R.id.lblStation));
        assertEquals(View.VISIBLE, m.findViewById(R.id.layoutP2pConnect).getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.txtProfile).getVisibility());
    }

    @Test
    public void stationIpProfileIsShownAndItsConnectPasswordStopsAtTheBlankKey() {
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        s.CreateNew();
        s.szFriendlyName = "Pixel of Ann";
        s.aoConnProfile[0].szProfileName = "Office";
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_STATION_IP;
        s.aoConnProfile[0].szStationIp = "127.0.0.1";
        s.aoConnProfile[0].szPort = "63185";
        s.SaveAll();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Office", text(main.get(), R.id.txtProfile));
        assertEquals("IP: 127.0.0.1\nPort: 63185", text(main.get(), R.id.txtIPAddressPort));

        SettingsActivity settings = openSettings(main).get();
        assertEquals("Station IP - 127.0.0.1:63185", text(settings, R.id.connectionSummaryText));
        Dialog dialog = openProfileDialog(settings);
        assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.stationIpField)).getText().toString());
        assertEquals("63185", ((Spinner) dialog.findViewById(R.id.stationIpPortSpinner)).getSelectedItem().toString());

        // a connect password is encoded with the blank key table: the save stops at that encode
        String before = new Settings(settings).GetStringValue("szConnProfile0");
        ((EditText) dialog.findViewById(R.id.passwordField)).setText("abcd");
        StringIndexOutOfBoundsException stop = assertThrows(StringIndexOutOfBoundsException.class,
                () -> dialog.findViewById(R.id.profileOKButton).performClick());
        assertTrue(java.util.Arrays.stream(stop.getStackTrace()).anyMatch(
                e -> e.getClassName().equals(Settings.class.getName()) && e.getMethodName().equals("EncodeTextToArray")));
        assertEquals(before, new Settings(settings).GetStringValue("szConnProfile0"));
    }
}
