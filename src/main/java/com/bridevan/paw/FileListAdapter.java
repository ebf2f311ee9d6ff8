/*
 * Backs the file list of a SendFileExplorerActivity with rows built from PawItem entries, each
 * showing a type icon, a storage icon, name, path, date, size and a checkbox. The activity's
 * settings and fileManager are read once in the constructor, so the activity must set them before
 * it creates the adapter. getView reuses rows through a ViewHolder kept in the view's tag and
 * binds the item at the given position. Rows for missing files are removed from the item store and
 * the list. Images, videos and apks without a file in the app's .MSACache folder get a placeholder
 * and a ThumbnailTask, which receives this adapter and the shared task counter.
 */
package com.bridevan.paw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends ArrayAdapter<String> {

    private final SendFileExplorerActivity activity;
    /**
     * getCount and getView read this public list, not ArrayAdapter's own item storage, which the
     * constructor leaves empty, so items must be added here.
     */
    public ArrayList<PawItem> files;
    private Settings folderSettings = null;
    private StorageFileHelper fileManager = null;
    
	public FileListAdapter(SendFileExplorerActivity activity, ArrayList<PawItem> files) {
        super(activity, R.layout.folder_explorer_checkbox_list_item6);
        this.activity = activity;
        this.folderSettings = this.activity.settings;
        this.fileManager = this.activity.fileManager;
        this.files = files;
    }

    private class ViewHolder {
        ImageView fileIcon;
        ImageView storageIcon;
        TextView displayName;
        TextView pathText;
        TextView modifiedText;
        TextView sizeText;
        ImageView videoIcon;
        CheckBox checkBox;
    }

    @Override
    public int getCount() 
    {
    	return files.size();
    }
    
    @Override
    public long getItemId(int position) 
    {
    	// The id is just the position, so ids shift whenever a missing file's row is removed.
    	return position;
    }
    
    /**
     * The lock guards increments of activeThumbnailTasks; on the pool executor, no new task starts
     * once the count reaches 80.
     */
    public final Object lock = new Object();
    public int activeThumbnailTasks = 0;

	@Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.folder_explorer_checkbox_list_item6, null);

            holder = new ViewHolder();
            // Cache references for faster access
            holder.fileIcon = (ImageView) view.findViewById(R.id.icoFile);
            holder.storageIcon = (ImageView) view.findViewById(R.id.icoStorage);
            holder.displayName = (TextView) view.findViewById(R.id.txtDisplayName);
            holder.pathText = (TextView) view.findViewById(R.id.txtPath);
            holder.modifiedText = (TextView) view.findViewById(R.id.txtDOM);
            holder.sizeText = (TextView) view.findViewById(R.id.txtSize);
            holder.videoIcon = (ImageView) view.findViewById(R.id.icoIsVideo);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Resource 0 clears the icon of a recycled row. The tag stays the position unless a
        // thumbnail task is started below, which replaces it with the item's path.
        holder.fileIcon.setTag(position);
        holder.fileIcon.setImageResource(0);
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(files.get(position).selected);
        
        // Captured final for the click listener, so a click toggles the item through the activity
        // only for a regular file; a directory row's click changes no item.
        final File file = new File(files.get(position).path);
        // Hidden on every bind so a recycled row keeps no video badge; only the video branch shows
        // it again.
        holder.videoIcon.setVisibility(View.INVISIBLE);
        holder.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(file.isFile()) {
					FileListAdapter.this.activity.toggleRecentItem(position);					
				}
			}
		});
        
        // The SD card test comes before the USB test, and internal storage is the fallback.
        if(this.fileManager.volumes.isOnSdCard(files.get(position).path))
        {
        	holder.storageIcon.setImageResource(R.drawable.sd_card_48x48);
        }
        else if(this.fileManager.volumes.isOnUsbStorage(files.get(position).path))
        {
        	holder.storageIcon.setImageResource(R.drawable.usb_storage_48);
        }
        else
        {
        	holder.storageIcon.setImageResource(R.drawable.storage_internal2_50x50);
        }

        // A recycled row may come from a missing file's row, so its views are shown again first.
        // Rows for files that no longer exist are dropped from the item queue and from files while
        // being bound.
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.fileIcon.setVisibility(View.VISIBLE);
        holder.displayName.setVisibility(View.VISIBLE);
        holder.pathText.setVisibility(View.VISIBLE);
        if (!file.exists()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.fileIcon.setVisibility(View.GONE);
            holder.displayName.setVisibility(View.GONE);
            holder.pathText.setVisibility(View.GONE);
            folderSettings.itemStore.deleteById(files.get(position).rowId);
            files.remove(position);
            // The list learns of it at once, so this pass draws no more rows than are left,
            // and again after the pass, so the rows that moved up are drawn anew.
            notifyDataSetChanged();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
            return view;
        }
        
        {
        	// The type checks below test the display name, not the full path, and the cache file
        	// is named after it.
        	String displayName = files.get(position).getDisplayName(activity);            
            holder.displayName.setText(displayName); 
            holder.sizeText.setText(StorageFileHelper.formatFileSize(files.get(position).fileSize));
            holder.modifiedText.setText(fileManager.formatDate(files.get(position).lastModified, null));
            holder.pathText.setText(fileManager.toDisplayPath(files.get(position).path));
            
            File cachedImage = null;
    		// For images, videos and apks with no cached file, a placeholder is shown and the
    		// method returns early, skipping the bitmap decode at the end.
    		if(fileManager.isImage(displayName))
    		{
    			cachedImage = new File(activity.getFilesDir(), ".MSACache/"+displayName);
    			if(!cachedImage.exists())
    			{
    		    	holder.fileIcon.setImageResource(R.drawable.file_image_128x128);
    		    	holder.fileIcon.setTag(files.get(position).path);
			    	
			    	// From Honeycomb on, tasks run in parallel on the pool and are counted; with
			    	// 80 counted, the placeholder stays and no task starts. Older versions call
			    	// execute() with no cap.
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			        {
			    		if(activeThumbnailTasks < 80) {
				    		synchronized (lock) {
				    			activeThumbnailTasks++;
					    		new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
							}
			    		}
			    		return view;	    		
					}
					else
					{
						new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).execute();
						return view;
					}
    			}
    		}
    		else if(fileManager.isVideo(displayName))
    		{
    			holder.videoIcon.setVisibility(View.VISIBLE);
    			// Raised above the file icon so the badge is drawn over the thumbnail.
    			holder.videoIcon.bringToFront();
    			
    			cachedImage = new File(activity.getFilesDir(), ".MSACache/"+displayName);
    			if(!cachedImage.exists())
    			{
    		    	holder.fileIcon.setImageResource(R.drawable.file_video_128x128);	
    		    	holder.fileIcon.setTag(files.get(position).path);
			    	
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			        {
			    		if(activeThumbnailTasks < 80) {
				    		synchronized (lock) {
				    			activeThumbnailTasks++;
					    		new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
							}
			    		}
			    		return view;
					}
					else
					{
						new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).execute();
						return view;
					}
    			}
    		}
    		else if(fileManager.isApk(displayName))
    		{    	    	
    			// Apk thumbnails are cached under the display name plus ".png", and the image
    			// placeholder is shown meanwhile.
    			cachedImage = new File(activity.getFilesDir(), ".MSACache/"+displayName+".png");
    			if(!cachedImage.exists())
    			{ 
    		    	holder.fileIcon.setImageResource(R.drawable.file_image_128x128);
    		    	holder.fileIcon.setTag(files.get(position).path);
			    	
			    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			        {
			    		if(activeThumbnailTasks < 80) {
				    		synchronized (lock) {
				    			activeThumbnailTasks++;
					    		new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	
							}
			    		}
			    		return view;
					}
					else
					{
						new ThumbnailTask(activity, this, folderSettings, fileManager, holder.fileIcon).execute();
						return view;
					}
	    		}
    		}
    		else if(fileManager.isAudio(displayName))
    		{
    			// The remaining types get fixed icons, tested in this order; the first match wins
    			// and unknown types get the blank icon.
    			holder.fileIcon.setImageResource(R.drawable.file_audio_128x128);
    		}
    		else if(fileManager.isTextFile(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_txt_128x128);
    		}
    		else if(fileManager.isPdf(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_pdf_128x128);
    		}
    		else if(fileManager.isPresentation(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_ppt_128x128);
    		}
    		else if(fileManager.isSpreadsheet(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_excel_128x128);
    		}
    		else if(fileManager.isWordDocument(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_word_128x128);
    		}
    		else if(fileManager.isArchive(displayName))
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_archive_128x128);
    		}
    		else
    		{
    			holder.fileIcon.setImageResource(R.drawable.file_blank_128x128);
    		}
    		
    		// Set only for an image, video or apk whose cache file exists. It is decoded on the
    		// calling thread, and a file BitmapFactory cannot decode gives null, leaving the icon
    		// empty.
    		if(cachedImage != null)
    		{
    			Bitmap myBitmap = BitmapFactory.decodeFile(cachedImage.getAbsolutePath());
    			holder.fileIcon.setImageBitmap(myBitmap);
    		}
    		
            return view;
        }
    }
}
