/*
 * Runs a direct Wi-Fi link to a desktop station: it starts a local-only hotspot, waits for the
 * station on a control socket, and exchanges framed packets to upload queued files, create folders
 * and download files. The control thread started in startDirectServer reads bytes and rebuilds
 * whole frames in readBuffer, with leftover carrying partial or surplus bytes. It then calls
 * handlePacket, which dispatches on the type byte and sends the next request; file bodies go over
 * a second server socket that sendFile and receiveFile open on first use. Every frame is prefix
 * byte -16, a two-byte big-endian total length, a type byte, the payload and a closing 13. A
 * monitor thread shares ackReceived with the reader and transfer loops under lock and closes the
 * sockets when a full sleep passes without it being cleared.
 */
package com.bridevan.paw;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance owns the hotspot reservation, both server sockets, the accepted sockets and all
 * per-transfer state; the send and handle methods write the shared txBuffer and readBuffer fields,
 * so they are driven from the control thread.
 */
public class DirectModeComm {
    private Context context;
    /**
     * Link progress; the shown code assigns only DM_DISCONNECTED, DM_WAIT_FOR_CONNECT and
     * DM_CONNECTED.
     */
    public enum DirectModeState {
        DM_DISCONNECTED(0),
        DM_WAIT_FOR_CONNECT(1),
        DM_CONNECTED(2),
        DM_SENDING(3),
        DM_RECEIVING(4);
        private final int code;
        private DirectModeState(int c) {code = c;}
    }

    public DirectModeState state = DirectModeState.DM_DISCONNECTED;
    /**
     * Manufacturer and model joined by one space, sent as the first encoded segment of the device
     * name packet.
     */
    public static String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

    private Settings settings;
    private StorageFileHelper protocol;
    private MainActivity activity = null;
    private FileWatcher session = null;

    private WifiManager wifiManager = null;
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    private ServerSocket serverSocket = null;
    private ServerSocket fileServerSocket = null;
    private Socket socket = null;
    private Socket fileSocket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    /**
     * Each send method allocates a fresh array sized exactly to its frame and writes it in one
     * call.
     */
    private byte[] txBuffer;
    private FileOutputStream tempFileStream = null;
    private File tempFile = null;
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Number of valid bytes at the start of readBuffer; after merging leftover it can exceed what
     * a single read returned.
     */
    private int readCount = 0;
    /**
     * Total frame length taken from bytes 1-2 of the frame being handled; handlePacket uses it to
     * tell a 7-byte heartbeat ack apart.
     */
    private int packetLength = 0;
    /**
     * Starts at 8 KiB but is replaced by the leftover array whenever the merged bytes no longer
     * fit.
     */
    private byte[] readBuffer = new byte[8192];
    /**
     * Bytes not yet consumed: either an incomplete frame waiting for more input or the tail left
     * after a complete frame; null when there is nothing pending.
     */
    private byte[] leftover = null;
    /**
     * Set when the buffer holds an incomplete frame, so the frame loop breaks back to another
     * socket read.
     */
    Boolean needMore = false;
    private StationConnection.PacketType currentCommand = StationConnection.PacketType.IDLE;
    private TransferItemStore fileQueue = null;
    private FolderTransferDao folderCache = null;
    public PopupDirectMode views = null;
    public PawItem currentItem = null;
    public int retryCount = 0;
    private Thread commThread = null;
    public boolean stopped = false;
    /**
     * Maps a folder id to its FolderEntry2, whose subFolders list is consumed one entry per
     * CREATE_FOLDER packet.
     */
    private Map folderMap = null;
    /**
     * Id of the folder whose subfolders are being created; -1 means none is in progress.
     */
    private Long currentFolderId = -1L;
    private int pendingId = -1;
    private Thread monitorThread = null;
    /**
     * Liveness flag: the monitor sets it to true before each sleep, and every socket read or
     * transfer progress step sets it back to false; if it is still true after the sleep, the link
     * is dropped.
     */
    private boolean ackReceived = false;
    private final Object lock = new Object();

    /**
     * The context is cast to MainActivity, so passing any other Context throws ClassCastException
     * here.
     */
    public DirectModeComm(Context c, Settings s, StorageFileHelper p, FileWatcher f) {
        context = c;
        activity = (MainActivity) c;
        session = f;
        settings = s;
        protocol = p;
    }

    private int fileCount;
    private String currentPath = "";

    /**
     * Closing the reservation releases the local-only hotspot; any exception is ignored so
     * teardown can go on.
     */
    private void closeReservation() {
        try {
            if (hotspotReservation!=null) hotspotReservation.close();
        } catch (Exception e) {}
    }

