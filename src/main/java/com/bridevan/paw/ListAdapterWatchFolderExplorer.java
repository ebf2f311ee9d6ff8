/*
 * Backs the folder picker list in WatchFolderExplorerActivity, with one row per
 * FolderExplorerListItem from a list shared with the caller. Each row shows the item's display
 * name, a folder icon for directories, and a selection checkbox whose state lives in the item's
 * bIsChecked. Tapping a checkbox flips that flag and recounts the checked items across the whole
 * list. It then swaps the icon of the activity's second options-menu item between white and grey.
 * The context must therefore be a WatchFolderExplorerActivity whose optionsMenu is already set.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterWatchFolderExplorer extends ArrayAdapter<String>
{
	
    
	private ArrayList<FolderExplorerListItem> alFolderExplorerListItem;
	private final Activity oContext;
	private Util oUtil = null;
	private Settings oSettings = null;
	
	private CheckBox chkSelected = null; 
    
	public final Object oLock = new Object();
	public int iLoaderCount = 0;

	
	public ListAdapterWatchFolderExplorer(Activity context, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItemParam) 
	{
        super(context, R.layout.folder_explorer_checkbox_list_item5);
        this.oContext = context;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.alFolderExplorerListItem = alFolderExplorerListItemParam;
    }
	
	
	public int getCount() 
	{
		return alFolderExplorerListItem.size();
	}
	
	
	public View getView(final int position, View view, ViewGroup parent) 
	{
		// A fresh row is inflated on every call and the recycled view is not used.
		final View oView = oContext.getLayoutInflater().inflate(R.layout.folder_explorer_checkbox_list_item5, null, true);
		
		
		chkSelected = (CheckBox) oView.findViewById(R.id.checkBox);
		// The checkbox state is always read back from the item, so rebuilt rows keep their
		// selections.
		chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
        
		ImageView imageView = (ImageView) oView.findViewById(R.id.iconfile);
		TextView txtPath = (TextView) oView.findViewById(R.id.txtPath);
		
		txtPath.setText(alFolderExplorerListItem.get(position).szItemDisplayName);
		
		
		chkSelected.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	
            	alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;
            	ListAdapterWatchFolderExplorer.this.notifyDataSetChanged();
            	
            	
            	// Recount over the whole list instead of keeping a running total; e.g. with items
            	// 1 and 4 checked, unchecking 4 leaves a count of 1 and the icon stays white.
            	int iCheckedCount = 0;
            	for (int i = 0; i < alFolderExplorerListItem.size(); i++)
            	{
            		if (alFolderExplorerListItem.get(i).bIsChecked == true)
            		{
            			iCheckedCount ++;
            		}
            	}
            	
            	WatchFolderExplorerActivity oWatchFolderExplorerActivity = (WatchFolderExplorerActivity)oContext;
            	if (iCheckedCount>0)
            	{
                	oWatchFolderExplorerActivity.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_white_256));
            	}
            	else
            	{
            		oWatchFolderExplorerActivity.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(oContext, R.drawable.ok_grey_256));
            	}
            }
        });
		
		
		
		// Only directory rows get an icon and a checkbox visibility set here. The parent entry
		// "../" gets its own icon and no checkbox, so it cannot be selected.
		if (alFolderExplorerListItem.get(position).bItemIsDirectory)
		{
			
			if (alFolderExplorerListItem.get(position).szItemDisplayName == "../")
			{
				imageView.setImageResource(R.drawable.folder_parent_64x64);
				chkSelected.setVisibility(View.INVISIBLE);
				
				
			}
			else 
			{
				
				// the app's own folder on the primary storage cannot be selected
				if (alFolderExplorerListItem.get(position).szItemFullPath.equals( oUtil.alAllMountedStoragePath.get(0) + "/MobileSync App" ))
				{
					imageView.setImageResource(R.drawable.folder_64x64);
					
					// The grey text marks this folder as not selectable, alongside the hidden
					// checkbox.
					txtPath.setTextColor(Color.GRAY);
					
					chkSelected.setVisibility(View.INVISIBLE);
				}
				else
				{
					imageView.setImageResource(R.drawable.folder_64x64);
					chkSelected.setVisibility(View.VISIBLE);
				}
			}
			
			
		}
		
		return oView;
	}
	
	 public long getItemId(int position) 
	 {
	     return position;
	 }
}
