/*
 * Lets the user browse storage volumes and their folders, star subfolders, and append the starred
 * ones to the watch-folder lists in Settings. With at most one volume, onCreate opens the external
 * storage directory; otherwise it shows the volume list from showStorageRoots. openFolder lists
 * one path's subfolders into folderItems and into a copy, currentItems, which the adapter and the
 * click handler share. currentPath and selectedIndex together tell the volume list, a volume root
 * and an inner folder apart for clicks and back presses. The add-folder menu action checks each
 * starred row against sync folders, the download folder and saved watch folders before storing it,
 * then starts TargetFoldersActivity with the "WatchFolder" extra, as the back and up paths also
 * do.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import com.bridevan.paw.ScanTask;

public class WatchFolderExplorerActivity extends AppCompatActivity {

	private ListView listView;
	Menu optionsMenu;

	private TextView storageLabel;
	private TextView sizeLabel;
	private TextView pathLabel;
	private ImageView iconView;
	private ImageView pickButton;

	public StorageFileHelper fileBrowser = null;
	public Settings settings = null;

	private ArrayList pendingEntries = null;
	private ArrayList removedEntries = null;
	private String rootPath = "/";
	private String lastPath = "";
	private String emptyText = "";
	/**
	 * Index of the volume being browsed. It is -1 until a volume is chosen and 0 when there is
	 * only one; openFolder and onBackPressed read it to tell a volume root from an inner folder.
	 */
	private int selectedIndex = -1;

	/**
	 * Snapshot of the stored watch folders, refreshed by loadSavedFolders and used to skip folders
	 * that were already added.
	 */
	private ArrayList savedEntries = new ArrayList();
	public ArrayList storageItems = null;
	/**
	 * Rows of the open folder given to the adapter and read by the click handler; always a copy of
	 * folderItems.
	 */
	public ArrayList currentItems = null;
	public ArrayList folderItems = null;
	/**
	 * Empty while the volume list is shown, otherwise the folder being browsed; onBackPressed
	 * branches on this.
	 */
	private String currentPath;

	/**
	 * Rebuilds savedEntries from the watch-folder lists in Settings, reading exactly the stored
	 * count of items.
	 */
	private void loadSavedFolders()
	{
		savedEntries.clear();

		for( int i = 0; i < settings.iUploadFolderPathCount; i++ )
		{
			TargetFolderItem entry = new TargetFolderItem();

			entry.szFolderPath = settings.alUploadFolderPath.get( i );
			int pos = entry.szFolderPath.lastIndexOf( "/" );
			pos++;
			entry.szTitle = entry.szFolderPath.substring( pos, entry.szFolderPath.length() );
			entry.iImgId = R.drawable.custom_folder_monitor_small;
			entry.bIsEnabled = settings.alUploadFolderIsEnabled.get( i );
			entry.bShowRemove = false;
			savedEntries.add( entry );
		}
	}

	private void showFolderPicker( Boolean showPath, Boolean isWatchFolder, Boolean isSyncFolder )
	{
		new ScanTask( this, showPath, isWatchFolder, isSyncFolder ).start();
	}

	/**
	 * Switches the screen to the volume list. It clears currentPath, hides the folder-only views
	 * and fills storageItems with one row per volume, in volume order.
	 */
	private void showStorageRoots()
	{
		currentPath = "";
		storageLabel.setText( "Select storage" );
		sizeLabel.setVisibility( View.GONE );
		pathLabel.setVisibility( View.GONE );
		iconView.setVisibility( View.GONE );
		pickButton.setVisibility( View.GONE );

		if( storageItems == null )
		{
			storageItems = new ArrayList();
		}
		else
		{
			storageItems.clear();
		}
		
		String sizeText;
		String labelText;
		StorageVolume2 volume;

		for( int i = 0; i < fileBrowser.volumes.volumes.size(); i++ )
		{
			sizeText = "";
			volume = (StorageVolume2) fileBrowser.volumes.volumes.get( i );
			labelText = fileBrowser.volumes.getDisplayName( volume.path );

			// Size text appears only when free space is known and the total is positive, which
			// also avoids dividing by zero. For example, 8 GB free of 32 GB gives round(100 * 8 /
			// 32) = 25, shown as "(25%)".
			if( volume.freeBytes >= 0 && volume.totalBytes > 0 )
			{
				sizeText = "Free: " + StorageFileHelper.formatFileSize( volume.freeBytes ) + "/" + StorageFileHelper.formatFileSize( volume.totalBytes ) + " (" + Math.round( 100D * (double) volume.freeBytes / (double) volume.totalBytes ) + "%)";
			}

			FileEntry item = new FileEntry( sizeText, labelText, true );
			storageItems.add( item );
		}

		StorageListAdapter adapter = new StorageListAdapter( this );
		listView.setAdapter( adapter );

		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					// Rows were added in volume order, so the row position is also the volume
					// index kept in selectedIndex.
					public void onItemClick( AdapterView adapterView, View view, int position, long id )
					{
						selectedIndex = position;

						openFolder( fileBrowser.volumes.getVolume( position ).path );
					}
				}
				);
	}

	/**
	 * Shows one folder: it sets the header views from the path's volume, lists the folder's
	 * subdirectories and installs a fresh click handler. selectedIndex must point at a volume,
	 * because the root comparison below reads it.
	 */
	private void openFolder( final String path )
	{
		currentPath = path;
		storageLabel.setText( fileBrowser.volumes.getDisplayName( path ) );
		if( !fileBrowser.volumes.isOnSecondaryVolume( path ) )
		{
			iconView.setImageResource( R.drawable.custom_pick_internal );
		}
		else if( fileBrowser.volumes.isOnSecondaryVolume( path ) )
		{
			iconView.setImageResource( R.drawable.custom_pick_external );
		}
		else
		{
			iconView.setImageResource( R.drawable.custom_pick_generic );
		}

		iconView.setVisibility( ImageView.VISIBLE );
		pathLabel.setText( fileBrowser.toDisplayPath( path ) );
		pathLabel.setVisibility( View.VISIBLE );

		pickButton.setVisibility( View.VISIBLE );

		// The menu exists only once onCreateOptionsMenu has run, which can be after the first
		// openFolder call from onCreate, hence the null check. The menu must hold at least two
		// items.
		if( optionsMenu != null )
		{
			MenuItem helpMenuItem = optionsMenu.getItem( 1 );
			helpMenuItem.setIcon( ContextCompat.getDrawable( this, R.drawable.custom_action_help ) );
		}

		currentItems = new ArrayList();
		folderItems = new ArrayList();

		FileEntry item;

		File folder = new File( path );
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a readable directory. If sorting throws, the
		// unsorted listing is used instead.
		if( files != null )
		{
			try
			{
				files = fileBrowser.sortFilesForDisplay( files );
			}
			catch( Exception e )
			{
				files = folder.listFiles();
			}
		}

		// The ".." row always comes first; away from the volume root it holds the parent folder's
		// path.
		if( path.equals( fileBrowser.volumes.getVolume( selectedIndex ).path ) )
		{
			// Top folder change: "/" leads back to the storage list
			item = new FileEntry( "/", "..", true );
			folderItems.add( item );
		}
		else
		{
			// Normal folder change
			item = new FileEntry( folder.getParent(), "..", true );
			folderItems.add( item );
		}

		if( files != null )
		{
			for( int i = 0; i < files.length; i++ )
			{
				File file = files[ i ];

				// Only visible directories become rows, so plain files are never listed.
				if( file.isHidden() == false )
				{
					if( file.isDirectory() == true )
					{
						item = new FileEntry( file.getAbsolutePath(), file.getName() + "/", true, 0, file.lastModified() );
						folderItems.add( item );
					}
				}
			}
		}
		
		currentItems = (ArrayList) folderItems.clone();
		
		FileExplorerAdapter adapter = new FileExplorerAdapter( this, settings, fileBrowser, currentItems );
		listView.setAdapter( adapter );

		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener()
				{
					public void onItemClick( AdapterView adapterView, View view, int position, long id )
					{
						// Rows with the hidden flag set navigate. Any other row toggles its star,
						// which the add action reads later.
						if( ( (FileEntry) currentItems.get( position ) ).hidden == true )
						{
							String sAndroidRootPath = fileBrowser.volumes.getVolume( 0 ).path;
							// A fixed folder under the first volume's root is never opened.
							if( ( (FileEntry) currentItems.get( position ) ).path.equals( sAndroidRootPath + "/MobileSync App" ) )
							{
								return;
							}
							else
							if( ( (FileEntry) currentItems.get( position ) ).path.equals( "/" ) )
							{
								// With a single volume there is no volume list to return to, so
								// the watch-folder list screen is started instead.
								if( fileBrowser.volumes.volumes.size() > 1 )
								{
									showStorageRoots();
								}
								else
								{
									Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
									intent.putExtra( "TargetFolderType", "WatchFolder" );
									startActivity( intent );
								}
							}
							else
							{
								WatchFolderExplorerActivity.this.openFolder( ( (FileEntry) WatchFolderExplorerActivity.this.currentItems.get( position ) ).path );
							}
						}
						else
						{
							FileEntry pendingEntry = null;
							pendingEntry = (FileEntry) currentItems.get( position );
							pendingEntry.starred = !pendingEntry.starred;
							adapter.notifyDataSetChanged();
						}
					}
				}
				);
	}

	/**
	 * Lists the current path again, picking up any changes on disk.
	 */
	public void reloadFolder()
	{
		openFolder( currentPath );
	}

	@Override
	public void onBackPressed()
	{
		// An empty path means the volume list is showing, so back leaves for the watch-folder
		// list.
		if( currentPath.equals( "" ) )
		{
			Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
			intent.putExtra( "TargetFolderType", "WatchFolder" );
			startActivity( intent );
			return;
		}
		
		// At the chosen volume's root, back returns to the volume list when there are several
		// volumes and otherwise starts the watch-folder list. That list is also started when the
		// current folder no longer exists; any other folder goes to its parent.
		if( currentPath.equals( fileBrowser.volumes.getVolumePaths().get( selectedIndex ) ) )
		{
			if( fileBrowser.volumes.getVolumePaths().size() > 1 )
			{
				showStorageRoots();
			}
			else
			{
				Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
				intent.putExtra( "TargetFolderType", "WatchFolder" );
				startActivity( intent );
			}
		}
		else
		{
			File folder = new File( currentPath );
			if( folder.exists() == true )
			{
				openFolder( folder.getParent() );
			}
			else
			{
				Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
				intent.putExtra( "TargetFolderType", "WatchFolder" );
				startActivity( intent );
			}
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_watch_folder_explorer );
		getWindow().getDecorView().setBackgroundColor( getResources().getColor( R.color.window_background ) );

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled( true );
		actionBar.setDisplayHomeAsUpEnabled( true );
		setTitle( "Add Watch Folder" );

		fileBrowser = new StorageFileHelper( this );
		settings = new Settings( this );
		settings.ReloadAll();
		// The helper gets the same Settings instance this activity loaded.
		fileBrowser.settings = settings;

		storageLabel = (TextView) findViewById( R.id.storageLabel );
		sizeLabel = (TextView) findViewById( R.id.viewLabelInfo );
		pathLabel = (TextView) findViewById( R.id.activity_watch_folder_explorer_viewPathLabel );
		iconView = (ImageView) findViewById( R.id.iconView );
		pickButton = (ImageView) findViewById( R.id.pickButton );

		pickButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick( View v )
					{
						showFolderPicker( false, false, false );
					}
				}
				);

		listView = (ListView) findViewById( R.id.fileListView );

		// With at most one volume, browsing starts at the external storage directory as volume 0.
		// Otherwise the pick button is hidden and the volume list comes first.
		if( fileBrowser.volumes.volumes.size() <= 1 )
		{
			selectedIndex = 0;
			rootPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
			openFolder( rootPath );
		}
		else
		{
			pickButton.setVisibility( View.INVISIBLE );
			showStorageRoots();
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.watch_folder_explorer, menu );
		// Kept so that openFolder can change the help item's icon.
		optionsMenu = menu;
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		int id = item.getItemId();
		switch( id )
		{
			case R.id.action_add_folder:
			{
				// Refreshes savedEntries so the duplicate check sees what Settings holds now.
				loadSavedFolders();

				if( currentItems != null && currentItems.size() > 0 )
				{
					Boolean selected = false;
					for( int i = 0; i < currentItems.size(); i++ )
					{
						if( ( (FileEntry) currentItems.get( i ) ).starred == true )
						{
							// A starred folder that is already a sync folder stops the whole
							// action with a message. Starred folders handled earlier in this loop
							// stay saved.
							for( String s : settings.alSyncFolderPath )
							{
								if( s.equals( ( (FileEntry) currentItems.get( i ) ).path ) == true )
								{
									fileBrowser.showMessageDialog( "[Help] Add Watch folders", "Fail to set <strong>" + fileBrowser.toDisplayPath( s ) + "</strong> as Watch folder because it is already assigned as Sync folder." );
									return true;
								}
							}


							// selected is set before the skip checks, so a starred folder that is
							// then skipped still leads on to the watch-folder list.
							selected = true;
							File selectedFolder = new File( ( (FileEntry) currentItems.get( i ) ).path );

							// If this check throws, for example when getParentFile returns null at
							// the filesystem root, the exception is swallowed and the folder goes
							// on to the duplicate check.
							try
							{
								if( selectedFolder.getParentFile().getAbsolutePath().equals( settings.oDownloadFolderPath.getAbsolutePath() ) == true )
								{
									// Folders directly inside the app's own root folder are skipped
									continue;
								}
							}
							catch( Exception e )
							{
							}

							// Check if the folder is already added
							Boolean exists = false;
							TargetFolderItem entry;
							for( int j = 0; j < savedEntries.size(); j++ )
							{
								if( ( (TargetFolderItem) savedEntries.get( j ) ).szFolderPath.equals( selectedFolder.getAbsolutePath() ) )
								{
									exists = true;
									break;
								}
							}

							if( exists == true )
							{
								continue;
							}

							// Add selected folder into watch folder entry
							entry = new TargetFolderItem();
							entry.szFolderPath = selectedFolder.getAbsolutePath();
							int pos = entry.szFolderPath.lastIndexOf( "/" );
							pos++;
							entry.szTitle = entry.szFolderPath.substring( pos, entry.szFolderPath.length() );
							entry.iImgId = R.drawable.custom_folder_monitor_small;
							entry.bIsEnabled = true;
							entry.bShowRemove = false;

							// The new entry joins savedEntries, so the same path later in this
							// pass is skipped. The three Settings lists grow together to stay
							// index-aligned and are saved and committed after each folder.
							savedEntries.add( entry );
							settings.alUploadFolderPath.add( selectedFolder.getAbsolutePath() );
							settings.alUploadFolderLastCreateDate.add( new Date().getTime() );
							settings.alUploadFolderIsEnabled.add( true );
							settings.SaveAll();
							settings.commit();
						}
					}

					// If nothing was starred, the screen stays where it is.
					if( selected == true )
					{
						// Proceed to parent Activity
						Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
						intent.putExtra( "TargetFolderType", "WatchFolder" );
						startActivity( intent );
					}
				}
			}
			// After the break, control reaches the final call to the superclass handler.
			break;

			case R.id.action_up:
			{
				// Proceed to parent Activity
				Intent intent = new Intent( WatchFolderExplorerActivity.this, TargetFoldersActivity.class );
				intent.putExtra( "TargetFolderType", "WatchFolder" );
				startActivity( intent );
				return true;
			}

			case R.id.action_help:
			{
				fileBrowser.showMessageDialog( "[Help] Add watch folders", "Select target watch folder(s) below and confirm. All new files created in watch folder(s) will be automatically added to send list and transfer to MobileSync Station when connected." );
				return true;
			}

			default:
				return super.onOptionsItemSelected( item );
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
