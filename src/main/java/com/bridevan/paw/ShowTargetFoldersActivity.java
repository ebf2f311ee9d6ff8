/*
 * Lists the folders of one media category, chosen by szFolderType, from folderHelper.items through
 * ShowTargetFoldersAdapter. onCreate shows a cached list when loadCache succeeds, and otherwise
 * starts a LIST_CATEGORY_FOLDERS TransferTask. refreshFolders, calculateFolderSizes and
 * updateCategory resort the shared folderHelper.items, point the adapter at it, and start
 * item-count or folder-size tasks. Sorting by size needs the sizes first. Tapping a folder opens
 * SendFileExplorerActivity or ShowFolderItemsActivity, depending on which screen opened this one.
 * The public backPressed and cancelled flags are set on pause and back.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class ShowTargetFoldersActivity extends AppCompatActivity
{
	public StorageFileHelper folderHelper = null;
	public Settings sessionState = null;

	private TextView headerText = null;
	private ImageView menuButton = null;
	private ImageView actionButton = null;
	private ListView listView = null;

	public ShowTargetFoldersAdapter adapter;
	public String folderType = null;
	private String folderPath = null;
	private String fromActivity = "";
	public int firstRow = 0;
	public int scrollState = 0;
	private int lastScrollPosition = -1;
	public boolean backPressed = false;
	public boolean cancelled = false;

	private TransferTask loadTask;

	/**
	 * The action button calls this with select-all set; the flags are passed straight to ScanTask.
	 */
	private void showConfirmDialog(boolean isSelectAllClick, boolean isDeselectAllClick, boolean isLeftSelectionClick)
	{
		ScanTask task = new ScanTask(this, isSelectAllClick, isDeselectAllClick, isLeftSelectionClick);

		task.start();
	}

	private void openFolder(int iItemIndex)
	{
		// ListHolder is emptied before each folder is opened.
		ListHolder.clear();

		if (fromActivity.equals(MainActivity.class.getSimpleName()))
		{
			Intent myIntent = new Intent(getBaseContext(), SendFileExplorerActivity.class);

			// Each entry is cast to FileEntry2. szFolderPath is the parent of the entry's path, so
			// "/a/b/c" gives "/a/b".
			myIntent.putExtra("lParentId", ((FileEntry2) folderHelper.items.get(iItemIndex)).id); //Optional parameters
			myIntent.putExtra("szFolderName", ((FileEntry2) folderHelper.items.get(iItemIndex)).name); //Optional parameters
			myIntent.putExtra("szFolderPath", new File(((FileEntry2) folderHelper.items.get(iItemIndex)).path).getParent()); //Optional parameters
			myIntent.putExtra("szFolderType", folderType); //Optional parameters
			myIntent.putExtra("lItemCount", ((FileEntry2) folderHelper.items.get(iItemIndex)).fileCount); //Optional parameters
			myIntent.putExtra("szActivityFrom", fromActivity); //Optional parameters

			startActivity(myIntent);
		}
		else if (fromActivity.equals(SendFileActivity.class.getSimpleName()))
		{
			// The same extras are sent as in the MainActivity branch; only the target activity
			// differs.
			Intent myIntent = new Intent(getBaseContext(), ShowFolderItemsActivity.class);

			myIntent.putExtra("lParentId", ((FileEntry2) folderHelper.items.get(iItemIndex)).id); //Optional parameters
			myIntent.putExtra("szFolderName", ((FileEntry2) folderHelper.items.get(iItemIndex)).name); //Optional parameters
			myIntent.putExtra("szFolderPath", new File(((FileEntry2) folderHelper.items.get(iItemIndex)).path).getParent()); //Optional parameters
			myIntent.putExtra("szFolderType", folderType); //Optional parameters
			myIntent.putExtra("lItemCount", ((FileEntry2) folderHelper.items.get(iItemIndex)).fileCount); //Optional parameters
			myIntent.putExtra("szActivityFrom", fromActivity); //Optional parameters

			startActivity(myIntent);
		}
	}

	public void refreshFolders()
	{
		// folderPosition 0 or 1 resorts in place. Any value of 2 or more replaces the list with
		// sortFileItems, while updateCategory resorts only for exactly 2.
		if (sessionState.folderPosition < 2)
			folderHelper.resortItems(); // Resort the list
		else
			folderHelper.items = folderHelper.sortFileItems(folderHelper.items);

		// Show list
		if (listView.getAdapter() == null)
			listView.setAdapter(adapter);

		adapter.items = folderHelper.items;
		adapter.notifyDataSetChanged();

		// Now get item count
		new TransferTask(this, TransferTask.TaskType.FOLDER_ITEM_COUNT, false).execute();
	}

	public void refreshAdapter()
	{
		adapter.notifyDataSetChanged();
	}

	public void calculateFolderSizes()
	{
		if (adapter != null)
		{
			// Sorting by size (2) needs the sizes before showing the list
			if (sessionState.sortMode == 2)
			{
				// With size sorting the list is not shown yet, and the task gets true. Otherwise
				// the list is shown first and the sizes are computed with false.
				new TransferTask(this, TransferTask.TaskType.CALCULATE_FOLDER_SIZE, true).execute();
			}
			else
			{
				if (listView.getAdapter() == null)
					listView.setAdapter(adapter);

				adapter.items = folderHelper.items;
				adapter.notifyDataSetChanged();

				new TransferTask(this, TransferTask.TaskType.CALCULATE_FOLDER_SIZE, false).execute();
			}
		}
	}

	public void updateCategory()
	{
		// A single folder with size 0 is enough to start the size calculation and return early
		// without resorting; for example, one such folder out of ten triggers the whole
		// calculation.
		if (sessionState.sortMode == 2)
		{
			boolean isCalculate = false;

			for(FileEntry2 item : (java.util.ArrayList<FileEntry2>) folderHelper.items)
			{
				if (item.folderSize == 0)
				{
					isCalculate = true;
					break;
				}
			}

			if (isCalculate)
			{
				cancelled = false;

				new TransferTask(this, TransferTask.TaskType.CALCULATE_FOLDER_SIZE, true).execute();

				return;
			}
		}

		// folderPosition values other than 0, 1 or 2 leave the order unchanged, but the adapter is
		// still notified.
		if (sessionState.folderPosition == 0 || sessionState.folderPosition == 1)
			folderHelper.resortItems(); // Resort the list
		else if (sessionState.folderPosition == 2)
			folderHelper.items = folderHelper.sortFileItems(folderHelper.items);

		adapter.items = folderHelper.items;
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed()
	{
		// The caller screen is started again, and super.onBackPressed then finishes this activity.
		backPressed = true;

		if (fromActivity.equals(MainActivity.class.getSimpleName()))
		{
			Intent myIntent = new Intent(this, MainActivity.class);
			myIntent.putExtra("activityfrom", fromActivity);
			startActivity(myIntent);
		}
		else if (fromActivity.equals(SendFileActivity.class.getSimpleName()))
		{
			Intent myIntent = new Intent(this, SendFileActivity.class);
			myIntent.putExtra("activityfrom", fromActivity);
			startActivity(myIntent);
		}

		super.onBackPressed(); //Move to last Activity in stack page
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_target_folders_main);

		getWindow().getDecorView().setBackgroundColor( getResources().getColor(R.color.activity_background));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		sessionState = new Settings(this);
		sessionState.ReloadAll();

		folderHelper = new StorageFileHelper(this);
		folderHelper.settings = sessionState;
		lastScrollPosition = folderHelper.settings.savedScroll;

		Intent myIntent = getIntent();
		folderType = myIntent.getStringExtra("szFolderType");
		fromActivity = myIntent.getStringExtra("szActivityFrom");
		folderPath = myIntent.getStringExtra("szFolderPath");

		// A missing szFolderPath becomes an empty string.
		if (folderPath == null)
			folderPath = "";

		// Get controls
		actionButton = findViewById(R.id.action_imageview);
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showConfirmDialog(true, false, false);
			}
		});

		if (this.fromActivity.equals(MainActivity.class.getSimpleName()))
			this.setTitle("File explorer");
		else if (this.fromActivity.equals(SendFileActivity.class.getSimpleName()))
			this.setTitle("Send files");

		// Set header text
		headerText = findViewById(R.id.target_header_textview);

		// An unlisted folder type leaves the header text as laid out.
		if (folderType.equals("image"))
		{
			headerText.setText("Categories > Images");
		}
		else if (folderType.equals("video"))
		{
			headerText.setText("Categories > Videos");
		}
		else if (folderType.equals("audio"))
		{
			headerText.setText("Categories > Audio");
		}
		else if (folderType.equals("document"))
		{
			headerText.setText("Categories > Documents");
		}
		else if (folderType.equals("others"))
		{
			headerText.setText("Categories > Others");
		}

		listView = findViewById(R.id.show_target_list);

		// Click on folder
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openFolder(position);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only when stop scrolling reload the visible list
				if (ShowTargetFoldersActivity.this.scrollState != scrollState)
				{
					ShowTargetFoldersActivity.this.scrollState = scrollState;

					if (ShowTargetFoldersActivity.this.scrollState == SCROLL_STATE_IDLE)
					{
						if (ShowTargetFoldersActivity.this.adapter != null)
							ShowTargetFoldersActivity.this.adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onScroll(  	AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		// The adapter is created only when folderHelper.items is non-null. A cache hit shows the
		// list at once; a miss starts the load task with true.
		if (folderHelper.items != null)
		{
			adapter = new ShowTargetFoldersAdapter(this);

			if (folderHelper.loadCache(folderType))
				listView.setAdapter(adapter);
			else
			{
				cancelled = false;

				loadTask = new TransferTask(this, TransferTask.TaskType.LIST_CATEGORY_FOLDERS, true);
				loadTask.execute();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_showtargetactivity, menu);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				// Home goes through onBackPressed and then falls through to super.
				onBackPressed();
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		// Both flags are set on every pause, and onResume here does not reset them.
		backPressed = true;
		cancelled = true;

		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
	}
}
