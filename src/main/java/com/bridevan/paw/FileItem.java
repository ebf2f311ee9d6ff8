/*
 * Holds one file's listing data and orders items by a sort field and direction stored on each
 * item. compareTo reads the sort settings of the item it is called on, so every item in a
 * collection must carry the same sortField and sortOrder for a sort to be consistent. The nested
 * enums map each choice to a fixed int so it can be stored as a number and turned back with
 * fromValue.
 */
package com.bridevan.paw;

import android.graphics.drawable.Drawable;

public class FileItem implements Comparable
{
	public String name = "";
	public String path = "";
	public String label = "";
	public Drawable icon = null;
	public long size;
	public boolean selected;
	public long modifiedDate;
	public SortField sortField = SortField.SORT_BY_NAME;
    public SortOrder sortOrder = SortOrder.ORDER_ASCENDING;

	public enum SortField
	{
		SORT_BY_DATE(0),
		SORT_BY_NAME(1),
		SORT_BY_SIZE(2);
		
		private final int value;

	    private SortField(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Linear search over the constants; any int with no match, such as 3 or -1, returns null.
	     */
	    public static SortField fromValue(int value) {
	        for (SortField field : SortField.values()) {
	            if (field.getValue() == value) {
	                return field;
	            }
	        }
	        return null;
	    }
	}
	
	public enum SortOrder
	{
		ORDER_ASCENDING(0),
		ORDER_DESCENDING(1);
		
		private final int value;

	    private SortOrder(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }

	    /**
	     * Same lookup as SortField.fromValue: only 0 and 1 match, and anything else yields null.
	     */
	    public static SortOrder fromValue(int value) {
	        for (SortOrder order : SortOrder.values()) {
	            if (order.getValue() == value) {
	                return order;
	            }
	        }
	        return null;
	    }
	}
	
	public FileItem()
	{
		
	}
	
	/**
	 * The label and icon keep their empty defaults, and selected always starts false.
	 */
	public FileItem(String _name, String _path, long _size, long _date)
	{
		name = _name;
		path = _path;
		size = _size;
		selected = false;
		modifiedDate = _date;
	}
	
	/**
	 * The argument is cast without a check, so a non-FileItem throws ClassCastException. For an
	 * ascending date sort with this=5 and the other item=10, the result is -1 and this comes
	 * first; descending flips the signs so the newer item comes first.
	 */
	@Override
    public int compareTo(Object o)
    {
		FileItem compare = (FileItem) o;		
		
		switch (sortField)
		{
			case SORT_BY_DATE:
			{
				if (sortOrder == SortOrder.ORDER_DESCENDING)
				{
					if (compare.modifiedDate > this.modifiedDate)
						return 1;
					else if (compare.modifiedDate < this.modifiedDate)
						return -1;
			        else
			        	return 0;
				}
				else
				{
					if (compare.modifiedDate > this.modifiedDate)
			            return -1;
			        else if (compare.modifiedDate < this.modifiedDate)
			            return 1;
			        else
			        	return 0;
				}
			}
			
			case SORT_BY_NAME:
			{
				if (sortOrder == SortOrder.ORDER_DESCENDING)
					return compare.name.compareTo(this.name);
				else
					return this.name.compareTo(compare.name);
			}
			
			case SORT_BY_SIZE:
			{
				if (sortOrder == SortOrder.ORDER_DESCENDING)
				{
					if (compare.size > this.size)
						return 1;
					else if (compare.size < this.size)
						return -1;
			        else
			        	return 0;
				}
				else
				{
					if (compare.size > this.size)
			            return -1;
			        else if (compare.size < this.size)
			            return 1;
			        else
			        	return 0;
				}
			}
		}
		
		// Reached only when sortField matches none of the three cases; a null sortField makes the
		// switch throw NullPointerException before it gets here.
		return 0;
     }
}
