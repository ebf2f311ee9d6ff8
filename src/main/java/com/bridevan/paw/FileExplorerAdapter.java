/*
 * Renders each FileEntry as an explorer row whose checkbox shows and toggles the entry's starred
 * flag. Each toggle recounts the starred entries across the whole list and switches the host
 * activity's second options-menu icon between a filled and an outlined bookmark. The host must
 * therefore be a WatchFolderExplorerActivity with its optionsMenu already built. Hidden entries
 * get folder icons, and the parent link and volume 0's app folder are drawn without a checkbox.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

/**
 * Explorer rows of FileEntry with a star checkbox. The lock and pendingCount fields are public
 * for use by other classes.
 */
public class FileExplorerAdapter extends ArrayAdapter {
    private final Activity activity;
    private Settings settings;
    /**
     * The list is the caller's own object, assigned without copying, so starred flags changed here
     * are seen by whoever passed it in.
     */
    private ArrayList<FileEntry> entries;
    /**
     * Reassigned on every getView call, so it refers to the checkbox of the most recently built
     * row.
     */
    private CheckBox checkBox = null;
    public final Object lock = new Object();
    public int pendingCount = 0;
    private StorageFileHelper formatter;

    public FileExplorerAdapter(Activity activity, Settings settings, StorageFileHelper formatter, ArrayList entries) {
        super(activity, R.layout.explorer_file_wfolder_item);
        this.activity = activity;
        this.settings = settings;
        this.formatter = formatter;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.explorer_file_wfolder_item, null, true);
        final TextView txtDate = (TextView) rowView.findViewById(R.id.txtDate);

        checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
        checkBox.setChecked(entries.get(position).starred);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgIcon);
        final TextView txtTitle = (TextView) rowView.findViewById(R.id.txtName);
        txtTitle.setText(entries.get(position).name);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag of the entry at the position captured when this row was built,
                // then redraws so the checkbox follows the model.
                entries.get(position).starred = !entries.get(position).starred;
                notifyDataSetChanged();

                // Counts every starred entry, not just this one, so the icon reflects whether any
                // selection remains after the toggle.
                int count = 0;
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).starred == true)
                        count++;
                }
                WatchFolderExplorerActivity activity2;
                // Throws ClassCastException if the adapter is hosted by any other activity type.
                activity2 = (WatchFolderExplorerActivity) activity;
                if (count > 0)  // at least one file is selected
                    activity2.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_action_bookmark));
                else
                    activity2.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_action_bookmark_border));
            }
        });

        // Non-hidden rows show only this on-disk timestamp; if the file is missing, the layout's
        // default date text stays.
        File path = new File(entries.get(position).path);
        if (path.exists())  // entry exists
            txtDate.setText(formatter.formatDate(path.lastModified(), null));

        // Hidden entries replace the date with the stored dateModified and pick a folder icon;
        // non-hidden rows keep the layout's default icon.
        if (entries.get(position).hidden) {
            if (entries.get(position).name.equals("..")) {
                imageView.setImageResource(R.drawable.folder_up);
                checkBox.setVisibility(View.INVISIBLE);
                txtDate.setVisibility(View.INVISIBLE);
            } else if (entries.get(position).path.equals(formatter.volumes.getVolume(0).path + "/MobileSync App")) {
                imageView.setImageResource(R.drawable.folder);
                txtTitle.setTextColor(Color.GRAY);
                checkBox.setVisibility(View.INVISIBLE);
                txtDate.setText(formatter.formatDate(entries.get(position).dateModified, null));
            } else {
                imageView.setImageResource(R.drawable.folder);
                checkBox.setVisibility(View.VISIBLE);
                txtDate.setText(formatter.formatDate(entries.get(position).dateModified, null));
            }
        }
        return rowView;
    }
}
