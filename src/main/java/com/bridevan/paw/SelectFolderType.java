/*
 * Plain holder of three strings, a folder type, a file-type name and a file path, all set by the
 * one constructor.
 */
package com.bridevan.paw;

public class SelectFolderType {
    public SelectFolderType(String szFolderType, String szFileTypeName, String szUpdateFilePath) {
        this.szFolderType = szFolderType;
        this.szFileTypeName = szFileTypeName;
        this.szUpdateFilePath = szUpdateFilePath;
    }

    public String szFolderType;
    public String szFileTypeName = null;
    public String szUpdateFilePath = null;
}
