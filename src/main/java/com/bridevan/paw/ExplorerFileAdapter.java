/*
 * Binds FileEntry rows for SendFileExplorerActivity's file listing and reuses recycled rows
 * through a view holder kept in each row's tag. Folders get a folder or "go up" icon plus an item
 * count read from a small text file under the app's .MSACache directory. When that file is
 * missing, a "-1" placeholder is written and a FileItemCountTask fills in the count in the
 * background. Files show their size and a type icon; images, videos and APKs use a cached
 * thumbnail from the same directory or start a ThumbnailTask, and checkbox clicks are handed back
 * to activity.toggleFileItem.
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
import java.io.FileWriter;
import java.util.ArrayList;

/** 
 * This adapter is used and populate main file listing
 * */
public class ExplorerFileAdapter extends ArrayAdapter
{
    /**
     * Backing list read by position in every callback; getCount reports its size, because the
     * super constructor receives no items and ArrayAdapter's own storage stays empty.
     */
    public ArrayList<FileEntry> items;
    
    private StorageFileHelper fileHelper = null;
    private Settings fileInfo = null;
    private final SendFileExplorerActivity activity;
    boolean thumbnailShown = false;
    /**
     * Number of background count and thumbnail tasks started by getView, incremented inside lock;
     * every start path first checks that it is below 80. Each task receives this adapter, so it
     * can reach this counter and lock.
     */
    public int loadingCount = 0;
    public final Object lock = new Object();
    
    /**
     * The activity's settings and fileManager are copied here, so they must already be set when
     * the adapter is built.
     */
    public ExplorerFileAdapter(SendFileExplorerActivity activity, ArrayList items)
    {
        super(activity, R.layout.explorer_file_list_item);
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
        // The id is just the position, so ids shift whenever entries are inserted or removed.
        return position;
    }
    
    /**
     * Holds the six child views looked up once per inflated row and stored as the row's tag, so a
     * recycled row skips the findViewById calls.
     */
    private class ExplorerFileViewHolder 
    {
        ImageView thumbnail;
    	TextView nameView;
    	TextView dateView;
        TextView countView;
        ImageView overlayIcon;
        CheckBox checkBox; 
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
    	ExplorerFileViewHolder holder = null;    	
        // A null convertView means no recycled row is available: inflate one and build its holder;
        // otherwise reuse the holder saved in the tag.
        if (convertView == null) 
        {
            convertView = LayoutInflater.from(activity).inflate(R.layout.explorer_file_list_item, null);
        	holder = new ExplorerFileViewHolder();
        	holder.thumbnail = (ImageView)convertView.findViewById(R.id.TypeIcon);
            holder.nameView = (TextView)convertView.findViewById(R.id.nameTextView);
        	holder.dateView = (TextView)convertView.findViewById(R.id.dateTextView);
            holder.countView = (TextView)convertView.findViewById(R.id.countTextView);
            holder.overlayIcon = (ImageView)convertView.findViewById(R.id.videoIcon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.fileBox);
        	convertView.setTag(holder);
        }
        else 
        {
        	holder = (ExplorerFileViewHolder)convertView.getTag();
        }
        // Tags are reset on every bind because a recycled row keeps the previous row's tags: the
        // thumbnail carries the path, the checkbox the position, and the count label stays empty
        // until a folder puts its path there.
        holder.thumbnail.setTag(items.get(position).path);
        holder.countView.setTag("");
        holder.nameView.setText(items.get(position).name);
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(items.get(position).selected);
        // Hidden by default because a recycled video row would otherwise keep it; only the video
        // branch shows it again.
        holder.overlayIcon.setVisibility(ImageView.INVISIBLE);
        
        holder.nameView.setText(items.get(position).name);        
        final File file = new File(items.get(position).path);        
        if(file.exists())
        {//File is valid
        	// The date is the file's last-modified time, formatted by the helper with a null
        	// second argument.
        	holder.dateView.setText(fileHelper.formatDate(file.lastModified(), null));        	       	        	
        	holder.dateView.setVisibility(TextView.VISIBLE);
        }
        
