/*
 * Lists storage locations with one row per item, showing a caller-given name above the item's full
 * path. Names starting with "removable" in any letter case get an SD-card icon, and all others get
 * an internal-storage icon. The row count comes from the item list, while names come from a
 * parallel array read at the same position.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterSelectStorage extends ArrayAdapter<String> {

	private final Activity context;
	private ArrayList<FolderExplorerListItem> alFolderExplorerListItem;
	private String[] aszItemName;
	private String szFolderType;
	
	public ListAdapterSelectStorage(Activity context, ArrayList<FolderExplorerListItem> alGivenFolderExplorerListItem, String[] aszGivenItemName, String szGivenFolderType) {
	
		super(context, R.layout.folder_explorer_list_item, aszGivenItemName);
		this.context = context;
		this.alFolderExplorerListItem = alGivenFolderExplorerListItem;
		// The names are copied, so later edits to the caller's array do not reach the rows; the
		// array must be at least as long as the item list.
		this.aszItemName = aszGivenItemName.clone();
		this.szFolderType = szGivenFolderType;
	}
	
	@Override
	public int getCount() { 
		return alFolderExplorerListItem.size();
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View view, ViewGroup parent) {
		
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView= inflater.inflate(R.layout.select_storage_list_item, null, true);
		
		TextView lblName = (TextView) rowView.findViewById(R.id.txtName);
		TextView lblPath = (TextView) rowView.findViewById(R.id.txtPath);

		// Text color depends on the folder type
		if (szFolderType.equals("others")) {
			lblName.setTextColor(Color.WHITE);
			lblPath.setTextColor(Color.WHITE);
		}
		else {
			lblName.setTextColor(Color.BLACK);
			lblPath.setTextColor(Color.BLACK);
		}
		
		ImageView imgFileIcon = (ImageView) rowView.findViewById(R.id.iconfile);
		 
        lblName.setText(aszItemName[position]);
        lblPath.setText(alFolderExplorerListItem.get(position).szItemFullPath);


		// The prefix test is case-insensitive, so "Removable SD" and "removable" both get the
		// SD-card icon.
		if (aszItemName[position].toLowerCase().startsWith("removable")) {
			imgFileIcon.setImageResource(R.drawable.sd_card_48x48);
		}
		else {
			imgFileIcon.setImageResource(R.drawable.storage_internal_50x50);
		}

		return rowView;
	}
}
