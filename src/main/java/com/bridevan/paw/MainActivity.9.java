package com.bridevan.paw;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;


/**
 * Main screen. It switches between station mode and Wi-Fi Direct (P2P) mode, tracks which popup is
 * showing, and while in the foreground in station mode polls the watch folders for new files to
 * hand to PawFileManager.
 */
public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener {

    /**
     * The codes are what gets saved in the instance-state bundle, so an existing code must keep
     * its number.
     */
    public enum PopupState {
        IDLE(0), READY_TO_SEND(1), RECEIVED_FILE(2), RECEIVED_QUICK_TEXT(3), QUICK_TEXT_INPUT(4), WATCH_FOLDER(5), P2P_DEVICE_LIST(6), P2P_FILE_EXPLORER(7), DM_CONNECT(8), DM_FILE_EXPLORER(9), SYNC_FOLDER(10);

        private final int code;

        PopupState(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Linear scan over the values. Returns null when no constant has this code.
         */
        public static PopupState fromInt(int code) {
            for(PopupState cur : PopupState.values()) {
                if(cur.getCode() == code) {
                    return cur;
                }
            }
            return null;
        }
    }
    public enum MsaP2pState {
        MSA_P2P_STATE_DISCONNECTED(0), MSA_P2P_STATE_DISCOVERING(1), MSA_P2P_STATE_CONNECTING(2), MSA_P2P_STATE_CONNECTED(3), MSA_P2P_STATE_SENDING(4), MSA_P2P_STATE_RECEIVING(5);

        private final int code;

        MsaP2pState(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        public static MsaP2pState fromInt(int code) {
            for(MsaP2pState cur : MsaP2pState.values()) {
                if(cur.getCode() == code) {
                    return cur;
                }
            }
            return null;
        }
    }
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
    public PopupState ePopupState = PopupState.IDLE;
    public Settings oSettings = null;
    private PawFileManager oPawFileManager = null;
    private PopupWindow popupWinItemsToSend = null;
    private MyService myService;
    private ServiceConnection Mconnection;
    private boolean isBind = false;
    private boolean bAppPermissionsGood = false;
    private String szIsFromMoveItemsPage = "";
    private String szIsFromGalleryPageAndFilesDeleted = "";
    private TextView txtFriendlyName;
    private static boolean bIsForeground = false;
    private Button cmdStaDmFilesFolders;
    private Button cmdStartStop;
    private WifiP2pManager oWifiP2pManager = null;
    private final IntentFilter oWifiP2pIntentFilter = new IntentFilter();
    private WifiP2pManager.Channel oWifiP2pChannel = null;
    private BroadcastReceiver oWifiBroadcastReceiver = null;
    public boolean bStopMultiBackgroundTask = false;
    private Thread tPollFileThread;
    private ArrayList<ArrayList> alListPollFiles0;
    private Map<String, File> dicHistoryFiles;
    private Map<String, NewWatchFile> dicFileNew;
    private Boolean[] abListIsEmpty;
    private Boolean bExitPollFileThread;



    /**
     * Does nothing until myService has been set.
     */
    public void UpdateNotification() {
        if (myService != null) {
            myService.ShowNotification("update_notification", "");
        }
    }



    /**
     * Returns false at the first failed rule. The friendly name is always required. Station mode
     * also needs a station ID for BY_STATION_ID, a station IP for BY_STATION_IP, and a password of
     * at least 4 characters for any method except BY_DIRECT_MODE. Every other mode passes once the
     * name is set.
     */
    private boolean CheckSettingsConnectParams(final boolean bShowToast) {
        String msg;
        if (oSettings.szFriendlyName.isEmpty()) {
            if (bShowToast) {
                msg = "Please configure <b>Device Friendly Name</b> in Settings page.";
                Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty()) {
                    if (bShowToast) {
                        msg = "Please configure <b>Station ID</b> and <b>Connect Password</b> in target connection profile in Settings page.";
                        Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            } else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty()) {
                    if (bShowToast) {
                        msg = "Please configure <b>Station IP address</b>, <b>Port</b>, <b>Connect Password</b> in target connection profile in Settings page.";
                        Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
            // This runs after the emptiness check, so an empty ID gets the "configure" message
            // rather than the length one. Only IDs shorter than 6 characters are rejected here.
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.length() < 6) {
                    if (bShowToast) {
                        msg = "<b>Station ID</b> must be 6 characters";
                        Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
            // Direct mode needs no password.
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.length() < 4) {
                    if (bShowToast) {
                        msg = "<b>Connect Password</b> is between 4 and 16 characters";
                        Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
        }
        return true;
    }



    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The enum code is stored rather than the enum, and fromInt turns it back.
        savedInstanceState.putInt("ePopupState", ePopupState.getCode());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, which maps to IDLE.
        ePopupState = PopupState.fromInt(savedInstanceState.getInt("ePopupState"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // On SDK levels below M this gate is skipped and processing continues.
        if (!bAppPermissionsGood) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions();
                if (!bAppPermissionsGood) return;
                StartMainActivity();
            }
        }
        szIsFromMoveItemsPage = intent.getStringExtra("szIsFromMoveItemsPage");
        if (szIsFromMoveItemsPage != null && szIsFromMoveItemsPage.equals("1")) {
            ePopupState = PopupState.RECEIVED_FILE;
        }
        szIsFromGalleryPageAndFilesDeleted = intent.getStringExtra("szIsFromGalleryPageAndFilesDeleted");
        // Settings are reloaded and the start button re-evaluated only while the service is not
        // running.
        if (!isMyServiceRunning(MyService.class)) {
            oSettings.ReloadAll();
            txtFriendlyName.setText(oSettings.szFriendlyName);
            boolean b = false;
            String szIsFromSettingsPage = intent.getStringExtra("szIsFromSettingsPage");
            if(szIsFromSettingsPage != null && szIsFromSettingsPage.equals("1")) {
                if(CheckSettingsConnectParams(true)) {
                    b = true;
                }
            }
            // The start button is enabled only when this intent came from the settings page and
            // the connect parameters pass. Any other intent leaves it disabled.
            if (b) {
                cmdStartStop.setEnabled(true);
                cmdStartStop.setTextColor(Color.rgb(255,255,255));
            } else {
                cmdStartStop.setEnabled(false);
                if(oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
                    cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));
                else
                    cmdStartStop.setTextColor(getResources().getColor(R.color.colorP2pCmdTextDisabled));
            }
            if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
                GuiGoStationMode(false);
            } else {
                GuiGoP2PMode();
            }
        }
        ProcessActionIntentIfThereIs(intent);
        super.onNewIntent(intent);
    }

    protected void onRestart() {
        super.onRestart();
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Without permissions, only the base-class callback runs.
        if (!bAppPermissionsGood) {
            super.onResume();
            return;
        }
        if (oSettings != null) {
            bIsForeground = true;
            GuiUpdateNextItem(false, true, true);
            // While the service runs, the mode is forced back to station and persisted.
            if (isMyServiceRunning(MyService.class)) {
                if (!isBind)
                    bindService(new Intent(this, MyService.class), Mconnection, Context.BIND_AUTO_CREATE);
                if (oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_STATION) {
                    oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
                    oSettings.UpdateConnectMode();
                    GuiUpdateColor();
                }
            }
            oSettings.DelAllOldDebugLogFile();
        }
        ThreadSendListRefresh();
        
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            CreateFilePollerAndObserver();
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                cmdStaDmFilesFolders.setVisibility(View.GONE);
            }
            if (ePopupState == PopupState.RECEIVED_FILE) {
                // Posting the popup defers it until after onResume has returned.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        ShowReceiveFolderPopupWindow();
                    }
                }, 10);

            } else if (ePopupState == PopupState.READY_TO_SEND) {
                // The flag is cleared so the send popup is rebuilt only once after the gallery
                // deleted items.
                if (szIsFromGalleryPageAndFilesDeleted != null && szIsFromGalleryPageAndFilesDeleted.equals("1")) {
                    szIsFromGalleryPageAndFilesDeleted = "";
                    if (popupWinItemsToSend != null) {
                        popupWinItemsToSend.dismiss();
                    }
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run() {
                            ShowReadyToSendPopupWindow();
                        }
                    }, 10);
                }
            } else if (ePopupState == PopupState.QUICK_TEXT_INPUT) {

            } else if (ePopupState == PopupState.WATCH_FOLDER) {

            }
        } else {
            GuiClearNextItem();
            if (oWifiBroadcastReceiver != null) {
                // The receiver is swapped for a fresh one only while disconnected, so a connection
                // in progress keeps its receiver.
                if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                    unregisterReceiver(oWifiBroadcastReceiver);
                    oWifiBroadcastReceiver = new WiFiDirectBroadcastReceiver(oWifiP2pManager, oWifiP2pChannel, this);
                    registerReceiver(oWifiBroadcastReceiver, oWifiP2pIntentFilter);
                }
            }
            if (ePopupState == PopupState.RECEIVED_FILE) {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        ShowReceiveFolderPopupWindow();
                    }
                }, 10);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (!bAppPermissionsGood) {
            super.onPause();
            return;
        }
        // Clearing bIsForeground ends the poll loop at its next check, which can be up to 10 s
        // later because of the sleep.
        bStopMultiBackgroundTask = true;
        bIsForeground = false;
        super.onPause();
    }

    /**
     * No-op when there are no watch folders or a poll thread is still alive. The thread sets
     * tPollFileThread back to null when it ends, so a later onResume can start a new one.
     */
    private void CreatePollFileThread() {
        if (oSettings.iUploadFolderPathCount <= 0)
            return;
        if (tPollFileThread != null)
            return;
        Log.e("PAW_COM","CreatePollFileThread begin");
        if(alListPollFiles0 == null)
            alListPollFiles0 = new ArrayList<>();
        // Slots start as false. The first scan after a thread starts therefore accepts only files
        // newer than the folder's last create date, not every file present.
        abListIsEmpty = new Boolean[oSettings.iUploadFolderPathCount];
        // Adds one snapshot list per folder, so the list index equals the watch-folder id.
        for (int i = 0; i < oSettings.iUploadFolderPathCount; ++i) {
            alListPollFiles0.add(new ArrayList());
            abListIsEmpty[i] = false;
        }
        bExitPollFileThread = false;
        tPollFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int iWatchFolderId = 0;
                // First drains entries left pending from an earlier run. Files whose size has not
                // changed since they were recorded are processed now. Files that changed wait for
                // the main loop.
                if(dicFileNew.size() > 0 && !bExitPollFileThread) {
                    Iterator<Map.Entry<String,NewWatchFile>> itr0 = dicFileNew.entrySet().iterator();
                    while(itr0.hasNext() && !bExitPollFileThread) {
                        Map.Entry<String,NewWatchFile> oFileNew = itr0.next();
                        NewWatchFile oNewFile = oFileNew.getValue();
                        File oFile0 = oNewFile.oFile;
                        if(!oFile0.exists()) {
                            // The continue leaves the synchronized block, which releases the lock.
                            synchronized (oSettings.oLockFileNew) {
                                itr0.remove();                  // map.delete(key)
                                continue;
                            }
                        }
                        if(oFile0.length() == oNewFile.lLastFileSize) {
                            if (oPawFileManager.CheckAndAddThisFile(oFile0, oNewFile.iWatchFolderId, 0)) {
                                iWatchFolderId = oNewFile.iWatchFolderId;
                                // Stores "now" as the folder's last create date and persists it
                                // under a key such as "alUploadFolderLastCreateDate2" for folder
                                // 2. It becomes the threshold used at 470.
                                oSettings.alUploadFolderLastCreateDate.set(iWatchFolderId, oSettings.GetNow(0).getTime());
                                oSettings.SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(iWatchFolderId), oSettings.alUploadFolderLastCreateDate.get(iWatchFolderId));
                                ThreadRunGuiUpdateNextItem(false, true, true);
                            }
                            synchronized (oSettings.oLockFileNew) {
                                itr0.remove();                  // map.delete(key)
                            }
                        }
                    }
                }
                // Polling runs only while the activity is in the foreground.
                while(!bExitPollFileThread && bIsForeground) {
                    Log.e("PAW_COM","tPollFileThread running");
                    for (int ii = 0; ii < oSettings.iUploadFolderPathCount; ii++) {
                        // An exception in one folder is swallowed, so the remaining folders are
                        // still polled.
                        try {
                            if(bExitPollFileThread)
                                break;
                            // Disabled or missing folders are skipped.
                            if (oSettings.alUploadFolderIsEnabled.get(ii) && new File(oSettings.alUploadFolderPath.get(ii)).exists()) {
                                String szWatchFolderPath = oSettings.alUploadFolderPath.get(ii);
                                PollForNewAndRemoveFiles(szWatchFolderPath, ii);
                                if (dicFileNew.size() > 0) {
                                    Iterator<Map.Entry<String, NewWatchFile>> itr0 = dicFileNew.entrySet().iterator();
                                    while(itr0.hasNext() && !bExitPollFileThread) {
                                        Map.Entry<String,NewWatchFile> oFileNew = itr0.next();
                                        NewWatchFile oNewFile = oFileNew.getValue();
                                        File oFile0 = oNewFile.oFile;
                                        if(!oFile0.exists()) {
                                            synchronized (oSettings.oLockFileNew) {
                                                itr0.remove();                  // map.delete(key)
                                                continue;
                                            }
                                        }
                                        // Each pass handles only the entries belonging to the
                                        // folder just scanned.
                                        if (oNewFile.iWatchFolderId == ii) {
                                            // bCanProcess is set on an earlier pass, so a file
                                            // needs at least two polls about 10 s apart before it
                                            // is handed over.
                                            if(oNewFile.bCanProcess) {
                                                if (oPawFileManager.CheckAndAddThisFile(oFile0, ii, 0)) {
                                                    iWatchFolderId = ii;
                                                    oSettings.alUploadFolderLastCreateDate.set(iWatchFolderId, oSettings.GetNow(0).getTime());
                                                    oSettings.SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(iWatchFolderId), oSettings.alUploadFolderLastCreateDate.get(iWatchFolderId));
                                                    ThreadRunGuiUpdateNextItem(false, true, true);
                                                    oSettings.AddLog("PAW_MAIN", "New good file");
                                                } else {
                                                    oSettings.AddLog("PAW_MAIN", "New file(x)");
                                                }
                                                // The entry is removed after one attempt, whether or
                                                // not it was accepted.
                                                synchronized (oSettings.oLockFileNew) {
                                                    itr0.remove();                  // map.delete(key)
                                                }
                                            } else {
                                                // A file is processed only once it is 10 s old and its size stopped changing
                                                File oFile = new File(oNewFile.szFileFullPath);
                                                // lLastFileSize is refreshed on every pass, so
                                                // growth between polls restarts the wait. For
                                                // example, a file created at t=0 and never changed
                                                // is marked at the first pass after t=10 s and
                                                // processed on the next pass.
                                                if(oSettings.GetNow(0).getTime() - oNewFile.lDOC < 10000 || oNewFile.lLastFileSize != oFile.length()) {
                                                    oNewFile.lLastFileSize = oFile.length();
                                                    oNewFile.bCanProcess = false;
                                                } else {
                                                    oNewFile.bCanProcess = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch(Exception ee) {

                        }
                    }
                    try {
                        // The poll period is 10 s.
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        // keep polling until the exit flag is set or the app leaves the foreground
                    }
                }
                // Snapshots are dropped when the thread exits. The next thread rebuilds them one
                // per folder.
                for (int ii = 0; ii < alListPollFiles0.size(); ii++) {
                    ArrayList<File> v = alListPollFiles0.get(ii);
                    v.clear();
                }
                alListPollFiles0.clear();
                synchronized (oSettings.oLockFileNew) {
                    Iterator<Map.Entry<String,File>> itr0 = dicHistoryFiles.entrySet().iterator();
                    while(itr0.hasNext() && !bExitPollFileThread) {
                        Map.Entry<String,File> oFileMap = itr0.next();
                        File oFile0 = oFileMap.getValue();
                        // History entries last modified 24 h (86,400,000 ms) or more ago are
                        // dropped. The sweep stops early if the exit flag is set.
                        if(oSettings.GetNow(0).getTime() - oFile0.lastModified() >= 1000 * 60 * 60 * 24)
                            itr0.remove();                  // map.delete(key)
                    }
                }
                // Clearing the field lets CreatePollFileThread start the thread again.
                tPollFileThread = null;
                Log.e("PAW_COM","CreatePollFileThread end");
            }
        });
        tPollFileThread.start();

    }

    /**
     * Compares the folder listing with the snapshot held for this folder. Files not yet seen are
     * queued in dicFileNew, keyed by absolute path, unless that path is already pending or in
     * dicHistoryFiles.
     */
    public void PollForNewAndRemoveFiles(String szNewDir, int iWatchFolderId) {
        File f0 = new File(szNewDir);
        if(!f0.exists()) return;
        File[] files = f0.listFiles();
        final ArrayList<File> vFileList1 = alListPollFiles0.get(iWatchFolderId);
        if (vFileList1.size() == 0) {
            // A null listing is treated the same as an empty folder.
            if(files == null) {
                abListIsEmpty[iWatchFolderId] = true;
                return;
            } else if(files.length == 0) {
                abListIsEmpty[iWatchFolderId] = true;
                return;
            } else {
                // The folder was seen empty before, so every file now present counts as new.
                if(abListIsEmpty[iWatchFolderId]) {
                    for (File oFile : files) {
                        if(bExitPollFileThread)
                            return;
                        if (oFile.isFile()) {
                            vFileList1.add(oFile);
                            if(dicFileNew.get(oFile.getAbsolutePath()) == null && dicHistoryFiles.get(oFile.getAbsolutePath()) == null) {
                                Log.e("PAW_COM","new file0 = " + oFile.getAbsolutePath());
                                NewWatchFile oNewFile = new NewWatchFile(oFile, oFile.getAbsolutePath(), oFile.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                                synchronized (oSettings.oLockFileNew) {
                                    dicFileNew.put(oFile.getAbsolutePath(), oNewFile);
                                }
                            }
                        }
                    }
                    abListIsEmpty[iWatchFolderId] = false;
                } else {
                    vFileList1.clear();
                    for (File oFile : files){
                        if(bExitPollFileThread)
                            return;
                        if (oFile.isFile()) {
                            vFileList1.add(oFile);
                            if (oFile.lastModified() > oSettings.alUploadFolderLastCreateDate.get(iWatchFolderId)) {
                                Log.e("PAW_COM","new file1 oFile.lastModified() = " + String.valueOf(oFile.lastModified()));
                                Log.e("PAW_COM","alUploadFolderLastCreateDate = " + String.valueOf(oSettings.alUploadFolderLastCreateDate.get(iWatchFolderId)));
                                if(dicFileNew.get(oFile.getAbsolutePath()) == null && dicHistoryFiles.get(oFile.getAbsolutePath()) == null) {
                                    Log.e("PAW_COM","new file1 = " + oFile.getAbsolutePath());
                                    NewWatchFile oNewFile = new NewWatchFile(oFile, oFile.getAbsolutePath(), oFile.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                                    synchronized(oSettings.oLockFileNew) {
                                        dicFileNew.put(oFile.getAbsolutePath(), oNewFile);
                                    }
                                }
                            }
                        }
                    }
                }
                try {
                    // Remove then insert at the same index so the list positions stay aligned with
                    // folder ids.
                    alListPollFiles0.remove(iWatchFolderId);
                    alListPollFiles0.add(iWatchFolderId, vFileList1);
                } catch (Exception ee) {

                }
            }
        } else {
            // With a previous snapshot, a file counts as new when no entry matches both its path
            // and its lastModified time. A file rewritten in place is therefore picked up again.
            final ArrayList<File> vFileList0 = new ArrayList<>();
            if(files != null) {
                try {
                    for (File oFile : files) {
                        if(bExitPollFileThread)
                            return;
                        if (oFile.isFile()) {
                            vFileList0.add(oFile);
                        }
                    }
                } catch(Exception ee) {

                }
            }
            for (int j = 0; j < vFileList0.size(); j++) {
                if(bExitPollFileThread) return;
                final File f1 = vFileList0.get(j);
                if (f1.isFile()) {
                    Boolean newFile = true;
                    for (final File f2 : vFileList1) {
                        if (f2.getAbsolutePath().equals(f1.getAbsolutePath()) && f2.lastModified() == f1.lastModified()) {
                            newFile = false;
                            break;
                        }
                    }
                    if (newFile) {
                        if(dicFileNew.get(f1.getAbsolutePath()) == null && dicHistoryFiles.get(f1.getAbsolutePath()) == null) {
                            Log.e("PAW_COM","new file2 = " + f1.getAbsolutePath());
                            NewWatchFile oNewFile = new NewWatchFile(f1, f1.getAbsolutePath(), f1.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                            synchronized (oSettings.oLockFileNew) {
                                dicFileNew.put(f1.getAbsolutePath(), oNewFile);
                            }
                        }
                    }
                }
            }
            // The snapshot is replaced by the current listing even when that listing is empty.
            try {
                alListPollFiles0.remove(iWatchFolderId);
                alListPollFiles0.add(iWatchFolderId, vFileList0);
            } catch(Exception ee) {

            }
            // An empty folder is flagged so that every file appearing later is treated as new.
            if (vFileList0.size() == 0)
                abListIsEmpty[iWatchFolderId] = true;
        }

    }

    /**
     * On API 23 exactly, no file observer is set up and only polling runs. On other levels the
     * observer is removed before being recreated, so only one is active. The poll thread is
     * started on every level.
     */
    private void CreateFilePollerAndObserver() {
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Shall Not Run
        } else {
            RemoveFileObserver();
            CreateFileObserver();
        }
        CreatePollFileThread();
    }

}
