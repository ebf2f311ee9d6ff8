/*
 * Settings screen that loads a Settings object, fills expandable cards and panels from it, and
 * writes the view state back through saveSettings on every pause and destroy. Connection profiles
 * are picked from a five-entry spinner and edited in a modal dialog. The dialog's views are kept
 * in fields that updateConnectionHint and applyScanMode read, so those two only work after
 * showProfileDialog has run. Which cards show depends on the current profile's method and on
 * whether it is complete (isConnectionReady), while setP2pMode and setStationMode switch between
 * two panels. Contacts, SMS read, SMS send and call options form a chain: each box is enabled only
 * when the one above it is on and its runtime permission is held. onRequestPermissionsResult,
 * onResume and onActivityResult finish the flows that leave the screen for system prompts or the
 * document-tree picker.
 */
package com.bridevan.paw;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rendanix.expandcollapsecardview.ExpandCollapseCard;
import com.rendanix.expandcollapsecardview.ExpandCollapseListener;
import androidx.documentfile.provider.DocumentFile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity implements ExpandCollapseListener {
    /**
     * Created in onCreate. It supplies message and help dialogs, snackbars, the SIM readiness
     * check and the removable-volume list that updateStorageInfo and onActivityResult count.
     */
    private StorageFileHelper dialogHelper = null;
    /**
     * Loaded in onCreate with ReloadAll and the upload folder list. Handlers edit its public
     * fields in memory; some write at once through their own Update or save call, and the rest are
     * written later by saveSettings.
     */
    private Settings appSettings = null;
    /**
     * Profile dialog field, null until showProfileDialog first runs and rebound to the newest
     * dialog each time it runs. The same holds for the other dialog views assigned there.
     */
    private EditText stationIdField = null;
    /**
     * Station-panel name field; its text watcher copies every change into p2pNameField, so the two
     * fields show the same name.
     */
    private EditText friendlyNameField = null;
    private RadioButton stationIdRadio = null;
    private RadioButton stationIpRadio = null;
    private RadioButton directRadio = null;
    private Button rateButton = null;
    private Button stationModeButton = null;
    private Button p2pModeButton = null;
    private Button ipInfoButton = null;
    private Button sendStateButton = null;
    private Button showPasswordButton = null;
    private Button profilesButton = null;
    private ImageView watchFolderIcon = null;
    private ImageView deviceSpinnerIcon = null;
    private ImageView extraIcon = null;
    private ImageView notificationIcon = null;
    private ImageView syncFolderIcon = null;
    private ImageView stationIpSpinnerIcon = null;
    private TextView syncFolderLabel = null;
    private TextView watchFolderLabel = null;
    private TextView syncFolderCountLabel = null;
    private TextView storageWarningLabel = null;
    private TextView storageHintLabel = null;
    private TextView rateText = null;
    private TextView statusText = null;
    private TextView connectHintText = null;
    private TextView stationIdLabel = null;
    private TextView connectionSummaryText = null;
    private TextView stationIpLabel = null;
    private CheckBox contactsCheckBox = null;
    private CheckBox smsReadCheckBox = null;
    private CheckBox smsSendCheckBox = null;
    private CheckBox clipboardCheckBox = null;
    private CheckBox protectCheckBox = null;
    private CheckBox callCheckBox = null;
    private CheckBox notificationCheckBox = null;
    private CheckBox extraCheckBox1 = null;
    private CheckBox notificationTextCheckBox = null;
    private CheckBox autoStartCheckBox = null;
    private CheckBox autoReconnectCheckBox = null;
    private Spinner timeoutSpinner = null;
    private TextView storageCountLabel = null;
    private TextView storageInfoText = null;
    private TextView protectInfoLabel = null;
    private TextView protectHintLabel = null;
    private TextView protectNoteText = null;
    private TextView smsLabel = null;
    private TextView notificationNoteText = null;
    private TextView smsNoteText = null;
    private TextView callLabel = null;
    private EditText stationIpField = null;
    private TextView passwordLabel = null;
    private EditText passwordField = null;
    private TextView mirrorNoteLabel = null;
    /**
     * Replaced by a new popup each time showAppNotificationPopup runs; the OK button's listener
     * dismisses whichever popup this field holds when it is clicked.
     */
    public PopupWindow appNotificationPopup = null;
    private Spinner deviceSpinner = null;
    private Spinner stationIpPortSpinner = null;
    private Spinner profileSpinner = null;
    private Button storageAccessButton = null;
    private Button clearPasswordButton = null;
    private EditText protectPasswordField = null;
    private EditText protectPasswordConfirmField = null;
    private View connectPanelView = null;
    private View p2pPanelView = null;
    /**
     * Bound only inside showProfileDialog. applyScanMode reads its checked id, so applyScanMode is
     * reachable only from that dialog's button.
     */
    private RadioGroup connectModeGroup = null;
    private LinearLayout stationPanel = null;
    private LinearLayout fileExplorerPanel = null;
    private RelativeLayout p2pInfoPanel = null;
    private RelativeLayout protectPanel = null;
    private RelativeLayout protectFieldsPanel = null;
    private FrameLayout framePanel = null;
    private FrameLayout notificationFramePanel = null;
    private ExpandCollapseCard generalCard;
    private ExpandCollapseCard connectionCard;
    private ExpandCollapseCard stationIdCard;
    private ExpandCollapseCard stationIpCard;
    private ExpandCollapseCard friendlyNameCard;
    private ExpandCollapseCard directModeCard;
    private ExpandCollapseCard storageCard;
    private ExpandCollapseCard passwordCard;
    private ExpandCollapseCard wifiCard;
    private ExpandCollapseCard notificationCard;
    /**
     * Name field on the P2P panel. saveSettings takes the friendly name from here only when
     * fileExplorerPanel is not visible.
     */
    private EditText p2pNameField = null;
    /**
     * Backs profileAdapter directly and must stay the same array instance. Five entries are read
     * from aoConnProfile, so at least five profiles must exist.
     */
    private final String[] profileNames = new String[5];
    private final String[] unusedNames = new String[4];
    private ArrayAdapter profileAdapter = null;
    private ArrayAdapter unusedAdapter = null;
    /**
     * Per-app notification rows, read again from the settings table each time the popup opens and
     * handed to the popup's list adapter.
     */
    private ArrayList profileList;
    /**
     * Single request code for every runtime permission request here; onRequestPermissionsResult
     * tells the requests apart by permission name, not by code.
     */
    private final int permissionRequestCode = 901;
    /**
     * Set when the notification box sends the user off to grant notification access; onResume
     * clears it and checks access once on return.
     */
    private boolean pendingNotificationSync = false;
    /**
     * Method chosen in the open profile dialog. It is seeded from the profile when the dialog
     * opens, changed by the radio group, read by updateConnectionHint, and copied into the profile
     * only when OK passes validation; Cancel drops it.
     */
    private Settings.EStationConnectionMethod pendingConnectionMode;

    /**
     * Picks the cards for the current profile. An incomplete profile (isConnectionReady false)
     * shows only the connection card. Direct mode adds the storage card only if updateStorageInfo
     * allows it. Other methods also show the friendly name, direct mode and wifi cards. Station
     * ID, station IP and password cards are hidden in all three cases, and the general and
     * notification cards are left as they are.
     */
    private void updateCardVisibility()
    {
        if (!isConnectionReady())
        {
            connectionCard.setVisibility(View.VISIBLE);
            stationIdCard.setVisibility(View.GONE);
            stationIpCard.setVisibility(View.GONE);
            friendlyNameCard.setVisibility(View.GONE);
            directModeCard.setVisibility(View.GONE);
            storageCard.setVisibility(View.GONE);
            passwordCard.setVisibility(View.GONE);
            wifiCard.setVisibility(View.GONE);
        }
        else
        {
            if (appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE)
            {
                connectionCard.setVisibility(View.VISIBLE);
                stationIdCard.setVisibility(View.GONE);
                stationIpCard.setVisibility(View.GONE);
                passwordCard.setVisibility(View.GONE);
                friendlyNameCard.setVisibility(View.GONE);
                directModeCard.setVisibility(View.GONE);
                wifiCard.setVisibility(View.GONE);

                // Storage card visibility is decided apart from the profile, by volume count,
                // granted access and API level.
                updateStorageInfo();
            }
            else
            {
                connectionCard.setVisibility(View.VISIBLE);
                stationIdCard.setVisibility(View.GONE);
                stationIpCard.setVisibility(View.GONE);
                passwordCard.setVisibility(View.GONE);
                friendlyNameCard.setVisibility(View.VISIBLE);
                directModeCard.setVisibility(View.VISIBLE);
                wifiCard.setVisibility(View.VISIBLE);

                updateStorageInfo();
            }
        }
    }

    /**
     * Switches to the P2P panel. It copies the friendly name into the P2P field, swaps the two
     * panel pairs and hides eight cards, leaving the general and notification cards. Only the
     * in-memory mode changes here; saveSettings stores it through UpdateConnectMode.
     */
    private void setP2pMode()
    {
        p2pNameField.setText(friendlyNameField.getText());
        connectPanelView.setVisibility(View.INVISIBLE);
        p2pPanelView.setVisibility(View.VISIBLE);
        fileExplorerPanel.setVisibility(View.INVISIBLE);
        p2pInfoPanel.setVisibility(View.VISIBLE);
        connectionCard.setVisibility(View.GONE);
        stationIdCard.setVisibility(View.GONE);
        stationIpCard.setVisibility(View.GONE);
        friendlyNameCard.setVisibility(View.GONE);
        directModeCard.setVisibility(View.GONE);
        storageCard.setVisibility(View.GONE);
        passwordCard.setVisibility(View.GONE);
        wifiCard.setVisibility(View.GONE);

        appSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
    }

    /**
     * Reverse of setP2pMode. Copying the P2P name back fires the friendly name watcher, which
     * writes the same text into the P2P field again. Cards are then rebuilt from the current
     * profile by updateCardVisibility rather than all shown.
     */
    private void setStationMode()
    {
        friendlyNameField.setText(p2pNameField.getText());
        connectPanelView.setVisibility(View.VISIBLE);
        p2pPanelView.setVisibility(View.INVISIBLE);
        fileExplorerPanel.setVisibility(View.VISIBLE);
        p2pInfoPanel.setVisibility(View.INVISIBLE);
        updateCardVisibility();

        appSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
    }

    /**
     * Waits 100 ms on a worker thread and checks the connection there. Only if it is alive does it
     * post to the main looper to show stationPanel, which onCreate hides; views may only be
     * changed on the main thread, hence the post.
     */
    private void showPanelDelayed()
    {
        new Thread(new Runnable() {
            public void run() {
                try
                {
                    Thread.sleep(100);
                    // When the connection is not alive, or the sleep or check throws (the stack
                    // trace is printed), the panel stays hidden.
                    if (appSettings.isConnectionAlive())
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                stationPanel.setVisibility(View.VISIBLE);
                            }
                        });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Required by ExpandCollapseListener, with which onCreate registers every card; it only logs
     * the new expand state.
     */
    @Override
    public void onExpandChanged(boolean b) {
        Log.d("expand_listener","isExpand: "+b);
    }

    /**
     * Writes the connection summary for the profile at index. For example, a station ID profile
     * holding ABC123 shows "Station ID - ABC123". The IP branch adds the port after a colon, and
     * the last branch shows "Direct mode".
     */
    private void updateStationLabel(int index)
    {
        if (appSettings.aoConnProfile[index].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
        {
            connectionSummaryText.setText("Station ID - " + appSettings.aoConnProfile[index].szStationId);
        }
        else if (appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
        {
            connectionSummaryText.setText("Station IP - " + appSettings.aoConnProfile[index].szStationIp + ":" + appSettings.aoConnProfile[index].szPort);
        }
        else
        {
            connectionSummaryText.setText("Direct mode");
        }
    }

    /**
     * Hides the storage card when there is at most one volume, or when dicSAFMap already covers
     * all volumes. Otherwise it fills the info text, shows the count label, info text and access
     * button, and shows the card itself only below API level R.
     */
    private void updateStorageInfo()
    {
        if(dialogHelper.volumes.volumes.size() <= 1)
            storageCard.setVisibility(View.GONE);
        else if (dialogHelper.areAllVolumesAvailable(appSettings.dicSAFMap))
            storageCard.setVisibility(View.GONE);
        else
        {
            //Only show storage card for android version 10 and below
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                storageCard.setVisibility(View.GONE);
            }
            else
            {
                storageCard.setVisibility(View.VISIBLE);
            }

            storageCountLabel.setVisibility(View.VISIBLE);
            storageInfoText.setVisibility(View.VISIBLE);

            // One volume is subtracted from the total, so three volumes report "Number of
            // removable storage: 2"; the second line then adds the count from
            // countAvailableVolumes. The clamp keeps the figure at 0 or more.
            int volItemCount = dialogHelper.volumes.volumes.size() - 1;
            String storageText = "Number of removable storage: " + (volItemCount >= 0 ? volItemCount : 0);
            storageText = storageText + "\nPermission granted: " + dialogHelper.countAvailableVolumes(appSettings.dicSAFMap);
            storageInfoText.setText(storageText);
            storageAccessButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lays out the open profile dialog for pendingConnectionMode. Station ID mode shows the ID
     * field and password. Station IP mode shows the IP field, port spinner, spinner icon, password
     * and local-IP button in place of the ID field. Direct mode hides every input. It reads dialog
     * views held in fields, so it is only valid after showProfileDialog has bound them.
     */
    private void updateConnectionHint()
    {
        if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_ID)
        {
            ipInfoButton.setVisibility(View.GONE);
            connectHintText.setText("Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network");
            stationIdLabel.setText("Station ID");
            stationIdLabel.setVisibility(View.VISIBLE);
            stationIdField.setVisibility(View.VISIBLE);
            stationIpField.setVisibility(View.GONE);
            stationIpLabel.setVisibility(View.GONE);
            stationIpPortSpinner.setVisibility(View.GONE);
            stationIpSpinnerIcon.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            showPasswordButton.setVisibility(View.VISIBLE);
        }
        else if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_IP)
        {
            ipInfoButton.setVisibility(View.VISIBLE);
            connectHintText.setText("Connect to MobileSync Station (Windows) through Station IP address and port. Use this method when internet connectivity is not available in local network");
            // The station ID label doubles as the IP heading, so the ID branch has to set its text
            // back to "Station ID", as it does.
            stationIdLabel.setText("Station IP Address");
            stationIdLabel.setVisibility(View.VISIBLE);
            stationIdField.setVisibility(View.GONE);
            stationIpField.setVisibility(View.VISIBLE);
            stationIpLabel.setVisibility(View.VISIBLE);
            stationIpPortSpinner.setVisibility(View.VISIBLE);
            stationIpSpinnerIcon.setVisibility(View.VISIBLE);
            passwordLabel.setVisibility(View.VISIBLE);
            passwordField.setVisibility(View.VISIBLE);
            showPasswordButton.setVisibility(View.VISIBLE);
        }
        else
        {
            connectHintText.setText("Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)");
            ipInfoButton.setVisibility(View.GONE);
            stationIdLabel.setVisibility(View.GONE);
            stationIdField.setVisibility(View.GONE);
            stationIpField.setVisibility(View.GONE);
            stationIpLabel.setVisibility(View.GONE);
            stationIpPortSpinner.setVisibility(View.GONE);
            stationIpSpinnerIcon.setVisibility(View.GONE);
            passwordLabel.setVisibility(View.GONE);
            passwordField.setVisibility(View.GONE);
            showPasswordButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tells whether the current profile holds enough to connect. Direct mode always does. Any
     * method other than the three listed returns false.
     */
    private boolean isConnectionReady()
    {
        ConnProfile entry = appSettings.aoConnProfile[appSettings.iCurrentConnProfileId];

        if(entry.eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE)
            return true;
        else if(entry.eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
        {
            // Station ID needs exactly 6 characters plus a non-empty password, so a 5- or
            // 7-character ID is not ready.
            if(entry.szStationId.length() == 6 && entry.szPwd.length() > 0)
                return true;
        }
        else if(entry.eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
        {
            if(entry.szStationIp.length() >= 7 && entry.szPwd.length() > 0)
                return true;
        }

        return false;
    }

    /**
     * Copies view state into appSettings and stores it. With bForceSave, the station ID, friendly
     * name and protect password length are checked in that order, and the first failure shows a
     * snackbar and saves nothing. onPause and onDestroy pass false, so there the checks and the
     * closing snackbar are skipped and the save always runs.
     */
    private void saveSettings(boolean bForceSave) {
        if (bForceSave && stationIdField.getText().length() == 0) {
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Please enter Station ID");
            return;
        } else if (bForceSave && stationIdField.getText().length() < 6) {
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Station ID must be 6 characters");
            return;
        } else if (bForceSave && friendlyNameField.getText().length() == 0) {
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Please enter Friendly Name");
            return;
        } else if (bForceSave && protectPasswordField.getText().length() < 4) {
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Protect Password for items sent to MobileSync Station is between 4 and 16 characters");
            return;
        } else {
            // The stored folder lists, which the folder screens edit, are reloaded first. The view
            // values below are then written over the rest before each save call.
            appSettings.ReloadUploadFolderInfo(); appSettings.ReloadSyncFolderInfo();

            // The name comes from whichever panel is showing: the station field when
            // fileExplorerPanel is visible, otherwise the P2P field.
            if (fileExplorerPanel.getVisibility() == View.VISIBLE)
                appSettings.szFriendlyName = new String(friendlyNameField.getText().toString());
            else
                appSettings.szFriendlyName = new String(p2pNameField.getText().toString());

            // Line breaks are stripped before trimming, so " Office PC\r\n" is stored as "Office
            // PC".
            appSettings.szFriendlyName = appSettings.szFriendlyName.replaceAll("[\n\r]", "");
            appSettings.szFriendlyName = appSettings.szFriendlyName.trim();
            // These calls write back fields that handlers changed only in memory, such as the
            // profile index chosen in the spinner, the P2P or station mode, and the notification
            // flags set by the notification boxes.
            appSettings.UpdateAllConnProfile();
            appSettings.UpdateFriendlyName();
            appSettings.UpdateConnectMode();
            appSettings.UpdateCurrentConnProfile();
            appSettings.UpdateAccessNotifications();
            appSettings.UpdateAllowShowContacts();
            appSettings.UpdateSendNtfTextOnly();
            appSettings.UpdateSendAllActiveNtfToPcWhenConnected();
            appSettings.bProtectPwd = protectCheckBox.isChecked();

            // Protection stays on only if both fields hold at least 4 characters and match.
            // "abcd"/"abcd" stores abcd, while "abc"/"abc" or "abcd"/"abce" clears the password
            // and turns protection off. UpdateProtectPwd runs on every path.
            if (appSettings.bProtectPwd) {
                String protectPassword = protectPasswordField.getText().toString();
                String passwordConfirm = protectPasswordConfirmField.getText().toString();
                if (protectPassword == null || passwordConfirm == null || protectPassword.equals("") || passwordConfirm.equals("") || protectPassword.length() < 4 || passwordConfirm.length() < 4) {
                    appSettings.szProtectPwd = "";
                    appSettings.bProtectPwd = false;
                    appSettings.UpdateProtectPwd();
                } else if (protectPassword.equals(protectPasswordConfirmField.getText().toString())) {
                    appSettings.szProtectPwd = protectPassword;
                    appSettings.UpdateProtectPwd();
                } else {
                    appSettings.szProtectPwd = "";
                    appSettings.bProtectPwd = false;
                    appSettings.UpdateProtectPwd();
                }
            } else
                appSettings.UpdateProtectPwd();

            // The remaining boxes and the timeout position are copied one by one, each with its
            // own write.
            appSettings.bQuickTextRecvCopyToCB = clipboardCheckBox.isChecked();
            appSettings.UpdateQuickTextRecvCopyToCB();
            appSettings.bStartServiceOnDeviceBoot = autoStartCheckBox.isChecked();
            appSettings.UpdateStartServiceOnDeviceBoot();
            appSettings.autoReconnect = autoReconnectCheckBox.isChecked();
            appSettings.saveAutoReconnect();
            appSettings.iScheduleRemoveFileIndex = timeoutSpinner.getSelectedItemPosition();
            appSettings.UpdateScheduleRemoveFile();
            // SaveAll runs last, after every field above has been set.
            appSettings.SaveAll();

            if (bForceSave)
                StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Settings saved");
        }
    }

    /**
     * Asks for one permission; the answer comes back in onRequestPermissionsResult under
     * permissionRequestCode.
     */
    private void requestPermission(String permission) {
        ActivityCompat.requestPermissions(this, new String[] { permission }, permissionRequestCode);
    }

    /**
     * Opens the connection help dialog with a third argument of 0, 1 or 2 for the station ID,
     * station IP or direct radio. When no radio is checked, the id is -1 and also maps to 2.
     */
    private void applyScanMode() {
                if (connectModeGroup.getCheckedRadioButtonId() == R.id.stationIdRadio) {
                    dialogHelper.showConnectionHelpDialog(0, 0, 0);
                } else if (connectModeGroup.getCheckedRadioButtonId() == R.id.stationIpRadio) {
                    dialogHelper.showConnectionHelpDialog(0, 0, 1);
                } else {
                    dialogHelper.showConnectionHelpDialog(0, 0, 2);
                }
    }

    /**
     * Like requestPermission, but several permissions share one system prompt; each answer is then
     * handled separately by name.
     */
    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
    }

    /**
     * Shows the Wi-Fi address when a network is available, and otherwise a prompt to turn Wi-Fi
     * on.
     */
    private void showLocalIpAddress() {
        if (StorageFileHelper.isNetworkAvailable(this)) {
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                // getIpAddress packs the first octet into the lowest byte, so the shifts read
                // bytes from low to high: 0x0A01A8C0 prints as 192.168.1.10. Any exception is
                // swallowed and no dialog appears.
                String ipString = String.format("%d.%d.%d.%d", ipAddress & 0xff, ipAddress >> 8 & 0xff, ipAddress >> 16 & 0xff, ipAddress >> 24 & 0xff);
                dialogHelper.showMessageDialog("IP address of this mobile device", ipString);
            } catch (Exception exc) {
            }
        } else {
            dialogHelper.showMessageDialog("Wi-Fi is off", "Please turn on Wi-Fi and connect to local network.");
        }
    }

    /**
     * Builds a popup that lists the app rows from the notification settings table through
     * ListAdapterPopupNtfApps, which receives appSettings and its util object. The title, hint and
     * OK button come from the entry_list layout, and OK only dismisses the popup.
     */
    private void showAppNotificationPopup() {
        profileList = appSettings.oDbTbNtfAppSettings.getAll();

        LayoutInflater inflater =(LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.entry_list, null);
        // The inflater has no parent here, so the popup's size is set explicitly just below.
        appNotificationPopup = new PopupWindow(view, RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        appNotificationPopup.setBackgroundDrawable(new BitmapDrawable(null, ""));
        appNotificationPopup.setOutsideTouchable(false);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup is 80 px smaller than the display in each direction; for example, a 1080×2340
        // display gives a 1000×2260 popup, centred on screen.
        appNotificationPopup.setWidth(dm.widthPixels-80);
        appNotificationPopup.setHeight(dm.heightPixels-80);

        TextView popTitle = view.findViewById(R.id.dialogTitle);
        TextView popHint = view.findViewById(R.id.dialogHint);
        ListView popList = view.findViewById(R.id.dialogList);
        Button okButton = view.findViewById(R.id.dialogOKButton);
        popTitle.setText("App notifications");
        popHint.setText("Check or uncheck below apps list to enable/disable mirroring of app notification to PC");

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appNotificationPopup.dismiss();
            }
        });

        ListAdapterPopupNtfApps entryAdapter = new ListAdapterPopupNtfApps(SettingsActivity.this, appSettings, appSettings.oUtil, profileList);
        popList.setAdapter(entryAdapter);

        try
        {
            WeakReference<SettingsActivity> weakRef = new WeakReference<>(this);

            // Showing is skipped once the activity is finishing, and any exception from
            // showAtLocation is ignored, so the popup may simply not appear.
            // notificationTextCheckBox only supplies the window to attach to.
            if (weakRef.get() != null && !weakRef.get().isFinishing())
                appNotificationPopup.showAtLocation(notificationTextCheckBox, Gravity.CENTER,  0, 0);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Opens a dialog that cannot be cancelled by back or outside touch, for the profile at
     * profileIndex. It binds its views to activity fields and seeds pendingConnectionMode from
     * that profile. Only OK, after validation, writes the profile, makes it current, saves all
     * profiles and refreshes the spinner, summary and cards; Cancel just closes it.
     */
    public void showProfileDialog(int profileIndex) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.connect_profile);
        dialog.setCancelable(false);
        // The existing window attributes are copied and then widened, so the dialog spans the full
        // width while keeping its other settings.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        final EditText profileName = dialog.findViewById(R.id.profileName);
        profileName.setText(appSettings.aoConnProfile[profileIndex].szProfileName);

        stationIdRadio = dialog.findViewById(R.id.stationIdRadio);
        stationIpRadio = dialog.findViewById(R.id.stationIpRadio);
        directRadio = dialog.findViewById(R.id.directRadio);
        directRadio.setEnabled(true);

        // Read by updateConnectionHint at the end of this method and by the OK handler, so it must
        // be set before either runs.
        pendingConnectionMode = appSettings.aoConnProfile[profileIndex].eStationConnectMethod;

        // The radios mirror the stored method; any method other than station ID or station IP
        // checks the direct radio.
        if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_ID)
        {
            stationIdRadio.setChecked(true);
            stationIpRadio.setChecked(false);
            directRadio.setChecked(false);
        }
        else if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_IP)
        {
            stationIdRadio.setChecked(false);
            stationIpRadio.setChecked(true);
            directRadio.setChecked(false);
        }
        else
        {
            stationIdRadio.setChecked(false);
            stationIpRadio.setChecked(false);
            directRadio.setChecked(true);
        }

        connectModeGroup = dialog.findViewById(R.id.connectModeGroup);
        // Each radio change updates pendingConnectionMode and lays the dialog out again at once.
        // An id outside the three cases leaves the mode as it was but still refreshes the layout.
        connectModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.stationIdRadio: pendingConnectionMode = Settings.EStationConnectionMethod.BY_STATION_ID;
                        break;
                    case R.id.stationIpRadio: pendingConnectionMode = Settings.EStationConnectionMethod.BY_STATION_IP;
                        break;
                    case R.id.directRadio: pendingConnectionMode = Settings.EStationConnectionMethod.BY_DIRECT_MODE;
                        break;
                }
                updateConnectionHint();
            }
        });

        sendStateButton = dialog.findViewById(R.id.sendStateButton);
        sendStateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyScanMode();
            }
        });

        ipInfoButton = dialog.findViewById(R.id.ipInfoButton);
        ipInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocalIpAddress();
            }
        });

        connectHintText = dialog.findViewById(R.id.connectHintText);
        stationIdLabel = dialog.findViewById(R.id.stationIdLabel);
        stationIpLabel = dialog.findViewById(R.id.stationIpLabel);
        stationIpPortSpinner = dialog.findViewById(R.id.stationIpPortSpinner);

        // Selectable station ports 63180 - 63200
        Integer[] ports = new Integer[21];
        int counter = 0;
        // Index n receives 63180 + n, so 63185 lands at position 5 and 63200 at position 20.
        for(int finder = 63180; finder <= 63200; finder++)
        {
            ports[counter] = finder;
            counter++;
        }

        ArrayAdapter<Integer> ad = new ArrayAdapter<Integer>(SettingsActivity.this, R.layout.custom_spinner_style, ports);
        stationIpPortSpinner.setAdapter(ad);
        // A stored port is matched against the list by value. An empty port skips the search, and
        // an unmatched one ends the loop without a match; either way the spinner stays at position
        // 0, i.e. 63180.
        if (!appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szPort.equals(""))
        {
            int curPort = Integer.valueOf(appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szPort);

            for (int n = 0; n<stationIpPortSpinner.getAdapter().getCount(); n++)
            {
                int port = Integer.valueOf(stationIpPortSpinner.getItemAtPosition(n).toString());
                if (curPort == port) {
                    stationIpPortSpinner.setSelection(n);
                    break;
                }
            }
        }

        // The arrow icon just opens the port spinner's drop-down.
        stationIpSpinnerIcon = dialog.findViewById(R.id.stationIpSpinnerIcon);
        stationIpSpinnerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                stationIpPortSpinner.performClick();
            }
        });

        stationIdField = dialog.findViewById(R.id.stationIdField);
        stationIdField.setHintTextColor(Color.rgb(183, 183, 183));
        stationIdField.setText(appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szStationId);
        stationIdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Station ID is always kept in upper case
                String str = s.toString();
                // Calling setText runs this watcher again; the second pass finds the text already
                // upper case and stops, so there is no loop. The selection is then moved to the
                // end, so typing "ab1" shows "AB1" with the cursor after the 1.
                if (!str.equals(str.toUpperCase())) {
                    String strCaps = str.toUpperCase();
                    stationIdField.setText(strCaps);
                }
                stationIdField.setSelection(stationIdField.getText().length());
            }
        });

        stationIpField = dialog.findViewById(R.id.stationIpField);
        stationIpField.setHintTextColor(Color.rgb(183, 183, 183));
        stationIpField.setText(appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szStationIp);
        // Made invisible here; updateConnectionHint at the end of this method sets its final
        // visibility from pendingConnectionMode.
        stationIpField.setVisibility(View.INVISIBLE);

        passwordLabel = dialog.findViewById(R.id.passwordLabel);
        passwordField = dialog.findViewById(R.id.passwordField);
        passwordField.setText(appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szPwd);

        showPasswordButton = dialog.findViewById(R.id.showPasswordButton);
        // A stored password starts the button as Clear; an empty one starts it at Show.
        if (appSettings.aoConnProfile[appSettings.iCurrentConnProfileId].szPwd.equals(""))
            showPasswordButton.setText("Show");
        else
            showPasswordButton.setText("Clear");

        // The button's own label is its state. Clear empties the field, focuses it, opens the
        // keyboard and becomes Show. Show reveals the text and becomes Hide. Hide masks it again
        // and returns to Show. In both reveal and mask steps, the cursor is placed at the end of
        // the text.
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (showPasswordButton.getText().toString().equals("Clear")) {
                    showPasswordButton.setText("Show");
                    passwordField.setText("");
                    if (passwordField.requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else if (showPasswordButton.getText().toString().equals("Show")) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showPasswordButton.setText("Hide");
                    passwordField.setSelection(passwordField.getText().length());
                } else if (showPasswordButton.getText().toString().equals("Hide")) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordButton.setText("Show");
                    passwordField.setSelection(passwordField.getText().length());
                }
            }
        });

        Button okButton = dialog.findViewById(R.id.profileOKButton);
        // Checks run in order and stop at the first failure: a non-blank profile name, a
        // 6-character ID for ID mode, a non-empty IP for IP mode, and a password of at least 4
        // characters for either of those modes. Direct mode needs only the name.
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (profileName.getText().toString().trim().equals(""))
                {
                    dialogHelper.showMessageDialog("Connection profile", "Please enter Profile name.");
                    return;
                }
                else if (stationIdRadio.isChecked() && stationIdField.getText().length() < 6)
                {
                    dialogHelper.showMessageDialog("Connection profile", "Station ID must be 6 characters.");
                    return;
                }
                else if (stationIpRadio.isChecked() && stationIpField.getText().length() == 0)
                {
                    dialogHelper.showMessageDialog("Connection profile", "Please enter Station IP address.");
                    return;
                }
                else if ((stationIdRadio.isChecked() || stationIpRadio.isChecked()) && passwordField.getText().length() < 4)
                {
                    dialogHelper.showMessageDialog("Connection profile", "Connect password must be between 4 - 16 characters.");
                    return;
                }
                else
                {
                    // Reached only after every check passed. The method and name are always
                    // written. ID and password are written only in ID mode; IP, port and password
                    // only in IP mode. A direct-mode profile keeps whatever ID, IP and password it
                    // already held.
                    appSettings.aoConnProfile[profileIndex].eStationConnectMethod = pendingConnectionMode;
                    appSettings.iCurrentConnProfileId = profileIndex;

                    appSettings.aoConnProfile[profileIndex].szProfileName = profileName.getText().toString().trim();

                    if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_ID) {

                        appSettings.aoConnProfile[profileIndex].szStationId = stationIdField.getText().toString().trim();
                        appSettings.aoConnProfile[profileIndex].szPwd = passwordField.getText().toString();
                    } else if (pendingConnectionMode == Settings.EStationConnectionMethod.BY_STATION_IP) {

                        appSettings.aoConnProfile[profileIndex].szStationIp = stationIpField.getText().toString().trim();
                        appSettings.aoConnProfile[profileIndex].szPort = stationIpPortSpinner.getSelectedItem().toString();
                        appSettings.aoConnProfile[profileIndex].szPwd = passwordField.getText().toString();
                    }

                    // All profiles are written together, and the spinner labels below are rebuilt
                    // from the updated array.
                    appSettings.UpdateAllConnProfile();

                    //Update profile combo box
                    for (int i = 0; i < 5; i ++)
                        profileNames[i] = appSettings.aoConnProfile[i].szProfileName;

                    // Since the adapter shares the profileNames array, this notify is enough for a
                    // renamed profile to appear in the spinner.
                    profileAdapter.notifyDataSetChanged();
                    updateStationLabel(appSettings.iCurrentConnProfileId);
                    updateCardVisibility();

                    dialog.dismiss();
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.profileCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Run once before show, so the dialog opens laid out for the profile's method rather than
        // for the layout defaults.
        updateConnectionHint();

        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        if (requestCode == 27) {
            if (resultCode == Activity.RESULT_OK) {
                Uri treeUri = resultData.getData();
                String rootPath = "";

                Log.e("PAW", "treeUri = " + treeUri);

                // %3A is an encoded colon, so a volume root ends with it. Trees on the primary
                // volume, or folders below a root, are rejected with a snackbar and nothing is
                // stored.
                if (treeUri.toString().toUpperCase().contains("PRIMARY%3A") || !treeUri.toString().toUpperCase().endsWith("%3A")) {
                    StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect root directory");
                } else {
                    try {
                        String pathString = treeUri.toString();
                        // Example: ".../tree/1234-ABCD%3A" gives pathString "1234-ABCD%3A".
                        // Cutting at the last % gives rootPath "/storage/1234-ABCD", which is
                        // stored with the full URI in the SAF map.
                        pathString = pathString.substring(pathString.lastIndexOf("/") + 1);
                        rootPath = "/storage/" + pathString.substring(0, pathString.lastIndexOf("%"));
                        appSettings.DbAddNewSAFMapPathUri(rootPath, treeUri.toString());
                        // Only the read and write grant bits of the result are kept, and the grant
                        // is made persistable, so the tree stays usable after the app or device
                        // restarts.
                        final int takeFlags = resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

                        Log.e("PAW", "mkdir test");
                        DocumentFile.fromTreeUri(this, treeUri);

                        StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Permission granted");

                        // The counts are worked out as in updateStorageInfo; the warning label and
                        // access button are then hidden because access has just been granted.
                        int itemCount = dialogHelper.volumes.volumes.size() - 1;
                        String info = "Number of removable storage: " + (itemCount >= 0 ? itemCount : 0);
                        info = info + "\nPermission granted: " + dialogHelper.countAvailableVolumes(appSettings.dicSAFMap);
                        storageInfoText.setText(info);
                        storageWarningLabel.setVisibility(View.GONE);
                        storageAccessButton.setVisibility(View.GONE);

                    } catch (Exception exc) {
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("szIsFromSettingsPage", "1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        dialogHelper = new StorageFileHelper(this);
        appSettings = new Settings(this);
        // saveSettings reloads the upload and sync folder lists again before writing, so edits
        // made in the folder screens are not overwritten by these earlier copies.
        appSettings.ReloadAll();
        appSettings.ReloadUploadFolderInfo();

        // All ten cards get the same listener, white background and title drawable.
        generalCard = (ExpandCollapseCard) findViewById(R.id.generalCard);
        generalCard.setListener(this);
        generalCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        generalCard.setTitleBackground(R.drawable.cardview_item_background);

        connectionCard = (ExpandCollapseCard) findViewById(R.id.connectionCard);
        connectionCard.setListener(this);
        connectionCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        connectionCard.setTitleBackground(R.drawable.cardview_item_background);

        stationIdCard = (ExpandCollapseCard) findViewById(R.id.stationIdCard);
        stationIdCard.setListener(this);
        stationIdCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        stationIdCard.setTitleBackground(R.drawable.cardview_item_background);

        stationIpCard = (ExpandCollapseCard) findViewById(R.id.stationIpCard);
        stationIpCard.setListener(this);
        stationIpCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        stationIpCard.setTitleBackground(R.drawable.cardview_item_background);

        friendlyNameCard = (ExpandCollapseCard) findViewById(R.id.friendlyNameCard);
        friendlyNameCard.setListener(this);
        friendlyNameCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        friendlyNameCard.setTitleBackground(R.drawable.cardview_item_background);

        directModeCard = (ExpandCollapseCard) findViewById(R.id.directModeCard);
        directModeCard.setListener(this);
        directModeCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        directModeCard.setTitleBackground(R.drawable.cardview_item_background);

        storageCard = (ExpandCollapseCard) findViewById(R.id.storageCard);
        storageCard.setListener(this);
        storageCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        storageCard.setTitleBackground(R.drawable.cardview_item_background);

        passwordCard = (ExpandCollapseCard) findViewById(R.id.passwordCard);
        passwordCard.setListener(this);
        passwordCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        passwordCard.setTitleBackground(R.drawable.cardview_item_background);

        wifiCard = (ExpandCollapseCard) findViewById(R.id.wifiCard);
        wifiCard.setListener(this);
        wifiCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        wifiCard.setTitleBackground(R.drawable.cardview_item_background);

        notificationCard = (ExpandCollapseCard) findViewById(R.id.notificationCard);
        notificationCard.setListener(this);
        notificationCard.setCardBackgroundColor(getResources().getColor(R.color.colorWhite));
        notificationCard.setTitleBackground(R.drawable.cardview_item_background);

        stationPanel = findViewById(R.id.stationPanel);
        // Stays hidden until showPanelDelayed finds a live connection.
        stationPanel.setVisibility(View.GONE);

        fileExplorerPanel = findViewById(R.id.fileExplorerPanel);
        p2pInfoPanel = findViewById(R.id.p2pInfoPanel);
        framePanel = findViewById(R.id.framePanel);

        Button MoreAppsButton = findViewById(R.id.MoreAppsButton);
        MoreAppsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.bridevan.paw"));
                startActivity(intent);
            }
        });

        stationModeButton = findViewById(R.id.stationModeButton);
        stationModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setStationMode();
            }
        });

        p2pModeButton = findViewById(R.id.p2pModeButton);
        p2pModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setP2pMode();
            }
        });

        connectPanelView = findViewById(R.id.connectPanelView);
        p2pPanelView = findViewById(R.id.p2pPanelView);

        statusText = findViewById(R.id.statusText);
        statusText.setText("");

        p2pNameField = findViewById(R.id.p2pNameField);
        p2pNameField.setText(appSettings.szFriendlyName);

        connectionSummaryText = findViewById(R.id.connectionSummaryText);

        deviceSpinner = findViewById(R.id.deviceSpinner);
        deviceSpinnerIcon = findViewById(R.id.deviceSpinnerIcon);

        // Position i holds profile i's name, so a spinner position can be used directly as a
        // profile index.
        for (int i = 0; i < 5; i ++)
            profileNames[i] = appSettings.aoConnProfile[i].szProfileName;

        profileAdapter = new ArrayAdapter<String>(SettingsActivity.this, R.layout.custom_spinner_style, profileNames);
        deviceSpinner.setAdapter(profileAdapter);
        // The chosen position becomes the current profile in memory, and the summary and cards
        // follow at once; saveSettings stores the index later through UpdateCurrentConnProfile.
        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                int selected = deviceSpinner.getSelectedItemPosition();
                appSettings.iCurrentConnProfileId = selected;

                updateStationLabel(selected);
                updateCardVisibility();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Set after the listener is attached, so the stored current profile is the spinner's
        // starting selection.
        deviceSpinner.setSelection(appSettings.iCurrentConnProfileId);

        deviceSpinnerIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deviceSpinner.performClick();
            }
        });

        profilesButton = findViewById(R.id.connectProfileButton);
        profilesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int selected = deviceSpinner.getSelectedItemPosition();
                // The dialog edits the profile the spinner shows, which the spinner listener has
                // also made current.
                showProfileDialog(selected);

            }
        });

        updateStationLabel(appSettings.iCurrentConnProfileId);

        friendlyNameField = findViewById(R.id.friendlyNameField);
        friendlyNameField.setText(appSettings.szFriendlyName);
        friendlyNameField.setHintTextColor(Color.rgb(183, 183, 183));
        friendlyNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keep the P2P name in step with the friendly name
                p2pNameField.setText(friendlyNameField.getText());
            }
        });

        mirrorNoteLabel = findViewById(R.id.mirrorNoteLabel);
        autoStartCheckBox = findViewById(R.id.autoStartCheckBox);
        autoStartCheckBox.setChecked(appSettings.bStartServiceOnDeviceBoot);
        autoReconnectCheckBox = findViewById(R.id.autoReconnectCheckBox);
        autoReconnectCheckBox.setChecked(appSettings.autoReconnect);
        storageHintLabel = findViewById(R.id.storageHintLabel);
        storageWarningLabel = findViewById(R.id.storageWarningLabel);
        timeoutSpinner = findViewById(R.id.timeoutSpinner);
        syncFolderCountLabel = findViewById(R.id.storageCountLabel);

        // The sync and watch folder icons open the same TargetFoldersActivity, told apart by the
        // TargetFolderType extra ("SyncFolder" or "WatchFolder").
        syncFolderIcon = findViewById(R.id.syncFolderIcon);
        syncFolderIcon.setImageResource(R.drawable.folder_lightning);
        syncFolderIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, TargetFoldersActivity.class);
                intent.putExtra("TargetFolderType", "SyncFolder");
                startActivity(intent);
            }
        });

        String syncTargetPath = String.valueOf(appSettings.NumOfSyncFoldersEnabled());
        int syncCount = appSettings.iSyncFolderPathCount;
        // For example 2 enabled of 3 sync folders shows "2/3 folders".
        String syncText = syncTargetPath + "/" + String.valueOf(syncCount) + " folders";

        syncFolderCountLabel.setText(syncText);

        notificationCheckBox = findViewById(R.id.notificationCheckBox);
        notificationTextCheckBox = findViewById(R.id.notificationTextCheckBox);
        extraCheckBox1 = findViewById(R.id.extraCheckBox1);

        notificationIcon = findViewById(R.id.notificationIcon);
        notificationIcon.setImageResource(R.drawable.notification_bell);
        notificationIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showAppNotificationPopup();
            }
        });

        notificationFramePanel = findViewById(R.id.notificationFramePanel);
        notificationNoteText = findViewById(R.id.notificationNoteText);
        notificationNoteText.setText(Html.fromHtml("Note:" + "<br/>" +"&middot; Some apps allows mirroring notification text only (e.g. Whatsapp)" + "<br/>" +"&middot; Enter apps notification page to disallow mirroring of unwanted app notifications to PC."));

        // A stored choice to mirror notifications counts only while the system notification
        // listener is enabled for the app.
        if (appSettings.bAllowAccessNotifications)
        {
            if (appSettings.IsNotificationServiceEnabled())
            {
                notificationCheckBox.setChecked(true);
                notificationTextCheckBox.setVisibility(View.VISIBLE);

                if (appSettings.bSendNtfTextOnly)
                    notificationTextCheckBox.setChecked(true);
                else
                    notificationTextCheckBox.setChecked(false);

                notificationFramePanel.setVisibility(View.VISIBLE);
                notificationNoteText.setVisibility(View.VISIBLE);
            }
            else
            {
                // Access was withdrawn outside the app, so all three notification flags are
                // cleared and written immediately, and the options are hidden.
                appSettings.bAllowAccessNotifications = false;
                appSettings.bSendNtfTextOnly = false;
                appSettings.bSendAllActiveNtfToPcWhenConnected = false;
                appSettings.UpdateAccessNotifications();
                appSettings.UpdateSendNtfTextOnly();
                appSettings.UpdateSendAllActiveNtfToPcWhenConnected();

                notificationCheckBox.setChecked(false);
                notificationFramePanel.setVisibility(View.GONE);
                notificationTextCheckBox.setVisibility(View.GONE);
                notificationNoteText.setVisibility(View.GONE);
            }
        }
        else
        {
            notificationCheckBox.setChecked(false);
            notificationTextCheckBox.setVisibility(View.GONE);
            notificationFramePanel.setVisibility(View.GONE);
            notificationNoteText.setVisibility(View.GONE);
        }

        // A check without access does not stick: the system prompt is shown, the box is unchecked
        // at once, and pendingNotificationSync makes onResume check again. Unchecking clears all
        // three notification flags. These changes stay in memory until saveSettings writes them.
        notificationCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pendingNotificationSync = false;

                if (notificationCheckBox.isChecked()) {
                    if (appSettings.IsNotificationServiceEnabled()) {
                        appSettings.bAllowAccessNotifications = true;
                        notificationTextCheckBox.setVisibility(View.VISIBLE);
                        notificationFramePanel.setVisibility(View.VISIBLE);
                        notificationNoteText.setVisibility(View.VISIBLE);
                    } else {
                        // Access is checked again in onResume after returning from the system settings
                        pendingNotificationSync = true;
                        appSettings.ShowAlertNotificationServiceEnabled();
                        notificationCheckBox.setChecked(false);
                    }
                } else {
                    appSettings.bAllowAccessNotifications = false;
                    appSettings.bSendNtfTextOnly = false;
                    appSettings.bSendAllActiveNtfToPcWhenConnected = false;
                    notificationCheckBox.setChecked(false);

                    notificationTextCheckBox.setChecked(false);
                    notificationTextCheckBox.setVisibility(View.GONE);
                    notificationFramePanel.setVisibility(View.GONE);
                    notificationNoteText.setVisibility(View.GONE);
                }
            }
        });

        // Only the in-memory flag changes; UpdateSendNtfTextOnly in saveSettings stores it.
        notificationTextCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (notificationTextCheckBox.isChecked())
                    appSettings.bSendNtfTextOnly = true;
                else
                    appSettings.bSendNtfTextOnly = false;
            }
        });

        contactsCheckBox = findViewById(R.id.contactsCheckBox);
        contactsCheckBox.setVisibility(View.VISIBLE);
        smsLabel = findViewById(R.id.smsLabel);
        smsLabel.setVisibility(View.VISIBLE);
        smsReadCheckBox = findViewById(R.id.smsReadCheckBox);
        smsReadCheckBox.setVisibility(View.VISIBLE);
        smsSendCheckBox = findViewById(R.id.smsSendCheckBox);
        smsSendCheckBox.setVisibility(View.VISIBLE);
        smsNoteText = findViewById(R.id.smsNoteText);
        smsNoteText.setVisibility(View.VISIBLE);
        smsNoteText.setText(Html.fromHtml("Note:" + "<br/>" +"&middot; Text will be delivered to the recipient via the device's registered mobile network."));
        smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
        callCheckBox = findViewById(R.id.callCheckBox);
        callLabel = findViewById(R.id.callLabel);
        // The call option is hidden, and bAllowPhoneCall is set false in memory each time the
        // screen is created.
        callCheckBox.setVisibility(View.GONE);
        callLabel.setVisibility(View.GONE);
        appSettings.bAllowPhoneCall = false;


        // Contacts sit at the top of the chain. Without the stored choice, every box below is
        // unchecked and greyed. A stored choice whose READ_CONTACTS permission is no longer held
        // is cleared and saved together with SMS read.
        if (appSettings.bAllowShowContacts) {
            smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactsCheckBox.setChecked(true);
                smsLabel.setEnabled(true);
                smsLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                smsReadCheckBox.setEnabled(true);
                smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                callLabel.setEnabled(true);
                callLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                callCheckBox.setEnabled(true);
                callCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

                // SMS read is restored as checked only when RECEIVE_SMS is held. Without it, the
                // send box is greyed and left with its current check state.
                if (appSettings.smsReadEnabled) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                        smsReadCheckBox.setChecked(true);

                        // Sending needs a ready SIM, so without one the send box and its note are
                        // greyed even though reading stays on.
                        if (dialogHelper.isSimReady()) {
                            smsSendCheckBox.setEnabled(true);
                            smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                            smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                            smsNoteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            smsSendCheckBox.setEnabled(false);
                            smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                            smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                            smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        }

                        // A stored SMS send choice whose SEND_SMS permission was lost is turned
                        // off and saved, so the stored value matches the box.
                        if (appSettings.smsSendEnabled) {
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                                smsSendCheckBox.setChecked(true);
                                smsSendCheckBox.setEnabled(true);
                                smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                                smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                            } else {
                                appSettings.smsSendEnabled = false;
                                appSettings.saveSmsSend();
                                smsSendCheckBox.setChecked(false);
                            }
                        } else
                            smsSendCheckBox.setChecked(false);
                    } else {
                        if (appSettings.smsReadEnabled)
                            smsReadCheckBox.setChecked(true);
                        else
                            smsReadCheckBox.setChecked(false);

                        smsSendCheckBox.setEnabled(false);
                        smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    }
                } else {
                    smsReadCheckBox.setChecked(false);
                    smsSendCheckBox.setEnabled(false);
                    smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                }

                // Call options depend on SIM readiness first; without a SIM, calls are turned off
                // and saved, and the box is greyed.
                if (dialogHelper.isSimReady())
                {
                    callCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                    callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    callCheckBox.setEnabled(true);

                    // All four phone permissions must be held before the stored call choice is
                    // shown as checked.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        if (appSettings.bAllowPhoneCall)
                            callCheckBox.setChecked(true);
                        else
                            callCheckBox.setChecked(false);
                    } else {
                        if (appSettings.bAllowPhoneCall) {
                            appSettings.bAllowPhoneCall = false;
                            appSettings.UpdateAllowPhoneCall();
                        }
                        callCheckBox.setChecked(false);
                    }
                }
                else
                {
                    appSettings.bAllowPhoneCall = false;
                    appSettings.UpdateAllowPhoneCall();
                    callCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    callCheckBox.setEnabled(false);
                    callCheckBox.setChecked(false);
                }
            } else {
                // READ_CONTACTS is missing although contacts were allowed, so contacts and SMS
                // read are switched off and saved.
                contactsCheckBox.setChecked(false);
                appSettings.bAllowShowContacts = false;
                appSettings.UpdateAllowShowContacts();
                smsReadCheckBox.setChecked(false);
                appSettings.smsReadEnabled = false;
                appSettings.saveSmsRead();
                smsLabel.setEnabled(false);
                smsLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                smsReadCheckBox.setEnabled(false);
                smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
            }
        } else {
            contactsCheckBox.setChecked(false);
            smsLabel.setEnabled(false);
            smsLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            smsReadCheckBox.setChecked(false);
            smsReadCheckBox.setEnabled(false);
            smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
            smsSendCheckBox.setChecked(false);
            smsSendCheckBox.setEnabled(false);
            smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
            callLabel.setEnabled(false);
            callLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            callCheckBox.setChecked(false);
            callCheckBox.setEnabled(false);
            callCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
            callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
        }

        // Checking with READ_CONTACTS held enables the SMS read and call boxes at once. Without
        // it, the system prompt is shown and onRequestPermissionsResult finishes the change.
        // Unchecking turns off contacts, SMS read, SMS send and calls, saves all four and greys
        // their boxes.
        contactsCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (contactsCheckBox.isChecked()) {
                    if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        appSettings.bAllowShowContacts = true;
                        appSettings.UpdateAllowShowContacts();
                        smsLabel.setEnabled(true);
                        smsLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        smsReadCheckBox.setEnabled(true);
                        smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                        callLabel.setEnabled(true);
                        callLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        callCheckBox.setEnabled(true);
                        callCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    } else
                        requestPermission(Manifest.permission.READ_CONTACTS);
                } else {
                    appSettings.bAllowShowContacts = false;
                    appSettings.UpdateAllowShowContacts();
                    appSettings.smsReadEnabled = false;
                    appSettings.saveSmsRead();
                    appSettings.smsSendEnabled = false;
                    appSettings.saveSmsSend();
                    appSettings.bAllowPhoneCall = false;
                    appSettings.UpdateAllowPhoneCall();
                    smsLabel.setEnabled(false);
                    smsLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    smsReadCheckBox.setChecked(false);
                    smsReadCheckBox.setEnabled(false);
                    smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    smsSendCheckBox.setChecked(false);
                    smsSendCheckBox.setEnabled(false);
                    smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    callLabel.setEnabled(false);
                    callLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    callCheckBox.setChecked(false);
                    callCheckBox.setEnabled(false);
                    callCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                }
            }
        });

        // Checking needs READ_SMS; without it, READ_SMS and RECEIVE_SMS are requested in one
        // prompt. Unchecking also turns off and saves SMS send, because sending depends on
        // reading.
        smsReadCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (smsReadCheckBox.isChecked()) {
                    if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                        appSettings.smsReadEnabled = true;
                        appSettings.saveSmsRead();
                        smsSendCheckBox.setEnabled(true);
                        smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    } else
                        requestPermissions(new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS });

                    // This runs right after the permission branch above, without waiting for the
                    // prompt's answer. With no SIM ready, the send box is greyed, smsReadEnabled
                    // is stored true and smsSendEnabled is stored false.
                    if (dialogHelper.isSimReady())
                    {
                        smsNoteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                    else
                    {
                        smsSendCheckBox.setEnabled(false);
                        smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                        smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        appSettings.smsReadEnabled = true;
                        appSettings.saveSmsRead();
                        appSettings.smsSendEnabled = false;
                        appSettings.saveSmsSend();
                    }
                } else {
                    appSettings.smsReadEnabled = false;
                    appSettings.saveSmsRead();
                    appSettings.smsSendEnabled = false;
                    appSettings.saveSmsSend();
                    smsSendCheckBox.setChecked(false);
                    smsSendCheckBox.setEnabled(false);
                    smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                }
            }
        });

        // Checking with SEND_SMS held stores the choice at once; otherwise the box stays checked
        // while the prompt runs, and onRequestPermissionsResult unchecks it on denial.
        smsSendCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (smsSendCheckBox.isChecked()) {
                    if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                        appSettings.smsSendEnabled = true;
                        appSettings.saveSmsSend();
                    } else
                        requestPermission(Manifest.permission.SEND_SMS);
                } else {
                    appSettings.smsSendEnabled = false;
                    appSettings.saveSmsSend();
                }
            }
        });

        // All four phone permissions are needed to store the choice at once. Otherwise all four
        // are requested together, and the CALL_PHONE answer in onRequestPermissionsResult decides
        // the outcome.
        callCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callCheckBox.isChecked()) {
                    if (ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(SettingsActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        appSettings.bAllowPhoneCall = true;
                        appSettings.UpdateAllowPhoneCall();
                    } else
                        requestPermissions(new String[] { Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE });
                } else {
                    appSettings.bAllowPhoneCall = false;
                    appSettings.UpdateAllowPhoneCall();
                }
            }
        });

        watchFolderIcon = findViewById(R.id.watchFolderIcon);
        watchFolderIcon.setImageResource(R.drawable.folder_magnify);
        watchFolderIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, TargetFoldersActivity.class);
                intent.putExtra("TargetFolderType", "WatchFolder");
                startActivity(intent);
            }
        });

        String watchTargetPath = String.valueOf(appSettings.NumOfUploadFoldersEnabled());
        int watchCount = appSettings.iUploadFolderPathCount;
        String watchText = watchTargetPath + "/" + watchCount + " folders";

        watchFolderLabel = findViewById(R.id.watchFolderLabel);
        watchFolderLabel.setText(watchText);
        storageCountLabel = findViewById(R.id.storageRootInfo);
        storageInfoText = findViewById(R.id.storageInfoText);
        storageAccessButton = findViewById(R.id.storageAccessButton);

        // Shows a step-by-step info dialog first. Its OK button opens the system tree picker under
        // request code 27, which onActivityResult matches.
        storageAccessButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                View infoView = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.rootpath_info, null);
                builder.setView(infoView);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_OPEN_DOCUMENT_TREE returns the chosen tree's URI with its grant
                        // flags in the result intent read by onActivityResult.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 27);
                    }
                });

                TextView msgLabel = infoView.findViewById(R.id.infoText);
                ImageView iconImage = infoView.findViewById(R.id.infoIcon);
                msgLabel.setText(Html.fromHtml(SettingsActivity.this.getResources().getString(R.string.copy_step_3)));
                iconImage.setImageResource(R.drawable.copy_step_3);
                builder.show();
            }
        });

        protectFieldsPanel = findViewById(R.id.protectFieldsPanel);
        protectCheckBox = findViewById(R.id.protectCheckBox);
        protectCheckBox.setChecked(appSettings.bProtectPwd);
        protectInfoLabel = findViewById(R.id.protectInfoLabel);
        protectHintLabel = findViewById(R.id.protectHintLabel);
        protectPasswordField = findViewById(R.id.protectPasswordField);
        protectPasswordConfirmField = findViewById(R.id.protectPasswordConfirmField);
        protectNoteText = findViewById(R.id.protectNoteText);

        protectCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Protection cannot be changed while items are waiting in the send folder
                if (appSettings.oDbTbItemsOut.getRecordCount(true) > 0) {
                    // The click has already flipped the box, so flipping it back undoes the change
                    // before the message is shown.
                    protectCheckBox.setChecked(!protectCheckBox.isChecked());
                    StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Modify Protected Items settings is not allowed if there are items in send folder.");
                    return;
                }

                if (protectCheckBox.isChecked())
                    protectFieldsPanel.setVisibility(View.VISIBLE);
                else
                    protectFieldsPanel.setVisibility(View.GONE);

                // clearPasswordButton is bound further down in onCreate; this listener runs only
                // on a click, after onCreate has finished, so the field is set by then.
                protectPasswordField.setEnabled(protectCheckBox.isChecked());
                protectPasswordConfirmField.setEnabled(protectCheckBox.isChecked());
                clearPasswordButton.setEnabled(protectCheckBox.isChecked());
            }
        });

        protectNoteText.setText(Html.fromHtml("Note:" + "<br/>" +"&middot; Keep the password in safe place. If it is lost, the protected items cannot be restored." + "<br/>" +"&middot; Items transferred by <strong>Sync Folders</strong> will not be password protected."));

        clearPasswordButton = findViewById(R.id.clearPasswordButton);
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes empties both fields and the stored protect password, then saves. bProtectPwd
                // is left as it is, so if the box is still checked, the next saveSettings sees
                // empty fields and turns protection off.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                protectPasswordField.setText("");
                                protectPasswordConfirmField.setText("");
                                appSettings.szProtectPwd = "";
                                appSettings.UpdateProtectPwd();
                                appSettings.SaveAll();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this, android.R.style.Theme_Holo_Dialog);
                builder.setMessage("Confirm to clear current protect password?" + "\n\n" +"Restoring protected items previously transferred to MobileSync Station will still require old protect password.").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
            }
        });

        // Both fields get the stored password, so saveSettings sees a matching pair and keeps it
        // unless the user edits one of them.
        if (appSettings.szProtectPwd != null) {
            protectPasswordField.setText(appSettings.szProtectPwd);
            protectPasswordConfirmField.setText(appSettings.szProtectPwd);
        }

        // While items wait to be sent, the clear button is disabled and the panel keeps its layout
        // visibility; otherwise the panel follows bProtectPwd.
        if (appSettings.oDbTbItemsOut.getRecordCount(true) > 0)
            clearPasswordButton.setEnabled(false);
        else if (appSettings.bProtectPwd)
            protectFieldsPanel.setVisibility(View.VISIBLE);
        else
            protectFieldsPanel.setVisibility(View.GONE);


        updateStorageInfo();

        clipboardCheckBox = findViewById(R.id.clipboardCheckBox);
        clipboardCheckBox.setChecked(appSettings.bQuickTextRecvCopyToCB);
        clipboardCheckBox.setVisibility(View.VISIBLE);
        clipboardCheckBox.setText("Copy to the clipboard.");
        // The soft keyboard stays hidden when the screen opens, even though text fields are
        // present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timeoutItems, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeoutSpinner.setAdapter(adapter);
        // The stored timeout position is used only if it is inside the adapter; for example, a
        // stored 7 with five items falls back to position 0.
        if(appSettings.iScheduleRemoveFileIndex >=0 && appSettings.iScheduleRemoveFileIndex < timeoutSpinner.getAdapter().getCount())
            timeoutSpinner.setSelection(appSettings.iScheduleRemoveFileIndex);
        else
            timeoutSpinner.setSelection(0);

        rateText = findViewById(R.id.rateText);
        rateText.setText(Html.fromHtml("If you enjoy using <b>MobileSync App</b>, would you mind taking a moment to rate it? Your positive feedback is very important to us. Thanks for your support!"));

        rateButton = findViewById(R.id.rateButton);
        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.bridevan.paw"));
                startActivity(intent);
            }
        });

        // The rating prompt appears only after 100 or more items in total. For example 60 received
        // plus 40 sent shows it.
        if (appSettings.iTotalFileRecvSinceInstall + appSettings.iTotalFileSentSinceInstall >= 100)
        {
            notificationCard.setVisibility(View.VISIBLE);
            rateText.setVisibility(View.VISIBLE);
            rateButton.setVisibility(View.VISIBLE);
        }
        else
        {
            notificationCard.setVisibility(View.INVISIBLE);
            rateText.setVisibility(View.INVISIBLE);
            rateButton.setVisibility(View.INVISIBLE);
        }

        // The mode is applied only after every view is bound. For P2P, setP2pMode runs here and
        // again below, after updateCardVisibility has shown cards again, so the cards end hidden.
        if (appSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P)
            setP2pMode();

        updateCardVisibility();
        Settings.EConnectionMode connectMode = appSettings.eConnectMode;

        // File explorer and station modes both go to setStationMode, which stores
        // CONNECT_MODE_STATION; any other mode goes to setP2pMode.
        if (connectMode == Settings.EConnectionMode.CONNECT_MODE_FILE_EXPLORER ||
                connectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            setStationMode();
        }
        else
            setP2pMode();

        showPanelDelayed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        saveSettings(false);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Like back, this brings the running main screen to the top, which clears this activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("szIsFromSettingsPage", "1");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_help) {
            if (appSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
                dialogHelper.showConnectionHelpDialog(0, 1, 0);
            else
                dialogHelper.showConnectionHelpDialog(1, -1, -1);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        saveSettings(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            for (int i = 0; i < permissions.length; i ++) {
                if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        appSettings.bAllowShowContacts = true;

                        smsLabel.setEnabled(true);
                        smsLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        smsReadCheckBox.setEnabled(true);
                        smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

                        callLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
                        callCheckBox.setEnabled(true);
                        callCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                        callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                    } else {
                        appSettings.bAllowShowContacts = false;
                        contactsCheckBox.setChecked(false);
                        appSettings.smsReadEnabled = false;
                        appSettings.saveSmsRead();

                        smsLabel.setEnabled(false);
                        smsLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        smsReadCheckBox.setEnabled(false);
                        smsReadCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        smsReadCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));

                        callLabel.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        callCheckBox.setEnabled(false);
                        callCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        callCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                    }

                    appSettings.UpdateAllowShowContacts();
                } else if (permissions[i].equals(Manifest.permission.READ_SMS)) {
                    // Granting READ_SMS enables reading but stores sending as off, so sending has
                    // to be switched on by its own box afterwards.
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        appSettings.smsReadEnabled = true;
                        appSettings.saveSmsRead();
                        appSettings.smsSendEnabled = false;
                        appSettings.saveSmsSend();

                        if (dialogHelper.isSimReady()) {
                            smsSendCheckBox.setEnabled(true);
                            smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorPrimary));
                            smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                            smsNoteText.setTextColor(getResources().getColor(R.color.colorPrimary));
                        } else {
                            smsSendCheckBox.setEnabled(false);
                            smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                            smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                            smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        }
                    } else {
                        appSettings.smsReadEnabled = false;
                        appSettings.saveSmsRead();
                        appSettings.smsSendEnabled = false;
                        appSettings.saveSmsSend();
                        smsReadCheckBox.setChecked(false);
                        smsSendCheckBox.setChecked(false);
                        smsSendCheckBox.setEnabled(false);
                        smsSendCheckBox.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                        smsSendCheckBox.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSettingsLabelGrey)));
                        smsNoteText.setTextColor(getResources().getColor(R.color.colorSettingsLabelGrey));
                    }
                } else if (permissions[i].equals(Manifest.permission.SEND_SMS)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        appSettings.smsSendEnabled = true;
                    } else {
                        appSettings.smsSendEnabled = false;
                        smsSendCheckBox.setChecked(false);
                    }

                    appSettings.saveSmsSend();
                } else if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        appSettings.bAllowPhoneCall = true;
                    } else {
                        appSettings.bAllowPhoneCall = false;
                        callCheckBox.setChecked(false);
                    }

                    appSettings.UpdateAllowPhoneCall();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        if (pendingNotificationSync) {
            pendingNotificationSync = false;

            if (appSettings.IsNotificationServiceEnabled()) {
                notificationCheckBox.setChecked(true);
                appSettings.bAllowAccessNotifications = true;

                notificationTextCheckBox.setVisibility(View.VISIBLE);
                notificationFramePanel.setVisibility(View.VISIBLE);
                notificationNoteText.setVisibility(View.VISIBLE);
            } else {
                notificationCheckBox.setChecked(false);
                appSettings.bAllowAccessNotifications = false;
            }
        }

        super.onResume();
    }
}