    /**
     * Example: the monitor sets ackReceived at time 0 and sleeps 8000 ms; a read at 3 s clears it,
     * so the next round starts; if nothing arrives, it is still true at 8 s and closeSockets makes
     * the control thread's blocked read throw, which runs its finally teardown. An interrupt from
     * stopCommunication ends the loop through InterruptedException.
     */
    private void startMonitor() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        synchronized (lock) {
                            ackReceived = true;
                        }
                        Thread.sleep(8000);
                        // nothing received from the station meanwhile: drop the connection
                        if (ackReceived) {
                            closeSockets();
                            break;
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e1) {
                        break;
                    }
                }
                Log.e("PAW_COM", "Exit thread tMonitorStationACK");
            }
        });
        monitorThread.start();
    }

    /**
     * Runs when the current item belongs to a folder (lastUsed > 0). The first time a folder id is
     * seen, its entry is loaded, its subFolders list filled, the entry cached and the first
     * CREATE_FOLDER sent; later ACK_CREATE_FOLDER replies send the rest and then the upload
     * request. A cached folder, or an entry without a path, goes straight to the upload request.
     */
    private void prepareFolder() {
        if (folderMap==null) folderMap = new HashMap();
        if (!folderMap.containsKey(currentItem.lastUsed)) {
            FolderEntry2 e = folderCache.findById(currentItem.lastUsed);
            if (e.path != null) {
                settings.FolderListAllFolders(e.subFolders, e.path, e.includeSubFolder);
                folderMap.put(e.id, e);
                currentFolderId = e.id;
                sendCreateFolder();
            } else {
                sendUploadRequest();
            }
        } else {
            sendUploadRequest();
        }
    }

    /**
     * Swaps the direct-mode panel for the failure panel; used when the hotspot cannot start.
     */
    private void showIdleView() {
        views.layoutDirectMode.setVisibility(View.GONE);
        views.layoutDmFail.setVisibility(View.VISIBLE);
    }

    /**
     * Appends the first readCount bytes of readBuffer to leftover, creating it when null; e.g. 3
     * pending bytes plus readCount 4 give a 7-byte leftover.
     */
    private void appendReadBuffer() {
        if (leftover==null) {
            leftover = new byte[readCount];
            System.arraycopy(readBuffer, 0, leftover, 0, readCount);
        } else {
            int ln = leftover.length;
            leftover = Arrays.copyOf(leftover, leftover.length + readCount);
            System.arraycopy(readBuffer, 0, leftover, ln, readCount);
        }
    }

    /**
     * Precondition: readBuffer holds one complete frame starting at index 0 and packetLength is
     * set. Dispatches on the type byte at index 3 and sends the follow-up request itself. Any
     * exception is swallowed, so a failing branch just sends no reply.
     */
    private void handlePacket() {
        int i = 0;
        try {
            // The challenge was accepted: report the connection to the GUI and answer with the
            // device description.
            if (readBuffer[3] == StationConnection.PacketType.ACK_CHALLENGE_STATION_ID_PWD.getCode()) {
                Log.e("PAW_DM", "ACK_CHALLENGE_STATION_ID_PWD");
                activity.GuiDirectModeConnected();
                sendDeviceName();
            } else if (readBuffer[3] == StationConnection.PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() ||
                    readBuffer[3] == StationConnection.PacketType.ACK_CLIENT_HEARTBEAT.getCode()) {
                // license info comes with the friendly name ack and with 7-byte heartbeat acks
                if (readBuffer[3] == StationConnection.PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() ||
                        (readBuffer[3] == StationConnection.PacketType.ACK_CLIENT_HEARTBEAT.getCode() && packetLength == 7)) {
                    // Byte 4 carries the license mode and byte 5 the device table row index; both
                    // are stored in settings before being checked.
                    settings.iLicenseMode = readBuffer[4];
                    settings.iStationDeviceTableRowIndex = readBuffer[5];

                    Log.e("PAW_DM", "iLicenseMode=" + String.valueOf(readBuffer[4]));
                    Log.e("PAW_DM", "iStationDeviceTableRowIndex=" + String.valueOf(readBuffer[5]));
                    // Any mode other than 2 together with a row index above 0 shows a message and
                    // ends the session on the UI thread; the return skips the queue handling
                    // below.
                    if (settings.iLicenseMode!=2 && settings.iStationDeviceTableRowIndex > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.txtFailConnect.setText("We are sorry that only one mobile device is supported when running MobileSync Station for Windows in Free version.");
                                activity.txtFailConnect.setVisibility(View.VISIBLE);
                                stopCommunication();
                                activity.GuiDirectModeDisconnected();
                            }
                        });
                        return;
                    }
                }

                // The monitor is started once per session, on the first name or heartbeat ack; the
                // control thread's finally clears monitorThread so the next session starts a new
                // one.
                if (monitorThread==null) {
                    startMonitor();
                }
                // Scans at most fileCount entries for the first whose file still exists or which
                // is the empty-folder marker, deleting stale entries from the queue on the way;
                // e.g. with 3 items where the first file is gone, the first is deleted and the
                // second becomes currentItem.
                fileCount = fileQueue.countItems(true);
                if (fileCount > 0) {
                    currentItem = null;
                    PawItem e;
                    i = 0;
                    while (i < fileCount) {
                        e = fileQueue.nextItem(false);
                        if (e.uri.equals("msa_p2p_empty_folder_dummy_file") || new File(e.uri).exists()) {
                            currentItem = e;
                            break;
                        } else {
                            fileQueue.deleteById(e.rowId);
                        }
                        ++i;
                    }
                    // Nothing uploadable remains, so the station is asked whether it has files for
                    // the device instead.
                    if (currentItem==null) {
                        askForNewFiles();
                    } else {
                        // A positive lastUsed is the item's folder id, which may need folders
                        // created on the station before the upload request.
                        retryCount = 0;
                        if (currentItem.lastUsed > 0) {
                            prepareFolder();
                        } else {
                            sendUploadRequest();
                        }
                    }
                } else {
                    // Queue is empty: clear the previous item once and refresh the GUI, then poll
                    // the station for files.
                    if (currentItem !=null) {
                        currentItem = null;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.ThreadRunGuiUpdateNextItem(false, true, true);
                            }
                        });
                    }
                    askForNewFiles();
                }
            } else if (readBuffer[3] == StationConnection.PacketType.ACK_CLIENT_ASK_ANY_NEW_FILES_FROM_STATION.getCode()) {
                // The 4-byte count at offset 4 chooses the branch: 0 sends a heartbeat (after
                // sendHeartbeat's 3-second sleep on this thread), anything else asks the station
                // to start a download.
                i = protocol.readInt(readBuffer, 4, true);
                if (i==0) {
                    // A positive index means a download was recorded in session state; it is reset
                    // and the GUI refreshed once before idling.
                    if (session.state.index >0) {
                        session.state.reset();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.ThreadRunGuiUpdateNextItem(false, true, true);
                            }
                        });
                    }
                    sendHeartbeat();
                } else {
                    retryCount = 0;
                    sendReadyDownload();
                }
            } else if (readBuffer[3] == StationConnection.PacketType.ACK_REQUEST_UPLOAD_FILE_ID.getCode()) {
                // The station accepted the upload request, so the body is streamed over the file
                // socket before any further control frame is read.
                if (currentItem != null) {
                    boolean b = sendFile();
                    if (b) {
                        // On success the item leaves the queue. The activity is told only while
                        // its popup is in READY_TO_SEND; for a folder item that happens only once
                        // the folder has no queued items left, and the folder cache entry is
                        // deleted too.
                        fileQueue.deleteById(currentItem.rowId);
                        if (activity.ePopupState== MainActivity.PopupState.READY_TO_SEND) {
                            // A separate copy is handed to the activity so it keeps the sent
                            // item's values whatever later happens to currentItem.
                            PawItem thisItem = new PawItem();
                            thisItem.rowId = currentItem.rowId;
                            thisItem.lastUsed = currentItem.lastUsed;
                            thisItem.checked = currentItem.checked;
                            thisItem.uri = currentItem.uri;
                            if (thisItem.lastUsed > 0) {
                                if (fileQueue.countInFolder(currentItem.lastUsed) == 0) {
                                    folderCache.deleteById(currentItem.lastUsed);
                                    activity.DmItemSent(thisItem);
                                }
                            } else {
                                activity.DmItemSent(thisItem);
                            }
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.ThreadRunGuiUpdateNextItem(false, true, true);
                            }
                        });
                    } else {
                        // A failed transfer closes every socket; the control thread's next read
                        // then throws and its finally tears the session down.
                        closeSockets();
                    }
                }
            } else if (readBuffer[3] == StationConnection.PacketType.ACK_CONNECTION_CLOSE.getCode()) {
            } else if (readBuffer[3] == StationConnection.PacketType.ACK_CREATE_FOLDER.getCode()) {
                // Each ack for a created folder sends the next pending subfolder; when none
                // remain, the upload request follows. A return of 0 means the item was the
                // empty-folder marker, which has no body, so it is removed from the queue together
                // with its folder entry.
                if (folderMap!=null) {
                    FolderEntry2 e = (FolderEntry2) folderMap.get(currentFolderId);
                    if (e!=null) {
                        if (e.subFolders.size() > 0) { // more sub folders to create
                            sendCreateFolder();
                        } else {
                            currentFolderId = -1L;
                            i = sendUploadRequest();
                            if (i==0) {
                                fileQueue.deleteById(currentItem.rowId);
                                folderCache.deleteById(currentItem.lastUsed);
                                currentItem = null;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.ThreadRunGuiUpdateNextItem(false, true, true);
                                    }
                                });
                            }
                        }
                    }
                }
            } else if (readBuffer[3] == StationConnection.PacketType.CLIENT_DOWNLOAD_FILE_INFO.getCode()) {
                // The station announces a file: its header fills session.state, then the body is
                // received on the file socket; success polls for the next file, failure drops the
                // link.
                handleFileInfo();
                boolean b = receiveFile();
                if (b) askForNewFiles();
                else closeSockets();
            } else if (readBuffer[3] == StationConnection.PacketType.CREATE_FOLDER.getCode()) {
                // The station asks for a folder to be created locally; handleCreateFolder always
                // replies with an ack.
                handleCreateFolder();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits on both / and \ and reports whether any segment is exactly ".."; e.g. "a/../b" and
     * "..\\x" give true, "a..b" and null give false.
     */
    private static boolean hasParentSegment(String p) {
        if (p == null) return false;
        for (String s : p.split("[/\\\\]")) {
            if (s.equals("..")) return true;
        }
        return false;
    }

    private boolean receiveFile() {
        // For expireDays > 0 the name holds a relative path, so both it and the final name are
        // checked; otherwise only the file name in path is.
        if (hasParentSegment(session.state.path) ||
                (session.state.expireDays > 0 && hasParentSegment(session.state.name))) {
            return false;
        }
        // The file server socket is opened on first use and kept, with its accepted socket, for
        // later files until closeSockets; accept blocks this thread up to 15 seconds and a timeout
        // returns false.
        if (fileServerSocket==null) {
            try {
                fileServerSocket = new ServerSocket(63223);
                fileServerSocket.setSoTimeout(15*1000);
                fileSocket = fileServerSocket.accept();
            } catch (Exception e) {
                return false;
            }
        }
        if (fileSocket == null) return false;
        try {
            if (fileSocket.isConnected()) {
                try {
                    if (session.state.expireDays > 0) {
                        // extension holds the full target path, so the temporary file is created
                        // in the folder the file will end up in.
                        tempFile = File.createTempFile("PAW_COM", null, new File(session.state.extension).getParentFile());
                    }
                    else {
                        // Files without a relative path go to the download folder.
                        tempFile = File.createTempFile("PAW_COM", null, new File(settings.szDownloadFolderPath));
                    }

                } catch (Exception ignored) { }
                // Body bytes are written to a temporary name first, so an interrupted transfer
                // never leaves a partial file under the real name.
                tempFileStream = new FileOutputStream(tempFile);
                inStream = fileSocket.getInputStream();
                boolean b = receiveFileData(inStream, tempFileStream, session.state);
                if (b) {
                    tempFileStream.close();
                    if (tempFile.exists()) {
                        // The temporary file is renamed inside its own folder to state.path, which
                        // handleFileInfo set to the final name component.
                        File f = new File(tempFile.getParent(), session.state.path);
                        tempFile.renameTo(f);
                        Log.e("MSA_P2P", "received:" + f.getAbsolutePath());
                    }
                } else {
                    if (tempFile.exists()) {
                        try {
                            tempFileStream.close();
                            tempFile.delete();
                        } catch (Exception ignored) { }
                    }
                    return false;
                }
            }
            return true;
        } catch (IOException ex) {
            // An I/O error closes and deletes the temporary file and falls through to return
            // false.
            if (tempFile.exists()) {
                try {
                    tempFileStream.close();
                    tempFile.delete();
                } catch (Exception ignored) { }
            }
        }
        return false;
    }
    /**
     * Uses the same lazily opened file socket as receiveFile. The queued path is opened through
     * the content resolver as a file Uri, the item is marked checked, and the stream is closed in
     * the finally whatever sendFileData returns; any exception gives false.
     */
    private boolean sendFile() {
        if (fileServerSocket == null) {
            try {
                fileServerSocket = new ServerSocket(63223);
                fileServerSocket.setSoTimeout(15000);
                fileSocket = fileServerSocket.accept();
            } catch (Exception e) {
                return false;
            }
        }
        if (fileSocket != null) {
            try {
                if (fileSocket.isConnected()) {
                    outStream = fileSocket.getOutputStream();
                    inStream = null;
                    File f = new File(currentItem.uri);
                    if (f.length() < 0) return false;
                    try {
                        inStream = activity.getContentResolver().openInputStream(Uri.fromFile(f));
                        currentItem.checked = true;
                        try {
                            return sendFileData(inStream, outStream);
                        } finally {
                            inStream.close();
                        }
                    } catch (Exception ex) {
                        Log.d("MSA_P2P", ex.toString());
                    }
                }
            } catch (IOException ioEx) {
                Log.e("MSA_P2P", ioEx.getMessage());
            }
        }
        return false;
    }

    /**
     * Touches views, so it runs on the thread of the hotspot callback; the cancel button stays
     * enabled until a station connects. The control thread waits on the control port, then sends
     * the challenge and loops reading and framing packets until end of stream, an exception or a
     * close.
     */
    private void startDirectServer(String name, String pwd) {
        views.layoutDmFail.setVisibility(View.GONE);
        views.layoutDirectMode.setVisibility(View.VISIBLE);
        views.txtDmFriendlyName.setText(name);
        views.txtDmConnectPwd.setText(pwd);
        views.cmdCancel.setTextColor(context.getResources().getColor(R.color.colorWhite));
        views.cmdCancel.setEnabled(true);
        state = DirectModeState.DM_WAIT_FOR_CONNECT;
        commThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fileQueue = settings.itemStore;
                    folderCache = settings.folderDao;
                    retryCount = 0;
                    socket = null;
                    // A timeout of 0 makes accept wait indefinitely; closing the server socket is
                    // what ends that wait early.
                    serverSocket = new ServerSocket(63222);
                    serverSocket.setSoTimeout(0);
                    socket = serverSocket.accept();
                } catch (Exception ee){
                    // accept failed
                    state = DirectModeState.DM_DISCONNECTED;
                    return;
                }
                try {
                    views.GuiDisableCancelButton();
                    state = DirectModeState.DM_CONNECTED;
                    // Once connected the device speaks first with the challenge; every later step
                    // is driven by the station's replies.
                    input = new DataInputStream(socket.getInputStream());
                    output = new DataOutputStream(socket.getOutputStream());
                    sendChallenge();

                    while (true) {
                        // End of stream (-1) ends the session; otherwise readCount bytes were
                        // placed at the start of readBuffer.
                        if ((readCount = input.read(readBuffer))==-1) break;
                        // When stopped with no download named in session state, a CONNECTION_CLOSE
                        // is sent and the loop ends; while a download is named, only
                        // ACK_CONNECTION_CLOSE is sent and reading goes on.
                        if (stopped) {
                            if (session.state.path.equals("")) {
                                sendConnectionClose();
                                break;
                            } else {
                                sendCommand(StationConnection.PacketType.ACK_CONNECTION_CLOSE);
                            }
                        }

                        // Any bytes from the station count as a sign of life for the monitor.
                        synchronized (lock) {
                            ackReceived = false;
                        }

                        // Pending bytes go in front of the new ones; e.g. 3 pending bytes plus a
                        // 10-byte read become a 13-byte run, copied back into readBuffer when it
                        // fits, otherwise the merged array becomes readBuffer.
                        if (leftover != null) {
                            int ln = leftover.length;
                            leftover = Arrays.copyOf(leftover, leftover.length + readCount);
                            System.arraycopy(readBuffer, 0, leftover, ln, readCount);
                            if (readBuffer.length < leftover.length) {
                                readBuffer = leftover;
                                readCount = readBuffer.length;
                            } else {
                                System.arraycopy(leftover, 0, readBuffer, 0, leftover.length);
                                readCount = leftover.length;
                            }
                            leftover = new byte[0];
                            leftover = null;
                        }

                        boolean closed = false;
                        // Handles every complete frame in the buffer: continue re-examines the
                        // next frame, break goes back to reading.
                        do {
                            // Under 5 bytes even the smallest frame is incomplete, so the bytes
                            // are kept for the next read. A first byte other than -16 drops the
                            // pending bytes, and the loop breaks to read afresh.
                            if (readCount < 5) {
                                // cannot get packet length from byte[1:2], need more bytes
                                appendReadBuffer();
                                needMore = true;
                            } else if (readBuffer[0]!=-16) {
                                // packet must start with prefix
                                leftover = null;
                            } else {
                                // Length is big-endian over bytes 1-2 and counts the whole frame
                                // from prefix to terminator; e.g. 0x00, 0x1A gives 26.
                                packetLength = (readBuffer[1] & 0xFF) * 256 + (readBuffer[2] & 0xFF);
                                // A frame longer than the bytes at hand is parked in leftover
                                // until later reads complete it.
                                if (packetLength > readCount) {
                                    // need more bytes
                                    appendReadBuffer();
                                    needMore = true;
                                } else {
                                    // Bytes after this frame are saved before handling; e.g.
                                    // readCount 12 and packetLength 5 keep the 7 bytes from offset
                                    // 5.
                                    if (packetLength < readCount) {
                                        int leftoverLength = readCount - packetLength;
                                        leftover = new byte[leftoverLength];
                                        System.arraycopy(readBuffer, packetLength, leftover, 0, leftoverLength);
                                    } else {
                                        leftover = null;
                                    }
                                    handlePacket();
                                    // The saved tail is moved to the front of readBuffer so the
                                    // loop can handle it as the next frame.
                                    if (leftover != null) {
                                        if (readBuffer.length < leftover.length) {
                                            readBuffer = leftover;
                                            readCount = readBuffer.length;
                                        } else {
                                            System.arraycopy(leftover, 0, readBuffer, 0, leftover.length);
                                            readCount = leftover.length;
                                        }
                                        leftover = new byte[0];
                                        leftover = null;
                                        // handle the next packet already in the buffer
                                        if (!stopped) continue;
                                    }
                                }
                            }
                            // An incomplete frame was parked, so the inner loop yields to the next
                            // socket read.
                            if (needMore) {needMore = false; break;}
                            // Same stop handling as after each read; closed also ends the outer
                            // read loop.
                            if (stopped) {
                                if (session.state.path.equals("")) {
                                    sendConnectionClose();
                                    closed = true;
                                } else {
                                    sendCommand(StationConnection.PacketType.ACK_CONNECTION_CLOSE);
                                }
                            }
                            break;
                        } while (true);
                        if (closed) break;
                    }
                } catch (Exception e) {
                    Log.e("PAW_COM", "tDirectModeComm exception");
                    e.printStackTrace();
                } finally {
                    // Whatever ends the loop, this tears down sockets, hotspot and threads and
                    // resets the GUI, so a new session starts from scratch.
                    stopped = true;
                    closeSockets();
                    releaseHotspot();
                    stopCommunication();
                    activity.GuiDirectModeDisconnected();
                    monitorThread = null;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.ThreadRunGuiUpdateNextItem(false, true, true);
                        }
                    });
                }
            }
        });
        commThread.start();
    }

    /**
     * Each close is guarded on its own so one failure does not skip the rest; nulling the fields
     * makes sendFile and receiveFile reopen the file server socket next time. Also called from the
     * monitor thread.
     */
    public void closeSockets() {
        try {if (socket != null) {socket.close(); socket = null;}} catch (Exception ignored) {}
        try {if (fileSocket != null) {fileSocket.close(); fileSocket = null;}} catch (Exception ignored) {}
        try {if (serverSocket != null) {serverSocket.close(); serverSocket = null;}} catch (Exception ignored) {}
        try {if (fileServerSocket !=null) {fileServerSocket.close(); fileServerSocket = null;}} catch (Exception ignored) {}
    }
    /**
     * Sleeps 3 seconds on the calling thread before sending; an interrupt while stopped returns
     * without sending, otherwise the heartbeat still goes out.
     */
    public void sendHeartbeat() {
        try {
            Log.e("PAW_DM", "HB0");
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            if (stopped) return;
        }
        Log.e("PAW_DM", "HB1");
        ++retryCount;
        sendCommand(StationConnection.PacketType.CLIENT_HEARTBEAT);
        Log.e("PAW_DM", "HB2");
    }
    public void askForNewFiles() {sendCommand(StationConnection.PacketType.CLIENT_ASK_ANY_NEW_FILES_FROM_STATION);}
    /**
     * Five-byte frame with no payload: prefix, length bytes 0 and 5, type, terminator.
     */
    public void sendConnectionClose() {
        txBuffer = new byte[5];
        settings.AddLog("PAW_COM", "CommTxConnectionClose");
        currentCommand = StationConnection.PacketType.CONNECTION_CLOSE;
        txBuffer[0] = -16;
        // High length byte: (5 - 5 % 256) / 256 = 0; the low byte is 5.
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)currentCommand.getCode();
        txBuffer[txBuffer.length - 1] = 13;
        try {
            output.write(txBuffer);
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Sends the first pending subfolder and removes it from the entry, or the folder path itself
     * when none are pending. Path and name are each encoded with a key index from
     * GetRandomNumber(0, 15), which travels next to them; the folder id is big-endian, as
     * ByteBuffer writes by default. Example: encoded path 10 bytes and name 4 bytes give a 31-byte
     * frame.
     */
    public void sendCreateFolder() {
        if (folderMap==null) return;
        FolderEntry2 e = (FolderEntry2) folderMap.get(currentFolderId);
        if (e==null) return;
        String path = e.path;
        String subFolder = path;
        if (e.subFolders.size() > 0) {
            subFolder = e.subFolders.get(0);
            e.subFolders.remove(0);
        }
        byte[] folderId = ByteBuffer.allocate(8).putLong(e.id).array(); // 8 bytes
        int folderPathKey = settings.GetRandomNumber(0, 15);
        byte[] folderPath = Settings.EncodeTextToArray(path, Settings.aszEncodeLicKey[folderPathKey], 0);
        int folderNameKey = settings.GetRandomNumber(0, 15);
        byte[] folderName = Settings.EncodeTextToArray(subFolder, Settings.aszEncodeLicKey[folderNameKey], 0);
        txBuffer = new byte[1 + 3 + 8 + 1 + 1 + folderPath.length + 1 + 1 + folderName.length + 1]; // prefix, length, type, folder id, path length, path key, path, name length, name key, name, terminator
        currentCommand = StationConnection.PacketType.CREATE_FOLDER;
        txBuffer[0] = -16;
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)currentCommand.getCode();
        System.arraycopy(folderId, 0, txBuffer, 4, folderId.length);
        // Layout: id at 4-11, path length at 12, path key at 13, path from 14, then name length,
        // name key and name; each length is one byte, taken mod 256.
        txBuffer[12] = (byte)(folderPath.length % 256); // length
        txBuffer[13] = (byte)folderPathKey;
        System.arraycopy(folderPath, 0, txBuffer, 14, folderPath.length);
        txBuffer[14 + folderPath.length] = (byte)(folderName.length % 256); // length
        txBuffer[15 + folderPath.length] = (byte)folderNameKey;
        System.arraycopy(folderName, 0, txBuffer, 16 + folderPath.length, folderName.length);
        txBuffer[txBuffer.length - 1] = 13;
        try {
            output.write(txBuffer);
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Alternate entry point; everything starts once the hotspot callback fires.
     */
    public void start2() {
        startHotspot();
    }
    /**
     * Requests a local-only hotspot; callbacks go to a Handler on the calling thread, which
     * therefore needs a Looper. onStarted shows the SSID and pre-shared key and starts the server,
     * onStopped tears the session down, and a SecurityException is ignored, leaving the view as it
     * was.
     */
    public void startHotspot() {
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onFailed(int reason) {
                    showIdleView();
                    super.onFailed(reason);
                }
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    super.onStarted(reservation);
                    hotspotReservation = reservation; // keep the reference to stop the hotspot
                    startDirectServer(hotspotReservation.getWifiConfiguration().SSID, hotspotReservation.getWifiConfiguration().preSharedKey);
                }
                @Override
                public void onStopped() {
                    stopCommunication();
                    releaseHotspot();
                    activity.GuiDirectModeDisconnected();
                    super.onStopped();
                }
            }, new Handler());
        }catch (SecurityException ex) {
        }
    }
    /**
     * Four segments, each a length byte, a key byte and the encoded text, in this order: device
     * info, friendly name, screen string, local address. The screen string is width_height_dpi,
     * e.g. 1080, 2340 and 440 give "1080_2340_440".
     */
    public void sendDeviceName() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int densityDpi = metrics.densityDpi;


        String rName = String.valueOf(w) + "_" + String.valueOf(h) + "_" + String.valueOf(densityDpi);
        int rNameKey = settings.GetRandomNumber(0, 15);
        byte[] rNameSeg = Settings.EncodeTextToArray(rName, Settings.aszEncodeLicKey[rNameKey], 0);
        int deviceInfoKey = settings.GetRandomNumber(0, 15);
        byte[] deviceInfoSeg = Settings.EncodeTextToArray(DirectModeComm.deviceInfo, Settings.aszEncodeLicKey[deviceInfoKey], 0);
        int friendlyNameKey = settings.GetRandomNumber(0, 15);
        byte[] friendlyNameSeg = Settings.EncodeTextToArray(settings.szFriendlyName, Settings.aszEncodeLicKey[friendlyNameKey], 0);
        int mactAddressKey = settings.GetRandomNumber(0, 15);
        byte[] macAddressSeg = Settings.EncodeTextToArray(settings.getLocalAddress(), Settings.aszEncodeLicKey[mactAddressKey], 0);

        // 4 header bytes, 2 bytes per segment for length and key, the segment bytes, and 1
        // terminator.
        int txLength = 4 + 2 + deviceInfoSeg.length + 2 + friendlyNameSeg.length + 2 + rNameSeg.length + 2 + macAddressSeg.length + 1;
        txBuffer = new byte[txLength];
        currentCommand = StationConnection.PacketType.CLIENT_DEVICE_FRIENDLY_NAME;
        txBuffer[0] = -16;
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)currentCommand.getCode();

        txBuffer[4] = (byte)deviceInfoSeg.length;
        txBuffer[5] = (byte)deviceInfoKey;
        System.arraycopy(deviceInfoSeg, 0, txBuffer, 6, deviceInfoSeg.length);
        txBuffer[6 + deviceInfoSeg.length] = (byte)friendlyNameSeg.length;
        txBuffer[7 + deviceInfoSeg.length] = (byte)friendlyNameKey;
        System.arraycopy(friendlyNameSeg, 0, txBuffer, 8 + deviceInfoSeg.length, friendlyNameSeg.length);
        txBuffer[8 + deviceInfoSeg.length + friendlyNameSeg.length] = (byte)rNameSeg.length;
        txBuffer[9 + deviceInfoSeg.length + friendlyNameSeg.length] = (byte)rNameKey;
        System.arraycopy(rNameSeg, 0, txBuffer, 10 + deviceInfoSeg.length + friendlyNameSeg.length, rNameSeg.length);
        txBuffer[10 + deviceInfoSeg.length + friendlyNameSeg.length + rNameSeg.length] = (byte)macAddressSeg.length;
        txBuffer[11 + deviceInfoSeg.length + friendlyNameSeg.length + rNameSeg.length] = (byte)mactAddressKey;
        System.arraycopy(macAddressSeg, 0, txBuffer, 12 + deviceInfoSeg.length + friendlyNameSeg.length + rNameSeg.length, macAddressSeg.length);
        txBuffer[txBuffer.length - 1] = 13;

        try {
            output.write(txBuffer);
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    public void sendReadyDownload() {
        sendCommand(StationConnection.PacketType.READY_DOWNLOAD_FILE);
    }
    /**
     * Payload after the 4 header bytes: size, modified time, the same time again and the folder id
     * (0 outside a folder), each 8 bytes little-endian, then the raw path with no length field.
     * Example: a 20-byte path gives a 57-byte frame. Returns 0 only when the empty-folder marker
     * was written successfully, and 1 in every other case, including a write error.
     */
    public int sendUploadRequest() {
        currentPath = currentItem.uri;
        // The platform default charset is used; the station learns the path length from the frame
        // length.
        byte[] pathStr = currentPath.getBytes();
        int txLength = 1 + 3 + 8 + 8 + 8 + 8 + pathStr.length + 1; // prefix, length, type, file size, modified time, modified time again, folder id, path, terminator
        File file = new File(currentPath);
        // For the empty-folder marker no such file exists, so File gives 0 for both size and time.
        long iFileSize = file.length();
        byte[] pFileSize = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(iFileSize).array();

        long iLwTimestamp = file.lastModified();
        byte[] pLwTimestampBytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(iLwTimestamp).array();

        byte[] creationtimestamp = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(iLwTimestamp).array();

        byte[] iFolderId;
        if (currentItem.lastUsed > 0) {
            iFolderId = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(currentItem.lastUsed).array();
        } else {
            iFolderId = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(0).array();
        }


        txBuffer = new byte[txLength];
        currentCommand = StationConnection.PacketType.REQUEST_UPLOAD_FILE_ID;
        txBuffer[0] = -16;
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)currentCommand.getCode();
        System.arraycopy(pFileSize, 0, txBuffer, 4, pFileSize.length); // 8 bytes
        System.arraycopy(pLwTimestampBytes, 0, txBuffer, 4 + pFileSize.length, pLwTimestampBytes.length); // 8 bytes
        System.arraycopy(creationtimestamp, 0, txBuffer, 4 + pFileSize.length + pLwTimestampBytes.length, creationtimestamp.length); // 8 bytes, same as above
        System.arraycopy(iFolderId, 0, txBuffer, 4 + pFileSize.length + pLwTimestampBytes.length + creationtimestamp.length, iFolderId.length);
        System.arraycopy(pathStr, 0, txBuffer, 4 + pFileSize.length + pLwTimestampBytes.length + creationtimestamp.length + iFolderId.length, pathStr.length);

        txBuffer[txBuffer.length - 1] = 13;

        try {
            output.write(txBuffer);
            output.flush();
            if (currentPath.equals("msa_p2p_empty_folder_dummy_file")) {
                return 0;
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            return 1;
        }
        return 1;
    }

    /**
     * Minimal frame with no payload; write errors are only printed, so callers cannot see them.
     */
    public void sendCommand(StationConnection.PacketType type) {
        // 5 bytes
        txBuffer = new byte[5];
        // 5 bytes: prefix, length high 0 and low 5, type, terminator.
        txBuffer[0] = -16;
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)type.getCode();
        txBuffer[4] = 13;
        try {
            output.write(txBuffer);
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Segments for platform tag, empty app token and version, each as length byte, key byte and
     * encoded bytes, follow a table index byte of 0. A password segment is added only when
     * bProtectPwd is set, otherwise a single zero length byte. Example without password, segments
     * of 6, 0 and 8 bytes: 4+1+1+1+6+1+1+0+1+1+8+2 = 26 bytes.
     */
    public void sendChallenge() {
        String sVersion = "2.71." + String.valueOf(110);
        String sStationIdPwd = settings.szProtectPwd;
        String sPlatform = "__dm__";
        String sAppToken = "";
        int selectedTableIndex = 0;
        byte[] xSeg, zSeg, vUploadSeg, challengePwdSeg;
        int i1;
        int pKey1 = settings.GetRandomNumber(0, 15);
        xSeg = Settings.EncodeTextToArray(sPlatform, Settings.aszEncodeLicKey[pKey1], 0);
        int pKey2 = settings.GetRandomNumber(0, 15);
        zSeg = Settings.EncodeTextToArray(sAppToken, Settings.aszEncodeLicKey[pKey2], 0);
        int pKey3 = settings.GetRandomNumber(0, 15);
        vUploadSeg = Settings.EncodeTextToArray(sVersion, Settings.aszEncodeLicKey[pKey3], 0);
        int pKey4 = settings.GetRandomNumber(0, 15);
        challengePwdSeg = Settings.EncodeTextToArray(sStationIdPwd, Settings.aszEncodeLicKey[pKey4], 0);


        // bytes after the version segment
        if (settings.bProtectPwd) {
            // Password length byte, key byte, encoded password and terminator; the other case is
            // the zero length byte plus terminator, 2 bytes.
            i1 = 1 + 1 + challengePwdSeg.length + 1;
        } else {
            i1 = 2;
        }
        txBuffer = new byte[4 + 1 + 1 + 1 + xSeg.length + 1 + 1 + zSeg.length + 1 + 1 + vUploadSeg.length + i1];
        currentCommand = StationConnection.PacketType.CLIENT_CHALLENGE_STATION_ID_PWD;
        txBuffer[0] = -16;
        txBuffer[1] = (byte)((txBuffer.length - txBuffer.length % 256) / 256);
        txBuffer[2] = (byte)(txBuffer.length % 256);
        txBuffer[3] = (byte)currentCommand.getCode();

        txBuffer[4] = (byte)selectedTableIndex;
        txBuffer[5] = (byte)xSeg.length;
        txBuffer[6] = (byte)pKey1;
        System.arraycopy(xSeg, 0, txBuffer, 7, xSeg.length);
        txBuffer[7 + xSeg.length] = (byte)zSeg.length;
        txBuffer[8 + xSeg.length] = (byte)pKey2;
        System.arraycopy(zSeg, 0, txBuffer, 9 + xSeg.length, zSeg.length);
        txBuffer[9 + xSeg.length + zSeg.length] = (byte)vUploadSeg.length;
        txBuffer[10 + xSeg.length + zSeg.length] = (byte)pKey3;
        System.arraycopy(vUploadSeg, 0, txBuffer, 11 + xSeg.length + zSeg.length, vUploadSeg.length);

        if (settings.bProtectPwd) {
            txBuffer[11 + xSeg.length + zSeg.length + vUploadSeg.length] = (byte)challengePwdSeg.length;
            txBuffer[12 + xSeg.length + zSeg.length + vUploadSeg.length] = (byte)pKey4;
            System.arraycopy(challengePwdSeg, 0, txBuffer, 13 + xSeg.length + zSeg.length + vUploadSeg.length, challengePwdSeg.length);
        } else txBuffer[11 + xSeg.length + zSeg.length + vUploadSeg.length] = 0;

        txBuffer[txBuffer.length - 1] = 13;

        try {
            output.write(txBuffer);
            output.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies 8 KiB chunks until end of stream or until fileSize bytes are written, and succeeds
     * only when fileSize was reached. While this loop runs the control thread reads nothing, so
     * clearing ackReceived at each progress step keeps the monitor from dropping a long upload.
     * Example: fileSize 20000 and 12000 bytes sent show "60%". A fileSize of 0 stops after the
     * first chunk, or at once for an empty stream, and counts as success.
     */
    public boolean sendFileData(InputStream iInputStream, OutputStream iOutputStream) {
        byte[] buffer = new byte[8192];
        long transfered = 0;
        int read;
        long startTime = System.currentTimeMillis();
        long currentTime = startTime;
        double percent, previous=-1;
        try {
            activity.DmGuiNextItemOutDetail(currentItem, "0%");
            synchronized (lock) {
                ackReceived = false;
            }
            while ((read = iInputStream.read(buffer)) != -1) {
                iOutputStream.write(buffer, 0, read);
                transfered += read;
                currentTime = System.currentTimeMillis();
                // Progress is reported at most about once a second and only when the percentage
                // has grown.
                if ((currentTime - startTime) > 1000) {
                    percent = (double)(transfered*100L) / currentItem.fileSize;
                    if (percent>previous) {
                        activity.DmGuiNextItemOutDetail(currentItem, String.valueOf(Math.round(percent)) + "%");
                        previous = percent;
                    }
                    synchronized (lock) {
                        ackReceived = false;
                    }
                    startTime = currentTime;
                }
                // Stops at the declared size even if the stream has more bytes.
                if (transfered >= currentItem.fileSize) break;
            }
        } catch (IOException ex) {
            return false;
        }
        if (transfered >= currentItem.fileSize) {
            activity.DmGuiNextItemOutDetail(currentItem, "100%");
            return true;
        }
        return false;
    }
    /**
     * Mirror of sendFileData for downloads: the expected byte count is state.lastModified, which
     * handleFileInfo fills from the header's 8-byte length. Progress is an integer percent, e.g.
     * 5000 of 20000 bytes gives 25, and success needs at least that count received.
     */
    public boolean receiveFileData(InputStream iInputStream, OutputStream iOutputStream, FileWatcher.FileState state) {
        byte[] buffer = new byte[8192];
        long transfered = 0;
        int read;
        long currentTime, startTime = System.currentTimeMillis();
        double percent, previous = -1;
        try {
            synchronized (lock) {
                ackReceived = false;
            }
            activity.DmGuiNextItemInDetail(state, 0);
            while ((read = iInputStream.read(buffer)) != -1) {
                iOutputStream.write(buffer, 0, read);
                transfered += read;
                currentTime = System.currentTimeMillis();
                if ((currentTime - startTime) > 1000) {
                    percent = (double)(transfered*100L) / state.lastModified;
                    if (percent>previous) {
                        activity.DmGuiNextItemInDetail(state, (int) Math.round(percent));
                        previous = percent;
                    }
                    synchronized (lock) {
                        ackReceived = false;
                    }
                    startTime = currentTime;
                }
                if (transfered >= state.lastModified) break;
            }
        } catch (IOException ex) {
            Log.d("MSA_P2P", ex.toString());
            return false;
        }
        if (transfered >= state.lastModified) {
            activity.DmGuiNextItemInDetail(state, 100);
            return true;
        }
        return false;
    }

    /**
     * Interrupt wakes the heartbeat sleep and the monitor's sleep, but not a blocked socket read;
     * the reader sees stopped only after its next read returns.
     */
    public void stopCommunication() {
        this.stopped = true;
        if (commThread !=null) {
            commThread.interrupt();
        }
        if (monitorThread!=null) {
            monitorThread.interrupt();
        }
        state = DirectModeState.DM_DISCONNECTED;
    }
    public void handleCreateFolder() {
        // byte 4: name length, bytes 5..: folder name
        int nameLength = readBuffer[4] & 0xFF;
        // Byte 4 is the name length (0-255) and the name starts at byte 5, decoded with the
        // platform default charset.
        byte[] name = new byte[nameLength];
        System.arraycopy(readBuffer, 5, name, 0, nameLength);
        String folderName = new String(name);
        // A name with a ".." segment creates nothing, but the ack below is sent either way, as it
        // is when mkdirs fails.
        if (!hasParentSegment(folderName)) {
            String folderPath = settings.szDefaultDownloadFolderPath + "/" + folderName;
            File f = new File(folderPath);
            if (!f.exists() || !f.isDirectory()) {
                f.mkdirs();
            }
        }
        sendCommand(StationConnection.PacketType.ACK_CREATE_FOLDER);
    }
    public void handleFileInfo() {
        // bytes 4-7: file index, byte 8: name length, then name, 8-byte file length, 4-byte value
        int nameLength = readBuffer[8] & 0xFF;
        // Layout: index at 4-7, name length at 8, name from 9, then an 8-byte length and a 4-byte
        // expireDays; all are read big-endian. Example: nameLength 10 puts the length at 19-26 and
        // expireDays at 27-30.
        byte[] fileIndexBytes = new byte[4];
        byte[] fileLengthBytes = new byte[8];
        byte[] expireDaysBytes = new byte[4];
        byte[] nameBytes = new byte[nameLength];
        System.arraycopy(readBuffer, 4, fileIndexBytes, 0, 4);
        System.arraycopy(readBuffer, 9, nameBytes, 0, nameLength);
        System.arraycopy(readBuffer, 9 + nameLength, fileLengthBytes, 0, 8);
        System.arraycopy(readBuffer, 17 + nameLength, expireDaysBytes, 0, 4);

        // Reset clears the previous file's fields before the new header is stored.
        session.state.reset();

        session.state.index = ByteBuffer.wrap(fileIndexBytes).getInt();
        session.state.lastModified = ByteBuffer.wrap(fileLengthBytes).getLong();
        session.state.expireDays = ByteBuffer.wrap(expireDaysBytes).getInt();
        // Name and path are filled only when the download folder has more free space than the
        // announced length.
        if (settings.AvailableStorageSize(settings.szDownloadFolderPath) > session.state.lastModified) {
            // A positive expireDays marks the name as a relative path: e.g. "docs\\a.txt" becomes
            // "/docs/a.txt", extension becomes the download folder plus that, and path becomes
            // "a.txt". Missing parent folders are created unless the name contains "..".
            if (session.state.expireDays > 0) {
                session.state.name = new String(nameBytes);
                session.state.name = session.state.name.replace("\\", "/");
                if (!session.state.name.startsWith("/")) session.state.name = "/" + session.state.name;
                session.state.extension = settings.szDownloadFolderPath + session.state.name;
                File f = new File(session.state.extension);
                session.state.path = f.getName();
                if (!hasParentSegment(session.state.name) &&
                        (!f.getParentFile().exists() || !f.getParentFile().isDirectory())) {
                    try {
                        File ff = new File(f.getParent());
                        if (!ff.exists()) ff.mkdirs();
                        else if (!ff.isDirectory()) ff.mkdirs();
                    } catch (Exception e) { }
                }
            } else {
                // Otherwise the name is a plain file name, saved straight into the download folder
                // by receiveFile.
                session.state.path = new String(nameBytes);
            }
        }
    }

    /**
     * Wrapper that ignores any failure of closeReservation, so the callers' teardown sequences
     * keep going.
     */
    public void releaseHotspot() {
        try {
            closeReservation();
        } catch (Exception ignored) {}
    }

}
