package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The items-to-send popup (icoItemsOut) and the next-item panel's remove button. */
@RunWith(RobolectricTestRunner.class)
public class SendListPopupTest {

    /** Grants the permissions MainActivity asks for and saves a configured app through Settings. */
    static Settings configure() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // PawDbHandler keeps one static connection, which outlives a Robolectric test: close it so
        // that this test works on its own database.
        PawDbHandler.getDatabase(RuntimeEnvironment.getApplication()).close();
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        s.CreateNew();
        s.ReloadAll();
        s.SaveAll();
        return s;
    }

    static File file(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes()); }
        return f;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Lays out a popup's content so that its ListView builds its rows. */
    static View shown(PopupWindow p) {
        View v = p.getContentView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1800);
        return v;
    }

    static void clickRow(ListView lv, int pos) {
        lv.getAdapter().getView(pos, null, lv).performClick();
    }

    static AlertDialog latestDialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String rowName(ListView lv, int pos) {
        return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.txtDisplayName)).getText().toString();
    }

    static void yes(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void popupListsSelectsViewsSharesRemovesAndCloses() throws Exception {
        Settings s = configure();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Cam");
        File a = file(dir, "a.jpg", "x"), b = file(dir, "b.jpg", "y"), doc = file(dir, "c.pdf", "z");
        for (File f : new File[]{a, b, doc})
            s.DbAddNewItemOut(f.getAbsolutePath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.icoItemsOut).performClick();
        idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        View v = shown(p);
        ListView lv = v.findViewById(R.id.lvwItemsSend);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Send (3)", ((Button) v.findViewById(R.id.cmdItemsReadyToSend)).getText().toString());

        // A harmless mistake: remove with nothing selected does nothing (no dialog, list kept).
        v.findViewById(R.id.icoRemove).performClick();
        assertNull(latestDialog());
        assertEquals(3, lv.getAdapter().getCount());

        // Order in the popup follows the send list; find the rows by path.
        int ia = -1, ib = -1, ic = -1;
        for (int i = 0; i < 3; i++) {
            String u = rowName(lv, i);
            if (u.endsWith("a.jpg")) ia = i; else if (u.endsWith("b.jpg")) ib = i; else ic = i;
        }
        // One item that the gallery cannot show -> an "Open with" chooser on the FileProvider URI.
        clickRow(lv, ic);
        v.findViewById(R.id.icoViewSendItem).performClick();
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.bridevan.paw.provider", view.getData().getAuthority());

        // Several images -> GalleryActivity with the extras and the path list it reads.
        clickRow(lv, ic);
        clickRow(lv, ia);
        clickRow(lv, ib);
        v.findViewById(R.id.icoViewSendItem).performClick();
        Intent gallery = shadowOf(m).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("readytosend", gallery.getStringExtra("szFolderType"));
        assertEquals("MainActivity", gallery.getStringExtra("szActivityFrom"));
        ArrayList<String> paths = (ArrayList<String>) ListHolder.get(1);
        assertTrue(paths.contains(a.getAbsolutePath()) && paths.contains(b.getAbsolutePath()) && paths.size() == 2);
        Robolectric.buildActivity(GalleryActivity.class, gallery).setup();

        // Share the two -> a "Send to" chooser around ACTION_SEND_MULTIPLE.
        v.findViewById(R.id.icoShareSendItem).performClick();
        Intent share = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Remove the two selected after the confirmation; the pdf stays queued.
        v.findViewById(R.id.icoRemove).performClick();
        AlertDialog confirm = latestDialog();
        assertTrue(message(confirm).startsWith("Confirm to remove 2 selected item(s) from send list?"));
        yes(confirm);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals(1, s.oDbTbItemsOut.getRecordCount(false));
        assertEquals("Send (1)", ((Button) v.findViewById(R.id.cmdItemsReadyToSend)).getText().toString());

        // Select all, then remove: everything goes.
        CheckBox all = v.findViewById(R.id.chkSelectAll);
        all.performClick();
        assertTrue(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.checkBox)).isChecked());
        v.findViewById(R.id.icoRemove).performClick();
        yes(latestDialog());
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(0, s.oDbTbItemsOut.getRecordCount(false));
        assertFalse(all.isEnabled());

        // Close updates the count on the main screen.
        v.findViewById(R.id.cmdClose).performClick();
        idle();
        assertFalse(p.isShowing());
        assertEquals("0", ((TextView) m.findViewById(R.id.txtItemsOutCount)).getText().toString());
        assertEquals(MainActivity.PopupState.IDLE, m.ePopupState);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void queuedPhotoRowShowsItsThumbnail() throws Exception {
        Settings s = configure();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Thumb");
        dir.mkdirs();
        File photo = new File(dir, "t.jpg");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        s.DbAddNewItemOut(photo.getAbsolutePath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.icoItemsOut).performClick();
        idle();
        ListView lv = shown(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).findViewById(R.id.lvwItemsSend);
        ListAdapterReadyToSend adapter = (ListAdapterReadyToSend) lv.getAdapter();
        ImageView icon = adapter.getView(0, null, lv).findViewById(R.id.icofile);
        for (long end = System.currentTimeMillis() + 20000; adapter.iLoaderCount > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(0, adapter.iLoaderCount);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void nextItemPanelRemoveButtonRemovesTheNextItem() throws Exception {
        Settings s = configure();
        File f = file(new File(Environment.getExternalStorageDirectory(), "Download"), "next.txt", "hello");
        s.DbAddNewItemOut(f.getAbsolutePath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View remove = m.findViewById(R.id.icoNextItemRemove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        AlertDialog confirm = latestDialog();
        assertNotNull(confirm);
        assertTrue(message(confirm).startsWith("Confirm to remove next item from send list?"));
        yes(confirm);
        assertEquals(0, s.oDbTbItemsOut.getRecordCount(false));
        assertTrue(f.exists());
        assertEquals("0", ((TextView) m.findViewById(R.id.txtItemsOutCount)).getText().toString());
    }
}
