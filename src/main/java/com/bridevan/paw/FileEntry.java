/*
 * Holds one file or folder's path, name, flags and timestamps. It orders entries by the mode
 * stored in the entry on the left side of each comparison.
 */
package com.bridevan.paw;

import java.io.Serializable;

/**
 * compareTo looks only at name, dateModified and this entry's sortMode. A null name on either side
 * throws NullPointerException in the name modes.
 */
public class FileEntry implements Comparable, Serializable {
    public String path;
    public String name;
    public Boolean hidden;
    public long dateAdded;
    public long dateModified;
    /**
     * Starts at -1, while dateAdded and dateModified start at 0. compareTo never reads it.
     */
    public long lastModified = -1;
    public Boolean starred = false;
    public Boolean selected = false;
    public Boolean pinned = false;
    /**
     * Each comparison uses only the left entry's mode, so every entry in one sort needs the same
     * mode; mixed modes can give an inconsistent order.
     */
    public SortMode sortMode = SortMode.SORT_BY_NAME_ASCENDING;
    public int position = -1;
    public String details;

    public enum SortMode {
        SORT_BY_DATE_DESCENDING(0),
        SORT_BY_DATE_ASCENDING(1),
        SORT_BY_NAME_DESCENDING(2),
        SORT_BY_NAME_ASCENDING(3);

        private final int value;

        SortMode(int value) { this.value = value; }

    }

    public FileEntry(String path, Boolean hidden) {
        this.path = path;
        this.hidden = hidden;
    }

    public FileEntry(String path, String name, Boolean hidden) {
        this.path = path;
        this.hidden = hidden;
        this.name = name;
    }

    public FileEntry(String path, String name, Boolean hidden, long dateAdded, long dateModified) {
        this.path = path;
        this.hidden = hidden;
        this.name = name;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
    }

    public int compareTo(Object object) {
        FileEntry object2 = (FileEntry)object;
        int returnValue = 0;

        switch (this.sortMode)
        {
            case SORT_BY_NAME_DESCENDING:
                returnValue = object2.name.compareTo(this.name);
                break;
            case SORT_BY_NAME_ASCENDING:
                returnValue = this.name.compareTo(object2.name);
                break;
            case SORT_BY_DATE_ASCENDING:
                returnValue = Long.compare(this.dateModified, object2.dateModified);
                break;
            // SORT_BY_DATE_DESCENDING lands here, and the swapped operands put the newest
            // dateModified first, e.g. 200 before 100.
            default:
                returnValue = Long.compare(object2.dateModified, this.dateModified);
        }

        return returnValue;
    }
}
