/*
 * Builds grid cells for FileEntry2 items, each with a type icon, the name and detail text, a
 * checkbox and a thumbnail. Tapping the checkbox or the thumbnail flips the item's selected flag.
 * After each flip, updateSelectionIcon recounts the selections and swaps the icon of the host
 * activity's first menu item. Image and video cells read a cached thumbnail or start a
 * ThumbnailTask to build one.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class CheckableFileAdapter extends BaseAdapter {
    Context context;
    /**
     * Raw list whose elements are cast to FileEntry2 wherever they are read. It is held by
     * reference, so selection changes land in the caller's own list.
     */
    ArrayList items;

    private StorageFileHelper listener;
    private Settings callback;

    private int mode;

    private static LayoutInflater inflater = null;

    public CheckableFileAdapter(Context context, Settings callback, StorageFileHelper listener, ArrayList items, int mode) {
        this.context = context;
        this.callback = callback;
        this.listener = listener;
        this.items = items;
        this.mode = mode;
        // The field is static, so every new adapter overwrites it and getView in all instances
        // uses the inflater from the most recently built adapter.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View rowView;
        CheckableViewHolder holder;

        // A null view means a new cell, so its child views are looked up once and cached in a
        // holder stored as the tag. A recycled cell gets that holder back from the tag, so the
        // child ids replaced below are never looked up again.
        if (view == null) {
            rowView = inflater.inflate(R.layout.gallery_cell_checkable, null);
            holder = new CheckableViewHolder();
            holder.nameText = rowView.findViewById(R.id.checkableCell_nameText);
            holder.selectBox = rowView.findViewById(R.id.galleryCell_checkBox);
            holder.thumbnail = rowView.findViewById(R.id.checkableCell_thumbnail);
            holder.icon = rowView.findViewById(R.id.checkableCell_icon);
            holder.checkmark = rowView.findViewById(R.id.checkmarkImageView);
            rowView.setTag(holder);
        } else {
            rowView = view;
            holder =  (CheckableViewHolder) view.getTag();
        }

        holder.thumbnail.setImageResource(0);

        if (((FileEntry2)items.get(position)).mediaType.equals("image")) {
            holder.icon.setImageResource(R.drawable.type_photo);
        } else if (((FileEntry2)items.get(position)).mediaType.equals("video")) {
            holder.icon.setImageResource(R.drawable.type_video);
        } else if (((FileEntry2)items.get(position)).mediaType.equals("audio")) {
            holder.icon.setImageResource(R.drawable.type_music);
        } else {
            holder.icon.setImageResource(0);
        }

        holder.icon.setVisibility(View.VISIBLE);

        // The checkmark shows only when this item's path is an exact key in volumesByPath.
        if (this.listener.volumes.volumesByPath.containsKey(((FileEntry2)items.get(position)).path)) {
            holder.checkmark.setVisibility(View.VISIBLE);
        } else {
            holder.checkmark.setVisibility(View.INVISIBLE);
        }

        holder.nameText.setText(this.listener.ellipsize(((FileEntry2)items.get(position)).name) +
                " (" + ((FileEntry2)items.get(position)).detail + ")");
        holder.selectBox.setBackgroundColor(Color.rgb(170, 78, 0));
        // The checkbox id becomes the row position so the click handler can find its item. A
        // recycled cell is given its new position on each bind.
        holder.selectBox.setId(position);
        holder.selectBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                int id = checkBox.getId();

                // The stored flag, not the state the tap just gave the box, decides the result:
                // both the box and the flag are set to the opposite of the flag.
                if (((FileEntry2)items.get(id)).selected) {
                    checkBox.setChecked(false);
                    ((FileEntry2)items.get(id)).selected = false;
                } else {
                    checkBox.setChecked(true);
                    ((FileEntry2)items.get(id)).selected = true;
                }

                updateSelectionIcon();
            }
        });

        // Resets a recycled box to this item's flag. For example, a box ticked for row 3 shows
        // unticked when reused for an unselected row 7.
        holder.selectBox.setChecked(((FileEntry2)items.get(position)).selected);
        holder.selectBox.bringToFront();

        holder.thumbnail.setId(position);
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int id = v.getId();

                //invert the status
                ((FileEntry2)items.get(id)).selected = !((FileEntry2)items.get(id)).selected;

                // Rebinds the visible cells so this row's checkbox picks up the flipped flag,
                // because this handler changes only the data.
                notifyDataSetChanged();
                updateSelectionIcon();
            }
        });


        if (((FileEntry2)items.get(position)).mediaType.equals("image") || ((FileEntry2)items.get(position)).mediaType.equals("video")) {
            File originalFile = new File(((FileEntry2)items.get(position)).path);
            // The cache is keyed by file name alone, so /a/x.jpg and /b/x.jpg both map to
            // .MSACache/x.jpg.
            File cachedFile = new File(context.getFilesDir(), ".MSACache/" + originalFile.getName());

            if (cachedFile.exists()) {
                //use cached thumbnail
                holder.thumbnail.setImageBitmap(BitmapFactory.decodeFile(cachedFile.getAbsolutePath()));
            } else {
                //generate the thumbnail
                holder.thumbnail.setTag(((FileEntry2)items.get(position)).path);

                // The task gets this adapter, the ImageView whose tag now holds this item's path,
                // and a 150 by 150 size. It runs on the shared thread pool, so several cells can
                // build thumbnails at once.
                new ThumbnailTask((Activity)context, this, callback, listener, holder.thumbnail,150, 150)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        return rowView;
    }

    /**
     * Counts the selected items in one pass: any count above zero shows the selected check icon,
     * and zero shows the plain one. context must be a WatchFolderShowFoldersGridActivity whose
     * optionsMenu already exists.
     */
    private void updateSelectionIcon() {
        int selectionCount = 0;

        for (FileEntry2 item : (ArrayList<FileEntry2>)items) {
            if (item.selected) {
                selectionCount ++;
            }
        }

        WatchFolderShowFoldersGridActivity activity = (WatchFolderShowFoldersGridActivity)context;

        if (selectionCount > 0) {
            activity.optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_36dp_selected));
        } else {
            activity.optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(context, R.drawable.ic_check_white_36dp));
        }
    }

    public class CheckableViewHolder {
        TextView nameText;
        CheckBox selectBox;
        ImageView thumbnail;
        ImageView icon;
        ImageView checkmark;
    }
}
