/*
 * Shows the watched folders as a grid; each cell has the folder name with its item count, a type
 * icon, a removable-storage marker, a checkbox and a thumbnail. Each FolderItem's bIsChecked is
 * the one selection state. A tap on the checkbox or on the thumbnail flips it, and UpdateMenuIcon
 * then recounts the checked items to recolour the first menu item of the hosting
 * WatchFolderShowFoldersGridActivity. Cells are recycled through a Holder kept in the view tag, so
 * every per-position value is set again on each bind. Thumbnails come from a cache file found by
 * file name, or else from a background ThumbnailTask.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class GridAdapterWatchFolderShowFolders extends BaseAdapter {
    /**
     * Width and height in pixels passed to ThumbnailTask for each folder thumbnail.
     */
    private static final int iHeight = 150;
    private static final int iWidth = 150;

    private Util oUtil = null;
    private Settings oSettings = null;
    ArrayList<FolderItem> alTargetFolders = null;
    Context oContext;

    private int iGridCellWidth;
    private static LayoutInflater inflater = null;

    public GridAdapterWatchFolderShowFolders(Context oContext, Settings oSettings, Util oUtil, ArrayList<FolderItem> alTargetFolders, int iGridCellWidth) {
        this.oContext = oContext;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.alTargetFolders = alTargetFolders;
        this.iGridCellWidth = iGridCellWidth;

        inflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return alTargetFolders.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView txtFolderName;
        CheckBox chkSelect;
        ImageView icoThumbnail;
        ImageView icoType;
        ImageView icoBG;
        ImageView icoSD;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;
        View view = v;

        // A new cell is inflated and its child views looked up once, then the Holder is stored in
        // the tag. A recycled cell gets the same Holder back, which avoids repeated findViewById
        // calls.
        if (view == null) {
            view = inflater.inflate(R.layout.grid_cell_show_watch_folder_folders, null);

            holder = new Holder();

            holder.txtFolderName = (TextView) view.findViewById(R.id.txtFolderName);

            holder.chkSelect = (CheckBox) view.findViewById(R.id.chkSelect);

            holder.icoThumbnail = (ImageView) view.findViewById(R.id.icoThumbnail);

            holder.icoType = (ImageView) view.findViewById(R.id.icoType);

            holder.icoSD = (ImageView) view.findViewById(R.id.icoSD);

            view.setTag(holder);
        } else
            holder = (Holder) view.getTag();

        // Clears the thumbnail so a recycled cell does not keep showing the previous folder's
        // image while the new one loads. It also stays clear when this folder gets no thumbnail.
        holder.icoThumbnail.setImageResource(0);

        if (alTargetFolders.get(position).szFolderType.equals("image"))
            holder.icoType.setImageResource(R.drawable.image_64);
        else if (alTargetFolders.get(position).szFolderType.equals("video"))
            holder.icoType.setImageResource(R.drawable.video_64);
        else if (alTargetFolders.get(position).szFolderType.equals("audio"))
            holder.icoType.setImageResource(R.drawable.audio_64);
        holder.icoType.setVisibility(View.VISIBLE);

        if (oUtil.IsFileOrFolderInRemovableStorage(alTargetFolders.get(position).szFullPath))
            holder.icoSD.setVisibility(View.VISIBLE);
        else
            holder.icoSD.setVisibility(View.INVISIBLE);

        // The label is the possibly shortened name plus the count. For example, a folder "Camera"
        // with lItemCount 42 shows "Camera (42)".
        holder.txtFolderName.setText(oUtil.GetEllipsisText(alTargetFolders.get(position).szFolderName) + " (" + String.valueOf(alTargetFolders.get(position).lItemCount) + ")");

        // Set checkbox
        holder.chkSelect.setBackgroundColor(Color.rgb(170, 78, 0));
        // The position is stored as the view id, so the click listener can find which FolderItem
        // to flip. It is reassigned on every bind, so a recycled checkbox points at its current
        // position.
        holder.chkSelect.setId(position);
        holder.chkSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox chkSelect = (CheckBox) v;
                int id = chkSelect.getId();

                // The new value comes from the model, not from the box's own toggled state. The
                // box is then forced to match, which keeps the two equal.
                if (alTargetFolders.get(id).bIsChecked) {
                    chkSelect.setChecked(false);
                    alTargetFolders.get(id).bIsChecked = false;
                } else {
                    chkSelect.setChecked(true);
                    alTargetFolders.get(id).bIsChecked = true;
                }

                UpdateMenuIcon();
            }
        });
        holder.chkSelect.setChecked(alTargetFolders.get(position).bIsChecked);
        holder.chkSelect.bringToFront();

        // Set image
        holder.icoThumbnail.setId(position);
        holder.icoThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // A thumbnail tap flips the same flag. notifyDataSetChanged redraws the grid so
                // the checkbox shows the new state.
                alTargetFolders.get(id).bIsChecked = !alTargetFolders.get(id).bIsChecked;
                notifyDataSetChanged();
                UpdateMenuIcon();
            }
        });

        // Load thumbnail from cache, or in the background if not cached
        if (alTargetFolders.get(position).szFolderType.equals("image") || alTargetFolders.get(position).szFolderType.equals("video")) {
            File oFile = new File(alTargetFolders.get(position).szFullPath);

            // The cache file is found by the folder path's last component. For example,
            // /sdcard/DCIM/Camera maps to MSACache/Camera under getFilesDir().
            File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFile.getName());
            if (oCacheFile.exists())
                holder.icoThumbnail.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
            else {
                // The path travels in the view's tag, because ThumbnailTask is handed the view but not
                // the path.
                holder.icoThumbnail.setTag(alTargetFolders.get(position).szFullPath);

                // The context is cast to Activity here and to WatchFolderShowFoldersGridActivity
                // in UpdateMenuIcon, so the adapter must be hosted by that activity.
                ThumbnailTask oLoadImage = new ThumbnailTask((Activity) oContext, oSettings, new StorageFileHelper(oContext), holder.icoThumbnail, iWidth, iHeight);
                if (android.os.Build.VERSION.SDK_INT >= 11)
                    oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    oLoadImage.execute();
            }
        }

        return view;
    }

    /**
     * Counts the checked folders and shows the white icon when at least one is checked, otherwise
     * the grey one. For example, 0 checked gives grey and 3 checked gives white. The activity's
     * optionsMenu must already exist and hold at least one item.
     */
    private void UpdateMenuIcon() {
        int iTotalChecked = 0;

        for (FolderItem alTargetFolder : alTargetFolders)
            if (alTargetFolder.bIsChecked)
                iTotalChecked++;

        if (iTotalChecked > 0)
            ((WatchFolderShowFoldersGridActivity) oContext).optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_white_256));
        else
            ((WatchFolderShowFoldersGridActivity) oContext).optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_grey_256));
    }
}
