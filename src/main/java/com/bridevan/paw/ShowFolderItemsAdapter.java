/*
 * Renders rows for a list of PawItem objects in the send-folder row layout, with the name, size
 * and date taken from the File at each item's uri. Checkbox taps on regular files are passed to
 * the activity's toggleItemSelection; for anything else the box is reset to the item's selected
 * flag. When the activity's firstVisibleRow is 0, getView picks a type icon, and for images,
 * videos and APKs without a cached bitmap in .MSACache it starts a task built by thumbnailTask.
 * pendingLoads is raised under lock before each launch and lowered in that task's applyBitmap, and
 * new tasks start only while it is below 80.
 */
package com.bridevan.paw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ShowFolderItemsAdapter extends ArrayAdapter
{
    private StorageFileHelper fileHelper = null;
    private Settings formatter = null;
    private final ShowFolderItemsActivity activity;
    public ArrayList items = null;
    public final Object lock = new Object();
    public int pendingLoads = 0;

    /**
     * The activity's sdCardStore and fileBrowser must be set before this runs, or formatter and
     * fileHelper stay null.
     */
    public ShowFolderItemsAdapter(ShowFolderItemsActivity context, ArrayList inputTransfers)
    {
        super(context, R.layout.sendfolderexplorer_item);
        this.activity = context;
        this.formatter = this.activity.sdCardStore;
        this.fileHelper = this.activity.fileBrowser;
        this.items = inputTransfers;
    }

    /**
     * Reads the shared items list directly, because super received no list.
     */
    public int getCount()
    {
        return this.items.size();
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * position is final because the checkbox listener built below captures it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final ShowFolderItemsHolder holder;
        if (convertView == null)
        {
            // We must create a View:
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.sendfolderexplorer_item, null);

            // Here we build the holder which corresponds to the layout
            holder = new ShowFolderItemsHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.thumbnail);
            holder.nameText = (TextView)convertView.findViewById(R.id.fileName);
            holder.dateText = (TextView)convertView.findViewById(R.id.fileDate);
            holder.sizeText = (TextView)convertView.findViewById(R.id.fileSize);
            holder.badge = (ImageView)convertView.findViewById(R.id.video_play);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_checkbox);

            convertView.setTag(holder);
        }
        else
        {
            // We just reuse the previous View
            holder = (ShowFolderItemsHolder)convertView.getTag();
        }

        // We display the data:
        final File file = new File(((PawItem)this.items.get(position)).uri);
        // The icon tag is the item's uri from the start, so the image branch, which does not set
        // it again, still carries the uri.
        holder.icon.setTag(((PawItem)this.items.get(position)).uri);
        holder.nameText.setText(file.getName());

        holder.checkBox.setTag(position);
        // The box mirrors the item's selected flag; the adapter itself never changes that flag.
        holder.checkBox.setChecked(((PawItem)this.items.get(position)).selected);
        holder.checkBox.setVisibility(View.VISIBLE);

        // Hide play button icon at first
        holder.badge.setVisibility(View.INVISIBLE);

        // File.length and lastModified return 0 for a missing path, so such a row shows a zero
        // size and the date for time 0.
        holder.sizeText.setText(StorageFileHelper.formatFileSize(file.length()));
        holder.sizeText.setVisibility(View.VISIBLE);

        holder.dateText.setText(this.fileHelper.formatDate(file.lastModified(), null));

        // The listener captures this bind's file and position and is replaced on every bind, so a
        // recycled row acts on the item it now shows.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // isFile is false for directories and missing paths, so those taps only put the
                // box back to the stored selected state.
                if (file.isFile())
                {
                    activity.toggleItemSelection(position);
                }
                else
                {
                    ((CheckBox)view).setChecked(((PawItem)items.get(position)).selected);
                }
            }
        });

        // Icons are only set in view mode 0
        if (this.activity.firstVisibleRow == 0)
        {
            // If file is an image, generate different icon for it
            if (this.fileHelper.isImage(file.getName()))
            {
                // Look for cached bitmap
                File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + file.getName());
                // Cached thumbnails are looked up by file name alone under .MSACache in the app
                // files directory. When firstVisibleRow is not 0, none of this runs and a recycled
                // row keeps the icon it already had.
                if (cachedFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    holder.icon.setImageBitmap(bm);
                }
                else
                {
                    holder.icon.setImageResource(R.drawable.image_small);
                    // Launches only while fewer than 80 loads are pending; the slot taken here is
                    // given back in thumbnailTask's applyBitmap override.
                    if (this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            thumbnailTask(holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
            else if (this.fileHelper.isVideo(file.getName()))
            {
                // The play badge is shown only for videos and is hidden again on every bind.
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.bringToFront();

                // Look for cached bitmap
                File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + file.getName());
                if (cachedFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    holder.icon.setImageBitmap(bm);
                }
                else
                {
                    holder.icon.setImageResource(R.drawable.video_small);
                    holder.icon.setTag(((PawItem)this.items.get(position)).uri);
                    if (this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            thumbnailTask(holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
            else if (this.fileHelper.isApk(((PawItem)this.items.get(position)).uri))
            {
                // Look for cached icon
                File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + file.getName() + ".png");
                // APK icons are cached with ".png" appended to the file name.
                if (cachedFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    holder.icon.setImageBitmap(bm);
                }
                else
                {
                    // The APK placeholder reuses the image drawable.
                    holder.icon.setImageResource(R.drawable.image_small);
                    holder.icon.setTag(((PawItem)this.items.get(position)).uri);

                    if (this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            thumbnailTask(holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
            else if (this.fileHelper.isAudio(file.getName())) holder.icon.setImageResource(R.drawable.audio_small);
            else if (this.fileHelper.isTextFile(file.getName())) holder.icon.setImageResource(R.drawable.text_small);
            else if (this.fileHelper.isPdf(file.getName())) holder.icon.setImageResource(R.drawable.pdf_small);
            else if (this.fileHelper.isPresentation(file.getName())) holder.icon.setImageResource(R.drawable.powerpoint_small);
            else if (this.fileHelper.isSpreadsheet(file.getName())) holder.icon.setImageResource(R.drawable.spreadsheet_small);
            else if (this.fileHelper.isWordDocument(file.getName())) holder.icon.setImageResource(R.drawable.word_small);
            else if (this.fileHelper.isArchive(file.getName())) holder.icon.setImageResource(R.drawable.archive_small);
            else holder.icon.setImageResource(R.drawable.file_small);
        }

        // File kinds are tested in order and the first match wins; the APK test uses the uri,
        // while the others use the file name.
        return convertView;
    }

    // We use the holder to avoid having to call findViewById() each time
    private class ShowFolderItemsHolder
    {
        CheckBox checkBox;
        ImageView icon;
        TextView nameText;
        TextView dateText;
        TextView sizeText;
        ImageView badge;
    }

    // Thumbnail loader of this list; it gives its pendingLoads slot back when done
    private ThumbnailTask thumbnailTask(ImageView imageView) {
        // The base class applies the bitmap first; then pendingLoads drops under the same lock
        // that guarded its increment. The count drops only when applyBitmap runs, so callers must
        // raise pendingLoads before executing each task, or the count drifts below the number of
        // tasks really started.
        return new ThumbnailTask(this.activity, this.formatter, this.fileHelper, imageView, 50, 50) {
            @Override
            protected void applyBitmap(android.graphics.Bitmap bitmap) {
                super.applyBitmap(bitmap);
                synchronized (lock) { pendingLoads--; }
            }
        };
    }
}
