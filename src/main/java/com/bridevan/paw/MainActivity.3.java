package com.bridevan.paw;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener,
        DeviceListFragment.DeviceActionListener
{

    /**
     * Only one popup may be open at a time. Click handlers return unless this is IDLE, and the
     * Direct Mode callbacks put it back to IDLE.
     */
    public PopupState           ePopupState = PopupState.IDLE; //Pop up dialog is showing or not
    // UI components of MainView
    private TextView            txtPawStatus = null;
    private TextView            txtProfile;
    private TextView            txtFriendlyName;
    private TextView            txtIPAddressPort;
    private ImageView           icoPC = null;
    private ImageView           icoDevice2 = null;
    private TextView            txtStationID;
    private TextView            lblStation;
    private ImageView           icoConnectArrow = null;
    private ImageView           icoItemsInBG = null;
    private ImageView           icoItemsOutBG = null;

    private ImageView           icoNextItemRemoveBG = null;
    private TextView            lblItemsTobeSent;
    private Button              cmdFiles;
    private Button              cmdFolders;
    private Button              cmdMore;
    private Button              cmdStartStop;
    private Button              cmdStaDmFilesFolders;

    private ScrollView          layoutMainScroll;
    private RelativeLayout      layoutMain;
    private LinearLayout        layoutConnection;
    private LinearLayout        layoutButtonsStation;
    private RelativeLayout      layoutButtonsP2p;
    private LinearLayout        layoutItemsOut;
    private LinearLayout        layoutItemsIn;
    private LinearLayout        layoutItemsInOutWatch;
    private LinearLayout        layoutWatchFolders;
    private View                lineSelectStation = null;
    private View                lineSelectP2P = null;
    private ImageView           icoBG1 = null;
    private ImageView           icoBG2 = null;
    private ImageView           icoBG3 = null;
    private ImageView           icoBG4 = null;
    public  TextView            txtFailConnect;
    private RelativeLayout      layoutP2pConnect;

    private RelativeLayout      layoutBottom;
    private LinearLayout layoutP2pConnectButtons;
    private TextView            txtP2pConnectHint;
    private TextView            txtP2pConnectHint0;


    public Settings oSettings = null;
    public PopupDirectMode  oPopupDirectMode = null;
    public boolean          bFirstTimeRun = false;
    private boolean			bAppPermissionsGood = false;

    // Last Rx / Tx percentage text.
    // This is to avoid changing GUI when the content is same.
    private String	        szLastTxRxPerc = "";

    // Wi-Fi P2P objects
    private WifiP2pManager  oWifiP2pManager = null;
    private boolean         bIsWifiP2pEnabled = false;
    private final IntentFilter oWifiP2pIntentFilter = new IntentFilter();
    private WifiP2pManager.Channel oWifiP2pChannel = null;
    private BroadcastReceiver  oWifiBroadcastReceiver = null;

    /**
     * Each state carries a fixed integer code, which is separate from the ordinal.
     */
    public enum PopupState {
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

        private final int code;
        private PopupState(int s) {
            code = s;
        }
        public int getCode() {
            return code;
        }
        public static PopupState fromInt(int id) {
            for (PopupState type : values()) {
                if (type.getCode() == id) {
                    return type;
                }
            }
            // An unknown code gives null, for example fromInt(11), so callers must check for it.
            return null;
        }
    }

    /**
     * The checks run in order: permissions granted, not the first run, and no popup showing. Any
     * one failing makes the tap do nothing.
     */
    private void SyncFolderGroupClick()
    {
        if (!bAppPermissionsGood) return;

        if (bFirstTimeRun) return;

        if (ePopupState != PopupState.IDLE)
            return; //Pop up dialog is showing

        // The state is set before the popup is shown, so a second tap while it opens is ignored.
        ePopupState = PopupState.SYNC_FOLDER;
        ShowSyncFolderPopupWindow();
    }

    /**
     * NONE uses -1 so it can never clash with SEND (0) or RECEIVE (1).
     */
    public enum MsaP2pConnectMode {
        MSA_P2P_CONNECT_MODE_NONE(-1),
        MSA_P2P_CONNECT_MODE_SEND(0),
        MSA_P2P_CONNECT_MODE_RECEIVE(1);

        private final int code;
        private MsaP2pConnectMode(int s) {
            code = s;
        }
        public int getCode() {
            return code;
        }

        public static MsaP2pConnectMode fromInt(int id) {
            for (MsaP2pConnectMode type : values()) {
                if (type.getCode() == id) {
                    return type;
                }
            }
            // An unknown code gives null, for example fromInt(2).
            return null;
        }
    }
    /**
     * Stays NONE until P2pConnectSend or P2pConnectReceive passes its checks.
     */
    public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;



    /**
     * Posted to the main looper because views may only be changed on the UI thread.
     */
    private void DirectModeStart(){
        // Changing GUI must be on main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If this check fails, nothing in the GUI changes and the START button stays as it
                // was. The P2P paths pass 0 here, this one passes 1.
                if (!oSettings.CheckAndShowAlertLocationServiceEnabled(1)) return;

                // Change all GUI items to indicate waiting for connection
                txtPawStatus.setText("Wait for connect");
                txtFailConnect.setText("");
                txtFailConnect.setVisibility(View.INVISIBLE);
                //
                // Changed from arrow to connecting animation
                Glide.with(MainActivity.this).load(R.drawable.arrow_connecting).asGif().into(icoConnectArrow);
                //
                // Disable the Start/Stop button and change font color to disable color
                cmdStartStop.setEnabled(false);
                // START stays disabled until GuiDirectModeConnected enables it, or
                // GuiDirectModeSetupFail does so on Android 8 or later.
                cmdStartStop.setTextColor(getResources().getColor(R.color.colorStaCmdTextDisabled));

                // Show popup window to display waiting for connection indication
                ShowDirectModeWindow();
            }});
    }



    /**
     * Starts discovery as the sending side. Three checks must pass first: the friendly name is
     * set, Wi-Fi P2P is enabled, and on Android 5 or later location service is on. A failed check
     * returns before eP2pConnectMode or any view is touched.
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

        // The mode is set only after every check has passed, so a rejected tap keeps the previous
        // mode.
        eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND;

        // Hide the MORE button
        cmdMore.setVisibility(View.INVISIBLE);

        // Hide the SEND/RECEIVE mode selection buttons
        layoutP2pConnect.setVisibility(View.INVISIBLE);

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
     * Mirror of P2pConnectSend. Only the mode and the hint text differ, so changes to the checks
     * or layout should be made in both.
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
     * Any connect mode other than STATION gets the P2P palette. In P2P mode icoBG4 is not
     * recolored because GuiGoP2PMode hides it. The next-item remove background uses the Lo color
     * here, while station mode uses the Cmd color.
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
            // The text color depends on the button's enabled state at the time of the call.
            // GuiGoStationMode calls this first and then sets the color again once it has decided
            // the enabled state.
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
     * Shows the station layout for the current connection profile. iCurrentConnProfileId must be a
     * valid index into aoConnProfile. bStartButtonEnabled only decides whether the "please
     * configure" toast is shown when required fields are empty.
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

        // By station ID, START is enabled only when the station ID, password and friendly name are
        // all non-empty. isEmpty needs these strings to be non-null.
        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
            layoutWatchFolders.setVisibility(View.VISIBLE);
            cmdFiles.setVisibility(View.VISIBLE);
            cmdFolders.setVisibility(View.VISIBLE);
            cmdStaDmFilesFolders.setVisibility(View.GONE);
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
            cmdStaDmFilesFolders.setVisibility(View.VISIBLE);
            // Direct Mode may not be allowed to run again.
            if (oSettings.bCanRunDirectMode)
                GuiDirectModeEnabled(true);
            else
                GuiDirectModeEnabled(false);
        }
        lblItemsTobeSent.setText("Send");

        // Places the station ID line below the profile name.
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

        GuiUpdateNextItem(false, true, true);
    }

    /**
     * With false, the next item is cleared, START is disabled, a restart hint is shown and More
     * becomes visible. With true, START is enabled and the hint is cleared.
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
     * Runs on the UI thread. oPopupDirectMode must already exist, because dismiss is called on it
     * without a guard.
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

            // Clearing the last Rx/Tx text makes sure the first progress update after connecting
            // is drawn, even if it matches the text from before.
            szLastTxRxPerc = "";
            }});
    }

    /**
     * Runs on the UI thread, so it can be called from a worker thread. On Android 8 or later a
     * dropped Direct Mode link disables the START button and clears bCanRunDirectMode, and
     * GuiGoStationMode keeps it disabled from then on. If dismiss or any later step throws, the
     * rest is skipped without notice, and ePopupState keeps its previous value.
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
     * Counterpart of GuiDirectModeDisconnected. On Android 8 or later a setup failure re-enables
     * START and sets bCanRunDirectMode, so Direct Mode can be tried again. Below Android 8 only
     * the popup, the arrow and ePopupState change.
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
     * Shows the peer-device layout. START is always enabled here, and the send/receive choice is
     * shown before any discovery starts.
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

        SetupConnectModeP2P();

        // The receiver is created and registered only once, so switching back to P2P mode never
        // adds a second registration. It is built from oWifiP2pManager and oWifiP2pChannel as they
        // are after SetupConnectModeP2P has run.
        if (oWifiBroadcastReceiver == null) {
            // Create a new broadcast receiver and register to monitor the connection so the UI can be udpated accordingly
            oWifiBroadcastReceiver = new WiFiDirectBroadcastReceiver(oWifiP2pManager, oWifiP2pChannel, this);

            registerReceiver(oWifiBroadcastReceiver, oWifiP2pIntentFilter);
        }

    }

    /**
     * Same guards as SyncFolderGroupClick, for the watch folder popup.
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


}
