package com.bridevan.paw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bridevan.paw.ScanTask;

/**
 * The SendFolderExplorerActivity class allows the users to navigate in device
 * storage and browse in device storage. Users can discover files and folders
 * in any storage available for Android device.
 * <p>
 * &nbsp;
 * <ol>
 * <li>The loadStorageList() method creates the storage list and checks the total storage amount.
 * 	If there are more than 1 storage, it shows the list of storages.
 * <li>The openFolder() method loads files and folders in the current directory.
 * <li>The startTransfer() method is called when the user taps the send button.
 * </ol>
 * <p>&nbsp;</p>
 */
public class SendFolderExplorerActivity extends AppCompatActivity 
{

	//set when a transfer is started from the menu
	public boolean transferring = false;
	public boolean isPaused = false;

	private View actionBarView;
	private LocalBroadcastManager broadcastManager;
	private CheckBox selectAllBox = null;
	private ImageView breadcrumbView;
	private ImageView folderIcon;
	private ImageView sendButton;
	private ListView listView;
	private TextView detailView;
	private TextView statusView;
	private TextView titleView;

	public Settings appSettings = null;
	public ArrayList<FileEntry> displayItems = null;
	public ArrayList<FileEntry> fileItems = null;
	public ArrayList<FileEntry> folderItems = null;
	public Menu optionsMenu;
	public int scrollState;
	public StorageFileHelper fileManager = null;
	
	private ArrayList directoryPaths = null;
	private ArrayList pathList = null;
	private ArrayList<File> storageRoots = null;
	private PopupWindow popupWindow = null;
	private RadioGroup filterOptions = null;
	private RadioGroup sortOptions = null;
	private SendFolderAdapter listAdapter = null;
	private String pendingText = "";
	private String rootPath = "/";
	private String currentPath;
	private int selectedIndex = -1;

