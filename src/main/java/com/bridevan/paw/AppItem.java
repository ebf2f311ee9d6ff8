package com.bridevan.paw;

import android.graphics.drawable.Drawable;

public class AppItem implements Comparable<Object>
{
    public String szAppName = null;
    public String szApkFullPath = null;
    public Drawable icoApp = null;
    public boolean bIsChecked ;
    public String szSize;
    public ESORT_BY eSortBy= ESORT_BY.SORT_BY_NAME_ASCENDING;
    
    public AppItem (String szAppName, String szApkFullPath, String szSize)
    {
        this.szAppName = szAppName;
        this.szApkFullPath = szApkFullPath;
        this.szSize = szSize;
        this.bIsChecked = false;
    }
    
    @Override
    public int compareTo(Object oEntryB)
    {
        int iOrder = 0;
        AppItem appB = (AppItem)oEntryB;
        
        switch (eSortBy)
        {
            case SORT_BY_DATE_DESCENDING:
                iOrder = appB.szAppName.compareTo(this.szAppName);
                break;
                
            case SORT_BY_NAME_DESCENDING:
                iOrder = appB.szAppName.compareTo(this.szAppName);
                break;
                
            case SORT_BY_NAME_ASCENDING:
                iOrder = this.szAppName.compareTo(appB.szAppName);
                break;
                
            default: // DATE
                iOrder = appB.szAppName.compareTo(this.szAppName);
                break;
        }
        
        return iOrder;
    }
    
    public enum ESORT_BY
    {
        SORT_BY_DATE_DESCENDING(0),
        SORT_BY_DATE_ASCENDING(1),
        SORT_BY_NAME_DESCENDING(2),
        SORT_BY_NAME_ASCENDING(3);
        
        private final int id;
        
        ESORT_BY(int id)
        {
            this.id = id;
        }
        
        public int getId()
        {
            return id;
        }
        
        public static ESORT_BY fromId(int id)
        {
            for (ESORT_BY type : ESORT_BY.values())
            {
                if (type.getId() == id)
                {
                    return type;}}
            return null;
        }
        
    }
}
