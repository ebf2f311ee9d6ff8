package com.bridevan.paw;

/**
 * A selected path handed to the move/copy/details tasks. It is a FileEntry (hidden is the folder
 * flag, as in the explorer rows) so the tasks read it like an explorer row; selected starts true.
 */
public class PathEntry extends FileEntry {
    public PathEntry(String path, Boolean isFolder) {
        super(path, new java.io.File(path).getName(), isFolder);
        this.selected = true;
    }
}
