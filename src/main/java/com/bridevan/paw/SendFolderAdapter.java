/*
 * Renders the rows of a folder picker from a list of FileEntry objects, and only entries whose
 * hidden flag is set, which the row code treats as folders, can be ticked. getView fills a
 * recycled row through a SendFolderHolder and picks an icon by file type. For images, videos and
 * APKs it either decodes a cached bitmap from .MSACache under the app files directory or starts a
 * ThumbnailTask on the shared thread pool. The checkbox listener writes starred back into the
 * shared FileEntry objects and then calls updateSelectionTitle, which recounts every starred entry
 * to refresh the activity title and the first menu icon. pendingLoads, incremented under lock,
 * counts launched thumbnail tasks, and new ones start only while it is below 80.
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

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

public class SendFolderAdapter extends ArrayAdapter
{
    /**
     * Taken from the activity's fileManager in the constructor; used for date and size formatting
     * and for the file type checks that choose each icon.
     */
    private StorageFileHelper fileHelper = null;
    /**
     * Taken from the activity's appSettings and passed on unchanged to every ThumbnailTask this
     * adapter starts.
     */
    private Settings formatter = null;
    private final SendFolderExplorerActivity activity;
    /**
     * The same list object the activity passed in, so starred flags set here are visible to the
     * activity without any copy back.
     */
    public ArrayList items;
    /**
     * Guards the increment of pendingLoads and the launch of the task that goes with it.
     */
    public final Object lock = new Object();
    /**
     * Raised by one just before each ThumbnailTask launch; this adapter is also handed to the
     * task.
     */
    public int pendingLoads = 0;

    /**
     * The activity's appSettings and fileManager must already be set when the adapter is built, or
     * formatter and fileHelper stay null. The list given to super is empty, which is why getCount
     * reads items instead.
     */
    public SendFolderAdapter(SendFolderExplorerActivity context, ArrayList files)
    {
        super(context, R.layout.sendfolderexplorer_item);
        this.activity = context;
        this.formatter = this.activity.appSettings;
        this.fileHelper = this.activity.fileManager;
        this.items = files;
    }

    /**
     * Scans the whole list on every call, so the cost grows with the list size. With three starred
     * entries the title becomes "Send folders (3 selected)" and the first menu item gets the
     * uncheck-all icon; with none it gets the check-all icon and the plain title. The menu is
     * skipped while optionsMenu is still null.
     */
    private void updateSelectionTitle()
    {
        long itemCount = 0;

        // Count the selected items
        for (int c = 0; c < this.items.size(); c++)
        {
            FileEntry entry = (FileEntry)this.items.get(c);
            if (entry.starred == true) itemCount++;
        }

        if (itemCount == 0)
        {
            if (this.activity.optionsMenu != null) this.activity.optionsMenu.getItem(0).setIcon(ContextCompat.getDrawable(this.activity, R.drawable.action_check_all));
            this.activity.setTitle("Send folders");
        }
        else if (itemCount >= 1)
        {
            if (this.activity.optionsMenu != null) this.activity.optionsMenu.getItem(0).setIcon(R.drawable.action_uncheck_all);
            this.activity.setTitle("Send folders (" + itemCount + " selected)");
        }
    }

    /**
     * Reports the size of items, not of ArrayAdapter's own empty list, so rows follow whatever the
     * activity puts into the shared list.
     */
    public int getCount()
    {
        return this.items.size();
    }

    /**
     * The row position doubles as the item id, so ids are not stable across list changes.
     */
    @Override
    public long getItemId(int i)
    {
        return i;
    }

    /**
     * A recycled row keeps its earlier text and visibility, so every field that differs between
     * entry kinds is set again in each branch below.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final SendFolderHolder holder;
        // Only a freshly inflated row needs its child views looked up; a reused row already
        // carries its holder in its tag.
        if (convertView == null)
        {
            // We must create a View:
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.sendfolderexplorer_item, null);

            // Here we build the holder which corresponds to the layout
            holder = new SendFolderHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.thumbnail);
            holder.nameText = (TextView)convertView.findViewById(R.id.fileName);
            holder.dateText = (TextView)convertView.findViewById(R.id.fileDate);
            holder.sizeText = (TextView)convertView.findViewById(R.id.fileSize);
            holder.badge = (ImageView)convertView.findViewById(R.id.video_play);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.item_checkbox);
            holder.position = position;

            convertView.setTag(holder);
        }
        else
        {
            // We just reuse the previous View
            holder = (SendFolderHolder)convertView.getTag();
        }

        // We display the data:
        holder.icon.setTag(position);
        // The icon tag starts as the row position and is replaced by the entry path in the
        // branches that start a ThumbnailTask. Clearing the image first keeps a recycled row from
        // briefly showing the previous entry's picture.
        holder.icon.setImageResource(0);
        holder.nameText.setText(((FileEntry)this.items.get(position)).name);

        // The listener reads the row position back from this tag, so after recycling it acts on
        // the entry now shown and not on the one the view was built for.
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(((FileEntry)this.items.get(position)).starred);

        // Hide play button icon at first
        holder.badge.setVisibility(View.INVISIBLE);
        File file = new File(((FileEntry)this.items.get(position)).path);

        // If the path does not exist, the date text is left as it was on the recycled row.
        if (file.exists())
        {
            holder.dateText.setText(this.fileHelper.formatDate(file.lastModified(), null));
            holder.dateText.setVisibility(View.VISIBLE);
        }

        // A new listener replaces the old one on every bind.
        holder.checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                CheckBox cb = (CheckBox)view;
                // The checkbox tag holds the position of the entry currently bound to this row.
                int position = (Integer)cb.getTag();

                // Allow selection of ONLY FOLDERS
                if (((FileEntry)items.get(position)).hidden)
                {
                    // Set boolean value
                    if (((FileEntry)items.get(position)).starred)
                    {
                        // Hidden entries flip starred and the box together. Any other entry is
                        // forced back to unchecked and unstarred, so a tap on a file row never
                        // selects it.
                        cb.setChecked(false);
                        ((FileEntry)items.get(position)).starred = false;
                    }
                    else
                    {
                        cb.setChecked(true);
                        ((FileEntry)items.get(position)).starred = true;
                    }

                    // Runs only after a folder toggle, keeping the title count equal to the number
                    // of starred entries.
                    updateSelectionTitle();
                }
                else
                {
                    // Do not allow selection of files
                    cb.setChecked(false);
                    ((FileEntry)items.get(position)).starred = false;
                }
            }
        });

        // The ".." parent link hides its checkbox, date and size, so it can never be selected.
        if (((FileEntry)this.items.get(position)).hidden)
        {
            // This is a folder
            if (((FileEntry)this.items.get(position)).name.equals(".."))
            {
                holder.icon.setImageResource(R.drawable.goup_small);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.dateText.setVisibility(View.INVISIBLE);
                holder.sizeText.setVisibility(View.GONE);
            }
            else
            {
                // Change folder icon
                holder.icon.setImageResource(R.drawable.directory_small);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.dateText.setVisibility(View.VISIBLE);

                // The entry's position field is shown here as an item count: 0 gives "0 item", 1
                // gives "1 item", 5 gives "5 items", and a negative value hides the size line.
                if (((FileEntry)this.items.get(position)).position >= 0)
                {
                    if (((FileEntry)this.items.get(position)).position <= 1)
                    {
                        holder.sizeText.setText(((FileEntry)this.items.get(position)).position + " item");
                    }
                    else
                    {
                        holder.sizeText.setText(((FileEntry)this.items.get(position)).position + " items");
                    }

                    holder.sizeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.sizeText.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // This is a file
            holder.checkBox.setVisibility(View.INVISIBLE);
            // File rows hide the checkbox and show the length formatted by formatFileSize.
            holder.sizeText.setText(StorageFileHelper.formatFileSize(file.length()));
            holder.sizeText.setVisibility(View.VISIBLE);

            // If file is an image, generate different icon for it
            if (this.fileHelper.isImage(file.getName()))
            {
                // Look for cached bitmap
                File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + file.getName());
                // The cache is keyed only by file name, so two files with the same name in
                // different folders share one cached bitmap.
                if (cachedFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    holder.icon.setImageBitmap(bm);
                }
                else
                {
                    holder.icon.setImageResource(R.drawable.image_small);
                    holder.icon.setTag(((FileEntry)this.items.get(position)).path);

                    // Image thumbnails start only when the activity's scrollState is not 2 and
                    // fewer than 80 loads are pending. The video and APK branches check only the
                    // count. The count is read outside the lock and raised inside it.
                    if (this.activity.scrollState != 2 && this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
            else if (this.fileHelper.isVideo(file.getName()))
            {
                // Videos show the play badge over the icon; bringToFront keeps it above the
                // thumbnail.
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
                    holder.icon.setTag(((FileEntry)this.items.get(position)).path);
                    if (this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
            else if (this.fileHelper.isApk(((FileEntry)this.items.get(position)).path))
            {
                // Look for cached icon
                File cachedFile = new File(this.activity.getFilesDir(), ".MSACache/" + file.getName() + ".png");
                // APK icons are cached under the file name with ".png" added, unlike images and
                // videos.
                if (cachedFile.exists())
                {
                    Bitmap bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                    holder.icon.setImageBitmap(bm);
                }
                else
                {
                    // The APK placeholder uses the image drawable until a cached icon exists.
                    holder.icon.setImageResource(R.drawable.image_small);
                    holder.icon.setTag(((FileEntry)this.items.get(position)).path);

                    if (this.pendingLoads < 80)
                    {
                        synchronized (this.lock)
                        {
                            this.pendingLoads++;
                            new ThumbnailTask(this.activity, this, this.formatter, this.fileHelper, holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

        // File kinds are tested in order and the first match wins; the APK test uses the full
        // path, while the others use the file name.
        return convertView;
    }

    // We use the holder to avoid having to call findViewById() each time
    private class SendFolderHolder
    {
        CheckBox checkBox;
        ImageView icon;
        TextView nameText;
        TextView dateText;
        TextView sizeText;
        ImageView badge;
        int position;
    }
}
