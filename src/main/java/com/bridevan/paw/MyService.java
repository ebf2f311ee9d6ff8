/*
 * Runs as a foreground Android service that keeps a link to a remote station and feeds it phone
 * data. onCreate reads Settings and starts workers only when the required connection fields and a
 * friendly name are set: a permission thread that loads contacts and SMS and registers receivers,
 * a poll thread that scans the enabled upload folders and passes settled files to
 * FileWatcher.handleFile, a refresh thread that watches StorageFileHelper for newer media, and a
 * main loop that waits for network and calls StationConnection.connectAndServe. The workers share
 * the stopped and connected flags. Events for the station are appended to eventQueue under
 * eventLock, and secondSession's connect thread is then interrupted. onStatus turns status strings
 * into local UI broadcasts and into a notification that reuses the foreground notification id.
 * stopMainThread, disconnect and reconnect tear this down by setting stopped and interrupting the
 * threads.
 */
package com.bridevan.paw;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.bridevan.paw.support.CallController;
import com.bridevan.paw.support.LifecycleTracker;
import com.bridevan.paw.PendingFile;
import com.bridevan.paw.support.SmsReceiver;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Bound clients reach this object through LocalBinder and call its public methods directly.
 * onCreate does all setup and stopMainThread does the matching teardown, so any new worker or
 * receiver needs to be added to both.
 */
public class MyService extends Service {
    private IBinder binder;
    private ArrayList pendingFolders;
    private ArrayList pendingFiles;

    /**
     * Every worker loop checks this stop flag. stopMainThread, disconnect and reconnect set it to
     * TRUE, and only reconnect clears it again, after the old threads have been joined.
     */
    public Boolean stopped;
    /**
     * Set by onBind and onRebind and cleared by onUnbind. isConnected requires it, and the main
     * loop calls connector.reset() when no client is bound at start.
     */
    public Boolean bound;
    /**
     * onStatus("connect_status", ...) sets this to TRUE only for "success". The refresh thread
     * does no work while it is FALSE, and getRunning reports it.
     */
    private Boolean connected;
    /**
     * Number of one-second waits the main loop may spend waiting for network in one pass. The loop
     * resets it to 6 each pass, and the Wi-Fi receiver raises it to 6 when Wi-Fi comes up.
     */
    private int wifiRetries;
    private Boolean defaultFlag;
    /**
     * When TRUE, onRebind interrupts the main thread. It starts as FALSE through defaultFlag.
     */
    public Boolean interruptOnRebind;
    /**
     * Created by the main loop when null and replaced by reconnect. reconnect polls its running
     * field to know when the old connection has ended.
     */
    public StationConnection pawComm;
    private Thread mainThread;
    /** What mainThread runs; reconnect() starts it again on a new thread. */
    private Runnable mainLoop;
    private Settings settings;
    /**
     * The refresh thread reads latestModified and pendingCount from this helper and calls its
     * listRecent methods. The main loop passes it to connectAndServe.
     */
    private StorageFileHelper wifiHelper;
    /**
     * Reset when unbound, reloaded at the start of every main-loop pass, and given each settled
     * file by the poll thread.
     */
    private FileWatcher connector;
    /**
     * Holds the single station address entry. The main loop clears it and adds the current
     * profile's ip and port on each pass.
     */
    private EntryList fileWatcher;
    /**
     * Partial wake lock taken by the main loop and released in stopMainThread. acquireWakeLock
     * releases any older lock first, so at most one is held.
     */
    private PowerManager.WakeLock wakeLock;
    public ContactsLoader contactsSync;
    public ConversationManager smsSync;
    public CallController callPhoneHelper;
    /**
     * Together with receivedCounter, used only to build the counts in getStatusText.
     */
    private TransferItemStore sentCounter;
    private FolderTransferDao receivedCounter;
    private PawOpReceiver pawOpReceiver;
    private SmsReceiver smsReceiver;
    private BroadcastReceiverOnShutDown shutdownReceiver;

    /**
     * Raw list of NotificationInfo events waiting for the station. Every add and the clear in
     * stopMainThread happen while holding eventLock.
     */
    public ArrayList eventQueue;
    public final Object eventLock;
    public final Object refreshLock;
    /**
     * The numeric code is what connState stores. The update_notification branch of onStatus turns
     * it back into a label, and STOP gives an empty label.
     */
    public enum ServiceState{
        STOP (0),
        CONNECTING (1),
        IN_RANGE (2),
        NO_WIFI (3),
        AWAIT (4);
        private final int code;
        ServiceState(int i){
            code = i;
        }
        public int getCode(){
            return code;
        }
    }
    /**
     * reconnect sets this to false before the new connection starts.
     */
    public boolean configured;
    /**
     * disconnect and reconnect stop, interrupt and close both sessions and then set them to null.
     * Code that queues events interrupts secondSession's connectThread, and the exception this
     * throws while it is null is swallowed.
     */
    public MssConnection firstSession;
    public MssConnection secondSession;
    /**
     * TRUE only while the permission thread is loading contacts. smsSyncing plays the same role
     * for the SMS reload.
     */
    public Boolean contactsSyncing;
    public Boolean smsSyncing;
    public String statusText;
    /**
     * Holds a ServiceState code. The main loop and wifiStateReceiver write it;
     * onStatus("update_notification") reads it to pick the notification label.
     */
    public int connState;
    /**
     * Held around each interrupt of mainThread in interruptMainThread, onRebind and the Wi-Fi
     * receiver.
     */
    private final Object mainLock;
    /**
     * Last text broadcast for "out_perc" or "item_in_info". Both share it, so a repeat is dropped
     * only when it matches the most recent of either kind.
     */
    private String lastStatus;
    /**
     * Guard for the station's "reconnect" command: set by StationConnection, cleared once the new
     * connection has been started.
     */
    public final Object reconnectLock = new Object();
    /**
     * reconnect clears this both after a successful restart and again at the very end of its
     * thread. It therefore ends up false even when the wait times out or an exception is thrown.
     */
    public boolean reconnecting = false;

