/*
 * Wraps a File with a sort key and direction so a list of them can be sorted by date, name or
 * size. The modification time is read once in the constructor, but the size is read from disk on
 * each comparison. Each comparison uses only the left item's key and direction, so every item in
 * one sort needs the same settings.
 */
package com.bridevan.paw;

import java.io.File;

public class FileSortItem implements Comparable {

    private SortBy sortBy = SortBy.SORT_BY_DATE;
    private SortOrder sortOrder = SortOrder.ORDER_ASCENDING;

    public File file;
    public long lastModified;

    public FileSortItem(File file, SortBy sortBy, SortOrder sortOrder) {
        this.file = file;
        // Taken once here, so later changes to the file on disk do not move it in a date sort.
        this.lastModified = file.lastModified();
        this.sortBy = sortBy;
        this.sortOrder = sortOrder;
    }

    public enum SortBy {
        SORT_BY_DATE(0),
        SORT_BY_NAME(1),
        SORT_BY_SIZE(2),
        SORT_BY_TYPE(3);

        private final int value;

        SortBy(int value) { this.value = value; }

        //adding getter method
        public int getValue()
        {
            return value;
        }

        /**
         * A linear search over the constants. A number with no match, such as 7, returns null
         * rather than a default.
         */
        public static SortBy fromValue(int value) {
            for (SortBy item : SortBy.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }

            return null;
        }
    }

    public enum SortOrder {
        ORDER_ASCENDING(0),
        ORDER_DESCENDING(1);

        private final int value;

        SortOrder(int value) { this.value = value; }

        public static SortOrder fromValue(int value) {
            for (SortOrder item : SortOrder.values()) {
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
        FileSortItem object2 = (FileSortItem)object;
        long compareValue = object2.lastModified;
        int returnValue = 0;

        switch (this.sortBy)
        {
            case SORT_BY_DATE:
                // Descending flips the signs of the ascending branch below. With times 200 and
                // 100, the item at 200 gets -1 and sorts first.
                if (this.sortOrder == SortOrder.ORDER_DESCENDING) {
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
                // Names compare with String.compareTo, which is case-sensitive, so "Zoo" sorts
                // before "apple" in ascending order. Descending swaps the operands.
                if (this.sortOrder == SortOrder.ORDER_DESCENDING) {
                    //descending
                    returnValue = object2.file.getName().compareTo(this.file.getName());
                } else {
                    //ascending
                    returnValue = this.file.getName().compareTo(object2.file.getName());
                }
                break;
            case SORT_BY_SIZE:
                // Each branch calls length() up to twice per side, and each call reads the file
                // system. A missing file reports 0, so it sorts as the smallest.
                if (this.sortOrder == SortOrder.ORDER_DESCENDING)
                {
                    //descending
                    if (object2.file.length() > this.file.length()) {
                        returnValue = 1;
                    } else if (object2.file.length() < this.file.length()) {
                        returnValue = -1;
                    } else {
                        returnValue = 0;
                    }
                } else {
                    //ascending
                    if (this.file.length() > object2.file.length()) {
                        returnValue = 1;
                    } else if (this.file.length() < object2.file.length()) {
                        returnValue = -1;
                    } else {
                        returnValue = 0;
                    }
                }
                break;
            // Of the four keys, only SORT_BY_TYPE reaches here. It sorts by the cached time with
            // the newest first, whatever the direction.
            default:
                //other modes: newest first
                if (this.lastModified > compareValue) {
                    returnValue = -1;
                } else {
                    returnValue = (this.lastModified != compareValue) ? 1 : 0;
                }
        }

        return returnValue;
    }
}
