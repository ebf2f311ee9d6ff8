/*
 * Runs the category hub of the send flow. onCreate builds six SelectFolderType entries in a fixed
 * order and binds them to a GridAdapterSelectFolderType. A grid tap turns the tapped position into
 * the screen and extras for that category: Download and Others open SendFileExplorerActivity,
 * Images, Videos and Audio open ShowTargetFoldersGridActivity with a "foldertype" extra, and Apps
 * opens ShowAppsItemsActivity. Up starts MainActivity, while Back goes through NavUtils before the
 * default handling. A Handler that can restart MyService has its pending messages cleared on
 * resume and on destroy.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * Lets the user pick one of six send categories; a tap opens the next screen with the matching
 * folder type extra ("foldertype" for the grids, "szFolderType" for the newer screens).
 */
public class ShowFolderTypeGridActivity extends AppCompatActivity{

    /**
     * Helpers created in onCreate with this activity as context; the adapter and the restart
     * handler use them, so they are set only once onCreate has run.
     */
    private Util oUtil = null;
    private Settings oSettings = null;

    private GridView gvFileType = null;
    /**
     * Fixed to 150 in onCreate and handed to the adapter, which decides how the width is applied.
     */
    private int iGridCellWidth;
    private GridAdapterSelectFolderType oGridAdapterSelectFolderType;

    private TextView lblTitle = null;

