package com.bridevan.paw;

import android.app.Activity;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows each FileItem's name, APK path, size and icon with a checkbox. The layout given to super
 * differs from the one getView inflates.
 */
public class ListAdapterShowAppsItems extends ArrayAdapter<String>
{
    private final Activity           oContext;
    public ArrayList<FileItem> items;

    private StorageFileHelper oUtil   = null;
    private Settings oSettings        = null;
    private CheckBox chkSelected      = null;

    public final Object oLock = new Object();

    public int iLoaderCount = 0;

    public ListAdapterShowAppsItems(Activity oContext, Settings oSettings, StorageFileHelper oUtil, ArrayList<FileItem> items)
    {
        super(oContext, R.layout.folder_explorer_checkbox_list_item);

        this.oContext                = oContext;
        this.oSettings               = oSettings;
        this.oUtil                   = oUtil;
        this.items                   = items;
    }

    @Override
    public int getCount(){
        return items.size();
    }

    @Override
    public long getItemId(int iPosition){
        return iPosition;
    }

    @Override
    public View getView(final int position, View view, ViewGroup oParentView){
        View lrView          = oContext.getLayoutInflater().inflate(R.layout.folder_explorer_checkbox_list_item4, null, true);
        chkSelected          = (CheckBox)lrView.findViewById(R.id.checkBox);

        // The checkbox is set from the model before the listeners are attached, so this does not
        // toggle it.
        chkSelected.setChecked(items.get(position).selected);

        ImageView imgIcon    = (ImageView)lrView.findViewById(R.id.icofile);
        TextView  txtAppName = (TextView)lrView.findViewById(R.id.txtDisplayName);
        TextView  txtAppPath = (TextView)lrView.findViewById(R.id.txtPath);
        TextView  txtAppSize = (TextView)lrView.findViewById(R.id.txtSize);


        txtAppName.setText(items.get(position).name);
        txtAppPath.setText(items.get(position).path);
        txtAppSize.setText(StorageFileHelper.formatFileSize(items.get(position).size));
        imgIcon.setImageDrawable(items.get(position).icon);

        // Tapping the checkbox or anywhere on the row flips the same flag. notifyDataSetChanged
        // rebuilds the row, so the checkbox then matches the flag.
        chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                //Force updating of the flag
                items.get(position).selected = (!items.get(position).selected);
                notifyDataSetChanged();
                UpdateActivityIcon();
            }
        });

        lrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                //Force updating of the flag
                items.get(position).selected = (!items.get(position).selected);
                notifyDataSetChanged();
                UpdateActivityIcon();
            }
        });

        //Return the created view.
        return lrView;
    }

    /**
     * Menu item 0 is coloured while at least one app is checked and grey when none are. The whole
     * list is counted.
     */
    private void UpdateActivityIcon(){
        //Count number of elements checked.
        long lTotalChecked = 0;
        for (FileItem AppItem : items) {
            if (AppItem.selected) {
                lTotalChecked++;
            }
        }
        // The context must be a ShowAppsItemsActivity whose optionsMenu is set before any row is tapped;
        // there is no null check here.
        ShowAppsItemsActivity oInstance = (ShowAppsItemsActivity)oContext;
        if(lTotalChecked > 0) {
            oInstance.optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(oContext, R.drawable.add_file_64));
        }
        else{
            oInstance.optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(oContext, R.drawable.add_file_grey_64));
        }
    }
}