	/**
	 * Mount and eject are handled the same way: refresh the volumes, rebuild storageRoots from the
	 * volume list, then redraw the storage picker.
	 */
	private BroadcastReceiver mediaReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.bridevan.paw.receive_broadcast"))
			{
				String message = intent.getStringExtra("ACTION_MEDIA");
				if (message != null)
				{
					
					if (message.equals("ACTION_MEDIA_MOUNTED"))
					{
						//new storage card was added
						fileManager.volumes.reload();
						storageRoots = new ArrayList();
						for (int i=0; i<fileManager.volumes.volumes.size(); i++)
						{
							StorageVolume2 v = fileManager.volumes.getVolume(i);
							storageRoots.add(new File(v.path));
						}
						
						//refresh the storage list
						loadStorageList();
					}
					else if (message.equals("ACTION_MEDIA_EJECT"))
					{
						//a storage card was ejected
						fileManager.volumes.reload();
						storageRoots = new ArrayList();
						for (int i=0; i<fileManager.volumes.volumes.size(); i++)
						{
							StorageVolume2 v = fileManager.volumes.getVolume(i);
							storageRoots.add(new File(v.path));
						}
						
						//refresh the storage list
						loadStorageList();
					}
					
				}
			}
		}
	};
	
	/**
	 * loadStorageList() method create a storage list by stcking the storage folder items.
	 * 
	 */
	private void loadStorageList()
	{
		//=========================================================
		//Set user-interface related stuffs
		//=========================================================
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) breadcrumbView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.title_view);
		currentPath = "";
		breadcrumbView.setLayoutParams(params);
		selectAllBox.setVisibility(View.GONE);
		sendButton.setVisibility(View.GONE);
		folderIcon.setVisibility(View.GONE);
		actionBarView.setVisibility(View.GONE);

		titleView.setText("Select storage");
		detailView.setText("");

		// No storage is chosen yet. It stays -1 until a row is tapped.
		selectedIndex = -1;

		ArrayList directoryNames = new ArrayList();
		pathList = new ArrayList();
		directoryPaths = new ArrayList();
		displayItems = new ArrayList();
		folderItems = new ArrayList();


		long maxTotal = 0;
		String maxStorageText = "";
		String maxLabel = "";

		long currentUsedSpace;
		long currentHomeTotalSpace;


		//Get total space of the internal storage with free proportion
		//=========================================================
		if(fileManager.totalStorageBytes <= 0)
		{
			fileManager.refreshStats();
		}
		currentUsedSpace = fileManager.usedStorageBytes;
		currentHomeTotalSpace = fileManager.totalStorageBytes;

		maxTotal = currentHomeTotalSpace;
		long percentInternal;
		maxLabel = "Free: ";

		// Internal usage text needs a used amount above zero. For example, 30 GB used of 64 GB
		// leaves 34 GB, round(3400/64) = 53, shown as "Free: 34 GB/64 GB (53%)". Otherwise the
		// row's text stays empty.
		if(maxTotal > 0 && currentUsedSpace > 0 && currentHomeTotalSpace >= currentUsedSpace)
		{
			percentInternal = Math.round(((double) ((maxTotal - currentUsedSpace) * 100)/maxTotal));
			maxStorageText = maxLabel + StorageFileHelper.formatFileSize(fileManager.totalStorageBytes - fileManager.usedStorageBytes) + "/" +StorageFileHelper.formatFileSize(fileManager.totalStorageBytes)+" ("+percentInternal+"%)";
		}
		else
		{
			maxStorageText = "";
		}

		//Get total space of the external storage with free proportion
		//=========================================================
		String maxExternalText = "";
		maxLabel = "Free: ";

		// External usage is only computed when there is more than one storage root.
		if(storageRoots.size() > 1)
		{
			currentUsedSpace = fileManager.usedVolumeBytes;
			currentHomeTotalSpace = fileManager.totalVolumeBytes;

			maxTotal = currentHomeTotalSpace;
			// This is computed before the check below. With a zero total the double division gives
			// Infinity or NaN rather than throwing, and the result is only shown when maxTotal >
			// 0.
			long percentSD = Math.round((((double) ((maxTotal - currentUsedSpace) * 100))/maxTotal));

			// Unlike the internal case, zero used bytes is accepted here.
			if(maxTotal > 0 && currentUsedSpace >= 0 && currentHomeTotalSpace >= currentUsedSpace)
			{
				maxExternalText = maxLabel + StorageFileHelper.formatFileSize(fileManager.totalVolumeBytes - fileManager.usedVolumeBytes) + "/" +StorageFileHelper.formatFileSize(fileManager.totalVolumeBytes)+" ("+(percentSD)+"%)";
			}else
			{
				maxExternalText = "";
			}

		}

		//Add paths of the storages in the device
		if (storageRoots != null)
		{
			for (int i=0; i<storageRoots.size(); i++)
			{
				File dir = storageRoots.get(i);

				// Only roots that are currently directories get a row. directoryPaths,
				// directoryNames and folderItems grow together, so row positions line up across
				// all three.
				if (dir.isDirectory())
				{
					directoryPaths.add(dir.getPath());
					directoryNames.add(fileManager.volumes.getDisplayName(dir.getPath()));

					// The first root gets the internal usage text. Every later root shares the
					// same external usage text.
					if (i == 0)
					{
						folderItems.add(new FileEntry(maxStorageText, Boolean.TRUE));
					}else
					{
						folderItems.add(new FileEntry(maxExternalText, Boolean.TRUE));
					}
				}   
			}
		}

		// These are shallow copies. The click handler reads pathList by the row position.
		pathList = (ArrayList)directoryPaths.clone();
		ArrayList dirFiles = (ArrayList)directoryNames.clone();
		displayItems = (ArrayList)folderItems.clone();

		String[] sFileList = (String[])dirFiles.toArray(new String[dirFiles.size()]);

		StorageLocationAdapter listAdapter = new StorageLocationAdapter(this, displayItems, sFileList, "others");

		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id)
			{
				File file = new File((String)pathList.get(position));

				//===============================================================================================
				//Navigate to the selected direcotry
				//===============================================================================================
				if (file.isDirectory())
				{
					// Stored before opening, so openFolder and onBackPressed can find the chosen
					// root in storageRoots.
					selectedIndex = storageRoots.indexOf(file);
					openFolder((String)pathList.get(position));              
				}

			}
		});

	}

	private void startTransfer(Boolean receiveMode, Boolean folderMode, Boolean notifyListener) 
	{
		ScanTask task = new ScanTask(this, receiveMode, folderMode, notifyListener);
		task.start();
	}

	/**
	 * The openFolder() method opens a folder selected by user.
	 * The method shows the list items of the selected folder.
	 *  
	 * @param path - path of the selected folder to open.
	 */
	private void openFolder(String path)
	{
		currentPath = path;

		selectAllBox.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) breadcrumbView.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.check_select_all);
		breadcrumbView.setLayoutParams(params);
		titleView.setText(fileManager.volumes.getDisplayName(path));

		//Set the storage icons
		if(!fileManager.volumes.isOnSecondaryVolume(path)){
			folderIcon.setImageResource(R.drawable.icn_drive_internal_120px);
		}
		else if(fileManager.volumes.isOnSecondaryVolume(path)){
			folderIcon.setImageResource(R.drawable.icn_drive_external_120px);
		}
		else{
			folderIcon.setImageResource(R.drawable.icn_folder_light_120px);
		}
		folderIcon.setVisibility(View.VISIBLE);

		detailView.setText(fileManager.toDisplayPath(path));
		folderIcon.setVisibility(View.VISIBLE);

		sendButton.setVisibility(View.VISIBLE);
		actionBarView.setVisibility(View.VISIBLE);

		statusView.setText("");
		setTitle("Send folders");
		if(optionsMenu!=null){
			optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.icn_starred));
		}


		File dir = null;
		FileEntry btnUp = null;

		displayItems = new ArrayList();
		fileItems = new ArrayList();
		folderItems = new ArrayList();


		try
		{
			File[] files = null;
			dir = new File(path);
			// listFiles() returns null when path is not a readable directory. The list then holds
			// at most the ".." row.
			files = dir.listFiles();

			//sort files
			if(files!=null){
				try {
					// If sorting throws, the unsorted listing is used instead.
					files = fileManager.sortFilesForDisplay(files);
				}catch (Exception e){
					try {
						files = dir.listFiles();
					}catch (Exception e2){
						files = dir.listFiles();
					}
				}
			}

			if(storageRoots!=null){
				// At the chosen storage root, ".." points to "/". The click handler reads "/" as
				// "leave to the storage list or main screen" rather than as a real folder.
				if (path.equals(storageRoots.get(selectedIndex).getAbsolutePath())){
					btnUp = new FileEntry("/", "..", Boolean.TRUE);
				}else{
					btnUp = new FileEntry(dir.getParent(), "..", Boolean.TRUE);
				}
			}else if (!path.equals(Environment.getExternalStorageDirectory().getAbsolutePath())){
				btnUp = new FileEntry(dir.getParent(), "..", Boolean.TRUE);
			}
			//Add '..' - go back to parent folder item
			if(btnUp!=null){
				// ".." goes into whichever group is shown first, so it is always the top row.
				if(appSettings.folderFirst==0) {
					folderItems.add(btnUp);
				}else{
					fileItems.add(btnUp);
				}
			}

			if (files != null)
			{
				//Add all files to the list items 'displayItems'
				for (int i=0; i<files.length; i++) 
				{
					File f = files[i];
					if (!f.isHidden()) 
					{
						int filesCount = 0;
						if (f.isDirectory()) 
						{
							FileEntry folder = new FileEntry(f.getAbsolutePath(), f.getName() + "/", Boolean.TRUE);
							filesCount = fileManager.countVisibleFiles(f, false);
							// For folder rows, position holds the number of visible files inside.
							folder.position = filesCount;

							folderItems.add(folder); 

						}else 
						{
							FileEntry file = new FileEntry(f.getAbsolutePath(), f.getName(), Boolean.FALSE);

							fileItems.add(file);
						}
					}
				}

			}

			// Sort the displayItems which contains all of file list by folders first or files first
			if(appSettings.folderFirst==0){
				displayItems = (ArrayList)folderItems.clone();
				for (FileEntry file : fileItems) {
					displayItems.add(file);
				}
			}else{
				displayItems = (ArrayList)fileItems.clone();
				for (FileEntry folder : folderItems) {
					displayItems.add(folder);
				}
			}

			listAdapter = new SendFolderAdapter(this, displayItems);

			listView.setAdapter(listAdapter);
			AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) 
				{
					// Rows with the hidden flag navigate. Other rows only have their starred mark
					// cleared.
					if (displayItems.get(position).hidden) 
					{
						//===============================================================================================
						//Go to the Root
						//===============================================================================================
						if (displayItems.get(position).path.equals("/")) 
						{
							// With several volumes, going to root returns to the picker. With one
							// volume it leaves for MainActivity.
							if(fileManager.volumes.volumes.size() > 1)
							{
								// has multiple storages
								loadStorageList();
							}else
							{
								// go home
								Intent intent = new Intent(SendFolderExplorerActivity.this, MainActivity.class);
								startActivity(intent);
							}
						}
						//===============================================================================================
						//Navigate to the selected direcotry
						//===============================================================================================
						else 
						{
							openFolder(displayItems.get(position).path);
						}
					}

					//===============================================================================================
					//Unmark starred item
					//===============================================================================================
					else 
					{
						displayItems.get(position).starred = false;
						listAdapter.notifyDataSetChanged();
					} 
				}


			};
			listView.setOnItemClickListener(itemClickListener);


		} catch (Exception e) {

		}
	}

	/**
	 * onItemsQueued() method clears the marks of all list items after they were added to the send list.
	 */
	public void onItemsQueued()
	{
		for(FileEntry f: displayItems){
			f.starred = false;
		}
		if (this.listAdapter != null) 
		{
			this.listAdapter.notifyDataSetChanged();
		}

		StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Items added to send list");

		setTitle("Send folders");
	}

	/**
	 * refreshFolder() method is called whenever to show the list items of the current directory.
	 *
	 */
	public void refreshFolder()
	{
		statusView.setText("");
		// optionsMenu is set in onCreateOptionsMenu, so this assumes the menu has already been
		// created.
		optionsMenu.getItem(0).setIcon(R.drawable.icn_starred);
		openFolder(currentPath);
	}

	@Override
	public void onBackPressed()
	{
		// An empty path means the storage picker is showing.
		if (currentPath.equals(""))
		{
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			return;
		}

		// At the chosen storage root, back returns to the picker when there are several volumes,
		// otherwise to MainActivity.
		if (currentPath.equals(fileManager.volumes.getVolumePaths().get(selectedIndex)))
		{
			if (fileManager.volumes.getVolumePaths().size() > 1)
			{
				//go back to storage list
				loadStorageList();
			}
			else
			{
				//go back to main screen
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			}

			return;
		}

		File dir = new File(currentPath);

		// Back goes to the parent while the folder still exists. If it has vanished, for example
		// on a removed card, back goes home.
		if (dir.exists())
		{
			//go back to parent directory
			openFolder(dir.getParent());
		}else
		{
			//home screen
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_folder_explorer);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.theme_light_primary_dark));

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle("Send folders");
		appSettings = new Settings(this);
		appSettings.ReloadAll();
		
		fileManager = new StorageFileHelper(this);
		fileManager.settings = appSettings;

		titleView = (TextView) findViewById(R.id.title_view);
		titleView.setTextColor(getResources().getColor(R.color.theme_dark_secondary_text));
		detailView = (TextView) findViewById(R.id.detail_view);
		statusView = (TextView) findViewById(R.id.status_view);
		breadcrumbView = (ImageView) findViewById(R.id.breadcrumb_view);
		folderIcon = (ImageView) findViewById(R.id.folder_icon);
		sendButton = (ImageView) findViewById(R.id.send_button);
		// The send button always sends in folder mode.
		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				//receiveMode = false, folderMode = true, notifyListener = false
				startTransfer(false, true, false);
			}
		});

		selectAllBox = (CheckBox) findViewById(R.id.check_select_all);
		selectAllBox.setChecked(true);

		selectAllBox.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{

			}
		});

		actionBarView = findViewById(R.id.view_actionbar);

		listView = (ListView) findViewById(R.id.folder_list);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				SendFolderExplorerActivity.this.scrollState = scrollState;
				// 0 is the idle scroll state. The list is redrawn only when scrolling stops.
				if (scrollState != 0 || SendFolderExplorerActivity.this.listAdapter == null) return;
				SendFolderExplorerActivity.this.listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		storageRoots = new ArrayList();

		for (int i=0; i<fileManager.volumes.volumes.size(); i++)
		{
			StorageVolume2 v = fileManager.volumes.getVolume(i);
			storageRoots.add(new File(v.path));
		}

		// With one volume the picker is skipped. selectedIndex is set to 0 first because
		// openFolder looks up storageRoots by that index.
		if (storageRoots.size() <= 1)
		{
			selectedIndex = 0;
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

			openFolder(rootPath);
		}else
		{
			loadStorageList();
		}

		IntentFilter filter;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		filter = new IntentFilter();
		// This action must match the one checked in mediaReceiver.
		filter.addAction("com.bridevan.paw.receive_broadcast");

		// Registered through LocalBroadcastManager, not on the Context directly.
		broadcastManager.registerReceiver(mediaReceiver, filter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folder_explorer, menu);
		optionsMenu = menu;
		return true;
	}

	@Override
	protected void onDestroy() 
	{
		broadcastManager.unregisterReceiver(mediaReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch (id)
		{
		case R.id.menu_help:       // User chose the "Help" item
			fileManager.showMessageDialog("[Help] Send files", 
					"Select files to send. Files selected will be added to the send list and transferred to " + 
							"MobileSync Station over Wi-Fi when they are in same local network.");
			return true;

		case android.R.id.home:
			startActivity(new Intent(SendFolderExplorerActivity.this, MainActivity.class));
			return true;

		case R.id.menu_refresh:       // User chose the "Send" item

			// Each row's selected flag is set from the select-all box. Counting stops at ten
			// starred rows, so rows after that point keep their earlier selected value.
			if (displayItems != null && displayItems.size() > 0) 
			{
				int countFiles = 0;
				for(int i =0; i<displayItems.size(); i++)
				{
					displayItems.get(i).selected = selectAllBox.isChecked();

					if(displayItems.get(i).starred)
					{
						countFiles++;
					}
					if (countFiles >= 10) 
					{
						break;
					}
				}
				// A transfer starts only if at least one row is starred. The whole displayItems
				// list is passed to TransferTask.
				if(countFiles>0)
				{
					// isPaused is cleared here and set again in onPause.
					this.transferring = true;
					this.isPaused = false;

					new TransferTask(this, appSettings, displayItems).execute();
				}
			}

			break;

		default:
			break;
		}

		// Send and other items fall through to the superclass. Help and home return true directly.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() 
	{

		this.isPaused = true;

		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
}
