/*
 * Backs a checkbox list of folder entries from which the user picks files to send. getView builds
 * a fresh row for each position from the shared alFolderExplorerListItem list. A checkbox click
 * flips that item's bIsChecked, refreshes the list, and recounts through GuiUpdateActivity, which
 * greys or lights icoAddFile and writes the count into lblTotalSelected. Image, video and APK rows
 * decode a cached bitmap from MSACache under the app files directory when one exists; otherwise
 * they show a placeholder and start a ThumbnailTask from LoadImage. On the thread-pool path,
 * iLoaderCount is raised under oLock before each task starts and lowered in that task's
 * onPostExecute.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterP2pSendFile extends ArrayAdapter<String> {

    //---member variables---
    private final Activity oContext;
    private Util oUtil = null;
    private Settings oSettings = null;

    /**
     * Reassigned on every getView call, so after the list is drawn it points at the checkbox of
     * the most recently built row.
     */
    private CheckBox chkSelected = null;
    private String szFolderPath = null;
    private TextView lblFolderPath = null;
    /**
     * Written by GuiUpdateActivity: it shows the checked count in parentheses, or is emptied when
     * nothing is checked.
     */
    private TextView lblTotalSelected = null;
    /**
     * Switched by GuiUpdateActivity between the grey add-file image (nothing checked) and the
     * normal one (at least one checked).
     */
    private ImageView icoAddFile = null;
    /**
     * A row click that unchecks an item also unticks this box, so select-all does not stay ticked
     * while some item is deselected.
     */
    private CheckBox chkSelectAll = null;

    public final Object oLock = new Object();
    /**
     * Number of thumbnail tasks started and not yet finished; getView raises it before starting a
     * task and each task's onPostExecute lowers it, both inside oLock.
     */
    public int iLoaderCount = 0;

    /**
     * Created on the first LoadImage call and then reused by every thumbnail task this adapter
     * starts.
     */
    private StorageFileHelper oFileHelper = null;

    /**
     * Thumbnail loader for one row: a ThumbnailTask that frees its iLoaderCount slot when it is done.
     */
    private ThumbnailTask LoadImage(ImageView oImageView) {
        if (oFileHelper == null) oFileHelper = new StorageFileHelper(oContext);
        // Anonymous subclass so that a finished task gives back its slot; super runs first so
        // ThumbnailTask's own result handling completes before the count drops.
        return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                synchronized (oLock) { iLoaderCount--; }
            }
        };
    }

    //---constructor---
    public ListAdapterP2pSendFile(Activity context, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItem, CheckBox chkSelectAll, TextView lblFolderPath, String szFolderPath, TextView lblTotalSelected, ImageView icoAddFile) {
        // The layout given to the base class is the same one getView inflates; getCount and
        // getView read the item list passed here rather than the base adapter's String items.
        super(context, R.layout.folder_explorer_checkbox_list_item);
        this.oContext = context;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        // Kept by reference, so checkbox clicks change the caller's items directly.
        this.alFolderExplorerListItem = alFolderExplorerListItem;
        this.szFolderPath = szFolderPath;
        this.lblFolderPath = lblFolderPath;
        this.lblTotalSelected = lblTotalSelected;
        this.chkSelectAll = chkSelectAll;
        this.icoAddFile = icoAddFile;
    }

    /**
     * Indexed by getCount, getView and GuiUpdateActivity, so it must be set to a non-null list
     * before the adapter is shown.
     */
    public ArrayList<FolderExplorerListItem> alFolderExplorerListItem = null;

    @Override
    public int getCount() {
        return alFolderExplorerListItem.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        //---inflate the row with the owning activity's inflater---
        LayoutInflater inflater = oContext.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is not used, so each
        // row is built only from its item's current fields.
        View rowView = inflater.inflate(R.layout.folder_explorer_checkbox_list_item, null, true);

        chkSelected = (CheckBox) rowView.findViewById(R.id.checkBox);
        // The checked state is restored from the item, so it survives the row being rebuilt after
        // notifyDataSetChanged.
        chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);

        ImageView iconFile = (ImageView) rowView.findViewById(R.id.iconfile);
        TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);
        ImageView iconIsVideo = (ImageView) rowView.findViewById(R.id.iconIsVideo);

        // The video badge starts hidden on every row and is shown only in the video branch below.
        iconIsVideo.setVisibility(View.INVISIBLE);
        txtPath.setTextColor(Color.rgb(255, 255, 255));
        txtPath.setText(alFolderExplorerListItem.get(position).szItemDisplayName);

        chkSelected.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The listener captures position, so it flips the item this row was built for; for
                // example, clicking row 3 changes item 3's bIsChecked from false to true.
                alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;

                // Redraws the list so every visible row rebuilds its checkbox from the updated
                // flags.
                notifyDataSetChanged();

                // Recounts after the toggle so the count label and the add icon match the new
                // selection.
                GuiUpdateActivity();

                if(alFolderExplorerListItem.get(position).bIsChecked == false){
                    chkSelectAll.setChecked(false);
                }
            }
        });

        // Directories get a folder icon; the ../ entry has its checkbox hidden so the parent
        // folder cannot be selected.
        if (alFolderExplorerListItem.get(position).bItemIsDirectory == true) {

            //---DIRECTORY and is PARENT FOLDER ../---
            if (alFolderExplorerListItem.get(position).szItemDisplayName == "../") {
                iconFile.setImageResource(R.drawable.folder_parent_64x64);
                chkSelected.setVisibility(View.INVISIBLE);
            }
            //---DIRECTORY---
            else {
                iconFile.setImageResource(R.drawable.folder_64x64);
                chkSelected.setVisibility(View.VISIBLE);
            }

        }
        //---IS FILE---
        else {

            chkSelected.setVisibility(View.VISIBLE);

            // The type checks and cache lookups below use only the file's name part, except the
            // APK check, which receives the full path.
            File file = new File(alFolderExplorerListItem.get(position).szItemFullPath);

            //---IS IMAGE---
            if (oUtil.IsImageFile(file.getName()) == true) {

                //---cached thumbnail for the item---
                File imagesFolder = new File(oContext.getFilesDir(), "MSACache/" + file.getName());

                // A cached thumbnail with the same file name is decoded directly and no task
                // starts; for /sdcard/DCIM/a.jpg the lookup is MSACache/a.jpg in the files
                // directory.
                if (imagesFolder.exists()) {

                    //---create a File object for the image item file---
                    File imgFile = new File(imagesFolder.getAbsolutePath());
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    iconFile.setImageBitmap(myBitmap);

                } else {

                    // The placeholder stays until a task finishes, and the tag records the path
                    // this ImageView is waiting on.
                    iconFile.setImageResource(R.drawable.file_image_128x128);
                    iconFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    // executeOnExecutor is available from Honeycomb on; older versions fall back
                    // to plain execute.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        //---Used to stop the LoadImage call from painting items while they are flinging---
                        if (((MainActivity)oContext).iListViewScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){

                            //---Used to limit the number of concurrent LoadImage tasks---
                            if (iLoaderCount < 50){

                                // The increment and the start happen together under oLock; with
                                // the limit at 50, a row that needs a thumbnail while 50 tasks are
                                // running keeps its placeholder.
                                synchronized (oLock){

                                    iLoaderCount++;
                                    LoadImage(iconFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    } else {

                        // Starts on the default executor, with neither the fling check nor the
                        // 50-task limit.
                        LoadImage(iconFile).execute();
                    }
                }

            }
            //---IS VIDEO---
            else if (oUtil.IsVideoFile(file.getName()) == true) {

                iconIsVideo.setVisibility(View.VISIBLE);
                // Raised above the thumbnail so the badge stays visible over the decoded bitmap.
                iconIsVideo.bringToFront();

                //---cached thumbnail for the item---
                File imagesFolder = new File(oContext.getFilesDir(), "MSACache/" + file.getName());

                // The same cache lookup as for images, keyed by the video's file name.
                if (imagesFolder.exists()) {

                    //---create a File object for the image item file---
                    File imgFile = new File(imagesFolder.getAbsolutePath());
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    iconFile.setImageBitmap(myBitmap);

                } else {

                    iconFile.setImageResource(R.drawable.file_video_128x128);
                    iconFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    // Unlike the image branch, video thumbnails start even while the list is
                    // flinging; only the 50-task limit applies.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        //---Used to limit the number of concurrent LoadImage tasks---
                        if (iLoaderCount < 50){

                            synchronized (oLock){

                                iLoaderCount++;
                                LoadImage(iconFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {

                        LoadImage(iconFile).execute();
                    }
                }

            }
            //---IS APK---
            else if (oUtil.IsAPKFile(alFolderExplorerListItem.get(position).szItemFullPath) == true) {

                //---cached icon for the item---
                File imagesFolder = new File(oContext.getFilesDir(), "MSACache/" + file.getName() + ".png");

                // APK icons are cached under the file name plus .png, so app.apk looks for
                // MSACache/app.apk.png.
                if (imagesFolder.exists()) {

                    //---create a File object for the image item file---
                    File imgFile = new File(imagesFolder.getAbsolutePath());
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    iconFile.setImageBitmap(myBitmap);

                } else {

                    // The image placeholder is shown until the APK icon is loaded.
                    iconFile.setImageResource(R.drawable.file_image_128x128);
                    iconFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                        //---Used to limit the number of concurrent LoadImage tasks---
                        if (iLoaderCount < 50){

                            synchronized (oLock){

                                iLoaderCount++;
                                LoadImage(iconFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {

                        LoadImage(iconFile).execute();
                    }
                }
            }
            //---IS AUDIO---
            else if (oUtil.IsAudioFile(file.getName()) == true) {
                // The remaining types only get a fixed icon and start no loading; the checks run
                // in order and the first match wins.
                iconFile.setImageResource(R.drawable.file_audio_128x128);
            }
            //---IS TEXT---
            else if (oUtil.IsTextFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_txt_128x128);
            }
            //---IS ACROBAT/PDF FILE---
            else if (oUtil.IsAcrobatFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_pdf_128x128);
            }
            //---IS POWERPOINT FILE---
            else if (oUtil.IsMSPowerpointFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_ppt_128x128);
            }
            //---IS EXCEL FILE---
            else if (oUtil.IsMSExcelFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_excel_128x128);
            }
            //---IS WORD FILE---
            else if (oUtil.IsMSWordFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_word_128x128);
            }
            //---IS ZIP/ARCHIVE FILE---
            else if (oUtil.IsArchiveFile(file.getName()) == true) {
                iconFile.setImageResource(R.drawable.file_archive_128x128);
            }
            //---UNKNOWN---
            else {
                // Any file that matches none of the checks above gets the blank icon.
                iconFile.setImageResource(R.drawable.file_blank_128x128);
            }
        }

        return rowView;
    }

    /**
     * Counts checked items across the whole list on each call; for example, 3 checked items light
     * the add icon and show (3), while none greys the icon and clears the label.
     */
    private void GuiUpdateActivity() {

        long lSelectedCounter = 0;
        for(FolderExplorerListItem item : alFolderExplorerListItem){
            if(item.bIsChecked == true){
                lSelectedCounter++;
            }
        }

        //---no items selected---
        if(lSelectedCounter == 0)
        {
            icoAddFile.setImageResource(R.drawable.add_file_grey_64);
            lblTotalSelected.setText("");
        }
        //---at least one item selected---
        else if(lSelectedCounter >= 1)
        {
            icoAddFile.setImageResource(R.drawable.add_file_64);
            lblTotalSelected.setText("(" + String.valueOf(lSelectedCounter) + ")");
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids shift when items are inserted or removed.
        return (long) position;
    }
}
