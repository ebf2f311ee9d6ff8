/*
 * Renders each TargetFolderItem as a row showing the folder's state, with either an enable
 * checkbox or a delete icon depending on bShowRemove. Toggling the checkbox flips bIsEnabled and
 * writes it into the watch-folder or sync-folder settings list chosen by kind, at the same index.
 * It also persists the flag under a per-index key. Deleting asks for confirmation and, on Yes,
 * removes the item and has the host TargetFoldersActivity save the list. Folders missing on disk
 * are flagged in red and get no checkbox.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;

public class TargetFolderAdapter extends ArrayAdapter {
    private final Activity activity;
    /**
     * Indices here must line up with the enabled-flag lists in Settings, because toggles write to
     * the same position.
     */
    private ArrayList<TargetFolderItem> folders;
    private TargetFoldersActivity.FolderType kind;
    private final Settings settings;
    private final StorageFileHelper formatter;
    /**
     * Reassigned on every getView call, so it refers to the checkbox of the most recently built
     * row.
     */
    private CheckBox checkBox;
    private TargetFoldersActivity targetActivity;

    public TargetFolderAdapter(Activity activity, Settings settings, StorageFileHelper formatter, ArrayList folders, String[] names, TargetFoldersActivity.FolderType kind) {
        // Row count comes from folders via getCount, not from the names array handed to the base
        // ArrayAdapter.
        super(activity, R.layout.targetlist_item, names);
        this.activity = activity;
        this.settings = settings;
        this.formatter = formatter;
        this.folders = folders;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View rowView = inflater.inflate(R.layout.targetlist_item, null, true);
        final TextView txtTitle = (TextView) rowView.findViewById(R.id.txtName);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imgStatus);
        TextView txtDesc = (TextView) rowView.findViewById(R.id.txtDesc);
        checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);
        final ImageView imgDelete = (ImageView) rowView.findViewById(R.id.imgDelete);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The model flag changes first, then the settings entry. Toggling a watch folder
                // at position 2 sets index 2 of alUploadFolderIsEnabled and stores key
                // alUploadFolderIsEnabled2.
                folders.get(position).bIsEnabled = !folders.get(position).bIsEnabled;
                checkBox.setChecked(folders.get(position).bIsEnabled);
                notifyDataSetChanged();
                // Any kind other than WATCH_FOLDER is treated as a sync folder.
                if (kind == TargetFoldersActivity.FolderType.WATCH_FOLDER) {
                    settings.alUploadFolderIsEnabled.set(position, folders.get(position).bIsEnabled);
                    settings.SetBolValue("alUploadFolderIsEnabled" + String.valueOf(position), folders.get(position).bIsEnabled);
                } else {
                    settings.alSyncFolderIsEnabled.set(position, folders.get(position).bIsEnabled);
                    settings.SetBolValue("alSyncFolderIsEnabled" + String.valueOf(position), folders.get(position).bIsEnabled);
                }
            }
        });

        imgDelete.setImageResource(R.drawable.ic_material_delete);
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Removes by the position captured when the row was built, then
                                // persists through the host, which must be a
                                // TargetFoldersActivity.
                                folders.remove(position);
                                notifyDataSetChanged();
                                targetActivity = (TargetFoldersActivity) activity;
                                targetActivity.saveEntries();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                break;
                        }
                    }
                };
                String message = "";
                if (kind == TargetFoldersActivity.FolderType.WATCH_FOLDER)
                    message = "Confirm to remove watch folder \"";
                else
                    message = "Confirm to remove sync folder \"";

                AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
                // setCancelable(false) is applied to the dialog returned by show(), so the dialog
                // closes only through Yes or No, not through back or an outside tap.
                builder.setMessage(message + folders.get(position).szTitle + "\" ?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show().setCancelable(false);
            }
        });

        // Existence is checked once here and reused below to decide checkbox visibility.
        File path = new File(folders.get(position).szFolderPath);
        if (!path.exists())  // folder is missing
        {
            txtTitle.setTextColor(Color.RED);
            txtTitle.setText(folders.get(position).szTitle + " [missing]");

            // A missing folder shows its raw path in italics across the whole string, instead of
            // the formatted display path.
            SpannableString content = new SpannableString(folders.get(position).szFolderPath);
            content.setSpan(new StyleSpan(Typeface.ITALIC), 0, content.length(), 0);

            txtDesc.setText(content);
        } else {
            txtTitle.setText(folders.get(position).szTitle);
            txtDesc.setText(formatter.toDisplayPath(folders.get(position).szFolderPath));
        }
        // iImgId is used directly as a drawable resource id from the item.
        imageView.setImageResource(folders.get(position).iImgId);

        checkBox.setChecked(folders.get(position).bIsEnabled);
        // Remove mode hides the checkbox and shows the delete icon; otherwise the checkbox appears
        // only for folders that exist. bringToFront raises whichever control is visible in its
        // parent's z-order.
        if (folders.get(position).bShowRemove) {
            checkBox.setVisibility(View.INVISIBLE);
            imgDelete.setVisibility(View.VISIBLE);
            imgDelete.bringToFront();
        } else {
            if (path.exists())
                checkBox.setVisibility(View.VISIBLE);
            else
                checkBox.setVisibility(View.INVISIBLE);
            imgDelete.setVisibility(View.INVISIBLE);
            checkBox.bringToFront();
        }
        return rowView;
    }
}
