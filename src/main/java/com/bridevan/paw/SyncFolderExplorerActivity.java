package com.bridevan.paw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;


import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user browse storage volumes and star subfolders, then registers the starred folders as
 * Sync folders in Settings. currentPath is "" while the storage list is shown and holds a
 * folder path otherwise.
 */
public class SyncFolderExplorerActivity extends AppCompatActivity {
    public StorageFileHelper utils = null;
    public Settings settings = null;

    private ArrayList paths = null;
    private ArrayList entries = null;
    private String rootPath = "/";
    private TextView titleText;
    private TextView infoText;
    private TextView pathText;
    Menu optionsMenu;
    private ImageView iconView;
    private ListView listView;
    private ImageView scanButton;
    private String currentPath;
    private SyncFolderAdapter fileAdapter = null;
    private String defaultPath = "";
    private String pendingUriText = null;  // Keep new URI requested for the SAF
    private ArrayList<TargetFolderItem> folderItems = new ArrayList<TargetFolderItem>();  // List of existing Sync folder entries
    private Uri treeUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sync_select_folder);
        View rootView = getWindow().getDecorView();
        rootView.setBackgroundColor(getResources().getColor(R.color.colorWindowSyncFolderExploreBackground));

        // Set action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle("Add Sync Folder");  // set title text

        // Instantiate helper
        utils = new StorageFileHelper(this);

        // Load user settings
        settings = new Settings(this);
        settings.ReloadAll();
        utils.settings = settings;  // set settings for help functions

        // Access to off-view objects
        titleText = (TextView) findViewById(R.id.titleText);
        infoText = (TextView) findViewById(R.id.infoText);
        pathText = (TextView) findViewById(R.id.pathText);
        iconView = (ImageView) findViewById(R.id.iconView);

        // Set handler for the scan button
        scanButton = (ImageView) findViewById(R.id.navButtonRefresh);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startScan(false, false, false);
            }
        });
        listView = (ListView) findViewById(R.id.fileList);

        // Show volume list or open default folder directly?
        if (utils.volumes.volumes.size() > 1) {
            scanButton.setVisibility(View.INVISIBLE);
            showStorageList();
        } else {
            selectedIndex = 0;
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            openFolder(rootPath);
        }
    }


    // Reload the Sync folder entries from the settings
    private void clearPendingItems() {
        // Load stored files
        folderItems.clear();  // clear buffer
        // syncFolderPaths and syncFolderFlags are parallel lists read at the same index, so both
        // must hold at least syncFolderCount items.
        for(int j = 0; j<settings.iSyncFolderPathCount; j++) {
            TargetFolderItem item = new TargetFolderItem();
            item.szFolderPath = settings.alSyncFolderPath.get(j);
            // Takes the last path segment: "/storage/emulated/0/DCIM" gives "DCIM". With no '/', p
            // is 0 and the whole path is used.
            int p = item.szFolderPath.lastIndexOf('/')+1;
            item.szTitle = item.szFolderPath.substring(p);
            item.iImgId = R.drawable.sync_add_folder;
            item.bIsEnabled = settings.alSyncFolderIsEnabled.get(j);
            item.bShowRemove = false;
            folderItems.add(item);
        }
    }


    // Scan Sync folders
    private void startScan(Boolean recursive, Boolean clearEntries, Boolean isHidden) {
        // Execute scan task
        new ScanTask(this, recursive, clearEntries, isHidden).start();
    }


    // Display a list of available storage to choose from
    public ArrayList storageItems = null;
    private void showStorageList() {
        // The empty path marks storage-list mode; onBackPressed tests for it.
        currentPath = "";
        iconView.setVisibility(View.GONE);
        scanButton.setVisibility(View.GONE);
        titleText.setText("Select storage");
        infoText.setVisibility(View.GONE);
        pathText.setVisibility(View.GONE);
        if (storageItems == null) {
            storageItems = new ArrayList();
        } else {
            storageItems.clear();
        }
        for (StorageVolume2 volume : (ArrayList<StorageVolume2>) utils.volumes.volumes) {
            String infoText = "";
            String displayPath = utils.volumes.getDisplayName(volume.path);
            // A negative freeBytes or a zero totalBytes leaves the info text empty, which also
            // avoids dividing by zero.
            if (volume.freeBytes >= 0 && volume.totalBytes > 0) {
                // The percentage is multiplied in long before the cast and then rounded: 3 free of
                // 8 total gives 300/8 = 37.5, shown as 38%.
                infoText = "Free: " + StorageFileHelper.formatFileSize(volume.freeBytes) + "/" + StorageFileHelper.formatFileSize(volume.totalBytes) + " (" + Math.round((double) (volume.freeBytes * 100L) / volume.totalBytes) + "%)";
            }
            FileEntry item = new FileEntry(infoText, displayPath, true);
            storageItems.add(item);
        }
        final StorageListAdapter adapter = new StorageListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set before openFolder, which uses it to find this volume's root for the ".."
                // entry.
                selectedIndex = position;
                openFolder(utils.volumes.getVolume(position).path);
            }
        });
    }


    // Index of selected storage entry to open
    private int selectedIndex = -1;
    private int lastIndex = -1;
    private int anchorIndex = -1;
    private int resultIndex = -1;
    private int fallbackIndex = -1;
    public ArrayList<FileEntry> displayItems = null;  // Displayed items
    public ArrayList<FileEntry> listItems = null;  // Raw folder items


    // Refresh list items
    public void refreshFolder() {
        openFolder(currentPath);
    }


    // Receive the path
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // With no result Intent, the URI falls back to the text kept in pendingUriText.
        if ((resultCode == Activity.RESULT_OK)) {
            if (resultData != null) {
                treeUri = resultData.getData();
            } else {
                // Retrieve URI from string if resultData is null
                treeUri = Uri.parse(pendingUriText);
            }
            // Ignore if primary storage or if root has not been selected
            if (!treeUri.toString().toUpperCase().contains("PRIMARY%3A") && treeUri.toString().toUpperCase().endsWith("%3A")) {
                // Make sure correct storage root has been selected as URL
                String storageRoot = utils.getStorageRootFor(utils.volumes.getVolume(selectedIndex).path);
                // The grant is accepted only for a non-primary tree URI ending in an encoded
                // colon, that is a volume root, and only when a storage root is found. Every other
                // outcome falls through to the error path below.
                if (storageRoot != null) {
                    // OK
                    settings.DbAddNewSAFMapPathUri(storageRoot, treeUri.toString());
                    // Persisting the grant keeps read and write access after the app restarts.
                    getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // Refresh current folder
                    if (new File(currentPath).isDirectory()) {
                        openFolder(currentPath);
                    }
                    // Returning here skips the MainActivity redirect and the error snackbar.
                    return;
                }
            }
        }

        // SAF not used or does not have write permission
        startActivity(new Intent(this, MainActivity.class));
        StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect SD card root directory");
    }


    @Override
    public void onBackPressed() {
        // An empty path means the storage list is showing, so Back leaves the explorer.
        if (currentPath.equals("")) {
            // Open sync folder activity
            Intent intent = new Intent(this, TargetFoldersActivity.class);
            intent.putExtra("TargetFolderType", "SyncFolder");

            startActivity(intent);
        } else {
            // At a volume root, Back returns to the storage list only when more than one root
            // exists.
            if (currentPath.equals(utils.volumes.getVolumePaths().get(selectedIndex))) {
                if (utils.volumes.getVolumePaths().size() > 1) {
                    showStorageList();
                } else {
                    // Open sync folder activity
                    Intent intent = new Intent(this, TargetFoldersActivity.class);
                    intent.putExtra("TargetFolderType", "SyncFolder");
                    startActivity(intent);
                }
                return;
            }
            File currentFolder = new File(currentPath);
            // If the folder no longer exists, Back leaves the explorer instead of climbing to its
            // parent.
            if (currentFolder.exists()) {
                // Open parent path
                currentPath = currentFolder.getParent();
                openFolder(currentPath);
            } else {
                // Open Sync folder import
                Intent intent = new Intent(this, TargetFoldersActivity.class);
                intent.putExtra("TargetFolderType", "SyncFolder");
                startActivity(intent);
            }
        }
    }


    // Open a folder and list its subfolders
    private void openFolder(String path) {
        // Open folder at specific path
        File reference = null;

        currentPath = path;

        titleText.setText(utils.volumes.getDisplayName(path));
        if (!utils.volumes.isOnSecondaryVolume(path)) {
            iconView.setImageResource(R.drawable.storage_internal);
        } else if (utils.volumes.isOnSecondaryVolume(path)) {
            iconView.setImageResource(R.drawable.storage_sdcard);
        } else {
            iconView.setImageResource(R.drawable.storage_usb);
        }
        iconView.setVisibility(View.VISIBLE);

        pathText.setText(utils.toDisplayPath(path));
        pathText.setVisibility(View.VISIBLE);

        scanButton.setVisibility(View.VISIBLE);


        // Action button
        if (optionsMenu != null) {
            // optionsMenu stays null until onCreateOptionsMenu has run. Index 1 assumes the
            // inflated menu holds at least two items.
            MenuItem itemButton = optionsMenu.getItem(1);  // action button
            itemButton.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_add_sync_folder));
        }

        // Browse folder list
        displayItems = new ArrayList<FileEntry>();  // Display items
        listItems = new ArrayList<FileEntry>();  // Raw real items

        // Get current folder content
        File currentFolder = new File(path);
        // listFiles returns null when the path is not a readable directory. The list then shows
        // only "..".
        File[] files = currentFolder.listFiles();  // retrieve file list

        // Sort for display
        if (files != null) {
            // If sorting throws, the folder is listed again and shown unsorted.
            try {
                // Sort for display (files must exist, otherwise exception)
                files = utils.sortFilesForDisplay(files);
            } catch (Exception ex) {
                // Fail to sort: get files unsorted
                files = currentFolder.listFiles();  // retrieve file list
            }
        }

        // Add 'previous folder' option
        reference = new File(path);
        String parentPath = reference.getParent();
        // At the volume root, ".." points to "/". The click handler treats that path as the signal
        // to show the storage list rather than open a folder.
        if (path.equals(utils.volumes.getVolume(selectedIndex).path)) {
            FileEntry item = new FileEntry("/", "..", true);
            listItems.add(item);
        } else {
            FileEntry item = new FileEntry(parentPath, "..", true);
            listItems.add(item);
        }

        // Add folders
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Get file entry
                File file = files[i];

                // Do not add is hidden
                if (file.isHidden()) {
                    continue;
                }

                // Show subfolders only
                if (file.isDirectory()) {
                    FileEntry item = new FileEntry(file.getAbsolutePath(), file.getName() + "/", true, 0L, file.lastModified());
                    listItems.add(item);
                }
            }

        }

        // Copy items for display
        displayItems = (ArrayList) listItems.clone();

        // Set custom adapter
        fileAdapter = new SyncFolderAdapter(this, settings, utils, displayItems);
        listView.setAdapter(fileAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entries whose hidden flag is set are navigated into. Any other entry has its
                // starred mark toggled to select it for adding.
                if ((displayItems.get(position).hidden)) {
                    // Do not open the app folder
                    if ((displayItems.get(position).path.equals(utils.volumes.getVolume(0).path + "/MobileSync App")))
                        return;

                    // "/" comes only from the ".." entry at a volume root.
                    if (displayItems.get(position).path.equals("/")) {
                        // Do not show storage list if only one volume available
                        if (utils.volumes.volumes.size() > 1) {
                            showStorageList();
                        } else {
                            // Open sync folder activity
                            Intent intent = new Intent(SyncFolderExplorerActivity.this, TargetFoldersActivity.class);
                            intent.putExtra("TargetFolderType", "SyncFolder");

                            startActivity(intent);
                        }
                        return;  // Don't open root
                    }
                    // Open selected folder
                    openFolder(displayItems.get(position).path);
                } else {
                    // Starred entries are the ones registered when the add action is chosen.
                    displayItems.get(position).starred = !displayItems.get(position).starred;
                    fileAdapter.notifyDataSetChanged();
                }
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sync_folder_select, menu);

        optionsMenu = menu;
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.action_help:
                utils.showMessageDialog("[Help] Add sync folders", "Select target sync folder(s) below and confirm.");
                return true;

            case R.id.navButtonAdd:
                // Loop through all displayed items for selection
                clearPendingItems();  // No double entries
                // clearPendingItems has just reloaded folderItems from settings, so the duplicate
                // check below sees the stored list.
                if (displayItems != null && displayItems.size() > 0) {
                    Boolean modified = false;
                    for (FileEntry entry : displayItems) {
                        if (entry.starred) {
                            // Check if entry exists in the watch folder list
                            for (String path : settings.alUploadFolderPath) {
                                // A starred path that is already a Watch folder stops the whole
                                // add. Entries registered earlier in this loop stay saved.
                                if (path.equals(entry.path)) {
                                    utils.showMessageDialog("[Help] Add Sync folders", "Fail to set <strong>" + utils.toDisplayPath(path) + "</strong> as Sync folder because it is already assigned as Watch folder.");
                                    return true;  // break out, with error
                                }
                            }

                            File reference = new File(entry.path);
                            addEntry:
                            {
                                // Skip folders located directly in the root directory
                                try {
                                    // Folders whose parent is settings.oDownloadFolderPath are skipped. If
                                    // getParentFile or oDownloadFolderPath is null, the exception is swallowed
                                    // and the entry goes on to the duplicate check.
                                    if (reference.getParentFile().getAbsolutePath().equals(settings.oDownloadFolderPath.getAbsolutePath())) {
                                        break addEntry;
                                    }
                                } catch (Exception ex) {
                                    // Silent catch - do nothing
                                }

                                // Check if path already exists
                                Boolean matched = false;
                                // Duplicates are detected by exact absolute-path match only.
                                for (int j = 0; j < folderItems.size(); j++) {
                                    TargetFolderItem match = folderItems.get(j);
                                    if (match.szFolderPath.equals(reference.getAbsolutePath())) {
                                        matched = true;
                                        break;
                                    }
                                }

                                // Add entry if not matched
                                if (!matched) {
                                    // Add entry
                                    TargetFolderItem newEntry = new TargetFolderItem();
                                    newEntry.szFolderPath = reference.getAbsolutePath();
                                    int p = newEntry.szFolderPath.lastIndexOf('/') + 1;
                                    newEntry.szTitle = newEntry.szFolderPath.substring(p);
                                    newEntry.iImgId = R.drawable.sync_add_folder;
                                    newEntry.bIsEnabled = true;
                                    newEntry.bShowRemove = false;
                                    folderItems.add(newEntry);

                                    // Register as sync folder
                                    settings.alSyncFolderPath.add(reference.getAbsolutePath());
                                    // The flag is added right after the path to keep both lists
                                    // index-aligned.
                                    settings.alSyncFolderIsEnabled.add(true);

                                    // Save updates
                                    settings.SaveSyncFolderInfo();
                                    // Settings are saved after each added folder, not once after
                                    // the loop.
                                    settings.SaveAllToPubCfgFileEnc();
                                }
                            }

                            // Set flag
                            modified = true;
                        }
                    }  // loop

                    // modified is set for every starred entry, even one skipped or already
                    // present, so any selection leads back to the Sync folder list.
                    if (modified) {
                        // Open sync folder activity
                        Intent intent = new Intent(this, TargetFoldersActivity.class);
                        intent.putExtra("TargetFolderType", "SyncFolder");

                        startActivity(intent);
                    }
                }
                // break rather than return, so the base class also sees this item.
                break;

            case android.R.id.home:

                // Open sync folder activity
                Intent intent = new Intent(this, TargetFoldersActivity.class);
                intent.putExtra("TargetFolderType", "SyncFolder");

                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
