/*
 * Lists PawItem records for SendFileExplorerActivity and reuses rows through a view holder. Each
 * row gets a storage-type icon from the helper's volume checks. If the file at the item's uri
 * still exists, the row also shows its display name, size, date, display path and a type
 * thumbnail, taken from .MSACache or a ThumbnailTask. A row whose file no longer exists is hidden,
 * its record is deleted from fileInfo.itemStore, the item is removed from items, and the list is
 * refreshed both at once and after the current pass. Checkbox clicks on existing files go to
 * activity.toggleRecentItem.
 */
package com.bridevan.paw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/** 
 * This adapter is used to populate a listing of files
 * from multiple locations (internal, external, removable)
 * */
public class SendFileListAdapter extends ArrayAdapter
{
    /**
     * Public and shrunk from inside getView when a file has vanished, so positions held elsewhere
     * can go stale.
     */
    public ArrayList<PawItem> items = null;
    
    private StorageFileHelper fileHelper = null;
    private Settings fileInfo = null;
    private final SendFileExplorerActivity activity;
    public int loadingCount = 0;
    public final Object lock = new Object();
    
    /**
     * The settings and fileManager of the activity are copied here and must already be set.
     */
    public SendFileListAdapter(SendFileExplorerActivity activity, ArrayList items)
    {
        super(activity, R.layout.folder_listitem);
        this.activity = activity;
        this.fileInfo = activity.settings;
        this.fileHelper = activity.fileManager;
        this.items = items;
    }

    @Override
    public int getCount() 
    {
        return items.size();
    }

    @Override
    public long getItemId(int position) 
    {
        // The id equals the position, so ids move as missing items are removed during binding.
        return position;
    }
    
