package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import android.os.storage.StorageManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** SendFileExplorerActivity and the send screens around it. */
@RunWith(RobolectricTestRunner.class)
public class SendFileExplorerTest {
    @Before
    public void setUp() {
        prepare();
    }

    /** Permissions, the primary volume and saved settings (shared with GalleryMoveTest). */
    static void prepare() {
        // A fresh install: the app's one static DB connection and its list slots outlive a test.
        PawDbHandler.getDatabase(RuntimeEnvironment.getApplication()).close();
        ListHolder.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "android.permission.MANAGE_EXTERNAL_STORAGE");
        // The device's primary (emulated) volume, as StorageManager reports it on a phone.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(), "Internal shared storage",
                        android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        // ... and the same storage in the user's external dirs (Environment.isExternalStorageManager reads them).
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        s.CreateNew();
        s.SaveAll();
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
        return f;
    }

    static void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        settle();
        assertTrue("timed out", cond.getAsBoolean());
    }

    /**
     * Lets the AsyncTasks queued so far end (execute() runs them one after another) and runs what
     * they post; a finished task may queue the next one (delete -> reload), hence a few rounds.
     */
    static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue("background task still running", done.await(60, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the list, which a background task may still be filling, names the entry. */
    static boolean listed(List<?> entries, String name) {
        if (entries == null) return false;
        for (Object e : entries.toArray())
            if (e != null && name.equals(e instanceof FileEntry ? ((FileEntry) e).name : ((FileItem) e).label)) return true;
        return false;
    }

    static List<String> sendList() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = PawDbHandler.getDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT szFilePathOrText FROM PAWITEMSOUT ORDER BY iId", null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    static boolean showsText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (showsText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The intent ShowFolderTypeGridActivity sends for its "download" tile. */
    static Intent downloadHop() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendFileExplorerActivity.class);
        i.putExtra("szFolderType", "download");
        i.putExtra("szActivityFrom", "SendFileActivity");
        return i;
    }

    /** A recent file deleted since the list was made is dropped, and the rows left show their own files. */
    @Test
    public void recentListDropsAFileDeletedSinceItWasListed() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        ArrayList<PawItem> recent = new ArrayList<>();
        for (String name : new String[]{"gone.txt", "a.txt", "b.txt"}) {
            PawItem item = new PawItem();
            item.uri = new File(dir, name).getAbsolutePath();
            recent.add(item);
        }
        write(new File(dir, "a.txt"), "a");
        write(new File(dir, "b.txt"), "b");
        ListHolder.put(0, recent);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SendFileExplorerActivity.class);
        i.putExtra("szFolderType", "recent_all");
        i.putExtra("szActivityFrom", "SendFileActivity");
        i.putExtra("szIsFromGalleryPage", "1");
        SendFileExplorerActivity act = Robolectric.buildActivity(SendFileExplorerActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = act.findViewById(R.id.FileListView);
        // the list draws its rows (the missing file's row drops it), then draws again as it is asked to
        for (int pass = 0; pass < 2; pass++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        List<String> shown = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++) {
            TextView name = list.getChildAt(n).findViewById(R.id.fileNameTextView);
            if (name.getVisibility() == View.VISIBLE) shown.add(name.getText().toString());
        }
        assertEquals(List.of("a.txt", "b.txt"), shown);
    }

    @Test
    public void downloadSelectAllAddsFilesAndFolderToSendList() throws Exception {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File a = write(new File(dl, "a.txt"), "aaa");
        File c = write(new File(dl, "sub/c.txt"), "ccc");

        SendFileExplorerActivity act = Robolectric.buildActivity(SendFileExplorerActivity.class, downloadHop()).setup().get();
        waitFor(() -> act.fileItems != null && act.fileItems.size() == 2);

        act.selectAllBox.performClick();
        assertEquals("Send files (2 selected)", act.getTitle().toString());

        shadowOf(act).clickMenuItem(R.id.menu_send_files);
        waitFor(() -> sendList().containsAll(java.util.Arrays.asList(a.getAbsolutePath(), c.getAbsolutePath())));
        List<String> rows = sendList();
        assertTrue(rows.toString(), rows.contains(a.getAbsolutePath()));
        assertTrue(rows.toString(), rows.contains(c.getAbsolutePath()));
    }

    /** A text file and a pdf shared together are sent as any type, not as the last one's type. */
    @Test
    public void shareOfMixedFilesIsSentAsAnyType() throws Exception {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        write(new File(dl, "a.txt"), "aaa");
        write(new File(dl, "b.pdf"), "bbb");
        SendFileExplorerActivity act = Robolectric.buildActivity(SendFileExplorerActivity.class, downloadHop()).setup().get();
        waitFor(() -> act.fileItems != null && act.fileItems.size() == 2);
        act.selectAllBox.performClick();
        act.shareButton.performClick();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /** Clicks row `position` of the ActionPopup that is showing now. */
    static void clickPopupRow(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView rows = popup.getContentView().findViewById(R.id.appmenu_listview);
        rows.measure(0, 0);
        rows.layout(0, 0, 600, 2000);
        rows.performItemClick(rows.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types `text` into the latest dialog's edit field and presses its positive button. */
    static void answerDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (text != null) find(d.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int indexOf(List<?> entries, String name) {
        for (int i = 0; i < entries.size(); i++) {
            Object e = entries.get(i);
            String n = e instanceof FileEntry ? ((FileEntry) e).name : ((FileItem) e).label;
            if (name.equals(n)) return i;
        }
        StringBuilder b = new StringBuilder();
        for (Object e : entries) b.append(e instanceof FileEntry ? ((FileEntry) e).path : ((FileItem) e).path).append(' ');
        throw new AssertionError(name + " not listed: " + b);
    }

    /**
     * The apps screen as ShowFolderTypeGridActivity opens it -> select the installed app -> menu
     * Copy -> MoveItemsExplorerActivity -> "Copy here" in the Backup folder -> the file explorer the
     * move screen goes on to.
     */
    static SendFileExplorerActivity copyAppToBackup(boolean addFirst) throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        File apk = write(new File(ext, "apps/demo.apk"), "PK demo");
        new File(ext, "Backup").mkdirs();
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.demo";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = apk.getAbsolutePath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);

        Intent hop = new Intent(RuntimeEnvironment.getApplication(), ShowAppsItemsActivity.class);
        hop.putExtra("szFolderType", "app");
        hop.putExtra("szActivityFrom", "SendFileActivity");
        ShowAppsItemsActivity apps = Robolectric.buildActivity(ShowAppsItemsActivity.class, hop).setup().get();
        waitFor(() -> apps.loaded);
        ListView appList = apps.findViewById(R.id.show_items_list);
        int row = indexOf(apps.appItems, "com.example.demo");
        appList.performItemClick(null, row, row);
        if (addFirst) {
            shadowOf(apps).clickMenuItem(R.id.action_add_list);
            assertEquals(apk.getAbsolutePath(), sendList().get(sendList().size() - 1));
            appList.performItemClick(null, row, row);
        }

        apps.findViewById(R.id.menu_button).performClick();
        clickPopupRow(Settings.AppMenuItem.Copy.getIndex());
        Intent toMove = shadowOf(apps).getNextStartedActivity();
        MoveItemsExplorerActivity move = Robolectric.buildActivity(MoveItemsExplorerActivity.class, toMove).setup().get();
        ListView moveList = move.findViewById(R.id.FileListView) != null && move.findViewById(R.id.objListView) == null
                ? null : (ListView) move.findViewById(R.id.objListView);
        int backup = indexOf(move.currentItems, "Backup");
        moveList.performItemClick(null, backup, backup);
        assertEquals(new File(ext, "Backup").getAbsolutePath(), move.currentPath);
        move.findViewById(R.id.cmdMoveHere).performClick();
        waitFor(() -> shadowOf(move).peekNextStartedActivity() != null);
        Intent toExplorer = shadowOf(move).getNextStartedActivity();
        assertEquals(SendFileExplorerActivity.class.getName(), toExplorer.getComponent().getClassName());
        return Robolectric.buildActivity(SendFileExplorerActivity.class, toExplorer).setup().get();
    }

    @Test
    public void appsAddToSendListAndCopyOpenTheFileExplorer() throws Exception {
        SendFileExplorerActivity explorer = copyAppToBackup(true);
        File copied = new File(Environment.getExternalStorageDirectory(), "Backup/com.example.demo.apk");
        assertTrue(copied.exists());
        assertEquals("File explorer", explorer.getTitle().toString());
        waitFor(() -> listed(explorer.fileItems, "com.example.demo.apk"));
        indexOf(explorer.fileItems, "com.example.demo.apk");
    }

    static void openActionPopup(SendFileExplorerActivity explorer, Settings.RequestCode entry) {
        explorer.menuButton.performClick();
        clickPopupRow(entry.getIndex());
    }

    static void reloadDone(SendFileExplorerActivity explorer, String name, boolean present) throws Exception {
        waitFor(() -> explorer.fileItems != null && listed(explorer.fileItems, name) == present);
    }

    @Test
    public void fileExplorerMenuCreatesRenamesShowsAndDeletes() throws Exception {
        SendFileExplorerActivity explorer = copyAppToBackup(false);
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup");
        reloadDone(explorer, "com.example.demo.apk", true);

        openActionPopup(explorer, Settings.RequestCode.CreateNewFolder);
        answerDialog("Photos");
        assertTrue(new File(backup, "Photos").isDirectory());
        reloadDone(explorer, "Photos", true);
        // the same name again is refused with the code's message
        openActionPopup(explorer, Settings.RequestCode.CreateNewFolder);
        answerDialog("Photos");
        assertTrue(showsText(explorer.getWindow().getDecorView(), "Folder Photos created already."));

        ListView list = explorer.findViewById(R.id.FileListView);
        int row = indexOf(explorer.fileItems, "com.example.demo.apk");
        list.performItemClick(null, row, row);
        openActionPopup(explorer, Settings.RequestCode.Rename);
        answerDialog("demo.apk");
        assertTrue(new File(backup, "demo.apk").exists());
        reloadDone(explorer, "demo.apk", true);

        row = indexOf(explorer.fileItems, "demo.apk");
        list.performItemClick(null, row, row);
        openActionPopup(explorer, Settings.RequestCode.Details);
        waitFor(() -> showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Full path:"));
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new File(backup, "demo.apk").getAbsolutePath()));
        ShadowDialog.getLatestDialog().dismiss();

        openActionPopup(explorer, Settings.RequestCode.Delete);
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Confirm to delete 1 selected file(s)?"));
        answerDialog(null);
        reloadDone(explorer, "demo.apk", false);
        assertTrue(!new File(backup, "demo.apk").exists());
    }

    @Test
    public void upLeadsToSendFileActivityAndItsCategoryScreen() throws Exception {
        SendFileExplorerActivity explorer = Robolectric.buildActivity(SendFileExplorerActivity.class, downloadHop()).setup().get();
        shadowOf(explorer).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(explorer).getNextStartedActivity();
        assertEquals(SendFileActivity.class.getName(), up.getComponent().getClassName());

        SendFileActivity hub = Robolectric.buildActivity(SendFileActivity.class, up).setup().get();
        hub.findViewById(R.id.category_image_btn).performClick();
        Intent toFolders = shadowOf(hub).getNextStartedActivity();
        assertEquals(ShowTargetFoldersActivity.class.getName(), toFolders.getComponent().getClassName());
        assertEquals("image", toFolders.getStringExtra("szFolderType"));
        ShowTargetFoldersActivity folders = Robolectric.buildActivity(ShowTargetFoldersActivity.class, toFolders).setup().get();
        waitFor(() -> folders.folderHelper.items != null);
    }
}
