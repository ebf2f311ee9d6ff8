package com.bridevan.paw;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Options task of the explorer screens. Started with start(); it does the host's background part on
 * this thread and then runs the host's reload on the UI thread:
 * - the sort screens (SendFileExplorerActivity, ShowAppsItemsActivity, ShowTargetFoldersActivity)
 *   get the sort chooser; the choice is saved in Settings.sortMode/sortOrder and the list is sorted
 *   again (refreshList / updateCategory);
 * - the send buttons of SendFolderExplorerActivity and ShowFolderItemsActivity do what the screen's
 *   menu Send does;
 * - MoveItemsExplorerActivity re-reads the volumes and shows its storage chooser;
 * - SyncFolderExplorerActivity and WatchFolderExplorerActivity reload the current folder.
 * The three flags are the caller's; none of the hosts' work depends on them.
 */
public class ScanTask extends Thread {
    private static final String[] SORT_LABELS = {
            "Date (oldest first)", "Date (newest first)",
            "Name (A to Z)", "Name (Z to A)",
            "Size (smallest first)", "Size (largest first)",
            "Type (A to Z)", "Type (Z to A)"};

    private final Activity host;

    public ScanTask(Activity host, Boolean first, Boolean second, Boolean third) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host instanceof MoveItemsExplorerActivity) {
            // The volume list is read again so a card inserted or removed since is shown.
            ((MoveItemsExplorerActivity) host).fileHelper.volumes.refreshVolumes();
        }

        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (host instanceof SendFileExplorerActivity) {
                    chooseSort(((SendFileExplorerActivity) host).settings);
                } else if (host instanceof ShowAppsItemsActivity) {
                    chooseSort(((ShowAppsItemsActivity) host).sessionState);
                } else if (host instanceof ShowTargetFoldersActivity) {
                    chooseSort(((ShowTargetFoldersActivity) host).sessionState);
                } else if (host instanceof ShowFolderItemsActivity) {
                    host.onOptionsItemSelected(((ShowFolderItemsActivity) host).optionsMenu.findItem(R.id.send));
                } else if (host instanceof SendFolderExplorerActivity) {
                    host.onOptionsItemSelected(((SendFolderExplorerActivity) host).optionsMenu.findItem(R.id.menu_refresh));
                } else if (host instanceof MoveItemsExplorerActivity) {
                    ((MoveItemsExplorerActivity) host).showStorageList();
                } else if (host instanceof SyncFolderExplorerActivity) {
                    ((SyncFolderExplorerActivity) host).refreshFolder();
                } else if (host instanceof WatchFolderExplorerActivity) {
                    ((WatchFolderExplorerActivity) host).reloadFolder();
                }
            }
        });
    }

    private void chooseSort(final Settings settings) {
        new AlertDialog.Builder(host)
                .setTitle("Sort by")
                // Apps sort by date, name or size only (FileItem has no type key).
                .setSingleChoiceItems(host instanceof ShowAppsItemsActivity ? java.util.Arrays.copyOf(SORT_LABELS, 6) : SORT_LABELS,
                        settings.sortMode * 2 + settings.sortOrder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.sortMode = which / 2;
                        settings.sortOrder = which % 2;
                        settings.saveSortMode();
                        settings.saveSortOrder();
                        dialog.dismiss();
                        reload();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void reload() {
        if (host instanceof SendFileExplorerActivity)
            ((SendFileExplorerActivity) host).refreshList();
        else if (host instanceof ShowAppsItemsActivity)
            ((ShowAppsItemsActivity) host).refreshList();
        else if (host instanceof ShowTargetFoldersActivity)
            ((ShowTargetFoldersActivity) host).updateCategory();
    }
}
