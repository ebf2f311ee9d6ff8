/*
 * Acts as the hub for choosing what to send. Three expandable cards hold recent-file filters,
 * category and Downloads shortcuts, and a list of storage volumes; each button or row starts
 * another activity, passing extras that tell it what to show. The storage list is built from
 * helper.volumes into the public items list. A local broadcast receiver rebuilds that list and
 * resizes the ListView when a mount or eject notice arrives. Each card's expanded state is read
 * from Settings in onCreate and saved on pause and on back press. onCreate sets helper, settings
 * and storageList before loadStorageList runs, registers the receiver last, and onDestroy removes
 * it.
 */
package com.bridevan.paw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.rendanix.expandcollapsecardview.ExpandCollapseCard;

import java.io.File;
import java.util.ArrayList;

public class SendFileActivity extends AppCompatActivity implements com.rendanix.expandcollapsecardview.ExpandCollapseListener {
	public StorageFileHelper helper = null;
	public Settings settings = null;
	private ListView	storageList = null;
	/**
	 * Filled by loadStorageList with one FileEntry per volume, in volume index order.
	 * StorageListAdapter receives only this activity, not the list.
	 */
	public ArrayList	items = new ArrayList();
	
	private ExpandCollapseCard recentCard, categoryCard, storageCard;

