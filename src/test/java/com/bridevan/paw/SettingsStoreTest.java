package com.bridevan.paw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * One settings store (Settings, one SharedPreferences file) for the older code's members
 * and the members the newer screens were joined to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PawDbHandler.getDatabase(ctx).close(); // a new data folder per test (see ItemStoreDatabaseTest)
    }

    @Test
    public void valuesSavedByOneGenerationAreReadByTheOtherAfterRestart() {
        File watched = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        watched.mkdirs();

        // newer screens: SettingsActivity's friendly name, WatchFolderExplorerActivity's new
        // folder, SendFileActivity's card states and the explorers' sort choice
        Settings newer = new Settings(ctx);
        newer.CreateNew();
        newer.ReloadAll();
        newer.szFriendlyName = "Pixel";
        newer.UpdateFriendlyName();
        newer.alUploadFolderPath.add(watched.getPath());
        newer.alUploadFolderLastCreateDate.add(1000L);
        newer.alUploadFolderIsEnabled.add(true);
        newer.SaveAll();
        newer.commit();
        newer.recentExpanded = true;
        newer.save();
        newer.sortMode = 1;
        newer.saveSortMode();
        newer.folderFirst = 1;
        newer.saveFolderFirst();

        // older code after a restart: MainActivity's settings object
        Settings older = new Settings(ctx);
        older.ReloadAll();
        assertEquals("Pixel", older.szFriendlyName);
        assertEquals(1, older.iUploadFolderPathCount);
        assertEquals(watched.getPath(), older.alUploadFolderPath.get(0));
        assertEquals(1, older.NumOfUploadFoldersEnabled());
        assertTrue(older.recentExpanded);
        assertEquals(1, older.sortMode);
        assertEquals(1, older.folderFirst);

        // and the other way: the older code switches the folder off and picks P2P
        older.alUploadFolderIsEnabled.set(0, false);
        older.SaveUploadFolderInfo();
        older.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
        older.UpdateConnectMode();
        newer.ReloadAll();
        assertEquals(0, newer.NumOfUploadFoldersEnabled());
        assertEquals(Settings.EConnectionMode.CONNECT_MODE_P2P, newer.eConnectMode);
    }

    @Test
    public void stationProfileWithIpAndPortIsSavedAndReadBack() {
        Settings settings = new Settings(ctx);
        assertTrue(settings.IsFirstTimeRun());
        settings.CreateNew();
        settings.iCurrentConnProfileId = 1;
        ConnProfile p = settings.aoConnProfile[1];
        p.eStationConnectMethod = Settings.EStationConnectionMethod.BY_STATION_IP;
        p.szStationIp = "127.0.0.1";
        p.szPort = "50007";
        settings.UpdateAllConnProfile();

        Settings restarted = new Settings(ctx);
        restarted.ReloadAll();
        assertFalse(restarted.IsFirstTimeRun());
        assertEquals(1, restarted.iCurrentConnProfileId);
        ConnProfile back = restarted.aoConnProfile[1];
        assertEquals(Settings.EStationConnectionMethod.BY_STATION_IP, back.eStationConnectMethod);
        assertEquals("127.0.0.1", back.szStationIp);
        assertEquals("50007", back.szPort);
        assertEquals("", back.szPwd);
        assertTrue(restarted.LastGoodMUIpPortReady());
        assertEquals(Settings.EStationConnectionMethod.BY_STATION_ID, restarted.aoConnProfile[0].eStationConnectMethod);

        // a connect password is encoded with the blanked key: saving stops there, no key is made
        back.szPwd = "1234";
        assertThrows(StringIndexOutOfBoundsException.class, back::BuildProfileString);
    }

    @Test
    public void protectPasswordAndSortOrderKeysNoLongerCollide() {
        Settings settings = new Settings(ctx);
        settings.CreateNew();
        settings.ReloadAll(); // the first commit threw here: one key "" held a String and an int
        settings.bProtectPwd = true;
        settings.szProtectPwd = "abcd";
        settings.iSortBy = FileSort.EFILE_SORT_BY.SORT_BY_NAME_ASCENDING.getId();
        settings.SaveAll();

        Settings restarted = new Settings(ctx);
        restarted.ReloadAll();
        assertTrue(restarted.bProtectPwd);
        assertEquals("abcd", restarted.szProtectPwd);
        assertEquals(3, restarted.iSortBy);

        // the public config file carries the sort order under the same name (hash-matched key)
        restarted.szProtectPwd = ""; // a protect password would stop at the blanked key
        restarted.SaveAllToPubCfgFileEnc();
        Settings fromFile = new Settings(ctx);
        assertTrue(fromFile.IsPubCfgFileEncExist());
        fromFile.LoadSettingsFromPubCfgFileEnc();
        assertEquals(3, fromFile.iSortBy);
        assertTrue(fromFile.bProtectPwd);
    }
}
