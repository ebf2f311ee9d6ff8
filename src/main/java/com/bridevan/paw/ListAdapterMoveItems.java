/*
 * Lists a folder's contents for the move-items browser. Each row shows the item's display name and
 * an icon: a folder or parent-folder icon for directories, otherwise a file icon picked by Util's
 * type tests. Image, video and APK files use a cached thumbnail when one exists; otherwise they
 * show a default icon and start a ThumbnailTask through LoadImage. iLoaderCount, guarded by oLock,
 * counts running thumbnail tasks, and each task decrements it when its bitmap is applied. New
 * tasks start only while the count is below 50, and image loads also wait out a fling in the
 * hosting MoveItemsExplorerActivity.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterMoveItems extends ArrayAdapter<String> {

    private Util oUtil = null;
    private StorageFileHelper oFileHelper = null;
    private Settings oSettings = null;
    private final Activity oContext;
    public ArrayList<FolderExplorerListItem> alFolderExplorerListItem = null;
    private String szFolderPath = null;
    private TextView lblFolderPath = null;

    /**
     * The lock and counter are shared with the tasks LoadImage creates: getView increments the
     * counter, and each task decrements it in applyBitmap.
     */
    public final Object oLock = new Object();
    public int iLoaderCount = 0;

    public ListAdapterMoveItems(Activity oContext, Settings oSettings, Util oUtil, ArrayList<FolderExplorerListItem> alFolderExplorerListItem, TextView lblFolderPath, String szFolderPath) {
        // The list data lives in alFolderExplorerListItem, not in the ArrayAdapter's own storage,
        // which is why getCount is overridden.
        super(oContext, R.layout.folder_explorer_list_item);

        this.oContext = oContext;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.oFileHelper = new StorageFileHelper(oContext);
        this.alFolderExplorerListItem = alFolderExplorerListItem;
        this.szFolderPath = szFolderPath;
        this.lblFolderPath = lblFolderPath;
    }

    @Override
    public int getCount() {
        return alFolderExplorerListItem.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater oLayoutInflater = oContext.getLayoutInflater();
        View rowView = oLayoutInflater.inflate(R.layout.folder_explorer_list_item, null, true);

        ImageView icoFile = (ImageView) rowView.findViewById(R.id.iconfile);

        TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);

        ImageView icoIsVideo = (ImageView) rowView.findViewById(R.id.iconIsVideo);
        // The video badge is hidden by default and shown only in the video branch below.
        icoIsVideo.setVisibility(View.INVISIBLE);

        txtPath.setTextColor(Color.rgb(255, 255, 255));

        txtPath.setText(alFolderExplorerListItem.get(position).szItemDisplayName);

        if (alFolderExplorerListItem.get(position).bItemIsDirectory) {
            // A directory whose display name is exactly "../" is treated as the parent entry and
            // gets the parent-folder icon.
            if ("../".equals(alFolderExplorerListItem.get(position).szItemDisplayName))
                icoFile.setImageResource(R.drawable.folder_parent_64x64);
            else
                icoFile.setImageResource(R.drawable.folder_64x64);
        } else {
            File oFile = new File(alFolderExplorerListItem.get(position).szItemFullPath);

            if (oUtil.IsImageFile(oFile.getName())) {
                // The cache file is found by file name only. For example, /sdcard/Pictures/a.jpg
                // maps to MSACache/a.jpg under getFilesDir().
                File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFile.getName());
                if (oCacheFile.exists())
                    icoFile.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
                else {
                    icoFile.setImageResource(R.drawable.file_image_128x128); // Let's load default first
                    // The path travels in the tag, because the task receives the ImageView rather
                    // than the path.
                    icoFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
                    if (Build.VERSION.SDK_INT >= 11) {
                        // No task is started during a fling or when 50 loads are already counted,
                        // so the row keeps its default icon until it is bound again. For example,
                        // with 50 tasks counted, the next row stays on file_image_128x128.
                        if (((MoveItemsExplorerActivity) oContext).scrollState != OnScrollListener.SCROLL_STATE_FLING && iLoaderCount < 50) {
                            // The increment is taken under the same lock as the decrement in
                            // LoadImage's applyBitmap.
                            synchronized (oLock) {
                                iLoaderCount++;
                                LoadImage(icoFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {
                        // Below API 11 there is no cap or fling check, and the task runs through
                        // plain execute().
                        ThumbnailTask oLoadImage = LoadImage(icoFile);
                        oLoadImage.execute();
                    }
                }
            } else if (oUtil.IsVideoFile(oFile.getName())) {
                icoIsVideo.setVisibility(View.VISIBLE);
                icoIsVideo.bringToFront();

                File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFile.getName());
                if (oCacheFile.exists())
                    icoFile.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
                else {
                    icoFile.setImageResource(R.drawable.file_video_128x128); // Let's load default first
                    icoFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
                    if (Build.VERSION.SDK_INT >= 11) {
                        // Video rows check only the 50-task cap, not the scroll state.
                        if (iLoaderCount < 50) {
                            synchronized (oLock) {
                                iLoaderCount++;
                                LoadImage(icoFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {
                        ThumbnailTask oLoadImage = LoadImage(icoFile);
                        oLoadImage.execute();
                    }
                }
            } else if (oUtil.IsAPKFile(alFolderExplorerListItem.get(position).szItemFullPath)) {
                // An APK's cached icon name adds ".png" to the file name; for example, app.apk
                // maps to MSACache/app.apk.png.
                File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFile.getName() + ".png");
                if (oCacheFile.exists())
                    icoFile.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
                else {
                    icoFile.setImageResource(R.drawable.file_image_128x128); // Let's load default first
                    icoFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
                    if (Build.VERSION.SDK_INT >= 11) {
                        if (iLoaderCount < 50) {
                            synchronized (oLock) {
                                iLoaderCount++;
                                LoadImage(icoFile).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    } else {
                        ThumbnailTask oLoadImage = LoadImage(icoFile);
                        oLoadImage.execute();
                    }
                }
            } else if (oUtil.IsAudioFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_audio_128x128);
            } else if (oUtil.IsTextFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_txt_128x128);
            } else if (oUtil.IsAcrobatFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_pdf_128x128);
            } else if (oUtil.IsMSPowerpointFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_ppt_128x128);
            } else if (oUtil.IsMSExcelFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_excel_128x128);
            } else if (oUtil.IsMSWordFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_word_128x128);
            } else if (oUtil.IsArchiveFile(oFile.getName())) {
                icoFile.setImageResource(R.drawable.file_archive_128x128);
            } else
                icoFile.setImageResource(R.drawable.file_blank_128x128);
        }

        return rowView;
    }

    /**
     * Starts a thumbnail load for the view's tagged path; the task gives its loader slot back when
     * it is done.
     */
    private ThumbnailTask LoadImage(ImageView oImageView) {
        // Thumbnails are requested at 50 by 50. The anonymous subclass lets the superclass set the
        // bitmap first and only then releases its slot.
        return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
            @Override
            protected void applyBitmap(android.graphics.Bitmap bitmap) {
                super.applyBitmap(bitmap);
                // The counter drops only when applyBitmap runs for this task.
                synchronized (oLock) { iLoaderCount--; }
            }
        };
    }
}
