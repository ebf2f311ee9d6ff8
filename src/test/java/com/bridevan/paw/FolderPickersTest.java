package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The folder pickers, started for a result as their result handlers expect (nothing in the
 * program starts them: see the report), pick a folder and return it, refusing what their code refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderPickersTest {
    File root;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.CreateNew();
        settings.SaveAll();
        root = Environment.getExternalStorageDirectory();
        new File(root, "Docs/Work").mkdirs();
        new File(root, "Music").mkdirs();
        new File(root, Settings.APP_PUB_FOLDER_NAME).mkdirs();
    }

    /** Clicks the list row whose label (the adapter's names) is the given one. */
    static void open(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + label);
    }

    static void toRoot(ListView list) {
        open(list, "../");
    }

    @Test
    public void folderExplorerReturnsAFolderButRefusesTheRootAndTheAppFolder() {
        FolderExplorerActivity picker = Robolectric.buildActivity(FolderExplorerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FolderExplorerActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.listViewItems);

        // the storage root and the app's own public folder are refused: no result, the screen stays
        shadowOf(picker).clickMenuItem(R.id.menuSelectFolder);
        assertFalse(picker.isFinishing());
        open(list, Settings.APP_PUB_FOLDER_NAME + "/");
        shadowOf(picker).clickMenuItem(R.id.menuSelectFolder);
        assertFalse(picker.isFinishing());

        toRoot(list);
        open(list, "Docs/");
        open(list, "Work/");
        assertEquals("Internal storage [" + new File(root, "Docs/Work").getPath() + "]",
                ((TextView) picker.findViewById(R.id.txtPath)).getText().toString());
        shadowOf(picker).clickMenuItem(R.id.menuSelectFolder);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(new File(root, "Docs/Work").getPath(), result.getStringExtra("szSelectedFolderPath"));

        // the watch-folder list's result handler (request 1) takes the returned folder
        TargetFoldersActivity watch = Robolectric.buildActivity(TargetFoldersActivity.class,
                new Intent().putExtra("TargetFolderType", "WatchFolder")).setup().get();
        watch.onActivityResult(1, Activity.RESULT_OK, result);
        assertEquals(1, ((ListView) watch.findViewById(R.id.targetListView1)).getAdapter().getCount());
        assertEquals(new File(root, "Docs/Work").getPath(), new Settings(watch).GetStringValue("alUploadFolderPath0"));
    }

    @Test
    public void receiveFolderExplorerReturnsAFolderButRefusesAWatchFolder() {
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        s.ReloadAll();
        s.alUploadFolderPath.add(new File(root, "Music").getPath());
        s.alUploadFolderLastCreateDate.add(0L);
        s.alUploadFolderIsEnabled.add(true);
        s.SaveUploadFolderInfo();

        ReceiveFolderExplorerActivity picker = Robolectric.buildActivity(ReceiveFolderExplorerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReceiveFolderExplorerActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.file_list);

        open(list, "Music/");
        shadowOf(picker).clickMenuItem(R.id.select);
        confirm("Set receive folder to [" + new File(root, "Music").getPath() + "]");
        TextView refused = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Selected path [" + new File(root, "Music").getPath() + "] is already assigned as one of watch folders.",
                refused.getText().toString());
        assertFalse(picker.isFinishing());

        open(list, "..");
        open(list, "Docs/");
        shadowOf(picker).clickMenuItem(R.id.select);
        confirm("Set receive folder to [" + new File(root, "Docs").getPath() + "]");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(root, "Docs").getPath(), shadowOf(picker).getResultIntent().getStringExtra("ReceiveFolderPath"));
    }

    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