    /**
     * Registered with the Application in onCreate and unregistered in stopMainThread. onBind
     * resets it, and isConnected asks it whether an activity is in the foreground.
     */
    public final LifecycleTracker lifecycleCallbacks;



    /**
     * Created lazily by showNotification and kept for later calls.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder compatBuilder;
    Notification.Builder notificationBuilder;
    private Thread contactsThread;

    private Thread refreshThread;

    /**
     * The Service context cannot be used until onCreate, so the constructor only sets defaults.
     * The real setup, including Settings, happens in onCreate.
     */
    public MyService() {

        contactsThread = null;
        refreshThread = null;
        binder = new LocalBinder();
        pawComm = null;
        mainThread = null;
        settings = null;
        wifiHelper = null;
        pendingFolders = new ArrayList();
        pendingFiles = new ArrayList();
        stopped = Boolean.FALSE;
        bound = Boolean.FALSE;
        connector = null;
        fileWatcher = null;
        wakeLock = null;
        contactsSync = null;
        smsSync = null;
        callPhoneHelper = null;

        sentCounter = null;
        receivedCounter = null;
        pawOpReceiver = null;
        smsReceiver = null;
        shutdownReceiver = null;
        eventQueue = new ArrayList();
        eventLock = new Object();
        refreshLock = new Object();
        configured = false;
        firstSession = null;
        secondSession = null;
        contactsSyncing = Boolean.FALSE;
        smsSyncing = Boolean.FALSE;
        statusText = "";
        // Until the main loop runs, update_notification shows an empty label for this state.
        connState = ServiceState.STOP.getCode();
        mainLock = new Object();
        lastStatus = "";

        lifecycleCallbacks =new LifecycleTracker(this);

        notificationManager = null;

        compatBuilder = null;
        notificationBuilder = null;

        connected = Boolean.FALSE;
        wifiRetries = 0;
        defaultFlag = false;
        interruptOnRebind = defaultFlag;
    }

