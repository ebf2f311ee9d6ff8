/*
 * Wraps a FileEntry2 with a sort key and direction so entries can be sorted by modification time,
 * name or folder size. The time is copied from the entry when the wrapper is built, while name and
 * size are read from the entry at each comparison. Only the left item's key and direction are
 * consulted, so all items in one sort need to share them.
 */
package com.bridevan.paw;

public class SortableFileEntry implements Comparable {
    private SortKey sortKey;
    private SortDirection sortDirection;

    public FileEntry2 entry;
    public long lastModified;

    public SortableFileEntry(FileEntry2 fileEntry, SortKey sortKey, SortDirection sortDirection) {
        this.entry = fileEntry;
        // A later change to entry.lastModified does not affect how this wrapper sorts by date.
        this.lastModified = fileEntry.lastModified;
        this.sortKey = sortKey;
        this.sortDirection = sortDirection;
    }

    public enum SortKey {
        SORT_BY_DATE(0),
        SORT_BY_NAME(1),
        SORT_BY_SIZE(2),
        SORT_BY_TYPE(3);

        private final int value;

        SortKey(int value) { this.value = value; }

        //adding getter method
        public int getValue()
        {
            return value;
        }

        /**
         * A stored value outside 0 to 3 yields null, not a key.
         */
        public static SortKey fromValue(int value) {
            for (SortKey item : SortKey.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            return null;
        }
    }

    public enum SortDirection {
        ORDER_ASCENDING(0),
        ORDER_DESCENDING(1);

        private final int value;

        SortDirection(int value) { this.value = value; }

        public static SortDirection fromValue(int value) {
            for (SortDirection item : SortDirection.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            return null;
        }

        public int getValue()
        {
            return value;
        }
    }

    public int compareTo(Object object) {
        SortableFileEntry object2 = (SortableFileEntry)object;
        long compareValue = object2.lastModified;
        int returnValue = 0;

        switch (this.sortKey)
        {
            case SORT_BY_DATE:
                // Descending gives the opposite sign of ascending: with times 300 and 100, the 300
                // entry gets -1 and is placed first.
                if (this.sortDirection == SortDirection.ORDER_DESCENDING) {
                    //descending
                    if (this.lastModified > compareValue) {
                        returnValue = -1;
                    } else if (this.lastModified < compareValue) {
                        returnValue = 1;
                    } else {
                        returnValue = 0;
                    }
                } else {
                    //ascending
                    if (this.lastModified > compareValue) {
                        returnValue = 1;
                    } else if (this.lastModified < compareValue) {
                        returnValue = -1;
                    } else {
                        returnValue = 0;
                    }
                }
                break;
            case SORT_BY_NAME:
                // entry.name must be non-null on both sides. String.compareTo orders by character
                // code, so uppercase names come before lowercase ones.
                if (this.sortDirection == SortDirection.ORDER_DESCENDING) {
                    //descending
                    returnValue = object2.entry.name.compareTo(this.entry.name);
                } else {
                    //ascending
                    returnValue = this.entry.name.compareTo(object2.entry.name);
                }
                break;
            case SORT_BY_SIZE:
                // Compares entry.folderSize numerically. Ascending, with sizes 10 and 40, gives -1
                // for the 10 entry; descending swaps the operands and gives 1.
                if (this.sortDirection == SortDirection.ORDER_DESCENDING)
                {
                    //descending
                    if (object2.entry.folderSize > this.entry.folderSize) {
                        returnValue = 1;
                    } else if (object2.entry.folderSize < this.entry.folderSize) {
                        returnValue = -1;
                    } else {
                        returnValue = 0;
                    }
                } else {
                    //ascending
                    if (this.entry.folderSize > object2.entry.folderSize) {
                        returnValue = 1;
                    } else if (this.entry.folderSize < object2.entry.folderSize) {
                        returnValue = -1;
                    } else {
                        returnValue = 0;
                    }
                }
                break;
            // SORT_BY_TYPE falls here and treats every pair as equal, so a stable sort keeps the
            // list in its existing order.
            default:
                returnValue = 0;
        }

        return returnValue;
    }
}