    /**
     * Reset to false in each onCreate and set to true before every navigation away, including the
     * Download case that then stops on a missing folder.
     */
    private boolean bIsSwitchToAnotherActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file_type_grid);
        this.getWindow().getDecorView().setBackgroundColor(Color.rgb(255, 131, 93));

        // Show the Up button in the action bar.
        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme supplies no action bar, so these calls
        // need a theme that provides one.
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setTitle("Send files");

        bIsSwitchToAnotherActivity = false;

        oUtil = new Util(this);
        oSettings = new Settings(this);
        // Stored settings are loaded before oSettings is given to the adapter and read by the
        // restart handler.
        oSettings.ReloadAll();

        // Insertion order is the grid position order, from index 0 Download to 5 Others, and the
        // click switch relies on it; reordering one without the other opens the wrong screen.
        ArrayList<SelectFolderType> alFolderTypes = new ArrayList<>();
        SelectFolderType oSelectFolderType1 = new SelectFolderType("download", "Download", null);
        // Only Images and Videos get a third argument, the newest image or video file path found
        // by Util; the other four pass null.
        SelectFolderType oSelectFolderType2 = new SelectFolderType("image", "Images", oUtil.LatestImageFilePathInDevice());
        SelectFolderType oSelectFolderType3 = new SelectFolderType("video", "Videos", oUtil.LatestVideoFilePathInDevice());
        SelectFolderType oSelectFolderType4 = new SelectFolderType("audio", "Audio", null);
        SelectFolderType oSelectFolderType5 = new SelectFolderType("app", "Apps", null);
        SelectFolderType oSelectFolderType6 = new SelectFolderType("others", "Others", null);

        alFolderTypes.add(oSelectFolderType1);
        alFolderTypes.add(oSelectFolderType2);
        alFolderTypes.add(oSelectFolderType3);
        alFolderTypes.add(oSelectFolderType4);
        alFolderTypes.add(oSelectFolderType5);
        alFolderTypes.add(oSelectFolderType6);

        lblTitle = (TextView) findViewById(R.id.lblTitle);
        lblTitle.setText("Select category");

        gvFileType = (GridView) findViewById(R.id.gvFileType);
        iGridCellWidth = 150;
        oGridAdapterSelectFolderType = new GridAdapterSelectFolderType(this, oSettings, oUtil, alFolderTypes, iGridCellWidth);
        gvFileType.setAdapter(oGridAdapterSelectFolderType);
        gvFileType.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                bIsSwitchToAnotherActivity = true;
                // Lists cached by other screens (e.g. the gallery's slot 0) must not reach the opened screen.
                ListHolder.clear();
                Intent nextActivity;
                // position comes straight from the grid, so cases 0 to 5 match the six entries
                // added above, and any other position starts nothing.
                switch(position) {
                    case 0:
                        // When the public Downloads directory is null or does not exist, a long
                        // toast is shown and the method returns before any Intent is built, so the
                        // user stays on this screen; ListHolder has already been cleared by then.
                        File fileDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        if (fileDownloads == null) {
                            Toast.makeText(getApplicationContext(), "Download folder does not exist.", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            if (!fileDownloads.exists()) {
                                Toast.makeText(getApplicationContext(), "Download folder does not exist.", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, SendFileExplorerActivity.class);
                        // SendFileExplorerActivity reads "szFolderType" and "szActivityFrom"; this
                        // category hub plays the part of SendFileActivity there.
                        nextActivity.putExtra("szFolderType", "download");
                        nextActivity.putExtra("szActivityFrom", "SendFileActivity");
                        startActivity(nextActivity);
                        break;
                    case 1:
                        // Images, Videos and Audio share one folder grid screen, which reads
                        // "foldertype" to choose its folder query and title.
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, ShowTargetFoldersGridActivity.class);
                        nextActivity.putExtra("foldertype", "image");
                        startActivity(nextActivity);
                        break;
                    case 2:
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, ShowTargetFoldersGridActivity.class);
                        nextActivity.putExtra("foldertype", "video");
                        startActivity(nextActivity);
                        break;
                    case 3:
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, ShowTargetFoldersGridActivity.class);
                        nextActivity.putExtra("foldertype", "audio");
                        startActivity(nextActivity);
                        break;
                    case 4:
                        // Apps uses the same "szFolderType"/"szActivityFrom" pair as the explorer
                        // cases rather than "foldertype".
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, ShowAppsItemsActivity.class);
                        nextActivity.putExtra("szFolderType", "app");
                        nextActivity.putExtra("szActivityFrom", "SendFileActivity");
                        startActivity(nextActivity);
                        break;
                    case 5:
                        bIsSwitchToAnotherActivity = true;
                        nextActivity = new Intent(ShowFolderTypeGridActivity.this, SendFileExplorerActivity.class);
                        nextActivity.putExtra("szFolderType", "others");
                        nextActivity.putExtra("szActivityFrom", "SendFileActivity");
                        // Others browsing starts at the external storage root, passed as
                        // "szFolderPath"; the Download case passes no path.
                        nextActivity.putExtra("szFolderPath", Environment.getExternalStorageDirectory().getAbsolutePath());
                        startActivity(nextActivity);
                        break;
                }
            }
        });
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
        // Up starts MainActivity directly instead of using NavUtils and consumes the event by
        // returning true.
        if (id == android.R.id.home) {
            bIsSwitchToAnotherActivity = true;
            startActivity(new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        bIsSwitchToAnotherActivity = true;
        // navigateUpFromSameTask first opens the parent activity declared for this one in the
        // manifest, then super.onBackPressed finishes this activity.
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }

    /**
     * Acts only on a message whose what is 1 and only when Settings.CheckConnectParams passes: it
     * starts MyService and then finishAffinity closes every activity in this task. All other
     * messages are ignored.
     */
    private Handler mHandlerRestartService = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 && oSettings.CheckConnectParams()) {
                Intent intent = new Intent(ShowFolderTypeGridActivity.this, MyService.class);
                startService(intent);
                finishAffinity();
            }
        }
    };

    @Override
    protected void onResume() {
        // Drops any queued restart message so it cannot close the screen after the user has
        // returned to it.
        if (mHandlerRestartService != null) mHandlerRestartService.removeCallbacksAndMessages(null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clears pending messages so handleMessage never runs against a destroyed activity.
        if (mHandlerRestartService != null) mHandlerRestartService.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
