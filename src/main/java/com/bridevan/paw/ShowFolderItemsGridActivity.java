/*
 * Shows the files of one media folder in a grid, where the user checks items and then deletes,
 * views, shares, re-sorts or sends them; the "foldertype" extra picks image, video or audio. The
 * item list lives in oUtil.alFolderItems and is loaded by parent id and the saved sort order. The
 * select-all box, the grid adapter, the delete loops and the send task all read or change the
 * selected flags on that one shared list, and each change is followed by notifyDataSetChanged and
 * a reset of the action icons. The adapter and oMenu exist only once onCreateOptionsMenu has run.
 * Files on internal storage are deleted directly; files on removable storage are deleted through
 * the Storage Access Framework, reusing a stored tree URI for the volume or asking the user to
 * pick the volume root, with request code 27 handled in onActivityResult.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Nearly all state is kept in fields because the anonymous listeners, the sort popup and
 * onActivityResult run as separate callbacks that must share it.
 */
public class ShowFolderItemsGridActivity extends AppCompatActivity
{
    private Util                      oUtil                     = null;
    private Settings                  oSettings                 = null;
    /**
     * lParentId falls back to -1 when the extra is missing. iItemCountSelected is written by the
     * delete handler and shown in its confirmation text; the select-all handler counts into a
     * local int of the same name instead.
     */
    private long                      lParentId, iItemCountSelected;
    /**
     * szFolderType decides which loader runs and which type the back and home actions pass on. It
     * is compared with equals() and never null-checked, so the "foldertype" extra must be present.
     */
    private String                    szFolderName, szFolderPath, szFolderType;
    private GridView                  gvFolderItems             = null;
    /**
     * Created in onCreateOptionsMenu rather than onCreate, so it is null until the menu exists;
     * this is why some handlers check it before notifying.
     */
    private GridAdapterShowFolderItems oGridAdapterShowFolderItems;

    private ImageView icoSD                     = null;
    private ImageView icoDelete                 = null;
    private ImageView icoView                   = null;
    private ImageView icoShare                  = null;
    private ImageView icoSort                   = null;
    private TextView  lblFolderName             = null;
    private TextView  lblTotalSelected          = null;
    private TextView  lblFolderPath             = null;
    private CheckBox  chkSelectAll              = null;

    /**
     * Kept from onCreateOptionsMenu. The icon of item 0 switches between the colored and grey send
     * icon to show whether anything is selected.
     */
    private Menu      oMenu;

    /**
     * Fixed cell width handed to the adapter; nothing in this activity changes it.
     */
    private int       iGridCellWidth            = 100;
    /**
     * Set to false in onCreate and to true by the home and back actions; no code in this activity
     * reads it.
     */
    private boolean   bIsSwitchToAnotherActivity= false;
    /**
     * Public flag set to true when sending starts.
     */
    public  boolean   bCancelLoader             = false;
    /**
     * Holds the stored tree URI string for the SD volume, so onActivityResult can parse it when it
     * is called directly with null data.
     */
    private String    szUriMountDevicePath      = null;
    /**
     * Last state reported by the scroll listener; 0 is the idle state, which triggers a grid
     * refresh.
     */
    public  int       iGridScrollState          = 0;

    private PopupWindow popupWinSort            = null;
    private RadioGroup  rGroupSort              = null;

