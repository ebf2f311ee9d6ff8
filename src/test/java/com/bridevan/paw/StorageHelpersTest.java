package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared helpers the screens rest on, on files in the emulated storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageHelpersTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PawDbHandler.getDatabase(ctx).close(); // a new data folder per test (see ItemStoreDatabaseTest)
    }

    /** A file as another app saves it: a row in Robolectric's MediaStore and the file at the row's path. */
    private File mediaFile(String name, String relPath, String mime, long ageMs) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = ctx.getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        try (android.database.Cursor c = ctx.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            File f = new File(c.getString(0));
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), name.getBytes());
            f.setLastModified(System.currentTimeMillis() - ageMs);
            return f;
        }
    }

    private static List<String> names(ArrayList items) {
        List<String> l = new ArrayList<>();
        for (Object o : items) l.add(new File(((PawItem) o).uri).getName());
        return l;
    }

    @Test
    public void recentFilesListKnownTypesOfTheLastDayInTheChosenOrder() throws Exception {
        long hour = 3600_000L;
        File b = mediaFile("b.jpg", "Pictures/", "image/jpeg", 1 * hour);
        File c = mediaFile("c.mp3", "Music/", "audio/mpeg", 2 * hour);
        File a = mediaFile("a.pdf", "Documents/", "application/pdf", 3 * hour);
        mediaFile("old.jpg", "Pictures/", "image/jpeg", 72 * hour);    // modified long before it was added
        mediaFile("data.bin", "Download/", "application/octet-stream", hour); // no known type

        Settings settings = new Settings(ctx);
        StorageFileHelper helper = new StorageFileHelper(ctx);
        helper.settings = settings;
        settings.sortMode = 1;  // by name
        settings.sortOrder = 0; // ascending

        ArrayList byName = helper.listRecentAll(10, false, null);
        assertEquals(List.of(a.getName(), b.getName(), c.getName()), names(byName));
        assertEquals(a.length(), ((PawItem) byName.get(0)).fileSize);

        // "by date" puts the newest first whatever the sort setting
        assertEquals(List.of(b.getName(), c.getName(), a.getName()), names(helper.listRecentAll(10, true, null)));
        // the audio list takes the audio files only, and the count limit holds
        assertEquals(List.of(c.getName()), names(helper.listRecentAudio(10, false, null)));
        assertEquals(2, helper.listRecentAll(2, false, null).size());
    }

    @Test
    public void volumeListHoldsThePrimaryVolumeOnce() {
        StorageManager sm = ctx.getSystemService(StorageManager.class);
        File ext = Environment.getExternalStorageDirectory();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", ext, "Internal shared storage", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        // an SD card the hidden disk API does not report is left out
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:8,1", new File("/storage/1234-5678"), "SD card", Process.myUserHandle(), "mounted")
                .setIsRemovable(true).setFsUuid("1234-5678").build());

        StorageVolumeManager volumes = new StorageFileHelper(ctx).volumes;
        volumes.reload();
        assertEquals(1, volumes.volumes.size());
        StorageVolume2 primary = volumes.getVolume(0);
        assertEquals("/storage/emulated/0", primary.path);
        assertEquals(StorageVolume2.StorageType.Internal, primary.type);
        assertFalse(primary.removable);
        assertEquals("Internal shared storage", volumes.getDisplayName("/storage/emulated/0/DCIM/a.jpg"));
        assertEquals(0, volumes.getVolumeIndexForPath("/storage/emulated/0/DCIM/a.jpg"));
        assertEquals(-1, volumes.getVolumeIndexForPath("/storage/1234-5678/a.jpg"));
        assertFalse(volumes.hasMultipleVolumes());
        assertFalse(volumes.isOnSecondaryVolume("/storage/1234-5678/a.jpg"));
    }

    @Test
    public void mediaScanRequestReachesTheScannerAndCompletes() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "DCIM/new.jpg");
        f.getParentFile().mkdirs();
        f.createNewFile();
        final String[] scanned = {null};
        new MediaRefresher(ctx, f, null) {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                scanned[0] = path;
                super.onScanCompleted(path, uri);
            }
        };
        for (int i = 0; i < 400 && scanned[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(f.getAbsolutePath(), scanned[0]);
    }
}
