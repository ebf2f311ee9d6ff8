/*
 * Shows the receive folder in a popup over MainActivity, with one tab for files and folders and
 * one for quick text files. The constructor sizes the window, wires the tab, action and close
 * buttons, then calls loadFolder and updateView. loadFolder reads the folder on disk into items
 * (and, at the root, into quickTexts), builds fresh adapters, and installs a click listener. That
 * listener opens folders or toggles an entry's starred flag and then calls updateActionIcons.
 * updateActionIcons sets the activity's bCanMove, bCanShare and bCanViewInGallery flags, which the
 * move, share and view handlers check before acting on the starred entries of whichever list is
 * visible.
 */
package com.bridevan.paw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import com.bridevan.paw.ListHolder;
import com.bridevan.paw.MediaRefresher;

/**
 * Extends PopupWindow so the browser floats over MainActivity; the popup reads and writes that
 * activity's flags, views and popup state directly.
 */
public class ReceiveFolderPopup  extends PopupWindow {

    private MainActivity activity = null;
    /**
     * Entries of the Files/Folders tab, each a FileEntry whose starred flag marks selection.
     * loadFolder replaces this list and builds a new adapter over it. The click handlers and
     * updateActionIcons read whatever list the field holds at click time, and the view handler
     * hands it to GalleryActivity through ListHolder.
     */
    public ArrayList items = null;
    /**
     * Scratch lists used only when a subfolder is loaded, so that folders can be placed before
     * files in items.
     */
    private ArrayList otherFiles = null;
    private ArrayList folders = null;
    /**
     * Quick text entries for the second tab; assigned only when the root folder is loaded.
     */
    private ArrayList quickTexts = null;

    private SelectableFileAdapter fileAdapter = null;
    private ListAdapterReceiveFolderQuickText quickTextAdapter = null;
    /**
     * Kept as a field, not a local, so that the confirm-dialog listener, which runs after the
     * click handler returns, sees the paths gathered at click time.
     */
    private ArrayList selectedPaths = null;

    private TextView titleText = null;
    private TextView pathText = null;
    private Button filesTab = null;
    private Button quickTextTab = null;

    private ListView fileList = null;
    private ListView quickTextList = null;

    private ImageView shareIcon = null;
    private ImageView deleteIcon = null;
    private ImageView viewIcon = null;
    private ImageView moveIcon = null;

    private View filesPanel = null;
    private View quickTextPanel = null;

    private RelativeLayout rootLayout = null;
    private LinearLayout bottomBar = null;
    private ImageView headerBar = null;
    private ImageView footerBar = null;
    private Button closeButton = null;

    /**
     * Absolute path of the folder on screen; set by loadFolder and reset to the root when the
     * popup is closed.
     */
    public String currentPath = "";

    private Settings session;
    private StorageFileHelper fileOps;

    /**
     * baseSize holds the quick text count and sizeDelta holds the total item count minus that. For
     * example, 12 items of which 3 are quick texts gives 3 and 9.
     */
    private int baseSize;
    private int sizeDelta;

