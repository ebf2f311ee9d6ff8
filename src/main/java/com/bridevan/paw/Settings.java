/*
 * Keeps the app's settings in public fields, mirrors them to the default SharedPreferences, and
 * can also copy them to and from a key=value text file in the public folder on external storage.
 * The constructor opens preferences, the five connection profiles, the database helpers and the
 * cached folder-to-URI map, then creates the working folders. ReloadAll copies stored values into
 * the fields, while the Update*, save* and Save* methods each write one field or one group back
 * through the Set* helpers. The same object also carries file-system helpers, a repeating-key XOR
 * text encoding, queuing of outgoing items and folder transfers, scheduled file removal, two
 * permission dialogs, and enums for connection modes and popup menu entries.
 */
package com.bridevan.paw;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class Settings {
    public static final int DELETE_REQ = 27;
    public static final int AUTO_RESTART_SERVICE_ID = 1;
    public static final String APP_PUB_FOLDER_NAME = "MobileSync App";
    public static final String APP_CACHE_FOLDER_NAME = "MSACache";
    /**
     * Sets the size of aoConnProfile. The constructor, ReloadAll, UpdateAllConnProfile and the
     * config-file code all handle indices 0 to 4 by hand, so changing this value means changing
     * those places too.
     */
    public static final int MAX_CONNECT_PROFILE = 5;
    public static final int MAX_ASYNCTASK_THREAD_COUNT = 50;
    private static final String APP_ENCODE_CONFIG_FILE_NAME_OLD = "";
    public static final String APP_ENCODE_CONFIG_FILE_NAME = "";

    public static final String[] aszEncodeLicKey =
    {
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", ""
    };
    public static final String INTENT_ACTION_NLS2MS = "";
    public static final String INTENT_ACTION_MS2NLS = "";
    public static final String ENCODE_KEY2 = "";
    /**
     * Stored as the path of zero-size placeholder items created by DbAddNewDummyItemOutForFolderTx
     * and its P2P variant.
     */
    public static final String MSA_EMPTY_FOLDER_DUMMY_FILE = "msa_p2p_empty_folder_dummy_file";
    public static final int MAX_FOLDERS_CAN_SEND = 10;
    public static final int MAX_FILES_CAN_SEND = 1000;
    private static final String APP_DEBUG_LOG_FOLDER_NAME = "DebugLog";
    /**
     * Length of the random key that ReloadAll generates when no szAppKey has been stored.
     */
    private static final int APP_KEY_LENGTH = 32;
    /**
     * Context used for preferences, files, system services and dialogs. The dialogs built in this
     * class need it to be able to show a window.
     */
    Context oContextMain = null;
    /**
     * Stays null until SetService is called. isConnectionAlive and both folder walkers check it
     * before use.
     */
    MyService oService = null;
    SharedPreferences oPref = null;
    /**
     * A single shared editor serves every Set* call. Each call applies at once, so writes are
     * never batched.
     */
    SharedPreferences.Editor oEditor = null;

    public EConnectionMode eConnectMode = EConnectionMode.CONNECT_MODE_STATION;
    public EStationConnectionMethod eStationConnectMethodForService = EStationConnectionMethod.BY_STATION_ID;
    /**
     * Indexed directly by iCurrentConnProfileId with no range check, so that id must stay between
     * 0 and MAX_CONNECT_PROFILE - 1.
     */
    public ConnProfile[] aoConnProfile;
    public String szFriendlyName = "";
    public String szAppKey = "";
    public String szProtectPwd = "";
    public int iCurrentConnProfileId = 0;
    /**
     * Kept in step with szDownloadFolderPath by LoadDownloadFolderPath, ReloadAll and
     * LoadSettingsFromPubCfgFileEnc.
     */
    public File oDownloadFolderPath = null;

    public File oDebugLogFolderPath = null;
    /**
     * When false, AddLog, CreateAppDebugLogFolderIfNotExists and DelAllOldDebugLogFile return at
     * once without touching the disk.
     */
    private boolean bDebugLogEnabled = false;
    public String szDownloadFolderPath = "";
    /**
     * Canonical path of the public folder, filled in by the constructor. ReloadAll and the
     * config-file loader fall back to it whenever the stored download folder is missing or is not
     * a directory.
     */
    public String szDefaultDownloadFolderPath = "";
    public boolean bQuickTextRecvCopyToCB = true;
    public boolean bExpertWatch = false;
    public boolean bProtectPwd = false;
    public boolean bCanRunDirectMode = true;
    public boolean bMsgBoxFirstTimeConnectSuccess = false;
    public boolean bStartServiceOnDeviceBoot = false;
    public boolean bShowRemovableItemsFirst = true;

    public boolean bAllowPhoneCall = false;
    public boolean bAllowAccessNotifications = false;
    public boolean bAllowShowContacts = false;
    public boolean bShowNotification = true;
    public boolean bSendAllActiveNtfToPcWhenConnected = true;
    public boolean bSendNtfTextOnly = false;
    public boolean smsReadEnabled = false;
    public boolean smsSendEnabled = false;
    public int watchMode = 0;
    public int watchLimit = 0;

    public String getLocalAddress() {
        // WifiManager reports the IPv4 address as an int with the first octet in the low byte. For
        // example, 0x0A01A8C0 formats as 192.168.1.10.
        int ip = ((android.net.wifi.WifiManager) oContextMain.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        // The mask after each shift keeps the result in 0 to 255 even when the int is negative,
        // which happens when the last octet is 128 or more.
        return String.format("%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
    }
    public boolean autoReconnect = false;

    public int iScheduleRemoveFileIndex = 0;
    public int iSortBy = 0;
    public int sortMode = 0;
    public int folderFirst = 0;
    public int sortOrder = 0;
    public int folderPosition = 0;
    public int filterMode = 0;
    public int sortField = 0;
    public int sortDirection = 0;
    public int displayMode = 0;
    public int iLicenseMode = -1;
    public int iStationDeviceTableRowIndex = -1;

    /**
     * The upload lists below are parallel: index i in each list describes the same folder. This
     * count equals their length after ReloadUploadFolderInfo or SaveUploadFolderInfo.
     */
    public int iUploadFolderPathCount = 0;
    public ArrayList<String> alUploadFolderPath = new ArrayList<String>();
    public ArrayList<Boolean> alUploadFolderIsEnabled = new ArrayList<Boolean>();
    public ArrayList<Long> alUploadFolderLastCreateDate = new ArrayList<Long>();
    /**
     * Count for the parallel sync-folder lists alSyncFolderPath and alSyncFolderIsEnabled, which
     * follow the same rules as the upload lists.
     */
    public int iSyncFolderPathCount = 0;
    public ArrayList<String> alSyncFolderPath = new ArrayList<String>();
    public ArrayList<Boolean> alSyncFolderIsEnabled = new ArrayList<Boolean>();

    public PawDbTbItemsOut oDbTbItemsOut = null;
    private ScheduleRemoveDao oDbTbScheduleRemoveFile = null;
    private SafMapDao oDbTbSAFMap = null;
    public PawDbTbFolderTx oDbTbFolderTx = null;
    public AppSettingsDao oDbTbNtfAppSettings = null;
    public TransferItemStore itemStore = null;
    public FolderTransferDao folderDao = null;
    /**
     * Raw map from a mount folder path to its SafMapRow. It is loaded once in the constructor and
     * afterwards extended only by DbAddNewSAFMapPathUri, so rows added to the table by other code
     * do not appear here until a new Settings is built.
     */
    public Map dicSAFMap = null;

    public Util oUtil = null;

    public int iTotalFileSentSinceInstall = 0;
    public int iTotalFileRecvSinceInstall = 0;

    public final Object oLoadImageGlideLock = new Object();
    public final Object oLockFileNew = new Object();

    /**
     * The order matters here. Preferences must exist before the profiles, because ConnProfile
     * values are read through GetStringValue. The SAF helper must exist before its rows are
     * cached.
     */
    Settings(Context oC) {
        oContextMain = oC;
        oPref = PreferenceManager.getDefaultSharedPreferences(oContextMain);
        oEditor = oPref.edit();
        oUtil = new Util(oContextMain);

        aoConnProfile = new ConnProfile[MAX_CONNECT_PROFILE];
        // Each profile is built from its stored string. A key that was never written yields an
        // empty string.
        aoConnProfile[0] = new ConnProfile(0, GetStringValue("szConnProfile0"));
        aoConnProfile[1] = new ConnProfile(1, GetStringValue("szConnProfile1"));
        aoConnProfile[2] = new ConnProfile(2, GetStringValue("szConnProfile2"));
        aoConnProfile[3] = new ConnProfile(3, GetStringValue("szConnProfile3"));
        aoConnProfile[4] = new ConnProfile(4, GetStringValue("szConnProfile4"));

        oDbTbItemsOut = new PawDbTbItemsOut(oContextMain);
        oDbTbScheduleRemoveFile = new ScheduleRemoveDao(oContextMain);
        oDbTbFolderTx = new PawDbTbFolderTx(oContextMain);
        oDbTbNtfAppSettings = new AppSettingsDao(oContextMain);
        oDbTbSAFMap = new SafMapDao(oContextMain);
        itemStore = new TransferItemStore(oContextMain);
        folderDao = new FolderTransferDao(oContextMain);
        // Snapshot of every stored folder-to-URI row. getSAFMapUri reads only this map and never
        // the table.
        dicSAFMap = oDbTbSAFMap.getAll();

        try {
            // getCanonicalPath can throw. On failure the default path keeps its initial value, and
            // the later fallbacks use that value.
            szDefaultDownloadFolderPath = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME).getCanonicalPath();
        } catch (Exception ex) {

        }

        CreateAppPubFolderIfNotExists();
        // Does nothing unless debug logging is enabled. When it runs, it also sets
        // oDebugLogFolderPath.
        CreateAppDebugLogFolderIfNotExists();

        CreateAppCacheFolderIfNotExists();
    }

    public void SetService(MyService oS) {
        oService = oS;
    }


    /**
     * Writes a default only for keys that are absent, so a value that is already stored is never
     * overwritten. It is meant to run before ReloadAll, which reads booleans with a false default.
     */
    public void CreateNew() {
        if (!oPref.contains("eConnectMode")) SetIntValue("eConnectMode", 0);
        if (!oPref.contains("eStationConnectMethodForService")) SetIntValue("eStationConnectMethodForService", 0);
        if (!oPref.contains("iCurrentConnProfileId")) SetIntValue("iCurrentConnProfileId", 0);
        if (!oPref.contains("szFriendlyName")) SetStringValue("szFriendlyName", "");
        if (!oPref.contains("szAppKey")) SetStringValue("szAppKey", "");
        if (!oPref.contains("szDownloadFolderPath")) SetStringValue("szDownloadFolderPath", "");
        // Booleans take their defaults from the field initializers. Without this write, ReloadAll
        // would read false for bShowNotification and the other fields that start as true, because
        // GetBolValue returns false for missing keys.
        if (!oPref.contains("bShowNotification")) SetBolValue("bShowNotification", bShowNotification);
        if (!oPref.contains("bQuickTextRecvCopyToCB")) SetBolValue("bQuickTextRecvCopyToCB", bQuickTextRecvCopyToCB);
        if (!oPref.contains("bExpertWatch")) SetBolValue("bExpertWatch", bExpertWatch);
        if (!oPref.contains("bProtectPwd")) SetBolValue("bProtectPwd", bProtectPwd);
        if (!oPref.contains("bAllowPhoneCall")) SetBolValue("bAllowPhoneCall", bAllowPhoneCall);
        if (!oPref.contains("bAllowAccessNotifications")) SetBolValue("bAllowAccessNotifications", bAllowAccessNotifications);
        if (!oPref.contains("bAllowShowContacts")) SetBolValue("bAllowShowContacts", bAllowShowContacts);
        if (!oPref.contains("bSendAllActiveNtfToPcWhenConnected")) SetBolValue("bSendAllActiveNtfToPcWhenConnected", bSendAllActiveNtfToPcWhenConnected);
        if (!oPref.contains("bSendNtfTextOnly")) SetBolValue("bSendNtfTextOnly", bSendNtfTextOnly);
        if (!oPref.contains("bShowRemovableItemsFirst")) SetBolValue("bShowRemovableItemsFirst", bShowRemovableItemsFirst);
        if (!oPref.contains("bMsgBoxFirstTimeConnectSuccess")) SetBolValue("bMsgBoxFirstTimeConnectSuccess", bMsgBoxFirstTimeConnectSuccess);
        if (!oPref.contains("bStartServiceOnDeviceBoot")) SetBolValue("bStartServiceOnDeviceBoot", bStartServiceOnDeviceBoot);

        if (!oPref.contains("iScheduleRemoveFileIndex")) SetIntValue("iScheduleRemoveFileIndex", 0);
        if (!oPref.contains("iSortBy")) SetIntValue("iSortBy", 0);
        if (!oPref.contains("szProtectPwd")) SetStringValue("szProtectPwd", "");

        if (!oPref.contains("iTotalFileSentSinceInstall")) SetIntValue("iTotalFileSentSinceInstall", 0);
        if (!oPref.contains("iTotalFileRecvSinceInstall")) SetIntValue("iTotalFileRecvSinceInstall", 0);
    }

    /**
     * Returns the absolute cache path whether or not mkdir succeeded. Callers get a path even if
     * the folder could not be created.
     */
    public String CreateAppCacheFolderIfNotExists() {
        File oDir = new File(oContextMain.getFilesDir(), APP_CACHE_FOLDER_NAME);
        if (!oDir.exists()) {
            oDir.mkdir();
        } else if (!oDir.isDirectory()) {
            oDir.mkdir();
        }
        return oDir.getAbsolutePath();
    }

    /**
     * Deletes only the direct children of the cache folder. A subfolder goes only if it is already
     * empty, because File.delete does not remove a non-empty directory.
     */
    public void removeAllCacheFiles() {
        File oDir = new File(oContextMain.getFilesDir(), APP_CACHE_FOLDER_NAME);
        if (!oDir.exists()) return;
        if (!oDir.isDirectory()) return;

        File[] aoFiles = oDir.listFiles();
        if (aoFiles == null) return;
        for (File oOneFile : aoFiles) {
            if (oOneFile.exists()) oOneFile.delete();
        }
    }

    /**
     * Creates or overwrites the file in the app's private files folder, using the platform default
     * charset. The absolute path is returned even when the write failed, since every exception is
     * swallowed.
     */
    public String CreateNewQuickTextFile(String szFileName, String szContent) {
        FileOutputStream oFile = null;
        File oDir = oContextMain.getFilesDir();
        File oFileToWrite = new File(oDir, szFileName);
        try {
            oFile = new FileOutputStream(oFileToWrite);
            oFile.write(szContent.getBytes());
            oFile.flush();
        } catch (Exception ignored) {
        } finally {
            try {
                // If the stream constructor threw, oFile is still null here. The resulting
                // exception is caught by the inner handler.
                oFile.close();
            } catch (Exception ignored) {
            }
        }
        return oFileToWrite.getAbsolutePath();
    }


    /**
     * Unlike ReloadAll, this does not check that the path exists or fall back to the default. An
     * unset key gives new File("").
     */
    public void LoadDownloadFolderPath() {
        szDownloadFolderPath = GetStringValue("szDownloadFolderPath");
        oDownloadFolderPath = new File(szDownloadFolderPath);
    }

    /**
     * Rebuilds every field from preferences. Values that were never stored come back as "", 0 or
     * false from the Get* helpers, and list state is rebuilt at the end through
     * ReloadUploadFolderInfo and ReloadSyncFolderInfo.
     */
    public void ReloadAll() {
        // fromInt returns null for codes outside 0 to 2. An unset key reads as 0, which gives
        // CONNECT_MODE_STATION.
        eConnectMode = EConnectionMode.fromInt(GetIntValue("eConnectMode"));
        eStationConnectMethodForService = EStationConnectionMethod.fromInt(GetIntValue("eStationConnectMethodForService"));
        aoConnProfile[0] = new ConnProfile(0, GetStringValue("szConnProfile0"));
        aoConnProfile[1] = new ConnProfile(1, GetStringValue("szConnProfile1"));
        aoConnProfile[2] = new ConnProfile(2, GetStringValue("szConnProfile2"));
        aoConnProfile[3] = new ConnProfile(3, GetStringValue("szConnProfile3"));
        aoConnProfile[4] = new ConnProfile(4, GetStringValue("szConnProfile4"));
        iCurrentConnProfileId = GetIntValue("iCurrentConnProfileId");
        szFriendlyName = GetStringValue("szFriendlyName");
        szAppKey = GetStringValue("szAppKey");
        // The first reload with no stored key creates a random 32-character key and saves it, so
        // later reloads keep the same key.
        if (szAppKey.equals("")) {
            szAppKey = GenUniqueAppKey(APP_KEY_LENGTH, false);
            UpdateAppKey();
        }

        szDownloadFolderPath = GetStringValue("szDownloadFolderPath");
        szProtectPwd = GetStringValue("szProtectPwd");

        // The stored path is replaced by the default if it is unset, missing or not a directory.
        // The result is then written back, so preferences always hold the path that was actually
        // chosen.
        if (szDownloadFolderPath.equals("")) {
            szDownloadFolderPath = szDefaultDownloadFolderPath;
        } else {
            File oDF = new File(szDownloadFolderPath);
            if (!oDF.exists()) {
                szDownloadFolderPath = szDefaultDownloadFolderPath;
            } else if (!oDF.isDirectory()) {
                szDownloadFolderPath = szDefaultDownloadFolderPath;
            }
        }
        oDownloadFolderPath = new File(szDownloadFolderPath);
        UpdateDownloadFolderPath();

        bExpertWatch = GetBolValue("bExpertWatch");
        bProtectPwd = GetBolValue("bProtectPwd");

        bAllowPhoneCall = GetBolValue("bAllowPhoneCall");
        bAllowAccessNotifications = GetBolValue("bAllowAccessNotifications");
        bAllowShowContacts = GetBolValue("bAllowShowContacts");
        bShowNotification = GetBolValue("bShowNotification");
        bSendAllActiveNtfToPcWhenConnected = GetBolValue("bSendAllActiveNtfToPcWhenConnected");
        bSendNtfTextOnly = GetBolValue("bSendNtfTextOnly");
        smsReadEnabled = GetBolValue("smsReadEnabled");
        filterMode = GetIntValue("filterMode");
        sortMode = GetIntValue("sortMode");
        sortField = GetIntValue("sortField");
        sortOrder = GetIntValue("sortOrder");
        folderFirst = GetIntValue("folderFirst");
        sortDirection = GetIntValue("sortDirection");
        smsSendEnabled = GetBolValue("smsSendEnabled");
        autoReconnect = GetBolValue("autoReconnect");
        recentExpanded = GetBolValue("recentExpanded");
        categoryExpanded = GetBolValue("categoryExpanded");
        storageExpanded = GetBolValue("storageExpanded");
        bMsgBoxFirstTimeConnectSuccess = GetBolValue("bMsgBoxFirstTimeConnectSuccess");
        bStartServiceOnDeviceBoot = GetBolValue("bStartServiceOnDeviceBoot");
        bShowRemovableItemsFirst = GetBolValue("bShowRemovableItemsFirst");


        // On API 23 this turns bExpertWatch on in memory only. The stored value is left as it was
        // until UpdateExpertWatch or SaveAll runs.
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            bExpertWatch = true;
        }

        bQuickTextRecvCopyToCB = GetBolValue("bQuickTextRecvCopyToCB");
        iScheduleRemoveFileIndex = GetIntValue("iScheduleRemoveFileIndex");
        iSortBy = GetIntValue("iSortBy");
        iTotalFileSentSinceInstall = GetIntValue("iTotalFileSentSinceInstall");
        iTotalFileRecvSinceInstall = GetIntValue("iTotalFileRecvSinceInstall");
        ReloadUploadFolderInfo();
        ReloadSyncFolderInfo();
    }

    /**
     * Builds one key=value line per setting and overwrites .msa.0 in the public folder. Booleans
     * are written as 1 or 0. Only szProtectPwd is encoded, through EncodeText; every other value
     * is written as plain text. Write errors are swallowed.
     */
    public void SaveAllToPubCfgFileEnc() {
        String szConf = null;
        String szStrEnc = null;

        szStrEnc = EncodeText(szProtectPwd, "", 0);
        szConf = "";
        // Enums are saved as their numeric codes so that the loader can turn them back through
        // fromInt.
        szConf += "eConnectMode" + "=" + String.valueOf(eConnectMode.getCode()) + "\n";
        szConf += "eStationConnectMethodForService" + "=" + String.valueOf(eStationConnectMethodForService.getCode()) + "\n";
        szConf += "szConnProfile0" + "=" + aoConnProfile[0].BuildProfileString() + "\n";
        szConf += "szConnProfile1" + "=" + aoConnProfile[1].BuildProfileString() + "\n";
        szConf += "szConnProfile2" + "=" + aoConnProfile[2].BuildProfileString() + "\n";
        szConf += "szConnProfile3" + "=" + aoConnProfile[3].BuildProfileString() + "\n";
        szConf += "szConnProfile4" + "=" + aoConnProfile[4].BuildProfileString() + "\n";
        szConf += "szFriendlyName" + "=" + szFriendlyName + "\n";
        szConf += "szAppKey" + "=" + szAppKey + "\n";
        szConf += "szProtectPwd" + "=" + szStrEnc + "\n";
        szConf += "szDownloadFolderPath" + "=" + szDownloadFolderPath + "\n";

        if (bShowNotification) szConf += "bShowNotification" + "=1\n";
        else szConf += "bShowNotification" + "=0\n";

        if (bSendAllActiveNtfToPcWhenConnected) szConf += "bSendAllActiveNtfToPcWhenConnected" + "=1\n";
        else szConf += "bSendAllActiveNtfToPcWhenConnected" + "=0\n";

        if (bSendNtfTextOnly) szConf += "bSendNtfTextOnly" + "=1\n";
        else szConf += "bSendNtfTextOnly" + "=0\n";

        if (bShowRemovableItemsFirst) szConf += "bShowRemovableItemsFirst" + "=1\n";
        else szConf += "bShowRemovableItemsFirst" + "=0\n";

        if (bQuickTextRecvCopyToCB) szConf += "bQuickTextRecvCopyToCB" + "=1\n";
        else szConf += "bQuickTextRecvCopyToCB" + "=0\n";

        if (bExpertWatch) szConf += "bExpertWatch" + "=1\n";
        else szConf += "bExpertWatch" + "=0\n";

        if (bProtectPwd) szConf += "bProtectPwd" + "=1\n";
        else szConf += "bProtectPwd" + "=0\n";

        if (bAllowPhoneCall) szConf += "bAllowPhoneCall" + "=1\n";
        else szConf += "bAllowPhoneCall" + "=0\n";

        if (bAllowAccessNotifications) szConf += "bAllowAccessNotifications" + "=1\n";
        else szConf += "bAllowAccessNotifications" + "=0\n";

        if (bAllowShowContacts) szConf += "bAllowShowContacts" + "=1\n";
        else szConf += "bAllowShowContacts" + "=0\n";


        if (bMsgBoxFirstTimeConnectSuccess) szConf += "bMsgBoxFirstTimeConnectSuccess" + "=1\n";
        else szConf += "bMsgBoxFirstTimeConnectSuccess" + "=0\n";

        if (bStartServiceOnDeviceBoot) szConf += "bStartServiceOnDeviceBoot" + "=1\n";
        else szConf += "bStartServiceOnDeviceBoot" + "=0\n";

        szConf += "iScheduleRemoveFileIndex" + "=" + String.valueOf(iScheduleRemoveFileIndex) + "\n";
        szConf += "iSortBy" + "=" + String.valueOf(iSortBy) + "\n";
        szConf += "iTotalFileSentSinceInstall" + "=" + String.valueOf(iTotalFileSentSinceInstall) + "\n";
        szConf += "iTotalFileRecvSinceInstall" + "=" + String.valueOf(iTotalFileRecvSinceInstall) + "\n";
        // Each count line is written before its indexed lines. The loader depends on this order,
        // because reading a count line recreates the lists that the indexed lines then fill in.
        szConf += "iUploadFolderPathCount" + "=" + String.valueOf(iUploadFolderPathCount) + "\n";

        for (int i = 0; i < iUploadFolderPathCount; i++) {
            // Indexed keys carry the list position in the key, for example
            // alUploadFolderPath0=/storage/emulated/0/DCIM.
            szConf += "alUploadFolderPath" + String.valueOf(i) + "=" + alUploadFolderPath.get(i) + "\n";
        }

        for (int i = 0; i < iUploadFolderPathCount; i++) {
            szConf += "alUploadFolderLastCreateDate" + String.valueOf(i) + "=" + String.valueOf(alUploadFolderLastCreateDate.get(i)) + "\n";
        }

        for (int i = 0; i < iUploadFolderPathCount; i++) {
            szConf += "alUploadFolderIsEnabled" + String.valueOf(i) + "=" + (alUploadFolderIsEnabled.get(i).equals(true) ? "1" : "0") + "\n";
        }

        szConf += "iSyncFolderPathCount" + "=" + String.valueOf(iSyncFolderPathCount) + "\n";

        szConf += "iCurrentConnProfileId" + "=" + String.valueOf(iCurrentConnProfileId) + "\n";

        for (int i = 0; i < iSyncFolderPathCount; i++) {
            szConf += "alSyncFolderPath" + String.valueOf(i) + "=" + alSyncFolderPath.get(i) + "\n";
        }

        for (int i = 0; i < iSyncFolderPathCount; i++) {
            szConf += "alSyncFolderIsEnabled" + String.valueOf(i) + "=" + (alSyncFolderIsEnabled.get(i).equals(true) ? "1" : "0") + "\n";
        }

        // Makes sure the public folder exists before the FileWriter opens a file inside it.
        CreateAppPubFolderIfNotExists();
        File oFile = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/.msa.0");

        FileWriter oFW = null;
        try {
            oFW = new FileWriter(oFile, false);
            oFW.write(szConf);
            oFW.flush();
            oFW.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Treats the app as never set up while szConnProfile0 is absent. That key is written by
     * UpdateAllConnProfile, UpdateCurrentConnProfile with id 0, and SaveAll.
     */
    public boolean IsFirstTimeRun() {
        if (oPref.contains("szConnProfile0")) return false;
        return true;
    }

    public boolean IsPubCfgFileEncExist() {
        File oF = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/.msa.0");
        if (oF.exists()) return true;
        return false;
    }

    /**
     * Moves the config file from its old name without the leading dot to .msa.0. Nothing happens
     * if the old file is absent.
     */
    public void RenameOldToNewPubCfgFileEncIfExist() {
        File oF = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/msa.0");
        if (oF.exists()) {
            File oF2 = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/.msa.0");
            oF.renameTo(oF2);
        }
    }

    /**
     * Applies each line of .msa.0 to the matching field without writing to preferences. Callers
     * that want the values kept must save them afterwards.
     */
    public void LoadSettingsFromPubCfgFileEnc() {
        String[] aszConf = null;
        File oF = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/.msa.0");

        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(oF);
            // The whole file is read with a single read call into a buffer sized from the file
            // length. If the file is missing, buffer stays null, and the next block then leaves
            // szContent empty.
            buffer = new byte[(int) oF.length()];
            fis.read(buffer);
            fis.close();
        } catch (Exception ignored) {
        }

        String szContent = "";
        try {
            if (buffer.length > 0) szContent = new String(buffer);
        } catch (Exception ignored) {
        }

        aszConf = szContent.split("\n");

        for (int i = 0; i < aszConf.length; i++) {
            // Only lines that split into exactly two parts are used. A line such as
            // szFriendlyName= splits into one part, because trailing empty strings are dropped, so
            // that field keeps its current value. A value that contains '=' is skipped the same
            // way.
            String[] arr = aszConf[i].split("=");
            if (arr.length != 2) continue;
            switch (arr[0]) {
                case "eConnectMode":
                    eConnectMode = EConnectionMode.fromInt(Integer.valueOf(arr[1]));
                    break;
                case "eStationConnectMethodForService":
                    eStationConnectMethodForService = EStationConnectionMethod.fromInt(Integer.valueOf(arr[1]));
                    break;
                case "szConnProfile0":
                    aoConnProfile[0] = new ConnProfile(0, arr[1]);
                    break;
                case "szConnProfile1":
                    aoConnProfile[1] = new ConnProfile(1, arr[1]);
                    break;
                case "szConnProfile2":
                    aoConnProfile[2] = new ConnProfile(2, arr[1]);
                    break;
                case "szConnProfile3":
                    aoConnProfile[3] = new ConnProfile(3, arr[1]);
                    break;
                case "szConnProfile4":
                    aoConnProfile[4] = new ConnProfile(4, arr[1]);
                    break;
                case "szFriendlyName":
                    szFriendlyName = arr[1];
                    break;
                case "szAppKey":
                    szAppKey = arr[1];
                    break;
                // The path is checked exactly as in ReloadAll, and anything that is missing or not
                // a directory falls back to the default.
                case "szDownloadFolderPath":
                    szDownloadFolderPath = arr[1];
                    File oDF = new File(szDownloadFolderPath);
                    if (!oDF.exists()) {
                        szDownloadFolderPath = szDefaultDownloadFolderPath;
                    } else if (!oDF.isDirectory()) {
                        szDownloadFolderPath = szDefaultDownloadFolderPath;
                    }
                    oDownloadFolderPath = new File(szDownloadFolderPath);
                    break;
                case "bShowNotification":
                    bShowNotification = arr[1].equals("1");
                    break;
                case "bSendAllActiveNtfToPcWhenConnected":
                    bSendAllActiveNtfToPcWhenConnected = arr[1].equals("1");
                    break;
                case "bSendNtfTextOnly":
                    bSendNtfTextOnly = arr[1].equals("1");
                    break;
                case "bShowRemovableItemsFirst":
                    bShowRemovableItemsFirst = arr[1].equals("1");
                    break;
                case "bQuickTextRecvCopyToCB":
                    bQuickTextRecvCopyToCB = arr[1].equals("1");
                    break;
                case "bExpertWatch":
                    bExpertWatch = arr[1].equals("1");
                    break;
                case "bProtectPwd":
                    bProtectPwd = arr[1].equals("1");
                    break;
                case "bAllowPhoneCall":
                    bAllowPhoneCall = arr[1].equals("1");
                    break;
                case "bAllowAccessNotifications":
                    bAllowAccessNotifications = arr[1].equals("1");
                    break;
                case "bAllowShowContacts":
                    bAllowShowContacts = arr[1].equals("1");
                    break;
                case "bMsgBoxFirstTimeConnectSuccess":
                    bMsgBoxFirstTimeConnectSuccess = arr[1].equals("1");
                    break;
                case "bStartServiceOnDeviceBoot":
                    bStartServiceOnDeviceBoot = arr[1].equals("1");
                    break;
                case "iScheduleRemoveFileIndex":
                    iScheduleRemoveFileIndex = Integer.parseInt(arr[1]);
                    break;
                case "iTotalFileSentSinceInstall":
                    iTotalFileSentSinceInstall = Integer.parseInt(arr[1]);
                    break;
                case "iTotalFileRecvSinceInstall":
                    iTotalFileRecvSinceInstall = Integer.parseInt(arr[1]);
                    break;
                case "iCurrentConnProfileId":
                    iCurrentConnProfileId = Integer.parseInt(arr[1]);
                    break;
                // Recreates all three upload lists with placeholder entries, so that the indexed
                // lines that follow have a slot for set(). For example, iUploadFolderPathCount=2
                // gives two empty paths, two current timestamps and two false flags.
                case "iUploadFolderPathCount":
                    iUploadFolderPathCount = Integer.parseInt(arr[1]);
                    alUploadFolderPath.clear();
                    alUploadFolderLastCreateDate.clear();
                    alUploadFolderIsEnabled.clear();
                    for (int j = 0; j < iUploadFolderPathCount; j++) {
                        alUploadFolderPath.add("");
                        alUploadFolderLastCreateDate.add(Util.GetNow(0).getTime());
                        alUploadFolderIsEnabled.add(false);
                    }
                    break;
                // Does the same for the two sync lists, with empty paths and false flags.
                case "iSyncFolderPathCount":
                    iSyncFolderPathCount = Integer.parseInt(arr[1]);
                    alSyncFolderPath.clear();
                    alSyncFolderIsEnabled.clear();
                    for (int j = 0; j < iSyncFolderPathCount; j++) {
                        alSyncFolderPath.add("");
                        alSyncFolderIsEnabled.add(false);
                    }
                    break;
                default:
                    // these two keys are matched by hash code and content
                    if (arr[0].hashCode() == 2083460021 && arr[0].equals("szProtectPwd")) {
                        // The stored password is hex text produced by EncodeText. DecodeEncText
                        // reverses it.
                        szProtectPwd = DecodeEncText(arr[1], "");
                    } else if (arr[0].hashCode() == 1180846174 && arr[0].equals("iSortBy")) {
                        iSortBy = Integer.parseInt(arr[1]);
                    }
                    break;
            }


            // These prefix checks run after the switch for every line. The indexed keys fall
            // through to the default case and are handled here. For example,
            // alSyncFolderIsEnabled2=1 sets index 2 of alSyncFolderIsEnabled to true.
            if (arr[0].startsWith("alUploadFolderPath")) {
                int iIndex = Integer.parseInt(arr[0].replace("alUploadFolderPath", ""));
                alUploadFolderPath.set(iIndex, arr[1]);
            }
            if (arr[0].startsWith("alUploadFolderLastCreateDate")) {
                int iIndex = Integer.parseInt(arr[0].replace("alUploadFolderLastCreateDate", ""));
                // The saved timestamp value is not parsed. Every entry gets the current time
                // instead.
                alUploadFolderLastCreateDate.set(iIndex, Util.GetNow(0).getTime());
            }
            if (arr[0].startsWith("alUploadFolderIsEnabled")) {
                int iIndex = Integer.parseInt(arr[0].replace("alUploadFolderIsEnabled", ""));
                if (arr[1].equals("1")) {
                    alUploadFolderIsEnabled.set(iIndex, true);
                } else {
                    alUploadFolderIsEnabled.set(iIndex, false);
                }
            }
            if (arr[0].startsWith("alSyncFolderPath")) {
                int iIndex = Integer.parseInt(arr[0].replace("alSyncFolderPath", ""));
                alSyncFolderPath.set(iIndex, arr[1]);
            }
            if (arr[0].startsWith("alSyncFolderIsEnabled")) {
                int iIndex = Integer.parseInt(arr[0].replace("alSyncFolderIsEnabled", ""));
                if (arr[1].equals("1")) {
                    alSyncFolderIsEnabled.set(iIndex, true);
                } else {
                    alSyncFolderIsEnabled.set(iIndex, false);
                }
            }
        } // for
    }

    /**
     * Removes the outgoing items that belong to the folder transfer first, then the
     * folder-transfer row itself.
     */
    public void DelFolderTxRequest(long lFolderTxId) {
        oDbTbItemsOut.DeleteByFolderTxId(lFolderTxId);
        oDbTbFolderTx.delete(lFolderTxId);
    }

    /**
     * Keeps only the folder-transfer rows whose ids still appear among the outgoing items. When no
     * item refers to any folder transfer, the whole table is cleared.
     */
    public void DelUnusedFolderTxId() {
        try {
            if (oDbTbFolderTx == null || oDbTbItemsOut == null) return;
            ArrayList alUniqueFolderTxId = oDbTbItemsOut.getAllUniqueFolderTxId();
            if (alUniqueFolderTxId == null) return;
            if (alUniqueFolderTxId.size() > 0)
                oDbTbFolderTx.DeleteUnusedId(alUniqueFolderTxId);
            else oDbTbFolderTx.deleteAll();
        } catch (Exception ignored) {
        }

    }

    /**
     * Removes only direct children whose extension is .tmp, compared without regard to case.
     * Subfolders are not entered, and every failure is swallowed.
     */
    public void DelAllTmpFileInTargetFolder(String szTargetFolderFullPath) {
        if (szTargetFolderFullPath == null) return;
        try {
            File oF = new File(szTargetFolderFullPath);
            if (!oF.exists()) return;
            if (!oF.isDirectory()) return;

            File[] aoFiles = oF.listFiles();
            if (aoFiles == null) return;
            for (int i = 0; i < aoFiles.length; i++) {

                if (aoFiles[i].isDirectory()) continue;
                String szExt = aoFiles[i].getPath().substring(aoFiles[i].getPath().lastIndexOf(".")).toLowerCase();
                if (szExt.equals(".tmp")) {
                    try {
                        aoFiles[i].delete();
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the three parallel lists from indexed preference keys. Missing entries read as "",
     * 0 or false.
     */
    public void ReloadUploadFolderInfo() {
        alUploadFolderPath.clear();
        alUploadFolderLastCreateDate.clear();
        alUploadFolderIsEnabled.clear();

        iUploadFolderPathCount = GetIntValue("iUploadFolderPathCount");
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            alUploadFolderPath.add(GetStringValue("alUploadFolderPath" + String.valueOf(i)));
        }
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            alUploadFolderLastCreateDate.add(GetLongValue("alUploadFolderLastCreateDate" + String.valueOf(i)));
        }
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            alUploadFolderIsEnabled.add(GetBolValue("alUploadFolderIsEnabled" + String.valueOf(i)));
        }
    }

    /**
     * The count is taken from the path list, so the date and flag lists must hold at least as many
     * entries. Indexed keys beyond the new count are not removed; they are just ignored by the
     * next reload.
     */
    public void SaveUploadFolderInfo() {
        iUploadFolderPathCount = alUploadFolderPath.size();
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            SetStringValue("alUploadFolderPath" + String.valueOf(i), alUploadFolderPath.get(i));
        }
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(i), alUploadFolderLastCreateDate.get(i));
        }
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            SetBolValue("alUploadFolderIsEnabled" + String.valueOf(i), alUploadFolderIsEnabled.get(i));
        }
        // The count is stored last, after all its indexed entries have been written.
        SaveUploadFolderCount();
    }

    public void ReloadSyncFolderInfo() {
        alSyncFolderPath.clear();
        alSyncFolderIsEnabled.clear();

        iSyncFolderPathCount = GetIntValue("iSyncFolderPathCount");
        for (int i = 0; i < iSyncFolderPathCount; i++) {
            alSyncFolderPath.add(GetStringValue("alSyncFolderPath" + String.valueOf(i)));
        }
        for (int i = 0; i < iSyncFolderPathCount; i++) {
            alSyncFolderIsEnabled.add(GetBolValue("alSyncFolderIsEnabled" + String.valueOf(i)));
        }
    }

    public void SaveSyncFolderInfo() {
        iSyncFolderPathCount = alSyncFolderPath.size();
        for (int i = 0; i < iSyncFolderPathCount; i++) {
            SetStringValue("alSyncFolderPath" + String.valueOf(i), alSyncFolderPath.get(i));
        }

        for (int i = 0; i < iSyncFolderPathCount; i++) {
            SetBolValue("alSyncFolderIsEnabled" + String.valueOf(i), alSyncFolderIsEnabled.get(i));
        }
        SaveSyncFolderCount();
    }

    /**
     * Writes the core settings in one pass. Flags such as notifications, SMS, sorting and the card
     * states are saved only by their own methods.
     */
    public void SaveAll() {
        UpdateConnectMode();
        UpdateConnectMethodForService();
        UpdateAppKey();
        UpdateAllConnProfile();
        UpdateFriendlyName();
        UpdateDownloadFolderPath();
        UpdateSortBy();
        UpdateExpertWatch();
        UpdateProtectPwd();

        UpdateAllowPhoneCall();
        UpdateQuickTextRecvCopyToCB();
        UpdateStartServiceOnDeviceBoot();
        UpdateTotalFileSentRecvSinceInstall();
        SaveUploadFolderInfo();
        SaveSyncFolderInfo();
    }

    public void UpdateTotalFileSentRecvSinceInstall() {
        SetIntValue("iTotalFileRecvSinceInstall", iTotalFileRecvSinceInstall);
        SetIntValue("iTotalFileSentSinceInstall", iTotalFileSentSinceInstall);
    }

    public void SaveUploadFolderCount() {
        SetIntValue("iUploadFolderPathCount", iUploadFolderPathCount);
    }

    public void SaveSyncFolderCount() {
        SetIntValue("iSyncFolderPathCount", iSyncFolderPathCount);
    }

    /**
     * Counts a folder only if it is enabled and its path currently exists on disk.
     */
    public int NumOfUploadFoldersEnabled() {
        int iCount = 0;
        for (int i = 0; i < iUploadFolderPathCount; i++) {
            if (new File(alUploadFolderPath.get(i)).exists() && alUploadFolderIsEnabled.get(i) == true)
                iCount++;
        }
        return iCount;
    }

    public int NumOfSyncFoldersEnabled() {
        int iCount = 0;
        for (int i = 0; i < iSyncFolderPathCount; i++) {
            if (new File(alSyncFolderPath.get(i)).exists() && alSyncFolderIsEnabled.get(i) == true)
                iCount++;
        }
        return iCount;
    }

    public void UpdateAllConnProfile() {
        SetStringValue("szConnProfile0", aoConnProfile[0].BuildProfileString());
        SetStringValue("szConnProfile1", aoConnProfile[1].BuildProfileString());
        SetStringValue("szConnProfile2", aoConnProfile[2].BuildProfileString());
        SetStringValue("szConnProfile3", aoConnProfile[3].BuildProfileString());
        SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
        SetIntValue("iCurrentConnProfileId", iCurrentConnProfileId);
    }
    /**
     * Writes the current profile and every profile with a higher index. For example, id 2 writes
     * profiles 2, 3 and 4, while id 0 writes all five. An id outside 0 to 4 writes no profile but
     * is still stored.
     */
    public void UpdateCurrentConnProfile() {
        switch (iCurrentConnProfileId) {
            case 0:
                SetStringValue("szConnProfile0", aoConnProfile[0].BuildProfileString());
                SetStringValue("szConnProfile1", aoConnProfile[1].BuildProfileString());
                SetStringValue("szConnProfile2", aoConnProfile[2].BuildProfileString());
                SetStringValue("szConnProfile3", aoConnProfile[3].BuildProfileString());
                SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
                break;
            case 1:
                SetStringValue("szConnProfile1", aoConnProfile[1].BuildProfileString());
                SetStringValue("szConnProfile2", aoConnProfile[2].BuildProfileString());
                SetStringValue("szConnProfile3", aoConnProfile[3].BuildProfileString());
                SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
                break;
            case 2:
                SetStringValue("szConnProfile2", aoConnProfile[2].BuildProfileString());
                SetStringValue("szConnProfile3", aoConnProfile[3].BuildProfileString());
                SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
                break;
            case 3:
                SetStringValue("szConnProfile3", aoConnProfile[3].BuildProfileString());
                SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
                break;
            case 4:
                SetStringValue("szConnProfile4", aoConnProfile[4].BuildProfileString());
                break;
        }
        SetIntValue("iCurrentConnProfileId", iCurrentConnProfileId);
    }

    public void UpdateFriendlyName() {
        SetStringValue("szFriendlyName", szFriendlyName);
    }

    public void UpdateConnectMethodForService() {
        SetIntValue("eStationConnectMethodForService", eStationConnectMethodForService.getCode());
    }

    public void UpdateConnectMode() {
        SetIntValue("eConnectMode", eConnectMode.getCode());
    }

    /**
     * Sets the mode and stores its code in one step.
     */
    public void applyMode(EConnectionMode eMode) {
        eConnectMode = eMode;
        UpdateConnectMode();
    }

    public void UpdateAppKey() {
        SetStringValue("szAppKey", szAppKey);
    }

    public void UpdateProtectPwd() {
        SetBolValue("bProtectPwd", bProtectPwd);
        SetStringValue("szProtectPwd", szProtectPwd);
    }

    public void UpdateAllowPhoneCall() {
        SetBolValue("bAllowPhoneCall", bAllowPhoneCall);
    }

    public void UpdateAccessNotifications() {
        SetBolValue("bAllowAccessNotifications", bAllowAccessNotifications);
    }

    public void UpdateAllowShowContacts() {
        SetBolValue("bAllowShowContacts", bAllowShowContacts);
    }

    public void UpdateDownloadFolderPath() {
        SetStringValue("szDownloadFolderPath", szDownloadFolderPath);
    }

    /**
     * True only when the current profile has both a station IP and a port.
     */
    public Boolean LastGoodMUIpPortReady() {
        if (aoConnProfile[iCurrentConnProfileId].szStationIp.isEmpty()) return false;
        if (aoConnProfile[iCurrentConnProfileId].szPort.isEmpty()) return false;
        return true;
    }

    public void UpdateShowNotification() {
        SetBolValue("bShowNotification", bShowNotification);
    }

    public void UpdateSendAllActiveNtfToPcWhenConnected() {
        SetBolValue("bSendAllActiveNtfToPcWhenConnected", bSendAllActiveNtfToPcWhenConnected);
    }

    public void UpdateSendNtfTextOnly() {
        SetBolValue("bSendNtfTextOnly", bSendNtfTextOnly);
    }

    public void saveSmsRead() {
        SetBolValue("smsReadEnabled", smsReadEnabled);
    }

    public void saveSmsSend() {
        SetBolValue("smsSendEnabled", smsSendEnabled);
    }

    public void saveAutoReconnect() {
        SetBolValue("autoReconnect", autoReconnect);
    }

    // SendFileActivity's card states (expanded or not)
    public boolean recentExpanded = false;
    public boolean categoryExpanded = false;
    public boolean storageExpanded = false;
    // ShowTargetFoldersActivity's saved list position
    public int savedScroll = 0;

    /**
     * Stores the three card-expanded flags, which ReloadAll reads back. savedScroll is kept in
     * memory only.
     */
    public void save() {
        SetBolValue("recentExpanded", recentExpanded);
        SetBolValue("categoryExpanded", categoryExpanded);
        SetBolValue("storageExpanded", storageExpanded);
    }

    public void saveFilterMode() {
        SetIntValue("filterMode", filterMode);
    }

    public void saveSortMode() {
        SetIntValue("sortMode", sortMode);
    }

    public void saveSortField() {
        SetIntValue("sortField", sortField);
    }

    public void saveSortOrder() {
        SetIntValue("sortOrder", sortOrder);
    }

    public void saveFolderFirst() {
        SetIntValue("folderFirst", folderFirst);
    }

    public void saveSortDirection() {
        SetIntValue("sortDirection", sortDirection);
    }

    /**
     * getRunning returns a Boolean. Comparing against Boolean.TRUE treats null as not running.
     */
    public boolean isConnectionAlive() {
        return oService != null && Boolean.TRUE.equals(oService.getRunning());
    }

    public void UpdateQuickTextRecvCopyToCB() {
        SetBolValue("bQuickTextRecvCopyToCB", bQuickTextRecvCopyToCB);
    }

    public void UpdateExpertWatch() {
        SetBolValue("bExpertWatch", bExpertWatch);
    }

    public void UpdateMsgBoxFirstTimeConnectSuccess() {
        SetBolValue("bMsgBoxFirstTimeConnectSuccess", bMsgBoxFirstTimeConnectSuccess);
    }

    public void UpdateStartServiceOnDeviceBoot() {
        SetBolValue("bStartServiceOnDeviceBoot", bStartServiceOnDeviceBoot);
    }

    public void UpdateScheduleRemoveFile() {
        SetIntValue("iScheduleRemoveFileIndex", iScheduleRemoveFileIndex);
    }

    public void UpdateSortBy() {
        SetIntValue("iSortBy", iSortBy);
    }


    /**
     * Missing keys give an empty string, so callers never get null from this helper.
     */
    public String GetStringValue(String szKey) {
        return new String(oPref.getString(szKey, ""));
    }

    public Boolean GetBolValue(String szKey) {
        return oPref.getBoolean(szKey, false);
    }

    public int GetIntValue(String szKey) {
        return oPref.getInt(szKey, 0);
    }

    public long GetLongValue(String szKey) {
        return oPref.getLong(szKey, 0);
    }

    /**
     * apply() writes to disk asynchronously. Use commit() when the value must be on disk before
     * going on.
     */
    public void SetStringValue(String szKey, String szValue) {
        oEditor.putString(szKey, szValue);
        oEditor.apply();
    }

    public void SetBolValue(String szKey, Boolean bValue) {
        oEditor.putBoolean(szKey, bValue);
        oEditor.apply();
    }

    public void SetIntValue(String szKey, int iValue) {
        oEditor.putInt(szKey, iValue);
        oEditor.apply();
    }

    public void SetLongValue(String szKey, Long lValue) {
        oEditor.putLong(szKey, lValue);
        oEditor.apply();
    }

    /**
     * Writes the pending state synchronously. The success result is discarded.
     */
    public void commit() {
        oEditor.commit();
    }

    /**
     * Counts files and folders in the download folder. The config file and any file ending in .tmp
     * are skipped. For example, a.jpg, b.tmp, .msa.0 and a subfolder give 2.
     */
    public int ItemCountInReceiveFolder() {
        int iCount = 0;
        File oF = new File(szDownloadFolderPath);
        if (!oF.isDirectory()) return 0;

        File[] aoF = oF.listFiles();
        if (aoF == null) return 0;
        for (File of : aoF) {
            if (of.isFile()) {
                String szFileName = of.getName().toLowerCase();
                if (szFileName.equals(".msa.0")) continue;
                if (of.getPath().lastIndexOf(".") >= 0) {
                    String szExt = of.getPath().substring(of.getPath().lastIndexOf(".")).toLowerCase();
                    if (szExt.equals(".tmp")) continue;
                }
            } else if (!of.isDirectory()) continue;
            iCount++;
        }
        return iCount;
    }

    /**
     * Counts files whose names start with _QT, matched with case, and end in .txt, matched without
     * case. For example, _QT1.txt counts but _qt1.txt does not.
     */
    public int QuickTextFileCountInReceiveFolder() {
        int iCount = 0;
        File oF = new File(szDownloadFolderPath);
        if (!oF.isDirectory()) return 0;

        File[] aoF = oF.listFiles();
        if (aoF == null) return 0;
        for (File of : aoF) {
            if (!of.isFile()) continue;
            String szFileName = of.getName().toLowerCase();
            if (szFileName.equals(".msa.0")) continue;
            if (!of.getName().startsWith("_QT")) continue;
            String szExt = of.getPath().substring(of.getPath().lastIndexOf(".")).toLowerCase();
            if (szExt.equals(".txt")) iCount++;
        }
        return iCount;
    }


    public String AppDefaultDirPath() {
        return oContextMain.getFilesDir().getAbsolutePath();
    }

    /**
     * With the flag set, deletes every file in the app's files folder whose lowercased name
     * contains quicktext and ends in .txt. Otherwise it deletes only the file at the given path.
     */
    public void DelQuickTextFileInAppDir(String szQuickTextFileName, boolean bDelAllQuickTextFiles) {
        if (bDelAllQuickTextFiles) {
            try {
                File oDir = oContextMain.getFilesDir();
                File[] aoF = oDir.listFiles();
                if (aoF == null) return;
                for (int i = 0; i < aoF.length; i++) {
                    if (aoF[i].isDirectory()) continue;
                    if (!aoF[i].getName().toLowerCase().contains("quicktext")) continue;
                    if (!aoF[i].getName().toLowerCase().endsWith(".txt")) continue;
                    try {
                        aoF[i].delete();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        } else {
            if (szQuickTextFileName == null) return;
            File oF = new File(szQuickTextFileName);
            if (oF.exists())
                try {
                    oF.delete();
                } catch (Exception ignored) {
                }
        }
    }

    /**
     * Free space in bytes, found as block size times available blocks. StatFs throws if the path
     * does not exist.
     */
    public long AvailableStorageSize(String szPath) {
        StatFs oStat = new StatFs(szPath);
        long lBytesPerBlock = oStat.getBlockSize();
        long lAvailableBlocks = oStat.getAvailableBlocks();
        return lBytesPerBlock * lAvailableBlocks;
    }

    /**
     * Prepends the pad character until the length is reached. Longer input is returned as it is;
     * for example, leftPad("a", 2, '0') gives "0a".
     */
    public static String leftPad(String szInputValue, int iLength, char cPadCharacter) {
        String szPaddedString = szInputValue;
        while (szPaddedString.length() < iLength) {
            szPaddedString = cPadCharacter + szPaddedString;
        }

        return szPaddedString;
    }

    /**
     * XORs the text with the key, then writes each byte as two hex digits. A byte of 10 gives "a",
     * which is padded to "0a".
     */
    public static String EncodeText(String sz, String szKey, int iKeyIndex) {
        String szEncoded = "";
        byte[] arr = EncodeTextToArray(sz, szKey, iKeyIndex);
        for (int i = 0; i < arr.length; i++) {
            szEncoded += leftPad(Integer.toString(arr[i], 16), 2, '0');
        }
        return szEncoded;
    }

    /**
     * Works on a fresh byte array from getBytes, so the caller's string is untouched. The
     * iKeyIndex argument is overwritten inside the loop and has no effect on the result.
     */
    public static byte[] EncodeTextToArray(String sz, String szKey, int iKeyIndex) {
        byte[] arr = sz.getBytes();
        int iKeyStrCounter = 0;

        for (int i = 0; i < arr.length; i++) {
            // The key is used from its end backwards and wraps around. With key abc, bytes 0, 1, 2
            // and 3 are XORed with c, b, a and c.
            iKeyStrCounter -= 1;
            if (iKeyStrCounter < 0) {
                iKeyStrCounter = szKey.length() - 1;
            }
            iKeyIndex = 0;
            iKeyIndex = szKey.charAt(iKeyStrCounter);
            arr[i] = (byte) (arr[i] ^ (byte) (szKey.charAt(iKeyStrCounter)));
        }

        return arr;
    }

    /**
     * Works on a clone, so the caller's array is never changed. When iStopAfter is positive, only
     * that many leading bytes are XORed. For example, 5 bytes with iStopAfter 2 change bytes 0 and
     * 1 and copy the rest unchanged.
     */
    public static byte[] EncodeArrayToArray(byte[] arr, String szKey, int iKeyIndex, int iStopAfter) {
        byte[] arrEncoded = arr.clone();
        int iKeyStrCounter = 0;
        int iCounter = 0;

        for (int i = 0; i < arr.length; i++) {
            iKeyStrCounter -= 1;
            if (iKeyStrCounter < 0) {
                iKeyStrCounter = szKey.length() - 1;
            }
            arrEncoded[i] = (byte) (arrEncoded[i] ^ (byte) (szKey.charAt(iKeyStrCounter)));
            if (iStopAfter > 0) {
                iCounter++;
                if (iCounter == iStopAfter) break;
            }
        }

        return arrEncoded;
    }

    /**
     * Parses the text as hex pairs, then XORs them with the key in the same reverse order as
     * EncodeTextToArray. Because XOR undoes itself, this returns the text that was encoded. For
     * odd-length input, the last character is dropped by the integer division.
     */
    public static String DecodeEncText(String sz, String szKey) {
        byte[] bytes = new byte[sz.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(sz.substring(2 * i, 2 * i + 2), 16) & 0xFF);
        }

        int j = 0;
        for (int i = 1; i <= sz.length() / 2; i++) {
            j--;
            // j starts at 0, so the first step resets it to the key length and uses the last key
            // character. This keeps decoding in line with the encoder's key order.
            if (j < 1) {
                j = szKey.length();
            }
            bytes[i - 1] = (byte) (bytes[i - 1] ^ (byte) (szKey.charAt(j - 1)));
        }
        return new String(bytes);
    }

    public boolean IsPlugged() {
        boolean isPlugged = false;
        if (oContextMain != null) {
            // Registering with a null receiver just returns the sticky battery intent, so nothing
            // has to be unregistered later.
            Intent intent = oContextMain.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

            // The wireless plug constant exists from API 17, so it is checked only above API 16.
            if (android.os.Build.VERSION.SDK_INT > 16) {
                isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
        }

        return isPlugged;
    }

    /**
     * Returns an empty string for zero or negative sizes, and the bare number of bytes below 1024.
     * Each loop step shifts the value right by 10 bits, which is a division by 1024.
     */
    public String FormatFileSize(long bytes) {
        if (bytes <= 0) return "";

        long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        if (absB < 1024) {
            return bytes + "";
        }
        long value = absB;
        CharacterIterator ci = new StringCharacterIterator("");

        for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
            value >>= 10;
            ci.next();
        }
        double d = value * Long.signum(bytes) / 1024.0;
        return String.format("", d, ci.current());
    }

    /**
     * Maps the three rotation tags to degrees. Every other value, including normal and the flip
     * tags, gives 0.
     */
    private int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * A string starting with "/" is read as a file path, and anything else as a content URI.
     * Reading from a stream needs API 24, so older devices get 0 for URIs. Every error also gives
     * 0.
     */
    public int GetImageOrientationInDegrees(String szDocUriOrFullPathFileName) {
        ExifInterface exif = null;
        InputStream is = null;
        try {
            if (szDocUriOrFullPathFileName.startsWith("/")) {
                exif = new ExifInterface(szDocUriOrFullPathFileName);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    is = oContextMain.getContentResolver().openInputStream(Uri.parse(szDocUriOrFullPathFileName));
                    if (is == null) return 0;
                    exif = new ExifInterface(is);
                } else {
                    return 0;
                }
            }
            // A missing tag defaults to 1, which is the normal orientation, and so maps to 0
            // degrees.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            if (is != null) is.close();
            return exifToDegrees(orientation);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Rotates the whole bitmap around the origin with filtering, and createBitmap recomputes the
     * bounds. At 90 degrees a 400x300 source becomes 300x400.
     */
    public Bitmap RotateImage(Bitmap source, String szDocUriOrFullPathFileName, int degress) {
        Matrix matrix = new Matrix();
        matrix.preRotate(degress);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * For a file path, the file must exist and must not already be queued, otherwise the result is
     * null. For a URI, the stream is opened once only to check that it can be read, and no
     * duplicate check is made. Failures return null.
     */
    public PawItem DbAddNewItemOut(String szDocUriOrFullPathFileName, int iNotificationId, PawItem.ItemType eType) {
        boolean bIsFullPathFileName = szDocUriOrFullPathFileName.startsWith("/");
        long lFileSizeInBytes = 0;
        if (bIsFullPathFileName) {
            File oF = new File(szDocUriOrFullPathFileName);
            if (oF.exists() && oF.length() >= 0) {
                lFileSizeInBytes = oF.length();
                if (!oDbTbItemsOut.isFileItemExists(szDocUriOrFullPathFileName)) {
                    // The current time is stored with each new item, which is written to the
                    // outgoing-items table.
                    PawItem oNewItem = new PawItem(eType, szDocUriOrFullPathFileName, iNotificationId, lFileSizeInBytes, Util.GetNow(0).getTime());
                    oDbTbItemsOut.insert(oNewItem);
                    return oNewItem;
                } else return null;
            } else return null;
        } else {
            try {
                Uri oUri = Uri.parse(szDocUriOrFullPathFileName);
                InputStream oIs = oContextMain.getContentResolver().openInputStream(oUri);
                if (oIs == null) return null;
                oIs.close();
                lFileSizeInBytes = oUtil.getFileSizeFromUri(oUri);
                PawItem oNewItem = new PawItem(eType, szDocUriOrFullPathFileName, iNotificationId, lFileSizeInBytes, Util.GetNow(0).getTime());
                oDbTbItemsOut.insert(oNewItem);
                return oNewItem;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    public PawItem DbAddNewDummyItemOutForFolderTxP2p(long lFolderTransferId) {
        // Zero-size placeholder typed for P2P. lastUsed holds the folder-transfer id here, and the
        // notification id is -1.
        PawItem oNewItem = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P, MSA_EMPTY_FOLDER_DUMMY_FILE, -1, 0l, Util.GetNow(0).getTime());
        oNewItem.lastUsed = lFolderTransferId;
        oDbTbItemsOut.insert(oNewItem);
        return oNewItem;
    }

    public PawItem DbAddNewDummyItemOutForFolderTx(long lFolderTransferId) {
        // Same as the P2P variant, except that the item type is the one for items added in the
        // app.
        PawItem oNewItem = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, MSA_EMPTY_FOLDER_DUMMY_FILE, -1, 0l, Util.GetNow(0).getTime());
        oNewItem.lastUsed = lFolderTransferId;
        oDbTbItemsOut.insert(oNewItem);
        return oNewItem;
    }

    /**
     * Only file paths are accepted, since the size comes from File.length(). Returns null if the
     * file does not exist.
     */
    public PawItem DbAddNewItemOutForFolderTx(String szDocUriOrFullPathFileName, long lFolderTransferId, PawItem.ItemType eType) {
        File oF = new File(szDocUriOrFullPathFileName);
        if (oF.exists() && oF.length() >= 0) {
            PawItem oNewItem = new PawItem(eType, szDocUriOrFullPathFileName, -1, oF.length(), Util.GetNow(0).getTime());
            oNewItem.lastUsed = lFolderTransferId;
            oDbTbItemsOut.insert(oNewItem);
            return oNewItem;
        }
        return null;
    }

    /**
     * Returns null unless the path is an existing directory. Otherwise it stores and returns a new
     * folder-transfer row stamped with the current time.
     */
    public FolderEntry2 DbAddNewFolderTx(String szFolderPath, boolean bIncludeSubFolder, boolean bIsP2p) {
        File oF = new File(szFolderPath);
        if (!oF.isDirectory()) return null;
        if (!oF.exists()) return null;
        FolderEntry2 oNewFTxItem = new FolderEntry2(bIncludeSubFolder, szFolderPath, Util.GetNow(0).getTime(), bIsP2p);
        oDbTbFolderTx.insert(oNewFTxItem);
        return oNewFTxItem;
    }

    /**
     * Looks only in the in-memory map. Returns null when the folder has no granted tree URI.
     */
    public String getSAFMapUri(String szFolderPath) {
        SafMapRow oSAFMapItem = (SafMapRow) dicSAFMap.get(szFolderPath);
        if (oSAFMapItem == null) return null;
        return oSAFMapItem.safUri;
    }

    /**
     * Inserts a row only when the folder has none, so an existing URI for that folder is never
     * replaced. The cache map is updated together with the table.
     */
    public void DbAddNewSAFMapPathUri(String szFolderPath, String szSAFUri) {
        if (oDbTbSAFMap == null) return;
        if (!oDbTbSAFMap.hasFolder(szFolderPath)) {
            SafMapRow oNewItem = new SafMapRow(szFolderPath, szSAFUri);
            oDbTbSAFMap.insertRow(oNewItem);
            if (dicSAFMap != null) dicSAFMap.put(szFolderPath, oNewItem);
        }
    }

    /**
     * Files on removable storage are deleted through the Storage Access Framework, using the tree
     * URI stored for their mount folder. Other files use File.delete. After a successful delete, a
     * MediaRefresher is created for the file. Every failure returns silently.
     */
    public void RemoveFile(File oFile) {
        if (oUtil.IsFileOrFolderInRemovableStorage(oFile.getAbsolutePath())) {
            String szMountFolderPath = oUtil.getFileFolderMountStoragePath(oFile.getAbsolutePath());
            if (szMountFolderPath == null) return;
            String szSafUri = getSAFMapUri(szMountFolderPath);
            if (szSafUri == null || szSafUri.isEmpty()) return;
            Uri oSafUri = Uri.parse(szSafUri);
            if (!oSafUri.toString().toUpperCase().endsWith("")) return;
            String szFileAbsPath = oFile.getAbsolutePath();
            szMountFolderPath = oUtil.getFileFolderMountStoragePath(oFile.getAbsolutePath());
            if (szMountFolderPath == null) return;
            // Cuts the mount prefix off the absolute path. For example,
            // /storage/1234-5678/DCIM/a.jpg with mount /storage/1234-5678 becomes DCIM/a.jpg,
            // which splits into DCIM and a.jpg.
            int I = szFileAbsPath.indexOf(szMountFolderPath);
            szFileAbsPath = szFileAbsPath.substring(I + szMountFolderPath.length());
            if (szFileAbsPath.startsWith("/")) szFileAbsPath = szFileAbsPath.substring(1);
            String[] arrFiles = szFileAbsPath.split("/");

            DocumentFile oDoc = DocumentFile.fromTreeUri(oContextMain, oSafUri);
            // Walks down every component except the last one, which is the file itself. If any
            // folder is not found, the walk stops and the method returns.
            for (int i = 0; i < arrFiles.length - 1; i++) {
                oDoc = oDoc.findFile(arrFiles[i]);
                if (oDoc == null) break;
            }
            if (oDoc == null) return;

            Uri oUri = oDoc.getUri();
            String szDocId = oUri.toString();
            szDocId += "" + oFile.getName();

            Uri deleteUri = Uri.parse(szDocId);
            try {
                boolean bDeleteOK = DocumentsContract.deleteDocument(oContextMain.getContentResolver(), deleteUri);
                if (bDeleteOK) {
                    MediaRefresher oMediaScan = new MediaRefresher(oContextMain, oFile, null);
                }
            } catch (Exception ignored) {
            }
        } else {
            try {
                boolean bDeleteOK = oFile.delete();
                if (bDeleteOK) {
                    MediaRefresher oMediaScan = new MediaRefresher(oContextMain, oFile, null);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Converts the current keep setting into days. -2 deletes the file at once, other negative
     * values do nothing, and a positive value adds one schedule row unless the file is already
     * scheduled.
     */
    public void DbAddNewScheduleRemoveFile(String szFullPathFileName) {
        if (oDbTbScheduleRemoveFile == null) return;
        int iKeepDays = ConvertScheduleRemoveFileIndexToDays();

        File oFile = new File(szFullPathFileName);
        if (iKeepDays == -2) {
            if (oFile.exists()) RemoveFile(oFile);
            return;
        }

        if (iKeepDays < 0) return;
        if (!oFile.exists()) return;
        if (oDbTbScheduleRemoveFile.isScheduled(szFullPathFileName)) return;
        ScheduleRow oNewItem = new ScheduleRow(szFullPathFileName, iKeepDays, Util.GetNow(0).getTime());
        oDbTbScheduleRemoveFile.insertRow(oNewItem);
    }

    public void DbProcessScheduleRemoveFile() {
        if (oDbTbScheduleRemoveFile == null) return;
        // Passes this object so the expired-row handling can use its methods.
        oDbTbScheduleRemoveFile.removeExpired(this);
    }

    /**
     * From API 21 on, the small silhouette drawable is used. Older versions use the launcher icon.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= 21);
        return useWhiteIcon ? R.drawable.logo_silhouette_16x16 : R.mipmap.ic_launcher;
    }

    /**
     * Maps the menu index to days: 0 gives -1 (keep), 1 gives -2 (remove at once), and 2 to 8 give
     * 1, 3, 7, 30, 90, 180 and 365. Any other index gives -1.
     */
    private int ConvertScheduleRemoveFileIndexToDays() {
        switch (iScheduleRemoveFileIndex) {
            case 0:
                return -1;
            case 1:
                return -2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 7;
            case 5:
                return 30;
            case 6:
                return 90;
            case 7:
                return 180;
            case 8:
                return 365;
        }
        return -1;
    }

    //=============================================================
    // debugging purpose
    public void AddLog(String szTag, String szMsg) {
        // Every message goes to Logcat. Messages about file events, new-file checks and most
        // heartbeat messages are not written to file; only the exact text CommSleepAndHeartbeat1
        // gets through. Kept lines are appended to one file per day in the debug log folder.
        if (bDebugLogEnabled == false) return;
        Log.v(szTag, szMsg);
        if (szMsg.toLowerCase().contains("file event")) return;
        if (szMsg.contains("CommTxCheckNewFilesFromStation")) return;
        if (szMsg.contains("CommSleepAndHeartbeat") && !szMsg.equals("CommSleepAndHeartbeat1")) return;
        String szNewLine = oUtil.GetNowTimeString() + "   " + szTag + "   " + szMsg + "\n";
        CreateAppPubFolderIfNotExists();
        CreateAppDebugLogFolderIfNotExists();
        File oFile = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/" + APP_DEBUG_LOG_FOLDER_NAME + "/" + oUtil.GetNowDateString(0) + ".txt");

        FileWriter oFW = null;
        try {
            oFW = new FileWriter(oFile, true);
            oFW.write(szNewLine);
            oFW.flush();
            oFW.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true if the folder already exists or mkdirs created it, and false if creation failed
     * or threw.
     */
    public boolean CreateAppPubFolderIfNotExists() {
        try {
            File oDir = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME);
            if (!oDir.exists()) {
                return oDir.mkdirs();
            } else return true;
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Also sets oDebugLogFolderPath, which DelAllOldDebugLogFile needs. The cleanup returns early
     * while that field is null.
     */
    private boolean CreateAppDebugLogFolderIfNotExists() {
        if (bDebugLogEnabled == false) return true;
        try {
            oDebugLogFolderPath = new File(Environment.getExternalStorageDirectory(), APP_PUB_FOLDER_NAME + "/" + APP_DEBUG_LOG_FOLDER_NAME);
            if (!oDebugLogFolderPath.exists()) return oDebugLogFolderPath.mkdirs();
            else return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps the log files for today, yesterday and the day before, and deletes every other file in
     * the debug log folder.
     */
    public void DelAllOldDebugLogFile() {
        if (bDebugLogEnabled == false) return;
        try {
            String szTodayFileName = oUtil.GetNowDateString(0) + ".txt";
            String szYesterdayFileName = oUtil.GetNowDateString(-1) + ".txt";
            String szDayBeforeYesterdayFileName = oUtil.GetNowDateString(-2) + ".txt";
            if (oDebugLogFolderPath == null) return;
            if (!oDebugLogFolderPath.isDirectory()) return;
            if (!oDebugLogFolderPath.exists()) return;
            File[] aoFiles = oDebugLogFolderPath.listFiles();
            if (aoFiles == null) return;
            for (int i = 0; i < aoFiles.length; i++) {
                if (aoFiles[i].isDirectory()) continue;
                if (aoFiles[i].getName().equals(szTodayFileName)) continue;
                if (aoFiles[i].getName().equals(szYesterdayFileName)) continue;
                if (aoFiles[i].getName().equals(szDayBeforeYesterdayFileName)) continue;
                aoFiles[i].delete();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * The current profile needs a station id of at least 6 characters and a password of at least
     * 4, and the friendly name must not be empty.
     */
    public boolean CheckConnectParams() {
        if (aoConnProfile[iCurrentConnProfileId].szStationId.isEmpty()) return false;
        if (aoConnProfile[iCurrentConnProfileId].szPwd.isEmpty()) return false;
        if (szFriendlyName.isEmpty()) return false;

        if (aoConnProfile[iCurrentConnProfileId].szStationId.length() == 0) return false;
        if (aoConnProfile[iCurrentConnProfileId].szStationId.length() < 6) return false;
        if (szFriendlyName.length() == 0) return false;
        if (aoConnProfile[iCurrentConnProfileId].szPwd.length() == 0) return false;
        if (aoConnProfile[iCurrentConnProfileId].szPwd.length() < 4) return false;
        return true;
    }

    public Date GetNow(int iOffsetDays) {
        return Util.GetNow(iOffsetDays);
    }

    public boolean IsSystemJustBootUp() {
        // elapsedRealtime is measured in milliseconds, so this is true during the first 100
        // seconds after boot.
        if (SystemClock.elapsedRealtime() <= 100000) return true;
        return false;
    }

    /**
     * Both ends are included. For (0, 35), nextInt(36) gives 0 to 35. A new SecureRandom is
     * created on every call.
     */
    public int GetRandomNumber(int min, int max) {
        Random r = new SecureRandom();
        int i = r.nextInt((max + 1) - min) + min;
        return i;
    }

    /**
     * Joins the sync folders that are enabled and exist as directories, one per line. The result
     * is empty if none qualify.
     */
    public String BuildSyncFolderPathDevList() {
        String szSyncFolderPathDevList = "";
        for (int i = 0; i < iSyncFolderPathCount; i++) {
            if (alSyncFolderIsEnabled.get(i) == false) continue;
            File oSyncFolderPath = new File(alSyncFolderPath.get(i));
            if (!oSyncFolderPath.isDirectory()) continue;
            if (!oSyncFolderPath.exists()) continue;
            if (szSyncFolderPathDevList.equals("")) szSyncFolderPathDevList = alSyncFolderPath.get(i);
            else szSyncFolderPathDevList += "\n" + alSyncFolderPath.get(i);
        }
        return szSyncFolderPathDevList;
    }

    /**
     * Picks iLength random characters from the alphabet. With the flag set, the alphabet drops l
     * and o, leaving 34 characters instead of 36. Both alphabets are lowercase, and nothing checks
     * the result against keys made before.
     */
    public String GenUniqueAppKey(int iLength, boolean bAllUppercaseNoAIL) {
        String szInclude;
        if (bAllUppercaseNoAIL) {
            szInclude = "0123456789abcdefghijkmnpqrstuvwxyz";
        } else {
            szInclude = "0123456789abcdefghijklmnopqrstuvwxyz";
        }
        String szRand = "";
        int iLengthOfRand = szInclude.length();
        for (int i = 0; i < iLength; i++) {
            String tempChar = String.valueOf(szInclude.charAt(GetRandomNumber(0, iLengthOfRand - 1)));
            szRand += tempChar;
        }
        return szRand;
    }

    /**
     * Recursively appends file paths to the caller's list, in the order listFiles returns them.
     * The walk stops as soon as the service reports stopped. Any exception ends the walk quietly,
     * keeping what was already collected.
     */
    public void FolderListAllFiles(ArrayList<String> alFileList, String szFolderPath, boolean bIncludeSubFolder) {
        try {
            File oDir = new File(szFolderPath);
            if (!oDir.exists()) return;
            if (!oDir.isDirectory()) return;

            File[] aoFiles = oDir.listFiles();
            if (aoFiles == null) return;
            for (File oOneFile : aoFiles) {
                if (oService != null) {
                    if (oService.stopped) return;
                }

                if (!oOneFile.exists()) continue;
                if (oOneFile.isDirectory()) {
                    if (bIncludeSubFolder) FolderListAllFiles(alFileList, oOneFile.getAbsolutePath(), bIncludeSubFolder);
                } else alFileList.add(oOneFile.getAbsolutePath());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Without subfolders, only the root path is added. With subfolders, every descendant folder is
     * added but not the root, and contains() prevents duplicates. For example, /a holding /a/b and
     * /a/b/c gives /a/b and /a/b/c.
     */
    public void FolderListAllFolders(ArrayList<String> alFolderList, String szFolderPath, boolean bIncludSubFolder) {
        try {
            File oDir = new File(szFolderPath);
            if (!oDir.exists()) return;
            if (!oDir.isDirectory()) return;
            if (!bIncludSubFolder) {
                alFolderList.add(szFolderPath);
                return;
            }

            File[] aoFiles = oDir.listFiles();
            if (aoFiles == null) return;
            for (File oOneFile : aoFiles) {
                if (oService != null) {
                    if (oService.stopped) return;
                }

                if (!oOneFile.exists()) continue;
                if (!oOneFile.isDirectory()) continue;
                if (!alFolderList.contains(oOneFile.getAbsolutePath()))
                    alFolderList.add(oOneFile.getAbsolutePath());
                FolderListAllFolders(alFolderList, oOneFile.getAbsolutePath(), true);
            }
        }  catch (Exception ignored){
        }
    }

    /**
     * Returns true if GPS or network location is on. Otherwise it shows a dialog that can open the
     * location settings and returns false at once, without waiting for the user. A failed query
     * returns false with no dialog.
     */
    public boolean CheckAndShowAlertLocationServiceEnabled(int iConnectMode) {
        LocationManager oLM = (LocationManager) oContextMain.getSystemService(Context.LOCATION_SERVICE);
        boolean bGpsEnabled = false;
        boolean bNetworkEnabled = false;
        try {
            bGpsEnabled = oLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
            bNetworkEnabled = oLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return false;
        }

        if (bGpsEnabled || bNetworkEnabled) return true;
        AlertDialog.Builder oBuilder = new AlertDialog.Builder(oContextMain);
        oBuilder.setTitle(Html.fromHtml("<big>Location Service is off</big>"));
        oBuilder.setIcon(R.mipmap.ic_launcher);
        // Mode 0 gets the peer-discovery wording, and every other value gets the Direct Mode
        // wording.
        if (iConnectMode == 0)
            oBuilder.setMessage(Html.fromHtml("<big>Please turn on Location Service to start peer device discovery.</big>"));
        else
            oBuilder.setMessage(Html.fromHtml("<big>Please turn on Location Service for Direct Mode hotspot connection.</big>"));
        oBuilder.setPositiveButton("Show Location Service settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent oIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                oContextMain.startActivity(oIntent);
            }
        });
        oBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        oBuilder.show();
        return false;
    }

    public void ShowAlertNotificationServiceEnabled() {
        AlertDialog.Builder oBuilder = new AlertDialog.Builder(oContextMain);
        oBuilder.setTitle(Html.fromHtml("<big>Notification access is off</big>"));
        oBuilder.setIcon(R.mipmap.ic_launcher);
        oBuilder.setMessage(Html.fromHtml("<big>To view notification messages in PC, please turn on notification access for MobileSync App.</big>"));
        oBuilder.setPositiveButton("Show Notification access settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is set and stored before the settings screen opens, so it stays true
                // even if the user then leaves access off.
                bAllowAccessNotifications = true;
                UpdateAccessNotifications();
                Intent oIntent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");

                oContextMain.startActivity(oIntent);
            }
        });
        oBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        oBuilder.show();
    }

    /**
     * The secure setting lists enabled listeners as flattened component names joined by ':'. A
     * match on the package name is enough, whichever listener class is named.
     */
    public boolean IsNotificationServiceEnabled() {
        String pkgName = oContextMain.getPackageName();
        final String flat = android.provider.Settings.Secure.getString(oContextMain.getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) return true;
                }
            }
        }
        return false;
    }


    /**
     * Codes are what preferences and the config file store. fromInt returns null for any other
     * value, and that null reaches eConnectMode in ReloadAll and in the loader.
     */
    public enum EConnectionMode {
        CONNECT_MODE_STATION(0), CONNECT_MODE_P2P(1), CONNECT_MODE_FILE_EXPLORER(2);

        private final int code;

        EConnectionMode(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * Searches values() in a straight loop. There are only three entries, so the cost is
         * small.
         */
        public static EConnectionMode fromInt(int code) {
            for (EConnectionMode e : EConnectionMode.values()) {
                if (e.getCode() == code) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Same code scheme as EConnectionMode. An unknown stored code makes
     * eStationConnectMethodForService null.
     */
    public enum EStationConnectionMethod {
        BY_STATION_ID(0), BY_STATION_IP(1), BY_DIRECT_MODE(2);

        private final int code;

        EStationConnectionMethod(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        public static EStationConnectionMethod fromInt(int code) {
            for (EStationConnectionMethod e : EStationConnectionMethod.values()) {
                if (e.getCode() == code) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * File menu entries of ActionPopup: index = menu position, label = menu text (OpenWith holds
     * "left|right", the right one for a single APK), code = request code for onActivityResult.
     */
    public enum RequestCode {
        /**
         * Indexes run from 0 to 10 without gaps, which lets fromIndex map a menu position to an
         * entry. Request codes run from 21 to 31 with Delete taking DELETE_REQ, so every code is
         * distinct.
         */
        CreateNewFolder(0, "New folder", 21), Sort(1, "Sort", 22), Delete(2, "Delete", DELETE_REQ),
        Move(3, "Move", 23), Copy(4, "Copy", 24), Details(5, "Details", 25), Rename(6, "Rename", 26),
        View(7, "View", 28), Share(8, "Share", 29), OpenWith(9, "Open with|Install", 30),
        /**
         * __Total is the number of real entries. Its index equals the count, and it has no label
         * or code.
         */
        AddToSendList(10, "Add to send list", 31), __Total(11, "", 0);

        private final int index;
        private final String label;
        private final int code;

        RequestCode(int i, String l, int c) {
            index = i;
            label = l;
            code = c;
        }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns null for a position with no entry.
         */
        public static RequestCode fromIndex(int index) {
            for (RequestCode e : RequestCode.values()) {
                if (e.getIndex() == index) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * Apps menu entries of ActionPopup: index = menu position, label = menu text.
     */
    public enum AppMenuItem {
        /**
         * Indexes run from 0 to 2, and __Total again holds the number of real entries.
         */
        Copy(0, "Copy"), Details(1, "Details"), Sort(2, "Sort"), __Total(3, "");

        private final int index;
        private final String label;

        AppMenuItem(int i, String l) {
            index = i;
            label = l;
        }

        public int getIndex() {
            return index;
        }

        public String getLabel() {
            return label;
        }

        public static AppMenuItem fromIndex(int index) {
            for (AppMenuItem e : AppMenuItem.values()) {
                if (e.getIndex() == index) {
                    return e;
                }
            }
            return null;
        }
    }

}
