/*
 * Shows the sync folders in a popup, one row per TargetFolderItem, with its title, a sync folder
 * icon and its path as returned by oUtil.GetFixStorageNameFolderFilePath. Each time a row is
 * built, the folder path is checked on disk; a folder that no longer exists has its title drawn in
 * red with [missing] appended.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterPopupSyncFolders extends ArrayAdapter<String> {

    //---member variables---
    private final Activity context;
    private final Settings oSettings;
    private final Util oUtil;
    private MainActivity oMainActivity;
    private ArrayList<TargetFolderItem> alSyncFolderItem = null;


    //---constructor---
    public ListAdapterPopupSyncFolders(Activity context, Settings settings, Util util, ArrayList<TargetFolderItem> alTargetFolderItem) {

        // The base class gets list_item_watch_folders, but getView inflates
        // popup_watch_folder_list_item for each row.
        super(context, R.layout.list_item_watch_folders);
        this.context = context;
        this.oSettings = settings;
        this.oUtil = util;
        alSyncFolderItem = alTargetFolderItem;
    }

    @Override
    public int getCount() {
        // The count comes from alSyncFolderItem, not from the base adapter's String items.
        return alSyncFolderItem.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        //---inflate the row with the owning activity's inflater---
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.popup_watch_folder_list_item, null, true);

        TextView txtDisplayName = (TextView) rowView.findViewById(R.id.txtDisplayName);
        ImageView icoFile = (ImageView) rowView.findViewById(R.id.icofile);
        TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);

        File file = new File(alSyncFolderItem.get(position).szFolderPath);

        // The check runs on every getView, so a folder deleted while the popup is open shows as
        // missing after the next redraw; for example, a title Photos becomes Photos [missing] in
        // red.
        if(!file.exists()) {

            txtDisplayName.setTextColor(Color.RED);
            txtDisplayName.setText(alSyncFolderItem.get(position).szTitle + " [missing]");
        }
        else {

            txtDisplayName.setText(alSyncFolderItem.get(position).szTitle);
        }

        icoFile.setImageResource(R.drawable.folder_sync_32x32);
        // The path passes through oUtil before it is shown, rather than being displayed raw.
        txtPath.setText(oUtil.GetFixStorageNameFolderFilePath(alSyncFolderItem.get(position).szFolderPath));

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
