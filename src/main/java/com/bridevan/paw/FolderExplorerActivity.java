/*
 * Lets the user browse device storage and pick a folder, returning its path in the result extra
 * szSelectedFolderPath. onCreate decides the mode: with at most one external files directory it
 * browses from the external storage directory through showInternalStorage; otherwise it derives
 * one root per storage volume and starts at showStorageList, whose rows lead into showFolder. Each
 * list builder rebuilds currentPaths and the row entries in the same order (parent row, folders,
 * then files) and installs a fresh click listener that looks up the tapped position in
 * currentPaths. The chosen folder is read back from the bracketed text of pathLabel when the
 * select menu item is tapped.
 */
package com.bridevan.paw;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.io.File;
import java.util.ArrayList;

public class FolderExplorerActivity extends AppCompatActivity {
	public StorageFileHelper dialogs = null;
	private TextView pathLabel;
	private TextView titleView;
	private ListView fileList;
	private Settings folderManager= null;	
	
	/**
	 * Target path for each list position, filled in the same order as entries so a click position
	 * maps straight to a path.
	 */
	private ArrayList currentPaths= null;
	private ArrayList filePaths= null;
	private ArrayList folderPaths= null;
	/**
	 * Stays "/" in multi-storage mode; in single-storage mode it becomes the external storage
	 * directory, where showInternalStorage offers no parent row and the select menu refuses the
	 * folder.
	 */
	private String rootPath= "/";
	private ListAdapterSetReceiveFolder fileAdapter=null;
	
	private StorageLocationAdapter storageAdapter=null;
	/**
	 * Stays null in single-storage mode, so the storage-root checks in the menu handler are
	 * skipped.
	 */
	private ArrayList storageRoots= null;
	
	public ArrayList entries = null;	
	public ArrayList fileEntries = null;
	public ArrayList folderEntries = null;
	 /**
	  * Index into storageRoots of the volume being browsed, used by showFolder to tell when the
	  * current folder is that volume's root; -1 while the storage list is shown.
	  */
	 private int selectedIndex= -1;
	 
	 /**
	  * Label for a storage row: Removable or Internal, followed by the root path in brackets with
	  * a trailing slash.
	  */
	 private String describeStorage(File root) {
	        if (Environment.isExternalStorageRemovable(root)) {
	            return "Removable ["+root.getPath()+"/]";
	        } else {
	            return "Internal ["+root.getPath()+"/]";
	        }
	    }

