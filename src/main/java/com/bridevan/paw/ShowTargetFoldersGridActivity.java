/*
 * Lists the media folders of one category and opens the contents of the folder the user picks.
 * onCreate reads the "foldertype" extra, asks Util to load image, video or audio folders in the
 * order given by bShowRemovableItemsFirst, and binds oUtil.alTargetFolders to a
 * GridAdapterShowTargetFolders. The sort icon flips that setting, reloads the same category,
 * refreshes the grid and stores the new value. A folder tap passes that folder's parent id, name,
 * containing path, type and item count to ShowFolderItemsGridActivity.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NavUtils;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ShowTargetFoldersGridActivity extends AppCompatActivity {

    private Util oUtil = null;
    private Settings oSettings = null;

    /**
     * Taken from the "foldertype" extra and must be non-null, since onCreate and the sort listener
     * call equals on it.
     */
    private String szFolderType = null;

    private TextView lblFolderType = null;
    private ImageView icoSort = null;
    private GridView gvTargetFolders = null;
    private int iGridCellWidth;
    private GridAdapterShowTargetFolders oGridAdapterShowTargetFolders;

    private boolean bIsSwitchToAnotherActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_target_folders_grid);
        this.getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        bIsSwitchToAnotherActivity = false;

        oUtil = new Util(this);
        oSettings = new Settings(this);
        oSettings.ReloadAll();

        Intent nextActivity = getIntent();
        szFolderType = nextActivity.getStringExtra("foldertype");

        lblFolderType = (TextView) findViewById(R.id.lblFolderType);
        // Shows the raw type at first; the branches below replace it with a prompt for image,
        // video and audio, and any other value leaves both this text and the title unchanged.
        lblFolderType.setText(szFolderType);

        icoSort = (ImageView) findViewById(R.id.icoSort);
        icoSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is flipped before the reload so the query uses the new order, and it is
                // saved under "bShowRemovableItemsFirst" only after the grid has been refreshed.
                oSettings.bShowRemovableItemsFirst = !oSettings.bShowRemovableItemsFirst;
                if (szFolderType.equals("image")) {
                    oUtil.GetAllImagefolders(true, oSettings.bShowRemovableItemsFirst);
                } else if(szFolderType.equals("video")) {
                    oUtil.GetAllVideofolders(true, oSettings.bShowRemovableItemsFirst);
                } else if(szFolderType.equals("audio")) {
                    oUtil.GetAllAudiofolders(true, oSettings.bShowRemovableItemsFirst);
                }
                // The adapter exists only if alTargetFolders was non-null during onCreate, so this
                // null check keeps the toggle from failing on an empty screen.
                if (oGridAdapterShowTargetFolders != null) oGridAdapterShowTargetFolders.notifyDataSetChanged();
                oSettings.SetBolValue("bShowRemovableItemsFirst", oSettings.bShowRemovableItemsFirst);
            }
        });

        // Every category passes true as the first argument; what that argument controls is defined
        // in Util.
        if (szFolderType.equals("image")) {
            oUtil.GetAllImagefolders(true, oSettings.bShowRemovableItemsFirst);
            setTitle("Images");
            lblFolderType.setText("Select image folder");
        } else if(szFolderType.equals("video")) {
            oUtil.GetAllVideofolders(true, oSettings.bShowRemovableItemsFirst);
            setTitle("Videos");
            lblFolderType.setText("Select video folder");
        } else if(szFolderType.equals("audio")) {
            oUtil.GetAllAudiofolders(true, oSettings.bShowRemovableItemsFirst);
            setTitle("Audio");
            lblFolderType.setText("Select audio folder");
        }

        // When Util leaves alTargetFolders null, no adapter or click listener is attached and the
        // grid stays empty.
        if (oUtil.alTargetFolders != null) {
            gvTargetFolders = (GridView) findViewById(R.id.gvTargetFolders);
            iGridCellWidth = 150;
            oGridAdapterShowTargetFolders = new GridAdapterShowTargetFolders(this, oSettings, oUtil, oUtil.alTargetFolders, iGridCellWidth);
            gvTargetFolders.setAdapter(oGridAdapterShowTargetFolders);
            gvTargetFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent nextActivity = new Intent(getBaseContext(), ShowFolderItemsGridActivity.class);
                    // position indexes alTargetFolders directly, which is correct only while the
                    // adapter shows that list in its own order.
                    nextActivity.putExtra("parentid", oUtil.alTargetFolders.get(position).lParentId);
                    nextActivity.putExtra("foldername", oUtil.alTargetFolders.get(position).szFolderName);
                    // Sends the directory that contains szFullPath: File.getParent drops the last
                    // path element, so "/sdcard/DCIM/Camera/a.jpg" becomes "/sdcard/DCIM/Camera",
                    // and a path with no separator gives null.
                    nextActivity.putExtra("folderpath", new File(oUtil.alTargetFolders.get(position).szFullPath).getParent());
                    nextActivity.putExtra("foldertype", szFolderType);
                    nextActivity.putExtra("itemcount", oUtil.alTargetFolders.get(position).lItemCount);
                    startActivity(nextActivity);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_folder_type_select_grid, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // After navigating up, the method still returns super's result rather than true.
            bIsSwitchToAnotherActivity = true;
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        bIsSwitchToAnotherActivity = true;
        // Back starts the category hub explicitly, and super.onBackPressed then finishes this
        // screen.
        startActivity(new Intent(this, ShowFolderTypeGridActivity.class));
        super.onBackPressed();
    }

    private Handler mHandlerRestartService = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On what 1 with connection parameters that pass the check, the handler starts
            // MyService and closes all activities in this task.
            if (msg.what == 1 && oSettings.CheckConnectParams()) {
                Intent intent = new Intent(ShowTargetFoldersGridActivity.this, MyService.class);
                startService(intent);
                finishAffinity();
            }
        }
    };

    @Override
    protected void onResume() {
        // Removes queued restart messages before the screen becomes active again.
        if (mHandlerRestartService != null) mHandlerRestartService.removeCallbacksAndMessages(null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are discarded so none is delivered after destruction.
        if (mHandlerRestartService != null) mHandlerRestartService.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
