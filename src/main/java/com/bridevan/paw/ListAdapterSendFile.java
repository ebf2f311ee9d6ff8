/*
 * Backs the file browser of SendFileExplorerActivity: each row shows a folder or a file with a
 * type icon, and only files get a visible checkbox. Check state lives in each item's bIsChecked
 * flag; a tap on a file's box flips it, redraws the list and recounts the selection to update a
 * menu icon, the action icons, the selection label and the activity's canMove flag. Image, video
 * and APK rows show a cached thumbnail from the app's files directory when one exists. Otherwise
 * they start a ThumbnailTask, with iLoaderCount, guarded by oLock, allowing at most 50 tasks in
 * flight. The context must be a SendFileExplorerActivity, since getView and UpdateActivityIcon
 * cast it.
 */
package com.bridevan.paw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterSendFile extends ArrayAdapter<String> {

	private final Activity oContext;
	/**
	 * Public and held by reference, so outside code reads and changes the same items and check
	 * flags.
	 */
	public ArrayList<FolderExplorerListItem> alFolderExplorerListItem;
	private Util oUtil = null;
	private Settings oSettings = null;
	/**
	 * Overwritten by each getView call; the click handler below works on the item list, not on
	 * this field.
	 */
	private CheckBox chkSelected = null;
	private String szFolderType = null;
	private String szFolderPath = null;
    private Menu oMenu = null;
	
	private TextView lblFolderPath = null;
	private TextView lblTotalSelected = null;
	
	private ImageView icoDelete = null;
	private ImageView icoView = null;
	private ImageView icoShare = null;

    private CheckBox chkSelectAll = null;

    /**
     * Guards increments of iLoaderCount in getView and decrements in the thumbnail task's
     * callback.
     */
    public final Object oLock = new Object();
    /**
     * Number of thumbnail tasks started and not yet finished; getView starts a new one only while
     * it is below 50.
     */
    public int iLoaderCount = 0;

	public ListAdapterSendFile(Activity oGivenContext, Settings oGivenSettings, Util oGiveUtil, ArrayList<FolderExplorerListItem> aoGivenFolderExplorerListItem, String szGivenFolderType, Menu oGivenMenu, CheckBox chkGivenSelectAll, ImageView icoGivenDelete, ImageView icoGivenView, ImageView icoGivenShare, TextView lblGivenFolderPath, String szGivenFolderPath, TextView lblGivenTotalSelected) {
        
		super(oGivenContext, R.layout.folder_explorer_checkbox_list_item);

        oContext = oGivenContext; 
        oSettings = oGivenSettings;
        oUtil = oGiveUtil;
		alFolderExplorerListItem = aoGivenFolderExplorerListItem;
		szFolderType = szGivenFolderType;
		szFolderPath = szGivenFolderPath;
		lblFolderPath = lblGivenFolderPath;
        lblTotalSelected = lblGivenTotalSelected;
		icoDelete = icoGivenDelete;
        icoView = icoGivenView;
        icoShare = icoGivenShare;
        chkSelectAll = chkGivenSelectAll;
        oMenu = oGivenMenu;
    }
	
	
	@Override
	public int getCount() { 
		return alFolderExplorerListItem.size();
	}

	@Override
	public long getItemId(int iGivenPosition) {
		return iGivenPosition;
	}

	@SuppressLint("NewApi")
	public View getView(final int position, View view, ViewGroup parent) {

		LayoutInflater oInflater = oContext.getLayoutInflater();
		final View vwRootView= oInflater.inflate(R.layout.folder_explorer_checkbox_list_item, null, true);
        
		// Get our controls
		chkSelected = (CheckBox)vwRootView.findViewById(R.id.checkBox);
		// Set before the listener is attached, so the new row shows the stored state.
		chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
        ImageView imgFileIcon = (ImageView)vwRootView.findViewById(R.id.iconfile);
		TextView lblPath = (TextView)vwRootView.findViewById(R.id.txtPath);
		ImageView imgIconIsVideo = (ImageView)vwRootView.findViewById(R.id.iconIsVideo);
		// Hidden by default; only the video branch makes it visible.
		imgIconIsVideo.setVisibility(View.INVISIBLE);
		
		// "download" and "others" folders get white text, any other type black.
		if (szFolderType.equals("download") || szFolderType.equals("others")) {
        	lblPath.setTextColor(Color.rgb(255, 255, 255));
        }
        else {
        	lblPath.setTextColor(Color.rgb(0, 0, 0));
        }

        lblPath.setText(alFolderExplorerListItem.get(position).szItemDisplayName);
                                                            
        chkSelected.setOnClickListener(new OnClickListener(){
			public void onClick(View v){

				// Directory rows ignore taps on the box, which is also hidden for them below.
				if (!alFolderExplorerListItem.get(position).bItemIsDirectory)
				{
					alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;
					ListAdapterSendFile.this.notifyDataSetChanged();

					// The recount runs over the whole list after the flag flips, so the icons
					// match the new selection.
					UpdateActivityIcon();

                    // If one of the selected is unselected, make sure check all is also unselected
                    if (!alFolderExplorerListItem.get(position).bIsChecked)
                        chkSelectAll.setChecked(false);
				}
			}
		});
       
		// Set the icon if item is directory or not
		if (alFolderExplorerListItem.get(position).bItemIsDirectory) {
		
			if (alFolderExplorerListItem.get(position).szItemDisplayName == "../") { 
        		imgFileIcon.setImageResource(R.drawable.folder_parent_64x64);
        	}
        	else {
        		imgFileIcon.setImageResource(R.drawable.folder_64x64);
        	}
			
			// Directories are never checkable, so their box is hidden.
			chkSelected.setVisibility(View.INVISIBLE);
		}
		else {
			chkSelected.setVisibility(View.VISIBLE);
			
			String szFilePath = alFolderExplorerListItem.get(position).szItemFullPath;
			File oFileName = new File(szFilePath);

			if (oUtil.IsImageFile(oFileName.getName())) {

				// Cache entries are named after the bare file name, under MSACache in the app's
				// files directory.
				File oCacheFile =  new File(oContext.getFilesDir(), "MSACache/" + oFileName.getName());

				if (!oCacheFile.exists()) {
					imgFileIcon.setImageResource(R.drawable.file_image_128x128);
					// A placeholder icon shows first, and the view's tag records the item path
					// before the view is handed to the task.
					imgFileIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
					if (Build.VERSION.SDK_INT >= 11) {
                        // Only image rows wait while the list is flinging; a row skipped here
                        // keeps its placeholder until it is drawn again.
                        if (((SendFileExplorerActivity)oContext).scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                        {
                            // Example: with 50 loads outstanding, a further row keeps its
                            // placeholder; once one finishes the count drops to 49 and the next
                            // row drawn may start a load.
                            if (iLoaderCount < 50) {
                                synchronized (oLock) {
                                    iLoaderCount++;
                                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets several
                                    // thumbnails load in parallel; it exists only from API 11, so
                                    // older devices use plain execute.
                                    LoadImage(imgFileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
					}
					else {
						LoadImage(imgFileIcon).execute();
					}
				}
				else {
					// A cached thumbnail is decoded on the calling thread, without starting a
					// task.
					imgFileIcon.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
				}
 			}
			else if (oUtil.IsVideoFile(oFileName.getName())) {

				imgIconIsVideo.setVisibility(View.VISIBLE);
				// Keeps the video marker drawn over the thumbnail.
				imgIconIsVideo.bringToFront();

				File oCacheFile =  new File(oContext.getFilesDir(), "MSACache/" + oFileName.getName());
				
				if (!oCacheFile.exists()) {
					imgFileIcon.setImageResource(R.drawable.file_video_128x128);
					imgFileIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
					
					if (Build.VERSION.SDK_INT >= 11) {
						// Video loads use the same cap of 50, without the fling check that image
						// rows have.
						if (iLoaderCount < 50) {
                            synchronized (oLock) {
                                iLoaderCount++;
                                LoadImage(imgFileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
					}
					else {
						LoadImage(imgFileIcon).execute();
					}
				}
				else {
					imgFileIcon.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
				}
 			}
			else if (oUtil.IsAPKFile(alFolderExplorerListItem.get(position).szItemFullPath)) {

				// APK thumbnails are cached with ".png" appended, so "app.apk" maps to
				// "app.apk.png".
				File oCacheFile =  new File(oContext.getFilesDir(), "MSACache/" + oFileName.getName() + ".png");
				
				if (!oCacheFile.exists()) {
					imgFileIcon.setImageResource(R.drawable.file_image_128x128);
					imgFileIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
					
					if (Build.VERSION.SDK_INT >= 11) {
                        if (iLoaderCount < 50) {

                            synchronized (oLock) {
                                iLoaderCount++;
                                LoadImage(imgFileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
					}
					else {
						LoadImage(imgFileIcon).execute();
					}
				}
				else {
					imgFileIcon.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
				}
 			}
			else if (oUtil.IsAudioFile(oFileName.getName())) {
				// The remaining types only get a static icon, tested in this order; the first
				// match wins and an unmatched file gets the blank icon.
				imgFileIcon.setImageResource(R.drawable.file_audio_128x128);
 			}
			else if (oUtil.IsTextFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_txt_128x128);
 			}
			else if (oUtil.IsAcrobatFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_pdf_128x128);
 			}
			else if (oUtil.IsMSPowerpointFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_ppt_128x128);
 			}
			else if (oUtil.IsMSExcelFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_excel_128x128);
 			}
			else if (oUtil.IsMSWordFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_word_128x128);
 			}
			else if (oUtil.IsArchiveFile(oFileName.getName())) {
				imgFileIcon.setImageResource(R.drawable.file_archive_128x128);
 			}
			else {
				imgFileIcon.setImageResource(R.drawable.file_blank_128x128);
			}
 		}

		return vwRootView;
	}


    private void UpdateActivityIcon() {

        long iTotalSelected = 0;
        SendFileExplorerActivity oMainActivity = (SendFileExplorerActivity)oContext;
        // Starts true and is cleared by any checked item that is neither an image nor a video.
        oMainActivity.canMove = true;

        for(FolderExplorerListItem oListItem : alFolderExplorerListItem) {

            if (oListItem.bIsChecked) {

                iTotalSelected++;

                if (!oUtil.IsImageFile(oListItem.szItemFullPath) && !oUtil.IsVideoFile(oListItem.szItemFullPath)) {
                    oMainActivity.canMove = false;
                }
            }
        }

        // Example: two checked images give a count of 2, canMove stays true, the label reads "2
        // selected" and the view icon is lit. Checking a PDF as well gives "3 selected" with a
        // grey view icon.
        if (iTotalSelected == 0) {
            // The menu may be null; when present, its item at index 1 shows a grey add-file icon
            // while nothing is selected.
            if (oMenu != null)
                oMenu.getItem(1).setIcon(ContextCompat.getDrawable(oContext, R.drawable.add_file_grey_64));

            icoDelete.setImageResource(R.drawable.trash_grey_128x128);
            icoView.setImageResource(R.drawable.view_grey_215x215);
            icoShare.setImageResource(R.drawable.share_grey_128x128);
            lblTotalSelected.setText("");
            // An empty selection also forces canMove false.
            oMainActivity.canMove = false;
        }
        else if (iTotalSelected == 1){
            if (oMenu != null)
                oMenu.getItem(1).setIcon(R.drawable.add_file_64);

            icoDelete.setImageResource(R.drawable.trash_128x128);
            icoView.setImageResource(R.drawable.view_215x215);
            icoShare.setImageResource(R.drawable.share_128x128);
            lblTotalSelected.setText(String.valueOf(iTotalSelected) + " selected");
        }
        else {
            if (oMenu != null)
                oMenu.getItem(1).setIcon(R.drawable.add_file_64);

            icoDelete.setImageResource(R.drawable.trash_128x128);
            icoShare.setImageResource(R.drawable.share_128x128);
            lblTotalSelected.setText(String.valueOf(iTotalSelected) + " selected");

            // Check if the selected files can be viewed in gallery
            if (oMainActivity.canMove) {
                icoView.setImageResource(R.drawable.view_215x215);
            }
            else {
                icoView.setImageResource(R.drawable.view_grey_215x215);
            }
        }
    }

    // The thumbnail loader of this list; it gives its slot back when done
    private StorageFileHelper oFileHelper = null;

    /**
     * Creates one StorageFileHelper on first use and shares it with every later task of this
     * adapter.
     */
    private ThumbnailTask LoadImage(ImageView oImageView) {
        if (oFileHelper == null) { oFileHelper = new StorageFileHelper(oContext); oFileHelper.settings = oSettings; }
        // The subclass frees a loader slot only after the superclass has applied the bitmap.
        return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
            @Override
            protected void applyBitmap(android.graphics.Bitmap bitmap) {
                super.applyBitmap(bitmap);
                // Decrements under the same lock that getView holds while incrementing.
                synchronized (oLock) { iLoaderCount--; }
            }
        };
    }
}
