/*
 * Shows the files of one category folder as a checkable list and lets the user select them, queue
 * them for sending, delete them, open them in the gallery screen, or pass them to
 * fileBrowser.shareFiles. The item list lives in fileBrowser.otherItems and is shared by reference
 * with the adapter, the selection handlers, the transfer task and the gallery screen. It is taken
 * from ListHolder slot 0 when another screen left one there, and otherwise loaded from the folder.
 * Every selection handler flips PawItem.selected flags, keeps selectedCount in step and then
 * repaints icons and titles. On a secondary volume, deletion goes through the Storage Access
 * Framework: a tree URI saved for that volume is reused, or else the user picks one and
 * onActivityResult performs the deletion.
 */
package com.bridevan.paw;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

public class ShowFolderItemsActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Id read from the launching intent, or -1 when absent; it is only forwarded to the gallery
     * screen when sharing.
     */
    private long parentId;
    public String folderName;
    public String folderPath;
    public String folderType;
    public String activityFrom;
    public String fromGallery;
    public StorageFileHelper fileBrowser = null;
    public Menu optionsMenu;
    public Settings sdCardStore = null;
    /**
     * Number of items whose selected flag is set. Toggling moves it by one, while Select All,
     * Select Range, the delete button and the reset methods recompute or zero it, so it must be
     * updated whenever flags change.
     */
    private int selectedCount = 0;
    private ListView listView = null;
    private ImageView rootIcon = null;
    public ImageView deleteButton = null;
    public ImageView shareButton = null;
    public ImageView moveButton = null;
    private ImageView sendButton = null;
    public TextView titleText = null;
    public TextView subtitleText = null;
    public TextView pathText = null;
    public CheckBox selectAllCheckBox = null;
    public CheckBox selectRangeCheckBox = null;
    private ShowFolderItemsAdapter adapter;
    /**
     * List row to scroll to once the list is shown; -1 means no scroll is pending.
     * restoreScrollPosition consumes it and sets it back to -1.
     */
    private int pendingScrollPosition = -1;
    public int firstVisibleRow = -1;
    /**
     * True when the last toggled item is an image, video or text file, or when the screen was
     * opened from the gallery. With two or more items selected, it decides whether the share icon
     * looks enabled.
     */
    private boolean isMarked = false;
    public boolean isNavigatingAway = false;
    /**
     * Tree URI saved for the current volume. onActivityResult reads it when it is called directly
     * with no result intent.
     */
    private String pendingDeleteTreeUri = null;
    private TransferTask sendTask;
    public int scrollOffset = 0;
    /**
     * Last scroll state seen by the list's scroll listener; it starts at 0, which is the idle
     * state.
     */
    public int scrollState = 0;
    public boolean isPaused = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.show_folder_items);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.bodyBg));

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        sdCardStore = new Settings(this);
        // Settings are reloaded before StorageFileHelper receives them, so saved positions and
        // tree URI mappings are current.
        sdCardStore.ReloadAll();

        fileBrowser = new StorageFileHelper(this);
        fileBrowser.settings = sdCardStore;

        // Get the intent
        Intent intent = getIntent();
        parentId = intent.getLongExtra("lParentId", -1);
        folderName = intent.getStringExtra("szFolderName");
        folderPath = intent.getStringExtra("szFolderPath");
        folderType = intent.getStringExtra("szFolderType");
        activityFrom = intent.getStringExtra("szActivityFrom");
        fromGallery = intent.getStringExtra("szIsFromGalleryPage");
        // fromGallery is "1" when the gallery screen started this one; defaulting it to "0" means
        // the later equals calls never see null.
        if (fromGallery == null) {
            fromGallery = "0";
        }
        pendingScrollPosition = intent.getIntExtra("iFirstVisibleRowPosition", -1);

        // Retrieve data from shared singleton
        fileBrowser.otherItems = (ArrayList<PawItem>) ListHolder.get(0);

        // Null from slot 0 means no other screen left a list, so the branch below loads the folder
        // afresh; a non-null list keeps the selection flags set elsewhere.
        firstVisibleRow = sdCardStore.folderPosition;
        firstVisibleRow = 0;

        titleText = (TextView) findViewById(R.id.title_text);
        subtitleText = (TextView) findViewById(R.id.subtitle_text);
        pathText = (TextView) findViewById(R.id.path_text);
        pathText.setText(fileBrowser.toDisplayPath(folderPath));
        rootIcon = (ImageView) findViewById(R.id.imageViewRoot);

        deleteButton = (ImageView) findViewById(R.id.imageViewFileDelete);
        shareButton = (ImageView) findViewById(R.id.imageViewFileShare);
        moveButton = (ImageView) findViewById(R.id.imageViewFileMove);

        listView = (ListView) findViewById(R.id.listViewItems);

        selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);
        selectAllCheckBox.setText("All");

        selectRangeCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectRange);

        sendButton = (ImageView) findViewById(R.id.imageViewSend);

        // Move and delete buttons are hidden on this screen, but their listeners below are still
        // attached.
        moveButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        setupClickListeners();

        setTitle("Send files");

        // Initialize file list
        if (fileBrowser.otherItems == null) {
            fileBrowser.loadFolderItems(folderType, folderPath, false);
            // A freshly loaded list starts with nothing selected, so the count is zero.
            selectedCount = 0;
        } else {
            // Count the number of items selected
            selectedCount = 0;
            // The count is rebuilt from the flags because the list may come back from the gallery
            // with items already checked; for example, 3 flagged items out of 10 give
            // selectedCount 3.
            for (PawItem item : (ArrayList<PawItem>) fileBrowser.otherItems) {
                if (item.selected) {
                    selectedCount += 1;
                }
            }

            // Coming back from the gallery counts as marked, so with two or more items checked the
            // share icon starts enabled.
            if (fromGallery.equals("1")) {
                isMarked = true;
            }


            // A zero delay still posts to the main looper, so the scroll runs after onCreate has
            // attached the adapter below.
            if (pendingScrollPosition >= 0) {
                restoreScrollPosition(0);
            }
        }

        // Breadcrumb title with the item count. A folderType outside these five leaves the title
        // text as the layout set it.
        if (folderType.equals("image")) {
            titleText.setText("Categories > Images > " + folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");
        } else if (folderType.equals("video")) {
            titleText.setText("Categories > Videos > " + folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");
        } else if (folderType.equals("audio")) {
            titleText.setText("Categories > Audio > " + folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");
        } else if (folderType.equals("document")) {
            titleText.setText("Categories > Documents > " + folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");
        } else if (folderType.equals("others")) {
            titleText.setText("Categories > Others > " + folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");
        }

        // The first item's location picks the volume icon. Not on a secondary volume means
        // internal storage; a secondary volume that is the SD card gets the card icon; any other
        // secondary volume gets the USB icon. An empty list shows no icon.
        if (fileBrowser.otherItems != null && fileBrowser.otherItems.size() > 0) {
            if (!fileBrowser.volumes.isOnSecondaryVolume(((PawItem) fileBrowser.otherItems.get(0)).uri)) {
                rootIcon.setImageResource(R.drawable.ic_smartphone);
                rootIcon.setVisibility(View.VISIBLE);
            } else if (fileBrowser.volumes.isOnSdCard(((PawItem) fileBrowser.otherItems.get(0)).uri)) {
                rootIcon.setImageResource(R.drawable.ic_sd_card);
                rootIcon.setVisibility(View.VISIBLE);
            } else {
                rootIcon.setImageResource(R.drawable.ic_usb);
                rootIcon.setVisibility(View.VISIBLE);
            }
        }

        // The adapter receives the same list object, so flag changes made here appear after
        // notifyDataSetChanged without any copying.
        adapter = new ShowFolderItemsAdapter(this, fileBrowser.otherItems);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p, View v, int position, long id) {
                // Tapping a row toggles its selection instead of opening the file.
                toggleItemSelection(position);
            }
        });

        // Paints icons and title for the starting count. The options menu does not exist yet at
        // this point, which is why updateSelectionUi checks optionsMenu for null.
        updateSelectionUi();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only real state changes are handled, and the list is redrawn once when scrolling
                // stops. The state is stored on the activity's public field, not on the listener
                // parameter of the same name.
                if (ShowFolderItemsActivity.this.scrollState != scrollState) {
                    ShowFolderItemsActivity.this.scrollState = scrollState;
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browsersdcard_menu, menu);
        optionsMenu = menu;
        // updateSelectionUi ran before this menu existed, so when the screen comes from the
        // gallery with items checked, the first menu item gets the checked icon here.
        if (fromGallery.equals("1")) {
            if (selectedCount > 0) {
                optionsMenu.getItem(0).setIcon(R.drawable.ic_check_box);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
                // Shows a fixed help text in a message dialog.
                case R.id.help:
                    fileBrowser.showMessageDialog("[Help] Select image files to send",
                            "Select files to send. Images selected will be added to the send list and transferred to MobileSync Station over Wi-Fi when they are in same local network.");
                return true;
                case R.id.send:
                if (fileBrowser.otherItems != null && fileBrowser.otherItems.size() > 0) {
                    // Only whether any item is selected matters here. The count stops at 1000 to
                    // bound the scan, and with zero selected nothing happens.
                    int itemCount = 0;
                    for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                        if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                            itemCount += 1;
                        }
                        if (itemCount >= 1000) {
                            break;
                        }
                    }
                    if (itemCount > 0) {
                        // Navigation flags are set first. The task then receives the whole list,
                        // selection flags included, together with the settings.
                        isNavigatingAway = true;
                        isPaused = false;
                        sendTask = new TransferTask(this, sdCardStore, fileBrowser.otherItems);
                        sendTask.execute();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Records that the screen went to the background; the send action sets it back to false.
        isPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Clears every selection after items have gone to the send list. It resets the title, count,
     * share icon and menu icon, but unlike resetSelectionUi it leaves the delete and move icons,
     * the path text and the title text view unchanged.
     */
    public void onSendQueued() {
        for (PawItem item : (ArrayList<PawItem>) fileBrowser.otherItems) {
            item.selected = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Items added to send list");
        selectAllCheckBox.setChecked(false);
        // No selection remains, so a range cannot be filled.
        selectRangeCheckBox.setVisibility(View.INVISIBLE);
        setTitle("Send files");
        selectedCount = 0;
        shareButton.setImageResource(R.drawable.ic_share_disable);
        if (optionsMenu != null) {
            optionsMenu.getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_check_box_blank));
        }
    }

    private void setupClickListeners() {
        // Sets every flag to the checkbox's new state and recounts, so selectedCount ends at
        // either 0 or the list size. optionsMenu is used without a null check here, so the menu
        // must already exist.
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (fileBrowser.otherItems != null) {
                    CheckBox checkBox = (CheckBox) view;
                    selectedCount = 0;
                    for (PawItem item : (ArrayList<PawItem>) fileBrowser.otherItems) {
                        item.selected = checkBox.isChecked();

                        if (item.selected) {
                            selectedCount += 1;
                        }
                    }

                    if (selectedCount > 0) {
                        optionsMenu.getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_check_box));
                        pathText.setText(fileBrowser.toDisplayPath(folderPath));

                        // The title wording depends on the launching screen; any other
                        // activityFrom value leaves the title unchanged.
                        if (activityFrom.equals("MainActivity")) {
                            setTitle("File explorer (" + String.valueOf(selectedCount) + " selected)");
                        } else if (activityFrom.equals("SendFileActivity")) {
                            setTitle("Send files (" + String.valueOf(selectedCount) + " selected)");
                        }

                        deleteButton.setImageResource(R.drawable.ic_delete);
                        shareButton.setImageResource(R.drawable.ic_share);
                        moveButton.setImageResource(R.drawable.ic_move);
                    } else {
                        optionsMenu.getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_check_box_blank));
                        pathText.setText(fileBrowser.toDisplayPath(folderPath));

                        if (activityFrom.equals("MainActivity")) {
                            setTitle("File explorer");
                        } else if (activityFrom.equals("SendFileActivity")) {
                            setTitle("Send files");
                        }

                        deleteButton.setImageResource(R.drawable.ic_delete_disable);
                        shareButton.setImageResource(R.drawable.ic_share_disable);
                        moveButton.setImageResource(R.drawable.ic_move_disable);
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // After an all-or-nothing choice there are no gaps to fill, so the range
                    // checkbox is hidden.
                    selectRangeCheckBox.setVisibility(View.INVISIBLE);
                }
            }
        });

        selectRangeCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Forcing the checkbox to stay checked makes it act as a one-shot button that
                // hides itself once the range is applied.
                selectRangeCheckBox.setChecked(true);
                // A range needs two ends, so fewer than two selections only shows a hint.
                if (selectedCount < 2) {
                    StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Use Select Range to select all items in between the first and last items checked");
                    return;
                }
                if (fileBrowser.otherItems != null) {
                    int firstIndex = -1;
                    int lastIndex = -1;

                    // Finds the first and last selected positions, then selects everything between
                    // them inclusive. For example, flags at 2 and 6 give firstIndex 2, lastIndex 6
                    // and selectedCount 6 - 2 + 1 = 5.
                    for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                        if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                            firstIndex = i;
                            break;
                        }
                    }

                    for (int i = fileBrowser.otherItems.size() - 1; i >= 0; i--) {
                        if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                            lastIndex = i;
                            break;
                        }
                    }

                    if (firstIndex >= 0 && lastIndex >= 0) {
                        selectedCount = lastIndex - firstIndex + 1;
                        for (int z = firstIndex; z <= lastIndex; z++) {
                            ((PawItem) fileBrowser.otherItems.get(z)).selected = true;
                        }

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        // Only the title is updated; the icons already show the enabled look,
                        // because at least two items were selected.
                        if (activityFrom.equals("MainActivity")) {
                            setTitle("File explorer (" + String.valueOf(selectedCount) + " selected)");
                        } else if (activityFrom.equals("SendFileActivity")) {
                            setTitle("Send files (" + String.valueOf(selectedCount) + " selected)");
                        }
                        selectRangeCheckBox.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Recounts the flags before asking, so the dialog shows the true number of checked items.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (fileBrowser.otherItems == null) {
                    return;
                }
                selectedCount = 0;
                for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                    if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                        selectedCount += 1;
                    }
                }

                if (selectedCount >= 1) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // The whole list is treated as living on the first item's volume,
                                // so that item alone decides between the SAF path and direct file
                                // deletion.
                                if (fileBrowser.otherItems == null || fileBrowser.otherItems.size() == 0) {
                                    return;
                                }
                                if (fileBrowser.volumes.isOnSecondaryVolume(((PawItem) fileBrowser.otherItems.get(0)).uri)) {
                                    String volumeRoot = fileBrowser.getStorageRootFor(((PawItem) fileBrowser.otherItems.get(0)).uri);
                                    if (volumeRoot == null) {
                                        return;
                                    }
                                    // A tree URI saved for this volume root lets deletion run at
                                    // once: onActivityResult is called directly with -1, the value
                                    // of RESULT_OK, and null data, so it falls back to
                                    // pendingDeleteTreeUri. An empty saved string does nothing.
                                    // With nothing saved, a popup asks the user to pick the volume
                                    // root in the system folder picker.
                                    pendingDeleteTreeUri = sdCardStore.getSAFMapUri(volumeRoot);
                                    if (pendingDeleteTreeUri != null) {
                                        if (!pendingDeleteTreeUri.isEmpty()) {
                                            onActivityResult(Settings.RequestCode.Delete.getCode(), -1, null);
                                        }
                                    } else {
                                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ShowFolderItemsActivity.this);
                                        LayoutInflater inflater = LayoutInflater.from(ShowFolderItemsActivity.this);
                                        View customView = inflater.inflate(R.layout.grant_permission_popup, null);

                                        builder.setView(customView);
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // The picker's answer comes back to onActivityResult
                                                // with the Delete request code and the chosen tree
                                                // URI in the intent.
                                                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                                                startActivityForResult(intent, Settings.RequestCode.Delete.getCode());
                                            }
                                        });
                                        builder.show();
                                    }
                                } else {
                                    //delete files from primary local storage

                                    boolean loopForItems = false;
                                    // Removes one selected item per pass. The for loop stops at
                                    // the first selected index, deletes the file, removes the item
                                    // and breaks, and the while loop then rescans from index 0. It
                                    // ends when a scan reaches the last index with no selected
                                    // item or the list becomes empty. For example, flags at 1 and
                                    // 3 in a 4-item list take two removing passes, and a third
                                    // pass finds only unselected items.
                                    while (loopForItems == false) {
                                        for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                                            if (!((PawItem) fileBrowser.otherItems.get(i)).selected) {
                                                if (i == (fileBrowser.otherItems.size() - 1)) {
                                                    loopForItems = true;
                                                }
                                                continue;
                                            }
                                            try {
                                                File tmpFile = new File(((PawItem) fileBrowser.otherItems.get(i)).uri);

                                                if (tmpFile.exists()) {
                                                    try {
                                                        tmpFile.delete();
                                                    } catch (Exception ex) {
                                                    }
                                                }
                                                // The media store is refreshed for the path whether
                                                // or not the delete worked. Errors are swallowed,
                                                // and the item is removed from the list either way.
                                                new MediaRefresher(ShowFolderItemsActivity.this, tmpFile, null);
                                            } catch (Exception ex) {
                                            }

                                            //remove from queue list
                                            fileBrowser.otherItems.remove(i);
                                            break;
                                        }

                                        if (fileBrowser.otherItems.size() == 0) {
                                            loopForItems = true;
                                        }
                                    }
                                }

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                resetSelectionUi();

                                StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Item(s) deleted");
                            }
                        }
                    };

                    // A non-cancelable confirmation dialog. Both buttons share
                    // dialogClickListener, which acts only on the positive one.
                    new androidx.appcompat.app.AlertDialog.Builder(ShowFolderItemsActivity.this, android.R.style.Theme_Holo_Dialog)
                            .setTitle(Html.fromHtml("Delete files"))
                            .setIcon(R.mipmap.ic_launcher)
                            .setMessage("Delete files cannot be undone. Confirm to delete " + String.valueOf(selectedCount) + " selected file(s)?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show().setCancelable(false);
                }
            }
        });

        // Only selected items whose file still exists are gathered; if none are left, nothing
        // happens.
        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // collecting selected files that still exist
                ArrayList<String> files = new ArrayList<String>();
                for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                    if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                        File tmpFile = new File(((PawItem) fileBrowser.otherItems.get(i)).uri);
                        if (tmpFile.exists()) {
                            files.add(((PawItem) fileBrowser.otherItems.get(i)).uri);
                        }
                    }
                }

                if (files.size() == 0) {
                    return;
                }

                // Images and videos open the gallery screen. The full list goes to ListHolder slot
                // 0 and the chosen paths to slot 1, and the first visible row is passed so the
                // scroll can be restored on return. Other types open a file only when exactly one
                // is chosen.
                if (folderType.equals("image") || folderType.equals("video")) {
                    Intent gallery = new Intent(ShowFolderItemsActivity.this, GalleryActivity.class);
                    gallery.putExtra("lParentId", parentId);
                    gallery.putExtra("szFolderName", folderName);
                    gallery.putExtra("szFolderPath", folderPath);
                    gallery.putExtra("szActivityFrom", activityFrom);
                    gallery.putExtra("szFolderType", folderType);
                    gallery.putExtra("iFirstVisibleRowPosition", listView.getFirstVisiblePosition());
                    ListHolder.put(0, fileBrowser.otherItems);
                    ListHolder.put(1, files);
                    startActivity(gallery);
                } else {
                    if (files.size() == 1) {
                        fileBrowser.openFile(files.get(0));
                    }
                }
            }
        });

        moveButton.setOnClickListener(new View.OnClickListener() {
            // Hands every selected path, whether or not the file still exists, to
            // fileBrowser.shareFiles.
            public void onClick(View v) {
                // collecting selected files
                ArrayList<String> files = new ArrayList<String>();
                for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                    if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                        files.add(((PawItem) fileBrowser.otherItems.get(i)).uri);
                    }
                }

                fileBrowser.shareFiles(ShowFolderItemsActivity.this, files);
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts a ScanTask with the send, P2P and connecting flags all false.
                runBatchTask(false, false, false);
            }
        });
    }

    /**
     * Builds and starts a fresh ScanTask for each call with the given flags; no reference to it is
     * kept.
     */
    private void runBatchTask(Boolean SendState, Boolean P2PState, boolean Connecting) {
        new ScanTask(this, SendState, P2PState, Connecting).start();
    }
    /**
     * Returns the controls to the no-selection look and zeroes selectedCount without touching item
     * flags, so callers clear or remove the selected items first. The title text drops the
     * category breadcrumb and shows only the folder name and count, for example "Camera (12)".
     * optionsMenu must already exist.
     */
    private void resetSelectionUi() {
        optionsMenu.getItem(0).setIcon(R.drawable.ic_check_box_blank);
        deleteButton.setImageResource(R.drawable.ic_delete_disable);
        shareButton.setImageResource(R.drawable.ic_share_disable);
        moveButton.setImageResource(R.drawable.ic_move_disable);
        titleText.setText(folderName + " (" + String.valueOf(fileBrowser.otherItems.size()) + ")");

        setTitle("Send files");
        selectAllCheckBox.setChecked(false);
        selectedCount = 0;
        pathText.setText(fileBrowser.toDisplayPath(folderPath));
    }

    /**
     * Flips one item's flag and moves selectedCount by one, then decides whether Select Range is
     * offered. It appears only when at least two items are selected and some unselected item lies
     * between the first and the last. For example, flags at 2 and 5 with 3 unselected show it,
     * while flags at 2, 3 and 4 keep it hidden.
     */
    public void toggleItemSelection(int position) {
        ((PawItem) fileBrowser.otherItems.get(position)).selected = !((PawItem) fileBrowser.otherItems.get(position)).selected;
        if (((PawItem) fileBrowser.otherItems.get(position)).selected) {
            selectedCount += 1;
        } else {
            selectedCount -= 1;
        }

        if (selectedCount > 1) {
            int firstIndex = -1;
            int lastIndex = -1;

            for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                    firstIndex = i;
                    break;
                }
            }

            for (int i = fileBrowser.otherItems.size() - 1; i >= 0; i--) {
                if (((PawItem) fileBrowser.otherItems.get(i)).selected) {
                    lastIndex = i;
                    break;
                }
            }

            if (firstIndex >= 0 && lastIndex >= 0 && lastIndex > firstIndex) {
                selectRangeCheckBox.setVisibility(View.INVISIBLE);
                // Scans the gap between the two ends; the first unselected item found shows the
                // range checkbox and stops the scan.
                for (int i = firstIndex; i < lastIndex; i++) {
                    if (((PawItem) fileBrowser.otherItems.get(i)).selected == false) {
                        selectRangeCheckBox.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        } else {
            selectRangeCheckBox.setVisibility(View.INVISIBLE);
        }

        // isMarked follows only the item just toggled, whether it was selected or cleared.
        if (fileBrowser.isImage(((PawItem) fileBrowser.otherItems.get(position)).uri) || fileBrowser.isVideo(((PawItem) fileBrowser.otherItems.get(position)).uri) || fileBrowser.isTextFile(((PawItem) fileBrowser.otherItems.get(position)).uri)) {
            isMarked = true;
        } else {
            isMarked = false;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        updateSelectionUi();
    }

    /**
     * Select All is checked only when every item is selected and the list is not empty, so an
     * empty list with a count of 0 stays unchecked. Zero, one or several selections choose the
     * icons and the title; the share icon differs only in the several case, where isMarked
     * decides.
     */
    private void updateSelectionUi() {
        if (selectedCount == fileBrowser.otherItems.size() && selectedCount > 0) {
            selectAllCheckBox.setChecked(true);
        } else {
            selectAllCheckBox.setChecked(false);
        }

        if (selectedCount == 0) {
            if (optionsMenu != null) {
                optionsMenu.getItem(0).setIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_check_box_blank));
            }
            deleteButton.setImageResource(R.drawable.ic_delete_disable);
            shareButton.setImageResource(R.drawable.ic_share_disable);
            moveButton.setImageResource(R.drawable.ic_move_disable);

            if (activityFrom.equals("MainActivity")) {
                setTitle("File explorer");
            } else if (activityFrom.equals("SendFileActivity")) {
                setTitle("Send files");
            }
        } else if (selectedCount == 1) {
            if (optionsMenu != null) {
                optionsMenu.getItem(0).setIcon(R.drawable.ic_check_box);
            }
            deleteButton.setImageResource(R.drawable.ic_delete);
            shareButton.setImageResource(R.drawable.ic_share);
            moveButton.setImageResource(R.drawable.ic_move);

            if (activityFrom.equals("MainActivity")) {
                setTitle("File explorer (" + selectedCount + " selected)");
            } else if (activityFrom.equals("SendFileActivity")) {
                setTitle("Send files (" + selectedCount + " selected)");
            }
        } else {
            if (optionsMenu != null) {
                optionsMenu.getItem(0).setIcon(R.drawable.ic_check_box);
            }
            deleteButton.setImageResource(R.drawable.ic_delete);
            if (isMarked) {
                shareButton.setImageResource(R.drawable.ic_share);
            } else {
                shareButton.setImageResource(R.drawable.ic_share_disable);
            }
            moveButton.setImageResource(R.drawable.ic_move);

            if (activityFrom.equals("MainActivity")) {
                setTitle("File explorer (" + selectedCount + " selected)");
            } else if (activityFrom.equals("SendFileActivity")) {
                setTitle("Send files (" + selectedCount + " selected)");
            }
        }
    }

    /**
     * Resets the controls to the cleared look, re-sorts the list and repaints the volume icon.
     * Item flags and selectedCount are not reset here, so the final updateSelectionUi repaints
     * from the existing count.
     */
    public void refreshFileList() {
        setTitle("Send files");
        selectAllCheckBox.setChecked(false);
        selectRangeCheckBox.setVisibility(View.INVISIBLE);

        optionsMenu.getItem(0).setIcon(R.drawable.ic_check_box_blank);
        deleteButton.setImageResource(R.drawable.ic_delete_disable);
        shareButton.setImageResource(R.drawable.ic_share_disable);
        moveButton.setImageResource(R.drawable.ic_move_disable);

        // The sorted result is assigned back and then handed to the adapter, so the adapter and
        // this screen keep pointing at the same list.
        fileBrowser.otherItems = fileBrowser.sortJItems(fileBrowser.otherItems);
        if (fileBrowser.otherItems != null && fileBrowser.otherItems.size() > 0) {
            if (!fileBrowser.volumes.isOnSecondaryVolume(((PawItem) fileBrowser.otherItems.get(0)).uri)) {
                rootIcon.setImageResource(R.drawable.ic_smartphone);
                rootIcon.setVisibility(View.VISIBLE);
            } else if (fileBrowser.volumes.isOnSdCard(((PawItem) fileBrowser.otherItems.get(0)).uri)) {
                rootIcon.setImageResource(R.drawable.ic_sd_card);
                rootIcon.setVisibility(View.VISIBLE);
            } else {
                rootIcon.setImageResource(R.drawable.ic_usb);
                rootIcon.setVisibility(View.VISIBLE);
            }
        }

        if (adapter != null) {
            adapter.items = fileBrowser.otherItems;
            adapter.notifyDataSetChanged();
        }

        updateSelectionUi();
    }

    /**
     * Posts a scroll to pendingScrollPosition after delay milliseconds, makes the list visible and
     * marks the position as consumed; any exception from the list is swallowed.
     */
    public void restoreScrollPosition(long delay) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    listView.setVisibility(View.VISIBLE);
                    listView.setSelection(pendingScrollPosition);
                    pendingScrollPosition = -1;
                } catch (Exception ex) {
                }
            }
        }, delay);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean deleted = false;
        if (resultCode == RESULT_OK) {
            Uri treeUri = null;
            if (data != null) {
                treeUri = data.getData();
            } else {
                // Direct calls pass null data, so the URI saved by the delete dialog is used.
                treeUri = Uri.parse(pendingDeleteTreeUri);
            }

            // The encoded tree URI must end in %3A, the escaped colon after a volume id, meaning
            // the user picked a volume's top level, and it must not name the primary volume. The
            // list must also be non-empty.
            if (fileBrowser.otherItems.size() > 0 && treeUri.toString().toUpperCase().contains("PRIMARY%3A") == false && treeUri.toString().toUpperCase().endsWith("%3A")) {
                {
                    String volumeRoot = fileBrowser.getStorageRootFor(((PawItem) fileBrowser.otherItems.get(0)).uri);
                    if (volumeRoot == null) {
                        // With no known storage root, the method returns without any message and
                        // the selection is left as it is.
                        return;
                    }

                    String uriPath = ((PawItem) fileBrowser.otherItems.get(0)).uri;
                    // Turns the first item's absolute path into a path relative to the volume
                    // root, then walks the tree to that file's parent folder. For example, root
                    // /storage/X with path /storage/X/DCIM/Camera/a.jpg gives the parts DCIM,
                    // Camera and a.jpg; the loop follows DCIM, then Camera, and stops before the
                    // file name.
                    uriPath = uriPath.substring(uriPath.indexOf(volumeRoot) + volumeRoot.length());
                    if (uriPath.startsWith("/")) {
                        uriPath = uriPath.substring(1);
                    }
                    String[] pathParts = uriPath.split("/");
                    DocumentFile directory = DocumentFile.fromTreeUri(this, treeUri);

                    for (int i = 0; i < (pathParts.length - 1); i++) {
                        directory = directory.findFile(pathParts[i]);
                        // A missing folder ends the walk with directory null, which skips deletion
                        // and leads to the failure message.
                        if (directory == null) {
                            break;
                        }
                    }

                    if (directory != null) {
                        if (fileBrowser.otherItems.size() > 0) {
                            if (deleteSelectedFiles(directory)) {
                                deleted = true;

                                // The tree URI is saved for this volume root, and its permission
                                // made persistent, only after a successful delete, so the next
                                // delete on the same volume skips the picker.
                                sdCardStore.DbAddNewSAFMapPathUri(volumeRoot, treeUri.toString());
                                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            resetSelectionUi();
                        }
                    }
                }
            }
        }

        // On success, the earlier resetSelectionUi call already zeroed the count, and the
        // remaining items were never selected.
        if (deleted) {
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Item(s) deleted");
            return;
        } else {
            for (int i = 0; i < fileBrowser.otherItems.size(); i++) {
                ((PawItem) fileBrowser.otherItems.get(i)).selected = false;
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            resetSelectionUi();
            StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect SD card root directory");
        }
    }

    /**
     * Deletes each selected item's file inside directory, the parent folder of the first item, so
     * every selected file is looked up there by its name. Items that fail both attempts stay in
     * the list with their flag set. Returns true if at least one file was deleted.
     */
    private boolean deleteSelectedFiles(DocumentFile directory) {
        boolean ret = false;
        ArrayList<PawItem> deletedItems = new ArrayList<PawItem>();
        for (PawItem item : (ArrayList<PawItem>) fileBrowser.otherItems) {
            if (item.selected) {
                File tmp = new File(item.uri);
                // The child document URI is built by appending %2F, an escaped slash, and the file
                // name to the folder's URI. If deleteDocument returns false, the same file is
                // found by name through the tree and deleted instead.
                Uri path = Uri.parse(directory.getUri().toString() + "%2F" + tmp.getName());
                try {
                    if (!DocumentsContract.deleteDocument(getContentResolver(), path)) {
                        // fall back to deleting through the tree document
                        DocumentFile child = directory.findFile(tmp.getName());
                        if (child == null || !child.delete()) {
                            continue;
                        }
                    }
                } catch (Exception ex) {
                    continue;
                }
                new MediaRefresher(this, tmp, null);
                // A same-named file in the app's private .MSACache folder is removed as well;
                // failures there are ignored.
                File fToDelete = new File(this.getFilesDir(), ".MSACache/" + tmp.getName());
                if (fToDelete.exists()) {
                    try {
                        fToDelete.delete();
                    } catch (Exception e) {
                    }
                }

                deletedItems.add(item);
                ret = true;
            }
        }

        if (ret) {
            // Removes deleted items one per pass and restarts the for-each after each removal,
            // because changing an ArrayList during a for-each would throw
            // ConcurrentModificationException. It stops after a pass that removes nothing.
            while (true) {
                boolean b = true;
                for (PawItem tmpItem : (ArrayList<PawItem>) fileBrowser.otherItems) {
                    if (tmpItem.selected && deletedItems.contains(tmpItem)) {
                        fileBrowser.otherItems.remove(tmpItem);
                        b = false;
                        break;
                    }
                }

                if (b) {
                    break;
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Opens the target-folders screen with the same path, launcher name and category before
        // this screen finishes. An unknown folderType is sent as "image", and isNavigatingAway is
        // set before leaving.
        Intent mainActivity = new Intent(this, ShowTargetFoldersActivity.class);
        mainActivity.putExtra("szFolderPath", folderPath);
        mainActivity.putExtra("szActivityFrom", activityFrom);
        if (folderType.equals("image")) {
            mainActivity.putExtra("szFolderType", "image");
        } else if (folderType.equals("video")) {
            mainActivity.putExtra("szFolderType", "video");
        } else if (folderType.equals("audio")) {
            mainActivity.putExtra("szFolderType", "audio");
        } else if (folderType.equals("document")) {
            mainActivity.putExtra("szFolderType", "document");
        } else if (folderType.equals("others")) {
            mainActivity.putExtra("szFolderType", "others");
        } else {
            mainActivity.putExtra("szFolderType", "image");
        }
        isNavigatingAway = true;
        startActivity(mainActivity);

        super.onBackPressed();
    }
}
