package com.bridevan.paw;

import java.util.ArrayList;

/**
 * One folder queued for transfer: a row of table PAWFOLDERTX. subFolders holds the sub folders still
 * to be created on the other side.
 */
public class FolderEntry2 {
    public Long id;
    public String path;
    public boolean includeSubFolder;
    public boolean isP2p;
    public long doc;
    public String destWinPath;
    public ArrayList<String> subFolders;
    public String displayName = "";

    public FolderEntry2() {
        id = -1L;
        path = "";
        includeSubFolder = false;
        isP2p = false;
        doc = 0;
        destWinPath = "";
        subFolders = new ArrayList<String>();
    }

    public FolderEntry2(boolean includeSubFolder, String path, long doc, boolean isP2p) {
        this();
        this.includeSubFolder = includeSubFolder;
        this.path = path;
        this.doc = doc;
        this.isP2p = isP2p;
    }
}
