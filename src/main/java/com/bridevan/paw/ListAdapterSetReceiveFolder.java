package com.bridevan.paw;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Read-only list. Labels come from aszItemName and icons from alFolderExplorerListItem by the same
 * position. getCount uses the list size, so the array needs at least that many entries.
 */
public class ListAdapterSetReceiveFolder extends ArrayAdapter<String>
{
    private final Activity context;
    private ArrayList<FileEntry> alFolderExplorerListItem;
    private String[] aszItemName;

    public ListAdapterSetReceiveFolder(Activity context, ArrayList<FileEntry> alFolderExplorerListItem, String[] aszItemName)
    {
        super(context, R.layout.folder_explorer_list_item, aszItemName);

        this.context                 = context;
        this.alFolderExplorerListItem= alFolderExplorerListItem;
        // A copy is kept, so later edits to the caller's array do not change the labels.
        this.aszItemName             = aszItemName.clone();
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
    public View getView(int position, View view, ViewGroup parent){
        LayoutInflater inflater = context.getLayoutInflater();
        View lrView             = inflater.inflate(R.layout.folder_explorer_list_item, null, true);
        TextView lblFolderName  = (TextView)lrView.findViewById(R.id.txtPath);
        ImageView imgIcon       = (ImageView)lrView.findViewById(R.id.iconfile);

        lblFolderName.setText(aszItemName[position]);
        // Only directory versus file is distinguished; all files share one icon.
        if(alFolderExplorerListItem.get(position).hidden) {
            imgIcon.setImageResource(R.drawable.folder_64x64);
        }
        else{
            imgIcon.setImageResource(R.drawable.file_blank_128x128);
        }

        //Return the created view.
        return lrView;
    }
}
