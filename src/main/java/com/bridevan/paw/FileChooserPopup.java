/*
 * Shows a near-full-screen popup where the user picks a storage volume, browses its folders and
 * stars files and folders for MainActivity. The constructor builds the views and calls
 * setupOverlay, which loads the folder-order, filter and sort options from Settings. It then
 * either opens the external storage directory with navigateTo or, when there are two or more
 * volumes, calls showStorageList. navigateTo rebuilds currentItems from the folder and shares that
 * list with a SelectableExplorerAdapter; tapping a row either stars it or opens it. The arrow icon
 * hands the list to MainActivity and dismisses, while the options overlay edits field copies of
 * the settings that applyOptions saves before listing the folder again.
 */
package com.bridevan.paw;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * PopupWindow whose content is the popup_selector layout. A main list layout and an options
 * overlay take turns being visible.
 */
public class FileChooserPopup extends PopupWindow
{
    private Context context;
    private StorageFileHelper fileHelper;

    private ArrayList volumeItems;
    private ArrayList entryList;
    private Settings config;
    private String startPath;
    private CheckBox selectAllBox;
    private CheckBox optionBox;
    private ImageView toggleButton;

    private FileEntry.SortMode sortOrder;

    private RelativeLayout mainLayout;
    private RelativeLayout overlayLayout;
    View overlayView;

    private View popupView;			// content view of the popup
    private LayoutInflater inflater;			// inflater for the popup layouts

    public boolean pendingUpdate;

    private ImageView leftTab;
    private ImageView rightTab;
    private ImageView volumeIcon;
    private ImageView actionIcon;
    private TextView countText;
    private TextView titleText;
    private TextView pathText;
    private String currentPath;
    private String label;
    private String title;
    private int displayMode;
    private int folderFirst;
    private int filterMode;
    private int sortDirection;

    public ArrayList volumeList = null;     // list of storage volumes to show
    private ArrayList currentItems = null;  // currently displayed items
    public ArrayList fileItems = null;      // files in the current folder
    public ArrayList folderItems = null;    // folders in the current folder, parent entry first
    private SelectableExplorerAdapter fileAdapter;
    private StorageLocationAdapter pathAdapter;
    private String lastPath = null;
    private ListView listView;
    private Button doneButton;

    /**
     * Index into fileHelper.volumes.volumes of the volume being browsed. It is -1 until the
     * constructor or a tap on the storage list sets it, and navigateTo reads it to decide which
     * ".." row to add.
     */
    private int selectedVolume;
    /**
     * Set only by the done button, so the dismiss listener can tell that dismissal from any other.
     */
    private boolean confirmed = false;
    private RadioGroup modeGroup = null;
    private RadioGroup sortGroup = null;
    private RadioGroup viewGroup = null;
    private RadioGroup typeGroup = null;

