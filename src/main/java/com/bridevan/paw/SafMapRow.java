package com.bridevan.paw;

/**
 * One row of table PAW_SAF_MAP: a storage root and the SAF tree URI granted for it.
 */
public class SafMapRow {
    public long rowId = -1;
    public String folderPath = "";
    public String safUri = "";

    public SafMapRow() {
    }

    public SafMapRow(String folderPath, String safUri) {
        this.folderPath = folderPath;
        this.safUri = safUri;
    }
}
