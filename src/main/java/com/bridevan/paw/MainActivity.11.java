package com.bridevan.paw;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Main screen for sending and receiving items over Wi-Fi Direct. It receives the P2P callbacks and
 * the device list actions, and mirrors transfer progress in the views. Any callback that changes
 * views posts its work to the main looper.
 */
public class MainActivity extends AppCompatActivity implements
        WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener {
    private ArrayList<WifiP2pDevice> alP2pDeviceList;
    private Button cmdP2pFileFolder;
    private Button cmdStartStop;
    private RelativeLayout layoutButtonsP2p;
    private LinearLayout layoutButtonsStation;
    private LinearLayout layoutItemsIn;
    private LinearLayout layoutItemsInOutWatch;
    private LinearLayout layoutItemsOut;
    private LinearLayout layoutWatchFolders;
    public TextView txtItemsInCount;
    public TextView txtItemsOutCount;
    private TextView txtNextAction;
    public TextView txtNextItemPath;
    private TextView txtNextItemSize;
    private TextView txtP2pConnectHint;
    private TextView txtPawStatus;
    private TextView txtPerc;
    private TextView txtStationID;
    /**
     * The popup state decides which popup, if any, reacts to P2P events. Only IDLE allows the peer
     * list to open.
     */
    public PopupState ePopupState = PopupState.IDLE;
    private ImageView icoConnectArrow = null;
    private ImageView icoBG2 = null;
    private ImageView icoBG3 = null;
    private ImageView icoBG4 = null;
    public Settings oSettings = null;
    private PopupWindow popupWinItemsToSend = null;
    private PopupP2pDeviceList oPopupP2pDeviceList = null;
    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;
    private String szLastTxRxPerc = "";
    private ArrayList<PawItem> alPawItemList = null;
    private ListAdapterReadyToSend oListAdapterReadyToSend = null;
    public ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll;
    private WifiP2pManager oWifiP2pManager = null;
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
    private boolean bWifiP2pRetryChannel = false;
    private final IntentFilter oWifiP2pIntentFilter = new IntentFilter();
    private WifiP2pManager.Channel oWifiP2pChannel = null;
    private DeviceDetailFragment.P2pDirectAsyncTask oP2pDirectAsyncTask = null;
    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
    public enum MsaP2pState
    {
        MSA_P2P_STATE_DISCONNECTED (0),
        MSA_P2P_STATE_DISCOVERING (1),
        MSA_P2P_STATE_CONNECTING (2),
        MSA_P2P_STATE_CONNECTED (3),
        MSA_P2P_STATE_SENDING (4),
        MSA_P2P_STATE_RECEIVING (5);

        private final int code;
        MsaP2pState (int i) {
            this.code = i;
        }
        public int getCode ()
        {
            return code;
        }
        /**
         * Codes follow declaration order. An unknown code returns null.
         */
        public static MsaP2pState fromInt(int x) {
            switch(x) {
                case 0:
                    return MSA_P2P_STATE_DISCONNECTED;
                case 1:
                    return MSA_P2P_STATE_DISCOVERING;
                case 2:
                    return MSA_P2P_STATE_CONNECTING;
                case 3:
                    return MSA_P2P_STATE_CONNECTED;
                case 4:
                    return MSA_P2P_STATE_SENDING;
                case 5:
                    return MSA_P2P_STATE_RECEIVING;
            }
            return null;
        }
    }

    public enum MsaP2pConnectMode
    {
        /**
         * NONE uses -1 so it cannot collide with SEND, which is 0.
         */
        MSA_P2P_CONNECT_MODE_NONE (-1),
        MSA_P2P_CONNECT_MODE_SEND (0),
        MSA_P2P_CONNECT_MODE_RECEIVE (1);

        private final int code;
        MsaP2pConnectMode (int i) {
            this.code = i;
        }
        public int getCode ()
        {
            return code;
        }
        public static MsaP2pConnectMode fromInt(int x) {
            switch(x) {
                case -1:
                    return MSA_P2P_CONNECT_MODE_NONE;
                case 0:
                    return MSA_P2P_CONNECT_MODE_SEND;
                case 1:
                    return MSA_P2P_CONNECT_MODE_RECEIVE;
            }
            return null;
        }
    }

    public enum PopupState
    {
        IDLE (0),
        READY_TO_SEND (1),
        RECEIVED_FILE (2),
        RECEIVED_QUICK_TEXT (3),
        QUICK_TEXT_INPUT (4),
        WATCH_FOLDER (5),
        P2P_DEVICE_LIST (6),
        P2P_FILE_EXPLORER (7),
        DM_CONNECT (8),
        DM_FILE_EXPLORER (9),
        SYNC_FOLDER (10);

        private final int code;
        PopupState (int i) {
            this.code = i;
        }
        public int getCode ()
        {
            return code;
        }
        /**
         * Lookup is by code, not position. An unmatched code returns null.
         */
        public static PopupState fromInt(int x) {
            for (PopupState state : values()) {
                if (state.getCode() == x) {
                    return state;
                }
            }
            return null;
        }
    }

    private void SetupConnectModeP2P()
    {
        // Setup runs once. The guard also keeps the intent filter from collecting duplicate
        // actions on a second call.
        if (oWifiP2pManager == null)
        {
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            try
            {
                oWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

                // This channel's own listener only re-fetches the manager. The activity's
                // onChannelDisconnected is used only for the retry channel.
                oWifiP2pChannel = oWifiP2pManager.initialize(this, getMainLooper(),
                        new WifiP2pManager.ChannelListener()
                        {
                            @Override
                            public void onChannelDisconnected()
                            {
                                // fetch the P2P manager again
                                oWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                            }
                        }
                );

                // An empty friendly name leaves the system device name unchanged.
                if (!oSettings.szFriendlyName.equals("")) {
                    // setDeviceName is hidden API, so it is called through reflection
                    Method m = oWifiP2pManager.getClass().getMethod(
                            "setDeviceName",
                            new Class[]{WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class});
                    m.setAccessible(true);
                    Object[] args = new Object[]{oWifiP2pChannel, oSettings.szFriendlyName, new WifiP2pManager.ActionListener()
                    {
                        @Override
                        public void onSuccess()
                        {
                            Log.d("setDeviceName succeeded", "true");
                        }
                        @Override
                        public void onFailure(int reason)
                        {
                            Log.d("setDeviceName failed", "true");
                        }
                    }};
                    // A missing or failing setDeviceName ends in the empty catch below. By then
                    // the manager and channel are already set.
                    m.invoke(oWifiP2pManager, args);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    public void updateThisDevice(WifiP2pDevice device) {
    }
    public void P2pDeviceConnected(String szStationId)
    {
        // Only the first connection report counts. Once the state is CONNECTED, later reports are
        // ignored. The receiving side arrives here straight from DISCOVERING, without going
        // through connect().
        if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTING || eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
            if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
            {
                CloseP2pDeviceListPopupWindow(true);
            }
            eMsaP2pState = MsaP2pState.MSA_P2P_STATE_CONNECTED;
            txtPawStatus.setText("Connected");
            szLastTxRxPerc = "";
            // An empty station id keeps the name already shown by connect().
            if (!szStationId.equals("")) {
                txtStationID.setText(szStationId);
            }
            icoBG2.setVisibility(View.VISIBLE);
            txtItemsOutCount.setText("0");
            txtP2pConnectHint.setText("");
            icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
            layoutItemsInOutWatch.setVisibility(View.VISIBLE);
            layoutItemsOut.setVisibility(View.VISIBLE);
            layoutItemsIn.setVisibility(View.VISIBLE);
            layoutWatchFolders.setVisibility(View.INVISIBLE);
            layoutButtonsP2p.setVisibility(View.VISIBLE);
            layoutButtonsStation.setVisibility(View.INVISIBLE);
            layoutButtonsP2p.setVisibility(View.VISIBLE);
            icoBG4.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            icoBG4.setVisibility(View.VISIBLE);
            cmdP2pFileFolder.setVisibility(View.VISIBLE);
            // Old P2P rows in both outgoing tables are dropped on every new connection, so the
            // count reset to "0" above matches the database.
            oDbTbItemsOut.deleteAllP2PItems();
            oDbTbFolderTx.deleteAllP2PItems();
        }
    }
    @Override
    public void P2pStartSendItem(final PawItem oItemSending)
    {
        // List updates happen only while the ready-to-send popup is showing. If it is not, the
        // call does nothing.
        if (ePopupState == PopupState.READY_TO_SEND)
        {
            if (alPawItemList != null && popupWinItemsToSend != null)
            {
                // Posting to the main looper keeps list and adapter changes on the UI thread,
                // whichever thread reports the transfer.
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A row matches either by item id or, for folder rows (iFolderTransferId >
                        // 0), by shared folder transfer id. Only the first match is flagged.
                        for (PawItem oPawItem : alPawItemList)
                        {
                            if (oPawItem.iId == oItemSending.iId)
                            {
                                oPawItem.bIsTransferring = true;
                                oListAdapterReadyToSend.notifyDataSetChanged();
                                break;
                            }
                            else if (oPawItem.iFolderTransferId > 0) {
                                if (oPawItem.iFolderTransferId == oItemSending.iFolderTransferId) {
                                    oPawItem.bIsTransferring = true;
                                    oListAdapterReadyToSend.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }
    @Override
    public void P2pItemSent(final PawItem oItemSent)
    {
        if (ePopupState == PopupState.READY_TO_SEND)
        {
            if (alPawItemList != null && popupWinItemsToSend != null)
            {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Only one row is removed per call, then the loop breaks, so removing at
                        // ix never skips an element.
                        for (int ix = 0; ix < alPawItemList.size(); ix++)
                        {
                            // A folder row stays listed until the database reports zero remaining
                            // records for that folder transfer id. For example, with 3 files left
                            // it stays, and after the last one is sent it goes.
                            if (alPawItemList.get(ix).iFolderTransferId > 0) {
                                // a folder entry goes away once none of its files is left to send
                                if (alPawItemList.get(ix).iFolderTransferId == oItemSent.iFolderTransferId
                                        && oDbTbItemsOut.getFolderTxRecordCount(alPawItemList.get(ix).iFolderTransferId) == 0) {
                                    alPawItemList.remove(ix);
                                    oListAdapterReadyToSend.notifyDataSetChanged();
                                    break;
                                }
                            }
                            else
                            {
                                if (alPawItemList.get(ix).iId == oItemSent.iId) {
                                    alPawItemList.remove(ix);
                                    oListAdapterReadyToSend.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }
    @Override
    public void P2pPeersAvailable(Collection<WifiP2pDevice> listReguestedPeers)
    {
        // The button label is the running flag. Peer results are ignored unless a session was
        // started, which shows "STOP", and while not yet connected.
        if (cmdStartStop.getText().equals("STOP"))
        {
            if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCONNECTED
                    || eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
                if (alP2pDeviceList == null) {
                    alP2pDeviceList = new ArrayList<WifiP2pDevice>();
                }
                // The same list instance is cleared and refilled, not replaced, so anything
                // holding this reference sees the current peers on the next change notification.
                alP2pDeviceList.clear();
                for (WifiP2pDevice peer : listReguestedPeers) {
                    try {
                        if (peer.primaryDeviceType != null) {
                            // Only peers whose primary device type string ends in "5" are listed.
                            // Peers with a null type are skipped, and any exception while checking
                            // one peer is ignored so the remaining peers are still checked.
                            if (peer.primaryDeviceType.endsWith("5")) {
                                alP2pDeviceList.add(peer);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                if (alP2pDeviceList.size() > 0) {
                    // The peer list popup opens only from IDLE and only in send mode. While that
                    // popup is already up, a new scan just refreshes it. In every other popup
                    // state, results are dropped.
                    if (ePopupState == PopupState.IDLE) {
                        if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
                        {
                            ePopupState = PopupState.P2P_DEVICE_LIST;
                            ShowP2pPeerDeviceListWindow();
                            txtP2pConnectHint.setText("Establishing Peer to Peer connection");
                        }
                    } else if (ePopupState == PopupState.P2P_DEVICE_LIST) {
                        if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
                        {
                            if (oPopupP2pDeviceList != null) {
                                oPopupP2pDeviceList.notifyAdaptorDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public void showDetails(WifiP2pDevice device)
    {
        DeviceDetailFragment fragment = (DeviceDetailFragment) getFragmentManager().findFragmentById(R.id.frag_detail);
        fragment.showDetails(device);
    }
    @Override
    public void connect(WifiP2pDevice device, WifiP2pConfig oConfig)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P)
        {
            // A connection can start only from DISCOVERING. Repeated requests while CONNECTING are
            // ignored.
            if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING)
            {
                eMsaP2pState = MsaP2pState.MSA_P2P_STATE_CONNECTING;
                txtPawStatus.setText("Connecting");
                txtStationID.setText(device.deviceName);
                txtStationID.setVisibility(View.VISIBLE);
                // The animated arrow keeps running until P2pDeviceConnected swaps in the static
                // image.
                Glide.with(this).load(Integer.valueOf(R.drawable.arrow_connecting)).asGif().into(icoConnectArrow);
                cmdStartStop.setText("STOP");
                oWifiP2pManager.connect (oWifiP2pChannel, oConfig, new WifiP2pManager.ActionListener()
                {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onFailure(int reason)
                    {
                        // A failure only shows a toast. The state stays CONNECTING.
                        Toast.makeText(MainActivity.this, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
    @Override
    public void onChannelDisconnected()
    {
        // Only one channel retry is made. The flag is not cleared in this class, so any later loss
        // goes to the else branch.
        if (oWifiP2pManager != null && bWifiP2pRetryChannel == false)
        {
            Toast.makeText(this, "Channel lost. Trying again", Toast.LENGTH_LONG).show();
            bWifiP2pRetryChannel = true;
            oWifiP2pManager.initialize(this, getMainLooper(), this);
        }
        else
        {
            Toast.makeText(this, "Severe! Channel is probably lost premanently. Try Disable/Re-Enable P2P.", Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void cancelDisconnect() {
        if (oWifiP2pManager != null)
        {
            final DeviceListFragment fragment = (DeviceListFragment) getFragmentManager()
                    .findFragmentById(R.id.frag_list);
            // A null or connected device gets a full group removal. Available or invited devices
            // only have the pending connect cancelled. Other statuses do nothing.
            if (fragment.getDevice() == null || fragment.getDevice().status == WifiP2pDevice.CONNECTED)
            {
                disconnect();
            }
            else if (fragment.getDevice().status == WifiP2pDevice.AVAILABLE || fragment.getDevice().status == WifiP2pDevice.INVITED)
            {
                oWifiP2pManager.cancelConnect(oWifiP2pChannel, new WifiP2pManager.ActionListener()
                {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onFailure(int reasonCode) {}
                });
            }
        }
    }
    @Override
    public void disconnect()
    {
        // The state is set to disconnected before removeGroup, and regardless of whether it
        // succeeds.
        eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
        try
        {
            if (oWifiP2pManager != null)
            {
                oWifiP2pManager.removeGroup(oWifiP2pChannel, new WifiP2pManager.ActionListener()
                {
                    @Override
                    public void onFailure(int reasonCode) {}
                    @Override
                    public void onSuccess() {}
                });
            }
        }
        catch (Exception ex)
        {}
    }
    @Override
    public void infoAvailable(WifiP2pInfo info)
    {
    }
    public MsaP2pState GetMsaP2pState()
    {
        return(eMsaP2pState);
    }
    public void AddDmItemsComplete()
    {
        alFolderExplorerListItemAll.clear();
        ePopupState = PopupState.IDLE;
    }
    public void AddP2pItemsComplete()
    {
        // Outgoing count = P2P rows in the items table plus folder transfer records. For example,
        // 4 single items plus 2 folders shows "6".
        int iOutputItemCount = oDbTbItemsOut.getRecordCountP2p(false);
        iOutputItemCount += oDbTbFolderTx.getRecordCount(true);
        txtItemsOutCount.setText(String.valueOf(iOutputItemCount));
        // Returning to IDLE is what lets the peer list popup open again on the next scan.
        alFolderExplorerListItemAll.clear();
        ePopupState = PopupState.IDLE;
    }
    @Override
    public PopupState GetPopupState()
    {
        return(ePopupState);
    }
    public void SetP2pDirectAsyncTask(DeviceDetailFragment.P2pDirectAsyncTask oP2pDirectAsyncTask)
    {
        this.oP2pDirectAsyncTask = oP2pDirectAsyncTask;
    }
    @Override
    public void P2pToast(final String szText)
    {
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(MainActivity.this, szText, Toast.LENGTH_SHORT).show();
            }
        };
        mainHandler.post(myRunnable);
    }
    private String szP2pGuiNextItemNamePath;
    private String szP2pGuiNextItemSize;
    private String szP2pGuiNextItemPerc;
    private boolean bP2pGuiNextItemUpdate;
    /**
     * These fields are read when the posted runnable runs, not when it is posted. If a second call
     * arrives before it runs, the newer values are shown.
     */
    @Override
    public void P2pGuiNextItemInDetail(String szNextItemNamePath, String szSize, String szPerc)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            szP2pGuiNextItemNamePath = szNextItemNamePath;
            szP2pGuiNextItemSize = szSize;
            szP2pGuiNextItemPerc = szPerc;
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    GuiShowNextRecvItem(szP2pGuiNextItemNamePath, szP2pGuiNextItemSize, szP2pGuiNextItemPerc);
                    // When an item reaches "100%", the incoming count is recounted from the
                    // receive folder, not incremented.
                    if (szP2pGuiNextItemPerc.equals("100%")) {
                        iItemInCount = oSettings.ItemCountInReceiveFolder();
                        txtItemsInCount.setText(String.valueOf(iItemInCount));
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    private PawItem oNextPawItem = null;
    @Override
    public void P2pGuiNextItemOutDetail(PawItem oNextItem, String szPerc)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            // "0%" marks the start of a new outgoing item. Its fields are copied into the reused
            // oNextPawItem and the path, size and icon are redrawn. Any other percentage only
            // updates the percent text.
            if (szPerc.equals("0%")) {
                bP2pGuiNextItemUpdate = true;
                if (oNextPawItem == null) {
                    oNextPawItem = new PawItem();
                }
                oNextPawItem.iId = oNextItem.iId;
                oNextPawItem.iFileSize = oNextItem.iFileSize;
                oNextPawItem.iFolderTransferId = oNextItem.iFolderTransferId;
                oNextPawItem.szFilePathOrText = oNextItem.szFilePathOrText;
                oNextPawItem.iDOC = oNextItem.iDOC;
                szP2pGuiNextItemNamePath = oNextItem.szFilePathOrText;
                szP2pGuiNextItemSize = oSettings.FormatFileSize(oNextItem.iFileSize);
            } else {
                bP2pGuiNextItemUpdate = false;
            }
            szP2pGuiNextItemPerc = szPerc;
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (bP2pGuiNextItemUpdate) {
                        GuiShowNextItemOutIcon(oNextPawItem);
                        txtNextAction.setText("Next item to send");
                        txtNextAction.setVisibility(View.VISIBLE);
                        txtNextItemPath.setText(szP2pGuiNextItemNamePath);
                        txtNextItemPath.setVisibility(View.VISIBLE);
                        txtNextItemSize.setText(szP2pGuiNextItemSize);
                        txtNextItemSize.setVisibility(View.VISIBLE);
                        icoBG3.setVisibility(View.VISIBLE);
                    }
                    txtPerc.setText(szP2pGuiNextItemPerc);
                    txtPerc.setVisibility(View.VISIBLE);
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    private int iItemInCount = 0;
    @Override
    public void P2pGuiItemInCount(final int iItemInCount)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    txtItemsInCount.setText(String.valueOf(iItemInCount));
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    @Override
    public void P2pGuiItemOutCount(final int iItemOutCount)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    txtItemsOutCount.setText(String.valueOf(iItemOutCount));
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    @Override
    public void P2pGuiNextItemOutClear()
    {
        // The next item is cleared even when not in P2P mode. Only the view update depends on the
        // mode.
        oNextPawItem = null;
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    GuiClearNextItem();
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    @Override
    public void onBackPressed()
    {
    }
    public void WatchFolderCheck()
    {
    }
}
