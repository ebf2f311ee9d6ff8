package com.bridevan.paw;

import java.io.File;

/**
 * A file found in a watched folder that waits until its size has settled before it is queued.
 */
public class PendingFile {
    public File file;
    public String path;
    public long size;
    public int folderIndex;
    public long addedTime;
    public boolean ready;

    public PendingFile(File file, String path, long size, int folderIndex, long addedTime) {
        this.file = file;
        this.path = path;
        this.size = size;
        this.folderIndex = folderIndex;
        this.addedTime = addedTime;
        this.ready = false;
    }
}
