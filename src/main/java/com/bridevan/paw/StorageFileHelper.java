/*
 * Gathers, sorts, caches and deletes the app's file listings on Android storage. Folder summaries
 * per media type ("image", "video", "audio", "document", "others") are built into items from
 * MediaStore queries plus directory listings. Recent-file lists of PawItem come from MediaStore
 * cursors. Deletions go through the Storage Access Framework for volumes that need a granted tree
 * URI. Folder scans share the latestFile field with the accept* filters, which record the newest
 * matching file while listFiles runs, so each scan resets that field before listing a folder. The
 * settings and volumes fields drive sort keys, volume grouping, storage roots and display names,
 * and settings must be assigned by the caller before any sorting or SAF work.
 */
package com.bridevan.paw;

import androidx.documentfile.provider.DocumentFile;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.StorageStatsManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One instance holds the folder list (items), the two file lists (sourceItems, otherItems), the
 * SAF node cache and the volume manager. Several sort paths replace these list fields with new
 * lists instead of reordering them in place, so a caller should reread the field after a scan or
 * sort rather than keep an earlier reference.
 */
public class StorageFileHelper {
    /**
     * Every extension table is compared against the lowercased extension with its leading dot,
     * which is the form getFileExtension returns, so entries must stay lowercase and keep the dot.
     */
    public static final String[] IMAGE_EXTENSIONS = new String[] {  ".heic", ".heif", ".jpg", ".jpeg", ".bmp", ".png", ".ico", ".gif", ".webp", ".tif", ".tiff" };
    public static final String[] VIDEO_EXTENSIONS = new String[] {  ".hevc", ".mpeg", ".mpg", ".mp4", ".3gp", ".3gpp", ".mkv", ".webm", ".mov", ".avi", ".wmv", ".flv", ".avchd"};
    public static final String[] AUDIO_EXTENSIONS = new String[] {  ".amr", ".opus", ".mp3", ".m4a", ".ts", ".wav", ".mid", ".midi", ".aac", ".adt", ".adts", ".flac", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg", ".wma" };
    public static final String[] TEXT_EXTENSIONS = new String[] { ".txt" };
    public static final String[] WORD_EXTENSIONS = new String[] { ".doc", ".docx", ".docm", ".rtf" };
    public static final String[] SPREADSHEET_EXTENSIONS = new String[] { ".xls", ".xlsx", ".csv", ".xlsb", ".xlsm" };
    public static final String[] PRESENTATION_EXTENSIONS = new String[] { ".pps", ".ppsx", ".ppt", ".pptx", ".pptm" };
    public static final String[] PDF_EXTENSIONS = new String[] { ".pdf" };
    public static final String[] ARCHIVE_EXTENSIONS = new String[] { ".zip", ".rar", ".7z", ".tar", ".arj", ".gz", ".gzip" };
    public static final String[] APK_EXTENSIONS = new String[] { ".apk" };
    public static final String[] OPEN_DOCUMENT_EXTENSIONS = new String[] { ".odt", ".ods", ".odp" };
    public static final String[] WEB_EXTENSIONS = new String[] { ".php", ".css", ".htm", ".html", ".asp", ".aspx", ".xml", ".json" };
    /**
     * These two combined tables are static but are filled by the constructor. They stay null until
     * the first instance is built, and isDocument, queryLatestFile and computeFolderSizes read
     * them.
     */
    public static String[] DOCUMENT_EXTENSIONS = null;
    public static String[] OTHER_EXTENSIONS = null;
    /**
     * Folder summaries (FileEntry2) for the current media type. The scan methods rebuild it,
     * resortItems reorders it, and saveCache and loadCache write and restore it.
     */
    public ArrayList items = null;
    /**
     * PawItem lists filled by loadFolderItems: sourceItems when only the selected folder is
     * listed, otherItems otherwise. buildFileListText pages through sourceItems.
     */
    public ArrayList otherItems = null;
    public ArrayList sourceItems = null;
    private StatFs internalStatFs = null;
    /**
     * StatFs for the second volume. It is created on the first refresh and afterwards restat'ed
     * with the same path, so repeated refreshes reuse one object.
     */
    private StatFs storageStatFs = null;


    /**
     * All four byte counts start at -1 and keep that value until refreshStorageStats fills them,
     * so -1 means not measured yet. The two volume counts are only filled when at least two
     * volumes are known.
     */
    public long totalStorageBytes = -1;	// Total internal storage
    public long usedStorageBytes  = -1;	// Used internal storage
    public long totalVolumeBytes  = -1;	// Total storage of the second volume
    public long usedVolumeBytes  = -1;	// Used storage of the second volume

    int scanState = 0;
    /**
     * Last-modified time of a file accepted by the latest listRecent* call. Most of those methods
     * overwrite it on every accepted file, while listRecentAll sets it only for the first one.
     */
    public long latestModified = -1;
    public int pendingCount = 0;
    /**
     * Shared scratch slot for folder scans: the accept* filters store the newest matching file
     * here while listFiles runs. A scan must set it to null before listing a folder and read it
     * right after the listing.
     */
    private File latestFile = null;
    public Settings settings = null;
    /**
     * Volume list and path map used for storage roots, secondary and USB checks, and display
     * names. The constructor creates it and passes this helper to it.
     */
    public StorageVolumeManager volumes = null;
    /**
     * Fetched lazily by refreshStorageStats on its first call.
     */
    StorageStatsManager storageStatsManager = null;
    /**
     * Maps absolute folder paths to resolved DocumentFile nodes, so resolveSafDocument can start
     * from the nearest known ancestor instead of the tree root. It is created on the first resolve
     * and emptied by clearParentCache.
     */
    public Map parentAccessCache = null;
    private final Object cacheLock = new Object();
    Context appContext = null;

    /**
     * The constructor does not set settings. The caller must assign it before sorting, SAF
     * deletion, opening files or any scan that reads sort mode, sort order or folder position.
     */
    StorageFileHelper(Context context) {
        appContext = context;
        volumes = new StorageVolumeManager(context, this);
        if (this.items == null) {
            this.items = new ArrayList();
        } else {
            this.items.clear();
        }

        // Builds the static combined tables in a fixed order. Text, word, spreadsheet,
        // presentation, pdf and open-document extensions form DOCUMENT_EXTENSIONS, 19 entries in
        // all.
        ArrayList combinedExts = new ArrayList();
        for (int i = 0; i < StorageFileHelper.TEXT_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.TEXT_EXTENSIONS[i]);
        }

        for (int i = 0; i < StorageFileHelper.WORD_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.WORD_EXTENSIONS[i]);
        }

