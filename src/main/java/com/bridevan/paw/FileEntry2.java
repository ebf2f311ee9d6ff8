package com.bridevan.paw;

/**
 * One media folder of a category: its newest file (path, used for the thumbnail), the number of
 * files, the folder size and date.
 */
public class FileEntry2 {
    public long id;
    public String name;
    public String path;
    public String extension = "";
    public String mediaType;
    public int fileCount;
    public long folderSize;
    public long lastModified;
    public boolean onSecondaryVolume;
    public boolean selected;
    public String detail = "";

    public FileEntry2() {
    }

    public FileEntry2(String name, String path, long id, String mediaType, long lastModified) {
        this.name = name;
        this.path = path;
        this.id = id;
        this.mediaType = mediaType;
        this.lastModified = lastModified;
        int dot = path.lastIndexOf('.');
        if (dot > path.lastIndexOf('/'))
            this.extension = path.substring(dot);
    }
}
