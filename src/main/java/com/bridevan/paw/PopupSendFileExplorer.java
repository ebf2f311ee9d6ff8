/*
 * A popup that lets the user browse device storage and check files and folders to send, then hands
 * the checked list to MainActivity. The constructor sizes the popup, wires its controls, and picks
 * a starting view. On API 23+ with several storage volumes it shows a storage chooser
 * (ShowAllExternalStoragePath) that leads into getDirAPI23; with one volume it opens primary
 * storage directly; below API 23 getDir starts at "/". Each directory load rebuilds
 * alFolderExplorerListItemAll (folders first, then files), gives it a new ListAdapterP2pSendFile,
 * and replaces the list's item click listener. The add-file icon confirms the selection; Cancel
 * empties it.
 */
package com.bridevan.paw;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class PopupSendFileExplorer extends PopupWindow
{
	private Context oContext;
	private Settings oSettings;
	private Util oUtil = null;
	/**
	 * Paths of the storage volumes shown in the chooser, kept in the same order as the list rows
	 * so a clicked position maps straight to a path.
	 */
	private ArrayList<String> alPathAll = null;
	private ArrayList<String> alPathFolder = null;	
	/**
	 * Top of the browsable tree: getDir adds no "../" row when the shown directory equals this
	 * value.
	 */
	private String root = "/";
	private ListView lvwFile;
	private TextView lblTitle;
	private TextView lblFolderPath;
	private CheckBox chkSelectAll = null;
	private CheckBox chkIncludeSubFolder = null;
	private String szCurrentDirPath;
	/**
	 * Toggled by the sort icon between name ascending and descending, then applied by DoSort.
	 */
	private FolderExplorerListItem.ESORT_BY eSortBy = FolderExplorerListItem.ESORT_BY.SORT_BY_NAME_ASCENDING;
	public int iScrollState;
	public boolean bCancelLoader = false;
	private String szFolderType = "";	
	private ImageView icoSort;
	private ImageView icoAddFile;
	private String szFolderPath = "";
	private TextView lblTotalSelected;
	private Button cmdCancel;
	private RelativeLayout layoutSendFileExplorer;
	private ImageView icoBG1;
	private ImageView icoBGFooter;
	/**
	 * Stays null unless the device reports more than one external files directory; when non-null,
	 * getDirAPI23 builds its "../" row relative to the selected volume.
	 */
	private ArrayList<File> alAllExternalStoragePath = null;
	/**
	 * The list behind the current adapter. A directory load replaces it, so the list passed to the
	 * constructor is only used until the first load.
	 */
	private ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll = null;
	public ArrayList<FolderExplorerListItem> alFolderExplorerListItemFile = null;
	public ArrayList<FolderExplorerListItem> alFolderExplorerListItemFolder = null;
	private ListAdapterP2pSendFile oListAdapterP2pSendFile = null;		
	private ListAdapterSelectStorage oSelectStorageListAdapter = null;	
	private String szUriMountDevicePath = null;
	/**
	 * Chooser position of the volume being browsed, -1 while the chooser is shown. getDirAPI23
	 * indexes alAllExternalStoragePath with it, so it must be set before that call whenever
	 * volumes exist.
	 */
	private int m_SelectedStoragePathIndex = -1;
	private ImageView icoSD;
	private long iItemCountSelected;
	/**
	 * Set only by Cancel, so that dismissing through Cancel skips the closing callback to
	 * MainActivity.
	 */
	private boolean bIsCloseByUser = false;
	
	public PopupSendFileExplorer(final Context context, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItemAll) 
	{		
		super(context);
		this.oContext = context;
		this.oSettings = oSettings;			
		this.oUtil = oUtil;	
		this.alFolderExplorerListItemAll = alFolderExplorerListItemAll;
		
		View view = LayoutInflater.from(oContext).inflate(R.layout.activity_popup_send_file_explorer, null);
		this.setContentView(view);
		
		DisplayMetrics metrics = new DisplayMetrics();
		((MainActivity)this.oContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Leaves an 80-pixel margin in raw device pixels, not dp, split across both sides; a 1080
		// x 2340 screen gives a 1000 x 2260 popup.
		this.setWidth(metrics.widthPixels - 80);
		this.setHeight(metrics.heightPixels - 80);
		
		this.setOutsideTouchable(false);

		// Applies the new size and touch setting to the popup window.
		this.update();

		//dismiss 
		this.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{	
			@Override
			public void onDismiss() 
			{
				// Runs after the add-file icon dismisses the popup, because that path leaves
				// bIsCloseByUser false; Cancel sets it first and so skips MainActivity's closing
				// step.
				if (!bIsCloseByUser)
				{
					((MainActivity)oContext).SendFileExplorerClosing();
				}				
			}
		});		
		
		this.layoutSendFileExplorer = (RelativeLayout) view.findViewById(R.id.layoutSendFileExplorer);

		// The background depends only on the current profile's station connection method, while
		// GuiUpdateColor also checks the connect mode.
		if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE)
		{
			this.layoutSendFileExplorer.setBackground(ResourcesCompat.getDrawable(this.oContext.getResources(), R.drawable.popup_activity_style_dm, null));
		}
		else
		{
			this.layoutSendFileExplorer.setBackground(ResourcesCompat.getDrawable(this.oContext.getResources(), R.drawable.popup_activity_style_p2p, null));
		}
		
		this.icoBG1 = (ImageView)view.findViewById(R.id.icoBG1);
		this.icoBGFooter = (ImageView)view.findViewById(R.id.icoBGFooter);
		this.icoSD = (ImageView)view.findViewById(R.id.icoSD);
		// Hidden until a loaded directory is found to be on removable storage.
		this.icoSD.setVisibility(View.GONE);
		
		this.icoSort = (ImageView)view.findViewById(R.id.icoSort);
		this.icoSort.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Nothing to sort, for example while no directory has been loaded.
				if (PopupSendFileExplorer.this.alFolderExplorerListItemAll == null || PopupSendFileExplorer.this.alFolderExplorerListItemAll.size() <= 0)
				{
					return;
				}
				
				if (eSortBy == FolderExplorerListItem.ESORT_BY.SORT_BY_NAME_ASCENDING)
				{
					eSortBy = FolderExplorerListItem.ESORT_BY.SORT_BY_NAME_DESCENDING;
				}
				else
				{
					eSortBy = FolderExplorerListItem.ESORT_BY.SORT_BY_NAME_ASCENDING;	
				}
				
				// DoSort reorders the same list object the adapter holds, so notifying the adapter
				// is enough to redraw in the new order.
				DoSort();
					
				oListAdapterP2pSendFile.notifyDataSetChanged();
			}
		});
		
		this.icoAddFile = (ImageView)view.findViewById(R.id.icoAddFile);
		this.icoAddFile.setImageResource(R.drawable.add_file_grey_64);
		this.icoAddFile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{								
				//Count selected items
				int iCount = 0;
				// Counts the checked rows. When "include sub folder" is ticked, it also flags each
				// checked row; this loop only ever sets the flag to true.
				for (FolderExplorerListItem a : PopupSendFileExplorer.this.alFolderExplorerListItemAll)
				{
					if (a.bIsChecked)
					{
						iCount++;
						
						if (chkIncludeSubFolder.isChecked())
						{
							a.bIncludeSubFolder = true;
						}
					}
				}
				
				// With nothing checked, the icon does nothing and the popup stays open.
				if (iCount == 0)
				{
					return;
				}
				
				((MainActivity)oContext).alFolderExplorerListItemAll = PopupSendFileExplorer.this.alFolderExplorerListItemAll;
				
				// bIsCloseByUser is still false here, so the dismiss listener tells MainActivity
				// the explorer is closing.
				dismiss();
			}
		});
		
		this.lblTitle = (TextView)view.findViewById(R.id.lblTitle);
		
		this.lblTitle.setText("Select Files & Folders");

		this.lblFolderPath = (TextView)view.findViewById(R.id.lblFolderPath);

		//Total selected
		this.lblTotalSelected = (TextView)view.findViewById(R.id.lblTotalSelected);
		
		// Sub folder
		this.chkIncludeSubFolder = (CheckBox) view.findViewById(R.id.chkIncludeSubFolder);

		// All select
		this.chkSelectAll = (CheckBox) view.findViewById(R.id.chkSelectAll);
		this.chkSelectAll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (PopupSendFileExplorer.this.alFolderExplorerListItemAll != null)
				{				
					CheckBox chk = (CheckBox) v;
					int iCount = 0;
					
					// The "../" row is always unchecked and left out of the count. For a folder
					// showing "../", 2 subfolders and 3 files, ticking the box checks 5 rows and
					// shows "(5)".
					for (FolderExplorerListItem a : PopupSendFileExplorer.this.alFolderExplorerListItemAll)
					{
						//Unselect [../]
						if (a.szItemDisplayName.equals("../"))
						{
							a.bIsChecked = false;
						}
						else
						{
							a.bIsChecked = chk.isChecked();
							if (a.bIsChecked)
							{
								iCount++;
							}
						}
					}							
				
					if (iCount > 0)
					{
						icoAddFile.setImageResource(R.drawable.add_file_64);
						lblTotalSelected.setText("(" + String.valueOf(iCount) + ")");
					}
					else
					{
						icoAddFile.setImageResource(R.drawable.add_file_grey_64);
						lblTotalSelected.setText("");						
					}

					// The adapter is null until the first directory load, for example while the
					// storage chooser is the first view.
					if (oListAdapterP2pSendFile != null)
					{
						oListAdapterP2pSendFile.notifyDataSetChanged();
					}							
				}				
			}
		});

		// List view
		this.lvwFile = (ListView) view.findViewById(R.id.lvwFile);		
		// Copies each scroll state to MainActivity and redraws once scrolling stops.
		this.lvwFile.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			//Refresh the list when scrolling stops
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				((MainActivity) oContext).iListViewScrollState = scrollState;
				if (scrollState == SCROLL_STATE_IDLE)
				{
					if (oListAdapterP2pSendFile != null)
					{
						oListAdapterP2pSendFile.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});	
		
		this.cmdCancel = (Button) view.findViewById(R.id.cmdCancel);
		this.cmdCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The shared list is emptied first so no selection survives the cancel; the flag
				// is then set before dismiss so the dismiss listener skips
				// SendFileExplorerClosing.
				PopupSendFileExplorer.this.alFolderExplorerListItemAll.clear();
				
				((MainActivity) oContext).setPopupState(MainActivity.PopupState.IDLE);
				
				bIsCloseByUser = true;
				
				dismiss();				
			}
		});	

		GuiUpdateColor();
    	
        // The volume chooser is used only from Android 6.0 (API 23) on; older devices browse from
        // the filesystem root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
    		File[] allExternalStoragePath = oContext.getExternalFilesDirs(null);
    		
    		// getExternalFilesDirs returns one entry per storage volume, so one entry or fewer
    		// means there is only primary storage.
    		if(allExternalStoragePath.length <= 1) 
    		{
    			// No external SD card
    			root = Environment.getExternalStorageDirectory().getAbsolutePath();
    			
    			getDirAPI23(root);
    		}
    		else
    		{
    			alAllExternalStoragePath = new ArrayList<File>();
    			 
    			//Android paths
    			for (File oF : allExternalStoragePath)
    			{
					// An entry can be null when its volume is not available, and such entries are
					// skipped.
					if (oF != null)
					{
						// Cuts the app-specific path back to the volume root; for example
						// "/storage/emulated/0/Android/data/x/files" becomes
						// "/storage/emulated/0".
						int index = oF.getAbsolutePath().lastIndexOf("/Android/data");
						if(index >= 0)
						{
							String secStoragePath = oF.getAbsolutePath().substring(0, index);
							File file = null;
							
							try
							{
								file = new File(secStoragePath);
								
								alAllExternalStoragePath.add(file);
							}
							catch(Exception e)
							{
								continue;
							}
						}	
					}
    			}
    			 
    			//Show
    			ShowAllExternalStoragePath();
    		}    	
    	}
    	else
    	{
			// Below API 23 the whole filesystem is browsed from "/", and getDir hides "../" there.
			root = "/";
			getDir(root);
    	}
	}	

	private void GuiUpdateColor() 
	{
		// Station colours are used only when station mode and direct mode are both set; every
		// other combination gets the P2P colours.
		if ((oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) && 
				(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE))
		{
			this.icoBG1.setBackgroundColor(oContext.getResources().getColor(R.color.colorStaLo));
			this.icoBGFooter.setBackgroundColor(oContext.getResources().getColor(R.color.colorStaLo));
			this.cmdCancel.setBackgroundColor(oContext.getResources().getColor(R.color.colorStaCmd));			
		}
		else
		{
			this.icoBG1.setBackgroundColor(oContext.getResources().getColor(R.color.colorP2pLo));
			this.icoBGFooter.setBackgroundColor(oContext.getResources().getColor(R.color.colorP2pLo));
			this.cmdCancel.setBackgroundColor(oContext.getResources().getColor(R.color.colorP2pCmd));			
		}
	}

	/**
	 * Sorts by FolderExplorerListItem's natural order, reversed for descending. It refills the
	 * same list object in place, so any adapter holding that list sees the new order.
	 */
	public void DoSort()
	{	
		if (alFolderExplorerListItemAll == null)
		{
			return;
		}
		
		FolderExplorerListItem oLa[] = new FolderExplorerListItem[alFolderExplorerListItemAll.size()];
		
		for (int i = 0; i < alFolderExplorerListItemAll.size(); i++)
		{
			oLa[i] = alFolderExplorerListItemAll.get(i);
		}
		
		if (eSortBy == FolderExplorerListItem.ESORT_BY.SORT_BY_NAME_DESCENDING)
		{
			Arrays.sort(oLa, Collections.reverseOrder());
		}
		else
		{
			Arrays.sort(oLa);
		}
		
		this.alFolderExplorerListItemAll.clear();
		
		for (int i = 0; i < oLa.length; i++)
		{
			alFolderExplorerListItemAll.add(oLa[i]);
		}
	}    
    
	/**
	 * Resets the popup to the volume chooser. It hides the selection controls, clears the path and
	 * count labels and the selected index, and rebuilds the row lists so that row i, alPathAll[i]
	 * and the storage label i all describe the same volume.
	 */
	private void ShowAllExternalStoragePath() 
	{
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icoBG1.getLayoutParams();
		// With the checkbox row hidden, the header background is aligned to the bottom of the path
		// label.
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.lblFolderPath);
		szCurrentDirPath = "";
		this.icoBG1.setLayoutParams(layoutParams);
		
		this.chkSelectAll.setVisibility(View.GONE);
		this.chkIncludeSubFolder.setVisibility(View.GONE);
		this.icoSort.setVisibility(View.GONE);
		this.icoSD.setVisibility(View.GONE);
		this.icoAddFile.setImageResource(R.drawable.add_file_grey_64);
		this.lblFolderPath.setText("");
		this.lblTotalSelected.setText("");
		m_SelectedStoragePathIndex = -1;
		
		ArrayList<String> alDisplayName = new ArrayList<String>();
		ArrayList<String> storageNames = new ArrayList<String>();
		
		alPathAll = new ArrayList<String>();
		alPathFolder = new ArrayList<String>();		
		alFolderExplorerListItemAll = new ArrayList<FolderExplorerListItem>();
		alFolderExplorerListItemFolder = new ArrayList<FolderExplorerListItem>();
		
		if (alAllExternalStoragePath != null)
		{
			int i = 0;
			for (i = 0; i < alAllExternalStoragePath.size(); i++) 
			{
				File oF = alAllExternalStoragePath.get(i);
			 
				// Entries that are not directories are left out of every list, which keeps the
				// positions aligned.
				if(oF.isDirectory()) 
				{				
					alPathFolder.add(oF.getPath());
		           
					//Display storage icon and name
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						// Names come from Environment.isExternalStorageRemovable(File), which
						// exists only from API 21.
						String storageName = BuildStorageTextApi21(oF);
						storageNames.add(storageName);
					}
					else
					{					
						storageNames.add("Storage");
					}
					
					FolderExplorerListItem oItem = new FolderExplorerListItem(oF.getPath() + "/", true);
					alFolderExplorerListItemFolder.add(oItem);					
				}
			}
		}
		
		// Clicks look paths up here by row position.
		alPathAll = (ArrayList<String>)alPathFolder.clone();
		
		ArrayList<String> orderedFileNames = (ArrayList<String>)storageNames.clone();
		
		alFolderExplorerListItemAll = (ArrayList<FolderExplorerListItem>)alFolderExplorerListItemFolder.clone();
		
		String[] otherFiles = orderedFileNames.toArray(new String[orderedFileNames.size()]);		

		// The storage names go to the adapter as a separate array that lines up with the item
		// list.
		oSelectStorageListAdapter = new ListAdapterSelectStorage((MainActivity)oContext, alFolderExplorerListItemAll, otherFiles, "others");
		lvwFile.setAdapter(oSelectStorageListAdapter);		

		lvwFile.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{		         
				File oF = new File(alPathAll.get(position));
 
				if (oF.isDirectory()) 
				{
					// Records which volume was opened before loading it, because getDirAPI23 reads
					// this index.
					m_SelectedStoragePathIndex = position;
					getDirAPI23(alPathAll.get(position)); 
				}
			}
		});
	}
    
	/**
	 * Labels a volume root "Removable storage" or "Internal storage" according to the platform's
	 * removable check.
	 */
	private String BuildStorageTextApi21(File oF) 
	{
		String storageName = "";
		
		if(Environment.isExternalStorageRemovable(oF))
		{
			storageName = "Removable storage";					
		}
		else
		{
			storageName = "Internal storage";
		}
		
		return storageName;
	}
	
	/**
	 * Loads one directory on API 23+. It switches the header to directory mode, resets the
	 * selection state, lists the directory's non-hidden entries in the order set by settings, adds
	 * a "../" row where needed, and installs a fresh adapter and click handler over the result.
	 */
	private void getDirAPI23(String dirPath) 
	{		
		szCurrentDirPath = dirPath;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icoBG1.getLayoutParams();
		// The checkbox row is visible in directory mode, so the header background extends down to
		// it.
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chkSelectAll);
		this.icoBG1.setLayoutParams(layoutParams);
		
		if (oUtil.IsFileOrFolderInRemovableStorage(dirPath))
		{
			this.icoSD.setVisibility(View.VISIBLE);
		}
		else
		{
			this.icoSD.setVisibility(View.GONE);
		}
		
		this.lblFolderPath.setText(oUtil.GetFixStorageNameFolderFilePath(dirPath));	
		
		this.chkSelectAll.setVisibility(View.VISIBLE);
		this.chkSelectAll.setChecked(false);
		
		this.chkIncludeSubFolder.setVisibility(View.VISIBLE);
		this.icoSort.setVisibility(View.VISIBLE);
		
		this.lblTotalSelected.setText("");
		
		this.icoAddFile.setImageResource(R.drawable.add_file_grey_64);
		
		// New lists are made on each call, so any earlier adapter keeps the lists it was given.
		alFolderExplorerListItemAll = new ArrayList<FolderExplorerListItem>();
		alFolderExplorerListItemFile = new ArrayList<FolderExplorerListItem>();
		alFolderExplorerListItemFolder = new ArrayList<FolderExplorerListItem>();
		
		File files[] = null;		 
		File oFolder = new File(dirPath);		
		files = oFolder.listFiles();
		
		if (files != null)
		{
			try
			{
				ArrayList<FileSort> listSort = new ArrayList<FileSort>();				
				FileSort.EFILE_SORT_BY sortBy = FileSort.EFILE_SORT_BY.fromId(oSettings.iSortBy);
				
		        // Hidden entries are dropped here; unlike getDir, unreadable entries are kept.
		        for(int i = 0; i < files.length; i++)
		        {        	
		            //Skip hidden files
		            if(files[i].isHidden()) continue;		 		 		            
		        	listSort.add(new FileSort(files[i], sortBy));			        	
		        }
		        
		        FileSort[] sortArray = new FileSort[listSort.size()];
		        
		        for(int i = 0; i < listSort.size(); i++)
		        {
		        	sortArray[i] = listSort.get(i);
		        }
		        
		        // FileSort decides the order using the sort option stored in settings.
		        Arrays.sort(sortArray);		         
		        
    	        files = new File[listSort.size()];		        
		        for(int i = 0; i < files.length; i++)
		        {	        			        		        		        
		        	files[i] = sortArray[i].f;
		        }		        
			}
			catch(Exception e)
			{
				// If sorting throws, the unsorted raw listing is used, which also brings back the
				// hidden entries.
				files = oFolder.listFiles();
			}
		}

		// At the root of the selected volume, "../" points to "/", which the click handler treats
		// as a return to the chooser; deeper down it points to the real parent. With a single
		// volume, the primary storage root gets no "../" row.
		if(alAllExternalStoragePath != null)
		{			
			//Is drive ?
			if(dirPath.equals(alAllExternalStoragePath.get(m_SelectedStoragePathIndex).getAbsolutePath()))
			{
				FolderExplorerListItem oItem = new FolderExplorerListItem("/", "../", true);
				alFolderExplorerListItemFolder.add(oItem);
			}
			else
			{
				FolderExplorerListItem oItem = new FolderExplorerListItem(oFolder.getParent(), "../", true);
				alFolderExplorerListItemFolder.add(oItem);
			}
		}
		else if(!dirPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{			 
			FolderExplorerListItem oItem = new FolderExplorerListItem(oFolder.getParent(), "../", true);
			alFolderExplorerListItemFolder.add(oItem);
		}
		
		if (files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
				File oF = files[i];
	 
				if(oF.isDirectory()) 
				{
					FolderExplorerListItem oItem = new FolderExplorerListItem(oF.getAbsolutePath(), oF.getName() + "/", true);
					alFolderExplorerListItemFolder.add(oItem);						
				}
				else
				{
					FolderExplorerListItem oItem = new FolderExplorerListItem(oF.getAbsolutePath(), oF.getName(), false);
					alFolderExplorerListItemFile.add(oItem);
				}
			}
		}
		
		// Folders, "../" included, come first, followed by files in sorted order.
		alFolderExplorerListItemAll = (ArrayList<FolderExplorerListItem>)alFolderExplorerListItemFolder.clone();
				
		for (FolderExplorerListItem oItem : alFolderExplorerListItemFile)
		{
			alFolderExplorerListItemAll.add(oItem);
		}

		// The adapter is given the checkbox, labels and icon so it can update the selection
		// display from the rows itself.
		oListAdapterP2pSendFile = new ListAdapterP2pSendFile((MainActivity)oContext, oSettings, oUtil, alFolderExplorerListItemAll, chkSelectAll, lblFolderPath, szFolderPath, lblTotalSelected, icoAddFile);
		lvwFile.setAdapter(oListAdapterP2pSendFile);		

		lvwFile.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{		         
				 File oF = new File(alFolderExplorerListItemAll.get(position).szItemFullPath);
				 
				 if (oF.isDirectory()) 
				 {
					 // "/" exists here only as the "../" target at a volume root, so it reopens
					 // the chooser.
					 if (oF.getAbsolutePath().equals("/"))
					 {
						 if(alAllExternalStoragePath != null)
						 {
							 ShowAllExternalStoragePath();  
						 }
					 }
					 else
					 {					 				 
						 getDirAPI23(alFolderExplorerListItemAll.get(position).szItemFullPath); 
					 }
				 }
				 else
				 {					 
					 // A tap on a file toggles its check; directories are opened rather than
					 // checked.
					 alFolderExplorerListItemAll.get(position).bIsChecked = !alFolderExplorerListItemAll.get(position).bIsChecked;

					 oListAdapterP2pSendFile.notifyDataSetChanged();
					 
		             UpdateActivityIcon();
		                 
		             // Unchecking any file clears "select all". Checking the last unchecked file
		             // does not tick it.
		             if (alFolderExplorerListItemAll.get(position).bIsChecked == false) 
		             {
						 // Set check all = false
						 chkSelectAll.setChecked(false);
	                 }
				 }
			}
		});
	}
	
	/**
	 * Directory loader for API levels below 23. It reuses the existing lists by clearing them, so
	 * on the first call the list passed to the constructor is emptied. It also skips unreadable
	 * entries and only leaves out "../" when the directory equals root.
	 */
	private void getDir(String dirPath) 
	{	
		szCurrentDirPath = dirPath;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) icoBG1.getLayoutParams();
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.chkSelectAll);
		this.icoBG1.setLayoutParams(layoutParams);
		
		if (oUtil.IsFileOrFolderInRemovableStorage(dirPath))
		{
			this.icoSD.setVisibility(View.VISIBLE);
		}
		else
		{
			this.icoSD.setVisibility(View.GONE);
		}
		
		this.chkSelectAll.setVisibility(View.VISIBLE);
		this.chkSelectAll.setChecked(false);
		
		this.chkIncludeSubFolder.setVisibility(View.VISIBLE);
		
		this.lblTotalSelected.setText("");
		
		this.lblFolderPath.setText(this.szCurrentDirPath);
		
		this.icoAddFile.setImageResource(R.drawable.add_file_grey_64);
		
		if (this.alFolderExplorerListItemAll == null)
		{
			this.alFolderExplorerListItemAll = new ArrayList<FolderExplorerListItem>();
		}
		
		if (this.alFolderExplorerListItemFile == null)
		{
			this.alFolderExplorerListItemFile = new ArrayList<FolderExplorerListItem>();
		}
		
		if (this.alFolderExplorerListItemFolder == null)
		{
			this.alFolderExplorerListItemFolder = new ArrayList<FolderExplorerListItem>();
		}
		
		this.alFolderExplorerListItemAll.clear();
		this.alFolderExplorerListItemFile.clear();
		this.alFolderExplorerListItemFolder.clear();
		
		File files[] = null;
		File oFolder = new File(dirPath);
		
		files = oFolder.listFiles();		
		
		if (files != null)
		{
			try
			{
				ArrayList<FileSort> listSort = new ArrayList<FileSort>();
				FileSort.EFILE_SORT_BY sortBy = FileSort.EFILE_SORT_BY.fromId(oSettings.iSortBy);
				
		        for(int i = 0; i < files.length; i++)
		        {        	
		            //Skip hidden files
		        	if (files[i].isHidden())
		            {		        		
		            	continue;
		            }
		        	
		            //File can't read
		            if (!files[i].canRead()) continue;
		            		        	
		        	listSort.add(new FileSort(files[i], sortBy));			        	
		        }
		        
		        FileSort[] sortArray = new FileSort[listSort.size()];
		        
		        for(int i = 0; i < listSort.size(); i++)
		        {
		        	sortArray[i] = listSort.get(i);
		        }
		        
		        Arrays.sort(sortArray);		        
		        
		        files = new File[listSort.size()];		        
		        for(int i = 0; i < files.length; i++)
		        {        			        		        		        
		        	files[i] = sortArray[i].f;
		        }		        
			}
			catch (Exception ex)
			{
				files = oFolder.listFiles();	
			}
		}		
		
		// At root, here "/", there is no parent row; every other directory gets one pointing to
		// oFolder.getParent().
		if (!dirPath.equals(root))
		{
			FolderExplorerListItem oItem = new FolderExplorerListItem(oFolder.getParent(), "../", true);
			alFolderExplorerListItemFolder.add(oItem);
		}
		
		if (files != null)
		{
			for(int i = 0; i < files.length; i++)
			{
				File oF = files[i];
	 
				if(oF.isDirectory()) 
				{
					FolderExplorerListItem oItem = new FolderExplorerListItem(oF.getAbsolutePath(), oF.getName() + "/", true);
					alFolderExplorerListItemFolder.add(oItem);						
				}
				else
				{
					FolderExplorerListItem oItem = new FolderExplorerListItem(oF.getAbsolutePath(), oF.getName(), false);
					alFolderExplorerListItemFile.add(oItem);
				}
			}
		}
		
		// The clone replaces the cleared list, so the adapter below gets a new list object.
		this.alFolderExplorerListItemAll = (ArrayList<FolderExplorerListItem>)alFolderExplorerListItemFolder.clone();
				
		for (FolderExplorerListItem oItem : this.alFolderExplorerListItemFile)
		{
			this.alFolderExplorerListItemAll.add(oItem);
		}

		oListAdapterP2pSendFile = new ListAdapterP2pSendFile((MainActivity)oContext, oSettings, oUtil, alFolderExplorerListItemAll, chkSelectAll, lblFolderPath, szFolderPath, lblTotalSelected, icoAddFile);
		this.lvwFile.setAdapter(oListAdapterP2pSendFile);		

		this.lvwFile.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
			{
				File oF = new File(alFolderExplorerListItemAll.get(position).szItemFullPath);
				
				if (oF.isDirectory()) 
				{
					// A folder that can't be read keeps the current listing and only shows an
					// alert with an OK button that does nothing else.
					if (oF.canRead())
					{
						getDir(alFolderExplorerListItemAll.get(position).szItemFullPath);
					}
					else
					{
						new AlertDialog.Builder(oContext)
							.setTitle("[" + oF.getAbsolutePath() + "] folder can't be read!")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
								}
							}).show();
					}
				}
				else
				{
					alFolderExplorerListItemAll.get(position).bIsChecked = !alFolderExplorerListItemAll.get(position).bIsChecked;

					oListAdapterP2pSendFile.notifyDataSetChanged();
		                
		            UpdateActivityIcon();
		                
		            if (alFolderExplorerListItemAll.get(position).bIsChecked == false) 
		            {
		            	// Set check all = false
		            	chkSelectAll.setChecked(false);
		            }
				}
			}
		});
	}

	/**
	 * Recounts the checked rows of the current list after each tap. It greys the icon and clears
	 * the label at zero, and otherwise shows a count such as "(3)".
	 */
	private void UpdateActivityIcon() 
	{
        long iItemCountSelected = 0;
        
        for (FolderExplorerListItem oL : this.alFolderExplorerListItemAll)
    	{	    		
    		if (oL.bIsChecked)
    		{
    			iItemCountSelected++;
    		}	
    	}
        
    	if (iItemCountSelected == 0)
    	{
    		this.icoAddFile.setImageResource(R.drawable.add_file_grey_64);
    		this.lblTotalSelected.setText("");
    	}
    	else if (iItemCountSelected >= 1)
    	{
    		this.icoAddFile.setImageResource(R.drawable.add_file_64);
    		this.lblTotalSelected.setText("(" + String.valueOf(iItemCountSelected) + ")");
    	}
	}    
}
