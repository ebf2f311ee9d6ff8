/*
 * Renders FileEntry rows for the sync folder picker and inflates a fresh row on every getView call
 * instead of reusing convertView. Each checkbox tap flips the entry's starred flag, asks the list
 * to redraw, recounts the starred entries and swaps the second options-menu icon between two paste
 * drawables. Rows whose hidden flag is set take the folder branch. The parent link ".." and one
 * fixed subfolder of volume 0 hide their checkbox, while every other such folder shows it along
 * with the entry's dateModified.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class SyncFolderAdapter extends ArrayAdapter
{
    private StorageFileHelper fileHelper = null;
    private Settings formatter = null;
    /**
     * Overwritten on each getView call, so it holds only the checkbox of the row built last.
     */
    private CheckBox checkBox = null;
    private final Activity activity;
    private ArrayList items;
    public final Object lock = new Object();

    public int selectedCount = 0;

    /**
     * The Activity passed in must be a SyncFolderExplorerActivity, because the checkbox listener
     * casts it to reach optionsMenu.
     */
    public SyncFolderAdapter(Activity context, Settings formatter, StorageFileHelper folderHelper, ArrayList inputItems)
    {
        super(context, R.layout.syncfolderexplorer_item);
        this.activity = context;
        this.formatter = formatter;
        this.fileHelper = folderHelper;
        this.items = inputItems;
    }

    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated every time
        View rowView = this.activity.getLayoutInflater().inflate(R.layout.syncfolderexplorer_item, null, true);
        // The box starts from the entry's starred flag, so after notifyDataSetChanged the rebuilt
        // rows show the new state.
        this.checkBox = (CheckBox)rowView.findViewById(R.id.item_checkbox);
        this.checkBox.setChecked(((FileEntry)this.items.get(position)).starred);

        ImageView imageView = (ImageView)rowView.findViewById(R.id.thumbnail);
        TextView text = (TextView)rowView.findViewById(R.id.title);
        TextView date = (TextView)rowView.findViewById(R.id.fileDate);

        text.setText(((FileEntry)this.items.get(position)).name);

        // The listener captures this call's position; since rows are never reused, it always
        // matches its row.
        this.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((FileEntry)items.get(position)).starred = !((FileEntry)items.get(position)).starred;
                // A redraw rebuilds every visible row from the starred flags.
                notifyDataSetChanged();

                // Get item selection count
                int selectedCount = 0;
                for (int n = 0; n < items.size(); n++)
                {
                    if (((FileEntry)items.get(n)).starred) selectedCount++;
                }

                // Change paste button
                SyncFolderExplorerActivity syncActivity = (SyncFolderExplorerActivity)activity;
                // For example, no starred entries give paste_sync and any number above zero gives
                // paste_structured. optionsMenu must exist and hold at least two items when a box
                // is tapped.
                if (selectedCount > 0)
                {
                    syncActivity.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(activity, R.drawable.paste_structured));
                }
                else
                {
                    syncActivity.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(activity, R.drawable.paste_sync));
                }
            }
        });

        // The date shown first is the file's lastModified, and only when the path exists.
        File file = new File(((FileEntry)this.items.get(position)).path);

        // Set the date value
        if (file.exists()) date.setText(this.fileHelper.formatDate(file.lastModified(), null));

        // Rows without the hidden flag skip this branch and keep the icon and checkbox state from
        // the freshly inflated layout.
        if (((FileEntry)this.items.get(position)).hidden)
        {
            // This is a folder
            if (((FileEntry)this.items.get(position)).name.equals(".."))
            {
                // The parent link row can't be ticked and shows no date.
                imageView.setImageResource(R.drawable.goup_small);
                this.checkBox.setVisibility(View.INVISIBLE);
                date.setVisibility(View.INVISIBLE);
            }
            // The app's own folder cannot be selected
            else if (((FileEntry)this.items.get(position)).path.equals(this.fileHelper.volumes.getVolume(0).path + "/MobileSync App"))
            {
                // The path must equal volume 0's path plus that fixed suffix exactly, so any other
                // spelling is treated as an ordinary folder. The row is greyed and has no
                // checkbox.
                imageView.setImageResource(R.drawable.directory_small);
                text.setTextColor(Color.GRAY);
                this.checkBox.setVisibility(View.INVISIBLE);
                // The entry's dateModified replaces the file date set above.
                date.setText(this.fileHelper.formatDate(((FileEntry)this.items.get(position)).dateModified, null));
            }
            else
            {
                // Change folder icon
                imageView.setImageResource(R.drawable.directory_small);
                // Ordinary folders show the entry's dateModified and a visible checkbox.
                date.setText(this.fileHelper.formatDate(((FileEntry)this.items.get(position)).dateModified, null));
                this.checkBox.setVisibility(View.VISIBLE);
            }
        }

        // A new view is returned every time and convertView is ignored, so rows never carry state
        // from an earlier bind.
        return rowView;
    }
}
