package com.bridevan.paw;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener  {
    public enum MsaP2pState {
        /**
         * Codes are given explicitly, so reordering the constants does not change what fromInt()
         * returns.
         */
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
            return code;
        }

        /**
         * Returns null for any code outside 0 to 5, so callers must handle null.
         */
        public static MsaP2pState fromInt(int code) {
            for(MsaP2pState i: values()) {
                if(i.getCode() == code) return i;
            }
            return null;
        }
    }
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
        PopupState(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
        /**
         * Returns null for any code outside 0 to 10, so callers must handle null.
         */
        public static PopupState fromInt(int code) {
            for(PopupState i: values()) {
                if(i.getCode() == code) return i;
            }
            return null;
        }
    }

    private void ProcessActionIntentIfThereIs(Intent intent) {
        String strAction;
        String strMime;
        String strScheme;

        strAction 	= intent.getAction();
        strMime 	= intent.getType();
        strScheme 	= intent.getScheme();

        // Determine if the action is to send content
        Uri uri;

        // A null action returns before any equals() call, and no status refresh happens in that
        // case.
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
            // Only the exact MIME type "text/plain" counts as quick text; a type with parameters,
            // such as a charset, falls through to file handling.
            if (strMime!=null && strMime.equals("text/plain")) {
                // Check for shared text
                strSharedQuickText = intent.getStringExtra(Intent.EXTRA_TEXT);
                // A text/plain share without EXTRA_TEXT is handled as a file share through
                // EXTRA_STREAM below.
                if (strSharedQuickText !=null) {
                    // Handle quick text (SMS and other kinds of text share)
                    bSharedQuickText = true;

                    String strTempTextFileName;
                    // The name has the form "mobilesync_quicktext_" + the current date-time string
                    // + ".txt".
                    strTempTextFileName = "mobilesync_quicktext_" + oUtil.GetNowDateTimeString(0) + ".txt";
                    // When the quick text cannot be stored, nothing is shown and the share is not
                    // retried as a file, because bSharedQuickText is already true.
                    if (AddNewShareTextItemToDb(oSettings.CreateNewQuickTextFile(strTempTextFileName, strSharedQuickText))!=null) {
                        // The service is started automatically only when the current profile does
                        // not connect by direct mode and the connection settings pass the check.
                        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE && CheckSettingsConnectParams(false)) {
                            // Start MyService if it is not running
                            if (!isMyServiceRunning(MyService.class)) {
                                txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                                txtPawStatus.setText("Connecting");

                                Glide.with(this)
                                        .load(R.drawable.arrow_connecting)
                                        .asGif()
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
                        UpdateNotification();
                    }
                }
            }
            // Handle other kinds of incoming files
            if (bSharedQuickText==false) {
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                // A file share is refused while P2P is active. Otherwise the app switches to
                // Station mode before the item is added, since shared items are sent to a Station.
                if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
                    if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                        // Do nothing if P2P is on
                        Toast.makeText(MainActivity.this, "Please stop P2P connection before sharing files to MobileSync App.", Toast.LENGTH_LONG).show();
                        // Returning here also skips the list refresh at the end of this branch.
                        return;
                    }
                    else
                    {
                        oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION; // Turn directly into STATION mode
                        oSettings.UpdateConnectMode();
                        GuiGoStationMode(true);
                    }
                }

                // The uri is null when the intent has no EXTRA_STREAM; AddNewShareItemToDb decides
                // whether that is accepted.
                if (AddNewShareItemToDb(uri)) {
                    if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod != Settings.EStationConnectionMethod.BY_DIRECT_MODE && CheckSettingsConnectParams(false)) {
                        // Start MyService if it is not running
                        if (!isMyServiceRunning(MyService.class)) {
                            txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                            txtPawStatus.setText("Connecting");
                            cmdStartStop.setText("STOP");
                            cmdStartStop.setEnabled(false);

                            Glide.with(this)
                                    .load(R.drawable.arrow_connecting)
                                    .asGif()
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
            // The window is refreshed even when adding the item failed, so the next pending item
            // is shown.
            GuiUpdateNextItem(false, true, true);
            ThreadSendListRefresh();
        }
        else if (strAction.equals(Intent.ACTION_SEND_MULTIPLE))
        {
            // A SEND_MULTIPLE intent without an EXTRA_STREAM list does nothing here, yet the
            // popups have already been dismissed and ePopupState reset to IDLE above.
            final ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uriList!=null) {
                // This is set before the P2P check, so it stays true even when the share is then
                // refused.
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
                    if (!isMyServiceRunning(MyService.class)) {
                        txtPawStatus.setTextColor(Color.rgb(90, 180, 0));
                        txtPawStatus.setText("Connecting");
                        cmdStartStop.setText("STOP");
                        cmdStartStop.setEnabled(false);

                        Glide.with(this)
                                .load(R.drawable.arrow_connecting)
                                .asGif()
                                .into(icoConnectArrow);


                        // Start service
                        startService(new Intent(MainActivity.this, MyService.class));
                    }
                }

                // The stop flag is cleared before the new task is created, so a stop request left
                // over from an earlier batch does not carry into this one.
                bStopMultiBackgroundTask=false;
                oSendMultiBackgroundTask = new SendMultiBackgroundTask(MainActivity.this, uriList);
                oSendMultiBackgroundTask.execute();
            }
        }
    }

    /**
     * Static, so the flag is shared by every instance of this activity.
     */
    private static boolean  bIsForeground;
    private MyService       myService;

    public PopupState       ePopupState = PopupState.IDLE;
    private ImageView       icoConnectArrow = null;
    public  Settings        oSettings   = null;
    private Util            oUtil       = null;
    private PopupWindow     popupWinItemsToSend = null;
    private PopupWindow     popupWinWatchFolders = null;
    private PopupWindow     popupWinSyncFolders = null;
    public  PopupReceiveFolder oPopupReceiveFolder = null;
    private AlertDialog	    oAlertDialogQuickText = null;
    private Button  	    cmdStartStop;
    private TextView        txtPawStatus;

    // ----------------------------------------------------------
    // Back ground file sending (from other share intents functions)
    // ==========================================================
    private SendMultiBackgroundTask oSendMultiBackgroundTask;
    /**
     * Starts as DISCONNECTED, so shares are accepted until a P2P state change is recorded.
     */
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
    public boolean bStopMultiBackgroundTask = false;

    // ----------------------------------------------------------
    // Show connected status on the UI thread when the service is connected to Station
    // ==========================================================
    private void ThreadSendListRefresh() {
        // Views may only be touched on the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check must come first for the short-circuit to protect
                // IsStationConnected(). This only ever switches the title to Connected and never
                // resets it.
                if (myService!= null && isMyServiceRunning(MyService.class) && myService.IsStationConnected()) {
                    // Update status at top title bar
                    txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
                    txtPawStatus.setText("Connected");
                    icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
                }
            }
        });
    }

}
