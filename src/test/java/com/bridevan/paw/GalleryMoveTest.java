package com.bridevan.paw;

import static com.bridevan.paw.SendFileExplorerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** GalleryActivity and MoveItemsExplorerActivity, reached from SendFileExplorerActivity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryMoveTest {
    @Before
    public void setUp() {
        prepare();
    }

    @Test
    public void gallerySwipesCopiesAddsAndDeletesThenReturnsToTheExplorer() throws Exception {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File n1 = write(new File(dl, "n1.txt"), "first note");
        File n2 = write(new File(dl, "n2.txt"), "second note");
        SendFileExplorerActivity explorer = Robolectric.buildActivity(SendFileExplorerActivity.class, downloadHop()).setup().get();
        waitFor(() -> explorer.fileItems != null && explorer.fileItems.size() == 2);
        ListView list = explorer.findViewById(R.id.FileListView);
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        explorer.moveButton.performClick();   // text files: the "view" button opens the gallery
        Intent toGallery = shadowOf(explorer).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), toGallery.getComponent().getClassName());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, toGallery).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        waitFor(() -> showsText(pager, "second note"));
        gallery.findViewById(R.id.copybutton).performClick();
        ClipboardManager cb = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("second note", cb.getPrimaryClip().getItemAt(0).getText().toString());
        gallery.findViewById(R.id.addbutton).performClick();
        assertEquals(n2.getAbsolutePath(), sendList().get(sendList().size() - 1));

        gallery.findViewById(R.id.deletebutton).performClick();
        answerDialog(null);
        assertFalse(n2.exists());
        assertTrue(n1.exists());
        assertEquals(1, pager.getAdapter().getCount());

        gallery.onBackPressed();
        Intent back = shadowOf(gallery).getNextStartedActivity();
        SendFileExplorerActivity again = Robolectric.buildActivity(SendFileExplorerActivity.class, back).setup().get();
        waitFor(() -> again.fileItems != null && again.fileItems.size() == 1 && listed(again.fileItems, "n1.txt"));
        assertEquals(1, again.fileItems.size());
        assertEquals("n1.txt", ((FileEntry) again.fileItems.get(0)).name);
    }

    @Test
    public void moveRefusesSourceAndSubfolderThenMovesFolderAndFile() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File x = write(new File(ext, "Backup/Inner/x.txt"), "x");
        new File(ext, "Target").mkdirs();
        SendFileExplorerActivity explorer = copyAppToBackup(false);
        reloadDone(explorer, "com.example.demo.apk", true);
        explorer.selectAllBox.performClick();
        openActionPopup(explorer, Settings.RequestCode.Move);
        Intent toMove = shadowOf(explorer).getNextStartedActivity();
        MoveItemsExplorerActivity move = Robolectric.buildActivity(MoveItemsExplorerActivity.class, toMove).setup().get();
        assertEquals("Move file", move.getTitle().toString());
        ListView rows = move.findViewById(R.id.objListView);
        android.view.View confirm = move.findViewById(R.id.cmdMoveHere);

        int i = indexOf(move.currentItems, "Backup");
        rows.performItemClick(null, i, i);
        confirm.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(showsText(move.getWindow().getDecorView(), "The destination folder is the same as the source folder"));
        i = indexOf(move.currentItems, "Inner");
        rows.performItemClick(null, i, i);
        confirm.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(showsText(move.getWindow().getDecorView(), "The destination folder is the subfolder of the source folder"));
        assertTrue(x.exists());

        for (int up = 0; up < 2; up++) {
            i = indexOf(move.currentItems, "..");
            rows.performItemClick(null, i, i);
        }
        i = indexOf(move.currentItems, "Target");
        rows.performItemClick(null, i, i);
        confirm.performClick();
        waitFor(() -> shadowOf(move).peekNextStartedActivity() != null);
        assertTrue(new File(ext, "Target/Inner/x.txt").exists());
        assertTrue(new File(ext, "Target/com.example.demo.apk").exists());
        assertFalse(x.exists());
        assertFalse(new File(ext, "Backup/com.example.demo.apk").exists());
        Intent toExplorer = shadowOf(move).getNextStartedActivity();
        assertEquals(new File(ext, "Target").getAbsolutePath(), toExplorer.getStringExtra("szFolderPath"));
    }

    @Test
    public void folderMoveKeepsTheSourceFileTheUserWouldNotReplace() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File x = write(new File(ext, "Backup/Inner/x.txt"), "new");
        File kept = write(new File(ext, "Target/Inner/x.txt"), "old");
        SendFileExplorerActivity explorer = copyAppToBackup(false);
        reloadDone(explorer, "com.example.demo.apk", true);
        explorer.selectAllBox.performClick();
        openActionPopup(explorer, Settings.RequestCode.Move);
        MoveItemsExplorerActivity move = Robolectric.buildActivity(MoveItemsExplorerActivity.class,
                shadowOf(explorer).getNextStartedActivity()).setup().get();
        ListView rows = move.findViewById(R.id.objListView);
        int i = indexOf(move.currentItems, "Target");
        rows.performItemClick(null, i, i);
        move.findViewById(R.id.cmdMoveHere).performClick();
        for (int t = 0; t < 500 && !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog); t++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();   // the task waits for the answer, so no settle()
            Thread.sleep(20);
        }
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();   // "No": keep both
        waitFor(() -> shadowOf(move).peekNextStartedActivity() != null);
        assertTrue(new File(ext, "Target/com.example.demo.apk").exists());
        assertEquals("old", new String(java.nio.file.Files.readAllBytes(kept.toPath())));
        assertTrue(x.exists());
    }
}