    public ReceiveFolderPopup(Context context, Settings appSettings, StorageFileHelper fileOperations) {
        super(context);
        session = appSettings;
        fileOps = fileOperations;
        items = new ArrayList();
        // This cast requires the context to be a MainActivity; any other context fails here.
        activity = (MainActivity)context;

        View rootView = LayoutInflater.from(context).inflate(R.layout.receive_folder_popup, null);
        setContentView(rootView);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Leaves an 80-pixel margin on each axis, so a 1080x2340 screen gives a 1000x2260 popup.
        setWidth(dm.widthPixels - 80);
        setHeight(dm.heightPixels - 80);
        // With outside touches disabled, the close button is the way out, and that path also
        // resets the activity's flags and popup state.
        setOutsideTouchable(false);
        // Applies the size and touch settings to the window.
        update();

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // Browsing starts at the root of the receive folder.
        currentPath = session.oDownloadFolderPath.getAbsolutePath();

        rootLayout = rootView.findViewById(R.id.root_layout);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        headerBar = rootView.findViewById(R.id.header_bar);
        footerBar = rootView.findViewById(R.id.footer_bar);

        titleText = rootView.findViewById(R.id.txt_title);
        titleText.setText("Receive folder");
        pathText = rootView.findViewById(R.id.txt_current_path);
        moveIcon = rootView.findViewById(R.id.move_button);
        deleteIcon = rootView.findViewById(R.id.delete_button);
        viewIcon = rootView.findViewById(R.id.view_button);
        shareIcon = rootView.findViewById(R.id.share_button);

        filesPanel = rootView.findViewById(R.id.files_panel);
        quickTextPanel = rootView.findViewById(R.id.quick_text_panel);
        filesTab = rootView.findViewById(R.id.btn_files);
        quickTextTab = rootView.findViewById(R.id.btn_quick_text);

        closeButton = rootView.findViewById(R.id.btn_close);

        fileList = rootView.findViewById(R.id.list_files);
        quickTextList = rootView.findViewById(R.id.list_quick_text);

        // Raises the action bar above its siblings in the layout so the list cannot draw over it.
        bottomBar.bringToFront();

        moveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bCanMove gates the action. Within this class it is set by updateActionIcons and
                // cleared by folder loads, tab switches and close.
                if (!activity.bCanMove) {
                    return;
                }

                ArrayList<PathEntry> files = new ArrayList();

                // The visible list decides whether the selection comes from the files tab or the
                // quick text tab; the other list's starred flags are ignored.
                if (fileList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < items.size(); i++) {
                        if ( ((FileEntry)items.get(i)).starred == true ) {
                            // The hidden flag travels with each path; root-level directories are
                            // marked hidden when the root is loaded.
                            files.add( new PathEntry(((FileEntry)items.get(i)).path, ((FileEntry)items.get(i)).hidden) );
                        }
                    }
                }
                else {
                    // Quick texts are always passed as not hidden.
                    for (int i = 0; i < quickTexts.size(); i++) {
                        if ( ((FileEntry)quickTexts.get(i)).starred == true ) {
                            files.add(  new PathEntry(((FileEntry)quickTexts.get(i)).path, false) );
                        }
                    }
                }

