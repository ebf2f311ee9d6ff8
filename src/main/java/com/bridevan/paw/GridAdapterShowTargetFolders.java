/*
 * Feeds a grid of target FolderItems. Each cell shows the folder name with its item count, a type
 * icon, an SD marker when the folder is on removable storage and, for image and video folders, a
 * thumbnail. Views are recycled through a Holder kept in the view tag, so getView resets what each
 * cell shows on every bind. The thumbnail is decoded from a width-prefixed file under MSACache if
 * one exists; otherwise a ThumbnailTask starts and reads the path from the image view's tag. The
 * constructor sets the static LayoutInflater that getView uses.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class GridAdapterShowTargetFolders extends BaseAdapter   {
	public class Holder
	{
		TextView txtFolderName;
		ImageView icoThumbnail;
		ImageView icoType;
		ImageView icoSD;
		ImageView icoBG;
	}
	private int iGridCellWidth;
	private Util oUtil=null;
	private StorageFileHelper oFileHelper=null;
	private Settings oSettings=null;
	ArrayList<FolderItem> alTargetFolders=null; 
	Context oContext;
	private static LayoutInflater inflater = null;

	public GridAdapterShowTargetFolders(Context oContext, Settings oSettings, Util oUtil,
			ArrayList<FolderItem> alTargetFolders, int iGridCellWidth) {
		this.oContext = oContext;
		this.oSettings=oSettings;
		this.oUtil=oUtil;
		this.oFileHelper=new StorageFileHelper(oContext);
		this.alTargetFolders=alTargetFolders;
		this.iGridCellWidth=iGridCellWidth;
		inflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
	}


	@Override
	public int getCount() {
		return alTargetFolders.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
	    
		Holder oHolder;
		if (vi == null){
		    vi = inflater.inflate(R.layout.grid_cell_show_target_folders, null);
		    oHolder=new Holder();
		    oHolder.txtFolderName =(TextView)vi.findViewById(R.id.txtFolderName);
		    oHolder.icoThumbnail = (ImageView)vi.findViewById(R.id.icoThumbnail);
		    oHolder.icoType = (ImageView)vi.findViewById(R.id.icoType);
		    oHolder.icoSD = (ImageView)vi.findViewById(R.id.icoSD);
		    vi.setTag(oHolder);
		    
		} else {
			oHolder =(Holder) vi.getTag();
		}
	    
	    // Cleared before anything else so a recycled cell does not show the previous folder's
	    // thumbnail; audio and other types stay blank.
	    oHolder.icoThumbnail.setImageResource(0);
	    
	    //Set the Folder Type Icon
		if (alTargetFolders.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_IMAGE)) {
			oHolder.icoType.setImageResource(R.drawable.image_64);
		} else if (alTargetFolders.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_VIDEO)) {
			oHolder.icoType.setImageResource(R.drawable.video_64);
		} else if (alTargetFolders.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_AUDIO)) {
			oHolder.icoType.setImageResource(R.drawable.audio_64);
		}
		oHolder.icoType.setVisibility(View.VISIBLE);
	    
		//Set the SD Icon if applicable
		if (oUtil.IsFileOrFolderInRemovableStorage(alTargetFolders.get(position).szFullPath)) {
			oHolder.icoSD.setVisibility(View.VISIBLE);
		} else {
			oHolder.icoSD.setVisibility(View.GONE);
		}
		

	    //Folder name with its item count
		oHolder.txtFolderName.setText(oUtil.GetEllipsisText(alTargetFolders.get(position).szFolderName)
	    		+" ("+String.valueOf( alTargetFolders.get(position).lItemCount)+")");
	    		

	    //If folder type is image or video then load the thumbnail
	    if (alTargetFolders.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_IMAGE)
	    		|| alTargetFolders.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_VIDEO)) {
			// The folder's own path is the source, so the cache name comes from its last segment;
			// for example, width 240 and /sdcard/DCIM give MSACache/240_DCIM.
			String szFilePathOrThumbnail= alTargetFolders.get(position).szFullPath;
		    //Load image for image.video
		    File oSourceFile= new File(szFilePathOrThumbnail);
			File oCachedFile= new File(oContext.getFilesDir(),"MSACache/"+String.valueOf(iGridCellWidth)+"_"+ oSourceFile.getName());
			if (oCachedFile.exists()){
				Bitmap bitmap= BitmapFactory.decodeFile(oCachedFile.getAbsolutePath());
				oHolder.icoThumbnail.setImageBitmap(bitmap);
			} else {
				// ThumbnailTask gets no path argument, so the tag is where the path is put. Set it
				// before the task starts.
				oHolder.icoThumbnail.setTag(alTargetFolders.get(position).szFullPath);
				ThumbnailTask oLoadImage = new ThumbnailTask((Activity) oContext, 
	    						oSettings, oFileHelper,oHolder.icoThumbnail,iGridCellWidth,iGridCellWidth);
				// From Honeycomb on, the thread pool executor lets several cells load at once
				// instead of one after another.
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					oLoadImage.execute();
				}
	
				
			}
		    
			
    	}
    	
		return vi;	
	}


}
