package com.bridevan.paw;

import java.io.File;

public class FileSort implements Comparable<Object>
{
    public File f;
    public long t;
    private EFILE_SORT_BY eFileSortBy = EFILE_SORT_BY.SORT_BY_DATE_DESCENDING;
    public FileSort(File f, EFILE_SORT_BY eFileSortBy)
    {
        this.f = f;
        this.t = f.lastModified();
        this.eFileSortBy = eFileSortBy;
    }
    
    @Override
    public int compareTo(Object o)
    {
        int iOrder = 0;
        FileSort fse = (FileSort) o;
        long ot = fse.t;
        switch (eFileSortBy)
        {
            case SORT_BY_DATE_DESCENDING:
                if (this.t > ot)
                {iOrder = -1;}
                else if (this.t == ot)
                {iOrder = 0;}
                else iOrder = 1;
                break;
            case SORT_BY_DATE_ASCENDING:
                if (this.t < ot)
                {iOrder = -1;}
                else if (this.t == ot)
                {iOrder = 0;}
                else iOrder = 1;
                break;
            case SORT_BY_NAME_DESCENDING:
                iOrder = fse.f.getName().compareTo(f.getName());
                break;
            case SORT_BY_NAME_ASCENDING:
                iOrder = f.getName().compareTo(fse.f.getName());
                break;
            default: // DATE
                if (this.t > ot)
                {iOrder = -1;}
                else if (this.t == ot)
                {iOrder = 0;}
                else iOrder = 1;
                break;
        }
        return iOrder;
    }
    
    public enum EFILE_SORT_BY
    {
        SORT_BY_DATE_DESCENDING(0),
        SORT_BY_DATE_ASCENDING(1),
        SORT_BY_NAME_DESCENDING(2),
        SORT_BY_NAME_ASCENDING(3);
        
        private final int id;
        
        EFILE_SORT_BY (int id)
        { this.id = id; }
        
        public int getId()
        {return id;}
        
        public static EFILE_SORT_BY fromId(int id)
        {
            for (EFILE_SORT_BY type : EFILE_SORT_BY.values())
            {
                if (type.getId() == id)
                {
                    return type;
                }
            }
            return null;
        }
    }
}
