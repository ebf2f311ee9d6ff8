/*
 * Shows one checkbox row per app, with its name, its icon from the PackageManager and its bEnabled
 * flag, backed by alNtfAppSettings. A click on the checkbox, on the name or anywhere on the row
 * calls ProcessItemClick. That method flips the entry's bEnabled, refreshes the list, and hands
 * the entry to oSettings.oDbTbNtfAppSettings.updateEnabledById, so the stored setting follows each
 * toggle.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterPopupNtfApps extends ArrayAdapter<String> {

    //---member variables---
    private final Activity oContext;
    /**
     * Reassigned in every getView, so it refers to the checkbox of the last row built.
     */
    private CheckBox chkSelect = null;
    private Util oUtil = null;
    private Settings oSettings = null;

    public final Object oLock = new Object();
    public int iLoaderCount = 0;

    //---constructor---
    public ListAdapterPopupNtfApps(Activity context, Settings oSettings, Util util, ArrayList<PawNtfAppSettings> alNtfAppSettings) {
        // The base class is given receive_folder_checkbox_list_item, while getView inflates
        // notification_apps_checkbox_list_item for its rows.
        super(context, R.layout.receive_folder_checkbox_list_item);
        this.oContext = context;
        this.alNtfAppSettings = alNtfAppSettings;
        this.oSettings = oSettings;
        this.oUtil = util;
    }

    private ArrayList<PawNtfAppSettings> alNtfAppSettings = null;

    @Override
    public int getCount() {
        // The count comes from alNtfAppSettings, not from the base adapter's String items.
        return alNtfAppSettings.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        //---inflate the row with the owning activity's inflater---
        LayoutInflater inflater = oContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.notification_apps_checkbox_list_item, null, true);

        chkSelect = (CheckBox) rowView.findViewById(R.id.chkSelect);
        // The checkbox starts from the stored enabled flag each time the row is built.
        chkSelect.setChecked(alNtfAppSettings.get(position).bEnabled);

        TextView txtFilename = (TextView) rowView.findViewById(R.id.txtFilename);
        txtFilename.setTextColor(Color.rgb(0, 0, 0));
        txtFilename.setText(alNtfAppSettings.get(position).szAppName);
        ImageView icoFile = (ImageView) rowView.findViewById(R.id.icoFile);

        try
        {
            // Looks up the icon by package name; if that package is not installed, the lookup
            // throws NameNotFoundException, the stack trace is printed, and the row keeps the
            // layout's default image.
            Drawable szAppIconDrawable = oContext.getPackageManager().getApplicationIcon(alNtfAppSettings.get(position).szPackageName);
            icoFile.setImageDrawable(szAppIconDrawable);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // All three listeners pass the captured position, so a click on any part of the row
        // toggles that same entry.
        chkSelect.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ProcessItemClick(position);
            }
        });

        txtFilename.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ProcessItemClick(position);
            }
        });

        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ProcessItemClick(position);
            }
        });

        return rowView;
    }

    private void ProcessItemClick(int position) {

        // The flag is flipped in memory first; for example, an enabled app becomes disabled, and
        // then the list is refreshed and the change is saved.
        alNtfAppSettings.get(position).bEnabled = !alNtfAppSettings.get(position).bEnabled;
        chkSelect.setChecked(alNtfAppSettings.get(position).bEnabled);

        notifyDataSetChanged();

        // Runs after the refresh, so the list already shows the new state when the entry is handed
        // to the settings table.
        oSettings.oDbTbNtfAppSettings.updateEnabledById(alNtfAppSettings.get(position));
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
