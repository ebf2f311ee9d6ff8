/*
 * Shows the stored watch folders or sync folders as a list, chosen by the launching intent's
 * "TargetFolderType" extra, and keeps Settings in step with it. onCreate loads Settings, builds
 * one TargetFolderItem per stored path in loadEntries, and hands entries and paths to a
 * TargetFolderAdapter. The radio group and clearSelection switch every row's remove control
 * through the shared entries list. The Add button opens a picker activity for the current type. A
 * folder returned through onActivityResult is appended unless already listed, then saved by
 * saveEntries, while Clear resets the stored count after a confirmation dialog.
 */
package com.bridevan.paw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.Date;


/**
 * Lists either the watch folders or the sync folders, as chosen by the "TargetFolderType" extra.
 * Edits go to Settings twice: into its in-memory lists and into per-index preference keys.
 */
public class TargetFoldersActivity extends AppCompatActivity {

	/**
	 * Two kinds of folder list this screen can show; each carries an integer code fixed at
	 * construction.
	 */
	public enum FolderType {
		WATCH_FOLDER(0), SYNC_FOLDER(1);

		private final int code;

		FolderType( int code ) {
			this.code = code;
		}
	}

	private Button addButton = null;
	private Button clearButton = null;
	private CheckBox selectAllBox = null;
	private TextView infoText = null;
	private ListView folderListView;
	private RadioGroup radioGroup;

	private StorageFileHelper fileBrowser = null;
	private Settings settings = null;
	private MenuItem helpMenuItem = null;

	private TargetFolderAdapter adapter = null;

	/**
	 * Rows shown by the adapter, one per stored folder, in the same order as the Settings path and
	 * enabled lists, so index i names the same folder in both.
	 */
	private ArrayList entries = new ArrayList();
	private ArrayList pendingEntries = new ArrayList();
	private ArrayList removedEntries = new ArrayList();
	private String rootPath = "/";
	private FolderType folderType = FolderType.WATCH_FOLDER;

	/**
	 * Paths of the current rows, rebuilt by loadEntries and after a folder is added; handed to the
	 * adapter together with entries.
	 */
	private String[] paths;
	
