package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A folder picker for sync. Menu item 1 shows a white OK icon while anything is checked and a grey
 * one otherwise.
 */
public class ListAdapterSyncFolderExplorer extends ArrayAdapter<String>
{
    private final Activity                    oContext;
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItem;

    private Util oUtil                = null;
    private Settings oSettings        = null;
    private CheckBox chkSelected      = null;

    public final Object oLock = new Object();

    public int iLoaderCount = 0;

    public ListAdapterSyncFolderExplorer(Activity oContext, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItem)
    {
        super(oContext, R.layout.folder_explorer_checkbox_list_item5);

        this.oContext                = oContext;
        this.oSettings               = oSettings;
        this.oUtil                   = oUtil;
        this.alFolderExplorerListItem= alFolderExplorerListItem;
    }

    @Override
    public int getCount(){
        return alFolderExplorerListItem.size();
    }

    @Override
    public long getItemId(int iPosition){
        return iPosition;
    }

    @Override
    public View getView(final int position, View view, ViewGroup oParentView){
        View lrView          = oContext.getLayoutInflater().inflate(R.layout.folder_explorer_checkbox_list_item5, null, true);
        chkSelected          = (CheckBox)lrView.findViewById(R.id.checkBox);

        chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);

        ImageView imgIcon    = (ImageView)lrView.findViewById(R.id.iconfile);
        TextView  txtFolder  = (TextView)lrView.findViewById(R.id.txtPath);

        txtFolder.setText(alFolderExplorerListItem.get(position).szItemDisplayName);

        chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                //Force updating of the flag.
                alFolderExplorerListItem.get(position).bIsChecked = (!alFolderExplorerListItem.get(position).bIsChecked);
                // After the toggle, the whole list is recounted, so the icon reflects every item,
                // not just this row.
                notifyDataSetChanged();

                //Check if we have found checked items, if we have then update activity icon
                int iTotalChecked = 0;
                for(int j = 0; j < alFolderExplorerListItem.size(); j++){
                    if(alFolderExplorerListItem.get(j).bIsChecked){
                        ++iTotalChecked;
                    }
                }

                // The context must be a SyncFolderExplorerActivity whose oMenu is set before a
                // checkbox is tapped.
                SyncFolderExplorerActivity oInstance = (SyncFolderExplorerActivity)oContext;
                if(iTotalChecked > 0){
                    MenuItem oMenu = oInstance.optionsMenu.getItem(1);
                    oMenu.setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_white_256));
                }
                else{
                    oInstance.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_grey_256));
                }
            }
        });

        // File rows keep the icon and checkbox visibility from the inflated layout.
        if(alFolderExplorerListItem.get(position).bItemIsDirectory)
        {
            if(alFolderExplorerListItem.get(position).szItemDisplayName == "../"){
                imgIcon.setImageResource(R.drawable.folder_parent_64x64);
                chkSelected.setVisibility(View.INVISIBLE);
            }
            else {
                //The app's own sync folder is shown greyed out and cannot be checked.
                String szSyncFolderFullPath = alFolderExplorerListItem.get(position).szItemFullPath;
                // Built from the first mounted storage path, e.g. "/storage/emulated/0" gives
                // "/storage/emulated/0/MobileSync App". At least one mounted path must exist, and
                // the match is exact and case-sensitive.
                String szSyncFolderRemoteFullPath = oUtil.alAllMountedStoragePath.get(0) + "/MobileSync App";
                if(szSyncFolderFullPath.equals(szSyncFolderRemoteFullPath))
                {
                    imgIcon.setImageResource(R.drawable.folder_64x64);
                    // Grey text and a hidden checkbox keep this folder from being picked in this
                    // row.
                    txtFolder.setTextColor(Color.GRAY);
                    chkSelected.setVisibility(View.INVISIBLE);
                }
                else{
                    imgIcon.setImageResource(R.drawable.folder_64x64);
                    chkSelected.setVisibility(View.VISIBLE);
                }
            }
        }

        //Return the created view.
        return lrView;
    }

}
