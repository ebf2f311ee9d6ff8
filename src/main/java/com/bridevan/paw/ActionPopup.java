/*
 * Builds and shows a dropdown action menu for either the app list or the file explorer, depending
 * on which constructor ran. The constructor loads the row labels from the Settings menu enums,
 * then buildPopup wraps them in a ListView adapter. The adapter's getView greys out rows and sets
 * the can* enable flags from the current selection count. The click listener reads those same
 * flags, so a row acts only once getView has enabled it; it then dismisses the popup and calls the
 * matching activity method, and show places the window on screen.
 */
package com.bridevan.paw;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Only one of the two activity fields is set per instance, and buildPopup, the click listener and
 * show all test fileActivity first, then appsActivity.
 */
public class ActionPopup {
    private ShowAppsItemsActivity appsActivity;
    private SendFileExplorerActivity fileActivity;
    /**
     * Holds the x and y offsets that show passes to showAtLocation, so it needs at least two
     * elements.
     */
    private int[] anchorOffset;
    private ArrayList sendList;

    /**
     * Row texts indexed by list position; in the file explorer's recent view, position i holds
     * RequestCode i+1 rather than i.
     */
    private String[] labels;

    /**
     * Enable flags written by the adapters' getView as rows are drawn and read by the click
     * listener; they start false, so any flag the current mode never sets keeps its row from
     * acting on a click.
     */
    private boolean canCreateFolder = false;
    private boolean canCopy = false;
    private boolean canMove = false;
    private boolean canDelete = false;
    private boolean canRename = false;
    private boolean canView = false;
    private boolean canShare = false;
    private boolean canOpenWith = false;
    private boolean canAddToSendList = false;
    private boolean canSort = false;
    private boolean canDetails = false;

    private PopupWindow popupWindow = null;
    private LayoutInflater inflater = null;

    /**
     * Taken from the parent activity; the file menu reads fileHelper's volumes to find the root
     * path where Delete is blocked.
     */
    private Settings menuConfig = null;
    private StorageFileHelper fileHelper = null;
    private ListView listView = null;

    /**
     * Selection count: 0 gives the no-selection menu, 1 the single-item menu, anything higher the
     * multiple-item menu. The file constructor copies it from selectedCount, and buildPopup
     * recounts it for the app list.
     */
    private int menuMode = 0;

    /**
     * Labels and the inflater must be ready before buildPopup, which builds the adapter over
     * labels and inflates the layout with the inflater.
     */
    public ActionPopup(ShowAppsItemsActivity parentActivity, int[] offset) {
        appsActivity = parentActivity;
        menuConfig = appsActivity.sessionState;
        fileHelper = appsActivity.folderHelper;
        loadAppLabels();
        inflater = (LayoutInflater) appsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        anchorOffset = offset;
        buildPopup();
    }

    /**
     * Same order as the app constructor; menuMode is set before buildPopup because the adapter
     * decides which rows are grey from it.
     */
    public ActionPopup(SendFileExplorerActivity parentActivity, int[] offset) {
        fileActivity = parentActivity;
        menuConfig = fileActivity.settings;
        fileHelper = fileActivity.fileManager;
        sendList = fileActivity.fileItems;
        menuMode = fileActivity.selectedCount;
        loadFileLabels();
        inflater = (LayoutInflater) fileActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        anchorOffset = offset;
        buildPopup();
    }

    /**
     * Fills labels with one entry per AppMenuItem, using the __Total entry's index as the count,
     * so list position i maps straight to AppMenuItem index i; nothing is loaded when appItems is
     * null.
     */
    public void loadAppLabels() {
        // Load the labels of the apps menu
        int t = Settings.AppMenuItem.__Total.getIndex();
        if (appsActivity.appItems != null) {
            labels = new String[t];
            for (int i = 0; i < t; i++) {
                labels[i] = Settings.AppMenuItem.fromIndex(i).getLabel();
            }
        }
    }

