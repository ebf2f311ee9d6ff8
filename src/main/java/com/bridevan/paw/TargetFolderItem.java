/*
 * Mutable field holder for one target folder row; its Boolean fields start as null.
 */
package com.bridevan.paw;

public class TargetFolderItem {
    public String szTitle;
    public String szFolderPath;
    public Boolean bShowRemove;
    public int iImgId;
    public Boolean bIsEnabled;
}
