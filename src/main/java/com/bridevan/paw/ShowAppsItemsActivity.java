/*
 * Shows the device's installed non-system apps as a selectable list, then sends the selected ones
 * to the send list, to the move explorer as a copy, or to the system app-details screen.
 * loadInstalledApps fills appItems from PackageManager and sorts it by the session's sort
 * settings. The adapter and the click handlers share that one appItems instance, and selectedCount
 * drives the title. Lists come back from the move page through ListHolder slots 0 and 1. onPause
 * marks an unfinished load as cancelled, and onResume starts a fresh TransferTask after such a
 * cancel or after returning from app settings.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShowAppsItemsActivity extends AppCompatActivity
{
	public StorageFileHelper folderHelper = null;
	public Settings sessionState = null;

	private ListView listView = null;
	private ImageView actionButton = null;
	private ImageView menuButton = null;
	private TextView headerText = null;

	public ArrayList<FileItem> appItems = null;
	public ArrayList<FileItem> selectedItems = null;
	private TransferTask loadTask;
	public ListAdapterShowAppsItems adapter;
	public Menu optionsMenu;

	private String fromMoveFlag = "";
	public boolean loaded = false;
	private boolean resumed = false;

	private String fromActivity = "";
	public int selectedCount = 0;
	public boolean cancelled = false;

	// Show item action menu below the menu button
	private void showItemMenu()
	{
		// The popup's y position is the button's bottom edge in window coordinates; for example, a
		// button at y 120 with height 48 gives 168. The x value is passed as -1.
		int iHeight = menuButton.getHeight();
		int[] iParams = new int[] { 0, 0 };
		int iShowXPos = 0;
		int iShowYPos = 0;

		menuButton.getLocationInWindow(iParams);

		iShowXPos = -1;
		iShowYPos = iParams[1];
		iShowYPos += iHeight;

		new ActionPopup(this, new int[] { iShowXPos, iShowYPos }).show();
	}

	// Sort items in list
	public void sortItems()
	{
		if (appItems == null)
			return;

		FileItem[] items = new FileItem[appItems.size()];

		for(int i = 0; i < appItems.size(); i++)
		{
			items[i] = appItems.get(i);
			// Arrays.sort below uses FileItem's natural ordering, so every element is given the
			// current sortMode and sortOrder before the sort.
			items[i].sortField = FileItem.SortField.fromValue(sessionState.sortMode);
			items[i].sortOrder = FileItem.SortOrder.fromValue(sessionState.sortOrder);
		}

		Arrays.sort(items);

		// The same ArrayList is refilled in place rather than replaced, so the adapter, which was
		// given appItems in onCreate, sees the sorted order.
		appItems.clear();

		for(int i = 0; i < items.length; i++)
		{
			appItems.add(items[i]);
		}
	}

	// Add selected file to send list
	public void addSelectedToSendList()
	{
		if (appItems == null || appItems.size() <= 0)
			return;

		int iSelected = 0;

		for(int i = 0; i < appItems.size(); i++)
		{
			FileItem item = appItems.get(i);

			if (item.selected)
			{
				// Each selected item's path is recorded in the outgoing list through sessionState.
				sessionState.DbAddNewItemOut(item.path, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

				iSelected++;
			}

			// At most 1000 selected items are added per call; the scan stops right after the
			// 1000th.
			if (iSelected >= 1000)
				break;
		}

		if (iSelected > 0)
		{
			StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Items added to send list");

			// The selection is cleared on every item, the count is reset, and the title is
			// rebuilt.
			for(int i = 0; i < appItems.size(); i++)
			{
				FileItem item = appItems.get(i);

				item.selected = false;
			}

			selectedCount = 0;
			updateTitle();

			adapter.notifyDataSetChanged();
		}
	}

	// Open the move explorer to copy the selected items
	public void openMoveExplorer()
	{
		selectedItems = new ArrayList<FileItem>();

		// Collect the selected items, copy them to another list
		for(FileItem item : appItems)
		{
			if (item.selected)
			{
				// The copies carry only name, path, label and the selected flag.
				FileItem moveItem = new FileItem();

				moveItem.name = item.name;
				moveItem.path = item.path;
				moveItem.label = item.label;
				moveItem.selected = item.selected;

				selectedItems.add(moveItem);
			}
		}

		Intent myIntent = new Intent(this, MoveItemsExplorerActivity.class);

		// Slots 0 and 1 hand both lists to the move page; onCreate reads the same slots back when
		// szIsFromMoveItemsPage is "1".
		ListHolder.put(0, appItems);
		ListHolder.put(1, selectedItems);

		myIntent.putExtra("szFolderType", "app"); //Optional parameters
		myIntent.putExtra("szActivityFrom", ShowAppsItemsActivity.class.getSimpleName()); //Optional parameters
		myIntent.putExtra("bIsCopy", true);
		myIntent.putExtra("iSelectedCount", selectedItems.size());
		myIntent.putExtra("iFirstVisibleRowPosition", listView.getFirstVisiblePosition());

		startActivity(myIntent);
	}

	// Show app settings
	public void openAppSettings()
	{
		if (appItems == null)
			return;

		// selectedItems is rebuilt here because loadInstalledApps uses its labels to mark the same
		// apps again after the reload that onResume triggers.
		selectedItems = new ArrayList<FileItem>();

		// Collect the selected items, copy them to another list
		for(FileItem item : appItems)
		{
			if (item.selected)
			{
				FileItem selectedItem = new FileItem();

				selectedItem.name = item.name;
				selectedItem.path = item.path;
				selectedItem.label = item.label;
				selectedItem.selected = item.selected;

				selectedItems.add(selectedItem);
			}
		}

		// Open settings of first selected item
		for(FileItem item : appItems)
		{
			try
			{
				if (item.selected)
				{
					// resumed makes onResume reload the app list when the user returns from the
					// settings screen.
					resumed = true;

					Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// label holds the packageName set during loading, which gives a URI such as
					// "package:com.example.app". Only the first selected item is opened because of
					// the break. An exception skips to the next selected item.
					intent.setData(Uri.parse("package:" + item.label));
					startActivity(intent);

					break;
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	// Load installed apps on this device
	public void loadInstalledApps()
	{
		try
		{
			ArrayList<String> selectedListItems = null;

			// The package names of previously selected items are kept so that reloaded apps with
			// the same label start out selected.
			if (selectedItems != null)
			{
				selectedListItems = new ArrayList<String>();

				for(FileItem item : selectedItems)
				{
					selectedListItems.add(item.label);
				}
			}

			final PackageManager packageManager = getPackageManager();
			List<PackageInfo> packageList = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
			List<ApplicationInfo> appList = packageManager.getInstalledApplications(0);

			if (appItems == null)
				appItems = new ArrayList<FileItem>();
			else
				appItems.clear();

			for(int i = 0; i < appList.size(); i++)
			{
				try
				{
					// cancelled is checked for each app, so a pause can stop the loop partway
					// through.
					if (this.cancelled)
						break;

					// Ignore system apps
					if ((appList.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == 0)
					{
						String appName = packageManager.getApplicationLabel(appList.get(i)).toString();
						String appPath = appList.get(i).publicSourceDir;
						Drawable appIcon = packageManager.getApplicationIcon(appList.get(i));
						File appFile = new File(appPath);

						// Only apps whose APK file exists are listed; the size and modification
						// time come from that file.
						if (appFile.exists())
						{
							FileItem item = new FileItem(appName, appPath, appFile.length(), appFile.lastModified());

							item.label = appList.get(i).packageName;
							item.icon = appIcon;

							if (selectedListItems != null && selectedListItems.contains(item.label))
								item.selected = true;

							appItems.add(item);
						}
					}
				}
				catch (Exception ex)
				{
					// A failure on one app is logged, and the loop goes on with the next one.
					Log.e("PAW", String.valueOf(ex.getMessage()));
				}
			}

			// On cancel the partial list is emptied and loaded stays false, so onResume's
			// condition can start a new load.
			if (this.cancelled)
			{
				appItems.clear();
			}
			else
			{
				sortItems();

				loaded = true;
			}
		}
		catch (Exception ex)
		{
		}
	}

	public void showConfirmDialog(boolean isSelectAllClick, boolean isDeselectAllClick, boolean isRightSelectionClick)
	{
		// The three flags are passed straight to ScanTask; the action button uses all false.
		ScanTask task = new ScanTask(this, isSelectAllClick, isDeselectAllClick, isRightSelectionClick);

		task.start();
	}

	// Resort and refresh list view
	public void refreshList()
	{
		sortItems();

		// The adapter is pointed at appItems again before it is notified.
		adapter.items = appItems;
		adapter.notifyDataSetChanged();
	}

	// Refresh title bar
	public void updateTitle()
	{
		if (selectedCount > 0)
			setTitle("File explorer (" + String.valueOf(selectedCount) + " selected)");
		else
			setTitle("File explorer");
	}

	@Override
	public void onBackPressed()
	{
		// Only MainActivity or SendFileActivity is started, depending on the caller. super is not
		// called, so when fromActivity matches neither, back does nothing.
		if (fromActivity.equals(MainActivity.class.getSimpleName()))
		{
			startActivity(new Intent(this, MainActivity.class));
		}
		else if (fromActivity.equals(SendFileActivity.class.getSimpleName()))
		{
			startActivity(new Intent(this, SendFileActivity.class));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_apps_items_main);


		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.activity_background));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		Intent myIntent = getIntent();
		fromActivity = myIntent.getStringExtra("szActivityFrom"); //Optional parameters
		fromMoveFlag = myIntent.getStringExtra("szIsFromMoveItemsPage"); //Optional parameters
		selectedCount = myIntent.getIntExtra("iSelectedCount", 0);

		// Coming back from the move page reuses both lists; a non-null appItems then skips the
		// load further down.
		if (fromMoveFlag != null && fromMoveFlag.equals("1"))
		{
			appItems = (ArrayList<FileItem>) ListHolder.get(0);
			selectedItems = (ArrayList<FileItem>) ListHolder.get(1);
		}

		// Create helper objects
		folderHelper = new StorageFileHelper(this);
		sessionState = new Settings(this);
		sessionState.ReloadAll();
		folderHelper.settings = sessionState;

		// Open item menu
		menuButton = findViewById(R.id.menu_button);
		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The menu opens only when at least one app is listed.
				if (appItems.size() >= 1)
					showItemMenu();
			}
		});

		// Add selected items to send
		actionButton = findViewById(R.id.action_imageview);
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (appItems == null || appItems.size() <= 0)
					return;

				showConfirmDialog(false, false, false);
			}
		});

		// When opened from MainActivity, the add button is hidden and the item menu is offered
		// instead.
		if (fromActivity.equals(MainActivity.class.getSimpleName()))
		{
			menuButton.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.INVISIBLE);
			this.updateTitle();
		}

		headerText = findViewById(R.id.top_panel_header_textview);
		headerText.setText("Installed apps");

		// Get controls
		listView = findViewById(R.id.show_items_list);

		// A load starts only when no list was handed over through ListHolder.
		if (appItems == null)
		{
			appItems = new ArrayList<FileItem>();

			cancelled = false;

			loadTask = new TransferTask(this, sessionState, folderHelper);
			loadTask.execute();
		}

		adapter = new ListAdapterShowAppsItems(this, sessionState, folderHelper, appItems);
		listView.setAdapter(adapter);

		// Select item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iPosition, long id)
			{
				// A tap toggles the item and adjusts the count; for example, with two selected,
				// selecting a third gives "File explorer (3 selected)".
				appItems.get(iPosition).selected = !appItems.get(iPosition).selected;

				if (appItems.get(iPosition).selected)
					selectedCount++;
				else
					selectedCount--;

				updateTitle();

				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu with the add-to-list item, handled in onOptionsItemSelected, is inflated only
		// when the caller was SendFileActivity.
		if (fromActivity.equals(SendFileActivity.class.getSimpleName()))
		{
			getMenuInflater().inflate(R.menu.menu_showitemsactivity, menu);
		}

		optionsMenu = menu;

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
				// Home is consumed here and does not reach super.
				onBackPressed();
				return true;
			}
			case R.id.action_add_list:
			{
				addSelectedToSendList();

				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	protected void onPause()
	{
		// Only a load still in progress is cancelled; a finished list is kept.
		if (!loaded)
		{
			cancelled = true;

			if (loadTask != null)
				loadTask.cancelTask();
		}

		super.onPause();
	}

	protected void onResume()
	{
		// The list is reloaded on return from app settings or after an interrupted load. It is
		// emptied and the adapter notified before the new task starts.
		if (resumed || (!loaded && cancelled && appItems != null))
		{
			resumed = false;
			appItems.clear();
			adapter.notifyDataSetChanged();
			cancelled = false;

			loadTask = new TransferTask(this, sessionState, folderHelper);
			loadTask.execute();
		}

		super.onResume();
	}
}
