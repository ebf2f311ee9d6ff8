/*
 * Shows the watch or sync folder list for TargetFoldersActivity, with one row per TargetFolderItem
 * from a list shared with the caller. Each row shows the item's title, icon and path. A folder
 * that no longer exists on disk gets a red title and an italic path. Each row shows either an
 * enable checkbox or a trash icon, depending on the item's bShowRemove flag. Toggling the checkbox
 * flips bIsEnabled and writes it to Settings under a key built from the row position, in the watch
 * or sync list chosen by the folder type. Confirming a removal deletes the item and calls the
 * activity's saveEntries, so the context must be a TargetFoldersActivity.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterTargetFolders extends ArrayAdapter<String>
{

    private final Activity context;
    /**
     * Holds the caller's list itself, as the constructor assigns the reference directly, so
     * removals made here change the caller's list too.
     */
    private ArrayList<TargetFolderItem> alTargetFolderItem;
    
    /**
     * Reassigned on every getView call, so it always refers to the checkbox of the most recently
     * built row.
     */
    private CheckBox chkEnabled;

    
    private final Settings oSettings;
    private final Util oUtil;
    private TargetFoldersActivity.FolderType eFolderType;
    /**
     * Set only when a removal is confirmed, by casting the context.
     */
    private TargetFoldersActivity oTargetFoldersActivity;
    
    
      
    
    
    /**
     * The count comes from the item list, not from the itemname array passed to the superclass, so
     * the item list alone decides how many rows appear.
     */
    public int getCount() 
    {
        return alTargetFolderItem.size();
    }

    // make a view that contains the list row, and fill necessary data from ArrayList
    public View getView(final int position, View view, ViewGroup parent) 
    {

    
    	// A new row is inflated on every call and the recycled view is ignored, so each call
    	// rebuilds the row's listeners and state from the item at position.
    	final View rowView = context.getLayoutInflater().inflate(R.layout.list_item_watch_folders, null, true);
    	

    	TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
        TextView txtPath = (TextView) rowView.findViewById(R.id.textView1);
        chkEnabled = (CheckBox) rowView.findViewById(R.id.checkBox);
        ImageView removeImg = (ImageView) rowView.findViewById(R.id.icoRemove);
        
        chkEnabled.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Flip the item's own flag first; the Settings writes below copy this new value.
            	alTargetFolderItem.get(position).bIsEnabled = !alTargetFolderItem.get(position).bIsEnabled;
            	chkEnabled.setChecked(alTargetFolderItem.get(position).bIsEnabled);
            	
            	ListAdapterTargetFolders.this.notifyDataSetChanged();
            	
            	
            	if (eFolderType == TargetFoldersActivity.FolderType.WATCH_FOLDER) 
            	{
                    // Both the in-memory list and the persisted key are indexed by row position,
                    // e.g. toggling row 2 writes key alUploadFolderIsEnabled2, so they match the
                    // item list only while both keep the same order.
                    oSettings.alUploadFolderIsEnabled.set(position, alTargetFolderItem.get(position).bIsEnabled);
                    oSettings.SetBolValue("alUploadFolderIsEnabled" + String.valueOf(position), alTargetFolderItem.get(position).bIsEnabled);
                }
            	else
                {
                    //Sync folder
                	oSettings.alSyncFolderIsEnabled.set(position, alTargetFolderItem.get(position).bIsEnabled);
                	oSettings.SetBolValue("alSyncFolderIsEnabled" + String.valueOf(position), alTargetFolderItem.get(position).bIsEnabled);
                } 
            	
            }
        });
        
        
        removeImg.setImageResource(R.drawable.trash_can_32x32);
        removeImg.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Both dialog buttons share this listener; only Yes changes anything, and No just
            	// closes the dialog.
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
            	{
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) 
            	    {
            	        switch (which)
            	        {
            	        	case DialogInterface.BUTTON_POSITIVE:
            	        		// Remove the item, redraw the list, then have the activity persist
            	        		// the shortened list.
            	        		alTargetFolderItem.remove(position);
                            	ListAdapterTargetFolders.this.notifyDataSetChanged();
                            	
                                oTargetFoldersActivity = (TargetFoldersActivity)context;
                             	oTargetFoldersActivity.saveEntries();

            	        		break;

            	        	case DialogInterface.BUTTON_NEGATIVE:
            	        		break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
            	
            	String szMsg = "";
            	if (eFolderType == TargetFoldersActivity.FolderType.WATCH_FOLDER) 
            	{
            		szMsg = "Confirm to remove watch folder \"";
            	}
            	else
            	{
            		szMsg = "Confirm to remove sync folder \"";
            	}
            	szMsg += alTargetFolderItem.get(position).szTitle + " ?";
            	
            	// setCancelable(false) is applied to the dialog returned by show(), so Back or a
            	// tap outside does not dismiss it and the user must pick Yes or No.
            	builder.setMessage(szMsg).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show().setCancelable(false);
            	
            	
            }
        });
        
        // Whether the folder exists on disk decides both the title styling here and, further down,
        // whether the checkbox may be shown.
        File oFile = new File(alTargetFolderItem.get(position).szFolderPath);
        if (oFile.exists()==false)
        {
        	txtTitle.setTextColor(Color.RED); 
            txtTitle.setText(alTargetFolderItem.get(position).szTitle + " [missing]");
            
            SpannableString szPathWithMissingToDisplay = new SpannableString(alTargetFolderItem.get(position).szFolderPath);
            
            szPathWithMissingToDisplay.setSpan(new StyleSpan(Typeface.ITALIC), 0, szPathWithMissingToDisplay.length(), 0);
            txtPath.setText(szPathWithMissingToDisplay);
        }
        else
        {
        	txtTitle.setText(alTargetFolderItem.get(position).szTitle);
        	
        	// On API 23 and up the path is passed through Util.GetFixStorageNameFolderFilePath for
        	// display; older versions show the raw path.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	{
        		txtPath.setText(oUtil.GetFixStorageNameFolderFilePath(alTargetFolderItem.get(position).szFolderPath));
        	}
        	else
        	{
        		txtPath.setText(alTargetFolderItem.get(position).szFolderPath);
        	}
        }
        

        imageView.setImageResource(alTargetFolderItem.get(position).iImgId);
        
        chkEnabled.setChecked(alTargetFolderItem.get(position).bIsEnabled);
        
        
        // Remove mode hides the checkbox and shows the trash icon. Otherwise the trash icon is
        // hidden and the checkbox shows only for folders that exist, so a missing folder cannot be
        // toggled.
        if (alTargetFolderItem.get(position).bShowRemove)
        {
        	chkEnabled.setVisibility(View.INVISIBLE);
        
        	
        	removeImg.setVisibility(View.VISIBLE);
        	
        	removeImg.bringToFront();
        }
        else
        {
        	if (oFile.exists())
        	{
        		chkEnabled.setVisibility(View.VISIBLE);
            }
        	else
        	{
        		chkEnabled.setVisibility(View.INVISIBLE);
        	}
        	
        	removeImg.setVisibility(View.INVISIBLE);
        	
        	chkEnabled.bringToFront();
        }

        
        return rowView;
    }

    // constructor
    public ListAdapterTargetFolders(Activity context, Settings oSettings, Util oUtil, ArrayList<TargetFolderItem> folderList, String[] itemname, TargetFoldersActivity.FolderType eType) 
    {
        // The itemname array only seeds the superclass; getCount and getView read
        // alTargetFolderItem instead.
        super(context, R.layout.list_item_watch_folders, itemname);
        this.context = context;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.alTargetFolderItem = folderList;
        this.eFolderType = eType;
    }
    
    
    /**
     * The row id is the position itself, so ids shift after a removal.
     */
    public long getItemId(int position) 
    {
    	   return position;
    }
 
}