    /**
     * With a recentItems list present, the RequestCode at index 0 is dropped, so list position i
     * shows RequestCode i+1; otherwise all __Total entries are used and position i maps to index
     * i.
     */
    public void loadFileLabels() {
        // Load the labels of the file menu
        int t = Settings.RequestCode.__Total.getIndex();
        if (fileActivity.recentItems != null) {
            // The first menu entry is left out
            labels = new String[t - 1];
            for (int i = 0; i < t - 1; i++) {
                if (Settings.RequestCode.fromIndex(i + 1) == Settings.RequestCode.OpenWith) {
                    // Extract title name (left) of vertical bar symbol for OpenWith
                    String[] parts = Settings.RequestCode.fromIndex(i + 1).getLabel().split("\\|");
                    labels[i] = parts[0];
                } else {
                    labels[i] = Settings.RequestCode.fromIndex(i + 1).getLabel();
                }
            }
        } else {
            labels = new String[t];
            // The right-hand OpenWith title is used only when exactly one item is selected and its
            // file has the APK MIME type.
            boolean isSingleApk = false;
            if (fileActivity.selectedKeys.size() == 1) {
                try {
                    Iterator entriesIterator = fileActivity.selectedKeys.keySet().iterator();
                    // There is one file
                    String fileKey = "";  // Will be the key of the first element object
                    if (entriesIterator.hasNext()) {
                        fileKey = (String) entriesIterator.next();
                        // Remove first key identifier
                        fileKey = fileKey.replace("***file", "");
                    }
                    File selectedFile = new File(fileKey);
                    if (StorageFileHelper.getMimeType(selectedFile).equals("application/vnd.android.package-archive")) {
                        isSingleApk = true;
                    }
                } catch (Exception ex) {
                    // Any exception while reading the key or the MIME type falls back to the
                    // left-hand title.
                    isSingleApk = false;
                }
            }
            // Example: with one .apk selected, an OpenWith label "A|B" shows "B"; with two items
            // selected or a non-APK file it shows "A".
            for (int i = 0; i < t; i++) {
                if (Settings.RequestCode.fromIndex(i) == Settings.RequestCode.OpenWith) {
                    // Extract titile name (left or right) of vertical bar symbol
                    String[] parts = Settings.RequestCode.fromIndex(i).getLabel().split("\\|");
                    if (isSingleApk) {
                        labels[i] = parts[1];
                    } else {
                        labels[i] = parts[0];
                    }
                } else {
                    labels[i] = Settings.RequestCode.fromIndex(i).getLabel();
                }
            }
        }
    }