        // The listener is replaced on every bind and captures this bind's final position and file,
        // so a click on a recycled row refers to the entry now shown.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{				
				// Plain files toggle straight away. For other entries, the index comes from the
				// checkbox tag, and a hidden entry opened from MainActivity or SendFileActivity
				// has its box set to the opposite of its current selected flag first.
				if(file.isFile())
					activity.toggleFileItem(position);
				else
				{	
					CheckBox checkBox = (CheckBox)v;
					int index = (Integer)checkBox.getTag();

					if(items.get(index).hidden)
					{
						if(activity.activityFrom.equals("MainActivity"))
						{
							if(items.get(index).selected)
								checkBox.setChecked(false);
							else
								checkBox.setChecked(true);
						}

						else if(activity.activityFrom.equals("SendFileActivity"))
						{
							if(items.get(index).selected)
								checkBox.setChecked(false);
							else
								checkBox.setChecked(true);
						}
					}
						// Reached for every entry that is not a plain file, whether hidden or not.
						activity.toggleFileItem(position);
				}
			}        	
        });
        	        
        // Entries flagged hidden are drawn as folders; ".." is the parent entry and never shows a
        // checkbox, date or count.
        if(items.get(position).hidden)
        {        	
        	if(activity.activityFrom.equals("MainActivity"))
    		{
    			if(!items.get(position).name.equals(".."))
    				holder.checkBox.setVisibility(CheckBox.VISIBLE);        			
    			else
    				holder.checkBox.setVisibility(CheckBox.INVISIBLE);
    		}
            else
        	if(activity.activityFrom.equals("SendFileActivity"))
			{
				if(!items.get(position).name.equals(".."))
					holder.checkBox.setVisibility(CheckBox.VISIBLE);
				else
					holder.checkBox.setVisibility(CheckBox.INVISIBLE);
			}
        	
        	if(items.get(position).name.equals(".."))
        	{
        		//Go up a folder icon
            	holder.thumbnail.setImageResource(R.drawable.ic_set_up);
            	holder.dateView.setVisibility(TextView.INVISIBLE);
            	holder.countView.setVisibility(TextView.GONE);
        	}
        	else
        	{//Regular folder icon
        		holder.thumbnail.setImageResource(R.drawable.ic_folder);
        		holder.countView.setTag(file.getAbsolutePath());
        		holder.countView.setText("");
            	// The cache name joins lastModified and the folder name. For example,
            	// 1700000000000 and Music give .MSACache/1700000000000Music.items.txt, so a
            	// changed folder timestamp points to a new file and an old count is not reused.
            	File fileCache = new File(activity.getFilesDir(), ".MSACache/" + items.get(position).lastModified + file.getName() + ".items.txt");
            	if(fileCache.exists() && fileCache.length()>0)
    			{
					try
					{
						String strItems = fileHelper.readFileAsString(fileCache.getAbsolutePath());
						if(strItems!=null)
						{
							// "-1" is the placeholder written before counting, so it and empty
							// content leave the label blank; a non-numeric value makes
							// Integer.valueOf throw, the catch swallows it, and the label stays
							// blank.
							if(strItems.length()>0 && !strItems.equals("-1"))
							{
								items.get(position).position = Integer.valueOf(strItems);
								// 0 and 1 both take the singular form: "0 item", "1 item", "2
								// items".
								if(items.get(position).position<=1)
									holder.countView.setText(items.get(position).position +" item");
								else
									holder.countView.setText(items.get(position).position +" items");
								holder.countView.setVisibility(TextView.VISIBLE);//Show the count label
							}
						}
					}
					catch(Exception ex)
					{}
    			}
    			else
    			{
    				// Missing or empty cache: a count task starts only while fewer than 80 have
    				// been started; otherwise the label stays blank for this bind.
    				if(loadingCount<80)
    				{
    					synchronized (lock)
    					{
    						loadingCount++;
    						//Save initial file count to prevent multiple loads
    						try
    						{
    							// Writing "-1" makes the file non-empty, so later binds of the
    							// same folder pass the length check above and read the placeholder
    							// instead of starting another count.
    							fileCache = new File(activity.getFilesDir(), ".MSACache/" + items.get(position).lastModified + file.getName() + ".items.txt");
    							FileWriter writer = new FileWriter(fileCache, false);
    							writer.write("-1");
    							writer.close();
    						}
    						catch(Exception ex)
    						{}
    						// The task gets the count label, whose tag holds this folder's
    						// absolute path, and the lastModified value used in the cache name.
    						FileItemCountTask countTask = new FileItemCountTask(activity, this, holder.countView, items.get(position).lastModified);
    						countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    					}
    				}
				}
        	}
        }
        else
        {
        	// For files, the count label is reused to show the formatted byte size from
        	// file.length().
        	holder.checkBox.setVisibility(CheckBox.VISIBLE);        	
        	holder.checkBox.setEnabled(true);
        	holder.countView.setText(StorageFileHelper.formatFileSize(file.length()));
        	holder.countView.setVisibility(TextView.VISIBLE);//Make sure its visible
        	// Images, videos and APKs decode a cache file when one exists. Otherwise they show a
        	// placeholder and, under the 80-task cap, start a ThumbnailTask bound to the thumbnail
        	// view. Images and videos are cached under the file's own name; APK icons use the name
        	// plus ".png".
        	if(fileHelper.isImage(file.getName()))
        	{
				boolean exists = false;
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if(cacheFile.exists())
					exists = true;
				if(exists)
				{
					thumbnailShown = true;
					// Decoding runs on the UI thread; decodeFile returns null for an unreadable
					// file, which leaves the view with no image.
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{	
					//Load default place holder
					holder.thumbnail.setImageResource(R.drawable.ic_image);
					holder.thumbnail.setTag(items.get(position).path);
					if(loadingCount<80) 
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, ExplorerFileAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
        	}
        	else if (fileHelper.isVideo(file.getName()))
			{
				// The play overlay is brought to the front so it draws above the thumbnail.
				holder.overlayIcon.setVisibility(ImageView.VISIBLE);
				holder.overlayIcon.bringToFront();
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if(cacheFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{
					holder.thumbnail.setImageResource(R.drawable.ic_video);									
					holder.thumbnail.setTag(items.get(position).path);
					if(loadingCount<80) 
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, ExplorerFileAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}					
			}
			else if (fileHelper.isApk(items.get(position).path))
			{//Load APK icons
				File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName()+ ".png");
				if(cacheFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
					holder.thumbnail.setImageBitmap(bitmap);
				}
				else
				{					
					holder.thumbnail.setImageResource(R.drawable.ic_image);
					holder.thumbnail.setTag(items.get(position).path);
					if(loadingCount<80) 
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, ExplorerFileAdapter.this, fileInfo, fileHelper, holder.thumbnail);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}

				}
			}
			else if (fileHelper.isAudio(file.getName()))
			{
				// The remaining types only set a static icon, chosen by the first helper check
				// that matches, and start no task.
				holder.thumbnail.setImageResource(R.drawable.ic_audio);
			}
			else if (fileHelper.isTextFile(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_textfile);
			}
			else if(fileHelper.isPdf(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_pdf);
			}
			else if(fileHelper.isPresentation(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_powerpoint);
			}
			else if(fileHelper.isSpreadsheet(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_excel);
			}
			else if(fileHelper.isWordDocument(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_word);
			}			
			else if(fileHelper.isArchive(file.getName()))
			{
				holder.thumbnail.setImageResource(R.drawable.ic_zip);
			}
			else
			{
				holder.thumbnail.setImageResource(R.drawable.ic_file);
			}        	
        }       
        // The returned row keeps its holder in the tag for the next recycle.
        return convertView;
    }
}
