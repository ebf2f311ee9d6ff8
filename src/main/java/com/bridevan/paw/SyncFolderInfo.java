/*
 * Mutable record with no behaviour for one sync folder entry; its Boolean fields are wrappers, so
 * they start as null, not false.
 */
package com.bridevan.paw;

public class SyncFolderInfo {
    public int iDbId;
    public int iSyncDir;
    public String szSyncFolderPathWin;
    public String szSyncFolderPathDev;
    public Boolean bIncludeSubfolder;
    public Boolean bIncludeHidden;
    public Boolean bDeleteOption;
    public Boolean bIsEnabled;
    public int iStartOption;
}
