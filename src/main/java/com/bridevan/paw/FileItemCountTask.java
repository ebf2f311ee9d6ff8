/*
 * Counts the files in a folder off the UI thread and writes the count to a per-folder cache file
 * in the app's files directory. It then releases one pending-load slot on the adapter and
 * refreshes it. The folder path comes from the label's tag, and any failure, cancellation or
 * picking state yields -1.
 */
package com.bridevan.paw;

import android.os.AsyncTask;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

class FileItemCountTask extends AsyncTask {
    private TextView label;
    private String path = null;
    private SendFileExplorerActivity activity = null;
    private ExplorerFileAdapter adapter = null;
    private Settings settings = null;
    private StorageFileHelper formatter = null;
    private long cacheKey = -1;

    public FileItemCountTask(SendFileExplorerActivity activity, ExplorerFileAdapter adapter, TextView label, long cacheKey) {
        this.label = label;
        this.path = label.getTag().toString();

        this.activity = activity;
        this.settings = activity.settings;
        this.formatter = activity.fileManager;

        this.adapter = adapter;
        this.cacheKey = cacheKey;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // With an adapter attached and the activity in picking mode, the task cancels itself.
        // AsyncTask then calls onCancelled instead of onPostExecute, so loadingCount is not
        // decremented on this path.
        if (adapter != null)
            if (activity.isPicking == true) {
                cancel(true);
                return -1;
            }

        if (isCancelled())
            return -1;

        if (path == null)
            return -1;

        // Only absolute paths are counted; any other tag value returns -1.
        if (path.startsWith("/")) {
            File folder = new File(path);
            if (folder.exists()) {
                int count = 0;
                try {
                    // If counting throws, count becomes -1, which is returned and not cached.
                    count = ShellFileStats.countFiles(path, null);
                } catch (Exception e) {
                    count = -1;
                }
                // Checked again after the possibly slow count, so the result is neither cached nor
                // reported once picking has started.
                if (activity.isPicking == true) {
                    return -1;
                }

                if (count >= 0) {
                    try {
                        // The name joins cacheKey and the folder name with no separator: key 42
                        // and folder DCIM give .MSACache/42DCIM.items.txt. Write errors are only
                        // logged, and the count is still returned.
                        File mFile = new File(activity.getFilesDir(), ".MSACache/" + cacheKey + folder.getName() + ".items.txt");
                        Writer fileWriter = new FileWriter(mFile, false);
                        try {
                            String data = String.valueOf(count);
                            fileWriter.write(data);
                        } finally {
                            fileWriter.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return count;
            }
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (adapter != null)
            synchronized (adapter.lock) {
                adapter.loadingCount--;
                if ((int) result >= 0) {
                    (adapter).notifyDataSetChanged();
                }
            }
    }
}
