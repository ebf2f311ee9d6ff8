/*
 * Holds helpers for an Android activity: help and message dialogs, resolving content URIs to
 * names, sizes and file paths, classifying files by extension, and MediaStore queries for recent
 * files, media folders, thumbnails and durations. A Util is built around one Context, and its
 * constructor first records the root path of each mounted storage volume. The removable-storage
 * checks, folder listings, path relabelling and storage-size refreshes all read that list, with
 * index 0 taken as primary storage. Folder queries write into the shared lists alTargetFolders and
 * alFolderItems, so each call replaces what the previous call of its kind left there.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import androidx.loader.content.CursorLoader;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class Util {
    /**
     * Extension tables hold lowercase names with the leading dot, the same form GetExtension
     * returns once lowercased; a new entry must follow that form or the contains() checks in the
     * Is*File methods never match it.
     */
    private static final String[] aszImageFileExtention = {".jpg", ".jpeg", ".bmp", ".png", ".ico", ".gif", ".webp", ".tif", ".tiff" };
    private static final String[] aszVideoFileExtention = {".mp4", ".3gp", ".3gpp", ".mkv", ".webm" };
    private static final String[] aszAudioFileExtention = {".opus", ".mp3", ".m4a", ".ts", ".wav", ".mid", ".midi", ".aac", ".adt", ".adts", ".flac", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg" };
    private static final String[] aszTextFileExtention = {".txt"};
    private static final String[] aszMSWordFileExtention = {".doc", ".docx", ".docm", ".rtf"};
    private static final String[] aszMSExcelFileExtention = {".xls", ".xlsx", ".csv", ".xlsb", ".xlsm"};
    private static final String[] aszMSPowerpointFileExtention = {".ppt", ".pptx", ".pptm", ".ppsx"};
    private static final String[] aszAcrobatFileExtention = {".pdf"};
    private static final String[] aszArchiveFileExtention = {".zip", ".rar", ".7z", ".tar", ".arj", ".gz", ".gzip"};
    private static final String[] aszAndroidAPKFileExtention = {".apk"};

    /**
     * Context for every resolver query, system service and dialog here; several methods cast it to
     * Activity or MainActivity, so those methods need an activity context.
     */
    Context oContextMain = null;
    /**
     * Folders found by the last GetAll*folders call, internal first unless that call asked for
     * removable first; each such call clears it before filling it.
     */
    public ArrayList<FolderItem> alTargetFolders = null;
    /**
     * Files of one folder from the last LoadFolder*FilesByParentId call, in the order that call
     * requested; cleared at the start of each such call.
     */
    public ArrayList<PawItem> alFolderItems = null;
    /**
     * Root path of each mounted storage volume, filled by GetAllMountedPath; index 0 is read as
     * primary storage and any later index as removable by IsFileOrFolderInRemovableStorage,
     * IsAllRemovableStoragesAccessPermissionGranted and both StatFs refreshes.
     */
    public ArrayList<String> alAllMountedStoragePath = null;
    /**
     * StatFs objects are created once and then re-pointed with restat on later refreshes rather
     * than rebuilt each time.
     */
    private StatFs statFsPrimary = null;
    private StatFs statFsRemovable = null;
    /**
     * -1 means not yet computed. After a refresh the two Avail fields hold total minus available
     * bytes, that is used space, not free space.
     */
    public long lPrimaryStorageTotalSize = -1;
    public long lPrimaryStorageAvailSize = -1;
    public long lRemovableStorageTotalSize = -1;
    public long lRemovableStorageAvailSize = -1;

    /**
     * Fetched lazily by StatFsRefresh2 on API 26 and later, then reused on later refreshes.
     */
    StorageStatsManager storageStatsManager = null;

    /**
     * Mounted paths are resolved here first, because many methods walk alAllMountedStoragePath
     * without a null check; the target-folder list starts out empty.
     */
    Util(Context context) {
        oContextMain = context;

        GetAllMountedPath();

        if (alTargetFolders == null)
            alTargetFolders = new ArrayList<FolderItem>();
        else
            alTargetFolders.clear();
    }

    /**
     * Shows the non-cancelable settings help dialog with two tabs, connection and parameters.
     * iTransferType 0 selects station mode and any other value peer-to-peer mode. In station mode
     * iHelpPage 0 opens the connection tab and any other value the parameters tab, and
     * iConnectMethod, compared with the Settings.EStationConnectionMethod codes, picks which radio
     * button and diagram start checked. Only the OK button closes the dialog.
     */
    public void ShowSettingsHelpMsgBox(final int iTransferType, final int iHelpPage, final int iConnectMethod) {
        final Dialog dialog = new Dialog(oContextMain);
        dialog.setContentView(R.layout.help_settings);
        dialog.setCancelable(false);
        // The dialog is sized from the activity's display metrics, so oContextMain must be an
        // Activity or this cast throws ClassCastException.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) oContextMain).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The dialog is 20 pixels narrower than the screen, e.g. 1060 px on a 1080 px wide
        // display, and its height follows the content.
        lp.width = metrics.widthPixels - 20;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        final TextView lblTitle = (TextView) dialog.findViewById(R.id.lblTitle);
        final Button cmdHelpConnection = (Button) dialog.findViewById(R.id.cmdHelpConnection);
        final Button cmdHelpSettingsParams = (Button) dialog.findViewById(R.id.cmdHelpSettingsParams);
        final ProportionalImageView imgConnectionMethod = (ProportionalImageView) dialog.findViewById(R.id.imgConnectionMethod);
        final TextView lblNote = (TextView) dialog.findViewById(R.id.lblNote);
        final View lineSelectConnection = dialog.findViewById(R.id.lineSelectConnection);
        final View lineSelectSettingsParams = dialog.findViewById(R.id.lineSelectSettingsParams);
        final RadioGroup rgStationConnectMethod = (RadioGroup) dialog.findViewById(R.id.rgStationConnectMethod);
        // Switching connection method swaps the diagram and help text. The same three image and
        // text pairs are repeated in the tab handler and in the initial setup below, so an edit to
        // one pair must be made in all three places.
        rgStationConnectMethod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.optHelpConnectStationId:
                        imgConnectionMethod.setImageResource(R.drawable.connectionstationid);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station ID and Connect Password entered are correct.<br/><br/>3. The AndgetBytesroid device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                        break;
                    case R.id.optHelpConnectIPAddress:
                        imgConnectionMethod.setImageResource(R.drawable.connectionstationip);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station IP address and port. Use this method when internet connectivity is not available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station IP address/port and Connect Password entered are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                        break;
                    case R.id.optHelpConnectDirectMode:
                        imgConnectionMethod.setImageResource(R.drawable.connectiondirectmode);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)<br/><br/><strong>Important note</strong><br/><br/>- Direct mode connection (set mobile unit as Wi-Fi hotspot without internet connectivity) is supported for Android Oreo (8.0) or later. <br/><br/>- For security reason, Android system restricted that this hotspot connection can be run once per app instance.<br/><br/>- Direct mode is the fastest compare with connection through Station ID or Station IP address.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the Direct Mode connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its connection method should be <b>Direct Mode</b>.<br/><br/>2. Ensure the wireless interface of the Windows PC to obtain IP address automatically using DHCP.<br/><br/>3. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                        break;
                }
                // Keeps the diagram visible after a switch even if the image view had been hidden
                // by the parameters tab.
                imgConnectionMethod.setVisibility(View.VISIBLE);
            }
        });

        // Connection tab moves the underline here. In station mode the radio group stays and the
        // content follows the currently checked button, where anything other than the ID and IP
        // buttons falls to direct mode; in P2P mode the radio group is removed and one fixed
        // diagram and note are shown.
        cmdHelpConnection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lineSelectConnection.setVisibility(View.VISIBLE);
                lineSelectSettingsParams.setVisibility(View.INVISIBLE);
                if (iTransferType == 0) {
                    rgStationConnectMethod.setVisibility(View.VISIBLE);
                    imgConnectionMethod.setVisibility(View.VISIBLE);
                    if (rgStationConnectMethod.getCheckedRadioButtonId() == R.id.optHelpConnectStationId) {
                        imgConnectionMethod.setImageResource(R.drawable.connectionstationid);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station ID and Connect Password entered are correct.<br/><br/>3. The AndgetBytesroid device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                    }
                    else if (rgStationConnectMethod.getCheckedRadioButtonId() == R.id.optHelpConnectIPAddress) {
                        imgConnectionMethod.setImageResource(R.drawable.connectionstationip);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station IP address and port. Use this method when internet connectivity is not available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station IP address/port and Connect Password entered are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                    }
                    else {
                        imgConnectionMethod.setImageResource(R.drawable.connectiondirectmode);
                        lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)<br/><br/><strong>Important note</strong><br/><br/>- Direct mode connection (set mobile unit as Wi-Fi hotspot without internet connectivity) is supported for Android Oreo (8.0) or later. <br/><br/>- For security reason, Android system restricted that this hotspot connection can be run once per app instance.<br/><br/>- Direct mode is the fastest compare with connection through Station ID or Station IP address.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the Direct Mode connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its connection method should be <b>Direct Mode</b>.<br/><br/>2. Ensure the wireless interface of the Windows PC to obtain IP address automatically using DHCP.<br/><br/>3. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                    }
                }
                else {
                    // GONE rather than INVISIBLE, so the hidden radio group gives up its space in
                    // P2P mode.
                    rgStationConnectMethod.setVisibility(View.GONE);
                    imgConnectionMethod.setVisibility(View.VISIBLE);
                    imgConnectionMethod.setImageResource(R.drawable.connectionp2p);
                    lblNote.setText(Html.fromHtml("Under P2P (Peer to Peer) mode, two mobile devices running MobileSync App can transfer files to each other through Wi-Fi Direct.  It does not require mobile data or connect to wireless access point nearby."));
                }
            }
        });

        // Parameters tab hides the radio group and diagram and shows a text-only note; station
        // mode gets the full parameter list, P2P mode only the friendly-name entry.
        cmdHelpSettingsParams.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lineSelectConnection.setVisibility(View.INVISIBLE);
                lineSelectSettingsParams.setVisibility(View.VISIBLE);
                rgStationConnectMethod.setVisibility(View.GONE);
                imgConnectionMethod.setVisibility(View.GONE);
                if (iTransferType == 0)
                    lblNote.setText(Html.fromHtml("<strong>Station ID</strong><br/>Enter station id (6 characters) displaying in MobileSync Station software running in Windows platform. Enter this parameter when connection to MobileSync Station is through Station ID.<br/><br/>Use below link to download <Strong>MobileSync Station</Strong> for Windows.<BR/><BR/><a href=\"http://www.vendor.example/product/\">http://www.vendor.example/product</a><BR/><BR/><strong>Station IP Address</strong><br/>Enter IP address of Windows system which MobileSync Station software is running on. Enter this parameter when connection to MobileSync Station is through Station IP address.<br/><br/><strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device.<br/><br/><strong>Connect Password</strong><br/>The connect password (4 - 16 characters) configured in target MobileSync Station software.<br/><br/><strong>Sync folders</strong><br/>Click the icon to the right to enter sync folders settings page. Sync folders provide files and folders auto syc functions between Windows and mobile device.<br/><br/>Sync Folder is supported for Android Marshmallow (6.0) or later.<br/><br/><strong>Watch folders</strong><br/>Click the icon to the right to enter watch folders settings page. Any new files created in target watch folders will be added to send list and ready to transfer to MobileSync Station software running in Windows platform.<br/><br/><strong>For Watch folders files transferred successfully to station</strong><br/>Select this option to schedule remove these files from the Android system. By default this option is disabled.<br/><br/><strong>Permission to access SD card</strong><br/>By Android policy, user is required to grant MobileSync App explicit permission to access the removable SD card in the device. Operation such as schedule file removal within MobileSync App requires this permission.<br/><br/><strong>Password protect items when transferred to MobileSync Station</strong><br/>When this feature is enabled with a password, all items transferred successfully to MobileSync Station will be password protected. To restore the protected items, same password must be provided.<br/><br/>Protected password can be configured when send list is empty.<br/><br/><strong>Auto start</strong><br/>Enable this option to automatically start MobileSync App as background service (Watch Folders and files transfer operations) when Android device boot up. This option is for Station mode only. Ensure that Station ID, Friendly name and Connect password are entered correctly."));
                else
                    lblNote.setText(Html.fromHtml("<strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device."));
            }
        });

        ((Button) dialog.findViewById(R.id.cmdOk)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The initial state mirrors what the matching tab button would show, so the dialog opens
        // on the requested page without a click.
        if (iTransferType == 0) {
            lblTitle.setText(Html.fromHtml("<strong>Help - Station mode</strong>"));
            cmdHelpConnection.setText("Station connection");
            if (iHelpPage == 0) {
                lineSelectConnection.setVisibility(View.VISIBLE);
                lineSelectSettingsParams.setVisibility(View.INVISIBLE);
                rgStationConnectMethod.setVisibility(View.VISIBLE);
                imgConnectionMethod.setVisibility(View.VISIBLE);
                if (iConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID.getCode()) {
                    // check() fires the listener above when the selection changes, and that
                    // listener applies the same image and note that the next lines set.
                    rgStationConnectMethod.check(R.id.optHelpConnectStationId);
                    imgConnectionMethod.setImageResource(R.drawable.connectionstationid);
                    lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station ID and Connect Password entered are correct.<br/><br/>3. The AndgetBytesroid device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                }
                else if (iConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP.getCode()) {
                    rgStationConnectMethod.check(R.id.optHelpConnectIPAddress);
                    imgConnectionMethod.setImageResource(R.drawable.connectionstationip);
                    lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station IP address and port. Use this method when internet connectivity is not available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>RUNNING</b>.<br/><br/>2. Check the Station connection method and ensure the Station IP address/port and Connect Password entered are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                }
                else {
                    // Any connect-method code other than the station-ID and station-IP codes lands
                    // on direct mode.
                    rgStationConnectMethod.check(R.id.optHelpConnectDirectMode);
                    imgConnectionMethod.setImageResource(R.drawable.connectiondirectmode);
                    lblNote.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)<br/><br/><strong>Important note</strong><br/><br/>- Direct mode connection (set mobile unit as Wi-Fi hotspot without internet connectivity) is supported for Android Oreo (8.0) or later. <br/><br/>- For security reason, Android system restricted that this hotspot connection can be run once per app instance.<br/><br/>- Direct mode is the fastest compare with connection through Station ID or Station IP address.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the Direct Mode connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its connection method should be <b>Direct Mode</b>.<br/><br/>2. Ensure the wireless interface of the Windows PC to obtain IP address automatically using DHCP.<br/><br/>3. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>"));
                }
                imgConnectionMethod.setVisibility(View.VISIBLE);
            }
            else {
                // Any iHelpPage other than 0 opens straight on the parameters tab in station mode.
                lineSelectConnection.setVisibility(View.INVISIBLE);
                lineSelectSettingsParams.setVisibility(View.VISIBLE);
                rgStationConnectMethod.setVisibility(View.GONE);
                imgConnectionMethod.setVisibility(View.GONE);
                lblNote.setText(Html.fromHtml("<strong>Station ID</strong><br/>Enter station id (6 characters) displaying in MobileSync Station software running in Windows platform. Enter this parameter when connection to MobileSync Station is through Station ID.<br/><br/>Use below link to download <Strong>MobileSync Station</Strong> for Windows.<BR/><BR/><a href=\"http://www.vendor.example/product/\">http://www.vendor.example/product</a><BR/><BR/><strong>Station IP Address</strong><br/>Enter IP address of Windows system which MobileSync Station software is running on. Enter this parameter when connection to MobileSync Station is through Station IP address.<br/><br/><strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device.<br/><br/><strong>Connect Password</strong><br/>The connect password (4 - 16 characters) configured in target MobileSync Station software.<br/><br/><strong>Sync folders</strong><br/>Click the icon to the right to enter sync folders settings page. Sync folders provide files and folders auto syc functions between Windows and mobile device.<br/><br/>Sync Folder is supported for Android Marshmallow (6.0) or later.<br/><br/><strong>Watch folders</strong><br/>Click the icon to the right to enter watch folders settings page. Any new files created in target watch folders will be added to send list and ready to transfer to MobileSync Station software running in Windows platform.<br/><br/><strong>For Watch folders files transferred successfully to station</strong><br/>Select this option to schedule remove these files from the Android system. By default this option is disabled.<br/><br/><strong>Permission to access SD card</strong><br/>By Android policy, user is required to grant MobileSync App explicit permission to access the removable SD card in the device. Operation such as schedule file removal within MobileSync App requires this permission.<br/><br/><strong>Password protect items when transferred to MobileSync Station</strong><br/>When this feature is enabled with a password, all items transferred successfully to MobileSync Station will be password protected. To restore the protected items, same password must be provided.<br/><br/>Protected password can be configured when send list is empty.<br/><br/><strong>Auto start</strong><br/>Enable this option to automatically start MobileSync App as background service (Watch Folders and files transfer operations) when Android device boot up. This option is for Station mode only. Ensure that Station ID, Friendly name and Connect password are entered correctly."));
            }
        }
        else {
            // Peer-to-peer mode ignores iHelpPage and iConnectMethod and always opens on the
            // connection tab.
            lblTitle.setText(Html.fromHtml("<strong>Help</strong> - P2P mode"));
            cmdHelpConnection.setText("P2P connection");
            lineSelectConnection.setVisibility(View.VISIBLE);
            lineSelectSettingsParams.setVisibility(View.INVISIBLE);
            rgStationConnectMethod.setVisibility(View.GONE);
            imgConnectionMethod.setVisibility(View.VISIBLE);
            imgConnectionMethod.setImageResource(R.drawable.connectionp2p);
            lblNote.setText(Html.fromHtml("Under P2P (Peer to Peer) mode, two mobile devices running MobileSync App can transfer files to each other through Wi-Fi Direct.  It does not require mobile data or connect to wireless access point nearby."));
        }

        dialog.show();
    }

    /**
     * Shows the first-run notice, with szMsg rendered as HTML in a title-less window stretched to
     * full width. Pressing OK works on the activity's state: settings are created and reloaded,
     * bFirstTimeRun is cleared and a toast asks for setup, then the dialog closes. oContextMain
     * must be a MainActivity for the cast inside the handler.
     */
    public void ShowFirstTimeRunMsgBox(String szTitle, String szMsg) {
        final Dialog dialog = new Dialog(oContextMain);
        // requestWindowFeature must come before setContentView; Android throws when a window
        // feature is requested after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_first_time_run);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        TextView lblNote = (TextView) dialog.findViewById(R.id.lblNote);
        lblNote.setText(Html.fromHtml(szMsg));
        ((Button) dialog.findViewById(R.id.cmdOk)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity ma = (MainActivity) oContextMain;
                // Order here: new settings are created, then reloaded, and only after both is the
                // first-run flag cleared.
                ma.oSettings.CreateNew();
                ma.oSettings.ReloadAll();
                ma.bFirstTimeRun = false;
                Toast toast = Toast.makeText(ma, "Please configure Station ID, Connect Password and Friendly name in Settings page.", Toast.LENGTH_LONG);
                toast.show();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a modal alert whose title and message are both parsed as HTML. Back and outside
     * touches do not close it; only the Okay button does, and its empty handler relies on
     * AlertDialog closing itself after any button click.
     */
    public void ShowMsgBox(String szTitle, String szMsg) {
        AlertDialog.Builder oAlertDailogBuilder = new AlertDialog.Builder(oContextMain);
        oAlertDailogBuilder.setTitle(Html.fromHtml(szTitle)).setMessage(Html.fromHtml(szMsg))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alert = oAlertDailogBuilder.create();
        alert.show();
        // The message TextView exists only once show() has built the dialog, so the link movement
        // method that makes anchors in szMsg clickable is attached after show().
        TextView messageView = (TextView) alert.findViewById(android.R.id.message);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Starts a background download only when the URI path ends in one of five image extensions,
     * compared in lower case, so a path ending in "/A.PNG" qualifies while one ending in ".webp"
     * is silently ignored. The worker runs as a daemon thread, so it does not hold the process
     * open on exit.
     */
    public void DownloadImageFromUrl(Uri uri) {
        String szUri = uri.getPath().toLowerCase();
        if (szUri.endsWith(".jpg") || szUri.endsWith(".jpeg") || szUri.endsWith(".bmp") || szUri.endsWith(".png") || szUri.endsWith(".gif")) {
            DownloadImageUrlThread downloadImageUrlRead = new DownloadImageUrlThread(oContextMain, uri);
            downloadImageUrlRead.setDaemon(true);
            downloadImageUrlRead.start();
        }
    }

    /**
     * Maps an absolute file path to its MediaStore image content URI by matching the DATA column
     * exactly; a row with _ID 57 yields the external images URI with "/57" appended. Returns null
     * when no row matches or no cursor comes back, closing the cursor on both paths.
     */
    public Uri getImageContentUriFromPath(String imagePath) {
        Cursor cursor = oContextMain.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + " = ?", new String[]{imagePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Reads OpenableColumns.SIZE from the first row the provider returns. Any failure, such as a
     * null cursor, an empty result or a missing size column, is caught and reported as -1, which
     * callers can tell apart from a real size of 0.
     */
    public long getFileSizeFromUri(Uri uri) {
        try {
            Cursor returnCursor = oContextMain.getContentResolver().query(uri, null, null, null, null);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            long size = returnCursor.getLong(sizeIndex);
            returnCursor.close();
            return size;
        }
        catch (Exception ex) {
        }
        return -1;
    }

    /**
     * Returns the provider's display name, adding an extension derived from the URI's MIME type
     * when the name lacks a fitting one. Example: name "IMG_1" with type image/jpeg maps to
     * extension "jpg" and becomes "IMG_1.jpg", while "photo.jpeg" stays as it is because "jpeg"
     * maps back to image/jpeg. Any exception during the lookup returns an empty string.
     */
    public String getFilenameFromUri(Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = oContextMain.getContentResolver().query(uri, null, null, null, null);
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            result = cursor.getString(nameIndex);
            cursor.close();
            String szMimeType = oContextMain.getContentResolver().getType(uri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(szMimeType);
            // The dot is stripped so the name's extension can be fed to getMimeTypeFromExtension;
            // a name with no dot yields an empty string here.
            String szNameExtension = GetExtension(result).toLowerCase().replace(".", "");
            // Both tests must fail before an extension is appended: the name does not already end
            // with the MIME-derived extension, and its own extension does not map to the same MIME
            // type.
            if (result.toLowerCase().endsWith(extension.toLowerCase()) == false && szMimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(szNameExtension)) == false)
                result = result + "." + extension;
        }
        catch (Exception ex) {
            return "";
        }
        return result;
    }

    /**
     * Resolves an image URI to a filesystem path. file: URIs return their path directly. Other
     * URIs are queried once, and the text in column 0 of the first row is cut after its last
     * colon, e.g. "image:1234" gives "1234"; that value is then looked up as _ID in the external
     * images table to read its DATA path. Any failure returns an empty string.
     */
    public String getImagePathFromUri(Uri uri) {
        try {
            String[] proj = null;
            Cursor cursor = null;
            String selectedImagePath = "";

            if (uri.getScheme().toLowerCase().equals("file"))
                return (uri.getPath());
            else {
                cursor = oContextMain.getContentResolver().query(uri, proj, null, null, null);
                cursor.moveToFirst();
                String documentId = cursor.getString(0);
                // lastIndexOf gives -1 when there is no colon, so the +1 makes substring start at
                // 0 and the whole value is kept.
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cursor.close();
                cursor = oContextMain.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Images.Media._ID + " = ? ", new String[]{documentId}, null);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            }

            return (selectedImagePath);
        }
        catch (Exception ex) {
            return ("");
        }
    }

    /**
     * Same two-step resolution as getImagePathFromUri, but the id is looked up in the external
     * video table; file: URIs return their path and any failure returns an empty string.
     */
    public String getVideoPathFromUri(Uri uri) {
        try {
            String[] proj = null;
            Cursor cursor = null;
            String selectedImagePath = "";

            if (uri.getScheme().toLowerCase().equals("file"))
                return (uri.getPath());
            else {
                cursor = oContextMain.getContentResolver().query(uri, proj, null, null, null);
                cursor.moveToFirst();
                String documentId = cursor.getString(0);
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cursor.close();
                cursor = oContextMain.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Video.Media._ID + " = ? ", new String[]{documentId}, null);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                cursor.close();
            }

            return (selectedImagePath);
        }
        catch (Exception ex) {
            return ("");
        }
    }

    /**
     * Same two-step resolution as getImagePathFromUri against the external audio table; file: URIs
     * return their path and any failure returns an empty string.
     */
    public String getAudioPathFromUri(Uri uri) {
        try {
            String[] proj = null;
            Cursor cursor = null;
            String selectedImagePath = "";

            if (uri.getScheme().toLowerCase().equals("file"))
                return (uri.getPath());
            else {
                cursor = oContextMain.getContentResolver().query(uri, proj, null, null, null);
                cursor.moveToFirst();
                String documentId = cursor.getString(0);
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cursor.close();
                cursor = oContextMain.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.Audio.Media._ID + " = ? ", new String[]{documentId}, null);
                cursor.moveToFirst();
                selectedImagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                cursor.close();
            }

            return (selectedImagePath);
        }
        catch (Exception ex) {
            return ("");
        }
    }

    /**
     * Epoch milliseconds for now shifted by iDayAdd calendar days in the default time zone;
     * negative values move back, so -7 gives one week ago. Calendar.add shifts by calendar date,
     * so across a daylight-saving change the result can differ from iDayAdd times 86,400,000 ms.
     */
    static long GetNowInMilliSec(int iDayAdd) {
        Calendar c = Calendar.getInstance();

        if (iDayAdd != 0)
            c.add(Calendar.DATE, iDayAdd);
        return (c.getTimeInMillis());
    }

    /**
     * Same day shift as GetNowInMilliSec, returned as a Date.
     */
    static Date GetNow(int iDayAdd) {
        Calendar c = Calendar.getInstance();

        if (iDayAdd != 0)
            c.add(Calendar.DATE, iDayAdd);
        return (c.getTime());
    }

    /**
     * 14-digit local timestamp, year through seconds, of now shifted by iDayAdd days; the
     * fixed-width digits make such strings sort in time order.
     */
    public String GetNowDateTimeString(int iDayAdd) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

        return (dateformat.format(GetNow(iDayAdd)));
    }

    /**
     * 8-digit year, month and day of now shifted by iDayAdd days, with no time part.
     */
    public String GetNowDateString(int iDayAdd) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");

        return (dateformat.format(GetNow(iDayAdd)));
    }

    /**
     * 24-hour time of the current instant with milliseconds and no date part.
     */
    public String GetNowTimeString() {
        SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss.SSS");

        return (dateformat.format(GetNow(0)));
    }

    /**
     * Returns the text from the last dot to the end, dot included and case kept, so "clip.MP4"
     * gives ".MP4"; with no dot it returns the empty literal.
     */
    public String GetExtension(String szFilePathName) {
        if (szFilePathName.lastIndexOf(".") >= 0)
            return (szFilePathName.substring(szFilePathName.lastIndexOf(".")));
        else
            return ("");
    }

    /**
     * Matches the lowercased extension against the image table, so "IMG.JPG" counts as an image
     * and a name without a dot never does. The other Is*File methods below follow the same
     * pattern, each with its own table.
     */
    public boolean IsImageFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszImageFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsVideoFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszVideoFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    /**
     * ".ts" is in the audio table, so such files are classified as audio here and never as video.
     */
    public boolean IsAudioFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszAudioFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsTextFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszTextFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsAcrobatFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszAcrobatFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsMSPowerpointFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszMSPowerpointFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    /**
     * ".csv" is in the Excel table, so comma-separated files count as spreadsheets and therefore
     * as documents in LatestAllDocumentPathInDevice.
     */
    public boolean IsMSExcelFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszMSExcelFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    /**
     * ".rtf" counts as a Word file, so rich-text files fall into the document group as well.
     */
    public boolean IsMSWordFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszMSWordFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsArchiveFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszArchiveFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    public boolean IsAPKFile(String szFilePathName) {
        String szExtension = GetExtension(szFilePathName);

        if (szExtension != "") {
            if (Arrays.asList(aszAndroidAPKFileExtention).contains(szExtension.toLowerCase()))
                return (true);
            else
                return (false);
        }
        else
            return (false);
    }

    // mobilesync_quicktext*.txt
    public boolean IsQuickTextFile(String szFilePathName) {
        // Compares the whole lowercased string, so it expects a bare file name; a value that
        // begins with a directory path never matches the prefix.
        if (szFilePathName.toLowerCase().startsWith("mobilesync_quicktext") && szFilePathName.toLowerCase().endsWith(".txt"))
            return (true);
        else
            return (false);
    }

    /**
     * Treats anything outside the primary volume as removable. Paths under /data/, and every path
     * when fewer than two volumes are mounted, count as internal; otherwise a path is removable
     * unless it contains the index-0 root. With roots "/storage/emulated/0" and "/storage/SDCARD",
     * "/storage/SDCARD/DCIM/a.jpg" gives true and "/storage/emulated/0/DCIM/a.jpg" gives false.
     */
    public boolean IsFileOrFolderInRemovableStorage(String szFilePathOrFolderName) {
        if (szFilePathOrFolderName.startsWith("/data/"))
            return (false);

        if (alAllMountedStoragePath == null)
            return (false);
        else if (alAllMountedStoragePath.size() <= 1)
            return (false);
        else {
            if (szFilePathOrFolderName.contains(alAllMountedStoragePath.get(0)))
                return(false);
            else
                return (true);
        }
    }

    /**
     * Rebuilds alAllMountedStoragePath from scratch. On API 23 and later each app-specific
     * external directory, shaped like "<volume>/Android/data/<package>/files", is cut just before
     * "/Android/data" to recover the volume root, keeping the order getExternalFilesDirs returns,
     * which puts primary storage first. With only one volume, or below API 23, the single entry is
     * the primary external storage directory.
     */
    public void GetAllMountedPath() {
        if (alAllMountedStoragePath == null)
            alAllMountedStoragePath = new ArrayList<String>();
        else
            alAllMountedStoragePath.clear();

        if (Build.VERSION.SDK_INT >= 23) {
            File[] externalStorageVolumes = oContextMain.getExternalFilesDirs(null);
            if (externalStorageVolumes.length <= 1) {
                alAllMountedStoragePath.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            else {
                for (File f : externalStorageVolumes) {
                    // getExternalFilesDirs returns null for a volume that is not currently
                    // available; such slots are skipped, so list indices can differ from array
                    // indices.
                    if (f == null)
                        continue;
                    int iPathEndIndex = f.getAbsolutePath().lastIndexOf("/Android/data");
                    // Directories without an "/Android/data" segment are left out of the list.
                    if (iPathEndIndex >= 0) {
                        String szMountedPath = f.getAbsolutePath().substring(0, iPathEndIndex);
                        try {
                            alAllMountedStoragePath.add(szMountedPath);
                        } catch (Exception ex) {}
                    }
                }
            }
        }
        else {
            alAllMountedStoragePath.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }

    /**
     * Returns the first mounted root that prefixes the path, or null when none does;
     * "/storage/SDCARD/Music/x.mp3" with that volume mounted gives "/storage/SDCARD".
     * GetAllMountedPath must have run, since the list is iterated without a null check.
     */
    public String getFileFolderMountStoragePath(String szFilePathOrFolderName) {
        for (String szMountedPath : alAllMountedStoragePath) {
            if (szFilePathOrFolderName.startsWith(szMountedPath))
                return (szMountedPath);
        }

        return (null);
    }

    // Newest files in MediaStore first, skipping hidden paths; stops once iMaxFile items are collected.
    public ArrayList LatestAllFilePathInDevice(int iMaxFile) {
        // Only DATE_ADDED and DATA are read back. DATE_ADDED is MediaStore's seconds since the
        // epoch and is copied into each item's dateAdded without conversion.
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, //ID
                MediaStore.Files.FileColumns.DISPLAY_NAME, // display name
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String orderByAlbum = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        Cursor c = oContextMain.getContentResolver().query(
                contentUri,
                projection,
                null,
                null,
                orderByAlbum);
        // Stays null when the query returns no cursor or no rows, so callers must check for null
        // rather than for an empty list.
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                // Any path with a segment that starts with a dot, such as
                // "/sdcard/.thumbnails/x.jpg", is treated as hidden. Inside a do-while, continue
                // jumps to the moveToNext() condition, so a skipped row still advances the cursor.
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                // Rows whose file is gone from disk are dropped, and the size comes from the file
                // itself rather than from the MediaStore row.
                if (oFileObj.exists()) {
                    oFile = new PawItem();
                    oFile.uri = szFilePath;
                    oFile.dateAdded = c.getLong(iDateColumn);
                    oFile.fileSize = oFileObj.length();

                    alFiles.add(oFile);
                }
                // The limit counts collected items, not scanned rows, so skipped rows do not use
                // it up; scanning stops as soon as iMaxFile items are held.
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Video-table form of the newest-first scan: rows are ordered by DATE_ADDED descending, hidden
     * paths and missing files are skipped, at most iMaxFile items are kept, and null comes back
     * when there are no rows.
     */
    public ArrayList LatestAllVideoFilePathInDevice(int iMaxFile) {
        String[] projection = {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATA
        };
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor c = oContextMain.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_ADDED + " DESC");
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Video.Media.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                if (oFileObj.exists()) {
                    oFile = new PawItem();
                    oFile.uri = szFilePath;
                    oFile.dateAdded = c.getLong(iDateColumn);
                    oFile.fileSize = oFileObj.length();

                    alFiles.add(oFile);
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Image-table form of the newest-first scan, with the same hidden-path and missing-file skips,
     * the same iMaxFile limit and the same null result when there are no rows.
     */
    public ArrayList LatestAllImageFilePathInDevice(int iMaxFile) {
        String[] projection = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATA
        };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor c = oContextMain.getContentResolver().query(
                uri,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                if (oFileObj.exists()) {
                    oFile = new PawItem();
                    oFile.uri = szFilePath;
                    oFile.dateAdded = c.getLong(iDateColumn);
                    oFile.fileSize = oFileObj.length();

                    alFiles.add(oFile);
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Scans every file in the external Files table, newest first, and keeps regular files whose
     * names have an extension in the audio table. Classification is by extension, not by
     * MediaStore's MEDIA_TYPE, so an audio file indexed under another media type is still
     * included.
     */
    public ArrayList LatestAllAudioFilePathInDevice2(int iMaxFile) {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, //ID
                MediaStore.Files.FileColumns.DISPLAY_NAME, // display name
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String orderByAlbum = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        Cursor c = oContextMain.getContentResolver().query(
                contentUri,
                projection,
                null,
                null,
                orderByAlbum);
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                if (oFileObj.exists() && oFileObj.isFile()) {
                    String szFileName = oFileObj.getName();

                    if (IsAudioFile(szFileName)) {
                        oFile = new PawItem();
                        oFile.uri = szFilePath;
                        oFile.dateAdded = c.getLong(iDateColumn);
                        oFile.fileSize = oFileObj.length();

                        alFiles.add(oFile);
                    }
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Lets the provider filter rows with MEDIA_TYPE equal to the audio type, newest first. Unlike
     * the other Latest* scans it skips neither dotted hidden paths nor non-regular entries; a row
     * only needs its path to exist.
     */
    public ArrayList LatestAllAudioFilePathInDevice(int iMaxFile) {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, //ID
                MediaStore.Files.FileColumns.DISPLAY_NAME, // display name
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String orderByAlbum = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        // The media-type constant is concatenated into the selection as a number, so the query
        // needs no selection arguments.
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        Cursor c = oContextMain.getContentResolver().query(
                contentUri,
                projection,
                whereClause,
                null,
                orderByAlbum);
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                File oFileObj = new File(c.getString(iDataColumn));
                if (oFileObj.exists()) {
                    oFile = new PawItem();
                    oFile.uri = c.getString(iDataColumn);
                    oFile.dateAdded = c.getLong(iDateColumn);
                    oFile.fileSize = oFileObj.length();

                    alFiles.add(oFile);
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Scans all external files newest first and keeps regular, non-hidden files whose extension is
     * in the Word, Acrobat, Excel, PowerPoint or text tables; "report.PDF" qualifies, "notes.md"
     * does not. At most iMaxFile items are kept, and null comes back when the query yields no
     * rows.
     */
    public ArrayList LatestAllDocumentPathInDevice(int iMaxFile) {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, //ID
                MediaStore.Files.FileColumns.DISPLAY_NAME, // display name
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String orderByAlbum = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        Cursor c = oContextMain.getContentResolver().query(
                contentUri,
                projection,
                null,
                null,
                orderByAlbum);
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                if (oFileObj.exists() && oFileObj.isFile()) {
                    String szFileName = oFileObj.getName();

                    if (IsMSWordFile(szFileName) || IsAcrobatFile(szFileName) || IsMSExcelFile(szFileName) ||
                            IsMSPowerpointFile(szFileName) || IsTextFile(szFileName)) {
                        oFile = new PawItem();
                        oFile.uri = szFilePath;
                        oFile.dateAdded = c.getLong(iDateColumn);
                        oFile.fileSize = oFileObj.length();

                        alFiles.add(oFile);
                    }
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Collects files that are neither documents nor media. The provider first limits rows to
     * MEDIA_TYPE_NONE, then any file whose extension falls in a document, image, video or audio
     * table is dropped; "backup.zip" and "app.apk" are kept, while a ".txt" or ".jpg" indexed
     * without a media type is not.
     */
    public ArrayList LatestAllOthersPathInDevice(int iMaxFile) {
        String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID, //ID
                MediaStore.Files.FileColumns.DISPLAY_NAME, // display name
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String orderByAlbum = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        Cursor c = oContextMain.getContentResolver().query(
                contentUri,
                projection,
                whereClause,
                null,
                orderByAlbum);
        ArrayList alFiles = null;

        if (c != null && c.moveToFirst()) {
            int iDateColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
            int iDataColumn = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            String szFilePath = "";

            alFiles = new ArrayList();

            do {
                PawItem oFile = null;

                szFilePath = c.getString(iDataColumn);
                if (szFilePath.indexOf("/.") >= 0)
                    continue;
                File oFileObj = new File(szFilePath);
                if (oFileObj.exists() && oFileObj.isFile()) {
                    String szFileName = oFileObj.getName();

                    // The empty branch is the exclusion; only names that match none of these
                    // tables reach the else branch and are collected.
                    if (IsMSWordFile(szFileName) || IsAcrobatFile(szFileName) || IsMSExcelFile(szFileName) ||
                            IsMSPowerpointFile(szFileName) || IsTextFile(szFileName) || IsImageFile(szFileName)
                            || IsVideoFile(szFileName) || IsAudioFile(szFileName)) {
                    }
                    else {
                        oFile = new PawItem();
                        oFile.uri = szFilePath;
                        oFile.dateAdded = c.getLong(iDateColumn);
                        oFile.fileSize = oFileObj.length();

                        alFiles.add(oFile);
                    }
                }
                if (alFiles.size() >= iMaxFile)
                    break;
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        return (alFiles);
    }

    /**
     * Returns the DATA path from the first row of the bucket-grouped image query, where buckets
     * are ordered by their newest DATE_TAKEN, or null when the query yields nothing.
     */
    public String LatestImageFilePathInDevice() {
        String[] projection = {
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA
        };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The selection closes the provider's WHERE parenthesis to group rows by bucket
        Cursor c = oContextMain.getContentResolver().query(
                uri,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ")" + " DESC");
        String szFilePath = null;

        if (c != null && c.moveToFirst()) {
            int iBucketNameColumn = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int iDateColumn = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int iDataColumn = c.getColumnIndex(MediaStore.Images.Media.DATA);
            int iFolderIDColumn = c.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);

            szFilePath = c.getString(iDataColumn);
        }
        if (c != null)
            c.close();

        return (szFilePath);
    }

    /**
     * Video counterpart of LatestImageFilePathInDevice: buckets are grouped and ordered by newest
     * DATE_TAKEN, and the DATA path of the first row is returned, or null when nothing matches.
     */
    public String LatestVideoFilePathInDevice() {
        String[] projection = {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA
        };
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // The selection closes the provider's WHERE parenthesis to group rows by bucket
        Cursor c = oContextMain.getContentResolver().query(
                uri,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ")" + " DESC");
        String CurrentFolder = "";
        String info;
        String szFilePath = null;

        if (c != null && c.moveToFirst()) {
            int iBucketNameColumn = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            int iDateColumn = c.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            int iDataColumn = c.getColumnIndex(MediaStore.Video.Media.DATA);
            int iFolderIDColumn = c.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);

            CurrentFolder = c.getString(iBucketNameColumn);
            info = c.getString(iDateColumn);
            szFilePath = c.getString(iDataColumn);
            int iFolderID = c.getInt(iFolderIDColumn);
        }
        if (c != null)
            c.close();

        return (szFilePath);
    }

    /**
     * Looks up the video row whose DATA equals szURI exactly and returns its DURATION in
     * milliseconds, or 0 when no row matches. The argument has to be an absolute file path as
     * stored in MediaStore, not a content URI string.
     */
    public long GetVideoDurationFromMediaStore(String szURI) {
        String MEDIA_DATA = MediaStore.Video.Media.DATA;
        String[] PROJECTION = new String[]{MediaStore.Video.VideoColumns.DURATION, MEDIA_DATA};
        String[] selectionArgs = new String[] {szURI};
        
        Cursor c = oContextMain.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MEDIA_DATA + "=?", selectionArgs, null);
        long lDuration = 0;
        
        if (c.moveToFirst()) // count is expected to be 1
            lDuration = c.getLong(0);
        
        c.close();
        
        return (lDuration);
    }

    /**
     * True when the path exists and sits directly at a volume root: a directory must equal a
     * mounted root, and a file must have one as its parent. With "/storage/emulated/0" mounted,
     * "/storage/emulated/0/a.txt" is true and "/storage/emulated/0/DCIM/a.txt" is false; a path
     * that does not exist is always false.
     */
    public boolean IsFolderFileInRoot(String szFolderFilePath) {
        File oFile = null;
        File oFolder = null;

        oFile = new File(szFolderFilePath);
        if (oFile.exists() == false)
            return (false);
        for (String szMountedPath : alAllMountedStoragePath) {
            oFolder = new File(szMountedPath);
            if (oFile.isDirectory()) {
                if (oFolder.getAbsolutePath().equals(oFile.getAbsolutePath()))
                    return (true);
            }
            else {
                if (oFolder.getAbsolutePath().equals(oFile.getParent()))
                    return (true);
            }
        }

        return (false);
    }

    // /Internal storage; /Removable storage
    public String GetFixStorageNameFolderFilePath(String szFolderFilePath) {
        // Swaps the mounted-root prefix for a display label, so "/storage/emulated/0/DCIM/a.jpg"
        // becomes "/Internal storage/DCIM/a.jpg". Only the first matching root is replaced, and a
        // path under no mounted root comes back unchanged.
        if (alAllMountedStoragePath != null) {
            for (String szMountedPath : alAllMountedStoragePath) {
                // indexOf equal to 0 works as a prefix test on the mounted root.
                if (szFolderFilePath.indexOf(szMountedPath) == 0)  {
                    // The label comes from the removable-storage rule, not from which position in
                    // the list the matching root holds.
                    if (IsFileOrFolderInRemovableStorage(szFolderFilePath))
                        szFolderFilePath = "/Removable storage" + szFolderFilePath.substring(szMountedPath.length());
                    else
                        szFolderFilePath = "/Internal storage" + szFolderFilePath.substring(szMountedPath.length());
                    break;
                }
            }
        }

        return (szFolderFilePath);
    }

    /**
     * Rebuilds alTargetFolders with one FolderItem per folder that holds indexed images, each
     * carrying the folder name, a sample file path, the parent id and the image count. Removable
     * folders are gathered apart and then placed in front of or after the internal ones according
     * to bRemovableStorageFirst. Folders directly at a volume root get a storage label and are
     * included only when bShowStorageRoot is true.
     */
    public void GetAllImagefolders(boolean bShowStorageRoot, boolean bRemovableStorageFirst) {
        // COUNT over DATA, together with the GROUP BY placed in the selection, yields one row per
        // parent folder with its number of matching files in totalFiles.
        String[] projection = new String[]{
                "COUNT(" + MediaStore.Files.FileColumns.DATA + ") AS totalFiles",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // The selection closes the provider's WHERE parenthesis to group rows by parent folder
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + ") GROUP BY (" +
                MediaStore.Files.FileColumns.PARENT;
        // The ordering applies to the grouped rows; each group's DATA value is one file from that
        // folder, passed on with the FolderItem and used to derive the folder name and removable
        // flag.
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        // The loader serves only for loadInBackground below, which runs the query synchronously on
        // the calling thread.
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        // Cleared before querying, so a failed or empty query leaves an empty list rather than the
        // previous folders.
        if (alTargetFolders == null)
            alTargetFolders = new ArrayList<FolderItem>();
        else
            alTargetFolders.clear();

        Cursor c = loader.loadInBackground();
        if (c != null && c.moveToFirst()) {
            // Positions follow the projection: 0 is totalFiles, 2 is PARENT and 3 is DATA, so
            // reordering the projection breaks these reads.
            int iTotalFilesColumn = 0;
            int iParentFolderColumn = 2;
            int iDataColumn = 3;
            int iParentFolderID = 0;
            long lFolderFileCount = 0;
            ArrayList<FolderItem> alRemovableFolders = null;

            do {
                FolderItem oFolder = null;

                lFolderFileCount = c.getLong(iTotalFilesColumn);
                iParentFolderID = c.getInt(iParentFolderColumn);
                String szFolder = c.getString(iDataColumn);
                File oFile = new File(szFolder);

                // Groups whose sample file has been deleted since indexing are skipped, so their
                // folder is not listed.
                if (oFile.exists()) {
                    // The folder name is the last segment of the sample file's parent, e.g.
                    // "Camera" for "/storage/emulated/0/DCIM/Camera/a.jpg".
                    szFolder = oFile.getParentFile().getName();
                    // root folder of a storage is named after the storage and only listed when requested
                    boolean bFoundInMountedPath = false;
                    // Compared as absolute paths, so the parent must equal a mounted root exactly;
                    // a subfolder of a root never matches.
                    for (String szMountedPath : alAllMountedStoragePath) {
                        File f = new File(szMountedPath);
                        if (f.getAbsolutePath().equals(oFile.getParentFile().getAbsolutePath())) {
                            if (IsFileOrFolderInRemovableStorage(c.getString(iDataColumn)))
                                szFolder = "Removable storage";
                            else
                                szFolder = "Internal storage";
                            bFoundInMountedPath = true;
                            break;
                        }
                    }
                    // continue in this do-while goes straight to moveToNext(), leaving the root
                    // folder out.
                    if (bFoundInMountedPath && !bShowStorageRoot)
                        continue;

                    if (szFolder != null && szFolder.length() > 0) {
                        // The fourth argument tags the folder with its media type; the video and
                        // audio listings pass "video" and "audio".
                        oFolder = new FolderItem (szFolder, c.getString(iDataColumn), iParentFolderID, "image");
                        oFolder.lItemCount = lFolderFileCount;
                        // Decided from the sample file path, which lies on the same volume as its
                        // folder.
                        oFolder.bIsRemovable = IsFileOrFolderInRemovableStorage(c.getString(iDataColumn));

                        // Adding at index size() is the same as a plain add; both branches put the
                        // folder at the end, keeping query order within each group.
                        if (oFolder.bIsRemovable) {
                            if (alRemovableFolders == null)
                                alRemovableFolders = new ArrayList<FolderItem>();
                            if (alRemovableFolders.size() == 0)
                                alRemovableFolders.add(oFolder);
                            else
                                alRemovableFolders.add(alRemovableFolders.size(), oFolder);
                        }
                        else {
                            if (alTargetFolders.size() == 0)
                                alTargetFolders.add(oFolder);
                            else
                                alTargetFolders.add(alTargetFolders.size(), oFolder);
                        }
                    }
                }
            } while (c.moveToNext());
            // Removable folders go in as one block, either before all internal folders or after
            // them.
            if (bRemovableStorageFirst) {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(0, alRemovableFolders);
            }
            else
            {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(alRemovableFolders);
            }
        }
        if (c != null)
            c.close();
    }

    /**
     * Same folder grouping as GetAllImagefolders restricted to MEDIA_TYPE video; items are tagged
     * "video", and alTargetFolders is replaced, so an earlier image or audio listing is lost.
     */
    public void GetAllVideofolders(boolean bShowStorageRoot, boolean bRemovableStorageFirst) {
        String[] projection = new String[]{
                "COUNT(" + MediaStore.Files.FileColumns.DATA + ") AS totalFiles",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // The selection closes the provider's WHERE parenthesis to group rows by parent folder
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") GROUP BY (" +
                MediaStore.Files.FileColumns.PARENT;
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        if (alTargetFolders == null)
            alTargetFolders = new ArrayList<FolderItem>();
        else
            alTargetFolders.clear();

        Cursor c = loader.loadInBackground();
        if (c != null && c.moveToFirst()) {
            int iTotalFilesColumn = 0;
            int iParentFolderColumn = 2;
            int iDataColumn = 3;
            int iParentFolderID = 0;
            long lFolderFileCount = 0;
            ArrayList<FolderItem> alRemovableFolders = null;

            do {
                FolderItem oFolder = null;

                lFolderFileCount = c.getLong(iTotalFilesColumn);
                iParentFolderID = c.getInt(iParentFolderColumn);
                String szFolder = c.getString(iDataColumn);
                File oFile = new File(szFolder);

                if (oFile.exists()) {
                    szFolder = oFile.getParentFile().getName();
                    // root folder of a storage is named after the storage and only listed when requested
                    boolean bFoundInMountedPath = false;
                    for (String szMountedPath : alAllMountedStoragePath) {
                        File f = new File(szMountedPath);
                        if (f.getAbsolutePath().equals(oFile.getParentFile().getAbsolutePath())) {
                            if (IsFileOrFolderInRemovableStorage(c.getString(iDataColumn)))
                                szFolder = "Removable storage";
                            else
                                szFolder = "Internal storage";
                            bFoundInMountedPath = true;
                            break;
                        }
                    }
                    if (bFoundInMountedPath && !bShowStorageRoot)
                        continue;

                    if (szFolder != null && szFolder.length() > 0) {
                        oFolder = new FolderItem (szFolder, c.getString(iDataColumn), iParentFolderID, "video");
                        oFolder.lItemCount = lFolderFileCount;
                        oFolder.bIsRemovable = IsFileOrFolderInRemovableStorage(c.getString(iDataColumn));

                        if (oFolder.bIsRemovable) {
                            if (alRemovableFolders == null)
                                alRemovableFolders = new ArrayList<FolderItem>();
                            if (alRemovableFolders.size() == 0)
                                alRemovableFolders.add(oFolder);
                            else
                                alRemovableFolders.add(alRemovableFolders.size(), oFolder);
                        }
                        else {
                            if (alTargetFolders.size() == 0)
                                alTargetFolders.add(oFolder);
                            else
                                alTargetFolders.add(alTargetFolders.size(), oFolder);
                        }
                    }
                }
            } while (c.moveToNext());
            if (bRemovableStorageFirst) {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(0, alRemovableFolders);
            }
            else
            {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(alRemovableFolders);
            }
        }
        if (c != null)
            c.close();
    }

    /**
     * Same folder grouping as GetAllImagefolders restricted to MEDIA_TYPE audio; items are tagged
     * "audio", and alTargetFolders is replaced, so an earlier image or video listing is lost.
     */
    public void GetAllAudiofolders(boolean bShowStorageRoot, boolean bRemovableStorageFirst) {
        String[] projection = new String[]{
                "COUNT(" + MediaStore.Files.FileColumns.DATA + ") AS totalFiles",
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // The selection closes the provider's WHERE parenthesis to group rows by parent folder
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + ") GROUP BY (" +
                MediaStore.Files.FileColumns.PARENT;
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        if (alTargetFolders == null)
            alTargetFolders = new ArrayList<FolderItem>();
        else
            alTargetFolders.clear();

        Cursor c = loader.loadInBackground();
        if (c != null && c.moveToFirst()) {
            int iTotalFilesColumn = 0;
            int iParentFolderColumn = 2;
            int iDataColumn = 3;
            int iParentFolderID = 0;
            long lFolderFileCount = 0;
            ArrayList<FolderItem> alRemovableFolders = null;

            do {
                FolderItem oFolder = null;

                lFolderFileCount = c.getLong(iTotalFilesColumn);
                iParentFolderID = c.getInt(iParentFolderColumn);
                String szFolder = c.getString(iDataColumn);
                File oFile = new File(szFolder);

                if (oFile.exists()) {
                    szFolder = oFile.getParentFile().getName();
                    // root folder of a storage is named after the storage and only listed when requested
                    boolean bFoundInMountedPath = false;
                    for (String szMountedPath : alAllMountedStoragePath) {
                        File f = new File(szMountedPath);
                        if (f.getAbsolutePath().equals(oFile.getParentFile().getAbsolutePath())) {
                            if (IsFileOrFolderInRemovableStorage(c.getString(iDataColumn)))
                                szFolder = "Removable storage";
                            else
                                szFolder = "Internal storage";
                            bFoundInMountedPath = true;
                            break;
                        }
                    }
                    if (bFoundInMountedPath && !bShowStorageRoot)
                        continue;

                    if (szFolder != null && szFolder.length() > 0) {
                        oFolder = new FolderItem (szFolder, c.getString(iDataColumn), iParentFolderID, "audio");
                        oFolder.lItemCount = lFolderFileCount;
                        oFolder.bIsRemovable = IsFileOrFolderInRemovableStorage(c.getString(iDataColumn));

                        if (oFolder.bIsRemovable) {
                            if (alRemovableFolders == null)
                                alRemovableFolders = new ArrayList<FolderItem>();
                            if (alRemovableFolders.size() == 0)
                                alRemovableFolders.add(oFolder);
                            else
                                alRemovableFolders.add(alRemovableFolders.size(), oFolder);
                        }
                        else {
                            if (alTargetFolders.size() == 0)
                                alTargetFolders.add(oFolder);
                            else
                                alTargetFolders.add(alTargetFolders.size(), oFolder);
                        }
                    }
                }
            } while (c.moveToNext());
            if (bRemovableStorageFirst) {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(0, alRemovableFolders);
            }
            else
            {
                if (alRemovableFolders != null)
                    alTargetFolders.addAll(alRemovableFolders);
            }
        }
        if (c != null)
            c.close();
    }

    // iOrderBy - 0: DATE_ADDED DESC
    //          - 1: DATE_ADDED ASC
    //          - 2: _DISPLAY_NAME DESC
    //          - 3: _DISPLAY_NAME ASC
    public void LoadFolderImageFilesByParentId(long lFolderId, int iOrderBy) {
        // Replaces alFolderItems with the images whose PARENT is lFolderId, the parent id carried
        // by a FolderItem from GetAllImagefolders. Any iOrderBy other than 1, 2 or 3 falls back to
        // newest first. Each existing file becomes a PawItem marked as added by the user in the
        // app and typed "image".
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        // lFolderId is a long, so concatenating it gives a plain number in the selection, e.g.
        // "... and parent = 42".
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " and " +
                MediaStore.Files.FileColumns.PARENT  + " = " + String.valueOf(lFolderId);
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        if (iOrderBy == 1) {
            orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " ASC";
        }
        else if (iOrderBy == 2) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC";
        }
        else if (iOrderBy == 3) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC";
        }
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        if (alFolderItems == null)
            alFolderItems = new ArrayList<PawItem>();
        else
            alFolderItems.clear();

        Cursor c = loader.loadInBackground();
        if (c.moveToFirst()) {
            // DATA sits at index 2 of the projection above.
            int iDataColumn = 2;

            do {
                PawItem oFile = null;

                String szFolder = c.getString(iDataColumn);
                File oFolder = new File(szFolder);

                // Entries whose file is gone from disk are left out, so this list can be shorter
                // than the count shown for the folder.
                if (oFolder.exists()) {
                    szFolder = oFolder.getParentFile().getName();

                    if (szFolder != null && szFolder.length() > 0) {
                        oFile = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, "image", c.getString(iDataColumn));
                        alFolderItems.add(oFile);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    // iOrderBy - 0: DATE_ADDED DESC
    //          - 1: DATE_ADDED ASC
    //          - 2: _DISPLAY_NAME DESC
    //          - 3: _DISPLAY_NAME ASC
    public void LoadFolderVideoFilesByParentId(long lFolderId, int iOrderBy) {
        // Video counterpart of LoadFolderImageFilesByParentId: replaces alFolderItems with the
        // existing video files under lFolderId, typed "video", ordered as iOrderBy selects with
        // newest first as the fallback.
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " and " +
                MediaStore.Files.FileColumns.PARENT  + " = " + String.valueOf(lFolderId);
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        if (iOrderBy == 1) {
            orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " ASC";
        }
        else if (iOrderBy == 2) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC";
        }
        else if (iOrderBy == 3) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC";
        }
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        if (alFolderItems == null)
            alFolderItems = new ArrayList<PawItem>();
        else
            alFolderItems.clear();

        Cursor c = loader.loadInBackground();
        if (c.moveToFirst()) {
            int iDataColumn = 2;

            do {
                PawItem oFile = null;

                String szFolder = c.getString(iDataColumn);
                File oFolder = new File(szFolder);

                if (oFolder.exists()) {
                    szFolder = oFolder.getParentFile().getName();

                    if (szFolder != null && szFolder.length() > 0) {
                        oFile = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, "video", c.getString(iDataColumn));
                        alFolderItems.add(oFile);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    // iOrderBy - 0: DATE_ADDED DESC
    //          - 1: DATE_ADDED ASC
    //          - 2: _DISPLAY_NAME DESC
    //          - 3: _DISPLAY_NAME ASC
    public void LoadFolderAudioFilesByParentId(long lFolderId, int iOrderBy) {
        // Audio counterpart of LoadFolderImageFilesByParentId: replaces alFolderItems with the
        // existing audio files under lFolderId, typed "audio", ordered as iOrderBy selects with
        // newest first as the fallback.
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.PARENT,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME
        };
        Uri contentUri = MediaStore.Files.getContentUri("external");
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " +
                MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO + " and " +
                MediaStore.Files.FileColumns.PARENT  + " = " + String.valueOf(lFolderId);
        String orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";
        if (iOrderBy == 1) {
            orderByFolder = MediaStore.Files.FileColumns.DATE_ADDED + " ASC";
        }
        else if (iOrderBy == 2) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " DESC";
        }
        else if (iOrderBy == 3) {
            orderByFolder = MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC";
        }
        CursorLoader loader = new CursorLoader(
                oContextMain,
                contentUri,
                projection,
                whereClause,
                null,
                orderByFolder
        );

        if (alFolderItems == null)
            alFolderItems = new ArrayList<PawItem>();
        else
            alFolderItems.clear();

        Cursor c = loader.loadInBackground();
        if (c.moveToFirst()) {
            int iDataColumn = 2;

            do {
                PawItem oFile = null;

                String szFolder = c.getString(iDataColumn);
                File oFolder = new File(szFolder);

                if (oFolder.exists()) {
                    szFolder = oFolder.getParentFile().getName();

                    if (szFolder != null && szFolder.length() > 0) {
                        oFile = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, "audio", c.getString(iDataColumn));
                        alFolderItems.add(oFile);
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    public Bitmap GetImageThumbnailFromMediaStore(Uri uri, int iThumbnailSize) {
        String Data = "";        
                
        Cursor cursorThumb = MediaStore.Images.Thumbnails.queryMiniThumbnails(oContextMain.getContentResolver(), uri, MediaStore.Images.Thumbnails.MINI_KIND, null);
        
        if (cursorThumb != null && cursorThumb.getCount() > 0) {
            cursorThumb.moveToFirst();
            Data = cursorThumb.getString(cursorThumb.getColumnIndex(MediaStore.Images.Media.DATA));
        }
        if (cursorThumb != null)
            cursorThumb.close();
        
        return (null);
    }

    /**
     * Finds the image _ID for an exact DATA path, then asks MediaStore for its thumbnail.
     * iThumbnailSize is passed as the thumbnail kind argument, so it takes values such as
     * MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND rather than a pixel size. Returns null
     * when the path is not indexed or any step throws.
     */
    public Bitmap GetImageThumbnailFromMediaStore(String szImageFilePath, int iThumbnailSize) {
        Cursor cursorThumb = null;
        Bitmap oThumbnail = null;

        try {
            // Image _id and _data fields
            String[] projection = new String[] {
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
            };
            String whereClause = MediaStore.Images.ImageColumns.DATA + " = ?";
            String[] selectionArgs = new String[] {szImageFilePath};
    
            cursorThumb = oContextMain.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,                                                         projection,                                                         whereClause,                                                         selectionArgs, null);
                                                   
            if(cursorThumb.moveToFirst())
            {
                int iImageID = cursorThumb.getInt(0);
                // Closed early so the cursor is released before the thumbnail call; the finally
                // block checks isClosed, so it is not closed a second time.
                cursorThumb.close();
                // retrieve thumbnail with content resolver
                oThumbnail = MediaStore.Images.Thumbnails.getThumbnail(oContextMain.getContentResolver(), iImageID, iThumbnailSize, null);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursorThumb != null && !cursorThumb.isClosed())
                cursorThumb.close();
        }

        return (oThumbnail);
    }

    /**
     * Video counterpart: the _ID comes from an exact DATA match, then the video thumbnail of the
     * kind given by iThumbnailSize, such as MediaStore.Video.Thumbnails.MINI_KIND, is fetched;
     * null when the path is not indexed or any step throws.
     */
    public Bitmap GetVideoThumbnailFromMediaStore(String szVideoFilePath, int iThumbnailSize) {
        Cursor cursorThumb = null;
        Bitmap oThumbnail = null;

        try {
            // Video _id and _data fields
            String[] projection = new String[] {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA,
            };
            String whereClause = MediaStore.Video.VideoColumns.DATA + " = ?";
            String[] selectionArgs = new String[] {szVideoFilePath};
    
            cursorThumb = oContextMain.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,                                                         projection,                                                         whereClause,                                                         selectionArgs, null);
                                                   
            if(cursorThumb.moveToFirst())
            {
                int iVideoID = cursorThumb.getInt(0);
                cursorThumb.close();
                // retrieve thumbnail with content resolver
                oThumbnail = MediaStore.Video.Thumbnails.getThumbnail(oContextMain.getContentResolver(), iVideoID, iThumbnailSize, null);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursorThumb != null && !cursorThumb.isClosed())
                cursorThumb.close();
        }

        return (oThumbnail);
    }

    /**
     * Returns the file path of a stored video thumbnail rather than a bitmap. It first resolves
     * the video _ID from the file path, then looks in the video thumbnails table for the row with
     * that VIDEO_ID and the requested KIND; null when the video is not indexed, no thumbnail of
     * that kind exists, or a query fails.
     */
    public String GetVideoThumbnailPathFromMediaStore(String szVideoFilePath, int iKind) {
        Cursor cursorThumb = null;
        String szThumbnailFile = null;

        try {
            String szVideoID = this.GetVideoIdFromMediaStore(szVideoFilePath);
            if (szVideoID == null)
                return (null);

            // Thumbnail video_id and _data fields
            String[] projection = new String[] {
                    MediaStore.Video.Thumbnails.VIDEO_ID,
                    MediaStore.Video.Thumbnails.DATA,
            };
            String whereClause = MediaStore.Video.Thumbnails.VIDEO_ID + " = ? and " + MediaStore.Video.Thumbnails.KIND + " = ?";
            String[] selectionArgs = new String[] {szVideoID, String.valueOf(iKind)};

            cursorThumb = oContextMain.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                    projection,
                                    whereClause,
                                    selectionArgs, null);

            if(cursorThumb.moveToFirst())
            {
                // Index 1 is DATA in the projection above.
                szThumbnailFile = cursorThumb.getString(1);
                cursorThumb.close();
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursorThumb != null && !cursorThumb.isClosed())
                cursorThumb.close();
        }

        return (szThumbnailFile);
    }

    /**
     * Returns the video's _ID as text, ready for the selection arguments in
     * GetVideoThumbnailPathFromMediaStore, or null when no row has that exact DATA path or the
     * query throws.
     */
    public String GetVideoIdFromMediaStore(String szVideoFilePath) {
        Cursor cursorThumb = null;
        String szVideoID = null;

        try {
            // Video _id and _data fields
            String[] projection = new String[] {
                MediaStore.Video.VideoColumns._ID,
                MediaStore.Video.VideoColumns.DATA,
            };
            String whereClause = MediaStore.Video.VideoColumns.DATA + " = ?";
            String[] selectionArgs = new String[] {szVideoFilePath};

            cursorThumb = oContextMain.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    whereClause,
                                    selectionArgs, null);

            if (cursorThumb.moveToFirst()) {
                szVideoID = cursorThumb.getString(0);
                cursorThumb.close();
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursorThumb != null && !cursorThumb.isClosed())
                cursorThumb.close();
        }

        return (szVideoID);
    }

    /**
     * Reads cover art embedded in the audio file through MediaMetadataRetriever and decodes it at
     * full size. Returns null when the file is missing, carries no picture, or anything throws;
     * the retriever is released in the inner finally even when decoding fails.
     */
    public Bitmap GetAudioThumbnail(String szAudioFile) {
        Bitmap thumbnail = null;

        try {
            File f = new File(szAudioFile);
            if (f.exists()) {
                Uri uri = Uri.fromFile(f);
                MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
                BitmapFactory.Options options = new BitmapFactory.Options();

                try {
                    metaRetriver.setDataSource(oContextMain, uri);
                    byte[] art = metaRetriver.getEmbeddedPicture();
                    if (art != null)
                        thumbnail = BitmapFactory.decodeByteArray(art, 0, art.length, options);
                }
                finally {
                    metaRetriver.release();
                }
            }
        }
        catch (Exception ex) {
        }

        return(thumbnail);
    }

    /**
     * Size in pixels of the default display as Display.getSize reports it, which follows the
     * current orientation.
     */
    public Point DeviceScreenSize() {
        WindowManager wm = (WindowManager) oContextMain.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return (size);
    }

    /**
     * Classifies the device as a tablet when its physical diagonal is at least 9 inches. Example:
     * a raw 1200 x 1920 display at 240 dpi on each axis is 5 by 8 inches, and sqrt(25 + 64) is
     * about 9.43, so it counts as a tablet. Below API 14, or on any reflection or metrics error,
     * it returns false.
     */
    public boolean IsTablet() {
        boolean bTablet = false;
        WindowManager wm = (WindowManager) oContextMain.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();

        try {
            // Get display size.
            if (Build.VERSION.SDK_INT >= 17)
                display.getRealSize(size);
            else if (Build.VERSION.SDK_INT >= 14)
                {
                // Between API 14 and 16 the raw size is read through hidden Display methods by
                // reflection; a missing method throws and lands in the catch, giving false.
                size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            else
                return(false);

            // xdpi and ydpi are physical pixels per inch along each axis, so dividing pixel counts
            // by them gives inches; xdpi is a float, so the division is not truncated.
            DisplayMetrics dm = oContextMain.getResources().getDisplayMetrics();

            // Calculate physical size
            double x = Math.pow(size.x / dm.xdpi, 2);
            double y = Math.pow(size.y / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);

            if (screenInches >= 9.0)
                bTablet = true;
            else
                bTablet = false;
        }
        catch (Exception ex) {
            return (false);
        }
        
        return (bTablet);
    }

    /**
     * Keeps strings of up to 30 characters; longer ones become their first 29 characters plus one
     * ellipsis character, so a 42-character name comes back exactly 30 long.
     */
    public String GetEllipsisText(String szFullText) {
        if (szFullText.length() > 30)
            szFullText = szFullText.substring(0, 29) + "\u2026";

        return (szFullText);
    }

    /**
     * True only when at least one removable volume is mounted and every mounted root after index 0
     * has an entry in oSAFMap keyed by its root path; index 0, the primary volume, needs no entry,
     * and with a single volume the answer is false. Values are cast to SafMapRow, so a map holding
     * other value types throws ClassCastException.
     */
    public boolean IsAllRemovableStoragesAccessPermissionGranted(Map oSAFMap) {
        if (alAllMountedStoragePath.size() <= 1)
            return(false);
        else {
            for(int i = 1; i < alAllMountedStoragePath.size(); i++) {
                SafMapRow oPawSAFMapItem = (SafMapRow) (oSAFMap.get(alAllMountedStoragePath.get(i)));
                if (oPawSAFMapItem == null)
                    return(false);
            }
            return(true);
        }
    }

    /**
     * Deletes depth first, so each directory is already empty when its own delete runs. When
     * bMediaScanNotify is true, a MediaRefresher is created for every entry right after its delete
     * call. Exceptions are caught per call, so a failure inside one child does not stop its
     * siblings.
     */
    public void deleteFolderRecursive(File fileOrDirectory, boolean bMediaScanNotify) {
        try {
            if(fileOrDirectory.isDirectory()) {
                for(File child : fileOrDirectory.listFiles())
                    deleteFolderRecursive(child, bMediaScanNotify);
            }
    
            fileOrDirectory.delete();
            if (bMediaScanNotify) {
                MediaRefresher oPawMediaScannerConnection = new MediaRefresher(oContextMain, fileOrDirectory, null);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Copies src to dest in 1 KB chunks, creating or truncating dest. Nested finally blocks close
     * the output and then the input even when a read or write throws, and the IOException still
     * reaches the caller.
     */
    public static void copyFile(File src, File dest) throws IOException {
        InputStream is = new FileInputStream(src);

        try {
            OutputStream os = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[1024];

                int length;
                // read returns -1 at end of stream, which ends the loop.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Removes a directory tree: plain files are deleted directly, subdirectories are emptied
     * recursively and deleted, then the directory itself goes. It expects an existing, readable
     * directory as its argument.
     */
    public static void deleteDirectory(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        for (int i = 0; i < children.length; i++){
            if (children[i].isFile()){
                children[i].delete();
            } else {
                deleteDirectory(children[i]);
                children[i].delete();
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Maps a regular file's lowercased extension to a MIME type through MimeTypeMap, so "Song.MP3"
     * gives audio/mpeg. Directories and missing files give an empty string, and an unknown
     * extension gives null.
     */
    public static String getMimeType(File file) {
        String mimeType = "";
        if (file.isFile()) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return mimeType;
    }

    public void shareTo(Context context, ArrayList<String> paths) {
        try {
            if(paths.size() == 1) {
                String path = paths.get(0);
                File f = new File(path);
                Intent i = new Intent();
                i.setAction(Intent.ACTION_SEND);
                // A single file is shared only when its extension maps to a known MIME type; a
                // file with no dot or with an unknown extension produces no chooser.
                int lastDot = path.lastIndexOf(".");
                if(lastDot > -1) {
                    String ext = path.substring(lastDot+1);
                    if(ext != null) {
                        MimeTypeMap mim = MimeTypeMap.getSingleton();
                        String type = mim.getMimeTypeFromExtension(ext.toLowerCase());
                        if (type != null) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f));
                                i.setType(type);
                                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(Intent.createChooser(i, "Send to"));
                            }
                            else {
                                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                                i.setType(type);
                                context.startActivity(Intent.createChooser(i, "Send to"));
                            }
                        }
                    }
                }
            }
            else if(paths.size() > 1) {
                // For several files, the URIs and the list of distinct MIME types are built in one
                // pass; a file without an extension still gets a URI but adds no type.
                ArrayList uriFiles = new ArrayList();
                ArrayList mimeType = new ArrayList();
                String typeToShare = null;

                for (int i = 0; i < paths.size(); i++) {
                    if (Build.VERSION.SDK_INT >= 24)
                        uriFiles.add(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(paths.get(i))));
                    else
                        uriFiles.add(Uri.fromFile(new File(paths.get(i))));
                    int lastDot = paths.get(i).lastIndexOf(".");

                    if (lastDot > -1) {
                        String ext = paths.get(i).substring(lastDot + 1);
                        MimeTypeMap mim = MimeTypeMap.getSingleton();
                        String type = mim.getMimeTypeFromExtension(ext.toLowerCase());
                        // typeToShare ends up as the MIME type of the last path that has an
                        // extension. On API 24 and later it is the type when every path with an
                        // extension has it; mixed or unknown types are shared as */*.
                        typeToShare = type;
                        // Types are kept distinct so the list size tells whether all typed files
                        // share a single type.
                        if (mimeType.contains(type) == false) {
                            mimeType.add(type);
                        }
                    }
                }
                // If no path had an extension, no chooser is shown.
                if (mimeType.size() > 0) {
                    String[] types = (String[]) mimeType.toArray(new String[mimeType.size()]);
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND_MULTIPLE);
                    if (Build.VERSION.SDK_INT >= 24) {
                        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles);
                        i.setType(mimeType.size() == 1 && typeToShare != null ? typeToShare : "*/*");
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(Intent.createChooser(i, "Send to"));
                    }
                    else {
                        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriFiles);
                        // Before API 24 the intent carries the first distinct type as its own type
                        // and the whole list in EXTRA_MIME_TYPES.
                        i.setType(types[0]);
                        i.putExtra(Intent.EXTRA_MIME_TYPES, types);
                        context.startActivity(Intent.createChooser(i, "Send to"));
                    }
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel, so 16 dp at density 2.75
     * gives 44 px.
     */
    public int dpToPx(int dp) {
        return (Math.round( dp * oContextMain.getResources().getDisplayMetrics().density));
    }

    // bBigEndian - true: big endian, false: little endian
    public int GetIntValueFromByteArray(byte[] aby, int iIndex, Boolean bBigEndian) {
        // Copies the 4 bytes starting at iIndex; with fewer than 4 bytes left from iIndex,
        // arraycopy throws an IndexOutOfBoundsException.
        byte[] bys = new byte[4];
        System.arraycopy(aby, iIndex, bys, 0, bys.length);
        // ByteBuffer defaults to big-endian, so only the little-endian case sets an order; bytes
        // 01 00 00 00 read as 1 little-endian and 16777216 big-endian. bBigEndian is unboxed here,
        // so null throws NullPointerException.
        ByteBuffer bb = bBigEndian ? ByteBuffer.wrap(bys) : ByteBuffer.wrap(bys).order(ByteOrder.LITTLE_ENDIAN);

        return (bb.getInt());
    }

    // bBigEndian - true: big endian, false: little endian
    public long GetLongValueFromByteArray(byte[] aby, int iIndex, Boolean bBigEndian) {
        // Same as GetIntValueFromByteArray with 8 bytes; 01 followed by seven zero bytes reads as
        // 1 little-endian.
        byte[] bys = new byte[8];
        System.arraycopy(aby, iIndex, bys, 0, bys.length);
        ByteBuffer bb = bBigEndian ? ByteBuffer.wrap(bys) : ByteBuffer.wrap(bys).order(ByteOrder.LITTLE_ENDIAN);

        return (bb.getLong());
    }

    /**
     * Reads a whole file into a byte array sized from File.length() cast to int. A missing file
     * fails to open with FileNotFoundException, and that or any other I/O error is logged and
     * gives null rather than being thrown.
     */
    public byte[] ReadFileIntoByteArray(String szFilePathName) {
        File f = new File(szFilePathName);
        byte[] bytes = new byte[(int) f.length()];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f));
            buf.read(bytes, 0, bytes.length);
            buf.close();
            return (bytes);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return (null);
    }

    /**
     * Reads the last sticky ACTION_BATTERY_CHANGED broadcast; registerReceiver with a null
     * receiver returns it without registering anything. The level is scaled to a percentage, so
     * level 45 of scale 100 gives 45.0. If reading the broadcast throws, 999 is returned, a value
     * outside 0 to 100 that callers can test for.
     */
    public float GetBatteryLevel() {
        int level;
        int scale;

        try {
            Intent batteryIntent = oContextMain.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return (999);
        }
        // Float division, since integer level / scale would truncate to 0 at anything below full
        // charge.
        float batteryPct = level / (float) scale;

        return(batteryPct * 100.0f);
    }

    /**
     * Charging here means plugged into USB, AC or, above Jelly Bean, a wireless charger, taken
     * from the sticky battery broadcast's EXTRA_PLUGGED. A missing extra reads as -1, which
     * matches no source, so the result is false.
     */
    public boolean IsBatteryCharging() {
        Intent batteryStatus = oContextMain.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
        boolean acCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

        // BATTERY_PLUGGED_WIRELESS was added in API 17, so it is tested only when SDK_INT is above
        // Jelly Bean's 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            boolean wirelessCharge = (chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            return (usbCharge || acCharge || wirelessCharge);
        }
        return (usbCharge || acCharge);
    }

    /**
     * API 26 and later variant of the size refresh: primary totals come from StorageStatsManager
     * for the default storage volume, removable totals from StatFs on the second mounted root.
     * Below API 26 every size field is left unchanged. An exception from the stats service is
     * swallowed and the primary fields keep whatever was last assigned.
     */
    public void StatFsRefresh2() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (storageStatsManager == null)
                storageStatsManager = (StorageStatsManager) oContextMain.getSystemService(Context.STORAGE_STATS_SERVICE);

            try {
                lPrimaryStorageTotalSize = storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
                lPrimaryStorageAvailSize = storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT);
                // The Avail field is overwritten with total minus free, i.e. used bytes:
                // 64,000,000,000 total with 16,000,000,000 free stores 48,000,000,000.
                lPrimaryStorageAvailSize = lPrimaryStorageTotalSize - lPrimaryStorageAvailSize;
            }
            catch (Exception ex) { }

            if (alAllMountedStoragePath != null) {
                // Only exactly two mounted roots are measured; with three or more, the removable
                // fields are not updated.
                if (alAllMountedStoragePath.size() == 2) {
                    if (statFsRemovable == null)
                        statFsRemovable = new StatFs(alAllMountedStoragePath.get(1));
                    else
                        statFsRemovable.restat(alAllMountedStoragePath.get(1));
                    // getAvailableBlocksLong counts blocks available to apps, and multiplying by
                    // the block size turns blocks into bytes.
                    lRemovableStorageAvailSize = statFsRemovable.getAvailableBlocksLong() * statFsRemovable.getBlockSizeLong();
                    lRemovableStorageTotalSize = statFsRemovable.getBlockCountLong() * statFsRemovable.getBlockSizeLong();
                    lRemovableStorageAvailSize = lRemovableStorageTotalSize - lRemovableStorageAvailSize;
                }
            }
        }
    }

    /**
     * Refreshes primary and removable sizes with StatFs on the mounted roots, reusing each StatFs
     * through restat. alAllMountedStoragePath must hold at least the primary root. Example: block
     * size 4096, 1,000,000 blocks and 250,000 available give a total of 4,096,000,000 bytes and a
     * stored used value of 3,072,000,000.
     */
    public void StatFsRefresh() {
        if (statFsPrimary == null)
            statFsPrimary = new StatFs(alAllMountedStoragePath.get(0));
        else
            statFsPrimary.restat(alAllMountedStoragePath.get(0));

        lPrimaryStorageAvailSize = statFsPrimary.getAvailableBlocksLong() * statFsPrimary.getBlockSizeLong();
        lPrimaryStorageTotalSize = statFsPrimary.getBlockCountLong() * statFsPrimary.getBlockSizeLong();
        lPrimaryStorageAvailSize = lPrimaryStorageTotalSize - lPrimaryStorageAvailSize;

        if (alAllMountedStoragePath != null) {
            // As in StatFsRefresh2, removable sizes are taken only when exactly two roots are
            // mounted.
            if (alAllMountedStoragePath.size() == 2) {
                if (statFsRemovable == null)
                    statFsRemovable = new StatFs(alAllMountedStoragePath.get(1));
                else
                    statFsRemovable.restat(alAllMountedStoragePath.get(1));

                lRemovableStorageAvailSize = statFsRemovable.getAvailableBlocksLong() * statFsRemovable.getBlockSizeLong();
                lRemovableStorageTotalSize = statFsRemovable.getBlockCountLong() * statFsRemovable.getBlockSizeLong();
                lRemovableStorageAvailSize = lRemovableStorageTotalSize - lRemovableStorageAvailSize;
            }
        }
    }
}
