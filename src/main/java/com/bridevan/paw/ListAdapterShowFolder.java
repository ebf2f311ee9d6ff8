package com.bridevan.paw;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A checkbox folder list whose toggles only update the items' flags. Unlike the other explorers,
 * no menu icon or label is updated.
 */
public class ListAdapterShowFolder extends ArrayAdapter<String>
{
    private final Activity                    oContext;
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItem;

    private Util oUtil                = null;
    private Settings oSettings        = null;
    private CheckBox chkSelected      = null;

    public final Object oLock = new Object();

    public int iLoaderCount = 0;

    public ListAdapterShowFolder(Activity oContext, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItem)
    {
        super(oContext, R.layout.folder_explorer_checkbox_list_item);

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
        View lrView          = oContext.getLayoutInflater().inflate(R.layout.folder_explorer_checkbox_list_item, null, true);
        chkSelected          = (CheckBox)lrView.findViewById(R.id.checkBox);

        // Restores the flag before the listener is attached so the rebuilt row shows the model
        // state.
        chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);

        ImageView imgIcon    = (ImageView)lrView.findViewById(R.id.iconfile);
        TextView  txtFolder  = (TextView)lrView.findViewById(R.id.txtPath);

        txtFolder.setText(alFolderExplorerListItem.get(position).szItemDisplayName);

        // Any visible checkbox toggles; there is no directory check here.
        chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                //Force updating of the flag.
                alFolderExplorerListItem.get(position).bIsChecked = (!alFolderExplorerListItem.get(position).bIsChecked);
                notifyDataSetChanged();
            }
        });

        // File rows keep the icon and checkbox visibility from the inflated layout.
        if(alFolderExplorerListItem.get(position).bItemIsDirectory)
        {
            // The parent link gets its own icon and hides its checkbox so it cannot be selected.
            if(alFolderExplorerListItem.get(position).szItemDisplayName == "../"){
                imgIcon.setImageResource(R.drawable.folder_parent_64x64);
                chkSelected.setVisibility(View.INVISIBLE);
            }
            else {
                imgIcon.setImageResource(R.drawable.folder_64x64);
                chkSelected.setVisibility(View.VISIBLE);
            }
        }

        //Return the created view.
        return lrView;
    }

}
