package com.bridevan.paw;

import static com.bridevan.paw.SendListPopupTest.configure;
import static com.bridevan.paw.SendListPopupTest.file;
import static com.bridevan.paw.SendListPopupTest.idle;
import static com.bridevan.paw.SendListPopupTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/** Watch folders popup and the intake of a new file; sync folders popup. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncFoldersTest {

    static final File ROOT = Environment.getExternalStorageDirectory();

    static PopupWindow open(MainActivity m, int id) {
        m.findViewById(id).performClick();
        idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p.isShowing());
        return p;
    }

    static ArrayList<String> names(ListView lv) {
        ArrayList<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            r.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtDisplayName)).getText().toString());
        return r;
    }

    @Test
    public void watchPopupListsEnabledFoldersAndANewFileIsQueued() throws Exception {
        Settings s = configure();
        File cam = new File(ROOT, "DCIM/Cam"), off = new File(ROOT, "Off");
        cam.mkdirs();
        off.mkdirs();
        long before = System.currentTimeMillis() - 60000;
        for (File f : new File[]{cam, off, new File(ROOT, "Gone")}) {
            s.alUploadFolderPath.add(f.getAbsolutePath());
            s.alUploadFolderIsEnabled.add(f != off);
            s.alUploadFolderLastCreateDate.add(before);
        }
        s.SaveAll();

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        PopupWindow p = open(m, R.id.icoWatchFolders);
        View v = shown(p);
        assertEquals("[Cam]", names((ListView) v.findViewById(R.id.lvwWatchFolders)).toString());
        v.findViewById(R.id.cmdClose).performClick();
        assertFalse(p.isShowing());
        assertEquals(MainActivity.PopupState.IDLE, m.ePopupState);

        // A new photo and a partial download appear in the watch folder; only the photo is queued.
        File photo = file(cam, "new.jpg", "jpeg");
        file(cam, "big.part", "partial");
        long end = System.currentTimeMillis() + 90000;
        TextView count = m.findViewById(R.id.txtItemsOutCount);
        while ((s.oDbTbItemsOut.getRecordCount(false) == 0 || !"1".equals(count.getText().toString())) && System.currentTimeMillis() < end) {
            Thread.sleep(250);
            idle();
        }
        ArrayList<PawItem> items = s.oDbTbItemsOut.getAll2(false);
        assertEquals(1, items.size());
        assertEquals(photo.getCanonicalPath(), items.get(0).uri);
        assertEquals(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_WATCH, items.get(0).type);
        assertEquals("1", ((TextView) m.findViewById(R.id.txtItemsOutCount)).getText().toString());
        c.pause().stop().destroy();
    }

    @Test
    public void syncPopupListsEnabledSyncFolders() throws Exception {
        Settings s = configure();
        File docs = new File(ROOT, "Documents"), music = new File(ROOT, "Music");
        docs.mkdirs();
        music.mkdirs();
        s.alSyncFolderPath.add(docs.getAbsolutePath());
        s.alSyncFolderIsEnabled.add(true);
        s.alSyncFolderPath.add(music.getAbsolutePath());
        s.alSyncFolderIsEnabled.add(false);
        s.SaveAll();

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        PopupWindow p = open(m, R.id.icoSyncFolders);
        View v = shown(p);
        assertEquals("[Documents]", names((ListView) v.findViewById(R.id.lvwSyncFolders)).toString());
        assertEquals("Sync Folders", ((TextView) v.findViewById(R.id.lblSyncFolderTitle)).getText().toString());
        v.findViewById(R.id.cmdClose).performClick();
        assertFalse(p.isShowing());
        assertEquals(MainActivity.PopupState.IDLE, m.ePopupState);
    }
}
