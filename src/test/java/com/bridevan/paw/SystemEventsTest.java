package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.os.storage.VolumeInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * System events: the system's media mounted / eject broadcast reaches the manifest's
 * BroadcastReceiverMediaReceiver, which passes it on as the app's local broadcast; the screens listing
 * volumes rebuild their lists from the storage manager. The test plays the system: an SD card appears
 * (its volume and its disk, as the hidden disk API reports it) and goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemEventsTest.Disks.class)
public class SystemEventsTest {

    /** The system's disk list (StorageManager.getVolumes, read by the app through reflection). */
    @Implements(StorageManager.class)
    public static class Disks extends ShadowStorageManager {
        static final List<VolumeInfo> disks = new ArrayList<>();

        @Implementation
        protected List<VolumeInfo> getVolumes() {
            return new ArrayList<>(disks);
        }
    }

    private Application app;
    private StorageManager sm;
    private StorageVolume primary;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PawDbHandler.getDatabase(app).close();   // also left open by tests of other classes
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Disks.disks.clear();
        sm = app.getSystemService(StorageManager.class);
        primary = new StorageVolumeBuilder("emulated;0", Environment.getExternalStorageDirectory(), "Internal shared storage",
                Process.myUserHandle(), "mounted").setIsPrimary(true).setIsEmulated(true).build();
        shadowOf(sm).addStorageVolume(primary);
        Settings s = new Settings(app);
        s.CreateNew();
        s.SaveAll();
    }

    @After
    public void tearDown() {
        Disks.disks.clear();
        PawDbHandler.getDatabase(app).close();
    }

    private void sdCard(String state) {
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(primary);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:179,1", new File("/storage/1234-5678"), "SD card",
                Process.myUserHandle(), state).setIsPrimary(false).setIsRemovable(true).setFsUuid("1234-5678").build());
        Disks.disks.clear();
        if (state.equals("mounted")) {
            VolumeInfo v = new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC, new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), null);
            v.fsUuid = "1234-5678";
            Disks.disks.add(v);
        }
    }

    /** The system's delivery of a broadcast to the receivers the app's manifest declares for it. */
    private void systemBroadcast(Intent intent) throws Exception {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    @Test
    public void mountAndEjectRefreshTheVolumeLists() throws Exception {
        ActivityController<SendFileActivity> hub = Robolectric.buildActivity(SendFileActivity.class,
                new Intent(app, SendFileActivity.class)).setup();
        ListView volumes = hub.get().findViewById(R.id.file_list);
        assertEquals(1, volumes.getAdapter().getCount());
        ActivityController<SendFolderExplorerActivity> folders = Robolectric.buildActivity(SendFolderExplorerActivity.class).setup();
        assertEquals(1, folders.get().fileManager.volumes.volumes.size());

        sdCard("mounted");
        systemBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-5678")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, volumes.getAdapter().getCount());
        assertEquals("SD card", ((FileEntry) ((StorageListAdapter) volumes.getAdapter()).items.get(1)).name);
        assertEquals(2, folders.get().fileManager.volumes.volumes.size());

        sdCard("ejecting");
        systemBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/1234-5678")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, volumes.getAdapter().getCount());
        assertEquals("Internal shared storage", ((FileEntry) ((StorageListAdapter) volumes.getAdapter()).items.get(0)).name);
        assertEquals(1, folders.get().fileManager.volumes.volumes.size());

        hub.pause().stop().destroy();
        folders.pause().stop().destroy();
    }

    @Test
    public void mountWithoutADataUriIsNotPassedOn() {
        ActivityController<SendFileActivity> hub = Robolectric.buildActivity(SendFileActivity.class,
                new Intent(app, SendFileActivity.class)).setup();
        ListView volumes = hub.get().findViewById(R.id.file_list);
        sdCard("mounted");
        new BroadcastReceiverMediaReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, volumes.getAdapter().getCount());
        hub.pause().stop().destroy();
    }
}
