/*
 * Fills MainActivity's selectable file list from FileEntry items, inflating a fresh row on every
 * getView call instead of reusing convertView. Each row shows a name, a date, and either a
 * folder's live child count or a size label, plus a type icon. Images and videos use a cached
 * thumbnail under .MSACache, or start a ThumbnailTask unless the list is flinging. Checkbox clicks
 * flip the entry's selected flag through toggleItem, which refreshes the list and updates
 * MainActivity's receive-folder popup icon; the activity is cast to MainActivity, so it must be
 * one.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/** 
 * This adapter is used for the main file listing
 * */
public class SelectableFileAdapter extends ArrayAdapter
{
	/**
	 * Holds the checkbox of the row built most recently; toggleItem sets this one before
	 * notifyDataSetChanged rebuilds the rows.
	 */
	private CheckBox checkBox = null;
    /**
     * getView declares locals with the same names as typeIconView and badgeView, so it draws into
     * each row's own views, not into these constructor-supplied ones.
     */
    private ImageView typeIconView = null;
	private ImageView badgeView = null;
	private ImageView cacheBadgeView;
	private ImageView checkBadgeView;
	/**
	 * Number of ThumbnailTasks started, incremented under lock; new tasks start only while it is
	 * below 80. Each task receives this adapter.
	 */
	public int loadingCount = 0;
	public final Object lock = new Object();
	
	private final Activity activity;	
    private ArrayList<FileEntry> items;
	private StorageFileHelper fileHelper;
	private Settings fileInfo;
	
	public SelectableFileAdapter(Activity activity, Settings fileInfo, StorageFileHelper fileHelper, ArrayList items, ImageView typeIconView, ImageView badgeView, ImageView cacheBadgeView, ImageView checkBadgeView)
	{		
		// The superclass gets only the layout; the row count comes from items through getCount.
		super(activity, R.layout.selectable_file_list_item);
		this.activity = activity;
        this.items = items;
		this.fileInfo = fileInfo;
		this.fileHelper = fileHelper;
		this.typeIconView = typeIconView;
		this.badgeView = badgeView;
		this.cacheBadgeView = cacheBadgeView;
		this.checkBadgeView = checkBadgeView;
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
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	// A new row is inflated on each call and convertView is ignored, so nothing carries over
    	// from a previous row.
    	View view = activity.getLayoutInflater().inflate(R.layout.selectable_file_list_item, null, true);
        checkBox = (CheckBox)view.findViewById(R.id.fileBox);        
    	TextView nameView = (TextView)view.findViewById(R.id.nameTextView);
    	nameView.setTextColor(Color.rgb(255, 255, 255));
        TextView dateView = (TextView)view.findViewById(R.id.dateTextView);
        TextView countView = (TextView)view.findViewById(R.id.countTextView);        
        ImageView typeIconView = (ImageView)view.findViewById(R.id.TypeIcon);
        ImageView badgeView = (ImageView)view.findViewById(R.id.videoIcon);        
   
        checkBox.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				toggleItem(position);
			}        	
        });
        File file = new File(items.get(position).path);

		// Pinned entries hide their checkbox, and toggleItem returns early for them.
		if(items.get(position).pinned)
		{
			checkBox.setVisibility(CheckBox.INVISIBLE);
		}
		else
			checkBox.setChecked(items.get(position).selected);

        nameView.setText(items.get(position).name);

		// The ".." parent entry gets no date, no count and no checkbox.
		if(!items.get(position).name.equals(".."))
		{
			dateView.setText(fileHelper.formatDate(items.get(position).dateModified, null));
			if(items.get(position).hidden)
			{
				File dir = new File(items.get(position).path);
				if(dir.exists() && dir.isDirectory())
				{
					try
					{
						// Counted live on the UI thread. listFiles returns null for an unreadable
						// folder, so .length throws, the catch swallows it, and the label stays
						// empty. This local shadows the items field inside the try. For example, 3
						// gives "3 items", while 0 or 1 give "item".
						int items = dir.listFiles().length;
						String  strItems = "";
						if(items>1)
							strItems = " items";
						else
							strItems = " item";
						countView.setText( String.valueOf(items)+strItems);
					}
					catch(Exception ex)
					{}
				}
			}
			else
				countView.setText(StorageFileHelper.formatFileSize(items.get(position).dateAdded));
		}
		else
		{
			checkBox.setVisibility(CheckBox.INVISIBLE);
		}

        // Hidden by default; only the video branch shows the badge and brings it in front of the
        // icon.
        badgeView.setVisibility(ImageView.INVISIBLE);

        if(items.get(position).hidden)
        {
			if(items.get(position).name.equals(".."))
				typeIconView.setImageResource(R.drawable.ic_set_up);
        	else
        		typeIconView.setImageResource(R.drawable.ic_folder);
        }
        else if (fileHelper.isImage(items.get(position).name))
        {
        	// The cache file is looked up under the file's bare name inside .MSACache.
        	File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
			if(cacheFile.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				typeIconView.setImageBitmap(bitmap);
			}
			else
			{
				typeIconView.setImageResource(R.drawable.ic_image);
				typeIconView.setTag(items.get(position).path);
				// While MainActivity's list is flinging (scroll state 2), no task starts and the
				// placeholder stays until the row is drawn again.
				boolean paused = ((MainActivity) activity).iListViewScrollState == 2;
				if(paused==false)
				{
					// The cap and the flinging check both have to pass before a task starts;
					// otherwise the placeholder icon stays.
					if(loadingCount<80)
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, SelectableFileAdapter.this, fileInfo, fileHelper, typeIconView);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
        }
        else if (fileHelper.isVideo(items.get(position).name))
        {
        	badgeView.setVisibility(ImageView.VISIBLE);
        	badgeView.bringToFront();
        	File cacheFile = new File(activity.getFilesDir(), ".MSACache/" + file.getName());
			if(cacheFile.exists())
			{
				Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
				typeIconView.setImageBitmap(bitmap);
			}
			else
			{
				typeIconView.setImageResource(R.drawable.ic_video);
				typeIconView.setTag(items.get(position).path);
				boolean paused = ((MainActivity) activity).iListViewScrollState == 2;
				if(paused==false)
				{
					if(loadingCount<80)
					{
						synchronized (lock)
						{
							loadingCount++;
							ThumbnailTask task = new ThumbnailTask(activity, SelectableFileAdapter.this, fileInfo, fileHelper, typeIconView);
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
        }
		else if (fileHelper.isAudio(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_audio);
		}
		else if (fileHelper.isTextFile(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_textfile);
		}
		else if(fileHelper.isPdf(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_pdf);
		}
		else if(fileHelper.isPresentation(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_powerpoint);
		}
		else if(fileHelper.isSpreadsheet(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_excel);
		}
		else if(fileHelper.isWordDocument(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_word);
		}
		else if(fileHelper.isArchive(items.get(position).name))
		{
			typeIconView.setImageResource(R.drawable.ic_zip);
		}
		else
		{
			typeIconView.setImageResource(R.drawable.ic_file);
		}
        return view;
    }
	
	/**
	 * Flips the selected flag, checks the stored checkbox, and calls notifyDataSetChanged so every
	 * visible row is rebuilt from the flags. The footer update needs MainActivity's
	 * oPopupReceiveFolder to be set.
	 */
	private void toggleItem(int position)
    {
    	if(items.get(position).pinned)
    		return;

		items.get(position).selected = !items.get(position).selected;
    	checkBox.setChecked(items.get(position).selected);
	    notifyDataSetChanged();

		//Update footer
		((MainActivity)activity).oPopupReceiveFolder.UpdateActivityIcon();
    }
}
