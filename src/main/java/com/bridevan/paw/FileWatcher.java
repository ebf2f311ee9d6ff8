/*
 * Filters files found in a watched folder and records each accepted one through the Settings
 * owner. loadLists must run before handleFile, because handleFile reads fileList. The three lists
 * are shared references to the owner's lists, not copies. FileState holds one tracked file's
 * fields, using -1 and empty strings as its unset values.
 */
package com.bridevan.paw;

import java.io.File;
import java.util.ArrayList;

public class FileWatcher {
    private Settings owner = null;
    public ArrayList itemList = null;
    public Long currentId;
    public ArrayList fileList = null;
    public ArrayList folderList = null;

    public int skipCount = 0;
    public FileState state = new FileState();

    FileWatcher(Settings appSettings) {
        owner = appSettings;
    }

    /**
     * Matching is exact and includes the leading dot, so ".PART" or "part" do not match;
     * handleFile lowercases first, and an empty string returns false.
     */
    public static boolean isTempExtension(String extension) {
        if (extension.equals(".crdownload"))
            return true;
        if (extension.equals(".part"))
            return true;
        if (extension.equals(".tmp"))
            return true;

        return false;
    }

    public void loadLists() {
        itemList = owner.alUploadFolderPath;
        fileList = owner.alUploadFolderLastCreateDate;
        folderList = owner.alUploadFolderIsEnabled;
    }

    public void reset() {

    }

    public Boolean handleFile(File fileSource, int pos, long dtStarted) {
        if (fileSource.isFile()) {
            try {
                currentId = (Long) fileList.get(pos);
                String fileExtension = "";
                // A dot at index 0 marks a hidden name, so only a later dot counts. Because the
                // name holds that dot, the last dot of the canonical path falls in the name:
                // "Report.PDF" gives ".pdf".
                if (fileSource.getName().lastIndexOf(".") > 0) {
                    fileExtension = new String(fileSource.getCanonicalPath().substring(fileSource.getCanonicalPath().lastIndexOf(".")).toLowerCase());
                }

                if (isTempExtension(fileExtension)) {
                    return false;
                }

                //Skip Google Chrome Temporary Files
                if (fileSource.getName().toLowerCase().contains(".com.google.chrome.")) {
                    return false;
                }

                if (fileSource.getName().startsWith(".")) {
                    return false;
                }

                // Watch mode 1 with a nonzero watchLimit rejects every file that passed the name
                // filters above.
                if (owner.watchMode == 1 && owner.watchLimit != 0) {
                    return false;
                }

                // The item is recorded first, then a same-named file in .MSACache under the app's
                // files directory is removed. True comes only when both steps finish; any
                // exception is printed and yields false.
                owner.DbAddNewItemOut(fileSource.getCanonicalPath(), pos, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_WATCH);
                File tempFile = new File(owner.oContextMain.getFilesDir(), ".MSACache/" + fileSource.getName());
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                return true;
            } catch (Exception fileEx) {
                fileEx.printStackTrace();
            }
        }

        return false;
    }

    public class FileState {
        int index;
        String path;
        String name;
        String extension;
        String title;
        long lastModified;
        long fileSize;
        int expireDays;
        int scheduleId;

        public FileState() {
            index = -1;
            path = "";
            name = "";
            extension = "";
            lastModified = 0;
            fileSize = 0;
            expireDays = -1;
            scheduleId = -1;
            title = "";
        }

        /**
         * With the defaults set by the constructor and reset, this is false; index 0 does not
         * count as set.
         */
        public boolean isPending() {
            return (index > 0 && !path.equals("")) || expireDays > 0 || scheduleId > 0;
        }

        public void reset() {
            index = -1;
            path = "";
            name = "";
            extension = "";
            lastModified = 0;
            fileSize = 0;
            expireDays = -1;
            scheduleId = -1;
            title = "";
        }
    }
}