    /**
     * Every 10 seconds while connected, the first latestModified value seen becomes the baseline.
     * After that, each round re-lists one category chosen by pendingCount: 0 all, 1 images, 2
     * videos, 3 audio, 4 files, 5 archives, anything else all. If latestModified has grown, a
     * NeedRefreshRecentFiles event is queued and the baseline moves up. For example, with a
     * baseline of 1000 and a listing that gives 1500, one event is queued and 1500 becomes the
     * baseline, so the next round with 1500 queues nothing.
     */
    private void startRefreshThread(){
        refreshThread = new Thread(new Runnable() {
            public void run() {
            // -1 means no baseline has been taken yet.
            long oldestLastModified = -1;
                while(stopped == false){
                    if(oldestLastModified == -1){
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            // An interrupt ends the sleep early. The thread leaves only when
                            // stopped is set; otherwise it goes straight on to the checks.
                            if (stopped) break;
                        }
                    }else{
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            if (stopped) break;
                        }
                    }
                    if(connected){
                        // The helper reports -1 until it has seen any file, and in that case no
                        // baseline is taken.
                        if(wifiHelper.latestModified > -1 ){
                            if(oldestLastModified == -1){
                                oldestLastModified = wifiHelper.latestModified;
                            }
                            else {
                                if (wifiHelper.pendingCount == 0) {
                                    wifiHelper.listRecentAll(1, false, null);
                                } else if (wifiHelper.pendingCount == 1) {
                                    wifiHelper.listRecentImages(1, false, null);
                                } else if (wifiHelper.pendingCount == 2) {
                                    wifiHelper.listRecentVideos(1, false, null);
                                } else if (wifiHelper.pendingCount == 3) {
                                    wifiHelper.listRecentAudio(1, false, null);
                                } else if (wifiHelper.pendingCount == 4) {
                                    wifiHelper.listRecentFiles(1, false, null);
                                } else if (wifiHelper.pendingCount == 5) {
                                    wifiHelper.listRecentArchives(1, false, null);
                                } else {
                                    wifiHelper.listRecentAll(1, false, null);
                                }
                                // The listing call above updates latestModified as a side effect,
                                // and this comparison depends on that update.
                                if (wifiHelper.latestModified > oldestLastModified) {
                                    NotificationInfo notiInfo = new NotificationInfo();
                                    notiInfo.eventType = NotificationInfo.EventType.NeedRefreshRecentFiles;
                                    synchronized (eventLock) {
                                        eventQueue.add(notiInfo);
                                    }
                                    try{
                                        // secondSession may be null before a session exists. The
                                        // exception is swallowed and the event stays queued.
                                        secondSession.connectThread.interrupt();
                                    }catch (Exception e){}
                                    oldestLastModified = wifiHelper.latestModified;
                                }
                            }
                        }
                    }
                }
            }
        });
        refreshThread.start();
    }

    /**
     * One list per upload folder index, holding the files seen on that folder's last scan.
     * scanFolder compares new listings against it and replaces the entry.
     */
    private ArrayList folderLists = null;
    /**
     * Per-folder flag that the last scan found no files. scanFolder uses it to decide whether
     * every file it finds is new or only those newer than the saved date.
     */
    private Boolean[] folderEmptyFlags;
    /**
     * Candidate uploads keyed by absolute path. The key stops one file from being queued twice
     * while it waits to settle.
     */
    private Map fileRecords = new HashMap();
    private ArrayList unusedList = new ArrayList();
    /**
     * Adds an empty list and a FALSE flag for each configured folder. The thread then scans each
     * enabled, existing folder every 10 seconds and, for that folder's entries in fileRecords,
     * either uploads settled files or updates their size check.
     */
    private void startPollFileThread(){
        settings.AddLog("PAW_SERVICE", "Service CreatePollFileThread");
        if(folderLists ==null){
            folderLists = new ArrayList();
        }
        // Starting at FALSE means the first scan that finds files queues only those modified after
        // the folder's saved last create date.
        folderEmptyFlags = new Boolean[settings.iUploadFolderPathCount];
        for(int i=0; i<settings.iUploadFolderPathCount; i++){
            folderLists.add(new ArrayList());
            folderEmptyFlags[i] = Boolean.FALSE;
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (stopped == false) {
                    for (int i = 0; i < settings.iUploadFolderPathCount; i++) {
                        try {
                            // A disabled or missing folder is skipped without touching its
                            // remembered list.
                            if (settings.alUploadFolderIsEnabled.get(i) == false) continue;
                            File folder = new File(settings.alUploadFolderPath.get(i));
                            if(folder.exists() == false) continue;
                            if(stopped) return;

                            String strPath = settings.alUploadFolderPath.get(i);
                            scanFolder(strPath, i);

                            if(fileRecords.size() > 0){
                                Iterator it = fileRecords.entrySet().iterator();
                                while (it.hasNext()) {
                                  if(stopped) break;
                                  Map.Entry pair = (Map.Entry) it.next();
                                  PendingFile p = (PendingFile) pair.getValue();
                                  // A file deleted before upload is dropped from the candidates.
                                  if(p.file.exists() == false){
                                    it.remove();
                                    continue;
                                  }
                                  // Entries of other folders are left for those folders' own pass.
                                  if(p.folderIndex == i){
                                      if(p.ready == true){

                                          // On success, the current time is saved, both in memory
                                          // and persisted, as the folder's last create date. After
                                          // a restart, scanFolder's date filter then skips files
                                          // already sent. The entry is removed either way, so a
                                          // failed file is queued again only if a later scan sees
                                          // it as new.
                                          if(connector.handleFile(p.file, i, 0) == true){
                                              settings.alUploadFolderLastCreateDate.set(i, settings.GetNow(0).getTime());
                                              settings.SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(i), settings.alUploadFolderLastCreateDate.get(i));
                                              onStatus("service_msg", "gui_next_item");
                                              onStatus("update_notification", "");
                                          }
                                          else{
                                              settings.AddLog("PAW_MAIN", "New file(x)");
                                          }
                                          it.remove();
                                      }else{
                                          File pf = new File(p.path);
                                          // A file is ready once its size has stayed the same for at least 10 seconds.
                                          long timeSpan = settings.GetNow(0).getTime() - p.addedTime;
                                          // Each pass is about 10 seconds apart. A file added at
                                          // t=0 has its size taken at t=0; if unchanged at t=10 it
                                          // is marked ready, and it is uploaded at t=20. If it
                                          // grew by t=10, the size is updated and the earliest
                                          // upload moves to t=30.
                                          if(timeSpan < 10 * 1000){
                                              p.size = pf.length();
                                              p.ready = false;
                                          }else{
                                              if(p.size != pf.length()){
                                                  p.size = pf.length();
                                                  p.ready = false;
                                              }else{
                                                  p.ready = true;
                                              }
                                          }
                                      }
                                  }
                              }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // An interrupt from stopMainThread or reconnect only ends the sleep, and the
                    // loop condition then sees stopped.
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        });
        // Kept so that stopMainThread and reconnect can interrupt this thread and reconnect can
        // join it.
        pollThread = thread;
        thread.start();
    }
    private Thread pollThread = null;
    /**
     * Runs once, from onCreate; reconnect does not start it again. Each part runs only if both its
     * setting and its runtime permission allow it. The contacts and SMS loads run on this thread,
     * with the matching syncing flag TRUE for their duration.
     */
    private void startPermissionThread() {
        contactsThread = new Thread(new Runnable() {
            public void run() {

                // Contacts
                if (settings.bAllowShowContacts && checkSelfPermission(
                        Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    contactsSyncing = Boolean.TRUE;
                    contactsSync = new ContactsLoader(MyService.this);
                    contactsSync.loadContacts();
                    contactsSyncing = Boolean.FALSE;
                }

                // SMS
                if (settings.smsReadEnabled && checkSelfPermission(
                        Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                    smsSyncing = Boolean.TRUE;
                    smsSync = new ConversationManager(MyService.this);
                    smsSync.reload();
                    smsSyncing = Boolean.FALSE;
                }
                if (settings.smsReadEnabled && checkSelfPermission(
                        Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Any earlier SmsReceiver is unregistered first so a repeated run does not
                        // leave two registered. The exception for one that was never registered is
                        // swallowed.
                        if (smsReceiver != null) {
                            unregisterReceiver(smsReceiver);
                        }
                    }catch (Exception e){}
                    smsReceiver = new SmsReceiver();
                    IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                    registerReceiver(smsReceiver, smsFilter);
                }

                // Phone
                if (settings.bAllowPhoneCall && checkSelfPermission(
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    // Created only when the setting allowed phone calls and the permission is
                    // granted. Otherwise callPhoneHelper stays null.
                    callPhoneHelper = new CallController(MyService.this);
                }
            }
        });
        contactsThread.start();
    }

    /**
     * "Send" is itemStore.countItems(false) plus folderDao.countByP2p(false), and "Received" is
     * the install-wide total from settings. For example, 3 and 2 with a total of 7 give " Send: 5
     * Received: 7", with a leading space.
     */
    private String getStatusText(){
        int success = sentCounter.countItems(false) + receivedCounter.countByP2p(false);
        int deleted = settings.iTotalFileRecvSinceInstall;
        return " Send: " + String.valueOf(success) + " Received: " + String.valueOf(deleted);
    }
    /**
     * A partial wake lock keeps the CPU running with the screen off. It is acquired without a
     * timeout, so it stays held until stopMainThread releases it.
     */
    private void acquireWakeLock() {
        try {
            if(wakeLock != null){
                wakeLock.release();
                wakeLock= null;
            }
        }catch (Exception e){}
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(powerManager.PARTIAL_WAKE_LOCK, "MSA::WakelockTag");
        wakeLock.acquire();
    }

    /**
     * Two flags are packed into the event: msgCount is 1 when the UI is shown, and number is 1
     * when the device is interactive. The event is then queued like the others.
     */
    public void sendActivityState(boolean show){
        NotificationInfo notiInfo = new NotificationInfo(null, NotificationInfo.EventType.ActivityStateChanged);

        notiInfo.msgCount = show?1:0;
        notiInfo.number = StorageFileHelper.isInteractive(this)?1:0;

        synchronized (eventLock) {
            eventQueue.add(notiInfo);
        }
        try {
            secondSession.connectThread.interrupt();
        }catch (Exception e){}

    }
    /**
     * Uses the same notification id as startForeground and showNotification, so it removes the
     * foreground notification too.
     */
    public void cancelNotification() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(2016);
    }
    /**
     * stopped is set first so that every loop woken by the interrupts below sees it and exits.
     * Each receiver is unregistered in its own try, because unregisterReceiver throws for a
     * receiver that is not registered and that must not skip the rest. onDestroy calls this again
     * after stopSelf, and those catches absorb the repeat.
     */
    public void stopMainThread(){
        settings.AddLog("PAW_SERVICE", "stopMainThread");
        stopped = Boolean.TRUE;
        connected = Boolean.FALSE;
        if(smsSync!=null){
            smsSync.release();
        }

        if(refreshThread != null) {
            refreshThread.interrupt();
        }


        if(pollThread != null) {
            pollThread.interrupt();
        }

        if(pawComm != null) {
            pawComm.interruptMonitor();
        }
        if(mainThread != null){
            mainThread.interrupt();
        }


        try{
            // Registered only when onCreate found complete settings; otherwise the exception is
            // swallowed here.
            unregisterReceiver(wifiStateReceiver);
        }catch (Exception e){}

        try{
            if(pawOpReceiver != null) {
                unregisterReceiver(pawOpReceiver);
            }
        }catch (Exception e){}

        try{
            if(smsReceiver != null) {
                unregisterReceiver(smsReceiver);
            }
        }catch (Exception e){}

        try{
            if(shutdownReceiver != null){
                unregisterReceiver(shutdownReceiver);
            }
        }catch (Exception e){}

        // Pending station events are dropped, since no session will read them after a stop.
        synchronized (eventLock) {
            eventQueue.clear();
        }

        try{
            if(wakeLock != null){
                wakeLock.release();
                wakeLock= null;
            }
        }catch (Exception e){}

        cancelNotification();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopForeground(2);
        stopSelf();

        getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * The catch also covers a null mainThread when onCreate never started it.
     */
    public void interruptMainThread(){
        try {
            synchronized (mainLock) {
                mainThread.interrupt();
            }
        }catch (Exception e){}
    }

    /**
     * Returns true only when a client is bound and the lifecycle tracker reports an activity in
     * the foreground. disconnect uses this to decide whether the UI should handle the disconnect.
     */
    public boolean isConnected(){
        if(bound == false)
            return false;

        return lifecycleCallbacks.isForeground() == true;
    }
    public Boolean getRunning() {
        return connected;
    }

    /**
     * Same-process binding: the binder just hands back this service instance.
     */
    public class LocalBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Creates the channel only if it is missing, with no importance, so no sound or vibration. The
     * text is parsed as HTML. Posting under the foreground id replaces the ongoing notification's
     * content. Any exception is swallowed, so callers of onStatus are never interrupted by a
     * notification failure.
     */
    public void showNotification(String text) {
        try {
            final String CHANNEL_ID = "PAW_NOTIFY_CHANNEL_ID0";
            final String CHANNEL_NAME = "MobileSync App";
            Intent intent = new Intent(this, MainActivity.class);
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            NotificationChannel channel = null;
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            notificationBuilder = new Notification.Builder(this, CHANNEL_ID);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = null;
                // From API 31 every PendingIntent must declare mutability, so FLAG_IMMUTABLE is
                // added there.
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                notificationBuilder
                        .setContentTitle(CHANNEL_NAME)
                        .setSmallIcon(settings.getNotificationIcon())
                        .setContentText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
                        .setColor(Color.rgb(255, 131, 93))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

            notificationBuilder.setChannelId(CHANNEL_ID); // Channel ID
            notificationManager.notify(2016
                    , notificationBuilder.build());

        }catch (Exception e){
            String exp = e.getMessage();
        }
    }
    /**
     * Finds files to queue as PendingFile entries, with four paths. With no remembered files and
     * an empty or unreadable folder, it only sets the empty flag. If the folder was empty before,
     * every file now present is queued. If not, as on the first scan after start, only files
     * modified after the saved last create date are queued. With remembered files, a file is new
     * unless a remembered file has the same path and the same lastModified, so a file rewritten
     * with a new timestamp is queued again. fileRecords prevents duplicates in all paths.
     */
    public void scanFolder(String strPath, int index){
        try {
            File folder = new File(strPath);
            if(folder.exists() == false) return;
            File[] listOfFiles = folder.listFiles();
            ArrayList oldFiles = (ArrayList) folderLists.get(index);
            // An empty remembered list means either the first scan since start or a folder that
            // was empty last time.
            if(oldFiles.size() == 0){
                if(listOfFiles == null){
                    folderEmptyFlags[index] = Boolean.TRUE;
                    return;
                }
                if(listOfFiles.length == 0){
                    folderEmptyFlags[index] = Boolean.TRUE;
                    return;
                }
                // For example, if a folder was empty and then gets a.jpg and b.jpg, both are
                // queued whatever their dates.
                if(folderEmptyFlags[index] == true){
                    for (File file : listOfFiles) {
                        if(stopped) return;
                        if (file.isFile()) {
                            oldFiles.add(file);
                            if(fileRecords.get(file.getAbsolutePath()) == null){
                                PendingFile pendingFile = new PendingFile(file, file.getAbsolutePath(), file.length(), index, settings.GetNow(0).getTime());
                                fileRecords.put(file.getAbsolutePath(), pendingFile);
                            }
                        }
                    }
                    folderEmptyFlags[index] = Boolean.FALSE;
                }else{
                    oldFiles.clear();
                    for (File file : listOfFiles) {
                        if(stopped) return;
                        if (file.isFile()) {
                            oldFiles.add(file);
                            // On the first scan, a file with lastModified 5000 and a saved date of
                            // 4000 is queued, while one with 3000 is only remembered.
                            if(file.lastModified() > settings.alUploadFolderLastCreateDate.get(index)){
                                if(fileRecords.get(file.getAbsolutePath()) == null){
                                    PendingFile pendingFile = new PendingFile(file, file.getAbsolutePath(), file.length(), index, settings.GetNow(0).getTime());
                                    fileRecords.put(file.getAbsolutePath(), pendingFile);
                                }
                            }
                        }
                    }
                }
                // Remove and insert at the same index keep each folder's list in its own slot,
                // which later scans look up by index.
                folderLists.remove(index);
                folderLists.add(index, oldFiles);
            }else{
                ArrayList newFiles = new ArrayList();
                if(listOfFiles != null) {
                    try {
                        for (File file : listOfFiles) {
                            if(stopped) return;
                            if (file.isFile()) {
                                newFiles.add(file);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                for(int j=0; j<newFiles.size(); j++){
                    if(stopped) return;
                    File file = (File)newFiles.get(j);
                    if (file.isFile()) {
                        Boolean isNew = Boolean.TRUE;
                        // Each new file is checked against every remembered file, so the cost
                        // grows with the product of the two counts.
                        for(File oldFile : (ArrayList<File>) oldFiles) {
                            if (oldFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                                if (oldFile.lastModified() == file.lastModified()){
                                    isNew = Boolean.FALSE;
                                    break;
                                }
                            }
                        }
                        if(isNew == Boolean.TRUE){
                            if(fileRecords.get(file.getAbsolutePath()) == null){
                                PendingFile pendingFile = new PendingFile(file, file.getAbsolutePath(), file.length(), index, settings.GetNow(0).getTime());
                                fileRecords.put(file.getAbsolutePath(), pendingFile);
                            }
                        }
                    }
                }
                try {
                    folderLists.remove(index);
                    folderLists.add(index, newFiles);
                }catch (Exception e){}
                // An empty result sets the flag, so files that appear later are all treated as
                // new.
                if(newFiles.size() == 0){
                    folderEmptyFlags[index] = Boolean.TRUE;
                }
            }
        }catch (Exception e){
        }
    }
    /**
     * Does nothing once stopped. Known names become UI broadcasts; only "station_expired" and
     * "update_notification" set makeNoti. Names that match no case are ignored.
     */
    public void onStatus(String name, String status){
        if(stopped) return;
        boolean makeNoti = false;
        switch (name){
            case "service_msg":
                // The three fatal statuses stop the service and still reach the broadcast after
                // the if-chain.
                if(status.equals("station_no_disk_space") == true){
                    settings.AddLog("PAW_SERVICE", "Cannot start service due to not enough disk space at MobileSync Station(Windows).");
                    stopMainThread();
                    this.stopSelf();
                }
                else if(status.equals("wrong_station_id") == true){
                    settings.AddLog("PAW_SERVICE", "Wrong station id");
                    stopMainThread();
                    this.stopSelf();
                }
                else if(status.equals("wrong_station_pwd") == true){
                    settings.AddLog("PAW_SERVICE", "Wrong station pwd");
                    stopMainThread();
                    this.stopSelf();
                }else if(status.equals("station_expired") == true){
                    broadcastToUi(name, status);
                    status = "Only one Android device is supported when running MobileSync Station in Free version";
                    makeNoti = true;
                    // The stop runs one second later on its own thread, so this call returns first
                    // and the expiry notification can be posted.
                    new Thread() {
                        @Override
                        public void run() {
                            try{
                                sleep(1000);
                                stopMainThread();
                                stopSelf();
                            }catch (Exception e){}
                        }
                    }.start();
                    break;
                }else if(status.equals("next_item") == true){
                        broadcastToUi(name, status);
                        break;
                }else if(status.equals("no_more_item") == true){
                        broadcastToUi(name, status);
                        break;
                }
                broadcastToUi(name, status);
                break;
            case "connect_status":
                if(status.equals("success")){
                    connected = Boolean.TRUE;
                }else{
                    connected = Boolean.FALSE;
                }
                broadcastToUi(name, status);
                break;
            case "out_perc":
                // Repeated progress values are not broadcast again.
                if(status.equals(lastStatus)== false) {
                    lastStatus = status;
                    broadcastToUi(name, status);
                    status = "[Sending "+ status + "]   " + getStatusText();
                }
                break;
            case "update_notification":
                // For example, connState 2 with counts 5 and 7 gives "[Connected]    Send: 5
                // Received: 7".
                if(connState == ServiceState.CONNECTING.getCode()) status = "Connecting";
                else if (connState == ServiceState.NO_WIFI.getCode()) status = "Wi-Fi OFF";
                else if (connState == ServiceState.IN_RANGE.getCode()) status = "Connected";
                else if (connState == ServiceState.AWAIT.getCode()) status = "Awaiting";
                else status = "";
                status = "[" + status + "]" + "   " + getStatusText();
                makeNoti = true;
                break;
            case "item_in_info":
                if(status.equals(lastStatus)== false) {
                    lastStatus = status;
                    broadcastToUi(name, status);
                    int fCount = status.split(",").length;
                }
                break;
        }
        // Only the expiry message and status updates are shown in the notification.
        if (makeNoti && settings.bShowNotification == true) {
            showNotification(status);
        }
    }
    /**
     * onCreate calls this before it checks the settings, so the service is already in the
     * foreground even on the path where it then stops itself. From API 26 a channel is needed and
     * the ongoing notification carries no text; older versions show the counts. From API 33 the
     * data-sync foreground type is passed.
     */
    public void startForegroundNotification(){
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        final String CHANNEL_ID = "PAW_NOTIFY_CHANNEL_ID0";
        final String CHANNEL_NAME = "MobileSync App";

        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing( true)
                    .setSmallIcon(R.drawable.p2p_ic_launcher_small)
                    .setPriority(1)
                    .setCategory("service")
                    .setContentIntent(pi)
                    .build();
        }else{
            // 8 oreo below
            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.p2p_ic_launcher_small)
                    .setContentTitle(CHANNEL_NAME)
                    .setContentText(Html.fromHtml(getStatusText(), Html.FROM_HTML_MODE_LEGACY))
                    .setColor(Color.rgb(255, 131, 93))
                    .setContentIntent(pi)
                    .build();
        }

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
                startForeground(2016, notification);
            else startForeground(2016, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    /**
     * Each broadcast carries a single extra whose key is the status name. Local broadcasts stay
     * inside this app's process.
     */
    public void broadcastToUi(String key, String data){
        try {
            Intent intent = new Intent("com.bridevan.paw.receive_broadcast");
            intent.putExtra(key, data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch (Exception e){}
    }
    /**
     * If nothing is connected or no UI is bound in the foreground, a background thread closes both
     * sessions and stops the service. Otherwise the service keeps running and only reports
     * "disconnect_from_mss" to the UI, which is expected to act on it.
     */
    public void disconnect() {

        if (!connected || !isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        stopped = Boolean.TRUE;
                        connected = Boolean.FALSE;
                        if (firstSession != null) {
                            firstSession.stopped = true;
                            firstSession.connectThread.interrupt();
                            firstSession.interruptHeartbeat();
                            firstSession.closeStreams();
                            firstSession = null;
                        }
                        if (secondSession != null) {
                            secondSession.stopped = true;
                            secondSession.connectThread.interrupt();
                            secondSession.interruptHeartbeat();
                            secondSession.closeStreams();
                            secondSession = null;
                        }
                        if (pawComm != null) {
                            pawComm.interruptMonitor();
                        }
                        stopMainThread();
                    } catch (Exception e) {
                    }
                }
            }.start();
            Log.e("Disconnect", "MSS request disconnect. Service only.");

        } else {
            onStatus("connect_status", "disconnect_from_mss");
            Log.e("Disconnect", "MSS request disconnect. MainActivity and service.");
        }
    }
    /**
     * Tears down both sessions and stops the main loop, the poll and the refresh threads, then
     * starts them again with a fresh StationConnection.
     */
    public void reconnect() {
        Log.e("Reconnect", "MSS request reconnect.");
        new Thread() {
            @Override
            public void run() {
                try {
                    stopped = Boolean.TRUE;
                    connected = Boolean.FALSE;
                    if (firstSession != null) {
                        firstSession.stopped = true;
                        firstSession.connectThread.interrupt();
                        firstSession.interruptHeartbeat();
                        firstSession.closeStreams();
                        firstSession = null;
                    }
                    if (secondSession != null) {
                        secondSession.stopped = true;
                        secondSession.connectThread.interrupt();
                        secondSession.interruptHeartbeat();
                        secondSession.closeStreams();
                        secondSession = null;
                    }
                    if (pawComm != null) {
                        pawComm.interruptMonitor();
                    }

                    // The interrupts cut the old threads' sleeps short, so they see stopped and
                    // leave their loops.
                    mainThread.interrupt();
                    refreshThread.interrupt();
                    pollThread.interrupt();
                    int count = 0;
                    // Waits at most 80 × 100 ms = 8 seconds for the old connection to stop. If it
                    // is still running after that, nothing is restarted and stopped stays TRUE.
                    while (pawComm.running == true && count < 80) {
                        try {
                            sleep(100);
                            count++;
                            Log.e("Reconnect", "MSS request reconnect...."+ count);
                        } catch (InterruptedException e) {
                        }
                    }
                    if (pawComm.running == false) {
                        // The old threads end on the stop before it is cleared, so none runs twice.
                        mainThread.join();
                        refreshThread.join();
                        pollThread.join();
                        stopped = Boolean.FALSE;
                        configured = false;
                        // A new StationConnection is used so that no state from the old one
                        // carries over. The permission thread is not rerun, so contacts and SMS
                        // data and the receivers stay as they were.
                        pawComm = new StationConnection();
                        synchronized (reconnectLock) { reconnecting = false; }
                        // startPollFileThread appends one more list per folder to folderLists on
                        // each call.
                        startPollFileThread();
                        startRefreshThread();
                        mainThread = new Thread(mainLoop);
                        mainThread.start();
                    }
                } catch (Exception e) {
                }
                // Runs on every exit of this thread, including timeout and exceptions.
                synchronized (reconnectLock) { reconnecting = false; }
            }
        }.start();
    }

    /**
     * Registers once while the field is set. It is registered as not exported; below API 33 a
     * signature permission that only this app holds keeps other apps out.
     */
    public void registerNlsReceiver(){
        try {
            if (pawOpReceiver == null) {
                pawOpReceiver = new PawOpReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.bridevan.paw.nls2ms");
                // From API 33 the not-exported flag is passed directly to registerReceiver.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(pawOpReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(pawOpReceiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
            }
        }catch (Exception e){}
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A fresh bind marks the client as present and clears the tracker's state.
        bound = Boolean.TRUE;
        lifecycleCallbacks.reset();
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after it is killed. The start intent is not read.
        return START_STICKY;
    }
    /**
     * Maps Wi-Fi state changes onto connState. When Wi-Fi becomes enabled, the main thread is
     * interrupted so that its one-second network wait ends at once.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            switch(wifiState) {
                case WifiManager.WIFI_STATE_ENABLING:
                    connState = ServiceState.CONNECTING.getCode();
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    settings.AddLog("PAW_SERVICE", "WIFI ready1");
                    connState = ServiceState.CONNECTING.getCode();
                    // A budget already worn down, such as 2, goes back to 6, so the main loop gets
                    // the full six seconds to see the new network.
                    if(wifiRetries < 6) {
                        settings.AddLog("PAW_SERVICE", "WIFI retry reset");
                        wifiRetries = 6;
                    }
                    if(mainThread != null){
                        try{
                            synchronized (mainLock) {
                                mainThread.interrupt();
                            }
                        }catch (Exception e){}
                    }
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    connState = ServiceState.NO_WIFI.getCode();
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    settings.AddLog("PAW_SERVICE", "WIFI not ready1");
                    connState = ServiceState.NO_WIFI.getCode();
                    break;
            }
        }
    };
    /**
     * The station id is required only in BY_STATION_ID mode and the ip only in BY_STATION_IP mode.
     * The password and friendly name are always required. For example, BY_STATION_IP with ip and
     * password set but an empty friendly name ends in stopSelf.
     */
    @Override
    public void onCreate() {
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        settings= new Settings(this);
        settings.SetService(this);
        settings.ReloadAll();
        settings.CreateAppPubFolderIfNotExists();
        sentCounter = settings.itemStore;
        receivedCounter = settings.folderDao;

        wifiHelper = new StorageFileHelper(this);
        wifiHelper.settings = settings;

        startForegroundNotification();


        Settings.EConnectionMode mode = settings.eConnectMode;
        settings.applyMode(mode);
        if((settings.eStationConnectMethodForService != Settings.EStationConnectionMethod.BY_STATION_ID || settings.aoConnProfile[settings.iCurrentConnProfileId].szStationId.isEmpty() ==false)
        && (settings.eStationConnectMethodForService != Settings.EStationConnectionMethod.BY_STATION_IP || settings.aoConnProfile[settings.iCurrentConnProfileId].szStationIp.isEmpty() ==false)
        && settings.aoConnProfile[settings.iCurrentConnProfileId].szPwd.isEmpty() == false){
            if (settings.szFriendlyName.isEmpty() == false) {
                connector = new FileWatcher(settings);
                connector.loadLists();
                fileWatcher = new com.bridevan.paw.EntryList();
                startPermissionThread();
                startPollFileThread();
                startRefreshThread();
                // After a one-second delay, takes the wake lock and loops until stopped. Each pass
                // marks CONNECTING, reloads the connector's lists, waits up to six seconds for
                // network and calls connectAndServe. Failures and a missing network are reported
                // as "fail" before the next pass.
                mainLoop = new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(1 * 1000);
                        } catch (InterruptedException e) {
                        }
                        if (bound == false) {
                            connector.reset();
                        }
                        acquireWakeLock();
                        do {
                            connState = ServiceState.CONNECTING.getCode();
                            onStatus("update_notification", "");
                            connector.loadLists();
                            wifiRetries = 6;
                            // Without network this gives six one-second waits, counting
                            // wifiRetries from 6 down to 0, before giving up for this pass. If the
                            // network appears on the third check, the loop breaks at once.
                            do {
                                if (wifiRetries > 0) {
                                    if (StorageFileHelper.isNetworkAvailable(MyService.this) == false) {
                                        // A stop during the wait ends it early, and the check
                                        // below then skips connecting.
                                        if (stopped) break;
                                        connState = ServiceState.NO_WIFI.getCode();
                                        try {
                                            Thread.sleep(1 * 1000);
                                        } catch (InterruptedException e) {
                                            settings.AddLog("PAW_SERVICE", "iWifiRetry int");
                                        }
                                        wifiRetries--;
                                        settings.AddLog("PAW_SERVICE", "iWifiRetry" + String.valueOf(wifiRetries));
                                    } else {
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            } while (true);
                            wifiRetries = 6;
                            if (StorageFileHelper.isNetworkAvailable(MyService.this) && stopped == false) {
                                settings.AddLog("PAW_SERVICE", "WIFI ready0");
                                connState = ServiceState.CONNECTING.getCode();
                                try {
                                    fileWatcher.clearEntries();
                                    fileWatcher.addEntry(settings.aoConnProfile[settings.iCurrentConnProfileId].szStationIp, settings.aoConnProfile[settings.iCurrentConnProfileId].szPort);
                                    // Created only if null, so later passes reuse the same
                                    // connection object until reconnect replaces it.
                                    if (pawComm == null) pawComm = new StationConnection();
                                    settings.AddLog("PAW_SERVICE", "PawComm");

                                    pawComm.connectAndServe(MyService.this, settings, wifiHelper, fileWatcher, connector);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    connState = ServiceState.CONNECTING.getCode();
                                    onStatus("connect_status", "fail");
                                    onStatus("update_notification", "");
                                }
                            } else {
                                settings.AddLog("PAW_SERVICE", "No wifi");
                                connState = ServiceState.NO_WIFI.getCode();
                                onStatus("connect_status", "fail");
                                onStatus("update_notification", "");
                            }
                            // Checked again after connectAndServe returns, so a network lost
                            // during the session is shown as Wi-Fi OFF.
                            if (StorageFileHelper.isNetworkAvailable(MyService.this) == false) {
                                connState = ServiceState.NO_WIFI.getCode();
                                onStatus("connect_status", "fail");
                                onStatus("update_notification", "");
                                settings.AddLog("PAW_SERVICE", "No wifi1");
                            }
                        } while (stopped == false);
                        // Reached only once stopped is set, so the refresh thread stops polling.
                        connected = Boolean.FALSE;
                        settings.AddLog("PAW_SERVICE", "Service main thread exit");
                    }
                };
                mainThread = new Thread(mainLoop);
                mainThread.start();
                // Wi-Fi state changes are watched only when the main loop exists to be
                // interrupted.
                registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                settings.bAllowPhoneCall = false;
                shutdownReceiver = new BroadcastReceiverOnShutDown();
                registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
                super.onCreate();
                return;
            }
        }
        // Reached when the settings lack required station fields or a friendly name; no threads or
        // receivers have been started.
        settings.AddLog("PAW_SERVICE", "service stopSelf due to no MobileSync Station connection information");
        stopForeground(2);
        stopSelf();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        bound = Boolean.FALSE;
        super.onUnbind(intent);
        // Returning true makes the system call onRebind rather than onBind for the next client.
        return true;
    }
    @Override
    public void onRebind(Intent intent) {
        settings.AddLog("PAW_SERVICE", "onRebind");
        bound = Boolean.TRUE;

        // Lets a returning UI cut short the main thread's current wait, but only when
        // interruptOnRebind has been enabled.
        if(interruptOnRebind) {
            try {
                synchronized (mainLock) {
                    mainThread.interrupt();
                }
            } catch (Exception e) {
            }
        }
        super.onRebind(intent);
    }
    @Override
    public void onDestroy() {
        // Repeats the teardown even when it already ran; the swallowed exceptions there absorb the
        // repeat.
        stopMainThread();
        super.onDestroy();
    }
    public void notifyNlsDisconnected(){
        // A global broadcast telling listeners for this action that the connection flag is "0".
        Intent intent = new Intent("com.bridevan.paw.ms2nls");
        intent.putExtra("szMssConnected", "0");
        sendBroadcast(intent);
    }
    /**
     * Waits at most timeoutMillis for the main loop to end; by Thread.join, 0 means wait without
     * limit.
     */
    public void waitForMainThread(final int timeoutMillis) {
        if(mainThread != null) {
            try {
                mainThread.join(timeoutMillis);
            } catch (Exception ex) {}
        }
    }
    /**
     * Takes the NotificationInfo parcel under "PawOpEvent" from the intent and queues it.
     * secondSession is interrupted even when the intent carried no event.
     */
    public class PawOpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            NotificationInfo notiInfo = b != null ? (NotificationInfo) b.getParcelable("PawOpEvent") : null;
            if(notiInfo != null) {
                synchronized (eventLock) {
                    eventQueue.add(notiInfo);
                }
            }

            try{
                secondSession.connectThread.interrupt();
            }catch (Exception e){}

        }
    };

}
