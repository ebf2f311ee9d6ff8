package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** MainActivity cmdFiles -> category grid -> media folders -> folder items (select, send, view, delete, sort). */
@RunWith(RobolectricTestRunner.class)
public class SendFilesGridTest {

    /**
     * Stand-in for the system media provider (authority "media"): a files table whose rows are
     * filled on insert as a media scan fills them (parent folder row, bucket, display name, media
     * type from the collection). Queries run the caller's projection/selection/order as SQL, as
     * MediaProvider does.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                    + " title TEXT, parent INTEGER, media_type INTEGER, mime_type TEXT, bucket_id INTEGER,"
                    + " bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
                    + " _size INTEGER, duration INTEGER)");
            return true;
        }

        private static int mediaType(Uri uri) {
            String p = uri.getPath();
            if (p.contains("/images/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            if (p.contains("/video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            if (p.contains("/audio/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            return -1;
        }

        private long folderRow(File dir) {
            try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[]{dir.getAbsolutePath()})) {
                if (c.moveToFirst()) return c.getLong(0);
            }
            ContentValues v = new ContentValues();
            v.put("_data", dir.getAbsolutePath());
            v.put("_display_name", dir.getName());
            v.put("media_type", 0);
            return db.insert("files", null, v);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues v = new ContentValues(values);
            File f = new File(v.getAsString("_data"));
            v.put("media_type", mediaType(uri));
            v.put("parent", folderRow(f.getParentFile()));
            v.put("bucket_id", f.getParent().toLowerCase().hashCode());
            v.put("bucket_display_name", f.getParentFile().getName());
            v.put("_display_name", f.getName());
            v.put("_size", f.length());
            if (!v.containsKey("date_added")) v.put("date_added", f.lastModified() / 1000);
            if (!v.containsKey("datetaken")) v.put("datetaken", v.getAsLong("date_added") * 1000);
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, v)));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            int type = mediaType(uri);
            String from = type < 0 ? "files" : "(SELECT * FROM files WHERE media_type = " + type + ")";
            String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + from
                    + (selection == null ? "" : " WHERE (" + selection + ")")
                    + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
            return db.rawQuery(sql, args);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return db.delete("files", selection, args);
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("files", values, selection, args);
        }

        @Override public String getType(Uri uri) {
            return null;
        }
    }

    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    File root;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        PawDbHandler.getDatabase(RuntimeEnvironment.getApplication()).close(); // a fresh install (see ItemStoreDatabaseTest)
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.CreateNew();
        settings.SaveAll();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        root = Environment.getExternalStorageDirectory();
        addPrimaryVolume(root);
    }

    /** The device's primary (emulated) storage volume, as StorageManager lists it on a phone. */
    static void addPrimaryVolume(File root) {
        android.os.storage.StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(android.os.storage.StorageManager.class);
        shadowOf(sm).addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("emulated;0", root,
                "Internal shared storage", android.os.UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
    }

    /** Writes a file and adds its MediaStore row as a media scan would. */
    File media(Uri collection, String relPath, long dateAdded) throws Exception {
        File f = new File(root, relPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(relPath.getBytes());
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(collection, v);
        return f;
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickItem(GridView grid, int position) {
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void imageFolderItemsAreQueuedFromMainScreen() throws Exception {
        File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", 1000);
        File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/b.jpg", 2000);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Shots/c.jpg", 500);

        org.robolectric.android.controller.ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        int before = Integer.parseInt(((TextView) main.findViewById(R.id.txtItemsOutCount)).getText().toString());
        main.findViewById(R.id.cmdFiles).performClick();
        mainCtl.pause().stop();
        ShowFolderTypeGridActivity types = next(main, ShowFolderTypeGridActivity.class);

        clickItem((GridView) types.findViewById(R.id.gvFileType), 1);
        ShowTargetFoldersGridActivity folders = next(types, ShowTargetFoldersGridActivity.class);
        GridView gvFolders = folders.findViewById(R.id.gvTargetFolders);
        assertEquals(2, gvFolders.getAdapter().getCount());
        assertEquals("Select image folder", ((TextView) folders.findViewById(R.id.lblFolderType)).getText().toString());

        clickItem(gvFolders, 0);
        ShowFolderItemsGridActivity items = next(folders, ShowFolderItemsGridActivity.class);
        assertEquals("Camera (2)", ((TextView) items.findViewById(R.id.lblFolderName)).getText().toString());
        GridView gvItems = items.findViewById(R.id.gvFolderItems);
        assertEquals(2, gvItems.getAdapter().getCount());

        // newest first (sort 0): b then a; select b
        View cell = gvItems.getAdapter().getView(0, null, gvItems);
        findCheckBox(cell).performClick();
        assertEquals("1 selected", ((TextView) items.findViewById(R.id.lblTotalSelected)).getText().toString());

        shadowOf(items).clickMenuItem(R.id.mnu_accept_send_file);
        Intent home = waitFor(items, MainActivity.class);

        PawDbTbItemsOut table = new PawDbTbItemsOut(RuntimeEnvironment.getApplication());
        assertTrue(table.isFileItemExists(b.getAbsolutePath()));
        assertFalse(table.isFileItemExists(a.getAbsolutePath()));
        // MainActivity is singleTask: the running one gets the intent and shows the new count
        mainCtl.restart().newIntent(home).resume();
        idle();
        assertEquals(String.valueOf(before + 1), ((TextView) main.findViewById(R.id.txtItemsOutCount)).getText().toString());
    }

    /** Opens the items grid of the first image folder, as the user reaches it from the category grid. */
    ShowFolderItemsGridActivity openImageFolder() {
        ShowFolderTypeGridActivity types = Robolectric.buildActivity(ShowFolderTypeGridActivity.class).setup().get();
        clickItem((GridView) types.findViewById(R.id.gvFileType), 1);
        ShowTargetFoldersGridActivity folders = next(types, ShowTargetFoldersGridActivity.class);
        clickItem((GridView) folders.findViewById(R.id.gvTargetFolders), 0);
        return next(folders, ShowFolderItemsGridActivity.class);
    }

    @Test
    public void folderItemsViewSortAndDelete() throws Exception {
        File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", 2000);
        File b = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/b.jpg", 1000);
        ShowFolderItemsGridActivity items = openImageFolder();
        GridView grid = items.findViewById(R.id.gvFolderItems);

        // sort: name ascending, saved in the settings
        items.findViewById(R.id.icoSort).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((android.widget.RadioButton) popup.getContentView().findViewById(R.id.optSortByNameAsc)).performClick();
        assertFalse(popup.isShowing());
        assertEquals(3, new Settings(items).GetIntValue("iSortBy"));
        assertEquals(b.getAbsolutePath(), cellPath(grid.getAdapter().getView(1, null, grid)));
        assertEquals(a.getAbsolutePath(), cellPath(grid.getAdapter().getView(0, null, grid)));

        // view: the selected image opens in the gallery
        findCheckBox(grid.getAdapter().getView(0, null, grid)).performClick();
        items.findViewById(R.id.icoView).performClick();
        GalleryActivity gallery = next(items, GalleryActivity.class);
        assertEquals("a.jpg", ((TextView) gallery.findViewById(R.id.namepath)).getText().toString());

        // delete: confirm, the file is gone and the folder count drops
        items.findViewById(R.id.icoDelete).performClick();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals("Camera (1)", ((TextView) items.findViewById(R.id.lblFolderName)).getText().toString());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void otherCategoriesOpenTheirScreens() throws Exception {
        // the user first looked at an image in the gallery (which leaves its lists behind)
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", 1000);
        ShowFolderItemsGridActivity items = openImageFolder();
        GridView cells = items.findViewById(R.id.gvFolderItems);
        findCheckBox(cells.getAdapter().getView(0, null, cells)).performClick();
        items.findViewById(R.id.icoView).performClick();
        next(items, GalleryActivity.class);

        ShowFolderTypeGridActivity types = Robolectric.buildActivity(ShowFolderTypeGridActivity.class).setup().get();
        GridView grid = types.findViewById(R.id.gvFileType);

        clickItem(grid, 5);
        SendFileExplorerActivity others = next(types, SendFileExplorerActivity.class);
        assertEquals("Send files", others.getTitle().toString());

        clickItem(grid, 0);
        SendFileExplorerActivity download = next(types, SendFileExplorerActivity.class);
        assertEquals("Categories > Download", ((TextView) download.findViewById(R.id.CategoryText)).getText().toString());

        clickItem(grid, 4);
        next(types, ShowAppsItemsActivity.class);
    }

    @Test
    public void sendAndDeleteWithNothingSelectedDoNothing() throws Exception {
        File a = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", 1000);
        ShowFolderItemsGridActivity items = openImageFolder();
        int queued = new PawDbTbItemsOut(items).getRecordCount(true);
        items.findViewById(R.id.icoDelete).performClick();
        assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
        shadowOf(items).clickMenuItem(R.id.mnu_accept_send_file);
        idle();
        assertEquals(null, shadowOf(items).getNextStartedActivity());
        assertEquals(queued, new PawDbTbItemsOut(items).getRecordCount(true));
        assertTrue(a.exists());
    }

    /** The path an image cell shows (its thumbnail view is tagged with it). */
    static String cellPath(View v) {
        if (v.getTag() instanceof String) return (String) v.getTag();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String p = cellPath(((ViewGroup) v).getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    static CheckBox findCheckBox(View v) {
        if (v instanceof CheckBox) return (CheckBox) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CheckBox c = findCheckBox(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /** Waits (bounded) for the background task to start the given activity. */
    static Intent waitFor(Activity from, Class<?> cls) throws InterruptedException {
        for (int i = 0; i < 400; i++) {   // up to 20 s: a slow machine, not a slow app
            idle();
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && cls.getName().equals(intent.getComponent().getClassName()))
                return shadowOf(from).getNextStartedActivity();
            Thread.sleep(50);
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }
}