    /**
     * Creates the popup window and its list, then attaches a mode-specific adapter and one shared
     * click listener; labels must already be loaded because the adapter is built over that array.
     */
    void buildPopup() {
        View layout = inflater.inflate(R.layout.action_popup, null);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Drawable d = new BitmapDrawable(null, "");
        popupWindow.setBackgroundDrawable(d);
        // Outside-touchable plus focusable lets a tap outside the popup or the back key close it,
        // and the background drawable set above is what PopupWindow uses to handle that outside
        // touch.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        listView = (ListView) layout.findViewById(R.id.appmenu_listview);

        if (fileActivity != null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(fileActivity,
                    android.R.layout.simple_list_item_1, labels) {

                // Renders a row and, as a side effect, updates the can* flags that onItemClick
                // checks. Every row starts white because a recycled convertView may still be grey
                // from an earlier row.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the current item from ListView
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.WHITE);
                    // Maps the list position back to a RequestCode index in the recent view, e.g.
                    // list row 0 becomes RequestCode 1, matching the shift in loadFileLabels.
                    if (fileActivity.recentItems != null) {
                        position += 1;
                    }

                    // With nothing selected only CreateNewFolder and Sort can be enabled; every
                    // other row is grey and its flag stays false.
                    if (menuMode == 0) {// NO ITEM(S) SELECTED MODE
                        if (position == Settings.RequestCode.CreateNewFolder.getIndex()) {
                            if (fileActivity.recentItems != null)
                            {
                                canCreateFolder = false;
                                tv.setTextColor(Color.GRAY);
                            } else {
                                // New folders are refused in the recent view and in the five
                                // category folder types listed here, and allowed for any other
                                // folderType.
                                if (fileActivity.folderType.equals("image") || fileActivity.folderType.equals("video") || fileActivity.folderType.equals("audio") || fileActivity.folderType.equals("document") || fileActivity.folderType.equals("others")) {
                                    canCreateFolder = false;
                                    tv.setTextColor(Color.GRAY);
                                } else {
                                    canCreateFolder = true;
                                    tv.setTextColor(Color.WHITE);
                                }
                            }
                        } else if (position == Settings.RequestCode.Sort.getIndex()) {
                            canSort = true;
                        } else {
                            tv.setTextColor(Color.GRAY);
                        }
                    } else if (menuMode == 1) {// SINGLE ITEM MODE
                        // In single mode, drawing any row sets every flag regardless of its
                        // position, so they are settled as soon as one row is drawn.
                        if (fileActivity.recentItems != null)
                        {
                            canCreateFolder = false;
                            canRename = false;
                        } else {
                            canRename = true;
                            if (fileActivity.folderType.equals("image") || fileActivity.folderType.equals("video") || fileActivity.folderType.equals("audio") || fileActivity.folderType.equals("document") || fileActivity.folderType.equals("others")) {
                                canCreateFolder = false;
                            } else {
                                canCreateFolder = true;
                            }
                        }
                        canCopy = true;
                        canMove = true;
                        canDelete = true;
                        // Delete is turned off when select-all is checked while the current folder
                        // is the root path of volume 0.
                        if (fileActivity.selectAllBox.isChecked() && fileActivity.fileItems != null)     // When select all is checked
                            if (fileActivity.folderPath.equals(fileHelper.volumes.getVolume(0).path))
                                canDelete = false;  // Disable delete for storage root
                        // View follows the activity's canMove value.
                        canView = fileActivity.canMove;
                        canShare = true;
                        canOpenWith = true;
                        canAddToSendList = true;
                        canSort = true;
                        canDetails = true;

                        // Only these four rows can turn grey in single mode; Copy, Move, Share,
                        // OpenWith, AddToSendList, Sort and Details stay white.
                        if (position == Settings.RequestCode.CreateNewFolder.getIndex()) {
                            if (canCreateFolder == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.View.getIndex()) {
                            if (canView == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.Delete.getIndex()) {
                            if (canDelete == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.Rename.getIndex()) {
                            if (canRename == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                    } else {    // MULTIPLE ITEM MODE
                        // Same rules as single mode, except that Rename and OpenWith are always
                        // disabled and grey.
                        if (fileActivity.recentItems != null)
                        {
                            canCreateFolder = false;
                        } else {
                            if (fileActivity.folderType.equals("image") || fileActivity.folderType.equals("video") || fileActivity.folderType.equals("audio") || fileActivity.folderType.equals("document") || fileActivity.folderType.equals("others")) {
                                canCreateFolder = false;
                            } else {
                                canCreateFolder = true;
                            }
                        }
                        canCopy = true;
                        canMove = true;
                        canDelete = true;
                        if (fileActivity.selectAllBox.isChecked() && fileActivity.fileItems != null) {    // When select all is checked
                            if (fileActivity.folderPath.equals(fileHelper.volumes.getVolume(0).path)) {
                                canDelete = false;  // Disable delete for storage root
                            }
                        }
                        canRename = false;
                        canView = fileActivity.canMove;
                        canShare = true;
                        canOpenWith = false;
                        canAddToSendList = true;
                        canSort = true;
                        canDetails = true;

                        if (position == Settings.RequestCode.CreateNewFolder.getIndex()) {
                            if (canCreateFolder == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.View.getIndex()) {
                            if (canView == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.Rename.getIndex()) {
                            tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.OpenWith.getIndex()) {
                            tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.RequestCode.Delete.getIndex()) {
                            if (canDelete == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                    }
                    // Return the view
                    return view;
                }
            };
            listView.setAdapter(adapter);
        } else if (appsActivity != null) {
            // The app list recounts its selected items here instead of taking a count from the
            // constructor; 0, 1 or more chooses the menu mode.
            menuMode = 0;
            for (FileItem item : appsActivity.appItems) {
                if (item.selected) menuMode++;     // Count selected items
            }
            ArrayAdapter adapter = new ArrayAdapter<String>(appsActivity,
                    android.R.layout.simple_list_item_1, labels) {
                // In no-selection mode Copy and Details are greyed and disabled and Sort is
                // enabled, while any other row stays white with its flag untouched.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Get the current item from ListView
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setTextColor(Color.WHITE);
                    if (menuMode == 0) {// NO ITEM(S) SELECTED MODE
                        if (position == Settings.AppMenuItem.Copy.getIndex()) {
                            canCopy = false;
                            tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.AppMenuItem.Details.getIndex()) {
                            canDetails = false;
                            tv.setTextColor(Color.GRAY);
                            return view;
                        }
                        if (position == Settings.AppMenuItem.Sort.getIndex()) {
                            canSort = true;
                            tv.setTextColor(Color.WHITE);
                            return view;
                        }
                    } else if (menuMode == 1) {// SINGLE ITEM MODE
                        canCopy = true;
                        canShare = true;
                        canAddToSendList = true;
                        canSort = true;
                        canDetails = true;
                    } else {    // MULTIPLE ITEM MODE
                        // With several apps selected, Details and Share are turned off, and only
                        // the Details row is greyed.
                        canCopy = true;
                        canAddToSendList = true;
                        canSort = true;
                        canDetails = false;
                        canShare = false;

                        if (position == Settings.AppMenuItem.Details.getIndex()) {
                            if (canDetails == false) tv.setTextColor(Color.GRAY);
                            return view;
                        }
                    }
                    // Return the view
                    return view;
                }
            };
            listView.setAdapter(adapter);
        }

        // Each branch checks its flag and returns either way, so a disabled row does nothing and
        // leaves the popup open; enabled rows dismiss the popup before calling into the activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view,
                                    int position, long id) {
                if (fileActivity != null) {
                    // Same one-place shift as in getView, so clicks and rendering map a list row
                    // to the same RequestCode index.
                    if (fileActivity.recentItems != null) {  // The first menu entry is left out
                        position += 1;
                    }

                    if (position == Settings.RequestCode.CreateNewFolder.getIndex()) {
                        if (canCreateFolder) {
                            popupWindow.dismiss();
                            fileActivity.showCreateFolderDialog();
                        }
                        return;
                    }
                    // Sort is carried out by rescanning the current folder.
                    if (position == Settings.RequestCode.Sort.getIndex()) {
                        if (fileActivity != null)
                        {
                            if (canSort) {
                                popupWindow.dismiss();
                                fileActivity.scanCurrentFolder();
                            }
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.Delete.getIndex()) {
                        if (canDelete) {
                            popupWindow.dismiss();
                            fileActivity.confirmDelete();
                        }
                        return;
                    }
                    // startMoveOrCopy takes false for move and true for copy, as in the Copy
                    // branch below.
                    if (position == Settings.RequestCode.Move.getIndex()) {
                        if (canMove) {
                            popupWindow.dismiss();
                            fileActivity.startMoveOrCopy(false);
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.Copy.getIndex()) {
                        if (canCopy) {
                            popupWindow.dismiss();
                            fileActivity.startMoveOrCopy(true);
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.Details.getIndex()) {
                        if (canDetails) {
                            popupWindow.dismiss();
                            fileActivity.startSelectedItemsTask();
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.Rename.getIndex()) {
                        if (canRename) {
                            popupWindow.dismiss();
                            fileActivity.showRenameDialog();
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.View.getIndex()) {
                        if (canView) {
                            popupWindow.dismiss();
                            fileActivity.openGallery();
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.Share.getIndex()) {
                        if (canShare) {
                            popupWindow.dismiss();
                            fileActivity.shareSelected();
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.OpenWith.getIndex()) {
                        if (canOpenWith) {
                            popupWindow.dismiss();
                            fileActivity.openFirstSelected();
                        }
                        return;
                    }
                    if (position == Settings.RequestCode.AddToSendList.getIndex()) {
                        if (canAddToSendList) {
                            popupWindow.dismiss();
                            fileActivity.addToSendList();
                        }
                        return;
                    }
                } else if (appsActivity != null) {
                    // App-list rows compare positions with AppMenuItem indices directly, with no
                    // shift.
                    if (position == Settings.AppMenuItem.Copy.getIndex()) {
                        if (canCopy) {
                            popupWindow.dismiss();
                            appsActivity.openMoveExplorer();
                        }
                        return;
                    }
                    if (position == Settings.AppMenuItem.Details.getIndex()) {
                        if (canDetails) {
                            popupWindow.dismiss();
                            appsActivity.openAppSettings();
                        }
                        return;
                    }
                    // Sort on the app list opens the confirm dialog with all three arguments
                    // false.
                    if (position == Settings.AppMenuItem.Sort.getIndex()) {
                        if (canSort) {
                            popupWindow.dismiss();
                            appsActivity.showConfirmDialog(false, false, false);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Places the popup over the active screen's root layout, anchored to its top-end corner and
     * shifted by anchorOffset[0] horizontally and anchorOffset[1] vertically; popupWindow exists
     * because both constructors call buildPopup.
     */
    public void show() {
        View parentContainer = null;
        if (fileActivity != null) {
            parentContainer = fileActivity.findViewById(R.id.send_explorer_layout);
        } else if (appsActivity != null) {
            parentContainer = appsActivity.findViewById(R.id.activity_layout);
        }
        popupWindow.showAtLocation(parentContainer, Gravity.TOP | Gravity.END, anchorOffset[0], anchorOffset[1]);
    }
}
