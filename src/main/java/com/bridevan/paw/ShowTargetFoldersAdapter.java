/*
 * Binds target-folder entries taken straight from the folderHelper's items list. Each cache file
 * name joins the activity's folderType, the entry id and the name of the entry's parent directory.
 * A count parsed from such a file is stored in the entry's fileCount, so later binds skip that
 * read. A parsed size is stored in folderSize, but it is read again on every bind. Thumbnails for
 * images, videos and APKs come from cached bitmaps or from ThumbnailTask launches counted in
 * pendingLoads under lock, and new ones start only while fewer than 80 are pending.
 */
package com.bridevan.paw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Row adapter for target folders of type FileEntry2. Each row shows the name, parent
 * path, volume type, item count and size. The count and size come from small text files in the
 * .MSACache directory.
 */
public class ShowTargetFoldersAdapter extends ArrayAdapter
{
    private StorageFileHelper fileHelper = null;
    private Settings formatter = null;
    private final ShowTargetFoldersActivity activity;
    public ArrayList items;
    public final Object lock = new Object();
    public int selectedIndex = -1;
    public int pendingLoads = 0;

    /**
     * items is the folderHelper's own list, not a copy, so entries updated here are the same
     * objects the helper holds. The activity's sessionState and folderHelper must be set before
     * this runs.
     */
    public ShowTargetFoldersAdapter(ShowTargetFoldersActivity context)
    {
        super(context, R.layout.chooseremotefolder_item);
        this.activity = context;
        formatter = this.activity.sessionState;
        this.fileHelper = this.activity.folderHelper;
        this.items = this.fileHelper.items;
    }

    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * On a recycled row, each text is either set or cleared below so nothing from the previous
     * folder remains.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ShowTargetFoldersHolder holder;
        if (convertView == null)
        {
            // We must create a View:
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.chooseremotefolder_item, null);

            // Here we build the holder which corresponds to the layout
            holder = new ShowTargetFoldersHolder();
            holder.thumbnail = (ImageView)convertView.findViewById(R.id.video_thumb);
            holder.nameText = (TextView)convertView.findViewById(R.id.title);
            holder.parentPathText = (TextView)convertView.findViewById(R.id.fileName);
            holder.dateText = (TextView)convertView.findViewById(R.id.fileDate);
            holder.itemCountText = (TextView)convertView.findViewById(R.id.itemcount);
            holder.sizeText = (TextView)convertView.findViewById(R.id.fileSize);
            holder.typeIcon = (ImageView)convertView.findViewById(R.id.dev_type_icon);
            holder.badge = (ImageView)convertView.findViewById(R.id.thumbnail_play);