    /**
     * list becomes currentItems until the first navigateTo replaces it with a new list. fh gets
     * config as its settings, so its sorting and counting see the same Settings object that
     * applyOptions writes to.
     */
    public FileChooserPopup(Context c, Settings config, StorageFileHelper fh, ArrayList list)
    {
        super(c);
        this.context = c;
        this.config = config;
        this.fileHelper = fh;
        // From here on, fileHelper reads its options from the same Settings instance this popup
        // later saves into.
        this.fileHelper.settings = config;
        fileAdapter = null;
        pathAdapter = null;
        volumeItems = null;
        entryList = null;
        startPath = "/";
        selectedVolume = -1;
        sortOrder = FileEntry.SortMode.SORT_BY_NAME_ASCENDING;
        popupView = null;
        inflater = null;
        pendingUpdate = false;

        label = "";
        title = "";
        displayMode = -1;
        folderFirst = -1;
        filterMode = -1;
        sortDirection = -1;
        currentPath = null;

        volumeList = null;
        currentItems = null;

        fileItems = null;
        folderItems = null;

        lastPath = null;

        selectedVolume = -1;
        
        this.currentItems = list;
       
        inflater = LayoutInflater.from(context);
        popupView = inflater.inflate(R.layout.popup_selector, null);
        setContentView(popupView);
        // create a popup window of fixed dimensions
        DisplayMetrics metrics = new DisplayMetrics();
        ((MainActivity)this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The window is 80 pixels smaller than the display in each dimension; for example, a
        // 1080x1920 display gives a 1000x1840 popup.
        this.setWidth(metrics.widthPixels - 80);
        this.setHeight(metrics.heightPixels - 80);
        this.setOutsideTouchable(false);
        // PopupWindow.update() pushes the size and touch settings to the window if it is already
        // showing.
        update();
        this.setOnDismissListener(new PopupWindow.OnDismissListener() {          
           	public void onDismiss() {
                // Dismissing by any route other than the done button, including the arrow icon,
                // reports the explorer closing to MainActivity.
                if (!confirmed) {
                    ((MainActivity)context).SendFileExplorerClosing();
                }
            }
        });
        mainLayout = (RelativeLayout) popupView.findViewById(R.id.mainLayout);
        titleLayout = (RelativeLayout) popupView.findViewById(R.id.titleLayout);

        leftTab = (ImageView) popupView.findViewById(R.id.left_tab);
        rightTab = (ImageView) popupView.findViewById(R.id.right_tab);

        volumeIcon = (ImageView) popupView.findViewById(R.id.volumeIcon);
        volumeIcon.setVisibility(View.GONE);
        toggleButton = (ImageView) popupView.findViewById(R.id.toggleButton);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two layouts swap visibility. mainLayout becomes INVISIBLE rather than GONE,
                // so it keeps its place in the layout.
                if (overlayLayout.getVisibility() != View.VISIBLE) {
                    mainLayout.setVisibility(View.INVISIBLE);
                    overlayLayout.setVisibility(View.VISIBLE);
                }
                else {
                    overlayLayout.setVisibility(View.INVISIBLE);
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        actionIcon = (ImageView) popupView.findViewById(R.id.switchIcon);
        actionIcon.setImageResource(R.drawable.down_arrow);

        actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts starred rows. When optionBox is checked, each starred row is also marked
                // selected. If nothing is starred, the tap is ignored and the popup stays open.
                int perCount = 0;
                for (FileEntry entry : (ArrayList<FileEntry>) currentItems) {
                    if (entry.starred == true) {
                        perCount++;
                        if (optionBox.isChecked()) {
                            entry.selected = true;
                        }
                    }
                }
                if (perCount == 0) {
                    return;
                }
                ((MainActivity)context).alFolderExplorerListItemAll = currentItems;
                dismiss();
            }
        });
        titleText = (TextView) popupView.findViewById(R.id.titleText);
        titleText.setText("Select Files & Folders");
        pathText = (TextView) popupView.findViewById(R.id.pathText);
        countText = (TextView) popupView.findViewById(R.id.counterText);
        countText.setVisibility(View.GONE);

