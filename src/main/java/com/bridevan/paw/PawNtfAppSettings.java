/*
 * Plain data holder for one app's notification setting: id, display name, package name and an
 * enabled flag; the empty constructor leaves it enabled with id -1.
 */
package com.bridevan.paw;

public class PawNtfAppSettings {
    public PawNtfAppSettings() {
    }

    public PawNtfAppSettings(long iId, String szAppName, String szPackageName, boolean bEnabled){
        this.iId = iId;
        this.szPackageName = szPackageName;
        this.szAppName = szAppName;
        this.bEnabled = bEnabled;
    }

    public long iId = -1;
    public String szAppName = "";
    public String szPackageName = "";
    public boolean bEnabled = true;
}
