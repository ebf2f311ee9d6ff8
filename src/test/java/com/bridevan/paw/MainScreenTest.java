package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Start (first run, later runs, menu, Back) and the mode tabs, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.WifiP2pSystem.class)
public class MainScreenTest {

    /** The system's Wi-Fi P2P service (no Wi-Fi here): peer discovery starts and stops when asked. */
    @Implements(WifiP2pManager.class)
    public static class WifiP2pSystem extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        PawDbHandler.getDatabase(app).close();   // also left open by tests of other classes
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PawDbHandler.getDatabase(app).close();   // the app's one connection: each test starts on a fresh install
    }

    @Test
    public void firstRunShowsMessageAndKeepsButtonsInertUntilOk() {
        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.lblNote)).getText().toString().startsWith("Thank you for using MobileSync App!"));

        activity.findViewById(R.id.cmdFiles).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.findViewById(R.id.cmdOk).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Please configure Station ID, Connect Password and Friendly name in Settings page.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.cmdFiles).performClick();
        assertEquals(ShowFolderTypeGridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterRunShowsSavedProfileNameCountsAndNextItem() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File watched = new File(root, "DCIM/Camera");
        File synced = new File(root, "Documents");
        watched.mkdirs();
        synced.mkdirs();
        Settings s = configure(Settings.EConnectionMode.CONNECT_MODE_STATION);
        s.aoConnProfile[0].szProfileName = "Home";
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_STATION_IP;
        s.aoConnProfile[0].szStationIp = "127.0.0.1";
        s.aoConnProfile[0].szPort = "63185";
        s.alUploadFolderPath.add(watched.getPath());
        s.alUploadFolderLastCreateDate.add(0L);
        s.alUploadFolderIsEnabled.add(true);
        s.alSyncFolderPath.add(synced.getPath());
        s.alSyncFolderIsEnabled.add(true);
        s.SaveAll();
        File photo = write(new File(watched, "beach.jpg"), "0123456789");
        s.DbAddNewItemOut(photo.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
        write(new File(s.szDefaultDownloadFolderPath, "report.pdf"), "pdf");
        write(new File(s.szDefaultDownloadFolderPath, "partial.tmp"), "tmp");   // a transfer in progress is not counted

        start();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("MobileSync Station", text(R.id.lblStation));
        assertEquals("Home", text(R.id.txtProfile));
        assertEquals("IP: 127.0.0.1\nPort: 63185", text(R.id.txtIPAddressPort));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtIPAddressPort).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtStationID).getVisibility());
        assertEquals("Ann's phone", text(R.id.txtFriendlyName));
        assertEquals("1", text(R.id.txtItemsOutCount));
        assertEquals("1", text(R.id.txtItemsInCount));
        assertEquals("1", text(R.id.txtWatchFoldersCount));
        assertEquals("1", text(R.id.txtSyncFoldersCount));
        assertTrue(text(R.id.txtNextItemPath).endsWith("/DCIM/Camera/beach.jpg"));
        assertEquals("10 Byte(s)", text(R.id.txtNextItemSize));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNextItemPath).getVisibility());
    }

    @Test
    public void receivedCountLeavesOutSettingsFileAndCountsQuickTexts() throws Exception {
        Settings s = configure(Settings.EConnectionMode.CONNECT_MODE_STATION);
        s.SaveAll();
        s.SaveAllToPubCfgFileEnc();   // ".msa.0" in the receive folder, as Sync folders -> Add and START leave it
        assertTrue(new File(s.szDownloadFolderPath, ".msa.0").exists());
        start();
        assertEquals("0", text(R.id.txtItemsInCount));

        write(new File(s.szDownloadFolderPath, "report.pdf"), "pdf");
        write(new File(s.szDownloadFolderPath, "_QT20240102030405.txt"), "hello");
        controller.pause().resume();
        idle();
        assertEquals("2", text(R.id.txtItemsInCount));
    }

    @Test
    public void savedStationIdTooShortIsToldAndStartStaysOff() {
        Settings s = configure(Settings.EConnectionMode.CONNECT_MODE_STATION);
        s.aoConnProfile[0].szStationId = "AB12";
        s.SaveAll();

        start();

        assertEquals("AB12", text(R.id.txtStationID));
        assertEquals("Station ID must be 6 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.cmdStartStop).isEnabled());
    }

    @Test
    public void menuInfoShowsAboutBoxMenuSettingsOpensSettingsBackStays() {
        configure(Settings.EConnectionMode.CONNECT_MODE_STATION).SaveAll();
        start();

        shadowOf(activity).clickMenuItem(R.id.mnu_info);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("Version 2.19.79"));
        about.dismiss();

        shadowOf(activity).clickMenuItem(R.id.mnu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void modeTabsSwitchScreenAndSaveMode() {
        configure(Settings.EConnectionMode.CONNECT_MODE_STATION).SaveAll();
        start();

        activity.findViewById(R.id.cmdModeP2P).performClick();
        idle();
        assertEquals("Peer device", text(R.id.lblStation));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutP2pConnect).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutButtonsStation).getVisibility());
        assertEquals(Settings.EConnectionMode.CONNECT_MODE_P2P, saved().eConnectMode);

        activity.findViewById(R.id.cmdModeStation).performClick();
        idle();
        assertEquals("MobileSync Station", text(R.id.lblStation));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutButtonsStation).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutP2pConnect).getVisibility());
        assertEquals(Settings.EConnectionMode.CONNECT_MODE_STATION, saved().eConnectMode);
    }

    @Test
    public void stationTabAndSettingsRefusedWhileP2pDiscovers() {
        configure(Settings.EConnectionMode.CONNECT_MODE_P2P).SaveAll();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        idle();
        activity.findViewById(R.id.cmdP2pConnectSend).performClick();
        idle();
        assertEquals("Discovering", text(R.id.txtStatus));

        activity.findViewById(R.id.cmdModeStation).performClick();
        assertEquals("Please stop P2P connection before switching to Station mode", ShadowToast.getTextOfLatestToast());
        assertEquals("Peer device", text(R.id.lblStation));
        assertEquals(Settings.EConnectionMode.CONNECT_MODE_P2P, saved().eConnectMode);

        shadowOf(activity).clickMenuItem(R.id.mnu_settings);
        assertEquals("Please stop P2P connection before entering Settings page.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.cmdStartStop).performClick();   // STOP
        idle();
        activity.findViewById(R.id.cmdModeStation).performClick();
        idle();
        assertEquals("MobileSync Station", text(R.id.lblStation));
    }

    @Test
    public void storageGrantWithADirectModeProfileStartsTheMainScreen() {
        Settings s = configure(Settings.EConnectionMode.CONNECT_MODE_STATION);
        s.aoConnProfile[0].eStationConnectMethod = Settings.EStationConnectionMethod.BY_DIRECT_MODE;
        s.SaveAll();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(app).denyPermissions(storage);
        start();
        assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(storage);
        activity.onRequestPermissionsResult(124, storage, new int[]{0, 0});
        idle();
        assertEquals("MobileSync Station", text(R.id.lblStation));
    }

    /** Settings as the settings screen leaves them: a friendly name and the chosen mode (saved by the caller). */
    private Settings configure(Settings.EConnectionMode mode) {
        Settings s = new Settings(app);
        s.CreateNew();
        s.ReloadAll();
        s.szFriendlyName = "Ann's phone";
        s.eConnectMode = mode;
        return s;
    }

    private Settings saved() {
        Settings s = new Settings(app);
        s.ReloadAll();
        return s;
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File write(File f, String content) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes());
        }
        return f;
    }
}
