package com.bridevan.paw;

import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.FileObserver;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener {

    /**
     * Static, so it is shared by all instances. While false, GuiUpdateNextItem does nothing.
     */
    private static boolean bIsForeground = false;
    private Button cmdMore;
    private ImageView icoNextItem = null;
    private ImageView icoNextItemIsVideo = null;
    private ImageView icoNextItemIsFolderTx = null;
    private ImageView icoNextItemRemove = null;
    private ImageView icoNextItemRemoveBG = null;
    private ImageView icoBG3 = null;
    public TextView txtNextItemPath, txtFailConnect;
    private TextView txtNextItemSize, txtNextAction, txtPerc, txtWatchFoldersCount, txtSyncFoldersCount;
    public TextView txtItemsInCount, txtItemsOutCount;
    public Settings oSettings = null;
    private Util oUtil = null;
    private DirectModeComm oDirectMode = null;
    private PawItem oNextPawItem = null;
    private int iItemOutCount = 0, iItemInCount = 0;
    private ArrayList<FileObserver> alFileObserver = new ArrayList<FileObserver>();
    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;
    private AlertDialog oAlertDialogMain = null;
    private String szLastTxRxPerc = "";
    private Map<String, File> dicHistoryFiles;
    private Map<String, NewWatchFile> dicFileNew;
    public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
    private boolean bEndAppWhenMsgBoxClose;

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
            return code;
        }

        /**
         * Linear scan by code. An unknown code returns null, not a default state.
         */
        public static MsaP2pState fromInt(int value) {
            for (MsaP2pState state : MsaP2pState.values()) {
                if (state.getCode() == value)
                    return state;
            }
            return null;
        }
    }


    /*********************** GUI Display Update ***********************/

    public void GuiUpdateNextItem(Boolean bReSyncWatchFoldersToDB, Boolean bUpdateItemsCount, Boolean bUpdateNextItem) {

        //main activity (not in background)
        if (bIsForeground == false) {
            return;
        }

        //re-sync [watch folders - feeder]
        if (bReSyncWatchFoldersToDB == true) {
            SyncWatchFoldersToDB();
        }

        //Delete all unused foldertx, avoid wrong count
        oSettings.DelUnusedFolderTxId();

        //count items to sent (normal items + folder items)
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // Station mode and P2P mode count different record sets. The boolean arguments pass
            // through as given.
            iItemOutCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
        } else {
            iItemOutCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
        }

        //try to get next item (missing items are removed from db)
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {

            if (oDbTbItemsOut.getRecordCount(true) > 0) {
                // The loop is bounded by the count, so one call deletes at most that many missing
                // items. If every candidate is missing, oNextPawItem ends as null.
                for (int i = 0; i < iItemOutCount; i++) {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(false);
                    if (oNextPawItem != null) {
                        if (oNextPawItem.Exists(this)) {
                            break;
                        } else {
                            oDbTbItemsOut.delete(oNextPawItem.iId);
                            oNextPawItem = null;
                        }
                    }
                }
            } else {
                oNextPawItem = null;
            }
        } else {
            if (oDbTbItemsOut.getRecordCountP2p(true) > 0) {
                for (int i = 0; i < iItemOutCount; i++) {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(true);
                    if (oNextPawItem != null) {
                        if (oNextPawItem.Exists(this)) {
                            break;
                        } else {
                            oDbTbItemsOut.delete(oNextPawItem.iId);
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
            // Recount, because the loop above may have deleted missing items. Example: 5 items
            // queued, 2 files gone, so the count shown is 3.
            iItemOutCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
        } else {
            iItemOutCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
        }

        //update watch folder count
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // Folder counts are shown only in station mode.
            txtWatchFoldersCount.setText(String.valueOf(oSettings.NumOfUploadFoldersEnabled()));
            txtSyncFoldersCount.setText(String.valueOf(oSettings.NumOfSyncFoldersEnabled()));
        }

        //update GUI
        if (bUpdateItemsCount == true) {

            //items out
            txtItemsOutCount.setText(String.valueOf(iItemOutCount));

            //items in
            iItemInCount = oSettings.ItemCountInReceiveFolder();
            txtItemsInCount.setText(String.valueOf(iItemInCount));

            //clear GUI item
            if (oNextPawItem == null) {
                // Clears only when no item is next. With bUpdateNextItem set, the views are
                // cleared again and refilled below.
                GuiClearNextItem();
            }

        }


        if (bUpdateNextItem == true) {

            if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {

                if (oNextPawItem == null) {
                    GuiClearNextItem();
                } else {

                    //show item info
                    GuiClearNextItem();

                    //item name (use file name for quick text)
                    if (oNextPawItem.szFilePathOrText.indexOf("mobilesync_quicktext_") >= 0) {
                        // Quick text items show only their file name, not the full path.
                        File oQuickTextFile = new File(oNextPawItem.szFilePathOrText);
                        txtNextItemPath.setText(oQuickTextFile.getName());
                    } else {
                        if (oNextPawItem.szFilePathOrText.equals("msa_p2p_empty_folder_dummy_file")) {
                            // The empty-folder dummy has no real file, so the path of its folder
                            // transfer record is shown.
                            txtNextItemPath.setText(oDbTbFolderTx.getRecordById(oNextPawItem.iFolderTransferId).szFolderPath);
                        } else {
                            // A leading "/" marks a file path. Anything else was stored as a URI
                            // by the share intent.
                            if (oNextPawItem.szFilePathOrText.startsWith("/")) {
                                txtNextItemPath.setText(oUtil.GetFixStorageNameFolderFilePath(oNextPawItem.szFilePathOrText));
                            } else {
                                //file add by share intent
                                txtNextItemPath.setText("Share: " + oNextPawItem.ItemName(this));
                            }
                        }
                    }

                    //item size
                    txtNextItemSize.setText(oSettings.FormatFileSize(oNextPawItem.iFileSize));

                    //waiting for direct-mode / p2p / wifi-mode
                    if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {

                        //do have config direct-mode connection
                        if (oSettings.bCanRunDirectMode == true) {
                            txtFailConnect.setVisibility(View.INVISIBLE);
                            txtNextItemPath.setVisibility(View.VISIBLE);
                            txtNextItemSize.setVisibility(View.VISIBLE);
                            txtNextAction.setVisibility(View.VISIBLE);
                            txtNextAction.setText(getString(R.string.lblNextAction));
                            icoNextItem.setVisibility(View.VISIBLE);
                            icoBG3.setVisibility(View.VISIBLE);
                            // Icon errors are swallowed so the item text stays visible.
                            try {
                                GuiShowNextItemOutIcon(oNextPawItem);
                            } catch (Exception ex) {
                            }
                            //remove icon only shown while direct-mode is disconnected
                            if (oDirectMode != null) {
                                // The remove icon is shown only while direct-mode is disconnected,
                                // or before a direct-mode object exists. This keeps an item from
                                // being removed mid-transfer.
                                if (oDirectMode.eDmState == DirectModeComm.DmConnectState.DM_DISCONNECTED) {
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
                            // Direct-mode is chosen but cannot run, so the item is hidden and the
                            // failure text and more button are shown.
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
                            // cmdMore being visible is taken as the failed-connection state. In
                            // that state the item is cleared instead of shown.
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
                            // While the service runs, removal is hidden and the last transfer
                            // percentage is shown, if one was recorded.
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

                // In P2P mode a null item leaves the views unchanged. A present item is only
                // filled in while connected; otherwise it stays cleared.
                if (oNextPawItem != null) {

                    //show item info
                    GuiClearNextItem();

                    //connected
                    if (eMsaP2pState == MsaP2pState.MSA_P2P_STATE_CONNECTED) {

                        //item name (use file name for quick text)
                        if (oNextPawItem.szFilePathOrText.indexOf("mobilesync_quicktext_") >= 0) {
                            File oQuickTextFile = new File(oNextPawItem.szFilePathOrText);
                            txtNextItemPath.setText(oQuickTextFile.getName());
                        } else {
                            txtNextItemPath.setText(oUtil.GetFixStorageNameFolderFilePath(oNextPawItem.szFilePathOrText));
                        }

                        //item size
                        txtNextItemSize.setText(oSettings.FormatFileSize(oNextPawItem.iFileSize));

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
     * Hides and empties every next-item view and drops the thumbnail. txtFailConnect and cmdMore
     * are left as they are.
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
     * The extension keeps its dot and is lower-cased, e.g. "/sdcard/Clip.MP4" gives ".mp4". It
     * picks the thumbnail or type icon for the next outgoing item.
     */
    private void GuiShowNextItemOutIcon(PawItem oBaGuiNextItemOutIco) {

        if (oBaGuiNextItemOutIco == null) {
            return;
        }

        String szExt = "";

        //custom check
        if (oBaGuiNextItemOutIco.szFilePathOrText.equals("msa_p2p_empty_folder_dummy_file")) {
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.szFilePathOrText);
            return;
        }

        //detect file type
        try {

            //Normal file-path
            if (oBaGuiNextItemOutIco.szFilePathOrText.startsWith("/")) {

                File oFile = new File(oBaGuiNextItemOutIco.szFilePathOrText);
                int iPos = oFile.getAbsolutePath().lastIndexOf(".");
                if (iPos >= 0) {
                    szExt = new String(oFile.getAbsolutePath().substring(iPos).toLowerCase());
                }

                //content uri
            } else {

                // Content URIs carry no path, so the name is read from the URI.
                String szFileNameFromUri = this.oUtil.getFilenameFromUri(Uri.parse(oBaGuiNextItemOutIco.szFilePathOrText));
                int iPos = szFileNameFromUri.lastIndexOf(".");
                if (iPos >= 0) {
                    szExt = szFileNameFromUri.substring(iPos).toLowerCase();
                }

            }

        } catch (Exception e) {
        }

        // No extension could be found, or reading it threw. The icon is then chosen from the item
        // name instead.
        if (szExt.equals("")) {
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.ItemName(this));
            return;
        }

        //video icon
        if (oUtil.IsVideoFile(szExt)) {
            icoNextItemIsVideo.setVisibility(View.VISIBLE);
        } else {
            icoNextItemIsVideo.setVisibility(View.INVISIBLE);
        }

        //folder icon
        if (oBaGuiNextItemOutIco.iFolderTransferId > -1) {
            icoNextItemIsFolderTx.setVisibility(View.VISIBLE);
        } else {
            icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
        }

        if (oUtil.IsImageFile(szExt) || oUtil.IsVideoFile(szExt) || oUtil.IsAPKFile(szExt)) {
            //Show real icon
            icoNextItem.setTag(oBaGuiNextItemOutIco.szFilePathOrText);
            LoadImage task = new LoadImage(this, this.oSettings, oUtil, icoNextItem, 50, 50);
            // From API 11, execute() runs tasks one at a time. The thread pool lets several
            // thumbnails load in parallel.
            if (Build.VERSION.SDK_INT >= 11) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } else {
            DisplayOtherFileTypeIcon(oBaGuiNextItemOutIco.ItemName(this));
        }


    }


    /**
     * Checks run in order and the first match wins. The dummy folder file gets the folder icon;
     * anything unmatched gets the blank file icon.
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

        // Starts one observer per enabled, existing upload folder, plus one on the download
        // folder. All are kept in alFileObserver so RemoveFileObserver can stop them. Calling this
        // twice without removing adds a second set.
        Log.e("PAW_COM", "CreateFileObserver");

        //watch upload folders
        for (int i = 0; i < this.oSettings.iUploadFolderPathCount; i++) {
            if (this.oSettings.alUploadFolderIsEnabled.get(i) == true) {
                // A folder missing at this point is not watched, even if it appears later.
                if (new File(this.oSettings.alUploadFolderPath.get(i)).exists()) {
                    final String szWatchFolderPath = this.oSettings.alUploadFolderPath.get(i);
                    FileObserver dfileObs = new FileObserver(szWatchFolderPath) {
                        @Override
                        public void onEvent(int iEvent, String szFileName) {
                            // Events without a file name are ignored.
                            if (szFileName == null) {
                                return;
                            }
                            if (szFileName.equals("")) {
                                return;
                            }
                            //only new or moved-in files
                            if (iEvent == FileObserver.CREATE || iEvent == FileObserver.MOVED_TO) {
                                try {
                                    // This sleep runs on the observer's callback thread and holds
                                    // up every later event for 3 s. It gives the writer time to
                                    // finish, so that the length read next is more likely final.
                                    Thread.sleep(3000);
                                } catch (InterruptedException ex) {
                                }
                                File oFile = new File(szWatchFolderPath + "/" + szFileName);
                                // The unlocked check skips known files cheaply. The same check is
                                // repeated under oLockFileNew so that two events for one path
                                // cannot both insert; the first entry wins.
                                if (dicFileNew.get(oFile.getAbsolutePath()) == null) {
                                    Log.e("PAW_COM", "new file3 = " + oFile.getAbsolutePath());
                                    for (int j = 0; j < oSettings.iUploadFolderPathCount; j++) {
                                        if (oSettings.alUploadFolderPath.get(j).equals(szWatchFolderPath)) {
                                            // j is the index of the first upload folder whose path
                                            // matches this watch folder.
                                            NewWatchFile oNewWatchFile = new NewWatchFile(oFile, oFile.getAbsolutePath(), oFile.length(), j, oSettings.GetNow(0).getTime());
                                            synchronized (oSettings.oLockFileNew) {
                                                if (dicFileNew.get(oFile.getAbsolutePath()) == null) {
                                                    dicFileNew.put(oFile.getAbsolutePath(), oNewWatchFile);
                                                }
                                                // The history map keeps the first File seen for each
                                                // path.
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
                    dfileObs.startWatching();
                    alFileObserver.add(dfileObs);
                }
            }
        }

        //watch downloaded folder
        try {

            // Download-folder changes only refresh the item counts. No re-sync and no next-item
            // update.
            FileObserver dfileObs = new FileObserver(oSettings.szDownloadFolderPath) {
                @Override
                public void onEvent(int iEvent, String szFileName) {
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
     * The list is cleared after stopping, so CreateFileObserver can rebuild it.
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
        // DoStopService runs on a background thread after 100 ms, not on the caller's thread.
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
    private void ThreadRunGuiUpdateNextItem(final Boolean bReSyncWatchFoldersToDB, final Boolean bUpdateItemsCount, final Boolean bUpdateNextItem) {
        // GuiUpdateNextItem touches views, so after the 100 ms delay it is posted to the UI
        // thread.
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
            // Only one main dialog exists at a time; an older one is dismissed first.
            oAlertDialogMain.dismiss();
            oAlertDialogMain = null;
        }

        // Kept in a field because the click listener reads it later. Each new dialog overwrites
        // it.
        this.bEndAppWhenMsgBoxClose = bEndAppWhenMsgBoxClose;

        AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
        // Title and message are parsed as HTML. The dialog is not cancelable, so only Okay closes
        // it.
        oBuilder.setTitle(Html.fromHtml(szTitle))
                .setMessage(Html.fromHtml(szMsg))
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MainActivity.this.bEndAppWhenMsgBoxClose) {
                            // Closes every activity of this task, not just this one.
                            finishAffinity();
                        }
                    }
                });
        oAlertDialogMain = oBuilder.create();
        oAlertDialogMain.show();
    }


    //received ACTION_SEND intent. add to db now
    private PawItem AddNewShareTextItemToDb(String szSharedFilePathOrText) {

        try {

            // An empty path returns null without logging. A missing file or any exception logs and
            // returns null.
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
            PawItem oPawItem = this.oSettings.DbAddNewItemOut(szSharedFilePathOrText, -1, PawItem.PawItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
            return oPawItem;

        } catch (Exception e) {
            this.oSettings.AddLog("PAW_MAIN", "Err ACTION_SEND: fail");
        }

        return null;
    }


    //add shared item to db
    public boolean AddNewShareItemToDb(Uri oUri) {

        try {

            //resolve file path from image, video or audio uri
            String szItemPathOrUri = this.oUtil.getImagePathFromUri(oUri);
            // Image, then video, then audio resolvers are tried, and "" means unresolved. A null
            // result throws on equals, which is caught and reported as false.
            if (szItemPathOrUri.equals("")) {
                szItemPathOrUri = this.oUtil.getVideoPathFromUri(oUri);
            }
            if (szItemPathOrUri.equals("")) {
                szItemPathOrUri = this.oUtil.getAudioPathFromUri(oUri);
            }

            //detect unknow item-type, save Uri instead
            PawItem oPawItem;
            // No resolver gave a path, so the raw URI string is stored. It does not start with
            // "/", so the display code treats it as a shared item.
            if (szItemPathOrUri.equals("")) {
                oPawItem = this.oSettings.DbAddNewItemOut(oUri.toString(), -1, PawItem.PawItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
                if (oPawItem == null) {
                    return false;
                }
            } else {
                oPawItem = this.oSettings.DbAddNewItemOut(szItemPathOrUri, -1, PawItem.PawItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE);
                if (oPawItem == null) {
                    return false;
                }
            }

        } catch (Exception ex) {
            // Any failure during resolving or adding reports false.
            return false;
        }

        return true;

    }

}
