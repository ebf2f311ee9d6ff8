/*
 * Builds a grid cell for each SelectFolderType item, showing its type name, a thumbnail and a type
 * icon. Every call inflates a new cell, so recycled views are ignored and the holder is never
 * stored. Image and video items that have a file path take their thumbnail from the app's
 * .MSACache folder. When the cached file is missing, they start a ThumbnailTask to make one.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * items must hold SelectFolderType objects, and context must be an Activity for the thumbnail task cast.
 */
public class FileGridAdapter extends BaseAdapter {
    Context context;
    ArrayList items;

    private StorageFileHelper listener;
    private Settings callback;

    private int mode;

    private static LayoutInflater inflater = null;

    public FileGridAdapter(Context context, Settings callback, StorageFileHelper listener, ArrayList items, int mode) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
        this.items = items;
        this.mode = mode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the SelectFolderType. Callers index items themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View rowView;

        ThumbnailHolder holder = new ThumbnailHolder();

        // Because the parent is passed as null, the layout's root parameters are not resolved
        // against the grid.
        rowView = inflater.inflate(R.layout.gallery_cell, null);
        holder.name = rowView.findViewById(R.id.galleryCell_nameText);
        holder.thumbnail = rowView.findViewById(R.id.galleryCell_thumbnail);
        holder.icon = rowView.findViewById(R.id.galleryCell_icon);
        holder.name.setText(((SelectFolderType) items.get(position)).szFileTypeName);

        // szFolderType must be non-null because equals is called on it. A null szUpdateFilePath
        // skips the thumbnail and leaves the view as inflated.
        if (((SelectFolderType) items.get(position)).szFolderType.equals("image") || ((SelectFolderType) items.get(position)).szFolderType.equals("video")) {
            if (((SelectFolderType) items.get(position)).szUpdateFilePath != null) {
                File originalFile = new File(((SelectFolderType) items.get(position)).szUpdateFilePath);
                // The cache name uses only the last path part, e.g. /x/y/clip.mp4 looks for
                // .MSACache/clip.mp4 under getFilesDir().
                File cachedFile = new File(context.getFilesDir(), ".MSACache/" + originalFile.getName());

                if (cachedFile.exists()) {
                    //use cached thumbnail
                    holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(cachedFile.getAbsolutePath()));
                } else {
                    //generate the thumbnail
                    holder.thumbnail.setTag(((SelectFolderType) items.get(position)).szUpdateFilePath);

                    // When the task starts, the ImageView's tag holds the source path. The task
                    // receives this adapter, both helpers and a 150 by 150 size, and runs on the
                    // shared thread pool.
                    new ThumbnailTask((Activity)context, this, callback, listener, holder.thumbnail,150, 150)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        holder.icon = rowView.findViewById(R.id.galleryCell_icon);

        // The icon is chosen by an exact, case-sensitive match. A type outside these six keeps the
        // icon the layout was inflated with.
        if (((SelectFolderType) items.get(position)).szFolderType.equals("download")) {
            holder.icon.setImageResource(R.drawable.type_download);
        } else if (((SelectFolderType) items.get(position)).szFolderType.equals("image")) {
            holder.icon.setImageResource(R.drawable.type_photo);
        } else if (((SelectFolderType) items.get(position)).szFolderType.equals("video")) {
            holder.icon.setImageResource(R.drawable.type_video);
        } else if (((SelectFolderType) items.get(position)).szFolderType.equals("audio")) {
            holder.icon.setImageResource(R.drawable.type_music);
        } else if (((SelectFolderType) items.get(position)).szFolderType.equals("app")) {
            holder.icon.setImageResource(R.drawable.type_app);
        } else if (((SelectFolderType) items.get(position)).szFolderType.equals("others")) {
            holder.icon.setImageResource(R.drawable.type_others);
        }
        return rowView;
    }

    public class ThumbnailHolder{
        TextView name;
        ImageView thumbnail;
        ImageView icon;
    }
}