                if (files.size() >= 1) {
                    Intent browseFolderIntent = new Intent(activity, MoveItemsExplorerActivity.class);
                    // The selection is handed over through ListHolder; the intent itself carries
                    // only the origin tag and the starting folder.
                    ListHolder.put(2, files);
                    browseFolderIntent.putExtra("szActivityFrom", "PopupReceiveFolder");
                    // The explorer starts in a fixed folder under external storage, not in
                    // currentPath.
                    browseFolderIntent.putExtra("szFolderPath", Environment.getExternalStorageDirectory() + "/MobileSync App");
                    activity.startActivity(browseFolderIntent);
                }
            }
        });

        viewIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> paths = new ArrayList();
                if (fileList.getVisibility() == View.VISIBLE) {
                    // The gallery flag is recomputed here from the current selection: it starts
                    // true, and any selected file that is not an image, video or text file clears
                    // it.
                    activity.bCanViewInGallery = true;
                    for (int i = 0; i < items.size(); i++) {
                        if ( ((FileEntry)items.get(i)).starred == true ) {
                            paths.add(((FileEntry)items.get(i)).path);

                            // If one file is not an image, video or text file, we will turn off allSendable flag
                            if (!fileOps.isImage(((FileEntry) items.get(i)).path) && !fileOps.isVideo(((FileEntry) items.get(i)).path) && !fileOps.isTextFile(((FileEntry) items.get(i)).path)) {
                                activity.bCanViewInGallery = false;
                            }
                        }
                    }

                    // With nothing selected the flag is cleared, so neither the gallery nor a
                    // single file is opened.
                    if (paths.size() == 0) {
                        activity.bCanViewInGallery = false;
                    }

                    if (activity.bCanViewInGallery == true) {
                        Intent galleryIntent = new Intent(activity, GalleryActivity.class);
                        galleryIntent.putExtra("szActivityFrom", "MainActivity");
                        galleryIntent.putExtra("szFolderType", "received");
                        // Passes the selected paths and the whole file list to the gallery. For
                        // example, two starred images open the gallery; one starred PDF goes to
                        // openFile below; a PDF plus an image opens nothing.
                        ListHolder.put(1, paths);
                        ListHolder.put(0, items);
                        // Activity here is MainActivity
                        activity.startActivity(galleryIntent);
                    }
                    else {
                        // Opening 1 file here, should be any sort of file
                        if (paths.size() == 1) {
                            // Only a single selection that the gallery cannot show is opened this
                            // way; two or more such selections fall through with no action.
                            fileOps.openFile(paths.get(0));
                        }
                    }
                }
                else {
                    // Quick texts are not checked by type; any non-empty selection goes to the
                    // gallery, and only the selected paths are stored.
                    for (int i = 0; i < quickTexts.size(); i++) {
                        if ( ((FileEntry)quickTexts.get(i)).starred ) {
                            paths.add(((FileEntry)quickTexts.get(i)).path);
                        }
                    }

                    // Show the selected quick texts in the gallery
                    if (paths.size() > 0) {
                        Intent galleryIntent = new Intent(activity, GalleryActivity.class);
                        galleryIntent.putExtra("szFolderType", "received");
                        galleryIntent.putExtra("szActivityFrom", "MainActivity");
                        ListHolder.put(1, paths);

                        // Activity here is MainActivity
                        activity.startActivity(galleryIntent);
                    }
                }
            }
        });

        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bCanShare is cleared by updateActionIcons when a selected entry is hidden, which
                // is the case for root-level directories.
                if (!activity.bCanShare) {
                    return;
                }

                ArrayList<String> paths = new ArrayList();
                if (fileList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < items.size(); i++) {
                        if ( ((FileEntry)items.get(i)).starred == true ) {
                            paths.add(((FileEntry) items.get(i)).path);
                        }
                    }
                }
                else {
                    for (int i = 0; i < quickTexts.size(); i++) {
                        if ( ((FileEntry)quickTexts.get(i)).starred ) {
                            paths.add(((FileEntry)quickTexts.get(i)).path);
                        }
                    }
                }

                // The selected paths of the visible tab are passed to the shared file helper for
                // sending.
                fileOps.shareFiles(activity, paths);
            }
        });

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilt on each click, so a dialog always acts on the selection made just before
                // it opened.
                selectedPaths = new ArrayList();

                if (fileList.getVisibility() == View.VISIBLE) {
                    for (int i = 0; i < items.size(); i++) {
                        if ( ((FileEntry)items.get(i)).starred == true ) {
                            selectedPaths.add(((FileEntry) items.get(i)).path);
                        }
                    }
                }
                else {
                    for (int i = 0; i < quickTexts.size(); i++) {
                        if ( ((FileEntry)quickTexts.get(i)).starred ) {
                            selectedPaths.add(((FileEntry)quickTexts.get(i)).path);
                        }
                    }
                }

                // The dialog is shown only when something is selected, and its message includes
                // the selected count, e.g. "Confirm to delete 3 selected item(s)?".
                if (selectedPaths.size() >= 1) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Delete action
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Visibility is read again when Yes is pressed to decide which
                                // list and adapter to update.
                                if (fileList.getVisibility() == View.VISIBLE) {
                                    for (int i = 0; i < selectedPaths.size(); i++) {
                                        // Each path has its own try block, so a failure on one
                                        // path is ignored and the loop goes on to the next.
                                        try {
                                            File file = new File((String) selectedPaths.get(i));
                                            // Removes the first entry whose path matches the
                                            // file's absolute path; the break stops at that one
                                            // match.
                                            for (int j = 0; j < items.size(); j++) {
                                                if (((FileEntry) items.get(j)).path.equals(file.getAbsolutePath())) {
                                                    items.remove(j);
                                                    break;
                                                }
                                            }

                                            // A plain file is deleted directly, and the media
                                            // refresher is told only when that deletion succeeds;
                                            // directories go to deleteRecursively with its
                                            // content.
                                            if (file.exists()) {
                                                if (file.isFile() == true) {
                                                    if (file.delete()) {
                                                        new MediaRefresher(activity, file, null);
                                                    }
                                                }
                                                else {
                                                    fileOps.deleteRecursively(file, true);
                                                }
                                            }

                                        } catch (Exception ex) {
                                        }
                                    }
                                    // The adapter is refreshed because items was changed in place
                                    // rather than replaced.
                                    fileAdapter.notifyDataSetChanged();
                                    baseSize = session.QuickTextFileCountInReceiveFolder();
                                    sizeDelta = session.ItemCountInReceiveFolder() - baseSize;
                                    filesTab.setText(Html.fromHtml("File/Folder"));
                                    // The starred entries are gone, so the action icons return to
                                    // their unselected look.
                                    moveIcon.setImageResource(R.drawable.ic_move);
                                    shareIcon.setImageResource(R.drawable.ic_share_gray);
                                    viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                                    deleteIcon.setImageResource(R.drawable.ic_delete_gray);
                                }
                                else {
                                    for (int i = 0; i < selectedPaths.size(); i++) {
                                        try {
                                            File file = new File((String) selectedPaths.get(i));
                                            for (int j = 0; j < quickTexts.size(); j++) {
                                                if (((FileEntry) quickTexts.get(j)).path.equals(file.getAbsolutePath())) {
                                                    quickTexts.remove(j);
                                                    break;
                                                }
                                            }

                                            if (file.exists()) {
                                                // Quick text files are deleted without a media
                                                // refresh, unlike the file tab.
                                                file.delete();
                                            }

                                        } catch (Exception ex) {
                                        }
                                    }
                                    quickTextAdapter.notifyDataSetChanged();
                                    baseSize = session.QuickTextFileCountInReceiveFolder();
                                    quickTextTab.setText(Html.fromHtml("Quick Text"));
                                    moveIcon.setImageResource(R.drawable.ic_move);
                                    shareIcon.setImageResource(R.drawable.ic_share_gray);
                                    viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                                    deleteIcon.setImageResource(R.drawable.ic_delete_gray);
                                }

                                // The snackbar appears after Yes whatever the outcome of each
                                // deletion.
                                StorageFileHelper.showSnackbar(activity.findViewById(android.R.id.content), "Item(s) deleted");
                            }
                        }
                    };

                    // Yes and No share one listener; only BUTTON_POSITIVE acts, so No just closes
                    // the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                    builder.setTitle(Html.fromHtml("Delete files")).setIcon(R.mipmap.ic_launcher)
                            .setMessage("Delete item in receive folder cannot be undone. Confirm to delete " + String.valueOf(selectedPaths.size()) + " selected item(s)?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show();
                }
            }
        });

        filesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the file list is hidden, so tapping the tab that is already
                // active does nothing.
                if (fileList.getVisibility() == View.INVISIBLE) {
                    baseSize = session.QuickTextFileCountInReceiveFolder();
                    sizeDelta = session.ItemCountInReceiveFolder() - baseSize;

                    filesTab.setTextColor(activity.getResources().getColor(R.color.colorPureWhite));
                    quickTextTab.setTextColor(activity.getResources().getColor(R.color.colorGrayWhite));

                    filesPanel.setVisibility(View.VISIBLE);
                    quickTextPanel.setVisibility(View.INVISIBLE);

                    fileList.setVisibility(View.VISIBLE);
                    quickTextList.setVisibility(View.INVISIBLE);

                    moveIcon.setImageResource(R.drawable.ic_move);
                    shareIcon.setImageResource(R.drawable.ic_share_gray);
                    viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                    deleteIcon.setImageResource(R.drawable.ic_delete_gray);

                    // The flags are cleared and every file entry is unstarred, so no selection
                    // carries over when switching tabs.
                    activity.bCanMove = false;
                    activity.bCanShare = false;
                    activity.bCanViewInGallery = false;
                    for (int i = 0; i < items.size(); i++) {
                        ((FileEntry)items.get(i)).starred = false;
                    }
                    // The adapter is redrawn so the cleared stars show at once.
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });

        quickTextTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In P2P connection mode the quick text tab cannot be opened.
                if (session.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
                    return;
                }

                if (quickTextList.getVisibility() == View.INVISIBLE) {
                    baseSize = session.QuickTextFileCountInReceiveFolder();
                    sizeDelta = session.ItemCountInReceiveFolder() - baseSize;

                    filesTab.setTextColor(activity.getResources().getColor(R.color.colorGrayWhite));
                    quickTextTab.setTextColor(activity.getResources().getColor(R.color.colorPureWhite));

                    filesPanel.setVisibility(View.INVISIBLE);
                    quickTextPanel.setVisibility(View.VISIBLE);

                    fileList.setVisibility(View.INVISIBLE);
                    quickTextList.setVisibility(View.VISIBLE);

                    moveIcon.setImageResource(R.drawable.ic_move);
                    shareIcon.setImageResource(R.drawable.ic_share_gray);
                    viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                    deleteIcon.setImageResource(R.drawable.ic_delete_gray);

                    // Unstars every quick text so the tab opens with no selection.
                    for (int i = 0; i < quickTexts.size(); i++) {
                        ((FileEntry)quickTexts.get(i)).starred = false;
                    }

                    activity.bCanMove = false;
                    activity.bCanShare = false;
                    activity.bCanViewInGallery = false;
                    quickTextAdapter.notifyDataSetChanged();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the activity that the popup is gone before the lists are emptied.
                activity.GuiUpdateNextItem(false, true, false);
                activity.ePopupState = MainActivity.PopupState.IDLE;

                // Both lists are cleared in place, so the adapters that hold them become empty
                // too.
                items.clear();
                quickTexts.clear();

                // Reset delete icon to default
                deleteIcon.setImageResource(R.drawable.ic_delete_gray);

                // Reset back to top level folder
                currentPath = session.oDownloadFolderPath.getAbsolutePath();

                activity.bCanViewInGallery = false;
                activity.bCanShare = false;
                activity.bCanMove = false;
                // dismiss runs last, after the flags are reset.
                dismiss();
            }
        });

        // If session receive folder not null, load files to list view
        if (session.oDownloadFolderPath != null) {
            loadFolder(session.oDownloadFolderPath.getAbsolutePath());
        }

        // Runs after loadFolder because it iterates items and quickTexts to decide how the icons
        // look.
        updateView();
    }


    /**
     * Sets tab labels, icon looks and visibility, and background colors according to the
     * connection mode.
     */
    public void updateView()
    {
        baseSize = session.QuickTextFileCountInReceiveFolder();
        sizeDelta = session.ItemCountInReceiveFolder() - baseSize;
        filesTab.setText(Html.fromHtml("Files/Folders"));
        quickTextTab.setText(Html.fromHtml("Quick Text"));

        // Highlight the action icons when an item of the visible list is selected
        if (session.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
            // Station mode: the icons are highlighted when any entry of the visible list is
            // starred; the move icon turns blue only for the file list.
            boolean isSelected = false;

            if (fileList.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < items.size(); i++) {
                    if ( ((FileEntry)items.get(i)).starred == true ) {
                        isSelected = true;
                        break;
                    }
                }
            }
            else {
                for (int i = 0; i < quickTexts.size(); i++) {
                    if ( ((FileEntry)quickTexts.get(i)).starred ) {
                        isSelected = true;
                        break;
                    }
                }
            }

            if (isSelected) {
                if (fileList.getVisibility() == View.VISIBLE) {
                    moveIcon.setImageResource(R.drawable.ic_move_blue);
                }
                else {
                    moveIcon.setImageResource(R.drawable.ic_move);
                }
                deleteIcon.setImageResource(R.drawable.ic_delete_black);
                viewIcon.setImageResource(R.drawable.ic_zoom_in_black);
                // Share keeps its gray look here even when entries are selected; updateActionIcons
                // gives it the dark look.
                shareIcon.setImageResource(R.drawable.ic_share_gray);
            }
            else {
                moveIcon.setImageResource(R.drawable.ic_move);
                deleteIcon.setImageResource(R.drawable.ic_delete_gray);
                viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                shareIcon.setImageResource(R.drawable.ic_share_gray);
            }

            moveIcon.setVisibility(View.VISIBLE);
            deleteIcon.setVisibility(View.VISIBLE);
            viewIcon.setVisibility(View.VISIBLE);
            shareIcon.setVisibility(View.VISIBLE);

            rootLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.general_background_mobile_full));
            headerBar.setBackgroundColor(activity.getResources().getColor(R.color.colorGreyTitle));
            footerBar.setBackgroundColor(activity.getResources().getColor(R.color.colorGrayDarker));
        }
        else {
            // Other modes: when the P2P state is disconnected, all four icons show in their gray
            // look; otherwise only delete is visible. In both cases the quick text label is
            // blanked and the file list is forced visible.
            boolean needEnable = false;
            if (activity.eMsaP2pState == MainActivity.MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                needEnable = true;
            }

            if (needEnable) {
                moveIcon.setImageResource(R.drawable.ic_move);
                deleteIcon.setImageResource(R.drawable.ic_delete_gray);
                viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
                shareIcon.setImageResource(R.drawable.ic_share_gray);

                moveIcon.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                viewIcon.setVisibility(View.VISIBLE);
                shareIcon.setVisibility(View.VISIBLE);

                quickTextTab.setText("");
            }
            else {
                moveIcon.setVisibility(View.INVISIBLE);
                deleteIcon.setVisibility(View.VISIBLE);
                viewIcon.setVisibility(View.INVISIBLE);
                shareIcon.setVisibility(View.INVISIBLE);

                deleteIcon.setImageResource(R.drawable.ic_delete_gray);
                quickTextTab.setText("");
            }

            fileList.setVisibility(View.VISIBLE);
            quickTextList.setVisibility(View.INVISIBLE);
            rootLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.general_background_mobile_full));
            headerBar.setBackgroundColor(activity.getResources().getColor(R.color.colorGreyTitle));
            footerBar.setBackgroundColor(activity.getResources().getColor(R.color.colorGreyTitle));
        }
    }


    /**
     * Recomputes the activity flags and icon looks from the starred entries of items only; quick
     * texts are not consulted. All three flags start true and are narrowed by each selected entry.
     */
    public void updateActionIcons() {
        activity.bCanViewInGallery = true;
        activity.bCanShare = true;
        activity.bCanMove = true;

        boolean canSend = false;
        int selectedItem = 0;
        for (int i = 0; i < items.size(); i++) {
            // Every starred entry is counted, whatever the flags are.
            if ((boolean)( ((FileEntry)items.get(i)).starred) == true) {
                selectedItem++;

                // Type and hidden checks run only while the gallery flag is still true. Once a
                // non-viewable file or a hidden entry has cleared it, later entries are counted
                // but not checked.
                if (activity.bCanViewInGallery == true) {
                    if ( ((FileEntry)items.get(i)).hidden) {
                        // canSend records that a hidden entry was seen, and a hidden entry clears
                        // both the gallery and share flags. With a single selection, canSend grays
                        // the view icon.
                        canSend = true;
                        activity.bCanViewInGallery = false;
                        activity.bCanShare = false;
                    }
                    else {
                        if (!fileOps.isImage(((FileEntry) items.get(i)).path) && !fileOps.isVideo(((FileEntry) items.get(i)).path) && !fileOps.isTextFile(((FileEntry) items.get(i)).path)) {
                            activity.bCanViewInGallery = false;
                        }
                    }
                }
            }
        }

        // With no selection all three flags are cleared and every icon returns to its unselected
        // look.
        if (selectedItem == 0) {
            moveIcon.setImageResource(R.drawable.ic_move);
            deleteIcon.setImageResource(R.drawable.ic_delete_gray);
            viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
            shareIcon.setImageResource(R.drawable.ic_share_gray);

            activity.bCanMove = false;
            activity.bCanViewInGallery = false;
            activity.bCanShare = false;
        }
        else if (selectedItem == 1) {
            // File is hidden, we prevent user from open it
            if (canSend) {
                viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
            }
            else {
                // A single visible file gets a dark view icon even when it is not viewable. The
                // view handler then opens it with openFile instead of the gallery.
                viewIcon.setImageResource(R.drawable.ic_zoom_in_black);
            }

            // Move and delete are highlighted whenever at least one entry is selected.
            moveIcon.setImageResource(R.drawable.ic_move_blue);
            deleteIcon.setImageResource(R.drawable.ic_delete_black);

            if (activity.bCanShare == true) {
                shareIcon.setImageResource(R.drawable.ic_share_black);
            }
            else {
                shareIcon.setImageResource(R.drawable.ic_share_gray);
            }
        }
        else {
            moveIcon.setImageResource(R.drawable.ic_move_blue);
            deleteIcon.setImageResource(R.drawable.ic_delete_black);

            // Example: two images selected keeps bCanShare and bCanViewInGallery true, so share
            // and view show dark; adding a hidden folder first turns both gray.
            if (activity.bCanShare == true) {
                shareIcon.setImageResource(R.drawable.ic_share_black);
            }
            else {
                shareIcon.setImageResource(R.drawable.ic_share_gray);
            }

            if (activity.bCanViewInGallery)  {
                viewIcon.setImageResource(R.drawable.ic_zoom_in_black);
            }
            else {
                viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
            }
        }
    }

    /**
     * Loads a folder into the file tab in one of three ways. If MainActivity's gallery-deleted
     * flag is set, it keeps the current list. At the root, it reads the folder with filtering and
     * also builds quick texts. In a subfolder, it lists everything with a ".." entry on top. Each
     * way resets the icons and flags first.
     */
    public void loadFolder(String path) {
        currentPath = path;
        pathText.setText(fileOps.toDisplayPath(path));

        // Reset icons to default values
        moveIcon.setImageResource(R.drawable.ic_move);
        shareIcon.setImageResource(R.drawable.ic_share_gray);
        viewIcon.setImageResource(R.drawable.ic_zoom_in_gray);
        deleteIcon.setImageResource(R.drawable.ic_delete_gray);
        activity.bCanMove = false;
        activity.bCanShare = false;
        activity.bCanViewInGallery = false;

        // Just empty the flag and update UI, no reload
        if (activity.szIsFromGalleryPageAndFilesDeleted != null && activity.szIsFromGalleryPageAndFilesDeleted.equals("1")) {
            // The gallery signals with "1" that files were deleted there. The flag is cleared, the
            // adapter is rebuilt over the existing items without reading the disk, and the icons
            // are recomputed from the stars that remain.
            activity.szIsFromGalleryPageAndFilesDeleted = "";
            fileAdapter = new SelectableFileAdapter(activity, session, fileOps, items, moveIcon, deleteIcon, viewIcon, shareIcon);
            fileList.setAdapter(fileAdapter);
            updateActionIcons();

            // Each tap checks the disk to see whether the entry is a directory. Pinned directories
            // ignore taps, other directories are opened, and files toggle their star and refresh
            // the icons.
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // If is folder, open folder, if not, apply icons for action
                    if (new File( ((FileEntry) items.get(position)).path).isDirectory()) {
                        if (((FileEntry) items.get(position)).pinned == false) {
                            loadFolder(((FileEntry) items.get(position)).path);
                        }
                    }
                    else {
                        ((FileEntry) items.get(position)).starred = !((FileEntry) items.get(position)).starred;
                        fileAdapter.notifyDataSetChanged();

                        updateActionIcons();
                    }
                }
            });

        }
        else {
            // Root branch: the listing below is filtered and sorted, and quickTexts is rebuilt
            // from the same listing.
            if (currentPath.equals( session.oDownloadFolderPath.getAbsolutePath()) ) {
                items = new ArrayList();

                File mobileSyncAppDir = session.oDownloadFolderPath;
                int dirCount = 0;
                // listFiles returns null when the directory cannot be read, which is why both
                // loops below are guarded.
                File[] files = mobileSyncAppDir.listFiles();

                // Sort file list so the last modified comes first
                if (files != null && files.length > 1) {
                    // Sorted newest first by last-modified time, and both loops use this order, so
                    // quick texts are also newest first.
                    Arrays.sort(files, new Comparator() {
                        public int compare(final Object o1, final Object o2) {
                            final File f1, f2;
                            f1 = (File) o1;
                            f2 = (File) o2;
                            // -1 - less than, 1 - greater than, 0 - equal, all inversed for descending
                            if (f1.lastModified() > f2.lastModified()) {
                                return -1;
                            } else if (f1.lastModified() < f2.lastModified()) {
                                return +1;
                            } else {
                                return 0;
                            }
                        }
                    });
                }

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File itemDir = files[i];

                        if (itemDir.isFile()) {
                            // Quick text files and the ".msa.0" file are not listed here
                            if (itemDir.getName().startsWith("_QT") || itemDir.getName().equals(".msa.0")) {
                                continue;
                            }

                            // The extension is taken from the last dot in the path, so "clip.TMP"
                            // yields ".TMP", which is lowercased and skipped; a name with no dot
                            // is kept.
                            int idx = itemDir.getPath().lastIndexOf(".");
                            if (idx >= 0) {
                                // Skip temporary files
                                String extname = itemDir.getPath().substring(idx);
                                if (extname.toLowerCase().equals(".tmp")) {
                                    continue;
                                }
                            }

                            // Files are appended, so they always follow the directories inserted
                            // at the front.
                            FileEntry file = new FileEntry(itemDir.getPath(), itemDir.getName(), false, itemDir.length(), itemDir.lastModified());
                            items.add(file);
                        } else if (itemDir.isDirectory()) {
                            // The ".MSATmp" directory is never listed.
                            if (itemDir.getName().equals(".MSATmp")) {
                                continue;
                            }

                            FileEntry directory = new FileEntry(itemDir.getPath(), itemDir.getName(), true, itemDir.length(), itemDir.lastModified());
                            // Root directories are marked hidden; updateActionIcons then disables
                            // share and gallery for them, and move passes the flag on.
                            directory.hidden = true;

                            // Pin the folder that is currently being received into
                            if (activity.isReceiving() && activity.txtNextItemPath.getVisibility() == View.VISIBLE) {
                                String receivingPath = activity.txtNextItemPath.getText().toString();
                                int firstSlash = receivingPath.indexOf("/", 1);
                                if (firstSlash > 1) {
                                    String strictReceivingPath = receivingPath.substring(0, firstSlash);
                                    if (directory.path.endsWith(strictReceivingPath)) {
                                        directory.pinned = true;
                                    }
                                }
                            }

                            // Each directory is inserted after the directories already added,
                            // so all directories come before files and keep the sorted order,
                            // newest first.
                            items.add(dirCount++, directory);
                        }
                    }
                }

                // The adapter receives the four icon views along with the list it shows.
                fileAdapter = new SelectableFileAdapter(activity, session, fileOps, items, moveIcon, deleteIcon, viewIcon, shareIcon);
                fileList.setAdapter(fileAdapter);

                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // If is folder, open folder, if not, apply icons for action
                        if (new File( ((FileEntry) items.get(position)).path).isDirectory()) {
                            if (((FileEntry) items.get(position)).pinned == false) {
                                loadFolder(((FileEntry) items.get(position)).path);
                            }
                        }
                        else {
                            ( (FileEntry)items.get(position)).starred = !((FileEntry) items.get(position)).starred;
                            fileAdapter.notifyDataSetChanged();

                            updateActionIcons();
                        }
                    }
                });

                // quickTexts is rebuilt only in this root branch.
                quickTexts = new ArrayList();
                ArrayList quickTextNames = new ArrayList();

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File itemDir = files[i];

                        // Only names starting with "_QT" whose last extension is ".txt" in any
                        // case are kept. For example, "_QT1.TXT" is listed and "_QT1.log" is
                        // listed in neither tab, since the file loop skips all "_QT" names.
                        if (itemDir.isFile() && itemDir.getName().startsWith("_QT")) {
                            int idx = itemDir.getPath().lastIndexOf(".");
                            if (idx >= 0) {
                                String extname = itemDir.getPath().substring(idx);
                                if (extname.toLowerCase().equals(".txt")) {
                                    quickTextNames.add(itemDir.getName());
                                    FileEntry file = new FileEntry(itemDir.getPath(), itemDir.getName(), false);
                                    quickTexts.add(file);
                                }
                            }
                        }
                    }
                }

                // The quick text adapter gets delete, view and share icons but not the move icon.
                quickTextAdapter = new ListAdapterReceiveFolderQuickText(activity, session, session.oUtil, quickTexts, deleteIcon, viewIcon, shareIcon);
                quickTextList.setAdapter(quickTextAdapter);
            }
            else {
                // Subfolder branch: nothing is filtered or sorted, nothing is pinned or hidden,
                // and quickTexts is left as it was.
                items = new ArrayList();
                otherFiles = new ArrayList();
                folders = new ArrayList();

                File mobileSyncAppDir = new File(currentPath);
                File[] files = mobileSyncAppDir.listFiles();

                // If not top root directory, add ".." at top
                if (!path.equals(session.oDownloadFolderPath.getAbsolutePath())) {
                    // The ".." entry points to the parent folder and is tapped like any directory.
                    // Loading the parent takes the root branch when the parent is the receive
                    // folder. Its size and time are those of the current folder.
                    FileEntry directory = new FileEntry(mobileSyncAppDir.getParent(), "..", true, mobileSyncAppDir.length(), mobileSyncAppDir.lastModified());
                    folders.add(directory);
                }

                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File itemDir = files[i];
                        if (itemDir.isDirectory()) {
                            // Entries here use absolute paths, unlike the root branch, which uses
                            // getPath.
                            FileEntry directory = new FileEntry(itemDir.getAbsolutePath(), itemDir.getName(), true, itemDir.length(), itemDir.lastModified());
                            folders.add(directory);
                        } else {
                            FileEntry file = new FileEntry(itemDir.getAbsolutePath(), itemDir.getName(), false, itemDir.length(), itemDir.lastModified());
                            otherFiles.add(file);
                        }
                    }
                }

                // Assign items to folders first then with files
                items = (ArrayList)folders.clone();
                for (FileEntry file : (ArrayList<FileEntry>)otherFiles) {
                    items.add(file);
                }

                // The adapter and click listener are rebuilt over the new list, as in the other
                // branches.
                fileAdapter = new SelectableFileAdapter(activity, session, fileOps, items, moveIcon, deleteIcon, viewIcon, shareIcon);
                fileList.setAdapter(fileAdapter);

                fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // If is folder, open folder, if not, apply icons for action
                        if (new File( ((FileEntry) items.get(position)).path).isDirectory()) {
                            if (((FileEntry) items.get(position)).pinned == false) {
                                loadFolder(((FileEntry) items.get(position)).path);
                            }
                        }
                        else {
                            ( (FileEntry)items.get(position)).starred = !((FileEntry) items.get(position)).starred;
                            fileAdapter.notifyDataSetChanged();

                            updateActionIcons();
                        }
                    }
                });
            }
        }
    }
}
