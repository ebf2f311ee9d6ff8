/*
 * Plain data holder pairing an app name with a file path, a textual time and a numeric iDOC value;
 * the empty constructor leaves both numbers at -1.
 */
package com.bridevan.paw;

public class PawNtfAtmFile {
    public PawNtfAtmFile() {
    }

    /**
     * iDOC arrives boxed and is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public PawNtfAtmFile(long iId, String szAppName, String szFilePath, String szWhen, Long iDOC){
        this.iId = iId;
        this.szFilePath = szFilePath;
        this.szAppName = szAppName;
        this.szWhen = szWhen;
        this.iDOC = iDOC;
    }

    public long iId = -1;
    public String szAppName = "";
    public String szFilePath = "";
    public String szWhen = "";
    public long iDOC = -1;
}
