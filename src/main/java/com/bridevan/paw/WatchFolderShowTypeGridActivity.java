/*
 * Shows four media categories in a grid and sends each tap to the screen for that category. Image,
 * video and audio open the folder grid with the type under "szFolderType", while Others opens the
 * explorer activity instead. Back and the Up button both start TargetFoldersActivity with
 * TargetFolderType set to "WatchFolder". typeSelected is set to true on any tap or Up press.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class WatchFolderShowTypeGridActivity extends AppCompatActivity
{
	private StorageFileHelper folderStore = null;
	private Settings appSettings = null;
	private com.bridevan.paw.FileGridAdapter typeAdapter;
	private GridView typeGridView = null;
	private TextView titleView = null;
	private int gridColumnWidth;
	private boolean typeSelected = false;
	
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.watch_folder_category_menu, menu);
        return true;
    };
    
    /**
     * Starts the target folders screen before super.onBackPressed finishes this activity, so Back
     * leads to that screen.
     */
    public void onBackPressed()
    {
    	Intent intent = new Intent(this, TargetFoldersActivity.class);
	    intent.putExtra("TargetFolderType", "WatchFolder");
	    startActivity(intent);
    	super.onBackPressed();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.watch_folder_type_grid);
		getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));
		
		ActionBar appBar = getSupportActionBar();
		appBar.setHomeButtonEnabled(true);
		appBar.setDisplayHomeAsUpEnabled(true);
		
		typeSelected = false;
		folderStore = new StorageFileHelper(this);
		appSettings = new Settings(this);
		appSettings.ReloadAll();
		
		// The list order fixes the click positions (image 0, video 1, audio 2, others 3) and must
		// match the switch in the click listener; reordering one without the other sends taps to
		// the wrong screen.
		ArrayList typeList = new ArrayList<SelectFolderType>();
		// The image and video entries carry the newest path that folderStore reports for their
		// type; audio and others pass null.
		SelectFolderType imageItem = new SelectFolderType("image", "Images", folderStore.getLatestImagePath());
		SelectFolderType videoItem = new SelectFolderType("video", "Videos", folderStore.getLatestVideoPath());
		SelectFolderType audioItem = new SelectFolderType("audio", "Audio", null);
		SelectFolderType otherItem = new SelectFolderType("others", "Others", null);
		typeList.add(imageItem);
		typeList.add(videoItem);
		typeList.add(audioItem);
		typeList.add(otherItem);
		
		titleView = (TextView)findViewById(R.id.type_title_text);
		titleView.setText("Select category");
		
		typeGridView = (GridView)findViewById(R.id.type_grid);
		typeAdapter = new FileGridAdapter(this, appSettings, folderStore, typeList, gridColumnWidth);
		typeGridView.setAdapter(typeAdapter);
		typeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
		    {
		    	typeSelected = true;
		    	// A position outside 0 to 3 matches no case, so nothing is started.
		    	switch(position)
		    	{
		    	case 0:
		    	{
		    		Intent intent = new Intent(WatchFolderShowTypeGridActivity.this, WatchFolderShowFoldersGridActivity.class);
	                // The folder grid reads this key only when "foldertype" is absent.
	                intent.putExtra("szFolderType", "image");
	                startActivity(intent);
	                break;
		    	}
		    	
		    	case 1:
		    	{
		    		Intent intent = new Intent(WatchFolderShowTypeGridActivity.this, WatchFolderShowFoldersGridActivity.class);
	                intent.putExtra("szFolderType", "video");
	                startActivity(intent);
	                break;
		    	}
		    	
		    	case 2:
		    	{
		    		Intent intent = new Intent(WatchFolderShowTypeGridActivity.this, WatchFolderShowFoldersGridActivity.class);
	                intent.putExtra("szFolderType", "audio");
	                startActivity(intent);
	                break;
		    	}
		    	
		    	case 3:
		    	{
		    		typeSelected = true;
		    		// Others goes to a different activity but uses the same extra key.
		    		Intent intent = new Intent(WatchFolderShowTypeGridActivity.this, WatchFolderExplorerActivity.class);
	                intent.putExtra("szFolderType", "others");
	                startActivity(intent);
		    		break;
		    	}
		    	
		    	}		        
		    }
		});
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{		
	    switch (item.getItemId())	    
	    {
	    	case android.R.id.home:
	        {
	            // Respond to the action bar's Up/Home button
	    	    typeSelected = true;
	    	    // Unlike onBackPressed, this starts the target folders screen without finishing
	    	    // this activity, and it returns true to mark the item as handled.
	    	    Intent intent = new Intent(this, TargetFoldersActivity.class);
	    		intent.putExtra("TargetFolderType", "WatchFolder");
	    	    startActivity(intent);
	            return true;
	        }

	        default:
	            return super.onOptionsItemSelected(item);
	    }	    
	}
}
