/*
 * Fills a grid of folder-type choices, where each cell shows the entry's name and a fixed icon
 * picked by its szFolderType. An "image" or "video" entry with a sample file path also gets a
 * thumbnail. The thumbnail is read from a cached file in the app's files directory, found by that
 * file's name. When no cached file exists, a background ThumbnailTask is started and handed the
 * ImageView, with the path carried in the view's tag.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class GridAdapterWatchFolderSelectType extends BaseAdapter {
    private Util oUtil = null;
    private Settings oSettings = null;
    ArrayList<SelectFolderType> alSelectFolderType = null;
    Context oContext;

    private int iGridCellWidth;
    private static LayoutInflater inflater = null;

    public GridAdapterWatchFolderSelectType(Context oContext, Settings oSettings, Util oUtil, ArrayList<SelectFolderType> alSelectFolderType, int iGridCellWidth) {
        this.oContext = oContext;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.alSelectFolderType = alSelectFolderType;
        this.iGridCellWidth = iGridCellWidth;

        inflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return alSelectFolderType.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the SelectFolderType entry, so a caller that needs the entry
        // must index alSelectFolderType itself.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView txtFileType;
        ImageView icoFileType;
        ImageView icoFileType2;
        ImageView icoBG;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = new Holder();
        View view;
        view = inflater.inflate(R.layout.grid_cell_select_folder_type, null);

        holder.txtFileType = (TextView) view.findViewById(R.id.txtFileType);
        holder.icoFileType = (ImageView) view.findViewById(R.id.icoFileType);
        holder.icoFileType2 = (ImageView) view.findViewById(R.id.icoFileType2);

        holder.txtFileType.setText(alSelectFolderType.get(position).szFileTypeName);

        // Only image and video entries try for a thumbnail, and only when szUpdateFilePath is set.
        // Every other entry shows just the type icon assigned below.
        if (alSelectFolderType.get(position).szFolderType.equals("image") || alSelectFolderType.get(position).szFolderType.equals("video")) {
            if (alSelectFolderType.get(position).szUpdateFilePath != null) {
                File oFile = new File(alSelectFolderType.get(position).szUpdateFilePath);

                // The cache is looked up by the last path component alone. For example,
                // /sdcard/DCIM/x.jpg resolves to MSACache/x.jpg under getFilesDir().
                File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFile.getName());
                if (oCacheFile.exists())
                    holder.icoFileType.setImageBitmap(BitmapFactory.decodeFile(oCacheFile.getAbsolutePath()));
                else {
                    // The path travels in the view's tag, because ThumbnailTask is handed the view but
                    // not the path.
                    holder.icoFileType.setTag(alSelectFolderType.get(position).szUpdateFilePath);

                    // The context is cast to Activity, so this adapter must be built with an
                    // Activity or this line throws ClassCastException. The thumbnail is requested
                    // at 150 by 150.
                    ThumbnailTask oLoadImage = new ThumbnailTask((Activity) oContext, oSettings, new StorageFileHelper(oContext), holder.icoFileType, 150, 150);
                    // From API 11 on, the task runs on the shared thread pool, so several cells
                    // can load thumbnails at once. Earlier platforms fall back to plain execute().
                    if (android.os.Build.VERSION.SDK_INT >= 11)
                        oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        oLoadImage.execute();
                }
            }
        }

        holder.icoFileType2 = (ImageView) view.findViewById(R.id.icoFileType2);
        // The first matching type string picks the icon. A type outside these six leaves whatever
        // image the layout gives icoFileType2.
        if (alSelectFolderType.get(position).szFolderType.equals("download"))
            holder.icoFileType2.setImageResource(R.drawable.download_64);
        else if (alSelectFolderType.get(position).szFolderType.equals("image"))
            holder.icoFileType2.setImageResource(R.drawable.image_64);
        else if (alSelectFolderType.get(position).szFolderType.equals("video"))
            holder.icoFileType2.setImageResource(R.drawable.video_64);
        else if (alSelectFolderType.get(position).szFolderType.equals("audio"))
            holder.icoFileType2.setImageResource(R.drawable.audio_64);
        else if (alSelectFolderType.get(position).szFolderType.equals("app"))
            holder.icoFileType2.setImageResource(R.drawable.app_64);
        else if (alSelectFolderType.get(position).szFolderType.equals("others"))
            holder.icoFileType2.setImageResource(R.drawable.folders_64);

        return view;
    }
}
