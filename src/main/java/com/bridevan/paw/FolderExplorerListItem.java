package com.bridevan.paw;

import java.util.Date;

public class FolderExplorerListItem implements Comparable<Object>
{
    public String szItemFullPath= null;
    public String szItemDisplayName = null;
    public long lSize ;
    public Date dtDOM;
    public Boolean bIsChecked = false;
    public Boolean bIncludeSubFolder = false;
    public Boolean bIsBusy = false;
    public ESORT_BY eSortBy= ESORT_BY.SORT_BY_NAME_ASCENDING;
    public Boolean bItemIsDirectory ;
    public FolderExplorerListItem (String szItemFullPath, Boolean bItemIsDirectory)
    {
        this.szItemFullPath = szItemFullPath;
        this.bItemIsDirectory = bItemIsDirectory;
    }
    public FolderExplorerListItem (String szItemFullPath, String szItemDisplayName, Boolean bItemIsDirectory)
    {
        this.szItemFullPath = szItemFullPath;
        this.bItemIsDirectory = bItemIsDirectory;
        this.szItemDisplayName = szItemDisplayName;
    }

    public FolderExplorerListItem (String szItemFullPath, String szItemDisplayName, Boolean bItemIsDirectory, long lSize, Date dtDOM)
    {
        this.szItemFullPath = szItemFullPath;
        this.bItemIsDirectory = bItemIsDirectory;
        this.szItemDisplayName = szItemDisplayName;
        this.lSize = lSize;
        this.dtDOM = dtDOM;
    }
    @Override
    public int compareTo(Object oEntryB)
    {
        int iOrder = 0;
        FolderExplorerListItem feB = (FolderExplorerListItem)oEntryB;

        switch (eSortBy)
        {
            case SORT_BY_DATE_DESCENDING:
                iOrder = feB.dtDOM.compareTo(this.dtDOM);
                break;

            case SORT_BY_NAME_DESCENDING:
                iOrder = feB.szItemDisplayName.compareTo(this.szItemDisplayName);
                break;

            case SORT_BY_NAME_ASCENDING:
                iOrder = this.szItemDisplayName.compareTo(feB.szItemDisplayName);
                break;

            default: // DATE
                iOrder = this.dtDOM.compareTo(feB.dtDOM);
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

        public static FolderExplorerListItem.ESORT_BY fromId(int id)
        {
            for (FolderExplorerListItem.ESORT_BY type : FolderExplorerListItem.ESORT_BY.values())
            {
                if (type.getId() == id)
                {
                    return type;}}
            return null;
        }

    }
}
