/*
 * Feeds a grid with one cell per SelectFolderType entry, showing its name and a type icon. Image
 * and video entries with an update file path also get a thumbnail. If a width-prefixed file under
 * MSACache in the app's files directory exists, it is decoded directly; otherwise a ThumbnailTask
 * is started for the cell's ImageView, and the task reads the source path from that view's tag.
 * The constructor sets the static LayoutInflater that getView uses, so an adapter must be built
 * before any cell is drawn. Every getView call inflates a new cell rather than reusing
 * convertView.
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

public class GridAdapterSelectFolderType extends BaseAdapter   {
	public class Holder
	{
		TextView txtFileType;
		ImageView icoFileType;
		ImageView icoFileType2;
		ImageView icoBG;
	}

	private int iGridCellWidth;
	private Util oUtil=null;
	private StorageFileHelper oFileHelper=null;
	private Settings oSettings=null;
	ArrayList<SelectFolderType> alSelectFolderType=null; 
	Context oContext;
	/**
	 * Static, so each newly built adapter replaces the inflater for every instance of this class.
	 */
	private static LayoutInflater inflater = null;

	public GridAdapterSelectFolderType(Context oContext,Settings oSettings,
					Util oUtil,ArrayList<SelectFolderType> alSelectFolderType,int iGridCellWidth) {
		this.oContext = oContext;
		this.oSettings=oSettings;
		this.oUtil=oUtil;
		this.oFileHelper=new StorageFileHelper(oContext);
		this.alSelectFolderType=alSelectFolderType;
		this.iGridCellWidth=iGridCellWidth;
		inflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
	}

	@Override
	public int getCount() {
		return alSelectFolderType.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SelectFolderType entry, so callers index
		// alSelectFolderType themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
	    
		Holder oHolder=new Holder();
		// A new cell is inflated on every call, so convertView is never reused and no Holder is
		// stored in a view tag.
		vi = inflater.inflate(R.layout.grid_cell_select_folder_type, null);
	    oHolder.txtFileType =(TextView)vi.findViewById(R.id.txtFileType);
	    oHolder.icoFileType = (ImageView)vi.findViewById(R.id.icoFileType);
	    oHolder.icoFileType2 = (ImageView)vi.findViewById(R.id.icoFileType2);
	    oHolder.txtFileType.setText(alSelectFolderType.get(position).szFileTypeName);
	    
	    // Only image and video entries get a thumbnail, and an entry with a null szUpdateFilePath
	    // keeps the layout's default icoFileType image. szFolderType must be non-null, since
	    // equals is called on it.
	    if ((alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_IMAGE)) 
	    		|| (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_VIDEO) )) {
	    	if (alSelectFolderType.get(position).szUpdateFilePath!=null){
				String szUpdateFilePath=alSelectFolderType.get(position).szUpdateFilePath;
				File oSourceFile= new File(szUpdateFilePath);
				// The cache name is the cell width plus the source file name, so each cell size
				// keeps its own thumbnail. For example, width 240 and /sdcard/DCIM/a.jpg give
				// MSACache/240_a.jpg.
				File oCachedFile= new File(oContext.getFilesDir(),"MSACache/"+String.valueOf(iGridCellWidth)+"_"+ oSourceFile.getName());
				if (oCachedFile.exists()){
					// A cache hit is decoded on the calling thread; only a cache miss goes to a
					// background task.
					Bitmap bitmap= BitmapFactory.decodeFile(oCachedFile.getAbsolutePath());
					oHolder.icoFileType.setImageBitmap(bitmap);
				} else {
					// ThumbnailTask gets no path argument, so this tag is where the source path is
					// put. Set it before the task starts.
					oHolder.icoFileType.setTag(alSelectFolderType.get(position).szUpdateFilePath);
					// Width and height are both iGridCellWidth, giving square thumbnails. The cast
					// requires oContext to be an Activity.
					ThumbnailTask oLoadImage = new ThumbnailTask((Activity) oContext, 
			    						oSettings, oFileHelper,oHolder.icoFileType,iGridCellWidth,iGridCellWidth);
					// From Honeycomb on, plain execute() runs AsyncTasks one after another, so the
					// thread pool executor is used to let several thumbnails load at once.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
		    				oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else{
						oLoadImage.execute();
					}
	
					
				}
	    	}
			
	    	
		}
	    
	    	// Each known type picks its icon. Document, received, ready-to-send and watch-folder
	    	// types leave the layout's default image.
	    	oHolder.icoFileType2 = (ImageView)vi.findViewById(R.id.icoFileType2);
	    	if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_DOWNLOAD)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.download_64);
	    	} else if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_IMAGE)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.image_64);
	    	} else if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_VIDEO)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.video_64);
	    	} else if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_AUDIO)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.audio_64);
	    	} else if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_APP)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.app_64);
	    	}  else if (alSelectFolderType.get(position).szFolderType.equals(FolderItem.FOLDER_TYPE_OTHERS)) {
	    		oHolder.icoFileType2.setImageResource(R.drawable.folders_64);
	    	}
	    
		return vi;	
	}
}
