/*
 * Binds FileEntry objects to recycled list rows with a checkbox, letting the user star entries for
 * a multi-item action. getView reuses convertView through a ViewHolder, so every bind resets the
 * icon, texts, visibilities and click listener that a previous row may have left behind. Checking
 * a box flips the entry's starred flag, redraws the list and calls updateSelectionCount, which
 * writes the starred total to the external selection icon and count label. Unstarring an entry
 * also unchecks the external select-all box. Folder rows show a child count taken from the entry's
 * position field; file rows show size, date and a type icon, with cached or task-loaded thumbnails
 * for images, videos and APKs.
 */
package com.bridevan.paw;

import android.app.Activity;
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

public class SelectableExplorerAdapter extends ArrayAdapter
{
	private final Activity activity;
	public ArrayList items;
	private StorageFileHelper fileTypes;
	private Settings fileManager;
	
	private TextView nameLabel;
	private String currentPath;
	private TextView countLabel;
	private ImageView selectionIcon;
	private CheckBox selectAllBox;
	
	public final Object selectionLock = new Object();
	/**
	 * Counter of started thumbnail tasks, raised under selectionLock and capped at 80 by getView;
	 * both fields are public and the adapter is passed to each ThumbnailTask.
	 */
	public int loadingCount = 0;
	
	public SelectableExplorerAdapter(Activity activity, Settings fileManager, StorageFileHelper fileTypes, ArrayList items, CheckBox selectAllBox, 
			TextView nameLabel, String currentPath, TextView countLabel, ImageView selectionIcon) 
	{
		super(activity, R.layout.selectable_list_with_icons);
		// store the context
		this.activity = activity;

		this.fileManager = fileManager;
		this.fileTypes = fileTypes;
		this.items = items;
		this.nameLabel = nameLabel;
		this.currentPath = currentPath;
		this.countLabel = countLabel;
		this.selectAllBox = selectAllBox;
		this.selectionIcon = selectionIcon;
	}
	
