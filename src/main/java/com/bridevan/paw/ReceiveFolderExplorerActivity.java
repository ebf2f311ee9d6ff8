/*
 * Lets the user browse external storage one folder at a time and send back one readable, writable
 * folder to the calling activity as the receive folder. showFolder rebuilds parallel lists of
 * paths, display names and FileEntry rows for the current directory, with folders (plus a '..'
 * entry when below the root) ahead of files, so a list position maps straight to a path. The
 * current directory is kept in no field of its own; the Select action parses it back out of the
 * bracketed path label. Before the path is returned, it is compared by canonical path with each
 * configured upload folder and refused on a match.
 */
package com.bridevan.paw;

import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.io.File;
import java.util.ArrayList;

public class ReceiveFolderExplorerActivity extends AppCompatActivity {
	private TextView headerView, pathLabel;
	private StorageFileHelper	helper = null;
	private Settings	settings = null;
	/**
	 * Built in the same order as the adapter rows, so allPaths.get(position) is the path of the
	 * clicked row.
	 */
	private ArrayList allPaths = null, filePaths = null, folderPaths = null;
	/**
	 * onCreate replaces this with the external storage directory; no '..' entry is offered at this
	 * path, and Select ignores it.
	 */
	private String rootPath = "/";
	private ListView	fileList;
	private ListAdapterSetReceiveFolder adapter = null;
	private String selectedPath = "";
	private boolean helpShown = false;

	public ArrayList allItems = null, fileItems = null, folderItems = null;

	/**
	 * Recreates every list on each call, so nothing from the previous directory survives; the
	 * label's bracket format is parsed later by onOptionsItemSelected and must stay in step with
	 * it.
	 */
	private void showFolder(String dir) {
		pathLabel.setText("Internal storage ["+dir+"]");
		ArrayList itemsList = new ArrayList();
		ArrayList filesList = new ArrayList();
		ArrayList foldersList = new ArrayList();
		allPaths = new ArrayList();
		filePaths = new ArrayList();
		folderPaths = new ArrayList();
		allItems = new ArrayList();
		fileItems = new ArrayList();
		folderItems = new ArrayList();

		//
		// enumerate folders and files under dir, folders listed first
		//
		File f = new File(dir);
		File[] files = f.listFiles();
		// Below the root, '..' maps to getParent(), so clicking it goes up one level, e.g. from
		// /storage/emulated/0/DCIM to /storage/emulated/0.
		if( !dir.equals(rootPath) ) {
			foldersList.add("..");
			folderPaths.add(f.getParent());
			FileEntry item = new FileEntry("..", true);
			folderItems.add(item);
		}
		if (files != null) { // may be null if no read-permission
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					folderPaths.add(file.getPath());
					foldersList.add(file.getName() + "/");
					
					FileEntry item = new FileEntry(file.getName()+"/", true);
					folderItems.add(item);
				} else {
					filePaths.add(file.getPath());
					filesList.add(file.getName());

					FileEntry item = new FileEntry(file.getName(), false);
					fileItems.add(item);
				}
			}
		}

		// folder first
		allPaths=(ArrayList) folderPaths.clone();
		for (String p:(ArrayList<String>)filePaths) {
			allPaths.add(p);
		}

		itemsList=(ArrayList) foldersList.clone();
		for (String n:(ArrayList<String>)filesList) {
			itemsList.add(n);
		}

		allItems=(ArrayList) folderItems.clone();
		for (FileEntry n:(ArrayList<FileEntry>)fileItems) {
			allItems.add(n);
		}

		String[] itemsArr = (String[]) itemsList.toArray(new String[itemsList.size()]);

		adapter=new ListAdapterSetReceiveFolder(this, allItems, itemsArr);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks on plain files do nothing; a readable folder is entered, and an
				// unreadable one gets an alert whose OK button only closes it.
				File f = new File((String)allPaths.get(position));
				if(f.isDirectory()) {
					if (f.canRead()) {
						showFolder((String)allPaths.get(position));
					} else {
						new AlertDialog.Builder(ReceiveFolderExplorerActivity.this)
							.setTitle("["+f.getAbsolutePath()+"] folder can't be read!")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							})
							.show();
					}
				}
			}
		});
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_explorer);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		helpShown=false;
		helper = new StorageFileHelper(this);
		settings = new Settings(this);
		settings.ReloadAll();

		headerView=(TextView)findViewById(R.id.explorer_header);
		pathLabel=(TextView)findViewById(R.id.file_path);
		pathLabel.setTextColor(Color.rgb(90, 180, 0));
		fileList =(ListView)findViewById(R.id.file_list);

		// '..' is withheld at this root, so nothing above it can be reached.
		rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		showFolder(rootPath);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.explorer, menu);
		return true;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.select:
				// The directory is recovered from the label: for 'Internal storage
				// [/storage/emulated/0/Music]' the '[' lies past index 0, and the substring from
				// after it up to one before the end drops the closing ']' to give
				// /storage/emulated/0/Music.
				selectedPath=pathLabel.getText().toString();
				int iPos=selectedPath.indexOf("[");
				// A missing bracket (index -1) or one at index 0 returns here without choosing
				// anything.
				if(iPos<=0)
					return true;

				selectedPath=selectedPath.substring(iPos+1, selectedPath.length()-1);

				if(selectedPath.equals(rootPath))
					return true;

				File f=new File(selectedPath);
				if(!f.isDirectory())
					return true;

				// A folder without both read and write access is passed over with no dialog.
				if(f.canRead() && f.canWrite()) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Intent resultIntent = new Intent();
								if (!selectedPath.equals(rootPath)) {
									boolean bCanAssign=true;
									File f=new File(selectedPath);
									// Compares canonical paths, so differently spelled paths to
									// the same folder still match; an exception during the
									// comparison is swallowed and counts as no match.
									for(int i=0;i<settings.iUploadFolderPathCount;i++) {
										File f2 = new File(settings.GetStringValue("alUploadFolderPath"+String.valueOf(i)));
										try {
											if( f.getCanonicalPath().equals(f2.getCanonicalPath()) ) {
												helper.showMessageDialog("Cannot set selected path", "Selected path ["+selectedPath+"] is already assigned as one of watch folders.");
												bCanAssign=false;
											}
										} catch(Exception ex) {
										}
									}
										
									if( bCanAssign ) {
										// The caller gets the chosen folder in the
										// ReceiveFolderPath extra with RESULT_OK; choosing No, or
										// a watch-folder match, leaves the activity open with no
										// result set.
										resultIntent.putExtra("ReceiveFolderPath", selectedPath);
										setResult(RESULT_OK, resultIntent);
										finish();
									}
								}
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(ReceiveFolderExplorerActivity.this);
					builder.setMessage("Set receive folder to ["+selectedPath+"]");
					builder.setPositiveButton("Yes", dialogClickListener);
					builder.setNegativeButton("No", dialogClickListener);
					builder.show();
				}
				return true;
			case R.id.ic_help:
				// Help marks itself as shown, navigates up, then falls into the About case and
				// shows the same message dialog.
				helpShown=true;
				NavUtils.navigateUpFromSameTask(this);
				// falls through to the help dialog
			case R.id.about:
				helper.showMessageDialog("[Help] Select receive folder", "Select folder to store files transferred from MobileSync software running in Windows platform.<BR/>Click the top right [Select] icon to confirm.");
				return true;
		}
		return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
}