	 /**
	  * Lists each storage root that is a directory, skipping others so that folderPaths, labels
	  * and folderEntries stay aligned position by position.
	  */
	 private void showStorageList(){
		 
		 pathLabel.setText("Select storage");
		 selectedIndex= -1;
		 ArrayList chPaths= new ArrayList ();
		 ArrayList labels= new ArrayList();
		 currentPaths= new ArrayList ();

		 folderPaths= new ArrayList();
		 entries = new ArrayList();		 
		 folderEntries = new ArrayList();
		
		 if (storageRoots!=null){
			 
			for (int i = 0; i < storageRoots.size(); i++) {
				
				File F= (File)storageRoots.get(i);
				if(!F.isDirectory())
					continue;
				folderPaths.add(F.getPath());
				labels.add(describeStorage(F));
				FileEntry listrow = new FileEntry(F.getPath()+"/", true);				
	 			folderEntries.add(listrow);
				
				}
			}
		
		
		
		currentPaths= (ArrayList)folderPaths.clone();
		
		 chPaths=(ArrayList)labels.clone();
		 
		 entries = (ArrayList)folderEntries.clone();
		 
		 String[] fileNames = (String[]) chPaths.toArray(new String[chPaths.size()]);			
		 storageAdapter= new StorageLocationAdapter(this, entries, fileNames, "others");		
		
			fileList.setAdapter(storageAdapter );
		
			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView parent, View view, int position,long id) 
				{
				
					File selected = new File((String) currentPaths.get(position));
					if (!selected.isDirectory())
						return;
					// File.equals compares paths, so this finds the root whose path was tapped and
					// records which volume showFolder is inside.
					selectedIndex=storageRoots.indexOf(selected);
					showFolder((String) currentPaths.get(position));
					
				
				}
				
			});
			
		
	 }
	
	 /**
	  * Single-storage browser: shows a parent row, then subfolders, then files of folder, and
	  * tapping a folder row re-renders this method with that path.
	  */
	 private void showInternalStorage(String folder)
		{
			pathLabel.setText("Internal storage ["+folder+"]");
			ArrayList chFiles= new ArrayList ();
			ArrayList chPaths= new ArrayList ();
			currentPaths= new ArrayList ();
			filePaths= new ArrayList ();
			folderPaths= new ArrayList();

			entries = new ArrayList();
			fileEntries = new ArrayList();
			folderEntries = new ArrayList();

			try {

				File chFile = new File(folder);

				File [] list = chFile.listFiles();

					// Outside the root, the first entry leads to the parent folder
					if(!folder.equals(rootPath))
					{
						chPaths.add("../");
						
						folderPaths.add(chFile.getParent());
						FileEntry listrow = new FileEntry("../", true);
						
							
 							folderEntries.add(listrow);
					}

				// listFiles returns null when the folder cannot be read, leaving just the parent
				// row, if any.
				if(list!=null)
					for (int nIndex = 0; nIndex < list.length; nIndex ++)
					{
					
						File F = list[nIndex];

						if (F.isDirectory())
						{

							folderPaths.add(F.getPath());
							String chFileName = F.getName()+ "/";
							chPaths.add(chFileName);
							FileEntry listrow = new FileEntry(F.getName()+"/", true);
							
							
 								folderEntries.add(listrow);

						}
						else
						{

							
							filePaths.add(F.getPath());
							String chFileName = F.getName();
							chFiles.add(chFileName);
							FileEntry listrow = new FileEntry(F.getName(), false);
							fileEntries.add(listrow);

						}

					}

				
				// Folders come before files in both lists: for /a holding folder b and file c.txt,
				// currentPaths is [/, /a/b, /a/c.txt] under the rows ../, b/ and c.txt.
				currentPaths= (ArrayList)folderPaths.clone();
				for (int i = 0; i < filePaths.size(); i++) {
					String path =(String)filePaths.get(i);
					currentPaths.add(path);		
					
				}
				
				ArrayList chItems=(ArrayList)chPaths.clone();
				for (int i = 0; i < chFiles.size(); i++) {
					String path =(String)chFiles.get(i);
					chItems.add(path);		
					
				}
				entries = (ArrayList)folderEntries.clone();
				for (Object item : fileEntries) {
					entries.add(item);
					
				}
				
				String[] fileNames = (String[]) chItems.toArray(new String[chItems.size()]);		

				
				fileAdapter = new ListAdapterSetReceiveFolder(this, entries, fileNames);
					
				fileList.setAdapter(fileAdapter);

				fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView parent, View view, int position,long id) 
					{
					
						File selected = new File((String) currentPaths.get(position));
						// Tapping a file row does nothing; only directories navigate.
						if (selected.isDirectory())
						{
							 
								
								showInternalStorage((String) currentPaths.get(position));
							
						}
					
					}
				});
				

			} catch (Exception e) {

				// Any failure while listing leaves the explorer by navigating up to its parent
				// activity.
				NavUtils.navigateUpFromSameTask(this);
			}

		}
	
	
	// view the content of a folder
	private void showFolder(String folder)
	{
		// Multi-storage browser with the same row layout as showInternalStorage; it needs
		// selectedIndex set by the storage list, since with -1 the root lookup below throws and
		// the catch navigates up.
		pathLabel.setText("Folder ["+folder+"]");
		ArrayList chFiles= new ArrayList ();
		ArrayList chPaths= new ArrayList ();
		currentPaths= new ArrayList ();
		filePaths= new ArrayList ();
		folderPaths= new ArrayList();

		entries = new ArrayList();
		fileEntries = new ArrayList();
		folderEntries = new ArrayList();

		try {

			File chFile = new File(folder);

			File [] list = chFile.listFiles();

			// At a storage root the first entry goes back to the storage list
			if(folder.equals(((File) storageRoots.get(selectedIndex)).getAbsolutePath()))
				{
					chPaths.add("../");
					
					// The "/" path marks the way back to the storage list; the click handler below
					// recognises it instead of browsing the filesystem root.
					folderPaths.add("/");
					FileEntry listrow = new FileEntry("/", true);
					
						
					folderEntries.add(listrow);
				}
			else
			{
				chPaths.add("../");
				
				folderPaths.add(chFile.getParent());
				FileEntry listrow = new FileEntry("../", true);					
					
					folderEntries.add(listrow);
			}

			if(list!=null)
				for (int nIndex = 0; nIndex < list.length; nIndex ++)
				{
				
					File F = list[nIndex];

					if (F.isDirectory())
					{

						folderPaths.add(F.getPath());
						String chFileName = F.getName()+ "/";
						chPaths.add(chFileName);
						FileEntry listrow = new FileEntry(F.getName()+"/", true);
						
 							folderEntries.add(listrow);

					}
					else
					{

								filePaths.add(F.getPath());

								String chFileName = F.getName();
								chFiles.add(chFileName);
								FileEntry listrow = new FileEntry(F.getName(), false);
								
  	fileEntries.add(listrow);

					}

				}

			
			currentPaths= (ArrayList)folderPaths.clone();
			for (int i = 0; i < filePaths.size(); i++) {
				String path =(String)filePaths.get(i);
				currentPaths.add(path);		
				
			}
			
			ArrayList chItems=(ArrayList)chPaths.clone();
			for (int i = 0; i < chFiles.size(); i++) {
				String path =(String)chFiles.get(i);
				chItems.add(path);		
				
			}
			entries = (ArrayList)folderEntries.clone();
			for (Object item : fileEntries) {
				entries.add(item);
				
			}
			
			String[] fileNames = (String[]) chItems.toArray(new String[chItems.size()]);		

			
				fileAdapter = new ListAdapterSetReceiveFolder(this, entries, fileNames);
				
			fileList.setAdapter(fileAdapter);

			fileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView parent, View view, int position,long id) 
				{
				
					File selected = new File((String) currentPaths.get(position));
					if (selected.isDirectory())
					{
						// A tapped "/" row returns to the storage list; any other directory is
						// shown with showFolder.
						if(selected.getAbsolutePath().equals("/"))
						{
							showStorageList();
						}
						else
						{
							
						
							showFolder((String) currentPaths.get(position));
						}
					}
				
				}
				
			});

		} catch (Exception e) {

			NavUtils.navigateUpFromSameTask(this);
		}

	}
	

	
    @Override 
    public void onBackPressed()
    {
	     // Back leaves the explorer through up-navigation to its parent activity instead of
	     // stepping back one folder.
	     NavUtils.navigateUpFromSameTask(this); 
    	super.onBackPressed();
     
    }


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folderexplorer);
		
		ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);           
        
       
        dialogs = new StorageFileHelper(this);
        folderManager= new Settings(this);
        folderManager.ReloadAll();		
  
		titleView= (TextView)findViewById(R.id.txtTitle);
        pathLabel= (TextView)findViewById(R.id.txtPath);
        pathLabel.setTextColor(Color.rgb(90, 180,0 ));
        fileList= (ListView) findViewById(R.id.listViewItems);


        
        Context context = getApplicationContext();

        File[] dirs = context.getExternalFilesDirs(null);
		// getExternalFilesDirs returns one entry per storage volume, so one entry or none means
		// only primary storage is browsed.
		if(dirs.length <=1)
		{
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			showInternalStorage(rootPath);
			
		}
		else
		{
			
			
			storageRoots= new ArrayList();
			
			for( File file : dirs)  {
	 	        // Entries are null for volumes that are not currently available.
	 	        if(file == null)
	 	        {
	 	        	
	 	        	continue ;
	 	        }
	 	        // The storage root is the part in front of the app's own files folder
	 	        String dirPath = file.getAbsolutePath()	;
	 	        // The volume root is the path before /Android/data; for example
	 	        // /storage/emulated/0/Android/data/com.bridevan.paw/files gives
	 	        // /storage/emulated/0. Paths without that segment are not added.
	 	        int ix= dirPath.lastIndexOf("/Android/data");          
	 	        if( ix >=0 )
	 	        {
	 	        	dirPath = file.getAbsolutePath().substring( 0, ix ) ;
	 	        	try {
	 	        		
		 	        	File F= new File(dirPath);
		 	        	storageRoots.add(F);
					} catch (Exception e) {
					}
	 	        	
	 	        }
			}
			
			showStorageList();
		}
		
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		

			case R.id.menuSelectFolder:
			{

				String path = "";
				// The folder path is the text between the first "[" and the last character:
				// "Folder [/storage/emulated/0/DCIM]" gives /storage/emulated/0/DCIM. On the
				// storage list, "Select storage" has no bracket, so index -1 yields "Select
				// storag", which is not a directory and is refused below.
				path = pathLabel.getText().toString();
				int nIndex1 = path.indexOf("[");
				String s= null;
				try {
					s=path.substring(nIndex1 + 1, path.length()-1);
					
				} catch (Exception e2) {
					return true;
				}
				
				if (s.equals(rootPath))
					return true;
				
				
				// Storage roots themselves cannot be chosen, only folders inside them.
				if (storageRoots!=null)
				{
					for( File F : (ArrayList<File>)storageRoots)
					{
						
						if (F.getAbsolutePath().equals(s))
							return true;
					}
				}
				File selected = new File(s);
				if(!selected.isDirectory())
					return true;
				
				// Canonical paths are compared, so a different spelling of the app's default
				// folder or the default download folder is still refused; an exception from either
				// lookup is ignored and selection continues.
				try {
					if(selected.getCanonicalPath().equals(new File(folderManager.AppDefaultDirPath()).getCanonicalPath()))
						return true;
				} catch (Exception e) {
				}
				try {
					if(selected.getCanonicalPath().equals(new File(folderManager.szDefaultDownloadFolderPath).getCanonicalPath()))
						return true;
				} catch (Exception e) {
				}
				
				
				Intent resultData= new Intent();

				
				if(!s.equals(rootPath))
				{
					resultData.putExtra ("szSelectedFolderPath", s);
					// RESULT_OK with the path is returned to the calling activity before
					// finishing.
					setResult(RESULT_OK, resultData);
					
					finish();
				}
				// After the selection branch, control reaches the superclass handler through the
				// break.
				break;

			}

			case R.id.menuExplorerHelp:	{


				dialogs.showMessageDialog("[Help] Add watch folder", "Select additional watch folder."+"<BR/>"+"Click the top right [Add folder] icon to confirm."	);
				return true;
			}

			case android.R.id.home:
			{
				NavUtils.navigateUpFromSameTask(this);
				return true;
			}
			default:
				break;

		}

		return super.onOptionsItemSelected(item);
	}

	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folderexplorer, menu);
		return true;
	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	 
}
