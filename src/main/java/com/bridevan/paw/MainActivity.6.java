package com.bridevan.paw;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener {
    public enum PopupState {
        /**
         * These codes run 0 to 10 in declaration order.
         */
        IDLE(0),
        READY_TO_SEND(1),
        RECEIVED_FILE(2),
        RECEIVED_QUICK_TEXT(3),
        QUICK_TEXT_INPUT(4),
        WATCH_FOLDER(5),
        P2P_DEVICE_LIST(6),
        P2P_FILE_EXPLORER(7),
        DM_CONNECT(8),
        DM_FILE_EXPLORER(9),
        SYNC_FOLDER(10);
        private final int iCode;
        public int getCode() {
            return iCode;
        }
        PopupState(int iPara)
        {
            iCode = iPara;
        }
        /**
         * This returns null for a code that matches no state. Callers must handle null.
         */
        public static PopupState fromInt(int iPara) {
            for (PopupState eEnumItem : values()) {
                if (eEnumItem.getCode() == iPara) {
                    return eEnumItem;
                }
            }
            return null;
        }
    }

    private String[] aszItemName;

    public PopupState ePopupState = PopupState.IDLE;  // The default is 0.

    // GUI page controls.
    private ImageView icoItemsOut = null;

    private ImageView icoWatchFolders = null;

    private ImageView icoSyncFolders = null;


    // Other class.
    public Settings oSettings = null;

    private PawFileManager oPawFileManager = null;

    private Util oUtil = null;

    // Popup window.
    private PopupWindow popupWinItemsToSend = null;

    private PopupWindow popupWinWatchFolders = null;

    private PopupWindow popupWinSyncFolders = null;

    public PopupReceiveFolder oPopupReceiveFolder = null;


    // For both local storage-permission request and peer to peer location-permission request.
    public boolean bFirstTimeRun = false;
    private boolean bAppPermissionsGood = false;
    private boolean bAppPermissionsGoodLocation = false;
    private String szIsFromMoveItemsPage = "";


    private String szIsFromGalleryPageAndFilesDeleted = "";


    /**
     * The state is reset to IDLE before dismissing, so nothing reads the old state once the popup
     * is gone.
     */
    private void CloseItemsToSendPopupWindow() {
        GuiUpdateNextItem(false, true, true);

        ePopupState = PopupState.IDLE;

        popupWinItemsToSend.dismiss();
    }

    private void ShowReceiveFolderPopupWindow() {
        // No popup is shown during the first run.
        if (bFirstTimeRun)
            return;
        // If this is the first time load the popup window.
        if (oPopupReceiveFolder == null) {
            oPopupReceiveFolder = new PopupReceiveFolder(MainActivity.this, oSettings, oUtil);
        } else {
            // An empty folder list is reloaded from the download folder. Otherwise a "1" flag
            // reloads the current directory, and the flag is cleared first so the reload happens
            // only once.
            if (oPopupReceiveFolder.alFolderExplorerListItemAll.size() == 0) {
                oPopupReceiveFolder.getDirAPI23(oSettings.oDownloadFolderPath.getAbsolutePath());
                oPopupReceiveFolder.GuiRefresh();
            } else if (szIsFromMoveItemsPage != null) {
                if (szIsFromMoveItemsPage.equals("1")) {
                    szIsFromMoveItemsPage = "";
                    oPopupReceiveFolder.getDirAPI23(oPopupReceiveFolder.szCurrentDirPath);
                    oPopupReceiveFolder.GuiRefresh();
                }
            } else if (szIsFromGalleryPageAndFilesDeleted != null) {
                if (szIsFromGalleryPageAndFilesDeleted.equals("1")) {
                    szIsFromGalleryPageAndFilesDeleted = "";
                    oPopupReceiveFolder.getDirAPI23(oPopupReceiveFolder.szCurrentDirPath);
                    oPopupReceiveFolder.GuiRefresh();
                }
            }
        }
        try {
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            // The popup is not shown while the activity is finishing. Any exception from showing
            // it is ignored, so the popup simply does not appear.
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                oPopupReceiveFolder.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    private void ShowWatchFolderPopupWindow() {
        if (bFirstTimeRun)
            return;

        // Reload the folder settings info to listview items array.
        ReloadTargetInfoForListview();

        // Inflate the layout of the popup window.
        LayoutInflater oLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View oPopupView = oLayoutInflater.inflate(R.layout.activity_popup_watch_folders, null);

        // Set properties and dimensions of the popup window.
        popupWinWatchFolders = new PopupWindow(oPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWinWatchFolders.setBackgroundDrawable(new BitmapDrawable(null, ""));
        popupWinWatchFolders.setOutsideTouchable(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes are raw pixels. When centred this leaves 40 px on each side. Example: a 1080x1920
        // screen gives a 1000x1840 popup.
        popupWinWatchFolders.setWidth(metrics.widthPixels - 80);
        popupWinWatchFolders.setHeight(metrics.heightPixels - 80);

        // Get the GUI controls and texts on the popup window.
        TextView lblTitle = (TextView) oPopupView.findViewById(R.id.lblWatchFolderTitle);
        TextView lblDesc = (TextView) oPopupView.findViewById(R.id.lblWatchFolderDesc);
        ListView lvwFolders = (ListView) oPopupView.findViewById(R.id.lvwWatchFolders);
        Button cmdClose = (Button) oPopupView.findViewById(R.id.cmdClose);

        lblTitle.setText("Watch Folders");
        // The wording "below" is only used when at least one watch folder is configured.
        if (oSettings.iUploadFolderPathCount > 0) {
            lblDesc.setText("Any new files created in watch folders below will be automatically added to send list and transferred to MobileSync Station when connected. Set up watch folders in Settings page.");
        } else {
            lblDesc.setText("Any new files created in watch folders will be automatically added to send list and transferred to MobileSync Station when connected. Set up watch folders in Settings page.");
        }

        cmdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The state is reset to IDLE before the popup is dismissed.
                ePopupState = PopupState.IDLE;
                popupWinWatchFolders.dismiss();
            }
        });

        ListView lvwWatchFolders = (ListView) oPopupView.findViewById(R.id.lvwWatchFolders);
        ListAdapterPopupWatchFolders oListAdapterItemsToSend = new ListAdapterPopupWatchFolders(MainActivity.this, oSettings, oUtil, alTargetFolders);
        lvwWatchFolders.setAdapter(oListAdapterItemsToSend);

        try {
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                popupWinWatchFolders.showAtLocation(icoWatchFolders, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    private void ShowSyncFolderPopupWindow() {
        if (bFirstTimeRun)
            return;

        // Reload the folder settings info to listview items array.
        ReloadSyncFolderInfoForListview();

        // Inflate the layout of the popup window.
        LayoutInflater oLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View oPopupView = oLayoutInflater.inflate(R.layout.activity_popup_sync_folders, null);

        // Set properties and dimensions of the popup window.
        popupWinSyncFolders = new PopupWindow(oPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWinSyncFolders.setBackgroundDrawable(new BitmapDrawable(null, ""));
        popupWinSyncFolders.setOutsideTouchable(false);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        popupWinSyncFolders.setWidth(metrics.widthPixels - 80);
        popupWinSyncFolders.setHeight(metrics.heightPixels - 80);

        // Get the GUI controls and texts on the popup window.
        TextView lblTitle = (TextView) oPopupView.findViewById(R.id.lblSyncFolderTitle);
        TextView lblDesc = (TextView) oPopupView.findViewById(R.id.lblSyncFolderDesc);
        ListView lvwFolders = (ListView) oPopupView.findViewById(R.id.lvwSyncFolders);
        Button cmdClose = (Button) oPopupView.findViewById(R.id.cmdClose);

        lblTitle.setText("Sync Folders");
        lblDesc.setText(Html.fromHtml("<strong>Sync Folders</strong> provides files and folders auto sync functions between Android and Windows. Add target sync folders for current device in Settings page and configure corresponding sync folders settings in MobileSync Station."));

        cmdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ePopupState = PopupState.IDLE;
                popupWinSyncFolders.dismiss();
            }
        });

        ListAdapterPopupSyncFolders syncFolderListAdapter = new ListAdapterPopupSyncFolders(MainActivity.this, oSettings, oUtil, alTargetFolders);
        lvwFolders.setAdapter(syncFolderListAdapter);

        try {
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                popupWinSyncFolders.showAtLocation(icoSyncFolders, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    private ArrayList<TargetFolderItem> alTargetFolders = new ArrayList<>();

    private void ReloadTargetInfoForListview() {
        // alTargetFolders is shared with the sync folder list, and the adapter holds this same
        // list. Opening either popup replaces the other popup's items.
        alTargetFolders.clear();
        aszItemName = new String[oSettings.iUploadFolderPathCount];
        // alUploadFolderIsEnabled and alUploadFolderPath must each hold at least
        // iUploadFolderPathCount entries.
        for (int iCnt = 0; iCnt < oSettings.iUploadFolderPathCount; iCnt++) {
            if (oSettings.alUploadFolderIsEnabled.get(iCnt) == true) {
                // Only add to listview data source if the folder exists.
                if (new File(oSettings.alUploadFolderPath.get(iCnt)).exists() == true) {
                    TargetFolderItem oItem = new TargetFolderItem();
                    oItem.szFolderPath = oSettings.alUploadFolderPath.get(iCnt);
                    // If there is no slash, lastIndexOf returns -1 and the title is the whole
                    // path. A trailing slash gives an empty title. Example:
                    // "/storage/emulated/0/DCIM" gives "DCIM".
                    int iSlashIndex = oItem.szFolderPath.lastIndexOf('/');
                    oItem.szTitle = oItem.szFolderPath.substring(iSlashIndex + 1);
                    oItem.iImgId = R.drawable.folder_target_32x32;
                    oItem.bIsEnabled = oSettings.alUploadFolderIsEnabled.get(iCnt);
                    oItem.bShowRemove = false;
                    alTargetFolders.add(oItem);

                    // aszItemName is indexed like the settings lists, so disabled or missing
                    // folders leave null slots. alTargetFolders holds only the kept folders, so
                    // its indices do not line up with aszItemName.
                    aszItemName[iCnt] = oSettings.alUploadFolderPath.get(iCnt);
                }
            }
        }
    }

    private void ReloadSyncFolderInfoForListview() {
        alTargetFolders.clear();
        aszItemName = new String[oSettings.iSyncFolderPathCount];
        // alSyncFolderIsEnabled and alSyncFolderPath must each hold at least iSyncFolderPathCount
        // entries.
        for (int iCnt = 0; iCnt < oSettings.iSyncFolderPathCount; iCnt++) {
            if (oSettings.alSyncFolderIsEnabled.get(iCnt) == true) {
                // Only add to listview data source if the folder exists.
                if (new File(oSettings.alSyncFolderPath.get(iCnt)).exists() == true) {
                    TargetFolderItem oItem = new TargetFolderItem();
                    oItem.szFolderPath = oSettings.alSyncFolderPath.get(iCnt);
                    // The title is the last path segment, with the same -1 and trailing slash
                    // behaviour as the watch folder list.
                    int iSlashIndex = oItem.szFolderPath.lastIndexOf('/');
                    oItem.szTitle = oItem.szFolderPath.substring(iSlashIndex + 1);
                    oItem.iImgId = R.drawable.folder_sync_32x32;
                    oItem.bIsEnabled = oSettings.alSyncFolderIsEnabled.get(iCnt);
                    oItem.bShowRemove = false;
                    alTargetFolders.add(oItem);

                    aszItemName[iCnt] = oSettings.alSyncFolderPath.get(iCnt);
                }
            }
        }
    }

    // Runtime permission request - start.
    public void checkAndRequestPermissions() {
        List<String> lsPermissionsDenied = new ArrayList<>();
        List<String> lsPermissionsNeeded = new ArrayList<>();

        // addPermission returns false and appends the permission when it is not yet granted. Only
        // those permissions are requested.
        if (!addPermission(lsPermissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            lsPermissionsDenied.add("Write External Storage");
        if (!addPermission(lsPermissionsNeeded, Manifest.permission.READ_EXTERNAL_STORAGE))
            lsPermissionsDenied.add("Read External Storage");

        if (lsPermissionsNeeded.size() > 0) {
            bAppPermissionsGood = false;

            ActivityCompat.requestPermissions(MainActivity.this, lsPermissionsNeeded.toArray(new String[lsPermissionsNeeded.size()]), 124);
        } else {
            bAppPermissionsGood = true;
        }
    }

    public void checkAndRequestPermissionsLocation() {
        List<String> lsPermissionsDenied = new ArrayList<>();
        List<String> lsPermissionsNeeded = new ArrayList<>();

        if (!addPermission(lsPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION))
            lsPermissionsDenied.add("Access Coarse Location");

        if (lsPermissionsNeeded.size() > 0) {
            bAppPermissionsGoodLocation = false;

            // This uses the same request code as the storage request. The result handler tells
            // them apart by connection mode.
            ActivityCompat.requestPermissions(MainActivity.this, lsPermissionsNeeded.toArray(new String[lsPermissionsNeeded.size()]), 124);
        } else {
            bAppPermissionsGoodLocation = true;
        }
    }

    /**
     * This returns true if the permission is already granted. Otherwise it adds the permission to
     * lsPermissionsNeeded and returns false.
     */
    private boolean addPermission(List<String> lsPermissionsNeeded, String szPermission) {
        if (ContextCompat.checkSelfPermission(MainActivity.this, szPermission) != PackageManager.PERMISSION_GRANTED) {
            lsPermissionsNeeded.add(szPermission);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int iRequestCode, String[] aszPermissions, int[] aiGrantResults) {
        switch (iRequestCode) {
            // Storage and location requests share one request code; the connection mode tells them apart.
            case 124:
                if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
                    // iCurrentConnProfileId must be a valid index into aoConnProfile here.
                    if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                        // An empty results array means the request ended with no answer. The flag
                        // is cleared, but no message is shown and the app does not start.
                        if (aiGrantResults.length == 0) {
                            bAppPermissionsGood = false;
                        } else {
                            // Missing permissions count as granted before the results are merged
                            // in. If WRITE was already granted, only READ is requested, and the
                            // absent WRITE entry must not fail the check.
                            Map<String, Integer> mapPermissionsResults = new HashMap<String, Integer>();
                            mapPermissionsResults.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                            mapPermissionsResults.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

                            // Combine the results with its string id.
                            for (int i = 0; i < aszPermissions.length; i++) {
                                mapPermissionsResults.put(aszPermissions[i], aiGrantResults[i]);
                            }

                            // Decide based on the combination.
                            if (mapPermissionsResults.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                                    || mapPermissionsResults.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                bAppPermissionsGood = false;
                                // A storage denial ends the app, while the location denials below
                                // only show a message and let the app continue.
                                ShowMsgBoxAndEnd("MobileSync App", "Some major permission is denied and the app cannot continue. Please restart the app and grant the required permissions. You can also grant the permissions inside Apps section of device Settings app.", true);
                            } else {
                                bAppPermissionsGood = true;
                                StartMainActivity();
                            }
                        }
                    } else {
                        // Direct Mode.
                        if (aiGrantResults.length == 0) {
                            bAppPermissionsGoodLocation = false;
                        } else {
                            Map<String, Integer> mapPermissionsResults = new HashMap<String, Integer>();
                            mapPermissionsResults.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);

                            for (int i = 0; i < aszPermissions.length; i++) {
                                mapPermissionsResults.put(aszPermissions[i], aiGrantResults[i]);
                            }

                            if (mapPermissionsResults.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                bAppPermissionsGoodLocation = true;
                                DirectModeStart();
                            } else {
                                bAppPermissionsGoodLocation = false;

                                // Let it continue.
                                oUtil.ShowMsgBox("MobileSync App", "Direct Mode connection cannot start because a major permission is denied.");
                            }
                        }
                    }
                } else {
                    // Peer to peer transfer.
                    if (aiGrantResults.length == 0) {
                        bAppPermissionsGoodLocation = false;
                    } else {
                        Map<String, Integer> mapPermissionsResults = new HashMap<String, Integer>();
                        mapPermissionsResults.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);

                        for (int i = 0; i < aszPermissions.length; i++) {
                            mapPermissionsResults.put(aszPermissions[i], aiGrantResults[i]);
                        }

                        if (mapPermissionsResults.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            bAppPermissionsGoodLocation = true;
                            // With MSA_P2P_CONNECT_MODE_NONE, a granted location permission starts
                            // nothing.
                            if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND) {
                                // The connect call is posted to this thread's looper about 10 ms
                                // later, so it runs after this permission callback has returned.
                                final Handler oHandler = new Handler();
                                oHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2pConnectSend();
                                    }
                                }, 10);
                            } else if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE) {
                                final Handler oHandler = new Handler();
                                oHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        P2pConnectReceive();
                                    }
                                }, 10);
                            }

                        } else {
                            bAppPermissionsGoodLocation = false;

                            // Let it continue.
                            oUtil.ShowMsgBox("MobileSync App", "Peer to Peer transfer cannot continue because a major permission is denied.");
                        }
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(iRequestCode, aszPermissions, aiGrantResults);
                break;
        }
    }
    // Runtime permission request - end.

    public enum MsaP2pConnectMode {
        /**
         * NONE has code -1, so codes are not ordinals. fromInt returns null for an unknown code.
         */
        MSA_P2P_CONNECT_MODE_NONE(-1),
        MSA_P2P_CONNECT_MODE_SEND(0),
        MSA_P2P_CONNECT_MODE_RECEIVE(1);

        private final int iCode;

        public int getCode() {
            return iCode;
        }

        MsaP2pConnectMode(int iPara) {
            iCode = iPara;
        }

        public static MsaP2pConnectMode fromInt(int iPara) {
            for (MsaP2pConnectMode eEnumItem : values()) {
                if (eEnumItem.getCode() == iPara) {
                    return eEnumItem;
                }
            }

            return null;
        }
    }

    /**
     * NONE means no peer to peer connect is started after the location permission is granted.
     */
    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;

    public ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll;

    /**
     * The folder info is reloaded from settings first, so the file manager takes the current
     * folders before building its upload list.
     */
    public void SyncWatchFoldersToDB() {
        oSettings.ReloadUploadFolderInfo();
        oPawFileManager.AssignUploadFolderInfo();
        oPawFileManager.BuildTargetUploadFilelist();
    }
}
