package com.bridevan.paw;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Rows come from alFolderExplorerListItem, not from ArrayAdapter's own storage, because super gets
 * no array. That is why getCount and getItemId are overridden.
 */
public class ListAdapterSendFolder extends ArrayAdapter<String>
{
    private final Activity                    oContext;
    public  ArrayList<FolderExplorerListItem> alFolderExplorerListItem;

    private Util     oUtil        = null;
    private StorageFileHelper oFileHelper = null;
    private Settings oSettings    = null;
    private CheckBox chkSelected = null;
    private String   szFolderPath = null;
    private TextView lblFolderPath = null;
    private TextView lblTotalSelected = null;

    public final Object oLock = new Object();

    public int iLoaderCount = 0;

    /**
     * The list is kept by reference, so checkbox toggles write straight into the caller's items.
     */
    public ListAdapterSendFolder(Activity oContext, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItem, TextView lblFolderPath, String szFolderPath, TextView lblTotalSelected)
    {
        super(oContext, R.layout.folder_explorer_checkbox_list_item);

        this.oContext                = oContext;
        this.oSettings               = oSettings;
        this.oUtil                   = oUtil;
        this.oFileHelper = new StorageFileHelper(oContext);
        this.alFolderExplorerListItem= alFolderExplorerListItem;
        this.szFolderPath            = szFolderPath;
        this.lblFolderPath           = lblFolderPath;
        this.lblTotalSelected        = lblTotalSelected;
    }

    @Override
    public int getCount(){
        // The count follows the shared list, so the caller's changes show after
        // notifyDataSetChanged.
        return alFolderExplorerListItem.size();
    }

    @Override
    public long getItemId(int iPosition){
        // A row's id is simply its position.
        return iPosition;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent){

        View lrView             = oContext.getLayoutInflater().inflate(R.layout.folder_explorer_checkbox_list_item, null, true);
        chkSelected = (CheckBox)lrView.findViewById(R.id.checkBox);

        // The checkbox is set from the model before any listener is attached, so setting it here
        // triggers no toggle.
        chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);;

        ImageView imgIcon       = (ImageView)lrView.findViewById(R.id.iconfile);
        TextView  lblFolderName = (TextView)lrView.findViewById(R.id.txtPath);
        ImageView imgIconIsVideo= (ImageView)lrView.findViewById(R.id.iconIsVideo);

        // The video badge starts hidden; only the video branch below shows it.
        imgIconIsVideo.setVisibility(View.INVISIBLE);

        lblFolderName.setTextColor(Color.rgb(255,255,255));
        lblFolderName.setText(alFolderExplorerListItem.get(position).szItemDisplayName);

        chkSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Only directories toggle. File rows hide their checkbox, so their flag is never
                // changed here.
                if(alFolderExplorerListItem.get(position).bItemIsDirectory){
                    //Force updating of the flag.
                    alFolderExplorerListItem.get(position).bIsChecked = (!alFolderExplorerListItem.get(position).bIsChecked);
                    notifyDataSetChanged();
                    UpdateActivityIcon();
                }
            }
        });

        if(alFolderExplorerListItem.get(position).bItemIsDirectory) {
            // The "../" entry is the parent link. It gets its own icon and no checkbox, so it
            // cannot be selected.
            if (alFolderExplorerListItem.get(position).szItemDisplayName == "../") {
                imgIcon.setImageResource(R.drawable.folder_parent_64x64);
                chkSelected.setVisibility(View.INVISIBLE);
            }
            else{
                imgIcon.setImageResource(R.drawable.folder_64x64);
                chkSelected.setVisibility(View.VISIBLE);
            }
        }
        else{
            chkSelected.setVisibility(View.INVISIBLE);

            File f = new File(alFolderExplorerListItem.get(position).szItemFullPath);
            if(oUtil.IsImageFile(f.getName())){
                // Thumbnails are cached under files/MSACache by bare file name. A cached file is
                // decoded at once; otherwise a placeholder is shown and a ThumbnailTask is
                // started.
                File file = new File(oContext.getFilesDir(), "MSACache/" + f.getName());
                if(file.exists()) {
                    imgIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
                else{
                    imgIcon.setImageResource(R.drawable.file_image_128x128);
                    // The ImageView handed to ThumbnailTask carries the item's full path as its tag.
                    imgIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    // On API 11 and up, tasks go to the shared thread pool and are counted. Older
                    // versions call execute() with no count and no limit.
                    if (android.os.Build.VERSION.SDK_INT >= 11){
                        // Skip loading while flinging and check if too many loader threads
                        if(!(((SendFolderExplorerActivity)oContext).scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
                            // Past 50 counted loaders the row keeps its placeholder until it is
                            // built again.
                            if (iLoaderCount < 50) {
                                synchronized (oLock) {
                                    ++iLoaderCount;
                                    LoadImage(imgIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                    else{
                        LoadImage(imgIcon).execute();
                    }
                }
            }
            else if(oUtil.IsVideoFile(f.getName())){
                imgIconIsVideo.setVisibility(View.VISIBLE);
                imgIconIsVideo.bringToFront();

                File file = new File(oContext.getFilesDir(), "MSACache/" + f.getName());
                if(file.exists()) {
                    imgIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
                else{
                    imgIcon.setImageResource(R.drawable.file_video_128x128);
                    imgIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    if (android.os.Build.VERSION.SDK_INT >= 11){
                        // Check if too many loader threads
                        if(iLoaderCount < 50){
                            synchronized (oLock)
                            {
                                ++iLoaderCount;
                                LoadImage(imgIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                    else{
                        LoadImage(imgIcon).execute();
                    }
                }
            }
            else if(oUtil.IsAPKFile(alFolderExplorerListItem.get(position).szItemFullPath) ){
                // APK icons are cached with ".png" added to the file name, e.g. "app.apk" is read
                // from "MSACache/app.apk.png". IsAPKFile gets the full path, not the name.
                File file = new File(oContext.getFilesDir(), "MSACache/" + f.getName() + ".png");
                if(file.exists()) {
                    imgIcon.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                }
                else{
                    imgIcon.setImageResource(R.drawable.file_image_128x128);
                    imgIcon.setTag(alFolderExplorerListItem.get(position).szItemFullPath);

                    if (android.os.Build.VERSION.SDK_INT >= 11){
                        // Check if too many loader threads
                        if(iLoaderCount < 50){
                            synchronized (oLock)
                            {
                                ++iLoaderCount;
                                LoadImage(imgIcon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                    else{
                        LoadImage(imgIcon).execute();
                    }
                }
            }
            else{
                //Type of file.
                if(oUtil.IsAudioFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_audio_128x128);
                }
                else if(oUtil.IsTextFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_txt_128x128);
                }
                else if(oUtil.IsAcrobatFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_pdf_128x128);
                }
                else if(oUtil.IsMSPowerpointFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_ppt_128x128);
                }
                else if(oUtil.IsMSExcelFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_excel_128x128);
                }
                else if(oUtil.IsMSWordFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_word_128x128);
                }
                else if(oUtil.IsArchiveFile(f.getName())){
                    imgIcon.setImageResource(R.drawable.file_archive_128x128);
                }
                else{
                    imgIcon.setImageResource(R.drawable.file_blank_128x128);
                }
            }
        }

        //Return the created view.
        return lrView;
    }

    /**
     * Recounts checked items across the whole list, not just visible rows. It sets menu item 1
     * grey for none and coloured otherwise. The label is empty for none and otherwise reads e.g.
     * "3 selected".
     */
    private void UpdateActivityIcon(){
        //Count number of elements checked.
        long lTotalChecked = 0;
        for (FolderExplorerListItem FolderExplorerListItem : alFolderExplorerListItem) {
            if(FolderExplorerListItem.bIsChecked) {
                lTotalChecked++;
            }
        }
        SendFolderExplorerActivity oInstance = (SendFolderExplorerActivity)oContext;
        if(lTotalChecked == 0){
            // optionsMenu may be null; then only the label is updated.
            if(oInstance.optionsMenu != null){
                oInstance.optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(oContext, R.drawable.add_folder_grey_64));
            }

            lblTotalSelected.setText("");
        }
        else if(lTotalChecked == 1){
            if(oInstance.optionsMenu != null){
                oInstance.optionsMenu.getItem(1).setIcon(R.drawable.add_folder_64);
            }

            lblTotalSelected.setText(String.valueOf(lTotalChecked) + " selected");
        }
        else{
            if(oInstance.optionsMenu != null){
                oInstance.optionsMenu.getItem(1).setIcon(R.drawable.add_folder_64);
            }

            lblTotalSelected.setText(String.valueOf(lTotalChecked) + " selected");
        }
    }

    /**
     * Starts a thumbnail load for the view's tagged path; the task gives its loader slot back when
     * it is done.
     */
    private ThumbnailTask LoadImage(ImageView oImageView) {
        return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
            @Override
            protected void applyBitmap(android.graphics.Bitmap bitmap) {
                super.applyBitmap(bitmap);
                synchronized (oLock) { iLoaderCount--; }
            }
        };
    }
}
