package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Quick text (Send text button) and shares from other apps into MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuickTextAndShareTest {
    private Application app;
    private Settings settings;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        PawDbHandler.getDatabase(app).close();   // also left open by tests of other classes
        settings = new Settings(app);
        settings.CreateNew();
        settings.ReloadAll();
        settings.szFriendlyName = "Ann's phone";
        settings.aoConnProfile[0].szStationId = "PAW123";
        settings.SaveAll();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        PawDbHandler.getDatabase(app).close();   // the app's one connection: each test starts on a fresh install
    }

    @Test
    public void quickTextIsQueuedAsNextItem() throws Exception {
        start(null);
        AlertDialog dialog = openQuickText();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("  Meeting moved to 10:30  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String name = text(R.id.txtNextItemPath);
        assertTrue(name, name.matches("mobilesync_quicktext_\\d+\\.txt"));
        assertEquals("Meeting moved to 10:30", read(new File(app.getFilesDir(), name)));
        assertEquals("1", text(R.id.txtItemsOutCount));
        assertEquals(1, settings.oDbTbItemsOut.getRecordCount(false));
    }

    @Test
    public void blankQuickTextQueuesNothingAndFreesTheButton() {
        start(null);
        AlertDialog dialog = openQuickText();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(" \n ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("0", text(R.id.txtItemsOutCount));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtNextItemPath).getVisibility());
        assertEquals(0, settings.oDbTbItemsOut.getRecordCount(false));
        assertTrue(openQuickText() != dialog);   // the button opens the dialog again
    }

    @Test
    public void sharedTextStartsTheAppAndIsQueued() throws Exception {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Call Bob at 5"));

        assertEquals("1 quick text item is added to MobileSync App and it will be transferred to Station when network connection is established.",
                ShadowToast.getTextOfLatestToast());
        String name = text(R.id.txtNextItemPath);
        assertEquals("Call Bob at 5", read(new File(app.getFilesDir(), name)));
        assertEquals("1", text(R.id.txtItemsOutCount));
    }

    @Test
    public void sharedFileReachesRunningAppInP2pModeAndSwitchesItToStation() throws Exception {
        settings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
        settings.UpdateConnectMode();
        start(null);
        assertEquals("Peer device", text(R.id.lblStation));
        File photo = MainScreenTest.write(new File(Environment.getExternalStorageDirectory(), "DCIM/beach.jpg"), "0123456789");

        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
        idle();

        assertEquals("1 item is added to MobileSync App and it will be transferred to Station when network connection is established.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("MobileSync Station", text(R.id.lblStation));
        assertEquals(Settings.EConnectionMode.CONNECT_MODE_STATION, saved().eConnectMode);
        assertTrue(text(R.id.txtNextItemPath).endsWith("/DCIM/beach.jpg"));
        assertEquals("1", text(R.id.txtItemsOutCount));
    }

    @Test
    public void shareWithoutStreamIsRefusedWithMessage() {
        start(null);
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        idle();

        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        assertTrue(((TextView) box.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Target item cannot be added to MobileSync App."));
        assertEquals("0", text(R.id.txtItemsOutCount));
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void twoSharedFilesAreQueuedByTheBackgroundTask() throws Exception {
        start(null);
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(MainScreenTest.write(new File(dir, "a.pdf"), "aaa")));
        uris.add(Uri.fromFile(MainScreenTest.write(new File(dir, "b.pdf"), "bbbb")));

        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        long end = System.currentTimeMillis() + 20000;
        while (!"2".equals(text(R.id.txtItemsOutCount))) {
            assertTrue("timed out waiting for the items", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }

        assertEquals("2 file items are added to MobileSync App and the transfer will start when network connection with Station is established.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(text(R.id.txtNextItemPath).endsWith("/Download/a.pdf"));
        assertEquals(2, settings.oDbTbItemsOut.getRecordCount(false));
    }

    private AlertDialog openQuickText() {
        activity.findViewById(R.id.cmdSendText).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private Settings saved() {
        Settings s = new Settings(app);
        s.ReloadAll();
        return s;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
