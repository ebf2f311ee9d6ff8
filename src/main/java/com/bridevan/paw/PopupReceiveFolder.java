/*
 * Shows the receive folder in a popup with two tabs, one for files and folders and one for
 * quick-text files, and acts on the rows the user has checked. The constructor inflates the layout
 * and wires the action icons and tab buttons. It then calls getDirAPI23 to build the item lists,
 * adapters and row-click handlers, and calls GuiRefresh to style the popup for the connection
 * mode. Checking a row calls UpdateActivityIcon, which sets the bCanMove, bCanShare and
 * bCanViewInGallery flags on MainActivity. The move, view, share and delete handlers read those
 * flags and collect the checked items of whichever list is visible.
 */
package com.bridevan.paw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class PopupReceiveFolder extends PopupWindow {

    /**
     * Count of non-quick-text items, taken as the settings item count minus the quick-text count,
     * so 10 items with 3 quick texts gives 7; it is recomputed on refresh, tab switch and delete.
     */
    private int iFileCount;
    private int iQuickTextFileCount;

    private Util oUtil = null;

    private MainActivity oMainActivity = null;

    /**
     * Backing list of the file/folder adapter. Each getDirAPI23 call replaces it with a new
     * instance and builds a new adapter on it, and row-click handlers read this field at click
     * time, so they always index the current listing.
     */
    public  ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll     = null;
    /**
     * Scratch list of plain files, filled only in the non-root branch of getDirAPI23 so that files
     * can be appended after folders.
     */
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItemFile    = null;
    /**
     * Scratch list of folders for the non-root branch; the ".." entry goes in first, so it stays
     * at the top of the combined list.
     */
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItemFolder  = null;
    /**
     * Quick-text rows; getDirAPI23 only builds this list while it is listing the download folder
     * itself.
     */
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItemQuickText = null;

    private ListAdapterReceiveFolderFile     oListAdapterReceiveFolderFile      = null;
    private ListAdapterReceiveFolderQuickText oListAdapterReceiveFolderQuickText = null;

    /**
     * Kept as a field rather than a local because the confirmation dialog's listener runs later
     * and reads the selection gathered when delete was tapped.
     */
    private ArrayList<String> alSelectedItemPathDelete = null;

    private TextView lblTitle               = null;
    private TextView lblReceiveFolderPath   = null;

    private Button cmdShowFileList          = null;
    private Button cmdShowQuickTextList     = null;

    private ListView lvwFilesReceived       = null;
    private ListView lvwQuickTextReceived   = null;

    private ImageView icoShare     = null;
    private ImageView icoDelete    = null;
    private ImageView icoView      = null;
    private ImageView icoMove      = null;

    private View lineSelectFileFolder = null;
    private View lineSelectQuickText  = null;

    private RelativeLayout layoutBG = null;
    private LinearLayout layoutLineSelect = null;
    private ImageView icoBG1 = null;
    private ImageView icoBGFooter = null;

    private Button cmdClose = null;

    private Settings oSettings;

    /**
     * Folder currently listed; it is passed to the move screen as szFolderPath and reset to the
     * download folder when the popup closes.
     */
    public String szCurrentDirPath     = "";

    /**
     * The context is cast to MainActivity, so any other context type fails with a
     * ClassCastException at construction.
     */
    public PopupReceiveFolder(final Context context, final Settings settings, Util util) {

        super(context);
        oSettings = settings;
        oUtil = util;

        alFolderExplorerListItemAll = new ArrayList<>();

        oMainActivity = (MainActivity) context;

        // Get a layout inflater from the context, and set it as the view of the pop up window.
        LayoutInflater inflater = LayoutInflater.from(context);

        View contentView = inflater.inflate(R.layout.activity_popup_items_received, null);
        this.setContentView(contentView);

        // Popup size is the screen size minus 80 pixels in each direction, e.g. a 1080x2280
        // display gives a 1000x2200 popup.
        DisplayMetrics metrics = new DisplayMetrics();
        oMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Set width and height of the pop up window
        this.setWidth  (metrics.widthPixels  - 80);// Set width (screen width - 80)
        this.setHeight (metrics.heightPixels - 80);// Set height (screen height - 80)

        // Touches outside the pop up window don't dismiss it.
        this.setOutsideTouchable(false);

        this.update(); // invoke this method to make the settings effective.

        // Manage event when pop is dismissed
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // Starting path; getDirAPI23 below sets it again when the download folder is known.
        szCurrentDirPath = oSettings.oDownloadFolderPath.getAbsolutePath();

        ////////////////////////////////////////////////////////////////////

        layoutBG = (RelativeLayout) contentView.findViewById(R.id.layoutBG);
        layoutLineSelect = (LinearLayout) contentView.findViewById(R.id.layoutLineSelect);
        icoBG1 = (ImageView) contentView.findViewById(R.id.icoBG1);
        icoBGFooter = (ImageView) contentView.findViewById(R.id.icoBGFooter);

        lblTitle =  (TextView) contentView.findViewById(R.id.lblTitle);
        lblTitle.setText("Receive folder");

        lblReceiveFolderPath =  (TextView) contentView.findViewById(R.id.lblReceiveFolderPath);

        icoMove =  (ImageView) contentView.findViewById(R.id.icoMove);
        icoDelete =  (ImageView) contentView.findViewById(R.id.icoDelete);
        icoView =  (ImageView) contentView.findViewById(R.id.icoView);
        icoShare =  (ImageView) contentView.findViewById(R.id.icoShare);

        lineSelectFileFolder =  contentView.findViewById(R.id.lineSelectFileFolder);
        lineSelectQuickText =  contentView.findViewById(R.id.lineSelectQuickText);

        cmdShowFileList      =  (Button) contentView.findViewById(R.id.cmdShowFileList);
        cmdShowQuickTextList =  (Button) contentView.findViewById(R.id.cmdShowQuickTextList);
        cmdClose             =  (Button) contentView.findViewById(R.id.cmdClose);

        lvwFilesReceived =  (ListView) contentView.findViewById(R.id.lvwFilesReceived);
        lvwQuickTextReceived =  (ListView) contentView.findViewById(R.id.lvwQuickTextReceived);

        // Raises the selection-line layout in its parent's drawing order so the tab underline is
        // not hidden by sibling views.
        layoutLineSelect.bringToFront();

        //
        // Touch events.
        //
        icoMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // bCanMove stays false until UpdateActivityIcon has run and is cleared again by
                // Close, so a tap before any row click does nothing.
                if( oMainActivity.bCanMove == false )
                    return;

                ArrayList<String> alSelectedItemPath = new ArrayList<>();

                // The visible list decides which backing list the checked paths come from; view,
                // share and delete use the same rule.
                if(lvwFilesReceived.getVisibility() == View.VISIBLE) {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++)
                        if (alFolderExplorerListItemAll.get(iIdx).bIsChecked)
                            alSelectedItemPath.add(alFolderExplorerListItemAll.get(iIdx).szItemFullPath);
                } else {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemQuickText.size(); iIdx++)
                        if (alFolderExplorerListItemQuickText.get(iIdx).bIsChecked)
                            alSelectedItemPath.add(alFolderExplorerListItemQuickText.get(iIdx).szItemFullPath);
                }

                if (alSelectedItemPath.size() >= 1) {
                    Intent intent = new Intent(oMainActivity, MoveItemsExplorerActivity.class);
                    ArrayList<PathEntry> alSelectedItems = new ArrayList<>();
                    // Each path is paired with whether it is currently a directory, and the list
                    // goes to the move screen through ListHolder key 2 rather than as an intent
                    // extra.
                    for (String szPath : alSelectedItemPath) alSelectedItems.add(new PathEntry(szPath, new File(szPath).isDirectory()));
                    ListHolder.put(2, alSelectedItems);
                    intent.putExtra("szActivityFrom", "PopupReceiveFolder");
                    intent.putExtra("szFolderPath", szCurrentDirPath);
                    oMainActivity.startActivity(intent);
                }
            }
        });

        icoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {

                ArrayList<String> alSelectedItemPath = new ArrayList<>();

                // On the file tab the view flag is recomputed here rather than trusted: it stays
                // true only if at least one item is checked and every checked item is an image,
                // video or text file according to oUtil.
                if(lvwFilesReceived.getVisibility() == View.VISIBLE) {
                    oMainActivity.bCanViewInGallery = true;
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++)
                        if (alFolderExplorerListItemAll.get(iIdx).bIsChecked) {
                            alSelectedItemPath.add(alFolderExplorerListItemAll.get(iIdx).szItemFullPath);
                            if(!oUtil.IsImageFile(alFolderExplorerListItemAll.get(iIdx).szItemFullPath) &&
                               !oUtil.IsVideoFile(alFolderExplorerListItemAll.get(iIdx).szItemFullPath) &&
                               !oUtil.IsTextFile (alFolderExplorerListItemAll.get(iIdx).szItemFullPath))
                                oMainActivity.bCanViewInGallery = false;
                        }
                    // An empty selection must not open the gallery with nothing to show.
                    if(alSelectedItemPath.size() == 0 )
                        oMainActivity.bCanViewInGallery = false;

                    // Example: two photos open the gallery together; a photo plus a PDF clears the
                    // flag and falls to the branch below, which only acts on a single selection.
                    if(oMainActivity.bCanViewInGallery) {
                        Intent intent = new Intent(oMainActivity, GalleryActivity.class);
                        intent.putExtra("szFolderType", "received");
                        intent.putExtra("szActivityFrom", "MainActivity");
                        // GalleryActivity receives the selected paths through ListHolder key 1.
                        ListHolder.put(1, alSelectedItemPath);
                        oMainActivity.startActivity(intent);
                    } else {
                        if(alSelectedItemPath.size() == 1)
                        {
                            // Example: "/dl/report.PDF" gives "PDF", which is lowercased to "pdf"
                            // before the MIME lookup; a path with no dot at all returns without
                            // opening anything.
                            String szPath = alSelectedItemPath.get(0);
                            File f = new File(szPath);
                            int iStartExt = szPath.lastIndexOf(".");
                            if (iStartExt <= -1)
                                return;

                            String extension = szPath.substring(iStartExt + 1);
                            if (extension == null) {
                                return;
                            }
                            // Any exception, such as FileProvider rejecting a file outside its
                            // configured roots, is swallowed, so the tap simply does nothing.
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                                // An extension with no MIME type mapping leaves the intent unsent.
                                if (type != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri uri = FileProvider.getUriForFile(oMainActivity, oMainActivity.getPackageName() + ".provider", f);
                                        intent.setDataAndType(uri, type);
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        oMainActivity.startActivity(Intent.createChooser(intent, "Open with"));
                                    } else {
                                        // Before N, the raw file URI can be shared directly and
                                        // needs no grant flag.
                                        intent.setDataAndType(Uri.fromFile(f), type);
                                        oMainActivity.startActivity(Intent.createChooser(intent, "Open with"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // Quick-text items skip the media-type check; any non-empty selection opens
                    // the gallery.
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemQuickText.size(); iIdx++)
                        if (alFolderExplorerListItemQuickText.get(iIdx).bIsChecked)
                            alSelectedItemPath.add(alFolderExplorerListItemQuickText.get(iIdx).szItemFullPath);
                    if(alSelectedItemPath.size() > 0 ) {
                        Intent intent = new Intent(oMainActivity, GalleryActivity.class);
                        intent.putExtra("szFolderType", "received");
                        intent.putExtra("szActivityFrom", "MainActivity");
                        ListHolder.put(1, alSelectedItemPath);
                        oMainActivity.startActivity(intent);
                    }
                }
            }
        });

        icoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View views) {
                // The flag reflects the last UpdateActivityIcon run over the file list; it is
                // false when nothing is checked, when a checked folder was found, or after Close.
                if( oMainActivity.bCanShare == false )
                    return;

                ArrayList<String> alSelectedItemPath = new ArrayList<>();

                if(lvwFilesReceived.getVisibility() == View.VISIBLE) {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++)
                        if (alFolderExplorerListItemAll.get(iIdx).bIsChecked)
                            alSelectedItemPath.add(alFolderExplorerListItemAll.get(iIdx).szItemFullPath);
                } else {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemQuickText.size(); iIdx++)
                        if (alFolderExplorerListItemQuickText.get(iIdx).bIsChecked)
                            alSelectedItemPath.add(alFolderExplorerListItemQuickText.get(iIdx).szItemFullPath);
                }

                // Sharing is delegated to oUtil with the collected paths.
                oUtil.shareTo(oMainActivity,alSelectedItemPath);
            }
        });

        icoDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Rebuilt on each delete tap, replacing any selection from an earlier dialog.
                alSelectedItemPathDelete = new ArrayList<>();

                if(lvwFilesReceived.getVisibility() == View.VISIBLE) {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++)
                        if (alFolderExplorerListItemAll.get(iIdx).bIsChecked)
                            alSelectedItemPathDelete.add(alFolderExplorerListItemAll.get(iIdx).szItemFullPath);
                } else {
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemQuickText.size(); iIdx++)
                        if (alFolderExplorerListItemQuickText.get(iIdx).bIsChecked)
                            alSelectedItemPathDelete.add(alFolderExplorerListItemQuickText.get(iIdx).szItemFullPath);
                }

                if (alSelectedItemPathDelete.size() >= 1) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only "Yes" deletes; "No" shares this listener and just lets the
                            // dialog close.
                            if (which==DialogInterface.BUTTON_POSITIVE) {

                                // Visibility is read again when the user confirms, and it decides
                                // both which list rows are removed from and how each path is
                                // deleted.
                                if(lvwFilesReceived.getVisibility() == View.VISIBLE) {
                                    for (int iIdx = 0; iIdx < alSelectedItemPathDelete.size(); iIdx++) {
                                        try {
                                            File fSelectedItem = new File(alSelectedItemPathDelete.get(iIdx));
                                            // The row whose stored path equals the absolute path
                                            // is removed before the disk delete, and the loop
                                            // stops at the first match. Root entries store
                                            // listFiles paths of an absolute directory, so the
                                            // comparison matches them.
                                            for (int oRow = 0; oRow < alFolderExplorerListItemAll.size(); oRow++)
                                                if (alFolderExplorerListItemAll.get(oRow).szItemFullPath.equals(fSelectedItem.getAbsolutePath())) {
                                                    alFolderExplorerListItemAll.remove(oRow);
                                                    break;
                                                }
                                            // Files are deleted directly, and MediaRefresher is
                                            // told about each one that is removed; folders go to
                                            // oUtil.deleteFolderRecursive. Each item has its own
                                            // try, so one failure does not stop the rest.
                                            if( fSelectedItem.exists() ) {
                                                if (fSelectedItem.isFile()) {
                                                    if (fSelectedItem.delete())
                                                        new MediaRefresher(oMainActivity, fSelectedItem, null);
                                                } else  // folder.
                                                    oUtil.deleteFolderRecursive(fSelectedItem,true);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // The adapter must be told the list shrank, or it would keep
                                    // drawing the removed rows.
                                    oListAdapterReceiveFolderFile.notifyDataSetChanged();

                                    // Counts are re-read from settings after the disk changed, and
                                    // the icons are greyed because every checked row has just been
                                    // removed.
                                    iQuickTextFileCount = oSettings.QuickTextFileCountInReceiveFolder();
                                    iFileCount = oSettings.ItemCountInReceiveFolder() - iQuickTextFileCount;
                                    cmdShowFileList.setText(Html.fromHtml("File/Folder"));
                                    icoMove.setImageResource(R.drawable.move_grey_128);
                                    icoShare.setImageResource(R.drawable.share_grey_128x128);
                                    icoView.setImageResource(R.drawable.view_grey_215x215);
                                    icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                                } else {
                                    // Quick-text files are removed from the list and deleted with
                                    // no media refresh.
                                    for (int iIdx = 0; iIdx < alSelectedItemPathDelete.size(); iIdx++) {
                                        try {
                                            File fSelectedItem = new File(alSelectedItemPathDelete.get(iIdx));
                                            for (int oRow = 0; oRow < alFolderExplorerListItemQuickText.size(); oRow++)
                                                if (alFolderExplorerListItemQuickText.get(oRow).szItemFullPath.equals(fSelectedItem.getAbsolutePath())) {
                                                    alFolderExplorerListItemQuickText.remove(oRow);
                                                    break;
                                                }
                                            if( fSelectedItem.exists() )
                                                fSelectedItem.delete();
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // Same refresh and icon reset as the file branch, for the
                                    // quick-text adapter.
                                    oListAdapterReceiveFolderQuickText.notifyDataSetChanged();

                                    iQuickTextFileCount = oSettings.QuickTextFileCountInReceiveFolder();
                                    cmdShowQuickTextList.setText(Html.fromHtml("Quick Text"));
                                    icoMove.setImageResource(R.drawable.move_grey_128);
                                    icoShare.setImageResource(R.drawable.share_grey_128x128);
                                    icoView.setImageResource(R.drawable.view_grey_215x215);
                                    icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                                }
                            }
                        }
                    };

                    // The prompt states the count, e.g. "Confirm to delete 3 selected item(s)?".
                    new AlertDialog.Builder(oMainActivity)
                            .setMessage("Delete item in receive folder cannot be undone. Confirm to delete " + String.valueOf(alSelectedItemPathDelete.size()) + " selected item(s)?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener).show();
                }
            }
        });

        //
        // EVENTS.
        //
        cmdShowFileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the file list is hidden, so tapping the tab that is already
                // active keeps the current selection; switching clears every check and greys the
                // icons.
                if( lvwFilesReceived.getVisibility() == View.INVISIBLE ) {
                    iQuickTextFileCount = oSettings.QuickTextFileCountInReceiveFolder();
                    iFileCount = oSettings.ItemCountInReceiveFolder() - iQuickTextFileCount;

                    lineSelectFileFolder.setVisibility(View.VISIBLE);
                    lineSelectQuickText.setVisibility(View.INVISIBLE);

                    lvwFilesReceived.setVisibility(View.VISIBLE);
                    lvwQuickTextReceived.setVisibility(View.INVISIBLE);

                    icoMove.setImageResource(R.drawable.move_grey_128);
                    icoShare.setImageResource(R.drawable.share_grey_128x128);
                    icoView.setImageResource(R.drawable.view_grey_215x215);
                    icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++) {
                        alFolderExplorerListItemAll.get(iIdx).bIsChecked = false;
                    }
                    oListAdapterReceiveFolderFile.notifyDataSetChanged();
                }
            }
        });

        cmdShowQuickTextList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quick-text tab cannot be opened in P2P mode, where GuiRefresh also blanks
                // its label.
                if( oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P )
                    return;

                // Mirrors the file-tab switch: it swaps visibility, clears the quick-text checks
                // and greys the icons.
                if( lvwQuickTextReceived.getVisibility() == View.INVISIBLE ) {
                    iQuickTextFileCount = oSettings.QuickTextFileCountInReceiveFolder();
                    iFileCount = oSettings.ItemCountInReceiveFolder() - iQuickTextFileCount;

                    lineSelectFileFolder.setVisibility(View.INVISIBLE);
                    lineSelectQuickText.setVisibility(View.VISIBLE);

                    lvwFilesReceived.setVisibility(View.INVISIBLE);
                    lvwQuickTextReceived.setVisibility(View.VISIBLE);

                    icoMove.setImageResource(R.drawable.move_grey_128);
                    icoShare.setImageResource(R.drawable.share_grey_128x128);
                    icoView.setImageResource(R.drawable.view_grey_215x215);
                    icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                    for (int iIdx = 0; iIdx < alFolderExplorerListItemQuickText.size(); iIdx++) {
                        alFolderExplorerListItemQuickText.get(iIdx).bIsChecked = false;
                    }
                    oListAdapterReceiveFolderQuickText.notifyDataSetChanged();
                }
            }
        });

        cmdClose.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close resets the popup state on MainActivity, empties both lists, returns the
                // path to the download folder and clears the three action flags, so a reopened
                // popup starts with nothing selected.
                oMainActivity.GuiUpdateNextItem(false,true,false);
                oMainActivity.ePopupState      = MainActivity.PopupState.IDLE;
                alFolderExplorerListItemAll.clear();
                alFolderExplorerListItemQuickText.clear();
                icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                szCurrentDirPath = oSettings.oDownloadFolderPath.getAbsolutePath();
                oMainActivity.bCanViewInGallery = false;
                oMainActivity.bCanShare = false;
                oMainActivity.bCanMove = false;
                dismiss();
            }
        });

        ////////////////////////////////////////////////////////////////////

        if(settings.oDownloadFolderPath != null) {
            // Lists are only built when a download folder is set; GuiRefresh runs either way.
            getDirAPI23(settings.oDownloadFolderPath.getAbsolutePath());
        }

        GuiRefresh();
    }

    /**
     * Rebuilds the listing for dirPath. The download folder itself gets a filtered, newest-first
     * listing with folders on top plus the quick-text list; any other folder gets a ".." entry,
     * then its folders, then its files. Each call makes a new adapter and click handler, and
     * clicking a folder row calls this method again to navigate.
     */
    public void getDirAPI23(String dirPath) {

        szCurrentDirPath  = dirPath;

        // The label shows the path as rewritten by oUtil.GetFixStorageNameFolderFilePath, not the
        // raw path.
        lblReceiveFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szCurrentDirPath));
        icoMove.setImageResource(R.drawable.move_grey_128);
        icoShare.setImageResource(R.drawable.share_grey_128x128);
        icoView.setImageResource(R.drawable.view_grey_215x215);
        icoDelete.setImageResource(R.drawable.trash_grey_128x128);

        // Plain string comparison. A ".." entry one level below the root holds the root path (from
        // getParent), so clicking it lands in this branch and rebuilds the quick-text list as
        // well.
        if(szCurrentDirPath.equals(oSettings.oDownloadFolderPath.getAbsolutePath())) {
            alFolderExplorerListItemAll   = new ArrayList<>();

            File f = new File(oSettings.oDownloadFolderPath.getAbsolutePath());

            // listFiles returns null if the path is not a readable directory, which leaves both
            // lists empty.
            File[] files = f.listFiles();

            // Sort date modified descending.
            if(files != null && files.length > 1)
            {
                // Newest first, using branches instead of subtracting the long timestamps:
                // modified 300 against 100 returns -1, so the 300 file sorts ahead.
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        if(f1.lastModified() > f2.lastModified())
                            return -1;
                        else if(f1.lastModified() < f2.lastModified())
                            return 1;
                        return 0;
                    }
                });
            }

            if (files != null) {
                for (int len=0; len < files.length ; len++) {
                    File file = files[len];

                    if (file.isFile()) {
                        // Names beginning with "_QT" belong to the quick-text tab, and an entry
                        // named exactly ".msa.0" is hidden.
                        if (!file.getName().startsWith("_QT") &&   // Don't show quick text in file list.
                            !file.getName().equals(".msa.0"))      // Don't show .msa.0 file in file list.
                        {
                            // Don't show TMP files in file list.
                            boolean bIsFileValid = true;

                            // The extension is taken from the last dot in the whole path and
                            // lowercased, so "clip.TMP" is hidden while "clip.tmp1" is shown.
                            int iPointLoc = file.getPath().lastIndexOf(".");
                            if (iPointLoc >= 0) {
                                String szExt = file.getPath().substring(iPointLoc).toLowerCase();
                                if (szExt.equals(".tmp"))
                                    bIsFileValid = false;
                            }

                            if (bIsFileValid) {
                                FolderExplorerListItem oTemp = new FolderExplorerListItem(file.getPath(), file.getName(), false, file.length(), new Date(file.lastModified()));

                                alFolderExplorerListItemAll.add(oTemp);
                            }
                        }
                    }
                    else if (file.isDirectory()) {
                        // Folders are flagged as directories explicitly because UpdateActivityIcon
                        // uses this flag to disable view and share.
                        FolderExplorerListItem oTemp = new FolderExplorerListItem(file.getPath(), file.getName(), true, file.length(), new Date(file.lastModified()));
                        oTemp.bItemIsDirectory = true;

                        // If a folder is currently being received into this folder then mark it busy,
                        // so user cannot open it.
                        if(oMainActivity.isReceiving() && oMainActivity.txtNextItemPath.getVisibility() == View.VISIBLE )
                        {
                            String szNextItemPath = oMainActivity.txtNextItemPath.getText().toString();
                            int iPos = szNextItemPath.indexOf("/",1);
                            if( iPos > 1 )
                            {
                                String szParentFolder = szNextItemPath.substring(0,iPos);
                                if(oTemp.szItemFullPath.endsWith(szParentFolder))
                                    oTemp.bIsBusy = true;
                            }
                        }

                        // Inserting each folder at index 0 puts all folders ahead of files but
                        // reverses their newest-first order: newer A then older B ends up as B, A.
                        alFolderExplorerListItemAll.add(0,oTemp);
                    }
                }
            }

            // The adapter is given the four action icons along with the freshly built list.
            oListAdapterReceiveFolderFile = new ListAdapterReceiveFolderFile(oMainActivity, oSettings, oUtil,
                                                                             alFolderExplorerListItemAll,
                                                                             icoMove, icoDelete, icoView, icoShare);
            lvwFilesReceived.setAdapter(oListAdapterReceiveFolderFile);

            lvwFilesReceived.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // Whether a row is a folder is checked on disk at click time. A busy folder
                    // ignores the click; a file toggles its check and recomputes the action icons.
                    if( new File(alFolderExplorerListItemAll.get(position).szItemFullPath).isDirectory() )
                    {
                        if (!alFolderExplorerListItemAll.get(position).bIsBusy)
                            getDirAPI23(alFolderExplorerListItemAll.get(position).szItemFullPath);
                    }
                    else
                    {
                        alFolderExplorerListItemAll.get(position).bIsChecked = !alFolderExplorerListItemAll.get(position).bIsChecked;

                        oListAdapterReceiveFolderFile.notifyDataSetChanged();

                        UpdateActivityIcon();
                    }
                }
            });

            //
            // Quick Text folder.
            //
            alFolderExplorerListItemQuickText = new ArrayList<>();

            ArrayList<String> alQuickText = new ArrayList<>();

            // The quick-text tab reuses the sorted array, so its rows also appear newest first.
            if (files != null) {
                for (int len=0; len < files.length ; len++) {
                    File file = files[len];
                    if (file.isFile()) {
                        // Only names that start with "_QT" and end in ".txt" in any case are
                        // listed, e.g. "_QT_a.TXT"; a "_QT" file with another extension appears on
                        // neither tab.
                        if (file.getName().startsWith("_QT")) {
                            int iPointLoc = file.getPath().lastIndexOf(".");
                            if( iPointLoc >= 0 ) {
                                String szExt = file.getPath().substring(iPointLoc).toLowerCase();
                                if (szExt.equals(".txt")) {
                                    alQuickText.add(file.getName());
                                    // Quick-text rows are built with the three-argument
                                    // constructor, without size or date.
                                    FolderExplorerListItem oTemp = new FolderExplorerListItem(file.getPath(), file.getName(), false);
                                    alFolderExplorerListItemQuickText.add(oTemp);
                                }
                            }
                        }
                    }
                }
            }

            // The quick-text adapter is not given the move icon.
            oListAdapterReceiveFolderQuickText = new ListAdapterReceiveFolderQuickText(oMainActivity, oSettings, oUtil, alFolderExplorerListItemQuickText, icoDelete, icoView, icoShare);
            lvwQuickTextReceived.setAdapter(oListAdapterReceiveFolderQuickText);
        }
        else
        {
            alFolderExplorerListItemAll    = new ArrayList<>();
            alFolderExplorerListItemFile   = new ArrayList<>();
            alFolderExplorerListItemFolder = new ArrayList<>();

            File f = new File(szCurrentDirPath);

            File[] files = f.listFiles();

            // if we are deep inside folder.
            if(szCurrentDirPath.equals(oSettings.oDownloadFolderPath.getAbsolutePath()) == false) {
                FolderExplorerListItem oTemp = new FolderExplorerListItem(f.getParent(), "..", true, f.length(), new Date(f.lastModified()));
                alFolderExplorerListItemFolder.add(oTemp);
            }

            // No sorting or name filtering here: "_QT", ".msa.0" and ".tmp" entries are all shown,
            // in listFiles order.
            if (files != null) {
                for (int len=0; len < files.length ; len++) {
                    File file = files[len];
                    if (file.isDirectory())
                    {
                        FolderExplorerListItem oTemp = new FolderExplorerListItem(file.getAbsolutePath(), file.getName(), true, file.length(), new Date(file.lastModified()));
                        alFolderExplorerListItemFolder.add(oTemp);
                    }
                    else
                    {
                        FolderExplorerListItem oTemp = new FolderExplorerListItem(file.getAbsolutePath(), file.getName(), false, file.length(), new Date(file.lastModified()));
                        alFolderExplorerListItemFile.add(oTemp);
                    }
                }
            }

            // Add folder list.
            alFolderExplorerListItemAll = (ArrayList<FolderExplorerListItem>) alFolderExplorerListItemFolder.clone();

            // Then add file list.
            for(FolderExplorerListItem oItem:alFolderExplorerListItemFile)
                alFolderExplorerListItemAll.add(oItem);

            oListAdapterReceiveFolderFile = new ListAdapterReceiveFolderFile(oMainActivity, oSettings, oUtil,
                                                                            alFolderExplorerListItemAll,
                                                                            icoMove, icoDelete, icoView, icoShare);
            lvwFilesReceived.setAdapter(oListAdapterReceiveFolderFile);

            // Same click rules as the root listing; clicking ".." navigates to the parent folder
            // because its path is a directory.
            lvwFilesReceived.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    if( new File(alFolderExplorerListItemAll.get(position).szItemFullPath).isDirectory() )
                    {
                        if (!alFolderExplorerListItemAll.get(position).bIsBusy)
                            getDirAPI23(alFolderExplorerListItemAll.get(position).szItemFullPath);
                    }
                    else
                    {
                        alFolderExplorerListItemAll.get(position).bIsChecked = !alFolderExplorerListItemAll.get(position).bIsChecked;

                        oListAdapterReceiveFolderFile.notifyDataSetChanged();

                        UpdateActivityIcon();
                    }
                }
            });
        }
    }

    /**
     * Recomputes the three MainActivity action flags and the icon images from the checked rows of
     * the file list only. All flags start true. A checked folder clears view and share, and a
     * checked file that is not an image, video or text clears view. Type checks run only while
     * viewing is still possible.
     */
    public void UpdateActivityIcon() {
        oMainActivity.bCanViewInGallery = true;
        oMainActivity.bCanShare = true;
        oMainActivity.bCanMove = true;
        int iSelectedItemCount = 0;
        for(int iIdx = 0; iIdx < alFolderExplorerListItemAll.size(); iIdx++)
        {
            if(alFolderExplorerListItemAll.get(iIdx).bIsChecked) {
                iSelectedItemCount++;

                if(oMainActivity.bCanViewInGallery) {
                    if (alFolderExplorerListItemAll.get(iIdx).bItemIsDirectory) {
                        oMainActivity.bCanViewInGallery = false;
                        oMainActivity.bCanShare = false;
                    } else if (!oUtil.IsImageFile(alFolderExplorerListItemAll.get(iIdx).szItemFullPath) &&
                            !oUtil.IsVideoFile(alFolderExplorerListItemAll.get(iIdx).szItemFullPath) &&
                            !oUtil.IsTextFile(alFolderExplorerListItemAll.get(iIdx).szItemFullPath))
                        oMainActivity.bCanViewInGallery = false;
                }
            }
        }

        // Nothing checked: every icon is greyed and view and share are cleared, while bCanMove
        // stays true and the move handler's empty-selection check keeps it harmless.
        if(iSelectedItemCount == 0) {
            icoMove.setImageResource(R.drawable.move_grey_128);
            icoDelete.setImageResource(R.drawable.trash_grey_128x128);
            icoView.setImageResource(R.drawable.view_grey_215x215);
            icoShare.setImageResource(R.drawable.share_grey_128x128);
            oMainActivity.bCanViewInGallery = false;
            oMainActivity.bCanShare = false;
        }
        else if(iSelectedItemCount == 1)
        {
            icoMove.setImageResource(R.drawable.move_128);
            icoDelete.setImageResource(R.drawable.trash_128x128);

            if(oMainActivity.bCanShare)
                icoShare.setImageResource(R.drawable.share_128x128);
            else
                icoShare.setImageResource(R.drawable.share_grey_128x128);
            icoView.setImageResource(R.drawable.view_215x215);
        }
        else
        {
            // For several items, move and delete are active, and share and view follow the flags
            // computed above.
            icoMove.setImageResource(R.drawable.move_128);
            icoDelete.setImageResource(R.drawable.trash_128x128);

            if(oMainActivity.bCanShare)
                icoShare.setImageResource(R.drawable.share_128x128);
            else
                icoShare.setImageResource(R.drawable.share_grey_128x128);

            if(oMainActivity.bCanViewInGallery)
                icoView.setImageResource(R.drawable.view_215x215);
            else
                icoView.setImageResource(R.drawable.view_grey_215x215);
        }
    }

    /**
     * Re-reads the counts from settings, then styles the popup for the connection mode: colours,
     * icon visibility and, outside station mode, which list is shown.
     */
    public void GuiRefresh()
    {
        iQuickTextFileCount = oSettings.QuickTextFileCountInReceiveFolder();
        iFileCount = oSettings.ItemCountInReceiveFolder() - iQuickTextFileCount;

        // Both branches currently set the same labels.
        if(lvwFilesReceived.getVisibility() == View.VISIBLE)
        {
            cmdShowFileList.setText(Html.fromHtml("Files/Folders"));
            cmdShowQuickTextList.setText(Html.fromHtml("Quick Text"));
        }
        else
        {
            cmdShowFileList.setText(Html.fromHtml("Files/Folders"));
            cmdShowQuickTextList.setText(Html.fromHtml("Quick Text"));
        }

        // Station mode shows all four icons greyed until a selection is made and uses the station
        // colour set.
        if(oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) // Station.
        {
            icoMove.setImageResource(R.drawable.move_grey_128);
            icoDelete.setImageResource(R.drawable.trash_grey_128x128);
            icoView.setImageResource(R.drawable.view_grey_215x215);
            icoShare.setImageResource(R.drawable.share_grey_128x128);

            icoMove.setVisibility(View.VISIBLE);
            icoDelete.setVisibility(View.VISIBLE);
            icoView.setVisibility(View.VISIBLE);
            icoShare.setVisibility(View.VISIBLE);

            layoutBG.setBackground(ContextCompat.getDrawable(oMainActivity, R.drawable.popup_activity_style));
            icoBG1.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorStaLo));
            icoBGFooter.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorStaLo));
            cmdShowFileList.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorStaCmd));
            cmdShowQuickTextList.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorStaCmd));
            cmdClose.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorStaCmd));
        }
        else
        {
            // Outside station mode, while the P2P link is disconnected, all icons are shown
            // greyed; once it is not disconnected, only delete stays visible. Either way the
            // quick-text label is blanked.
            if(oMainActivity.eMsaP2pState == MainActivity.MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                icoMove.setImageResource(R.drawable.move_grey_128);
                icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                icoView.setImageResource(R.drawable.view_grey_215x215);
                icoShare.setImageResource(R.drawable.share_grey_128x128);

                icoMove.setVisibility(View.VISIBLE);
                icoDelete.setVisibility(View.VISIBLE);
                icoView.setVisibility(View.VISIBLE);
                icoShare.setVisibility(View.VISIBLE);

                cmdShowQuickTextList.setText("");
            }
            else
            {
                icoMove.setVisibility(View.INVISIBLE);
                icoDelete.setVisibility(View.VISIBLE);
                icoView.setVisibility(View.INVISIBLE);
                icoShare.setVisibility(View.INVISIBLE);

                icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                cmdShowQuickTextList.setText("");
            }

            // The file list is forced visible, since the quick-text tab cannot be opened in P2P
            // mode.
            lvwFilesReceived.setVisibility(View.VISIBLE);
            lvwQuickTextReceived.setVisibility(View.INVISIBLE);

            // The P2P colour set replaces the station colours on the background, header, footer
            // and buttons.
            layoutBG.setBackground(ContextCompat.getDrawable(oMainActivity, R.drawable.popup_activity_style_p2p));
            icoBG1.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorP2pLo));
            icoBGFooter.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorP2pLo));
            cmdShowFileList.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorP2pCmd));
            cmdShowQuickTextList.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorP2pCmd));
            cmdClose.setBackgroundColor(oMainActivity.getResources().getColor(R.color.colorP2pCmd));
        }
    }
}
