/*
 * Builds one row per storage volume, showing its name, its path and an icon for internal, SD card
 * or USB storage. Each constructor ties the adapter to exactly one host activity and leaves the
 * other four references null. getView checks these references in a fixed order to find the
 * inflater, the hint color and the volume list. The row position indexes both the items list and
 * the host helper's volumes, so the two must keep the same order and length.
 */
package com.bridevan.paw;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class StorageListAdapter extends ArrayAdapter {
    private MainActivity mainActivity = null;
    private SendFileActivity sendFileActivity = null;
    private MoveItemsExplorerActivity moveItemsActivity = null;
    private SyncFolderExplorerActivity syncFolderActivity = null;
    private WatchFolderExplorerActivity watchFolderActivity = null;
    /**
     * Shares the list object passed in or held by the activity, so changes the activity makes to
     * it show on the next redraw.
     */
    public ArrayList items;

    public StorageListAdapter(MainActivity activity, ArrayList items) {
        // No backing list is given to ArrayAdapter here. The row count and row contents come from
        // items through the overrides below.
        super(activity, R.layout.storage_list_row);
        this.mainActivity = activity;
        this.items = items;
    }

    public StorageListAdapter(SendFileActivity activity) {
        super(activity, R.layout.storage_list_row);
        this.sendFileActivity = activity;
        this.items = activity.items;
    }

    public StorageListAdapter(MoveItemsExplorerActivity activity) {
        super(activity, R.layout.storage_list_row);
        this.moveItemsActivity = activity;
        this.items = activity.storageItems;
    }

    public StorageListAdapter(SyncFolderExplorerActivity activity) {
        super(activity, R.layout.storage_list_row);
        this.syncFolderActivity = activity;
        this.items = activity.storageItems;
    }

    public StorageListAdapter(WatchFolderExplorerActivity activity) {
        super(activity, R.layout.storage_list_row);
        this.watchFolderActivity = activity;
        this.items = activity.storageItems;
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call and ignores the recycled view passed in.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = null;

        if (this.mainActivity != null) {
            inflater = this.mainActivity.getLayoutInflater();
        } else if (this.sendFileActivity != null) {
            inflater = this.sendFileActivity.getLayoutInflater();
        } else if (this.moveItemsActivity != null) {
            inflater = this.moveItemsActivity.getLayoutInflater();
        } else if (this.syncFolderActivity != null) {
            inflater = this.syncFolderActivity.getLayoutInflater();
        } else if (this.watchFolderActivity != null) {
            inflater = this.watchFolderActivity.getLayoutInflater();
        }

        View rowView = inflater.inflate(R.layout.storage_list_row, null, true);

        // Names are drawn in white, and paths in the hintText color from the host's resources.
        TextView text = (TextView) rowView.findViewById(R.id.storageRow_nameText);
        text.setTextColor(Color.WHITE);

        TextView pathText = (TextView) rowView.findViewById(R.id.storageRow_pathText);

        if (this.mainActivity != null) {
            pathText.setTextColor(this.mainActivity.getResources().getColor(R.color.hintText));
        } else if (this.sendFileActivity != null) {
            pathText.setTextColor(this.sendFileActivity.getResources().getColor(R.color.hintText));
        } else if (this.moveItemsActivity != null) {
            pathText.setTextColor(this.moveItemsActivity.getResources().getColor(R.color.hintText));
        } else if (this.syncFolderActivity != null) {
            pathText.setTextColor(this.syncFolderActivity.getResources().getColor(R.color.hintText));
        } else if (this.watchFolderActivity != null) {
            pathText.setTextColor(this.watchFolderActivity.getResources().getColor(R.color.hintText));
        }
        ImageView icon = (ImageView) rowView.findViewById(R.id.storageRow_sidebarImage);

        text.setText(((FileEntry)items.get(position)).name);
        pathText.setText(((FileEntry)items.get(position)).path);

        // A lone volume hides its separator line. With two or more volumes, every row keeps its
        // separator, including the last.
        if (items.size() == 1) {
            rowView.findViewById(R.id.storageRow_separator).setVisibility(View.INVISIBLE);
        }

        StorageVolume2.StorageType volumeType = null;

        // getVolume(position) must return a volume for every row index, e.g. five items need five
        // volumes in the same order.
        if (this.mainActivity != null) {
            volumeType = this.mainActivity.oStorageFileHelper.volumes.getVolume(position).type;
        } else if (this.sendFileActivity != null) {
            volumeType = this.sendFileActivity.helper.volumes.getVolume(position).type;
        } else if (this.moveItemsActivity != null) {
            volumeType = this.moveItemsActivity.fileHelper.volumes.getVolume(position).type;
        } else if (this.syncFolderActivity != null) {
            volumeType = this.syncFolderActivity.utils.volumes.getVolume(position).type;
        } else if (this.watchFolderActivity != null) {
            volumeType = this.watchFolderActivity.fileBrowser.volumes.getVolume(position).type;
        }

        // Any type other than these three leaves the icon as inflated from the layout.
        if (volumeType == StorageVolume2.StorageType.Internal) {
            icon.setImageResource(R.drawable.icon_internal_storage);
        } else if (volumeType == StorageVolume2.StorageType.SDCard) {
            icon.setImageResource(R.drawable.icon_sdcard);
        } else if (volumeType == StorageVolume2.StorageType.UsbMassStorage) {
            icon.setImageResource(R.drawable.icon_usb_storage);
        }

        return rowView;
    }
}