    /**
     * Recreated on every send from the menu.
     */
    private SendMultiBackgroundTask oSendMultiBackgroundTask;
    /**
     * Raised in onPause and cleared just before a new send task starts.
     */
    public  boolean                 bStopMultiBackgroundTask  = false;
    /**
     * Reads the folder extras, loads the list for the folder type and current sort, then wires the
     * select-all box and the delete, view, share and sort icons. The grid stays without an adapter
     * until the menu is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //set layout for view
        setContentView(R.layout.activity_show_folder_items_grid);

        //set background color
        getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));

        //set action bar back button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        //no switch to another activity
        bIsSwitchToAnotherActivity = false;

        //get intent data for loading file items in folder
        Intent Intent = getIntent();
        lParentId     = Intent.getLongExtra("parentid", -1);
        szFolderName  = Intent.getStringExtra("foldername");
        szFolderPath  = Intent.getStringExtra("folderpath"); //file path
        szFolderType  = Intent.getStringExtra("foldertype"); //image or video or audio

        //load utilities
        oUtil = new Util(this);

        //load settings
        oSettings = new Settings(this);
        // Must run before the loaders below, because they read iSortBy from these settings.
        oSettings.ReloadAll();

        //get object and setup UI
        lblFolderName             = (TextView)findViewById(R.id.lblFolderName);
        lblTotalSelected          = (TextView) findViewById(R.id.lblTotalSelected);
        lblFolderPath             = (TextView) findViewById(R.id.lblFolderPath);
        // The path label is reset to this same text after every selection change and after each
        // delete.
        lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));

        icoSD                     = (ImageView)findViewById(R.id.icoSD);
        icoDelete                 = (ImageView)findViewById(R.id.icoDelete);
        icoView                   = (ImageView)findViewById(R.id.icoView);
        icoShare                  = (ImageView)findViewById(R.id.icoShare);

        //add checkbox select all
        chkSelectAll             = (CheckBox) findViewById(R.id.chkSelectAll);
        // Select-all sets every item's flag to the box state, so the count is either the whole
        // list or 0. For example, checking the box on a 12-item folder shows "12 selected" and
        // colors the send, delete, view and share icons; unchecking greys them all. oMenu must
        // already exist when this runs.
        chkSelectAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Before any folder has loaded there is nothing to select, and the click is
                // ignored.
                if (oUtil.alFolderItems != null) {
                    CheckBox cb = (CheckBox) v;

                    int iItemCountSelected = 0;
                    for (PawItem oPawItem : oUtil.alFolderItems) {
                        oPawItem.selected = cb.isChecked();

                        if (oPawItem.selected) { iItemCountSelected++; }
                    }

                    // Any selection turns the send menu icon and the three action icons to their
                    // colored versions; none turns them grey.
                    if (iItemCountSelected > 0) {
                        oMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.add_file_64));

                        lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));
                        lblTotalSelected.setText(String.valueOf(iItemCountSelected) + " selected");

                        icoDelete.setImageResource(R.drawable.trash_128x128);
                        icoView.setImageResource(R.drawable.view_215x215);
                        icoShare.setImageResource(R.drawable.share_128x128);
                    } else {
                        oMenu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.add_file_grey_64));

                        lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));
                        lblTotalSelected.setText("");

                        icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                        icoView.setImageResource(R.drawable.view_grey_215x215);
                        icoShare.setImageResource(R.drawable.share_grey_128x128);
                    }

                    // The adapter may not exist yet if the menu has not been created.
                    if (oGridAdapterShowFolderItems != null) { oGridAdapterShowFolderItems.notifyDataSetChanged(); }
                }
            }
        });

        //bind list view
        gvFolderItems = (GridView)findViewById(R.id.gvFolderItems);

        //load file items by parentid or special case
        if (szFolderType.equals("image"))
        {
            //load list items of folder
            oUtil.LoadFolderImageFilesByParentId(lParentId, oSettings.iSortBy);
        }
        else if (szFolderType.equals("video"))
        {
            //load list items of folder
            oUtil.LoadFolderVideoFilesByParentId(lParentId, oSettings.iSortBy);
        }
        else if (szFolderType.equals("audio"))
        {
            //load list items of folder
            oUtil.LoadFolderAudioFilesByParentId(lParentId, oSettings.iSortBy);
        }

        //update folder name and total items
        if (oUtil.alFolderItems != null) {
            //set folder name with total items
            lblFolderName.setText(szFolderName + " (" + String.valueOf(oUtil.alFolderItems.size()) + ")");

            //check is file(s) in sdcard or not
            if (oUtil.alFolderItems.size() > 0) {
                // Only the first item is tested, so the SD badge assumes every file in the folder
                // is on the same volume. On an empty list the badge keeps its layout visibility.
                if (oUtil.IsFileOrFolderInRemovableStorage(oUtil.alFolderItems.get(0).uri)) {
                    icoSD.setVisibility(View.VISIBLE);
                } else {
                    icoSD.setVisibility(View.GONE);
                }
            }
        }

        //bind icon button click - delete files
        icoDelete.setOnClickListener(new View.OnClickListener()
        {
            // Counts the checked items first. With none checked the click does nothing; otherwise
            // a Yes/No dialog made non-cancelable (setCancelable is applied to the shown dialog)
            // is the only way forward.
            @Override
            public void onClick(View v)
            {
                if (oUtil.alFolderItems == null) { return; }

                //count selected items
                iItemCountSelected = 0;
                for (int i = 0; i < oUtil.alFolderItems.size(); i++) {
                    if (oUtil.alFolderItems.get(i).selected) { iItemCountSelected++; }
                }

                if (iItemCountSelected < 1) { return; }

                //make ok/cancel result
                DialogInterface.OnClickListener DialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Yes branches on the first item's storage: removable storage goes
                            // through SAF, anything else is deleted in place with java.io.File.
                            case DialogInterface.BUTTON_POSITIVE:
                                if (oUtil.alFolderItems == null)              { break; }
                                if (oUtil.alFolderItems.size() == 0)          { break; }

                                //File in Removable? - Check first item only
                                if (oUtil.IsFileOrFolderInRemovableStorage(oUtil.alFolderItems.get(0).uri)) {
                                    //get device storage path
                                    String MountStorageDevicePath = oUtil.getFileFolderMountStoragePath(oUtil.alFolderItems.get(0).uri);
                                    // When the volume's mount path cannot be found, nothing is
                                    // deleted and the selection is kept.
                                    if (MountStorageDevicePath == null) { break; }

                                    // Looks up a tree URI saved by an earlier successful SAF
                                    // delete on this volume.
                                    szUriMountDevicePath = oSettings.getSAFMapUri(MountStorageDevicePath);
                                    if (szUriMountDevicePath != null)
                                    {
                                        // A non-empty stored URI skips the picker:
                                        // onActivityResult is called directly with null data and
                                        // parses szUriMountDevicePath instead.
                                        if (!szUriMountDevicePath.isEmpty())
                                        {
                                            //reuse the stored SD card root approval without asking again
                                            onActivityResult(27, Activity.RESULT_OK, null);
                                        }
                                    } else {
                                        // With no stored mapping, a note dialog is shown first;
                                        // its OK button opens the system tree picker, whose result
                                        // comes back to onActivityResult.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ShowFolderItemsGridActivity.this);
                                        LayoutInflater inflater = LayoutInflater.from(ShowFolderItemsGridActivity.this);

                                        builder.setView(inflater.inflate(R.layout.note_asf, null));

                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();

                                                //wait for approval SD root file document id
                                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                                // Request code 27 is only used here;
                                                // onActivityResult does not look at the code.
                                                ShowFolderItemsGridActivity.this.startActivityForResult(intent, 27);
                                            }
                                        });
                                        builder.show();
                                    }
                                } else {
                                    //otherwise Internal Storage, wait all file deleted
                                    boolean bCheckComplete = false;
                                    // Each pass deletes the first checked item (removed if deleted, unchecked if not), then
                                    // breaks and rescans, because removal shifts the indices.
                                    // Example: [A checked, B, C checked] removes A, then C. A scan
                                    // of [B] then reaches its last index unchecked and ends.
                                    while (!bCheckComplete) {
                                        // Each pass scans from the start of the list for the first
                                        // checked item.
                                        for (int iItem = 0; iItem < oUtil.alFolderItems.size(); iItem++) {
                                            if (oUtil.alFolderItems.get(iItem).selected) {
                                                //delete file
                                                boolean bDeleted = true;
                                                try
                                                {
                                                    File oFile = new File(oUtil.alFolderItems.get(iItem).uri);
                                                    if (oFile.exists())
                                                    {
                                                        // The MediaRefresher is built with the file whether
                                                        // or not the delete worked.
                                                        try   { bDeleted = oFile.delete(); } catch (Exception e) { bDeleted = false; }
                                                    }

                                                    //update image file
                                                    MediaRefresher oMediaScannerConnectionClient = new MediaRefresher(
                                                            ShowFolderItemsGridActivity.this,
                                                            oFile,
                                                            null);
                                                }
                                                catch (Exception e) {/*silence is golden*/}

                                                // The item leaves the list if the file is gone;
                                                // otherwise it stays and is unchecked.
                                                if (bDeleted) { oUtil.alFolderItems.remove(iItem); }
                                                else { oUtil.alFolderItems.get(iItem).selected = false; }

                                                // Leaving the for loop here prevents indexing past
                                                // the removed element; the while loop then starts
                                                // the next scan.
                                                break;
                                            } else {
                                                //check last item
                                                if (iItem == oUtil.alFolderItems.size() - 1) {  bCheckComplete = true;  }
                                            }
                                        }

                                        //list emptied, nothing left to check
                                        if (oUtil.alFolderItems.size() == 0) { bCheckComplete = true; }
                                    }
                                }

                                //refresh grid
                                oGridAdapterShowFolderItems.notifyDataSetChanged();

                                //update menu
                                MenuUpdateAfterDeleteFile();

                                // Both storage paths end with the grid refresh and menu reset
                                // above. The SAF path with no stored mapping only opens a dialog
                                // at this point, so the real deletion and refresh happen later in
                                // onActivityResult.
                                break;

                            // No leaves the files and their check marks as they were.
                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                //show message box and wait for result
                new AlertDialog.Builder(ShowFolderItemsGridActivity.this)
                        .setMessage("Delete files cannot be undone. Confirm to delete " + String.valueOf(iItemCountSelected) + " selected file(s)?")
                        .setPositiveButton("Yes", DialogClickListener)
                        .setNegativeButton("No", DialogClickListener)
                        .show()
                        .setCancelable(false);
            }
        });

        //bind icon button click - view selected files
        icoView.setOnClickListener(new View.OnClickListener()
        {
            // Collects the selected items whose files still exist on disk. Selected files that are
            // already gone are left out, and if none remain the click does nothing.
            @Override
            public void onClick(View v)
            {
                //get paths of selected existing files
                ArrayList<String> alSelectedFilePath = new ArrayList<String>();
                for (int i = 0; i < oUtil.alFolderItems.size(); i++) {
                    if (oUtil.alFolderItems.get(i).selected) {
                        //make sure exist file
                        File oFile = new File(oUtil.alFolderItems.get(i).uri);
                        if (oFile.exists()) { alSelectedFilePath.add(oUtil.alFolderItems.get(i).uri); }
                    }
                }

                if (alSelectedFilePath.size() == 0) {
                    //do nothing
                } else {
                    // Images and videos open in the gallery activity with any number of selected
                    // files. Other types open only when exactly one file is selected; with several
                    // selected nothing happens.
                    if (new String(szFolderType).equals("image") || new String(szFolderType).equals("video")) {
                        Intent iNextActivity = new Intent(ShowFolderItemsGridActivity.this, GalleryActivity.class);

                        //pass initial data
                        iNextActivity.putExtra("lParentId", lParentId);
                        iNextActivity.putExtra("szFolderName", szFolderName);
                        iNextActivity.putExtra("szFolderPath", szFolderPath);
                        iNextActivity.putExtra("szFolderType", szFolderType);  //image or video or audio
                        iNextActivity.putExtra("szActivityFrom", "SendFileActivity");
                        // The gallery receives the full item list in slot 0 and the selected paths
                        // in slot 1 through ListHolder instead of through intent extras.
                        ListHolder.put(0, oUtil.alFolderItems);
                        ListHolder.put(1, alSelectedFilePath);

                        //show next activity
                        startActivity(iNextActivity);
                    } else if (alSelectedFilePath.size() == 1) {
                        //get file path
                        String szFileViewerPath = alSelectedFilePath.get(0);

                        // The chooser is offered only when the file's extension maps to a known
                        // MIME type; a file with no dot or an unknown extension opens nothing.
                        File oFile     = new File(szFileViewerPath);
                        Intent intent  = new Intent();

                        //action view
                        intent.setAction(Intent.ACTION_VIEW);

                        //setup mimeType of file
                        String mimeType = null;

                        //check ext
                        int idxLastDot = szFileViewerPath.lastIndexOf(".");
                        // The extension is taken after the last dot and lowercased. For example,
                        // "/music/song.MP3" gives "MP3", which is looked up as "mp3".
                        if (idxLastDot > -1) {
                            String fileType = szFileViewerPath.substring(idxLastDot + 1); //extension

                            if (fileType != null) { mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase()); }

                            if (mimeType != null) {
                                if (Build.VERSION.SDK_INT >= 24) {
                                    Uri apkURI = FileProvider.getUriForFile(ShowFolderItemsGridActivity.this, ShowFolderItemsGridActivity.this.getApplicationContext().getPackageName() + ".provider", oFile);

                                    intent.setDataAndType(apkURI, mimeType);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(Intent.createChooser(intent, "Open with"));
                                } else {
                                    //setup data and mimeType and open with dialog
                                    intent.setDataAndType(Uri.fromFile(oFile), mimeType);
                                    startActivity(Intent.createChooser(intent, "Open with"));
                                }
                            }
                        }
                    }
                }
            }
        });

        //bind icon button click - share / send
        icoShare.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //get file path
                ArrayList<String> alSelectedFilePath = new ArrayList<String>();
                // Unlike the view action, sharing does not check that the files still exist; every
                // selected path is passed on, and the list may be empty.
                for (int i = 0; i < oUtil.alFolderItems.size(); i++) {
                    if (oUtil.alFolderItems.get(i).selected) {
                        alSelectedFilePath.add(oUtil.alFolderItems.get(i).uri);
                    }
                }

                // Whatever shareTo does with an empty selection decides what happens when nothing
                // is checked.
                oUtil.shareTo(ShowFolderItemsGridActivity.this, alSelectedFilePath);
            }
        });

        //resort
        icoSort = (ImageView)findViewById(R.id.icoSort);
        // Opens the sort choice popup; the choice is handled by the listener field below.
        icoSort.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowSortSelectionPopupWindow();
            }
        });

        // Refreshing only when scrolling stops means the grid is redrawn once, after the fling
        // ends.
        gvFolderItems.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is created later in onCreateOptionsMenu, so this listener relies on
                // the menu existing before the first scroll.
                iGridScrollState = scrollState;
                if (scrollState == 0) {
                    oGridAdapterShowFolderItems.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Builds a new popup each time it is shown and stores it in popupWinSort, so the listener can
     * dismiss the copy that is currently showing.
     */
    private void ShowSortSelectionPopupWindow()
    {

        LayoutInflater oLayoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View oPopUpView                = oLayoutInflater.inflate(R.layout.activity_popup_sort, null);
        popupWinSort          = new PopupWindow(oPopUpView,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        //empty background
        Drawable drawable = new BitmapDrawable(null, "");
        // On older platform versions a PopupWindow only dismisses on an outside touch when it has
        // a background, so one is set before making it outside-touchable.
        popupWinSort.setBackgroundDrawable(drawable);

        //catch event
        popupWinSort.setOutsideTouchable(true);
        popupWinSort.setFocusable(true);

        //get sort filter
        rGroupSort     = (RadioGroup) oPopUpView.findViewById(R.id.rGroupSort);

        //check current value
        RadioButton rBtn = (RadioButton) rGroupSort.getChildAt(oSettings.iSortBy);
        // The radio button is picked by child index equal to iSortBy, so the buttons in the layout
        // must be ordered by the codes the listener assigns: 0 date descending, 1 date ascending,
        // 2 name descending, 3 name ascending.
        rBtn.setChecked(true);

        //get event
        rGroupSort.setOnCheckedChangeListener(listener);

        //get root view
        View layout = findViewById(R.id.ActivityShowFolderItemsGrid);

        //show on center
        popupWinSort.showAtLocation(layout, Gravity.CENTER, 0, 0);
    }

    /**
     * Saves the chosen sort code, then clears all selection UI and reloads the folder with the new
     * order. Choosing name ascending, for example, stores 3, persists it with UpdateSortBy and
     * reloads the list sorted by name.
     */
    private RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            group.indexOfChild((RadioButton) findViewById(checkedId));

            // An id outside these four leaves the sort unchanged and the popup open, but the reset
            // and reload below still run.
            switch (checkedId) {
                case R.id.optSortByDateAsc:
                    oSettings.iSortBy = 1;
                    oSettings.UpdateSortBy();
                    popupWinSort.dismiss();
                    break;

                case R.id.optSortByDateDes:
                    oSettings.iSortBy = 0;
                    oSettings.UpdateSortBy();
                    popupWinSort.dismiss();
                    break;

                case R.id.optSortByNameAsc:
                    oSettings.iSortBy = 3;
                    oSettings.UpdateSortBy();
                    popupWinSort.dismiss();
                    break;

                case R.id.optSortByNameDes:
                    oSettings.iSortBy = 2;
                    oSettings.UpdateSortBy();
                    popupWinSort.dismiss();
                    break;
            }

            //reset to disable
            lblTotalSelected.setText("");
            // setChecked does not fire the box's OnClickListener, so the items are not touched
            // here; they come back fresh from the reload.
            chkSelectAll.setChecked(false);
            oMenu.getItem(0).setIcon(R.drawable.add_file_grey_64);
            icoDelete.setImageResource(R.drawable.trash_grey_128x128);
            icoView.setImageResource(R.drawable.view_grey_215x215);
            icoShare.setImageResource(R.drawable.share_grey_128x128);

            //reload file
            if (szFolderType.equals("image"))
            {
                //load list items of folder
                oUtil.LoadFolderImageFilesByParentId(lParentId, oSettings.iSortBy);
            }
            else if (szFolderType.equals("video"))
            {
                //load list items of folder
                oUtil.LoadFolderVideoFilesByParentId(lParentId, oSettings.iSortBy);
            }
            else if (szFolderType.equals("audio"))
            {
                //load list items of folder
                oUtil.LoadFolderAudioFilesByParentId(lParentId, oSettings.iSortBy);
            }

            //check file exist in SD card.
            if (oUtil.alFolderItems != null && oUtil.alFolderItems.size() > 0) {
                //File in sdcard?
                if (oUtil.IsFileOrFolderInRemovableStorage(oUtil.alFolderItems.get(0).uri)) {
                    // Same first-item check as in onCreate. An empty reload leaves the badge as it
                    // was.
                    icoSD.setVisibility(View.VISIBLE);
                } else {
                    icoSD.setVisibility(View.GONE);
                }
            }

            // The adapter was given a list reference in onCreateOptionsMenu; notifying it redraws
            // from that reference.
            if (oGridAdapterShowFolderItems != null) { oGridAdapterShowFolderItems.notifyDataSetChanged(); }
        } //public void onCheckedChanged(RadioGroup group, int checkedId)
    };

    /**
     * Returns the screen to its no-selection state and refreshes the item count in the title. It
     * needs oMenu and a non-null list.
     */
    private void MenuUpdateAfterDeleteFile()
    {
        //update menu
        oMenu.getItem(0).setIcon(R.drawable.add_file_grey_64);
        icoDelete.setImageResource(R.drawable.trash_grey_128x128);
        icoView.setImageResource(R.drawable.view_grey_215x215);
        icoShare.setImageResource(R.drawable.share_grey_128x128);
        // For example, deleting 3 of 10 items leaves the title as "Name (7)".
        lblFolderName.setText(szFolderName + " (" + String.valueOf(oUtil.alFolderItems.size()) + ")");
        lblTotalSelected.setText("");
        chkSelectAll.setChecked(false);
        lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));
    }

    /**
     * Deletes every selected item through SAF inside DocumentRootFolder, which must be the
     * document for the folder that holds the files, since files are matched only by name. It
     * returns true when at least one file was deleted; only then are selected items removed from
     * the list and the grid refreshed.
     */
    private boolean SAFDeleteSelectedItems(DocumentFile DocumentRootFolder)
    {
        boolean bChanges = false;

        for (PawItem oPawItem : oUtil.alFolderItems) {
            if (oPawItem.selected) {
                //get file path
                String szFilePath = oPawItem.uri;
                File oFile        = new File(szFilePath);
                boolean bDeleted  = false;

                //build uri for delete
                String szUriPathFile = DocumentRootFolder.getUri().toString() + "%2F" + oFile.getName();
                Uri uriSelectedFile = Uri.parse(szUriPathFile);

                try {
                    bDeleted = DocumentsContract.deleteDocument(getContentResolver(), uriSelectedFile);
                    // If the direct delete reports false, the file is looked up by name in the
                    // folder and deleted through DocumentFile; a missing file counts as not
                    // deleted.
                    if (!bDeleted) {
                        DocumentFile oDocumentFile = DocumentRootFolder.findFile(oFile.getName());
                        if (oDocumentFile == null) { bDeleted = false; }
                        else {
                            try { bDeleted = oDocumentFile.delete(); } catch (Exception e) { bDeleted = false; }
                        }
                    }
                } catch (Exception e) { bDeleted = false; }

                if (bDeleted) {
                    //update android system
                    MediaRefresher oMediaScannerConnectionClient = new MediaRefresher(
                            ShowFolderItemsGridActivity.this,
                            oFile,
                            null);

                    //delete (local) cached file
                    File oFileOrg         = new File(getFilesDir(), "MSACache/" + oFile.getName());
                    if (oFileOrg.exists()) {
                        try   { oFileOrg.delete(); } catch (Exception e) { /* silence is golden */ }
                    }

                    bChanges = true;
                }
            }
        }

        //remove checked file(s) out of list view
        if (bChanges) {
            // Once any deletion succeeded, every item still marked selected is removed, including
            // any whose own delete failed.
            boolean bCheckComplete = false;
            while (!bCheckComplete) {
                bCheckComplete = true;
                for (PawItem oPawItem : oUtil.alFolderItems) {
                    if (oPawItem.selected) {
                        // Removing inside a for-each and then continuing would throw
                        // ConcurrentModificationException. Breaking out and rescanning avoids
                        // that, and a full pass with no selected item ends the loop.
                        oUtil.alFolderItems.remove(oPawItem);
                        bCheckComplete = false;

                        break;
                    }
                }
            }

            //refresh grid
            oGridAdapterShowFolderItems.notifyDataSetChanged();
        }

        // The caller saves the volume mapping and keeps the permission only when this is true.
        return bChanges;
    }

    /**
     * Creates the grid adapter here, handing it the loaded list, the menu and the selection
     * widgets, so the grid shows items only after the menu is inflated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_folder_items_select_grid, menu);

        //keep menu
        oMenu = menu;

        oGridAdapterShowFolderItems = new GridAdapterShowFolderItems(this,
                                                                     oSettings,
                                                                     oUtil,
                                                                     oUtil.alFolderItems,
                                                                     iGridCellWidth,
                                                                     oMenu,
                                                                     chkSelectAll,
                                                                     icoDelete,
                                                                     icoView,
                                                                     icoShare,
                                                                     lblFolderPath,
                                                                     szFolderPath,
                                                                     lblTotalSelected);
        gvFolderItems.setAdapter(oGridAdapterShowFolderItems);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home action goes back to the folder list of the same type; an unknown type sends no
        // "foldertype" extra, unlike onBackPressed, which falls back to image.
        switch (item.getItemId())
        {
            //action home
            case android.R.id.home:
                //switch to another activity
                bIsSwitchToAnotherActivity = true;

                //back to target folders without parent id
                Intent iNextActivity = new Intent(this, ShowTargetFoldersGridActivity.class);

                //set type of home folder, image or video or audio folder
                if (szFolderType.equals("image"))      { iNextActivity.putExtra("foldertype", "image"); }
                else if(szFolderType.equals("video"))  { iNextActivity.putExtra("foldertype", "video"); }
                else if(szFolderType.equals("audio"))  { iNextActivity.putExtra("foldertype", "audio"); }

                //show next activity
                startActivity(iNextActivity);
                // The home action starts a new activity without finishing this one.
                return true;

            //send select files
            case R.id.mnu_accept_send_file:
                //check list is contain files
                if (oUtil.alFolderItems == null || oUtil.alFolderItems.size() <= 0) { return true; }

                //count selected items, stop counting at 1000
                int iTotalSendNumberItems = 0;
                // A count of at least one is enough to start; the loop stops early once it reaches
                // the cap.
                for (int i = 0; i < oUtil.alFolderItems.size(); i++)
                {
                    if (oUtil.alFolderItems.get(i).selected) { iTotalSendNumberItems++; }

                    if (iTotalSendNumberItems >= 1000) { break; }
                }

                //make sure at least one selected
                if (iTotalSendNumberItems < 1) { return true; }

                //stop the loader background task
                bCancelLoader = true;

                //reset flag for checking stop background task
                bStopMultiBackgroundTask = false;

                //start send data with local background thread task
                oSendMultiBackgroundTask = new SendMultiBackgroundTask(ShowFolderItemsGridActivity.this,
                                                                       oSettings,
                                                                       oUtil.alFolderItems);
                // The task gets the whole list, and the selected flags on its items mark which
                // ones to send.
                oSendMultiBackgroundTask.execute();

                return true;

            //help - show help information
            case R.id.mnu_help:
                // Shows static help text only.
                oUtil.ShowMsgBox("[Help] Select image files to send", "Select files to send. Images selected will be added to the send list and transferred to MobileSync Station over Wi-Fi when they are in same local network.");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the system after the tree picker, or directly by the delete handler with null data
     * when a stored URI exists. A cancelled or failed result leaves bInvalidUriPath true, which
     * clears every selection and shows the toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        boolean bInvalidUriPath = true;
        if (resultCode == Activity.RESULT_OK) {
            //check result data is valid or not
            Uri uri = null;
            // With null data the stored string is parsed, so szUriMountDevicePath must have been
            // set by the delete handler just before the direct call.
            if (resultData != null) { uri = resultData.getData(); } else { uri = Uri.parse(szUriMountDevicePath); }

            // Accepts only the root of a non-primary volume. The tree URI must end in an encoded
            // colon "%3A" and must not contain "PRIMARY%3A", compared in upper case. A pick of
            // internal storage, or of a subfolder ending in "%3ADCIM", fails this test.
            if (oUtil.alFolderItems.size() > 0 && !uri.toString().toUpperCase().contains("PRIMARY%3A") && uri.toString().toUpperCase().endsWith("%3A")) {
                //get device storage path
                String MountStorageDevicePath = oUtil.getFileFolderMountStoragePath(oUtil.alFolderItems.get(0).uri);
                // Returns without a toast and without clearing the selection.
                if (MountStorageDevicePath == null) { return; }

                //File Path Fix from MountStorageDevicePath
                String szFilePath = oUtil.alFolderItems.get(0).uri;
                // For example, a file "/mnt/sd/DCIM/Camera/a.jpg" with mount path "/mnt/sd" gives
                // "/DCIM/Camera/a.jpg"; the leading slash is then stripped.
                int idxLastChar   = szFilePath.indexOf(MountStorageDevicePath) + MountStorageDevicePath.length();
                String szFileNameOrPathRelative = szFilePath.substring(idxLastChar);

                //build result value
                DocumentFile DocumentRootFolder     = null; //root directory of SD card
                if (szFileNameOrPathRelative.startsWith("/")) { szFileNameOrPathRelative = szFileNameOrPathRelative.substring(1); }

                //split items of szFileNameOrPathRelative, we have to use DocumentRootFolder dir in sdcard root
                //need to go to deepest dir of folder file list in sdcard
                String[] arrDir            = szFileNameOrPathRelative.split("/");

                DocumentRootFolder  = DocumentFile.fromTreeUri(ShowFolderItemsGridActivity.this, uri);
                boolean bCheckPoint = true;

                // Walks only the directory segments and skips the last one, the file name.
                // "DCIM/Camera/a.jpg" calls findFile("DCIM") and then findFile("Camera"), ending
                // at the folder that holds the files.
                for (int iDir = 0; iDir < arrDir.length - 1; iDir++) {
                    DocumentRootFolder = DocumentRootFolder.findFile(arrDir[iDir]);
                    // A missing directory stops the walk, and nothing is deleted.
                    if (DocumentRootFolder == null) {
                        bCheckPoint = false;

                        break;
                    }
                }

                // When the walk fails, nothing is deleted, the selection stays, and no toast is
                // shown, because the root itself was valid.
                if (bCheckPoint && DocumentRootFolder != null && oUtil.alFolderItems.size() > 0) {
                    //delete selected items
                    if (SAFDeleteSelectedItems(DocumentRootFolder)) {
                        //keep SAFMapFolder info to database for next time, no need select from approval screen
                        oSettings.DbAddNewSAFMapPathUri(MountStorageDevicePath, uri.toString());

                        // persist the permission
                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        // Taking the persistable grant keeps the tree URI usable after the app
                        // restarts, which the saved mapping relies on.
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }

                    oGridAdapterShowFolderItems.notifyDataSetChanged();

                    //update menu
                    MenuUpdateAfterDeleteFile();
                }

                // A valid root clears the error path, even when the walk or the delete failed.
                bInvalidUriPath = false;
            } else {
                bInvalidUriPath = true;
            }
        }

        // Every selection is cleared so the user must reselect after picking the correct volume
        // root.
        if (bInvalidUriPath) {
            //reset selected
            for (int i = 0; i < oUtil.alFolderItems.size(); i++) {
                oUtil.alFolderItems.get(i).selected = false;
            }

            oGridAdapterShowFolderItems.notifyDataSetChanged();

            //update menu
            MenuUpdateAfterDeleteFile();

            Toast.makeText(this, "Incorrect SD card root directory", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Public entry point that returns the user to MainActivity; it does not finish this activity.
     */
    public void AddItemsComplete()
    {
        Intent oNextActivity = new Intent(this, MainActivity.class);
        startActivity(oNextActivity);
    }

    /**
     * Goes back to the folder list for the same type, and falls back to image for an unrecognized
     * type.
     */
    @Override
    public void onBackPressed()
    {
        //switch to another activity
        bIsSwitchToAnotherActivity = true;

        //build intent data for target folder
        Intent iNextActivity = new Intent(ShowFolderItemsGridActivity.this, ShowTargetFoldersGridActivity.class);

        //set folder type
        if (szFolderType.equals("image")) {
            iNextActivity.putExtra("foldertype", "image"); //home folder
        } else if (szFolderType.equals("video")) {
            iNextActivity.putExtra("foldertype", "video"); //home folder
        } else if (szFolderType.equals("audio")) {
            iNextActivity.putExtra("foldertype", "audio"); //home folder
        } else { iNextActivity.putExtra("foldertype", "image"); }

        startActivity(iNextActivity);

        // Started after the new activity, so this one finishes while the folder list comes up.
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Raises the stop flag on every pause, even when no send is running; the menu send action
     * clears it before starting the next task.
     */
    @Override
    protected void onPause()
    {
        bStopMultiBackgroundTask = true;

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
}
