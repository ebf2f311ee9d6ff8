/*
 * Lets the user browse and check files from one of three sources chosen by the szFolderType extra:
 * a folder walk on a storage volume or the Download folder, a per-category list built by
 * StorageFileHelper, or a list of recent items. Entries live either in fileItems (FileEntry, where
 * starred is the checkmark) or in recentItems (PawItem, where selected is the checkmark). The
 * selection handlers keep selectedCount, selectedKeys, canMove and canShare in step before the
 * title and the delete, move and share buttons are redrawn. Listing, deleting and adding to the
 * send list run as TransferTask jobs. ListHolder slots carry lists to and from the gallery and
 * move screens, so this screen can be rebuilt without reloading. Writes to a secondary volume
 * without all-files access go through a storage access tree URI, looked up in Settings or picked
 * by the user, and finish in onActivityResult.
 */
package com.bridevan.paw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import androidx.documentfile.provider.DocumentFile;
import com.bridevan.paw.ListHolder;
import com.bridevan.paw.MediaRefresher;
import com.bridevan.paw.ScanTask;

/**
 * State is held in public fields that other classes built with this activity, such as TransferTask
 * and the adapters, can reach. Most handlers treat fileItems and recentItems as alternatives and
 * test fileItems first, so at most one of them should be set for a given source.
 */
public class SendFileExplorerActivity extends AppCompatActivity {
    /**
     * Helper for volumes, file type checks, opening, sharing and storage-root lookups. onCreate
     * gives it this activity's Settings right after constructing it.
     */
    public StorageFileHelper fileManager = null;
    /**
     * Index into fileManager.volumes of the first volume whose path is a prefix of rootPath. It
     * stays 0 when rootPath is empty or no volume path matches.
     */
    public int storageIndex = 0;
    /**
     * Folder being listed. Opening a subfolder or going back replaces it, and resetFolderView
     * copies it into folderPath before each reload.
     */
    public String rootPath = "";
    /**
     * Current folder, used by create folder, move, the gallery extras and the storage-root lookup
     * in onActivityResult. Recent-item delete and move overwrite it with the parent of the first
     * checked file found on a secondary volume, so that lookup finds the right volume.
     */
    public String folderPath;
    /**
     * Source selector from the szFolderType extra: storage_internal, storage_removable, download,
     * one of five category names, or one of six recent_ names. Most branches in this class pick
     * their behaviour by comparing it with these strings.
     */
    public String folderType = "";
    /**
     * "1" when the caller asked for a rescan. Together with the gallery and move flags it decides
     * in resetFolderView whether the category text is rewritten.
     */
    public String rescanFlag = "";
    private String folderName = "";
    /**
     * Name of the calling screen. MainActivity and ShowAppsItemsActivity get the explorer layout
     * with the dropdown menu; SendFileActivity gets the send layout without delete, share or the
     * menu button.
     */
    public String activityFrom = "";
    /**
     * "1" when this screen is reopened from the gallery with its list handed back in ListHolder
     * slot 0. It is reset to "0" once that list has been shown or another folder is opened.
     */
    public String isFromGallery = "";
    /**
     * Same rule as isFromGallery, for a return from the move screen.
     */
    public String isFromMove = "";
    private TextView categoryText = null;
    private TextView pathText = null;
    public CheckBox selectAllBox = null;
    public CheckBox selectRangeBox = null;
    public ImageView deleteButton = null;
    public ImageView moveButton = null;
    public ImageView shareButton = null;
    public ImageView actionButton = null;
    public ImageView storageIcon = null;
    private ImageView bottomBar = null;
    public ImageView menuButton = null;
    private TextView statusText = null;
    /**
     * Compared with selectedCount for the select-all box in the send layout. resetFolderView and
     * openFolder set it to 0, and no method here counts it up.
     */
    public int itemCount = 0;
    /**
     * Trimmed name from the create-folder dialog, kept so the storage access route in
     * onActivityResult can create the folder after the tree picker returns.
     */
    public String newFolderName = "";
    /**
     * Running count of checked entries. Single toggles add or subtract one; select all, select
     * range and the delete dialog recount; resetSelectionUi and folder changes set it to 0. It can
     * start from the iSelectedCount extra.
     */
    public int selectedCount = 0;
    /**
     * FileEntry list for folder and category sources. It is null for recent sources and while a
     * newly opened folder is being listed.
     */
    public ArrayList fileItems = null;
    public ArrayList spareItems = null;
    public ArrayList extraItems = null;
    /**
     * PawItem list for recent sources; each item's selected flag is its checkmark.
     */
    public ArrayList recentItems = null;
    /**
     * Set true before the send-list task starts and before back opens ShowTargetFoldersActivity.
     */
    public boolean isPicking = false;
    public Settings settings = null;
    public Menu optionsMenu = null;
    private ExplorerFileAdapter fileAdapter = null;
    private SendFileListAdapter recentAdapter = null;
    private StorageListAdapter extraAdapter = null;
    /**
     * Whether move (open in gallery) is active. It needs every checked entry to be an image, video
     * or text file and, for folder lists, no checked folder.
     */
    public boolean canMove = false;
    /**
     * Whether share is active. It needs no checked folder and at most 20 checked entries.
     */
    public boolean canShare = false;
    /**
     * Last scroll state reported by the list listener; on SCROLL_STATE_IDLE the active adapter is
     * redrawn.
     */
    public int scrollState;
    private ListView fileList = null;
    private TextView hintView = null;
    /**
     * Tree URI string stored in Settings for the storage root about to be written. Null means none
     * is stored and the user is asked to pick one; a non-empty value is reused by calling
     * onActivityResult directly with a null intent.
     */
    public String pendingUri = null;
    /**
     * True on API 30 and up when Environment.isExternalStorageManager() reports all-files access.
     * Then writes on a secondary volume skip the tree URI route and use java.io.File directly.
     */
    public boolean hasAllFilesAccess = false;
    /**
     * Most recent TransferTask. Back and home mark it cancelled, and the menu popup and scan
     * button do nothing while it exists with its copied flag still false.
     */
    private TransferTask loadTask = null;
    /**
     * Set by onBackPressed so the next loaded folder list scrolls back to savedScrollPosition;
     * cleared when a subfolder is opened and after the row has been restored.
     */
    public boolean restoringScroll = false;
    /**
     * Index in fileItems of the entry being renamed, kept so the storage access branch of
     * onActivityResult can find the entry after the picker returns.
     */
    private int renameIndex = -1;
    /**
     * Trimmed name from the rename dialog, kept for the storage access rename in onActivityResult.
     */
    public String newName = "";
    /**
     * Tree URI in use: the picker result's data, or pendingUri parsed when onActivityResult is
     * called with no intent.
     */
    public Uri treeUri = null;
    private PopupWindow popup = null;
    private RadioGroup sortOptionsGroup = null;
    private RadioGroup filterOptionsGroup = null;
    private RadioGroup viewOptionsGroup = null;
    private RadioGroup extraOptionsGroup = null;
    private Process shellProcess = null;
    /**
     * Set in onPause; cleared again just before the delete and send-list tasks start.
     */
    public boolean paused = false;
    /**
     * From the bIsCopy extra and overwritten by startMoveOrCopy; passed on to the move screen.
     */
    private boolean isCopy = false;

    /**
     * Path and folder flag of each checked entry, rebuilt before a selected-items task or a move
     * screen launch.
     */
    private ArrayList selectedEntries = null;

    /**
     * First visible row to scroll back to, from the iFirstVisibleRowPosition extra or saved before
     * opening the gallery; -1 means none. While it is set the list stays invisible until
     * restoreScrollPosition scrolls to the row and reveals it.
     */
    private int savedPosition = -1;
    /**
     * First visible row saved when a subfolder is opened, so back navigation can return to it.
     * Only one value is held, so it always reflects the last folder that was entered.
     */
    private int savedScrollPosition = -1;
    /**
     * Checked entries keyed by path plus "***folder" or "***file", with empty string values. It
     * lets openFolder put checkmarks back on freshly built FileEntry objects that share no
     * identity with the old ones.
     */
    public Map selectedKeys = new HashMap();

