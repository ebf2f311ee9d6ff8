package com.bridevan.paw;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Main screen activity: it drives the Wi-Fi P2P and station-mode transfer views and receives
 * channel-loss and device-list callbacks.
 */
public class MainActivity extends AppCompatActivity implements
        WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener {
    /**
     * Static, so it is shared by every instance of this activity; it is cleared in onStop.
     */
    private static boolean bIsForeground = false;

    public Settings oSettings = null;
    private Util oUtil = null;

    private LinearLayout layoutP2pConnectButtons, layoutButtonsStation, layoutConnection, layoutItemsInOutWatch, layoutItemsIn, layoutItemsOut, layoutWatchFolders;
    private RelativeLayout layoutP2pConnect, layoutButtonsP2p;
    private TextView txtNextItemSize, txtNextAction, txtPawStatus, txtPerc, txtStationID, txtP2pConnectHint, txtP2pConnectHint0;
    public TextView txtNextItemPath, txtFailConnect;
    private Button cmdStartStop, cmdMore, cmdP2pFileFolder;

    private String szDmGuiNextItemNamePath, szDmGuiNextItemSize, szDmGuiNextItemPerc;
    private boolean bDmGuiNextItemUpdate;

    private ImageView icoDevice2 = null,icoConnectArrow = null,icoItemsOut = null,icoNextItem = null,icoNextItemRemove = null,icoNextItemRemoveBG = null;
    private ImageView icoBG3 = null;
    public PopupState ePopupState = PopupState.IDLE;
    private PopupWindow popupWinItemsToSend = null;

    private PopupP2pDeviceList oPopupP2pDeviceList = null;
    private PopupSendFileExplorer oPopupP2pSendFileExplorer = null;
    private PopupSendFileExplorer oPopupDmSendFileExplorer = null;

    private LocalBroadcastManager bManager;
    private BroadcastReceiver bReceiver;

    private boolean isBind = false;
    private Thread tPollFileThread;
    private Boolean bExitPollFileThread;
    public boolean bFirstTimeRun = false;
    private ServiceConnection Mconnection;

    private PawItem oNextPawItem = null;
    private boolean bAppPermissionsGood = false;

    private WifiP2pManager oWifiP2pManager = null;

    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;

    private ArrayList<WifiP2pDevice> alP2pDeviceList;

    private WifiP2pManager.Channel oWifiP2pChannel = null;
    public ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll;

    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;

    private SendMultiBackgroundTask oSendMultiBackgroundTask;
    public boolean bStopMultiBackgroundTask = false;
    private boolean bAddFileOnReadyToSendPopupWindow = false;

    public enum MsaP2pState {
        MSA_P2P_STATE_DISCONNECTED(0),
        MSA_P2P_STATE_DISCOVERING(1),
        MSA_P2P_STATE_CONNECTING(2),
        MSA_P2P_STATE_CONNECTED(3),
        MSA_P2P_STATE_SENDING(4),
        MSA_P2P_STATE_RECEIVING(5);

        private final int code;

        MsaP2pState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Returns null for a code with no matching constant, so callers must check before use.
         */
        public static MsaP2pState fromInt(int iCode) {
            for(MsaP2pState eMsaP2pState : MsaP2pState.values()) {
                if (eMsaP2pState.getCode() == iCode)
                    return eMsaP2pState;
            }
            return null;
        }
    }

    public enum MsaP2pConnectMode {
        /**
         * NONE uses -1 so it cannot collide with the SEND (0) or RECEIVE (1) codes.
         */
        MSA_P2P_CONNECT_MODE_NONE(-1),
        MSA_P2P_CONNECT_MODE_SEND(0),
        MSA_P2P_CONNECT_MODE_RECEIVE(1);

        private final int code;

        MsaP2pConnectMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static MsaP2pConnectMode fromInt(int iCode) {
            for(MsaP2pConnectMode eMsaP2pConnectMode : MsaP2pConnectMode.values()) {
                if (eMsaP2pConnectMode.getCode() == iCode)
                    return eMsaP2pConnectMode;
            }
            return null;
        }
    }

    /**
     * Only one popup is tracked at a time; opening one popup means replacing this single value.
     */
    public enum PopupState {
        IDLE(0),                    // No popup
        READY_TO_SEND(1),           // Ready to send popup
        RECEIVED_FILE(2),
        RECEIVED_QUICK_TEXT(3),
        QUICK_TEXT_INPUT(4),
        WATCH_FOLDER(5),
        P2P_DEVICE_LIST(6),
        P2P_FILE_EXPLORER(7),
        DM_CONNECT(8),
        DM_FILE_EXPLORER(9),
        SYNC_FOLDER(10);

        private final int code;

        PopupState(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        public static PopupState fromInt(int iCode) {
            for(PopupState ePopupState : PopupState.values()) {
                if (ePopupState.getCode() == iCode)
                    return ePopupState;
            }
            return null;
        }
    }

    @Override
    protected void  onStop() {
        // Without granted permissions only the superclass call runs, and nothing below is touched.
        if(!bAppPermissionsGood) {
            super.onStop();
            return;
        }
        bIsForeground = false;
        // The ready-to-send popup is dismissed on stop only when it was opened for adding files.
        if((ePopupState == PopupState.READY_TO_SEND) && (bAddFileOnReadyToSendPopupWindow) && (popupWinItemsToSend != null))
            popupWinItemsToSend.dismiss();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if(!bAppPermissionsGood) {
            super.onDestroy();
            return;
        }

        // Passing true lets the running task's thread be interrupted, not just flagged.
        if(oSendMultiBackgroundTask != null)
            oSendMultiBackgroundTask.cancel(true);

        if(oSettings != null)
            oSettings.AddLog("PAW_MAIN", "onDestroy");

        if(bManager != null)
            bManager.unregisterReceiver(bReceiver);

        // isBind guards unbindService, which throws if the service is not bound; the reset stops a
        // second unbind.
        if(isBind) {
            unbindService(Mconnection);
            isBind = false;
        }

        // The exit flag is set first, then the interrupt wakes the thread from any sleep or wait.
        bExitPollFileThread = true;
        if(tPollFileThread != null)
            tPollFileThread.interrupt();

        super.onDestroy();
    }

    private void ShowP2pPeerDeviceListWindow() {
        // No popup on first run; a later call builds a fresh popup, replacing the previous
        // reference.
        if(bFirstTimeRun == true)
            return;

        oPopupP2pDeviceList = new PopupP2pDeviceList(this,oSettings,oUtil, alP2pDeviceList);
        try {
            WeakReference<MainActivity> mainActivityRef = new WeakReference<>(MainActivity.this);

            // Showing a popup on a finishing activity fails, so it is skipped; any other show
            // error is swallowed and the popup stays hidden.
            if (mainActivityRef.get() != null && !mainActivityRef.get().isFinishing()) {
                oPopupP2pDeviceList.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Popup and connect-mode state are reset even when bDismiss is false, for callers whose popup
     * has already closed itself.
     */
    public void CloseP2pDeviceListPopupWindow(boolean bDismiss) {
        ePopupState = PopupState.IDLE;
        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
        if(bDismiss) {
            if ((oPopupP2pDeviceList != null) && (oPopupP2pDeviceList.isShowing()))
                oPopupP2pDeviceList.dismiss();
        }
    }

    private void ShowP2pSendFileExplorerPopupWindow() {
        if(bFirstTimeRun == true)
            return;

        oPopupP2pSendFileExplorer = new PopupSendFileExplorer(this,oSettings,oUtil,alFolderExplorerListItemAll);
        try {
            WeakReference<MainActivity> mainActivityRef = new WeakReference<>(MainActivity.this);

            if (mainActivityRef.get() != null && !mainActivityRef.get().isFinishing()) {
                oPopupP2pSendFileExplorer.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
            }
        }
        catch (Exception e) {
        }
    }

    private void ShowDmSendFileExplorerPopupWindow() {
        if(bFirstTimeRun == true)
            return;

        oPopupDmSendFileExplorer = new PopupSendFileExplorer(this,oSettings,oUtil,alFolderExplorerListItemAll);
        try {
            WeakReference<MainActivity> mainActivityRef = new WeakReference<>(MainActivity.this);

            if (mainActivityRef.get() != null && !mainActivityRef.get().isFinishing()) {
                oPopupDmSendFileExplorer.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Station mode only. A percent of exactly "0%" marks a new item: its fields are copied into
     * the reused oNextPawItem and the path and size text cached. Any other value ("12%", "0.0%")
     * updates the percent only.
     */
    public void DmGuiNextItemOutDetail(PawItem oNextPawItem0,String szPerc) {
        if(oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_STATION)
            return;

        if (szPerc.equals("0%")) {
            bDmGuiNextItemUpdate = true;
            if (oNextPawItem == null)
                oNextPawItem = new PawItem();
            oNextPawItem.iId = oNextPawItem0.iId;
            oNextPawItem.iFileSize = oNextPawItem0.iFileSize;
            oNextPawItem.iFolderTransferId = oNextPawItem0.iFolderTransferId;
            oNextPawItem.szFilePathOrText = oNextPawItem0.szFilePathOrText;
            oNextPawItem.iDOC = oNextPawItem0.iDOC;

            szDmGuiNextItemNamePath = oNextPawItem0.szFilePathOrText;
            szDmGuiNextItemSize = oSettings.FormatFileSize(oNextPawItem0.iFileSize);
        } else {
            bDmGuiNextItemUpdate = false;
        }
        szDmGuiNextItemPerc = szPerc;

        // The runnable reads the shared fields when it runs, not when posted, so a quick later
        // call can change what it shows.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (bDmGuiNextItemUpdate) {
                    GuiShowNextItemOutIcon(oNextPawItem);
                    txtNextAction.setText("Next item to send");
                    txtNextAction.setVisibility(View.VISIBLE);
                    txtNextItemPath.setText(szDmGuiNextItemNamePath);
                    txtNextItemPath.setVisibility(View.VISIBLE);
                    txtNextItemSize.setText(szDmGuiNextItemSize);
                    txtNextItemSize.setVisibility(View.VISIBLE);
                    icoNextItemRemove.setVisibility(View.INVISIBLE);
                    icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
                    icoBG3.setVisibility(View.VISIBLE);
                }
                txtPerc.setText(szDmGuiNextItemPerc);
                txtPerc.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Station mode only; iPerc is shown with a percent sign, e.g. 42 becomes "42%".
     */
    public void DmGuiNextItemInDetail(final PawFileManager.DownloadFileInfo oNextDownloadFileInfo, int iPerc) {
        if(oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_STATION)
            return;

        // View updates are posted to the main looper because the caller may be on another thread.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                txtPerc.setText(String.valueOf(iPerc)+"%");
                txtPerc.setVisibility(View.VISIBLE);
                szDmGuiNextItemNamePath = oNextDownloadFileInfo.szFileName;
                icoNextItem.setImageResource(R.drawable.download_48x48);
                icoNextItem.setVisibility(View.VISIBLE);
                txtNextAction.setText("Receiving");
                txtNextAction.setVisibility(View.VISIBLE);
                txtNextItemPath.setText(oNextDownloadFileInfo.szFileName);
                txtNextItemPath.setVisibility(View.VISIBLE);
                txtNextItemSize.setText(oSettings.FormatFileSize(oNextDownloadFileInfo.iFileSize));
                txtNextItemSize.setVisibility(View.VISIBLE);
                icoNextItemRemove.setVisibility(View.INVISIBLE);
                icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
                icoBG3.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Direct-mode sends reuse the P2P completion handling.
     */
    public void DmItemSent(PawItem oSentPawItem) {
        P2pItemSent(oSentPawItem);
    }
    public void setPopupState(PopupState msaP2pState) {
        this.ePopupState = msaP2pState;
    }

    /**
     * Picks the explorer popup that matches the current profile's connect method, waits in 100 ms
     * steps until it is no longer showing, then starts the multi-send task.
     */
    public void  SendFileExplorerClosing() {
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                    if (oPopupDmSendFileExplorer != null) {
                        while(oPopupDmSendFileExplorer.isShowing()) {
                            try { Thread.sleep(100); } catch (InterruptedException ignore) {}
                        }
                    }
                }
                else {
                    if (oPopupP2pSendFileExplorer != null) {
                        while(oPopupP2pSendFileExplorer.isShowing()) {
                            try { Thread.sleep(100); } catch (InterruptedException ignore) {}
                        }
                    }
                }
                // Cleared before the new task starts so it does not inherit an earlier stop
                // request.
                bStopMultiBackgroundTask = false;
                oSendMultiBackgroundTask = new SendMultiBackgroundTask(MainActivity.this,oSettings, alFolderExplorerListItemAll);
                // The thread pool executor lets this task run alongside other AsyncTasks instead
                // of queuing behind them.
                oSendMultiBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /*==============
      P2P Management
     ==============*/
    private void P2pDiscoveryStart() {

        // The status text depends on connect mode; with NONE it is left as it was.
        if(eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
            txtPawStatus.setText("Discovering");
        else if(eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE)
            txtPawStatus.setText("Wait for connect");
        cmdStartStop.setText("STOP");
        txtStationID.setText("?");
        // Moves the station ID label below the device icon for the P2P layout.
        RelativeLayout.LayoutParams pamstxtStationID = (RelativeLayout.LayoutParams)
                txtStationID.getLayoutParams();
        pamstxtStationID.addRule(RelativeLayout.BELOW,R.id.icoDevice2);
        txtStationID.setLayoutParams(pamstxtStationID);

        txtFailConnect.setText("");
        icoNextItemRemove.setVisibility(View.INVISIBLE);
        icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
        Glide.with(MainActivity.this).load(R.drawable.arrow_connecting).asGif().into(icoConnectArrow);

        //Let Fragment know we are in charge
        DeviceListFragment deviceListFragment = (DeviceListFragment) getFragmentManager().findFragmentById(R.id.frag_list);
        deviceListFragment.SetParentActivity(this);
        deviceListFragment.onInitiateDiscovery();
        // Discovery starts asynchronously: the state becomes DISCOVERING only on success, and
        // failure returns it to DISCONNECTED while the button still reads STOP.
        oWifiP2pManager.discoverPeers(oWifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCOVERING;
            }
            @Override
            public void onFailure(int reasonCode) {
                eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
            }
        });

    }

    /**
     * Only acts in P2P mode. The start button is disabled first and enabled again by whichever
     * stop path below completes.
     */
    public void P2pStopAll() {
        if(oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_P2P)
            return;

        cmdStartStop.setEnabled(false);
        cmdStartStop.setTextColor(getResources().getColor(R.color.colorP2pCmdTextDisabled));
        txtP2pConnectHint.setText("");
        layoutP2pConnect.setVisibility(View.VISIBLE);
        txtP2pConnectHint0.setVisibility(View.VISIBLE);
        layoutP2pConnectButtons.setVisibility(View.VISIBLE);
        layoutItemsInOutWatch.setVisibility(View.VISIBLE);
        layoutItemsOut.setVisibility(View.INVISIBLE);
        layoutItemsIn.setVisibility(View.VISIBLE);
        layoutWatchFolders.setVisibility(View.INVISIBLE);
        layoutConnection.setVisibility(View.INVISIBLE);
        icoBG4.setVisibility(View.INVISIBLE);
        cmdP2pFileFolder.setVisibility(View.INVISIBLE);
        txtFailConnect.setVisibility(View.VISIBLE);
        cmdMore.setVisibility(View.VISIBLE);
        icoBG2.setVisibility(View.VISIBLE);


        if(oP2pDirectAsyncTask != null)
            oP2pDirectAsyncTask.CloseAllSocket();
        if((oPopupP2pSendFileExplorer != null) && (oPopupP2pSendFileExplorer.isShowing()))
            oPopupP2pSendFileExplorer.dismiss();
        P2pGuiNextItemOutClear();

        // The stop result arrives later, after the lines at the end of this method have already
        // reset popup and connect mode; both callbacks reset them again and re-enable START either
        // way.
        if(eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
            oWifiP2pManager.stopPeerDiscovery(oWifiP2pChannel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
                    icoBG2.setVisibility(View.VISIBLE);
                    layoutConnection.setVisibility(View.INVISIBLE);
                    layoutP2pConnect.setVisibility(View.VISIBLE);
                    txtPawStatus.setText("Disconnected");
                    cmdStartStop.setText("START");
                    cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
                    cmdStartStop.setEnabled(true);
                    txtStationID.setText("");
                    layoutButtonsStation.setVisibility(View.INVISIBLE);
                    layoutButtonsP2p.setVisibility(View.INVISIBLE);
                    icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
                    ePopupState = PopupState.IDLE;
                    eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
                }

                @Override
                public void onFailure(int reasonCode) {
                    eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
                    icoBG2.setVisibility(View.VISIBLE);
                    layoutConnection.setVisibility(View.INVISIBLE);
                    layoutP2pConnect.setVisibility(View.VISIBLE);
                    txtPawStatus.setText("Disconnected");
                    cmdStartStop.setText("START");
                    cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
                    cmdStartStop.setEnabled(true);
                    txtStationID.setText("");
                    layoutButtonsStation.setVisibility(View.INVISIBLE);
                    layoutButtonsP2p.setVisibility(View.INVISIBLE);
                    icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
                    ePopupState = PopupState.IDLE;
                    eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
                }
            });
        }
        else if((eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTING) || (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTED)) {
            cancelDisconnect();
            eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
            txtPawStatus.setText("Disconnected");
            cmdStartStop.setText("START");
            cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
            cmdStartStop.setEnabled(true);
            txtStationID.setText("");
            layoutP2pConnect.setVisibility(View.VISIBLE);
            layoutButtonsStation.setVisibility(View.INVISIBLE);
            layoutButtonsP2p.setVisibility(View.INVISIBLE);
            icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
        }
        else if(eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
            txtPawStatus.setText("Disconnected");
            cmdStartStop.setText("START");
            cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
            cmdStartStop.setEnabled(true);
            txtStationID.setText("");
            layoutP2pConnect.setVisibility(View.VISIBLE);
            layoutButtonsStation.setVisibility(View.INVISIBLE);
            layoutButtonsP2p.setVisibility(View.INVISIBLE);
            icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
        }
        // Popup and connect mode are reset on every path, including before the discovery-stop
        // callback runs.
        ePopupState = PopupState.IDLE;
        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
    }

    /**
     * Turning P2P off forces a full stop of discovery, connection and the related views.
     */
    public void setIsWifiP2pEnabled(boolean isProviderEnabled) {
        bIsWifiP2pEnabled = isProviderEnabled;
        if(!isProviderEnabled)
            P2pStopAll();
    }
}
