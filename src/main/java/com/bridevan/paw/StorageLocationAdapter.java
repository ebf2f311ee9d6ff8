/*
 * Shows one row per storage location: the name from names, the path of the matching FileEntry in
 * items, and an icon for the volume's storage type. Each of the two constructors sets exactly one
 * activity field. getView checks the activity fields in a fixed order to pick the layout inflater,
 * the path color and the volume list. The position must therefore be valid in names, items and
 * that activity's volume list, and rows are inflated anew on every call.
 */
package com.bridevan.paw;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/** Loads storage locations into a list view */
public class StorageLocationAdapter extends ArrayAdapter
{
	private FolderExplorerActivity folderActivity = null;
	private SendFolderExplorerActivity sendActivity = null;
	private MainActivity mainActivity = null;
	private SyncFolderExplorerActivity syncActivity = null;
	private WatchFolderExplorerActivity watchActivity =  null;
	private ArrayList items;
	private String currentPath = "";
	/**
	 * names is copied at construction, so later changes to the caller's array do not reach the
	 * rows.
	 */
	private String[] names;
	
	public StorageLocationAdapter(FolderExplorerActivity activity, ArrayList items, String[] names, String currentPath)
	{		
		// The super constructor gets the caller's names array, but getCount returns items.size(),
		// so items sets the row count and names must be at least as long.
		super(activity, R.layout.storage_explorer_list_item, names);
		this.folderActivity = activity;
        this.items = items;
        this.names = names.clone();
        this.currentPath = currentPath;
	}

	public StorageLocationAdapter(SendFolderExplorerActivity activity, ArrayList items, String[] names, String currentPath)
	{
		super(activity, R.layout.storage_explorer_list_item, names);
		this.sendActivity = activity;
		this.items = items;
		this.names = names.clone();
		this.currentPath = currentPath;
	}
	
	@Override
    public int getCount()
	{
        return items.size();
    }

	@Override
	public long getItemId(int position)
	{
        return position;
    }	
	 
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
		// The first non-null activity field, in this order, supplies the inflater.
		LayoutInflater li = null;
		if(sendActivity!=null)
			li = sendActivity.getLayoutInflater();
		else if(mainActivity!=null)
			li = mainActivity.getLayoutInflater();
		else if(folderActivity!=null)
			li = folderActivity.getLayoutInflater();
		else if(syncActivity!=null)
			li = syncActivity.getLayoutInflater();
		else if(watchActivity !=null)
			li = watchActivity.getLayoutInflater();

    	View view = li.inflate(R.layout.storage_explorer_list_item, null, true);   		
    	    	
		TextView nameView = view.findViewById(R.id.storageNameTextView);
		TextView pathView = view.findViewById(R.id.nameTextView);
		// The name is drawn in white and the path in the mintcream color resource.
		nameView.setTextColor(Color.WHITE);
		if(sendActivity!=null)
			pathView.setTextColor(sendActivity.getResources().getColor(R.color.mintcream));
		else if(mainActivity!=null)
			pathView.setTextColor(mainActivity.getResources().getColor(R.color.mintcream));
		else if(folderActivity!=null)
			pathView.setTextColor(folderActivity.getResources().getColor(R.color.mintcream));
		else if(syncActivity!=null)
			pathView.setTextColor(syncActivity.getResources().getColor(R.color.mintcream));
		if(watchActivity !=null)
			pathView.setTextColor(watchActivity.getResources().getColor(R.color.mintcream));
		ImageView typeIconView = view.findViewById(R.id.TypeIcon);

		// names, items and the volume list are all read at the same position, so they must stay in
		// the same order.
		String name = names[position];
		nameView.setText(name);
		pathView.setText(((FileEntry)items.get(position)).path);

		// Each activity reaches the volume list through a differently named helper field.
		StorageVolume2.StorageType storageType = null;
		if(sendActivity!=null)
			storageType = sendActivity.fileManager.volumes.getVolume(position).type;
		else if(mainActivity!=null)
			storageType = mainActivity.oStorageFileHelper.volumes.getVolume(position).type;
		else if(folderActivity!=null)
			storageType = folderActivity.dialogs.volumes.getVolume(position).type;
		else if(syncActivity!=null)
			storageType = syncActivity.utils.volumes.getVolume(position).type;
		else if(watchActivity !=null)
			storageType = watchActivity.fileBrowser.volumes.getVolume(position).type;

		// A type that matches none of the three, or a null type, leaves the icon as the layout
		// inflated it.
		if (storageType == StorageVolume2.StorageType.Internal)
		{
			typeIconView.setImageResource(R.drawable.ic_device);
		}
		else if (storageType == StorageVolume2.StorageType.SDCard)
		{
			typeIconView.setImageResource(R.drawable.ic_sd_card);
		}
		else if (storageType == StorageVolume2.StorageType.UsbMassStorage)
		{
			typeIconView.setImageResource(R.drawable.ic_usb);
		}
		
    	return view;
    }
}