	/**
	 * Caches the row's child views in the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	private class ViewHolder
	{
		ImageView icon;
        TextView title;
        TextView date;
        TextView size;
        ImageView badge;
        CheckBox checkBox;
    }
	
	/**
	 * Scans every entry, folders and ".." included, for the starred flag. Zero starred entries
	 * disables the selection icon and blanks the count label; otherwise the label shows the count
	 * in parentheses, e.g. three starred entries give "(3)".
	 */
	private void updateSelectionCount()
	{
		long selectedItemCount = 0;
		for (FileEntry item : (ArrayList<FileEntry>)items)
		{
			if (item.starred)
				selectedItemCount++;
		}
		
		if (selectedItemCount == 0)
		{
			selectionIcon.setImageResource(R.drawable.mobilesync_ready_disabled);
			countLabel.setText("");
		}
		else if (selectedItemCount >= 1)
		{
			selectionIcon.setImageResource(R.drawable.mobilesync_ready);
			countLabel.setText("(" + String.valueOf(selectedItemCount) + ")");

		}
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
	public View getView(final int position, View convertView, ViewGroup arg2) 
	{
		ViewHolder holder;

		// Only a brand-new row is inflated and given a ViewHolder; a recycled row takes its holder
		// back from its tag.
		if (convertView == null)
		{
			LayoutInflater lInflater = activity.getLayoutInflater();
            convertView = lInflater.inflate(R.layout.selectable_list_with_icons, null);
            
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.item);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.size = (TextView) convertView.findViewById(R.id.size);
    		holder.badge = (ImageView) convertView.findViewById(R.id.playVideoIcon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.itemCheck);
    
            // View fields
        	convertView.setTag(holder);
    	}
		else
			holder = (ViewHolder)convertView.getTag();
            
        // Setting resource 0 clears the previous row's icon or thumbnail before the new one is
        // chosen. The position tag is replaced by the entry path when a thumbnail task is started.
        holder.icon.setTag(position);
        holder.icon.setImageResource(0);
		holder.title.setText(((FileEntry)items.get(position)).name);

		// The checkbox state is set from starred on every bind because a recycled row still holds
		// the last row's state.
		holder.checkBox.setTag(Integer.valueOf(position));
		holder.checkBox.setChecked(((FileEntry)items.get(position)).starred);

		// The video badge is hidden by default and shown again only for video files.
		holder.badge.setVisibility(View.INVISIBLE);
		holder.title.setText(((FileEntry)items.get(position)).name);
		
		File file = new File(((FileEntry)items.get(position)).path);
		// A missing file clears the date view.
		holder.date.setVisibility(View.VISIBLE);
		if (file.exists())
			holder.date.setText(fileTypes.formatDate(file.lastModified(), null));
		else
			holder.date.setText("");

		// A fresh listener is attached on each bind, replacing the one from the row's previous
		// position, and it captures this call's position. Starring an entry leaves the select-all
		// box as it is.
		holder.checkBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				((FileEntry)items.get(position)).starred = !(((FileEntry)items.get(position)).starred);

				notifyDataSetChanged();
				
				updateSelectionCount();

				if (!((FileEntry)items.get(position)).starred)
					selectAllBox.setChecked(false);
			}
		});

		// Hidden entries are folders: ".." hides its checkbox, date and size so the parent link
		// cannot be checked from the row, while other folders stay selectable.
		if (((FileEntry)items.get(position)).hidden)
		{
			if (((FileEntry)items.get(position)).name.equals(".."))
			{
				holder.icon.setImageResource(R.drawable.mobilesync_upfolder_icon);
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.date.setVisibility(View.GONE);
				holder.size.setVisibility(View.GONE);
			}
			else
			{
				holder.icon.setImageResource(R.drawable.mobilesync_folder_icon);
				holder.checkBox.setVisibility(View.VISIBLE);

				// The entry's position field holds the folder's item count here, and a negative
				// value hides the size view. Counts of 0 or 1 use the singular, e.g. 0 gives "0
				// item" and 5 gives "5 items".
				if (((FileEntry)items.get(position)).position >= 0)
				{
					if (((FileEntry)items.get(position)).position <= 1)
						holder.size.setText(((FileEntry)items.get(position)).position + " item");
					else
						holder.size.setText(((FileEntry)items.get(position)).position + " items");
					holder.size.setVisibility(View.VISIBLE);
				}
				else
					holder.size.setVisibility(View.GONE);
			}
		}
		else
		{
			// File rows restore checkbox and size visibility, which a recycled ".." row may have
			// hidden.
			holder.checkBox.setVisibility(View.VISIBLE);

			holder.size.setText(StorageFileHelper.formatFileSize(file.length()));
			holder.size.setVisibility(View.VISIBLE);
			
			if (fileTypes.isImage(file.getName()))
			{
				// Thumbnails are cached by bare file name under the app files directory; for APKs
				// the name gets a .png suffix.
				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if (thumbFile.exists())
					holder.icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					holder.icon.setImageResource(R.drawable.mobilesync_picture_icon);
					holder.icon.setTag(((FileEntry)items.get(position)).path);
				
					// Requires the activity to be a MainActivity. A fling scroll state (2) stops image
					// thumbnails from loading, but not video or APK ones.
					MainActivity activityRef = (MainActivity)activity;
					
					if (activityRef.iListViewScrollState != 2)
					{
						// At 80 or more counted tasks no new task starts and the placeholder icon
						// remains.
						if (loadingCount < 80)
						{
							synchronized (selectionLock)
							{
								loadingCount++;
								
					        	ThumbnailTask task = new ThumbnailTask((MainActivity)activity, this, fileManager, fileTypes, holder.icon);
					        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
			}
			else if (fileTypes.isVideo(file.getName()))
			{
				// The play badge is raised above the icon so it draws over the thumbnail.
				holder.badge.setVisibility(View.VISIBLE);
				holder.badge.bringToFront();

				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
				if (thumbFile.exists())
					holder.icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					holder.icon.setImageResource(R.drawable.mobilesync_movie_icon);
					holder.icon.setTag(((FileEntry)items.get(position)).path);

					if (loadingCount < 80)
					{
						synchronized (selectionLock)
						{
							loadingCount++;
							
				        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, holder.icon);
				        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileTypes.isApk(((FileEntry)items.get(position)).path))
			{
				File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName() + ".png");
				if (thumbFile.exists())
					holder.icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
				else
				{
					holder.icon.setImageResource(R.drawable.mobilesync_picture_icon);
					holder.icon.setTag(((FileEntry)items.get(position)).path);

					if (loadingCount < 80)
					{
						synchronized (selectionLock)
						{
							loadingCount++;
							
				        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, holder.icon);
				        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
			else if (fileTypes.isAudio(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_music_icon);
			else if (fileTypes.isTextFile(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_log_icon);
			else if (fileTypes.isPdf(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_pdf_icon);
			else if (fileTypes.isPresentation(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_ppt_icon);
			else if (fileTypes.isSpreadsheet(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_excel_icon);
			else if (fileTypes.isWordDocument(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_word_icon);
			else if (fileTypes.isArchive(file.getName()))
				holder.icon.setImageResource(R.drawable.mobilesync_archive_icon);
			else
				holder.icon.setImageResource(R.drawable.mobilesync_file_icon);
		}

		return convertView;
	}
}
