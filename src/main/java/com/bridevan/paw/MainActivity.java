/*
 * Runs the main screen, which sends files over three paths: a bound background service that
 * reaches a Windows station by station ID or IP, a Direct Mode hotspot session handled by
 * DirectModeComm, and Wi-Fi Direct transfer through WifiP2pManager and the device fragments.
 * Outgoing items sit in two database tables reached through Settings, and GuiUpdateNextItem
 * recounts them, drops rows whose files are gone and draws the next item. Watch folders feed that
 * queue through FileObservers and a polling thread that share dicFileNew. Service events arrive as
 * local broadcasts decoded by bReceiver, and ePopupState lets only one popup open at a time.
 */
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
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The activity is itself the Wi-Fi Direct channel listener and the action listener of the device
 * list fragment, so channel loss, peer lists, connection results and transfer progress arrive as
 * calls on the methods near the end of the class. Most of those post to the main looper before
 * touching any view, so they work whatever thread calls them.
 */
public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener {

    /**
     * Names the popup or dialog that currently owns the screen. Its numeric code, not the constant
     * itself, is what onSaveInstanceState stores and onRestoreInstanceState turns back into a
     * constant through fromInt.
     */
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
         * Linear scan over the constants; a code that matches none of them, such as 11, yields
         * null rather than IDLE.
         */
        public static PopupState fromInt(int _nCode){
            for (PopupState me : PopupState.values()) {
                if (me.getCode() == _nCode)
                    return me;
            }
            return null;
        }
    }
    /**
     * Acts as a one-popup lock: every opener returns unless it reads IDLE, sets its own state
     * before showing anything, and the matching close handler or completion callback puts IDLE
     * back. A value left at anything other than IDLE makes every popup button and most menu items
     * do nothing until something resets it.
     */
    public PopupState ePopupState = PopupState.IDLE;

    /**
     * Bound by findViewById in StartMainActivity. On Android 6.0 and later they stay null until
     * storage permission is granted, and the lifecycle methods below return early while
     * bAppPermissionsGood is false, before touching any of them.
     */
    private TextView
            txtFriendlyName, txtIPAddressPort,
            txtProfile, txtPawStatus, txtStationID,
            txtPerc, txtNextAction,
            txtNextItemSize,
            lblStation, lblItemsTobeSent, lblItemsReceived, lblFriendlyName,
            lblItemsOutCount, lblWatchFolders,
            txtWatchFoldersCount,
                    lblSyncFolders, txtSyncFoldersCount;
    /**
     * txtFailConnect is the shared line for failure text and hints in every mode, and
     * txtNextItemPath shows the path of whatever item is next out or currently coming in.
     */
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

    /**
     * Created first in onCreate and used by nearly every method: it holds the connection mode, the
     * profile array indexed by iCurrentConnProfileId, the watch and sync folder lists with their
     * last-create dates, the logging, and the two database tables whose references this class
     * copies.
     */
    public Settings oSettings = null;
    /**
     * FileWatcher built once in StartMainActivity from the settings. SyncWatchFoldersToDB reloads
     * its lists, and its handleFile decides whether a settled watch-folder file joins the send
     * queue. It stays null when storage permission or the public folder check fails.
     */
    private FileWatcher oPawFileManager = null;

    private Util oUtil = null;
    /**
     * Passed to ThumbnailTask and DirectModeComm; its static formatFileSize turns byte counts into
     * the size text shown under the next item.
     */
    StorageFileHelper oStorageFileHelper = null;

    /**
     * Replaced on each Direct Mode start in ShowDirectModeWindow and null before the first one;
     * GuiUpdateNextItem treats a null value like a disconnected session when deciding whether the
     * remove icon may show.
     */
    private DirectModeComm oDirectMode = null;

    // Popup windows
    private PopupWindow popupWinItemsToSend = null;
    /**
     * The watch and sync popups are rebuilt every time they open; these fields keep only the
     * latest instance so their close buttons and share-intent handling can dismiss it.
     */
    private PopupWindow popupWinWatchFolders = null;
    private PopupWindow popupWinSyncFolders = null;
    /**
     * The peer list popup is rebuilt each time peers first appear in Send mode and is given
     * alP2pDeviceList.
     */
    private PopupP2pDeviceList oPopupP2pDeviceList = null;
    /**
     * The two explorer popups are kept apart so SendFileExplorerClosing can wait on the one that
     * matches the current connection method.
     */
    private PopupSendFileExplorer oPopupP2pSendFileExplorer = null;
    private PopupSendFileExplorer oPopupDmSendFileExplorer = null;
    /**
     * Unlike the other popups, the receive folder popup is created once and reused;
     * ShowReceiveFolderPopupWindow decides on each opening whether its listing must be reloaded.
     */
    public PopupReceiveFolder oPopupReceiveFolder = null;
    public PopupDirectMode oPopupDirectMode = null;

    /**
     * True between onServiceConnected and an unbind. It guards unbindService, which throws
     * IllegalArgumentException for a connection that is not bound, and onResume checks it so a
     * running service is bound only once.
     */
    private boolean isBind = false;
    public static final String TAG = "MSA_P2P";

    /**
     * Set from the binder in onServiceConnected; callers test it for null because it stays null
     * until the first bind completes.
     */
    private MyService myService;
    /**
     * Holds whichever SendMultiBackgroundTask was last started, either for a multi-file share
     * intent or for the selection of a closing file explorer, so onDestroy can cancel it.
     */
    private SendMultiBackgroundTask oSendMultiBackgroundTask;
    /**
     * Shown in the info box as versionName, a dot, then versionCode, which with these values reads
     * 2.19.79.
     */
    int versionCode = 79;
    String versionName = "2.19";

    /**
     * True on a first run that found no saved encrypted configuration. While it holds, the Files,
     * Folders, quick text, send list, receive folder and folder-group buttons return without
     * acting, and so do the receive, watch, sync and explorer popup methods.
     */
    public boolean bFirstTimeRun = false;

    /**
     * The head of the send queue as last found by GuiUpdateNextItem, or the item a Direct Mode or
     * P2P transfer reported at 0%. The remove icon deletes this row, and the Station send list
     * passes its uri and folder id to getAll2. Null means nothing is waiting.
     */
    private PawItem oNextPawItem = null;
    /**
     * Cached counts, last written to txtItemsOutCount and txtItemsInCount.
     */
    private int iItemOutCount = 0, iItemInCount = 0;

    /**
     * One flag per watch folder, at the same index as the settings lists: true when the last poll
     * found no files, which makes the next non-empty listing treat every file it has not seen
     * before as new.
     */
    private Boolean[] abListIsEmpty = null;
    /**
     * Paths of the folders listed in the last watch or sync popup, stored at their settings index,
     * so entries for disabled or absent folders stay null.
     */
    private String[] aszItemName = null;
    /**
     * Created once and then cleared and refilled in place by P2pPeersAvailable, never replaced, so
     * the device list popup built from it can be told to refresh with notifyAdaptorDataSetChanged.
     */
    private ArrayList<WifiP2pDevice> alP2pDeviceList = null;
    /**
     * Local broadcast manager used for service messages; onDestroy unregisters bReceiver through
     * it when it was set.
     */
    private LocalBroadcastManager bManager = null;
    /**
     * Action that bReceiver is registered for in StartMainActivity, where the same text is written
     * out as a literal.
     */
    public static final String RECEIVE_BROADCAST = "com.bridevan.paw.receive_broadcast";

    private FileWatch oFileWatch = null;
    private ArrayList<FileWatch> alFileWatch = new ArrayList<FileWatch>();
    /**
     * Every observer started by CreateFileObserver. RemoveFileObserver stops and empties the list,
     * and CreateFilePollerAndObserver always removes before it creates, so this class never leaves
     * two of its observers on one folder.
     */
    private ArrayList<FileObserver> alFileObserver = new ArrayList<FileObserver>();

    /**
     * Both references come from Settings in StartMainActivity: the first holds single outgoing
     * files, the second whole-folder transfers, whose id is stored in an item's lastUsed field, so
     * a lastUsed above 0 marks a row that belongs to a folder transfer.
     */
    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;
    /**
     * Reason code handed to DoStopService and read again by its delayed UI reset: empty for an
     * ordinary stop, or wrong_station_id, wrong_station_pwd or station_expired to choose the
     * message shown.
     */
    private String szStopServiceTextCode = "";
    /**
     * Gate for almost everything: false until storage access is granted and the public folder
     * exists. With it false, START stays disabled, the content buttons return early and the
     * lifecycle methods skip their work.
     */
    private boolean bAppPermissionsGood = false;
    /**
     * Set synchronously by checkAndRequestPermissionsLocation when location access is already
     * granted, letting the caller go on at once; otherwise the answer arrives later in
     * onRequestPermissionsResult, which resumes the flow itself.
     */
    private boolean bAppPermissionsGoodLocation = false;
    /**
     * Last transfer percentage text from the service, restored into txtPerc when GuiUpdateNextItem
     * redraws while the service runs. It is cleared on connect, on stop and once a transfer
     * reports 100%, so a finished figure is not shown against the next item.
     */
    private String szLastTxRxPerc = "";

    /**
     * P2P connection stages; each constant carries a code that fromInt maps back, returning null
     * for an unknown code.
     */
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

        public static MsaP2pState fromInt(int _msaP2pCode){
            for (MsaP2pState me : MsaP2pState.values()) {
                if (me.getCode() == _msaP2pCode)
                    return me;
            }
            return null;
        }
    }
    /**
     * Moves from DISCONNECTED to DISCOVERING when discoverPeers succeeds, to CONNECTING in
     * connect(), to CONNECTED in P2pDeviceConnected, and back to DISCONNECTED on stop, discovery
     * failure or disconnect. Settings, share intents and the switch to Station mode are refused
     * unless it reads DISCONNECTED.
     */
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;

    /**
     * Allows one channel re-initialisation in onChannelDisconnected; once set, later losses only
     * produce the warning toast.
     */
    private boolean bWifiP2pRetryChannel = false;
    /**
     * Final and reused: SetupConnectModeP2P adds the four P2P actions once, and every registration
     * of the Wi-Fi Direct receiver passes this same filter.
     */
    private final IntentFilter oWifiP2pIntentFilter = new IntentFilter();
    /**
     * Static, so it reflects whichever instance last resumed, paused or stopped. GuiUpdateNextItem
     * does nothing while it is false, and the poll thread's main loop ends once it turns false.
     */
    private static boolean bIsForeground;
    /**
     * Channel and manager are obtained once in SetupConnectModeP2P, the first time P2P mode is
     * shown; every discovery, connect, cancel and group call goes through them.
     */
    private WifiP2pManager.Channel oWifiP2pChannel = null;
    /**
     * Registered in GuiGoP2PMode, re-created in onResume while no P2P session exists, and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver oWifiBroadcastReceiver = null;
    private WifiP2pManager oWifiP2pManager = null;
    /**
     * Updated through setIsWifiP2pEnabled; START and the Send or Receive buttons refuse to start
     * discovery while it is false.
     */
    private boolean bIsWifiP2pEnabled = false;

    /**
     * Handed over by the detail fragment through SetP2pDirectAsyncTask. Its currentItem marks the
     * row in transfer when the send list opens, and P2pStopAll closes it.
     */
    private DeviceDetailFragment.FileTransferTask oP2pDirectAsyncTask = null;

    /**
     * Which side of a P2P pairing this device takes; codes map back through fromInt, with -1
     * meaning no choice yet.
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

        public static MsaP2pConnectMode fromInt(int _msaConnectModeCode){
            for (MsaP2pConnectMode me : MsaP2pConnectMode.values()) {
                if (me.getCode() == _msaConnectModeCode)
                    return me;
            }
            return null;
        }
    }
    /**
     * Set by the Send or Receive button before permissions are checked, so
     * onRequestPermissionsResult knows which flow to resume; it also picks the discovery status
     * text and decides whether the peer list popup appears. P2pStopAll and
     * CloseP2pDeviceListPopupWindow reset it to NONE.
     */
    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
    /**
     * Public flag set true in onPause and false right before each new SendMultiBackgroundTask
     * starts.
     */
    public boolean bStopMultiBackgroundTask = false;


    /**
     * Rows shown in the send list popup, reloaded from the database each time it opens; the
     * select-all, remove and transfer callbacks change this list and the database together.
     */
    private ArrayList<PawItem> alPawItemList = null;
    private ListAdapterReadyToSend oListAdapterReadyToSend = null;
    private ListView lvwItemsToSend = null;
    public Button cmdItemsReadyToSend = null;
    private Button cmdItemsSendLog = null;
    private ImageView icoRemove = null;
    private ImageView icoViewSendItem = null;
    private ImageView icoShareSendItem = null;
    private CheckBox chkSelectAll = null;
    /**
     * Set during a removal pass when a selected row is already in transfer and is therefore kept;
     * a toast then tells the user why it stayed.
     */
    private boolean bShowCannotCancelTransferringItem = false;
    /**
     * Worked out by the select-all handler: gallery viewing needs every newly selected row to be
     * an image, video or text file outside a folder transfer, and sharing needs none of them to
     * belong to a folder transfer.
     */
    public boolean bCanViewInGallery = false;
    public boolean bCanShare = false;
    public boolean bCanMove = false;

    /**
     * Reset to false each time the send list opens; onStop dismisses that popup only when this is
     * true.
     */
    private boolean bAddFileOnReadyToSendPopupWindow = false;

    /**
     * Shared by the watch and sync popups: each reload clears it and refills it with the enabled
     * folders that exist on disk.
     */
    private ArrayList<TargetFolderItem> alTargetFolders = new ArrayList<TargetFolderItem>();
    
    /**
     * Same value as the literal 124 that both permission requests and onRequestPermissionsResult
     * use.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Read when the user taps Okay on the main message box; true makes that tap call
     * finishAffinity and close the app's task.
     */
    private boolean bEndAppWhenMsgBoxClose = false;
    /**
     * Extra delivered through onNewIntent, and getStringExtra can return null. When it is "1" the
     * receive folder popup reopens on resume and reloads its current directory once, after which
     * the value is set to empty.
     */
    private String szIsFromMoveItemsPage = "";
    /**
     * Same pattern for the gallery page: "1" means files were deleted there, so the receive folder
     * listing or the send list is rebuilt once and the value emptied.
     */
    String szIsFromGalleryPageAndFilesDeleted = "";
    
    /**
     * Latest scroll state of the send list, written by its scroll listener.
     */
    public int iListViewScrollState = 0;
    /**
     * At most one main message box exists: ShowMsgBoxAndEnd dismisses the previous one before
     * building the next.
     */
    private AlertDialog oAlertDialogMain = null;
    /**
     * Only dismissed here, when a share intent arrives.
     */
    private AlertDialog oAlertDialogQuickText = null;

    /**
     * Selection built in the send file explorers. SendMultiBackgroundTask receives it after the
     * explorer closes, and AddDmItemsComplete or AddP2pItemsComplete empty it.
     */
    public ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll = null;

    // Direct Mode and P2P next-item display state
    private boolean bDmGuiNextItemUpdate = false;
    /**
     * Written by the Direct Mode progress callback and read later by the runnable it posts to the
     * main thread; the flag, set only at 0%, tells that runnable to redraw the whole item instead
     * of only the percentage.
     */
    private String szDmGuiNextItemNamePath;
    private String szDmGuiNextItemSize;
    private String szDmGuiNextItemPerc;
    /**
     * The P2P counterparts, used the same way by the P2P progress callbacks.
     */
    private boolean bP2pGuiNextItemUpdate = false;
    private String szP2pGuiNextItemNamePath;
    private String szP2pGuiNextItemSize;
    private String szP2pGuiNextItemPerc;

    /**
     * Decodes service messages. Each broadcast is expected to carry one of four extras, tested in
     * fixed order: connect_status, service_msg, out_perc and item_in_info. The first one present
     * is handled and the method returns, so a later extra in the same broadcast is ignored.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            if (_intent.getAction().equals(RECEIVE_BROADCAST))
            {
                // "success" clears the failure line and shows the connected state; "fail" asks for
                // the out-of-range message, which ShowFailConnectToStationMsg draws only while the
                // service is still running; other values are ignored.
                String szConnectStatus = _intent.getStringExtra("connect_status");
                if (szConnectStatus != null)
                {
                    if (szConnectStatus.equals("success"))
                        ShowFailConnectToStationMsg(false);
                    else if (szConnectStatus.equals("fail"))
                        ShowFailConnectToStationMsg(true);
                    return;
                }

                String szServiceMsg = _intent.getStringExtra("service_msg");
                if (szServiceMsg != null) {
                    // Substring tests come before the exact matches, so any message containing
                    // "fail" in any letter case is shown as-is and stops the service, even if it
                    // would also match a later case.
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
                        // Running out of disk space on the station also ends the service, with an
                        // empty reason code, so the failure line is cleared after the delayed
                        // reset while the message box stays up.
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
                    // Unknown messages fall through to this return and change nothing.
                    return;
                }

                // Progress of the item being sent, such as "45%". setVisibility(0) is
                // View.VISIBLE. The next item is redrawn when a new item starts at "0%" or when
                // its icon is hidden (4 is View.INVISIBLE), so a transfer that began before the
                // screen showed its item still gets drawn.
                String szOutPerc = _intent.getStringExtra("out_perc");
                if (szOutPerc != null)
                {
                    szLastTxRxPerc = szOutPerc;
                    txtPerc.setText(szOutPerc);
                    txtPerc.setVisibility(0);
                    if ((szOutPerc.equals("0%")) ||
                            (icoNextItem.getVisibility() == 4))
                        ThreadRunGuiUpdateNextItem(false, true, true);
                    // Forgetting the figure at 100% keeps GuiUpdateNextItem from restoring a
                    // finished percentage onto the next item.
                    if (szOutPerc.equals("100%"))
                        szLastTxRxPerc = "";
                    return;
                }

                // Expects path, size and percent joined by commas, such as "a.jpg,2 MB,40%". Any
                // other part count, for example a path that itself contains a comma, is ignored
                // and nothing is drawn.
                String szItemInInfo = _intent.getStringExtra("item_in_info");
                if (szItemInInfo != null)
                {
                    String[] aszItemInInfo = szItemInInfo.split(",");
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

    /**
     * Settings, Util and the storage helper are built before the layout because StartMainActivity
     * reads them. On Android 6.0 and later StartMainActivity runs here only if storage access was
     * already granted; otherwise onRequestPermissionsResult calls it after the user answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        oSettings = new Settings(this);
        oUtil = new Util(this);
        oStorageFileHelper = new StorageFileHelper(this);

        setContentView(R.layout.activity_main);

        // Loads the connecting animation into a dummy view once, with the same Glide call that is
        // later pointed at icoConnectArrow.
        ImageView imageViewPreload = (ImageView)findViewById(R.id.icoDummyPreloadGif);
        Glide.with(this).asGif().load(R.drawable.arrow_connecting).into(imageViewPreload);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            bAppPermissionsGood = false;
            // checkAndRequestPermissions flips the flag to true synchronously only when both
            // storage permissions are already held; a pending request leaves it false here.
            checkAndRequestPermissions();
            if (bAppPermissionsGood)
                StartMainActivity();
        }
        else
        {
            // Before Android 6.0 permissions are granted at install, so the flag is set without
            // asking.
            bAppPermissionsGood = true;
            StartMainActivity();
        }
    }

    /**
     * Started only by CreateMediaStoreScannerThread; it stops once bExitPollFileThread turns true.
     */
    private Thread tMediaStoreScannerThread = null;
    /**
     * Non-null while the watch-folder poller runs. The thread sets it back to null as it ends, and
     * CreatePollFileThread refuses to start a second one while it is set.
     */
    private Thread tPollFileThread = null;

    /**
     * Per watch folder, the file list seen on the previous poll; PollForNewAndRemoveFiles compares
     * against it, and the poller empties it when it stops.
     */
    private ArrayList<ArrayList> alListPollFiles0 = null;

    /**
     * Paths already queued, kept so one file is not added twice; when the poller stops, entries
     * whose file is at least a day old are pruned. Writes happen under oSettings.oLockFileNew.
     */
    private Map<String, File> dicHistoryFiles = new HashMap<String, File>();
    /**
     * Files seen but not yet handed to FileWatcher, keyed by absolute path. Observer threads add
     * to it and the poll thread drains it, hence the concurrent map plus the shared lock around
     * puts and removals.
     */
    private Map<String, PendingFile> dicFileNew = new ConcurrentHashMap<String, PendingFile>();
    /**
     * Set true by anything that leaves the screen, binds the service or destroys the activity; the
     * poll and scanner threads test it between steps and exit. CreatePollFileThread resets it to
     * false.
     */
    private Boolean bExitPollFileThread = false;

    /**
     * Binding callbacks are delivered on the main thread, so both methods touch views directly.
     */
    private android.content.ServiceConnection Mconnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            oSettings.AddLog("PAW_MAIN", "onServiceConnected");
            // The binder is this service's own LocalBinder, which hands back the running MyService
            // instance.
            MyService.LocalBinder localService = (MyService.LocalBinder) boundService;
            myService = localService.getService();
            isBind = true;

            szLastTxRxPerc = "";

            // While the service is bound this activity stops its own folder watching;
            // DoStopService starts it again through CreateFilePollerAndObserver.
            RemoveFileObserver();
            bExitPollFileThread = true;
            if (tPollFileThread != null)
                tPollFileThread.interrupt();

            // Three displays: Connected when the service reports running, Connecting with the
            // animated arrow while its state is CONNECTING, and Wi-Fi off for any other state.
            if (myService.getRunning()) {
                txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
                txtPawStatus.setText("Connected");
                icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
            } else {
                txtPawStatus.setTextColor(Color.rgb(255, 255, 255));

                if (myService.connState == MyService.ServiceState.CONNECTING.getCode())
                {
                    txtPawStatus.setText("Connecting");
                    try
                    {
                        // Glide throws when asked to load into a destroyed activity, so the call
                        // is skipped for a finishing one and any exception is ignored.
                        if (!isFinishing())
                            Glide.with(MainActivity.this).asGif().load(R.drawable.arrow_connecting).into(icoConnectArrow);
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

            // Refreshes counts only, without redrawing the next item.
            ThreadRunGuiUpdateNextItem(false, true, false);

            // A bound service means STOP is possible, and the remove icon is hidden to match
            // GuiUpdateNextItem, which hides it whenever the service runs.
            cmdStartStop.setText("STOP");
            cmdStartStop.setEnabled(true);
            cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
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

	/**
	 * Called from onCreate, from onRequestPermissionsResult after storage access is granted, and
	 * from onNewIntent once permission appears. It sets up the action bar and receiver, prepares
	 * settings and database when permitted, binds every view, wires all listeners and finally
	 * reconciles the screen with the service.
	 */
	private void StartMainActivity() {
		// Show app logo in the action bar
		ActionBar ab = this.getSupportActionBar();
		ab.setLogo(R.mipmap.ic_launcher);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		// Keeps the display on while this activity is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Receiver for service messages; it is registered on every call to this method.
		bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridevan.paw.receive_broadcast");
		bManager.registerReceiver(bReceiver, intentFilter);

		// Removes the app's cache files at each start.
		oSettings.removeAllCacheFiles();

		if (bAppPermissionsGood) {
			// If the default public folder cannot be created the flag turns false, so the settings
			// and database block below is skipped and START is disabled further down.
			if (!oSettings.CreateAppPubFolderIfNotExists()) {
				// fail to create default app public folder
				oUtil.ShowMsgBox("App permissions", "Fail to create app default public folder ["+oSettings.szDefaultDownloadFolderPath+"].\nPlease check app permissions and restart app.");
				bAppPermissionsGood = false;
			}
		}

		if (bAppPermissionsGood) {
			// check if this is first time run
			bFirstTimeRun = oSettings.IsFirstTimeRun();
			// A first run with an encrypted public configuration already on storage is treated as
			// an update: settings are recreated from that file, saved, and the first-run flag
			// cleared. Only without that file is the welcome box shown and bFirstTimeRun kept
			// true.
			oSettings.RenameOldToNewPubCfgFileEncIfExist();
			if (bFirstTimeRun) {
				if (oSettings.IsPubCfgFileEncExist()) {
					oSettings.CreateNew();
					oSettings.LoadSettingsFromPubCfgFileEnc();
					oSettings.SaveAll();
					bFirstTimeRun = false;
					oUtil.ShowMsgBox("Important note", "MobileSync App for Android is updated successfully. This is a major update and it must work with MobileSync Station for Windows v1.7.15.0 or above. Please check and update MobileSync Station for Windows to latest version.");
				} else {
					oSettings.AddLog("PAW_MAIN", "First time run info box");
					oUtil.ShowFirstTimeRunMsgBox("First time run",
							"Thank you for using MobileSync App!<br/><br/>" +
									"MobileSync App supports Peer to Peer (P2P) mode and Station mode.<br/><br/>" +
									"In P2P mode, users can transfer files and folders between Android devices through <b>Wi-Fi Direct</b> without using mobile data or connecting to wireless access point nearby.<br/><br/>" +
									"In Station mode, by using <b>MobileSync Station for Windows</b>, users can manage Android phone(s) wirelessly within local network. It enables recent files management, fast file/folder transfer and notification mirroring of SMS, emails and social media app messages (like WhatsApp etc).<br/><br/>" +
									"Even if local network is not available (e.g. outdoor), use Direct Mode to transfer files and text between Windows pc and mobile devices.<br/><br/>" +
									"MobileSync Station for Windows is totally free for single device non-commercial use. Visit <u>http://www.vendor.example/product/</u> to download latest version of MobileSync Station for Windows.<br/>"
					);
				}
			} else {
				// Normal start: settings are reloaded, and in Station mode blank or too-short
				// connection fields produce a toast.
				oSettings.CreateNew();
				// Load settings every time enter this page
				oSettings.ReloadAll();
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					CheckSettingsConnectParams(true);
				}
				bFirstTimeRun = false;
			}
			oSettings.DelAllOldDebugLogFile();

			// Scheduled file removals are applied and folder-transfer rows with no remaining items
			// are dropped before anything is counted.
			oSettings.DbProcessScheduleRemoveFile();
			oSettings.DelUnusedFolderTxId();

			// Temporary files in the download folder are deleted only when a download path is set.
			if (!oSettings.szDownloadFolderPath.equals(""))
				oSettings.DelAllTmpFileInTargetFolder(oSettings.szDownloadFolderPath);

			// Delete all p2p items
			oDbTbItemsOut = oSettings.oDbTbItemsOut;
			// P2P queue rows and P2P folder transfers are wiped at every start, so a P2P send list
			// never survives a restart of this screen.
			oDbTbItemsOut.deleteAllP2PItems();
			oDbTbFolderTx = oSettings.oDbTbFolderTx;
			oDbTbFolderTx.deleteAllP2PItems();

			// Created once; later calls keep the existing watcher and its lists.
			if (oPawFileManager == null) {
				oPawFileManager = new FileWatcher(oSettings);
				oPawFileManager.loadLists();
			}
		}

		// Views and listeners are bound even when permissions failed above, so the screen can
		// still be drawn; START is disabled further down in that case.
		layoutMainScroll = (ScrollView) findViewById(R.id.layoutMainScroll);
		layoutConnection = (LinearLayout) findViewById(R.id.layoutConnection);
		layoutItemsInOutWatch = (LinearLayout) findViewById(R.id.layoutItemsInOutWatch);
		layoutP2pConnect = (RelativeLayout) findViewById(R.id.layoutP2pConnect);

		layoutP2pConnectButtons = (LinearLayout) findViewById(R.id.layoutP2pConnectButtons);

		layoutButtonsP2p = (RelativeLayout) findViewById(R.id.layoutButtonsP2p);
		// P2P action buttons start hidden; P2pDeviceConnected shows them once a peer is linked.
		layoutButtonsP2p.setVisibility(View.INVISIBLE);
		layoutButtonsStation = (LinearLayout) findViewById(R.id.layoutButtonsStation);

		layoutWatchFolders = (LinearLayout) findViewById(R.id.layoutWatchFolders);
		layoutItemsOut = (LinearLayout) findViewById(R.id.layoutItemsOut);
		layoutItemsIn = (LinearLayout) findViewById(R.id.layoutItemsIn);
		layoutDevice = (RelativeLayout) findViewById(R.id.layoutDevice);
		layoutBottom = (RelativeLayout) findViewById(R.id.layoutBottom);
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		icoPC = (ImageView) findViewById(R.id.icoPC);
		icoPC.setImageResource(R.drawable.pc_icon2);
		icoDevice = (ImageView) findViewById(R.id.icoDevice);
		icoDevice.setImageResource(R.drawable.mobile_icon_96x96);
		icoDevice2 = (ImageView) findViewById(R.id.icoDevice2);
		icoDevice2.setImageResource(R.drawable.mobile_icon_96x96);
		icoConnectArrow = (ImageView) findViewById(R.id.icoConnectArrow);
		icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
		icoItemsOutBG = (ImageView) findViewById(R.id.icoItemsOutBG);
		icoItemsInBG = (ImageView) findViewById(R.id.icoItemsInBG);

		icoItemsOut = (ImageView) findViewById(R.id.icoItemsOut);
		icoItemsOut.setImageResource(R.drawable.item_out_96x96);
		icoItemsIn = (ImageView) findViewById(R.id.icoItemsIn);
		icoItemsIn.setImageResource(R.drawable.item_in_96x96);
		icoWatchFolders = (ImageView) findViewById(R.id.icoWatchFolders);
		icoWatchFolders.setImageResource(R.drawable.watch_folder_128);
		icoSyncFolders = (ImageView) findViewById(R.id.icoSyncFolders);
		icoSyncFolders.setImageResource(R.drawable.folder_sync2a);

		icoBgWatchFolders = (ImageView) findViewById(R.id.icoBgWatchFolders);
		icoBgSyncFolders = (ImageView) findViewById(R.id.icoBgSyncFolders);

		lblStationID = (TextView) findViewById(R.id.lblStationID);
		lblFriendlyName = (TextView) findViewById(R.id.lblFriendlyName);
		lblItemsOutCount = (TextView) findViewById(R.id.lblItemsOutCount);
		lblItemsTobeSent = (TextView) findViewById(R.id.lblItemsTobeSent);
		lblItemsReceived = (TextView) findViewById(R.id.lblItemsReceived);
		lblWatchFolders = (TextView) findViewById(R.id.lblWatchFolders);
		lblSyncFolders = (TextView) findViewById(R.id.lblSyncFolders);
		lblStation = (TextView) findViewById(R.id.lblStation);

		txtPawStatus = (TextView) findViewById(R.id.txtStatus);
		txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
		txtPawStatus.setVisibility(View.VISIBLE);

		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		txtProfile = (TextView) findViewById(R.id.txtProfile);
		// aoConnProfile[iCurrentConnProfileId] is the active connection profile; its connect
		// method picks what the header shows: the station ID, the IP and port, or the words Direct
		// Mode.
		txtProfile.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szProfileName);

		txtStationID = (TextView) findViewById(R.id.txtStationID);
		txtIPAddressPort = (TextView) findViewById(R.id.txtIPAddressPort);
		txtFriendlyName = (TextView) findViewById(R.id.txtFriendlyName);
		txtFriendlyName.setVisibility(View.VISIBLE);
		txtFriendlyName.setText(oSettings.szFriendlyName);
		if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
			txtStationID.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId);
			txtStationID.setVisibility(View.VISIBLE);
			txtIPAddressPort.setVisibility(View.INVISIBLE);
		} else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
			txtIPAddressPort.setText("IP: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp + "\nPort: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPort);
			txtStationID.setVisibility(View.INVISIBLE);
			txtIPAddressPort.setVisibility(View.VISIBLE);
		} else {
			txtStationID.setVisibility(View.VISIBLE);
			txtStationID.setText("Direct Mode");
			txtIPAddressPort.setVisibility(View.INVISIBLE);
		}

		// Percentage, next-item texts and failure line start hidden; GuiUpdateNextItem and the
		// broadcast handler show them when there is something to say.
		txtPerc = (TextView) findViewById(R.id.txtPerc);
		txtPerc.setTextColor(Color.rgb(255, 255, 255));
		txtPerc.setVisibility(View.INVISIBLE);

		txtItemsOutCount = (TextView) findViewById(R.id.txtItemsOutCount);
		txtItemsInCount = (TextView) findViewById(R.id.txtItemsInCount);
		txtWatchFoldersCount = (TextView) findViewById(R.id.txtWatchFoldersCount);
		txtSyncFoldersCount = (TextView) findViewById(R.id.txtSyncFoldersCount);

		txtNextAction = (TextView) findViewById(R.id.lblNextAction);
		txtNextAction.setTextColor(Color.rgb(255, 255, 255));
		txtNextAction.setVisibility(View.INVISIBLE);
		txtNextItemPath = (TextView) findViewById(R.id.txtNextItemPath);
		txtNextItemPath.setVisibility(View.INVISIBLE);
		txtNextItemSize = (TextView) findViewById(R.id.txtNextItemSize);
		txtNextItemSize.setVisibility(View.INVISIBLE);

		txtFailConnect = (TextView) findViewById(R.id.txtFailConnect);
		txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
		txtFailConnect.setVisibility(View.INVISIBLE);

		cmdMore = (Button) findViewById(R.id.cmdMore);
		cmdMore.setVisibility(View.INVISIBLE);

		txtP2pConnectHint = (TextView) findViewById(R.id.txtP2pConnectHint);
		txtP2pConnectHint0 = (TextView) findViewById(R.id.txtP2pConnectHint0);

		((Button) findViewById(R.id.cmdP2pConnectSend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The mode is stored before the permission check so the result handler can resume
				// the right flow; when location access is already granted the flag turns true
				// synchronously and P2pConnectSend runs now.
				eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND;
				bAppPermissionsGoodLocation = false;
				checkAndRequestPermissionsLocation();
				if (bAppPermissionsGoodLocation)
					P2pConnectSend();
			}
		});
		((Button) findViewById(R.id.cmdP2pConnectRecv)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Receive counterpart; if the permission is still pending,
				// onRequestPermissionsResult posts P2pConnectReceive after 10 ms instead.
				eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE;
				bAppPermissionsGoodLocation = false;
				checkAndRequestPermissionsLocation();
				if (bAppPermissionsGoodLocation)
					P2pConnectReceive();
			}
		});


		cmdFiles = (Button) findViewById(R.id.cmdFiles);
		cmdFolders = (Button) findViewById(R.id.cmdFolders);
		cmdSendText = (Button) findViewById(R.id.cmdSendText);
		cmdStaDmFilesFolders = (Button) findViewById(R.id.cmdStaDmFilesFolders);

		// Each content button first requires permissions, an idle popup state and a finished first
		// run, in that order.
		cmdFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				// Before leaving for another activity the poll thread is told to exit and woken
				// from its sleep; onResume starts it again in Station mode.
				bExitPollFileThread = true;
				if (tPollFileThread != null) {
					tPollFileThread.interrupt();
				}
				startActivity(new Intent(MainActivity.this, ShowFolderTypeGridActivity.class));
			}
		});

		cmdFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				bExitPollFileThread = true;
				if (tPollFileThread != null) {
					tPollFileThread.interrupt();
				}
				startActivity(new Intent(MainActivity.this, SendFolderExplorerActivity.class));
			}
		});

		cmdSendText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				// Quick text input is a dialog on this screen, not another activity, so the poller
				// keeps running.
				CreateQuickTextInputDialog();
			}
		});

		cmdStaDmFilesFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				// The state is set before the popup shows, so a second tap finds it busy and
				// returns.
				ePopupState = PopupState.DM_FILE_EXPLORER;
				ShowDmSendFileExplorerPopupWindow();
			}
		});

		// Next-item widgets start hidden; GuiUpdateNextItem decides what appears.
		icoNextItem = (ImageView) findViewById(R.id.icoNextItem);
		icoNextItem.setVisibility(View.INVISIBLE);
		icoNextItemIsVideo = (ImageView) findViewById(R.id.icoIsVideo);
		icoNextItemIsVideo.setVisibility(View.INVISIBLE);
		icoNextItemIsFolderTx = (ImageView) findViewById(R.id.icoIsFolderTx);
		icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
		icoNextItemRemove = (ImageView) findViewById(R.id.icoNextItemRemove);
		icoNextItemRemove.setVisibility(View.INVISIBLE);
		icoNextItemRemove.setImageResource(R.drawable.cancel_32x32);
		icoNextItemRemoveBG = (ImageView) findViewById(R.id.icoNextItemRemoveBG);
		icoNextItemRemoveBG.setVisibility(View.INVISIBLE);

		icoBG1 = (ImageView) findViewById(R.id.icoBG1);
		icoBG2 = (ImageView) findViewById(R.id.icoBG2);
		icoBG3 = (ImageView) findViewById(R.id.icoBG3);
		icoBG3.setVisibility(View.INVISIBLE);
		icoBG4 = (ImageView) findViewById(R.id.icoBG4);

		lineSelectStation = findViewById(R.id.lineSelectStation);
		lineSelectP2P = findViewById(R.id.lineSelectP2P);

		Button cmdModeStation = (Button) findViewById(R.id.cmdModeStation);
		Button cmdModeP2P = (Button) findViewById(R.id.cmdModeP2P);
		// Switching to Station mode is refused while any P2P stage other than DISCONNECTED is
		// active; on success the mode is saved and the screen redrawn with the blank-settings
		// toast enabled.
		cmdModeStation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					return;
				} else {
					// P2P mode
					if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
						Toast.makeText(MainActivity.this, "Please stop P2P connection before switching to Station mode", Toast.LENGTH_LONG).show();
					} else {
						oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
						oSettings.UpdateConnectMode();
						GuiGoStationMode(true);
					}
				}
			}
		});
		cmdModeP2P.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
					return;
				} else {
					// Station mode
					if (!txtPawStatus.getText().equals("Disconnected")) {
						// Switching to P2P needs both a Disconnected status text and no running
						// service; the second test catches a running service even when the status
						// text already reads Disconnected.
						Toast.makeText(MainActivity.this, "Please stop Station connection before switching to P2P mode", Toast.LENGTH_LONG).show();
					} else {
						if (isMyServiceRunning(MyService.class)) {
							Toast.makeText(MainActivity.this, "Please stop Station connection before switching to P2P mode", Toast.LENGTH_LONG).show();
						} else {
							// The new mode is saved before GuiGoP2PMode sets up Wi-Fi Direct and
							// its receiver.
							oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
							oSettings.UpdateConnectMode();
							GuiGoP2PMode();
						}
					}
				}
			}
		});

		// P2P send explorer; the button is shown only after a peer connects and hidden again by
		// P2pStopAll.
		cmdP2pFileFolder = (Button) findViewById(R.id.cmdP2pFileFolder);
		cmdP2pFileFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.P2P_FILE_EXPLORER;
				ShowP2pSendFileExplorerPopupWindow();
			}
		});

		 cmdStartStop = (Button) findViewById(R.id.cmdStartStop);
		 cmdStartStop.setVisibility(View.VISIBLE);

		// START is disabled while permissions are not granted.
		if (!bAppPermissionsGood)
			cmdStartStop.setEnabled(false);

		 // One button for all modes: in Station mode with an ID or IP profile it starts or stops
		 // the service, with a Direct Mode profile it starts or stops the hotspot session, and in
		 // P2P mode it starts discovery or tears everything down.
		 cmdStartStop.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					if (ePopupState != PopupState.IDLE)
						return;
					// Leftover temporary files in the download folder are cleared before every
					// press in Station mode, Direct Mode profiles included.
					oSettings.DelAllTmpFileInTargetFolder(oSettings.szDownloadFolderPath);

					// For ID and IP profiles, whether the service is running decides start versus
					// stop, not the button text.
					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID ||
						oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
						//
						//	Station mode
						//
						if (!isMyServiceRunning(MyService.class)) {
							// Sanity check
							boolean bNeedToFillInSettings = true;
							// Each failed check overwrites txtFailConnect, so only the last
							// problem found is shown: a profile lacking both its station ID and
							// its password shows only the password message. The flag stays true
							// only when every required field is present.
							if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID){
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty()) {
									bNeedToFillInSettings = false;
									txtFailConnect.setText("Station ID is missing in Settings menu");
								}
							} else {
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty()) {
									bNeedToFillInSettings = false;
									txtFailConnect.setText("Station IP address is missing in Settings menu");
								}
							}
							if (oSettings.szFriendlyName.isEmpty()) {
								bNeedToFillInSettings = false;
								txtFailConnect.setText("Friendly Name is missing in Settings menu");
							}
							if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty()) {
								bNeedToFillInSettings = false;
								txtFailConnect.setText("Connect Password is missing in Settings menu");
							}
							if (bNeedToFillInSettings) {
								// The button stays disabled until onServiceConnected re-enables it
								// and turns its text to STOP.
								cmdStartStop.setEnabled(false);
								cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
								txtFailConnect.setText("");
								icoNextItemRemove.setVisibility(View.INVISIBLE);
								icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
								Glide.with(MainActivity.this).asGif().load(R.drawable.arrow_connecting).into(icoConnectArrow);
								// The connect method is copied into a separate setting for the
								// service and written to the encrypted public configuration before
								// the service starts.
								oSettings.eStationConnectMethodForService = oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod;
								oSettings.UpdateConnectMethodForService();
								oSettings.SaveAllToPubCfgFileEnc();
								Intent intent = new Intent(MainActivity.this, MyService.class);
								// startService keeps the service alive beyond this binding, and
								// bindService with BIND_AUTO_CREATE delivers onServiceConnected
								// once it is up.
								startService(intent);
								bindService(intent, Mconnection, Context.BIND_AUTO_CREATE);
							}
						} else {
							// Disconnect
							cmdStartStop.setEnabled(false);
							// Stopping runs DoStopService on a background thread after 100 ms; the
							// button stays disabled until the delayed UI reset inside
							// DoStopService enables it.
							if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
								cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID ||
									oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
									ThreadDoStopService();
								}
							}
						}
					} else {
						//
						// Direct mode
						//
						if (cmdStartStop.getText().equals("START")) {
							// For Direct Mode the button text, not a service check, tells start
							// from stop: START begins a session after the location check, any
							// other text asks to confirm the stop.
							bAppPermissionsGoodLocation = false;
							checkAndRequestPermissionsLocation();
							if (bAppPermissionsGoodLocation)
								DirectModeStart();
						}
						else {
							AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
							alert.setIcon(R.mipmap.ic_launcher);
							alert.setTitle("Confirm to stop Direct Mode connection?");
							alert.setMessage(Html.fromHtml("For security reason restricted by Android system, if Direct mode (app running as hotspot) is stopped, it can be run again when the app is restarted. Press OK to proceed."));
							alert.setCancelable(false);
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int buttonId) {
											// Disconnect
											oDirectMode.stopCommunication(); oDirectMode.releaseHotspot();
											// stopCommunication runs before releaseHotspot;
											// GuiDirectModeDisconnected then locks Direct Mode on
											// Android 8 and later until the app restarts.
											GuiDirectModeDisconnected();
										}
									}
							);

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									}
							);
							AlertDialog dialog = alert.create();
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							dialog.show();
						}
					}
				} else {
					//
					// P2P Mode
					//
					if (bIsWifiP2pEnabled) {
						// P2P needs Wi-Fi Direct enabled; on Android 5.0 and later location
						// services must also be on, and a failed check returns without starting
						// discovery.
						if (cmdStartStop.getText().equals("START")) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								boolean bIsLocationEnabled = oSettings.CheckAndShowAlertLocationServiceEnabled(0);
								if (!bIsLocationEnabled)
									return;
							}
							P2pDiscoveryStart();
						} else {
							// Stop
							icoBG2.setVisibility(View.VISIBLE);
							// Stopping shows the Send and Receive choice again before P2pStopAll
							// tears down discovery or the group.
							layoutP2pConnect.setVisibility(View.VISIBLE);
							layoutConnection.setVisibility(View.INVISIBLE);
							P2pStopAll();
						}
					} else {
						// With Wi-Fi Direct off the press only shows a toast.
						Toast.makeText(MainActivity.this, "Please turn on Wi-Fi.", Toast.LENGTH_LONG).show();
					}
				}
			 }
		 });

		// Help text depends on mode; in Station mode the last argument is 0 for station ID, 1 for
		// IP and 2 for Direct Mode.
		cmdMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					// Station mode
					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
						oUtil.ShowSettingsHelpMsgBox(0, 0, 0);
					else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
						oUtil.ShowSettingsHelpMsgBox(0, 0, 1);
					else
						oUtil.ShowSettingsHelpMsgBox(0, 0, 2);
				} else {
					// P2P Mode
					oUtil.ShowMsgBox("MobileSync App",
						"With Peer to Peer (P2P) transfer, you can send files and folders directly to your friend's Android device through <b>Wi-Fi Direct</b> without using mobile data or connecting to wireless access point nearby. Follow below steps to set up P2P connection and transfer files between two Android devices<br/><br/>"+
						"1. On your Android device, open MobileSync App and tap <b>P2P mode</b> tab on the bottom right.<br/><br/>"+
						"2. On <b>P2P mode</b> main screen, tab Send. The device is now discovering available device nearby.<br/><br/>"+
						"a. If you do not have a friendly name yet, follow the prompts to create one in Settings page.<br/><br/>"+
						"b. If Wi-Fi is turned off, the app will request you to turn on Wi-Fi.<br/><br/>"+
						"c. For Android 6.0 Marshmallow or above, Location service has to be turned on. Follow the instructions on the screen and enable Location service.<br/><br/>"+
						"3. Ask your friend to open MobileSync App, tap <b>P2P mode</b> tab and tab <b>Receive</b>.<br/><br/>"+
						"4. Wait a moment for your device to discover your friend's device. When your friend's device is found, a device list with the friendly name of your friend's device will appear on your device.<br/><br/>"+
						"5. Tap the friendly name of your friend's device and wait until connection is made. The connection status is now <b>Connected</b> on both devices.<br/><br/>"+
						"6. Now tab the Files & Folders button and select files and folders you want to send.<br/><br/>"+
						"7. All files and folders received will be stored at Receive folder and its path is <b>Internal Storage/MobileSync App</b>. Tab <b>Received</b> to open receive folder explorer."
					);
				}
			}
		});

		// The send list opens from the icon or its label; both go through the same three checks.
		icoItemsOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.READY_TO_SEND;
				ShowReadyToSendPopupWindow();
			}
		});
		// The label reads Send in every mode; the count sits in txtItemsOutCount.
		lblItemsTobeSent.setText("Send");

		lblItemsTobeSent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.READY_TO_SEND;
				ShowReadyToSendPopupWindow();
			}
		});

		// The receive folder opens from its icon or its label under the same checks.
		icoItemsIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.RECEIVED_FILE;
				ShowReceiveFolderPopupWindow();
			}
		});

		lblItemsReceived.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.RECEIVED_FILE;
				ShowReceiveFolderPopupWindow();
			}
		});

		// Four views share each folder group handler, so tapping any part of the tile opens its
		// popup.
		txtWatchFoldersCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		icoWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		lblWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		icoBgWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		txtSyncFoldersCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		icoSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		lblSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		icoBgSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});

		icoNextItemRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acts only when there is a head item; the confirm dialog below removes that row
				// from the queue.
				if (oNextPawItem != null) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// Checked again inside the dialog, because GuiUpdateNextItem
									// can change or clear the head while the dialog is open.
									if (oNextPawItem != null) {
										oDbTbItemsOut.delete(oNextPawItem.rowId);
										// A quick text row also owns its text file, so a uri
										// containing quicktext and ending in .txt, both tested in
										// lower case, has that file deleted as well.
										if (oNextPawItem.uri.toLowerCase().contains("quicktext")) {
											// Delete quick text file
											if (oNextPawItem.uri.toLowerCase().endsWith(".txt")) {
												oSettings.DelQuickTextFileInAppDir(oNextPawItem.uri, false);
											}
										}
									}
									// After the redraw every watch folder's last-create date is
									// set to now, in memory and in stored settings, so the
									// poller's last-modified test treats files older than this
									// moment as already seen.
									GuiUpdateNextItem(false, true, true);
									// reset last create date of each upload folder to now
									Date dtNow = Util.GetNow(0);
									for (int iUploadFolderId=0; iUploadFolderId<oSettings.iUploadFolderPathCount; iUploadFolderId++) {
										oSettings.SetLongValue("alUploadFolderLastCreateDate"+String.valueOf(iUploadFolderId), dtNow.getTime());
										oSettings.alUploadFolderLastCreateDate.set(iUploadFolderId, dtNow.getTime());
									}
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					String szOptMsg = "";

					// The reassurance about the real file is added only for rows that are not
					// quick text.
					File sourceFile = new File(oNextPawItem.uri);
					boolean bIsQuickText = oUtil.IsQuickTextFile(sourceFile.getName());
					if (!bIsQuickText)
						szOptMsg = "\n\nRemoving send list item will not affect the actual file in device storage.";
					builder.setMessage("Confirm to remove next item from send list?" + szOptMsg).setPositiveButton("Yes", dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
				}
			}
		});

		// Colours are applied before the early return, so the screen matches the mode even without
		// permissions.
		GuiUpdateColor();

		if (!bAppPermissionsGood)
			return;

		// Just after boot with auto-start enabled, Station mode is forced; if the profile has a
		// station ID, password and friendly name, the method returns with START disabled, skipping
		// the service check below and the intent handling at the end.
		if (oSettings.IsSystemJustBootUp() && oSettings.bStartServiceOnDeviceBoot) {
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
				oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
				oSettings.UpdateConnectMode();
				GuiGoStationMode(false);
			}
			if (!isMyServiceRunning(MyService.class)) {
				// Sanity check
				if (!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty() &&
					!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty() &&
					!oSettings.szFriendlyName.isEmpty()	) {
					Toast.makeText(MainActivity.this, "Waiting for MobileSync App service startup", Toast.LENGTH_LONG).show();
					cmdStartStop.setEnabled(false);
					cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
					return;
				}
			}
		}

		// With no running service, START is enabled only when the profile passes the same rules as
		// CheckSettingsConnectParams: a station ID of at least 6 characters or a non-empty IP, a
		// password of at least 4 characters, and a friendly name. Direct Mode needs only the
		// friendly name.
		if (!isMyServiceRunning(MyService.class)) {
			txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
			txtPawStatus.setText("Disconnected");
			cmdStartStop.setText("START");
			cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
			icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
			} else {
				// P2P mode
				cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorP2pCmdTextDisabled));
			}
			if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
				if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.length()>=6 && !oSettings.szFriendlyName.isEmpty() && oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.length()>=4) {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				} else {
					cmdStartStop.setEnabled(false);
				}
			} else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
				if (!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty() && !oSettings.szFriendlyName.isEmpty() && oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.length()>=4) {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				} else {
					cmdStartStop.setEnabled(false);
				}
			} else {
				// Direct mode
				if (oSettings.szFriendlyName.isEmpty()) {
					cmdStartStop.setEnabled(false);
				} else {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				}
			}

			// The full refresh reloads the watch folder lists into the database before drawing.
			GuiUpdateNextItem(true, true, true);

			// The mode layout is drawn last, after START has been decided; GuiGoStationMode is
			// told not to show its toast.
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P)
				GuiGoP2PMode();
			else
				GuiGoStationMode(false);
		} else {
			// A running service is bound instead, and onServiceConnected sets the status and
			// button.
			bindService(new Intent(this, MyService.class), Mconnection, Context.BIND_AUTO_CREATE);
		}

		// Handles a share or other intent that launched the activity; the early returns above skip
		// it.
		ProcessActionIntentIfThereIs(getIntent());
	}

    /**
     * Opens the sync folder popup under the same checks as the watch folder group.
     */
    private void SyncFolderGroupClick()
    {
        if (!bAppPermissionsGood) return;

        if (bFirstTimeRun) return;

        if (ePopupState != PopupState.IDLE)
            return; //Pop up dialog is showing

        ePopupState = PopupState.SYNC_FOLDER;
        ShowSyncFolderPopupWindow();
    }



    /**
     * Posted to the main looper so it also works when called from the permission callback or
     * another thread; it returns without any change when the location service check fails.
     */
    private void DirectModeStart(){
        // Changing GUI must be on main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!oSettings.CheckAndShowAlertLocationServiceEnabled(1)) return;

                // Change all GUI items to indicate waiting for connection
                txtPawStatus.setText("Wait for connect");
                // The failure line is emptied and hidden while waiting for a peer.
                txtFailConnect.setText("");
                txtFailConnect.setVisibility(View.INVISIBLE);
                //
                // Changed from arrow to connecting animation
                Glide.with(MainActivity.this).asGif().load(R.drawable.arrow_connecting).into(icoConnectArrow);
                //
                // Disable the Start/Stop button and change font color to disable color
                cmdStartStop.setEnabled(false);
                // START stays disabled here; GuiDirectModeConnected enables it again as STOP.
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));

                // Show popup window to display waiting for connection indication
                ShowDirectModeWindow();
            }});
    }



    /**
     * The friendly name is what SetupConnectModeP2P pushes as this device's Wi-Fi Direct name;
     * without it the flow stops with a toast.
     */
    private void P2pConnectSend(){
        // Display message if Friendly Name not set yet.
        if (oSettings.szFriendlyName.equals("")) {
            Toast.makeText(MainActivity.this, Html.fromHtml("Please configure <b>Device Friendly Name</b> in Settings page."), Toast.LENGTH_LONG).show();
            return;
        }

        // Only continue when Wi-Fi P2P is enabled
        if (bIsWifiP2pEnabled) {

            // Android 5 = LOLLIPOP or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Display Confirmation window if Location service not enabled yet.
                if (!oSettings.CheckAndShowAlertLocationServiceEnabled(0))
                    return;
            }
        } else {
            // Showing message to indicating Wi-Fi is disabled
            Toast.makeText(MainActivity.this, "Please turn on Wi-Fi to enable peer devices discovery.", Toast.LENGTH_LONG).show();
            return;
        }

        // Set again so the mode is right however this method was reached.
        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND;

        // Hide the MORE button
        cmdMore.setVisibility(View.INVISIBLE);

        // Hide the SEND/RECEIVE mode selection buttons
        layoutP2pConnect.setVisibility(View.INVISIBLE);

        // The sending side waits for the peer to tap Receive; the hint and hidden mode buttons
        // stay until a connection or P2pStopAll replaces them.
        txtP2pConnectHint.setText(Html.fromHtml("Please ask your friend to open the app and tap <b>Receive</b>"));
        txtP2pConnectHint.setVisibility(View.VISIBLE);
        txtP2pConnectHint0.setVisibility(View.INVISIBLE);

        // Hide the SEND and RECEIVE buttons
        layoutP2pConnectButtons.setVisibility(View.INVISIBLE);

        layoutConnection.setVisibility(View.VISIBLE);

        layoutItemsIn.setVisibility(View.INVISIBLE);

        // Start P2P discovery
        P2pDiscoveryStart();
    }



    /**
     * Mirror of P2pConnectSend for the receiving side; only the stored mode and hint differ, and
     * after discovery starts this device waits for the sender to connect.
     */
    private void P2pConnectReceive(){
        // Display message if Friendly Name not set yet.
        if (oSettings.szFriendlyName.equals("")) {
            Toast.makeText(MainActivity.this, Html.fromHtml("Please configure <b>Device Friendly Name</b> in Settings page."), Toast.LENGTH_LONG).show();
            return;
        }

        // Only continue when Wi-Fi P2P is enabled
        if (bIsWifiP2pEnabled) {

            // Android 5 = LOLLIPOP or later
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Display Confirmation window if Location service not enabled yet.
                if (!oSettings.CheckAndShowAlertLocationServiceEnabled(0))
                    return;
            }
        } else {
            // Showing message to indicating Wi-Fi is disabled
            Toast.makeText(MainActivity.this, "Please turn on Wi-Fi to enable peer devices discovery.", Toast.LENGTH_LONG).show();
            return;
        }

        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE;

        // Hide the MORE button
        cmdMore.setVisibility(View.INVISIBLE);

        // Hide the SEND/RECEIVE mode selection buttons
        layoutP2pConnect.setVisibility(View.INVISIBLE);

        txtP2pConnectHint.setText(Html.fromHtml("Please ask your friend to open the app and tap <b>Send</b>"));
        txtP2pConnectHint.setVisibility(View.VISIBLE);
        txtP2pConnectHint0.setVisibility(View.INVISIBLE);

        // Hide the SEND and RECEIVE buttons
        layoutP2pConnectButtons.setVisibility(View.INVISIBLE);

        layoutConnection.setVisibility(View.VISIBLE);

        layoutItemsIn.setVisibility(View.INVISIBLE);

        // Start P2P discovery
        P2pDiscoveryStart();
    }

    /**
     * Repaints background, buttons and bands in the Station or P2P palette; a disabled START gets
     * its text in the background colour so it fades out. The P2P branch leaves icoBG4 alone, which
     * P2P mode hides until a peer connects.
     */
    private void GuiUpdateColor()
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorStaBg));
            layoutMain.setBackgroundColor(getResources().getColor(R.color.colorStaBg));
            layoutMainScroll.setBackgroundColor(getResources().getColor(R.color.colorStaBg));

            icoItemsInBG.setBackgroundColor(getResources().getColor(R.color.colorStaCmd));
            icoItemsOutBG.setBackgroundColor(getResources().getColor(R.color.colorStaCmd));
            cmdStartStop.setBackgroundColor(getResources().getColor(R.color.colorStaCmd));
            if (cmdStartStop.isEnabled()) {
                cmdStartStop.setTextColor(Color.rgb(255,255,255));
            } else {
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaBg));
            }
            icoBG1.setBackgroundColor(getResources().getColor(R.color.colorStaLo));
            icoBG2.setBackgroundColor(getResources().getColor(R.color.colorStaLo));
            icoBG3.setBackgroundColor(getResources().getColor(R.color.colorStaLo));
            icoBG4.setBackgroundColor(getResources().getColor(R.color.colorStaLo));

            icoNextItemRemoveBG.setBackgroundColor(getResources().getColor(R.color.colorStaCmd));
            layoutBottom.setBackgroundColor(getResources().getColor(R.color.colorStaBg));

            cmdMore.setBackgroundColor(getResources().getColor(R.color.colorStaCmd));
        }
        else
        {
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorP2pBg));
            layoutMain.setBackgroundColor(getResources().getColor(R.color.colorP2pBg));
            layoutMainScroll.setBackgroundColor(getResources().getColor(R.color.colorP2pBg));

            icoItemsInBG.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
            icoItemsOutBG.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
            cmdStartStop.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
            if (cmdStartStop.isEnabled()) {
                cmdStartStop.setTextColor(Color.rgb(255,255,255));
            } else {
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorP2pBg));
            }
            icoBG1.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            icoBG2.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            icoBG3.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));

            icoNextItemRemoveBG.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            layoutBottom.setBackgroundColor(getResources().getColor(R.color.colorP2pBg));

            cmdMore.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
        }
    }

    /**
     * Shows the Station layout and resets status to Disconnected with START; the argument only
     * decides whether a toast explains a START disabled by blank fields.
     */
    private void GuiGoStationMode(boolean bStartButtonEnabled)
    {
        GuiUpdateColor();

        layoutConnection.setVisibility(View.VISIBLE);
        layoutButtonsStation.setVisibility(View.VISIBLE);
        layoutButtonsP2p.setVisibility(View.INVISIBLE);
        layoutP2pConnect.setVisibility(View.INVISIBLE);
        layoutItemsOut.setVisibility(View.VISIBLE);
        layoutItemsIn.setVisibility(View.VISIBLE);
        layoutItemsInOutWatch.setVisibility(View.VISIBLE);
        lineSelectStation.setVisibility(View.VISIBLE);
        lineSelectP2P.setVisibility(View.INVISIBLE);

        icoDevice2.setVisibility(View.INVISIBLE);
        icoPC.setVisibility(View.VISIBLE);
        lblStation.setText(Html.fromHtml("<u>MobileSync Station</u>"));
        txtProfile.setVisibility(View.VISIBLE);
        txtPawStatus.setText("Disconnected");
        cmdStartStop.setText("START");
        cmdMore.setVisibility(View.INVISIBLE);
        txtFailConnect.setText("");
        txtFailConnect.setVisibility(View.INVISIBLE);
        icoBG4.setVisibility(View.VISIBLE);

        // ID and IP profiles show separate Files and Folders buttons, while a Direct Mode profile
        // shows one explorer button instead.
        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
            layoutWatchFolders.setVisibility(View.VISIBLE);
            cmdFiles.setVisibility(View.VISIBLE);
            cmdFolders.setVisibility(View.VISIBLE);
            cmdStaDmFilesFolders.setVisibility(View.GONE);
            // A blank ID, password or friendly name disables START; unlike
            // CheckSettingsConnectParams this test ignores lengths.
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty()
                    || oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty()
                    || oSettings.szFriendlyName.isEmpty())
            {
                // clean GUI and put a message
                cmdStartStop.setEnabled(false);
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));
                if (bStartButtonEnabled) {
                    Toast.makeText(MainActivity.this, "Please configure Station mode connection parameters in Settings page.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                cmdStartStop.setEnabled(true);
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
            layoutWatchFolders.setVisibility(View.VISIBLE);
            cmdFiles.setVisibility(View.VISIBLE);
            cmdFolders.setVisibility(View.VISIBLE);
            cmdStaDmFilesFolders.setVisibility(View.GONE);
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty()
                    || oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty()
                    || oSettings.szFriendlyName.isEmpty())
            {
                // clean GUI and put a message
                cmdStartStop.setEnabled(false);
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));
                if (bStartButtonEnabled) {
                    Toast.makeText(MainActivity.this, "Please configure Station mode connection parameters in Settings page.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                cmdStartStop.setEnabled(true);
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorWhite));
            }
        }
        else { // Direct Mode
            layoutWatchFolders.setVisibility(View.VISIBLE);
            cmdFiles.setVisibility(View.GONE);
            cmdFolders.setVisibility(View.GONE);
            // Direct Mode START depends on bCanRunDirectMode, which GuiDirectModeDisconnected
            // clears on Android 8 and later.
            cmdStaDmFilesFolders.setVisibility(View.VISIBLE);
            // Direct Mode may not be allowed to run again.
            if (oSettings.bCanRunDirectMode)
                GuiDirectModeEnabled(true);
            else
                GuiDirectModeEnabled(false);
        }
        lblItemsTobeSent.setText("Send");

        // Anchors the station ID below the profile name; P2pDiscoveryStart re-anchors it below the
        // peer icon.
        RelativeLayout.LayoutParams paramStationId = (RelativeLayout.LayoutParams)txtStationID.getLayoutParams();
        paramStationId.addRule(RelativeLayout.BELOW, R.id.txtProfile);
        txtStationID.setLayoutParams(paramStationId);
        txtProfile.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szProfileName);
        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
            txtStationID.setVisibility(View.VISIBLE);
            txtStationID.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId);
            txtIPAddressPort.setVisibility(View.INVISIBLE);
            txtFriendlyName.setText(oSettings.szFriendlyName);
        }
        else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
            txtStationID.setVisibility(View.INVISIBLE);
            txtIPAddressPort.setText("IP: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp + "\nPort: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPort);
            txtIPAddressPort.setVisibility(View.VISIBLE);
            txtFriendlyName.setText(oSettings.szFriendlyName);
        } else { // Direct Mode
            txtStationID.setVisibility(View.VISIBLE);
            txtStationID.setText("Direct Mode");
            txtIPAddressPort.setVisibility(View.INVISIBLE);
        }

        // Redraws counts and next item for the new mode without reloading the watch folder lists.
        GuiUpdateNextItem(false, true, true);
    }

    /**
     * Enabled: an idle Direct Mode ready for START. Disabled: next item cleared, START greyed and
     * a message asking for an app restart, with cmdMore shown beside it.
     */
    public void GuiDirectModeEnabled(boolean bEnable)
    {
        if (bEnable) {
            txtPawStatus.setText("Disconnected");

            cmdStartStop.setText("START");
            cmdStartStop.setEnabled(true);
            cmdStartStop.setTextColor(getResources().getColor(R.color.colorWhite));

            txtFailConnect.setText("");
            txtFailConnect.setVisibility(View.INVISIBLE);
            cmdMore.setVisibility(View.INVISIBLE);
        } else { // !bEnable
            // Remove the next item
            GuiClearNextItem();

            txtPawStatus.setText("Disconnected");
            cmdStartStop.setText("START");
            cmdStartStop.setEnabled(false);
            cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));
            txtFailConnect.setText("To run Direct Mode connection again, please restart the app.");
            txtFailConnect.setVisibility(View.VISIBLE);

            cmdMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wraps its work in runOnUiThread so any thread may call it; it dismisses the waiting popup,
     * shows Connected and STOP, and frees the popup lock.
     */
    public void GuiDirectModeConnected()
    {
        // Direct Mode connection is successful
        runOnUiThread(new Runnable(){
        public void run(){
            oPopupDirectMode.dismiss();
            icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
            cmdStartStop.setTextColor(getResources().getColor(R.color.colorWhite));
            cmdStartStop.setText("STOP");
            txtPawStatus.setText("Connected");
            cmdStartStop.setEnabled(true);
            ePopupState = PopupState.IDLE;

            // A new session starts without an old percentage.
            szLastTxRxPerc = "";
            }});
    }

    /**
     * Only Android 8 and later lock Direct Mode after a session ends, until the app restarts;
     * other devices skip that step. Any exception, such as a popup that was never created, is
     * swallowed.
     */
    public void GuiDirectModeDisconnected()
    {
        runOnUiThread(new Runnable(){
        public void run(){
            try {
                oPopupDirectMode.dismiss();
                icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
                // If running on an Android 8 or later devices, Direct Mode connection cannot be retried.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    GuiDirectModeEnabled(false);
                    oSettings.bCanRunDirectMode = false;
                }
                ePopupState = PopupState.IDLE;
            }catch(Exception e){}
            }});
    }

    /**
     * A failed setup, unlike a finished session, unlocks Direct Mode again on Android 8 and later
     * so START can be retried.
     */
    public void GuiDirectModeSetupFail()
    {
        runOnUiThread(new Runnable(){
        public void run(){
            try {
                oPopupDirectMode.dismiss();
                icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
                // If running on an Android 8 or later devices, allow Direct Mode connection to be tried again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    GuiDirectModeEnabled(true);
                    oSettings.bCanRunDirectMode = true;
                }
                ePopupState = PopupState.IDLE;
            }catch(Exception e){}
            }});
    }

    /**
     * Shows the P2P layout with the Send and Receive choice, clears the next item, sets up the
     * Wi-Fi Direct manager on first use and registers the broadcast receiver that reports P2P
     * events back to this activity.
     */
    private void GuiGoP2PMode()
    {
        GuiUpdateColor();

        layoutConnection.setVisibility(View.INVISIBLE);
        layoutItemsInOutWatch.setVisibility(View.VISIBLE);
        layoutWatchFolders.setVisibility(View.INVISIBLE);
        layoutItemsOut.setVisibility(View.INVISIBLE);
        layoutItemsIn.setVisibility(View.VISIBLE);
        layoutButtonsStation.setVisibility(View.INVISIBLE);
        layoutButtonsP2p.setVisibility(View.INVISIBLE);
        lineSelectStation.setVisibility(View.INVISIBLE);

        layoutP2pConnectButtons.setVisibility(View.VISIBLE);
        layoutP2pConnect.setVisibility(View.VISIBLE);
        txtP2pConnectHint0.setVisibility(View.VISIBLE);
        lineSelectP2P.setVisibility(View.VISIBLE);
        lblStation.setText(Html.fromHtml("<u>Peer device</u>"));
        txtPawStatus.setText("Disconnected");
        cmdStartStop.setText("START");
        cmdStartStop.setEnabled(true);
        cmdStartStop.setTextColor(getResources().getColor(R.color.colorWhite));
        txtProfile.setVisibility(View.INVISIBLE);
        txtFailConnect.setVisibility(View.VISIBLE);
        txtFailConnect.setText(Html.fromHtml("Tab <Strong>Help</Strong> to show P2P connection setup procedures."));
        cmdMore.setVisibility(View.VISIBLE);
        icoDevice2.setVisibility(View.VISIBLE);
        icoPC.setVisibility(View.INVISIBLE);
        icoBG4.setVisibility(View.INVISIBLE);
        txtStationID.setVisibility(View.VISIBLE);
        txtStationID.setText("");
        txtIPAddressPort.setVisibility(View.INVISIBLE);
        lblItemsTobeSent.setText("Send");

        GuiClearNextItem();

        // Must run before the receiver is created, since the receiver is built from the manager
        // and channel set up here.
        SetupConnectModeP2P();

        // The null test keeps the receiver from being registered twice when the mode is entered
        // again.
        if (oWifiBroadcastReceiver == null) {
            // Create a new broadcast receiver and register to monitor the connection so the UI can be udpated accordingly
            oWifiBroadcastReceiver = new WiFiDirectBroadcastReceiver(oWifiP2pManager, oWifiP2pChannel, this);

            registerReceiver(oWifiBroadcastReceiver, oWifiP2pIntentFilter);
        }

    }

    /**
     * Opens the watch folder popup after the permission, first-run and idle checks.
     */
    private void WatchFolderGroupClick()
    {
        if (!bAppPermissionsGood) return;

        if (bFirstTimeRun) return;

        if (ePopupState != PopupState.IDLE)
            return; //Pop up dialog is showing

        ePopupState = PopupState.WATCH_FOLDER;
        ShowWatchFolderPopupWindow();
    }

    /**
     * Only ACTION_SEND and ACTION_SEND_MULTIPLE add items; any other action just refreshes the
     * status line.
     */
    private void ProcessActionIntentIfThereIs(Intent intent) {
        String strAction;
        String strMime;
        String strScheme;

        strAction 	= intent.getAction();
        strMime 	= intent.getType();
        strScheme 	= intent.getScheme();

        // Determine if the action is to send content
        Uri uri;

        // A null action, as with an intent that carries none, ends processing here.
        if (strAction==null)
            return;

        if (strAction.equals(Intent.ACTION_SEND) || strAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
            // Always reset popup state and close all kinds of popup windows if it is ACTION_SEND or ACTION_SEND_MULTIPLE
            // because they are all the case for calling by SHARE ACTION from external applications
            ePopupState = PopupState.IDLE;

            if (popupWinItemsToSend != null)
                popupWinItemsToSend.dismiss();
            if (oPopupReceiveFolder != null)
                oPopupReceiveFolder.dismiss();
            if (popupWinWatchFolders != null)
                popupWinWatchFolders.dismiss();
            if (popupWinSyncFolders != null)
                popupWinSyncFolders.dismiss();
            if (oAlertDialogQuickText != null)
                oAlertDialogQuickText.dismiss();
        }
        else
        {
            // Refresh the connection status if it is not ACTION_SEND or ACTION_SEND_MULTIPLE
            ThreadSendListRefresh();
        }

        if (strAction.equals(Intent.ACTION_SEND)) {
            oSettings.AddLog("PAW_MAIN", "Action SEND");

            // Handle incoming QuickText
            boolean bSharedQuickText;
            String strSharedQuickText;

            bSharedQuickText = false;
            // Plain shared text becomes a quick text file named with the current date and time and
            // is added as a queue row; if the file cannot be created or added there is no row and
            // no toast.
            if (strMime!=null && strMime.equals("text/plain")) {
                // Check for shared text
                strSharedQuickText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (strSharedQuickText !=null) {
                    // Handle quick text (SMS and other kinds of text share)
                    bSharedQuickText = true;

                    String strTempTextFileName;
                    strTempTextFileName = "mobilesync_quicktext_" + oUtil.GetNowDateTimeString(0) + ".txt";
                    if (AddNewShareTextItemToDb(oSettings.CreateNewQuickTextFile(strTempTextFileName, strSharedQuickText))!=null) {
                        // Only ID or IP profiles whose fields pass the checks start the service
                        // automatically; a Direct Mode profile waits for START. The service is
                        // started without binding and the button stays disabled here.
                        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE && CheckSettingsConnectParams(false)) {
                            // Start MyService if it is not running
                            if (!isMyServiceRunning(MyService.class)) {
                                txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                                txtPawStatus.setText("Connecting");

                                Glide.with(this)
                                        .asGif()
                                        .load(R.drawable.arrow_connecting)
                                        .into(icoConnectArrow);
                                cmdStartStop.setText("STOP");
                                cmdStartStop.setEnabled(false);

                                // Start service
                                startService(new Intent(MainActivity.this, MyService.class));
                            }
                        }

                        Toast.makeText(this,
                                "1 quick text item is added to MobileSync App and it will be transferred to Station when network connection is established.",
                                Toast.LENGTH_LONG).show();
                        // Lets the bound service refresh its notification with the new queue.
                        UpdateNotification();
                    }
                }
            }
            // Handle other kinds of incoming files
            if (bSharedQuickText==false) {
                // Any other single share must carry a stream URI. A share that arrives in P2P mode
                // switches to Station mode, or is refused while a peer session is active.
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
                    if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                        // Do nothing if P2P is on
                        Toast.makeText(MainActivity.this, "Please stop P2P connection before sharing files to MobileSync App.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION; // Turn directly into STATION mode
                        oSettings.UpdateConnectMode();
                        GuiGoStationMode(true);
                    }
                }

                // On failure the message box suggests downloading remote items first, and nothing
                // is queued.
                if (AddNewShareItemToDb(uri)) {
                    if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE && CheckSettingsConnectParams(false)) {
                        // Start MyService if it is not running
                        if (!isMyServiceRunning(MyService.class)) {
                            txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                            txtPawStatus.setText("Connecting");
                            cmdStartStop.setText("STOP");
                            cmdStartStop.setEnabled(false);

                            Glide.with(this)
                                    .asGif()
                                    .load(R.drawable.arrow_connecting)
                                    .into(icoConnectArrow);

                            // Start service
                            startService(new Intent(MainActivity.this, MyService.class));
                        }
                    }

                    Toast.makeText(this,
                            "1 item is added to MobileSync App and it will be transferred to Station when network connection is established.",
                            Toast.LENGTH_LONG).show();
                    UpdateNotification();
                } else {
                    ShowMsgBoxAndEnd("MobileSync App", "Target item cannot be added to MobileSync App. If it is a remote downloadable object (e.g. multimedia, document, etc), try download to local storage first.", false);
                }
            }

            // Refresh window to show this pending file
            bIsForeground = true;
            // Foreground was forced just above so this refresh is not skipped even if onResume has
            // not run yet.
            GuiUpdateNextItem(false, true, true);
            ThreadSendListRefresh();
        }
        else if (strAction.equals(Intent.ACTION_SEND_MULTIPLE))
        {
            // Multiple shares are queued by SendMultiBackgroundTask away from the main thread; a
            // null list does nothing.
            final ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList!=null) {
                bIsForeground = true;

                if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
                    if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                        // Do nothing if P2P is on
                        Toast.makeText(MainActivity.this, "Please stop P2P connection before sharing files to MobileSync App", Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION; // Turn directly into STATION mode
                        oSettings.UpdateConnectMode();
                        GuiGoStationMode(true);
                    }
                }

                // Start MyService if it is not running
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE && CheckSettingsConnectParams(false)) {
                    // Same service auto-start rule as for a single share, applied before the items
                    // are added.
                    if (!isMyServiceRunning(MyService.class)) {
                        txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                        txtPawStatus.setText("Connecting");
                        cmdStartStop.setText("STOP");
                        cmdStartStop.setEnabled(false);

                        Glide.with(this)
                                .asGif()
                                .load(R.drawable.arrow_connecting)
                                .into(icoConnectArrow);


                        // Start service
                        startService(new Intent(MainActivity.this, MyService.class));
                    }
                }

                bStopMultiBackgroundTask=false;
                oSendMultiBackgroundTask = new SendMultiBackgroundTask(MainActivity.this, uriList);
                oSendMultiBackgroundTask.execute();
            }
        }
    }

    // ----------------------------------------------------------
    // Show connected status on the UI thread when the service is connected to Station
    // ==========================================================
    private void ThreadSendListRefresh() {
        // Posted to the UI thread so it can be called from anywhere; it only upgrades the status
        // to Connected and leaves any other status untouched.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three tests must pass: a bound reference, the service among running
                // services, and its own running flag.
                if (myService!= null && isMyServiceRunning(MyService.class) && myService.getRunning()) {
                    // Update status at top title bar
                    txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
                    txtPawStatus.setText("Connected");
                    icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
                }
            }
        });
    }

    /**
     * Builds a fresh send list popup each time: rows come from the database for the current mode,
     * the select-all box and the remove, view and share icons are wired to the list, and the popup
     * is sized to the screen and shown only if the activity is not finishing.
     */
    private void ShowReadyToSendPopupWindow()
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            // While connected or syncing with a non-empty queue, the head item's uri and folder id
            // go to getAll2; otherwise the plain Station list is loaded.
            if (txtPawStatus.getText().equals("Connected") || txtPawStatus.getText().equals("Syncing"))
            {
                if (oDbTbItemsOut.getRecordCount(true) > 0)
                    this.alPawItemList = oDbTbItemsOut.getAll2(oNextPawItem.uri, oNextPawItem.lastUsed);
                else
                    this.alPawItemList = oDbTbItemsOut.getAll2(false);
            }
            else
                this.alPawItemList = oDbTbItemsOut.getAll2(false);
        }
        else
        {
            // P2P rows come from the P2P half of the table.
            this.alPawItemList = oDbTbItemsOut.getAll2(true);
            // The row currently being sent by the P2P task is marked checked so the remove
            // handlers skip it; only single files are matched here, folder rows get marked later
            // by P2pStartSendItem.
            if ((this.oP2pDirectAsyncTask != null) && (this.oP2pDirectAsyncTask.currentItem != null) && this.oP2pDirectAsyncTask.currentItem.checked)
            {
                if (this.oP2pDirectAsyncTask.currentItem.lastUsed <= 0) //item
                {
                    for (PawItem oItem : this.alPawItemList)
                    {
                        if (oItem.rowId == this.oP2pDirectAsyncTask.currentItem.rowId)
                        {
                            oItem.checked = true;
                            break;
                        }
                    }
                }
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.activity_popup_items_send, null);
        this.popupWinItemsToSend = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWinItemsToSend.setOutsideTouchable(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The popup leaves 80 pixels of margin in each direction: a 1080 by 2280 screen gives a
        // 1000 by 2200 popup.
        this.popupWinItemsToSend.setWidth(displayMetrics.widthPixels - 80);
        this.popupWinItemsToSend.setHeight(displayMetrics.heightPixels - 80);
        RelativeLayout layoutBG = (RelativeLayout) customView.findViewById(R.id.layoutBG);
        ImageView icoBG1 = (ImageView) customView.findViewById(R.id.icoBG1);
        ImageView icoBGFooter = (ImageView) customView.findViewById(R.id.icoBGFooter);
        Button cmdClose = (Button) customView.findViewById(R.id.cmdClose);
        this.bAddFileOnReadyToSendPopupWindow = false;
        this.chkSelectAll = (CheckBox) customView.findViewById(R.id.chkSelectAll);
        // Select-all is greyed when there is nothing to select, a null list included.
        if (this.alPawItemList != null)
        {
            if (this.alPawItemList.size() == 0)
            {
                this.chkSelectAll.setEnabled(false);
                this.chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
            }
            else
            {
                this.chkSelectAll.setEnabled(true);
                this.chkSelectAll.setTextColor(Color.WHITE);
            }
        }
        else
        {
            this.chkSelectAll.setEnabled(false);
            this.chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
        }
        // Toggling select-all changes only rows that are not in transfer; checked rows keep their
        // state.
        this.chkSelectAll.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if (alPawItemList != null)
                            {
                                if (((CheckBox) v).isChecked()) //checked
                                {
                                    // Counts rows selected by this tap and works out view and
                                    // share availability from those rows alone.
                                    int iCount = 0;
                                    bCanViewInGallery = true;
                                    bCanShare = true;
                                    for (PawItem oItem : alPawItemList)
                                    {
                                        if (!oItem.checked)
                                        {
                                            oItem.selected = true;
                                            iCount++;
                                            if (bCanViewInGallery)
                                            {
                                                // Gallery viewing needs image, video or text files
                                                // outside folder transfers; a single row that fails
                                                // turns it off for the whole selection.
                                                if (!oUtil.IsImageFile(oItem.uri) && !oUtil.IsVideoFile(oItem.uri) && !oUtil.IsTextFile(oItem.uri))
                                                    bCanViewInGallery = false;
                                                else if (oItem.lastUsed > 0)
                                                    bCanViewInGallery = false;
                                            }
                                            if (bCanShare)
                                            {
                                                if (oItem.lastUsed > 0)
                                                    bCanShare = false;
                                            }
                                        }
                                    }
                                    // With one row selected the view icon is active, since a
                                    // single file can still be opened through an app chooser; with
                                    // more it follows bCanViewInGallery. Share follows bCanShare.
                                    if (iCount >= 1)
                                    {
                                        icoRemove.setImageResource(R.drawable.cancel_32x32);
                                        if (bCanShare)
                                            icoShareSendItem.setImageResource(R.drawable.share_128x128);
                                        else
                                            icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                        if (iCount > 1)
                                        {
                                            if (bCanViewInGallery)
                                                icoViewSendItem.setImageResource(R.drawable.view_215x215);
                                            else
                                                icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                        }
                                        else if (iCount == 1)
                                            icoViewSendItem.setImageResource(R.drawable.view_215x215);
                                    }
                                    else
                                    {
                                        // Nothing selectable, for example every row in transfer,
                                        // greys all three icons.
                                        icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                        icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                        icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                        bCanViewInGallery = false;
                                    }
                                }
                                else
                                {
                                    // Unticking clears selection only on rows not in transfer and
                                    // greys the icons.
                                    for (PawItem oItem : alPawItemList)
                                    {
                                        if (!oItem.checked)
                                            oItem.selected = false;
                                    }
                                    bCanViewInGallery = false;
                                    bCanShare = false;
                                    icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                    icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                    icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                }
                                // Redraw so the adapter shows the changed selection flags.
                                oListAdapterReadyToSend.notifyDataSetChanged();
                            }
                        }
                    }
                );
        this.cmdItemsReadyToSend = (Button) customView.findViewById(R.id.cmdItemsReadyToSend);
        this.cmdItemsReadyToSend.setVisibility(View.VISIBLE);
        UpdateReadyToSendHeaderText();
        this.cmdItemsReadyToSend.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // The header button shows the list again if it was hidden and
                                // refreshes the count in its label.
                                if (lvwItemsToSend.getVisibility() == View.INVISIBLE)
                                {
                                    lvwItemsToSend.setVisibility(View.VISIBLE);
                                    UpdateReadyToSendHeaderText();
                                    cmdItemsSendLog.setText("Send log");
                                }
                            }
                        }
                );
        this.cmdItemsSendLog = (Button) customView.findViewById(R.id.cmdItemsSendLog);
        this.cmdItemsSendLog.setVisibility(View.INVISIBLE);
        this.icoViewSendItem = (ImageView) customView.findViewById(R.id.icoViewSendItem);
        this.icoShareSendItem = (ImageView) customView.findViewById(R.id.icoShareSendItem);
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
            // View handler: several eligible files open together in the gallery, while a single
            // file of another kind opens through an app chooser.
            icoViewSendItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PawItem oSelectedItem = null;
                    int iItemsSelected = 0;
                    ArrayList<String> alSelectedItemPath = new ArrayList<String>();

                    for (int i = 0; i < alPawItemList.size(); i++)
                    {
                        if (alPawItemList.get(i).selected)
                        {
                            oSelectedItem = alPawItemList.get(i);
                            alSelectedItemPath.add(oSelectedItem.uri);
                            iItemsSelected++;
                        }
                    }
                    // With nothing selected, the gallery path is blocked whatever the flag says.
                    if (iItemsSelected == 0)
                        bCanViewInGallery = false;
                    if (bCanViewInGallery)
                    {
                        bExitPollFileThread = true;
                        if (tPollFileThread != null)
                            tPollFileThread.interrupt();
                        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                        intent.putExtra("szFolderType", "readytosend");
                        intent.putExtra("szActivityFrom", "MainActivity");
                        // The selected paths travel to the gallery through ListHolder under key 1
                        // rather than inside the intent.
                        ListHolder.put(1, alSelectedItemPath);
                        startActivity(intent);
                    }
                    else if (iItemsSelected == 1)
                    {
                        if (oSelectedItem != null)
                        {
                            final String szFilePath = oSelectedItem.uri;
                            File fFile = new File(szFilePath);
                            // The extension is whatever follows the last dot, lowercased:
                            // "/sdcard/Doc.PDF" gives "pdf", which MimeTypeMap turns into
                            // application/pdf. A path without a dot, or an extension MimeTypeMap
                            // does not know, opens nothing.
                            int iPosExt = szFilePath.lastIndexOf(".");
                            if (iPosExt > -1)
                            {
                                String szExt = szFilePath.substring(iPosExt + 1);
                                if (szExt != null)
                                {
                                    try
                                    {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(szExt.toLowerCase());
                                        if (mimeType != null)
                                        {
                                            if (android.os.Build.VERSION.SDK_INT >= 24) //nougat or above
                                            {
                                                Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", fFile);
                                                intent.setDataAndType(uri, mimeType);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                MainActivity.this.startActivity(Intent.createChooser(intent, "Open with"));
                                            }
                                            else
                                            {
                                                intent.setDataAndType(Uri.fromFile(fFile), mimeType);
                                                MainActivity.this.startActivity(Intent.createChooser(intent, "Open with"));
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            });
            icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
            // Share hands the selected paths to Util.shareTo and does nothing unless bCanShare is
            // set.
            icoShareSendItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (!bCanShare)
                        return;
                    ArrayList<String> alSelectedItemPath = new ArrayList<String>();

                    for (int i = 0; i < alPawItemList.size(); i++)
                    {
                        if (alPawItemList.get(i).selected)
                        {
                            alSelectedItemPath.add(alPawItemList.get(i).uri);
                        }
                    }
                    oUtil.shareTo(MainActivity.this, alSelectedItemPath);
                }
            });
        }
        else //-----------p2p direct-------------
        {
            // P2P send lists have no view or share action and use the P2P colours.
            icoViewSendItem.setVisibility(View.INVISIBLE);
            icoShareSendItem.setVisibility(View.INVISIBLE);
            layoutBG.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.popup_activity_style_p2p));
            icoBG1.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            icoBGFooter.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            cmdItemsReadyToSend.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            cmdClose.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
        }
        this.icoRemove = (ImageView) customView.findViewById(R.id.icoRemove);
        this.icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
        this.icoRemove.setEnabled(true);
        // Remove counts selected rows and the quick text rows among them; the note about files on
        // storage appears unless every selected row is quick text, so 3 rows with 1 quick text
        // still show it.
        this.icoRemove.setOnClickListener(new View.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(View v)
                                              {
                                                  int iCount = 0;
                                                  int iTextFileCount = 0;
                                                  for (int i = 0; i < alPawItemList.size(); i++)
                                                  {
                                                      if (alPawItemList.get(i).selected)
                                                      {
                                                          iCount++;
                                                          if (oUtil.IsQuickTextFile((new File(alPawItemList.get(i).uri)).getName()))
                                                              iTextFileCount++;
                                                      }
                                                  }
                                                  // Nothing selected means nothing to confirm.
                                                  if (iCount == 0)
                                                      return;

                                                  // With select-all ticked, the confirm wipes both
                                                  // tables completely, rows of every mode and rows in
                                                  // transfer included, not only the selected ones.
                                                  if (chkSelectAll.isChecked())
                                                  {
                                                      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which)
                                                          {
                                                              switch (which)
                                                              {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                      alPawItemList.clear();
                                                                      // Tested for null because the tables are only set in
                                                                      // StartMainActivity.
                                                                      if (oDbTbItemsOut != null)
                                                                          oDbTbItemsOut.deleteAll();
                                                                      if (oDbTbFolderTx != null)
                                                                          oDbTbFolderTx.deleteAll();
                                                                      oListAdapterReadyToSend.notifyDataSetChanged();
                                                                      // The list is empty now, so select-all is unticked
                                                                      // and disabled and all icons greyed.
                                                                      chkSelectAll.setChecked(false);
                                                                      chkSelectAll.setEnabled(false);
                                                                      chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
                                                                      icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                                                      icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                                                      icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                                                      UpdateReadyToSendHeaderText();
                                                                      break;
                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                      break;
                                                              }
                                                          }

                                                      };
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                      String szMsg = "Confirm to remove " + String.valueOf(iCount) + " selected item(s) from send list?";
                                                      if (iTextFileCount < iCount)
                                                          szMsg += " \n\nRemoving send list items will not affect the actual files in device storage.";
                                                      builder.setMessage(szMsg)
                                                              .setPositiveButton("Yes", dialogClickListener)
                                                              .setNegativeButton("No", dialogClickListener).show();
                                                  }
                                                  else
                                                  {
                                                      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which)
                                                          {
                                                              boolean bFlag;
                                                              switch (which)
                                                              {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                      // A single pass can skip a row, because removing
                                                                      // index i moves the next row into i before the loop
                                                                      // advances, so another pass runs after any removal.
                                                                      // Rows in transfer are never removed and never clear
                                                                      // the flag, so they cannot keep the loop going.
                                                                      bShowCannotCancelTransferringItem = false;
                                                                      // repeat until a pass removes nothing more
                                                                      do
                                                                      {
                                                                          bFlag = true;
                                                                          for (int i = 0; i < alPawItemList.size(); i++)
                                                                          {
                                                                              if (alPawItemList.get(i).selected)
                                                                              {
                                                                                  // A folder row is removed together with all its
                                                                                  // queued files and its folder record.
                                                                                  if (alPawItemList.get(i).lastUsed > 0) //folder
                                                                                  {
                                                                                      if (!alPawItemList.get(i).checked)
                                                                                      {
                                                                                          oDbTbItemsOut.DeleteByFolderTxId(alPawItemList.get(i).lastUsed);
                                                                                          oDbTbFolderTx.delete(alPawItemList.get(i).lastUsed);
                                                                                          alPawItemList.remove(i);
                                                                                          bFlag = false;
                                                                                      }
                                                                                      else
                                                                                          bShowCannotCancelTransferringItem = true;
                                                                                  }
                                                                                  else //item
                                                                                  {
                                                                                      // A single row is deleted by row id.
                                                                                      if (!alPawItemList.get(i).checked)
                                                                                      {
                                                                                          oDbTbItemsOut.delete(alPawItemList.get(i).rowId);
                                                                                          alPawItemList.remove(i);
                                                                                          bFlag = false;
                                                                                      }
                                                                                      else
                                                                                          bShowCannotCancelTransferringItem = true;
                                                                                  }
                                                                              }
                                                                          }
                                                                      } while (bFlag == false);
                                                                      // One toast covers every row kept because it was in
                                                                      // transfer.
                                                                      if (bShowCannotCancelTransferringItem)
                                                                          Toast.makeText(MainActivity.this, "Item transferring in progress cannot be cancelled ", Toast.LENGTH_LONG).show();
                                                                      oListAdapterReadyToSend.notifyDataSetChanged();
                                                                      chkSelectAll.setChecked(false);
                                                                      // Select-all is disabled only once no rows are left.
                                                                      if (alPawItemList.size() == 0)
                                                                      {
                                                                          chkSelectAll.setEnabled(false);
                                                                          chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
                                                                      }
                                                                      icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                                                      icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                                                      icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                                                      UpdateReadyToSendHeaderText();
                                                                      break;

                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                      break;
                                                              }
                                                          }
                                                      };
                                                      String szMsg;
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                      szMsg = "Confirm to remove " + String.valueOf(iCount) + " selected item(s) from send list?";
                                                      if (iTextFileCount < iCount)
                                                          szMsg += " \n\nRemoving send list items will not affect the actual files in device storage.";
                                                      builder.setMessage(szMsg)
                                                              .setPositiveButton("Yes", dialogClickListener)
                                                              .setNegativeButton("No", dialogClickListener).show();
                                                  }
                                              }
                                          }
             );
        this.lvwItemsToSend = (ListView) customView.findViewById(R.id.lvwItemsSend);
        // The scroll state is published in iListViewScrollState, and the list is redrawn once
        // scrolling stops.
        this.lvwItemsToSend.setOnScrollListener
            (
                new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                        iListViewScrollState = scrollState;
                        if (scrollState == SCROLL_STATE_IDLE)
                            oListAdapterReadyToSend.notifyDataSetChanged();
                    }
                }
            );
        // The adapter receives the list, the select-all box and the three icons it works with.
        oListAdapterReadyToSend = new ListAdapterReadyToSend(this, oSettings, oUtil, alPawItemList, chkSelectAll, icoViewSendItem, icoShareSendItem, icoRemove);
        lvwItemsToSend.setAdapter(oListAdapterReadyToSend);
        cmdClose.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // On close the out count comes straight from the list
                                            // size; CloseItemsToSendPopupWindow then recounts from
                                            // the database.
                                            txtItemsOutCount.setText(String.valueOf(alPawItemList.size()));
                                            CloseItemsToSendPopupWindow();
                                        }
                                    }
        );
        try
        {
            // The popup is shown only if the activity is not finishing; showAtLocation on a window
            // that is gone throws, and that is swallowed.
            WeakReference<MainActivity> mWeakReference = new WeakReference<MainActivity>(MainActivity.this);
            if (mWeakReference.get() != null && !mWeakReference.get().isFinishing())
                popupWinItemsToSend.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * The count is read from both tables rather than from the list, and the label falls back to
     * plain Send when no list is loaded.
     */
    private void UpdateReadyToSendHeaderText()
    {
        int iCount;
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            if (this.alPawItemList != null)
            {
                iCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iCount) + ")</small>"));
            }
            else
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u>"));
        }
        else //p2p direct
        {
            if (this.alPawItemList != null)
            {
                iCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iCount) + ")</small>"));
            }
            else
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u>"));
        }
    }


    /**
     * Refreshes the main screen before releasing the popup lock and dismissing.
     */
    private void CloseItemsToSendPopupWindow() {
        GuiUpdateNextItem(false, true, true);

        ePopupState = PopupState.IDLE;

        popupWinItemsToSend.dismiss();
    }

    /**
     * The receive popup is kept between openings; it is reloaded from the download root when its
     * listing is empty, or from its current directory once after a move or a gallery deletion.
     */
    private void ShowReceiveFolderPopupWindow() {
        if (bFirstTimeRun)
            return;
        // If this is the first time load the popup window.
        if (oPopupReceiveFolder == null) {
            oPopupReceiveFolder = new PopupReceiveFolder(MainActivity.this, oSettings, oUtil);
        } else {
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
            // Shown only while the activity is alive; failures are swallowed.
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                oPopupReceiveFolder.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    /**
     * Rebuilds the watch folder popup from the current settings every time it opens.
     */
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
        popupWinWatchFolders.setWidth(metrics.widthPixels - 80);
        popupWinWatchFolders.setHeight(metrics.heightPixels - 80);

        // Get the GUI controls and texts on the popup window.
        TextView lblTitle = (TextView) oPopupView.findViewById(R.id.lblWatchFolderTitle);
        TextView lblDesc = (TextView) oPopupView.findViewById(R.id.lblWatchFolderDesc);
        ListView lvwFolders = (ListView) oPopupView.findViewById(R.id.lvwWatchFolders);
        Button cmdClose = (Button) oPopupView.findViewById(R.id.cmdClose);

        lblTitle.setText("Watch Folders");
        // Only the first words of the description change with whether any watch folders are
        // configured.
        if (oSettings.iUploadFolderPathCount > 0) {
            lblDesc.setText("Any new files created in watch folders below will be automatically added to send list and transferred to MobileSync Station when connected. Set up watch folders in Settings page.");
        } else {
            lblDesc.setText("Any new files created in watch folders will be automatically added to send list and transferred to MobileSync Station when connected. Set up watch folders in Settings page.");
        }

        cmdClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closing frees the popup lock before dismissing.
                ePopupState = PopupState.IDLE;
                popupWinWatchFolders.dismiss();
            }
        });

        ListView lvwWatchFolders = (ListView) oPopupView.findViewById(R.id.lvwWatchFolders);
        // Adapter built over alTargetFolders, freshly reloaded above.
        ListAdapterPopupWatchFolders oListAdapterItemsToSend = new ListAdapterPopupWatchFolders(MainActivity.this, oSettings, oUtil, alTargetFolders);
        lvwWatchFolders.setAdapter(oListAdapterItemsToSend);

        try {
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                popupWinWatchFolders.showAtLocation(icoWatchFolders, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    /**
     * Same structure as the watch folder popup, listing sync folders instead.
     */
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

        // The sync adapter shares alTargetFolders, which ReloadSyncFolderInfoForListview just
        // refilled.
        ListAdapterPopupSyncFolders syncFolderListAdapter = new ListAdapterPopupSyncFolders(MainActivity.this, oSettings, oUtil, alTargetFolders);
        lvwFolders.setAdapter(syncFolderListAdapter);

        try {
            WeakReference<Activity> wrActivity = new WeakReference<Activity>(MainActivity.this);
            if (wrActivity.get() != null && !wrActivity.get().isFinishing())
                popupWinSyncFolders.showAtLocation(icoSyncFolders, Gravity.CENTER, 0, 0);
        } catch (Exception oEx) {
        }
    }

    /**
     * Lists enabled watch folders that exist on disk.
     */
    private void ReloadTargetInfoForListview() {
        alTargetFolders.clear();
        // Sized by the total folder count, not by the number listed.
        aszItemName = new String[oSettings.iUploadFolderPathCount];
        for (int iCnt = 0; iCnt < oSettings.iUploadFolderPathCount; iCnt++) {
            if (oSettings.alUploadFolderIsEnabled.get(iCnt) == true) {
                // Only add to listview data source if the folder exists.
                if (new File(oSettings.alUploadFolderPath.get(iCnt)).exists() == true) {
                    TargetFolderItem oItem = new TargetFolderItem();
                    oItem.szFolderPath = oSettings.alUploadFolderPath.get(iCnt);
                    // The title is the last path segment: "/storage/emulated/0/DCIM/Camera" gives
                    // "Camera", and a path with no slash stays whole because lastIndexOf returns
                    // -1 and substring starts at 0.
                    int iSlashIndex = oItem.szFolderPath.lastIndexOf('/');
                    oItem.szTitle = oItem.szFolderPath.substring(iSlashIndex + 1);
                    oItem.iImgId = R.drawable.folder_target_32x32;
                    oItem.bIsEnabled = oSettings.alUploadFolderIsEnabled.get(iCnt);
                    oItem.bShowRemove = false;
                    alTargetFolders.add(oItem);

                    aszItemName[iCnt] = oSettings.alUploadFolderPath.get(iCnt);
                }
            }
        }
    }

    /**
     * Same as above for sync folders, with the sync icon.
     */
    private void ReloadSyncFolderInfoForListview() {
        alTargetFolders.clear();
        aszItemName = new String[oSettings.iSyncFolderPathCount];
        for (int iCnt = 0; iCnt < oSettings.iSyncFolderPathCount; iCnt++) {
            if (oSettings.alSyncFolderIsEnabled.get(iCnt) == true) {
                // Only add to listview data source if the folder exists.
                if (new File(oSettings.alSyncFolderPath.get(iCnt)).exists() == true) {
                    TargetFolderItem oItem = new TargetFolderItem();
                    oItem.szFolderPath = oSettings.alSyncFolderPath.get(iCnt);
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
        // Collects whichever storage permissions are not yet held and asks for them in one
        // request; the flag turns true here only when both are already granted, otherwise
        // onRequestPermissionsResult settles it.
        List<String> lsPermissionsDenied = new ArrayList<>();
        List<String> lsPermissionsNeeded = new ArrayList<>();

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

    /**
     * Only coarse location is tested; a grant not yet held triggers a request whose answer resumes
     * Direct Mode or P2P in onRequestPermissionsResult.
     */
    public void checkAndRequestPermissionsLocation() {
        List<String> lsPermissionsDenied = new ArrayList<>();
        List<String> lsPermissionsNeeded = new ArrayList<>();

        if (!addPermission(lsPermissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION))
            lsPermissionsDenied.add("Access Coarse Location");

        if (lsPermissionsNeeded.size() > 0) {
            bAppPermissionsGoodLocation = false;

            // This uses the same request code as the storage request. The result handler tells
            // them apart by the requested permissions and connection mode.
            ActivityCompat.requestPermissions(MainActivity.this, lsPermissionsNeeded.toArray(new String[lsPermissionsNeeded.size()]), 124);
        } else {
            bAppPermissionsGoodLocation = true;
        }
    }

    /**
     * Returns true when the permission is granted; otherwise appends it to the list and returns
     * false.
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
            // Storage and location requests share one request code; the requested permissions and the connection mode tell them apart.
            case 124:
                // Storage requests are recognised by the permissions they contain; any other
                // request is a location request, routed by mode and connect method.
                boolean bIsStorageRequest = false;
                for (String szPermission : aszPermissions) {
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(szPermission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(szPermission))
                        bIsStorageRequest = true;
                }
                // Storage results, and any result in Station mode with an ID or IP profile, go to
                // the storage branch; Station mode with a Direct Mode profile goes to Direct Mode;
                // everything else is P2P.
                if (bIsStorageRequest || oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
                    if (bIsStorageRequest || oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                        // Android returns empty arrays when the request is interrupted, so nothing
                        // is decided and StartMainActivity does not run.
                        if (aiGrantResults.length == 0) {
                            bAppPermissionsGood = false;
                        } else {
                            // Both storage permissions start as granted, so one left out of this
                            // request because it was already held still counts. Asking only for
                            // READ and being refused fails; asking for both and getting both runs
                            // StartMainActivity.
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
                                // Passing true makes the OK button end the app.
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

                            // A granted location permission starts Direct Mode at once; a refusal
                            // only shows a message and leaves the app running.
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
                            // The P2P flow chosen before the request resumes after 10 ms through a
                            // main-thread Handler; with no mode chosen nothing happens.
                            if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND) {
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
            // Other request codes go to the base class.
            default:
                super.onRequestPermissionsResult(iRequestCode, aszPermissions, aiGrantResults);
                break;
        }
    }

    /**
     * Reloads watch folder settings, then has the FileWatcher rebuild its lists and reset.
     */
    public void SyncWatchFoldersToDB() {
        oSettings.ReloadUploadFolderInfo();
        oPawFileManager.loadLists();
        oPawFileManager.reset();
    }


    /*********************** GUI Display Update ***********************/

    public void GuiUpdateNextItem(Boolean bReSyncWatchFoldersToDB, Boolean bUpdateItemsCount, Boolean bUpdateNextItem) {

        //main activity (not in background)
        if (bIsForeground == false) {
            // Nothing is drawn while the activity is in the background, so updates posted from
            // other threads are dropped until onResume calls this again.
            return;
        }

        //re-sync [watch folders - feeder]
        if (bReSyncWatchFoldersToDB == true) {
            // Optional full reload of the watch folder lists first.
            SyncWatchFoldersToDB();
        }

        //Delete all unused foldertx, avoid wrong count
        oSettings.DelUnusedFolderTxId();

        //count items to sent (normal items + folder items)
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // Steps: count, find the first queued item whose file still exists, recount after
            // removals, then redraw counts and the next item as the flags ask. Station and P2P
            // rows are counted separately.
            iItemOutCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
        } else {
            iItemOutCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
        }

        //try to get next item (missing items are removed from db)
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {

            // Up to iItemOutCount attempts, each taking getNextRecord and deleting it when its
            // file is gone. With three queued and the first two gone, two rows are deleted and the
            // third becomes the head; if all are gone the head ends null. The bound keeps the loop
            // finite.
            if (oDbTbItemsOut.getRecordCount(true) > 0) {
                for (int i = 0; i < iItemOutCount; i++) {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(false);
                    if (oNextPawItem != null) {
                        if (oNextPawItem.exists(this)) {
                            break;
                        } else {
                            oDbTbItemsOut.delete(oNextPawItem.rowId);
                            oNextPawItem = null;
                        }
                    }
                }
            } else {
                oNextPawItem = null;
            }
        } else {
            // Same search over P2P rows.
            if (oDbTbItemsOut.getRecordCountP2p(true) > 0) {
                for (int i = 0; i < iItemOutCount; i++) {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(true);
                    if (oNextPawItem != null) {
                        if (oNextPawItem.exists(this)) {
                            break;
                        } else {
                            oDbTbItemsOut.delete(oNextPawItem.rowId);
                            oNextPawItem = null;
                        }
                    }
                }
            } else {
                oNextPawItem = null;
            }
        }

        //recount items to send
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // Recount, since the search may have deleted rows.
            iItemOutCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
        } else {
            iItemOutCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
        }

        //update watch folder count
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // The folder group counts exist only in Station mode.
            txtWatchFoldersCount.setText(String.valueOf(oSettings.NumOfUploadFoldersEnabled()));
            txtSyncFoldersCount.setText(String.valueOf(oSettings.NumOfSyncFoldersEnabled()));
        }

        //update GUI
        if (bUpdateItemsCount == true) {

            //items out
            txtItemsOutCount.setText(String.valueOf(iItemOutCount));

            //items in
            iItemInCount = oSettings.ItemCountInReceiveFolder();
            // The received count comes from the files in the receive folder.
            txtItemsInCount.setText(String.valueOf(iItemInCount));

            //clear GUI item
            if (oNextPawItem == null) {
                // No head means the next-item area is cleared even when only counts were asked
                // for.
                GuiClearNextItem();
            }

        }


        if (bUpdateNextItem == true) {

            if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {

                // Station drawing always clears first and then fills in only what applies.
                if (oNextPawItem == null) {
                    GuiClearNextItem();
                } else {

                    //show item info
                    GuiClearNextItem();

                    //item name (use file name for quick text)
                    if (oNextPawItem.uri.indexOf("mobilesync_quicktext_") >= 0) {
                        // Display name rules: quick text shows its file name, an empty-folder
                        // placeholder shows the folder path from its folder record, an absolute
                        // path shows a storage-friendly path, and anything else is a content URI
                        // from a share, shown as "Share: " plus its display name.
                        File oQuickTextFile = new File(oNextPawItem.uri);
                        txtNextItemPath.setText(oQuickTextFile.getName());
                    } else {
                        if (oNextPawItem.uri.equals("msa_p2p_empty_folder_dummy_file")) {
                            txtNextItemPath.setText(oDbTbFolderTx.getRecordById(oNextPawItem.lastUsed).path);
                        } else {
                            if (oNextPawItem.uri.startsWith("/")) {
                                txtNextItemPath.setText(oUtil.GetFixStorageNameFolderFilePath(oNextPawItem.uri));
                            } else {
                                //file add by share intent
                                txtNextItemPath.setText("Share: " + oNextPawItem.getDisplayName(this));
                            }
                        }
                    }

                    //item size
                    txtNextItemSize.setText(StorageFileHelper.formatFileSize(oNextPawItem.fileSize));

                    //waiting for direct-mode / p2p / wifi-mode
                    if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {

                        //do have config direct-mode connection
                        if (oSettings.bCanRunDirectMode == true) {
                            // Direct Mode allowed: the item is shown, and the remove icon appears
                            // only while no Direct Mode session is active or none was ever
                            // created.
                            txtFailConnect.setVisibility(View.INVISIBLE);
                            txtNextItemPath.setVisibility(View.VISIBLE);
                            txtNextItemSize.setVisibility(View.VISIBLE);
                            txtNextAction.setVisibility(View.VISIBLE);
                            txtNextAction.setText(getString(R.string.lblNextAction));
                            icoNextItem.setVisibility(View.VISIBLE);
                            icoBG3.setVisibility(View.VISIBLE);
                            try {
                                GuiShowNextItemOutIcon(oNextPawItem);
                            } catch (Exception ex) {
                            }
                            //remove icon only shown while direct-mode is disconnected
                            if (oDirectMode != null) {
                                if (oDirectMode.state == DirectModeComm.DirectModeState.DM_DISCONNECTED) {
                                    icoNextItemRemove.setVisibility(View.VISIBLE);
                                    icoNextItemRemoveBG.setVisibility(View.VISIBLE);
                                } else {
                                    icoNextItemRemove.setVisibility(View.INVISIBLE);
                                    icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                icoNextItemRemove.setVisibility(View.VISIBLE);
                                icoNextItemRemoveBG.setVisibility(View.VISIBLE);
                            }

                            //just a wrong connection
                        } else {
                            // Direct Mode locked: the restart message stays and the item is
                            // hidden.
                            txtFailConnect.setVisibility(View.VISIBLE);
                            cmdMore.setVisibility(View.VISIBLE);
                            txtNextItemPath.setVisibility(View.INVISIBLE);
                            txtNextItemSize.setVisibility(View.INVISIBLE);
                            txtNextAction.setVisibility(View.INVISIBLE);
                            icoNextItem.setVisibility(View.INVISIBLE);
                            icoBG3.setVisibility(View.INVISIBLE);
                            icoNextItemRemove.setVisibility(View.INVISIBLE);
                            icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
                        }

                    } else {

                        //more button hidden: show next item
                        if (cmdMore.getVisibility() == View.INVISIBLE) {
                            // A visible cmdMore means a failure message is up, so the item is
                            // drawn only while cmdMore is hidden.
                            txtFailConnect.setVisibility(View.INVISIBLE);
                            txtNextItemPath.setVisibility(View.VISIBLE);
                            txtNextItemSize.setVisibility(View.VISIBLE);
                            txtNextAction.setVisibility(View.VISIBLE);
                            txtNextAction.setText(getString(R.string.lblNextAction));
                            icoNextItem.setVisibility(View.VISIBLE);
                            icoBG3.setVisibility(View.VISIBLE);
                            try {
                                GuiShowNextItemOutIcon(oNextPawItem);
                            } catch (Exception ex) {
                            }
                            // With the service running the item may be in transfer, so removal is
                            // hidden and the last percentage restored.
                            if (isMyServiceRunning(MyService.class)) {
                                icoNextItemRemove.setVisibility(View.INVISIBLE);
                                icoNextItemRemoveBG.setVisibility(View.INVISIBLE);

                                //show last transfer %
                                if (szLastTxRxPerc.equals("") == false) {
                                    txtPerc.setText(szLastTxRxPerc);
                                    txtPerc.setVisibility(View.VISIBLE);
                                }

                            } else {
                                icoNextItemRemove.setVisibility(View.VISIBLE);
                                icoNextItemRemoveBG.setVisibility(View.VISIBLE);

                            }

                        } else {
                            //clear next item
                            GuiClearNextItem();
                        }

                    }

                }

            } else {

                // In P2P mode the item appears only while connected, and it can never be removed
                // from here.
                if (oNextPawItem != null) {

                    //show item info
                    GuiClearNextItem();

                    //connected
                    if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTED) {

                        //item name (use file name for quick text)
                        if (oNextPawItem.uri.indexOf("mobilesync_quicktext_") >= 0) {
                            File oQuickTextFile = new File(oNextPawItem.uri);
                            txtNextItemPath.setText(oQuickTextFile.getName());
                        } else {
                            txtNextItemPath.setText(oUtil.GetFixStorageNameFolderFilePath(oNextPawItem.uri));
                        }

                        //item size
                        txtNextItemSize.setText(StorageFileHelper.formatFileSize(oNextPawItem.fileSize));

                        //show item
                        txtFailConnect.setVisibility(View.INVISIBLE);
                        txtNextItemPath.setVisibility(View.VISIBLE);
                        txtNextItemSize.setVisibility(View.VISIBLE);
                        txtNextAction.setVisibility(View.VISIBLE);
                        txtNextAction.setText(getString(R.string.lblNextAction));
                        icoNextItem.setVisibility(View.VISIBLE);
                        icoBG3.setVisibility(View.VISIBLE);

                        //always hide remove ico
                        icoNextItemRemove.setVisibility(View.INVISIBLE);
                        icoNextItemRemoveBG.setVisibility(View.INVISIBLE);

                        //show file thumb
                        try {
                            GuiShowNextItemOutIcon(oNextPawItem);
                        } catch (Exception e) {
                        }

                    }

                }

            }

        }

    }


    /**
     * Hides and empties every next-item widget, the image included, so no stale thumbnail remains.
     */
    public void GuiClearNextItem() {
        icoNextItemIsVideo.setVisibility(View.INVISIBLE);
        icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
        icoNextItemRemove.setVisibility(View.INVISIBLE);
        icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
        txtNextAction.setVisibility(View.INVISIBLE);
        txtNextItemPath.setVisibility(View.INVISIBLE);
        txtNextItemPath.setText("");
        txtNextItemSize.setVisibility(View.INVISIBLE);
        txtNextItemSize.setText("");
        txtPerc.setVisibility(View.INVISIBLE);
        txtPerc.setText("");
        icoBG3.setVisibility(View.INVISIBLE);
        icoNextItem.setVisibility(View.INVISIBLE);
        icoNextItem.setImageDrawable(null);
    }


    /**
     * Picks the next-item image: a thumbnail for images, videos and APKs, a type icon otherwise,
     * plus video and folder badges.
     */
    private void GuiShowNextItemOutIcon(PawItem oBaGuiNextItemOutIco) {

        if (oBaGuiNextItemOutIco == null) {
            return;
        }

        String szExt = "";

        //custom check
        if (oBaGuiNextItemOutIco.uri.equals("msa_p2p_empty_folder_dummy_file")) {
            // The empty-folder placeholder always gets the folder icon.
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.uri);
            return;
        }

        //detect file type
        try {

            //Normal file-path
            if (oBaGuiNextItemOutIco.uri.startsWith("/")) {

                // The extension keeps its dot and is lowercased: "/x/Clip.MP4" gives ".mp4".
                // Content URIs take it from the file name Util resolves.
                File oFile = new File(oBaGuiNextItemOutIco.uri);
                int iPos = oFile.getAbsolutePath().lastIndexOf(".");
                if (iPos >= 0) {
                    szExt = new String(oFile.getAbsolutePath().substring(iPos).toLowerCase());
                }

                //content uri
            } else {

                String szFileNameFromUri = this.oUtil.getFilenameFromUri(Uri.parse(oBaGuiNextItemOutIco.uri));
                int iPos = szFileNameFromUri.lastIndexOf(".");
                if (iPos >= 0) {
                    szExt = szFileNameFromUri.substring(iPos).toLowerCase();
                }

            }

        } catch (Exception e) {
        }

        // No extension at all falls back to a type icon chosen from the display name.
        if (szExt.equals("")) {
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.getDisplayName(this));
            return;
        }

        //video icon
        if (oUtil.IsVideoFile(szExt)) {
            icoNextItemIsVideo.setVisibility(View.VISIBLE);
        } else {
            icoNextItemIsVideo.setVisibility(View.INVISIBLE);
        }

        //folder icon
        if (oBaGuiNextItemOutIco.lastUsed > -1) {
            // The folder badge appears for lastUsed above -1.
            icoNextItemIsFolderTx.setVisibility(View.VISIBLE);
        } else {
            icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
        }

        if (oUtil.IsImageFile(szExt) || oUtil.IsVideoFile(szExt) || oUtil.IsAPKFile(szExt)) {
            //Show real icon
            icoNextItem.setTag(oBaGuiNextItemOutIco.uri);
            // The uri goes into the view's tag, then a 50 by 50 ThumbnailTask runs on the shared
            // thread pool.
            ThumbnailTask task = new ThumbnailTask(this, this.oSettings, oStorageFileHelper, icoNextItem, 50, 50);
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.getDisplayName(this));
        }


    }


    /**
     * The first match wins, so the order of the tests matters for names several of them would
     * accept.
     */
    private void DisplayOtherFileTypeIcon(String szPathName) {
        if (szPathName.equals("msa_p2p_empty_folder_dummy_file")) {
            icoNextItem.setImageResource(R.drawable.folder_64x64);
        } else if (oUtil.IsVideoFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_video_128x128);
        } else if (oUtil.IsAudioFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_audio_128x128);
        } else if (oUtil.IsTextFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_txt_128x128);
        } else if (oUtil.IsAcrobatFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_pdf_128x128);
        } else if (oUtil.IsMSPowerpointFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_ppt_128x128);
        } else if (oUtil.IsMSExcelFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_excel_128x128);
        } else if (oUtil.IsMSWordFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_word_128x128);
        } else if (oUtil.IsArchiveFile(szPathName)) {
            icoNextItem.setImageResource(R.drawable.file_archive_128x128);
        } else {
            icoNextItem.setImageResource(R.drawable.file_blank_128x128);
        }
    }


    /*********************** Helper Task ***********************/

    public void CreateFileObserver() {

        // Starts one observer per enabled watch folder that exists, plus one on the download
        // folder; FileObserver calls onEvent on its own background thread, not the main thread.
        Log.e("PAW_COM", "CreateFileObserver");

        //watch upload folders
        for (int i = 0; i < this.oSettings.iUploadFolderPathCount; i++) {
            if (this.oSettings.alUploadFolderIsEnabled.get(i) == true) {
                if (new File(this.oSettings.alUploadFolderPath.get(i)).exists()) {
                    final String szWatchFolderPath = this.oSettings.alUploadFolderPath.get(i);
                    FileObserver dfileObs = new FileObserver(szWatchFolderPath) {
                        @Override
                        public void onEvent(int iEvent, String szFileName) {
                            // Events that concern the folder itself carry no file name.
                            if (szFileName == null) {
                                return;
                            }
                            if (szFileName.equals("")) {
                                return;
                            }
                            //only new or moved-in files
                            if (iEvent == FileObserver.CREATE || iEvent == FileObserver.MOVED_TO) {
                                // Only creation or a move into the folder counts, and the file's
                                // size is recorded only after a 3-second pause on the observer
                                // thread.
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException ex) {
                                }
                                File oFile = new File(szWatchFolderPath + "/" + szFileName);
                                // Tested again inside the lock because another thread may add the
                                // same path in between.
                                if (dicFileNew.get(oFile.getAbsolutePath()) == null) {
                                    Log.e("PAW_COM", "new file3 = " + oFile.getAbsolutePath());
                                    // The folder index is found by matching the watch path, so the
                                    // pending file carries the index the poller later compares
                                    // against.
                                    for (int j = 0; j < oSettings.iUploadFolderPathCount; j++) {
                                        if (oSettings.alUploadFolderPath.get(j).equals(szWatchFolderPath)) {
                                            PendingFile oPendingFile = new PendingFile(oFile, oFile.getAbsolutePath(), oFile.length(), j, oSettings.GetNow(0).getTime());
                                            synchronized (oSettings.oLockFileNew) {
                                                if (dicFileNew.get(oFile.getAbsolutePath()) == null) {
                                                    dicFileNew.put(oFile.getAbsolutePath(), oPendingFile);
                                                }
                                                // Putting the path in history also stops the poller
                                                // from queueing it a second time.
                                                if (dicHistoryFiles.get(oFile.getAbsolutePath()) == null) {
                                                    dicHistoryFiles.put(oFile.getAbsolutePath(), oFile);
                                                }
                                            }
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    };
                    // Observers must be started explicitly and are kept so RemoveFileObserver can
                    // stop them.
                    dfileObs.startWatching();
                    alFileObserver.add(dfileObs);
                }
            }
        }

        //watch downloaded folder
        try {

            FileObserver dfileObs = new FileObserver(oSettings.szDownloadFolderPath) {
                @Override
                public void onEvent(int iEvent, String szFileName) {
                    // Download folder changes only refresh the counts, through the UI thread.
                    Boolean bReSyncWatchFoldersToDB = false, bUpdateItemsCount = true, bUpdateNextItem = false;
                    if (iEvent == FileObserver.CREATE) {
                        //receiving
                        ThreadRunGuiUpdateNextItem(bReSyncWatchFoldersToDB, bUpdateItemsCount, bUpdateNextItem);
                    } else if (iEvent == FileObserver.DELETE) {
                        //deleted
                        ThreadRunGuiUpdateNextItem(bReSyncWatchFoldersToDB, bUpdateItemsCount, bUpdateNextItem);
                    }
                }
            };
            dfileObs.startWatching();
            alFileObserver.add(dfileObs);

        } catch (Exception ex) {
        }

    }


    /**
     * Stops and forgets every observer; called before new ones are created and when the service
     * takes over.
     */
    public void RemoveFileObserver() {
        for (FileObserver fileObs : alFileObserver) {
            fileObs.stopWatching();
        }
        alFileObserver.clear();
        Log.e("PAW_COM", "RemoveFileObserver");
    }


    //stop service from a background thread after a short delay
    private void ThreadDoStopService() {
        // DoStopService runs on a new thread after 100 ms; its UI reset is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                DoStopService("");
            }
        }).start();
    }


    //update GUI on the UI thread after a short delay
    void ThreadRunGuiUpdateNextItem(final Boolean bReSyncWatchFoldersToDB, final Boolean bUpdateItemsCount, final Boolean bUpdateNextItem) {
        // Any thread may call this; after 100 ms GuiUpdateNextItem runs on the UI thread with the
        // same flags.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        GuiUpdateNextItem(bReSyncWatchFoldersToDB, bUpdateItemsCount, bUpdateNextItem);
                    }
                });
            }
        }).start();
    }


    //show message box, optionally close app when closed
    public void ShowMsgBoxAndEnd(String szTitle, String szMsg, boolean bEndAppWhenMsgBoxClose) {

        //close previous dialog
        if (oAlertDialogMain != null) {
            // A new box replaces any open one.
            oAlertDialogMain.dismiss();
            oAlertDialogMain = null;
        }

        // The end flag is stored in a field and read when Okay is tapped, so the most recent box's
        // setting is the one that applies.
        this.bEndAppWhenMsgBoxClose = bEndAppWhenMsgBoxClose;

        AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
        oBuilder.setTitle(Html.fromHtml(szTitle))
                .setMessage(Html.fromHtml(szMsg))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MainActivity.this.bEndAppWhenMsgBoxClose) {
                            finishAffinity();
                        }
                    }
                });
        oAlertDialogMain = oBuilder.create();
        oAlertDialogMain.show();
    }


    //received ACTION_SEND intent. add to db now
    private PawItem AddNewShareTextItemToDb(String szSharedFilePathOrText) {

        // Adds an existing quick text file to the send queue as a share-type row outside any
        // folder. An empty path means the file was not created and a nonexistent file is logged;
        // both return null, as does any exception, a null path included.
        try {

            if (szSharedFilePathOrText.equals("") == true) {
                return null;
            }

            File oTxtFile = new File(szSharedFilePathOrText);

            //check item exist
            if (oTxtFile.exists() == false) {
                this.oSettings.AddLog("PAW_MAIN", "Err ACTION_SEND: target text file not exist");
                return null;
            }

            //add item
            PawItem oPawItem = this.oSettings.DbAddNewItemOut(szSharedFilePathOrText, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
            return oPawItem;

        } catch (Exception e) {
            this.oSettings.AddLog("PAW_MAIN", "Err ACTION_SEND: fail");
        }

        return null;
    }


    //add shared item to db
    public boolean AddNewShareItemToDb(Uri oUri) {

        // Tries image, then video, then audio resolution; a URI none of them resolves is stored as
        // its string. Returns false when the row cannot be added or anything throws.
        try {

            //resolve file path from image, video or audio uri
            String szItemPathOrUri = this.oUtil.getImagePathFromUri(oUri);
            if (szItemPathOrUri.equals("")) {
                szItemPathOrUri = this.oUtil.getVideoPathFromUri(oUri);
            }
            if (szItemPathOrUri.equals("")) {
                szItemPathOrUri = this.oUtil.getAudioPathFromUri(oUri);
            }

            //detect unknow item-type, save Uri instead
            PawItem oPawItem;
            if (szItemPathOrUri.equals("")) {
                oPawItem = this.oSettings.DbAddNewItemOut(oUri.toString(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
                if (oPawItem == null) {
                    return false;
                }
            } else {
                oPawItem = this.oSettings.DbAddNewItemOut(szItemPathOrUri, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
                if (oPawItem == null) {
                    return false;
                }
            }

        } catch (Exception ex) {
            return false;
        }

        return true;

    };

	/**
	 * Replaces any earlier DirectModeComm after closing its sockets, creates the waiting popup and
	 * starts the hotspot only while the activity is alive.
	 */
	private void ShowDirectModeWindow() {
		if (bFirstTimeRun) {return;}
		if (oDirectMode != null) {
			oDirectMode.closeSockets();
			oDirectMode = null;
		}

		ePopupState = PopupState.DM_CONNECT;
		oDirectMode = new DirectModeComm(MainActivity.this, oSettings, oStorageFileHelper, oPawFileManager);
		oPopupDirectMode = new PopupDirectMode(MainActivity.this, oSettings, oUtil, oDirectMode);

		try {
			final WeakReference<Activity> weakActivity = new WeakReference<>(MainActivity.this);
			if (weakActivity.get() != null && !weakActivity.get().isFinishing()) {
				oPopupDirectMode.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
				oDirectMode.startHotspot();
			}
		} catch (Exception e) {}
	}

	/**
	 * Order matters: the service's main thread is told to stop, the service is stopped and
	 * unbound, then waitForMainThread(3000) is called before this activity's own folder watching
	 * restarts. After one second a UI reset shows Disconnected with a reason message or the next
	 * item.
	 */
	private void DoStopService(final String szStopServiceTextCode_) {
		szStopServiceTextCode = szStopServiceTextCode_;

		if (myService != null) {
			myService.stopMainThread();
		}

		try {
			stopService(new Intent(MainActivity.this, MyService.class));
		} catch(Exception e) {}

		// Unbinding only when bound avoids the exception unbindService throws for an unbound
		// connection.
		if (isBind) {
			unbindService(Mconnection);
		}
		isBind = false;

		if (myService != null) {
			myService.waitForMainThread(3000);
		}

		// Restart watch file thread
		CreateFilePollerAndObserver();

		// Reset main form
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The one-second pause runs on its own thread; only the UI part is posted
					// back.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean bHasNextItemToSend = false;

						txtPawStatus.setTextColor(Color.rgb(255,255,255));
						txtPawStatus.setText("Disconnected");
						cmdStartStop.setText("START");
						cmdStartStop.setTextColor(Color.rgb(255,255,255));
						cmdStartStop.setEnabled(true);
						icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);

						txtPerc.setText("");
						txtPerc.setVisibility(View.INVISIBLE);
						szLastTxRxPerc = "";

						// An incoming item on screen is replaced by a fresh count and next item.
						if (isReceiving()) {
							GuiUpdateNextItem(false, true, true);
						}

						// An ordinary stop clears the failure line and checks whether anything is
						// still queued.
						if (szStopServiceTextCode.equals("")) {
							txtFailConnect.setText("");
							txtFailConnect.setVisibility(View.INVISIBLE);

							if (oDbTbItemsOut.getRecordCount(true)>0) {
								bHasNextItemToSend = true;
							}
						} else {
							// Wrong ID and wrong password share one message; station_expired shows
							// the free-version limit.
							if (szStopServiceTextCode.equals("wrong_station_id") || szStopServiceTextCode.equals("wrong_station_pwd")) {
								txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
								txtFailConnect.setText("Incorrect Station ID or Connect Password");
								txtFailConnect.setVisibility(View.VISIBLE);
							} else if (szStopServiceTextCode.equals("station_expired")) {
								txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
								txtFailConnect.setText("We are sorry that only one mobile device is supported when running MobileSync Station for Windows in Free version.");
								txtFailConnect.setVisibility(View.VISIBLE);
							}
						}

						// With a queued item the remove icon comes back and the item is drawn
						// again; the full redraw at the end sets the final texts.
						if (bHasNextItemToSend) {
							icoNextItemRemove.setVisibility(View.VISIBLE);
							icoNextItemRemoveBG.setVisibility(View.VISIBLE);
							icoBG3.setVisibility(View.VISIBLE);

							if (cmdMore.getVisibility() == View.VISIBLE) {
								txtFailConnect.setVisibility(View.INVISIBLE);
								cmdMore.setVisibility(View.INVISIBLE);
							}

							icoNextItem.setVisibility(View.VISIBLE);
							if (oNextPawItem != null) {
								if (oUtil.IsVideoFile(oNextPawItem.uri)) {
									icoNextItemIsVideo.setVisibility(View.VISIBLE);
								} else {
									icoNextItemIsVideo.setVisibility(View.INVISIBLE);
								}

								if (oNextPawItem.lastUsed > -1) {
									icoNextItemIsFolderTx.setVisibility(View.VISIBLE);
								} else {
									icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
								}
							} else {
								icoNextItemIsVideo.setVisibility(View.INVISIBLE);
								icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
							}
							txtNextAction.setVisibility(View.VISIBLE);
							txtNextItemPath.setVisibility(View.VISIBLE);
							txtNextItemSize.setVisibility(View.VISIBLE);

							GuiUpdateNextItem(false, true, true);
						} else {
							GuiClearNextItem();
							if (szStopServiceTextCode.equals("")) {
								cmdMore.setVisibility(View.INVISIBLE);
							}
						}

					}
				});
			}
		}).start();
	}

	/**
	 * True when the next-item label is visible and contains "receive" in any letter case, as
	 * "Receive item" and "Receiving" do and "Next item to send" does not.
	 */
	public boolean isReceiving() {
		if (txtNextAction != null) {
			if (txtNextAction.getVisibility() == View.VISIBLE) {
				return txtNextAction.getText().toString().toLowerCase().contains("receive");
			}
		}
		return false;
	}

	/**
	 * true draws the out-of-range state and false the connected state. The out-of-range path
	 * returns at once when the service is not running.
	 */
	public void ShowFailConnectToStationMsg(Boolean bForceShow) {
		//
		// function could be called frequent, so check does service running before continue
		//

		if (bForceShow) {
			if (isMyServiceRunning(MyService.class) == false) {return;}
		}

		if (bForceShow) {
			// Show that this device is not connected to Station
			txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
			txtFailConnect.setText("My device \"" + oSettings.szFriendlyName + "\" will establish connection to target MobileSync Station over Wi-Fi when they are in same network.");
			GuiClearNextItem();
			txtFailConnect.setVisibility(View.VISIBLE);
			cmdMore.setVisibility(View.VISIBLE);
			txtPawStatus.setTextColor(Color.rgb(255,255,255));

			// Without a bound reference a running service is bound now; otherwise its state
			// chooses Connecting, which returns with the animated arrow, or Wi-Fi off.
			if (myService == null) {
				if (isMyServiceRunning(MyService.class)) {
					bindService(new Intent(MainActivity.this, MyService.class), Mconnection, Context.BIND_AUTO_CREATE);
				}
			} else {
				if (myService.connState == MyService.ServiceState.CONNECTING.getCode()) {
					txtPawStatus.setText("Connecting");

					try {
						Glide.with(MainActivity.this).asGif().load(R.drawable.arrow_connecting).into(icoConnectArrow);
					} catch (Exception e) {
					}
					return;
				} else if (myService.connState == MyService.ServiceState.NO_WIFI.getCode()) {
					txtPawStatus.setText("Wi-Fi off");
					icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
				}
			}

			icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
		} else {
			// Show that this device has connected to Station & ready to transfer item
			txtPawStatus.setText("Connected");

			// An open send list is told the station is in range.
			if (ePopupState == PopupState.READY_TO_SEND) {
				if (oListAdapterReadyToSend != null) {
					oListAdapterReadyToSend.ConnectionInRange();
				}
			}

			txtPawStatus.setTextColor(Color.rgb(255,255,255));
			icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
			cmdStartStop.setText("STOP");
			cmdStartStop.setTextColor(Color.rgb(255,255,255));
			cmdStartStop.setEnabled(true);
			txtFailConnect.setVisibility(View.INVISIBLE);
			cmdMore.setVisibility(View.INVISIBLE);
			// Counts only; later broadcasts redraw the next item.
			ThreadRunGuiUpdateNextItem(false, true, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Shows an incoming item: the download icon replaces the thumbnail, and badges and removal are
	 * hidden.
	 */
	public void GuiShowNextRecvItem(String szItemPathText, String szItemSizeText, String szPercText) {
		txtNextAction.setText("Receive item");
		txtNextAction.setVisibility(View.VISIBLE);
		txtNextItemPath.setText(szItemPathText);
		txtNextItemPath.setVisibility(View.VISIBLE);
		txtNextItemSize.setText(szItemSizeText);
		txtNextItemSize.setVisibility(View.VISIBLE);
		txtPerc.setText(szPercText);
		txtPerc.setVisibility(View.VISIBLE);

		icoNextItem.setImageResource(R.drawable.download_48x48);
		icoNextItem.setVisibility(View.VISIBLE);

		icoNextItemIsVideo.setVisibility(View.INVISIBLE);

		icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);

		icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
		icoNextItemRemove.setVisibility(View.INVISIBLE);
		icoBG3.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Right after boot, while the service is not running yet but the profile is complete,
		// every menu item except Info only shows a waiting toast.
		if (item.getItemId() != R.id.mnu_info) {
			if (oSettings.IsSystemJustBootUp() && (isMyServiceRunning(MyService.class) == false)) {
				if ((oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty() == false) &&
						(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty() == false) &&
						(oSettings.szFriendlyName.isEmpty() == false)) {
					Toast.makeText(MainActivity.this, "Waiting for MobileSync App service startup", Toast.LENGTH_LONG).show();
					return true;
				}
			}
		}

		// No menu action while a popup is open.
		if (ePopupState != MainActivity.PopupState.IDLE) {
			return true;
		}

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.mnu_info) {
			// Shown as HTML, so the markup renders as formatting and a tappable link.
			oUtil.ShowMsgBox("MobileSync App", "<BR/><small>Version " + versionName + "." + String.valueOf(versionCode) +
					"<BR/><BR/>" +
					"MobileSync App is designed for automated files, folders and text transfer between Android device and Windows pc. " +
					"It also supports files and folders transfer between two Android devices.<BR/><BR/>" +
					"To connect to Windows PC, download and install <Strong>MobileSync Station for Windows</Strong> v1.7.15.0 (or above) from below link.<BR/><BR/>" +
					"<a href=\"http://www.downloads.example/product/\">http://www.downloads.example/product</a><BR/><BR/>" +
					"2020 Sample Works<BR/>" +
					"All rights reserved.</small>");

			return true;
		} else if (id == R.id.mnu_settings) {
			if (bAppPermissionsGood == false) {
				return true;
			}

			// Settings open only when nothing is connected in the current mode: no active Direct
			// Mode session, no running service, or a P2P state of DISCONNECTED.
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
					if (oDirectMode != null) {
						if (oDirectMode.state != DirectModeComm.DirectModeState.DM_DISCONNECTED) {
							Toast.makeText(MainActivity.this, "Please stop Direct Mode connection before entering Settings page.", Toast.LENGTH_LONG).show();
							return true;
						}
					}
				} else {
					if (isMyServiceRunning(MyService.class)) {
						Toast.makeText(MainActivity.this, "Please stop Station connection before entering Settings page.", Toast.LENGTH_LONG).show();
						return true;
					}
				}
			} else {
				// CONNECT_MODE_P2P
				if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
					Toast.makeText(MainActivity.this, "Please stop P2P connection before entering Settings page.", Toast.LENGTH_LONG).show();
					return true;
				}
			}

			// The poller is stopped before leaving; onResume restarts it in Station mode.
			bExitPollFileThread = true;
			if (tPollFileThread != null) {
				tPollFileThread.interrupt();
			}

			Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes queued rows whose files or folders no longer exist, for the current mode only. It
	 * calls getNextRecord as many times as there were rows; any exception ends the sweep silently.
	 */
	public void CheckSendListFileExist() {
		try {
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				PawItem oPawItem;
				int iCount = oDbTbItemsOut.getRecordCount(true);
				for (int i = 0; i < iCount; i++) {
					oPawItem = oDbTbItemsOut.getNextRecord(false);
					if (oPawItem != null) {
						File dbgFile = new File(oPawItem.uri);
						if (!dbgFile.exists()) {
							oDbTbItemsOut.delete(oPawItem.rowId);
						}
					}
				}

				FolderEntry2 oPawFolderItem;
				iCount = oDbTbFolderTx.getRecordCount(false);
				for (int i = 0; i < iCount; i++) {
					oPawFolderItem = oDbTbFolderTx.getNextRecord(false);
					if (oPawFolderItem != null) {
						File dbgFolder = new File(oPawFolderItem.path);
						// A folder row is kept only while its path is an existing directory.
						if (!dbgFolder.isDirectory() || !dbgFolder.exists()) {
							oDbTbFolderTx.delete(oPawFolderItem.id);
						}
					}
				}
			} else {
				PawItem oPawItem;
				int iCount = oDbTbItemsOut.getRecordCountP2p(true);
				for (int i = 0; i < iCount; i++) {
					oPawItem = oDbTbItemsOut.getNextRecord(true);
					if (oPawItem != null) {
						File dbgFile = new File(oPawItem.uri);
						if (!dbgFile.exists()) {
							oDbTbItemsOut.delete(oPawItem.rowId);
						}
					}
				}

				FolderEntry2 oPawFolderItem;
				iCount = oDbTbFolderTx.getRecordCount(true);
				for (int i = 0; i < iCount; i++) {
					oPawFolderItem = oDbTbFolderTx.getNextRecord(true);
					if (oPawFolderItem != null) {
						File dbgFolder = new File(oPawFolderItem.path);
						if (!dbgFolder.isDirectory() || !dbgFolder.exists()) {
							oDbTbFolderTx.delete(oPawFolderItem.id);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Asks for quick text in a dialog and queues it as a text file; the popup lock is held while
	 * the dialog is open.
	 */
	private void CreateQuickTextInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		final EditText txtQuickText = new EditText(MainActivity.this);
		txtQuickText.setSingleLine(false);
		txtQuickText.setMinLines(5);
		txtQuickText.setMovementMethod(new ScrollingMovementMethod());
		txtQuickText.setVerticalScrollBarEnabled(true);
		builder.setView(txtQuickText);
		builder.setIcon(R.mipmap.ic_launcher);
		if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
		{
			builder.setTitle("Send quick text to MobileSync Station:");
		} else {
			builder.setTitle("Send quick text to peer device:");
		}
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// The text is trimmed; blank text queues nothing but still frees the lock.
				String szQuickText = txtQuickText.getText().toString().trim();
				if (szQuickText.equals("") == false) {
					// The file name is the quick-text prefix, the current date and time, and .txt.
					String szQuickTextFile = "mobilesync_quicktext_" + oUtil.GetNowDateTimeString(0) + ".txt";
					String szTextFullPath = oSettings.CreateNewQuickTextFile(szQuickTextFile, szQuickText);
					PawItem oNewItem = AddNewShareTextItemToDb(szTextFullPath);
					if (oNewItem != null) { // safe check
						GuiUpdateNextItem(false, true, true);

						if ((ePopupState == PopupState.READY_TO_SEND) && (alPawItemList != null)) {
							if (oListAdapterReadyToSend != null) {
								oListAdapterReadyToSend.add(oNewItem);
							}

							if (cmdItemsReadyToSend != null) {
								int iItemsToSendCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
								cmdItemsReadyToSend.setText(
										Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iItemsToSendCount) + ")</small>")
								);
							}
						}
					}
				}

				ePopupState = PopupState.IDLE;
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ePopupState = PopupState.IDLE;
				dialog.cancel();
			}
		});

		// Set before the dialog shows so other buttons are ignored while it is up; both buttons
		// set it back to IDLE.
		ePopupState = PopupState.QUICK_TEXT_INPUT;
		AlertDialog alert01 = builder.create();
		// Asks for the keyboard to appear together with the dialog.
		alert01.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert01.show();
	}

	/**
	 * Looks for the class name among services reported by ActivityManager; since Android 8 that
	 * list holds the caller's own services, which is all this needs. Any exception counts as not
	 * running.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * True only when the active network is Wi-Fi; no active network or mobile data gives false.
	 */
	public final boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getActiveNetworkInfo();

		if (wifiNetwork != null) {
			if (wifiNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return true; // wifi is running
			}
			if (wifiNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				// mobile data
			}
		}
		return false;
	}

	private void CreateMediaStoreScannerThread() {
		// Skipped when no watch folders are configured.
		if (oSettings.iUploadFolderPathCount <= 0) {return;}

		tMediaStoreScannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops every 10 seconds until bExitPollFileThread is set, testing the flag
				// between folders too.
				while (!bExitPollFileThread) {
					// Check upload folders
					String szFolderPath;
					File oFolderPath;
					for (int i = 0; i < oSettings.iUploadFolderPathCount; i++) {
						if (bExitPollFileThread) {break;}

						if (oSettings.alUploadFolderIsEnabled.get(i) == true) {
							szFolderPath = oSettings.alUploadFolderPath.get(i);
							oFolderPath = new File(szFolderPath);
							if (oFolderPath.exists()) {

							}
						}
					}

					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {}
				}
			}
		});
		tMediaStoreScannerThread.start();
	}



    /**
     * Asks the bound service to refresh its notification; without a bound service nothing happens.
     */
    public void UpdateNotification() {
        if (myService != null) {
            myService.onStatus("update_notification", "");
        }
    }



    /**
     * The first failing rule returns false, with a toast only when asked. P2P mode and Direct Mode
     * profiles need only a friendly name; ID profiles need an ID of at least 6 characters, IP
     * profiles a non-empty IP, and both a password of at least 4. An ID such as "AB12" fails on
     * length.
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
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
                if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.length() < 6) {
                    if (bShowToast) {
                        msg = "<b>Station ID</b> must be 6 characters";
                        Toast.makeText(MainActivity.this, Html.fromHtml(msg), Toast.LENGTH_LONG).show();
                    }
                    return false;
                }
            }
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



    /**
     * Only the popup code is saved; onResume reopens the receive or send popup from the restored
     * state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("ePopupState", ePopupState.getCode());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // fromInt returns the constant whose code was saved.
        ePopupState = PopupState.fromInt(savedInstanceState.getInt("ePopupState"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent retries the storage permissions; while they are still not granted
        // everything else is skipped.
        if (!bAppPermissionsGood) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkAndRequestPermissions();
                if (!bAppPermissionsGood) return;
                StartMainActivity();
            }
        }
        // Returning from a move sets RECEIVED_FILE so onResume, which follows onNewIntent, reopens
        // the receive popup.
        szIsFromMoveItemsPage = intent.getStringExtra("szIsFromMoveItemsPage");
        if (szIsFromMoveItemsPage != null && szIsFromMoveItemsPage.equals("1")) {
            ePopupState = PopupState.RECEIVED_FILE;
        }
        szIsFromGalleryPageAndFilesDeleted = intent.getStringExtra("szIsFromGalleryPage");
        // With no service running the settings are reloaded, since the Settings page may have
        // changed them, and the screen redrawn for the mode.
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
            // GuiGoStationMode and GuiGoP2PMode, called next, set START again from the profile.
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
        // Share handling runs after the redraw, so new rows appear on the refreshed screen.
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
        // Without permissions nothing here can run, because the views were never bound.
        if (!bAppPermissionsGood) {
            super.onResume();
            return;
        }
        if (oSettings != null) {
            bIsForeground = true;
            GuiUpdateNextItem(false, true, true);
            // A running service means Station mode, so a stored P2P mode is overwritten and the
            // colours redrawn.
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
            // Station mode restarts folder watching on every resume; onServiceConnected stops it
            // whenever a bind completes.
            CreateFilePollerAndObserver();
            if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                cmdStaDmFilesFolders.setVisibility(View.GONE);
            }
            // Popups recorded in ePopupState reopen 10 ms later, once the resume has finished.
            if (ePopupState == PopupState.RECEIVED_FILE) {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run() {
                        ShowReceiveFolderPopupWindow();
                    }
                }, 10);

            } else if (ePopupState == PopupState.READY_TO_SEND) {
                // The send list is rebuilt only after gallery deletions.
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
            // While no P2P session exists, the Wi-Fi Direct receiver is unregistered and a fresh
            // one registered.
            if (oWifiBroadcastReceiver != null) {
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
        // Background work is told to stop and screen updates are suppressed until resume.
        bStopMultiBackgroundTask = true;
        bIsForeground = false;
        super.onPause();
    }

    /**
     * Starts the watch-folder poller when watch folders exist and none is running.
     */
    private void CreatePollFileThread() {
        if (oSettings.iUploadFolderPathCount <= 0)
            return;
        if (tPollFileThread != null)
            return;
        Log.e("PAW_COM","CreatePollFileThread begin");
        if(alListPollFiles0 == null)
            alListPollFiles0 = new ArrayList<>();
        // One snapshot list and one empty flag per folder; the flags start false, so the first
        // poll of a non-empty folder uses the last-create-date test.
        abListIsEmpty = new Boolean[oSettings.iUploadFolderPathCount];
        for (int i = 0; i < oSettings.iUploadFolderPathCount; ++i) {
            alListPollFiles0.add(new ArrayList());
            abListIsEmpty[i] = false;
        }
        bExitPollFileThread = false;
        tPollFileThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int iWatchFolderId = 0;
                // Pending files left by the observers come first: a file whose size has not
                // changed since it was recorded goes to handleFile at once, a file that no longer
                // exists is dropped, and any other stays for the loop below.
                if(dicFileNew.size() > 0 && !bExitPollFileThread) {
                    Iterator<Map.Entry<String,PendingFile>> itr0 = dicFileNew.entrySet().iterator();
                    while(itr0.hasNext() && !bExitPollFileThread) {
                        Map.Entry<String,PendingFile> oFileNew = itr0.next();
                        PendingFile oNewFile = oFileNew.getValue();
                        File oFile0 = oNewFile.file;
                        if(!oFile0.exists()) {
                            synchronized (oSettings.oLockFileNew) {
                                itr0.remove();                  // map.delete(key)
                                continue;
                            }
                        }
                        // On acceptance the folder's last-create date becomes now, in memory and
                        // stored, and the screen refreshes; the entry is removed whether or not
                        // handleFile accepted it.
                        if(oFile0.length() == oNewFile.size) {
                            if (oPawFileManager.handleFile(oFile0, oNewFile.folderIndex, 0)) {
                                iWatchFolderId = oNewFile.folderIndex;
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
                // Main loop, every 10 seconds, while the exit flag is clear and the app is in the
                // foreground.
                while(!bExitPollFileThread && bIsForeground) {
                    Log.e("PAW_COM","tPollFileThread running");
                    for (int ii = 0; ii < oSettings.iUploadFolderPathCount; ii++) {
                        try {
                            if(bExitPollFileThread)
                                break;
                            if (oSettings.alUploadFolderIsEnabled.get(ii) && new File(oSettings.alUploadFolderPath.get(ii)).exists()) {
                                String szWatchFolderPath = oSettings.alUploadFolderPath.get(ii);
                                // Poll first so new files join dicFileNew, then handle this
                                // folder's pending files.
                                PollForNewAndRemoveFiles(szWatchFolderPath, ii);
                                if (dicFileNew.size() > 0) {
                                    Iterator<Map.Entry<String, PendingFile>> itr0 = dicFileNew.entrySet().iterator();
                                    while(itr0.hasNext() && !bExitPollFileThread) {
                                        Map.Entry<String,PendingFile> oFileNew = itr0.next();
                                        PendingFile oNewFile = oFileNew.getValue();
                                        File oFile0 = oNewFile.file;
                                        if(!oFile0.exists()) {
                                            synchronized (oSettings.oLockFileNew) {
                                                itr0.remove();                  // map.delete(key)
                                                continue;
                                            }
                                        }
                                        if (oNewFile.folderIndex == ii) {
                                            // A ready file is handed over once and its entry
                                            // removed; handleFile's answer only changes the log
                                            // and the date.
                                            if(oNewFile.ready) {
                                                if (oPawFileManager.handleFile(oFile0, ii, 0)) {
                                                    iWatchFolderId = ii;
                                                    oSettings.alUploadFolderLastCreateDate.set(iWatchFolderId, oSettings.GetNow(0).getTime());
                                                    oSettings.SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(iWatchFolderId), oSettings.alUploadFolderLastCreateDate.get(iWatchFolderId));
                                                    ThreadRunGuiUpdateNextItem(false, true, true);
                                                    oSettings.AddLog("PAW_MAIN", "New good file");
                                                } else {
                                                    oSettings.AddLog("PAW_MAIN", "New file(x)");
                                                }
                                                synchronized (oSettings.oLockFileNew) {
                                                    itr0.remove();                  // map.delete(key)
                                                }
                                            } else {
                                                // A file is processed only once it is 10 s old and its size stopped changing
                                                File oFile = new File(oNewFile.path);
                                                // Trace: found at t=0, the same pass is under 10 s
                                                // so it stays pending; at about t=10 s a stable size
                                                // makes it ready; the following cycle hands it over,
                                                // so a file usually arrives about 20 s after
                                                // detection.
                                                if(oSettings.GetNow(0).getTime() - oNewFile.addedTime < 10000 || oNewFile.size != oFile.length()) {
                                                    oNewFile.size = oFile.length();
                                                    oNewFile.ready = false;
                                                } else {
                                                    oNewFile.ready = true;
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
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        // keep polling until the exit flag is set or the app leaves the foreground
                    }
                }
                // Shutdown clears the snapshots and, under the lock, prunes history entries whose
                // file was last modified at least 86,400,000 ms, one day, ago; a deleted file
                // reports 0 and is pruned. The prune stops early once the exit flag is set.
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
                        if(oSettings.GetNow(0).getTime() - oFile0.lastModified() >= 1000 * 60 * 60 * 24)
                            itr0.remove();                  // map.delete(key)
                    }
                }
                // Clearing the field lets CreatePollFileThread start a new poller.
                tPollFileThread = null;
                Log.e("PAW_COM","CreatePollFileThread end");
            }
        });
        tPollFileThread.start();

    }

    /**
     * Updates one folder's snapshot and queues new files in dicFileNew, skipping paths already
     * pending or in history.
     */
    public void PollForNewAndRemoveFiles(String szNewDir, int iWatchFolderId) {
        File f0 = new File(szNewDir);
        if(!f0.exists()) return;
        File[] files = f0.listFiles();
        final ArrayList<File> vFileList1 = alListPollFiles0.get(iWatchFolderId);
        // No snapshot yet: an empty or unreadable folder is marked empty and the poll ends.
        if (vFileList1.size() == 0) {
            if(files == null) {
                abListIsEmpty[iWatchFolderId] = true;
                return;
            } else if(files.length == 0) {
                abListIsEmpty[iWatchFolderId] = true;
                return;
            } else {
                // The folder was empty last time, so every file now present counts as new.
                if(abListIsEmpty[iWatchFolderId]) {
                    for (File oFile : files) {
                        if(bExitPollFileThread)
                            return;
                        if (oFile.isFile()) {
                            vFileList1.add(oFile);
                            if(dicFileNew.get(oFile.getAbsolutePath()) == null && dicHistoryFiles.get(oFile.getAbsolutePath()) == null) {
                                Log.e("PAW_COM","new file0 = " + oFile.getAbsolutePath());
                                PendingFile oNewFile = new PendingFile(oFile, oFile.getAbsolutePath(), oFile.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                                synchronized (oSettings.oLockFileNew) {
                                    dicFileNew.put(oFile.getAbsolutePath(), oNewFile);
                                }
                            }
                        }
                    }
                    abListIsEmpty[iWatchFolderId] = false;
                } else {
                    // First poll after a start: only files modified after the folder's last-create
                    // date count as new.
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
                                    PendingFile oNewFile = new PendingFile(oFile, oFile.getAbsolutePath(), oFile.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                                    synchronized(oSettings.oLockFileNew) {
                                        dicFileNew.put(oFile.getAbsolutePath(), oNewFile);
                                    }
                                }
                            }
                        }
                    }
                }
                // Remove then insert at the same index keeps each folder's snapshot at its own
                // position.
                try {
                    alListPollFiles0.remove(iWatchFolderId);
                    alListPollFiles0.add(iWatchFolderId, vFileList1);
                } catch (Exception ee) {

                }
            }
        } else {
            // With a snapshot, a file is new when no entry has the same path and modification
            // time, so an edited file counts again unless history still holds its path.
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
                            PendingFile oNewFile = new PendingFile(f1, f1.getAbsolutePath(), f1.length(), iWatchFolderId, oSettings.GetNow(0).getTime());
                            synchronized (oSettings.oLockFileNew) {
                                dicFileNew.put(f1.getAbsolutePath(), oNewFile);
                            }
                        }
                    }
                }
            }
            try {
                alListPollFiles0.remove(iWatchFolderId);
                alListPollFiles0.add(iWatchFolderId, vFileList0);
            } catch(Exception ee) {

            }
            // No files this time marks the folder empty, so the next non-empty listing takes the
            // empty-to-non-empty branch.
            if (vFileList0.size() == 0)
                abListIsEmpty[iWatchFolderId] = true;
        }

    }

    private void CreateFilePollerAndObserver() {
        // On Android 6.0 exactly only the poller runs; no observers are created.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Shall Not Run
        } else {
            // Old observers are removed first, so each folder has one.
            RemoveFileObserver();
            CreateFileObserver();
        }
        CreatePollFileThread();
    }

    @Override
    protected void  onStop() {
        if(!bAppPermissionsGood) {
            super.onStop();
            return;
        }
        bIsForeground = false;
        // Leaving the foreground dismisses the send list only when that flag was set.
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

        // Cleanup: cancel the share task, unregister both receivers, unbind, stop the poller and
        // the observers.
        if(oSendMultiBackgroundTask != null)
            oSendMultiBackgroundTask.cancel(true);

        if(oSettings != null)
            oSettings.AddLog("PAW_MAIN", "onDestroy");

        if(bManager != null)
            bManager.unregisterReceiver(bReceiver);

        if(isBind) {
            unbindService(Mconnection);
            isBind = false;
        }

        bExitPollFileThread = true;
        if(tPollFileThread != null)
            tPollFileThread.interrupt();
        RemoveFileObserver();

        if(oWifiBroadcastReceiver != null) {
            unregisterReceiver(oWifiBroadcastReceiver);
            oWifiBroadcastReceiver = null;
        }

        super.onDestroy();
    }

    private void ShowP2pPeerDeviceListWindow() {
        if(bFirstTimeRun == true)
            return;

        // A new popup each time, built over the shared peer list.
        oPopupP2pDeviceList = new PopupP2pDeviceList(this,oSettings,oUtil, alP2pDeviceList);
        try {
            WeakReference<MainActivity> mainActivityRef = new WeakReference<>(MainActivity.this);

            if (mainActivityRef.get() != null && !mainActivityRef.get().isFinishing()) {
                oPopupP2pDeviceList.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Frees the popup lock and resets the P2P mode to NONE; it dismisses the popup only when asked
     * and while it still shows.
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

    /**
     * Direct Mode uses the same explorer class and list, but its own field.
     */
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
     * Called for each progress step of a Direct Mode send, in Station mode only. At "0%" the
     * item's fields are copied into oNextPawItem, reusing that object, and the path and size texts
     * prepared; other steps carry only the percentage. Drawing is posted to the main looper.
     */
    public void DmGuiNextItemOutDetail(PawItem oNextPawItem0,String szPerc) {
        if(oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_STATION)
            return;

        if (szPerc.equals("0%")) {
            bDmGuiNextItemUpdate = true;
            if (oNextPawItem == null)
                oNextPawItem = new PawItem();
            oNextPawItem.rowId = oNextPawItem0.rowId;
            oNextPawItem.fileSize = oNextPawItem0.fileSize;
            oNextPawItem.lastUsed = oNextPawItem0.lastUsed;
            oNextPawItem.uri = oNextPawItem0.uri;
            oNextPawItem.dateAdded = oNextPawItem0.dateAdded;

            szDmGuiNextItemNamePath = oNextPawItem0.uri;
            szDmGuiNextItemSize = StorageFileHelper.formatFileSize(oNextPawItem0.fileSize);
        } else {
            bDmGuiNextItemUpdate = false;
        }
        szDmGuiNextItemPerc = szPerc;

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
     * Shows a Direct Mode download: the percentage, 40 becoming "40%", the path and the download
     * icon, with removal hidden.
     */
    public void DmGuiNextItemInDetail(final FileWatcher.FileState oNextDownloadFileInfo, int iPerc) {
        if(oSettings.eConnectMode != Settings.EConnectionMode.CONNECT_MODE_STATION)
            return;

        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            public void run() {
                txtPerc.setText(String.valueOf(iPerc)+"%");
                txtPerc.setVisibility(View.VISIBLE);
                szDmGuiNextItemNamePath = oNextDownloadFileInfo.path;
                icoNextItem.setImageResource(R.drawable.download_48x48);
                icoNextItem.setVisibility(View.VISIBLE);
                txtNextAction.setText("Receiving");
                txtNextAction.setVisibility(View.VISIBLE);
                txtNextItemPath.setText(oNextDownloadFileInfo.path);
                txtNextItemPath.setVisibility(View.VISIBLE);
                txtNextItemSize.setText(StorageFileHelper.formatFileSize(oNextDownloadFileInfo.lastModified));
                txtNextItemSize.setVisibility(View.VISIBLE);
                icoNextItemRemove.setVisibility(View.INVISIBLE);
                icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
                icoBG3.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sent Direct Mode items leave the send list the same way P2P items do.
     */
    public void DmItemSent(PawItem oSentPawItem) {
        P2pItemSent(oSentPawItem);
    }
    public void setPopupState(PopupState msaP2pState) {
        this.ePopupState = msaP2pState;
    }

    /**
     * Posted to the main thread: waits in 100 ms sleeps while the explorer for the current method
     * still shows, then starts SendMultiBackgroundTask on the thread pool with the explorer's
     * selection.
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
                bStopMultiBackgroundTask = false;
                oSendMultiBackgroundTask = new SendMultiBackgroundTask(MainActivity.this,oSettings, alFolderExplorerListItemAll);
                oSendMultiBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /*==============
      P2P Management
     ==============*/
    private void P2pDiscoveryStart() {

        // Send waits for discovery results and shows Discovering; Receive shows Wait for connect.
        if(eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
            txtPawStatus.setText("Discovering");
        else if(eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE)
            txtPawStatus.setText("Wait for connect");
        cmdStartStop.setText("STOP");
        txtStationID.setText("?");
        RelativeLayout.LayoutParams pamstxtStationID = (RelativeLayout.LayoutParams)
                txtStationID.getLayoutParams();
        // Moves the peer name below the second device icon.
        pamstxtStationID.addRule(RelativeLayout.BELOW,R.id.icoDevice2);
        txtStationID.setLayoutParams(pamstxtStationID);

        txtFailConnect.setText("");
        icoNextItemRemove.setVisibility(View.INVISIBLE);
        icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
        Glide.with(MainActivity.this).asGif().load(R.drawable.arrow_connecting).into(icoConnectArrow);

        //Let Fragment know we are in charge
        DeviceListFragment deviceListFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_list);
        // The list fragment gets this activity and is told discovery started before discoverPeers
        // is called.
        deviceListFragment.SetParentActivity(this);
        deviceListFragment.onInitiateDiscovery();
        // The state changes only in the callbacks, DISCOVERING on success and DISCONNECTED on
        // failure, so connect() only acts after a successful start.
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
     * Tears down the P2P session from any state and does nothing outside P2P mode. START is
     * disabled at once and re-enabled by whichever branch runs.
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


        // The transfer task and an open send explorer are closed before the connection goes.
        if(oP2pDirectAsyncTask != null)
            oP2pDirectAsyncTask.closeAll();
        if((oPopupP2pSendFileExplorer != null) && (oPopupP2pSendFileExplorer.isShowing()))
            oPopupP2pSendFileExplorer.dismiss();
        P2pGuiNextItemOutClear();

        // During discovery the screen reset waits for stopPeerDiscovery to answer; both answers
        // reset it the same way.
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
            // Connecting or connected: cancelDisconnect cancels the invitation or removes the
            // group, and the screen resets at once.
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
        // Popup lock and mode are reset right away, even while a discovery stop is still pending.
        ePopupState = PopupState.IDLE;
        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;
    }

    /**
     * Losing Wi-Fi Direct tears the session down.
     */
    public void setIsWifiP2pEnabled(boolean isProviderEnabled) {
        bIsWifiP2pEnabled = isProviderEnabled;
        if(!isProviderEnabled)
            P2pStopAll();
    }

    private void SetupConnectModeP2P()
    {
        // Runs once: the filter actions, manager and channel are set up only while the manager is
        // null.
        if (oWifiP2pManager == null)
        {
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            oWifiP2pIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

            try
            {
                oWifiP2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);

                // The channel listener fetches the manager again when the channel drops.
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

                // The friendly name is pushed as the Wi-Fi Direct device name; any failure in the
                // reflective call is swallowed, and the manager and channel set above stay usable.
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
        // Acts only from CONNECTING or DISCOVERING; connect() is the only place here that sets
        // CONNECTING, so a device that never called it is still DISCOVERING when the link comes
        // up.
        if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTING || eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
            if (eP2pConnectMode == MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND)
            {
                CloseP2pDeviceListPopupWindow(true);
            }
            eMsaP2pState = MsaP2pState.MSA_P2P_STATE_CONNECTED;
            txtPawStatus.setText("Connected");
            szLastTxRxPerc = "";
            // An empty name keeps whatever the header already showed.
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
            // A new session starts with an empty P2P queue.
            oDbTbItemsOut.deleteAllP2PItems();
            oDbTbFolderTx.deleteAllP2PItems();
        }
    }
    @Override
    public void P2pStartSendItem(final PawItem oItemSending)
    {
        // Only matters while the send list is open.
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
                        for (PawItem oPawItem : alPawItemList)
                        {
                            // A single row matches by row id, a folder row by its folder id; the
                            // first match is marked checked, which keeps the remove handlers away
                            // from it.
                            if (oPawItem.rowId == oItemSending.rowId)
                            {
                                oPawItem.checked = true;
                                oListAdapterReadyToSend.notifyDataSetChanged();
                                break;
                            }
                            else if (oPawItem.lastUsed > 0) {
                                if (oPawItem.lastUsed == oItemSending.lastUsed) {
                                    oPawItem.checked = true;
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
        // Removes a sent row from an open send list on the main thread.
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
                        for (int ix = 0; ix < alPawItemList.size(); ix++)
                        {
                            // A folder row leaves only once the database holds no more files for
                            // that folder, so its last file sent removes it.
                            if (alPawItemList.get(ix).lastUsed > 0) {
                                // a folder entry goes away once none of its files is left to send
                                if (alPawItemList.get(ix).lastUsed == oItemSent.lastUsed
                                        && oDbTbItemsOut.getFolderTxRecordCount(alPawItemList.get(ix).lastUsed) == 0) {
                                    alPawItemList.remove(ix);
                                    oListAdapterReadyToSend.notifyDataSetChanged();
                                    break;
                                }
                            }
                            else
                            {
                                if (alPawItemList.get(ix).rowId == oItemSent.rowId) {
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
        // Only during an active start, while START reads STOP, and before any connection.
        if (cmdStartStop.getText().equals("STOP"))
        {
            if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCONNECTED
                    || eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
                if (alP2pDeviceList == null) {
                    alP2pDeviceList = new ArrayList<WifiP2pDevice>();
                }
                alP2pDeviceList.clear();
                for (WifiP2pDevice peer : listReguestedPeers) {
                    try {
                        if (peer.primaryDeviceType != null) {
                            // Keeps only peers whose primary device type string ends in "5"; an
                            // entry that throws is skipped.
                            if (peer.primaryDeviceType.endsWith("5")) {
                                alP2pDeviceList.add(peer);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                // The first non-empty result opens the device list in Send mode; later results
                // refresh it.
                if (alP2pDeviceList.size() > 0) {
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
        // Passes the device to the detail fragment.
        DeviceDetailFragment fragment = (DeviceDetailFragment) getSupportFragmentManager().findFragmentById(R.id.frag_detail);
        fragment.showDetails(device);
    }
    @Override
    public void connect(WifiP2pDevice device, WifiP2pConfig oConfig)
    {
        // Acts only in P2P mode from DISCOVERING; onSuccess only means the request was accepted,
        // not that a link exists.
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P)
        {
            if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_DISCOVERING)
            {
                eMsaP2pState = MsaP2pState.MSA_P2P_STATE_CONNECTING;
                txtPawStatus.setText("Connecting");
                txtStationID.setText(device.deviceName);
                txtStationID.setVisibility(View.VISIBLE);
                Glide.with(this).asGif().load(Integer.valueOf(R.drawable.arrow_connecting)).into(icoConnectArrow);
                cmdStartStop.setText("STOP");
                oWifiP2pManager.connect (oWifiP2pChannel, oConfig, new WifiP2pManager.ActionListener()
                {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onFailure(int reason)
                    {
                        Toast.makeText(MainActivity.this, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
    @Override
    public void onChannelDisconnected()
    {
        // One retry: the first loss re-initialises the channel with this activity as listener;
        // later losses only warn.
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
            final DeviceListFragment fragment = (DeviceListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.frag_list);
            // No device, or a connected one, removes the group; an available or invited one
            // cancels the pending invitation; other statuses change nothing.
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
        // The state is set before removeGroup, which answers asynchronously and whose result is
        // ignored.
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
    /**
     * Ends a Direct Mode add: the selection is emptied and the lock freed.
     */
    public void AddDmItemsComplete()
    {
        alFolderExplorerListItemAll.clear();
        ePopupState = PopupState.IDLE;
    }
    /**
     * Ends a P2P add: the out count is recomputed from the P2P rows and folder transfers.
     */
    public void AddP2pItemsComplete()
    {
        int iOutputItemCount = oDbTbItemsOut.getRecordCountP2p(false);
        iOutputItemCount += oDbTbFolderTx.getRecordCount(true);
        txtItemsOutCount.setText(String.valueOf(iOutputItemCount));
        alFolderExplorerListItemAll.clear();
        ePopupState = PopupState.IDLE;
    }
    @Override
    public PopupState GetPopupState()
    {
        return(ePopupState);
    }
    public void SetP2pDirectAsyncTask(DeviceDetailFragment.FileTransferTask oP2pDirectAsyncTask)
    {
        this.oP2pDirectAsyncTask = oP2pDirectAsyncTask;
    }
    /**
     * Posts the toast to the main looper, so any thread can call it.
     */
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
    /**
     * P2P only: shows an incoming item; at "100%" the received count is taken again from the
     * folder.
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
                    if (szP2pGuiNextItemPerc.equals("100%")) {
                        iItemInCount = oSettings.ItemCountInReceiveFolder();
                        txtItemsInCount.setText(String.valueOf(iItemInCount));
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }
    /**
     * P2P counterpart of DmGuiNextItemOutDetail: "0%" copies the item and prepares its texts, and
     * later steps update only the percentage.
     */
    @Override
    public void P2pGuiNextItemOutDetail(PawItem oNextItem, String szPerc)
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
            if (szPerc.equals("0%")) {
                bP2pGuiNextItemUpdate = true;
                if (oNextPawItem == null) {
                    oNextPawItem = new PawItem();
                }
                oNextPawItem.rowId = oNextItem.rowId;
                oNextPawItem.fileSize = oNextItem.fileSize;
                oNextPawItem.lastUsed = oNextItem.lastUsed;
                oNextPawItem.uri = oNextItem.uri;
                oNextPawItem.dateAdded = oNextItem.dateAdded;
                szP2pGuiNextItemNamePath = oNextItem.uri;
                szP2pGuiNextItemSize = StorageFileHelper.formatFileSize(oNextItem.fileSize);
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