        optionBox = (CheckBox) popupView.findViewById(R.id.optionBox);
        selectAllBox = (CheckBox) popupView.findViewById(R.id.selectAllBox);
        selectAllBox.setOnClickListener(new View.OnClickListener() {    // select all files
            @Override
            public void onClick(View view) {
                if (currentItems == null) return;
                CheckBox chk = (CheckBox)view;
                int perCount = 0;
                for (FileEntry entry : (ArrayList<FileEntry>) currentItems) {
                    // The ".." row is always unstarred, so select-all never counts it and it is
                    // never handed on as a choice.
                    if (entry.name.equals(".."))
                        entry.starred = false;
                    else {
                        entry.starred = chk.isChecked();
                        if (entry.starred) {
                            perCount++;
                        }
                    }
                }
                // Same icon and counter rule as updateCount. For example, 4 starred rows show the
                // up arrow and "(4)".
                if (perCount > 0) {
                    actionIcon.setImageResource(R.drawable.up_arrow);
                    countText.setText("(" + String.valueOf(perCount) + ")");
                }
                else {
                    actionIcon.setImageResource(R.drawable.down_arrow);
                    countText.setText("");
                }
                if (fileAdapter != null) {
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });

        listView = (ListView) popupView.findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                ((MainActivity) context).iListViewScrollState = state;
                if (state == 0 && fileAdapter != null) {
                    fileAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        doneButton = (Button) popupView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
                // Before any navigateTo this is the list the caller passed in, so clearing it
                // empties the caller's list as well.
                if (currentItems != null) {
                    currentItems.clear();
                }
                ((MainActivity)context).setPopupState(MainActivity.PopupState.IDLE);
                // Setting confirmed before dismiss() is what stops the dismiss listener from
                // calling SendFileExplorerClosing.
                confirmed = true;
                dismiss();
           }
        });

        // setupOverlay must run before navigateTo because it loads folderFirst from config. Left
        // at -1, navigateTo would place files before folders.
        setupOverlay();
        applyTheme();

