package com.bridevan.paw;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the list of mounted storage volumes: the primary first, then SD card and USB volumes.
 * Non-primary volumes are grouped by the physical disk they sit on, so labels can tell several
 * disks and partitions apart.
 */
public class StorageVolumeManager {
    public HashMap volumesByPath = null;
    public ArrayList volumes=null;
    private Context context;
    private HashMap sd_disk_uuids =null;
    private HashMap usb_disk_uuids =null;
    private HashMap sd_disk_index =null;
    private HashMap usb_disk_index =null;
    public int sd_disk_count=0;
    public int usb_disk_count=0;
    private StorageFileHelper listener;
    private boolean primary_added = false;

    /**
     * Returns the disk id whose partition list holds this filesystem UUID, or "" when no SD disk
     * lists it. The first match wins.
     */
    private String findSdCardDiskId(String panuudid)
    {
        String diskid = "";
        Iterator it = sd_disk_uuids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String did = (String)pair.getKey();
            ArrayList arr = (ArrayList)pair.getValue();
            if (arr.contains(panuudid)==true)
                return did;
        }
        return diskid;
    }

    private String findUsbDiskId(String panuudid)
    {
        String diskid = "";
        Iterator it = usb_disk_uuids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String did = (String)pair.getKey();
            ArrayList arr = (ArrayList)pair.getValue();
            if (arr.contains(panuudid)==true)
                return did;
        }
        return diskid;
    }

    /**
     * Returns the 1-based position of the UUID in its disk's partition list, in the order
     * getVolumes reported them. Returns -1 when the disk or UUID is not found. Example: a disk
     * listing [A, B] gives 2 for B.
     */
    private int getSdCardVolumeIndex(String diskid, String panuuid)
    {
        Iterator it = sd_disk_uuids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String did = (String)pair.getKey();
            if (did.equals(diskid)) {
                ArrayList arr = (ArrayList) pair.getValue();
                for (int i=0; i<arr.size(); i++) {
                    if (arr.get(i).equals(panuuid))
                        return (i+1);
                }
            }
        }
        return -1;
    }

    private int getUsbVolumeIndex(String diskid, String panuuid)
    {
        Iterator it = usb_disk_uuids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String did = (String)pair.getKey();
            if (did.equals(diskid)) {
                ArrayList arr = (ArrayList) pair.getValue();
                for (int i=0; i<arr.size(); i++) {
                    if (arr.get(i).equals(panuuid))
                        return (i+1);
                }
            }
        }
        return -1;
    }

    /**
     * Returns the number of partitions recorded for the disk id, or -1 when sd_disk_uuids has no
     * such key. Only sd_disk_uuids is searched.
     */
    private int getVolumeCountForDisk(String diskid)
    {
        Iterator it = sd_disk_uuids.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String did = (String)pair.getKey();
            if (did.equals(diskid)) {
                ArrayList arr = (ArrayList) pair.getValue();
                return arr.size();
            }
        }
        return -1;
    }

    // The hidden VolumeInfo/DiskInfo APIs are reached through reflection
    private void loadDiskVolumes(Context c)
    {
        // Rebuilds the per-disk maps from VolumeInfo entries. Any reflection failure is only
        // printed, and the maps keep whatever state they had at that point.
        StorageManager mStorageManager = c.getSystemService(StorageManager.class);

        Class<?> diskInfoClass = null;
        Method MOUNTED_getDisk = null;
        Method MOUNTED_getUuid = null;
        Method DISKINFO_isUsb = null;
        Method DISKINFO_isSd = null;
        Method DISKINFO_getId = null;
        Method mGetVolumesMethod = null;

        try {
            diskInfoClass = Class.forName("android.os.storage.VolumeInfo");
            Class<?> diskInfoInfoClass = Class.forName("android.os.storage.DiskInfo");
            mGetVolumesMethod = mStorageManager.getClass().getMethod("getVolumes");
            Method MOUNTED_getType = diskInfoClass.getMethod("getType");
            Method MOUNTED_isMountedReadable = diskInfoClass.getMethod("isMountedReadable");
            MOUNTED_getDisk = diskInfoClass.getMethod("getDisk");
            MOUNTED_getUuid = diskInfoClass.getMethod("getFsUuid");
            DISKINFO_isUsb = diskInfoInfoClass.getMethod("isUsb");
            DISKINFO_isSd = diskInfoInfoClass.getMethod("isSd");
            DISKINFO_getId = diskInfoInfoClass.getMethod("getId");

            List storageVolumes = (List) mGetVolumesMethod.invoke(mStorageManager);

            // The maps are cleared only after every method has resolved. If a hidden API is
            // missing, the previous grouping survives instead of an empty one.
            sd_disk_uuids.clear();
            usb_disk_uuids.clear();
            sd_disk_index.clear();
            usb_disk_index.clear();

            for (int i = 0; i < storageVolumes.size(); i++) {

                String uuid = (String) MOUNTED_getUuid.invoke(storageVolumes.get(i));
                Object diskInfo = MOUNTED_getDisk.invoke(storageVolumes.get(i));

                // Volumes without a DiskInfo never enter the SD or USB maps, so refreshVolumes
                // ignores them.
                if (diskInfo != null) {
                    String diskid = (String) DISKINFO_getId.invoke(diskInfo);
                    boolean isUsb = (boolean) DISKINFO_isUsb.invoke(diskInfo);
                    boolean isSd= (boolean) DISKINFO_isSd.invoke(diskInfo);

                    if (diskid != null) {
                        // A disk that reports both SD and USB is filed as SD only.
                        if (isSd) {
                            // Disk numbers are handed out as 1, 2, 3… in first-seen order.
                            // size()+1 stays unique because entries are removed only by clear().
                            if (!sd_disk_index.containsKey(diskid))
                                sd_disk_index.put(diskid, sd_disk_index.size()+1);
                            if (!sd_disk_uuids.containsKey(diskid))
                                sd_disk_uuids.put(diskid, new ArrayList());
                            ArrayList arr = (ArrayList) sd_disk_uuids.get(diskid);
                            // A UUID seen twice is kept once, so partition indexes stay 1..n.
                            if (!arr.contains(uuid))
                                arr.add(uuid);
                        } else if (isUsb) {
                            if (!usb_disk_index.containsKey(diskid))
                                usb_disk_index.put(diskid, usb_disk_index.size()+1);
                            if (!usb_disk_uuids.containsKey(diskid))
                                usb_disk_uuids.put(diskid, new ArrayList());
                            ArrayList arr = (ArrayList) usb_disk_uuids.get(diskid);
                            if (!arr.contains(uuid))
                                arr.add(uuid);
                        }
                    }
                }


            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    /**
     * The maps must exist before loadDiskVolumes, which clears and fills them. refreshVolumes then
     * reads them to classify each StorageVolume.
     */
    public StorageVolumeManager(Context c, StorageFileHelper h) {

        context = c;
        listener = h;
        volumesByPath =new HashMap();
        volumes = new ArrayList();
        sd_disk_uuids=new HashMap();
        usb_disk_uuids=new HashMap();
        sd_disk_index=new HashMap();
        usb_disk_index=new HashMap();

        loadDiskVolumes(c);

        refreshVolumes();

    }

    /**
     * Returns true when any SD disk lists this UUID.
     */
    private boolean isSdCardUuid(String uuid)
    {
        Collection c = sd_disk_uuids.values();
        Iterator itr = c.iterator();
        while(itr.hasNext()){
            ArrayList arr = (ArrayList)itr.next();
            if (arr.contains(uuid)==true)
                return true;
        }
        return false;
    }

    private boolean isUsbUuid(String uuid)
    {
        Collection c = usb_disk_uuids.values();
        Iterator itr = c.iterator();
        while(itr.hasNext()){
            ArrayList arr = (ArrayList)itr.next();
            if (arr.contains(uuid)==true)
                return true;
        }
        return false;
    }

    /**
     * Paths come out in the order of volumes.
     */
    public ArrayList getVolumePaths()
    {
        ArrayList list = new ArrayList();
        for (StorageVolume2 vol : (ArrayList<StorageVolume2>)volumes) {
            list.add(vol.path);
        }
        return list;
    }

    /**
     * Both paths must fall under a known volume root. Two paths outside every volume are not
     * treated as the same volume.
     */
    public boolean isSameVolume(File f, File f1) {
        int i = getVolumeIndexForPath(f.getAbsolutePath());
        int j = getVolumeIndexForPath(f1.getAbsolutePath());
        return i > -1 && j > -1 && i == j;
    }

    public StorageVolume2 getVolume(int index)
    {
        if (index<0 || index>=volumes.size())
            return null;
        else
            return (StorageVolume2)volumes.get(index);
    }

    /**
     * Matches only a file whose direct parent is a volume root; deeper files give -1.
     * getParentFile() is null for a file without a parent, and the call on it would then throw.
     */
    public int indexOfVolume(File file)
    {
        int i=0;
        ArrayList list = getVolumePaths();
        for (String vol : (ArrayList<String>)list ) {
            if (file.getParentFile().getAbsolutePath().equals(vol))
                return i;
            i++;
        }
        return -1;
    }

    public boolean isOnSdCard(String filepath)
    {
        Iterator it = volumesByPath.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();

            if (filepath.startsWith(key)) {
                StorageVolume2 v = (StorageVolume2) volumesByPath.get(key);
                if (v.type== StorageVolume2.StorageType.SDCard)
                    return true;
            }
        }
        return false;
    }

    public boolean isOnUsbStorage(String filepath)
    {
        Iterator it = volumesByPath.keySet().iterator();

        while (it.hasNext()) {
            String key = (String)it.next();

            if (filepath.startsWith(key)) {
                StorageVolume2 v = (StorageVolume2) volumesByPath.get(key);
                if (v.type== StorageVolume2.StorageType.UsbMassStorage)
                    return true;
            }
        }
        return false;
    }

    /**
     * Paths under /data/ never count as secondary, and with one volume nothing does. Otherwise any
     * path not containing the root of volume 0 counts as secondary, even one outside every known
     * volume.
     */
    public boolean isOnSecondaryVolume(String filepath)
    {
        if (filepath.startsWith("/data/"))
            return false;

        if (volumesByPath == null)
            return false;
        if (volumesByPath.size()<=1)
            return false;

        StorageVolume2 primaryvolume = getVolume(0);
        if (filepath.contains(primaryvolume.path))
            return false;

        return true;
    }

    public boolean hasMultipleVolumes()
    {
        if (volumesByPath == null)
            return false;
        if (volumesByPath.size()>1)
            return true;
        return false;
    }

    /**
     * The counters and the primary flag must be reset before refreshVolumes counts again.
     * Otherwise counts would pile up across reloads and the primary would be skipped.
     */
    public void reload()
    {
        sd_disk_count = 0;
        usb_disk_count = 0;
        primary_added = false;
        loadDiskVolumes(context);
        refreshVolumes();
    }

    /**
     * Rebuilds the volume list from getStorageVolumes(). A non-primary volume is added only if
     * loadDiskVolumes saw its UUID and its state is "mounted".
     */
    public void refreshVolumes() {

        if (volumesByPath !=null)
            volumesByPath.clear();
        if (volumes !=null)
            volumes.clear();

        StorageManager sm =(StorageManager)context.getSystemService(Context.STORAGE_SERVICE);

        List<StorageVolume> mountedvolumes = sm.getStorageVolumes();
        for (StorageVolume stv : mountedvolumes) {

            StorageVolume2 vol = null;
            if (stv.isPrimary()) {
                // Keeps at most one primary, always at index 0, with a fixed path and disk and
                // partition indexes of -1.
                if (primary_added)
                    continue;
                vol = new StorageVolume2(StorageVolume2.StorageType.Internal, "/storage/emulated/0", "", false, stv.getDescription(context),-1, -1, -1);
                primary_added= true;
                if (!volumesByPath.containsKey(vol.path)) {
                    volumesByPath.put(vol.path, vol);
                    volumes.add(0, vol);
                }
            } else {
                if (isSdCardUuid(stv.getUuid())) {
                    if (stv.getState().equals("mounted"))  {
                        String diskid = findSdCardDiskId(stv.getUuid());
                        int volindex = getSdCardVolumeIndex(diskid, stv.getUuid());
                        int volcount = getVolumeCountForDisk(diskid);
                        // sd_disk_index has the same keys as sd_disk_uuids. So the id found above
                        // always has a number, and the cast never unboxes null.
                        int diskindex = (int)sd_disk_index.get(diskid);
                        vol = new StorageVolume2(StorageVolume2.StorageType.SDCard, "/storage/" + stv.getUuid(), stv.getUuid(), true,stv.getDescription(context), diskindex, volindex, volcount);
                        // Counts mounted SD partitions, not disks, even when the path is already
                        // present. getDisplayName adds numbering once this exceeds 1.
                        sd_disk_count++;
                        if (!volumesByPath.containsKey(vol.path)) {
                            this.volumesByPath.put(vol.path, vol);
                            volumes.add(vol);
                        }
                    }
                } else if (isUsbUuid(stv.getUuid())) {
                    if (stv.getState().equals("mounted")) {
                        String diskid = findUsbDiskId(stv.getUuid());
                        int volindex = getUsbVolumeIndex(diskid, stv.getUuid());
                        int volcount = ((ArrayList) usb_disk_uuids.get(diskid)).size();
                        int diskindex = (int)usb_disk_index.get(diskid);
                        vol = new StorageVolume2(StorageVolume2.StorageType.UsbMassStorage, "/storage/" + stv.getUuid(), stv.getUuid(), true,stv.getDescription(context), diskindex, volindex, volcount);
                        usb_disk_count++;
                        if (!volumesByPath.containsKey(vol.path)) {
                            this.volumesByPath.put(vol.path, vol);
                            volumes.add(vol);
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns the label of the first volume whose root prefixes the path, or "" if none does. With
     * two or more mounted SD (or USB) volumes, " disk-partition" is appended. Example: the label
     * plus " 2-1" for the first partition of the second disk.
     */
    public String getDisplayName(String path) {
        for (StorageVolume2 v : (ArrayList<StorageVolume2>)volumes ) {
            if (path.startsWith(v.path)) {
                if (v.type== StorageVolume2.StorageType.Internal) {
                    return v.getLabel();
                }
                else if (v.type== StorageVolume2.StorageType.SDCard) {
                    if (sd_disk_count==1)
                        return v.getLabel();
                    else if (sd_disk_count>1)
                        return v.getLabel()+ " " +String.valueOf(v.diskIndex)+"-"+String.valueOf(v.volumeIndex);
                } else if (v.type== StorageVolume2.StorageType.UsbMassStorage) {
                    if (usb_disk_count==1)
                        return v.getLabel();
                    else if (usb_disk_count>1)
                        return v.getLabel()+ " " +String.valueOf(v.diskIndex)+"-"+String.valueOf(v.volumeIndex);
                }
            }
        }
        return "";
    }

    /**
     * Returns a position in volumesByPath key order, which for a HashMap need not match the order
     * of volumes. Compare results only with each other, as isSameVolume does. Because of the "/"
     * suffix, the volume root itself gives -1.
     */
    public int getVolumeIndexForPath(String p) {
        Iterator iterator = volumesByPath.keySet().iterator();
        int i = 0;
        while(iterator.hasNext()) {
            String s = (String)iterator.next();
            if(p.startsWith((new StringBuilder()).append(s).append("/").toString()))
                return i;
            i++;
        }

        return -1;
    }

}
