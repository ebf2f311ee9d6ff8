/*
 * Holds one folder entry: its name, full path, parent id and type, plus an item count and two
 * flags set after construction. The adapters compare szFolderType and PawItem.path against the
 * type strings below to pick icons and decide whether to load thumbnails.
 */
package com.bridevan.paw;

public class FolderItem {
	public final static String FOLDER_TYPE_DOWNLOAD = "download";
	public final static String FOLDER_TYPE_RECEIVED = "received";
	public final static String FOLDER_TYPE_IMAGE = "image";
	public final static String FOLDER_TYPE_AUDIO = "audio";
	public final static String FOLDER_TYPE_VIDEO= "video";
	public final static String FOLDER_TYPE_APP = "app";
	public final static String FOLDER_TYPE_OTHERS = "others";
	public final static String FOLDER_TYPE_DOCUMENT = "document";
	public final static String FOLDER_TYPE_READY_TO_SEND = "readytosend";
	public final static String FOLDER_TYPE_WATCH_FOLDER = "watchfolder";

	public FolderItem(String szFolderName, String szFullPath,
			long lParentId, String szFolderType) {
		this.szFolderName = szFolderName;
		this.szFullPath = szFullPath;
		this.lParentId = lParentId;
		this.szFolderType = szFolderType;
	}
	/**
	 * Only name, path, parent id and type come from the constructor; lItemCount, bIsRemovable and
	 * bIsChecked keep these defaults until a caller sets them.
	 */
	public String szFolderName = null;
	public String szFullPath = null;
	public long lItemCount = 0;
	public long lParentId = 0;
    public String szFolderType = null;
    public boolean bIsRemovable = false;
    public boolean bIsChecked = false;
	
}
