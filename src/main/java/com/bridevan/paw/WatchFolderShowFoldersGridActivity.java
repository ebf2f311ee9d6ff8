/*
 * Lets the user pick folders of one media type and register them as watch folders. onCreate reads
 * the type from the intent, has StorageFileHelper scan for matching entries, drops those under the
 * app's download folder and shows the rest in a checkable grid. loadFolderList mirrors the upload
 * folders already registered in Settings into folderList. The Done action, which Up also falls
 * into, appends the parent folder of each newly selected entry to the three parallel upload-folder
 * lists in Settings and opens the target folders screen. A popup edits filter and sort choices in
 * working fields that reach Settings only when accepted.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;


public class WatchFolderShowFoldersGridActivity extends AppCompatActivity
{
	private StorageFileHelper folderStore = null;
	private Settings appSettings = null;
	private String folderType = null;	
	private com.bridevan.paw.CheckableFileAdapter folderAdapter;
	private TextView descriptionView = null;
	private TextView titleView = null;
	private ImageView optionsIcon = null;
	private GridView folderGridView = null;
	private int gridColumnWidth;
	private boolean foldersChanged = false;
		
	/**
	 * Holds TargetFolderItem entries for the registered upload folders plus any the Done action
	 * adds; it is used to detect duplicate folders.
	 */
	private ArrayList folderList = new ArrayList();
	
	/**
	 * These are working copies of the Settings values while the options popup is open:
	 * showFilterPopup loads them and the accept button saves them. -1 means they have not been
	 * loaded yet.
	 */
	private int filterMode = -1;
	private int sortMode = -1;
	private int sortField = -1;
	private int sortOrder = -1;
	private PopupWindow optionsPopup = null;
	private RadioGroup sortFieldGroup = null;
	private RadioGroup sortOrderGroup = null;
	
	/**
	 * Maps the filter radio buttons to 0 for image and 1 for video; any other id leaves filterMode
	 * unchanged.
	 */
	private OnCheckedChangeListener filterModeListener = new OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup chkGroup, int chkId) {                
            RadioButton checkedButton = (RadioButton) findViewById(chkId); 
            int selectedIndex = chkGroup.indexOfChild(checkedButton);
            
            switch (chkId)
            {
                case R.id.radio_filter_image:
                {
                    filterMode = 0;
                    break;
                }
                   
                case R.id.radio_filter_video:
                {
                    filterMode = 1;
                    break;
                }
            }
        }
    };
    
    /**
     * Ascending stores 1 and descending stores 0, which is the reverse of the mapping in
     * sortOrderSelectListener.
     */
    private OnCheckedChangeListener sortModeListener = new OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup chkGroup, int chkId) {                
            RadioButton checkedButton = (RadioButton) findViewById(chkId); 
            int selectedIndex = chkGroup.indexOfChild(checkedButton);
            
            switch (chkId)
            {
                case R.id.radio_sort_mode_asc:
                {
                    sortMode = 1;
                    break;
                }
                   
                case R.id.radio_sort_mode_desc:
                {
                    sortMode = 0;
                    break;
                }
            }
        }
    };
    
    /**
     * Date and name share sortField with the two buttons in sortOrderGroup, so the two groups act
     * as one four-way choice, and picking here clears sortOrderGroup. Its listener is detached
     * around clearCheck so that clearing does not call back into sortOrderListener.
     */
    private OnCheckedChangeListener sortFieldListener = new OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup chkGroup, int chkId) {                
            RadioButton checkedButton = (RadioButton) findViewById(chkId); 
            int selectedIndex = chkGroup.indexOfChild(checkedButton);
            
            switch (chkId)
            {
                case R.id.radio_sort_field_date:
                {
                    sortField = 0;
                    sortOrderGroup.setOnCheckedChangeListener(null);
                    sortOrderGroup.clearCheck();
                    sortOrderGroup.setOnCheckedChangeListener(sortOrderListener);
                    break;
                }
                   
                case R.id.radio_sort_field_name:
                {
                    sortField = 1;
                    sortOrderGroup.setOnCheckedChangeListener(null);
                    sortOrderGroup.clearCheck();
                    sortOrderGroup.setOnCheckedChangeListener(sortOrderListener);
                    break;
                }
            }
        }
    };
    
    /**
     * The ascending and descending buttons of this group store sortField values 2 and 3. They then
     * clear sortFieldGroup the same way, so only one of the four sortField choices stays checked.
     */
    private OnCheckedChangeListener sortOrderListener = new OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup chkGroup, int chkId) {                
            RadioButton checkedButton = (RadioButton) findViewById(chkId); 
            int selectedIndex = chkGroup.indexOfChild(checkedButton);
            
            switch (chkId)
            {
                case R.id.radio_sort_field_asc:
                {
                    sortField = 2;
                    sortFieldGroup.setOnCheckedChangeListener(null);
                    sortFieldGroup.clearCheck();
                    sortFieldGroup.setOnCheckedChangeListener(sortFieldListener);
                    break;
                }
                   
                case R.id.radio_sort_field_desc:
                {
                    sortField = 3;
                    sortFieldGroup.setOnCheckedChangeListener(null);
                    sortFieldGroup.clearCheck();
                    sortFieldGroup.setOnCheckedChangeListener(sortFieldListener);
                    break;
                }
            }
        }
    };
    
    /**
     * Stores the separate sort direction: 0 for ascending and 1 for descending.
     */
    private OnCheckedChangeListener sortOrderSelectListener = new OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(RadioGroup chkGroup, int chkId) {                
            RadioButton checkedButton = (RadioButton) findViewById(chkId); 
            int selectedIndex = chkGroup.indexOfChild(checkedButton);
            
            switch (chkId)
            {
                case R.id.radio_sort_select_asc:
                {
                    sortOrder = 0;
                    break;
                }
                   
                case R.id.radio_sort_select_desc:
                {
                    sortOrder = 1;
                    break;
                }
            }
        }
    };
    
    Menu optionsMenu = null;
	
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.watch_folder_menu, menu);
        optionsMenu = menu;
        return true;
    };
    
    /**
     * Rebuilds folderList from Settings by reading iUploadFolderPathCount entries, so
     * alUploadFolderPath and alUploadFolderIsEnabled must each hold at least that many items.
     */
    private void loadFolderList() {
		TargetFolderItem folderEntry = null;
		int lastSlash = 0;
				
		folderList.clear();
		for (int i = 0; i < appSettings.iUploadFolderPathCount; i++) {
			folderEntry = new TargetFolderItem();
			folderEntry.szFolderPath = appSettings.alUploadFolderPath.get(i);
			lastSlash = folderEntry.szFolderPath.lastIndexOf('/');
			// The title is the text after the last '/', so "/sdcard/DCIM/Camera" gives "Camera".
			// For a path with no '/', lastIndexOf returns -1 and the title is the whole path.
			folderEntry.szTitle =  folderEntry.szFolderPath.substring(lastSlash + 1);
			folderEntry.iImgId = R.drawable.ic_action_folder_open_delta;
			// The enabled flag from Settings drives bShowRemove, while bIsEnabled is always false
			// here.
			folderEntry.bShowRemove = appSettings.alUploadFolderIsEnabled.get(i);
			folderEntry.bIsEnabled = false;
			folderList.add(folderEntry);
		}
	}
    
    /**
     * Each call builds a new PopupWindow and reloads the working fields from Settings, so choices
     * left by a cancelled popup are dropped on the next open.
     */
    private void showFilterPopup(Boolean showFilter, Boolean showSort)
    {
        filterMode = appSettings.filterMode;
        sortMode   = appSettings.sortMode;
        sortField  = appSettings.sortField;
        sortOrder  = appSettings.sortOrder;
        
        // Inflate the options popup layout
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupLayout = layoutInflater.inflate(R.layout.popup_items_options, null);
        
        optionsPopup = new PopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        optionsPopup.setBackgroundDrawable(new BitmapDrawable(null, ""));
        optionsPopup.setOutsideTouchable(true);
        // Focusable and outside-touchable, so a touch outside the popup dismisses it.
        optionsPopup.setFocusable(true);        
        
        LinearLayout filterLayout = (LinearLayout)popupLayout.findViewById(R.id.layout_filter);
        RadioGroup filterGroup = (RadioGroup)popupLayout.findViewById(R.id.options_filter);
        
        // The filter section is shown only when the device reports more than one volume and the
        // caller asks for it. The stored filterMode is used as a child index, so it must be a
        // valid position in the group.
        filterLayout.setVisibility(View.GONE);
        if (folderStore.volumes.hasMultipleVolumes() && showFilter)
        {
            ((RadioButton)filterGroup.getChildAt(filterMode)).setChecked(true);
            filterGroup.setOnCheckedChangeListener(filterModeListener);
            filterLayout.setVisibility(View.VISIBLE);
        }
        
        LinearLayout sortLayout = (LinearLayout)popupLayout.findViewById(R.id.layout_mode);
        if (!showSort)            
            sortLayout.setVisibility(View.GONE);
        else            
        {
            // The stored sortMode is used directly as the child index of the sort-mode group.
            RadioGroup sortGroup = (RadioGroup)popupLayout.findViewById(R.id.options_sort_mode);
            ((RadioButton)sortGroup.getChildAt(sortMode)).setChecked(true);
            sortGroup.setOnCheckedChangeListener(sortModeListener);
            sortLayout.setVisibility(View.VISIBLE);
        }
        
        sortFieldGroup = (RadioGroup)popupLayout.findViewById(R.id.options_sort_field);        
        sortOrderGroup = (RadioGroup)popupLayout.findViewById(R.id.options_sort_order);
        
        // Both groups are cleared first. A sortField of 0 or 1 then checks a button in
        // sortFieldGroup, and 2 or 3 checks one in sortOrderGroup; any other value leaves both
        // unchecked.
        sortFieldGroup.clearCheck();
        sortOrderGroup.clearCheck();
        if (sortField == 0)
            ((RadioButton)sortFieldGroup.getChildAt(0)).setChecked(true);
        else
        if (sortField == 1)
            ((RadioButton)sortFieldGroup.getChildAt(1)).setChecked(true);
        else
        if (sortField == 2)
            ((RadioButton)sortOrderGroup.getChildAt(0)).setChecked(true);
        else
        if (sortField == 3)
            ((RadioButton)sortOrderGroup.getChildAt(1)).setChecked(true);

        // The listeners are attached only after the initial checks, so restoring the saved state
        // does not run the cross-clearing logic.
        sortFieldGroup.setOnCheckedChangeListener(sortFieldListener);        
        sortOrderGroup.setOnCheckedChangeListener(sortOrderListener);        
       
        // sortOrder likewise indexes the direction group directly.
        RadioGroup sortOrderSelectGroup = (RadioGroup)popupLayout.findViewById(R.id.options_sort_order_select);
        ((RadioButton)sortOrderSelectGroup.getChildAt(sortOrder)).setChecked(true);
        sortOrderSelectGroup.setOnCheckedChangeListener(sortOrderSelectListener);
        
        Button btnCancel = (Button)popupLayout.findViewById(R.id.btn_cancel);
        Button btnAccept = (Button)popupLayout.findViewById(R.id.btn_accept);
        // Cancel only dismisses the popup; the working fields are not written back.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                optionsPopup.dismiss();
            }
        });
        
        // Copies all four working values to Settings and saves each with its own call before
        // closing the popup.
        btnAccept.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                appSettings.filterMode = filterMode;
                appSettings.sortMode   = sortMode;
                appSettings.sortField  = sortField;
                appSettings.sortOrder  = sortOrder;
                appSettings.saveFilterMode();
                appSettings.saveSortMode();
                appSettings.saveSortField();
                appSettings.saveSortOrder();                
                optionsPopup.dismiss();
            }
        });
        
        // The popup is anchored to the root layout and centred on screen.
        View rootView = findViewById(R.id.watch_folder_explorer_layout);
        optionsPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final GridView gridView;
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.watch_folder_folders_grid);
		getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));
		
		ActionBar appBar = getSupportActionBar();
		appBar.setHomeButtonEnabled(true);
		appBar.setDisplayHomeAsUpEnabled(true);
		
		foldersChanged = false;
		folderStore = new StorageFileHelper(this);
		appSettings = new Settings(this);
		appSettings.ReloadAll();
		titleView = (TextView)findViewById(R.id.watch_folder_info_title);
		
		// The folder type may arrive under either key, and "foldertype" is checked first.
		Intent intent = getIntent();   
		folderType = intent.getStringExtra("foldertype");
		// The category screen passes the type under this key
		if (folderType == null)
			folderType = intent.getStringExtra("szFolderType");
		
		optionsIcon = (ImageView)findViewById(R.id.info_options);
        optionsIcon.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
               showFilterPopup(false, true);
            }
        });
		
		descriptionView = (TextView)findViewById(R.id.watch_folder_info_description);
		// The raw type string is the default description. Image, video and audio replace it below
		// and also set the title; any other type keeps this text and the layout's title.
		descriptionView.setText(folderType);
		folderStore.scanFolders(false, folderType);
		// folderType must be non-null here; if neither extra is set, equals throws
		// NullPointerException.
		if (folderType.equals("image"))
		{
			titleView.setText("Image folders");
			descriptionView.setText("Select target folders below and confirm as watch folders. " +
					"All new files created in these folders will be automatically added to send list and transferred to MobileSync Station when connected.");
		}
		else
		if (folderType.equals("video"))
		{
			titleView.setText("Video folders");
			descriptionView.setText("Select target folders below and confirm as watch folders. " +
					"All new files created in watch folders will be automatically added to send list and transferred to MobileSync Station when connected.");
		}
		else
		if (folderType.equals("audio"))
		{
			titleView.setText("Audio folders");
			descriptionView.setText("Select target folders below and confirm as watch folders. " +
					"All new files created in watch folders will be automatically added to send list and transferred to MobileSync Station when connected.");
		}
		
		// Drop entries that lie under the app's own storage root
		ArrayList<FileEntry2> removeList = new ArrayList<FileEntry2>();
		// Matches are collected first and removed in a second loop, because removing from the list
		// inside the for-each would throw ConcurrentModificationException.
		for (FileEntry2 fileEntry : (ArrayList<FileEntry2>) folderStore.items)
		{
			if (fileEntry.path.startsWith(appSettings.szDownloadFolderPath))
				removeList.add(fileEntry);
		}
		for (FileEntry2 fileEntry : removeList)
		{
			folderStore.items.remove(fileEntry);
		}
		removeList.clear();
		
		// folderList must be filled before the Done action can check selections against registered
		// folders.
		loadFolderList();

		if (folderStore.items != null)
		{
			gridView = folderGridView = (GridView) findViewById(R.id.watch_folder_grid);
	 
			gridColumnWidth = gridView.getWidth();
	 
			// The adapter is given folderStore.items itself, which is the same list the Done
			// action walks to read each entry's selected flag.
			folderAdapter = new CheckableFileAdapter(this, appSettings, folderStore, folderStore.items, gridColumnWidth);
			gridView.setAdapter(folderAdapter);
		}
	}

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{		
	    super.onResume();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	}
	
	/**
	 * Both handled cases end by returning the superclass result rather than true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
	    FileEntry2 fileEntry;
	    int targetCount = 0;
	    Boolean found = false;
	    
	    switch (item.getItemId())	    
	    {
	    	case android.R.id.home:
	        {
	            // Respond to the action bar's Up/Home button
	    	    Intent intent = new Intent(this, WatchFolderShowTypeGridActivity.class);
	    	    startActivity(intent);
	        }
	        // falls through: the current selections are committed as well
	    	
	    	case R.id.action_done_selections:
	        {
                // targetCount counts every selected entry, including ones skipped below for lying
                // directly in the download folder, so such a selection still opens the target
                // folders screen.
                targetCount = 0;	            
	            for (int i = 0; i < folderStore.items.size(); i++)
	            {
	                fileEntry = (FileEntry2)folderStore.items.get(i);
	                if (fileEntry.selected)
	                {
	                    targetCount++;	                    
	                	File element = new File(fileEntry.path);	                	
	                	// Each selected entry contributes its parent directory, not its own path.
	                	File folder = element.getParentFile();
	                	// Any exception from this comparison is ignored, and the entry is then
	                	// handled as if it did not match the download folder.
	                	try
	                	{
		                	if (folder.getAbsolutePath().equals(appSettings.oDownloadFolderPath.getAbsolutePath()))
		                		continue; // ignore files in root folder, only selected folders
	                	}
	                	catch(Exception ex)
	                	{
	                		
	                	}
	                	
	                	found = false;
	                	// folderList holds the registered folders plus those added earlier in this
	                	// loop, so several selected entries in the same folder add that folder
	                	// only once.
	                	for (int j = 0; j < folderList.size(); j++)
	                	{
	                		TargetFolderItem entry = (TargetFolderItem)folderList.get(j);
	                		if (entry.szFolderPath.equals(folder.getAbsolutePath()))
	                		{
	                			found = true;
	                			break;
	                		}
	                	}
	                	
	                	if (!found)
	                	{
		                	TargetFolderItem folderEntry = new TargetFolderItem();
		        			int lastSlash = 0;
		        			
		        			folderEntry.szFolderPath = folder.getAbsolutePath();
		        			lastSlash = folderEntry.szFolderPath.lastIndexOf('/');
		        			folderEntry.szTitle =  folderEntry.szFolderPath.substring(lastSlash + 1);
		        			folderEntry.iImgId = R.drawable.ic_action_folder_open_delta;
		        			folderEntry.bShowRemove = true;		        			
		        			folderEntry.bIsEnabled = false;
		        			folderList.add(folderEntry);
		        			// The three Settings lists are parallel and share an index, so each
		        			// new folder appends one path, the current time in milliseconds and
		        			// one enabled flag before saving.
		        			appSettings.alUploadFolderPath.add(folder.getAbsolutePath());
		        			appSettings.alUploadFolderLastCreateDate.add(new Date().getTime());
		        			appSettings.alUploadFolderIsEnabled.add(true);
		        			appSettings.SaveUploadFolderInfo();
		        			appSettings.SaveUploadFolderInfo();
	                	}
	                }
	            }
	            // If nothing is selected, no activity is started and this screen stays open.
	            if (targetCount > 0)
	            {
	            	Intent intent = new Intent(this, TargetFoldersActivity.class);
	    		    // These are the same extra key and value the category screen sends when it
	    		    // returns to the target folders screen.
	    		    intent.putExtra("TargetFolderType", "WatchFolder");
	    		    startActivity(intent);
	            }
	            break;
	        }
	        
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

}