        // With at most one volume, the storage list is skipped and browsing starts at volume 0 in
        // the external storage directory.
        if (this.fileHelper.volumes.volumes.size() <= 1) {
            selectedVolume = 0;
            startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            navigateTo(startPath);
        }
        else {
            showStorageList();
        }
	}

    /**
     * Rebuilds the whole view for path. It resets the header controls, lists the folder into fresh
     * fileItems, folderItems and currentItems, and installs a new adapter and click listener.
     * Stars from the previous folder are not carried over. selectedVolume must be a valid volume
     * index before this is called.
     */
    private void navigateTo(String path) {
        currentPath = path;
        titleText.setText(fileHelper.volumes.getDisplayName(path));
        if (fileHelper.volumes.isOnSdCard(path)) {
            volumeIcon.setImageResource(R.drawable.ic_sd_storage_white_18dp);
        }
        else if (fileHelper.volumes.isOnUsbStorage(path)) {
            volumeIcon.setImageResource(R.drawable.ic_phonelink_ring_white_18dp);
        }
        else {
            volumeIcon.setImageResource(R.drawable.ic_folder_white_18dp);
        }
        volumeIcon.setVisibility(View.VISIBLE);
        toggleButton.setVisibility(View.VISIBLE);
        actionIcon.setVisibility(View.VISIBLE);

        pathText.setText(fileHelper.toDisplayPath(path));
        pathText.setVisibility(View.VISIBLE);
        selectAllBox.setVisibility(View.VISIBLE);
        selectAllBox.setChecked(false);
        optionBox.setVisibility(View.VISIBLE);
        countText.setText("");
        actionIcon.setImageResource(R.drawable.down_arrow);

        currentItems = new ArrayList();
        fileItems = new ArrayList();
        folderItems = new ArrayList();

        File source = new File(path);
        // File.listFiles returns null when the path is not a readable directory. In that case only
        // the ".." row, if any, is shown.
        File[] entries = source.listFiles();
        if (entries != null) {
            try {
                // If sorting throws, the folder is listed again unsorted instead of failing.
                entries = fileHelper.sortFilesForDisplay(entries);
            } catch (Exception e) {
                entries = source.listFiles();
            }
        }

        // At the root of the selected volume, ".." points to "/" and is only added when there is
        // another volume to return to. Deeper down, it points to the real parent folder.
        if (path.equals(fileHelper.volumes.getVolume(selectedVolume).path)) {
            if (fileHelper.volumes.volumes.size() >= 2) {
                FileEntry parentDir = new FileEntry("/", "..", true);
                folderItems.add(parentDir);
            }
        }
        else {
            FileEntry parentDir = new FileEntry(source.getParent(), "..", true);
            folderItems.add(parentDir);
        }
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                File file = entries[i];

                if (!file.isHidden()) {
                    if (file.isDirectory()) {
                        FileEntry item = new FileEntry(file.getAbsolutePath(), file.getName(), true);
                        // For folders, position holds fileHelper.countVisibleFiles(file, false)
                        // rather than a list index.
                        item.position = fileHelper.countVisibleFiles(file, false);

                        folderItems.add(item);
                    }
                    else {
                        FileEntry item = new FileEntry(file.getAbsolutePath(), file.getName(), false);
                        fileItems.add(item);
                    }
                }
            }
        }

        // folderFirst 0 places folders (with ".." first) before files. Any other value places
        // files first, which puts ".." after the last file.
        if (folderFirst == 0) {
            currentItems = (ArrayList)folderItems.clone();
            for (FileEntry itemM0 : (ArrayList<FileEntry>) fileItems) {
                currentItems.add(itemM0);
            }
        } else {
            currentItems = (ArrayList)fileItems.clone();
            for (FileEntry itemM1 : (ArrayList<FileEntry>) folderItems) {
                currentItems.add(itemM1);
            }
        }

        // The adapter shares currentItems, so changes to the starred flags made here appear once
        // notifyDataSetChanged is called.
        fileAdapter = new SelectableExplorerAdapter((MainActivity)context, config, fileHelper, currentItems, selectAllBox, pathText, title, countText, actionIcon);
        listView.setAdapter(fileAdapter);
        // This replaces the storage-list listener that showStorageList may have installed on the
        // same ListView.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // Rows with the hidden flag are opened instead of starred. A "/" path means the
                // ".." row at a volume root, which goes back to the storage list only when there
                // is more than one volume.
                if (((FileEntry) currentItems.get(position)).hidden) {
                    if (((FileEntry) currentItems.get(position)).path.equals("/")) {
                        if (fileHelper.volumes.volumes.size() > 1) {
                            showStorageList();
                        }
                    }
                    else {
                        navigateTo(((FileEntry) currentItems.get(position)).path);
                    }
                }
                else {
                    ((FileEntry) currentItems.get(position)).starred = !((FileEntry) currentItems.get(position)).starred;
                    fileAdapter.notifyDataSetChanged();
                    updateCount();
                }
            }
        });
    }

    /**
     * Colours the two title tabs from resources. The direct-mode colour is used only under the
     * condition in the comment below, and the primary colour in every other case.
     */
    private void applyTheme() {
        Settings config = this.config;
        // The tabs take the direct-mode colour only in station mode when the current connection is
        // set to direct. iCurrentConnProfileId must be a valid index into aoConnProfile.
        if (config.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION && config.aoConnProfile[config.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
            leftTab.setBackgroundColor(context.getResources().getColor(R.color.wifi_direct));
            rightTab.setBackgroundColor(context.getResources().getColor(R.color.wifi_direct));
        } else {
            leftTab.setBackgroundColor(context.getResources().getColor(R.color.primary));
            rightTab.setBackgroundColor(context.getResources().getColor(R.color.primary));
        }
    }

    /**
     * Adds the options overlay, hidden at first, and copies the saved options into fields. The
     * radio groups edit only those fields; nothing reaches config until applyOptions runs.
     */
    private void setupOverlay() {
        overlayLayout = (RelativeLayout) popupView.findViewById(R.id.overlayLayout);
        overlayLayout.setVisibility(View.INVISIBLE);
        overlayView = inflater.inflate(R.layout.popup_overlay, null);
        overlayLayout.addView(overlayView);

        overlayLayout.bringChildToFront(overlayView);

        LinearLayout bodyLayout = (LinearLayout) overlayLayout.findViewById(R.id.bodyLayout);
        bodyLayout.setVisibility(View.GONE);

        Settings config = this.config;
        this.displayMode = config.displayMode;
        this.folderFirst = config.folderFirst;
        this.filterMode = config.filterMode;
        this.sortDirection = config.sortDirection;
        LinearLayout optionLayout = (LinearLayout)popupView.findViewById(R.id.optionLayout);
        RadioGroup orderGroup = (RadioGroup)popupView.findViewById(R.id.rgroupOrder);
        ((RadioButton)orderGroup.getChildAt(this.folderFirst)).setChecked(true);
        orderGroup.setOnCheckedChangeListener(this.folderOrderListener);
        optionLayout.setVisibility(View.VISIBLE);

        modeGroup = (RadioGroup)popupView.findViewById(R.id.rgroupMode);
        typeGroup = (RadioGroup)popupView.findViewById(R.id.rgroupType);
        modeGroup.clearCheck();
        typeGroup.clearCheck();
        // filterMode spans two radio groups: 0 and 1 select children of modeGroup, and 2 and 3
        // select children of typeGroup. Any other value leaves both groups unchecked.
        if (this.filterMode == 0) ((RadioButton)modeGroup.getChildAt(0)).setChecked(true);
        else if (this.filterMode == 1) ((RadioButton)modeGroup.getChildAt(1)).setChecked(true);
        else if (this.filterMode == 2) ((RadioButton)typeGroup.getChildAt(0)).setChecked(true);
        else if (this.filterMode == 3) ((RadioButton)typeGroup.getChildAt(1)).setChecked(true);
        modeGroup.setOnCheckedChangeListener(this.modeListener);
        typeGroup.setOnCheckedChangeListener(this.typeListener);

        RadioGroup directionGroup = (RadioGroup)popupView.findViewById(R.id.rgroupSort);
        ((RadioButton)directionGroup.getChildAt(this.sortDirection)).setChecked(true);
        directionGroup.setOnCheckedChangeListener(this.directionListener);

        Button cancelButton = (Button)overlayLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        });

        Button applyButton = (Button)overlayLayout.findViewById(R.id.applyButton);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayLayout.setVisibility(View.INVISIBLE);
                mainLayout.setVisibility(View.VISIBLE);
                // Saves the edited options and lists the current folder again so the new order
                // takes effect. The overlay can be opened only through toggleButton, which
                // showStorageList hides, so currentPath is a folder path here.
                applyOptions();
            }
        });
    }

    /**
     * Lists volumes in the same order as fileHelper.volumes.volumes, so a clicked row's position is
     * the volume index. currentPath is emptied, and toggleButton stays hidden while this list
     * shows.
     */
    private void showStorageList() {
        // currentPath is emptied while volumes are listed.
        currentPath = "";
        volumeIcon.setVisibility(View.GONE);
        toggleButton.setVisibility(View.INVISIBLE);
        selectAllBox.setVisibility(View.GONE);
        optionBox.setVisibility(View.GONE);
        actionIcon.setVisibility(View.INVISIBLE);

        titleText.setText("Select storage");
        pathText.setVisibility(View.GONE);

        // The list object is reused across calls, so it is cleared rather than replaced.
        if (volumeList == null)
            volumeList = new ArrayList();
        else
            volumeList.clear();

        for (StorageVolume2 item : (ArrayList<StorageVolume2>) fileHelper.volumes.volumes) {
            String volumeName = fileHelper.volumes.getDisplayName(item.path);
            String driveInfo = "";
            // Drive info is built only when the free size is known (not negative) and the total is
            // above zero, which also avoids dividing by zero. For example, freeBytes 3 and
            // totalBytes 8 give 300 / 8 = 37.5, so usedPc is 38.
            if ((item.freeBytes >= 0) && (item.totalBytes > 0)) {
                long usedPc = Math.round((double) (item.freeBytes * 100) / item.totalBytes);
                driveInfo = "Free: " + StorageFileHelper.formatFileSize(item.freeBytes) +
                        "/" + StorageFileHelper.formatFileSize(item.totalBytes) + " (" + usedPc + "%)";
            }
            // The drive-info text goes in the path argument and the volume's display name in the
            // name argument.
            FileEntry entry = new FileEntry(driveInfo, volumeName, true);
            volumeList.add(entry);
        }
        StorageListAdapter adapter = new StorageListAdapter((MainActivity)context, volumeList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                // selectedVolume must be set before navigateTo, which compares the path with this
                // volume's root.
                selectedVolume = position;
                navigateTo(fileHelper.volumes.getVolume(position).path);
            }
        });
    }

    /**
     * Counts the starred rows in currentItems and updates the arrow icon and counter. For example,
     * 3 starred rows show the up arrow and "(3)", and 0 shows the down arrow and an empty counter.
     */
    private void updateCount() {
        long iFileSelected = 0;

        for (FileEntry item : (ArrayList<FileEntry>) currentItems)
            if (item.starred)
                iFileSelected++;

        if (iFileSelected == 0) {
            actionIcon.setImageResource(R.drawable.down_arrow);
            countText.setText("");
        }
        else if (iFileSelected >= 1) {
            actionIcon.setImageResource(R.drawable.up_arrow);
            countText.setText("(" + String.valueOf(iFileSelected) + ")");
        }
    }

    /**
     * Writes the folder-order, filter and sort fields into config and saves each one, then resets
     * the selection display. It re-enters navigateTo with currentPath, so the fresh listing drops
     * any stars.
     */
    public void applyOptions() {
        Settings config1 = this.config;
        config1.folderFirst = this.folderFirst;
        config1.filterMode = this.filterMode;
        config1.sortDirection = this.sortDirection;
        config1.saveFolderFirst();
        config1.saveFilterMode();
        config1.saveSortDirection();
        countText.setText("");
        selectAllBox.setChecked(false);
        navigateTo(this.currentPath);
    }

    private RelativeLayout titleLayout;
    /**
     * Records only the field. radioOrder0 gives 1 (files first) and radioOrder1 gives 0 (folders
     * first), as navigateTo reads them after applyOptions.
     */
    private RadioGroup.OnCheckedChangeListener folderOrderListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioOrder0:
                    folderFirst = 1;
                    break;
                case R.id.radioOrder1:
                    folderFirst = 0;
                    break;
                default:
            }
        }
    };

    /**
     * Selecting a mode option clears typeGroup. Its listener is detached during the clear so that
     * the clear cannot invoke typeListener.
     */
    private RadioGroup.OnCheckedChangeListener modeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioDisplay0:
                    filterMode = 0;
                    typeGroup.setOnCheckedChangeListener(null);
                    typeGroup.clearCheck();
                    typeGroup.setOnCheckedChangeListener(typeListener);
                    break;
                case R.id.radioDisplay1:
                    filterMode = 1;
                    typeGroup.setOnCheckedChangeListener(null);
                    typeGroup.clearCheck();
                    typeGroup.setOnCheckedChangeListener(typeListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Mirror of modeListener: a type choice sets filterMode to 2 or 3 and clears modeGroup with
     * modeListener detached. Together, the two groups act as one four-way choice.
     */
    private RadioGroup.OnCheckedChangeListener typeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioType0:
                    filterMode = 2;
                    modeGroup.setOnCheckedChangeListener(null);
                    modeGroup.clearCheck();
                    modeGroup.setOnCheckedChangeListener(modeListener);
                    break;
                case R.id.radioType1:
                    filterMode = 3;
                    modeGroup.setOnCheckedChangeListener(null);
                    modeGroup.clearCheck();
                    modeGroup.setOnCheckedChangeListener(modeListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the chosen direction, 0 or 1, until applyOptions saves it to config, which fileHelper
     * also holds as its settings.
     */
    private RadioGroup.OnCheckedChangeListener directionListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.radioSort0:
                    sortDirection = 0;
                    break;
                case R.id.radioSort1:
                    sortDirection = 1;
                    break;
                default:
            }
        }
    };
}
