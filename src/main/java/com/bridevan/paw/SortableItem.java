/*
 * Wraps a PawItem so a collection can be sorted by date, name or size in either direction. Each
 * wrapper carries its own key and order, and compareTo uses the receiver's. Items in one sort
 * should share them. SortKey and SortOrder map integer codes to constants, and fromCode returns
 * null for an unknown code.
 */
package com.bridevan.paw;

public class SortableItem implements Comparable {
    public enum SortKey {
        SORT_BY_DATE(0),
        SORT_BY_NAME(1),
        SORT_BY_SIZE(2);

        private final int code;

        SortKey(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        public static SortKey fromCode(int code) {
            for (SortKey t : SortKey.values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum SortOrder {
        ORDER_ASCENDING(0),
        ORDER_DESCENDING(1);

        private final int code;

        SortOrder(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }

        public static SortOrder fromCode(int code) {
            for (SortOrder t : SortOrder.values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            return null;
        }
    }

    public PawItem item;
    private SortKey sortKey;
    private SortOrder sortOrder;

    /**
     * Captured from item.lastModified at construction, so later changes to the item do not move it
     * in the sort.
     */
    public long sortDate;

    public SortableItem(PawItem item, SortKey sortKey, SortOrder sortOrder) {
        this.item = item;
        this.sortDate = item.lastModified;
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    /**
     * The argument must be a SortableItem, or the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        SortableItem other = (SortableItem) o;
        long otherDate = other.sortDate;

        switch (sortKey) {
            case SORT_BY_NAME: {
                // Uses String.compareTo, which is case-sensitive by UTF-16 value, so ascending
                // order puts "Zoo" before "apple".
                if (sortOrder == SortOrder.ORDER_DESCENDING)
                    return other.item.displayName.compareTo(item.displayName);
                else
                    return item.displayName.compareTo(other.item.displayName);
            }
            case SORT_BY_DATE: {
                // Returning -1 when this date is later puts newer items first in descending order.
                // Explicit comparisons avoid subtracting longs into an int.
                if (sortOrder == SortOrder.ORDER_DESCENDING) {
                    if (this.sortDate > otherDate) {
                        return -1;
                    } else if (this.sortDate < otherDate) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (this.sortDate > otherDate) {
                        return 1;
                    } else if (this.sortDate < otherDate) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
            case SORT_BY_SIZE: {
                if (sortOrder == SortOrder.ORDER_DESCENDING) {
                    // Descending reverses the operands, so larger files come first; equal sizes
                    // return 0 and keep no further order.
                    if (other.item.fileSize > item.fileSize) {
                        return 1;
                    } else if (other.item.fileSize < item.fileSize) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if (item.fileSize > other.item.fileSize) {
                        return 1;
                    } else if (item.fileSize < other.item.fileSize) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            }
            default:
                return 0;
        }
    }
}