	/**
	 * "Enable all" sets bShowRemove on every row and "disable all" clears it on every row; any
	 * other id changes no row but still refreshes the list. adapter must already exist when this
	 * fires, because notifyDataSetChanged is called unconditionally.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged( RadioGroup group, int checkedId )
		{
			RadioButton radioButton = (RadioButton) findViewById(checkedId);
			group.indexOfChild(radioButton);

			switch (checkedId)
			{
				case R.id.radioButtonEnableAll:
					for (int i = 0;i < entries.size();i++)
					{
						((TargetFolderItem)entries.get(i)).bShowRemove = true;
					}
					break;

				case R.id.radioButtonDisableAll:
					for (int i = 0;i < entries.size();i++)
					{
						((TargetFolderItem)entries.get(i)).bShowRemove = false;
					}
					break;

				default:
					break;
			}
			
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Puts the radio group back on its first button and hides the remove control on every row. The
	 * check call also fires checkedChangeListener, which refreshes the list a second time.
	 */
	private void clearSelection()
	{
		radioGroup.check(((RadioButton) radioGroup.getChildAt(0)).getId());
		for (int i = 0; i < entries.size();i++)
		((TargetFolderItem)entries.get(i)).bShowRemove = false;

		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds entries from Settings for the current folder type, reading exactly the stored count
	 * of items, so the path and enabled lists must hold at least that many elements or get(i)
	 * throws.
	 */
	private void loadEntries()
	{
		entries.clear();
		if( folderType == FolderType.WATCH_FOLDER )
		{
			paths = new String[settings.iUploadFolderPathCount];
		}
		else
		{
			paths = new String[settings.iSyncFolderPathCount];
		}
		
		for( int i = 0; i < paths.length; i++ )
		{
			TargetFolderItem entry = new TargetFolderItem();

			if( folderType == FolderType.WATCH_FOLDER )
			{
				entry.szFolderPath = settings.alUploadFolderPath.get( i );
				entry.iImgId = R.drawable.custom_folder_monitor_small;
				entry.bIsEnabled = settings.alUploadFolderIsEnabled.get( i );

				paths[ i ] = settings.alUploadFolderPath.get( i );
			}
			else
			{
				entry.szFolderPath = settings.alSyncFolderPath.get( i );
				entry.iImgId = R.drawable.custom_folder_sync_small;
				entry.bIsEnabled = settings.alSyncFolderIsEnabled.get( i );

				paths[ i ] = settings.alSyncFolderPath.get( i );
			}
			
			// The title is the text after the last slash: "/storage/emulated/0/DCIM" gives
			// lastIndexOf 19, pos 20, title "DCIM". A path with no slash gives -1 + 1 = 0 and
			// keeps the whole string, and a trailing slash gives an empty title.
			int pos = entry.szFolderPath.lastIndexOf("/");
			pos++;
			entry.szTitle = entry.szFolderPath.substring( pos, entry.szFolderPath.length() );
			entry.bShowRemove = false;

			entries.add(entry);
		}
	}

	/**
	 * Writes each row back at its own index, both into the in-memory lists and into keys made of
	 * the list name plus the index, then stores the count and commits once at the end. Because it
	 * uses set, the Settings lists must already be at least as long as entries.
	 */
	public void saveEntries()
	{
		for (int i=0;i<entries.size();i++)
		{
			if( folderType == FolderType.WATCH_FOLDER )
			{
				settings.alUploadFolderPath.set( i, ((TargetFolderItem)entries.get(i)).szFolderPath );

				settings.SetStringValue( "alUploadFolderPath" + String.valueOf( i ), ((TargetFolderItem)entries.get(i)).szFolderPath );
				// A stored creation date of zero marks an index that never had one. Only then is
				// the current time written, so a folder keeps its first date across later saves.
				if( settings.GetLongValue( "alUploadFolderLastCreateDate" + String.valueOf( i ) ) == 0 )
				{
					settings.SetLongValue( "alUploadFolderLastCreateDate" + String.valueOf( i ), new Date().getTime() );
					settings.alUploadFolderLastCreateDate.set( i, new Date().getTime() );
				}
				settings.SetBolValue( "alUploadFolderIsEnabled" + String.valueOf( i ), ((TargetFolderItem)entries.get(i)).bIsEnabled );
				settings.alUploadFolderIsEnabled.set( i, ((TargetFolderItem)entries.get(i)).bIsEnabled );
			}
			else
			{
				settings.alSyncFolderPath.set( i, ((TargetFolderItem)entries.get(i)).szFolderPath );

				settings.SetStringValue( "alSyncFolderPath" + String.valueOf( i ), ((TargetFolderItem)entries.get(i)).szFolderPath );
				settings.SetBolValue( "alSyncFolderIsEnabled" + String.valueOf( i ), ((TargetFolderItem)entries.get(i)).bIsEnabled );
				settings.alSyncFolderIsEnabled.set( i, ((TargetFolderItem)entries.get(i)).bIsEnabled );
			}
		}

		// The stored count becomes the row count, and loadEntries reads only that many indexes
		// back.
		if( folderType == FolderType.WATCH_FOLDER )
		{
			settings.iUploadFolderPathCount = entries.size();
			settings.SetIntValue( "iUploadFolderPathCount", entries.size() );
		}
		else
		{
			settings.iSyncFolderPathCount = entries.size();
			settings.SetIntValue( "iSyncFolderPathCount", entries.size() );
		}

		settings.commit();
	}

	/**
	 * Acts only on request code 1 with RESULT_OK, and data must then be non-null. The path from
	 * "szSelectedFolderPath" is compared with every row and ignored if it is already listed.
	 * Otherwise it is appended to the rows and to Settings, then everything is saved and the list
	 * refreshed.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == 1 )
		{
			if( resultCode == RESULT_OK )
			{
				String path = data.getStringExtra( "szSelectedFolderPath" );
				Boolean exists = false;

				for( int i = 0; i < entries.size(); i++ )
				{
					if( ( (TargetFolderItem) entries.get( i ) ).szFolderPath.equals( path ) )
					{
						exists = true;
						break;
					}

				}

				if( exists == false )
				{
					TargetFolderItem entry = new TargetFolderItem();
					entry.szFolderPath = path;
					int pos = entry.szFolderPath.lastIndexOf( "/" );
					pos++;
					entry.szTitle = entry.szFolderPath.substring( pos, entry.szFolderPath.length() );
					entry.bIsEnabled = true;
					entry.bShowRemove = false;
					// New rows start enabled. The Settings lists are appended before saveEntries
					// runs, so its set calls at the new last index find an element there.
					if( folderType == FolderType.WATCH_FOLDER )
					{
						entry.iImgId = R.drawable.custom_folder_monitor_small;
						settings.alUploadFolderPath.add( path );
						settings.alUploadFolderLastCreateDate.add( new Date().getTime() );
						settings.alUploadFolderLastCreateDate.set( entries.size(), new Date().getTime() );
						settings.SetLongValue( "alUploadFolderLastCreateDate" + String.valueOf( entries.size() ), new Date().getTime() );
						settings.alUploadFolderIsEnabled.add( true );
					}
					else
					{
						entry.iImgId = R.drawable.custom_folder_sync_small;
						settings.alSyncFolderPath.add( path );
						settings.alSyncFolderIsEnabled.add( true );
					}

					entries.add(entry);

					// paths is replaced by a new array sized to the new row count.
					int count = entries.size();
					paths = new String[ count ];
					for( int i = 0; i < count; i++ )
					{
						paths[ i ] = ( (TargetFolderItem) entries.get( i ) ).szFolderPath;
					}

					saveEntries();

					adapter.notifyDataSetChanged();
				}
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Goes up to the declared parent activity, then lets the default back handling finish this
	 * one.
	 */
	@Override
	public void onBackPressed()
	{
		NavUtils.navigateUpFromSameTask( this );
		super.onBackPressed();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_target_folders );

		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled( true );
		ab.setDisplayHomeAsUpEnabled( true );

		// The extra must be present, since equals is called on it. Any value other than
		// "WatchFolder" or "SyncFolder" keeps the default watch type and leaves the title unset.
		String folderTypeStr = getIntent().getStringExtra( "TargetFolderType" );
		if( folderTypeStr.equals( "WatchFolder" ))
		{
			folderType = FolderType.WATCH_FOLDER;
			setTitle( "Watch folders" );
		}
		else
		if( folderTypeStr.equals( "SyncFolder" ))
		{
			folderType = FolderType.SYNC_FOLDER;
			setTitle( "Sync folders" );
		}
		
		addButton = (Button) TargetFoldersActivity.this.findViewById( R.id.buttonAdd );
		
		addButton.setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						// Rows leave remove mode before the picker opens. The watch type opens a
						// grid activity and the sync type a folder explorer.
						clearSelection();

						if( folderType == FolderType.WATCH_FOLDER )
						{
							Intent intent = new Intent( TargetFoldersActivity.this, WatchFolderShowTypeGridActivity.class );
							startActivity( intent );
						}
						else
						{
							Intent intent = new Intent( TargetFoldersActivity.this, SyncFolderExplorerActivity.class );
							startActivity( intent );
						}
					}

				}
				);
		
		clearButton = (Button) TargetFoldersActivity.this.findViewById( R.id.buttonClear );

		clearButton.setOnClickListener(
				new View.OnClickListener()
				{

					@Override
					public void onClick( View v )
					{
						// Nothing to confirm when the list is already empty.
						if( entries.size() == 0 )
						{
							return;
						}

						DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick( DialogInterface dialog, int which )
							{
								if( which == DialogInterface.BUTTON_POSITIVE )
								{
									// On "Yes" the rows are emptied and only the count is reset to
									// zero, both in memory and under its preference key. The
									// per-index keys stay in place, but loadEntries reads none of
									// them while the count is zero.
									clearSelection();

									entries.clear();
									adapter.notifyDataSetChanged();

									if( folderType == FolderType.WATCH_FOLDER )
									{
										settings.iUploadFolderPathCount = 0;
										settings.SetIntValue( "iUploadFolderPathCount", 0 );
									}
									else
									{
										settings.iSyncFolderPathCount = 0;
										settings.SetIntValue( "iSyncFolderPathCount", 0 );
									}
								}
							}
						};

						// setCancelable(false) applies to the dialog after it is shown, so back or
						// a tap outside does not dismiss it and one of the two buttons must be
						// chosen.
						AlertDialog.Builder builder = new AlertDialog.Builder( TargetFoldersActivity.this, android.R.style.Theme_Holo_Dialog );
						builder.setMessage( "Clear all?" ).setPositiveButton( "Yes", dialogClickListener )
						.setNegativeButton( "No", dialogClickListener ).show().setCancelable( false );
					}

				}
				);

		radioGroup = (RadioGroup) findViewById(R.id.selectRadioGroup);
		radioGroup.setOnCheckedChangeListener(checkedChangeListener);

		// Settings is loaded before the info text and the rows, because both depend on its counts
		// and lists.
		fileBrowser = new StorageFileHelper( this );
		settings = new Settings( this );
		settings.ReloadAll();

		infoText = (TextView) findViewById( R.id.viewLabelInfo );
		if( folderType == FolderType.WATCH_FOLDER )
		{
			// The wording depends on whether any watch folders are stored yet.
			if( settings.iUploadFolderPathCount > 0 )
			{
				infoText.setText( "Any new files created in watch folders below will be automatically added to send list and transferred to MobileSync Station when connected. Tab <Add> button to add new watch folders." );
			}
			else
			{
				infoText.setText( "Any new files created in watch folders will be automatically added to send list and transferred to MobileSync Station when connected. Tab <Add> button to add new watch folders." );
			}
		}
		else
		if( folderType == FolderType.SYNC_FOLDER )
		{
			infoText.setText( Html.fromHtml( "<strong>Sync Folders</strong> provides files and folders auto sync functions between Android and Windows. Add target sync folders for current device and configure corresponding Sync Folders settings in MobileSync Station." ) );
		}

		// entries and paths must be filled before the adapter is built, since both are passed to
		// it.
		loadEntries();
		adapter = new TargetFolderAdapter( this, settings, fileBrowser, entries, paths, folderType );
		folderListView = (ListView) findViewById( R.id.targetListView1 );
		folderListView.setAdapter( adapter );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.target_folders, menu );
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
			// Only the watch type has a help text. For sync folders the item is consumed with no
			// dialog shown.
			case R.id.action_help:
				if( folderType == FolderType.WATCH_FOLDER )
				{
					fileBrowser.showMessageDialog( "[Help] Watch folders", "All watch folders will be monitored by MobileSync App. Any new files created in watch folders will be added to send list and transferred to MobileSync Station software when connected" +
							"<br/><br/><Strong>Add</Strong><br/>Add a new watch folder." +
							"<br/><br/><Strong>Clear</Strong><br/>Clear all watch folders." +
							"<br/><br/><Strong>Enable/Disable</Strong><br/>Enable or disable watch folder in watch folder list." +
							"<br/><br/><Strong>Remove</Strong><br/>Remove unwanted watch folder." );
				}
				return true;

			case android.R.id.home:
				NavUtils.navigateUpFromSameTask( this );
				return true;

			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