            convertView.setTag(holder);
        }
        else
        {
            // We just reuse the previous View
            holder = (ShowTargetFoldersHolder)convertView.getTag();
        }

        // Hide play button icon at first
        holder.badge.setVisibility(View.INVISIBLE);

        // We display the data:
        File localFile = new File(((FileEntry2)this.items.get(position)).path);

        holder.nameText.setText(((FileEntry2)this.items.get(position)).name);

        // The date comes from the entry's stored lastModified, not from the file on disk.
        holder.dateText.setText(this.fileHelper.formatDate(((FileEntry2)this.items.get(position)).lastModified, null));

        // The parent path is shown in display form through toDisplayPath.
        holder.parentPathText.setText(this.fileHelper.toDisplayPath(localFile.getParentFile().getAbsolutePath()));

        // Set display type icon
        if (!this.fileHelper.volumes.isOnSecondaryVolume(((FileEntry2)this.items.get(position)).path))
        {
            // Entries not on the secondary volume get the device folder icon, and entries on it
            // get the drawer icon.
            holder.typeIcon.setImageResource(R.drawable.device_folder);
        }
        else if (this.fileHelper.volumes.isOnSecondaryVolume(((FileEntry2)this.items.get(position)).path))
        {
            holder.typeIcon.setImageResource(R.drawable.righttriangle_drawer);
        }
        else
        {
            holder.typeIcon.setImageResource(R.drawable.device_documents);
        }

        // Cleared first, so a failed or missing cache read leaves the count empty instead of
        // showing a recycled row's value.
        holder.itemCountText.setText("");
        // Item count not known yet, try reading it from the cache file
        if (((FileEntry2)this.items.get(position)).fileCount <= 0)
        {
            // For folderType 2, id 7 and a path ending in /Music/song, the file read is
            // .MSACache/2_7_Music.items.txt.
            File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + this.activity.folderType + "_" + ((FileEntry2)this.items.get(position)).id + "_" + localFile.getParentFile().getName() + ".items.txt");
            // Empty cache files are skipped, so a zero-length file never reaches the parser.
            if (cachedFile.exists() && cachedFile.length() > 0)
            {
                try
                {
                    String value = this.fileHelper.readFileAsString(cachedFile.getAbsolutePath());
                    if (value != null && value.length() > 0)
                    {
                        // A non-numeric value throws NumberFormatException, which is ignored,
                        // leaving the count text empty.
                        int itemCount = Integer.parseInt(value);
                        // Counts of 1 or less use the singular: 0 gives "0 item", 1 gives "1 item"
                        // and 12 gives "12 items".
                        if (itemCount <= 1)
                        {
                            holder.itemCountText.setText(String.format("%s item", itemCount));
                        }
                        else
                        {
                            holder.itemCountText.setText(String.format("%s items", itemCount));
                        }
                        ((FileEntry2)this.items.get(position)).fileCount = itemCount;
                    }
                }
                catch (Exception ignored)
                {
                    // Ignore
                }
            }
        }
        // Item count is known, display it
        else
        {
            // The count was already known from an earlier read or from the entry itself, so no
            // file is touched.
            if (((FileEntry2)this.items.get(position)).fileCount <= 1) holder.itemCountText.setText(String.format("%s item", ((FileEntry2)this.items.get(position)).fileCount));
            else
            {
                holder.itemCountText.setText(String.format("%s items", ((FileEntry2)this.items.get(position)).fileCount));
            }
        }

        // Directories get the generic file icon and skip all thumbnail lookups.
        if (localFile.isDirectory()) holder.thumbnail.setImageResource(R.drawable.file_small);
        else if (this.fileHelper.isImage(localFile.getName()))
        {
            // Look for cached bitmap
            File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + localFile.getName());
            // Cached bitmaps are keyed by the entry's file name alone.
            if (cachedFile.exists())
            {
                Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                holder.thumbnail.setImageBitmap(bm);
            }
            else
            {
                holder.thumbnail.setImageResource(R.drawable.image_small);
                holder.thumbnail.setTag(((FileEntry2)this.items.get(position)).path);
                // New tasks start only while fewer than 80 loads are pending; the count is read
                // outside the lock and raised inside it.
                if (this.pendingLoads < 80)
                {
                    synchronized (this.lock)
                    {
                        this.pendingLoads++;
                        new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.thumbnail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        else if (this.fileHelper.isVideo(localFile.getName()))
        {
            // The play badge marks videos; it was hidden at the top of getView for every other
            // kind.
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.bringToFront();

            // Look for cached bitmap
            File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + localFile.getName());
            if (cachedFile.exists())
            {
                Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                holder.thumbnail.setImageBitmap(bm);
            }
            else
            {
                holder.thumbnail.setImageResource(R.drawable.video_small);
                holder.thumbnail.setTag(((FileEntry2)this.items.get(position)).path);
                if (this.pendingLoads < 80)
                {
                    synchronized (this.lock)
                    {
                        this.pendingLoads++;
                        new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.thumbnail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        else if (this.fileHelper.isApk(((FileEntry2)this.items.get(position)).path))
        {
            // Look for cached icon
            File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + localFile.getName() + ".png");
            // APK icons are cached under the file name with ".png" added.
            if (cachedFile.exists())
            {
                Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                holder.thumbnail.setImageBitmap(bm);
            }
            else
            {
                // The APK placeholder uses the image drawable until an icon is cached.
                holder.thumbnail.setImageResource(R.drawable.image_small);
                holder.thumbnail.setTag(((FileEntry2)this.items.get(position)).path);

                if (this.pendingLoads < 80)
                {
                    synchronized (this.lock)
                    {
                        this.pendingLoads++;
                        new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.thumbnail).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        }
        else if (this.fileHelper.isAudio(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.audio_small);
        else if (this.fileHelper.isTextFile(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.text_small);
        else if (this.fileHelper.isPdf(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.pdf_small);
        else if (this.fileHelper.isPresentation(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.powerpoint_small);
        else if (this.fileHelper.isSpreadsheet(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.spreadsheet_small);
        else if (this.fileHelper.isWordDocument(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.word_small);
        else if (this.fileHelper.isArchive(localFile.getName())) holder.thumbnail.setImageResource(R.drawable.archive_small);
        else holder.thumbnail.setImageResource(R.drawable.file_small);

        // Cleared so the size stays empty when the cache file is missing, empty or unparsable.
        holder.sizeText.setText("");
        // Read the cached size of the item
        File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + this.activity.folderType + "_" + ((FileEntry2)this.items.get(position)).id + "_" + localFile.getParentFile().getName() + ".size.txt");
        // The size file follows the same naming as the count file with ".size.txt" at the end, and
        // it is read on every bind.
        if (cachedFile.exists() && cachedFile.length() > 0)
        {
            try
            {
                String value = this.fileHelper.readFileAsString(cachedFile.getAbsolutePath());
                if (value != null && value.length() > 0)
                {
                    // A non-numeric value throws NumberFormatException, which is caught below, and
                    // sizeText stays empty.
                    long sizeValue = Long.valueOf(value);
                    // The parsed byte count is shown through formatFileSize and stored in the
                    // entry's folderSize.
                    holder.sizeText.setText(StorageFileHelper.formatFileSize(sizeValue));
                    ((FileEntry2)this.items.get(position)).folderSize = sizeValue;
                }
            }
            catch (Exception ignored)
            {
                // Ignore
            }
        }

        // The row is returned with its count and size taken from the cache files, or left empty.
        return convertView;
    }

    // We use the holder to avoid having to call findViewById() each time
    private class ShowTargetFoldersHolder
    {
        ImageView thumbnail;
        TextView nameText;
        TextView parentPathText;
        TextView dateText;
        TextView itemCountText;
        TextView sizeText;
        ImageView typeIcon;
        ImageView badge;
    }
}