    /**
     * Holds the eight child views found once per inflated row and stored in the row's tag.
     */
    private class SendFileViewHolder
    {
        ImageView thumbnail;
    	ImageView typeIcon; 
        TextView nameView;
        TextView pathView;
        TextView dateView;
        TextView sizeView;
        ImageView overlayIcon;
        CheckBox checkBox; 
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
    	SendFileViewHolder holder = null;
        if (convertView == null) 
        {
            convertView = LayoutInflater.from(activity).inflate(R.layout.folder_listitem, null);
        	holder = new SendFileViewHolder();
        	holder.thumbnail = (ImageView)convertView.findViewById(R.id.fileIcon);
        	holder.typeIcon = (ImageView)convertView.findViewById(R.id.storageTypeIcon);
        	holder.nameView = (TextView)convertView.findViewById(R.id.fileNameTextView);
        	holder.pathView = (TextView)convertView.findViewById(R.id.nameTextView);
        	holder.dateView = (TextView)convertView.findViewById(R.id.dateTextView);
        	holder.sizeView = (TextView) convertView.findViewById(R.id.countTextView);
        	holder.overlayIcon = (ImageView)convertView.findViewById(R.id.overlayIcon);
        	holder.checkBox = (CheckBox) convertView.findViewById(R.id.fileBox);
        	convertView.setTag(holder);
        }
        else
        {
        	holder = (SendFileViewHolder)convertView.getTag();
        }
        // Recycled rows carry the previous tag and image. The thumbnail tag is reset to the
        // position, and the image is cleared, before the branches below set a new image and, for
        // media, replace the tag with the uri.
        holder.thumbnail.setTag(position);
        holder.thumbnail.setImageResource(0);
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).selected);
        // The uri field is used directly as a filesystem path for the existence check and the
        // click test.
        File file = new File(items.get(position).uri);
        
        holder.overlayIcon.setVisibility(ImageView.INVISIBLE);
        
        // Only plain files toggle; a click on a directory row does nothing.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if(file.isFile())
					activity.toggleRecentItem(position);
			}        	
        });
        
        // The SD card is checked before USB, and anything matching neither is shown as device
        // storage.
        if(fileHelper.volumes.isOnSdCard(items.get(position).uri))
        	holder.typeIcon.setImageResource(R.drawable.ic_sd_card);
        else if(fileHelper.volumes.isOnUsbStorage(items.get(position).uri))
			holder.typeIcon.setImageResource(R.drawable.ic_usb);
        else
        	holder.typeIcon.setImageResource(R.drawable.ic_device);
        
        if(file.exists())
        {
        	holder.checkBox.setVisibility(View.VISIBLE);
        	holder.thumbnail.setVisibility(View.VISIBLE);
            holder.nameView.setVisibility(View.VISIBLE);
            holder.pathView.setVisibility(View.VISIBLE);
            // The display name labels the row and also drives the type checks and the cache file
            // names, so thumbnails are keyed by this name rather than by the file on disk.
            String fileName = items.get(position).getDisplayName(activity);
	        holder.nameView.setText(fileName);
	        // The size and date come from the stored record, not from the file on disk.
	        holder.sizeView.setText(StorageFileHelper.formatFileSize(items.get(position).fileSize));
	        holder.dateView.setText(fileHelper.formatDate(items.get(position).lastModified, null));
	        
	        holder.pathView.setText(fileHelper.toDisplayPath(items.get(position).uri));
			
			// Images, videos and APKs decode a cached thumbnail when one exists; otherwise they
			// show a placeholder and, while fewer than 80 tasks have been started, launch a
			// ThumbnailTask bound to the thumbnail view.
			if (fileHelper.isImage(fileName))
			{
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + fileName);
				if(cacheFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{
					holder.thumbnail.setImageResource(R.drawable.ic_image);
					holder.thumbnail.setTag(items.get(position).uri);
					if(loadingCount<80)
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, SendFileListAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileHelper.isVideo(fileName))
			{
				holder.overlayIcon.setVisibility(ImageView.VISIBLE);
				holder.overlayIcon.bringToFront();
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + fileName);
				if(cacheFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{
					holder.thumbnail.setImageResource(R.drawable.ic_video);									
					holder.thumbnail.setTag(items.get(position).uri);
					if(loadingCount<80)
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, SendFileListAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
				
			}
			else if (fileHelper.isApk(fileName))
			{//Load APK icons
				// APK icons are cached as the display name plus ".png", and a missing icon falls
				// back to the image placeholder.
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + fileName +".png");
				if(cacheFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{
					holder.thumbnail.setImageResource(R.drawable.ic_image);
					holder.thumbnail.setTag(items.get(position).uri);					
					if(loadingCount<80)
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, SendFileListAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileHelper.isAudio(fileName))
			{
				// The remaining types only set a static icon, chosen by the first helper check
				// that matches.
				holder.thumbnail.setImageResource(R.drawable.ic_audio);
			}
			else if (fileHelper.isTextFile(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_textfile);
			}
			else if(fileHelper.isPdf(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_pdf);
			}
			else if(fileHelper.isPresentation(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_powerpoint);
			}
			else if(fileHelper.isSpreadsheet(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_excel);
			}
			else if(fileHelper.isWordDocument(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_word);
			}
			else if(fileHelper.isArchive(fileName))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_zip);
			}
			else
			{
				holder.thumbnail.setImageResource(R.drawable.ic_file);
			}
	    }
        else
        {
        	// Missing file: the row collapses with GONE (8), and the record is removed from both
        	// the store and the list during this bind. After the removal, position points at the
        	// next item, so nothing below may read items.get(position).
        	holder.checkBox.setVisibility(8);
        	holder.thumbnail.setVisibility(8);
            holder.nameView.setVisibility(8);
            holder.pathView.setVisibility(8);
            //Delete removed record
            fileInfo.itemStore.deleteById(items.get(position).rowId);
            //Remove from the list
            items.remove(position);
            // The list learns of it at once, so this pass draws no more rows than are left,
            // and again after the pass, so the rows that moved up are drawn anew.
            notifyDataSetChanged();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        return convertView;
    }
}
