package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The send list and the other tables of paw.db, written by the older code (Settings and
 * the PawDbTb* tables) and read by the newer stores (TransferItemStore, FolderTransferDao, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class ItemStoreDatabaseTest {
    private Context ctx;
    private File root;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app keeps one static connection; Robolectric gives every test a new data folder,
        // so the connection of an earlier test is closed as the app's own close() does.
        PawDbHandler.getDatabase(ctx).close();
        root = Environment.getExternalStorageDirectory();
    }

    private File file(String relPath, String text) throws Exception {
        File f = new File(root, relPath);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes());
        }
        return f;
    }

    @Test
    public void itemsQueuedByOlderCodeAreSentInOrderByNewerStore() throws Exception {
        Settings settings = new Settings(ctx);
        File first = file("DCIM/first.jpg", "12345");
        File second = file("Download/second.pdf", "12");
        File peer = file("Download/peer.txt", "p");

        assertEquals(first.getPath(), settings.DbAddNewItemOut(first.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP).uri);
        Thread.sleep(5);
        settings.DbAddNewItemOut(second.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
        settings.DbAddNewItemOut(peer.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P);
        // the older code refuses a path already queued and a file that is not there
        assertNull(settings.DbAddNewItemOut(first.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP));
        assertNull(settings.DbAddNewItemOut(new File(root, "gone.txt").getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP));

        TransferItemStore store = new TransferItemStore(ctx);
        assertEquals(3, store.countItems(true));
        assertEquals(1, store.countP2pItems(true));
        PawItem next = store.nextItem(false);
        assertEquals(first.getPath(), next.uri);
        assertEquals(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, next.type);
        assertEquals(5, next.fileSize);
        assertEquals("", next.label);
        assertEquals(peer.getPath(), store.nextItem(true).uri);

        // sent: the newer store removes it, and the next one comes up for both generations
        assertEquals(1, store.deleteById(next.rowId));
        assertEquals(second.getPath(), store.nextItem(false).uri);
        assertEquals(second.getPath(), settings.oDbTbItemsOut.getNextRecord(false).uri);
        assertEquals(2, settings.oDbTbItemsOut.getRecordCount(true));
        assertFalse(store.existsByPath(first.getPath()));
    }

    @Test
    public void folderTransferAndItsFilesAreFoundByTheFolderId() throws Exception {
        Settings settings = new Settings(ctx);
        File single = file("Download/single.txt", "s");
        Thread.sleep(5);
        File a = file("Pictures/Trip/a.jpg", "aa");
        File b = file("Pictures/Trip/b.jpg", "bbb");
        File dir = a.getParentFile();

        // a file is no folder to send
        assertNull(settings.DbAddNewFolderTx(a.getPath(), true, false));
        FolderEntry2 folder = settings.DbAddNewFolderTx(dir.getPath(), true, false);
        settings.DbAddNewItemOut(single.getPath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
        Thread.sleep(5);
        settings.DbAddNewItemOutForFolderTx(a.getPath(), folder.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
        settings.DbAddNewItemOutForFolderTx(b.getPath(), folder.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

        TransferItemStore store = settings.itemStore;
        assertEquals(1, store.countItems(false));
        assertEquals(3, store.countItems(true));
        assertEquals(2, store.countInFolder(folder.id));

        // the list shows the folder once, with its file count, checked while it is being sent
        ArrayList pending = store.getPendingItems("", folder.id);
        assertEquals(2, pending.size());
        PawItem folderRow = (PawItem) pending.get(1);
        assertEquals((long) folder.id, folderRow.lastUsed);
        assertEquals(2, folderRow.priority);
        assertEquals("", folderRow.uri);
        assertTrue(folderRow.checked);

        store.deleteById(store.nextItem(false).rowId); // the single file is sent first
        PawItem fileOfFolder = store.nextItem(false);
        assertEquals(a.getPath(), fileOfFolder.uri);
        FolderEntry2 found = settings.folderDao.findById(fileOfFolder.lastUsed);
        assertEquals(dir.getPath(), found.path);
        assertTrue(found.includeSubFolder);
        assertFalse(found.isP2p);
        assertEquals("", found.destWinPath);

        // once the folder's files are sent, the older clean-up drops the folder row
        store.deleteByFolderTransferId(folder.id);
        settings.DelUnusedFolderTxId();
        assertNull(settings.folderDao.findById(folder.id));
        assertEquals(0, settings.oDbTbFolderTx.getRecordCount(false));
    }

    @Test
    public void receivedFileIsRemovedAfterItsDays() throws Exception {
        Settings settings = new Settings(ctx);
        ScheduleRemoveDao rows = new ScheduleRemoveDao(ctx);
        File old = file("MobileSync App/old.jpg", "o");
        File fresh = file("MobileSync App/fresh.jpg", "f");
        File keep = file("MobileSync App/keep.jpg", "k");
        File now = file("MobileSync App/now.jpg", "n");

        settings.iScheduleRemoveFileIndex = 0; // "never": nothing is scheduled
        settings.DbAddNewScheduleRemoveFile(keep.getPath());
        settings.iScheduleRemoveFileIndex = 1; // "at once"
        settings.DbAddNewScheduleRemoveFile(now.getPath());
        assertFalse(now.exists());
        settings.iScheduleRemoveFileIndex = 2; // one day
        settings.DbAddNewScheduleRemoveFile(old.getPath());
        settings.DbAddNewScheduleRemoveFile(fresh.getPath());
        settings.DbAddNewScheduleRemoveFile(fresh.getPath()); // scheduled once only
        assertEquals(2, rows.getAll().size());

        // "old" was received two days ago
        PawDbHandler.getDatabase(ctx).execSQL("UPDATE PAW_SCHEDULE_REMOVE_FILE SET iDOC = iDOC - 2 * 86400000 WHERE szFilePath = ?",
                new Object[] {old.getPath()});
        settings.DbProcessScheduleRemoveFile();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertTrue(keep.exists());
        assertEquals(1, rows.getAll().size());
        assertEquals(fresh.getPath(), rows.getAll().get(0).path);
    }

    @Test
    public void safTreeGrantedForAVolumeIsFoundAfterRestart() {
        String volume = "/storage/1234-5678";
        String tree = "content://com.android.externalstorage.documents/tree/1234-5678%3A";
        Settings settings = new Settings(ctx);
        settings.DbAddNewSAFMapPathUri(volume, tree);
        settings.DbAddNewSAFMapPathUri(volume, tree + "Other"); // the first grant stays
        assertEquals(tree, settings.getSAFMapUri(volume));

        Settings restarted = new Settings(ctx);
        assertEquals(tree, restarted.getSAFMapUri(volume));
        assertNull(restarted.getSAFMapUri("/storage/ABCD-0000"));
    }

    /** The first commit's tables (database version 5), made by hand with one queued file and folder. */
    private void makeOldDatabase(int version, String itemPath, String folderPath) {
        File dbFile = ctx.getDatabasePath("paw.db");
        dbFile.getParentFile().mkdirs();
        dbFile.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE PAWITEMSOUT (iId INTEGER PRIMARY KEY AUTOINCREMENT, iType INTEGER,szFilePathOrText TEXT,iWatchFolderId INTEGER,iFolderTransferId INTEGER,iSyncFolderId INTEGER,iFileSize INTEGER,iDOC INTEGER)");
        db.execSQL("CREATE TABLE PAWFOLDERTX (iId INTEGER PRIMARY KEY AUTOINCREMENT, iIncludeSubFolder INTEGER,szFolderPath TEXT,iIsP2p INTEGER,iDOC INTEGER)");
        db.execSQL("CREATE TABLE PAW_SCHEDULE_REMOVE_FILE (iId INTEGER PRIMARY KEY AUTOINCREMENT, szFilePath TEXT,iScheduleDays INTEGER,iDOC INTEGER)");
        db.execSQL("CREATE TABLE PAW_SAF_MAP (iId INTEGER PRIMARY KEY AUTOINCREMENT, szFolderPath TEXT,szSAFUri TEXT)");
        db.execSQL("CREATE TABLE PAWNTFAPPSETTINGS (iId INTEGER PRIMARY KEY AUTOINCREMENT, szAppName TEXT,szPackageName TEXT,bEnabled INTEGER)");
        db.execSQL("INSERT INTO PAWFOLDERTX (iIncludeSubFolder, szFolderPath, iIsP2p, iDOC) VALUES (0, ?, 0, 1000)", new Object[] {folderPath});
        db.execSQL("INSERT INTO PAWITEMSOUT (iType, szFilePathOrText, iWatchFolderId, iFolderTransferId, iSyncFolderId, iFileSize, iDOC) VALUES (2, ?, -1, -1, -1, 7, 1000)",
                new Object[] {itemPath});
        db.setVersion(version);
        db.close();
    }

    @Test
    public void olderDatabaseIsUpgradedKeepingVersion5Rows() {
        String item = new File(root, "DCIM/old.jpg").getPath();
        String folder = new File(root, "Music").getPath();
        makeOldDatabase(5, item, folder);

        Settings settings = new Settings(ctx); // opens paw.db through PawDbHandler: 5 -> 6
        PawItem next = settings.itemStore.nextItem(false);
        assertEquals(item, next.uri);
        assertEquals(7, next.fileSize);
        assertEquals("", next.label); // the new szDestWinPath column
        FolderEntry2 f = settings.folderDao.findById(1);
        assertEquals(folder, f.path);
        assertEquals("", f.destWinPath);
        assertEquals(6, PawDbHandler.getDatabase(ctx).getVersion());

        // anything older than version 5 is dropped and made anew
        PawDbHandler.getDatabase(ctx).close();
        makeOldDatabase(4, item, folder);
        Settings later = new Settings(ctx);
        assertEquals(0, later.itemStore.countItems(true));
        assertNull(later.folderDao.findById(1));
        assertFalse(later.itemStore.existsByPath(item));
    }
}