    /**
     * Reads the extras with defaults for missing ones, picks up a list handed over in ListHolder,
     * finds the volume, sets the toolbar for the caller, then starts the source-specific load.
     * Controls are bound before resetFolderView, loadFileList or openFolder run, since those write
     * to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_files_explorer);

        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.solid_white));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        settings = new Settings(this);
        settings.ReloadAll();

        fileManager = new StorageFileHelper(this);
        // Settings is handed to the helper before any helper call below.
        fileManager.settings = settings;

        folderType = getIntent().getStringExtra("szFolderType");
        if (folderType == null) folderType = "";
        activityFrom = getIntent().getStringExtra("szActivityFrom");
        if (activityFrom == null) activityFrom = "";

        rootPath = getIntent().getStringExtra("szFolderPath");
        if (rootPath == null) rootPath = "";

        folderName = getIntent().getStringExtra("szFolderName");
        if (folderName == null) folderName = "";

        isFromGallery = getIntent().getStringExtra("szIsFromGalleryPage");
        // Missing return and rescan flags default to "0", which resetFolderView and openFolder
        // treat as a normal open.
        if (isFromGallery == null) isFromGallery = "0";
        isFromMove = getIntent().getStringExtra("szIsFromMoveItemsPage");
        if (isFromMove == null) isFromMove = "0";
        rescanFlag = getIntent().getStringExtra("szRescan");
        if (rescanFlag == null) rescanFlag = "0";
        isCopy = getIntent().getBooleanExtra("bIsCopy", false);
        selectedCount = getIntent().getIntExtra("iSelectedCount", 0);
        // A row of -1 means nothing to restore; a row of 0 or more keeps the list hidden until it
        // is scrolled there after the first layout.
        savedPosition = getIntent().getIntExtra("iFirstVisibleRowPosition", -1);

        // Lists handed over in ListHolder slot 0 are reused when this screen is reopened. Recent
        // types hold PawItem lists; the other types hold FileEntry lists.
        if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
            recentItems = ListHolder.get(0);
        } else if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download")) {
            fileItems = ListHolder.get(0);
        } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
            fileItems = ListHolder.get(0);
        }

        // The first volume whose path is a prefix of rootPath wins. Example: with volume paths
        // /storage/emulated/0 and /storage/sd, a rootPath of /storage/sd/DCIM stops the loop at
        // index 1.
        if (rootPath != null && !rootPath.equals("")) {
            for (int n = 0; n < fileManager.volumes.volumes.size(); n++) {
                if (rootPath.startsWith((String) fileManager.volumes.getVolumePaths().get(n))) {
                    storageIndex = n;
                    break;
                }
            }
        }

        // Initialize controls
        categoryText = (TextView) findViewById(R.id.CategoryText);
        pathText = (TextView) findViewById(R.id.PathText);
        statusText = (TextView) findViewById(R.id.StatusText);
        bottomBar = (ImageView) findViewById(R.id.BottomBarView);
        storageIcon = (ImageView) findViewById(R.id.StorageIcon);
        storageIcon.setVisibility(View.GONE);
        deleteButton = (ImageView) findViewById(R.id.DeleteButton);
        moveButton = (ImageView) findViewById(R.id.MoveButton);
        shareButton = (ImageView) findViewById(R.id.ShareButton);
        actionButton = (ImageView) findViewById(R.id.ActionButton);
        menuButton = (ImageView) findViewById(R.id.MenuButton);

        // Explorer callers get the dropdown menu; the send caller hides the menu, delete and share
        // buttons. Any other caller keeps the layout defaults.
        if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
            setTitle("File explorer");
            categoryText.setTextColor(getResources().getColor(R.color.solid_black));
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMenuPopup();
                }
            });
        } else if (activityFrom.equals("SendFileActivity")) {
            setTitle("Send files");
            categoryText.setTextColor(getResources().getColor(R.color.solid_red));
            menuButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
        }

        selectAllBox = (CheckBox) findViewById(R.id.SelectAllCheckBox);
        selectAllBox.setText("All");
        selectRangeBox = (CheckBox) findViewById(R.id.SelectRangeCheckBox);

        // Both select boxes start hidden for volume sources; loadFileList shows select all once a
        // list is ready.
        if (folderType.equals("storage_internal") || folderType.equals("storage_removable")) {
            selectAllBox.setVisibility(View.INVISIBLE);
            selectRangeBox.setVisibility(View.INVISIBLE);
        }

        hintView = (TextView) findViewById(R.id.HintTextView);

        setupClickListeners();

        fileList = (ListView) findViewById(R.id.FileListView);

        fileList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // When scrolling stops the visible rows are redrawn; fileAdapter is chosen when
                // both adapters exist.
                scrollState = state;
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Refresh the whole list view after scrolling
                    if (fileAdapter != null)
                        fileAdapter.notifyDataSetChanged();
                    else if (recentAdapter != null)
                        recentAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Internal storage reuses a handed-over list when there is one and otherwise lists the
        // folder in a task. resetFolderView runs first so folderPath follows rootPath before any
        // listing.
        if (folderType.equals("storage_internal")) {
            storageIcon.setImageResource(R.drawable.ic_w_storage_36dp);
            storageIcon.setVisibility(View.VISIBLE);
            resetFolderView();
            if (fileItems == null) {
                loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
                loadTask.execute();
            } else loadFileList();
        } else if (folderType.equals("storage_removable")) {
            // The removable icon follows the type of the volume at storageIndex; a type other than
            // SDCard or UsbMassStorage keeps the layout's icon.
            StorageVolume2.StorageType iconType = ((StorageVolume2) fileManager.volumes.volumes.get(storageIndex)).type;

            if (iconType == StorageVolume2.StorageType.SDCard) {
                storageIcon.setImageResource(R.drawable.ic_w_sdcard_2_36dp);
            } else if (iconType == StorageVolume2.StorageType.UsbMassStorage) {
                storageIcon.setImageResource(R.drawable.ic_w_usb_36dp);
            }

            storageIcon.setVisibility(View.VISIBLE);

            resetFolderView();
            if (fileItems == null) {
                loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
                loadTask.execute();
            } else loadFileList();
        } else if (folderType.equals("download")) {
            storageIcon.setImageResource(R.drawable.ic_w_storage_36dp);
            storageIcon.setVisibility(View.VISIBLE);
            // Download always starts at the public Download folder and always runs a fresh
            // listing, even when a list was handed over.
            rootPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            categoryText.setText("Categories > Download");
            pathText.setText(fileManager.toDisplayPath(rootPath));
            resetFolderView();
            loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
            loadTask.execute();
        } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
            // Without a handed-over list the helper loads the category items for rootPath;
            // openFolder then builds fileItems from fileManager.otherItems when that list is set.
            if (fileItems == null)
                fileManager.loadFolderItems(folderType, rootPath, false);

            StorageVolume2.StorageType iconType = ((StorageVolume2) fileManager.volumes.volumes.get(storageIndex)).type;

            // The icon reflects whether rootPath lies on a secondary volume; the SD card or USB
            // choice still comes from the volume at storageIndex.
            if (fileManager.volumes.isOnSecondaryVolume(rootPath)) {
                if (iconType == StorageVolume2.StorageType.SDCard) {
                    storageIcon.setImageResource(R.drawable.ic_w_sdcard_2_36dp);
                } else if (iconType == StorageVolume2.StorageType.UsbMassStorage) {
                    storageIcon.setImageResource(R.drawable.ic_w_usb_36dp);
                }
            } else {
                storageIcon.setImageResource(R.drawable.ic_w_storage_36dp);
            }

            storageIcon.setVisibility(View.VISIBLE);

            openFolder(rootPath);
        } else if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
            pathText.setVisibility(View.GONE);

            switch (folderType) {
                case "recent_image":
                    categoryText.setText("Recent files > Images");
                    break;
                case "recent_video":
                    categoryText.setText("Recent files > Videos");
                    break;
                case "recent_audio":
                    categoryText.setText("Recent files > Audio");
                    break;
                case "recent_document":
                    categoryText.setText("Recent files > Documents");
                    break;
                case "recent_others":
                    categoryText.setText("Recent files > Others");
                    break;
                case "recent_all":
                default:
                    categoryText.setText("Recent files > All");
                    break;
            }

            // Coming back from the gallery or move screen with the recent list in ListHolder shows
            // it at once. Otherwise the buttons start in their disabled look and a RECENT_FILES
            // task gathers the items.
            if((isFromGallery.equals("1") || isFromMove.equals("1")) && recentItems != null)
                showRecentList();
            else {
                selectAllBox.setVisibility(View.INVISIBLE);

                if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
                    menuButton.setVisibility(View.VISIBLE);
                    menuButton.setImageResource(R.drawable.ic_w_16_option_dropdown);
                } else if (activityFrom.equals("SendFileActivity")) {
                    menuButton.setVisibility(View.INVISIBLE);
                }
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);

                shareButton.setVisibility(View.VISIBLE);
                shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

                moveButton.setVisibility(View.VISIBLE);
                moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

                actionButton.setVisibility(View.VISIBLE);
                actionButton.setImageResource(R.drawable.ic_w_16_option);

                loadTask = new TransferTask(this, TransferTask.TaskType.RECENT_FILES);
                loadTask.execute();
            }
        }
    }

    /**
     * Puts the buttons, status text, select-all box and title back to the no-selection look and
     * sets selectedCount to 0. It leaves the starred and selected flags alone, so callers that
     * keep the list must clear them or reload it to match.
     */
    private void resetSelectionUi() {
        deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);
        moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);
        shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

        if (folderType.equals("download"))
            categoryText.setText("Categories > Download");

        statusText.setText("");
        selectAllBox.setChecked(false);

        if (activityFrom.equals("MainActivity"))
            setTitle("File explorer");
        else if (activityFrom.equals("SendFileActivity")) {
            // optionsMenu stays null until onCreateOptionsMenu has run, so every icon change on it
            // checks for null first.
            if (optionsMenu != null)
                optionsMenu.getItem(0).setIcon(R.drawable.ic_action_paperplane);

            setTitle("Send files");
        }

        selectedCount = 0;
    }

    /**
     * Opens ActionPopup under the menu button. getLocationInWindow gives the button's top-left
     * corner; y is moved down by the button height so the popup sits below it, and x is passed as
     * -1. Nothing opens while a task exists whose copied flag is false.
     */
    private void showMenuPopup() {
        if (loadTask != null && !loadTask.copied) return;

        int anchorHeight = menuButton.getHeight();

        // Get anchor view location in window
        int location[] = new int[2];
        menuButton.getLocationInWindow(location);

        location[0] = -1;
        location[1] += anchorHeight;

        new ActionPopup(this, location).show();
    }

    /**
     * Redraws from selectedCount, canMove and canShare as already set by the caller: the
     * select-all box, the three button icons, the title and, in the send layout, the send icon.
     * Delete is enabled for any nonzero count, while move and share follow their flags.
     */
    private void updateSelectionUi() {
        //Check Select All box when all items are selected
        if (fileItems != null) {
            // Select all skips the entry named "..", which folder lists hold, so in the explorer
            // layout everything is checked at size - 1. Example: 6 entries with 5 checked sets the
            // box. Category lists hold no such entry and compare with the full size.
            if (activityFrom.equals("MainActivity")) {
                if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
                    if (selectedCount == fileItems.size() && selectedCount > 0)
                        selectAllBox.setChecked(true);
                    else
                        selectAllBox.setChecked(false);
                } else {
                    if (selectedCount == fileItems.size() - 1 && selectedCount > 0)
                        selectAllBox.setChecked(true);
                    else
                        selectAllBox.setChecked(false);
                }
            } else if (activityFrom.equals("SendFileActivity")) {
                // The send layout compares with itemCount instead of the list size.
                if (selectedCount == itemCount && selectedCount > 0)
                    selectAllBox.setChecked(true);
                else
                    selectAllBox.setChecked(false);
            }
        } else if (recentItems != null) {
            if (selectedCount == recentItems.size() && selectedCount > 0)
                selectAllBox.setChecked(true);
            else
                selectAllBox.setChecked(false);

            // For recent items a single check always enables move.
            if (selectedCount == 1)
                canMove = true;
        }

        if (selectedCount == 0) {
            deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);
            moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);
            shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
            if (activityFrom.equals("MainActivity"))
                setTitle("File explorer");
            else if (activityFrom.equals("SendFileActivity")) {
                if (optionsMenu != null)
                    optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_paperplane));

                setTitle("Send files");
            }
        } else if (selectedCount == 1) {
            deleteButton.setImageResource(R.drawable.ic_w_19_delete_32dp);

            if (canShare)
                shareButton.setImageResource(R.drawable.ic_w_7_share_32dp);
            else
                shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

            if (canMove)
                moveButton.setImageResource(R.drawable.ic_w_14_move_32dp);
            else
                moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

            if (activityFrom.equals("MainActivity"))
                setTitle("File explorer (" + selectedCount + " selected)");
            else if (activityFrom.equals("SendFileActivity")) {
                if (optionsMenu != null)
                    optionsMenu.getItem(0).setIcon(R.drawable.ic_action_paperplane_red);

                setTitle("Send files (" + selectedCount + " selected)");
            }
        } else {
            deleteButton.setImageResource(R.drawable.ic_w_19_delete_32dp);

            if (canMove)
                moveButton.setImageResource(R.drawable.ic_w_14_move_32dp);
            else
                moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

            if (canShare)
                shareButton.setImageResource(R.drawable.ic_w_7_share_32dp);
            else
                shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

            if (activityFrom.equals("MainActivity"))
                setTitle("File explorer (" + selectedCount + " selected)");
            else if (activityFrom.equals("SendFileActivity")) {
                if (optionsMenu != null)
                    optionsMenu.getItem(0).setIcon(R.drawable.ic_action_paperplane_red);

                setTitle("Send files (" + selectedCount + " selected)");
            }

        }
    }

    /**
     * Confirms items went to the send list and drops the selection count from the title;
     * checkmarks and selectedCount are not changed here.
     */
    public void showAddedMessage() {
        StorageFileHelper.showSnackbar(SendFileExplorerActivity.this.findViewById(android.R.id.content), "Item(s) added to send list");

        if (activityFrom.equals("MainActivity"))
            setTitle("File explorer");
        else if (activityFrom.equals("SendFileActivity"))
            setTitle("Send files");
    }

    /**
     * Wires the bottom-bar controls. It runs in onCreate before any list exists, so each handler
     * tests at click time which list is set.
     */
    private void setupClickListeners() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scanning is refused while a task exists whose copied flag is false.
                if (loadTask != null && !loadTask.copied)
                    return;

                scanCurrentFolder();

            }
        });

        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rebuilds the selection from scratch: count and keys are cleared, then every
                // entry except ".." takes the box's new state and is counted again. For volume
                // sources the flags change only for the MainActivity and SendFileActivity callers;
                // for others the loop just recounts existing checks. Move stays on only when every
                // checked entry is an image, video or text file.
                if (fileItems != null) {
                    CheckBox selectAllBox = (CheckBox) view;
                    boolean isChecked = selectAllBox.isChecked();
                    canMove = true;
                    selectedCount = 0;
                    selectedKeys.clear();

                    for (FileEntry item : (ArrayList<FileEntry>) fileItems) {
                        if (item.name.equals("..")) continue;

                        if (folderType.equals("download")) {
                            item.starred = isChecked;
                            if (item.starred && !fileManager.isImage(item.path) && !fileManager.isVideo(item.path) && !fileManager.isTextFile(item.path))
                                canMove = false;
                        } else if (folderType.equals("storage_internal") || folderType.equals("storage_removable")) {
                            if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                                item.starred = isChecked;
                                if (item.starred && !fileManager.isImage(item.path) && !fileManager.isVideo(item.path) && !fileManager.isTextFile(item.path))
                                    canMove = false;
                            }
                        } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
                            item.starred = isChecked;
                            if (item.starred && !fileManager.isImage(item.path) && !fileManager.isVideo(item.path) && !fileManager.isTextFile(item.path))
                                canMove = false;
                        }

                        // Folders and files get different key suffixes, so a folder and a file
                        // with the same path stay separate keys; containsKey stops a repeated path
                        // from being counted twice.
                        if (item.starred) {
                            if (item.hidden) {
                                if (!selectedKeys.containsKey(item.path + "***folder")) {
                                    selectedKeys.put(item.path + "***folder", "");
                                    selectedCount++;
                                }
                            } else {
                                if (!selectedKeys.containsKey(item.path + "***file")) {
                                    selectedKeys.put(item.path + "***file", "");
                                    selectedCount++;
                                }
                            }
                        } else {
                            if (item.hidden) {
                                if (selectedKeys.containsKey(item.path + "***folder"))
                                    selectedKeys.remove(item.path + "***folder");
                            } else {
                                if (selectedKeys.containsKey(item.path + "***file"))
                                    selectedKeys.remove(item.path + "***file");
                            }
                        }
                    }

                    if (selectedCount > 0) {
                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer (" + selectedCount + " selected)");
                        else if (activityFrom.equals("SendFileActivity")) {
                            if (optionsMenu != null)
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane_red));

                            setTitle("Send files (" + selectedCount + " selected)");
                        }

                        deleteButton.setImageResource(R.drawable.ic_w_19_delete_32dp);
                        if (canMove)
                            moveButton.setImageResource(R.drawable.ic_w_14_move_32dp);
                        else
                            moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

                        // Share is enabled for 1 to 20 checks. Example: checking all of 25 files
                        // gives a count of 25 with share disabled.
                        if (selectedCount > 0 && selectedCount <= 20) {
                            canShare = true;
                            shareButton.setImageResource(R.drawable.ic_w_7_share_32dp);
                        } else {
                            canShare = false;
                            shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
                        }
                    } else {
                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer");
                        else if (activityFrom.equals("SendFileActivity")) {
                            if (optionsMenu != null)
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane));

                            setTitle("Send files");
                        }

                        deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);
                        moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);
                        shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
                    }

                    if (fileAdapter != null)
                        fileAdapter.notifyDataSetChanged();
                } else if (recentItems != null) {
                    // Every recent item takes the box's state. Move is turned off by any checked
                    // item that is not an image, video or text file; items are never folders here,
                    // so no folder test is needed.
                    CheckBox selectAllBox = (CheckBox) view;
                    boolean isChecked = selectAllBox.isChecked();
                    selectedCount = 0;
                    canMove = true;
                    canShare = true;

                    for (PawItem item : (ArrayList<PawItem>) recentItems) {
                        if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
                            item.selected = isChecked;
                            if (item.selected) {
                                selectedCount++;

                                if (!fileManager.isImage(item.uri) && !fileManager.isVideo(item.uri) && !fileManager.isTextFile(item.uri))
                                    canMove = false;
                            }
                        }
                    }

                    if (selectedCount > 0) {
                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer (" + selectedCount + " selected)");
                        else if (activityFrom.equals("SendFileActivity")) {
                            if (optionsMenu != null)
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane_red));

                            setTitle("Send files (" + selectedCount + " selected)");
                        }

                        deleteButton.setImageResource(R.drawable.ic_w_19_delete_32dp);
                        if (canMove)
                            moveButton.setImageResource(R.drawable.ic_w_14_move_32dp);
                        else
                            moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

                        if (selectedCount > 0 && selectedCount <= 20) {
                            canShare = true;
                            shareButton.setImageResource(R.drawable.ic_w_7_share_32dp);
                        } else {
                            canShare = false;
                            shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
                        }
                    } else {
                        canShare = false;
                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer");
                        else if (activityFrom.equals("SendFileActivity")) {
                            if (optionsMenu != null)
                                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane));

                            setTitle("Send files");
                        }

                        deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);
                        moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);
                        shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
                    }

                    if (recentAdapter != null)
                        recentAdapter.notifyDataSetChanged();
                }

                // Select range is hidden after select all, since either every entry is checked or
                // none is.
                selectRangeBox.setVisibility(View.INVISIBLE);
            }
        });

        // Checks every entry between the first and last checked ones. The box is forced to
        // checked, and with fewer than two checks only a hint is shown and nothing changes.
        selectRangeBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectRangeBox.setChecked(true);

                if (selectedCount < 2) {
                    StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Use Select Range to select all items in between the first and last items checked");
                    return;
                }

                int firstIndex = -1;
                int lastIndex = -1;

                if (fileItems != null) {
                    for (int n = 0; n < fileItems.size(); n++) {
                        if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                            if (((FileEntry) fileItems.get(n)).starred) {
                                firstIndex = n;
                                break;
                            }
                        }
                    }

                    for (int n = fileItems.size() - 1; n >= 0; n--) {
                        if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                            if (((FileEntry) fileItems.get(n)).starred) {
                                lastIndex = n;
                                break;
                            }
                        }
                    }

                    if (firstIndex >= 0 && lastIndex >= 0) {
                        // The count becomes the span length rather than the old count plus the new
                        // checks. Example: checks at indices 2 and 5 mark 2 through 5 and set the
                        // count to 4.
                        selectedCount = lastIndex - firstIndex + 1;
                        canMove = true;

                        for (int n = firstIndex; n <= lastIndex; n++) {
                            if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                                FileEntry entry = (FileEntry) fileItems.get(n);
                                entry.starred = true;
                                selectedKeys.put(entry.path + (entry.hidden ? "***folder" : "***file"), "");
                                // Any folder or non-media file inside the span turns move off.
                                // Every entry in the span is also added to selectedKeys, so
                                // openFolder can restore it.
                                if (entry.hidden || (!fileManager.isImage(entry.path) && !fileManager.isVideo(entry.path) && !fileManager.isTextFile(entry.path)))
                                    canMove = false;
                            }
                        }

                        moveButton.setImageResource(canMove ? R.drawable.ic_w_14_move_32dp : R.drawable.ic_w_14_move_disabled_32dp);

                        if (fileAdapter != null) fileAdapter.notifyDataSetChanged();

                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer (" + selectedCount + " selected)");
                        else if (activityFrom.equals("SendFileActivity"))
                            setTitle("Send files (" + selectedCount + " selected)");

                        selectRangeBox.setVisibility(View.INVISIBLE);

                        if (selectedCount == fileItems.size()) {
                            if (selectedCount > 0)
                                selectAllBox.setChecked(true);
                            else
                                selectAllBox.setChecked(false);
                        } else selectAllBox.setChecked(false);
                    }
                } else if (recentItems != null) {
                    for (int n = 0; n < recentItems.size(); n++) {
                        if (((PawItem) recentItems.get(n)).selected) {
                            firstIndex = n;
                            break;
                        }
                    }

                    for (int n = recentItems.size() - 1; n >= 0; n--) {
                        if (((PawItem) recentItems.get(n)).selected) {
                            lastIndex = n;
                            break;
                        }
                    }

                    // For recent items canMove is left as it was; only share is recomputed below.
                    if (firstIndex >= 0 && lastIndex >= 0) {
                        selectedCount = lastIndex - firstIndex + 1;

                        for (int n = firstIndex; n <= lastIndex; n++) {
                            ((PawItem) recentItems.get(n)).selected = true;
                        }

                        if (recentAdapter != null) recentAdapter.notifyDataSetChanged();

                        if (activityFrom.equals("MainActivity"))
                            setTitle("File explorer (" + selectedCount + " selected)");
                        else if (activityFrom.equals("SendFileActivity"))
                            setTitle("Send files (" + selectedCount + " selected)");

                        selectRangeBox.setVisibility(View.INVISIBLE);

                        if (selectedCount == recentItems.size()) {
                            if (selectedCount > 0)
                                selectAllBox.setChecked(true);
                            else
                                selectAllBox.setChecked(false);
                        } else selectAllBox.setChecked(false);
                    }
                }

                //Enable sharing only when 20 or fewer items are selected
                if (selectedCount > 0 && selectedCount <= 20) {
                    canShare = true;
                    shareButton.setImageResource(R.drawable.ic_w_7_share_32dp);
                } else {
                    canShare = false;
                    shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSelected();
            }
        });
    }

    /**
     * Hides the soft keyboard for the view's window; a null view returns early and any exception
     * is ignored.
     */
    private void hideKeyboard(View view) {
        try {
            if (view == null) return;

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
        }
    }

    // Create a new folder in the current folder
    public void showCreateFolderDialog() {
        // Asks for a name and creates that folder in folderPath. On API 30 and up it needs
        // all-files access and stops with a message without it. Below API 30 a folder on a
        // secondary volume goes through the tree URI route with the CreateNewFolder code; any
        // other folder is made with File.mkdir and then listed again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);

        final EditText input = new EditText(this);
        input.setTextColor(Color.rgb(255, 255, 255));
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMovementMethod(new ScrollingMovementMethod());
        input.setVerticalScrollBarEnabled(true);

        input.setHint("Enter new folder name");
        input.setHintTextColor(Color.rgb(120, 120, 120));

        // Strips the characters " * / : < > ? | and backslash as they are typed. setText fires the
        // watcher again, but the cleaned text has none left, so the second call only moves the
        // cursor to the end.
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String fileName = s.toString();

                if (fileName.contains("\"") || fileName.contains("*") || fileName.contains("/") || fileName.contains(":") ||
                        fileName.contains("<") || fileName.contains(">") || fileName.contains("?") || fileName.contains("|") || fileName.contains("\\")) {
                    fileName = fileName.replace("\"", "");
                    fileName = fileName.replace("*", "");
                    fileName = fileName.replace("/", "");
                    fileName = fileName.replace(":", "");
                    fileName = fileName.replace("<", "");
                    fileName = fileName.replace(">", "");
                    fileName = fileName.replace("?", "");
                    fileName = fileName.replace("|", "");
                    fileName = fileName.replace("\\", "");

                    input.setText(fileName);
                }

                input.setSelection(input.getText().length());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        builder.setView(input);
        builder.setIconAttribute(R.style.solid_white_alert_dialog);
        builder.setTitle("Create new folder");
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // A blank name closes the dialog without creating anything.
                newFolderName = input.getText().toString().trim();

                if (newFolderName.equals("")) {
                    hideKeyboard(input);
                    return;
                }

                try {
                    File folder = new File(folderPath, newFolderName);

                    if (folder.exists())
                        StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Folder <b>" + newFolderName + "</b> created already.", Html.FROM_HTML_MODE_LEGACY));
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (Environment.isExternalStorageManager()) {
                                hasAllFilesAccess = true;
                            } else {
                                StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>.", Html.FROM_HTML_MODE_LEGACY));
                                return;
                            }
                        } else
                            hasAllFilesAccess = false;

                        // A null stored URI prompts the user to pick the volume root. A stored
                        // non-empty one is reused at once through onActivityResult with a null
                        // intent, which reads pendingUri.
                        if (!hasAllFilesAccess && fileManager.volumes.isOnSecondaryVolume(folderPath)) {
                            String commonRoot = fileManager.getStorageRootFor(folderPath);

                            if (commonRoot == null) return;

                            pendingUri = settings.getSAFMapUri(commonRoot);

                            if (pendingUri == null)
                                requestTreeAccess(Settings.RequestCode.CreateNewFolder.getCode());
                            else if (!pendingUri.isEmpty())
                                onActivityResult(Settings.RequestCode.CreateNewFolder.getCode(), RESULT_OK, null);
                        } else {
                            try {
                                // On success the handed-over and current lists and the selection
                                // keys are cleared before a fresh listing, so no stale checks are
                                // restored.
                                if (folder.mkdir()) {
                                    resetFolderView();

                                    ListHolder.clear();
                                    fileItems.clear();
                                    selectedKeys.clear();

                                    loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.LIST_FILES);
                                    loadTask.execute();
                                } else {
                                    StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Fail to create folder <b>" + newFolderName + "</b>.", Html.FROM_HTML_MODE_LEGACY));
                                }
                            }
                            catch (Exception ex) {}
                        }
                    }

                    hideKeyboard(input);
                } catch (Exception ex) {
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                hideKeyboard(input);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        input.requestFocus();

        // The keyboard is forced open after show so typing can start at once.
        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Folder sources list again from disk after a delete. Category sources keep fileItems and only
     * redraw and reset the selection look. Nothing happens when fileItems is null, as for recent
     * lists.
     */
    public void refreshAfterDelete() {
        if (fileItems != null) {
            selectedKeys.clear();

            if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download")) {
                resetFolderView();
                loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
                loadTask.execute();
            } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
                if (fileAdapter != null) fileAdapter.notifyDataSetChanged();
                resetSelectionUi();
            }

            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Item(s) deleted", Html.FROM_HTML_MODE_LEGACY));
        }
    }

    /**
     * Sends the checked entries of the active list to a TransferTask. Only whether anything is
     * checked matters; with no checks nothing starts. For FileEntry lists each checked folder also
     * has its selected flag set, and the task receives the whole list.
     */
    public void addToSendList() {
        int checkedCount = 0;

        if (fileItems != null) {
            if (fileItems.size() > 0) {
                for (int n = 0; n < fileItems.size(); n++) {
                    FileEntry item = (FileEntry) fileItems.get(n);

                    if (item.starred)
                    {
                        checkedCount++;

                        //Mark selected folders
                        if (item.hidden) {
                            item.selected = true;
                        }
                    }
                }

                if (checkedCount > 0) {
                    isPicking = true;
                    paused = false;
                    loadTask = new TransferTask(SendFileExplorerActivity.this, SendFileExplorerActivity.this.settings, fileItems, TransferTask.TaskType.ADD_TO_SEND_LIST);
                    loadTask.execute();
                }
            }
        } else if (recentItems != null) {
            if (recentItems.size() > 0) {
                for (int n = 0; n < recentItems.size(); n++) {
                    PawItem item = (PawItem) recentItems.get(n);

                    if (item.selected) checkedCount++;

                    // Counting stops at 1000, but only whether the count is above zero is used.
                    if (checkedCount >= 1000) break;
                }

                if (checkedCount > 0) {
                    isPicking = true;
                    paused = false;
                    loadTask = new TransferTask(SendFileExplorerActivity.this, SendFileExplorerActivity.this.settings, recentItems, -1);
                    loadTask.execute();
                }
            }
        }
    }

    /**
     * Recounts the checks from the list, asks for confirmation, then deletes. FileEntry lists
     * delete in a DELETE_FILES task; recent lists delete in place inside the dialog handler.
     */
    public void confirmDelete() {
        if (fileItems != null) {
            selectedCount = 0;

            for (int n = 0; n < fileItems.size(); n++) {
                FileEntry item = (FileEntry) fileItems.get(n);
                if (item.starred) selectedCount++;
            }

            if (selectedCount < 1) return;

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (fileItems == null) return;

                        // The first checked entry decides the route for the whole selection:
                        // all-files access or a path off secondary volumes starts the task, and a
                        // secondary-volume path goes through the tree URI with the Delete code.
                        int firstSelectedIndex = 0;
                        while (firstSelectedIndex < fileItems.size() && !((FileEntry) fileItems.get(firstSelectedIndex)).starred)
                            firstSelectedIndex++;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                            paused = false;
                            loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.DELETE_FILES);
                            loadTask.execute();
                        } else {
                            if (fileManager.volumes.isOnSecondaryVolume(((FileEntry) fileItems.get(firstSelectedIndex)).path)) {
                                String commonRoot = fileManager.getStorageRootFor(((FileEntry) fileItems.get(firstSelectedIndex)).path);

                                if (commonRoot == null) return;

                                pendingUri = settings.getSAFMapUri(commonRoot);

                                if (pendingUri == null)
                                    requestTreeAccess(Settings.RequestCode.Delete.getCode());
                                else if (!pendingUri.isEmpty())
                                    onActivityResult(Settings.RequestCode.Delete.getCode(), RESULT_OK, null);
                            } else {
                                paused = false;
                                loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.DELETE_FILES);
                                loadTask.execute();
                            }
                        }
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
            builder.setTitle(Html.fromHtml("Delete file")).setIconAttribute(R.style.solid_white_alert_dialog).
                    setMessage("Delete file cannot be undone. Confirm to delete " + String.valueOf(selectedCount) + " selected file(s)?").
                    setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show().setCancelable(false);
        } else if (recentItems != null) {
            selectedCount = 0;

            for (int n = 0; n < recentItems.size(); n++) {
                PawItem item = (PawItem) recentItems.get(n);
                if (item.selected) selectedCount++;
            }

            if (selectedCount < 1) return;

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int firstSelectedIndex = 0;

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (recentItems == null) return;

                        for (int n = 0; n < recentItems.size(); n++) {
                            if (((PawItem) recentItems.get(n)).selected) {
                                firstSelectedIndex = n;
                                break;
                            }
                        }

                        // Without all-files access, the first checked item found on a secondary
                        // volume sends the whole delete through the tree URI and the method
                        // returns. folderPath is set to that item's parent so onActivityResult
                        // finds its storage root.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !Environment.isExternalStorageManager()) {
                            boolean foundExternalStorage = false;

                            for (int n = 0; n < recentItems.size(); n++) {
                                if (((PawItem) recentItems.get(n)).selected) {
                                    if (fileManager.volumes.isOnSecondaryVolume(((PawItem) recentItems.get(n)).uri)) {
                                        foundExternalStorage = true;

                                        folderPath = new File(((PawItem) recentItems.get(n)).uri).getParent();
                                        String commonRoot = fileManager.getStorageRootFor(((PawItem) recentItems.get(n)).uri);

                                        if (commonRoot == null) return;

                                        pendingUri = settings.getSAFMapUri(commonRoot);

                                        // With no stored URI the prompt opens the picker, and the
                                        // result comes back with the Delete code.
                                        if (pendingUri == null) {
                                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SendFileExplorerActivity.this);
                                            LayoutInflater inflater = LayoutInflater.from(SendFileExplorerActivity.this);
                                            final View dialogView = inflater.inflate(R.layout.test_dialog, null);
                                            dialogBuilder.setView(dialogView);

                                            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    dialog.dismiss();

                                                    Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                                    startActivityForResult(i, Settings.RequestCode.Delete.getCode());
                                                }
                                            });
                                            dialogBuilder.show();
                                        } else if (!pendingUri.isEmpty())
                                            onActivityResult(Settings.RequestCode.Delete.getCode(), RESULT_OK, null);

                                        break;
                                    }
                                }
                            }

                            if (foundExternalStorage) return;
                        }

                        boolean allDeleted = false;
                        boolean deleteFailed = false;

                        // Each pass deletes the first selected item and removes it from the list,
                        // or unselects it when it could not be deleted, and
                        // scans again from index 0. This way no index is used after remove()
                        // shifts the rest down. Example: items 1 and 3 selected in a list of 5.
                        // Pass one removes index 1. Pass two finds the old item 3 at index 2. Pass
                        // three finds none and ends the loop.
                        while (!allDeleted) {
                            allDeleted = true;

                            int n = 0;
                            while (n < recentItems.size()) {
                                if (((PawItem) recentItems.get(n)).selected) {
                                    File file = null;
                                    boolean deleted = false;
                                    try {
                                        file = new File(((PawItem) recentItems.get(n)).uri);
                                        // A file that no longer exists counts as deleted and
                                        // leaves the list. A failed delete unchecks the item so
                                        // the next pass does not pick it up again, and the failure
                                        // message is shown at the end.
                                        deleted = !file.exists() || file.delete();
                                        new MediaRefresher(SendFileExplorerActivity.this, file, null);
                                    } catch (Exception ex2) {
                                    }

                                    allDeleted = false;

                                    if (deleted)
                                        recentItems.remove(n);
                                    else {
                                        ((PawItem) recentItems.get(n)).selected = false;
                                        deleteFailed = true;
                                    }
                                    break;
                                } else {
                                    if (n == recentItems.size() - 1) allDeleted = true;
                                }
                                n++;
                            }

                            if (recentItems.size() == 0) allDeleted = true;
                        }

                        if (deleteFailed)
                            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Some item(s) could not be deleted", Html.FROM_HTML_MODE_LEGACY));
                        else
                            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Item(s) deleted", Html.FROM_HTML_MODE_LEGACY));

                        // The adapter is pointed at recentItems again before it is redrawn.
                        if (recentAdapter != null) {
                            recentAdapter.items = recentItems;
                            recentAdapter.notifyDataSetChanged();
                        }

                        resetSelectionUi();
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);
            builder.setTitle(Html.fromHtml("Delete files")).setIconAttribute(R.style.solid_white_alert_dialog).
                    setMessage("Delete files cannot be undone. Confirm to delete " + String.valueOf(selectedCount) + " selected file(s)?").
                    setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show().setCancelable(false);
        }
    }

    /**
     * Packs each checked entry, except "..", into a PathEntry with its folder flag and runs a
     * TransferTask on that list. Recent items always get a folder flag of false.
     */
    public void startSelectedItemsTask(){
        selectedEntries = new ArrayList();

        if (fileItems != null) {
            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred) {
                    if (!((FileEntry) fileItems.get(n)).name.equals("..")) {
                        PathEntry pathEntry = new PathEntry(((FileEntry) fileItems.get(n)).path, ((FileEntry) fileItems.get(n)).hidden);
                        selectedEntries.add(pathEntry);
                    }
                }
            }
        } else if (recentItems != null) {
            for (int n = 0; n < recentItems.size(); n++) {
                if (((PawItem) recentItems.get(n)).selected) {
                    PathEntry pathEntry = new PathEntry(((PawItem) recentItems.get(n)).uri, Boolean.FALSE);
                    selectedEntries.add(pathEntry);
                }
            }
        }

        new TransferTask(this, selectedEntries).execute();
    }

    /**
     * Copy skips the access checks and opens the move screen at once. A move on a FileEntry list
     * stops with a message on API 30 and up without all-files access; below that, a folderPath on
     * a secondary volume goes through the tree URI with the Move code. onActivityResult then opens
     * the move screen with the picked tree.
     */
    public void startMoveOrCopy(boolean isCopy) {
        this.isCopy = isCopy;

        if (fileItems != null) {
            if (isCopy)
                launchMoveActivity(null);
            else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        hasAllFilesAccess = true;
                    } else {
                        Toast.makeText(this, Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>."), Toast.LENGTH_LONG).show();
                        StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>.", Html.FROM_HTML_MODE_LEGACY));
                        return;
                    }
                } else
                    hasAllFilesAccess = false;

                if (!hasAllFilesAccess && fileManager.volumes.isOnSecondaryVolume(folderPath)) {
                    String commonRoot = fileManager.getStorageRootFor(folderPath);

                    if (commonRoot == null) return;

                    pendingUri = settings.getSAFMapUri(commonRoot);

                    if (pendingUri == null) {
                        requestTreeAccess(Settings.RequestCode.Move.getCode());
                    } else if (!pendingUri.isEmpty())
                        onActivityResult(Settings.RequestCode.Move.getCode(), RESULT_OK, null);
                } else
                    launchMoveActivity(null);
            }
        } else if (recentItems != null) {
            if (isCopy)
                launchMoveActivity(null);
            else {
                // For recent items, all-files access opens the move screen directly. Otherwise the
                // first checked item on a secondary volume decides: its parent becomes folderPath
                // and the tree URI route runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    launchMoveActivity(null);
                    return;
                } else {
                    boolean foundExternalStorage = false;

                    for (int n = 0; n < recentItems.size(); n++) {
                        if (((PawItem) recentItems.get(n)).selected && fileManager.volumes.isOnSecondaryVolume(((PawItem) recentItems.get(n)).uri)) {
                            foundExternalStorage = true;

                            //Use the folder of the file on removable storage
                            File imageFile = new File(((PawItem) recentItems.get(n)).uri);
                            folderPath = imageFile.getParent();
                            String commonRoot = fileManager.getStorageRootFor(folderPath);

                            if (commonRoot == null) return;

                            pendingUri = settings.getSAFMapUri(commonRoot);

                            if (pendingUri == null) {
                                requestTreeAccess(Settings.RequestCode.Move.getCode());
                            } else if (!pendingUri.isEmpty())
                                onActivityResult(Settings.RequestCode.Move.getCode(), RESULT_OK, null);

                            return;
                        }
                    }

                    if (!foundExternalStorage)
                        launchMoveActivity(null);
                }
            }
        }
    }

    /**
     * Hands the whole list over in ListHolder slot 0 and the checked PathEntry list in slot 2,
     * then starts MoveItemsExplorerActivity. The extras are the same ones onCreate reads: type,
     * caller, folder, copy flag, count and first visible row.
     */
    public void launchMoveActivity(Uri uriTree) {
        if (fileItems != null) {
            ListHolder.put(0, fileItems);

            selectedEntries = new ArrayList();

            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred) {
                    if (!((FileEntry) fileItems.get(n)).name.equals("..")) {
                        PathEntry pathEntry = new PathEntry(((FileEntry) fileItems.get(n)).path, ((FileEntry) fileItems.get(n)).hidden);
                        selectedEntries.add(pathEntry);
                    }
                }
            }

            ListHolder.put(2, selectedEntries);
        } else if (recentItems != null) {
            ListHolder.put(0, recentItems);

            selectedEntries = new ArrayList();

            for (int n = 0; n < recentItems.size(); n++) {
                if (((PawItem) recentItems.get(n)).selected) {
                    PathEntry pathEntry = new PathEntry(((PawItem) recentItems.get(n)).uri, Boolean.FALSE);
                    selectedEntries.add(pathEntry);
                }
            }

            ListHolder.put(2, selectedEntries);
        }

        Intent i = new Intent(SendFileExplorerActivity.this, MoveItemsExplorerActivity.class);
        i.putExtra("szFolderType", folderType);
        i.putExtra("szActivityFrom", activityFrom);
        i.putExtra("szFolderPath", folderPath);
        i.putExtra("bIsCopy", isCopy);
        i.putExtra("iSelectedCount", selectedCount);
        i.putExtra("iFirstVisibleRowPosition", fileList.getFirstVisiblePosition());

        //See if we must pass the source folder URI to another activity
        if (uriTree != null)
            i.putExtra("uriTreeSource", uriTree.toString());

        startActivity(i);
    }

    /**
     * Opens only the first checked entry through the helper; later checks are ignored.
     */
    public void openFirstSelected() {
        if (fileItems != null) {
            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred) {
                    fileManager.openFile(((FileEntry) fileItems.get(n)).path);
                    break;
                }
            }
        } else if (recentItems != null) {
            for (int n = 0; n < recentItems.size(); n++) {
                if (((PawItem) recentItems.get(n)).selected) {
                    fileManager.openFile(((PawItem) recentItems.get(n)).uri);
                    break;
                }
            }
        }
    }

    /**
     * Renames the first checked entry other than "..", and recent lists return at once. The name
     * goes through a character filter and the current name is prefilled. The rename runs directly
     * with File.renameTo, or through the tree URI with the Rename code for a secondary volume
     * without all-files access.
     */
    public void showRenameDialog() {
        int firstSelectedIndex = 0;

        if (fileItems != null) {
            while (firstSelectedIndex < fileItems.size() && (!((FileEntry) fileItems.get(firstSelectedIndex)).starred || ((FileEntry) fileItems.get(firstSelectedIndex)).name.equals("..")))
                firstSelectedIndex++;
        } else if (recentItems != null)
            return;

        renameIndex = firstSelectedIndex;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);

        final EditText input = new EditText(this);
        input.setTextColor(Color.rgb(255, 255, 255));
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMovementMethod(new ScrollingMovementMethod());
        input.setVerticalScrollBarEnabled(true);

        if (fileItems != null) {
            if (((FileEntry) fileItems.get(firstSelectedIndex)).hidden)
                input.setHint("Enter new folder name");
            else
                input.setHint("Enter new file name");
        } else if (recentItems != null)
            input.setHint("Enter new file name");

        input.setHintTextColor(Color.rgb(120, 120, 120));

        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String fileName = s.toString();

                // Each call removes every copy of the first restricted character it finds and puts
                // the cursor where that character was. setText fires the watcher again, so a name
                // with several kinds is cleaned one kind per call. Example: a*b?c becomes ab?c,
                // then abc.
                String[] restrictedChars = {"\"", "*", "/", ":", "<", ">", "?", "|", "\\"};
                for (String restrictedChar : restrictedChars) {
                    int index = fileName.indexOf(restrictedChar);
                    if (index >= 0) {
                        fileName = fileName.replace(restrictedChar, "");
                        input.setText(fileName);
                        input.setSelection(Math.min(index, input.getText().length()));
                        break;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //Pre-fill with current name
        input.setText(((FileEntry) fileItems.get(renameIndex)).name);

        //If it is folder, then select all text
        if (((FileEntry) fileItems.get(renameIndex)).hidden)
            input.setSelection(0, ((FileEntry) fileItems.get(renameIndex)).name.length());
        else {  //If it is file, then highlight file name without extension
            // For files only the part before the last dot is selected, so typing replaces the name
            // and keeps the extension. Example: photo.jpg selects photo; a name whose only dot is
            // the first character, such as .nomedia, gets no selection.
            int lastDot = ((FileEntry) fileItems.get(renameIndex)).name.lastIndexOf(".");
            if (lastDot > 0) input.setSelection(0, lastDot);
        }

        builder.setView(input);
        builder.setIconAttribute(R.style.solid_white_alert_dialog);
        builder.setTitle("Rename");
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                hideKeyboard(input);

                newName = input.getText().toString().trim();

                // Empty names and names made only of dots are refused, and an unchanged name does
                // nothing.
                if (newName.equals("") || newName.replace(".", "").equals(""))
                    return;

                if (newName.equals(((FileEntry) fileItems.get(renameIndex)).name)) return;

                try {
                    File file = null;
                    String path = "";
                    boolean isRenameFolder = false;

                    if (fileItems != null) {
                        isRenameFolder = ((FileEntry) fileItems.get(renameIndex)).hidden;
                        path = ((FileEntry) fileItems.get(renameIndex)).path;
                        file = new File(path);
                    } else if (recentItems != null) {
                        path = ((PawItem) recentItems.get(renameIndex)).uri;
                        file = new File(path);
                    }

                    // The target sits in the same parent folder. Files and folders get the same
                    // clash check and the same message.
                    File destFolder = new File(file.getParentFile(), newName);

                    if (isRenameFolder) {
                        if (destFolder.exists()) {
                            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("There is already a file or a folder with name <b>" + newName + "</b>.", Html.FROM_HTML_MODE_LEGACY));
                            return;
                        }
                    } else {
                        if (destFolder.exists()) {
                            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("There is already a file or a folder with name <b>" + newName + "</b>.", Html.FROM_HTML_MODE_LEGACY));
                            return;
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (Environment.isExternalStorageManager()) {
                            hasAllFilesAccess = true;
                        } else {
                            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>.", Html.FROM_HTML_MODE_LEGACY));
                            return;
                        }
                    } else
                        hasAllFilesAccess = false;

                    if (!hasAllFilesAccess && fileManager.volumes.isOnSecondaryVolume(path)) {
                        String commonRoot = fileManager.getStorageRootFor(path);

                        if (commonRoot == null) return;

                        pendingUri = settings.getSAFMapUri(commonRoot);

                        if (pendingUri == null)
                            requestTreeAccess(Settings.RequestCode.Rename.getCode());
                        else if (!pendingUri.isEmpty())
                            onActivityResult(Settings.RequestCode.Rename.getCode(), RESULT_OK, null);
                    } else {
                        // Both old and new paths are passed to MediaRefresher, and the folder is
                        // listed again so the new name shows.
                        file.renameTo(destFolder);

                        new MediaRefresher(SendFileExplorerActivity.this, file, null);
                        new MediaRefresher(SendFileExplorerActivity.this, destFolder, null);

                        selectedCount = 0;

                        if (fileItems != null) {
                            resetFolderView();
                            loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.LIST_FILES);
                            loadTask.execute();
                        } else if (recentItems != null) {
                            SendFileListAdapter adapter = recentAdapter;
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                hideKeyboard(input);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

        input.requestFocus();

        InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Collects the paths of checked entries and passes them to the helper's share. With canShare
     * false, as the toggle handlers leave it after more than 20 checks or a checked folder,
     * nothing happens.
     */
    public void shareSelected() {
        if (!canShare) return;

        ArrayList selectedPaths = new ArrayList();

        if (fileItems != null) {
            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred) {
                    selectedPaths.add(((FileEntry) fileItems.get(n)).path);
                }
            }
        } else if (recentItems != null) {
            for (int n = 0; n < recentItems.size(); n++) {
                if (((PawItem) recentItems.get(n)).selected)
                    selectedPaths.add(((PawItem) recentItems.get(n)).uri);
            }
        }

        if (selectedPaths.size() > 0)
            fileManager.shareFiles(this, selectedPaths);
    }

    /**
     * Handler for the move button. It gathers checked paths, and with none it turns move off. When
     * move is allowed, a single file that is not an image, video or text file opens in its default
     * app; otherwise GalleryActivity starts with the list in ListHolder slot 0 and the checked
     * paths in slot 1. When move is off, only a single checked item is opened.
     */
    public void openGallery() {
        ArrayList newItems = new ArrayList();

        if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download")) {
            if (fileItems != null)
            {
                for (int n = 0; n < fileItems.size(); n++) {
                    if (((FileEntry) fileItems.get(n)).starred)
                        newItems.add(((FileEntry) fileItems.get(n)).path);
                }
            }
        } else if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_audio") || folderType.equals("recent_video") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
            if (recentItems != null) {
                for (int n = 0; n < recentItems.size(); n++) {
                    if (((PawItem) recentItems.get(n)).selected)
                        newItems.add(((PawItem) recentItems.get(n)).uri);
                }
            }
        } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
            if (fileItems != null) {
                for (int n = 0; n < fileItems.size(); n++) {
                    if (((FileEntry) fileItems.get(n)).starred)
                        newItems.add(((FileEntry) fileItems.get(n)).path);
                }
            }
        }

        if (newItems.size() == 0)
            canMove = false;

        //If file is image or video, open Gallery and non-image or non-video file, show the default app list
        if (canMove) {
            if (newItems.size() == 1 && !fileManager.isImage((String) newItems.get(0)) && !fileManager.isVideo((String) newItems.get(0)) && !fileManager.isTextFile((String) newItems.get(0))) {
                fileManager.openFile((String) newItems.get(0));
            } else {
                Intent intent = new Intent(SendFileExplorerActivity.this, GalleryActivity.class);
                intent.putExtra("szFolderType", folderType);
                intent.putExtra("szActivityFrom", activityFrom);
                intent.putExtra("szFolderPath", folderPath);
                intent.putExtra("szFolderName", folderName);
                intent.putExtra("iSelectedCount", selectedCount);

                // The first visible row is saved and sent as iFirstVisibleRowPosition, the extra
                // onCreate reads into savedPosition.
                savedPosition = fileList.getFirstVisiblePosition();
                intent.putExtra("iFirstVisibleRowPosition", fileList.getFirstVisiblePosition());

                if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others"))
                    ListHolder.put(0, recentItems);
                else if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download"))
                    ListHolder.put(0, fileItems);
                else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others"))
                    ListHolder.put(0, fileItems);

                ListHolder.put(1, newItems);

                startActivity(intent);
            }
        } else {
            if (newItems.size() == 1)
                fileManager.openFile((String) newItems.get(0));
        }
    }

    /**
     * Shows the recent list with a fresh adapter. When savedPosition is set, the list stays
     * invisible until the first layout, when restoreScrollPosition scrolls to that row and reveals
     * it. The layout listener removes itself so it fires only once.
     */
    public void showRecentList() {
        if (recentItems != null) {
            selectAllBox.setVisibility(View.VISIBLE);

            if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setImageResource(R.drawable.ic_w_9_menu_24dp);
            }
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

            moveButton.setVisibility(View.VISIBLE);
            moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(R.drawable.ic_w_29_add_to_3_32dp);

            recentAdapter = new SendFileListAdapter(this, recentItems);
            fileList.setAdapter(recentAdapter);

            if (savedPosition >= 0)
                fileList.setVisibility(View.INVISIBLE);
            else
                fileList.setVisibility(View.VISIBLE);

            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view, int position, long l) {
                    toggleRecentItem(position);
                }
            });

            fileList.addOnLayoutChangeListener(new ListView.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int il, int i1, int il2, int i12, int i2, int i22, int il3, int i13) {
                    fileList.removeOnLayoutChangeListener(this);
                    if (savedPosition >= 0) {
                        restoreScrollPosition(0);
                    } else
                        fileList.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    /**
     * Runs a ScanTask with the three flags passed through unchanged.
     */
    public void startScan(Boolean rescanEntireDevice, Boolean rescanExtSDCard, Boolean rescanDcim) {
        ScanTask scanner = new ScanTask(SendFileExplorerActivity.this, rescanEntireDevice, rescanExtSDCard, rescanDcim);
        scanner.start();
    }

    /**
     * Folder sources pass only the second flag, recent sources the first and third, and category
     * sources none.
     */
    public void scanCurrentFolder() {
        if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download"))
            startScan(false, true, false);
        else if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others"))
            startScan(true, false, true);
        else
            startScan(false, false, false);
    }

    /**
     * Prepares the screen for a new listing of rootPath. folderPath follows rootPath, the adapter
     * is removed, buttons take their disabled look, select boxes and the hint are hidden, and the
     * list stays invisible until loadFileList or a scroll restore shows it.
     */
    public void resetFolderView() {
        folderPath = rootPath;

        itemCount = 0;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.SelectAllCheckBox);
        bottomBar.setLayoutParams(layoutParams);

        if (activityFrom.equals("MainActivity")) {
            setTitle("File explorer");
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setImageResource(R.drawable.ic_w_16_option_dropdown);
        } else if (activityFrom.equals("SendFileActivity")) {
            if (optionsMenu != null)
                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_paperplane));

            setTitle("Send files");
            menuButton.setVisibility(View.INVISIBLE);
        }

        fileList.setAdapter(null);

        pathText.setText(fileManager.toDisplayPath(folderPath));

        selectAllBox.setChecked(false);
        selectAllBox.setVisibility(View.INVISIBLE);
        selectRangeBox.setVisibility(View.INVISIBLE);

        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);
        moveButton.setVisibility(View.VISIBLE);
        moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageResource(R.drawable.ic_w_16_option);
        hintView.setVisibility(View.INVISIBLE);

        statusText.setText("");

        // The category text is rewritten on a normal open or when a rescan was asked for on
        // return. A plain return from the gallery or move screen keeps the current text and clears
        // the three flags, so the next call rewrites it. Example: isFromGallery "1" with
        // rescanFlag "0" keeps the text.
        if (((isFromGallery.equals("0")) && (isFromMove.equals("0"))) || (isFromGallery.equals("1") && rescanFlag.equals("1")) || (isFromMove.equals("1") && rescanFlag.equals("1"))) {
            if (folderType.equals("download"))
                categoryText.setText("Categories > Download");
            else if (folderType.equals("storage_internal")) {
                categoryText.setText("Internal storage");
            } else if (folderType.equals("storage_removable")) {
                categoryText.setText(fileManager.volumes.getDisplayName(rootPath));
            }
        } else {
            isFromGallery = "0";
            isFromMove = "0";
            rescanFlag = "0";
        }

        fileList.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows fileItems after a listing. Buttons are reset, toggleFileItem(-1) recomputes flags and
     * icons from the existing checks, and then either the hint is shown for a one-entry list or
     * the adapter and click handler are installed. Any exception ends the method silently.
     */
    public void loadFileList() {
        try {
            selectAllBox.setVisibility(View.VISIBLE);
            selectRangeBox.setVisibility(View.INVISIBLE);

            //Do not show "Select All" and "Select Range" for volume roots and Android folders
            for (int n = 0; n < fileManager.volumes.volumes.size(); n++) {
                // Select boxes stay hidden at a volume root or anywhere under its Android folder.
                // Example: /storage/emulated/0 and /storage/emulated/0/Android/data both hide
                // them.
                if (rootPath.equals((String) fileManager.volumes.getVolumePaths().get(n)) || rootPath.startsWith((String) fileManager.volumes.getVolumePaths().get(n) + "/Android")) {
                    selectAllBox.setVisibility(View.INVISIBLE);
                    selectRangeBox.setVisibility(View.INVISIBLE);
                    break;
                }
            }

            if (activityFrom.equals("MainActivity")) {
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setImageResource(R.drawable.ic_w_9_menu_24dp);
            } else
                menuButton.setVisibility(View.INVISIBLE);

            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);

            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

            moveButton.setVisibility(View.VISIBLE);
            moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(R.drawable.ic_w_29_add_to_3_32dp);

            //Just toggle file item -1, it will refresh the display of controls
            toggleFileItem(-1);

            // With a single entry no adapter is set; the hint is shown with its top margin at half
            // the screen height. Example: a display 2000 pixels tall gives a 1000 pixel margin.
            if (fileItems.size() == 1) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int yMargin = metrics.heightPixels / 2;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)hintView.getLayoutParams();
                params.setMargins(params.leftMargin, yMargin, params.rightMargin, params.bottomMargin);
                hintView.setLayoutParams(params);
                hintView.setVisibility(View.VISIBLE);
                hintView.bringToFront();
            } else {
                fileAdapter = new ExplorerFileAdapter(this, fileItems);
                fileList.setAdapter(fileAdapter);

                fileList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                        // Entries with the hidden flag act as folders. The one whose path is "/"
                        // leaves for the calling screen, and any other becomes the new rootPath.
                        // Before the listing the return flags and selection are cleared and the
                        // first visible row is saved for the way back.
                        if (((FileEntry) fileItems.get(i)).hidden == true) {
                            if (((FileEntry) fileItems.get(i)).path.equals("/")) {
                                //Go back to the calling page
                                if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
                                    Intent intent = new Intent(SendFileExplorerActivity.this, MainActivity.class);
                                    startActivity(intent);
                                } else if (activityFrom.equals("SendFileActivity")) {
                                    Intent intent = new Intent(SendFileExplorerActivity.this, SendFileActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                isFromGallery = "0";
                                isFromMove = "0";
                                rescanFlag = "0";

                                selectedCount = 0;
                                selectedKeys.clear();

                                restoringScroll = false;
                                savedScrollPosition = fileList.getFirstVisiblePosition();

                                rootPath = ((FileEntry) fileItems.get(i)).path;
                                resetFolderView();
                                // fileItems is set to null so the selection handlers, which test
                                // it first, do nothing until the new listing arrives.
                                fileItems = null;

                                spareItems = null;
                                extraItems = null;

                                loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.LIST_FILES);
                                loadTask.execute();
                            }
                        } else
                            toggleFileItem(i);
                    }
                });

                fileList.addOnLayoutChangeListener(new ListView.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int il, int i1, int il2, int i12, int i2, int i22, int il3, int i13) {
                        fileList.removeOnLayoutChangeListener(this);
                        // The scroll restore waits for layout, when rows exist. A savedPosition
                        // from the caller takes priority over the back-navigation row.
                        if (savedPosition >= 0 || (restoringScroll && savedScrollPosition >= 0))
                            restoreScrollPosition(0);
                        else
                            fileList.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Posts the scroll on a Handler for the current thread after the given delay. savedPosition is
     * used once and then set to -1; otherwise a pending back-navigation row is used once. The list
     * is made visible at the end of the try block.
     */
    public void restoreScrollPosition(long delayMillis) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (savedPosition >= 0) {
                        if (recentItems != null) {
                            // When a recent list is reopened from the gallery or move screen, move
                            // is enabled and toggleRecentItem(-1) recomputes the flags and icons
                            // from the checks handed back.
                            if (isFromGallery.equals("1") || isFromMove.equals("1")) {
                                canMove = true;
                                toggleRecentItem(-1);
                            }
                        }

                        fileList.setSelection(savedPosition);
                        savedPosition = -1;
                    } else if (restoringScroll && savedScrollPosition >= 0) {
                        fileList.setSelection(savedScrollPosition);
                        savedScrollPosition = -1;
                        restoringScroll = false;
                    }

                    fileList.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }
        }, delayMillis);
    }

    /**
     * Flips one entry's check, keeps selectedCount and selectedKeys in step, then recomputes
     * select-range visibility, canMove and canShare. A position of -1 skips the flip and the range
     * test and only recomputes the flags, as loadFileList and openFolder use it after a list is
     * set.
     */
    public void toggleFileItem(int position) {
        if (position >= 0) {
            ((FileEntry) fileItems.get(position)).starred = !((FileEntry) fileItems.get(position)).starred;

            if (((FileEntry) fileItems.get(position)).starred) {
                selectedCount++;

                if (((FileEntry) fileItems.get(position)).hidden) {
                    if (!selectedKeys.containsKey(((FileEntry) fileItems.get(position)).path + "***folder"))
                        selectedKeys.put(((FileEntry) fileItems.get(position)).path + "***folder", "");
                } else {
                    if (!selectedKeys.containsKey(((FileEntry) fileItems.get(position)).path + "***file"))
                        selectedKeys.put(((FileEntry) fileItems.get(position)).path + "***file", "");
                }
            } else {
                selectedCount--;
                if (((FileEntry) fileItems.get(position)).hidden) {
                    if (selectedKeys.containsKey(((FileEntry) fileItems.get(position)).path + "***folder"))
                        selectedKeys.remove(((FileEntry) fileItems.get(position)).path + "***folder");
                } else {
                    if (selectedKeys.containsKey(((FileEntry) fileItems.get(position)).path + "***file"))
                        selectedKeys.remove(((FileEntry) fileItems.get(position)).path + "***file");
                }
            }

            // Select range appears only when an unchecked entry lies between the first and last
            // checked ones, and never at a volume root or under its Android folder. Example:
            // checks at 1 and 3 leave 2 open, so it shows; checks at 1 and 2 hide it.
            if (selectedCount > 1) {
                int firstIndex = -1;
                int lastIndex = -1;

                for (int n = 0; n < fileItems.size(); n++) {
                    if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                        if (((FileEntry) fileItems.get(n)).starred) {
                            firstIndex = n;
                            break;
                        }
                    }
                }

                for (int n = fileItems.size() - 1; n >= 0; n--) {
                    if (activityFrom.equals("MainActivity") || activityFrom.equals("SendFileActivity")) {
                        if (((FileEntry) fileItems.get(n)).starred) {
                            lastIndex = n;
                            break;
                        }
                    }
                }

                if (firstIndex >= 0 && lastIndex >= 0) {
                    if (lastIndex > firstIndex) {
                        selectRangeBox.setVisibility(View.INVISIBLE);

                        for (int n = firstIndex; n < lastIndex; n++) {
                            if (((FileEntry) fileItems.get(n)).starred) {

                            } else {
                                selectRangeBox.setVisibility(View.VISIBLE);

                                //Do not show "Select Range" for volume roots
                                for (int n1 = 0; n1 < fileManager.volumes.volumes.size(); n1++) {
                                    if (rootPath.equals((String) fileManager.volumes.getVolumePaths().get(n1)) || rootPath.startsWith((String) fileManager.volumes.getVolumePaths().get(n1) + "/Android")) {
                                        selectRangeBox.setVisibility(View.INVISIBLE);
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            } else
                selectRangeBox.setVisibility(View.INVISIBLE);
        }

        // With one check, move and share both need it to be a file, not a folder. With any other
        // count, share also needs 20 or fewer checks, and move needs every checked file to be an
        // image, video or text file.
        if (selectedCount == 1) {
            canMove = true;
            canShare = true;

            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred && ((FileEntry) fileItems.get(n)).hidden) {
                    canMove = false;
                    canShare = false;
                    break;
                }
            }
        }else if(fileItems.size() >= 1)
        {
            canMove = true;
            canShare = true;
            //Only allow to preview, open, move and share when all items selected are picture/video files
            for (int n = 0; n < fileItems.size(); n++) {
                if (((FileEntry) fileItems.get(n)).starred) {
                    if (((FileEntry) fileItems.get(n)).hidden) {
                        canMove = false;
                        canShare = false;
                        break;
                    } else if(!fileManager.isImage(((FileEntry) fileItems.get(n)).path) && !fileManager.isVideo(((FileEntry) fileItems.get(n)).path) && !fileManager.isTextFile(((FileEntry) fileItems.get(n)).path)) {
                        canMove = false;
                        break;
                    }
                }
            }

            //Enable sharing only when 20 or fewer items are selected
            if(selectedCount > 20)
                canShare = false;
        }

        if (fileAdapter != null) fileAdapter.notifyDataSetChanged();
        updateSelectionUi();
    }

    /**
     * Same bookkeeping as toggleFileItem for recent items, without selection keys or folder tests.
     * One check enables both actions; for more, move needs every checked item to be an image,
     * video or text file and share needs 20 or fewer.
     */
    public void toggleRecentItem(int position) {
        if (position >= 0) {
            ((PawItem) recentItems.get(position)).selected = !((PawItem) recentItems.get(position)).selected;
            if (((PawItem) recentItems.get(position)).selected)
                selectedCount++;
            else
                selectedCount--;

            if (selectedCount > 1) {
                int firstIndex = -1;
                int lastIndex = -1;

                for (int n = 0; n < recentItems.size(); n++) {
                    if (((PawItem) recentItems.get(n)).selected) {
                        firstIndex = n;
                        break;
                    }
                }

                for (int n = recentItems.size() - 1; n >= 0; n--) {
                    if (((PawItem) recentItems.get(n)).selected) {
                        lastIndex = n;
                        break;
                    }
                }

                if (firstIndex >= 0 && lastIndex >= 0) {
                    if (lastIndex > firstIndex) {
                        selectRangeBox.setVisibility(View.INVISIBLE);

                        for (int n = firstIndex; n < lastIndex; n++) {
                            if (((PawItem) recentItems.get(n)).selected) {

                            } else {
                                selectRangeBox.setVisibility(View.VISIBLE);

                                //Do not show "Select Range" for volume roots
                                for (int n1 = 0; n1 < fileManager.volumes.volumes.size(); n1++) {
                                    if (rootPath.equals((String) fileManager.volumes.getVolumePaths().get(n1)) || rootPath.startsWith((String) fileManager.volumes.getVolumePaths().get(n1) + "/Android")) {
                                        selectRangeBox.setVisibility(View.INVISIBLE);
                                        break;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            } else
                selectRangeBox.setVisibility(View.INVISIBLE);
        }

        if (selectedCount == 1) {
            canMove = true;
            canShare = true;
        } else if (recentItems.size() >= 1) {
            canMove = true;
            canShare = true;

            //If any selected item is not an image, video or text file, disable the move button
            for (int n = 0; n < recentItems.size(); n++) {
                if (((PawItem) recentItems.get(n)).selected) {
                    if(!fileManager.isImage(((PawItem) recentItems.get(n)).uri) && !fileManager.isVideo(((PawItem) recentItems.get(n)).uri) && !fileManager.isTextFile(((PawItem) recentItems.get(n)).uri)) {
                        canMove = false;
                        break;
                    }
                }
            }

            //Enable sharing only when 20 or fewer items are selected
            if(selectedCount <= 20)
                canShare = true;
            else
                canShare = false;
        }

        if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
        updateSelectionUi();
    }

    /**
     * Reloads folder sources, re-sorts recent items by settings.folderPosition and rebuilds
     * category lists through openFolder. In the send layout the send icon is first set from
     * selectedCount.
     */
    public void refreshList() {
        // The test reduces to the caller being SendFileActivity.
        if (!activityFrom.equals("MainActivity") && activityFrom.equals("SendFileActivity")) {
            if (optionsMenu != null) {
                if (selectedCount > 0)
                    optionsMenu.getItem(0).setIcon(R.drawable.ic_action_paperplane_red);
                else
                    optionsMenu.getItem(0).setIcon(R.drawable.ic_action_paperplane);
            }
        }

        if (folderType.equals("download")) {
            // Download lists folderPath again, so an open subfolder stays open.
            rootPath = folderPath;
            resetFolderView();

            loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
            loadTask.execute();
        } else if (folderType.equals("storage_internal") || folderType.equals("storage_removable")) {
            resetFolderView();

            loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
            loadTask.execute();
        } else if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
            if (recentItems != null) {
                // Positions 0 and 1 sort internal and secondary-volume items apart with
                // sortJItems, then join them with internal first (0) or secondary first (1);
                // position 2 sorts the list as one. Example: internal a, b and secondary c give c,
                // a, b at position 1. Any other position leaves the order unchanged.
                if (settings.folderPosition == 0 || settings.folderPosition == 1) {
                    ArrayList externalStorageItems = new ArrayList();
                    ArrayList internalStorageItems = new ArrayList();

                    for (PawItem item : (ArrayList<PawItem>) recentItems) {
                        if (fileManager.volumes.isOnSecondaryVolume(item.uri))
                            externalStorageItems.add(item);
                        else
                            internalStorageItems.add(item);
                    }

                    internalStorageItems = fileManager.sortJItems(internalStorageItems);
                    externalStorageItems = fileManager.sortJItems(externalStorageItems);

                    //Sort mode 0 keeps the internal storage items first
                    if (settings.folderPosition == 0)
                        internalStorageItems.addAll(externalStorageItems);
                    else
                        internalStorageItems.addAll(0, externalStorageItems);

                    recentItems = (ArrayList) internalStorageItems.clone();
                    recentAdapter.items = recentItems;
                } else if (settings.folderPosition == 2) {
                    recentItems = fileManager.sortJItems(recentItems);
                    recentAdapter.items = recentItems;
                }

                if (recentAdapter != null) recentAdapter.notifyDataSetChanged();
            }
        }else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
            openFolder(folderPath);
        }
    }

    /**
     * Shows a category list. On a normal open it rebuilds fileItems from fileManager.otherItems,
     * sorted first, as file entries named by display name, and puts checks back from selectedKeys.
     * On return from the gallery or move screen it keeps the handed-over list and clears the
     * flags. The adapter is then installed, and the list waits for its first layout to scroll.
     */
    public void openFolder(String openFolderPath) {
        folderPath = openFolderPath;
        itemCount = 0;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.SelectAllCheckBox);
        bottomBar.setLayoutParams(layoutParams);

        setTitle("File explorer");

        pathText.setText(fileManager.toDisplayPath(folderPath));

        selectAllBox.setVisibility(View.VISIBLE);
        selectAllBox.setChecked(false);
        selectRangeBox.setVisibility(View.INVISIBLE);

        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setImageResource(R.drawable.ic_w_19_delete_disabled_32dp);

        moveButton.setVisibility(View.VISIBLE);
        moveButton.setImageResource(R.drawable.ic_w_14_move_disabled_32dp);

        shareButton.setVisibility(View.VISIBLE);
        shareButton.setImageResource(R.drawable.ic_w_7_share_disabled_32dp);

        actionButton.setVisibility(View.VISIBLE);

        statusText.setText("");

        if(folderType.equals("image"))
            categoryText.setText("Categories > Images > " + folderName);
        else if(folderType.equals("video"))
            categoryText.setText("Categories > Videos > " + folderName);
        else if(folderType.equals("audio"))
            categoryText.setText("Categories > Audio > " + folderName);
        else if(folderType.equals("document"))
            categoryText.setText("Categories > Documents > " + folderName);
        else if(folderType.equals("others"))
            categoryText.setText("Categories > Others > " + folderName);

        if ((isFromGallery.equals("0")) && (isFromMove.equals("0"))) {
            if (fileManager.otherItems != null) {
                fileManager.otherItems = fileManager.sortJItems(fileManager.otherItems);
                fileItems = new ArrayList<>();

                for (PawItem item : (ArrayList<PawItem>) fileManager.otherItems) {
                    // Entries built here have the folder flag false, so only "***file" keys can
                    // match them below.
                    FileEntry fileEntry = new FileEntry(item.uri, Boolean.FALSE);
                    fileEntry.name = item.displayName;
                    fileItems.add(fileEntry);
                }
            }

            //Toggle right check boxes after scanning is done
            if(selectedKeys != null)
            {
                if(fileItems != null) {
                    for (FileEntry fileEntry : (ArrayList<FileEntry>) fileItems) {
                        if (fileEntry.hidden) {
                            if (selectedKeys.containsKey(fileEntry.path + "***folder"))
                                fileEntry.starred = true;
                        } else {
                            if (selectedKeys.containsKey(fileEntry.path + "***file"))
                                fileEntry.starred = true;
                        }
                    }
                }
            }

            toggleFileItem(-1);
        } else {
            isFromGallery = "0";
            isFromMove = "0";
            rescanFlag = "0";

            //Just refresh display of checkboxes
            toggleFileItem(-1);
        }

        try {
            fileAdapter = new ExplorerFileAdapter(this, fileItems);
            fileList.setAdapter(fileAdapter);

            if (savedPosition >= 0)
                fileList.setVisibility(View.INVISIBLE);
            else
                fileList.setVisibility(View.VISIBLE);

            fileList.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                    toggleFileItem(i);
                }
            });

            fileList.addOnLayoutChangeListener(new ListView.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int il, int i1, int il2, int i12, int i2, int i22, int il3, int i13) {
                    fileList.removeOnLayoutChangeListener(this);
                    if (savedPosition >= 0) {
                        restoreScrollPosition(0);
                    } else
                        fileList.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception ex) {}
    }

    /**
     * Shows a prompt and, on OK, opens the system folder-tree picker with the given request code,
     * so onActivityResult knows which action to finish. Title and icon match folderPath's volume;
     * when it is neither SD card nor USB, the layout's defaults stay.
     */
    void requestTreeAccess(int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SendFileExplorerActivity.this);

        LayoutInflater inflater = LayoutInflater.from(SendFileExplorerActivity.this);
        final View dialogView = inflater.inflate(R.layout.test_dialog, null);
        builder.setView(dialogView);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent i = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                startActivityForResult(i, requestCode);
            }
        });

        TextView title = (TextView) dialogView.findViewById(R.id.TitleText);
        ImageView rootFolderIcon = (ImageView) dialogView.findViewById(R.id.RootFolderIcon);

        if (fileManager.volumes.isOnSdCard(folderPath)) {
            title.setText(Html.fromHtml(getResources().getString(R.string.sdcard_root_prompt)));
            rootFolderIcon.setImageResource(R.drawable.ic_w_storage_sdcard_1);
        } else if (fileManager.volumes.isOnUsbStorage(folderPath)) {
            title.setText(Html.fromHtml(getResources().getString(R.string.usb_storage_root_prompt)));
            rootFolderIcon.setImageResource(R.drawable.ic_w_storage_usb);
        }

        builder.show();
    }

    /**
     * Completes an action that needed a tree URI, either from the picker or called directly with a
     * null intent and the stored pendingUri. commonRoot comes from folderPath, so callers set
     * folderPath to a path on the target volume first. A missing or empty root returns early,
     * before the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        boolean updatedItem = false;
        String commonRoot = null;

        if (resultCode == RESULT_OK) {
            if (i != null)
                treeUri = i.getData();
            else
                treeUri = Uri.parse(pendingUri);

            commonRoot = fileManager.getStorageRootFor(folderPath);

            if (commonRoot == null) return;
            if (commonRoot.equals("")) return;

            //See if can get document node for current folder
            DocumentFile targetNode = fileManager.resolveSafDocument(SendFileExplorerActivity.this, new File(folderPath), treeUri, commonRoot);

            if (requestCode == Settings.RequestCode.CreateNewFolder.getCode()) {
                // A tree passes only when its upper-cased string ends with %3A, the
                // percent-encoded colon, and does not contain PRIMARY%3A. Every request code
                // applies this test, and a failing tree falls to the branch below that unchecks
                // everything.
                if (folderPath.equals("") || treeUri.toString().toUpperCase().contains("PRIMARY%3A") || !treeUri.toString().toUpperCase().endsWith("%3A"))
                    updatedItem = false;
                else {
                    try {
                        if (targetNode != null) {
                            fileManager.createSafFolder(SendFileExplorerActivity.this, targetNode, folderPath, newFolderName);
                            updatedItem = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        updatedItem = false;
                    }
                }
            } else if (requestCode == Settings.RequestCode.Delete.getCode()) {
                //Get the first selected item's path
                String itemPath = "";

                if (fileItems != null) {
                    for (int n = 0; n < fileItems.size(); n++) {
                        if (((FileEntry) fileItems.get(n)).starred) {
                            itemPath = ((FileEntry) fileItems.get(n)).path;
                            break;
                        }
                    }
                } else if (recentItems != null) {
                    for (int n = 0; n < recentItems.size(); n++) {
                        if (((PawItem) recentItems.get(n)).selected) {
                            itemPath = ((PawItem) recentItems.get(n)).uri;
                            break;
                        }
                    }
                }

                if (itemPath.equals("") || treeUri.toString().toUpperCase().contains("PRIMARY%3A") || !treeUri.toString().toUpperCase().endsWith("%3A"))
                    updatedItem = false;
                else {
                    // FileEntry deletes go to the task and return here, so the saving of a new
                    // tree URI below is not reached for them.
                    if (fileItems != null) {
                        paused = false;
                        loadTask = new TransferTask(this, TransferTask.TaskType.DELETE_FILES);
                        loadTask.execute();
                        return;
                    } else if (recentItems != null)
                        updatedItem = fileManager.deleteSelectedInFolder(SendFileExplorerActivity.this, null, recentItems, treeUri, itemPath);
                }
            } else if (requestCode == Settings.RequestCode.Move.getCode()) {
                //Get the first selected item's path
                String itemPath = "";

                if (fileItems != null) {
                    for (int n = 0; n < fileItems.size(); n++) {
                        if (((FileEntry) fileItems.get(n)).starred) {
                            itemPath = ((FileEntry) fileItems.get(n)).path;
                            break;
                        }
                    }
                } else if (recentItems != null) {
                    for (int n = 0; n < recentItems.size(); n++) {
                        if (((PawItem) recentItems.get(n)).selected) {
                            itemPath = ((PawItem) recentItems.get(n)).uri;
                            break;
                        }
                    }
                }

                if (itemPath.equals("") || treeUri.toString().toUpperCase().contains("PRIMARY%3A") || !treeUri.toString().toUpperCase().endsWith("%3A"))
                    updatedItem = false;
                else {
                    // Move also returns here after opening the move screen with the tree, so the
                    // saving below is not reached.
                    launchMoveActivity(treeUri);
                    return;
                }
            } else if (requestCode == Settings.RequestCode.Rename.getCode()) {
                if (treeUri.toString().toUpperCase().contains("PRIMARY%3A") || !treeUri.toString().toUpperCase().endsWith("%3A"))
                    updatedItem = false;
                else {
                    try {
                        if (targetNode != null) {
                            DocumentFile node;

                            // Folders are resolved as tree nodes and files are looked up, then
                            // renamed through DocumentFile. updatedItem is set true even when no
                            // node is found.
                            if (((FileEntry) fileItems.get(renameIndex)).hidden)
                                node = fileManager.resolveSafDocument(SendFileExplorerActivity.this, new File(((FileEntry) fileItems.get(renameIndex)).path), treeUri, commonRoot);
                            else
                                node = fileManager.findSafDocument(SendFileExplorerActivity.this, new File(((FileEntry) fileItems.get(renameIndex)).path), treeUri, commonRoot);

                            if (node != null) {
                                node.renameTo(newName);
                                selectedCount = 0;
                                resetFolderView();
                                loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.LIST_FILES);
                                loadTask.execute();
                            }

                            if (fileAdapter != null) fileAdapter.notifyDataSetChanged();
                        }

                        updatedItem = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        updatedItem = false;
                    }
                }
            }
        }

        if (fileAdapter != null) fileAdapter.notifyDataSetChanged();

        // Only a picker result, with a non-null intent, is saved in Settings for the root and made
        // persistable; a reused stored URI is not saved again.
        if (updatedItem) {
            //Save the granted tree URI for this storage root
            if (i != null) {
                settings.DbAddNewSAFMapPathUri(commonRoot, treeUri.toString());
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Category sources drop the helper's cached data for this type after a change.
            if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others"))
                StorageFileHelper.deleteMsaCache(SendFileExplorerActivity.this, folderType);

            if (requestCode == Settings.RequestCode.Delete.getCode()) {
                resetSelectionUi();
                StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Item(s) deleted", Html.FROM_HTML_MODE_LEGACY));
            } else if (requestCode == Settings.RequestCode.CreateNewFolder.getCode()) {
                // A created folder triggers a fresh listing with cleared lists and keys, so no
                // stale checks return.
                ListHolder.clear();
                fileItems.clear();
                selectedKeys.clear();
                loadTask = new TransferTask(SendFileExplorerActivity.this, TransferTask.TaskType.LIST_FILES);
                loadTask.execute();
            }
        } else {
            //Error getting root URI, un-check all items
            if(fileItems != null) {
                for (int n = 0; n < fileItems.size(); n++)
                    ((FileEntry) fileItems.get(n)).starred = false;
            } else if(recentItems != null) {
                for (int n = 0; n < recentItems.size(); n++)
                    ((PawItem) recentItems.get(n)).selected = false;
            }

            if(fileAdapter != null) fileAdapter.notifyDataSetChanged();
            resetSelectionUi();

            // The same message covers a cancelled picker, a wrong tree and a failed action.
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), Html.fromHtml("Incorrect root directory", Html.FROM_HTML_MODE_LEGACY));
        }

        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * Reads the return flags when this screen is brought back to the front. For recent sources, a
     * return from the gallery or move screen only redraws the list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        isFromGallery = intent.getStringExtra("szIsFromGalleryPage");
        isFromMove = intent.getStringExtra("szIsFromMoveItemsPage");
        if ((isFromGallery.equals("1") || isFromMove.equals("1")) && (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others"))) {
            if(recentAdapter != null) recentAdapter.notifyDataSetChanged();
        }

        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Home cancels any task, clears ListHolder and starts the calling screen. Help shows only in
     * the send layout, and the send item adds the checked entries to the send list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (loadTask != null) {
                    loadTask.cancelled = true;
                    loadTask.cancelTask();
                }

                ListHolder.clear();

                if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
                    Intent intent = new Intent(SendFileExplorerActivity.this, MainActivity.class);
                    startActivity(intent);
                } else if (activityFrom.equals("SendFileActivity")) {
                    Intent intent = new Intent(SendFileExplorerActivity.this, SendFileActivity.class);
                    startActivity(intent);
                }
                return true;
            case R.id.menu_help:
                if (!activityFrom.equals("MainActivity") && activityFrom.equals("SendFileActivity")) {
                    fileManager.showMessageDialog("[Help] Send files", "Select files to send. Files selected will be added to the send list and transferred to MobileSync Station over Wi-Fi when they are in same local network.");
                }
                return true;
            case R.id.menu_send_files:
                addToSendList();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Marks the screen paused; starting a delete or send-list task clears the flag again.
     */
    @Override
    protected void onPause() {
        paused = true;

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the send layout inflates a menu; its first item is the send icon, shown red when
     * anything is checked. For other callers the menu stays empty and the size check skips the
     * icon.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!activityFrom.equals("MainActivity") && activityFrom.equals("SendFileActivity")) {
            getMenuInflater().inflate(R.menu.menu_send_files_explorer, menu);
        }

        optionsMenu = menu;

        selectedCount = selectedCount;

        if (optionsMenu.size() > 0) {
            optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane));

            if (selectedCount > 0)
                optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_paperplane_red));
        }

        return true;
    }

    /**
     * Back moves up one folder where it can and leaves for the calling screen at the top.
     * ListHolder is cleared first in every case. Recent sources leave for MainActivity or
     * SendFileActivity, and category sources open ShowTargetFoldersActivity.
     */
    @Override
    public void onBackPressed() {
        if(loadTask != null)
            loadTask.cancelled = true;

        ListHolder.clear();

        if (folderType.equals("recent_all") || folderType.equals("recent_image") || folderType.equals("recent_video") || folderType.equals("recent_audio") || folderType.equals("recent_document") || folderType.equals("recent_others")) {
            if (activityFrom.equals("MainActivity")) {
                Intent intent = new Intent(SendFileExplorerActivity.this, MainActivity.class);
                startActivity(intent);
            } else if (activityFrom.equals("SendFileActivity")) {
                Intent intent = new Intent(SendFileExplorerActivity.this, SendFileActivity.class);
                startActivity(intent);
            }
        } else if (folderType.equals("storage_internal") || folderType.equals("storage_removable") || folderType.equals("download")) {
            // For folder sources restoringScroll is set so the reloaded parent returns to the row
            // saved when the subfolder was entered.
            restoringScroll = true;

            //Cancel active task
            if(loadTask != null) {
                loadTask.cancelled = true;
                loadTask.cancelTask();
            }

            if (folderType.equals("download")) {
                String downloadPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

                if (folderPath.equals(downloadPath)) {
                    if (activityFrom.equals("MainActivity")) {
                        Intent intent = new Intent(SendFileExplorerActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else if (activityFrom.equals("SendFileActivity")) {
                        Intent intent = new Intent(SendFileExplorerActivity.this, SendFileActivity.class);
                        startActivity(intent);
                    }
                } else {
                    if(fileItems != null && fileItems.size() > 0) {
                        isFromGallery = "0";
                        isFromMove = "0";
                        rescanFlag = "0";

                        selectedCount = 0;
                        selectedKeys.clear();

                        // In a Download subfolder, the path of entry 0 is used as the way up.
                        rootPath = ((FileEntry) fileItems.get(0)).path;
                        resetFolderView();
                        loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
                        loadTask.execute();
                    }
                }
            } else {
                // At the volume root the screen leaves for its caller; below it, the parent of
                // folderPath becomes the new root.
                if (folderPath.equals(fileManager.volumes.getVolume(storageIndex).path)) {
                    //Go back to the calling page
                    if (activityFrom.equals("MainActivity") || activityFrom.equals("ShowAppsItemsActivity")) {
                        Intent intent = new Intent(SendFileExplorerActivity.this, MainActivity.class);
                        startActivity(intent);
                    } else if (activityFrom.equals("SendFileActivity")) {
                        Intent intent = new Intent(SendFileExplorerActivity.this, SendFileActivity.class);
                        startActivity(intent);
                    }
                } else {
                    isFromGallery = "0";
                    isFromMove = "0";
                    rescanFlag = "0";

                    selectedCount = 0;
                    selectedKeys.clear();

                    File pathFile = new File(folderPath);
                    rootPath = pathFile.getParent();
                    // fileItems is set to null before the reload so no handler acts on the old
                    // folder's entries.
                    fileItems = null;

                    spareItems = null;
                    extraItems = null;

                    resetFolderView();
                    loadTask = new TransferTask(this, TransferTask.TaskType.LIST_FILES);
                    loadTask.execute();
                }
            }
        } else if (folderType.equals("image") || folderType.equals("video") || folderType.equals("audio") || folderType.equals("document") || folderType.equals("others")) {
            // Category sources go back to the folder list for their type, passing the current
            // root, caller and type.
            Intent intent = new Intent(SendFileExplorerActivity.this, ShowTargetFoldersActivity.class);
            intent.putExtra("szFolderPath", rootPath);
            intent.putExtra("szActivityFrom", activityFrom);
            intent.putExtra("szFolderType", folderType);
            isPicking = true;
            startActivity(intent);
        }
    }

}
