/*
 * Shows the outgoing send queue of PawItem objects, inflating a new row on each getView call, and
 * keeps the MainActivity toolbar in step with the current selection. Clicking a row or its
 * checkbox calls toggleItem, which flips the item's selected flag unless its checked flag is set.
 * It then rescans all items to recompute MainActivity's bCanViewInGallery and bCanShare and to set
 * the select-all box and the select, send and stream icons. Items with a positive lastUsed are
 * drawn as folders resolved through folderDao. Other items are checked for existence, and a
 * missing one is deleted from itemStore and dropped from the list while getView runs.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class SendListAdapter extends ArrayAdapter
{
	private final Activity activity;
	private ArrayList items;
	/**
	 * Reassigned to each new row's checkbox in getView and written by toggleItem.
	 */
	private CheckBox itemCheck = null;

	private Settings fileManager;

	private ImageView primaryIcon;
	private ImageView secondaryIcon;
	private ImageView selectionIcon;
	private CheckBox selectAllBox;

	private StorageFileHelper fileTypes;
	
	public final Object selectionLock = new Object();
	/**
	 * Counter of started thumbnail tasks, raised under selectionLock and capped at 80 by getView;
	 * both fields are public and the adapter is passed to each ThumbnailTask.
	 */
	public int loadingCount = 0;

	public SendListAdapter(Activity activity, Settings fileManager, StorageFileHelper fileTypes, ArrayList items, CheckBox selectAllBox, 
			ImageView primaryIcon, ImageView secondaryIcon, ImageView selectionIcon) 
	{
		super(activity, R.layout.send_list_with_icons);
		// store the context
		this.activity = activity;
		
		this.items = items;
		this.fileTypes = fileTypes;
		this.fileManager = fileManager;
		this.selectionIcon = selectionIcon;
		this.primaryIcon = primaryIcon;
		this.secondaryIcon = secondaryIcon;
		this.selectAllBox = selectAllBox;
	}
	
	/**
	 * Items whose checked flag is set are never flipped, but the toolbar state is still
	 * recomputed. Both MainActivity flags start as true on every call and the scan only clears
	 * them; bCanShare drops as soon as any selected item is a folder item with lastUsed above
	 * zero.
	 */
	private void toggleItem(int position)
	{
		if (!((PawItem)items.get(position)).checked)
		{
			((PawItem)items.get(position)).selected = !((PawItem)items.get(position)).selected;
			itemCheck.setChecked(((PawItem)items.get(position)).selected);
			notifyDataSetChanged();
		}
		
		MainActivity mainActivity = (MainActivity)activity;
				
		mainActivity.bCanViewInGallery = true;
		mainActivity.bCanShare = true;		

		int selectedItems = 0;
		for (int i = 0; i < items.size(); i++)
		{
			if (((PawItem)items.get(i)).selected)
			{
				selectedItems++;
				
				if (mainActivity.bCanViewInGallery)
				{
					// The first selected item in list order only blocks gallery viewing if it is a
					// folder item. Later ones also block it unless their display name is an image,
					// video or text file. For example, a PDF followed by a JPEG keeps gallery
					// viewing, while a JPEG followed by a PDF loses it.
					if (selectedItems == 1)
					{
						if (((PawItem)items.get(i)).lastUsed > 0)
							mainActivity.bCanViewInGallery = false;
					}
					else
					{
						if ((!fileTypes.isImage(((PawItem)items.get(i)).getDisplayName(activity))) && 
							(!fileTypes.isVideo(((PawItem)items.get(i)).getDisplayName(activity))) && (!fileTypes.isTextFile(((PawItem)items.get(i)).getDisplayName(activity))) || ((PawItem)items.get(i)).lastUsed > 0)
							mainActivity.bCanViewInGallery = false;
					}
				}
				
				if (mainActivity.bCanShare)
				{
					if (((PawItem)items.get(i)).lastUsed > 0)
						mainActivity.bCanShare = false;
				}
			}
		}

		// The select-all box mirrors whether every item is selected; with an empty list 0 equals
		// 0, so it is checked.
		if (selectedItems == items.size())
			selectAllBox.setChecked(true);
		else
			selectAllBox.setChecked(false);

		// With nothing selected all three icons are disabled and the true left in
		// bCanViewInGallery from the start of the scan is reset.
		if (selectedItems == 0) 
		{
			selectionIcon.setImageResource(R.drawable.mobilesync_select_disabled);
			primaryIcon.setImageResource(R.drawable.mobilesync_send_disabled);
			secondaryIcon.setImageResource(R.drawable.mobilesync_stream_disabled);
			
			mainActivity.bCanViewInGallery = false;
		}
		else if (selectedItems == 1) 
		{
			// With one or more selected, the stream icon follows bCanShare and the send icon
			// follows bCanViewInGallery.
			selectionIcon.setImageResource(R.drawable.mobilesync_select);

			if (mainActivity.bCanShare)
				secondaryIcon.setImageResource(R.drawable.mobilesync_stream);
			else
				secondaryIcon.setImageResource(R.drawable.mobilesync_stream_disabled);

			if (mainActivity.bCanViewInGallery)
				primaryIcon.setImageResource(R.drawable.mobilesync_send);
			else
				primaryIcon.setImageResource(R.drawable.mobilesync_send_disabled);
		}
		else if (selectedItems > 1) 
		{
			selectionIcon.setImageResource(R.drawable.mobilesync_select);

			secondaryIcon.setImageResource(R.drawable.mobilesync_stream);

			if (mainActivity.bCanShare)
				secondaryIcon.setImageResource(R.drawable.mobilesync_stream);
			else
				secondaryIcon.setImageResource(R.drawable.mobilesync_stream_disabled);

			if (mainActivity.bCanViewInGallery)
				primaryIcon.setImageResource(R.drawable.mobilesync_send);
			else
				primaryIcon.setImageResource(R.drawable.mobilesync_send_disabled);
		}
	}

	/**
	 * Deselects every item and marks the first one checked, which hides its checkbox and keeps
	 * toggleItem from flipping it. An empty list is left untouched.
	 */
	public void clearSelection()
	{
		if (items.size() > 0)
		{
			for (int i = 0; i < items.size(); i++)
				((PawItem)items.get(i)).selected = false;
			
			((PawItem)items.get(0)).checked = true;

			notifyDataSetChanged();
			
			selectAllBox.setChecked(false);
			
			selectionIcon.setImageResource(R.drawable.mobilesync_select_disabled);
			primaryIcon.setImageResource(R.drawable.mobilesync_send_disabled);
			secondaryIcon.setImageResource(R.drawable.mobilesync_stream_disabled);
			
			((MainActivity)activity).bCanViewInGallery = false;
		}
	}

	/**
	 * Appends to the shared items list and redraws; the toolbar icons and flags are not updated
	 * here.
	 */
	public void addItem(PawItem item)
	{
		items.add(item);
		notifyDataSetChanged();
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
		LayoutInflater lInflater = activity.getLayoutInflater();
		// The row's checkbox is also stored in itemCheck, which toggleItem writes to.
		View rowView = lInflater.inflate(R.layout.send_list_with_icons, null, true);
		itemCheck = (CheckBox)rowView.findViewById(R.id.itemCheck);
		TextView nameLabel = (TextView)rowView.findViewById(R.id.source);
		TextView sourceLabel = (TextView)rowView.findViewById(R.id.item);
		TextView dateLabel = (TextView)rowView.findViewById(R.id.date);
		TextView sizeLabel = (TextView)rowView.findViewById(R.id.size);
		ImageView icon = (ImageView)rowView.findViewById(R.id.fileIcon);
		
		ImageView played = (ImageView) rowView.findViewById(R.id.playVideo);
		ImageView lowres = (ImageView) rowView.findViewById(R.id.lowres);
		
		played.setVisibility(View.INVISIBLE);
		lowres.setVisibility(View.INVISIBLE);
		
		// A position beyond the list gives a blank row and refreshes MainActivity's item count and
		// send button text, e.g. "Send (4)" for four items.
		if (position >= items.size())
		{
			itemCheck.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);
			nameLabel.setVisibility(View.GONE);
			sourceLabel.setVisibility(View.GONE);
			dateLabel.setVisibility(View.GONE);
			sizeLabel.setVisibility(View.GONE);
			
			MainActivity mainActivity = (MainActivity)SendListAdapter.this.activity;
			mainActivity.txtItemsOutCount.setText(String.valueOf(items.size()));
			mainActivity.cmdItemsReadyToSend.setText(Html.fromHtml("Send (" + String.valueOf(items.size()) + ")"));
			
			return rowView;
		}
		
		// Checked items hide their checkbox; toggleItem also refuses to flip them.
		if (((PawItem)items.get(position)).checked)
			itemCheck.setVisibility(View.INVISIBLE);
		else
			itemCheck.setVisibility(View.VISIBLE);
		
		lowres.setVisibility(View.INVISIBLE);
		
		// Both the checkbox and the whole row toggle the item at the position captured for this
		// call.
		itemCheck.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
				toggleItem(position);
		    }
		});

		rowView.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
				toggleItem(position);
		    }
		});

		// A positive lastUsed marks a folder item: it is passed to folderDao.findById to get the
		// folder path, whose name, path and date fill the row.
		if (((PawItem)items.get(position)).lastUsed > 0)
		{
			if (!((PawItem)items.get(position)).checked)
				itemCheck.setChecked(((PawItem)items.get(position)).selected);

			icon.setImageResource(R.drawable.mobilesync_folder_icon);
			sizeLabel.setVisibility(View.GONE);
			
			// Any exception from the lookup or label formatting is swallowed, leaving the folder
			// icon and any labels already set.
			try
			{
				String path = fileManager.folderDao.findById(((PawItem)items.get(position)).lastUsed).path;
				File file = new File(path);
				
				sourceLabel.setText(path);
	
				dateLabel.setText(fileTypes.formatDate(file.lastModified(), null));
								
				// The name shows a child count in small print: "(0)" for the empty-folder marker
				// uri, otherwise the item's priority, e.g. a folder named Photos with priority 12
				// shows "Photos (12)".
				if (((PawItem)items.get(position)).uri.equals("msa_p2p_empty_folder_dummy_file"))
					nameLabel.setText(Html.fromHtml(file.getName() + " <small>(0)</small>"));
				else
					nameLabel.setText(Html.fromHtml(file.getName() + " <small>(" + String.valueOf(((PawItem)items.get(position)).priority) + ")</small>"));
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// A missing item is removed from both itemStore and items during this bind, and the
			// partly hidden row is still returned. The counters are then refreshed with the "Ready
			// to send" label.
			if (!((PawItem)items.get(position)).exists(activity))  // Catch invalid item
			{
				itemCheck.setVisibility(View.GONE);	
				icon.setVisibility(View.GONE);
				nameLabel.setVisibility(View.GONE);
				sourceLabel.setVisibility(View.GONE);
			
				// The store row is deleted first because it reads the rowId from the item that the
				// next line removes.
				fileManager.itemStore.deleteById(((PawItem)items.get(position)).rowId);
				items.remove(position);
				notifyDataSetChanged();
				
				MainActivity mainActivity = (MainActivity)SendListAdapter.this.activity;
				mainActivity.txtItemsOutCount.setText(String.valueOf(items.size()));
				mainActivity.cmdItemsReadyToSend.setText(Html.fromHtml("<u>Ready to send</u> <small>(" + String.valueOf(items.size()) + ")</small>"));
			}
			else
			{		
				String fileName = (((PawItem)items.get(position)).getDisplayName(activity));
				// A uri beginning with "/" is a plain file path and is shown by name; anything
				// else gets a "Share: " prefix.
				if (((PawItem)items.get(position)).uri.startsWith("/"))
					nameLabel.setText(fileName);
				else
					nameLabel.setText("Share: " + fileName);
				
				// Size comes from the item's stored fileSize, not from the file on disk.
				sizeLabel.setText(StorageFileHelper.formatFileSize(((PawItem)items.get(position)).fileSize));
				
				// For a uri that does not name an existing file, File.lastModified returns 0.
				File file = new File(((PawItem)items.get(position)).uri);
				dateLabel.setText(fileTypes.formatDate(file.lastModified(), null));
				
				if (!((PawItem)items.get(position)).checked)
					itemCheck.setChecked(((PawItem)items.get(position)).selected);
							
				// Quick-text items and non-path uris get an empty source line; paths are shown
				// through toDisplayPath.
				if (((PawItem)items.get(position)).uri.indexOf("mobilesync_quicktext_") >= 0)
					sourceLabel.setText("");
				else if (((PawItem)items.get(position)).uri.startsWith("/"))
					sourceLabel.setText(fileTypes.toDisplayPath(((PawItem)items.get(position)).uri));
				else
					sourceLabel.setText("");
					
				if (fileTypes.isImage(fileName))
				{
					// Thumbnails are cached under the display name in the app files directory,
					// e.g. holiday.jpg is looked up as .MSACache/holiday.jpg; APKs use the name
					// plus .png.
					File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + fileName);
					if (thumbFile.exists())
						icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
					else
					{
						icon.setImageResource(R.drawable.mobilesync_picture_icon);
						icon.setTag(((PawItem)items.get(position)).uri);
					
						MainActivity activityRef = (MainActivity)activity;

						// A fling scroll state (2) skips starting image and video thumbnail tasks;
						// APK tasks are not gated by it.
						if (activityRef.iListViewScrollState != 2)
						{
							// At 80 or more counted tasks no new task starts and the placeholder
							// icon remains.
							if (loadingCount < 80)
							{
								synchronized (selectionLock)
								{
									loadingCount++;
									
						        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, icon);
						        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					}
				}
				else if (fileTypes.isVideo(fileName))
				{
					// The play overlay is shown and raised above the icon for video items.
					played.setVisibility(View.VISIBLE);
					played.bringToFront();
					
					File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + fileName);
					if (thumbFile.exists())
						icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
					else
					{
						icon.setImageResource(R.drawable.mobilesync_movie_icon);
						icon.setTag(((PawItem)items.get(position)).uri);

						MainActivity activityRef = (MainActivity)activity;

						if (activityRef.iListViewScrollState != 2)
						{
							if (loadingCount < 80)
							{
								synchronized (selectionLock)
								{
									loadingCount++;
									
						        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, icon);
						        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
							}
						}
					}
				}
				else if (fileTypes.isApk(fileName))
				{  
					File thumbFile = new File(activity.getFilesDir(), ".MSACache/" + fileName + ".png");
					if (thumbFile.exists())
						icon.setImageBitmap(BitmapFactory.decodeFile(thumbFile.getAbsolutePath()));
					else
					{
						icon.setImageResource(R.drawable.mobilesync_picture_icon);
						icon.setTag(((PawItem)items.get(position)).uri);
					
						if (loadingCount < 80)
						{
							synchronized (selectionLock)
							{
								loadingCount++;
								
					        	ThumbnailTask task = new ThumbnailTask(activity, this, fileManager, fileTypes, icon);
					        	task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				}
				else if (fileTypes.isAudio(fileName))
					icon.setImageResource(R.drawable.mobilesync_music_icon);
				else if (fileTypes.isTextFile(fileName)) 
					icon.setImageResource(R.drawable.mobilesync_log_icon);
				else if (fileTypes.isPdf(fileName)) 
					icon.setImageResource(R.drawable.mobilesync_pdf_icon);
				else if (fileTypes.isPresentation(fileName))
					icon.setImageResource(R.drawable.mobilesync_ppt_icon);
				else if (fileTypes.isSpreadsheet(fileName)) 
					icon.setImageResource(R.drawable.mobilesync_excel_icon);
				else if (fileTypes.isWordDocument(fileName))
					icon.setImageResource(R.drawable.mobilesync_word_icon);
				else if (fileTypes.isArchive(fileName))
					icon.setImageResource(R.drawable.mobilesync_archive_icon);
				else
					icon.setImageResource(R.drawable.mobilesync_file_icon);
			}
		}
		
		return rowView;
	}
}