        for (int i = 0; i < StorageFileHelper.SPREADSHEET_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.SPREADSHEET_EXTENSIONS[i]);
        }

        for (int i = 0; i < StorageFileHelper.PRESENTATION_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.PRESENTATION_EXTENSIONS[i]);
        }

        for (int i = 0; i < StorageFileHelper.PDF_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.PDF_EXTENSIONS[i]);
        }

        for (int i = 0; i < StorageFileHelper.OPEN_DOCUMENT_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.OPEN_DOCUMENT_EXTENSIONS[i]);
        }
        // toArray fills an array sized to the list. The builder list is then cleared so it can
        // collect the second table.
        StorageFileHelper.DOCUMENT_EXTENSIONS = (String[]) combinedExts.toArray(StorageFileHelper.DOCUMENT_EXTENSIONS = new String[combinedExts.size()]);
        combinedExts.clear();

        // Combine archive, apk and web extensions
        for (int i = 0; i < StorageFileHelper.ARCHIVE_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.ARCHIVE_EXTENSIONS[i]);
        }
        for (int i = 0; i < StorageFileHelper.APK_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.APK_EXTENSIONS[i]);
        }
        for (int i = 0; i < StorageFileHelper.WEB_EXTENSIONS.length; ++i) {
            combinedExts.add(StorageFileHelper.WEB_EXTENSIONS[i]);
        }

        // Archive, apk and web extensions form OTHER_EXTENSIONS, 16 entries. computeFolderSizes
        // hands this table to ShellFileStats for the "others" media type.
        StorageFileHelper.OTHER_EXTENSIONS = (String[]) combinedExts.toArray(StorageFileHelper.OTHER_EXTENSIONS = new String[combinedExts.size()]);
    }

    /**
     * Returns the DATA path of the most recently modified MediaStore row of the given media type
     * whose PARENT equals parentId. It uses bundle query arguments (limit 1, sort by DATE_MODIFIED
     * descending), and releases below API 30 get an empty string without a query. An unrecognised
     * mediaType keeps MEDIA_TYPE_NONE, the same as "others". An empty string also means a null
     * cursor or no row, and loadFolderFilesApi30 skips the folder in each of these cases.
     */
    private String queryLatestFile(String mediaType, String parentId) {
        if (Build.VERSION.SDK_INT < 30) {
            return "";
        }

        String[] projection = new String[] { MediaStore.Files.FileColumns.DATA};
        int imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mediaType.equals("image")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType.equals("video")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mediaType.equals("audio")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mediaType.equals("document")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
        } else if (mediaType.equals("others")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }

        String[] selectionArgs = new String[] { String.valueOf(imageType), parentId };

        String[] sorting = new String[] {MediaStore.Files.FileColumns.DATE_MODIFIED};

        Bundle queryArgs = new Bundle();
        // The limit of one row together with the descending DATE_MODIFIED sort makes the single
        // row returned the folder's newest file of that type.
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Files.FileColumns.MEDIA_TYPE + "=? and " + MediaStore.Files.FileColumns.PARENT + "=?");
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, sorting);
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

        String pathText = "";
        Cursor cur = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, queryArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                pathText = cur.getString(0);
            }
            cur.close();

            // Double-check by checking file extension
            if (mediaType.equals("document")) {
                // The media type alone is not relied on for documents: a path whose extension is
                // not in DOCUMENT_EXTENSIONS yields an empty string, as if the folder held no
                // document.
                if (!isDocument(pathText)) {
                    return "";
                }
            }
        }

        return pathText;
    }

    /**
     * Primary totals come from StorageStatsManager for the default storage UUID, and any exception
     * there leaves the earlier values (initially -1). The second volume is measured with StatFs on
     * the second entry of getVolumePaths, only when volumesByPath holds at least two volumes.
     */
    private void refreshStorageStats() {
        if (storageStatsManager == null) {
            storageStatsManager = (StorageStatsManager)appContext.getSystemService(Context.STORAGE_STATS_SERVICE);
        }
        try {
            totalStorageBytes = storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
            long freeBytes = storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT);
            // Used bytes are total minus free; for example 128,000,000,000 total and
            // 40,000,000,000 free gives 88,000,000,000 used.
            usedStorageBytes = totalStorageBytes - freeBytes;
        } catch (Exception ex) {
        }

        // Query the second storage volume
        if (volumes.volumesByPath != null && volumes.volumesByPath.size() >= 2) {
            if (storageStatFs == null) {
                // Index 1 of getVolumePaths is taken as the second volume; restat re-reads the
                // same path on later refreshes.
                storageStatFs = new StatFs((String)volumes.getVolumePaths().get(1));
            } else {
                storageStatFs.restat((String)volumes.getVolumePaths().get(1));
            }

            // usedVolumeBytes briefly holds the free bytes (available blocks times block size) and
            // is turned into used bytes two lines later. For example, 1,000,000 blocks of 4096
            // bytes with 250,000 available gives 4,096,000,000 total, 1,024,000,000 free and
            // 3,072,000,000 used.
            usedVolumeBytes = storageStatFs.getAvailableBlocksLong() * storageStatFs.getBlockSizeLong();
            totalVolumeBytes = storageStatFs.getBlockCountLong() * storageStatFs.getBlockSizeLong();
            usedVolumeBytes = totalVolumeBytes - usedVolumeBytes;
        }
    }

    /**
     * Picks the first unit the size falls below, formatted by DecimalFormat with at most two
     * decimals and the locale's grouping. For example, 1536 gives "1.5 KB", 5,000,000 gives "4.77
     * MB" (5,000,000 / 1,048,576 = 4.768…), and 1023 gives "1,023 Byte(s)" in an English locale.
     */
    public static String formatFileSize(long fileSize) {
        NumberFormat formatter = new DecimalFormat();
        formatter.setMaximumFractionDigits(2);
        double theSize = (double) fileSize;
        try {
            if (theSize < 1024) {
                return formatter.format(fileSize) + " Byte(s)";
            }
            if (theSize < 1024 * 1024) {
                return formatter.format(theSize / 1024) + " KB";
            }
            if (theSize < 1024 * 1024 * 1024) {
                return formatter.format(theSize / (1024 * 1024)) + " MB";
            }
            // The terabyte bound is computed in long because 1024 to the fourth power does not fit
            // in an int; 1024 cubed still does, so the lines above can stay in int.
            if (theSize < 1024L * 1024L * 1024L * 1024L) {
                return formatter.format(theSize / (1024 * 1024 * 1024)) + " GB";
            }
            return formatter.format(theSize / (1024L * 1024L * 1024L * 1024L)) + " TB";
        } catch (Exception ex) {
            // On any formatting exception the raw byte count is returned with the byte unit.
            return fileSize + " Byte(s)";
        }
    }

    /**
     * Deletes one file or folder through the tree URI that settings maps to the item's storage
     * root. A folder is resolved directly with resolveSafDocument, and a file by resolving its
     * parent folder and then looking its name up. Returns false when no mapping exists, no node is
     * found, the delete fails, or any step throws.
     */
    boolean deleteFileWithSaf(Context context, File storageFile) {
        String storageRoot = getStorageRootFor(storageFile.getAbsolutePath());
        // getStorageRootFor returns null for a path on no known volume; whether that still yields
        // a mapping is left to settings.getSAFMapUri.
        String treeUriText = settings.getSAFMapUri(storageRoot);

        if (treeUriText != null) {
            Uri treeUri = Uri.parse(treeUriText);

            try {
                DocumentFile documentNode = null;
                // The directory check is made on the real file system before choosing how to find
                // the document node.
                if (storageFile.isDirectory()) {
                    documentNode = resolveSafDocument(context, storageFile, treeUri, storageRoot);
                }
                else {
                    documentNode = findSafDocument(context, storageFile, treeUri, storageRoot);
                }

                if (documentNode != null) {
                    Log.e("PAW", "SAFDeleteSingleFile: " + storageFile);

                    return deleteSafFile(context, documentNode, storageFile);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Tries DocumentsContract.deleteDocument first and DocumentFile.delete only when that returns
     * false. An exception from either call gives false. The File argument is only checked for null
     * and is not touched otherwise.
     */
    private boolean deleteSafFile(Context context, DocumentFile documentNode, File file) {
        boolean deleted = false;
        if (documentNode != null && file != null) {
            try {
                if (DocumentsContract.deleteDocument(context.getContentResolver(), documentNode.getUri()) || documentNode.delete()) {
                    deleted = true;
                }
            } catch (Exception ex) {}
        }

        return deleted;
    }

    // Deletes the selected entries of one of the lists inside the given SAF folder
    private boolean deleteSelectedWithSaf(Context context, DocumentFile folderNode, ArrayList fileItems, ArrayList pawItems) {
        // Only one list is processed: fileItems when it is non-null, using entries with starred
        // set, otherwise pawItems, using entries with selected set. For each marked entry the
        // method first tries to delete a child URI built from the folder's document URI. If that
        // call returns false, the folder is searched by name and the child found is deleted. An
        // exception skips the entry without trying the search. Each success starts a media rescan
        // for the path and removes the file of the same name under .MSACache in the app's files
        // folder.
        boolean deleted = false;
        if (fileItems != null) {
            for (FileEntry item : (ArrayList<FileEntry>) fileItems) {
                if (item.starred) {
                    File file = new File(item.path);
                    // The child URI appends an encoded slash and the bare file name. For example,
                    // a folder URI ending in "DCIM" and the name "a.jpg" give a URI ending in
                    // "DCIM%2Fa.jpg"; the name itself is not encoded.
                    Uri uri = Uri.parse(folderNode.getUri().toString() + "%2F" + file.getName());
                    try {
                        if (!DocumentsContract.deleteDocument(context.getContentResolver(), uri)) {
                            DocumentFile child = folderNode.findFile(file.getName());
                            if (child == null) {
                                continue;
                            }
                            if (!child.delete()) {
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        continue;
                    }

                    // The rescan is started with the old path, so the media index can drop the
                    // deleted file.
                    new MediaRefresher(context, file, null);
                    File cacheFile = new File(context.getFilesDir(), ".MSACache/" + file.getName());
                    if (cacheFile.exists()) {
                        try {
                            cacheFile.delete();
                        } catch (Exception ex) {}
                    }
                    deleted = true;
                }
            }

            // Once at least one entry was deleted, every starred entry is removed from the list,
            // whether or not its own deletion succeeded. When none succeeded, the list is left as
            // it was.
            if (deleted) {
                Iterator it = fileItems.iterator();
                while (it.hasNext()) {
                    if (((FileEntry) it.next()).starred) {
                        it.remove();
                    }
                }
            }
        } else if (pawItems != null) {
            for (PawItem item : (ArrayList<PawItem>) pawItems) {
                if (item.selected) {
                    File file = new File(item.uri);
                    Uri uri = Uri.parse(folderNode.getUri().toString() + "%2F" + file.getName());
                    try {
                        if (!DocumentsContract.deleteDocument(context.getContentResolver(), uri)) {
                            DocumentFile child = folderNode.findFile(file.getName());
                            if (child == null) {
                                continue;
                            }
                            if (!child.delete()) {
                                continue;
                            }
                        }
                    } catch (Exception ex) {
                        continue;
                    }

                    new MediaRefresher(context, file, null);
                    File cacheFile = new File(context.getFilesDir(), ".MSACache/" + file.getName());
                    if (cacheFile.exists()) {
                        try {
                            cacheFile.delete();
                        } catch (Exception ex) {}
                    }
                    deleted = true;
                }
            }

            // Same pruning rule for the PawItem list, keyed on selected instead of starred.
            if (deleted) {
                Iterator it = pawItems.iterator();
                while (it.hasNext()) {
                    if (((PawItem) it.next()).selected) {
                        it.remove();
                    }
                }
            }
        }

        return deleted;
    }

    /**
     * Matches an optional minus, one or more digits, and an optional fraction with at least one
     * digit. "-12" and "3.50" match, while "3.", ".5", "+1" and "1e3" do not. A null value throws.
     */
    public static boolean isNumeric(String value) {
        return value.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Returns the largest power-of-two reduction that keeps half the image above the requested
     * size on both sides. For example, a 4000x3000 image and a 500x500 request give halves of
     * 2000x1500. Factor 2 passes (2000>500, 1500>500) and factor 4 passes (1000>500, 750>500).
     * Factor 8 fails (500 is not above 500), so the result is 4 and the image decodes at 1000x750.
     * An image no larger than the request gets 1.
     */
    public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight without allocating
     * pixels, then the real decode uses the computed inSampleSize. Any exception gives null, and a
     * file BitmapFactory cannot read also ends in null from decodeFile.
     */
    static Bitmap decodeSampledBitmap(String path, int rotation, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Swap the requested size when the image is rotated
            if (rotation != 0 && rotation != 360) {
                // Any rotation other than 0 or 360, including 180, swaps the requested width and
                // height before the factor is computed. For a 90-degree image, this matches the
                // stored width against the height it will be shown at.
                options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
            } else {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            }

            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True while PowerManager reports the device as interactive, which is the usual test for a
     * screen that is on.
     */
    public static boolean isInteractive(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * Directories and missing paths give an empty string. A file whose extension MimeTypeMap does
     * not know gives null, so callers must handle both an empty string and null.
     */
    public static String getMimeType(File file) {
        String mimeType;
        if (file.isFile()) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else {
            mimeType = "";
        }

        return mimeType;
    }

    /**
     * Only a Wi-Fi transport on the active network counts. A cellular-only or other non-Wi-Fi
     * connection returns false, and so does no active network, because null capabilities skip the
     * check.
     */
    public static final boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connMgr.getActiveNetwork();
        NetworkCapabilities nc = connMgr.getNetworkCapabilities(activeNetwork);

        if (nc != null) {
            // Check for WIFI
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Current local time of day with milliseconds, for example "14:03:07.250".
     */
    public String getTimeStamp() {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS");

        return df.format(getDateDaysAgo(0));
    }

    /**
     * sortMode 3 means group by extension; other keys go through SortableFileEntry. Any exception
     * while sorting returns the input list unchanged.
     */
    public ArrayList sortFileItems(final ArrayList sourceList) {
        if (settings.sortMode == 3) {
            return groupByExtension(sourceList);
        }
        // Each FileEntry2 is wrapped in a SortableFileEntry carrying the key and direction derived
        // from settings. The wrappers are sorted by their natural order and unwrapped into a new
        // list, so the input list itself is never reordered.
        final Object [] preSortList = sourceList.toArray();

        if (preSortList != null) {
            try {
                ArrayList scanFileList = new ArrayList();
                SortableFileEntry.SortKey sortKey = SortableFileEntry.SortKey.fromValue(settings.sortMode);
                SortableFileEntry.SortDirection sortOrder = SortableFileEntry.SortDirection.fromValue(settings.sortOrder);
                for (int i = 0; i < preSortList.length; ++i) {
                    scanFileList.add(new SortableFileEntry((FileEntry2) preSortList[i], sortKey, sortOrder));
                }

                SortableFileEntry[] files = new SortableFileEntry[scanFileList.size()];
                for (int j = 0; j < scanFileList.size(); ++j) {
                    files[j] = (SortableFileEntry)scanFileList.get(j);
                }

                Arrays.sort(files);
                ArrayList sortedList = new ArrayList();
                for (int j = 0; j < files.length; ++j) {
                    sortedList.add(files[j].entry);
                }

                return sortedList;
            } catch (Exception ex) {
                return sourceList;
            }
        }

        return sourceList;
    }

    /**
     * Renders the first page at its own size onto a white ARGB_8888 bitmap. Returns null when the
     * file does not exist or any step throws, including a PDF with no pages, where openPage(0)
     * fails.
     */
    public Bitmap renderPdfThumbnail(String path) {
        try {
            File pdfFile = new File(path);
            if (pdfFile.exists()) {
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);

                PdfRenderer renderer = null;
                PdfRenderer.Page page = null;
                try {
                    renderer = new PdfRenderer(fd);
                    int pageCount = renderer.getPageCount();
                    // page counting start from 0..
                    page = renderer.openPage(0);
                    // The bitmap is sized to the page dimensions reported by PdfRenderer, so large
                    // pages yield large bitmaps.
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    return bitmap;
                } finally {
                    // The page is closed before the renderer. The descriptor is closed directly
                    // only when the renderer was never created, because PdfRenderer takes
                    // ownership of the descriptor it is given and closes it itself.
                    if (page != null) {
                        page.close();
                    }
                    if (renderer != null) {
                        renderer.close();
                    } else {
                        fd.close();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    // Group by extension, entries without extension go last.
    public ArrayList groupByExtension(final ArrayList sourceList) {
        // Extensions come from FileEntry2.extension, and a value of length one or less counts as
        // no extension. Groups are emitted in ascending, case-sensitive string order, so ".JPG"
        // sorts before ".jpg", and entries keep their input order within a group. Entries with no
        // extension come last. Unlike groupJByExtension, settings.sortOrder is not consulted. For
        // example, entries a, b, c, d with extensions ".txt", "", ".jpg", ".txt" come out as c, a,
        // d, b.
        ArrayList sortedList = new ArrayList();
        HashMap extMap = new HashMap();
        ArrayList uniqueExtensions = new ArrayList();
        extMap.put("no_ext", new ArrayList());

        for (int i = 0; i < sourceList.size(); ++i) {
            FileEntry2 entry = (FileEntry2)sourceList.get(i);
            if (entry.extension.length() > 1) {
                if (!uniqueExtensions.contains(entry.extension)) {
                    uniqueExtensions.add(entry.extension);
                }
            }
        }

        // Now sort and add entry into related extension arraylist
        Collections.sort(uniqueExtensions);
        // The second pass drops each entry into its extension's list, creating the list on first
        // use. The uniqueExtensions check always passes for qualifying entries, because the first
        // pass collected every extension of length two or more.
        for (int i = 0; i < sourceList.size(); ++i) {
            FileEntry2 entry = (FileEntry2)sourceList.get(i);
            if (entry.extension.length() > 1) {
                if (uniqueExtensions.contains(entry.extension)) {
                    if (extMap.containsKey(entry.extension)) {
                        ArrayList mapEntry = (ArrayList)extMap.get(entry.extension);
                        mapEntry.add(entry);
                    } else {
                        ArrayList entries = new ArrayList();
                        entries.add(entry);
                        extMap.put(entry.extension, entries);
                    }
                } else {
                    ArrayList entries = (ArrayList)extMap.get("no_ext");
                    entries.add(entry);
                }
            } else {
                ArrayList entries = (ArrayList)extMap.get("no_ext");
                entries.add(entry);
            }
        }

        // Combine the groups
        Iterator it = uniqueExtensions.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (!key.equals("no_ext")) {
                ArrayList entries = (ArrayList)extMap.get(key);
                sortedList.addAll(sortedList.size(), entries);
            }
        }
        // The no-extension bucket was created up front, so it exists even when it stays empty.
        ArrayList entries = (ArrayList)extMap.get("no_ext");
        sortedList.addAll(sortedList.size(), entries);

        return sortedList;
    }

    /**
     * Same wrap, sort and unwrap steps as sortFileItems, but fixed to date, newest first,
     * regardless of settings. Latest-first folder scans use it, and any exception returns the
     * input list unchanged.
     */
    public ArrayList sortByDateDescending(final ArrayList sourceList) {
        final Object [] preSortList = sourceList.toArray();

        if (preSortList != null) {
            try {
                ArrayList scanFileList = new ArrayList();
                SortableFileEntry.SortKey sortKey = SortableFileEntry.SortKey.SORT_BY_DATE;
                SortableFileEntry.SortDirection sortOrder = SortableFileEntry.SortDirection.ORDER_DESCENDING;

                for (int i = 0; i < preSortList.length; ++i) {
                    scanFileList.add(new SortableFileEntry((FileEntry2) preSortList[i], sortKey, sortOrder));
                }

                SortableFileEntry[] files = new SortableFileEntry[scanFileList.size()];
                for (int j = 0; j < scanFileList.size(); ++j) {
                    files[j] = (SortableFileEntry)scanFileList.get(j);
                }

                Arrays.sort(files);
                ArrayList sortedList = new ArrayList();
                for (int j = 0; j < files.length; ++j) {
                    sortedList.add(files[j].entry);
                }

                return sortedList;
            } catch (Exception ex) {
                return sourceList;
            }
        }

        return sourceList;
    }

    /**
     * Looks up the video row whose DATA equals the path exactly and returns its DURATION column,
     * which MediaStore keeps in milliseconds. Returns 0 when no row matches.
     */
    public long getVideoDuration(String videoPath) {
        long time = 0;
        String[] projection = {
                MediaStore.Video.VideoColumns.DURATION, // duration
                MediaStore.Video.Media.DATA
        };

        // Match on the file path
        String selection = MediaStore.Video.Media.DATA + "=?";
        String[] selectionArgs = new String[] { videoPath };

        // Query for the ID of the media matching the file path
        Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

        if (c.moveToFirst()) {
            time = c.getLong(0);
        }

        c.close();

        return time;
    }

    /**
     * Returns the first unbroken run of digits anywhere in the input, not only at its start. For
     * example, "IMG_2024_07" gives "2024", "12a34" gives "12", and "abc" gives "". Null or empty
     * input returns an empty string.
     */
    public static String extractLeadingDigits(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        StringBuilder digits = new StringBuilder();
        char[] chars = input.toCharArray();
        boolean isInDigitPart = false;

        for (char ch : chars) {
            if (Character.isDigit(ch)) {
                digits.append(ch);
                isInDigitPart = true;
            } else if (isInDigitPart) {
                break;
            }
        }

        return digits.toString();
    }

    /**
     * PawItem counterpart of sortFileItems. sortMode 3 goes to groupJByExtension. Other modes wrap
     * each item in a SortableItem with the key and order codes from settings and sort by their
     * natural order. Any exception returns the input list as it was.
     */
    public ArrayList sortJItems(final ArrayList sourceList) {
        if (settings.sortMode == 3) {
            return groupJByExtension(sourceList);
        }

        final Object [] preSortList = sourceList.toArray();
        if (preSortList != null) {
            try {
                ArrayList scanFileList = new ArrayList();
                SortableItem.SortKey sortKey = SortableItem.SortKey.fromCode(settings.sortMode);
                SortableItem.SortOrder sortOrder = SortableItem.SortOrder.fromCode(settings.sortOrder);
                for (int i = 0; i < preSortList.length; ++i) {
                    scanFileList.add(new SortableItem((PawItem) preSortList[i], sortKey, sortOrder));
                }

                SortableItem[] files = new SortableItem[scanFileList.size()];
                for (int j = 0; j < scanFileList.size(); ++j) {
                    files[j] = (SortableItem)scanFileList.get(j);
                }

                Arrays.sort(files);
                ArrayList sortedList = new ArrayList();
                for (int j = 0; j < files.length; ++j) {
                    sortedList.add(files[j].item);
                }

                return sortedList;
            } catch (Exception ex) {
                return sourceList;
            }
        }

        return sourceList;
    }

    /**
     * All the is* checks share this shape: getFileExtension yields the last dot-suffix with its
     * dot, which is lowercased and looked up in the matching table. So "Setup.APK" counts as an
     * apk, while ".apk" (dot first) and "file." (dot last) have no extension and do not.
     */
    public boolean isApk(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.APK_EXTENSIONS).contains(ext.toLowerCase());
    }


    /**
     * Finds the video's MediaStore _ID by exact DATA match, then asks the provider for a
     * thumbnail. Returns null when no row matches or anything throws, and unlike getImageThumbnail
     * there is no fallback decode.
     */
    public Bitmap getVideoThumbnail(String filePath, int kind, Size size) {
        Bitmap s = null;
        try {
            String[] projection = {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATA
            };

            // Match on the file path
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String[] selectionArgs = new String[] { filePath };

            // Query for the ID of the media matching the file path
            Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ContentResolver contentResolver = appContext.getContentResolver();
            Cursor c = contentResolver.query(queryUri, projection, selection, selectionArgs, null);

            if (c.moveToFirst()) {
                int videoId = c.getInt(0);
                c.close();

                // From API 29 loadThumbnail is used with the requested size, and below that the
                // legacy Thumbnails call is used with kind; the other parameter is ignored on each
                // path.
                if (Build.VERSION.SDK_INT >= 29) {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                    s = contentResolver.loadThumbnail(uri, size, null);
                }
                else {
                    s = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), videoId,kind, null);
                }

                return s;
            }
            c.close();
        } catch (Exception ex) {}

        return s;
    }

    /**
     * The extension is taken from displayName as the part from the last dot, kept only when that
     * dot is neither the first nor the last character, so ".nomedia" and "file." have none.
     * Extension groups follow ascending string order, reversed when sortOrder is 1. Entries
     * without an extension go first for sortOrder 0 and last for sortOrder 1. For example, b.png,
     * a, c.jpg gives a, c.jpg, b.png with sortOrder 0, and b.png, c.jpg, a with sortOrder 1.
     */
    public ArrayList groupJByExtension(final ArrayList sourceList) {
        ArrayList sortedList = new ArrayList();
        HashMap extMap = new HashMap();
        ArrayList uniqueExtensions = new ArrayList();
        extMap.put("no_ext", new ArrayList());

        Iterator it;
        for (it = sourceList.iterator(); it.hasNext();) {
            PawItem entry = (PawItem)it.next();
            int pos = entry.displayName.lastIndexOf(".");
            if (pos > 0 && pos < entry.displayName.length() - 1) {
                String ext = entry.displayName.substring(pos);
                if (!uniqueExtensions.contains(ext)) {
                    uniqueExtensions.add(ext);
                }
            }
        }

        // Now sort and add entry into related extension arraylist
        Collections.sort(uniqueExtensions);
        // The extension order is reversed here, before grouping, so the reversal applies to whole
        // groups while entries inside a group keep their input order.
        if (settings.sortOrder == 1) {
            Collections.reverse(uniqueExtensions);
        }
        for (it = sourceList.iterator(); it.hasNext();) {
            PawItem entry = (PawItem)it.next();
            int pos = entry.displayName.lastIndexOf(".");
            if (pos > 0 && pos < entry.displayName.length() - 1) {
                String ext = entry.displayName.substring(pos);
                if (uniqueExtensions.contains(ext)) {
                    if (extMap.containsKey(ext)) {
                        ArrayList mapEntry = (ArrayList)extMap.get(ext);
                        mapEntry.add(entry);
                    } else {
                        ArrayList entries = new ArrayList();
                        entries.add(entry);
                        extMap.put(ext, entries);
                    }
                }
                else {
                    ArrayList entries = (ArrayList)extMap.get("no_ext");
                    entries.add(entry);
                }
            }
            else {
                ArrayList entries = (ArrayList)extMap.get("no_ext");
                entries.add(entry);
            }
        }

        // The no-extension bucket is placed before the extension groups for sortOrder 0 and after
        // them for sortOrder 1.
        if (settings.sortOrder == 0) {
            ArrayList entries = (ArrayList) extMap.get("no_ext");
            sortedList.addAll(sortedList.size(), entries);
        }

        // Combine the groups in extension order
        for (it = uniqueExtensions.iterator(); it.hasNext();) {
            String key = (String)it.next();
            if (!key.equals("no_ext")) {
                ArrayList entries = (ArrayList)extMap.get(key);
                sortedList.addAll(sortedList.size(), entries);
            }
        }

        if (settings.sortOrder == 1) {
            ArrayList entries = (ArrayList) extMap.get("no_ext");
            sortedList.addAll(sortedList.size(), entries);
        }

        return sortedList;
    }

    /**
     * Fixed newest-first date sort for PawItems. It is used when the recent lists merge both
     * volumes and for the selected-folder listing in loadFolderItems.
     */
    public ArrayList sortJByDateDescending(final ArrayList sourceList) {
        final Object [] preSortList = sourceList.toArray();

        if (preSortList != null) {
            try {
                ArrayList scanFileList = new ArrayList();
                SortableItem.SortKey sortKey = SortableItem.SortKey.SORT_BY_DATE;
                SortableItem.SortOrder sortOrder = SortableItem.SortOrder.ORDER_DESCENDING;

                for (int i = 0; i < preSortList.length; ++i) {
                    scanFileList.add(new SortableItem((PawItem)preSortList[i], sortKey, sortOrder));
                }

                SortableItem[] files = new SortableItem[scanFileList.size()];
                for (int j = 0; j < scanFileList.size(); ++j) {
                    files[j] = (SortableItem)scanFileList.get(j);
                }

                Arrays.sort(files);
                ArrayList sortedList = new ArrayList();
                for (int j = 0; j < files.length; ++j) {
                    sortedList.add(files[j].item);
                }

                return sortedList;
            } catch (Exception ex) {
                return sourceList;
            }
        }

        return sourceList;
    }

    public boolean isPdf(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.PDF_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Re-sorts the folder list without rescanning. Entries are split by volume, each part is
     * sorted with sortFileItems, and the parts are rejoined. items is replaced by the new list.
     */
    public void resortItems() {
        // Sort primary and secondary items independently
        ArrayList priPawItems = new ArrayList();
        ArrayList secPawItems = new ArrayList();
        Iterator it;
        for (it = items.iterator(); it.hasNext(); ) {
            FileEntry2 item = (FileEntry2) it.next();
            if (volumes.isOnSecondaryVolume(item.path)) {
                secPawItems.add(item);
            } else {
                priPawItems.add(item);
            }
        }

        priPawItems = sortFileItems(priPawItems);
        secPawItems = sortFileItems(secPawItems);

        // folderPosition 0 appends the secondary part after the primary one, and any other value,
        // including 2, puts the secondary part in front.
        if (settings.folderPosition == 0) {
            priPawItems.addAll(secPawItems);
        } else {
            priPawItems.addAll(0, secPawItems);
        }

        items = priPawItems;
    }

    /**
     * True when every known volume whose path does not start with the primary emulated storage
     * path has a record in avaSafRecords, keyed by volume path. With one known volume or none it
     * returns false, even though no record is missing.
     */
    public boolean areAllVolumesAvailable(Map avaSafRecords) {
        // Check that every non-primary volume has a SAF record
        if (volumes.volumesByPath.size() <= 1) {
            return false;
        }
        Iterator it = volumes.volumesByPath.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            SafMapRow row;
            if (!key.startsWith("/storage/emulated/0")) {
                row = (SafMapRow)avaSafRecords.get(key);
                if (row == null) {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isArchive(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.ARCHIVE_EXTENSIONS).contains(ext.toLowerCase());
    }


    /**
     * Builds a document URI from a tree URI that ends with a volume ID followed by "%3A". Example:
     * tree ".../tree/ABCD-1234%3A" gives the prefix
     * ".../tree/ABCD-1234%3A/document/ABCD-1234%3A%2F". For the file "/storage/ABCD-1234/DCIM/a
     * b.jpg" it then appends "DCIM%2Fa%20b.jpg", because URLEncoder turns "/" into "%2F" and the
     * "+" it gives for a space is replaced by "%20". Returns null when the file is not below its
     * storage root or on any exception.
     */
    Uri buildDocumentUri(Uri uriTreeUri, File file) {
        try {
            String treeUriString = uriTreeUri.toString();
            String store = treeUriString.substring(treeUriString.lastIndexOf("/") + 1).replace("%3A", "");
            String docUri = treeUriString + "/document/" + store + "%3A%2F";
            String fullPath = file.getAbsolutePath();
            String rootStorage = getStorageRootFor(file.getAbsolutePath());

            // The file must be inside the storage root
            if (fullPath.startsWith(rootStorage + "/")) {
                String path = fullPath.substring(rootStorage.length() + 1);
                docUri += URLEncoder.encode(path, "UTF-8").replace("+", "%20");

                return Uri.parse(docUri);
            }
        } catch (Exception ex) {}

        return null;
    }

    public boolean isAudio(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.AUDIO_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * ACTION_BATTERY_CHANGED intent without subscribing. AC, USB and wireless plugs all count as
     * charging, and a missing extra (-1) counts as not charging.
     */
    public boolean isCharging() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = appContext.registerReceiver(null, iFilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_AC ||
                status == BatteryManager.BATTERY_PLUGGED_USB;

        return isCharging || status == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    /**
     * Uses the combined DOCUMENT_EXTENSIONS table, so an instance must have been constructed
     * before this check works.
     */
    public boolean isDocument(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.DOCUMENT_EXTENSIONS).contains(ext.toLowerCase());
    }

    public boolean isImage(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.IMAGE_EXTENSIONS).contains(ext.toLowerCase());
    }

    public boolean isSpreadsheet(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.SPREADSHEET_EXTENSIONS).contains(ext.toLowerCase());
    }

    public boolean isPresentation(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.PRESENTATION_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Empties storageDir depth-first, deleting each file, emptying and removing each subfolder,
     * then removes storageDir itself. Individual deletion results are not checked. storageDir must
     * be a listable directory, because a null listing would throw here and nothing catches it.
     */
    public void clearDirectory(File storageDir, boolean updateMedia) {
        File[] files = storageDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if(files[i].isFile()) {
                files[i].delete();
            }
            else {
                clearDirectory(files[i], updateMedia);
                files[i].delete();
            }
            // With updateMedia set, a MediaRefresher is started for every direct child after its
            // deletion, so the media index can drop it. Grandchildren get their rescan from the
            // recursive call.
            if (updateMedia) {
                new MediaRefresher(appContext, files[i], null);
            }
        }
        storageDir.delete();
    }

    public boolean isWordDocument(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.WORD_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Children are deleted before their folder, because File.delete cannot remove a non-empty
     * directory. Each level catches its own exceptions, so a folder whose listing fails stays in
     * place while its siblings are still processed. Items already deleted stay deleted.
     */
    public void deleteRecursively(File fileOrDirectory, boolean updateMedia) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursively(child, updateMedia);
                }
            }

            fileOrDirectory.delete();
            if (updateMedia) {
                new MediaRefresher(appContext, fileOrDirectory, null);
            }
        } catch (Exception ex) {}
    }

    public boolean isOpenDocument(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.OPEN_DOCUMENT_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Case-insensitive test on the bare name: a fixed prefix plus a ".txt" suffix.
     */
    public boolean isQuickTextFile(String fileName) {
        return fileName.toLowerCase().startsWith("mobilesync_quicktext") && fileName.toLowerCase().endsWith(".txt");
    }

    /**
     * A "file" URI returns its path directly. Otherwise the first column of the URI's own row is
     * taken as a document id, and the part after its last colon becomes an audio _ID: "audio:1234"
     * gives "1234", and a plain "1234" stays as it is. That _ID is then looked up in the audio
     * table for its DATA path. A URI without a scheme, an empty cursor or a missing row throws
     * inside and yields an empty string.
     */
    public String getAudioPathFromUri(Uri uri) {
        try {
            if (uri.getScheme().toLowerCase().equals("file")){
                return uri.getPath();
            }
            else {
                Cursor cur = appContext.getContentResolver().query(uri, null, null, null, null);
                cur.moveToFirst();
                String documentId = cur.getString(0);
                // lastIndexOf returns -1 when there is no colon, so adding 1 keeps the whole
                // string.
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cur.close();

                cur = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media._ID +" = ? ", new String[]{documentId}, null);
                cur.moveToFirst();

                String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
                cur.close();

                return path;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the MediaStore Files _ID of the row whose DATA equals the path exactly, or -1 when
     * the cursor is null or has no row.
     */
    public long getFileId(String path) {
        String col [] = {BaseColumns._ID};
        String selection = MediaStore.Files.FileColumns.DATA + "=?";
        String selectionArgs[] = {path};
        Uri queryUri = MediaStore.Files.getContentUri("external");

        ContentResolver contentResolver = appContext.getContentResolver();
        Cursor cursor = contentResolver.query(queryUri, col, selection, selectionArgs, null);
        long id = -1;

        // returns -1 if no media file corresponds to
        if (cursor != null) {
            if(cursor.moveToFirst()){
                int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
                id = cursor.getLong(columnIndex);
            }
            cursor.close();
        }

        return id;
    }

    public boolean isTextFile(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.TEXT_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Paths under /data/ map to the first volume path. Other paths return the first volumesByPath
     * key that is a prefix of the path, in the map's own iteration order. Returns null when
     * nothing matches, and callers such as buildDocumentUri and deleteSelectedInFolder check for
     * that.
     */
    public String getStorageRootFor(String fullPath) {
        if (fullPath.startsWith("/data/")) {
            return (String)volumes.getVolumePaths().get(0);
        }
        else {
            for (String key : (Set<String>) volumes.volumesByPath.keySet()) {
                if (fullPath.startsWith(key)) {
                    return key;
                }
            }
        }

        return null;
    }

    public boolean isVideo(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.VIDEO_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Reads OpenableColumns.SIZE from the first row of the URI's query. Returns -1 when the query
     * returns null, has no row, lacks the column, or anything else throws.
     */
    public long getContentSize(Uri imageUri) {
        try {
            Cursor cur = appContext.getContentResolver().query(imageUri, null, null, null, null);
            int columnIndex = cur.getColumnIndex(OpenableColumns.SIZE);
            cur.moveToFirst();
            long size = cur.getLong(columnIndex);
            cur.close();

            return size;
        } catch (Exception ex) {}

        return -1;
    }

    public boolean isWebFile(String fileName) {
        String ext = getFileExtension(fileName);

        return ext != "" && Arrays.asList(StorageFileHelper.WEB_EXTENSIONS).contains(ext.toLowerCase());
    }

    /**
     * Takes OpenableColumns.DISPLAY_NAME and appends a dot plus the extension MimeTypeMap gives
     * for the URI's MIME type, unless the name already ends with that extension. For example,
     * "scan" with image/jpeg gives "scan.jpg". A MIME type with no known extension, a null type,
     * or any query failure gives an empty string.
     */
    public String getDisplayNameWithExtension(Uri sourceUri) {
        try {
            Cursor cur = appContext.getContentResolver().query(sourceUri, null, null, null, null);
            int columnIndex = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cur.moveToFirst();
            String displayName = cur.getString(columnIndex);
            cur.close();

            // Add extension to original file name
            String mimeType = appContext.getContentResolver().getType(sourceUri);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);

            // The suffix test compares the bare extension without its dot against the end of the
            // name.
            if (!displayName.endsWith(extension.toLowerCase())) {
                displayName += "." + extension;
            }

            return displayName;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Builds a list of recently added audio files from MediaStore rows sorted by DATE_ADDED,
     * newest first, excluding paths inside MSATmp folders. Rows are filtered as noted below, and
     * each kept file becomes a PawItem on the primary or the secondary list. Scanning stops once
     * maxCount files are collected. Returns null when the cursor is null or the task is cancelled
     * mid-scan; otherwise the two lists are sorted and merged.
     */
    public ArrayList listRecentAudio(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED};

        // Skip files in MSATmp folders
        Cursor cur = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DATA + " not like ?", new String[]{"%/MSATmp/%"}, MediaStore.Audio.Media.DATE_ADDED+" DESC");
        boolean formatted = true;
        // ct marks the start of the scan. Once it has run longer than 2000 ms, a progress dialog
        // is shown, and formatted then flips to false so the dialog is requested only once.
        long ct = System.currentTimeMillis();

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldVolume = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                int fieldDate = cur.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    // DATE_ADDED is stored in seconds, so it is scaled to milliseconds before it
                    // is compared with File.lastModified.
                    long milliseconds = cur.getLong(fieldDate) * 1000;
                    // Any path with a segment starting with a dot is skipped, whether a hidden
                    // folder or a hidden file; for example, "/x/.thumbs/a.mp3" contains "/.".
                    if (!path.contains("/.")) {
                        // Below API 29, files under any volume's Android folder are dropped by
                        // blanking the path; from API 29 this test is not made.
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            // Keeps files modified at most one day (86,400,000 ms) before they
                            // were added, and any file modified after being added. For example, a
                            // file added at 10:00 and modified at 09:00 the day before is 25 hours
                            // older and skipped. The name must also contain a dot that is not its
                            // last character.
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                if (file.exists() && file.isFile() && !file.isHidden() && (StorageFileHelper.this.isAudio(file.getName()))) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    // Overwritten for every accepted file, so after the scan it
                                    // holds the time of the last file accepted, which is the
                                    // oldest added because the cursor runs newest first.
                                    latestModified = file.lastModified();

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                // The limit counts both volumes together; for example, maxCount 50
                                // stops the scan at 30 primary plus 20 secondary files.
                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }

            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            // Each volume's list has already been sorted with the user's sort settings. Without
            // byDate, folderPosition 0 appends the secondary list and 1 puts it in front. byDate,
            // or any other folderPosition, merges both lists and re-sorts everything newest first,
            // which replaces the per-volume order.
            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * Image counterpart of getAudioPathFromUri: the part after the last colon of the URI row's
     * first column is looked up as an _ID in the images table. Any failure gives an empty string.
     */
    public String getImagePathFromUri(Uri uri) {
        try {
            if (uri.getScheme().toLowerCase().equals("file")){
                return uri.getPath();
            }
            else {
                Cursor cur = appContext.getContentResolver().query(uri, null, null, null, null);
                cur.moveToFirst();
                String documentId = cur.getString(0);
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cur.close();

                cur = appContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{documentId}, null);
                cur.moveToFirst();

                String path = cur.getString(cur.getColumnIndex(MediaStore.Images.Media.DATA));
                cur.close();

                return path;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same scan, limits, cancellation and merge rules as listRecentAudio, run over the whole Files
     * table instead of the audio table.
     */
    public ArrayList listRecentFiles(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[] {BaseColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED};
        final Uri queryUri = MediaStore.Files.getContentUri("external");

        // Skip files in MSATmp folders
        Cursor cur = appContext.getContentResolver().query(queryUri, projection, MediaStore.Files.FileColumns.DATA + " not like ?", new String[]{"%/MSATmp/%"}, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        boolean formatted = true;
        long ct = System.currentTimeMillis();

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldDate = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                int fieldVolume = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    long milliseconds = cur.getLong(fieldDate) * 1000;
                    if (!path.contains("/.")) {
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                // A name must match one of the six document tables here: word,
                                // pdf, spreadsheet, presentation, text or open document. Archive,
                                // apk and web names are left to listRecentArchives.
                                if (file.exists() && file.isFile() && !file.isHidden() && (StorageFileHelper.this.isWordDocument(file.getName()) || StorageFileHelper.this.isPdf(file.getName()) || StorageFileHelper.this.isSpreadsheet(file.getName()) || StorageFileHelper.this.isPresentation(file.getName()) || StorageFileHelper.this.isTextFile(file.getName()) || StorageFileHelper.this.isOpenDocument(file.getName()))) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    latestModified = file.lastModified();

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }

            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * Counts the direct children of folder, leaving out hidden ones unless includeHiddenFiles is
     * set; subfolders count like files. Returns -1 for a null folder, and also when listFiles
     * returns null, since reading its length then throws.
     */
    public int countVisibleFiles(File folder, boolean includeHiddenFiles) {
        try {
            if (folder != null) {
                File[] files = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File item) {
                        if (item.isHidden()) {
                            if (!includeHiddenFiles) {
                                return false;
                            }
                        }

                        return true;
                    }
                });

                return files.length;
            }
        } catch (Exception ex) {}

        return -1;
    }

    // Row detail for a listed folder: its number of visible entries
    public String getFolderDetails(String path) {
        // Only a count of exactly 1 uses the singular: 0 gives "0 items" and 1 gives "1 item".
        int count = countVisibleFiles(new File(path), false);
        return count == 1 ? "1 item" : count + " items";
    }

    /**
     * Same scan as listRecentAudio over the whole Files table, accepting any name in the image,
     * video, audio, document, archive, apk or web tables.
     */
    public ArrayList listRecentAll(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[] {BaseColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED};
        long ct = System.currentTimeMillis();
        final Uri queryUri = MediaStore.Files.getContentUri("external");
        Cursor cur = appContext.getContentResolver().query(queryUri, projection, MediaStore.Files.FileColumns.DATA + " not like ?", new String[]{"%/MSATmp/%"}, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        boolean formatted = true;

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldDate = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                int fieldVolume = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                boolean latestSet = false;
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    long milliseconds = cur.getLong(fieldDate) * 1000;
                    if (!path.contains("/.")) {
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                // Twelve tables count here: the audio, document, archive, apk and
                                // web tables checked by the other listRecent* methods, plus image
                                // and video.
                                if (file.exists() && file.isFile() && !file.isHidden() && (StorageFileHelper.this.isImage(file.getName()) || StorageFileHelper.this.isVideo(file.getName()) || StorageFileHelper.this.isAudio(file.getName()) || StorageFileHelper.this.isWordDocument(file.getName()) || StorageFileHelper.this.isPdf(file.getName()) || StorageFileHelper.this.isSpreadsheet(file.getName()) || StorageFileHelper.this.isPresentation(file.getName()) || StorageFileHelper.this.isTextFile(file.getName()) || StorageFileHelper.this.isOpenDocument(file.getName()) || StorageFileHelper.this.isArchive(file.getName()) || StorageFileHelper.this.isApk(file.getName()) || StorageFileHelper.this.isWebFile(file.getName()))) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    // Only the first accepted file sets latestModified here.
                                    // Because the cursor is sorted by DATE_ADDED descending, that
                                    // file is the newest added. The other listRecent* methods
                                    // overwrite the field on every accepted file.
                                    if (!latestSet) {
                                        latestModified = file.lastModified();
                                        latestSet = true;
                                    }

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }
            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * Same scan as listRecentAudio over the images table. Bucket columns are part of the
     * projection, but only DATA and DATE_ADDED are read.
     */
    public ArrayList listRecentImages(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
        long ct = System.currentTimeMillis();
        final Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = appContext.getContentResolver().query(queryUri, projection, MediaStore.Images.Media.DATA + " not like ?", new String[]{"%/MSATmp/%"}, MediaStore.Images.Media.DATE_ADDED + " DESC");
        boolean formatted = true;

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldVolume = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                int fieldDate = cur.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    long milliseconds = cur.getLong(fieldDate) * 1000;
                    if (!path.contains("/.")) {
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                // No extension table is checked here; the images table supplies
                                // the type, and only the name's dot rule above applies.
                                if (file.exists() && file.isFile() && !file.isHidden()) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    latestModified = file.lastModified();

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }

            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * Video counterpart of getAudioPathFromUri: the part after the last colon becomes an _ID in
     * the video table. Any failure gives an empty string.
     */
    public String getVideoPathFromUri(Uri uri) {
        try {
            if (uri.getScheme().toLowerCase().equals("file")){
                return uri.getPath();
            }
            else {
                Cursor cur = appContext.getContentResolver().query(uri, null, null, null, null);
                cur.moveToFirst();
                String documentId = cur.getString(0);
                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);
                cur.close();

                cur = appContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media._ID + " = ? ", new String[]{documentId}, null);
                cur.moveToFirst();

                String path = cur.getString(cur.getColumnIndex(MediaStore.Video.Media.DATA));
                cur.close();

                return path;
            }
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Resolves the parent folder with resolveSafDocument, which goes through the path cache, and
     * then looks the file up by name in it. A path that is a directory returns null without any
     * lookup, so callers resolve folders with resolveSafDocument directly, as deleteFileWithSaf
     * does.
     */
    public DocumentFile findSafDocument(Context context, File destFolder, Uri treeUri, String storageRoot) {
        DocumentFile documentNode = null;
        if (!destFolder.isDirectory()) {
            DocumentFile rootNode = resolveSafDocument(context, destFolder.getParentFile(), treeUri, storageRoot);
            if (rootNode != null) {
                documentNode = rootNode.findFile(destFolder.getName());
            }
        }

        return documentNode;
    }

    /**
     * Same scan as listRecentAudio, limited in the query to MediaStore rows of MEDIA_TYPE_NONE and
     * then to names in the archive, apk or web tables.
     */
    public ArrayList listRecentArchives(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[] {BaseColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_ADDED};
        final Uri queryUri = MediaStore.Files.getContentUri("external");
        // Two selection arguments fill the two placeholders in order: the media type value first,
        // then the MSATmp pattern.
        Cursor cur = appContext.getContentResolver().query(queryUri, projection, MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? and " + MediaStore.Files.FileColumns.DATA + " not like ?", new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE), "%/MSATmp/%"}, MediaStore.Files.FileColumns.DATE_ADDED+" DESC");
        boolean formatted = true;
        long ct = System.currentTimeMillis();

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldDate = cur.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED);
                int fieldVolume = cur.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    long milliseconds = cur.getLong(fieldDate) * 1000;
                    if (!path.contains("/.")) {
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                if (file.exists() && file.isFile() && !file.isHidden() && ((StorageFileHelper.this.isArchive(file.getName()) || StorageFileHelper.this.isApk(file.getName())) || StorageFileHelper.this.isWebFile(file.getName())) && file.getName().contains(".")) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    latestModified = file.lastModified();

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }

            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * Maps a folder path under storageRoot to its DocumentFile by walking the tree URI one path
     * segment at a time with findFile. Results are cached by absolute path. An exact cache hit
     * returns at once; otherwise the walk starts from the nearest cached ancestor. The very first
     * call only creates the map and walks from the tree root. Returns null when a segment is
     * missing or the path is not under storageRoot, and such failures are not cached.
     */
    public DocumentFile resolveSafDocument(Context context, File destFolder, Uri treeUri, String storageRoot) {
        int depth = 0;
        DocumentFile cachedDocument = null;

        if (parentAccessCache == null) {
            parentAccessCache = new HashMap();
        } else {
            if (parentAccessCache.containsKey(destFolder.getAbsolutePath())) {
                return  (DocumentFile)parentAccessCache.get(destFolder.getAbsolutePath());
            }

            // depth counts how many levels the cached ancestor lies above destFolder. For example,
            // with root "/storage/X", destFolder "/storage/X/A/B/C" and "/storage/X/A" cached,
            // depth is 2 and folders is [A, B, C]. startFolder is then 3 - 2 = 1, so only B and C
            // are looked up. If no ancestor is cached, the climb stops at storageRoot,
            // cachedDocument stays null, and the walk covers every segment from the tree root.
            if (!destFolder.getAbsolutePath().equals(storageRoot)) {
                // Get closest cached parent SAF node
                File parent = destFolder.getParentFile();
                ++depth;
                while (!parent.getAbsolutePath().equals(storageRoot)) {
                    if (parentAccessCache.containsKey(parent.getAbsolutePath())) {
                        cachedDocument = (DocumentFile) parentAccessCache.get(parent.getAbsolutePath());
                        break;
                    }

                    parent = parent.getParentFile();
                    ++depth;
                }
            }
        }

        DocumentFile documentNode;
        if (cachedDocument == null) {
            documentNode = DocumentFile.fromTreeUri(context, treeUri);
        }
        else {
            documentNode = cachedDocument;
        }

        // Walk down the remaining folders
        String fullPath = destFolder.getAbsolutePath();
        // destFolder equal to storageRoot leaves an empty relative path, so the tree root node
        // itself is cached and returned.
        if (fullPath.startsWith(storageRoot)) {
            fullPath = fullPath.substring(storageRoot.length());
            if (!fullPath.equals("")) {
                if (fullPath.startsWith("/")) {
                    fullPath = fullPath.substring(1);
                }

                String [] folders = fullPath.split("/");
                int startFolder = 0;
                if (cachedDocument != null) {
                   startFolder = folders.length - depth;
                }
                for (int i = startFolder; i < folders.length; ++i) {
                    documentNode = documentNode.findFile(folders[i]);
                    if (documentNode == null) {
                        return null;
                    }
                }
            }

            // The insert runs under cacheLock, the same lock clearParentCache takes when it
            // empties the map.
            synchronized (cacheLock) {
                parentAccessCache.put(destFolder.getAbsolutePath(), documentNode);
                return documentNode;
            }
        }

        return null;
    }

    /**
     * Same scan as listRecentImages, over the video table.
     */
    public ArrayList listRecentVideos(int maxCount, boolean byDate, TransferTask task) {
        ArrayList secItems = new ArrayList(); // Secondary volumes
        ArrayList priItems = new ArrayList();
        final String[] projection = new String[]{MediaStore.Video.VideoColumns.BUCKET_ID, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DATE_ADDED};

        long ct = System.currentTimeMillis();
        final Uri queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = appContext.getContentResolver().query(queryUri, projection, MediaStore.Video.Media.DATA + " not like ?", new String[]{"%/MSATmp/%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
        boolean formatted = true;

        if (cur != null) {
            if (cur.moveToFirst()) {
                int fieldDate = cur.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
                int fieldVolume = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                do {
                    if (task != null) {
                        if (task.cancelled) {
                            cur.close();
                            return null;
                        }

                        // Show progress once if it is taking longer time.
                        if (formatted && System.currentTimeMillis() - ct > 2000) {
                            task.showProgressDialog("Processing");
                            formatted = false;
                        }
                    }

                    String path = cur.getString(fieldVolume);
                    long milliseconds = cur.getLong(fieldDate) * 1000;

                    if (!path.contains("/.")) {
                        if (Build.VERSION.SDK_INT < 29) {
                            // Skip files under the Android folder of any volume
                            for (String volPath : (ArrayList<String>) volumes.getVolumePaths()) {
                                if (path.startsWith(volPath + "/Android/")) {
                                    path = "";
                                    break;
                                }
                            }
                        }

                        if (!path.equals("")) {
                            File file = new File(path);
                            if (milliseconds - file.lastModified() <= 86400000 && file.getName().contains(".") && !file.getName().endsWith(".")) {
                                if (file.exists() && file.isFile() && !file.isHidden()) {
                                    PawItem item = new PawItem();
                                    item.displayName = file.getName();
                                    item.uri = path;
                                    item.dateAdded = file.lastModified();
                                    item.lastModified = file.lastModified();
                                    item.fileSize = file.length();
                                    latestModified = file.lastModified();

                                    if (volumes.isOnSecondaryVolume(path)) {
                                        secItems.add(item);
                                    } else {
                                        priItems.add(item);
                                    }
                                }

                                if (priItems.size() + secItems.size() >= maxCount) {
                                    break;
                                }
                            }
                        }
                    }
                } while (cur.moveToNext());
            }

            cur.close();

            // Now sort
            priItems = sortJItems(priItems);
            secItems = sortJItems(secItems);

            if (!byDate && settings.folderPosition == 0) {
                priItems.addAll(secItems);
            } else if (!byDate && settings.folderPosition == 1) {
                priItems.addAll(0, secItems);
            }
            else {
                priItems.addAll(secItems);
                priItems = sortJByDateDescending(priItems);
            }

            return priItems;
        }

        return null;
    }

    /**
     * True only when TelephonyManager reports the SIM state as ready; absent, locked or unknown
     * states all give false.
     */
    public boolean isSimReady() {
        final TelephonyManager telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Writes up to count PawItems from sourceItems, starting at offset, as newline-separated
     * "displayName,uri,fileSize,lastModified" lines. The loop stops early at the end of the list
     * or when sourceItems is null, so an offset past the end gives an empty string. Commas inside
     * names are written unchanged, and an entry that throws is logged and left out.
     */
    public String buildFileListText(int offset, int count) {
        String fileListJson = "";
        int size = offset + count;
        for (int i = offset; i < size; ++i) {
            if (sourceItems == null || i >= sourceItems.size()) {
                break;
            }

            try {
                PawItem item = (PawItem) sourceItems.get(i);
                String entry = item.displayName + "," + item.uri + "," + item.fileSize + "," + item.lastModified;
                if (fileListJson.equals("")) {
                    fileListJson = entry;
                } else {
                    fileListJson += "\n" + entry;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return fileListJson;
   }

    /**
     * Returns the DATA of the first row, grouped by bucket below API 29, or null when there are no
     * rows.
     */
    public String getLatestImagePath() {
        String imagePath = null;
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] imageProjection = new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
        String imageOrderBy = "MAX(" + MediaStore.Images.Media.DATE_TAKEN + ") DESC";
        // Below API 29 this selection closes the parenthesis the provider wraps around a
        // selection, so the query becomes "WHERE (1) GROUP BY 1,(2)" and yields one row per
        // bucket. The rows are ordered by each bucket's newest DATE_TAKEN, so the first row comes
        // from the bucket holding the newest photo.
        String imageWhere = "1) GROUP BY 1,(2";
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the provider does not accept grouping in the selection, so the rows are
            // read ungrouped and the newest by date taken comes first.
            imageWhere = null;
            imageOrderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        }
        String[] imageArguments = null;
        Cursor imageCursor = appContext.getContentResolver().query(imageUri, imageProjection, imageWhere, imageArguments, imageOrderBy);
        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                int bucketColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int dataColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int idColumn = imageCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                imagePath = imageCursor.getString(dataColumn);
            }
            imageCursor.close();
        }

        return imagePath;
    }

    /**
     * Produces newline-terminated key=value lines: "cs" and "bat" from the battery,
     * "ps=total,free" for internal storage, and "sdN" or "usbN" lines naming each removable volume
     * with its totals. For example, a charging device at 87 percent begins "cs=1\nbat=87\nps=…".
     * Each volume is refreshed before its byte counts are read, so the call reads storage state
     * every time.
     */
    public String buildStatusReport() {
        String statusJson = "";

        // Prepare battery stats
        float batteryPct = getBatteryLevel();
        // Status:1=Charging,0=Discharging/Not Connect,2=Unknown/Exempt
        int batteryStatus = 2;
        // getBatteryLevel returns 999 when it fails. That value is outside 0..100 and gives status
        // 2, and 999 is still written as the "bat" value.
        if ((int)batteryPct >= 0 && (int)batteryPct <= 100){
            if (isCharging()) {
                batteryStatus = 1;
            } else {
                batteryStatus = 0;
            }
        } else {
            batteryStatus = 2;
        }

        statusJson = "cs=" + batteryStatus + "\n";
        statusJson += "bat=" + (int)batteryPct + "\n";
        StorageVolume2 item;
        for (int i = 0; i < volumes.volumes.size(); ++i) {
            item = (StorageVolume2)volumes.volumes.get(i);
            item.refresh();

            if (item.type == StorageVolume2.StorageType.Internal) {
                statusJson += "ps=" + item.totalBytes + "," + item.freeBytes + "\n";
            } else if (item.type == StorageVolume2.StorageType.SDCard) {
                // The volume name is the path with "/storage/" and every "/" removed;
                // "/storage/ABCD-1234" gives "ABCD-1234". When the disk holds more than one
                // volume, the key gets "-volumeIndex", for example "sd1-2=" or "usb2-1=".
                String name = item.path.replace("/storage/", "").replace("/", "");
                if (item.volumeCount == 1) {
                    statusJson += "sd" + item.diskIndex + "=" + name + "," + item.totalBytes + "," + item.freeBytes + "\n";
                }
                else {
                    statusJson += "sd" + item.diskIndex + "-" + item.volumeIndex + "=" + name + "," + item.totalBytes + "," + item.freeBytes + "\n";
                }
            }else if (item.type == StorageVolume2.StorageType.UsbMassStorage) {
                // Multiple storage in same USB volume
                String name = item.path.replace("/storage/", "").replace("/", "");
                if (item.volumeCount == 1) {
                    statusJson += "usb" + item.diskIndex + "=" + name + "," + item.totalBytes + "," + item.freeBytes + "\n";
                }
                else {
                    statusJson += "usb" + item.diskIndex + "-" + item.volumeIndex + "=" + name + "," + item.totalBytes + "," + item.freeBytes + "\n";
                }
            }
        }

        return statusJson;
    }

    /**
     * Returns the DATA of the first row, grouped by bucket below API 29, or null when there are no
     * rows.
     */
    public String getLatestVideoPath() {
        String imagePath = null;
        Uri imageUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] imageProjection = new String[]{MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA};
        String imageOrderBy = "MAX(" + MediaStore.Video.Media.DATE_TAKEN + ") DESC";
        // Same grouping selection as getLatestImagePath, applied to the video table; only DATA
        // decides the result, although the other columns are read too.
        String imageWhere = "1) GROUP BY 1,(2";
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the provider does not accept grouping in the selection, so the rows are
            // read ungrouped and the newest by date taken comes first.
            imageWhere = null;
            imageOrderBy = MediaStore.Video.Media.DATE_TAKEN + " DESC";
        }
        String[] imageArguments = null;
        Cursor imageCursor = appContext.getContentResolver().query(imageUri, imageProjection, imageWhere, imageArguments, imageOrderBy);
        if (imageCursor != null) {
            if (imageCursor.moveToFirst()) {
                int bucketColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                int dataColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int idColumn = imageCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                String bucket = imageCursor.getString(bucketColumn);
                String date = imageCursor.getString(dateColumn);
                String data = imageCursor.getString(dataColumn);
                int id = imageCursor.getInt(idColumn);
                imagePath = data;
            }
            imageCursor.close();
        }

        return imagePath;
    }

    /**
     * Reads the file one byte at a time through an unbuffered stream and turns each byte into one
     * char. The text is therefore read as ISO-8859-1 rather than decoded as UTF-8; for example,
     * the two UTF-8 bytes of "é" come back as two characters. A missing path or a directory is
     * only logged and gives an empty string.
     */
    public String readFileAsString(String filePath) {
        File fl = new File(filePath);
        StringBuilder result = new StringBuilder();

        if (fl.exists() && fl.isFile()) {
            try (FileInputStream fis = new FileInputStream (fl)) {
                int content;
                while ((content = fis.read()) != -1) {
                    result.append((char) content);
                }
            } catch (IOException e) {
                Log.e("Util", "Error reading file: " + filePath, e);
            }
        } else {
            Log.e("Util", "File does not exist or is not a valid file: " + filePath);
        }

        return result.toString();
    }

    /**
     * Writes one "id,parentFolder,name,folderSize,fileCount" line per folder entry, iterating over
     * a clone of items. This layout differs from the nine-field one saveCache writes and loadCache
     * reads, so the two texts are not interchangeable.
     */
    public String buildCacheText() {
        String cacheText = "";
        Iterator it;
        FileEntry2 entry;
        String folderPath = "";
        for (it = ((ArrayList)items.clone()).iterator(); it.hasNext(); ) {
            entry = (FileEntry2) it.next();
            try {
                folderPath = (new File(entry.path)).getParent();
                String newLine = entry.id + "," + folderPath + "," + entry.name + "," + entry.folderSize + "," + entry.fileCount;
                if (cacheText.equals("")) {
                    cacheText = newLine;
                } else {
                    cacheText += "\n" + newLine;
                }
            }
            catch (Exception ex) {}
        }

        return cacheText;
    }

    /**
     * Joins the stream's lines with no separator, so "a\nb" becomes "ab". Bytes are decoded with
     * the platform default charset, which is UTF-8 on Android. Closing the reader in finally also
     * closes inputStream.
     */
    public String readStreamToString(InputStream inputStream) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuffer.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuffer.toString();
    }

    /**
     * Lists the matching files directly inside the folder named by filePathList and turns each
     * into a PawItem. selectedOnly fills sourceItems and sorts it newest first; otherwise
     * otherItems is filled and sorted with the user's settings. The target list is emptied first,
     * so a missing or empty folder leaves it empty. The accept* filters also update latestFile
     * while the folder is listed.
     */
    public void loadFolderItems(final String mediaType, String filePathList, boolean selectedOnly) {
        if (selectedOnly) {
            if (sourceItems == null) {
                sourceItems = new ArrayList();
            } else {
                sourceItems.clear();
            }
        } else if (otherItems == null) {
            otherItems = new ArrayList();
        } else {
            otherItems.clear();
        }

        File startingFolder = new File(filePathList);
        File[] files = startingFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (mediaType.equals("image")) {
                    return StorageFileHelper.this.acceptImage(file);
                }
                else if (mediaType.equals("video")) {
                    return StorageFileHelper.this.acceptVideo(file);
                }
                else if (mediaType.equals("audio")) {
                    return StorageFileHelper.this.acceptAudio(file);
                }
                else if (mediaType.equals("document")) {
                    return StorageFileHelper.this.acceptDocument(file);
                }
                else if (mediaType.equals("others")) {
                    return StorageFileHelper.this.acceptOther(file);
                }

                return false;
            }
        });

        if (files == null) {
            return;
        }
        else if (files.length == 0) {
            return;
        }

        for (File file : files) {
            // Each item is tagged as added by the user in the app, with the media type and the
            // absolute path as its uri.
            PawItem item = new PawItem(PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP, mediaType, file.getAbsolutePath());
            item.displayName = file.getName();
            item.dateAdded = file.lastModified();
            item.lastModified = file.lastModified();
            item.fileSize = file.length();
            if (selectedOnly) {
                sourceItems.add(item);
            }
            else {
                otherItems.add(item);
            }
        }


        try {
            // Sorting errors are swallowed, leaving the unsorted list in place.
            if (selectedOnly) {
                sourceItems = sortJByDateDescending(sourceItems);
            }
            else {
                otherItems = sortJItems(otherItems);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Reads at most numChars characters decoded with the default charset, and fewer when the file
     * ends first. A missing file throws FileNotFoundException to the caller, and all three readers
     * are closed in finally.
     */
    public String readFirstChars(String fileName, int numChars) throws IOException {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader bufferedReader = null;
        StringBuilder stringBuilder = new StringBuilder();

        try {
            fis = new FileInputStream(fileName);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            int count = 0;
            int intReadedChar;
            // The counter test comes before read, so no character is consumed once the limit is
            // reached; numChars 0 reads nothing.
            while (count++ < numChars && (intReadedChar = bufferedReader.read()) != -1) {
                stringBuilder.append((char) intReadedChar);
            }
        } finally {
            if (bufferedReader != null) {
                bufferedReader.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (fis != null) {
                fis.close();
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Fills folderSize for every folder entry still at 0 or below with the total size of its files
     * of the given media type. ShellFileStats is asked first. When it returns -1, the folder is
     * listed with the matching accept* filter and the file lengths are added up. A size that ends
     * as -1 is stored as 0, so that folder is measured again on the next call.
     */
    public void computeFolderSizes(final String mediaType) {
        long totalSize = 0;
        for (FileEntry2 item : (ArrayList<FileEntry2>) items) {
            if (item.folderSize > 0) {
                // Calculated
                continue;
            }

            // item.path is the folder's cover file, so its parent is the folder to measure. This
            // local variable shadows the latestFile field, while the accept* filters below still
            // update the field.
            File latestFile = new File(item.path);
            File folder = latestFile.getParentFile();
            // Calculate total
            if (mediaType.equals("image")) {
                totalSize = ShellFileStats.totalFileSize(folder.getAbsolutePath(), StorageFileHelper.IMAGE_EXTENSIONS);
            } else if (mediaType.equals("video")) {
                totalSize = ShellFileStats.totalFileSize(folder.getAbsolutePath(), StorageFileHelper.VIDEO_EXTENSIONS);
            } else if (mediaType.equals("audio")) {
                totalSize = ShellFileStats.totalFileSize(folder.getAbsolutePath(), StorageFileHelper.AUDIO_EXTENSIONS);
            } else if (mediaType.equals("document")) {
                totalSize = ShellFileStats.totalFileSize(folder.getAbsolutePath(), StorageFileHelper.DOCUMENT_EXTENSIONS);
            } else if (mediaType.equals("others")) {
                totalSize = ShellFileStats.totalFileSize(folder.getAbsolutePath(), StorageFileHelper.OTHER_EXTENSIONS);
            }
            // -1 from ShellFileStats means no total, which triggers the in-process listing; a null
            // listing leaves -1 for the check below.
            if (totalSize == -1) {
                File[] files = folder.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File item) {
                        if (mediaType.equals("image")) {
                            return StorageFileHelper.this.acceptImage(item);
                        } else if (mediaType.equals("video")) {
                            return StorageFileHelper.this.acceptVideo(item);
                        } else if (mediaType.equals("audio")) {
                            return StorageFileHelper.this.acceptAudio(item);
                        } else if (mediaType.equals("document")) {
                            return StorageFileHelper.this.acceptDocument(item);
                        } else if (mediaType.equals("others")) {
                            return StorageFileHelper.this.acceptOther(item);
                        }

                        return false;
                    }
                });
                // Fall back to summing the file lengths
                if (files != null) {
                    totalSize = 0;
                    for (File temp : files) {
                        totalSize += temp.length();
                    }
                }
            }

            if (totalSize == -1) {
                totalSize = 0;
            }

            item.folderSize = totalSize;
        }
    }

    /**
     * Restores items from "<folderId>.msacat.txt" under .MSACache, the file saveCache writes. Each
     * line must hold nine comma-separated fields in saveCache's order: id, name, path, extension,
     * fileCount, mediaType, secondary flag ("1" means true), lastModified and folderSize. Returns
     * false when the file is missing or empty, or when a line fails to parse.
     */
    public boolean loadCache(String folderId) {
        File cacheFile = new File(appContext.getFilesDir(), ".MSACache/" + folderId + ".msacat.txt");
        if (cacheFile.exists() && cacheFile.length() > 0){
            try {
                byte[] contentBytes = readFileBytes(cacheFile.getAbsolutePath());
                String content = contentBytes != null ? new String(contentBytes) : null;
                if (content != null && content.length() > 0) {
                    String[] entries;

                    // items is cleared before parsing. If parsing stops part-way, items is cleared
                    // again and the method returns false.
                    items.clear();
                    entries= content.split("\n");

                    if (entries.length >= 1) {
                        for (String entryStr : entries) {
                            // A value containing a comma shifts every later column. A resulting
                            // bad number or missing column throws and ends in the catch, which
                            // empties items.
                            String[] cols = entryStr.split(",");

                            FileEntry2 entry = new FileEntry2();

                            entry.id = Integer.valueOf(cols[0]).intValue();
                            entry.name = cols[1];
                            entry.path = cols[2];
                            entry.extension = cols[3];

                            entry.fileCount = Integer.valueOf(cols[4]).intValue();
                            entry.mediaType = cols[5];
                            entry.onSecondaryVolume = cols[6].equals("1");
                            entry.lastModified = Long.valueOf(cols[7]);
                            entry.folderSize = Long.valueOf(cols[8]);

                            items.add(entry);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                items.clear();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Empties the SAF node cache under cacheLock, so the next resolveSafDocument call walks from
     * the tree root again. The map object itself is kept.
     */
    public void clearParentCache() {
        if (parentAccessCache != null) {
            synchronized (cacheLock) {
                parentAccessCache.clear();
            }
        }
    }

    /**
     * Counts volumes outside the primary emulated storage path that have a record in
     * avaSafRecords, and returns 0 when at most one volume is known. For example, the primary
     * volume plus two SD volumes with one record gives 1.
     */
    public int countAvailableVolumes(Map avaSafRecords) {
        if (volumes.volumesByPath.size() <= 1) {
            return 0;
        }
        else {
            int availableCount = 0;
            Iterator volPaths = volumes.getVolumePaths().iterator();
            while (volPaths.hasNext()) {
                String key = (String)volPaths.next();
                SafMapRow row;
                if (!key.startsWith("/storage/emulated/0")) {
                    row = (SafMapRow)avaSafRecords.get(key);
                    if (row != null) {
                        ++availableCount;
                    }
                }
            }

            return availableCount;
        }
    }

    /**
     * With one path, sends ACTION_SEND through a chooser with a FileProvider URI under
     * "<package>.provider", but only when the extension maps to a MIME type; otherwise nothing
     * happens. With several paths, every file gets a URI and ACTION_SEND_MULTIPLE is sent,
     * provided at least one path contains a dot. An empty list does nothing, and any exception,
     * such as a path FileProvider does not cover, is only logged.
     */
    public void shareFiles(Context context, ArrayList files) {
        try {
            if (files.size() == 1) {
                String filePath = (String)files.get(0);
                File fl = new File(filePath);

                Intent intent= new Intent();
                intent.setAction(Intent.ACTION_SEND);

                int pos = filePath.lastIndexOf(".");
                if (pos > -1) {
                    String ext = filePath.substring(pos + 1);

                    if (ext != null) {
                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                        if (type != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", fl));

                            intent.setType(type);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            context.startActivity(Intent.createChooser(intent, "Send to"));
                        }
                    }
                }
            } else if (files.size() > 1) {
                ArrayList uriList = new ArrayList();
                ArrayList mimeList = new ArrayList();
                // type ends as the MIME type of the last path that has a dot. mimeList can hold
                // null for an unknown extension, which the type choice below handles.
                String type = null;
                for (int i = 0; i < files.size(); ++i) {
                    uriList.add(FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".provider", new File((String)files.get(i))));

                    int pos = ((String)files.get(i)).lastIndexOf(".");
                    if (pos > -1) {
                        String ext = ((String)files.get(i)).substring(pos + 1);
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                        if (!mimeList.contains(type)) {
                            mimeList.add(type);
                        }
                    }
                }

                if (mimeList.size() > 0) {
                    String[] mimeArray = (String[])mimeList.toArray(new String[mimeList.size()]);

                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    // One type shared by every file with an extension is named; mixed or unknown types are sent as any type.
                    intent.setType(mimeList.size() == 1 && type != null ? type : "*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(intent, "Send to"));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Percentage from the sticky battery broadcast: level 45 of scale 100 gives 45.0, and level 3
     * of scale 5 gives 60.0. An exception while reading, such as a null intent, returns 999, which
     * buildStatusReport treats as unknown.
     */
    public float getBatteryLevel() {
        try {
            Intent batteryIntent = appContext.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            return (float)level / (float)scale * 100.0f;
        } catch (Exception ex) {ex.printStackTrace(); }

        return 999;
    }

    /**
     * Width and height in pixels of the default display, as Display.getSize reports them.
     */
    public Point getScreenSize() {
        WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        Display dx = wm.getDefaultDisplay();

        Point size = new Point();
        dx.getSize(size);

        return size;
    }

    /**
     * Opens the file in a user-chosen viewer through ACTION_VIEW and a FileProvider URI. A path
     * without a dot does nothing, and an extension with no known MIME type shows a toast instead.
     * An ".opus" file is first copied into the app cache folder as "<name>.opus.ogg" and opened as
     * ogg; if the copy throws, the original file is opened. deleteConvertedAudio removes those
     * copies later.
     */
    public void openFile(String filePath) {
        int pos = filePath.lastIndexOf(".");
        if (pos > -1) {
            File fl = new File(filePath);

            String ext = filePath.substring(pos + 1);
            if (ext != null) {
                try {
                    if (ext.toLowerCase().equals("opus")) {
                        // Open a copy with .ogg extension instead
                        File convertDir = new File(settings.CreateAppCacheFolderIfNotExists());
                        // The copy replaces the source only when it exists afterwards; ext
                        // switches to "ogg" so the MIME lookup below uses the copy's type.
                        if (convertDir != null) {
                            File copyFile = new File(convertDir.getAbsolutePath() + "/" + fl.getName() + ".ogg");
                            copyFile(fl, copyFile);
                            if (copyFile.exists()) {
                                fl = copyFile;
                                ext = "ogg";
                            }
                        }
                    }
                }
                catch (Exception ex) {
                    // Use source file
                    ex.printStackTrace();
                }

                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
                if (type == null) {
                    Toast.makeText(appContext, "No apps can perform this action.", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent= new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(FileProvider.getUriForFile(appContext,appContext.getPackageName() + ".provider", fl), type);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    appContext.startActivity(Intent.createChooser(intent, "Open with"));
                }
            }
        }
    }

    /**
     * Drops hidden and unreadable entries, wraps the rest in FileSortItem with the key and order
     * from settings, and sorts by their natural order. sortMode 3 goes to sortFilesByExtension
     * instead, which drops hidden entries but keeps unreadable ones.
     */
    public File[] sortFilesForDisplay(final File[] files) {
        if (settings.sortMode == 3) {
            return sortFilesByExtension(files);
        }

        ArrayList sortedList = new ArrayList();

        FileSortItem.SortBy sortKey = FileSortItem.SortBy.fromValue(settings.sortMode);
        FileSortItem.SortOrder sortOrder = FileSortItem.SortOrder.fromValue(settings.sortOrder);
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isHidden() || !files[i].canRead()) {
                continue;
            }

            sortedList.add(new FileSortItem(files[i],sortKey, sortOrder));
        }

        FileSortItem[] folderArray = new FileSortItem[sortedList.size()];
        for (int j = 0; j < sortedList.size(); ++j) {
            folderArray[j] = (FileSortItem)sortedList.get(j);
        }

        Arrays.sort(folderArray);
        File[] nodes = new File[sortedList.size()];
        for (int j = 0; j < nodes.length; ++j) {
            nodes[j] = folderArray[j].file;
        }

        return nodes;
    }

    /**
     * Runs only below API 29: it reads one MediaStore row per parent folder for the media type and
     * builds a FileEntry2 for each folder, whose path is the folder's newest matching file as
     * picked by the accept* filters. A volume root takes the volume's display name. "document" and
     * "others" both query MEDIA_TYPE_NONE rows here. From API 29 the method does nothing, and
     * items keeps its earlier content.
     */
    public void scanFolders(boolean lastestFirst, final String mediaType) {
        String[] projection = new String[] {MediaStore.Files.FileColumns.PARENT, MediaStore.Files.FileColumns.DATA};
        int imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mediaType.equals("image")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType.equals("video")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mediaType.equals("audio")) {
            imageType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }

        if (Build.VERSION.SDK_INT < 29) {
            // The selection text closes the parenthesis the provider adds around a selection, so
            // the query reads "WHERE (media_type = …) GROUP BY (parent)" and yields one row per
            // folder.
            String mediaTypeFilter = "media_type = " + imageType + ") GROUP BY (parent";
            Cursor cur = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, mediaTypeFilter, null, null);
            if (items == null) {
                items = new ArrayList();
            } else {
                items.clear();
            }

            if (cur != null) {
                if (cur.moveToFirst()) {
                    // coverList collects secondary-volume folders when folderPosition is 0 or 1,
                    // so they can be sorted apart and joined at the end. With folderPosition 2
                    // every folder goes to items, and any other value adds nothing.
                    ArrayList coverList = null; // Secondary volumes
                    do {
                        int folderId = cur.getInt(0);
                        String path = cur.getString(1);
                        File file = new File(path);
                        // A row's DATA is a file in the folder; a row that is a directory is
                        // skipped.
                        if (!file.isDirectory()) {
                            int volIndex = volumes.indexOfVolume(file);
                            File folder;
                            String name;
                            // Name the folder after the volume when it is a volume root
                            if (volIndex >= 0) {
                                folder = new File(volumes.getVolume(volIndex).path);
                                name = volumes.getDisplayName(path);
                            } else {
                                folder = file.getParentFile();
                                name = folder.getName();
                            }

                            // Folders whose name starts with a dot, folders on USB storage, and
                            // folders with an empty name are left out.
                            if (!name.startsWith(".") && !volumes.isOnUsbStorage(path) && name.length() > 0) {
                                // Reset before listing so the filter's newest-file tracking starts
                                // fresh for this folder. files[0] is only a fallback, because a
                                // non-empty listing has already set latestFile through the filter.
                                latestFile = null;

                                File[] files = folder.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File item) {
                                        if (mediaType.equals("image")) {
                                            return StorageFileHelper.this.acceptImage(item);
                                        }
                                        else if (mediaType.equals("video")) {
                                            return StorageFileHelper.this.acceptVideo(item);
                                        }
                                        else if (mediaType.equals("audio")) {
                                            return StorageFileHelper.this.acceptAudio(item);
                                        }
                                        else if (mediaType.equals("document")) {
                                            return StorageFileHelper.this.acceptDocument(item);
                                        }
                                        else if (mediaType.equals("others")) {
                                            return StorageFileHelper.this.acceptOther(item);
                                        }

                                        return false;
                                    }
                                });

                                if (files != null && files.length != 0) {
                                    if (latestFile == null) {
                                        latestFile = files[0];
                                    }
                                    FileEntry2 addedItem = new FileEntry2(name, latestFile.getAbsolutePath(), folderId, mediaType, folder.lastModified());
                                    addedItem.fileCount = files.length;
                                    addedItem.onSecondaryVolume = volumes.isOnSecondaryVolume(latestFile.getAbsolutePath());

                                    if (settings.folderPosition <= 1) {
                                        if (addedItem.onSecondaryVolume) {
                                            if (coverList == null) {
                                                coverList = new ArrayList();
                                            }

                                            if (coverList.size() == 0) {
                                                coverList.add(addedItem);
                                            } else {
                                                coverList.add(coverList.size(), addedItem);
                                            }
                                        } else {
                                            if (items.size() == 0) {
                                                items.add(addedItem);
                                            } else {
                                                items.add(items.size(), addedItem);
                                            }
                                        }
                                    }
                                    else if (settings.folderPosition == 2) {
                                        if (items.size() == 0) {
                                            items.add(addedItem);
                                        } else {
                                            items.add(items.size(), addedItem);
                                        }
                                    }
                                }
                            }
                        }
                    } while(cur.moveToNext());

                    // In latest-first mode each group is sorted newest first, and secondary
                    // folders are always appended after primary ones whatever folderPosition says.
                    // Otherwise the user's sort is applied to each group, folderPosition 1 puts
                    // secondary folders first, and 0 puts them last.
                    if (lastestFirst) {
                        // Sort by order within each category.
                        items = this.sortByDateDescending(items);
                        if (coverList != null) {
                            ArrayList sortedCovers = this.sortByDateDescending(coverList);
                            items.addAll(sortedCovers);
                        }
                    } else {
                        items = this.sortFileItems(items);
                        if (coverList != null) {
                            coverList = this.sortFileItems(coverList);
                        }

                        if (settings.folderPosition < 2) {
                            if (settings.folderPosition == 1) {
                                if (coverList != null) {
                                    items.addAll(0, coverList);
                                }
                            } else {
                                if (coverList != null) {
                                    items.addAll(coverList);
                                }
                            }
                        }
                    }
                }

                cur.close();
            }
        }
    }

    /**
     * Allocates a buffer of the file's length, cast to int, and fills it with one read call.
     * Returns null when the file cannot be opened or read.
     */
    public byte[] readFileBytes(String filePath) {
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));
            inputStream.read(bytes, 0, bytes.length);
            inputStream.close();
            return bytes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    // Folders first, then files grouped by extension, files without extension last
    public File[] sortFilesByExtension(final File[] files) {
        // Hidden entries are dropped, and folders keep their input order. Extension groups follow
        // ascending string order, reversed when sortOrder is 1, and files keep their input order
        // inside a group. For example, [b.txt, Music, a.jpg, README] gives Music, a.jpg, b.txt,
        // README, or Music, b.txt, a.jpg, README with sortOrder 1.
        ArrayList sortedFiles = new ArrayList();
        ArrayList uniqueExtensions = new ArrayList();
        HashMap extMap = new HashMap();

        extMap.put("no_ext", new ArrayList());
        for (int i = 0; i < files.length; ++i) {
            if (files[i].isFile() && !files[i].isHidden()) {
                int pos = files[i].getName().lastIndexOf(".");
                if (pos > 0 && pos < files[i].getName().length() - 1) {
                    String ext = files[i].getName().substring(pos);
                    if (!uniqueExtensions.contains(ext)) {
                        uniqueExtensions.add(ext);
                    }
                }
            }
        }

        // Now sort and add entry into related extension arraylist
        Collections.sort(uniqueExtensions);
        if (settings.sortOrder == 1) {
            Collections.reverse(uniqueExtensions);
        }

        for (int i = 0; i < files.length; ++i) {
            if (!files[i].isHidden()) {
                if (files[i].isFile()) {
                    int pos = files[i].getName().lastIndexOf(".");
                    if (pos > 0 && pos < files[i].getName().length() - 1) {
                        String ext = files[i].getName().substring(pos);
                        if (uniqueExtensions.contains(ext)) {
                            if (extMap.containsKey(ext)) {
                                ArrayList mapEntry = (ArrayList) extMap.get(ext);
                                mapEntry.add(files[i]);
                            } else {
                                ArrayList entries = new ArrayList();
                                entries.add(files[i]);
                                extMap.put(ext, entries);
                            }
                        } else {
                            ArrayList entries = (ArrayList) extMap.get("no_ext");
                            entries.add(files[i]);
                        }
                    } else {
                        ArrayList entries = (ArrayList) extMap.get("no_ext");
                        entries.add(files[i]);
                    }
                } else {
                    sortedFiles.add(files[i]);
                }
            }
        }

        // Combine the groups in extension order
        Iterator it = uniqueExtensions.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            if (!key.equals("no_ext")) {
                ArrayList entries = (ArrayList)extMap.get(key);
                sortedFiles.addAll(sortedFiles.size(), entries);
            }
        }
        ArrayList entries = (ArrayList)extMap.get("no_ext");
        sortedFiles.addAll(sortedFiles.size(), entries);

        return (File[]) sortedFiles.toArray(new File[sortedFiles.size()]);
    }

    /**
     * Two-step folder scan: first collect the parent folder ids that hold files of the media type,
     * then build one FileEntry2 per folder into items. Below API 30, ids come from repeated
     * single-row queries and each folder is listed on disk. From API 30, a grouped bundle query
     * gives up to 50 ids, and only each folder's newest file is queried, without listing the
     * folder.
     */
    public void loadFolders(boolean lastestFirst, String mediaType) {
        ArrayList existingProtectedFolders = new ArrayList();
        if (Build.VERSION.SDK_INT < 30) {
            collectFolderIds(mediaType, existingProtectedFolders);
            loadFolderFiles(mediaType, lastestFirst, existingProtectedFolders);
        }
        else {
            collectFolderIdsApi30(mediaType, existingProtectedFolders);
            loadFolderFilesApi30(mediaType, lastestFirst, existingProtectedFolders);
        }
    }

    /**
     * Public entry to refreshStorageStats; the results land in the four byte-count fields.
     */
    public void refreshStats() {
        refreshStorageStats();
    }

    /**
     * Finds distinct parent ids without GROUP BY. Each round queries the newest row (DATE_ADDED
     * descending) of the media type whose parent is not yet excluded, records its PARENT, and adds
     * "parent != id" to the selection. For example, after ids 12 and 40 the selection ends "and
     * parent != 12 and parent != 40". It stops when no row is left, the cursor is null, or 2000 ms
     * have passed, so a large library can yield only part of its folders.
     */
    public void collectFolderIds(String mediaType, ArrayList existingProtectedFolders) {
        final String[] projection = new String[]{MediaStore.Files.FileColumns.PARENT};

        long startTime = System.currentTimeMillis();
        int type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mediaType.equals("image")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType.equals("video")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mediaType.equals("audio")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mediaType.equals("document")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        } else if (mediaType.equals("others")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        boolean completed = false;
        String newSelector = "";
        // Query one new parent folder at a time, excluding the ones already found
        while (System.currentTimeMillis() - startTime <= 2000) {
            // The first round has no exclusions, so the selection is the media type test alone.
            String selection = "";
            if (newSelector.equals("")) {
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + type;
            } else {
                selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + type + " and " + newSelector;
            }
            String sorting = "DATE_ADDED DESC";

            Cursor cursor = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, sorting);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String id = String.valueOf(cursor.getInt(0));
                    if (!existingProtectedFolders.contains(id)) {
                        existingProtectedFolders.add(id);
                        if (newSelector.equals("")) {
                            newSelector = MediaStore.Files.FileColumns.PARENT + " != " + id;
                        } else {
                            newSelector += " and " + MediaStore.Files.FileColumns.PARENT + " != " + id;
                        }
                    }
                } else {
                    completed = true;
                }

                cursor.close();
            } else {
                completed = true;
            }

            if (completed) {
                break;
            }
        }
    }

    /**
     * Removes the ".opus.ogg" copies that openFile makes in the app cache folder. Other files
     * there are kept, and every error is ignored.
     */
    public void deleteConvertedAudio() {
        try {
            if (new File(settings.CreateAppCacheFolderIfNotExists()).exists()) {
                for (File file : new File(settings.CreateAppCacheFolderIfNotExists()).listFiles()) {
                    try {
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".opus.ogg")) {
                            file.delete();
                        }
                    } catch (Exception ex) {}
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * For each folder id from collectFolderIds, reads one file row of the media type in that
     * folder; the sort text carries "LIMIT 1". It then lists the folder on disk with the matching
     * accept* filter to count its files and pick the newest as cover. Files on USB storage or
     * under any volume's Android folder are skipped, as are folder names starting with a dot and
     * folders already added. Grouping by volume and the final sort follow the same rules as
     * scanFolders.
     */
    public void loadFolderFiles(final String mediaType, boolean lastestFirst, ArrayList folderIds) {
        final String[] projection = new String[] {MediaStore.Files.FileColumns.PARENT, MediaStore.Files.FileColumns.DATA};
        String [] volPrefix = new String[volumes.volumes.size()];
        for (int i = 0; i < volumes.volumes.size(); ++i) {
            volPrefix[i] = ((StorageVolume2)volumes.volumes.get(i)).path + "/Android/";
        }

        int type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mediaType.equals("image")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType.equals("video")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mediaType.equals("audio")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mediaType.equals("document")) {
            // "document" uses MEDIA_TYPE_DOCUMENT only from API 30; otherwise, as for "others",
            // MEDIA_TYPE_NONE rows are read.
            if (Build.VERSION.SDK_INT >= 30) {
                type = MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
            }
        }

        if (items == null) {
            items = new ArrayList();
        } else {
            items.clear();
        }

        ArrayList coverList = new ArrayList(); // Secondary volumes
        ArrayList addedFolders = new ArrayList();
        Iterator folderIterator = folderIds.iterator();
        while (folderIterator.hasNext()) {
            String folderId = (String) folderIterator.next();
            latestFile = null;
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + type + " and " + MediaStore.Files.FileColumns.PARENT + " = " + folderId;
            // Query one file of the folder only
            Cursor queryCursor = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, "ROWID LIMIT 1");
            if (queryCursor != null) {
                if (queryCursor.moveToFirst()) {
                    // The do-while handles one row at most. Every path ends in continue or break,
                    // and continue in a do-while jumps to moveToNext, which returns false after
                    // the single row.
                    do {
                        int parentId = queryCursor.getInt(0);
                        String path = queryCursor.getString(1);
                        if (volumes.isOnUsbStorage(path)) {
                            continue;
                        }

                        // Skip files under the Android folder of any volume
                        boolean underAndroidDir = false;
                        for (int i = 0; i < volumes.volumes.size(); ++i) {
                            if (path.startsWith(volPrefix[i])) {
                                underAndroidDir = true;
                                break;
                            }
                        }
                        if (underAndroidDir) {
                            continue;
                        }

                        File file = new File(path);
                        int volIndex = volumes.indexOfVolume(file);
                        File parentFolder;
                        String name;
                        if (volIndex >= 0) {
                            parentFolder = new File(volumes.getVolume(volIndex).path);
                            name = volumes.getDisplayName(path);
                        } else {
                            parentFolder = file.getParentFile();
                            name = parentFolder.getName();
                        }

                        if (name.startsWith(".") || name.length() <= 0) {
                            continue;
                        }

                        File[] children = parentFolder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File item) {
                                if (mediaType.equals("image")) {
                                    return StorageFileHelper.this.acceptImage(item);
                                }
                                else if (mediaType.equals("video")) {
                                    return StorageFileHelper.this.acceptVideo(item);
                                }
                                else if (mediaType.equals("audio")) {
                                    return StorageFileHelper.this.acceptAudio(item);
                                }
                                else if (mediaType.equals("document")) {
                                    return StorageFileHelper.this.acceptDocument(item);
                                }
                                else if (mediaType.equals("others")) {
                                    return StorageFileHelper.this.acceptOther(item);
                                }

                                return false;
                            }
                        });

                        // addedFolders keeps each on-disk folder to one entry, even when several
                        // ids lead to the same folder.
                        if (children == null || children.length == 0 || addedFolders.contains(parentFolder.getAbsolutePath())) {
                            continue;
                        }

                        addedFolders.add(parentFolder.getAbsolutePath());
                        if (latestFile == null) {
                            latestFile = children[0];
                        }

                        // lastModified comes from the folder here, while loadFolderFilesApi30 uses
                        // the cover file's time.
                        FileEntry2 addedItem = new FileEntry2(name, latestFile.getAbsolutePath(), parentId, mediaType, parentFolder.lastModified());
                        addedItem.fileCount = children.length;
                        addedItem.onSecondaryVolume = volumes.isOnSecondaryVolume(latestFile.getAbsolutePath());

                        if (settings.folderPosition <= 1) {
                            if (addedItem.onSecondaryVolume) {
                                if (coverList.size() == 0) {
                                    coverList.add(addedItem);
                                } else {
                                    coverList.add(coverList.size(), addedItem);
                                }
                            } else {
                                if (items.size() == 0) {
                                    items.add(addedItem);
                                } else {
                                    items.add(items.size(), addedItem);
                                }
                            }
                        } else if (settings.folderPosition == 2) {
                            if (items.size() == 0) {
                                items.add(addedItem);
                            } else {
                                items.add(items.size(), addedItem);
                            }
                        }
                        break;
                    } while (queryCursor.moveToNext());
                }

                queryCursor.close();
            }
        }

        // Same latest-first and folderPosition joining rules as scanFolders; coverList always
        // exists here, so the null checks on the sorted copy only guard the sort result.
        if (lastestFirst) {
            // Sort by order within each category.
            items = this.sortByDateDescending(items);
            ArrayList sortedCovers = this.sortByDateDescending(coverList);
            items.addAll(sortedCovers);
        } else {
            items = this.sortFileItems(items);
            ArrayList sortedCovers = this.sortFileItems(coverList);

            if (settings.folderPosition < 2) {
                if (settings.folderPosition == 1) {
                    if (sortedCovers != null) {
                        items.addAll(0, sortedCovers);
                    }
                } else if (sortedCovers != null) {
                    items.addAll(sortedCovers);
                }
            }
        }
    }

    /**
     * Deletes every .txt file directly inside .MSACache, which includes all ".msacat.txt" folder
     * caches. Subfolders and other files stay, and errors are ignored.
     */
    public void clearMsaCache() {
        try {
            File cacheDir = new File(appContext.getFilesDir(), ".MSACache");
            if (cacheDir.isDirectory()) {
                for (File file : cacheDir.listFiles()) {
                    try {
                        if (file.isFile() && file.getName().endsWith(".txt")) {
                            file.delete();
                        }
                    } catch (Exception ex) {}
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * One bundle query grouped by PARENT returns up to 50 parent ids of the media type, ordered by
     * _ID descending, so folders beyond those 50 are not found. Ids already in the list are not
     * added again, and the method does nothing below API 30.
     */
    public void collectFolderIdsApi30(String mediaType, ArrayList protectedFolderIds) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }

        final String[] projection = new String[]{MediaStore.Files.FileColumns.PARENT};

        int type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mediaType.equals("image")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mediaType.equals("video")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mediaType.equals("audio")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (mediaType.equals("document")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_DOCUMENT;
        } else if (mediaType.equals("others")) {
            type = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] selectionArgs = new String[] {String.valueOf(type)};

        // total sets the LIMIT on grouped rows, so it caps the number of folders rather than
        // files.
        int total = 50; // For maximum folders count
        String grouping = MediaStore.Files.FileColumns.PARENT;

        String sorting = MediaStore.Files.FileColumns._ID;

        Bundle queryArgs = new Bundle();
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, total);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_GROUP_BY, grouping);
        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {sorting});
        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

        Cursor cursor = appContext.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, queryArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String id = String.valueOf(cursor.getInt(0));
                    if (!protectedFolderIds.contains(id)) {
                        protectedFolderIds.add(id);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }
    }

    /**
     * FileFilter callback that accepts visible files whose name has a dot after its first
     * character and not at its end, with an audio extension. Each accepted file is also compared
     * with latestFile and replaces it when strictly newer, so after listFiles latestFile holds the
     * folder's newest match, or the first one seen on a tie.
     */
    public boolean acceptAudio(File pathname) {
        boolean isValidAudio = pathname.isFile() && !pathname.isHidden() && !pathname.getName().endsWith(".") && pathname.getName().indexOf(".") > 0 && isAudio(pathname.getPath());
        if (isValidAudio) {
            if (latestFile == null) {
                latestFile = pathname;
            } else {
                if (latestFile.lastModified() < pathname.lastModified()) {
                    latestFile = pathname;
                }
            }
        }

        return isValidAudio;
    }

    /**
     * Builds one entry per folder id from the folder's newest file, found with queryLatestFile,
     * without listing the folder, so fileCount stays 0 and lastModified is the file's time. Ids
     * with no file are skipped, and so are files on USB storage or under a volume's Android
     * folder, dot-named folders and folders already added. Grouping by volume and sorting follow
     * the same rules as scanFolders.
     */
    public void loadFolderFilesApi30(String mediaType, boolean lastestFirst, ArrayList folderIds) {
        if (Build.VERSION.SDK_INT < 30) {
            return;
        }

        String [] volPrefix = new String[volumes.volumes.size()];
        for (int i = 0; i < volumes.volumes.size(); ++i) {
            volPrefix[i] = ((StorageVolume2)volumes.volumes.get(i)).path + "/Android/";
        }

        if (items == null) {
            items = new ArrayList();
        } else {
            items.clear();
        }

        ArrayList coverList = new ArrayList(); // Secondary volumes
        ArrayList excludedFolderList = new ArrayList();

        // Query the latest file of each folder
        String name = "";
        Iterator excluded_Iterator = folderIds.iterator();
        // The label lets the volume-prefix loop below move straight on to the next folder id.
        loopFolders:
        while(excluded_Iterator.hasNext()){
            String folderId = (String)excluded_Iterator.next();

            // One MediaStore query per folder id; an empty result means no qualifying file and
            // skips the id.
            String latestFilePath = queryLatestFile(mediaType, folderId);
            if (latestFilePath == null || latestFilePath.equals("")) {
                continue;
            }
            else if (volumes.isOnUsbStorage(latestFilePath)) {
                continue;
            }

            latestFile = null;
            for (int i = 0; i < volumes.volumes.size(); ++i) {
                if (latestFilePath.startsWith(volPrefix[i])) {
                    // Skip files under the Android folder of any volume
                    continue loopFolders;
                }
            }

            File file = new File(latestFilePath);
            File parentFolder;
            int volIndex = volumes.indexOfVolume(file);
            if (volIndex >= 0) {
                parentFolder = new File(volumes.getVolume(volIndex).path);
                name = volumes.getDisplayName(latestFilePath);
            } else {
                parentFolder = file.getParentFile();
                name = parentFolder.getName();
            }

            // excludedFolderList keeps each on-disk folder to one entry, even when several ids
            // lead to the same volume root.
            if (!name.startsWith(".") && name.length() > 0 && !excludedFolderList.contains(parentFolder.getAbsolutePath())) {
                excludedFolderList.add(parentFolder.getAbsolutePath());
                FileEntry2 addedItem = new FileEntry2(name, file.getAbsolutePath(), Integer.valueOf(folderId).intValue(), mediaType, file.lastModified());
                addedItem.fileCount = 0;
                addedItem.onSecondaryVolume = volumes.isOnSecondaryVolume(file.getAbsolutePath());

                if (settings.folderPosition <= 1) {
                    if (addedItem.onSecondaryVolume) {
                        if (coverList.size() == 0) {
                            coverList.add(addedItem);
                        } else {
                            coverList.add(coverList.size(), addedItem);
                        }
                    } else {
                        if (items.size() == 0) {
                            items.add(addedItem);
                        } else {
                            items.add(items.size(), addedItem);
                        }
                    }
                } else if (settings.folderPosition == 2) {
                    if (items.size() == 0) {
                        items.add(addedItem);
                    } else {
                        items.add(items.size(), addedItem);
                    }
                }
            }
        }

        if (lastestFirst) {
            // Sort by order within each category.
            items = this.sortByDateDescending(items);
            ArrayList sortedCovers = this.sortByDateDescending(coverList);
            items.addAll(sortedCovers);
        } else {
            items = this.sortFileItems(items);
            ArrayList sortedCovers = this.sortFileItems(coverList);

            if (settings.folderPosition < 2) {
                if (settings.folderPosition == 1) {
                    if (sortedCovers != null) {
                        items.addAll(0, sortedCovers);
                    }
                } else if (sortedCovers != null) {
                    items.addAll(sortedCovers);
                }
            }
        }
    }

    /**
     * Same name rules and latestFile tracking as acceptAudio, for word, spreadsheet, presentation,
     * open-document, text and pdf names.
     */
    public boolean acceptDocument(File pathname) {
        boolean isValidDocument = pathname.isFile() && !pathname.isHidden() && !pathname.getName().endsWith(".") && pathname.getName().indexOf(".") > 0 && (isWordDocument(pathname.getPath()) || isSpreadsheet(pathname.getPath()) || isPresentation(pathname.getPath()) || isOpenDocument(pathname.getPath()) || isTextFile(pathname.getPath()) || isPdf(pathname.getPath()));
        if (isValidDocument) {
            if (latestFile == null) {
                latestFile = pathname;
            } else {
                if (latestFile.lastModified() < pathname.lastModified()) {
                    latestFile = pathname;
                }
            }
        }

        return isValidDocument;
    }

    /**
     * Decodes the picture embedded in the audio file's metadata. Returns null when the file is
     * missing, has no picture, or anything throws; the retriever is released in finally once it
     * has been created.
     */
    public Bitmap getAudioCoverArt(String filePath) {
        Bitmap bitmap = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    retriever.setDataSource(appContext, uri);
                    byte[] picture = retriever.getEmbeddedPicture();
                    if (picture != null) {
                        bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
                    }
                } finally {
                    retriever.release();
                }
            }
        } catch (Exception ex) {}

        return bitmap;
    }

    /**
     * Same name rules and latestFile tracking as acceptAudio, for image extensions.
     */
    public boolean acceptImage(File pathname) {
        boolean isValidImage = pathname.isFile() && !pathname.isHidden() && !pathname.getName().endsWith(".") && pathname.getName().indexOf(".") > 0 && isImage(pathname.getPath());
        if (isValidImage) {
            if (latestFile == null) {
                latestFile = pathname;
            } else {
                if (latestFile.lastModified() < pathname.lastModified()) {
                    latestFile = pathname;
                }
            }
        }

        return isValidImage;
    }

    /**
     * Accepts files in none of the document, image, video or audio tables, so archive, apk and web
     * files count as other here, along with any unknown extension such as ".bin". It tracks
     * latestFile like acceptAudio.
     */
    public boolean acceptOther(File pathname) {
        boolean isValidOthers = pathname.isFile() && !pathname.isHidden() && !pathname.getName().endsWith(".") && pathname.getName().indexOf(".") > 0 &&
                !isWordDocument(pathname.getPath()) && !isSpreadsheet(pathname.getPath()) && !isPresentation(pathname.getPath()) && !isOpenDocument(pathname.getPath()) && !isTextFile(pathname.getPath()) &&
                !isImage(pathname.getPath()) && !isVideo(pathname.getPath()) && !isAudio(pathname.getPath()) && !isPdf(pathname.getPath());

        if (isValidOthers) {
            if (latestFile == null) {
                latestFile = pathname;
            } else {
                if (latestFile.lastModified() < pathname.lastModified()) {
                    latestFile = pathname;
                }
            }
        }

        return isValidOthers;
    }

    /**
     * Formats fileLastModified as "dd-MM-yyyy HH:mm:ss" in the default time zone, or defaultDate
     * when the time is 0 or negative. A null defaultDate in that case throws inside and yields an
     * empty string.
     */
    public String formatDate(long fileLastModified, Date defaultDate) {
        String versionLine = "";
        try {
            Date fileDate = null;
            if (fileLastModified > 0) {
                fileDate = new Date(fileLastModified);
            }

            Date date = getDateDaysAgo(0);

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            if (fileLastModified > 0) {
                versionLine = dateFormat.format(fileLastModified);
            } else {
                versionLine = dateFormat.format(defaultDate);
            }
        } catch (Exception ex) {
        }

        return versionLine;
    }

    /**
     * Same name rules and latestFile tracking as acceptAudio, for video extensions.
     */
    public boolean acceptVideo(File pathname) {
        boolean isValidVideo = pathname.isFile() && !pathname.isHidden() && !pathname.getName().endsWith(".") && pathname.getName().indexOf(".") > 0 && isVideo(pathname.getPath());
        if (isValidVideo) {
            if (latestFile == null) {
                latestFile = pathname;
            } else {
                if (latestFile.lastModified() < pathname.lastModified()) {
                    latestFile = pathname;
                }
            }
        }

        return isValidVideo;
    }

    /**
     * A string longer than 30 characters becomes its first 29 characters plus an ellipsis, 30 in
     * total; 30 or fewer are returned unchanged.
     */
    public String ellipsize(String text) {
        return text.length() > 30 ? text.substring(0, 29) + "\u2026" : text;
    }

    /**
     * Creates folderName as a directory document under parentNode. parentPath only names the new
     * folder on disk for the media rescan, so it must be the path parentNode stands for. Returns
     * false for an empty path or name, a null result from createDocument, or an exception.
     */
    public boolean createSafFolder(Context context, DocumentFile parentNode, String parentPath, String folderName) {
        if (!parentPath.equals("") && !folderName.equals("")) {
            Uri parentUri = Uri.parse(parentNode.getUri().toString());
            try {
                if (DocumentsContract.createDocument(context.getContentResolver(), parentUri, DocumentsContract.Document.MIME_TYPE_DIR, folderName) == null) {
                    return false;
                }
            } catch (Exception ex) {
                return false;
            }

            File folder = new File(parentPath, folderName);
            new MediaRefresher(context, folder, null);
            return true;
        }

        return false;
    }

    /**
     * Returns the suffix from the last dot, dot included, or an empty string when the dot is first
     * or last: "a.tar.gz" gives ".gz", while ".nomedia" and "notes." give "". A path containing
     * "/" is first cut to its final name, so a dot in a folder name, as in "/x.y/readme", is not
     * taken.
     */
    public String getFileExtension(String fileName) {
        if (fileName.contains("/")) {
            String name = new File(fileName).getName();
            int pos = name.lastIndexOf(".");
            if (pos > 0 && pos < name.length() - 1) {
                return name.substring(pos);
            }
            return "";
        }

        int pos = fileName.lastIndexOf(".");
        if (pos > 0 && pos < fileName.length() - 1) {
            return fileName.substring(fileName.lastIndexOf("."));
        }
        return "";
    }

    /**
     * Writes items as one line per folder with the nine comma-separated fields loadCache reads,
     * and returns that text. The file "<outputFile>.msacat.txt" under .MSACache is overwritten
     * only when saveToFile is set and items is not empty. The folder is not created here, so a
     * missing folder makes the write fail, and the failure is only logged.
     */
    public String saveCache(String outputFile, boolean saveToFile) {
        String cacheText = "";
        for (FileEntry2 item : (ArrayList<FileEntry2>) items) {
            String newLine = item.id + "," + item.name + "," + item.path + "," + item.extension + "," + item.fileCount + "," + item.mediaType + "," + (item.onSecondaryVolume ? "1" : "0") + "," + item.lastModified+ "," + item.folderSize;

            if (cacheText.equals("")) {
                cacheText = newLine;
            } else {
                cacheText += "\n" + newLine;
            }
        }

        // Write to cache folder
        try {
            if (saveToFile && !cacheText.equals("")) {
                File cacheFile = new File(appContext.getFilesDir(), ".MSACache/" + outputFile + ".msacat.txt");
                FileWriter fw = new FileWriter(cacheFile, false);
                try {
                    fw.write(cacheText);
                    fw.flush();
                } finally {
                    fw.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return cacheText;
    }

    /**
     * Replaces the first matching volume path prefix with "/" plus that volume's display name. For
     * example, "/storage/emulated/0/DCIM" on the volume "/storage/emulated/0" becomes "/" +
     * display name + "/DCIM". A volume of any other type and an unmatched path fall through, and
     * the full path is returned.
     */
    public String toDisplayPath(String systemPath) {
        // Check valid volume
        if (volumes.volumesByPath != null ) {
            Iterator iter = volumes.volumesByPath.keySet().iterator();
            while(iter.hasNext()) {
                String volumePath = (String)iter.next();

                // Replace the volume path with the volume display name
                if (systemPath.startsWith(volumePath)) {
                    StorageVolume2 vol = (StorageVolume2)volumes.volumesByPath.get(volumePath);
                    if (vol.type == StorageVolume2.StorageType.Internal) {
                        return "/" + volumes.getDisplayName(systemPath) + systemPath.substring(volumePath.length());
                    }
                    else if (vol.type == StorageVolume2.StorageType.SDCard) {
                        return "/" + volumes.getDisplayName(systemPath) + systemPath.substring(volumePath.length());
                    }
                    else if (vol.type == StorageVolume2.StorageType.UsbMassStorage) {
                        return "/" + volumes.getDisplayName(systemPath) + systemPath.substring(volumePath.length());
                    }
                }
            }
        }

        // Just return full path.
        return systemPath;
    }

    /**
     * Full-size decode through the MediaStore getBitmap helper; null on any exception.
     */
    public Bitmap getBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(appContext.getContentResolver(), uri);
        } catch (Exception ex) {}

        return bitmap;
    }

    /**
     * Looks up the image's _ID by exact DATA match and asks the provider for a thumbnail:
     * loadThumbnail with size from API 29, and the legacy Thumbnails call with kind below that.
     * Returns null only when both the provider path and the fallback below yield nothing, or an
     * exception escapes.
     */
    public Bitmap getImageThumbnail(String filePath, int kind, Size size) {
        Bitmap s = null;
        try {
            String[] projection = {
                    BaseColumns._ID,
                    MediaStore.Images.Media.DATA
            };

            // Match on the file path
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String[] selectionArgs = new String[] { filePath };

            // Query for the ID of the media matching the file path
            Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor c = appContext.getContentResolver().query(queryUri, projection, selection, selectionArgs, null);

            if (c.moveToFirst()) {
                int imageId = c.getInt(0);
                c.close();

                if(Build.VERSION.SDK_INT >= 29)
                {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                    s = appContext.getContentResolver().loadThumbnail(uri, size, null);
                }
                else
                {
                    s = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(), imageId,kind, null);
                }
            }
            else {
                c.close();
            }

            // When the provider gives no thumbnail, the file is decoded directly at a power-of-two
            // reduction for the requested size. The rotation from settings makes
            // decodeSampledBitmap swap width and height.
            if (s == null) {
                s = decodeSampledBitmap(filePath, settings.GetImageOrientationInDegrees(filePath), size.getWidth(), size.getHeight());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return s;
    }

    /**
     * Resolves a tree node from folderPath's segments below its storage root and passes it to
     * deleteSelectedWithSaf. When anything was deleted, the tree URI is stored as the mapping for
     * that root and its read and write permission is persisted. Returns true whenever the node was
     * found, even if nothing was deleted. Returns false when the path is on no known volume, a
     * segment is missing, or anything throws.
     */
    boolean deleteSelectedInFolder(Context context, ArrayList fileItems, ArrayList pawItems, Uri treeUri, String folderPath) {
        try {
            String storageRoot = getStorageRootFor(folderPath);
            if (storageRoot == null) {
                return false;
            }
            if (folderPath.indexOf(storageRoot) != 0) {
                return false;
            }

            String relativePath = folderPath.substring(storageRoot.length());
            String[] folders = (relativePath.startsWith("/") ? relativePath.substring(1) : relativePath).split("/");
            DocumentFile documentNode = DocumentFile.fromTreeUri(context, treeUri);
            // The walk covers every segment except the last, so the node passed on stands for
            // folderPath's parent. For example, root "/storage/X" with "/storage/X/DCIM/Camera"
            // walks to "DCIM" only, and "/storage/X/DCIM" stays at the tree root. A path equal to
            // the root splits into one empty segment and also stays at the tree root.
            for (int i = 0; i < folders.length - 1; ++i) {
                documentNode = documentNode.findFile(folders[i]);
                if (documentNode == null) {
                    break;
                }
            }

            // A break on a missing segment leaves documentNode null, which ends in false here.
            if (documentNode != null) {
                if (deleteSelectedWithSaf(context, documentNode, fileItems, pawItems)) {
                    settings.DbAddNewSAFMapPathUri(storageRoot, treeUri.toString());
                    context.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                return true;
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Reads four bytes starting at i as a signed 32-bit int: bytes 00 00 01 00 give 256 big-endian
     * and 65536 little-endian. i must leave four bytes in bb or arraycopy throws, and a null
     * isBig_Edian throws when it is unboxed.
     */
    public int readInt(byte[] bb, int i, Boolean isBig_Edian) {
        byte[] intBytes = new byte[4];
        System.arraycopy(bb, i, intBytes, 0, 4);
        ByteBuffer buffer = null;

        if(isBig_Edian) {
            buffer = ByteBuffer.wrap(intBytes);

        } else {
            buffer = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
        }

        return buffer.getInt();
    }

    /**
     * Formats now shifted by days as "yyyyMMddHHmmss": fourteen digits, year first. A negative
     * days value moves back in time and a positive one moves forward.
     */
    public String getDateTimeStamp(int days) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

        return df.format(getDateDaysAgo(days));
    }

    /**
     * Shows a non-cancelable Holo-themed dialog whose title and message are parsed as HTML, with
     * an Okay button that only dismisses it. The message view is looked up after show, because the
     * dialog's views exist only once it is shown. appContext must be able to host a dialog, such
     * as an Activity.
     */
    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(appContext, android.R.style.Theme_Holo_Dialog);
        builder.setTitle(Html.fromHtml(title, 0)).setMessage(Html.fromHtml(message, 0)).setIcon(R.mipmap.ic_launcher).setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Make links in the message clickable
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows a help dialog whose content depends on connectMode. Mode 0 offers station help, where
     * a radio group switches between three connection methods, plus a second tab with profile
     * settings help; any other mode shows peer-to-peer help. defaultGroup chooses which tab opens
     * in mode 0. appContext is cast to Activity to read display metrics, so it must be one, and
     * the dialog width is the screen width less 20 pixels.
     */
    public void showConnectionHelpDialog(int connectMode, int defaultGroup, int defaultRadio) {
        final Dialog dialog = new Dialog(appContext);
        dialog.setContentView(R.layout.connection_profile_help_dialog);
        dialog.setCancelable(false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity)appContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = displaymetrics.widthPixels - 20;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);

        final TextView title = (TextView)dialog.findViewById(R.id.title);
        final Button stationButton = (Button)dialog.findViewById(R.id.btnStation);
        final Button p2pButton = (Button)dialog.findViewById(R.id.btnP2P);
        final ProportionalImageView sc = (ProportionalImageView)dialog.findViewById(R.id.image);
        final TextView message = (TextView)dialog.findViewById(R.id.message);
        final View stationPanel = dialog.findViewById(R.id.stationPanel);
        final View p2pPanel = dialog.findViewById(R.id.p2pPanel);

        final RadioGroup radioGroup = (RadioGroup)dialog.findViewById(R.id.radioGroup);
        // Changing the radio selection swaps the picture and help text to match the chosen method
        // and makes the picture visible.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                switch (checkedId) {
                    case R.id.radio_station_id:
                        sc.setImageResource(R.drawable.login_tcp2_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>CONNECT READY</b>.<br/><br/>2. Check the Station connection method and ensure the Station ID and Connect Password entered are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/><br/><strong>Special note</strong><br/>When Android 10+ device enters Sleep (PowerSave) mode, network connection to PC will be lost. To maintain connection, connect the device with power adapter.<br/><br/>", 0));
                        break;

                    case R.id.radio_ip_address:
                        sc.setImageResource(R.drawable.login_ip3_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through IP address and port.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>CONNECT READY</b>.<br/><br/>2. Ensure the IP Address/Port and Connect Password are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/><br/><strong>Special note</strong><br/>When Android 10+ device enters Sleep (PowerSave) mode, network connection to PC will be lost. To maintain connection, connect the device with power adapter.<br/><br/>", 0));
                        break;

                    case R.id.radio_direct_connect:
                        sc.setImageResource(R.drawable.login_direct_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)<br/><br/><strong>Important note</strong><br/><br/>- Direct mode connection (set mobile unit as Wi-Fi hotspot without internet connectivity) is supported for Android Oreo (8.0) or later. <br/><br/>- For security reason, Android system restricted that this hotspot connection can be run once per app instance.<br/><br/>- Direct mode is the fastest compare with connection through Station ID or Station IP address.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the Direct Mode connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its connection method should be <b>Direct Mode</b>.<br/><br/>2. Ensure the wireless interface of the Windows PC to obtain IP address automatically using DHCP.<br/><br/>3. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>", 0));
                        break;
                }

                sc.setVisibility(View.VISIBLE);
            }
        });

        // The first tab button re-applies the text for the checked radio button in mode 0,
        // treating any selection other than the first two as the third method. In other modes it
        // shows the peer-to-peer text with no radio group.
        stationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stationPanel.setVisibility(View.VISIBLE);
                p2pPanel.setVisibility(View.INVISIBLE);

                if (connectMode == 0) {
                    radioGroup.setVisibility(View.VISIBLE);
                    sc.setVisibility(View.VISIBLE);

                    if (radioGroup.getCheckedRadioButtonId() == R.id.radio_station_id) {
                        sc.setImageResource(R.drawable.login_tcp2_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through Station ID. Use this simplest method when internet connectivity is available in local network<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>CONNECT READY</b>.<br/><br/>2. Check the Station connection method and ensure the Station ID and Connect Password entered are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/><br/><strong>Special note</strong><br/>When Android 10+ device enters Sleep (PowerSave) mode, network connection to PC will be lost. To maintain connection, connect the device with power adapter.<br/><br/>", 0));
                    }
                    else if (radioGroup.getCheckedRadioButtonId() == R.id.radio_ip_address) {
                        sc.setImageResource(R.drawable.login_ip3_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through IP address and port.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>CONNECT READY</b>.<br/><br/>2. Ensure the IP Address/Port and Connect Password are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/><br/><strong>Special note</strong><br/>When Android 10+ device enters Sleep (PowerSave) mode, network connection to PC will be lost. To maintain connection, connect the device with power adapter.<br/><br/>", 0));
                    }
                    else {
                        sc.setImageResource(R.drawable.login_direct_large_scale);
                        message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) directly via wireless interface. Use this method when local network is not available. (e.g. Outdoor)<br/><br/><strong>Important note</strong><br/><br/>- Direct mode connection (set mobile unit as Wi-Fi hotspot without internet connectivity) is supported for Android Oreo (8.0) or later. <br/><br/>- For security reason, Android system restricted that this hotspot connection can be run once per app instance.<br/><br/>- Direct mode is the fastest compare with connection through Station ID or Station IP address.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the Direct Mode connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its connection method should be <b>Direct Mode</b>.<br/><br/>2. Ensure the wireless interface of the Windows PC to obtain IP address automatically using DHCP.<br/><br/>3. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/>", 0));
                    }
                } else {
                    radioGroup.setVisibility(View.GONE);
                    sc.setVisibility(View.VISIBLE);
                    sc.setImageResource(R.drawable.login_p2p_large_scale);
                    message.setText(Html.fromHtml("Under <b>Connect P2P</b> (Peer to Peer), two mobile devices running MobileSync App can transfer files to each other through Wi-Fi Direct.  It does not require mobile data or connect to wireless access point nearby.", 0));
                }
            }
        });

        // The second tab hides the radio group and picture and shows settings help: the full list
        // in mode 0, or a short note about the device name otherwise.
        p2pButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stationPanel.setVisibility(View.INVISIBLE);
                p2pPanel.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.GONE);
                sc.setVisibility(View.GONE);

                if (connectMode == 0) {
                    message.setText(Html.fromHtml("<strong>Connection profile</strong><br/>Setup multiple connection profiles for PCs of different IP addresses.<br/><br/><strong>Station IP Address</strong><br/>Enter IP address of Windows PC which MobileSync Station software is running on. <br/><br/><strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device.<br/><br/><strong>Connect Password</strong><br/>The connect password (4 - 16 characters) configured in target MobileSync Station software running in Windows PC.<br/><br/><strong>Sync folders</strong><br/>Click the icon to the right to enter sync folders settings page. Sync folders provide files and folders auto syc functions between Windows and mobile device.<br/><br/>Sync Folder is supported for Android Marshmallow (6.0) or later.<br/><br/><strong>Watch folders</strong><br/>Click the icon to the right to enter watch folders settings page. Any new files created in target watch folders will be added to send list and ready to transfer to MobileSync Station software running in Windows platform.<br/><br/><strong>Permission to access SD card and USB storage</strong><br/>By Android policy, user is required to grant MobileSync App explicit permission to access the removable SD card and USB storage. Operation such as file removal within MobileSync App requires this permission.<br/><br/><strong>Auto start</strong><br/>Enable this option to automatically start MobileSync App as background service (Watch Folders and files transfer operations) when Android device boot up. Ensure that Station IP/Port, Friendly name and Connect password are entered correctly.", 0));
                } else {
                    message.setText(Html.fromHtml("<strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device.", 0));
                }
            }
        });

        final Button okBtn = (Button)dialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Mode 0 opens on the station tab with the IP address method checked when defaultGroup is
        // 0, and on the settings tab for any other defaultGroup.
        if (connectMode == 0) {
            title.setText(Html.fromHtml("<strong>Help - Connect Station</strong>", 0));
            stationButton.setText("Station connection");

            if (defaultGroup == 0) {
                stationPanel.setVisibility(View.VISIBLE);
                p2pPanel.setVisibility(View.INVISIBLE);

                radioGroup.setVisibility(View.VISIBLE);
                sc.setVisibility(View.VISIBLE);

                // check fires the change listener, which already sets this picture and text, so
                // the lines after it set the same values again.
                radioGroup.check(R.id.radio_ip_address);
                sc.setImageResource(R.drawable.login_ip3_large_scale);
                message.setText(Html.fromHtml("<strong>General</strong><br/>Connect to MobileSync Station (Windows) through IP address and port.<br/><br/><strong>Troubleshooting</strong><br/>Check the following if the MobileSync connection cannot be established: <br/><br/>1. A MobileSync Station software is started in Windows and its status should be <b>CONNECT READY</b>.<br/><br/>2. Ensure the IP Address/Port and Connect Password are correct.<br/><br/>3. The Android device and the Windows pc are in same local network<br/><br/>4. Both MobileSync Station and App software are not blocked by Firewall or Internet security software.<br/><br/><strong>Special note</strong><br/>When Android 10+ device enters Sleep (PowerSave) mode, network connection to PC will be lost. To maintain connection, connect the device with power adapter.<br/><br/>", 0));
                sc.setVisibility(View.VISIBLE);
            } else {
                stationPanel.setVisibility(View.INVISIBLE);
                p2pPanel.setVisibility(View.VISIBLE);

                radioGroup.setVisibility(View.GONE);
                sc.setVisibility(View.GONE);

                message.setText(Html.fromHtml("<strong>Connection profile</strong><br/>Setup multiple connection profiles for PCs of different IP addresses.<br/><br/><strong>Station IP Address</strong><br/>Enter IP address of Windows PC which MobileSync Station software is running on. <br/><br/><strong>Device Friendly Name</strong><br/>Enter an user-friendly name (1 - 20 characters) which can be easily identified as this mobile device.<br/><br/><strong>Connect Password</strong><br/>The connect password (4 - 16 characters) configured in target MobileSync Station software running in Windows PC.<br/><br/><strong>Sync folders</strong><br/>Click the icon to the right to enter sync folders settings page. Sync folders provide files and folders auto syc functions between Windows and mobile device.<br/><br/>Sync Folder is supported for Android Marshmallow (6.0) or later.<br/><br/><strong>Watch folders</strong><br/>Click the icon to the right to enter watch folders settings page. Any new files created in target watch folders will be added to send list and ready to transfer to MobileSync Station software running in Windows platform.<br/><br/><strong>Permission to access SD card and USB storage</strong><br/>By Android policy, user is required to grant MobileSync App explicit permission to access the removable SD card and USB storage. Operation such as file removal within MobileSync App requires this permission.<br/><br/><strong>Auto start</strong><br/>Enable this option to automatically start MobileSync App as background service (Watch Folders and files transfer operations) when Android device boot up. Ensure that Station IP/Port, Friendly name and Connect password are entered correctly."));
            }
        } else {
            title.setText(Html.fromHtml("<strong>Help</strong> - Connect P2P", 0));
            stationButton.setText("P2P connection");

            stationPanel.setVisibility(View.VISIBLE);
            p2pPanel.setVisibility(View.INVISIBLE);

            radioGroup.setVisibility(View.GONE);
            sc.setVisibility(View.VISIBLE);

            sc.setImageResource(R.drawable.login_p2p_large_scale);
            message.setText(Html.fromHtml("Under <b>Connect P2P</b> (Peer to Peer), two mobile devices running MobileSync App can transfer files to each other through Wi-Fi Direct.  It does not require mobile data or connect to wireless access point nearby.", 0));
        }

        // Now show the dialog.
        dialog.show();
    }

    /**
     * Formats today shifted by days as "yyyyMMdd"; positive days move forward and negative days
     * move back.
     */
    public String getDateStamp(int days) {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

        return df.format(getDateDaysAgo(days));
    }

    /**
     * Adds daysAgo to the current date while keeping the current time of day: 1 gives tomorrow, -1
     * gives yesterday, and 0 returns now unchanged.
     */
    static Date getDateDaysAgo(int daysAgo)
    {
        Calendar calendar = Calendar.getInstance();
        if (daysAgo != 0) {
            calendar.add(Calendar.DATE, daysAgo);
        }

        return calendar.getTime();
    }

    /**
     * Copies src to dst in 4096-byte chunks, replacing any existing content of dst. Both streams
     * are closed in finally blocks. Any exception is logged and rethrown to the caller, and
     * openFile relies on that to fall back to the original file.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            Log.e("PAW", ex.getMessage());
            throw ex;
        } finally {
            in.close();
        }
    }

    /**
     * Static form of the cache helpers that removes one folder's "<folderId>.msacat.txt" file when
     * it exists as a regular file.
     */
    public static void deleteMsaCache(Context appContext, String folderId) {
        File cacheFile = new File(appContext.getFilesDir(), ".MSACache/" + folderId + ".msacat.txt");
        if (cacheFile.exists() && cacheFile.isFile()) {
            cacheFile.delete();
        }
    }

    /**
     * The 4000 ms duration set afterwards replaces LENGTH_LONG, and the message text is drawn in
     * yellow.
     */
    static void showSnackbar(View view, CharSequence message) {
        Snackbar
                .make(view, message, Snackbar.LENGTH_LONG)
                .setTextColor(Color.rgb(255,255,0))
                .setDuration(4000).show();
    }
}