	/**
	 * In-process broadcast registry; it stays null until the end of onCreate, and onDestroy checks
	 * for that.
	 */
	private androidx.localbroadcastmanager.content.LocalBroadcastManager registry;
	/**
	 * Acts only on the app's receive_broadcast action whose ACTION_MEDIA extra is the mount or
	 * eject value. Both cases reload the volumes, rebuild the list and resize it; a missing extra
	 * or any other value is ignored.
	 */
	private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String receiveAction=intent.getAction();
			if (receiveAction.equals("com.bridevan.paw.receive_broadcast")) {
				String mediaIntent = intent.getStringExtra("ACTION_MEDIA");
				if (mediaIntent!=null) {
					if(mediaIntent.equals("ACTION_MEDIA_MOUNTED")) {
						// storage mounts, refresh volumes
						helper.volumes.reload();

						// refresh list and resize.
						loadStorageList();
						resizeListToContent();
					} else if(mediaIntent.equals("ACTION_MEDIA_EJECT")) {
						// storage unmounts, refresh volumes
						helper.volumes.reload();

						// refresh list and resize.
						loadStorageList();
						resizeListToContent();
					}
				}
			}
		}
	};

	/**
	 * Sets the ListView to a fixed height equal to the sum of its rows plus the dividers between
	 * them. Each row is created fresh with getView and measured with unspecified specs (0, 0). For
	 * example, three rows of 120 px with a 2 px divider give 360 + 2*2 = 364. Any exception is
	 * swallowed, and the height is then left as it was.
	 */
	private void resizeListToContent() {
		int totalHeight=0;
		try {
			Adapter adapter = storageList.getAdapter();
			if (adapter != null) {
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					View item = adapter.getView(i, null, storageList);
					item.measure(0, 0);
					totalHeight += item.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = storageList.getLayoutParams();
				// count rows have count - 1 dividers between them.
				int totalDividerSize = storageList.getDividerHeight() * (count - 1);
				params.height = totalHeight + totalDividerSize;
				storageList.setLayoutParams(params);
				storageList.requestLayout();
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * Clears and reuses the existing list object when there is one, so anything holding a
	 * reference sees the new contents. A new adapter is created on every call and the click
	 * listener is attached again.
	 */
	private void loadStorageList() {
		if(items==null) {
			items = new ArrayList();
		} else {
			items.clear();
		}

		String path="", name="", space="";
		for(int i=0;i<helper.volumes.volumes.size();i++) {
			StorageVolume2 v=helper.volumes.getVolume(i);
			path=v.path;
			name=helper.volumes.getDisplayName(path);
			
			space="";
			// Free-space text is only built when free space is known (>= 0) and total space is
			// positive, which also keeps the division away from zero; otherwise the text stays
			// blank.
			if( v.freeBytes>=0 && v.totalBytes>0 ) {
				// The product is computed in long and rounded, e.g. 16 GiB free of 64 GiB gives
				// 1600/64 = 25, and 1 of 3 bytes gives 33.3, which rounds to 33.
				long percent=Math.round( (double)(v.freeBytes*100L)/v.totalBytes );
				space="Free: "+StorageFileHelper.formatFileSize(v.freeBytes)+"/"+StorageFileHelper.formatFileSize(v.totalBytes)+" ("+percent+"%)";
			}
			
			FileEntry e = new FileEntry(space, name, true);
			items.add(e);
		}

		StorageListAdapter adapter = new StorageListAdapter(this);
		storageList.setAdapter(adapter);
		storageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// The row index is used as a volume index, which holds because the rows were built
				// in volume order. Index 0 opens as storage_internal and every other index as
				// storage_removable; the extras are otherwise the same.
				StorageVolume2 v = helper.volumes.getVolume(index);
				if(index==0) {
					Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
					i1.putExtra("szActivityFrom", "SendFileActivity");
					i1.putExtra("szFolderType", "storage_internal");
					i1.putExtra("szFolderPath", v.path);
					i1.putExtra("iStorageIndex", index);
					SendFileActivity.this.startActivity(i1);
				} else {
					Intent i2 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
					i2.putExtra("szActivityFrom", "SendFileActivity");
					i2.putExtra("szFolderType", "storage_removable");
					i2.putExtra("szFolderPath", v.path);
					i2.putExtra("iStorageIndex", index);
					SendFileActivity.this.startActivity(i2);
				}
			}
		});
	}

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_send);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.darkerHeaderColor));

		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		helper = new StorageFileHelper(this);
		settings = new Settings(this);
		settings.ReloadAll();
		// The helper is given this same Settings instance, so both work from one loaded copy.
		helper.settings = settings;

		recentCard = (ExpandCollapseCard) findViewById(R.id.recent_layout);
		recentCard.setListener(this);
		recentCard.setCardBackgroundColor(getResources().getColor(R.color.darkerHeaderColor));
		recentCard.setTitleBackground(R.drawable.folder_send_bg);
		recentCard.setTitleText("Send Recent files");
		recentCard.setTitleTextColor(getResources().getColor(R.color.title));

		categoryCard = (ExpandCollapseCard) findViewById(R.id.category_layout);
		categoryCard.setListener(this);
		categoryCard.setCardBackgroundColor(getResources().getColor(R.color.darkerHeaderColor));
		categoryCard.setTitleBackground(R.drawable.folder_send_bg);
		categoryCard.setTitleText("Send files by Category");
		categoryCard.setTitleTextColor(getResources().getColor(R.color.title));
		
		storageCard = (ExpandCollapseCard) findViewById(R.id.storage_layout);
		storageCard.setListener(this);
		storageCard.setCardBackgroundColor(getResources().getColor(R.color.darkerHeaderColor));
		storageCard.setTitleBackground(R.drawable.folder_send_bg);
		storageCard.setTitleText("Send Storage files");
		storageCard.setTitleTextColor(getResources().getColor(R.color.title));

		// Restores each card's expanded state as last saved by onPause or onBackPressed.
		if(settings.recentExpanded) 
			recentCard.expand(recentCard.getChildView());
			
		if(settings.categoryExpanded) 
			categoryCard.expand(categoryCard.getChildView());
			
		if(settings.storageExpanded) 
			storageCard.expand(storageCard.getChildView());
		
		final Button recentAllBtn = (Button)findViewById(R.id.recent_all_btn);
		final Button recentImgBtn = (Button)findViewById(R.id.recent_image_btn);
		final Button recentVidBtn = (Button)findViewById(R.id.recent_video_btn);
		final Button recentAudBtn = (Button)findViewById(R.id.recent_audio_btn);
		final Button recentDocBtn = (Button)findViewById(R.id.recent_doc_btn);
		final Button recentOthBtn = (Button)findViewById(R.id.recent_others_btn);
		final Button categoryImgBtn = (Button)findViewById(R.id.category_image_btn);
		final Button categoryVidBtn = (Button)findViewById(R.id.category_video_btn);
		final Button categoryAudBtn = (Button)findViewById(R.id.category_audio_btn);
		final Button categoryDocBtn = (Button)findViewById(R.id.category_doc_btn);
		final Button downloadBtn = (Button)findViewById(R.id.downloads_btn);
		final Button appsBtn = (Button)findViewById(R.id.apps_btn);
		
		// INVISIBLE keeps the apps button's space in the layout while hiding it; a listener is
		// still attached below.
		appsBtn.setVisibility(View.INVISIBLE);

		// Each recent-file button opens SendFileExplorerActivity with only a recent_* folder type,
		// sending no path or storage index.
		recentAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_all");
				SendFileActivity.this.startActivity(i1);
			}
		});

		recentImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_image");
				SendFileActivity.this.startActivity(i1);
			}
		});

		recentVidBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_video");
				SendFileActivity.this.startActivity(i1);
			}
		});

		recentAudBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_audio");
				SendFileActivity.this.startActivity(i1);
			}
		});

		recentDocBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_document");
				SendFileActivity.this.startActivity(i1);
			}
		});

		recentOthBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "recent_others");
				SendFileActivity.this.startActivity(i1);
			}
		});

		// Category buttons open ShowTargetFoldersActivity instead, passing a plain media type
		// string.
		categoryImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, ShowTargetFoldersActivity.class);
				i1.putExtra("szActivityFrom", "SendFileActivity");
				i1.putExtra("szFolderType", "image");
				SendFileActivity.this.startActivity(i1);
			}
		});

		categoryVidBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i2 = new Intent(SendFileActivity.this, ShowTargetFoldersActivity.class);
				i2.putExtra("szActivityFrom", "SendFileActivity");
				i2.putExtra("szFolderType", "video");
				SendFileActivity.this.startActivity(i2);
			}
		});

		categoryAudBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i3 = new Intent(SendFileActivity.this, ShowTargetFoldersActivity.class);
				i3.putExtra("szActivityFrom", "SendFileActivity");
				i3.putExtra("szFolderType", "audio");
				SendFileActivity.this.startActivity(i3);
			}
		});

		categoryDocBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i4 = new Intent(SendFileActivity.this, ShowTargetFoldersActivity.class);
				i4.putExtra("szActivityFrom", "SendFileActivity");
				i4.putExtra("szFolderType", "document");
				SendFileActivity.this.startActivity(i4);
			}
		});

		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A snackbar is shown if the public Downloads directory is null or doesn't exist.
				// Otherwise it is opened like a storage root, with folder type download and
				// storage index 0.
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				if (dir==null) {
					StorageFileHelper.showSnackbar(SendFileActivity.this.findViewById(android.R.id.content), "Download folder does not exist.");
				} else {
					if(!dir.exists()) {
						StorageFileHelper.showSnackbar(SendFileActivity.this.findViewById(android.R.id.content), "Download folder does not exist.");
					} else {
						Intent intent = new Intent(SendFileActivity.this, SendFileExplorerActivity.class);
						intent.putExtra("szFolderType", "download");
						intent.putExtra("szFolderPath", dir.getAbsolutePath());
						intent.putExtra("iStorageIndex", 0);
						intent.putExtra("szActivityFrom", "SendFileActivity");
						SendFileActivity.this.startActivity(intent);
					}
				}
			}
		});


		appsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i1 = new Intent(SendFileActivity.this, ShowAppsItemsActivity.class);
				i1.putExtra("szFolderType", "app");
				i1.putExtra("szActivityFrom", "SendFileActivity");
				SendFileActivity.this.startActivity(i1);
			}
		});

		// Must be assigned before loadStorageList, which sets this view's adapter.
		storageList=(ListView) findViewById(R.id.file_list);
		loadStorageList();
		
		// Registered after the first list load, since the receiver rebuilds the list on
		// storageList.
		registry = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
		IntentFilter recvIntentFilter = new IntentFilter();
		recvIntentFilter.addAction("com.bridevan.paw.receive_broadcast");
		registry.registerReceiver(storageReceiver, recvIntentFilter);
	}


    @Override 
	public void onExpandChanged(boolean mgroupState) {
	}
	
	/**
	 * Saves card states as onPause does, then starts MainActivity without calling super, so the
	 * default finish on back does not happen here.
	 */
	@Override 
	public void onBackPressed() {
		settings.recentExpanded=recentCard.isExpanded();
		settings.categoryExpanded=categoryCard.isExpanded();
		settings.storageExpanded=storageCard.isExpanded();
		settings.save();
		
		startActivity(new Intent(this, MainActivity.class));
	}

	protected void onDestroy() {
		// Guards the case where onCreate ended before the receiver was registered.
		if (registry != null) {
			registry.unregisterReceiver(storageReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Saves after super.onPause, so the card states are stored whenever the screen leaves the
	 * foreground.
	 */
	protected void onPause() {
		super.onPause();
		settings.recentExpanded=recentCard.isExpanded();
		settings.categoryExpanded=categoryCard.isExpanded();
		settings.storageExpanded=storageCard.isExpanded();
		settings.save();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Inflates no menu; it only resizes the storage list to its rows when the options menu is
	 * created.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		resizeListToContent();
		return true;
	}
}
