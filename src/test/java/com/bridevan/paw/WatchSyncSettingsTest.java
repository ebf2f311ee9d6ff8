package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** Watch folders and sync folders: menu Settings -> folder lists -> explorers -> main screen counts and popups. */
@RunWith(RobolectricTestRunner.class)
public class WatchSyncSettingsTest {
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    File root;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.CreateNew();
        settings.SaveAll();
        root = Environment.getExternalStorageDirectory();
        // the phone's primary (emulated) volume, as StorageManager lists it
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("emulated;0", root, "Internal shared storage",
                        UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        new File(root, "Docs/Work").mkdirs();
        new File(root, "Music").mkdirs();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Settings screen -> the folder list of the given kind (its icon in the settings screen). */
    static TargetFoldersActivity openList(int iconId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnu_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(iconId).performClick();
        return next(settings, TargetFoldersActivity.class);
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView label = v.findViewById(R.id.txtName) != null ? v.findViewById(R.id.txtName) : v.findViewById(R.id.title);
            if (label.getText().toString().equals(name)) return i;
        }
        throw new AssertionError("no row " + name);
    }

    static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void star(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        (v.findViewById(R.id.checkbox) != null ? v.findViewById(R.id.checkbox) : v.findViewById(R.id.item_checkbox)).performClick();
    }

    static String mainCount(int countId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) main.findViewById(countId)).getText().toString();
    }

    static ListView mainPopupList(int countId, int listId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(countId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(listId);
    }

    @Test
    public void watchFolderAddedThroughCategoryGridAndExplorerThenDisabledAndCleared() {
        TargetFoldersActivity list = openList(R.id.watchFolderIcon);
        assertEquals("Watch folders", list.getTitle().toString());

        // Add -> category grid; the media-folder grid opens for Images
        list.findViewById(R.id.buttonAdd).performClick();
        WatchFolderShowTypeGridActivity types = next(list, WatchFolderShowTypeGridActivity.class);
        GridView grid = types.findViewById(R.id.type_grid);
        assertEquals(4, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        WatchFolderShowFoldersGridActivity images = next(types, WatchFolderShowFoldersGridActivity.class);
        assertEquals("Image folders", ((TextView) images.findViewById(R.id.watch_folder_info_title)).getText().toString());
        shadowOf(images).clickMenuItem(android.R.id.home);
        next(images, WatchFolderShowTypeGridActivity.class);

        // Others -> explorer: open Docs, star Work, add
        grid.performItemClick(null, 3, 3);
        WatchFolderExplorerActivity explorer = next(types, WatchFolderExplorerActivity.class);
        ListView files = explorer.findViewById(R.id.fileListView);
        click(files, row(files, "Docs/"));
        star(files, row(files, "Work/"));
        shadowOf(explorer).clickMenuItem(R.id.action_add_folder);
        TargetFoldersActivity after = next(explorer, TargetFoldersActivity.class);
        ListView folders = after.findViewById(R.id.targetListView1);
        assertEquals(1, folders.getAdapter().getCount());
        assertEquals(new File(root, "Docs/Work").getAbsolutePath(), new Settings(after).GetStringValue("alUploadFolderPath0"));

        // main screen: count and popup show the enabled watch folder
        assertEquals("1", mainCount(R.id.txtWatchFoldersCount));
        ListView popupList = mainPopupList(R.id.txtWatchFoldersCount, R.id.lvwWatchFolders);
        assertEquals(1, popupList.getAdapter().getCount());
        assertEquals("Work", ((TextView) popupList.getAdapter().getView(0, null, popupList).findViewById(R.id.txtDisplayName)).getText().toString());

        // disable it in the list: the main count drops to 0
        star(folders, 0);
        assertFalse(new Settings(after).GetBolValue("alUploadFolderIsEnabled0"));
        assertEquals("0", mainCount(R.id.txtWatchFoldersCount));

        // clear all (confirm)
        after.findViewById(R.id.buttonClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folders.getAdapter().getCount());
        assertEquals(0, new Settings(after).GetIntValue("iUploadFolderPathCount"));
    }

    @Test
    public void syncFolderAddedAndClearedButAWatchFolderIsRefused() {
        Settings saved = new Settings(RuntimeEnvironment.getApplication());
        saved.ReloadAll();
        saved.alUploadFolderPath.add(new File(root, "Music").getAbsolutePath());
        saved.alUploadFolderLastCreateDate.add(0L);
        saved.alUploadFolderIsEnabled.add(true);
        saved.SaveUploadFolderInfo();

        TargetFoldersActivity list = openList(R.id.syncFolderIcon);
        assertEquals("Sync folders", list.getTitle().toString());
        list.findViewById(R.id.buttonAdd).performClick();
        SyncFolderExplorerActivity explorer = next(list, SyncFolderExplorerActivity.class);
        ListView files = explorer.findViewById(R.id.fileList);

        // Music is a watch folder: the code's message, nothing added
        star(files, row(files, "Music/"));
        shadowOf(explorer).clickMenuItem(R.id.navButtonAdd);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Fail to set " + root.getAbsolutePath() + "/Music as Sync folder because it is already assigned as Watch folder.",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, new Settings(explorer).GetIntValue("iSyncFolderPathCount"));
        assertEquals(null, shadowOf(explorer).getNextStartedActivity());

        // Docs/Work is added
        star(files, row(files, "Music/"));
        click(files, row(files, "Docs/"));
        star(files, row(files, "Work/"));
        shadowOf(explorer).clickMenuItem(R.id.navButtonAdd);
        TargetFoldersActivity after = next(explorer, TargetFoldersActivity.class);
        assertEquals("Sync folders", after.getTitle().toString());
        ListView folders = after.findViewById(R.id.targetListView1);
        assertEquals(1, folders.getAdapter().getCount());

        assertEquals("1", mainCount(R.id.txtSyncFoldersCount));
        ListView popupList = mainPopupList(R.id.txtSyncFoldersCount, R.id.lvwSyncFolders);
        assertEquals(1, popupList.getAdapter().getCount());

        after.findViewById(R.id.buttonClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folders.getAdapter().getCount());
        assertEquals("0", mainCount(R.id.txtSyncFoldersCount));
    }
}
