/*
 * Runs one background file job as an AsyncTask, chosen by the constructor that built it. The jobs
 * are: queuing files, folders or shared URIs into the send-list database; deleting or listing
 * files for the file explorer; showing item details; copying or moving items through java.io or a
 * granted document tree; caching folder sizes and item counts; and moving files into a document
 * tree for a service. Each constructor sets one owner field plus mode and item lists, and
 * onPreExecute, runTask and finishTask test the owner fields in turn to pick a branch. The worker
 * thread and UI callbacks share cancelled and conflictChoice; the worker polls them while the
 * replace and error dialogs wait for an answer.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import androidx.documentfile.provider.DocumentFile;
import com.bridevan.paw.FileEntry2;
import com.bridevan.paw.FolderEntry2;
import com.bridevan.paw.ListHolder;
import com.bridevan.paw.MediaRefresher;

/**
 * The progress type is Integer, but publishProgress is never used. Progress reaches the user by
 * calling progressDialog directly, either from runOnUiThread runnables or from the copy loops on
 * the worker thread.
 */
public class TransferTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Owner fields. Each constructor fills exactly one of these eight, and every later decision in
     * onPreExecute, runTask and finishTask depends on which one is non-null.
     */
    private MainActivity mainActivity = null;
    private ShowFolderItemsActivity showFolderActivity = null;
    private ShowAppsItemsActivity appsActivity = null;
    private SendFileExplorerActivity sendFileActivity = null;
    private SendFolderExplorerActivity sendFolderActivity = null;
    private MyService service = null;
    private MoveItemsExplorerActivity moveActivity = null;
    private ShowTargetFoldersActivity targetFoldersActivity = null;

    private Settings settings;
    /**
     * Left null by the MainActivity, ShowFolderItemsActivity and SendFolderExplorerActivity
     * constructors. The branches those owners reach in runTask and finishTask never use it.
     */
    private StorageFileHelper helper;
    /**
     * Not created by the details constructor, the MyService constructor, or the
     * ShowTargetFoldersActivity constructor when createProgressDialog is false. Code that can run
     * for those owners must test it for null.
     */
    private ProgressDialog progressDialog;
    /**
     * Built only by the details constructor. setDetailsMessage drops every update while it is null
     * or not showing.
     */
    private AlertDialog detailsDialog;

    /**
     * Share-intent URIs from the MainActivity URI constructor. addUrisToSendList reads them, and
     * finishTask reads the list size for its snackbar text.
     */
    private ArrayList uriList;
    /**
     * FileEntry lists where starred marks a chosen entry. The branches that read it treat hidden
     * as marking a folder and pass selected as the recursive flag to FolderListAllFiles.
     */
    private ArrayList selectedItems;
    /**
     * PawItem selections from the file explorer. selected marks a chosen item and uri holds the
     * path passed to DbAddNewItemOut.
     */
    private ArrayList selectedSendItems;
    /**
     * PawItem selections from ShowFolderItemsActivity, handled the same way as selectedSendItems.
     */
    private ArrayList folderItems;
    /**
     * Serves two uses: the entries whose details are shown for the details constructor, and the
     * move or copy source list for the move constructor.
     */
    private ArrayList selectedFiles;
    /**
     * FileItem entries taken from ListHolder slot 1 by the move constructor. When this list is
     * present, each copied document or file is renamed to its label plus ".apk" after a finished
     * copy.
     */
    private ArrayList selectedDocs;
    /**
     * Destination folder for the move and service branches; both return without work unless it
     * names an existing directory.
     */
    private String targetPath = "";
    /**
     * Service mode only: every existing source file is written into the tree folder for targetPath
     * under the display name targetName, then deleted at its source.
     */
    private ArrayList sourcePaths;
    private String targetName = "";
    private Uri treeUri;
    /**
     * Written by showCopyProgress on the worker thread and read later by its UI runnable. The
     * message therefore names the pair from the most recent call, not necessarily the one that
     * posted the runnable.
     */
    private File sourceFile;
    private File targetFile;

    /**
     * Kept as fields rather than locals because the progress runnables posted to the UI thread
     * read them. A message shows the counts as they stand when the runnable runs, which may be
     * ahead of when it was posted.
     */
    private int index = 0;
    private int totalCount = 0;
    private int processedCount = 0;
    /**
     * Field copy of the loop index for the send-folder progress runnable, which looks up the
     * current folder path with it.
     */
    int currentIndex;
    /**
     * finishTask shows the move or copy snackbar only when this is true. The document-tree loop
     * clears it at the start of each item, so there it reflects the last item that got that far.
     */
    public boolean copied = false;

    /**
     * The task's own stop flag. It is set by dialog buttons and error handling and polled by the
     * copy, delete, listing and folder-cache loops. It is separate from AsyncTask.isCancelled(),
     * which only the send-list loops consult.
     */
    public boolean cancelled = false;
    /**
     * Set only by the Cancel button of the list and recent dialogs, so finishTask navigates back
     * only when the user asked to stop rather than on other cancels.
     */
    public boolean cancelledByUser = false;
    private TaskType mode = TaskType.NONE;

    /**
     * Answer to the replace dialog, where NONE means not answered yet. The _ONCE answers are reset
     * to NONE after the file they apply to, so the next conflict asks again. The _ALL answers stay
     * for the rest of the task and suppress further dialogs.
     */
    private ConflictChoice conflictChoice = ConflictChoice.NONE;
    public enum ConflictChoice {
        NONE(0),
        REPLACE_ONCE(1),
        REPLACE_ALL(2),
        NO_ONCE(3),
        NO_ALL(4);

        private final int value;

        ConflictChoice(final int newValue) {
            value = newValue;
        }
    }


    /**
     * Queues FileEntry selections from the main screen. runTask routes them to addSelectedItems or
     * addSelectedItemsForP2P depending on the connection mode.
     */
    public TransferTask(MainActivity activity, Settings settings, ArrayList fileArray) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.mainActivity = activity;
        this.selectedItems = fileArray;
    }

    /**
     * Queues shared URIs from the main screen. settings is read from the activity's own oSettings
     * field.
     */
    public TransferTask(MainActivity activity, ArrayList uris) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = activity.oSettings;
        this.mainActivity = activity;
        this.uriList = uris;
    }

    /**
     * Queues the PawItem selections of ShowFolderItemsActivity into the send list.
     */
    public TransferTask(ShowFolderItemsActivity activity, Settings settings, ArrayList fileArray) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.showFolderActivity = activity;
        this.folderItems = fileArray;
    }

    // Number of files under path (in subfolders too when recursive)
    private int countFolderFiles(String path, boolean recursive) {
        // The whole path list is built only to be counted, so the cost grows with the size of the
        // folder tree.
        ArrayList<String> files = new ArrayList<>();
        settings.FolderListAllFiles(files, path, recursive);
        return files.size();
    }

    /**
     * Deletes depth-first: children go before their folder because File.delete cannot remove a
     * non-empty directory. A set cancelled flag stops the walk between entries and leaves a partly
     * emptied tree. Every exception is swallowed, including a null listFiles result on an
     * unreadable folder, so callers check file.exists() afterwards. With mediaScan, each visited
     * entry gets a MediaRefresher so the media store forgets it.
     */
    public void deleteRecursively(Context context, File file, boolean mediaScan) {
        try {
            if (cancelled)
                return;

            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if (cancelled)
                        return;

                    deleteRecursively(context, child, mediaScan);
                }
            }

            file.delete();

            if (mediaScan)
                new MediaRefresher(context, file, null);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Deletes the chosen entries through the storage access framework. path is one chosen item.
     * Its location relative to the volume root is walked down from the tree root to the item's
     * parent folder, and deleteSelectedDocs removes the chosen entries there. It returns false
     * when the root is unknown, the path is not under it, a folder is missing, or anything throws.
     * Example: root /storage/ABCD-1234 and path /storage/ABCD-1234/Pics/a.jpg give relPath
     * Pics/a.jpg; only Pics is looked up, and the entries are deleted inside it.
     */
    boolean deleteFromStorage(Context context, ArrayList folders, ArrayList fileItems, Uri treeUri, String path) {
        try {
            String rootPath = helper.getStorageRootFor(path);
            if (rootPath == null)
                return false;

            String absPath = path;
            // The position must be exactly 0: the path has to begin with the root, not merely
            // contain it somewhere.
            int pos = absPath.indexOf(rootPath);
            if (pos != 0)
                return false;

            String relPath = absPath.substring(rootPath.length());
            if (relPath.startsWith("/"))
                relPath = relPath.substring(1);

            String[] paths = relPath.split("/");
            // The walk starts at the tree's root document but follows a path relative to the
            // storage root, so the granted tree must correspond to that root for the lookups to
            // line up.
            DocumentFile node = DocumentFile.fromTreeUri(context, treeUri);

            // Stops one part short because the last segment is the item itself, leaving node on
            // its parent folder. A path directly under the root has a single part, so the loop
            // does not run and node stays the tree root.
            for (int i = 0; i < paths.length - 1; i++) {
                node = node.findFile(paths[i]);
                if (node == null)
                    break;
            }

            if (node != null) {
                if (deleteSelectedDocs(context, node, folders, fileItems)) {
                    // Only after something was actually deleted, the root-to-tree mapping is saved
                    // and the read/write grant is made persistable so later runs can reuse it.
                    settings.DbAddNewSAFMapPathUri(rootPath, treeUri.toString());
                    context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            }
            else {
                return false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Deletes the starred entries of folders or, when folders is null, the selected entries of
     * fileItems. Each is treated as a direct child of toNode, addressed by its file name. Returns
     * true if at least one deletion succeeded, and only then removes the chosen entries from the
     * list that was passed in. Failures are skipped item by item.
     */
    private boolean deleteSelectedDocs(Context context, DocumentFile toNode, ArrayList<FileEntry> folders, ArrayList<PawItem> fileItems) {
        // After the first progress message is posted, the worker sleeps 100 ms once. This gives
        // the UI thread a chance to show the dialog before deletion starts.
        boolean showProgress = true;
        boolean deleted = false;
        File subFile;

        if (folders != null) {
            for (FileEntry folderEntry : folders) {
                try {
                    if (!folderEntry.starred)
                        continue;

                    subFile = new File(folderEntry.path);

                    showDeleteProgress(subFile);

                    if (showProgress) {
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }

                        showProgress = false;
                    }

                    // First tries a document URI built by appending an encoded slash (%2F) and the
                    // name to the folder's URI, which avoids listing the folder. Only if
                    // deleteDocument returns false does it fall back to a findFile lookup by name.
                    // An exception from either path skips the item through the outer catch.
                    Uri delUri = Uri.parse(toNode.getUri().toString() + "%2F" + subFile.getName());
                    if (!DocumentsContract.deleteDocument(context.getContentResolver(), delUri)) {
                        DocumentFile destDoc = toNode.findFile(subFile.getName());
                        if (destDoc == null)
                            continue;

                        if (!destDoc.delete())
                            continue;
                    }
                    // Reached only when one of the two delete paths succeeded.
                    deleted = true;

                    try {
                        new MediaRefresher(context, subFile, null);

                        // Also drops a cached copy with the same file name from the app's
                        // .MSACache folder, so a stale entry is not shown for the removed item.
                        File tmp = new File(context.getFilesDir(), ".MSACache/" + subFile.getName());
                        if (tmp.exists())
                            tmp.delete();
                    }
                    catch (Exception ex) {
                    }
                }
                catch (Exception ex) {
                }
            }

            // Removes the starred entries one at a time and starts a fresh iterator after each
            // removal. Calling remove on the list inside a running iterator would otherwise throw
            // ConcurrentModificationException on the next step. The cost is quadratic in the list
            // length.
            if (deleted) {
                while (true) {
                    Iterator<FileEntry> it = folders.iterator();
                    boolean removed = false;
                    while (it.hasNext()) {
                        FileEntry fe = it.next();
                        if (fe.starred) {
                            folders.remove(fe);
                            removed = true;
                            break;
                        }
                    }

                    if (!removed)
                        break;
                }
            }
        }
        else if (fileItems != null) {
            for (PawItem item : fileItems) {
                try {
                    if (!item.selected)
                        continue;

                    // For these items, uri holds a file-system path, which is turned into a File
                    // only to get the name for the document lookup and media refresh.
                    subFile = new File(item.uri);

                    showDeleteProgress(subFile);

                    if (showProgress) {
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }

                        showProgress = false;
                    }

                    Uri delUri = Uri.parse(toNode.getUri().toString() + "%2F" + subFile.getName());
                    if (!DocumentsContract.deleteDocument(context.getContentResolver(), delUri)) {
                        DocumentFile destDoc = toNode.findFile(subFile.getName());
                        if (destDoc == null)
                            continue;

                        if (!destDoc.delete())
                            continue;
                    }
                    deleted = true;

                    try {
                        new MediaRefresher(context, subFile, null);

                        File tmp = new File(context.getFilesDir(), ".MSACache/" + subFile.getName());
                        if (tmp.exists())
                            tmp.delete();
                    }
                    catch (Exception ex) {
                    }
                }
                catch (Exception ex) {
                }
            }

            // Same restart-after-each-removal pruning as for folders, here keyed on the selected
            // flag.
            if (deleted) {
                while (true) {
                    Iterator<PawItem> it = fileItems.iterator();
                    boolean removed = false;
                    while (it.hasNext()) {
                        PawItem fi = it.next();
                        if (fi.selected) {
                            fileItems.remove(fi);
                            removed = true;
                            break;
                        }
                    }

                    if (!removed)
                        break;
                }
            }
        }

        return deleted;
    }

    /**
     * Recursively copies fileSrc to fileDest inside the destination document tree. When copyMode
     * is false, each source file is deleted after its copy finishes, and each source folder
     * afterwards. On the removable volume a source folder is removed through its tree only if it
     * is then empty; elsewhere File.delete removes it only when empty. Returns false on cancel, on
     * an unresolved destination parent, or when a child returns false; skipped conflicts still
     * return true.
     */
    private boolean moveToDocumentTree(File fileSrc, File fileDest, Context context, Uri treeUriSrc, Uri treeUriDest, String rootPathSrc, String rootPathDest, boolean copyMode) throws IOException
    {
        InputStream in;
        OutputStream out;

        if (fileSrc.isDirectory())
        {
            // The folder is created through its parent's document. If the parent cannot be
            // resolved, nothing is created here.
            if (!fileDest.exists()) {
                DocumentFile rootDoc = helper.resolveSafDocument(context, fileDest.getParentFile(), treeUriDest, rootPathDest);
                if (rootDoc != null)
                    rootDoc.createDirectory(fileDest.getName());
            }

            for (File child : fileSrc.listFiles())
            {
                if (cancelled)
                    return false;

                if (!moveToDocumentTree(child, new File(fileDest, child.getName()), context, treeUriSrc, treeUriDest, rootPathSrc, rootPathDest, copyMode))
                    return false;
            }

            try
            {
                // A source folder on the removable volume is deleted through the source tree, and
                // only when it has no children left. A folder still holding files the user chose
                // not to replace therefore stays.
                if (helper.volumes.isOnSecondaryVolume(fileSrc.getAbsolutePath())) {
                    DocumentFile rootDoc = helper.resolveSafDocument(context, fileSrc, treeUriSrc, rootPathSrc);
                    if (rootDoc != null && rootDoc.exists()) {
                        if (rootDoc.isDirectory()) {
                            if (rootDoc.listFiles().length == 0) {
                                rootDoc.delete();
                            }
                        }
                    }
                }
                else {
                    // Off the removable volume, File.delete succeeds only on an empty folder,
                    // which gives the same keep-if-not-empty result.
                    fileSrc.delete();
                }
            }
            catch (Exception ex)
            {
            }
        }
        else {
            boolean fileExist = false;

            // Progress is posted before the conflict check and again after it, because
            // showReplaceDialog dismisses the progress dialog to show its question.
            showCopyProgress(fileSrc, fileDest);

            DocumentFile rootDoc = helper.resolveSafDocument(context, fileDest.getParentFile(),  treeUriDest, rootPathDest);
            if (rootDoc == null)
                return false;

            // Searched by the source name. This equals fileDest's name because every caller builds
            // fileDest from the source's getName().
            DocumentFile fileDoc = rootDoc.findFile(fileSrc.getName());
            if (fileDoc != null && fileDoc.exists()) {
                fileExist = true;

                // Asks only while no answer is stored; a sticky _ALL answer skips the dialog. The
                // worker then sleeps in 100 ms steps until a dialog button sets conflictChoice or
                // cancelled.
                if (conflictChoice == ConflictChoice.NONE) {
                    showReplaceDialog(fileSrc.getName());

                    while (true) {
                        if (conflictChoice != ConflictChoice.NONE)
                            break;

                        if (cancelled)
                            break;

                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }
                    }
                }

                if (cancelled)
                    return false;
            }

            showCopyProgress(fileSrc, fileDest);

            // Writes when there is no conflict or the answer was a replace. A NO answer leaves
            // both files as they are and still returns true, so the parent folder's loop
            // continues.
            if (!fileExist || conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.REPLACE_ALL) {
                if (fileExist)
                    fileDoc.delete();

                String mimeType = StorageFileHelper.getMimeType(fileSrc);
                DocumentFile docNode = rootDoc.createFile(mimeType, fileSrc.getName());
                in = new FileInputStream(fileSrc);
                out = null;

                try {
                    out = context.getContentResolver().openOutputStream(docNode.getUri());
                    byte[] buf = new byte[4096];
                    int len;
                    long copiedSize = 0;
                    int percent, lastPercent = 0;

                    // read returns -1 at end of stream, so the loop ends there. An empty source
                    // produces no iterations, and the percentage below never divides by its zero
                    // length.
                    while ((len = in.read(buf)) > 0) {
                        if (cancelled)
                            break;

                        copiedSize += len;
                        out.write(buf, 0, len);

                        // The product copiedSize * 100 is computed as a long, then divided as a
                        // double. Example: 4096 bytes of a 10000-byte file give 409600 / 10000 =
                        // 40.96, truncated to 40%. The dialog is touched only when the whole
                        // percentage rises, so each file causes at most about 100 updates.
                        percent = (int)((double)(copiedSize * 100) / fileSrc.length());
                        if (progressDialog != null && percent > lastPercent) {
                            progressDialog.setProgress(percent);
                            progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                            lastPercent = percent;
                        }
                    }
                }
                finally {
                    // Input is closed first. A failing close of the output, where buffered data
                    // may fail to reach the volume, goes to handleCopyError, which blocks until
                    // the user acknowledges; the task is then marked cancelled.
                    in.close();

                    try {
                        if (out != null)
                            out.close();
                    }
                    catch (Exception ex) {
                        handleCopyError(docNode, null, ex);
                        cancelled = true;
                    }
                }

                // Refreshed even after a cancel. The destination file was written or is being
                // removed, and either way the media store must re-read it.
                new MediaRefresher(moveActivity, fileDest, null);

                // On cancel, the partly written document is removed so no truncated copy stays
                // behind.
                if (cancelled) {
                    if (docNode.exists())
                        docNode.delete();

                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
                else if (!copyMode) {
                    // A move then removes the source: through the source tree on the removable
                    // volume, and by File.delete elsewhere.
                    if (helper.volumes.isOnSecondaryVolume(fileSrc.getAbsolutePath())) {
                        fileDoc = helper.resolveSafDocument(context, fileSrc.getParentFile(), treeUriSrc, rootPathSrc).findFile(fileSrc.getName());
                        if (fileDoc != null && fileDoc.exists())
                            fileDoc.delete();
                    }
                    else
                        fileSrc.delete();
                }
            }

            // Resets a one-time answer after every file, whether written or skipped, so the next
            // conflict asks again.
            if (conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.NO_ONCE)
                conflictChoice = ConflictChoice.NONE;
        }

        return true;
    }

    /**
     * Copies with java.io streams. In move mode each source file is deleted right after its copy
     * closes, and each emptied source folder after all its children. On cancel it returns false, and files
     * copied before that stay at the destination.
     */
    private boolean copyEntry(File fileSrc, File fileDest) throws IOException
     {
        // Unlike moveToDocumentTree, copy versus move is read from moveActivity.isCopy, so this
        // method needs a move owner.
        if (fileSrc.isDirectory())
        {
            if (!fileDest.exists()) {
                // The mkdir result is not checked. If it fails, opening a child's output stream
                // throws, and the IOException leaves through this method's throws clause.
                fileDest.mkdir();
            }

            for (File child : fileSrc.listFiles())
            {
                if (cancelled)
                    return false;

                if (!copyEntry(child, new File(fileDest, child.getName())))
                    return false;
            }

            // list() guards against a null result for an unreadable folder before its length is
            // read. Only an emptied folder is removed, so one still holding skipped files stays.
            if (!moveActivity.isCopy && fileSrc.list() != null && fileSrc.list().length == 0) {
                if (helper.volumes.isOnSecondaryVolume(fileSrc.getAbsolutePath())) {
                    helper.deleteFileWithSaf(moveActivity, fileSrc);
                    new MediaRefresher(moveActivity, fileSrc, null);
                }
                else {
                    helper.deleteRecursively(fileSrc, true);
                }
            }
        }
        else {
            InputStream in;
            OutputStream out;
            boolean fileExist = false;

            // The conflict is judged by the destination path alone. An existing folder at that
            // path is also treated as an existing file.
            if (fileDest.exists()) {
                fileExist = true;

                if (conflictChoice == ConflictChoice.NONE) {
                    showReplaceDialog(fileDest.getName());

                    while (true) {
                        if (conflictChoice != ConflictChoice.NONE)
                            break;

                        if (cancelled)
                            break;

                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }
                    }
                }

                if (cancelled)
                    return false;
            }

            showCopyProgress(fileSrc, fileDest);

            if (!fileExist || conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.REPLACE_ALL) {
                try {
                    // The old file is deleted before a new stream is opened, so a replace never
                    // appends to or mixes with the previous content.
                    if (fileExist && fileDest.exists()) {
                        fileDest.delete();
                    }
                }
                catch (Exception ex) {
                }

                in = new FileInputStream(fileSrc);
                try {
                    // If the output cannot be opened, the already opened input is closed before
                    // rethrowing, so the file handle is not left open.
                    out = new FileOutputStream(fileDest);
                }
                catch (IOException ex) {
                    in.close();
                    throw ex;
                }

                try {
                    byte[] buf = new byte[4096];
                    int len;
                    long copiedSize = 0;
                    int percent, lastPercent = 0;

                    while ((len = in.read(buf)) > 0) {
                        if (cancelled)
                            break;

                        copiedSize += len;
                        out.write(buf, 0, len);

                        percent = (int) ((double) (copiedSize * 100) / fileSrc.length());
                        if (progressDialog != null && percent > lastPercent) {
                            progressDialog.setProgress(percent);
                            progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                            lastPercent = percent;
                        }
                    }
                }
                finally {
                    in.close();

                    try {
                        // A failed close means buffered data may not have reached the file.
                        // handleCopyError reports it and waits, then the whole task is marked
                        // cancelled.
                        out.close();
                    }
                    catch (Exception ex) {
                        handleCopyError(null, fileDest, ex);
                        cancelled = true;
                    }

                    // On cancel, the partial target is deleted and false is returned. Because this
                    // return is inside finally, it also discards any exception the copy loop
                    // threw.
                    if (cancelled) {
                        try {
                            if (fileDest.exists()) {
                                fileDest.delete();
                            }
                        } catch (Exception ex) {
                        }

                        return false;
                    }

                    // A move removes the source only after its copy closed without error: through
                    // the document tree on the removable volume, and with File.delete elsewhere.
                    if (!moveActivity.isCopy) {
                        if (helper.volumes.isOnSecondaryVolume(fileSrc.getAbsolutePath())) {
                            helper.deleteFileWithSaf(moveActivity, fileSrc);
                            new MediaRefresher(moveActivity, fileSrc, null);
                        }
                        else {
                            try {
                                if (fileSrc.exists()) {
                                    fileSrc.delete();
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }

            // One-time conflict answers are reset after each file, as in moveToDocumentTree.
            if (conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.NO_ONCE)
                conflictChoice = ConflictChoice.NONE;
        }
        return true;
    }

    /**
     * Acts only when the exception's cause is an ErrnoException. It removes the partial target
     * (document or file), shows an out-of-space or generic error, then blocks the worker until
     * cancelled becomes true; the dialog's Okay button does that. Any other exception returns at
     * once, and every caller sets cancelled itself afterwards.
     */
    private void handleCopyError(DocumentFile docNode, File destFile, Exception ex) {
        if (ex.getCause() instanceof android.system.ErrnoException) {
            try {
                if (docNode != null) {
                    if (docNode.exists()) {
                        docNode.delete();
                    }
                }
            }
            catch (Exception ex2) {
            }

            try {
                if (destFile != null) {
                    if (destFile.exists()) {
                        destFile.delete();
                    }
                }
            }
            catch (Exception ex2) {
            }

            // ENOSPC, no space left on the device, selects the out-of-space wording; every other
            // errno gets the generic message.
            if (((android.system.ErrnoException)(ex.getCause())).errno == android.system.OsConstants.ENOSPC)
                showCopyError(true);
            else
                showCopyError(false);

            // Sleeping in 100 ms steps keeps the worker from continuing with the next file while
            // the error is still on screen.
            while (true) {
                if (cancelled)
                    break;

                try {
                    Thread.sleep(100);
                }
                catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Runs on the UI thread and dismisses the progress dialog first so the alert is visible.
     * Without a move owner it shows nothing.
     */
    private void showCopyError(final boolean outOfSpace) {
        if (moveActivity == null)
            return;

        moveActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(moveActivity, android.R.style.Theme_Holo_Dialog);
                String action = moveActivity.isCopy ? "copy" : "move";

                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("Fail to " + action +  " file");

                if (outOfSpace)
                    builder.setMessage(Html.fromHtml("Not enough space"));
                else
                    builder.setMessage(Html.fromHtml("File error"));

                builder.setCancelable(false);
                builder.setNeutralButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Releases the waiting loop in handleCopyError and ends the remaining copy
                        // work.
                        cancelled = true;
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Posts the replace question to the UI thread and returns at once; the caller polls
     * conflictChoice for the answer. The checkbox turns either answer into its _ALL form, which
     * later conflicts reuse without asking. Cancel sets cancelled, which ends the polling and the
     * task. Without a move owner nothing is shown.
     */
    private void showReplaceDialog(final String fileName) {
        if (moveActivity == null)
            return;

        moveActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is dismissed here. Callers call showCopyProgress again after
                // the answer to bring it back.
                if (progressDialog != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(moveActivity, android.R.style.Theme_Holo_Dialog);
                final CheckBox box = new CheckBox(moveActivity);
                String action = moveActivity.isCopy ? "Copy" : "Move";

                box.setText("Apply to all similar item(s)");
                box.setTextColor(moveActivity.getResources().getColor(R.color.colorPureWhite));
                box.setButtonTintList(ColorStateList.valueOf(moveActivity.getResources().getColor(R.color.colorPureWhite)));
                builder.setView(box);

                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle(action + " file");
                builder.setMessage(Html.fromHtml("File <b>" + fileName + "</b> already exists in destination location.<br>"));
                builder.setCancelable(false);
                builder.setPositiveButton(action + " and replace", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With the box checked, every later conflict in this task is replaced
                        // without asking.
                        if (box.isChecked())
                            conflictChoice = ConflictChoice.REPLACE_ALL;
                        else
                            conflictChoice = ConflictChoice.REPLACE_ONCE;
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With the box checked, every later conflicting file in this task is kept
                        // and skipped.
                        if (box.isChecked())
                            conflictChoice = ConflictChoice.NO_ALL;
                        else
                            conflictChoice = ConflictChoice.NO_ONCE;
                    }
                });
                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelled = true;
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Used only for the file explorer owner. show() is called on every item so the dialog comes
     * back if something dismissed it.
     */
    private void showDeleteProgress(final File file) {
        if (sendFileActivity == null)
            return;

        sendFileActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(Html.fromHtml("Delete <b>" + file.getAbsolutePath() + "</b>"));
                    }
                }
            }
        });
    }

    /**
     * The pair is stored in fields that the runnable reads later. runTask passes the target folder
     * rather than the destination file, so those messages name the folder. moveActivity is
     * dereferenced without a check, so only move tasks may call this.
     */
    private void showCopyProgress(final File fileSrc, final File fileDest) {
        sourceFile = fileSrc;
        targetFile = fileDest;

        moveActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.show();
                if (progressDialog.isShowing()) {
                    if (moveActivity.isCopy) {
                        progressDialog.setMessage(Html.fromHtml("Copying <b>" + sourceFile.getName() + "</b> to <b>" + helper.toDisplayPath(targetFile.getAbsolutePath()) + "</b>"));
                    }
                    else {
                        progressDialog.setMessage(Html.fromHtml("Moving <b>" + sourceFile.getName() + "</b> to <b>" + helper.toDisplayPath(targetFile.getAbsolutePath()) + "</b>"));
                    }
                }
            }
        });
    }

    /**
     * Placeholder template. showSelectionDetails replaces %size%, %files% and %folders% with the
     * running totals.
     */
    String buildMultiSelectionTemplate() {
        String templateTxt;

        templateTxt = "Size:<br>%size%<br><br>";
        templateTxt += "Items:<br>%files% files, %folders% folders";

        return templateTxt;
    }

    /**
     * Only %size% is left for the caller, which fills it from file.length().
     */
    String buildFileDetailsText(File file) {
        String detailsText;

        detailsText = "File name:<br>" + file.getName() + "<br><br>";
        detailsText += "Size:<br>%size%<br><br>";
        detailsText += "Last modified:<br>" + helper.formatDate(file.lastModified(), null) + "<br><br>";
        detailsText += "Full path:<br>" + file.getAbsolutePath();

        return detailsText;
    }

    /**
     * All three placeholders are filled by computeDetailsSize as it walks the folder.
     */
    String buildFolderDetailsText(File file) {
        String detailsText;

        detailsText = "Folder name:<br>" + file.getName() + "<br><br>";
        detailsText += "Size:<br>%size%<br><br>";
        detailsText += "Items:<br>%files% files, %folders% folders<br><br>";
        detailsText += "Last modified:<br>" + helper.formatDate(file.lastModified(), null) + "<br><br>";
        detailsText += "Full path:<br>" + file.getAbsolutePath();

        return detailsText;
    }

    /**
     * Dispatches on the owner field; every branch returns null. An exception escaping a branch is
     * logged and swallowed here. When a loop calls cancel(true), AsyncTask delivers onCancelled
     * instead of onPostExecute, so finishTask does not run for that task.
     */
    protected Void runTask(Void... params) {
        try {
            if (mainActivity != null) {
                // The send-list file check runs first. Then station direct mode queues FileEntry
                // selections, other station methods queue the shared URIs, and any other
                // connection mode takes the P2P path.
                mainActivity.CheckSendListFileExist();
                if (settings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
                    if (settings.aoConnProfile[settings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                        addSelectedItems();
                        return null;
                    }
                    else {
                        addUrisToSendList();
                        return null;
                    }
                }
                else {
                    addSelectedItemsForP2P();
                    return null;
                }
            }
            else if (showFolderActivity != null) {
                // Queues each selected PawItem of the folder screen one by one into the send list.
                if (folderItems == null)
                    return null;

                totalCount = 0;
                processedCount = 0;

                for (index = 0; index < folderItems.size(); index++) {
                    if (((PawItem) folderItems.get(index)).selected)
                        totalCount++;
                }

                // The cap also ends the loop. With 1500 selected items, the loop stops once the
                // 1000th is queued, because processedCount reaches totalCount.
                if (totalCount > 1000)
                    totalCount = 1000;

                for (index = 0; index < folderItems.size(); index++) {
                    // Leaving the folder screen or cancelling the task stops the queuing and
                    // closes the dialog.
                    if (showFolderActivity.isPaused || isCancelled()) {
                        cancel(true);
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        return null;
                    }

                    if (((PawItem) folderItems.get(index)).selected) {
                        settings.DbAddNewItemOut(((PawItem) folderItems.get(index)).uri, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                        processedCount++;

                        showFolderActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    // Only every tenth count changes the text, which keeps UI
                                    // updates sparse for long selections.
                                    if ((processedCount % 10) == 0) {
                                        progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                    }
                                }
                            }
                        });
                    }

                    // Breaking here avoids scanning the rest of the list once every counted item
                    // is queued.
                    if (processedCount >= totalCount) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        break;
                    }
                }

                return null;
            }
            else if (sendFileActivity != null) {
                // Deletes the starred explorer entries. Local paths are deleted directly;
                // removable-storage paths go through the document tree when the app lacks
                // all-files access.
                if (mode == TaskType.DELETE_FILES) {
                    ArrayList<Integer> deletedIndexes = new ArrayList<>();

                    if (sendFileActivity.fileItems == null)
                        return null;

                    // Unless the app has all-files access on Build.VERSION_CODES.R or later,
                    // removable-storage items are deleted through the activity's document tree.
                    // The check looks at list entry 0 and the folder being shown, and the folder
                    // is taken from the first selected entry.
                    if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager())
                            && (helper.volumes.isOnSecondaryVolume(((FileEntry) sendFileActivity.fileItems.get(0)).path)
                            || helper.volumes.isOnSecondaryVolume(sendFileActivity.folderPath))) {
                        // Only the first starred entry's path is passed. deleteFromStorage
                        // resolves that entry's parent folder and deletes every starred entry
                        // inside it.
                        String firstSelectedPath = "";

                        for (int i = 0; i < sendFileActivity.fileItems.size() && !cancelled; i++) {
                            if (((FileEntry) sendFileActivity.fileItems.get(i)).starred) {
                                firstSelectedPath = ((FileEntry) sendFileActivity.fileItems.get(i)).path;
                                break;
                            }
                        }

                        // The result is not checked; finishTask calls refreshAfterDelete either
                        // way.
                        deleteFromStorage(sendFileActivity, sendFileActivity.fileItems, null, sendFileActivity.treeUri, firstSelectedPath);
                        return null;
                    }

                    // The first item sleeps 100 ms after posting its message so the dialog can
                    // appear before deletion starts.
                    boolean showDelay = true;
                    boolean deleted = false;

                    for (int i = 0; i < sendFileActivity.fileItems.size() && !cancelled; i++) {
                        FileEntry item = (FileEntry) sendFileActivity.fileItems.get(i);
                        if (!item.starred)
                            continue;

                        try {
                            File file = new File(item.path);

                            showDeleteProgress(file);

                            if (showDelay) {
                                Thread.sleep(100);
                                showDelay = false;
                            }

                            // A path that is already gone is skipped and not counted as deleted.
                            if (!file.exists())
                                continue;

                            deleteRecursively(sendFileActivity, file, true);
                            // Success is judged by the file being gone, because deleteRecursively
                            // swallows its own errors.
                            if (file.exists())
                                continue;
                        }
                        catch (Exception ex) {
                            continue;
                        }

                        deletedIndexes.add(i);
                        deleted = true;
                    }

                    // Only the category views (image, video, audio, document, others) prune
                    // deleted entries from the list and clear the category cache here. For other
                    // folder types the list is left unchanged in this method.
                    if (!(sendFileActivity.folderType.equals("image") ||
                            sendFileActivity.folderType.equals("video") ||
                            sendFileActivity.folderType.equals("audio") ||
                            sendFileActivity.folderType.equals("document") ||
                            sendFileActivity.folderType.equals("others"))) {
                        return null;
                    }

                    // Removing from the highest index down keeps the lower indexes valid. Removing
                    // 2 then 5 in ascending order would first shift the old entry 5 to index 4.
                    Collections.sort(deletedIndexes);
                    Collections.reverse(deletedIndexes);

                    for (Integer deletedIndex : deletedIndexes) {
                        // Unboxing to int makes remove use the remove-by-index overload, not
                        // remove(Object), which would search for an equal Integer element.
                        int position = deletedIndex;
                        sendFileActivity.fileItems.remove(position);
                    }

                    if (deleted)
                        StorageFileHelper.deleteMsaCache(sendFileActivity, sendFileActivity.folderType);

                    return null;
                }
                else if (mode == TaskType.LIST_FILES) {
                    // Rebuilds the explorer lists; finishTask then calls loadFileList.
                    loadFolderItems();
                }
                else if (mode == TaskType.RECENT_FILES) {
                    // The recent-items query depends on the folder type; any other value,
                    // including a plain recent type, uses listRecentAll.
                    switch (sendFileActivity.folderType) {
                        case "recent_image":
                            sendFileActivity.recentItems = helper.listRecentImages(20, false, this);
                            break;
                        case "recent_video":
                            sendFileActivity.recentItems = helper.listRecentVideos(20, false, this);
                            break;
                        case "recent_audio":
                            sendFileActivity.recentItems = helper.listRecentAudio(20, false, this);
                            break;
                        case "recent_document":
                            sendFileActivity.recentItems = helper.listRecentFiles(20, false, this);
                            break;
                        case "recent_others":
                            sendFileActivity.recentItems = helper.listRecentArchives(20, false, this);
                            break;
                        default:
                            sendFileActivity.recentItems = helper.listRecentAll(20, false, this);
                            break;
                    }
                }
                else if (selectedItems != null) {
                    // Totals are counted before queuing: a folder counts as its file total and a
                    // plain file as one. Example: one file plus a folder holding 25 files gives
                    // 26.
                    totalCount = 0;

                    for (index = 0; index < selectedItems.size(); index++) {
                        if (((FileEntry) selectedItems.get(index)).starred) {
                            if (((FileEntry) selectedItems.get(index)).hidden) {
                                totalCount += countFolderFiles(((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected);
                                // The message is refreshed after each folder because counting a
                                // large tree can take a while.
                                setProgressMessage(sendFileActivity, "Processing files " + totalCount);
                            }
                            else
                                totalCount++;
                        }
                    }

                    setProgressMessage(sendFileActivity, "Processing files " + totalCount);

                    processedCount = 0;

                    for (index = 0; index < selectedItems.size(); index++) {
                        // The pause and cancel checks come first, so a paused explorer stops
                        // before the next entry is queued.
                        if (sendFileActivity.paused || isCancelled()) {
                            cancel(true);
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            break;
                        }

                        if (((FileEntry) selectedItems.get(index)).starred) {
                            if (((FileEntry) selectedItems.get(index)).hidden) {
                                // Folders whose path contains a /.MSATmp/ segment are skipped
                                // entirely and never queued.
                                if (((FileEntry) selectedItems.get(index)).path.contains("/" + ".MSATmp" + "/"))
                                    continue;

                                // This local list hides the folderItems field. The listing here is
                                // always recursive, whatever the entry's selected flag.
                                ArrayList<String> folderItems = new ArrayList<>();
                                settings.FolderListAllFiles(folderItems, ((FileEntry) selectedItems.get(index)).path, true);
                                // The folder record is created first; its id links each queued
                                // file to it.
                                FolderEntry2 folderEntry = settings.DbAddNewFolderTx(((FileEntry) selectedItems.get(index)).path, true, false);

                                if (folderItems.size() != 0) {
                                    for (String filePath : folderItems) {
                                        if (sendFileActivity.paused || isCancelled()) {
                                            cancel(true);
                                            if (progressDialog.isShowing())
                                                progressDialog.dismiss();

                                            // This break leaves only the inner file loop. The
                                            // outer loop sees the same condition at its top and
                                            // stops there.
                                            break;
                                        }

                                        // Paths containing a /.msa.0 segment are never queued.
                                        if (filePath.contains("/" + ".msa" + ".0"))
                                            continue;

                                        settings.DbAddNewItemOutForFolderTx(filePath, folderEntry.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                                        processedCount++;
                                        if ((processedCount % 10) == 0)
                                            setProgressMessage(sendFileActivity, "Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                    }
                                }
                                else
                                    settings.DbAddNewDummyItemOutForFolderTx(folderEntry.id);
                            }
                            else {
                                settings.DbAddNewItemOut(((FileEntry) selectedItems.get(index)).path, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                                processedCount++;
                                if ((processedCount % 10) == 0)
                                    setProgressMessage(sendFileActivity, "Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                            }
                        }

                        // Stops once the counted total is reached, closing the dialog.
                        if (processedCount >= totalCount) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            break;
                        }
                    }

                    return null;
                }
                else if (selectedSendItems != null) {
                    // Same queuing as for the folder screen, driven by the explorer's PawItem
                    // selection.
                    totalCount = 0;
                    processedCount = 0;

                    for (index = 0; index < selectedSendItems.size(); index++) {
                        if (((PawItem) selectedSendItems.get(index)).selected)
                            totalCount++;
                    }

                    if (totalCount > 1000)
                        totalCount = 1000;

                    for (index = 0; index < selectedSendItems.size(); index++) {
                        if (sendFileActivity.paused || isCancelled()) {
                            cancel(true);
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            break;
                        }

                        if (((PawItem) selectedSendItems.get(index)).selected) {
                            settings.DbAddNewItemOut(((PawItem) selectedSendItems.get(index)).uri, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                            processedCount++;

                            sendFileActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressDialog.isShowing()) {
                                        if ((processedCount % 10) == 0) {
                                            progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                        }
                                    }
                                }
                            });
                        }

                        if (processedCount >= totalCount) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();

                            break;
                        }
                    }

                    return null;
                }
                else if (selectedFiles != null) {
                    // A single entry shows its own details; several entries show combined totals;
                    // an empty list shows nothing.
                    if (selectedFiles.size() == 1) {
                        File file = new File(((FileEntry) selectedFiles.get(0)).path);

                        if (((FileEntry) selectedFiles.get(0)).hidden) {
                            // Folders get their sizes and counts filled in live by the recursive
                            // walk.
                            computeDetailsSize(file, buildFolderDetailsText(file));
                        }
                        else {
                            String txt = buildFileDetailsText(file);
                            // For a file, the size is known at once from file.length(), so one
                            // message update is enough.
                            txt = txt.replace("%size%", StorageFileHelper.formatFileSize(file.length()));

                            setDetailsMessage(sendFileActivity, txt);
                        }
                    }
                    else if (selectedFiles.size() > 1) {
                        showSelectionDetails(buildMultiSelectionTemplate());
                    }

                    return null;
                }
            }
            else if (sendFolderActivity != null) {
                // Queues each starred folder with all of its files. Progress is reported per
                // folder, not over the whole selection.
                if (selectedItems != null) {
                    totalCount = 0;
                    processedCount = 0;

                    for (index = 0; index < selectedItems.size(); index++) {
                        if (((FileEntry) selectedItems.get(index)).starred)
                            totalCount++;
                    }

                    for (index = 0; index < selectedItems.size(); index++) {
                        // Copied to a field so the progress runnable can look up the current
                        // folder path.
                        currentIndex = index;

                        if (((FileEntry) selectedItems.get(currentIndex)).starred) {
                            // The counter restarts for each folder because the message shows the
                            // position within the current folder.
                            processedCount = 0;
                            ArrayList<String> folderItems = new ArrayList<>();
                            settings.FolderListAllFiles(folderItems, ((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected);
                            // The selected flag controls both the recursive listing and the folder
                            // record.
                            FolderEntry2 folderEntry = settings.DbAddNewFolderTx(((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected, false);

                            if (folderItems.size() != 0) {
                                for (String filePath : folderItems) {
                                    if (sendFolderActivity.isPaused || isCancelled()) {
                                        cancel(true);
                                        if (progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        break;
                                    }

                                    if (filePath.contains("/" + ".msa" + ".0"))
                                        continue;

                                    settings.DbAddNewItemOutForFolderTx(filePath, folderEntry.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                                    processedCount++;

                                    // Updates on every tenth file and on the last one. Example: a
                                    // folder with 23 files refreshes the message at 10, 20 and 23.
                                    if ((processedCount % 10) == 0 || processedCount == folderItems.size()) {
                                        sendFolderActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (progressDialog.isShowing()) {
                                                    progressDialog.setMessage(Html.fromHtml("Adding item(s) in folder " + "<br><b>" + ((FileEntry) selectedItems.get(currentIndex)).path + "</b> to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(folderItems.size()) + ")"));
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                            else
                                settings.DbAddNewDummyItemOutForFolderTx(folderEntry.id);
                        }
                    }

                    return null;
                }
            }
            else if (moveActivity != null) {
                // Moves or copies the selected items into targetPath. A removable target without
                // all-files access goes through the document tree; every other case uses java.io
                // copies or renames.
                File targetDir;
                boolean targetOnRemovable;
                boolean sourceOnRemovable;
                boolean hasAllFilesAccess;
                int count;

                if (selectedFiles == null && selectedDocs == null)
                    return null;

                targetDir = new File(targetPath);
                targetOnRemovable = helper.volumes.isOnSecondaryVolume(targetDir.getAbsolutePath());

                // From R on, the task does nothing without all-files access. Earlier versions fall
                // back to the document tree for removable targets.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager())
                        return null;

                    hasAllFilesAccess = true;
                }
                else
                    hasAllFilesAccess = false;

                // The source volume is judged from the first item alone. Later decisions about how
                // to delete sources apply that answer to every item.
                if (selectedFiles != null)
                    sourceOnRemovable = helper.volumes.isOnSecondaryVolume(((FileEntry) selectedFiles.get(0)).path);
                else if (selectedDocs != null)
                    sourceOnRemovable = helper.volumes.isOnSecondaryVolume(((FileItem) selectedDocs.get(0)).path);
                else
                    sourceOnRemovable = false;

                // A missing target or one that is not a folder ends the task; finishTask then
                // still runs its completion step.
                if (!targetDir.exists() || !targetDir.isDirectory())
                    return null;

                if (!hasAllFilesAccess && targetOnRemovable) {
                    // the target folder is only writable through the granted document tree
                    String rootSrcPath;
                    String rootDestPath;
                    DocumentFile targetNode;
                    boolean sameFolder = false;

                    if (moveActivity.treeUri == null)
                        return null;

                    if (selectedFiles != null)
                        rootSrcPath = helper.getStorageRootFor(((FileEntry) selectedFiles.get(0)).path);
                    else if (selectedDocs != null)
                        rootSrcPath = helper.getStorageRootFor(((FileItem) selectedDocs.get(0)).path);
                    else
                        return null;

                    rootDestPath = helper.getStorageRootFor(targetDir.getAbsolutePath());

                    if (rootSrcPath == null || rootDestPath == null)
                        return null;

                    // The target folder's document node is resolved once and reused for every
                    // file.
                    targetNode = helper.resolveSafDocument(moveActivity, targetDir, moveActivity.treeUri, rootDestPath);
                    if (targetNode == null)
                        return null;

                    if (selectedFiles != null) {
                        rootSrcPath = helper.getStorageRootFor(((FileEntry) selectedFiles.get(0)).path);
                        count = selectedFiles.size();
                    }
                    else if (selectedDocs != null) {
                        rootSrcPath = helper.getStorageRootFor(((FileItem) selectedDocs.get(0)).path);
                        count = selectedDocs.size();
                    }
                    else
                        return null;

                    for (int i = 0; i < count; i++) {
                        String srcPath;
                        boolean srcIsFolder;
                        boolean srcIsFile;
                        File fileSrc;
                        File fileDest;
                        OutputStream out = null;
                        InputStream in = null;
                        DocumentFile newDoc = null;

                        try {
                            if (cancelled)
                                return null;

                            // Cleared for each item, so a skipped or failed item leaves it false.
                            copied = false;

                            if (selectedFiles != null) {
                                srcPath = ((FileEntry) selectedFiles.get(i)).path;
                                srcIsFolder = ((FileEntry) selectedFiles.get(i)).hidden;
                            }
                            else if (selectedDocs != null) {
                                srcPath = ((FileItem) selectedDocs.get(i)).path;
                                srcIsFolder = false;
                            }
                            else
                                continue;

                            fileSrc = new File(srcPath);

                            // A move into the same folder is skipped. A copy into the same folder
                            // gets a new name with a numbered -Copy suffix.
                            sameFolder = fileSrc.getParent().equals(targetDir.getAbsolutePath());

                            if (sameFolder) {
                                if (!moveActivity.isCopy)
                                    continue;

                                String fName = fileSrc.getName();
                                String fExt = "";
                                // Splits at the last dot only when the dot is not the first
                                // character. photo.jpg becomes photo-Copy(1).jpg, then
                                // photo-Copy(2).jpg if that exists. .bashrc keeps its whole name:
                                // .bashrc-Copy(1).
                                int pos = fName.lastIndexOf(".");
                                if (pos > 0) {
                                    fName = fName.substring(0, pos);
                                    fExt = fileSrc.getName().substring(pos);
                                }

                                pos = 0;

                                while (true) {
                                    pos++;
                                    fileDest = new File(targetDir, fName + "-Copy(" + pos + ")" + fExt);
                                    if (!fileDest.exists())
                                        break;
                                }
                            }
                            else
                                fileDest = new File(targetDir, fileSrc.getName());

                            showCopyProgress(fileSrc, targetDir);
                            // Read inside the try so a failing check skips the item instead of
                            // ending the task.
                            srcIsFile = fileSrc.isFile();
                        }
                        catch (Exception ex) {
                            continue;
                        }

                        // Plain files are streamed into a new document here. Folders, or entries
                        // flagged as folders, go through moveToDocumentTree. FileItem entries are
                        // never treated as folders.
                        if (srcIsFile && !srcIsFolder) {
                            try {
                                try {
                                    boolean fileExist = false;
                                    // The conflict is looked up by the destination name, which for
                                    // a same-folder copy is the new -Copy name.
                                    DocumentFile existingDoc = targetNode.findFile(fileDest.getName());

                                    if (existingDoc != null) {
                                        if (conflictChoice == ConflictChoice.NONE) {
                                            showReplaceDialog(fileSrc.getName());

                                            // Polls every 100 ms until the dialog answers or the
                                            // task is cancelled.
                                            while (conflictChoice == ConflictChoice.NONE && !cancelled) {
                                                try {
                                                    Thread.sleep(100);
                                                }
                                                catch (Exception ex) {
                                                }
                                            }
                                        }

                                        if (cancelled)
                                            return null;

                                        fileExist = true;
                                    }

                                    showCopyProgress(fileSrc, targetDir);

                                    if (!fileExist || conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.REPLACE_ALL) {
                                        if (existingDoc != null && existingDoc.exists())
                                            existingDoc.delete();

                                        // The document is created with the destination name's mime
                                        // type. Its content is then written through the content
                                        // resolver, since the volume is not writable by path.
                                        newDoc = targetNode.createFile(StorageFileHelper.getMimeType(fileDest), fileDest.getName());
                                        out = moveActivity.getContentResolver().openOutputStream(newDoc.getUri());
                                        in = new FileInputStream(srcPath);

                                        byte[] buf = new byte[4096];
                                        int len;
                                        long copiedSize = 0;
                                        int percent, lastPercent = 0;

                                        // Stops at end of stream (-1). For a non-empty buffer this
                                        // behaves like the > 0 test used by the other loops.
                                        while ((len = in.read(buf)) != -1) {
                                            if (cancelled)
                                                break;

                                            copiedSize += len;
                                            out.write(buf, 0, len);

                                            percent = (int) ((double) (copiedSize * 100) / fileSrc.length());
                                            if (progressDialog != null && percent > lastPercent) {
                                                progressDialog.setProgress(percent);
                                                progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                                                lastPercent = percent;
                                            }
                                        }

                                        // Set only after the whole stream was written; a cancel
                                        // during the copy leaves it false.
                                        if (!cancelled)
                                            copied = true;
                                    }

                                    if (conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.NO_ONCE)
                                        conflictChoice = ConflictChoice.NONE;
                                }
                                finally {
                                    if (in != null) {
                                        try {
                                            in.close();
                                        }
                                        catch (Exception ex) {
                                        }
                                    }

                                    if (out != null) {
                                        try {
                                            out.close();
                                        }
                                        catch (Exception ex) {
                                            // A failed close may hide lost data. handleCopyError
                                            // removes the new document and waits for the user,
                                            // then the task is cancelled.
                                            handleCopyError(newDoc, null, ex);
                                            cancelled = true;
                                        }
                                    }

                                    // After a finished copy, an APK entry's document is renamed to
                                    // its label plus ".apk", and the media refresh uses that new
                                    // name.
                                    if (!cancelled) {
                                        if (newDoc != null) {
                                            if (selectedDocs == null) {
                                                new MediaRefresher(moveActivity, fileDest, null);
                                            }
                                            else {
                                                try {
                                                    newDoc.renameTo(((FileItem) selectedDocs.get(i)).label + ".apk");
                                                    new MediaRefresher(moveActivity, new File(targetDir, ((FileItem) selectedDocs.get(i)).label + ".apk"), null);
                                                }
                                                catch (Exception ex) {
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        // A cancelled copy leaves no partial document behind.
                                        if (newDoc != null && newDoc.exists())
                                            newDoc.delete();

                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                    }
                                }
                            }
                            catch (Exception ex) {
                                continue;
                            }

                            // The source is deleted only after a complete copy that was not
                            // cancelled, and only when moving.
                            if (!copied || cancelled)
                                continue;

                            if (moveActivity.isCopy)
                                continue;

                            try {
                                // Inside this branch hasAllFilesAccess is always false, so the
                                // choice depends only on whether the source is on the removable
                                // volume.
                                if (sourceOnRemovable && !hasAllFilesAccess)
                                    helper.deleteFileWithSaf(moveActivity, fileSrc);
                                else {
                                    try {
                                        fileSrc.delete();
                                    }
                                    catch (Exception ex) {
                                    }
                                }

                                new MediaRefresher(moveActivity, fileSrc, null);
                            }
                            catch (Exception ex) {
                            }
                        }
                        else {
                            try {
                                showCopyProgress(fileSrc, targetDir);
                                File dirDest = new File(targetDir, fileSrc.getName());
                                // The source tree URI is passed alongside the target tree, so
                                // source folders on the removable volume can be removed as well.
                                if (moveToDocumentTree(fileSrc, dirDest, moveActivity, moveActivity.treeSourceUri, moveActivity.treeUri, rootSrcPath, rootDestPath, moveActivity.isCopy))
                                    copied = true;
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    return null;
                }

                // java.io path: taken with all-files access, or when the target is not on the
                // removable volume.
                if (selectedFiles != null)
                    count = selectedFiles.size();
                else if (selectedDocs != null)
                    count = selectedDocs.size();
                else
                    return null;

                for (int i = 0; i < count; i++) {
                    try {
                        String srcPath;
                        File fileSrc;
                        File fileDest;
                        boolean sameFolder;
                        boolean sameVolume;
                        boolean fileExist = false;

                        if (cancelled)
                            return null;

                        if (selectedFiles != null)
                            srcPath = ((FileEntry) selectedFiles.get(i)).path;
                        else if (selectedDocs != null)
                            srcPath = ((FileItem) selectedDocs.get(i)).path;
                        else
                            continue;

                        fileSrc = new File(srcPath);
                        // Compares the source's parent path with the target folder to detect a
                        // copy into the same folder.
                        sameFolder = fileSrc.getParent().equals(targetDir.getAbsolutePath());

                        showCopyProgress(fileSrc, targetDir);

                        if (!fileSrc.isFile()) {
                            String folderName;

                            // A folder moved into its own parent is skipped. A copy gets a new
                            // numbered -Copy folder created immediately.
                            if (sameFolder) {
                                if (!moveActivity.isCopy)
                                    continue;

                                String fName = fileSrc.getName();
                                String fExt = "";
                                // Folder names are split at their last dot too. A folder named
                                // v1.2 is copied as v1-Copy(1).2.
                                int pos = fName.lastIndexOf(".");
                                if (pos > 0) {
                                    fName = fName.substring(0, pos);
                                    fExt = fileSrc.getName().substring(pos);
                                }

                                pos = 0;

                                while (true) {
                                    pos++;
                                    fileDest = new File(targetDir.getAbsolutePath(), fName + "-Copy(" + pos + ")" + fExt);
                                    if (!fileDest.exists()) {
                                        // If mkdir fails, folderName becomes empty and the item is
                                        // skipped below.
                                        if (fileDest.mkdir())
                                            folderName = fileDest.getName();
                                        else
                                            folderName = "";

                                        break;
                                    }
                                }
                            }
                            else
                                folderName = fileSrc.getName();

                            if (folderName.equals(""))
                                continue;

                            fileDest = new File(targetDir.getAbsolutePath() + "/" + folderName);

                            // A folder move on the same volume is a single rename. An existing
                            // destination is removed first, which File.delete only manages when
                            // that folder is empty. copied is set only if the rename succeeds.
                            if (!moveActivity.isCopy && helper.volumes.isSameVolume(fileSrc, fileDest)) {
                                if (fileDest.exists()) {
                                    try {
                                        fileDest.delete();
                                    }
                                    catch (Exception ex) {
                                    }
                                }

                                progressDialog.setProgress(100);
                                if (fileSrc.renameTo(fileDest))
                                    copied = true;
                                continue;
                            }

                            // Copies and cross-volume moves walk the tree with copyEntry. A false
                            // result means it was cancelled or failed, and the item is left as it
                            // is.
                            if (!copyEntry(fileSrc, fileDest))
                                continue;

                            copied = true;

                            if (moveActivity.isCopy)
                                continue;

                            // After a cross-volume folder copy, the source folder is removed only
                            // once copyEntry has reported success and nothing is left in it.
                            if (fileSrc.list() != null && fileSrc.list().length == 0)
                                deleteRecursively(moveActivity, fileSrc, true);

                            // the app's own folder is kept after moving its content
                            if (fileSrc.getAbsolutePath().equals(Environment.getExternalStorageDirectory() + "/MobileSync App")) {
                                try {
                                    // Recreates the folder right after its contents were moved out
                                    // and the emptied folder removed.
                                    fileSrc.mkdir();
                                }
                                catch (Exception ex) {
                                }
                            }

                            continue;
                        }

                        // Same-folder files: a move is skipped, a copy gets the first -Copy number
                        // that is free.
                        if (sameFolder) {
                            if (!moveActivity.isCopy)
                                continue;

                            String fName = fileSrc.getName();
                            String fExt = "";
                            int pos = fName.lastIndexOf(".");
                            if (pos > 0) {
                                fName = fName.substring(0, pos);
                                fExt = fileSrc.getName().substring(pos);
                            }

                            pos = 0;

                            do {
                                pos++;
                                fileDest = new File(targetDir, fName + "-Copy(" + pos + ")" + fExt);
                            } while (fileDest.exists());
                        }
                        else
                            fileDest = new File(targetDir, fileSrc.getName());

                        // A conflict only arises for a different-folder target, since the -Copy
                        // loop always picks a free name.
                        if (fileDest.exists()) {
                            if (conflictChoice == ConflictChoice.NONE) {
                                showReplaceDialog(fileSrc.getName());

                                while (conflictChoice == ConflictChoice.NONE && !cancelled) {
                                    try {
                                        Thread.sleep(100);
                                    }
                                    catch (Exception ex) {
                                    }
                                }
                            }

                            if (cancelled)
                                return null;

                            fileExist = true;
                        }

                        // Decides between a rename and a copy-then-delete when moving.
                        sameVolume = helper.volumes.isSameVolume(fileSrc, fileDest);
                        showCopyProgress(fileSrc, targetDir);

                        if (!fileExist || conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.REPLACE_ALL) {
                            try {
                                // Clears an old file before writing or renaming. The rename below
                                // would fail on some file systems if the target were still there.
                                if (fileDest.exists())
                                    fileDest.delete();
                            }
                            catch (Exception ex) {
                            }

                            // Copy mode streams the file and always keeps the source.
                            if (moveActivity.isCopy) {
                                InputStream in = new FileInputStream(fileSrc);

                                try {
                                    if (!sameFolder)
                                        fileDest = new File(targetDir, fileSrc.getName());

                                    OutputStream out = new FileOutputStream(fileDest);

                                    try {
                                        byte[] buf = new byte[4096];
                                        int len;
                                        long copiedSize = 0;
                                        int percent, lastPercent = 0;

                                        while ((len = in.read(buf)) > 0) {
                                            if (cancelled)
                                                break;

                                            copiedSize += len;
                                            out.write(buf, 0, len);

                                            percent = (int) ((double) (copiedSize * 100) / fileSrc.length());
                                            if (progressDialog != null && percent > lastPercent) {
                                                progressDialog.setProgress(percent);
                                                progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                                                lastPercent = percent;
                                            }
                                        }
                                    }
                                    finally {
                                        try {
                                            out.close();
                                        }
                                        catch (Exception ex) {
                                            handleCopyError(null, fileDest, ex);
                                            cancelled = true;
                                        }

                                        if (!cancelled) {
                                            if (selectedDocs == null)
                                                new MediaRefresher(moveActivity, fileDest, null);
                                            else {
                                                try {
                                                    File apkFile = new File(fileDest.getParentFile(), ((FileItem) selectedDocs.get(i)).label + ".apk");
                                                    fileDest.renameTo(apkFile);
                                                    new MediaRefresher(moveActivity, apkFile, null);
                                                }
                                                catch (Exception ex) {
                                                }
                                            }
                                        }
                                        else {
                                            // A cancelled or failed copy removes the partial file
                                            // and closes the progress dialog.
                                            try {
                                                if (fileDest.exists()) {
                                                    fileDest.delete();
                                                }
                                            } catch (Exception ex) {
                                            }

                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }
                                    }
                                }
                                finally {
                                    // The input is closed in an outer finally, so it is released
                                    // even if opening the output throws.
                                    in.close();
                                }

                                if (cancelled)
                                    copied = false;
                                else
                                    copied = true;
                            }
                            else if (sameVolume) {
                                // A same-volume rename is instant, so the bar jumps straight to
                                // 100%.
                                progressDialog.setProgress(100);

                                if (fileSrc.renameTo(fileDest)) {
                                    // Both paths are refreshed so the media store drops the old
                                    // entry and picks up the new one.
                                    new MediaRefresher(moveActivity, fileDest, null);
                                    new MediaRefresher(moveActivity, fileSrc, null);
                                }
                            }
                            else {
                                InputStream in = new FileInputStream(fileSrc);
                                // Built from the source name. This equals fileDest here because
                                // same-folder moves were skipped earlier.
                                File fileCopy = new File(targetDir, fileSrc.getName());

                                try {
                                    OutputStream out = new FileOutputStream(fileCopy);

                                    try {
                                        byte[] buf = new byte[4096];
                                        int len;
                                        long copiedSize = 0;
                                        int percent, lastPercent = 0;

                                        while ((len = in.read(buf)) > 0) {
                                            if (cancelled)
                                                break;

                                            copiedSize += len;
                                            out.write(buf, 0, len);

                                            percent = (int) ((double) (copiedSize * 100) / fileSrc.length());
                                            if (progressDialog != null && percent > lastPercent) {
                                                progressDialog.setProgress(percent);
                                                progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                                                lastPercent = percent;
                                            }
                                        }
                                    }
                                    finally {
                                        try {
                                            out.close();
                                        }
                                        catch (Exception ex) {
                                            handleCopyError(null, fileCopy, ex);
                                            cancelled = true;
                                        }

                                        if (!cancelled)
                                            new MediaRefresher(moveActivity, fileCopy, null);
                                        else {
                                            try {
                                                if (fileCopy.exists()) {
                                                    fileCopy.delete();
                                                }
                                            } catch (Exception ex) {
                                            }

                                            if (progressDialog != null)
                                                progressDialog.dismiss();
                                        }
                                    }
                                }
                                finally {
                                    in.close();
                                }

                                if (cancelled)
                                    copied = false;
                                else {
                                    // The source is removed only after the copy closed cleanly:
                                    // through the document tree on the removable volume without
                                    // all-files access, and with File.delete otherwise.
                                    if (sourceOnRemovable && !hasAllFilesAccess)
                                        helper.deleteFileWithSaf(moveActivity, fileSrc);
                                    else {
                                        try {
                                            if (fileSrc.exists())
                                                fileSrc.delete();
                                        }
                                        catch (Exception ex) {
                                        }
                                    }

                                    new MediaRefresher(moveActivity, fileSrc, null);
                                    copied = true;
                                }
                            }
                        }

                        // One-time conflict answers are reset after each file so the next conflict
                        // asks again.
                        if (conflictChoice == ConflictChoice.REPLACE_ONCE || conflictChoice == ConflictChoice.NO_ONCE)
                            conflictChoice = ConflictChoice.NONE;
                    }
                    catch (Exception ex) {
                        // A failure on one item is logged and the loop moves on to the next item.
                        ex.printStackTrace();
                    }
                }

                return null;
            }
            else if (service == null) {
                // Reached for the apps and target-folder owners, which share this branch.
                if (appsActivity != null) {
                    appsActivity.loadInstalledApps();
                    return null;
                }

                if (targetFoldersActivity != null) {
                    // Size and count modes fill the per-folder caches. Other modes rebuild the
                    // folder list first (by scanning before Q, by loading from Q on) and then
                    // compute sizes.
                    if (mode == TaskType.CALCULATE_FOLDER_SIZE) {
                        cacheFolderSizes(targetFoldersActivity.folderType);
                        return null;
                    }

                    if (mode == TaskType.FOLDER_ITEM_COUNT) {
                        cacheItemCounts(targetFoldersActivity.folderType);
                        return null;
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                        helper.scanFolders(false, targetFoldersActivity.folderType);
                    else
                        helper.loadFolders(false, targetFoldersActivity.folderType);

                    helper.computeFolderSizes(targetFoldersActivity.folderType);
                }

                return null;
            }
            else {
                // Service mode copies each source file into the document tree folder for
                // targetPath, then deletes the source once its copy completes.
                File targetDir;
                String rootPath;
                String absolutePath;
                String relPath;
                DocumentFile targetNode;

                if (sourcePaths == null)
                    return null;

                targetDir = new File(targetPath);

                if (!targetDir.exists() || !targetDir.isDirectory())
                    return null;

                // Only removable-volume targets are handled, since only those need the document
                // tree.
                if (!helper.volumes.isOnSecondaryVolume(targetDir.getAbsolutePath()))
                    return null;

                if (treeUri == null)
                    return null;

                rootPath = helper.getStorageRootFor(targetDir.getAbsolutePath());
                if (rootPath == null)
                    return null;

                absolutePath = targetDir.getAbsolutePath();
                if (absolutePath.indexOf(rootPath) < 0)
                    return null;

                targetNode = DocumentFile.fromTreeUri(service, treeUri);

                // The relative part selects the tree folder. For root /storage/ABCD-1234 and
                // target /storage/ABCD-1234/Music it is Music. A target equal to the root leaves
                // it empty, and the tree root is used.
                relPath = absolutePath.substring(rootPath.length());
                if (!relPath.equals("")) {
                    if (relPath.startsWith("/"))
                        relPath = relPath.substring(1);

                    String[] parts = relPath.split("/");

                    // Walks every part, unlike deleteFromStorage, because here the last part is
                    // the destination folder itself.
                    for (int i = 0; i < parts.length; i++) {
                        if (cancelled)
                            return null;

                        targetNode = targetNode.findFile(parts[i]);
                        if (targetNode == null)
                            return null;
                    }
                }

                for (int i = 0; i < sourcePaths.size(); i++) {
                    File fileSrc;
                    DocumentFile newDoc = null;
                    OutputStream out = null;
                    InputStream in = null;

                    try {
                        if (cancelled)
                            return null;

                        copied = false;

                        fileSrc = new File((String) sourcePaths.get(i));
                        // Only regular files are copied; folders and missing paths are skipped.
                        if (!fileSrc.isFile())
                            continue;
                    }
                    catch (Exception ex) {
                        continue;
                    }

                    try {
                        // Every source is created under the same display name, targetName.
                        newDoc = targetNode.createFile(StorageFileHelper.getMimeType(fileSrc), targetName);
                        out = service.getContentResolver().openOutputStream(newDoc.getUri());
                        in = new FileInputStream((String) sourcePaths.get(i));

                        byte[] buf = new byte[4096];
                        int len;
                        long copiedSize = 0;
                        int percent, lastPercent = 0;

                        while ((len = in.read(buf)) > 0) {
                            if (cancelled)
                                break;

                            copiedSize += len;
                            out.write(buf, 0, len);

                            percent = (int) ((double) (copiedSize * 100) / fileSrc.length());
                            // The service constructor never creates progressDialog, so this block
                            // does not run for this owner.
                            if (progressDialog != null && percent > lastPercent) {
                                progressDialog.setProgress(lastPercent);
                                progressDialog.setProgressNumberFormat(StorageFileHelper.formatFileSize(copiedSize) + "/" + StorageFileHelper.formatFileSize(fileSrc.length()));
                                lastPercent = percent;
                            }
                        }

                        if (!cancelled)
                            copied = true;
                    }
                    catch (Exception ex) {
                    }
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (Exception ex) {
                            }
                        }

                        if (out != null) {
                            try {
                                out.close();
                            }
                            catch (Exception ex) {
                                // A failed close may mean data did not reach the volume. The copy
                                // is treated as cancelled, and the new document is removed below.
                                cancelled = true;
                            }
                        }

                        if (cancelled && newDoc != null) {
                            try {
                                if (newDoc.exists())
                                    newDoc.delete();
                            }
                            catch (Exception ex) {
                            }
                        }
                    }

                    try {
                        // The source is deleted only after a complete copy, and it is refreshed in
                        // the media store only when the delete worked.
                        if (copied && !cancelled && fileSrc.delete())
                            new MediaRefresher(service, fileSrc, null);
                    }
                    catch (Exception ex) {
                    }
                }

                return null;
            }
        }
        catch (Exception ex) {
            Log.e("PAW:", "SendMultiBackgroundTask: doInBackground exception");
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * computeDetailsSize adds into the shared totalSize, fileCount and folderCount fields on every
     * call, so the value returned by the last call is the total for the whole selection. Each call
     * also posts an intermediate message; the final one fills this template with the totals.
     */
    public void showSelectionDetails(String templateText) {
        if (selectedFiles != null) {
            long selectionSize = 0;

            for (FileEntry fileEntry : (ArrayList<FileEntry>) selectedFiles) {
                selectionSize = computeDetailsSize(new File(fileEntry.path), templateText);
            }

            templateText = templateText.replace("%size%", StorageFileHelper.formatFileSize(selectionSize));
            // folderCount counts subfolders found inside the walked folders; a selected folder
            // itself is not counted. Two selected folders without subfolders show 0 folders.
            templateText = templateText.replace("%folders%", Long.toString(folderCount));
            templateText = templateText.replace("%files%", Long.toString(fileCount));

            setDetailsMessage(sendFileActivity, templateText);
        }
    }

    /**
     * Running totals shared by every computeDetailsSize call. They start at zero for each task
     * instance, and an AsyncTask instance can execute only once.
     */
    long folderCount = 0;
    long fileCount = 0;
    long totalSize = 0;

    /**
     * Walks the folder recursively, adding file sizes and counts to the shared totals, and pushes
     * a filled-in message after each folder level so the dialog updates while a large tree is
     * scanned. Example: a folder with a.txt (100 bytes) and sub/b.txt (50 bytes) ends with 150
     * bytes, 2 files and 1 folder.
     */
    public long computeDetailsSize(File file, String templateText) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isFile()) {
                        totalSize += child.length();
                        fileCount++;
                    }
                    else {
                        computeDetailsSize(child, templateText);
                        folderCount++;
                    }
                }
            }
        }
        else {
            totalSize += file.length();
            fileCount++;
        }

        // replace returns new strings and templateText is a local copy of the reference, so the
        // caller's template keeps its placeholders for the next call.
        templateText = templateText.replace("%size%", StorageFileHelper.formatFileSize(totalSize));
        templateText = templateText.replace("%folders%", Long.toString(folderCount));
        templateText = templateText.replace("%files%", Long.toString(fileCount));
        try {
            setDetailsMessage(sendFileActivity, templateText);
        }
        catch (Exception ex) {
        }

        return totalSize;
    }

    /**
     * Queues the starred entries for P2P transfer. Unlike addSelectedItems, it also skips hidden
     * folders, keeps /.msa.0 paths, uses the P2P item types and the P2P placeholder, and passes
     * true as the third DbAddNewFolderTx argument.
     */
    private void addSelectedItemsForP2P() {
        if (selectedItems == null)
            return;

        totalCount = 0;
        processedCount = 0;

        for (index = 0; index < selectedItems.size(); index++) {
            if (((FileEntry) selectedItems.get(index)).starred)
                totalCount++;
        }

        // The cap caps the count used by the stop check below.
        if (totalCount > 1000)
            totalCount = 1000;

        for (index = 0; index < selectedItems.size(); index++) {
            // The main screen's stop flag or an AsyncTask cancel ends queuing and closes the
            // dialog.
            if (mainActivity.bStopMultiBackgroundTask || isCancelled()) {
                cancel(true);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                return;
            }

            if (((FileEntry) selectedItems.get(index)).starred) {
                // processedCount is reset to 0 for every starred entry and raised once, so it is 1
                // after each. The stop check at the bottom therefore fires after the first starred
                // entry only when totalCount is 1; otherwise the loop runs through the list.
                processedCount = 0;

                File file = new File(((FileEntry) selectedItems.get(index)).path);

                // Only existing, non-hidden folders are queued as folders; anything else falls to
                // the file test below.
                if (file.isDirectory() && !file.isHidden() && file.exists()) {
                    ArrayList<String> folderItems = new ArrayList<>();
                    settings.FolderListAllFiles(folderItems, ((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected);
                    FolderEntry2 folderEntry = settings.DbAddNewFolderTx(((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected, true);

                    processedCount++;

                    if (folderItems.size() != 0) {
                        for (String filePath : folderItems) {
                            if (mainActivity.bStopMultiBackgroundTask || isCancelled()) {
                                cancel(true);
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                                break;
                            }

                            settings.DbAddNewItemOutForFolderTx(filePath, folderEntry.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P);

                            if ((processedCount % 10) == 0 || processedCount == folderItems.size()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()) {
                                            if ((processedCount % 10) == 0) {
                                                progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else
                        settings.DbAddNewDummyItemOutForFolderTxP2p(folderEntry.id);
                }
                else if (file.isFile() && !file.isHidden() && file.exists()) {
                    // The absolute path is stored so the queued item does not depend on how the
                    // entry's path was written.
                    settings.DbAddNewItemOut(file.getAbsolutePath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P);

                    processedCount++;

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                if ((processedCount % 10) == 0) {
                                    progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                }
                            }
                        }
                    });
                }
            }

            if (processedCount >= totalCount) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                break;
            }
        }
    }

    /**
     * Queues the starred entries for station direct mode. It follows the same steps as
     * addSelectedItemsForP2P, but allows hidden folders, skips /.msa.0 paths and uses the
     * user-added item type.
     */
    private void addSelectedItems() {
        if (selectedItems == null)
            return;

        totalCount = 0;
        processedCount = 0;

        for (index = 0; index < selectedItems.size(); index++) {
            if (((FileEntry) selectedItems.get(index)).starred)
                totalCount++;
        }

        if (totalCount > 1000)
            totalCount = 1000;

        for (index = 0; index < selectedItems.size(); index++) {
            if (mainActivity.bStopMultiBackgroundTask || isCancelled()) {
                cancel(true);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                return;
            }

            if (((FileEntry) selectedItems.get(index)).starred) {
                processedCount = 0;

                File file = new File(((FileEntry) selectedItems.get(index)).path);

                // Unlike the P2P version, hidden folders are queued here; only hidden files are
                // excluded.
                if (file.isDirectory() && file.exists()) {
                    ArrayList<String> folderItems = new ArrayList<>();
                    settings.FolderListAllFiles(folderItems, ((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected);
                    FolderEntry2 folderEntry = settings.DbAddNewFolderTx(((FileEntry) selectedItems.get(index)).path, ((FileEntry) selectedItems.get(index)).selected, false);

                    processedCount++;

                    if (folderItems.size() != 0) {
                        for (String filePath : folderItems) {
                            if (mainActivity.bStopMultiBackgroundTask || isCancelled()) {
                                cancel(true);
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                                break;
                            }

                            // Paths containing a /.msa.0 segment are left out of the folder's
                            // queued files.
                            if (filePath.contains("/" + ".msa" + ".0"))
                                continue;

                            settings.DbAddNewItemOutForFolderTx(filePath, folderEntry.id, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                            if ((processedCount % 10) == 0 || processedCount == folderItems.size()) {
                                mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()) {
                                            if ((processedCount % 10) == 0) {
                                                progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                    else
                        settings.DbAddNewDummyItemOutForFolderTx(folderEntry.id);
                }
                else if (file.isFile() && !file.isHidden() && file.exists()) {
                    settings.DbAddNewItemOut(file.getAbsolutePath(), -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

                    processedCount++;

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                if ((processedCount % 10) == 0) {
                                    progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(processedCount) + "/" + String.valueOf(totalCount) + ")");
                                }
                            }
                        }
                    });
                }
            }

            if (processedCount >= totalCount) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                break;
            }
        }
    }

    /**
     * Queues each shared URI through the main activity. Only the first 1000 URIs are processed
     * because the loop bound is the capped total.
     */
    private void addUrisToSendList() {
        if (uriList == null)
            return;

        totalCount = uriList.size();
        if (totalCount > 1000)
            totalCount = 1000;

        for (index = 0; index < totalCount; index++) {
            if (mainActivity.bStopMultiBackgroundTask || isCancelled()) {
                cancel(true);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                return;
            }

            mainActivity.AddNewShareItemToDb((Uri) uriList.get(index));

            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        // index is the shared field, read when the runnable runs, so the message
                        // shows the loop position at that moment.
                        if ((index % 10) == 0) {
                            progressDialog.setMessage("Adding item(s) to send list" + " " + "(" + String.valueOf(index) + "/" + String.valueOf(totalCount) + ")");
                        }
                    }
                }
            });
        }
    }

    /**
     * For each listed folder without a known size, sums the sizes of matching files in the parent
     * of the entry's path. The listing is not recursive. The size is stored on the entry and in a
     * text file under .MSACache. Folders left at 0 or -1 are computed again on the next run, since
     * only sizes above zero are skipped.
     */
    private void cacheFolderSizes(String type) {
        long size = 0;

        for (FileEntry2 folder : (ArrayList<FileEntry2>) helper.items) {
            if (targetFoldersActivity.cancelled)
                break;

            // Sizes already known from an earlier run or cache are not recomputed.
            if (folder.folderSize > 0)
                continue;

            File itemFile = new File(folder.path);
            File categPath = itemFile.getParentFile();

            if (type.equals("image")) {
                size = ShellFileStats.totalFileSize(categPath.getAbsolutePath(), StorageFileHelper.IMAGE_EXTENSIONS);
            }
            else if (type.equals("video")) {
                size = ShellFileStats.totalFileSize(categPath.getAbsolutePath(), StorageFileHelper.VIDEO_EXTENSIONS);
            }
            else if (type.equals("audio")) {
                size = ShellFileStats.totalFileSize(categPath.getAbsolutePath(), StorageFileHelper.AUDIO_EXTENSIONS);
            }
            else if (type.equals("document")) {
                size = ShellFileStats.totalFileSize(categPath.getAbsolutePath(), StorageFileHelper.DOCUMENT_EXTENSIONS);
            }
            else if (type.equals("others")) {
                size = ShellFileStats.totalFileSize(categPath.getAbsolutePath(), StorageFileHelper.OTHER_EXTENSIONS);
            }

            // -1 from ShellFileStats means it could not compute the size, so the code falls back
            // to listing the folder with a java.io filter.
            if (size == -1) {
                FileFilter filter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (type.equals("image")) {
                            return helper.acceptImage(file);
                        }
                        else if (type.equals("video")) {
                            return helper.acceptVideo(file);
                        }
                        else if (type.equals("audio")) {
                            return helper.acceptAudio(file);
                        }
                        else if (type.equals("document")) {
                            return helper.acceptDocument(file);
                        }
                        else if (type.equals("others")) {
                            return helper.acceptOther(file);
                        }

                        return false;
                    }
                };

                File[] files = categPath.listFiles(filter);
                // If the fallback listing also fails, size stays -1, and that value is written and
                // stored.
                if (files != null) {
                    size = 0;

                    for (File fileItem : files) {
                        size += fileItem.length();
                    }
                }
            }

            try {
                // The cache file is named <folderType>_<mediaType>_<folder name>.size.txt, so each
                // category and media type keep their own values.
                File tmp = new File(targetFoldersActivity.getFilesDir(), ".MSACache/" + targetFoldersActivity.folderType + "_" + folder.mediaType + "_" + categPath.getName() + ".size" + ".txt");

                // Opened without append, so each run overwrites the previous cached value.
                Writer writer = new FileWriter(tmp, false);
                writer.write(String.valueOf(size));
                writer.flush();
                writer.close();
            }
            catch (Exception ex) {
            }

            folder.folderSize = size;
        }
    }

    /**
     * Counts matching files in the parent folder of each entry that has no count yet. The result
     * is stored on the entry and in an .items.txt cache file under .MSACache.
     */
    private void cacheItemCounts(String type) {
        int count;

        for (FileEntry2 item : (ArrayList<FileEntry2>) helper.items) {
            if (targetFoldersActivity.cancelled)
                break;

            if (item.fileCount > 0)
                continue;

            File itemFile = new File(item.path);
            File categPath = itemFile.getParentFile();

            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (type.equals("image")) {
                        return helper.acceptImage(file);
                    }
                    else if (type.equals("video")) {
                        return helper.acceptVideo(file);
                    }
                    else if (type.equals("audio")) {
                        return helper.acceptAudio(file);
                    }
                    else if (type.equals("document")) {
                        return helper.acceptDocument(file);
                    }
                    else if (type.equals("others")) {
                        return helper.acceptOther(file);
                    }

                    return false;
                }
            };

            File[] files = categPath.listFiles(filter);
            // Folders with no matching file are neither written nor updated, so they stay at 0 and
            // are counted again next time.
            if (files == null || files.length == 0 || files.length < 0)
                continue;

            count = files.length;

            try {
                // Uses the same naming scheme as the size cache, with .items instead of .size.
                File tmp = new File(targetFoldersActivity.getFilesDir(), ".MSACache/" + targetFoldersActivity.folderType + "_" + item.mediaType + "_" + categPath.getName() + ".items" + ".txt");

                Writer writer = new FileWriter(tmp, false);
                writer.write(String.valueOf(count));
                writer.flush();
                writer.close();
            }
            catch (Exception ex) {
            }

            item.fileCount = count;
        }
    }

    /**
     * Rebuilds sendFileActivity's lists for currentPath: folder and file entries, an optional ".."
     * entry, the combined list in grouping order, and the selection restored from selectedKeys.
     * Runs only when isFromMove and isFromGallery are both "0", or when either of them and
     * rescanFlag are both "1" (as resetFolderView). A cancel returns with the lists partly filled.
     */
    private void loadFolderItems() {
        if (sendFileActivity == null)
            return;

        if (!(sendFileActivity.isFromMove.equals("0") && sendFileActivity.isFromGallery.equals("0")) &&
                !(sendFileActivity.isFromGallery.equals("1") && sendFileActivity.rescanFlag.equals("1")) && !(sendFileActivity.isFromMove.equals("1") && sendFileActivity.rescanFlag.equals("1"))) {
            return;
        }

        // Used for the parent entry and as the fallback listing when extension sorting fails.
        File rootDir = new File(sendFileActivity.folderPath);

        sendFileActivity.fileItems = new ArrayList<>();
        sendFileActivity.spareItems = new ArrayList<>();
        sendFileActivity.extraItems = new ArrayList<>();
        sendFileActivity.selectedCount = 0;

        File[] items;

        // The shell listing already applies the chosen sort order. It returns null on failure, and
        // then only the parent entry is built.
        items = listDirectoriesViaShell(sendFileActivity.folderPath, settings.sortMode, settings.sortOrder);
         if (cancelled)
             return;

        // sort mode 3 orders the files by extension
        if (settings.sortMode == 3 && items != null) {
            try {
                // Regroups the listing by extension. It returns null on cancel; a thrown exception
                // falls back to an unsorted java.io listing.
                items = sortByExtension(items);
            }
            catch (Exception ex) {
                if (cancelled)
                    return;

                items = rootDir.listFiles();
            }
        }

        FileEntry parentEntry = null;

        // Download views get a parent entry except at the public Downloads root. Category views
        // get none. Any other folder gets one pointing at its parent, or at / when it is the
        // volume root.
        if (sendFileActivity.folderType.equals("download")) {
            if (!sendFileActivity.folderPath.equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                parentEntry = new FileEntry(rootDir.getParent(), "..", true);
            }
        }
        else if (
                !(sendFileActivity.folderType.equals("image") ||
                        sendFileActivity.folderType.equals("video") ||
                        sendFileActivity.folderType.equals("audio") ||
                        sendFileActivity.folderType.equals("document") ||
                        sendFileActivity.folderType.equals("others"))) {

            if (sendFileActivity.folderPath.equals(helper.volumes.getVolume(sendFileActivity.storageIndex).path)) {
                parentEntry = new FileEntry("/", "..", true);
            }
            else {
                parentEntry = new FileEntry(rootDir.getParent(), "..", true);
            }
        }

        if (parentEntry != null) {
            // The parent entry goes into whichever list is placed first below, so it always ends
            // up at the top of the combined list.
            if (settings.folderFirst == 0)
                sendFileActivity.extraItems.add(parentEntry);
            else
                sendFileActivity.spareItems.add(parentEntry);
        }

        if (items != null) {
            boolean localNotice = true;
            long currentTime = System.currentTimeMillis();

            for (int i = 0; i < items.length; i++) {
                if (cancelled)
                    return;

                // The progress dialog appears only if scanning takes more than 2 s, and at most
                // once. Fast folders show no dialog at all.
                if (!progressDialog.isShowing() && localNotice && System.currentTimeMillis() - currentTime > 2000) {
                    showProgressDialog("Processing files");
                    localNotice = false;
                }

                File item = items[i];
                // Hidden entries are never listed.
                if (item.isHidden())
                    continue;

                if (item.isDirectory()) {
                    FileEntry entry = new FileEntry(item.getAbsolutePath(), item.getName(), true);
                    // Folder details are computed per folder while listing, which is the slow part
                    // for large folders.
                    entry.details = helper.getFolderDetails(item.getAbsolutePath());
                    sendFileActivity.extraItems.add(entry);
                }
                else {
                    FileEntry entry = new FileEntry(item.getAbsolutePath(), item.getName(), false);
                    sendFileActivity.spareItems.add(entry);
                }
            }
        }

        if (settings.folderFirst == 0) {
            // A clone gives a separate list, so the addAll below does not change extraItems.
            sendFileActivity.fileItems = (ArrayList<FileEntry>)sendFileActivity.extraItems.clone();
            sendFileActivity.fileItems.addAll(sendFileActivity.spareItems);
        }
        else {
            sendFileActivity.fileItems = (ArrayList<FileEntry>)sendFileActivity.spareItems.clone();
            sendFileActivity.fileItems.addAll(sendFileActivity.extraItems);
        }

        if (sendFileActivity.selectedKeys != null && sendFileActivity.fileItems != null) {
            for (FileEntry item : (ArrayList<FileEntry>) sendFileActivity.fileItems) {
                if (cancelled)
                    return;

                if (item.hidden) {
                    // Selection keys are the path plus *** plus folder or file, so a folder and a
                    // file with the same path stay distinct.
                    if (sendFileActivity.selectedKeys.containsKey(item.path + "***" + "folder")) {
                        item.starred = true;
                        sendFileActivity.selectedCount++;
                    }
                }
                else {
                    if (sendFileActivity.selectedKeys.containsKey(item.path + "***" + "file")) {
                        item.starred = true;
                        sendFileActivity.selectedCount++;
                    }
                }
            }
        }
    }

    /**
     * Lists a folder by running ls -l through sh and keeping only lines that start with d or -,
     * that is directories and regular files. This drops the total line and other entry kinds such
     * as symlinks. Returns null if the command cannot be run or its output cannot be parsed.
     */
    private File[] listDirectoriesViaShell(String dir, int sortBy, int sortOrder) {
        Process process = null;
        String cmd;
        Process process2 = null;

        try {
            // The path is single-quoted for sh, with each ' replaced by '\'' so it cannot end the
            // quoted string. A folder named it's becomes 'it'\''s'.
            String quotedDir = "'" + dir.replace("'", "'\\''") + "'";

            // sortBy: 0 date, 1 name, 2 size, 3 extension; sortOrder 0 is ascending
            if (sortBy == 0) {
                if (sortOrder == 0)
                    cmd = "ls -ltr" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
                else
                    cmd = "ls -lt" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
            }
            else if (sortBy == 1) {
                if (sortOrder == 0)
                    cmd = "ls -l" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
                else
                    cmd = "ls -lr" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
            }
            else if (sortBy == 2) {
                if (sortOrder == 0)
                    cmd = "ls -lSr" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
                else
                    cmd = "ls -lS" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
            }
            else if (sortBy == 3) {
                // Extension mode lists by name; sortByExtension then regroups the result.
                cmd = "ls -l" + " " + quotedDir + " " + "|" + " " + "grep" + " " + "\"^[d-]\"";
            }
            else
                cmd = "";

            process2 = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd });

            process = process2;

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reads the whole output before parsing, so the array can be sized exactly.
            List<String> lines = br.lines().collect(Collectors.toList());
            File[] items = new File[lines.size()];
            int index = -1;

            for (int i = 0; i < lines.size(); i++) {
                if (cancelled)
                    break;

                String line = lines.get(i);

                // the name starts after the time column of the first line
                if (index == -1) {
                    // indexOf finds the colon of the hour:minute column, and adding 4 skips the
                    // two minute digits and the following space to reach the name. The column is
                    // measured once on the first line and reused for every line.
                    index = line.indexOf(":");
                    index += 4;
                }

                line = line.substring(index);
                items[i] = new File(dir, line);
            }

            br.close();

            return items;
        }
        catch (Exception ex) {
        }
        finally {
            // process and process2 point to the same Process, so destroying both only repeats the
            // call on an already stopped process.
            if (process != null) {
                try {
                    process.destroyForcibly();
                }
                catch (Exception ex) {
                }
            }

            if (process2 != null) {
                try {
                    process2.destroyForcibly();
                }
                catch (Exception ex) {
                }
            }
        }

        return null;
    }

    /**
     * Collects the distinct extensions of visible files, each with its dot, and sorts them
     * alphabetically (reversed when sortOrder is 1). It then returns visible folders in listing
     * order, files grouped by extension, and finally files without an extension. Example: b.txt,
     * a.jpg, dir, README becomes dir, a.jpg, b.txt, README. Returns null when cancelled.
     */
    private File[] sortByExtension(File[] items) {
        ArrayList<File> arrList = new ArrayList<>();
        ArrayList<String> extList = new ArrayList<>();
        HashMap<String, ArrayList<File>> map = new HashMap<>();
        int pos;
        boolean localNotice;
        long currentTime = System.currentTimeMillis();

        map.put("no_ext", new ArrayList<File>());

        // Also counts the visible files for the activity while scanning.
        sendFileActivity.itemCount = 0;

        localNotice = true;

        for (File item : items) {
            if (cancelled)
                return null;

            if (!progressDialog.isShowing() && localNotice && System.currentTimeMillis() - currentTime > 2000) {
                showProgressDialog("Processing files");
                localNotice = false;
            }

            if (item.isFile() && !item.isHidden()) {
                pos = item.getName().lastIndexOf(".");
                // A leading dot (.bashrc) or a trailing dot (name.) does not count as an
                // extension; such files go to no_ext.
                if (pos > 0 && pos < item.getName().length() - 1) {
                    String itemExt = item.getName().substring(pos);
                    if (!extList.contains(itemExt))
                        extList.add(itemExt);
                }

                sendFileActivity.itemCount++;
            }
        }

        Collections.sort(extList);

        // Only the extension groups are reversed; files within a group keep their listing order.
        if (settings.sortOrder == 1)
            Collections.reverse(extList);

        for (File item : items) {
            if (cancelled)
                return null;

            if (!progressDialog.isShowing() && localNotice && System.currentTimeMillis() - currentTime > 2000) {
                showProgressDialog("Processing files");
                localNotice = false;
            }

            // Hidden folders are dropped as well as hidden files.
            if (item.isHidden())
                continue;

            if (item.isFile()) {
                pos = item.getName().lastIndexOf(".");
                if (pos > 0 && pos < item.getName().length() - 1) {
                    String itemExt = item.getName().substring(pos);
                    if (extList.contains(itemExt)) {
                        if (map.containsKey(itemExt)) {
                            map.get(itemExt).add(item);
                        }
                        else {
                            ArrayList<File> tmpList = new ArrayList<>();
                            tmpList.add(item);
                            map.put(itemExt, tmpList);
                        }
                    }
                    else {
                        map.get("no_ext").add(item);
                    }
                }
                else {
                    map.get("no_ext").add(item);
                }
            }
            else
                arrList.add(item);
        }

        for (String itemExt : extList) {
            if (cancelled)
                return null;

            // Every extension begins with a dot, so none can equal the no_ext key; files without
            // an extension are added last in one step.
            if (!itemExt.equals("no_ext"))
                arrList.addAll(arrList.size(), map.get(itemExt));
        }

        arrList.addAll(arrList.size(), map.get("no_ext"));

        return arrList.toArray(new File[arrList.size()]);
    }

    /**
     * Posts an HTML message to the progress dialog on the UI thread; it is ignored while the
     * dialog is missing or hidden.
     */
    void setProgressMessage(Activity activity, String message) {

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null)
                        return;

                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(Html.fromHtml(message));
                    }
                }
            });
        }
    }

    /**
     * Posts an HTML message to the details dialog on the UI thread; it is ignored while the dialog
     * is missing or hidden.
     */
    void setDetailsMessage(Activity activity, String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (detailsDialog == null)
                        return;

                    if (detailsDialog.isShowing()) {
                        detailsDialog.setMessage(Html.fromHtml(message));
                    }
                }
            });
        }
    }

    /**
     * Uses AsyncTask cancellation, which the send-list loops see through isCancelled(). It does
     * not set the cancelled field that the copy, delete and listing loops poll. cancel(true) also
     * interrupts the worker and makes AsyncTask call onCancelled instead of onPostExecute.
     */
    public void cancelTask() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

        cancel(true);
    }

    /**
     * Finds the user name under which the app's processes run, from the first ps line containing
     * the app's package name. It then lists every process of that user and force-kills, in one
     * kill -9 call, all of them whose line does not contain the package name. Any failure, such as
     * no matching ps line, ends it silently.
     */
    public void killAppProcesses() {
        String cmd;
        String line;
        Process process = null;
        int index = -1;
        String user;
        String pid;
        ArrayList<String> pidList = new ArrayList<>();
        Process process2 = null;

        try {
            process2 = Runtime.getRuntime().exec(new String[] {"sh", "-c", "ps -A | grep \"com.bridevan.paw\"" });

            process = process2;

            // the first column of ps is the user the app runs as
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            line = br.readLine();
            // The user name is the text before the first space of the ps line.
            user = line.substring(0, line.indexOf(" "));
            br.close();

            process.destroyForcibly();

            process2 = Runtime.getRuntime().exec(new String[]{"sh", "-c", "ps -A | grep \"" + user + "\""});

            process = process2;

            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            while (true) {
                line = br.readLine();
                if (line == null)
                    break;

                try {
                    // The app's own processes are excluded, so only other processes of the same
                    // user are killed.
                    if (line.contains("com.bridevan.paw"))
                        continue;

                    // The pid is the second column: skip the run of spaces after the user name,
                    // then read up to the next space. Example: a line starting u0_a123 followed by
                    // spaces and 4567 yields 4567.
                    index = line.indexOf(" ");
                    if (index > 0) {
                        while (true) {
                            if (line.charAt(index) == ' ')
                                index++;
                            else
                                break;
                        }

                        pid = line.substring(index, line.indexOf(" ", index));

                        pidList.add(pid);
                    }
                }
                catch (Exception ex) {
                }
            }

            if (pidList.size() > 0) {
                pid = "";

                for (String pidItem : pidList) {
                    pid = pid + " " + pidItem;
                }

                // All pids are passed to a single kill -9. The list was built with a leading
                // space, so the command reads kill -9 followed by the pids.
                cmd = "kill" + " " + "-9" + pid;

                process2 = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
                // Waits until kill has finished before the finally block destroys the processes.
                process2.waitFor();
            }
        }
        catch (Exception ex) {
        }
        finally {
            try {
                if (process != null) {
                    process.destroyForcibly();
                }

                if (process2 != null) {
                    process2.destroyForcibly();
                }
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Dismisses the progress dialog. On a cancel it runs only the owner's exit or refresh step;
     * otherwise it calls the owner's completion callback for the task's kind. Exceptions from
     * those callbacks are swallowed.
     */
    protected void finishTask(Void result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) {
            }
        }

        if (cancelled) {
            // A cancelled move still returns to the send screen, and a cancelled delete still
            // refreshes the list, so partial results are shown.
            if (moveActivity != null)
                moveActivity.proceedToSendActivity();
            else if (sendFileActivity != null) {
                if (mode == TaskType.DELETE_FILES)
                    sendFileActivity.refreshAfterDelete();
                else if (mode == TaskType.LIST_FILES || mode == TaskType.RECENT_FILES) {
                    // Only a cancel from the list or recent dialog's own button leaves the screen.
                    if (progressDialog != null && cancelledByUser)
                        sendFileActivity.onBackPressed();
                }
            }

            return;
        }

        try {
            if (mainActivity != null) {
                if (settings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
                    // Station mode refreshes the queue view first, then either completes
                    // direct-mode adding or updates the notification and tells the user the items
                    // wait for the connection.
                    mainActivity.GuiUpdateNextItem(false, true, true);
                    if (settings.aoConnProfile[settings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
                        mainActivity.AddDmItemsComplete();
                    }
                    else {
                        mainActivity.UpdateNotification();
                        String centerText = String.valueOf(uriList.size());
                        StorageFileHelper.showSnackbar(mainActivity.findViewById(android.R.id.content), centerText + " item(s) are added to MobileSync App" + " " + "and the transfer will start when network connection with Station is established.");
                    }
                }
                else {
                    mainActivity.AddP2pItemsComplete();
                }
            }
            else if (showFolderActivity != null)
                showFolderActivity.onSendQueued();
            else if (sendFileActivity != null) {
                copied = true;
                if (mode == TaskType.DELETE_FILES)
                    sendFileActivity.refreshAfterDelete();
                else if (mode == TaskType.LIST_FILES)
                    sendFileActivity.loadFileList();
                else if (mode == TaskType.RECENT_FILES)
                    sendFileActivity.showRecentList();
                else if (selectedFiles == null)
                    sendFileActivity.showAddedMessage();
            }
            else if (sendFolderActivity != null)
                sendFolderActivity.onItemsQueued();
            else if (appsActivity != null)
                appsActivity.adapter.notifyDataSetChanged();
            else if (moveActivity != null) {
                // Cached parent-folder access results are cleared after a move or copy.
                if (helper.parentAccessCache != null)
                    helper.parentAccessCache.clear();

                String txt;

                if (moveActivity.isCopy)
                    txt = "Item(s) copied to <b>";
                else
                    txt = "Item(s) moved to <b>";

                // The snackbar depends on copied, but the send screen is opened in every case.
                if (copied) {
                    StorageFileHelper.showSnackbar(moveActivity.findViewById(android.R.id.content), Html.fromHtml(txt + helper.toDisplayPath(targetPath) + "</b>", 0));
                }

                moveActivity.proceedToSendActivity();
            }
            else if (service == null) {
                if (targetFoldersActivity != null) {
                    // Each target-folder mode has its own follow-up on the activity: folder
                    // listing, size caching and item counting.
                    if (mode == TaskType.LIST_CATEGORY_FOLDERS) {
                        targetFoldersActivity.refreshFolders();
                    }
                    else if (mode == TaskType.CALCULATE_FOLDER_SIZE) {
                        targetFoldersActivity.refreshAdapter();
                    }
                    else if (mode == TaskType.FOLDER_ITEM_COUNT) {
                        targetFoldersActivity.calculateFolderSizes();
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Shows the progress dialog with plain text; used by the listing code once a scan takes longer
     * than 2 s.
     */
    public void showProgressDialog(String message) {
        if (sendFileActivity == null)
            return;

        sendFileActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.show();
                    if (progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread before runTask and sets the dialog text, buttons and visibility for
     * the owner. Delete and move tasks attach their Cancel handler through getButton after show().
     * That replaces the default handler, so pressing Cancel does not close the dialog; it only
     * shows Cancelling and sets cancelled for the worker to notice.
     */
    @Override
    protected void onPreExecute() {
        if (mainActivity != null) {
            mainActivity.WatchFolderCheck();
            progressDialog.setMessage("Adding item(s) to send list");
        }
        else if (showFolderActivity != null)
            progressDialog.setMessage("Adding item(s) to send list");
        else if (sendFileActivity != null) {
            if (mode == TaskType.DELETE_FILES) {
                progressDialog.setMessage("Delete item(s)");
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                progressDialog.show();

                // The message view exists only after show(), so the height is set afterwards,
                // giving long HTML paths room.
                TextView textView = (TextView) progressDialog.findViewById(android.R.id.message);
                textView.setHeight(300);

                progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText("Cancelling");
                        cancelled = true;
                    }
                });

                return;
            }
            else if (mode == TaskType.LIST_FILES || mode == TaskType.RECENT_FILES) {
                // List and recent tasks configure the dialog but do not show it here;
                // loadFolderItems shows it only if scanning lasts more than 2 s.
                progressDialog.setMessage("");
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelled = true;
                        cancelledByUser = true;
                        dialog.cancel();
                    }
                });

                return;
            }
            else if (selectedFiles != null) {
                // The details dialog is shown right away with an empty message; the worker fills
                // it in as sizes are computed.
                detailsDialog.show();
                detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(sendFileActivity.getColor(R.color.colorStaCmd));
                detailsDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(sendFileActivity.getColor(R.color.colorStaCmd));
                return;
            }
            else {
                progressDialog.setMessage("Adding item(s) to send list");
                progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cancelled = true;
                        dialog.cancel();
                    }
                });
            }
        }
        else if (sendFolderActivity != null)
            progressDialog.setMessage("Adding item(s) to send list");
        else if (appsActivity != null) {
            progressDialog.setMessage("Loading apps list");
        }
        else if (moveActivity != null) {
            if (moveActivity.isCopy)
                progressDialog.setMessage("Copying item(s)");
            else
                progressDialog.setMessage("Moving item(s)");

            // A 0 to 100 horizontal bar. A null number format hides the byte counts until the copy
            // loops set them.
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            progressDialog.setProgressNumberFormat(null);

            progressDialog.show();

            TextView textView = (TextView) progressDialog.findViewById(android.R.id.message);
            // A taller message area leaves room for the source and target paths.
            textView.setHeight(500);

            progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setText("Cancelling");
                    cancelled = true;
                }
            });

            return;
        }
        else if (targetFoldersActivity != null) {
            if (progressDialog != null)
                progressDialog.setMessage("Processing");
        }

        // The remaining owners share this plain show() at the end.
        if (progressDialog != null)
            progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runTask(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishTask(result);
    }

    /**
     * Details constructor: no progress dialog is created. The Copy path button exists only for a
     * single selection and copies that entry's path to the clipboard.
     */
    public TransferTask(SendFileExplorerActivity activity, ArrayList fileArray) {
        this.helper = activity.fileManager;
        this.settings = activity.settings;
        this.sendFileActivity = activity;
        this.selectedFiles = fileArray;
        this.mode = TaskType.FILES_DETAILS;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Holo_Dialog);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Details");
        builder.setMessage("");
        builder.setCancelable(false);
        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        if (selectedFiles.size() == 1) {
            builder.setNeutralButton("Copy path", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        ClipboardManager clipboard = (ClipboardManager) sendFileActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("File path", ((FileEntry) fileArray.get(0)).path));
                        StorageFileHelper.showSnackbar(sendFileActivity.findViewById(android.R.id.content), "File path copied to clipboard");
                    }
                    catch (Exception ex) {
                    }
                }
            });
        }

        detailsDialog = builder.create();
    }

    /**
     * Queues explorer PawItem selections in ADD_TO_SEND_LIST mode.
     */
    public TransferTask(SendFileExplorerActivity activity, Settings settings, ArrayList fileArray, int index) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.sendFileActivity = activity;
        this.helper = sendFileActivity.fileManager;
        this.selectedSendItems = fileArray;
        this.mode = TaskType.ADD_TO_SEND_LIST;
    }

    /**
     * Explorer FileEntry list with an explicit mode. runTask uses selectedItems only when the mode
     * is not one of the delete, list or recent modes.
     */
    public TransferTask(SendFileExplorerActivity activity, Settings settings, ArrayList fileArray, TaskType task) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.sendFileActivity = activity;
        this.helper = sendFileActivity.fileManager;
        this.selectedItems = fileArray;
        this.mode = task;
    }

    /**
     * Mode-only explorer constructor for delete, list and recent tasks, which read the activity's
     * own lists instead of a passed selection.
     */
    public TransferTask(SendFileExplorerActivity activity, TaskType task) {
        this.sendFileActivity = activity;
        this.settings = activity.settings;
        this.helper = activity.fileManager;
        this.mode = task;

        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);
    }

    /**
     * Queues whole starred folders from SendFolderExplorerActivity.
     */
    public TransferTask(SendFolderExplorerActivity activity, Settings settings, ArrayList fileArray) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.sendFolderActivity = activity;
        this.selectedItems = fileArray;
    }

    /**
     * Loads the installed apps list; finishTask then refreshes the adapter.
     */
    public TransferTask(ShowAppsItemsActivity appsActivity, Settings settings, StorageFileHelper storageHelper) {
        progressDialog = new ProgressDialog(appsActivity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.settings = settings;
        this.helper = storageHelper;
        this.appsActivity = appsActivity;
    }

    /**
     * Both source lists are taken from the activity and ListHolder slot 1. runTask uses
     * selectedFiles whenever it is set and falls back to selectedDocs otherwise.
     */
    public TransferTask(MoveItemsExplorerActivity activity) {
        progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
        progressDialog.setCancelable(false);

        this.moveActivity = activity;
        this.settings = moveActivity.settingsManager;
        this.helper = moveActivity.fileHelper;
        this.selectedFiles = moveActivity.sourceItems;
        this.selectedDocs = ListHolder.get(1);
        this.targetPath = moveActivity.currentPath;
    }

    /**
     * Without createProgressDialog no dialog exists; onPreExecute and finishTask check for null,
     * and runTask's target-folder work never touches it.
     */
    public TransferTask(ShowTargetFoldersActivity activity, TaskType mode, boolean createProgressDialog) {
        if (createProgressDialog) {
            progressDialog = new ProgressDialog(activity, android.R.style.Theme_Holo_Dialog);
            progressDialog.setCancelable(false);
        }

        this.targetFoldersActivity = activity;
        this.mode = mode;
        this.settings = targetFoldersActivity.sessionState;
        this.helper = targetFoldersActivity.folderHelper;
    }

    /**
     * Service owner: no dialog and no move owner, so the copy in runTask runs without progress
     * display or conflict questions.
     */
    public TransferTask(MyService service, Settings settings, StorageFileHelper storageHelper, ArrayList filePaths, String targetPath, String targetName, Uri uri) {
        this.settings = settings;
        this.helper = storageHelper;
        this.service = service;
        this.sourcePaths = filePaths;
        this.targetPath = targetPath;
        this.targetName = targetName;
        this.treeUri = uri;
    }

    /**
     * Selects the job for the explorer and target-folder owners; the other owners ignore it.
     */
    public enum TaskType {
        NONE(-1),
        CALCULATE_FOLDER_SIZE(0),
        LIST_CATEGORY_FOLDERS(1),
        COPY_MOVE_FILES(2),
        DELETE_FILES(3),
        FILES_DETAILS(4),
        ADD_TO_SEND_LIST(5),
        FOLDER_ITEM_COUNT(6),
        LIST_FILES(7),
        RECENT_FILES(8);

        private final int value;

        TaskType(final int newValue) {
            value = newValue;
        }
    }
}
