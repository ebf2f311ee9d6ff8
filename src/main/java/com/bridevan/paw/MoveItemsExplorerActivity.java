/*
 * Lets the user pick a destination folder for items selected on another screen, then move or copy
 * those items there. onCreate reads the caller's extras and takes the selection from ListHolder.
 * It then opens the root of the only volume, or shows a list of volumes. loadFolder rebuilds the
 * rows for currentPath on every step, and onBackPressed either climbs a level, returns to the
 * volume list or leaves to the caller. The confirm button checks the destination and storage
 * access, then starts a TransferTask directly or first gets a document-tree URI for a secondary
 * volume through onActivityResult. Folder creation takes the same access path, with newFolderName
 * and currentPath carrying state across the picker round trip.
 */
package com.bridevan.paw;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

import com.bridevan.paw.ListHolder;
import com.bridevan.paw.ScanTask;
import com.bridevan.paw.PathEntry;

public class MoveItemsExplorerActivity extends AppCompatActivity {

	public StorageFileHelper fileHelper = null;
	public Settings settingsManager = null;
	private ArrayList storageEntries = null;
	private ArrayList folderEntries = null;
	private String initialPath = "/";
	public boolean isLoading = false;
	public boolean isPaused = false;
	/**
	 * Position in fileHelper.volumes.volumes of the volume being browsed. loadFolder and
	 * onBackPressed compare currentPath with that volume's path to decide when going up leads back
	 * to the volume list.
	 */
	private int selectedStorageIndex = 0;
	/**
	 * Folder the selected items came from. A move into this same folder is refused, and
	 * proceedToSendActivity overwrites the value with the destination before passing it on.
	 */
	private String sourcePath = "";
	/**
	 * Name of the screen that opened this one. onBackPressed and proceedToSendActivity choose
	 * where to go next by comparing it with fixed screen names.
	 */
	private String callerActivity = "";
	/**
	 * Category of the source listing, sent back to the caller. proceedToSendActivity turns it into
	 * storage_internal or storage_removable according to where the destination lies.
	 */
	private String folderType = "";
	private int selectedCount = 0;
	/**
	 * Scroll position of the caller's list, handed back unchanged when leaving; it is -1 when the
	 * extra is absent.
	 */
	private int firstVisiblePosition = -1;
	private TextView storageLabel;
	private TextView pathText;
    private ImageView headerIcon;
    private ImageView storageTypeIcon;
    private ImageView storageSwitchIcon;
    private ImageView createFolderButton;
	private ListView listView;
	public int scrollState;
	private RelativeLayout topLayout;
	private RelativeLayout secondaryLayout;
	private Button homeButton;
	public boolean isCopy = false;
	public ArrayList currentItems = null;
	public ArrayList fileItems = null;
	public ArrayList folderItems = null;
	public ArrayList sourceItems = null;
	public ArrayList sourceAppItems = null;
	private Button backButton;
	private Button confirmButton;
	/**
	 * Saved tree URI text for the volume root of currentPath, read from settings. onActivityResult
	 * parses it when it is called with no result Intent.
	 */
	private String treeUriString = null;
	public Uri treeUri = null;
	public Uri treeSourceUri = null;
	/**
	 * Folder being browsed. An empty value means no folder is open, either because the volume list
	 * is showing or because the back button cleared it; onBackPressed then leaves to the caller.
	 */
	public String currentPath = "";
	private ExplorerAdapter listAdapter = null;
	/**
	 * Held in a field because, when the folder must be created through the document tree,
	 * onActivityResult needs the name after the picker returns.
	 */
	private String newFolderName = "";
	/**
	 * Rows for the volume list. It stays null until showStorageList runs, which lets onBackPressed
	 * tell whether a volume list exists to return to.
	 */
	public ArrayList storageItems = null;
	/**
	 * Set on each click: true on API 30 and above once all-files access is granted, false below
	 * API 30. When false, folders on a secondary volume are written through a document-tree URI
	 * instead of java.io.File.
	 */
	private boolean useLegacyMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_move_items);
		this.getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));

    	// action bar
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		this.setTitle("Move to");
		this.topLayout = (RelativeLayout) this.findViewById(R.id.ActivityMoveItemsExplorer);
		this.secondaryLayout = (RelativeLayout) this.findViewById(R.id.layoutMoveSecondary);
		
		this.fileHelper = new StorageFileHelper(this);
		this.settingsManager = new Settings(this);
		// Settings are reloaded and handed to fileHelper before any folder is listed, since
		// loadFolder reads folderFirst and the access checks read saved URIs from them.
		this.settingsManager.ReloadAll();
		this.fileHelper.settings = this.settingsManager;
		
		this.callerActivity = this.getIntent().getStringExtra("szActivityFrom");
		if( this.callerActivity == null)
			this.callerActivity = "";
		
		this.folderType = this.getIntent().getStringExtra("szFolderType");
		if( this.folderType == null)
			this.folderType = "";
		
		this.sourcePath = this.getIntent().getStringExtra("szFolderPath");
		if( this.sourcePath == null)
			this.sourcePath = "";
		
		// The selection count and scroll position are not used for browsing; onBackPressed hands
		// them back so the caller can restore its list.
		this.selectedCount = this.getIntent().getIntExtra("iSelectedCount", 0);
		this.firstVisiblePosition = this.getIntent().getIntExtra("iFirstVisibleRowPosition", -1);
		
		this.isCopy = this.getIntent().getBooleanExtra("bIsCopy", false);
		// Optional extra; treeSourceUri stays null when the caller sent none.
		if( this.getIntent().getStringExtra("uriTreeSource") != null )
			this.treeSourceUri = Uri.parse(this.getIntent().getStringExtra("uriTreeSource"));
		
		// Only one selection list is taken from ListHolder, depending on the caller. The apps
		// screen fills sourceAppItems, and every other caller fills sourceItems, which the
		// destination checks in the confirm handler walk through.
		if( this.callerActivity.equals("ShowAppsItemsActivity"))
		{
			this.sourceAppItems = ListHolder.get(1);
			if( this.sourceItems != null )
				this.sourceItems.clear();
		}
		else
		{
			this.sourceItems = ListHolder.get(2);
			if( this.sourceAppItems != null )
				this.sourceAppItems.clear();
		}
		
    	//open folder page
		this.storageLabel = (TextView) findViewById(R.id.mainStorageLabel);
		this.pathText = (TextView) findViewById(R.id.lblPath);
		this.pathText.setVisibility(View.VISIBLE);
		this.headerIcon = (ImageView) findViewById(R.id.icoHeader);
        this.storageTypeIcon = (ImageView) findViewById(R.id.ivStorageType);
        this.storageTypeIcon.setVisibility(View.GONE);
        this.storageSwitchIcon = (ImageView) findViewById(R.id.largeLabel);
        this.storageSwitchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorageChooser(false, true, true);
            }
        });
        this.createFolderButton = (ImageView) findViewById(R.id.icoNewFolder);
        this.createFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateFolderDialog();
            }
        });
        this.homeButton = (Button) findViewById(R.id.cmdHome);
        this.homeButton.setVisibility(View.INVISIBLE);
        this.homeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MoveItemsExplorerActivity.this, MainActivity.class);
		        MoveItemsExplorerActivity.this.startActivity(intent);
			}
        });
        this.backButton = (Button) findViewById(R.id.cmdExpandCollapse);
        this.backButton.setVisibility(View.INVISIBLE);
        this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing currentPath first makes onBackPressed skip folder navigation and return
				// straight to the calling screen.
				currentPath = "";
				onBackPressed();
			}
        });
        this.confirmButton = (Button) findViewById(R.id.cmdMoveHere);
        // One screen serves both move and copy. Only the labels differ here, and the same-folder
        // check in the click handler applies only to moves.
        if( this.isCopy )
        {
        	this.setTitle("Copy file");
        	this.confirmButton.setText("Copy here");
        }
        else
        {
        	this.setTitle("Move file");
        	this.confirmButton.setText("Move here");
        }
        this.confirmButton.setVisibility(View.INVISIBLE);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order and the first failure ends the click: same folder (moves
				// only), destination inside a selected item, destination inside the volume's
				// Android folder, missing destination, then storage access.
				if( !isCopy )
				{
					// check source and target folder
					if( sourcePath.equals(currentPath) )
					{
						// show message
						StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
							"The destination folder is the same as the source folder" );
						return;
					}
				}
				String szSourcePathExcluded;
				// These checks run only when sourceItems was filled, that is, for callers other
				// than the apps screen.
				if( sourceItems != null )
				{
					// A destination inside any selected item would put a folder into itself. The
					// check matches the item path itself or any path below it.
					for( PathEntry item : (ArrayList<PathEntry>)sourceItems )
					{
				    	if( item.selected )
				    	{
				    		szSourcePathExcluded = item.path;
				    		// For a selected item at /storage/emulated/0/Music, the destination
				    		// /storage/emulated/0/Music/Rock is refused.
				    		// /storage/emulated/0/Music2 passes, because the prefix test includes
				    		// the trailing slash.
				    		if( currentPath.equals(szSourcePathExcluded) || currentPath.startsWith(szSourcePathExcluded + "/"))
							{
								// show message
								StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
									"The destination folder is the subfolder of the source folder" );
						        return;
							}
				    	}
					}
					
					// check target folder is Android folder
					szSourcePathExcluded = fileHelper.getStorageRootFor(currentPath) + "/Android";
					if( currentPath.equals(szSourcePathExcluded) || currentPath.startsWith(szSourcePathExcluded + "/") )
					{
						// show message
						StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
							Html.fromHtml("The destination folder cannot be <b>Android</b> folder", 0) );
				        return;
					}
				}
				
				// check target folder
				File targetFolder = new File(currentPath);
				// A destination that no longer exists, or that is a file, ends the click without a
				// message.
				if( !targetFolder.exists() || !targetFolder.isDirectory() )
			        return;
				
				// check permission
				if( android.os.Build.VERSION.SDK_INT >= 30 )
				{
					if( !Environment.isExternalStorageManager() )
					{
						// show message
						StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
							Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>.", 0) );
						
						// view target items
						proceedToSendActivity();
						
				        return;
					}	
					else
						useLegacyMode = true;
				}
				else
					useLegacyMode = false;
				
				// use SAF mode
				if( !useLegacyMode )
				{
					if( fileHelper.volumes.isOnSecondaryVolume(currentPath) )
					{
						// get storage root
						String szStorageRoot = fileHelper.getStorageRootFor(currentPath);
						if( szStorageRoot == null )
					        return;
						
						// check uri exist
						treeUriString = settingsManager.getSAFMapUri(szStorageRoot);
						// A non-empty saved URI skips the picker. The click ends here in both
						// cases, and any transfer is started from onActivityResult.
						if( treeUriString != null )
						{
							if( !treeUriString.isEmpty() )
							{
								onActivityResult(Settings.RequestCode.Move.getCode(), RESULT_OK, null);
							}
							
					        return;
				        }
						
						// show shortcut dialog
						AlertDialog.Builder builder = new AlertDialog.Builder(MoveItemsExplorerActivity.this);
						
						View root = LayoutInflater.from(MoveItemsExplorerActivity.this).inflate(R.layout.test_dialog, null);
						builder.setView(root);
						
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// dismiss
								dialog.dismiss();
								
								// launch storage picker
								Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
						        startActivityForResult(intent, Settings.RequestCode.Move.getCode());
							}	
						});
						
						// display dialog
						TextView messageText = (TextView)root.findViewById(R.id.TitleText);
						ImageView messageImage = (ImageView)root.findViewById(R.id.RootFolderIcon);
						// The prompt text and icon are set for SD card or USB storage; a secondary
						// volume that matches neither keeps the layout's defaults.
						if( fileHelper.volumes.isOnSdCard(currentPath) )
						{
							messageText.setText(Html.fromHtml(getResources().getString(R.string.sdcard_root_prompt)));
							messageImage.setImageResource(R.drawable.ic_w_storage_sdcard_1);
						}
						else if( fileHelper.volumes.isOnUsbStorage(currentPath) )
						{
							messageText.setText(Html.fromHtml(getResources().getString(R.string.usb_storage_root_prompt)));
							messageImage.setImageResource(R.drawable.ic_w_storage_usb);
						}
						
						builder.show();	
						
						return;
					}
				}
				
				// transfer now
				startTransferTask();
			}
        });

        // event scroll page
        this.listView = ((ListView) this.findViewById(R.id.objListView));
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onScrollStateChanged(AbsListView arg0, int newState) {
				// The list is redrawn once scrolling settles to idle, not on every scroll event.
				MoveItemsExplorerActivity.this.scrollState = newState;
				
				// check newState
				if( MoveItemsExplorerActivity.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && listAdapter != null )
				{
					// reload view
		        	MoveItemsExplorerActivity.this.listAdapter.notifyDataSetChanged();
				}
			}
		});
        
        // check storage count
        if( this.fileHelper.volumes.volumes.size() <= 1 )
        {
            this.storageLabel.setText("");
            
            this.selectedStorageIndex = 0;

            // Set explorer initial path
            this.initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            this.loadFolder(this.initialPath);
        }
        else
        {
            // Hide the storage switcher and create folder buttons
            this.storageSwitchIcon.setVisibility(View.INVISIBLE);
            this.createFolderButton.setVisibility(View.INVISIBLE);
            this.showStorageList();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_explorer_move, menu);

		return true;
	}
	
	@Override
	protected void onDestroy()
	{
		// base
		super.onDestroy();
	}
	
	@Override
    protected void onResume() {
        // base
        super.onResume();
    }
	
	@Override
    protected void onPause() {
		// exit
    	this.isPaused = true;
    	
    	// base
        super.onPause();
    }
	
	/**
	 * Disables the controls that could change the destination or start a second run, marks
	 * loading, and runs a TransferTask bound to this activity. It is called from the confirm
	 * handler and from onActivityResult once a tree URI has been stored.
	 */
	private void startTransferTask()
	{
		// disable other controls
        this.confirmButton.setEnabled(false);
        this.backButton.setEnabled(false);
        this.createFolderButton.setEnabled(false);
        this.storageSwitchIcon.setEnabled(false);
        
        // reset variable
		this.isLoading = true;
		this.isPaused = false;
	        
		// start the transfer task
		TransferTask task = new TransferTask(this);
		task.execute();
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        
        // The action bar's up arrow acts like the system back button, so it climbs folders the
        // same way onBackPressed does.
        if( id == android.R.id.home )
        {
			this.onBackPressed();
			
			return true;
        }
        
        if( id == R.id.requestHelp)
        {
            this.fileHelper.showMessageDialog("[Help] Move items", "Browse to target directory and click Okay button to confirm.");

            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Replaces the rows with one per volume and clears currentPath and the selected index, so
     * onBackPressed treats the screen as having no folder open. Folder controls stay hidden until
     * a volume is chosen, and the click listener set here replaces the one from loadFolder.
     */
    void showStorageList()
    {
    	StorageListAdapter listAdapter;
    	
    	// reset current path
    	currentPath = "";
    	
        // Reset the index
        this.selectedStorageIndex = 0;

        // Set the required visualization
        this.storageTypeIcon.setVisibility(View.GONE);

        // Hide the storage switcher
        this.storageSwitchIcon.setVisibility(View.GONE);
        this.createFolderButton.setVisibility(View.GONE);
        this.backButton.setVisibility(View.INVISIBLE);
        this.confirmButton.setVisibility(View.INVISIBLE);
        
        // Set the folder label
        storageLabel.setText("Select target storage");
        storageLabel.setVisibility(View.VISIBLE);
        pathText.setVisibility(View.GONE);
        
        // create storage list
        if( storageItems == null )
        	storageItems = new ArrayList();
        else
        	storageItems.clear();
        
        // Generate the required items
        for (StorageVolume2 storage : (ArrayList<StorageVolume2>)fileHelper.volumes.volumes) 
        {
            // Get default values
            FileEntry item;
        	String storageName = fileHelper.volumes.getDisplayName(storage.path);
            String details = "";

            // Set the free space details
            if (storage.freeBytes >= 0 && storage.totalBytes > 0) 
            {
                // The multiply runs in long before the double division, so the fraction is kept.
                // For example, 3,000,000,000 free of 8,000,000,000 gives 300,000,000,000 /
                // 8,000,000,000 = 37.5, which rounds to 38%.
                long freePercent = Math.round((double)(storage.freeBytes * 100) / storage.totalBytes);
                details = "Free: " + StorageFileHelper.formatFileSize(storage.freeBytes) + "/" + StorageFileHelper.formatFileSize(storage.totalBytes) + " (" + freePercent + "%)";
            }
            
            //create new entry
            item = new FileEntry(details, storageName, true);
            // Rows are added in volume order, so a clicked position indexes
            // fileHelper.volumes.volumes directly.
            storageItems.add(item);
        }

        // Create the storage adapter
        listAdapter = new StorageListAdapter(this);

        // Set the adapter
        this.listView.setAdapter(listAdapter);

        // Add did select trigger
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Set the selected index
                MoveItemsExplorerActivity.this.selectedStorageIndex = position;

                // Select the storage
                MoveItemsExplorerActivity.this.loadFolder(((StorageVolume2) fileHelper.volumes.volumes.get(position)).path);
			}
        });
    }

    /**
     * Creates a ScanTask with this activity and the three flags, then starts it; the storage
     * switcher icon calls this.
     */
    private void openStorageChooser(Boolean usingMsa, Boolean canAppMoveUp, Boolean scroll)
    {
    	// create storage chooser
    	ScanTask chooseJob = new ScanTask(this, usingMsa, canAppMoveUp, scroll);
    	chooseJob.start();
    }

    /**
     * Hides the soft keyboard for the window of the given view. Any exception is swallowed, so
     * closing a dialog cannot fail here.
     */
    private void hideKeyboard(View view) 
    {
    	try
    	{
    		 InputMethodManager inputMethodManager = (InputMethodManager) (this.getSystemService(INPUT_METHOD_SERVICE));
             inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);        
    	}
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Lists path and makes it currentPath. Labels and icon follow the volume type, every folder
     * control becomes visible, and the rows are rebuilt from a fresh listing with an up entry on
     * top and hidden files left out. Any exception while listing sends the user to MainActivity.
     */
    @SuppressWarnings("unchecked")
	private void loadFolder(String path)
    {
    	File[] files;
    	FileEntry fileEntry;
    	
    	// set path
		this.currentPath = path;
    	
        // Set the folder path
    	this.pathText.setText(fileHelper.toDisplayPath(path));

        // User the correct icon for selected storage type
    	if (fileHelper.volumes.isOnSdCard(path)) 
    	{
    		this.storageTypeIcon.setImageResource(R.drawable.ic_w_sdcard_2_36dp);
            this.storageLabel.setText("SD card");
        } 
    	else if (fileHelper.volumes.isOnUsbStorage(path)) 
    	{
    		this.storageTypeIcon.setImageResource(R.drawable.ic_w_usb_36dp);
            this.storageLabel.setText("USB storage");
        } 
    	else 
    	{
    		this.storageTypeIcon.setImageResource(R.drawable.ic_w_storage_36dp);
            this.storageLabel.setText("Internal storage");
        }

        // Show the previously hidden storage switcher and storage path
        this.pathText.setVisibility(View.VISIBLE);
        this.storageTypeIcon.setVisibility(View.VISIBLE);
        this.storageSwitchIcon.setVisibility(View.VISIBLE);
        this.createFolderButton.setVisibility(View.VISIBLE);
        this.backButton.setVisibility(View.VISIBLE);
        this.confirmButton.setVisibility(View.VISIBLE);
        this.homeButton.setVisibility(View.INVISIBLE);

        // Clear the list
        this.currentItems = new ArrayList();
        this.fileItems = new ArrayList();
        this.folderItems = new ArrayList();

        try 
        {
            File folder = new File(path);
            files = folder.listFiles();

            // Get the path files
            if (files != null) 
            {
            	// If sorting throws, the unsorted listing is used so the folder still opens.
            	try
            	{
                    files = fileHelper.sortFilesForDisplay(files);
            	}
            	catch(Exception ex)
            	{
            		files = folder.listFiles();
            	}
            }
            	
            // Set the go up item
            FileEntry upEntry;
            // At the root of the selected volume, the up entry carries the path "/". The click
            // handler below treats that path as a request for the volume list, not as a folder to
            // open.
            if( path.equals(fileHelper.volumes.getVolume(this.selectedStorageIndex).path) )
            	upEntry = new FileEntry("/", "..", true);
            else
            	upEntry = new FileEntry(folder.getParent(), "..", true);
            // view mode 0 lists folders first
            if( settingsManager.folderFirst == 0 )
            	folderItems.add(upEntry);
            else
            	fileItems.add(upEntry);

            // Add all files
            if (files != null) 
            {
            	for (File file : files) 
	            {
	            	//check hidden folder
	            	if( file.isHidden() )
	            		continue;
	            	
	            	// Add the file
	            	if (file.isDirectory()) 
	            	{
	            		fileEntry = new FileEntry(file.getAbsolutePath(), file.getName(), true);
	            		folderItems.add(fileEntry);
	            	} 
	            	else 
	            	{
	            		fileEntry = new FileEntry(file.getAbsolutePath(), file.getName(), false);
	            		fileItems.add(fileEntry);
	            	}
	            }
            }

            // combine folderItems and fileItems into currentItems
            if( settingsManager.folderFirst == 0 )
            {
            	currentItems = (ArrayList)folderItems.clone();
            	for( FileEntry file : (ArrayList<FileEntry>)fileItems )
	            	currentItems.add(file);
            }
            else
            {
            	currentItems = (ArrayList)fileItems.clone();
            	for( FileEntry folder1 : (ArrayList<FileEntry>)folderItems )
            		currentItems.add(folder1);
            }

            // Show the adapter
            this.listAdapter = new ExplorerAdapter(this, this.settingsManager, this.fileHelper, this.currentItems, this.pathText);

            // Set the adapter
            this.listView.setAdapter(this.listAdapter);

            // Add did select trigger
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
                    // Open the file or folder
					if( ((FileEntry) currentItems.get(position)).hidden )	                
					{  
						if( ((FileEntry) currentItems.get(position)).path.equals("/") )
						{
							// show storages	           				
	                        MoveItemsExplorerActivity.this.showStorageList();
						}
						else
							MoveItemsExplorerActivity.this.loadFolder(((FileEntry) currentItems.get(position)).path);	                        
	                }
                    else 
                    {
                        // toggle the file mark
                    	((FileEntry) currentItems.get(position)).starred = !((FileEntry) currentItems.get(position)).starred;
                    	
                    	// update listview
                    	listAdapter.notifyDataSetChanged();
                   	}
				}
            });
        } 
        catch (Exception e) 
        {
        	// can't find storage, direct to main activity
        	Intent intent = new Intent(MoveItemsExplorerActivity.this, MainActivity.class);
            MoveItemsExplorerActivity.this.startActivity(intent);
        }
    }
    
    /**
     * Asks for a folder name and creates it inside currentPath, either directly with java.io.File
     * or, for a secondary volume below API 30, through a document-tree URI. The characters " * / :
     * < > ? | and \ are removed as they are typed, and the keyboard is forced open when the dialog
     * appears.
     */
    public void showCreateFolderDialog() 
    {
    	final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Dialog);

        final EditText input = new EditText(this);
        input.setTextColor(Color.rgb(255,255,255));
        input.setSingleLine(false);
        input.setMinLines(1);
        input.setMovementMethod(new ScrollingMovementMethod());
        input.setVerticalScrollBarEnabled(true);
        input.setHint("Enter new folder name");
        input.setHintTextColor(Color.rgb(120, 120, 120));
        
        // add text changed trigger
        TextWatcher watcher = new TextWatcher(){
	    @Override
	    public void afterTextChanged(Editable s) 
        {
	    	String text = s.toString();
	    	// Rewriting the text fires this watcher again. The second pass finds none of the
	    	// characters and does not set the text, so it stops after one round; for example,
	    	// typing a:b/c leaves abc.
	    	if( text.contains("\"") || text.contains("*") || text.contains("/") || text.contains(":") || 
        	    text.contains("<") || text.contains(">") || text.contains("?") || text.contains("|") ||
        	    text.contains("\\"))
        	{
        		text = text.replace("\"", "");
        		text = text.replace("*", "");
        		text = text.replace("/", "");
        		text = text.replace(":", "");
        		text = text.replace("<", "");
        		text = text.replace(">", "");
        		text = text.replace("?", "");
        		text = text.replace("|", "");
        		text = text.replace("\\", "");
            	input.setText(text);
        	}
	    	
	    	//set cursor at the end of input
            input.setSelection(input.getText().length());
        }
	    @Override
	    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
	    @Override
	    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
        };
        input.addTextChangedListener(watcher);
        
        //================================showing dialog==================================
        alertDialog.setView(input);
        
        // set title
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.setTitle("Create new folder");
        
        // prevent cancel by press outside
        alertDialog.setCancelable(false);
           
        //Action when press Okay button
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) 
        {
        	try
        	{
        		// check folder name
        		newFolderName = input.getText().toString().trim();
        		if( newFolderName.equals("") )
        		{
					// hide keyboard
		        	hideKeyboard(input);
		        	return;
        		}
        		
        		// build path
            	File directory = new File(currentPath, newFolderName);
 	        	// An existing entry of that name, whether folder or file, is reported instead of
 	        	// being created.
 	        	if( directory.exists() )
 	        	{
 	        		// show message
 					StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
 							Html.fromHtml("Folder <b>" + newFolderName + "</b> created already.", 0) );
 	        	}
 	        	else
 	        	{
 	        		// check MANAGE_EXTERNAL_STORAGE permission
 	        		if( android.os.Build.VERSION.SDK_INT >= 30 )
 	        		{
 	        			if( !Environment.isExternalStorageManager() )
 	        			{
 	        				// show message
 	        				StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
 	        					Html.fromHtml("Permission to <b>All files access</b> is turned off. Please restart MobileSync App.</b>.", 0) );
 	        				
 	        				return;
 	        			}
 	        			else
 	        				useLegacyMode = true;
 	        		}
 	        		else
 	        			useLegacyMode = false;
 	        		
 	        		// use SAF mode
 	        		if( !useLegacyMode && fileHelper.volumes.isOnSecondaryVolume(currentPath) )
 	        		{
 	        			// get storage root
 	        			String szStorageRoot = fileHelper.getStorageRootFor(currentPath);
 	        			if( szStorageRoot == null )
 	        				return;
 	        			
 	        			// check uri exist
 	        			treeUriString = settingsManager.getSAFMapUri(szStorageRoot);
 	        			if( treeUriString != null )
 	        			{
 	        				if( !treeUriString.isEmpty() )
 	        				{
 	    	        			onActivityResult(Settings.RequestCode.CreateNewFolder.getCode(), RESULT_OK, null);
 	    	        		}
 	        			}
 	        			else
 	        			{
 	        				// show shortcut dialog
 	        				AlertDialog.Builder builder = new AlertDialog.Builder(MoveItemsExplorerActivity.this);
 	        				
 	        				View root = LayoutInflater.from(MoveItemsExplorerActivity.this).inflate(R.layout.test_dialog, null);
 	        				builder.setView(root);
 	        				
 	        				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
 	        					@Override
 	        					public void onClick(DialogInterface dialog, int which) {
 	        						// dismiss
 	        						dialog.dismiss();
 	        						
 	        						// launch storage picker
 	        						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
 	        						startActivityForResult(intent, Settings.RequestCode.CreateNewFolder.getCode());
 	        					}	
 	        				});
 	        				
 	        				// display dialog
 	        				TextView messageText = (TextView)root.findViewById(R.id.TitleText);
 	        				ImageView messageImage = (ImageView)root.findViewById(R.id.RootFolderIcon);
 	        				if( fileHelper.volumes.isOnSdCard(currentPath) )
 	        				{
 	        					messageText.setText(Html.fromHtml(getResources().getString(R.string.sdcard_root_prompt)));
 	        					messageImage.setImageResource(R.drawable.ic_w_storage_sdcard_1);
 	        				}
 	        				else if( fileHelper.volumes.isOnUsbStorage(currentPath) )
 	        				{
 	        					messageText.setText(Html.fromHtml(getResources().getString(R.string.usb_storage_root_prompt)));
 	        					messageImage.setImageResource(R.drawable.ic_w_storage_usb);
 	        				}
 	        				
 	        				builder.show();
 	        			}
 	        		}
 	        		else
 	        		{
 	        			// create folder
 	    				try
 	    				{
 	    					// create folder
 	    					if( directory.mkdir() )
 	    						loadFolder(currentPath);
 	    					else
 	    						StorageFileHelper.showSnackbar(findViewById(android.R.id.content), 
 	 									Html.fromHtml("Fail to create folder <b>" + newFolderName + "</b>.", 0));
 	    				}	
 	    				catch(Exception ex3)
 	    				{
 	    					
 	    				}
 	        		}
 	        	}
			    
			    // hide keyboard
		    	hideKeyboard(input);
        	}
        	catch(Exception ex2)
        	{
        		
        	}
        }});
        
        //Action when press Cancel button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
	        // hide keyboard
    		hideKeyboard(input);
    		
    		// exit
        	dialog.cancel();
        }});
         
        //Show dialog
        alertDialog.create().show();

        // show keyboard
        input.requestFocus();
        // SHOW_FORCED opens the keyboard right away, so the user can type without tapping the
        // field first.
        InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

	/**
	 * Opens the next screen once the destination is settled. Callers named MainActivity or
	 * ShowAppsItemsActivity go to SendFileExplorerActivity at the destination, PopupReceiveFolder
	 * goes to MainActivity, and any other caller stays here. The confirm handler calls it when
	 * all-files access is off.
	 */
	public void proceedToSendActivity()
	{
		if( this.callerActivity.equals("MainActivity") || this.callerActivity.equals("ShowAppsItemsActivity") )
		{
			// set caller activity
			this.callerActivity = "MainActivity";
			
	        // delete MSA cache
	        if( this.folderType.equals("image") || this.folderType.equals("video") || 
	        	this.folderType.equals("audio") || this.folderType.equals("document") || 
	        	this.folderType.equals("others") )
	        	StorageFileHelper.deleteMsaCache(this, this.folderType);
	        
	        // clear ListHolder to remove old scanned data
	        ListHolder.clear();
			
			// set source path
			this.sourcePath = this.currentPath;
			
			//set return folder for SendFileExplorerActivity
			Intent intent = new Intent(this, SendFileExplorerActivity.class);
			intent.putExtra("szIsFromMoveItemsPage", "1");
			intent.putExtra("szActivityFrom", this.callerActivity);
			
			// folderType becomes the storage category of the volume holding the destination; for
			// example, image with a destination on a secondary volume becomes storage_removable.
			// Types not listed here are passed on unchanged.
			if( this.folderType.equals("storage_internal") )
			{
				// check folder is in external
				if( fileHelper.volumes.isOnSecondaryVolume(this.sourcePath) )
					this.folderType = "storage_removable";
			}
			else if( this.folderType.equals("storage_removable") )
			{
				// check folder is in internal
				if( !fileHelper.volumes.isOnSecondaryVolume(this.sourcePath) )
					this.folderType = "storage_internal";
			}
			else if( (this.folderType.equals("image") || this.folderType.equals("video") || this.folderType.equals("audio") || this.folderType.equals("document") || this.folderType.equals("others") || this.folderType.equals("download")) )
			{
				// check folder is in internal or external storage
				if( fileHelper.volumes.isOnSecondaryVolume(this.sourcePath) )
					this.folderType = "storage_removable";
				else
					this.folderType = "storage_internal";
			}
			else if( this.folderType.equals("recent_all") || this.folderType.equals("recent_image") || this.folderType.equals("recent_video") || this.folderType.equals("recent_audio") || this.folderType.equals("recent_document") || this.folderType.equals("recent_others") )
			{
				// check recent folder is internal or external storage
				if( fileHelper.volumes.isOnSecondaryVolume(this.sourcePath) )
					this.folderType = "storage_removable";
				else
					this.folderType = "storage_internal";
			}
			else if( this.folderType.equals("app") )
			{
				// check app folder is internal or external storage
				if( fileHelper.volumes.isOnSecondaryVolume(this.sourcePath) )
					this.folderType = "storage_removable";
				else
					this.folderType = "storage_internal";
			}
			intent.putExtra("szFolderType", this.folderType);
			intent.putExtra("szFolderPath", this.sourcePath);
			
			// set action is move
			intent.putExtra("bIsCopy", this.isCopy);
			// Sent as "1" here, while onBackPressed sends "0" for the same extra.
			intent.putExtra("szRescan", "1");
			
			this.startActivity(intent);
		}
		else if( this.callerActivity.equals("PopupReceiveFolder") )
		{
			//set return folder for MainActivity
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("szIsFromMoveItemsPage", "1");
			intent.putExtra("szActivityFrom", this.callerActivity);
			this.startActivity(intent);
		}
	}

	public void refreshFolder()
	{
		// Runs loadFolder on currentPath again, so the rows and adapter are rebuilt from a fresh
		// listing.
		this.loadFolder(this.currentPath);
	}
	
	/**
	 * Handles the tree picker result for both the Move and CreateNewFolder request codes, and is
	 * also called directly with null data to replay a saved URI. The URI must be the root of a
	 * non-primary volume. Then either the folder is created, or the URI is saved with persistable
	 * read/write access and the transfer starts. Cancelled picks, refused URIs and failures not
	 * handled in the branches fall through to MainActivity with an error message.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) 
	{
		super.onActivityResult(requestCode, resultCode, resultData);
	    if (resultCode == RESULT_OK) 
	    {
	        // The result data contains a URI for the document or directory that the user selected.
	    	Uri uri = null;
	        if (resultData != null) 
	        {
	            uri = resultData.getData();
	        }
	        else
	        	uri = Uri.parse(treeUriString);
        	
        	// set treeUri
            this.treeUri = uri;
	        
        	// get sub folder root
        	String root = fileHelper.getStorageRootFor(currentPath);
            
            // check access right
            if( this.treeUri.toString().toUpperCase().contains("PRIMARY%3A") || 
            	!this.treeUri.toString().toUpperCase().endsWith("%3A") )
            {
            	// stop processing
			    startActivity(new Intent(this, MainActivity.class));
				StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect root directory");
            	return;
            }
	            
            // process result
            if( requestCode == Settings.RequestCode.CreateNewFolder.getCode() ) 
            {
	            // create sub folder
	            if( !this.currentPath.equals("") )
	            {
		            try 
	            	{
	            		// resolve SAF
	            	    androidx.documentfile.provider.DocumentFile node = fileHelper.resolveSafDocument(this, new File(this.currentPath), this.treeUri, root);
		            	if( node != null )
		            	{
	            			// create new folder
	            			fileHelper.createSafFolder(this, node, this.currentPath, this.newFolderName);
			            	
		            	    // view folder
				            this.loadFolder(this.currentPath);
		            	}
		            	
		            	return;
	            	} 
	            	catch (Exception e) 
	            	{
	            	    // After an exception, control falls through to the MainActivity redirect
	            	    // at the end.
	            	    e.printStackTrace();
	            	}
	            }
            }
            else if( requestCode == Settings.RequestCode.Move.getCode() ) 
	        {
            	// The URI is stored under the volume root, so later clicks on that volume find it
            	// through getSAFMapUri and skip the picker. The persistable grant keeps access
            	// across restarts.
            	String szRootPath = fileHelper.getStorageRootFor(currentPath);
                if( szRootPath != null )
                {
                	//save uri string
            		settingsManager.DbAddNewSAFMapPathUri(szRootPath, uri.toString());
            		
            		//set treeuri
        			getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        			
        			// start transfer
        			this.startTransferTask();
        			
        			return;
                }
	        }
	    }
	    
	    // exit
	    startActivity(new Intent(this, MainActivity.class));
		StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect root directory");
	}
	
	/**
	 * Leaves the screen when no folder is open, and otherwise moves up one level. Leaving returns
	 * to the caller with the values it supplied, such as folder type, selection count and scroll
	 * position. At a volume root, the user goes back to the volume list when there are several
	 * volumes, or else to MainActivity.
	 */
	@Override
    public void onBackPressed() 
    {
    	// check exit conditions
    	if( this.currentPath.equals("") )
    	{
    		// check caller activities
    		if( this.callerActivity.equals("PopupReceiveFolder") )
   			{
    			// exit to MainActivity
    			Intent intent = new Intent(this, MainActivity.class);
    			this.startActivity(intent);
	    		return;
   			}    			
    		else if( this.callerActivity.equals("ShowAppsItemsActivity") )
   			{
    			// set return folder for ShowAppsItemsActivity
				Intent intent = new Intent(this, ShowAppsItemsActivity.class);
				intent.putExtra("szActivityFrom", "MainActivity");
				intent.putExtra("szIsFromMoveItemsPage", "1");
		        intent.putExtra("iFirstVisibleRowPosition", this.firstVisiblePosition);
		        intent.putExtra("szFolderType", this.folderType);
		        intent.putExtra("iSelectedCount", this.selectedCount);
		        this.startActivity(intent);
	    		return;
   			}    			
    		else if( this.callerActivity.equals("MainActivity") )
   			{
    			// set return folder for SendFileExplorerActivity
				Intent intent = new Intent(this, SendFileExplorerActivity.class);
				intent.putExtra("szIsFromMoveItemsPage", "1");
				intent.putExtra("szActivityFrom", this.callerActivity);
				intent.putExtra("szFolderType", this.folderType);
				intent.putExtra("szFolderPath", this.sourcePath);
				intent.putExtra("bIsCopy", this.isCopy);
				intent.putExtra("szRescan", "0");
				intent.putExtra("iSelectedCount", this.selectedCount);
		        intent.putExtra("iFirstVisibleRowPosition", this.firstVisiblePosition);
				this.startActivity(intent);
	    		return;
			}    			
    	}
    	
        // If is the root folder go up to storage chooser
    	File file = new File(this.currentPath);
    	if( file.exists() )
    	{
            // storageItems is only created by showStorageList, which runs when there is more than
            // one volume. A single volume is browsed without it.
            if( this.storageItems != null || this.fileHelper.volumes.volumes.size() <= 1 )
            {
            	// Check if this is the initial folder i.e closest parent
            	if( this.currentPath.equals(fileHelper.volumes.getVolumePaths().get(this.selectedStorageIndex)) ) 
            	{
                    // Show chooser or close
                    if (fileHelper.volumes.getVolumePaths().size() > 1) 
                    	this.showStorageList();
                    else
						this.startActivity(new Intent(this, MainActivity.class));
    	    	}
    	    	else
    	    	{
        			// go up
        			this.loadFolder(file.getParent());
    	    	}
            }
            else
            	this.startActivity(new Intent(this, MainActivity.class));
    	}
    	else
		    this.startActivity(new Intent(this, MainActivity.class));
    }
}
