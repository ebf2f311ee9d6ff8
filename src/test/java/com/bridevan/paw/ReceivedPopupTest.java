package com.bridevan.paw;

import static com.bridevan.paw.SendListPopupTest.configure;
import static com.bridevan.paw.SendListPopupTest.file;
import static com.bridevan.paw.SendListPopupTest.idle;
import static com.bridevan.paw.SendListPopupTest.latestDialog;
import static com.bridevan.paw.SendListPopupTest.message;
import static com.bridevan.paw.SendListPopupTest.shown;
import static com.bridevan.paw.SendListPopupTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** The received items popup (icoItemsIn, PopupReceiveFolder) on the receive folder. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedPopupTest {

    static int row(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txtPath)).getText().toString().equals(name))
                return i;
        throw new AssertionError("no row " + name);
    }

    static void tap(ListView lv, String name) {
        int i = row(lv, name);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    @Test
    public void filesViewShareMoveDeleteAndFolders() throws Exception {
        Settings s = configure();
        File recv = new File(s.szDownloadFolderPath);
        File p1 = file(recv, "p1.jpg", "a"), p2 = file(recv, "p2.jpg", "b");
        file(recv, "doc.pdf", "c");
        file(new File(recv, "Album"), "inner.jpg", "d");
        file(recv, "_QT20240102030405.txt", "hello");

        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.icoItemsIn).performClick();
        idle();
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(p instanceof PopupReceiveFolder && p.isShowing());
        View v = shown(p);
        ListView files = v.findViewById(R.id.lvwFilesReceived);
        assertEquals(4, files.getAdapter().getCount()); // Album, p1, p2, doc.pdf; no quick text

        // A harmless mistake: move and delete with nothing checked do nothing.
        v.findViewById(R.id.icoMove).performClick();
        v.findViewById(R.id.icoDelete).performClick();
        assertNull(shadowOf(m).getNextStartedActivity());
        assertNull(latestDialog());

        // a photo and a pdf are shared as any type, not as the last one's
        tap(files, "p1.jpg");
        tap(files, "doc.pdf");
        v.findViewById(R.id.icoShare).performClick();
        assertEquals("*/*", ((Intent) shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        tap(files, "doc.pdf");

        tap(files, "p2.jpg");
        v.findViewById(R.id.icoView).performClick();
        Intent gallery = shadowOf(m).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("received", gallery.getStringExtra("szFolderType"));
        assertEquals(2, ((ArrayList<?>) ListHolder.get(1)).size());

        v.findViewById(R.id.icoShare).performClick();
        Intent share = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("image/jpeg", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        v.findViewById(R.id.icoMove).performClick();
        Intent move = shadowOf(m).getNextStartedActivity();
        assertEquals(MoveItemsExplorerActivity.class.getName(), move.getComponent().getClassName());
        assertEquals("PopupReceiveFolder", move.getStringExtra("szActivityFrom"));
        assertEquals(recv.getAbsolutePath(), move.getStringExtra("szFolderPath"));
        ArrayList<?> moved = (ArrayList<?>) ListHolder.get(2);
        assertEquals(2, moved.size());
        assertTrue(moved.get(0) instanceof PathEntry);
        MoveItemsExplorerActivity mv = Robolectric.buildActivity(MoveItemsExplorerActivity.class, move).setup().get();
        assertEquals("Move file", mv.getTitle().toString());
        while (shadowOf(mv).getNextStartedActivity() != null) { } // what the move screen starts is GalleryMoveTest's

        v.findViewById(R.id.icoDelete).performClick();
        assertEquals("Delete item in receive folder cannot be undone. Confirm to delete 2 selected item(s)?", message(latestDialog()));
        yes(latestDialog());
        assertFalse(p1.exists() || p2.exists());
        assertEquals(2, files.getAdapter().getCount());

        // Into the folder and back out through "..".
        tap(files, "Album");
        files = v.findViewById(R.id.lvwFilesReceived);
        assertEquals(2, files.getAdapter().getCount());
        row(files, "inner.jpg");
        tap(files, "..");
        assertEquals(recv.getAbsolutePath(), ((PopupReceiveFolder) p).szCurrentDirPath);
        assertEquals(2, files.getAdapter().getCount());

        // Quick text tab: the quick text, viewed in the gallery.
        v.findViewById(R.id.cmdShowQuickTextList).performClick();
        ListView qt = v.findViewById(R.id.lvwQuickTextReceived);
        assertEquals(View.VISIBLE, qt.getVisibility());
        assertEquals(View.INVISIBLE, files.getVisibility());
        assertEquals(1, qt.getAdapter().getCount());
        assertEquals("2024-01-02 03:04:05", ((TextView) qt.getAdapter().getView(0, null, qt).findViewById(R.id.txtPath)).getText().toString());
        qt.getAdapter().getView(0, null, qt).performClick();
        v.findViewById(R.id.icoView).performClick();
        assertEquals(GalleryActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(((ArrayList<String>) ListHolder.get(1)).get(0).endsWith("_QT20240102030405.txt"));

        v.findViewById(R.id.cmdClose).performClick();
        assertFalse(p.isShowing());
        assertEquals(MainActivity.PopupState.IDLE, m.ePopupState);
    }
}
