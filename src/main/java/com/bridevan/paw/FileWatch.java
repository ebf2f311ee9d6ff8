package com.bridevan.paw;

import android.os.FileObserver;

import java.io.File;

public class FileWatch
{
    public File oFile = null;
    public String szFileName = "";
    public String szFileFolderPath = "";
    public boolean bIsCreate = false;
    public boolean bIsOpen = false;
    public boolean bIsCloseWrite = false;
    public boolean bIsCloseNoWrite = false;

    public boolean bIsModify = false;
    public boolean bIsMoveTo = false;
    public boolean bIsAccess = false;
    public long lSize = 0;
    public long lDOM = 0;   // date of modification

    FileWatch(String szFileName, String szFileFolderPath, long lDOM)
    {
        this.szFileName = szFileName;
        this.szFileFolderPath = szFileFolderPath;
        this.lDOM = lDOM;
    }

    boolean IsAllEventsGoodForNewFile()
    {
        if (bIsCreate && bIsCloseWrite && bIsCloseNoWrite)
        {
            return true;
        }
        else if (bIsCreate && bIsCloseWrite)
        {
            return true;
        }
        else if (bIsMoveTo && bIsCloseNoWrite)
        {
            return true;
        }
        return false;
    }

    void UpdateEvent (int event)
    {
        switch (event)
        {
            case FileObserver.MODIFY:
                bIsModify = true;
                break;

            case FileObserver.ACCESS:
                bIsAccess = true;
                break;

            case FileObserver.CREATE:
                bIsCreate = true;
                break;

            case FileObserver.OPEN:
                bIsOpen = true;
                break;

            case FileObserver.CLOSE_NOWRITE:
                bIsCloseNoWrite = true;
                break;

            case FileObserver.CLOSE_WRITE:
                if (bIsCloseWrite)
                {bIsCloseNoWrite=true;}
                else {bIsCloseWrite = true;}
                break;

            case FileObserver.MOVED_TO:
                bIsMoveTo = true;
                break;
        }
    }

    static String FileObserverEventName (int event)
    {
        switch (event)
        {
            case FileObserver.ACCESS:
                return "ACCESS"; // on read operation

            case FileObserver.ATTRIB:
                return "ATTRIB"; // Metadata (permissions, owner, timestamp) was changed explicitly

            case FileObserver.CLOSE_NOWRITE:
                return "CLOSE_NOWRITE"; // File or directory closed and was not opened for writing

            case FileObserver.CLOSE_WRITE:
                return "CLOSE_WRITE"; // File or directory closed and was opened for writing

            case FileObserver.CREATE:
                return "CREATE"; // File or directory created in watched directory

            case FileObserver.DELETE:
                return "DELETE"; // File or directory deleted from watched directory

            case FileObserver.DELETE_SELF:
                return "DELETE_SELF"; // Watched file or directory was deleted

            case FileObserver.MODIFY:
                return "MODIFY"; // File was modified

            case FileObserver.OPEN:
                return "OPEN"; // File or directory was opened

            case FileObserver.MOVED_FROM:
                return "MOVED_FROM"; // File or directory was moved from watched directory

            case FileObserver.MOVED_TO:
                return "MOVED_TO"; // File or directory was moved to watched directory

            case FileObserver.MOVE_SELF:
                return "MOVE_SELF"; // Watched file or directory was moved

            case FileObserver.ALL_EVENTS:
                return "ALL_EVENTS"; // Mask of all events
        }
        return "";
    }
}
