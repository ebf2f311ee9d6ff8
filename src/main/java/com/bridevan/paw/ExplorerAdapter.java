/*
 * Builds the rows of a file-browser list from an ArrayList of FileEntry objects, inflating a new
 * row on each getView call. Entries flagged hidden are drawn as folders: "..", the parent link,
 * gets an up-folder icon and no date or size. Other entries show size, date and a type icon chosen
 * by a chain of StorageFileHelper checks. Images, videos and APKs first look for a cached
 * thumbnail in the app files directory. When none exists, the row shows a generic icon and starts
 * a ThumbnailTask on the shared thread pool, counting started tasks in loadingCount.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ExplorerAdapter extends ArrayAdapter 
{
	private final Activity activity;
	/**
	 * getCount and getView read this list directly, not the ArrayAdapter's own storage, which the
	 * constructor leaves empty.
	 */
	public ArrayList items;
	private StorageFileHelper fileTypes;
	private Settings fileManager;
	
	private TextView titleView;
	public final Object countLock = new Object();
	/**
	 * Number of thumbnail tasks started; getView starts no new ones once it reaches 80. In this
	 * file it is only incremented, under countLock; both fields are public and the adapter itself
	 * is handed to each ThumbnailTask.
	 */
	public int loadingCount = 0;
	
	public ExplorerAdapter(Activity activity, Settings fileManager, StorageFileHelper fileTypes, ArrayList items, TextView titleView) 
	{
		super(activity, R.layout.list_with_icons);
		// store the context
		this.activity = activity;

		this.fileManager = fileManager;
		this.fileTypes = fileTypes;
		this.items = items;
		this.titleView = titleView;
	}
	
	@Override
    public int getCount() 
	{
		// Overrides the ArrayAdapter count, which would be zero because no objects are passed to
		// super.
		return items.size();
    }

	@Override
    public long getItemId(int position) 
	{
		return position;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) 
	{
		LayoutInflater lInflater = activity.getLayoutInflater();
		// convertView is never reused, so no icon, text or visibility carries over from a previous
		// row.
		View rowView = lInflater.inflate(R.layout.list_with_icons, null, true);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

		final TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
		
		ImageView playVideoIcon = (ImageView) rowView.findViewById(R.id.playVideoIcon);
		playVideoIcon.setVisibility(View.INVISIBLE);

		TextView txtDate = (TextView) rowView.findViewById(R.id.date);
		TextView txtSize = (TextView) rowView.findViewById(R.id.size);

		txtTitle.setTextColor(Color.rgb(255, 255, 255));
		txtTitle.setText(((FileEntry)items.get(position)).name);
		File file = new File(((FileEntry)items.get(position)).path);
		// The date is only filled in when the path exists on disk; otherwise the layout's default
		// text stays.
		if (file.exists())
			txtDate.setText(fileTypes.formatDate(file.lastModified(), null));

		// Entries with the hidden flag are drawn as folders and get no size.
		if (((FileEntry)items.get(position)).hidden) 
		{
			if (((FileEntry)items.get(position)).name.equals("..")) 
			{
				imageView.setImageResource(R.drawable.mobilesync_upfolder_icon);
				txtDate.setVisibility(View.GONE);
				txtSize.setVisibility(View.GONE);
			} 
			else
				imageView.setImageResource(R.drawable.mobilesync_folder_icon);
			// Runs for both folder cases, so for ".." it turns the GONE set just above into
			// INVISIBLE, which keeps the size view's space.
			txtSize.setVisibility(View.INVISIBLE);
		} 
		else
		{
			txtSize.setText(StorageFileHelper.formatFileSize(file.length()));
			txtSize.setVisibility(View.VISIBLE);
			
			if (fileTypes.isImage(file.getName()))
			{
				// Thumbnails are cached by bare file name under the app files directory, e.g.
				// /sdcard/DCIM/a.jpg is looked up as <filesDir>/.MSACache/a.jpg.
				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if (thumbFile.exists())
					imageView.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					imageView.setImageResource(R.drawable.mobilesync_picture_icon);
					// The entry path is stored on the ImageView before the task starts; the task
					// receives this same ImageView.
					imageView.setTag(((FileEntry)items.get(position)).path);
				
					MoveItemsExplorerActivity activityRef = (MoveItemsExplorerActivity)activity;
					// With 80 or more tasks counted, no task is started and the generic icon
					// stays.
					if (loadingCount < 80)
					{
						synchronized (countLock)
						{
							loadingCount++;
							
				        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, imageView);
				        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileTypes.isVideo(file.getName()))
			{
				playVideoIcon.setVisibility(View.VISIBLE);
				playVideoIcon.bringToFront();

				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if (thumbFile.exists())
					imageView.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					imageView.setImageResource(R.drawable.mobilesync_movie_icon);
					imageView.setTag(((FileEntry)items.get(position)).path);

					if (loadingCount < 80)
					{
						synchronized (countLock)
						{
							loadingCount++;
							
				        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, imageView);
				        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileTypes.isApk(((FileEntry)items.get(position)).path))
			{
				// APK thumbnails carry an extra .png suffix, e.g. app.apk is looked up as
				// .MSACache/app.apk.png.
				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName() + ".png");
				if (thumbFile.exists())
					imageView.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					imageView.setImageResource(R.drawable.mobilesync_picture_icon);
					imageView.setTag(((FileEntry)items.get(position)).path);
				
					if (loadingCount < 80)
					{
						synchronized (countLock)
						{
							loadingCount++;
							
				        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, imageView);
				        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileTypes.isAudio(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_music_icon);
			else if (fileTypes.isTextFile(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_log_icon);
			else if (fileTypes.isPdf(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_pdf_icon);
			else if (fileTypes.isPresentation(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_ppt_icon);
			else if (fileTypes.isSpreadsheet(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_excel_icon);
			else if (fileTypes.isWordDocument(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_word_icon);
			else if (fileTypes.isArchive(file.getName()))
				imageView.setImageResource(R.drawable.mobilesync_archive_icon);
			else
				imageView.setImageResource(R.drawable.mobilesync_file_icon);
		}

		return rowView;
	}
}
