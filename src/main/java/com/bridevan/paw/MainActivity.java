package com.bridevan.paw;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener {

    public enum PopupState
    {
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

        private final int nCode;

        PopupState(int _nCode)
        {
            nCode = _nCode;
        }

        public int getCode()
        {
            return nCode;
        }

        /**
         * Codes equal the declaration order, 0 to 10. An unknown code returns null, so callers
         * must check before using the result.
         */
        public static PopupState fromInt(int _nCode){
            for (PopupState me : PopupState.values()) {
                if (me.getCode() == _nCode)
                    return me;
            }
            return null;
        }
    }
    public PopupState ePopupState = PopupState.IDLE;

    private TextView
            txtFriendlyName, txtIPAddressPort,
            txtProfile, txtPawStatus, txtStationID,
            txtPerc, txtNextAction,
            txtNextItemSize,
            lblStation, lblItemsTobeSent, lblItemsReceived, lblFriendlyName,
            lblItemsOutCount, lblWatchFolders,
            txtWatchFoldersCount,
                    lblSyncFolders, txtSyncFoldersCount;
    public TextView txtFailConnect, txtItemsInCount, txtItemsOutCount, txtNextItemPath, lblStationID;

    private ImageView
            icoPC = null,
            icoDevice = null, icoDevice2 = null, icoConnectArrow = null,
            icoItemsOut = null, icoItemsIn = null,
            icoItemsInBG = null, icoItemsOutBG = null,
            icoBgWatchFolders = null, icoWatchFolders = null,
                    icoBgSyncFolders = null, icoSyncFolders = null,
                    icoNextItem = null, icoNextItemIsVideo = null, icoNextItemIsFolderTx = null,
            icoNextItemRemove = null, icoNextItemRemoveBG = null;

    private View
            lineSelectStation = null, lineSelectP2P = null;
    private ImageView
            icoBG1 = null, icoBG2 = null, icoBG3 = null, icoBG4 = null;

    private RelativeLayout layoutMain, layoutP2pConnect, layoutButtonsP2p,
                    layoutDevice, layoutBottom;
    private LinearLayout layoutItemsOut, layoutItemsIn, layoutItemsInOutWatch,
            layoutButtonsStation, layoutWatchFolders,
            layoutConnection, layoutP2pConnectButtons;
    private ScrollView layoutMainScroll;
    
    private Button cmdStartStop, cmdMore;
    private Button cmdFiles, cmdFolders, cmdSendText;

    private TextView txtP2pConnectHint, txtP2pConnectHint0;
    private Button cmdStaDmFilesFolders, cmdP2pFileFolder;

    public Settings oSettings = null;
    private PawFileManager oPawFileManager = null;

    private Util oUtil = null;

    private DirectModeComm oDirectMode = null;

    // Popup windows
    private PopupWindow popupWinItemsToSend = null;
    private PopupWindow popupWinWatchFolders = null;
    private PopupWindow popupWinSyncFolders = null;
    private PopupP2pDeviceList oPopupP2pDeviceList = null;
    private PopupSendFileExplorer oPopupP2pSendFileExplorer = null;
    private PopupSendFileExplorer oPopupDmSendFileExplorer = null;
    public PopupReceiveFolder oPopupReceiveFolder = null;
    public PopupDirectMode oPopupDirectMode = null;

    private boolean isBind = false;
    public static final String TAG = "MSA_P2P";

    private MyService myService;
    private SendMultiBackgroundTask oSendMultiBackgroundTask;
    int versionCode = 79;
    String versionName = "2.19";

    public boolean bFirstTimeRun = false;

    private PawItem oNextPawItem = null;
    private int iItemOutCount = 0, iItemInCount = 0;

    private Boolean[] abListIsEmpty = null;
    private String[] aszItemName = null;
    private ArrayList<WifiP2pDevice> alP2pDeviceList = null;
    private LocalBroadcastManager bManager = null;
    /**
     * bReceiver handles an intent only when its action equals this string.
     */
    public static final String RECEIVE_BROADCAST = "com.bridevan.paw.receive_broadcast";

    private FileWatch oFileWatch = null;
    private ArrayList<FileWatch> alFileWatch = new ArrayList<FileWatch>();
    private ArrayList<FileObserver> alFileObserver = new ArrayList<FileObserver>();

    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;
    private String szStopServiceTextCode = "";
    private boolean bAppPermissionsGood = false;
    private boolean bAppPermissionsGoodLocation = false;
    private String szLastTxRxPerc = "";

    public static enum MsaP2pState
    {
        MSA_P2P_STATE_DISCONNECTED(0),
        MSA_P2P_STATE_DISCOVERING(1),
        MSA_P2P_STATE_CONNECTING(2),
        MSA_P2P_STATE_CONNECTED(3),
        MSA_P2P_STATE_SENDING(4),
        MSA_P2P_STATE_RECEIVING(5);

        private final int msaP2pCode;

        MsaP2pState(int _msaP2pCode)
        {
            msaP2pCode = _msaP2pCode;
        }

        public int getCode()
        {
            return msaP2pCode;
        }

        /**
         * Same lookup as PopupState.fromInt. Codes 0 to 5 follow declaration order, and any other
         * code returns null.
         */
        public static MsaP2pState fromInt(int _msaP2pCode){
            for (MsaP2pState me : MsaP2pState.values()) {
                if (me.getCode() == _msaP2pCode)
                    return me;
            }
            return null;
        }
    }
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;

    private boolean bWifiP2pRetryChannel = false;
    private final IntentFilter oWifiP2pIntentFilter = new IntentFilter();
    private static boolean bIsForeground;
    private WifiP2pManager.Channel oWifiP2pChannel = null;
    private BroadcastReceiver oWifiBroadcastReceiver = null;
    private WifiP2pManager oWifiP2pManager = null;
    private boolean bIsWifiP2pEnabled = false;

    private DeviceDetailFragment.P2pDirectAsyncTask oP2pDirectAsyncTask = null;

    /**
     * Codes start at -1 for NONE, so getCode() is always one less than ordinal(). Convert with
     * getCode and fromInt, never with ordinal().
     */
    public static enum MsaP2pConnectMode
    {
        MSA_P2P_CONNECT_MODE_NONE(-1),
        MSA_P2P_CONNECT_MODE_SEND(0),
        MSA_P2P_CONNECT_MODE_RECEIVE(1);

        private final int msaConnectModeCode;

        MsaP2pConnectMode(int _msaConnectModeCode)
        {
            msaConnectModeCode = _msaConnectModeCode;
        }

        public int getCode()
        {
            return msaConnectModeCode;
        }

        /**
         * An unknown code returns null, not MSA_P2P_CONNECT_MODE_NONE.
         */
        public static MsaP2pConnectMode fromInt(int _msaConnectModeCode){
            for (MsaP2pConnectMode me : MsaP2pConnectMode.values()) {
                if (me.getCode() == _msaConnectModeCode)
                    return me;
            }
            return null;
        }
    }
    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
    public boolean bStopMultiBackgroundTask = false;


    private ArrayList<PawItem> alPawItemList = null;
    private ListAdapterReadyToSend oListAdapterReadyToSend = null;
    private ListView lvwItemsToSend = null;
    public Button cmdItemsReadyToSend = null;
    private Button cmdItemsSendLog = null;
    private ImageView icoRemove = null;
    private ImageView icoViewSendItem = null;
    private ImageView icoShareSendItem = null;
    private CheckBox chkSelectAll = null;
    private boolean bShowCannotCancelTransferringItem = false;
    public boolean bCanViewInGallery = false;
    public boolean bCanShare = false;
    public boolean bCanMove = false;

    private boolean bAddFileOnReadyToSendPopupWindow = false;

    private ArrayList<TargetFolderItem> alTargetFolders = new ArrayList<TargetFolderItem>();
    
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private boolean bEndAppWhenMsgBoxClose = false;
    private String szIsFromMoveItemsPage = "";
    private String szIsFromGalleryPageAndFilesDeleted = "";
    
    public int iListViewScrollState = 0;
    private AlertDialog oAlertDialogMain = null;
    private AlertDialog oAlertDialogQuickText = null;

    public ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll = null;

    // Direct Mode and P2P next-item display state
    private boolean bDmGuiNextItemUpdate = false;
    private String szDmGuiNextItemNamePath;
    private String szDmGuiNextItemSize;
    private String szDmGuiNextItemPerc;
    private boolean bP2pGuiNextItemUpdate = false;
    private String szP2pGuiNextItemNamePath;
    private String szP2pGuiNextItemSize;
    private String szP2pGuiNextItemPerc;

    /**
     * Only the first extra found is handled, checked in the order connect_status, service_msg,
     * out_perc, item_in_info. Each branch returns, so any other extras in the same intent are
     * ignored.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            if (_intent.getAction().equals(RECEIVE_BROADCAST))
            {
                String szConnectStatus = _intent.getStringExtra("connect_status");
                if (szConnectStatus != null)
                {
                    if (szConnectStatus.equals("success"))
                        ShowFailConnectToStationMsg(false);
                    else if (szConnectStatus.equals("fail"))
                        ShowFailConnectToStationMsg(true);
                    // "success" hides the failure message and "fail" shows it. Any other status is
                    // consumed with no effect.
                    return;
                }

                String szServiceMsg = _intent.getStringExtra("service_msg");
                if (szServiceMsg != null) {
                    // Any service message containing "fail", in any case, stops the service. This
                    // test runs before the exact matches below, so a code containing "fail" never
                    // reaches its own branch.
                    if (szServiceMsg.toLowerCase().contains("fail"))
                    {
                        txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
                        txtFailConnect.setText(szServiceMsg);
                        DoStopService("");
                    }
                    else if (szServiceMsg.toLowerCase().contains("gui_next_item"))
                        ThreadRunGuiUpdateNextItem(false, true, true);
                    else if (szServiceMsg.toLowerCase().contains("station_no_disk_space"))
                    {
                        oUtil.ShowMsgBox("MobileSync App", "Disk space is not enough at MobileSync Station (Windows).");
                        DoStopService("");
                    }
                    else if (szServiceMsg.equals("wrong_station_id"))
                        DoStopService("wrong_station_id");
                    else if (szServiceMsg.equals("wrong_station_pwd"))
                        DoStopService("wrong_station_pwd");
                    else if (szServiceMsg.equals("station_expired"))
                        DoStopService("station_expired");
                    else if (szServiceMsg.equals("next_item"))
                        ThreadRunGuiUpdateNextItem(false, true, true);
                    else if (szServiceMsg.equals("no_more_item"))
                        ThreadRunGuiUpdateNextItem(false, true, false);
                    else if (szServiceMsg.equals("show_syncing"))
                        txtPawStatus.setText("Syncing");
                    else if (szServiceMsg.equals("show_connected"))
                        txtPawStatus.setText("Connected");
                    return;
                }

                String szOutPerc = _intent.getStringExtra("out_perc");
                if (szOutPerc != null)
                {
                    szLastTxRxPerc = szOutPerc;
                    txtPerc.setText(szOutPerc);
                    // 0 is View.VISIBLE.
                    txtPerc.setVisibility(0);
                    // 4 is View.INVISIBLE. The next-item panel is refreshed when a transfer starts
                    // at "0%", or when its icon is still hidden mid-transfer.
                    if ((szOutPerc.equals("0%")) ||
                            (icoNextItem.getVisibility() == 4))
                        ThreadRunGuiUpdateNextItem(false, true, true);
                    // Clearing at "100%" means a finished item leaves no stale percentage behind.
                    if (szOutPerc.equals("100%"))
                        szLastTxRxPerc = "";
                    return;
                }

                String szItemInInfo = _intent.getStringExtra("item_in_info");
                if (szItemInInfo != null)
                {
                    String[] aszItemInInfo = szItemInInfo.split(",");
                    // A message is shown only if it has exactly three comma-separated fields, and
                    // the third is the percentage kept in szLastTxRxPerc. Any other field count,
                    // for example a name that itself contains a comma, is dropped without notice.
                    if (aszItemInInfo.length == 3)
                    {
                        szLastTxRxPerc = aszItemInInfo[2];
                        GuiShowNextRecvItem(aszItemInInfo[0], aszItemInInfo[1], aszItemInInfo[2]);
                    }
                    return;
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oSettings = new Settings(this);
        oUtil = new Util(this);

        setContentView(R.layout.activity_main);

        // Loads the same GIF used for the connecting arrow into a placeholder view at startup.
        ImageView imageViewPreload = (ImageView)findViewById(R.id.icoDummyPreloadGif);
        Glide.with(this).load(R.drawable.arrow_connecting).asGif().into(imageViewPreload);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            bAppPermissionsGood = false;
            // checkAndRequestPermissions sets bAppPermissionsGood. StartMainActivity runs here
            // only when every permission is already granted; otherwise it is not called from this
            // point.
            checkAndRequestPermissions();
            if (bAppPermissionsGood)
                StartMainActivity();
        }
        else
        {
            // Below Android 6.0 permissions are granted at install, so no runtime request is made.
            bAppPermissionsGood = true;
            StartMainActivity();
        }
    }

    private Thread tMediaStoreScannerThread = null;
    private Thread tPollFileThread = null;

    private ArrayList<ArrayList> alListPollFiles0 = null;

    private Map<String, File> dicHistoryFiles = new HashMap<String, File>();
    private Map<String, NewWatchFile> dicFileNew = new HashMap<String, NewWatchFile>();
    private Boolean bExitPollFileThread = false;

    private android.content.ServiceConnection Mconnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            oSettings.AddLog("PAW_MAIN", "onServiceConnected");
            // This cast holds only for the binder MyService returns within the same process. A
            // binder of any other type throws ClassCastException here.
            MyService.LocalService localService = (MyService.LocalService) boundService;
            myService = localService.getService();
            isBind = true;

            // A new binding starts with no remembered transfer percentage.
            szLastTxRxPerc = "";

            // Once the service is bound, the activity's own file observers and poll thread are
            // stopped. The exit flag is set before the interrupt, so the thread finds it set when
            // it wakes.
            RemoveFileObserver();
            bExitPollFileThread = true;
            if (tPollFileThread != null)
                tPollFileThread.interrupt();

            if (myService.IsStationConnected()) {
                txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
                txtPawStatus.setText("Connected");
                icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
            } else {
                txtPawStatus.setTextColor(Color.rgb(255, 255, 255));

                // When not connected, only the CONNECTING status shows the animated arrow. Every
                // other status is shown as "Wi-Fi off".
                if (myService.eAppConnectionStatus == MyService.EPAW_APP_CONNECTION_STATUS.CONNECTING.getValue())
                {
                    txtPawStatus.setText("Connecting");
                    try
                    {
                        // Glide refuses loads for a destroyed activity, so the load is skipped
                        // while finishing. Any exception is swallowed and the arrow keeps its
                        // previous image.
                        if (!isFinishing())
                            Glide.with(MainActivity.this).load(R.drawable.arrow_connecting).asGif().into(icoConnectArrow);
                    }
                    catch (Exception ex) { }
                }
                else
                {
                    txtPawStatus.setText("Wi-Fi off");
                    icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
                }
            }
            txtFailConnect.setVisibility(View.INVISIBLE);
            cmdMore.setVisibility(View.INVISIBLE);

            ThreadRunGuiUpdateNextItem(false, true, false);

            cmdStartStop.setText("STOP");
            cmdStartStop.setEnabled(true);
            cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
            // The next-item remove buttons stay hidden while the service is bound and are shown
            // again in onServiceDisconnected.
            icoNextItemRemove.setVisibility(View.INVISIBLE);
            icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            oSettings.AddLog("PAW_MAIN", "onServiceDisconnected");
            isBind = false;
            cmdStartStop.setText("START");
            cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
            cmdStartStop.setEnabled(true);

            icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
            txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
            txtPawStatus.setText("Disconnected");

            icoNextItemRemove.setVisibility(View.VISIBLE);
            icoNextItemRemoveBG.setVisibility(View.VISIBLE);
            icoBG3.setVisibility(View.VISIBLE);
        }
    };
}
