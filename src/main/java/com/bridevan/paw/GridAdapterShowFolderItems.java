/*
 * Drives a grid of PawItem files in a folder, where path holds a FolderItem type string and uri
 * the file path. Tapping a cell's checkbox or image flips that item's selected flag.
 * UpdateActivityIcon then recounts the selection and refreshes the menu icon, the delete, view and
 * share icons, and the path and count labels handed in by the activity. Image and video cells show
 * a cached thumbnail from MSACache or start a ThumbnailTask, which reads the source path from the
 * image view's tag. iLoaderCount, guarded by oLock, caps how many such tasks getView starts, and
 * the task built in LoadImage decrements it when it applies its bitmap.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class GridAdapterShowFolderItems extends BaseAdapter   {
	private TextView lblFolderPath;
	private TextView lblTotalSelected;
	private CheckBox chkSelectAll;
	private ImageView icoDelete;
	private ImageView icoView;
	private ImageView icoShare;
	private Menu oMenu;
	public class Holder
	{
	    public int id;
		ImageView icoImage;
		ImageView icoMiniType;
		ImageView icoBG;
		TextView txtFilename;
		CheckBox chkSelect;
	}
	private Util oUtil=null;
	private StorageFileHelper oFileHelper=null;
	private Settings oSettings=null;
	ArrayList<PawItem> alFolderItems=null; 
	private int iGridCellWidth;
	private String szFolderPath;
	Context oContext;
	private static LayoutInflater inflater = null;
    // For synchronizing
    public final Object oLock = new Object();
    //Tracks the number of ThumbnailTask(s) running
    public int iLoaderCount = 0;
	
	public GridAdapterShowFolderItems(Context oContext,Settings oSettings,
			Util oUtil,ArrayList<PawItem> alFolderItems,int iGridCellWidth,Menu oMenu,CheckBox chkSelectAll,
			ImageView icoDelete, ImageView icoView, ImageView icoShare,
			TextView lblFolderPath,String szFolderPath,TextView lblTotalSelected) {
		this.oContext = oContext;
		this.oMenu=oMenu;
		this.chkSelectAll=chkSelectAll;

		this.oSettings=oSettings;
		this.oUtil=oUtil;
		this.oFileHelper=new StorageFileHelper(oContext);
		this.alFolderItems=alFolderItems;
		this.iGridCellWidth=iGridCellWidth;
		this.icoDelete=icoDelete;
		this.icoView=icoView;
		this.icoShare=icoShare;
		this.lblFolderPath=lblFolderPath;
		this.szFolderPath=szFolderPath;
		this.lblTotalSelected=lblTotalSelected;
		
	}

	@Override
	public int getCount() {
		return alFolderItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the PawItem.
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
		
	    // Cells are recycled. A new view gets a Holder stored in its tag, while a reused view
	    // keeps its Holder and has its image cleared so the previous item's thumbnail is not shown
	    // while a new one loads.
	    if (convertView == null) {
	    	//inflate the layout
	    	LayoutInflater inflater = LayoutInflater.from(oContext);
	    	vi =  inflater.inflate(R.layout.grid_cell_show_folder_items, null);
	    	
	    	//Construct the holder
	    	oHolder =  new Holder();
	    	oHolder.icoImage = (ImageView)vi.findViewById(R.id.icoImage);
	    	oHolder.icoMiniType = (ImageView)vi.findViewById(R.id.icoMiniType);

	    	oHolder.chkSelect = (CheckBox)vi.findViewById(R.id.chkSelect);
	        oHolder.txtFilename =(TextView)vi.findViewById(R.id.txtFilename);
	        vi.setTag(oHolder);

	        
		} else {
			//Get the holder
			oHolder =(Holder) vi.getTag();
			oHolder.icoImage.setImageResource(0);

		}
	    
	    // Every per-position value is set on each bind because a recycled view moves between
	    // positions.
	    oHolder.id = position;
	    oHolder.chkSelect.setBackgroundColor(Color.rgb(170, 78, 0));
	    // The checkbox and image view ids carry the position, which is how the click listeners
	    // know which item was tapped.
	    oHolder.chkSelect.setId(position);
	    oHolder.chkSelect.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CheckBox checkBox = (CheckBox) v;
                int id = checkBox.getId();
                
				// The new state is taken from the model flag rather than from the box, and the box
				// is then forced to match it.
				if (alFolderItems.get(id).selected) {
					checkBox.setChecked(false);
					alFolderItems.get(id).selected = false;
				} else {
	            	checkBox.setChecked(true);
					alFolderItems.get(id).selected = true;
	            }
	       		UpdateActivityIcon(id);

	        }
        });

	    // Restores the box from the model, since a recycled view may still show the previous
	    // item's state.
	    oHolder.chkSelect.setChecked(alFolderItems.get(position).selected);
	    oHolder.chkSelect.bringToFront();
	    
	    oHolder.icoImage.setId(position);
	    oHolder.icoImage.setOnClickListener( new View.OnClickListener() {
		@Override
	        public void onClick(View v) {
        	ImageView oImageView = (ImageView)v;
            int id = oImageView.getId();
            // Flips the flag and calls notifyDataSetChanged so the cell's checkbox is redrawn from
            // the model on the next bind.
            alFolderItems.get(id).selected = !alFolderItems.get(id).selected;
            UpdateActivityIcon(id);
            notifyDataSetChanged();
	        }
	    });
	   
	    //Show the mini type icon for download, image, video or audio items
	    oHolder.icoMiniType.setVisibility(View.INVISIBLE);
	    // Both are reset first so a recycled cell does not keep the previous item's icon or file
	    // name when the new item is of another type.
	    oHolder.txtFilename.setText("");
	    // txtFilename is filled only for download and audio items. Other types show no file name.
	    if (alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_DOWNLOAD)) {
	    	oHolder.icoMiniType.setImageResource(R.drawable.download_64);
	    	oHolder.icoMiniType.setVisibility(View.VISIBLE);
	    	oHolder.icoMiniType.bringToFront();
		    // Shows only the last path segment of uri; for example, /storage/Download/a.pdf shows
		    // a.pdf.
		    oHolder.txtFilename.setText((new File(alFolderItems.get(position).uri)).getName());

	    } else if (alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_IMAGE)) {
	    	oHolder.icoMiniType.setImageResource(R.drawable.image_64);
	    	oHolder.icoMiniType.setVisibility(View.VISIBLE);
	    	oHolder.icoMiniType.bringToFront();
		    
	    } else if (alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_VIDEO)) {
	    	oHolder.icoMiniType.setImageResource(R.drawable.video_64);
	    	oHolder.icoMiniType.setVisibility(View.VISIBLE);
	    	oHolder.icoMiniType.bringToFront();

	    } else if (alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_AUDIO)) {
	    	oHolder.icoMiniType.setImageResource(R.drawable.audio_64);
	    	oHolder.icoMiniType.setVisibility(View.VISIBLE);
	    	oHolder.icoMiniType.bringToFront();
		    oHolder.txtFilename.setText((new File(alFolderItems.get(position).uri)).getName());

	    } 

	    //If folder type is image or video then load the thumbnail
	    if (alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_IMAGE)
	    		|| alFolderItems.get(position).path.equals(FolderItem.FOLDER_TYPE_VIDEO)) {
			String szFilePathOrThumbnail= alFolderItems.get(position).uri;
			// Tagged before any task is built, because ThumbnailTask takes the source path from
			// this tag.
			oHolder.icoImage.setTag(alFolderItems.get(position).uri);
		    //Load image for image.video
		    File oSourceFile= new File(szFilePathOrThumbnail);
			// This cache name has no cell-width prefix, only the source file name; for example,
			// /sdcard/DCIM/a.jpg maps to MSACache/a.jpg.
			File oCachedFile= new File(oContext.getFilesDir(),"MSACache/"+oSourceFile.getName());
			if (oCachedFile.exists()){
				Bitmap bitmap= BitmapFactory.decodeFile(oCachedFile.getAbsolutePath());
				oHolder.icoImage.setImageBitmap(bitmap);
			} else {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
					/*Only load if the gridview is not on scroll state flying 
					 * AND fewer than 50 loaders are running
					 */
					if (((ShowFolderItemsGridActivity)oContext).iGridScrollState != OnScrollListener.SCROLL_STATE_FLING) {
						if (this.iLoaderCount<50) {
						    synchronized (oLock) {
			    				// Counted before the task starts; the task from LoadImage gives
			    				// the slot back in applyBitmap.
			    				this.iLoaderCount++;
								ThumbnailTask oLoadImage = LoadImage(oHolder.icoImage);	
			    				oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						    }
    					}
					}
					
				}else{
					// Before Honeycomb, the fling and loader-count checks are skipped and
					// iLoaderCount is not incremented.
					ThumbnailTask oLoadImage = LoadImage(oHolder.icoImage);
					oLoadImage.execute();
					
					
				}
				
			}
		    
			
    	}

	    
	    
		return vi;	
		

		
	}

    /**
     * Counts checked items. With 0, actions are grey and the folder path is shown. With 1, actions
     * are active and that file's path is shown. With more, actions are active, but the view icon
     * turns grey if any checked item is audio. Select-all is cleared whenever not every item
     * is checked, and it is never set here.
     */
    private void UpdateActivityIcon(int position){
	   	long lQty = 0;
   		String szSelectedFile = null;
   		boolean bAudioSelected = false;
		// A single pass counts checked items, notes whether any is audio, and keeps the uri of the
		// last checked item, which is the one shown when exactly one is checked.
		for(PawItem item : alFolderItems){
			if(item.selected){
				lQty++;
				if(oUtil.IsAudioFile(item.uri)){
					bAudioSelected = true;
				}
				szSelectedFile = item.uri;
			}
		}
		if (lQty!=alFolderItems.size()){
			chkSelectAll.setChecked(false);
		}
		if(lQty==0){
			// Every branch uses getItem(0), so oMenu must hold at least one item.
			oMenu.getItem(0).setIcon(ContextCompat.getDrawable(oContext,R.drawable.add_file_grey_64));
	    	icoDelete.setImageResource(R.drawable.trash_grey_128x128);
			icoView.setImageResource(R.drawable.view_grey_215x215);
			icoShare.setImageResource(R.drawable.share_grey_128x128);
			lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));
			lblTotalSelected.setText("");
			
			
		}else if (lQty==1){
			oMenu.getItem(0).setIcon(R.drawable.add_file_64);
			icoDelete.setImageResource(R.drawable.trash_128x128);
			icoView.setImageResource(R.drawable.view_215x215);
			icoShare.setImageResource(R.drawable.share_128x128);
			if(szSelectedFile != null)
				lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szSelectedFile));
			lblTotalSelected.setText(String.valueOf(lQty)+" selected");
			
			
		}else{ //(lQty > 1)
			oMenu.getItem(0).setIcon(R.drawable.add_file_64);
			icoDelete.setImageResource(R.drawable.trash_128x128);
			// With several selected, the view icon is grey if any checked item is audio.
			if(bAudioSelected){
				icoView.setImageResource(R.drawable.view_grey_215x215);
			}else{
				icoView.setImageResource(R.drawable.view_215x215);
			}
			icoShare.setImageResource(R.drawable.share_128x128);
			lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(szFolderPath));
			// For example, three checked items show "3 selected", and the label reverts to the
			// folder path.
			lblTotalSelected.setText(String.valueOf(lQty)+" selected");
		
		}
    }




	/**
	 * Starts a thumbnail load for the view's tagged path; the task gives its loader slot back when
	 * it is done.
	 */
	private ThumbnailTask LoadImage(ImageView oImageView) {
		// Both thumbnail sizes are iGridCellWidth. The decrement happens only in applyBitmap and
		// is taken under oLock, the same lock getView holds while incrementing.
		return new ThumbnailTask((Activity) oContext, oSettings, oFileHelper, oImageView, iGridCellWidth, iGridCellWidth) {
			@Override
			protected void applyBitmap(android.graphics.Bitmap bitmap) {
				super.applyBitmap(bitmap);
				synchronized (oLock) { iLoaderCount--; }
			}
		};
	}
}
