/*
 * Describes one stored item, which a plain path or a content URI string locates, along with its
 * type, size, dates and UI flags. Values that are not set hold -1 or empty strings. getDisplayName
 * and exists read the uri the same way: a value starting with "/" is a file path, and anything
 * else is parsed as a content URI through the Context's ContentResolver. A fixed placeholder uri
 * short-circuits both methods.
 */
package com.bridevan.paw;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.InputStream;

public class PawItem {
    /**
     * Each constant carries the integer code that fromCode maps back.
     */
    public enum ItemType {
        PAW_ITEM_TYPE_UNKNOWN(-1),
        PAW_ITEM_TYPE_FILE_ADDED_BY_WATCH(0),
        PAW_ITEM_TYPE_FILE_ADDED_BY_SHARE(1),
        PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP(2),
        PAW_ITEM_TYPE_TEXT_ADDED_BY_USER_IN_APP(3),
        PAW_ITEM_TYPE_TEXT_ADDED_BY_SHARE(4),
        PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P(5),
        PAW_ITEM_TYPE_FILE_ADDED_FOR_SYNC_FOLDER(6),
        PAW_ITEM_TYPE_FILE_ADDED_FOR_RECENT_FILE(7),
        PAW_ITEM_TYPE_FILE_ADDED_BY_MSS_FILE_EXPLORER(8);

        private final int code;

        ItemType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unmatched code returns null, not PAW_ITEM_TYPE_UNKNOWN: 9 gives null, while -1 gives
         * UNKNOWN.
         */
        public static ItemType fromCode(int code) {
            for (ItemType t : ItemType.values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            return null;
        }
    }

    public long rowId;
    public ItemType type;
    public String path;
    public String uri;
    public String displayName;
    public int scheduleDays;
    public int state;
    public long fileSize;
    public long dateAdded;
    public long lastModified;
    public long lastUsed;
    public int priority;
    public String label;
    public boolean selected;
    public boolean checked;

    /**
     * This is the only constructor that sets path; the others leave it null.
     */
    public PawItem(ItemType type, String path, String uri) {
        rowId = -1;
        this.type = type;
        this.uri = uri;
        displayName = "";
        scheduleDays = -1;
        state = -1;
        fileSize = 0;
        dateAdded = -1;
        lastModified = -1;
        lastUsed = -1;
        priority = 0;
        label = "";
        selected = false;
        this.path = path;
        checked = false;
    }

    public PawItem() {
        rowId = -1;
        type = ItemType.PAW_ITEM_TYPE_UNKNOWN;
        uri = "";
        displayName = "";
        scheduleDays = -1;
        state = -1;
        fileSize = 0;
        dateAdded = -1;
        lastModified = -1;
        lastUsed = -1;
        priority = 0;
        label = "";
        selected = false;
        checked = false;
    }

    /**
     * fileSize and dateAdded unbox into long fields, so passing null throws NullPointerException.
     */
    public PawItem(ItemType type, String uri, Long fileSize, Long dateAdded, String label) {
        rowId = -1;
        this.type = type;
        this.uri = uri;
        displayName = "";
        scheduleDays = -1;
        state = -1;
        this.fileSize = fileSize;
        this.dateAdded = dateAdded;
        lastModified = -1;
        lastUsed = -1;
        priority = 0;
        this.label = label;
        selected = false;
        checked = false;
    }

    public PawItem(ItemType type, String uri, int scheduleDays, Long fileSize, Long dateAdded) {
        rowId = -1;
        this.type = type;
        this.uri = uri;
        displayName = "";
        this.scheduleDays = scheduleDays;
        state = -1;
        this.fileSize = fileSize;
        this.dateAdded = dateAdded;
        lastModified = -1;
        lastUsed = -1;
        priority = 0;
        label = "";
        selected = false;
        checked = false;
    }

    /**
     * Returns the cached displayName once it is non-empty, so the lookup below runs until it
     * succeeds. Any exception returns "".
     */
    public String getDisplayName(Context context) {
        if (uri == null)
            return "";
        if (uri.equals("msa_p2p_empty_folder_dummy_file"))
            return "msa_p2p_empty_folder_dummy_file";

        if (!displayName.equals(""))
            return displayName;

        try {
            if (!uri.startsWith("/")) {
                // The name comes from the provider's DISPLAY_NAME column of the first row and is
                // cached before the extension check. A later failure still leaves that name for
                // the next call.
                Cursor returnCursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
                try {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    returnCursor.moveToFirst();
                    displayName = returnCursor.getString(nameIndex);
                } finally {
                    if (returnCursor != null)
                        returnCursor.close();
                }

                String mimeType = context.getContentResolver().getType(Uri.parse(uri));
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                // With no dot, lastIndexOf gives -1, so the whole name becomes nameExtension. For
                // example, a name "photo" whose MIME type maps to "jpg" neither ends with "jpg"
                // nor maps back to that type, so it becomes "photo.jpg". A null MIME type throws
                // here and returns "".
                String nameExtension = displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase();
                if (!displayName.toLowerCase().endsWith(extension.toLowerCase()) && !mimeType.equals(MimeTypeMap.getSingleton().getMimeTypeFromExtension(nameExtension))) {
                    displayName += "." + extension;
                }

                return displayName;
            } else {
                // Only an existing regular file gives a name; directories and missing paths return
                // "" and cache nothing.
                File f = new File(uri);
                if (f.isFile() && f.exists()) {
                    this.displayName = f.getName();
                    return this.displayName;
                } else {
                    return "";
                }
            }
        } catch (Exception ex) {
            return "";
        }
    }

    public Boolean exists(Context context) {
        try {
            if (uri == null)
                return false;
            if (uri.equals("msa_p2p_empty_folder_dummy_file"))
                return true;

            // Readability is tested by opening and closing a stream. A null stream or any
            // exception, such as a revoked permission, returns false.
            if (!uri.startsWith("/")) {
                InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uri));
                if (inputStream == null) {
                    return false;
                }
                inputStream.close();
                return true;
            } else {
                File f = new File(uri);
                return f.isFile() && f.exists();
            }
        } catch (Exception ex) {
            return false;
        }
    }
}
