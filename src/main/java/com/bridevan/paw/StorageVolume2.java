package com.bridevan.paw;

import android.os.StatFs;

/**
 * One mounted storage volume as built by StorageVolumeManager, with its space figures.
 */
public class StorageVolume2 {
    public enum StorageType {
        Internal,
        SDCard,
        UsbMassStorage
    }

    public StorageType type;
    public String path;
    public String uuid;
    public boolean removable;
    public String description;
    public int diskIndex;
    public int volumeIndex;
    public int volumeCount;
    public long freeBytes;
    public long totalBytes;

    public StorageVolume2(StorageType type, String path, String uuid, boolean removable, String description, int diskIndex, int volumeIndex, int volumeCount) {
        this.type = type;
        this.path = path;
        this.uuid = uuid;
        this.removable = removable;
        this.description = description;
        this.diskIndex = diskIndex;
        this.volumeIndex = volumeIndex;
        this.volumeCount = volumeCount;
        refresh();
    }

    public String getLabel() {
        return description;
    }

    public void refresh() {
        try {
            StatFs stat = new StatFs(path);
            freeBytes = stat.getAvailableBytes();
            totalBytes = stat.getTotalBytes();
        } catch (IllegalArgumentException e) {
            freeBytes = 0;
            totalBytes = 0;
        }
    }
}
