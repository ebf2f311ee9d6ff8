/*
 * Runs the phone side of a framed TCP exchange with a station: connectAndServe opens the socket,
 * sends the login challenge, then reads in a loop, splits the bytes into packets and passes each
 * to handlePacket, which usually replies by sending the next packet. Every packet begins with
 * 0xF0, carries a two-byte length high byte first, holds its PacketType code at offset 3 and ends
 * with byte 13. Uploads take PawItem entries from itemQueue, may first ask the station to create
 * folders, and stream the file in 8183-byte chunks; downloads go into a temporary .msatmp file
 * with a .txt sidecar so an interrupted transfer can be resumed. Heartbeats, sync-folder lists and
 * station commands run through the same loop, and a monitor thread closes the input after 20
 * silent seconds so the loop ends and its finally block tears everything down.
 */
package com.bridevan.paw;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one connection's whole state in fields: receive buffers, the upload in progress, the
 * download state held in transferState and the folder-creation cache; connectAndServe resets the
 * parts that must not carry over from an earlier connection.
 */
public class StationConnection {
    /**
     * Computed once when the class loads; sendClientDeviceInfo encodes it as the first text field
     * of the device-info packet.
     */
    public static String deviceName = Build.MANUFACTURER + " " + Build.MODEL; //用于通信时向站台发送手机基本信息

    /**
     * Snapshot of itemQueue.countItems(true) taken before a scan; it bounds how many queue entries
     * are tried while looking for one whose source still exists.
     */
    private int queuedCount;
    private ClipboardManager clipboardManager;
    /**
     * Total byte count of the upload source, taken from the file or from the content resolver in
     * sendFirstUploadChunk; it is the denominator of every upload percentage.
     */
    private long fileSize;
    /**
     * Bytes of the upload source not yet sent; the ACK handler keeps sending chunks while it is
     * above zero and sends UPLOAD_FILE_LAST once it reaches zero.
     */
    private long remainingBytes;
    private byte[] fileChunk;
    private MyService service; //父服务
    /**
     * Shared by upload and download progress; lastPercent holds the last whole percent reported,
     * so a status update goes out only when the integer value changes.
     */
    private double percentDone;
    private int lastPercent;

    // 接收站台数据用的缓冲区和长度
    private byte[] receiveBuffer = new byte[8192];
    private byte[] leftoverBytes = null; // 主要用于分包的时候重组包用的
    /**
     * Count of valid bytes at the front of receiveBuffer; after reassembly it can exceed 8192,
     * because receiveBuffer may then have been replaced by a larger array.
     */
    private int receivedLength = 0;
    /**
     * Length of the packet at the front of receiveBuffer, from bytes 1 and 2; handlers derive
     * their payload sizes from it, for example a download chunk holds packetLength - 9 or - 10
     * data bytes.
     */
    private int packetLength = 0;

    /**
     * Upload source path or content URI, copied from currentItem.uri by sendUploadRequest;
     * sendFirstUploadChunk opens whatever this holds, so that request must have been sent first.
     */
    private String localPath = "";
    /**
     * Id the station assigned to the current upload; fileKeyBytes keeps the four raw bytes, which
     * every UPLOAD_FILE_NEXT and UPLOAD_FILE_LAST packet echoes at a fixed offset.
     */
    private int fileKey = -1;
    private byte[] fileKeyBytes = new byte[4];
    private File currentFile = null;
    /**
     * Open stream on the upload source, positioned just after the bytes already sent; it is closed
     * when the station acknowledges the last chunk or a cancel, and in the finally block of
     * connectAndServe.
     */
    private InputStream inputStream = null;
    /**
     * Collaborators handed in or taken from the settings in connectAndServe; every handler uses
     * them directly, so no packet can be processed before that call has set them.
     */
    private Settings session = null;
    private StorageFileHelper utils = null;
    private FileWatcher transferState = null;
    private EntryList stationList = null;
    private TransferItemStore itemQueue = null;
    private FolderTransferDao folderStore = null;

    /**
     * The socket and its two data streams exist only between a successful connect and the finally
     * block of connectAndServe, which closes and clears all three.
     */
    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;

    /**
     * Temporary .msatmp file receiving the current download, or the pending one found by
     * findPendingTempFile; tempOutput is the open stream onto it, closed before a resume and
     * reopened in append mode by handleDownloadFileNext.
     */
    private File tempUploadFile = null;
    private FileOutputStream tempOutput = null;

    /**
     * Counts heartbeats sent by delayThenHeartbeat and is reset when a download or upload starts;
     * sendHeartbeat picks its long form when this is 1 or a multiple of 12, and the receive loop
     * runs DbProcessScheduleRemoveFile once it reaches 200.
     */
    public int idleTicks = 0;
    /**
     * Chunks sent since the last station confirmation; at 500 the upload loop pauses and asks for
     * an ACK, and batchPaused keeps the ACK handler from sending UPLOAD_FILE_LAST right after such
     * a pause.
     */
    private int chunkCounter = 0;
    private boolean batchPaused = false;
    /**
     * Queue entry being uploaded, chosen by the first-existing-item scans; the
     * ACK_UPLOAD_FILE_LAST handler reads its fields, so it must be set by the time that ACK
     * arrives.
     */
    public PawItem currentItem = null;

    private Thread monitorThread = null;
    /**
     * Set to true by the monitor thread at the start of each 20-second wait and cleared under
     * ackLock by the receive loop and the upload loop; if it is still true after the wait, the
     * monitor closes the input stream.
     */
    private boolean stationSilent = false;
    private final Object ackLock = new Object();
    /**
     * Upload the station reports as partly received, parsed by parseFileInfo: its path, total
     * size, byte offset already stored and file key. They are compared with the next queued item
     * to decide on sendDownloadResume, and reset to empty and -1 otherwise.
     */
    private String currentItemPath = "";
    private long remoteFileSize = -1L;
    private long resumeOffset = -1L;
    private int remoteFileKey = -1;
    /**
     * FolderEntry2 records already sent for folder creation during this connection, keyed by
     * folder record id; currentFolderId names the one whose subfolders are still being sent, -1
     * when none. Both are reset at each connect.
     */
    private Map<Long, FolderEntry2> pendingFolders = null;
    private Long currentFolderId = -1L;
    /**
     * Enabled sync folders from the station's last friendly-name reply; syncFolderIndex is the one
     * whose file list is being sent, -1 when no sync pass is running.
     */
    private ArrayList<SyncFolderInfo> syncFolderList = null;
    private int syncFolderIndex = -1;

    /**
     * Starts at 999 so heartbeats report charge state 2 until the monitor thread takes its first
     * reading; after that it is refreshed every 20 seconds.
     */
    private int batteryLevel = 999;
    /**
     * True while connectAndServe is running; cleared only after its finally block has finished.
     */
    public boolean running = false;
    /**
     * Last packet type sent by the senders that record it; sendPacket does not update it.
     */
    private PacketType lastPacketType = PacketType.IDLE;
    /**
     * Text last read by copyQuickText, kept in a field so the Runnable posted to the main thread
     * can read it.
     */
    String quickText = "";

    // 站台通过心跳应答下发的命令
    private void handleStationCommand() {
        // Layout: two-byte command length high byte first at 4, key-table index at 6, encoded
        // command from 7; the bytes go through EncodeArrayToArray with that
        // Settings.aszEncodeLicKey entry and the result is compared as text.
        byte[] lenBytes = new byte[2];
        System.arraycopy(receiveBuffer, 4, lenBytes, 0, 2);
        int keyIndex = receiveBuffer[6] & 0xFF;
        short commandLen = ByteBuffer.wrap(lenBytes).getShort();
        byte[] commandBytes = new byte[commandLen];
        System.arraycopy(receiveBuffer, 7, commandBytes, 0, commandLen);
        byte[] plainBytes = Settings.EncodeArrayToArray(commandBytes, Settings.aszEncodeLicKey[keyIndex], 0, -1);
        String command = new String(plainBytes);
        // Only these two commands are acted on; any other text is ignored.
        if (command.equals("disconnect")) {
            this.service.disconnect();
        } else if (command.equals("reconnect")) {
            // The reconnecting flag is tested and set inside reconnectLock, so two reconnect
            // commands arriving close together start only one reconnect while the flag stays set.
            synchronized (this.service.reconnectLock) {
                if (!this.service.reconnecting) {
                    this.service.reconnecting = true;
                    Log.e("PawComm", "Reconnect");
                    this.service.reconnect();
                }
            }
        }
    }

    /**
     * Reads the partial-upload record that follows the sync-folder list in a friendly-name reply.
     * Lengths use the default big-endian order of ByteBuffer, while size, offset and key are read
     * little-endian. Example with base 6, an empty list and a 10-byte path: path length at 9-10,
     * path at 11-20, size at 21, offset at 29, file key at 37.
     */
    private void parseFileInfo(){
        // A FRIENDLY_NAME2 reply puts a name of receiveBuffer[6] bytes at offset 7 in front of the
        // list, so the base moves past it; a 12-byte name moves it from 6 to 19.
        int base = receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode() ? receiveBuffer[6] + 7 : 6;
        byte[] listLengthBytes= new byte[2];
        System.arraycopy(receiveBuffer, base, listLengthBytes, 0, 2);
        ByteBuffer buffer= ByteBuffer.wrap(listLengthBytes);
        short listLength = buffer.getShort();
        byte[] pathLenBytes= new byte[2];
        System.arraycopy(receiveBuffer, base+3+listLength, pathLenBytes, 0, 2);
        buffer= ByteBuffer.wrap(pathLenBytes);
        short pathSize = buffer.getShort();
        byte[] pathBytes= new byte[pathSize];
        System.arraycopy(receiveBuffer, base+5+listLength, pathBytes, 0, pathSize);
        currentItemPath= new String(pathBytes);

        byte[] sizeBytes= new byte[8];
        System.arraycopy(receiveBuffer, base+5+listLength+pathSize, sizeBytes, 0, 8);
        buffer= ByteBuffer.wrap(sizeBytes);
        remoteFileSize = buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
        byte[] startOffsetBytes= new byte[8];
        System.arraycopy(receiveBuffer, base+13+listLength+pathSize, startOffsetBytes, 0, 8);
        buffer = ByteBuffer.wrap(startOffsetBytes);
        resumeOffset = buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
        byte[] fileKeyBytes= new byte[4];
        System.arraycopy(receiveBuffer, base+21+listLength+pathSize, fileKeyBytes, 0, 4);
        buffer= ByteBuffer.wrap(fileKeyBytes);
        remoteFileKey = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Acts on the one packet at the front of receiveBuffer, chosen by the code at offset 3, and
     * usually answers by sending the next packet, so the exchange advances one reply per received
     * packet. Handlers read fields at fixed offsets and use packetLength to find payload ends.
     */
    private void handlePacket() { // 最主要的接收信号处理函数
        if(receiveBuffer[3] == PacketType.ACK_CHALLENGE_STATION_ID_PWD.getCode()) {
            // Station accepted the id and password: the device describes itself and names its
            // first upload candidate.
            sendClientDeviceInfo();
        } else if(receiveBuffer[3] == PacketType.NACK_CHALLENGE_STATION_ID.getCode()) {
            service.onStatus("service_msg", "wrong_station_id");
        } else if(receiveBuffer[3] == PacketType.NACK_CHALLENGE_STATION_PWD.getCode()) {
            service.onStatus("service_msg", "wrong_station_pwd");
        } else if(receiveBuffer[3] != PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() && receiveBuffer[3] != PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode()
                            && receiveBuffer[3] != PacketType.ACK_CLIENT_HEARTBEAT.getCode() && receiveBuffer[3] != PacketType.NACK_CONTINUE_DOWNLOAD_FILE.getCode()){
            // Reached for every code except the two friendly-name acks, the heartbeat ack and
            // NACK_CONTINUE_DOWNLOAD_FILE; those go to the final else, which after its own work
            // also starts the next transfer.
            if(receiveBuffer[3] == PacketType.ACK_CREATE_FOLDER.getCode()){
                if (this.pendingFolders == null) {
                    return;
                }

                // The acknowledged folder belongs to currentFolderId; without a cached record
                // there is nothing more to send and the reply is dropped.
                FolderEntry2 rfr = this.pendingFolders.get(this.currentFolderId);
                if (rfr == null) {
                    return;
                }

                // Subfolders are sent one per round trip, each removed from the list by
                // sendCreateFolder. Example: three subfolders give three CREATE_FOLDER packets,
                // and the upload request follows the third ACK.
                if (rfr.subFolders.size() > 0) {
                    this.sendCreateFolder();
                } else {
                    this.currentFolderId = -1L;
                    // sendUploadRequest returns 0 only for the empty-folder dummy path after a
                    // successful write; that entry has no file to send, so its queue row and
                    // folder record are deleted here.
                    if (this.sendUploadRequest() == 0) {
                        this.itemQueue.deleteById(this.currentItem.rowId);
                        this.folderStore.deleteById(this.currentItem.lastUsed);
                        this.currentItem = null;
                    }
                }
            } else if(receiveBuffer[3] == PacketType.CREATE_FOLDER.getCode()){
                this.createRemoteFolders();
            } else if(receiveBuffer[3] == PacketType.ACK_REQUEST_UPLOAD_FILE_ID.getCode()) {
                // The station granted an upload id; progress restarts at 0% and the first chunk is
                // sent straight away.
                service.onStatus("out_perc", "0%"); // update progress
                this.sendFirstUploadChunk();
            } else if(receiveBuffer[3] == PacketType.NACK_REQUEST_UPLOAD_FILE_ID.getCode()) {
                // Byte 4 equal to 1 is reported as lack of disk space on the station; in every
                // case the connection is closed and the service goes back to the connecting state.
                if(receiveBuffer[4] == 1) {
                    service.onStatus("service_msg", "station_no_disk_space");
                }
                this.sendConnectionClose();
                this.service.connState= MyService.ServiceState.CONNECTING.getCode();
                this.service.onStatus("service_msg", "fail");
            } else if(receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_FIRST.getCode() || receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_NEXT.getCode()) {
                if(receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_FIRST.getCode()) {
                    // chunkCounter is reset only on the first ack, so batch counting continues
                    // across ACK_UPLOAD_FILE_NEXT replies.
                    this.chunkCounter=0;
                }

                this.batchPaused= false;
                // Sends chunks back to back with no reply in between; an ACK_UPLOAD_FILE_NEXT
                // re-enters this loop after each pause.
                while (this.remainingBytes > 0) {
                    synchronized(this.ackLock) {
                        // The receive loop is blocked inside this handler during the send, so the
                        // flag is cleared here to keep the monitor from closing the input in the
                        // middle of an upload.
                        this.stationSilent = false;
                    }

                    if(this.service.stopped) {
                        return;
                    }

                    this.chunkCounter+=1;
                    // At 500 chunks the packet asks for a confirmation and the loop stops until it
                    // arrives; 500 chunks of 8183 bytes make 4,091,500 bytes per batch.
                    if(this.chunkCounter >= 500){ // 每500个分片等待站台确认一次
                        this.chunkCounter=0;
                        this.batchPaused=true;
                        sendUploadNextChunk(true);
                        break;
                    } else {
                        sendUploadNextChunk(false);
                    }
                }

                // When a pause ended the loop, UPLOAD_FILE_LAST waits for the next ack; a file
                // whose final chunk was the 500th of a batch gets its last packet only after the
                // station confirms.
                if(!this.batchPaused && this.remainingBytes <=0) {
                    sendUploadLast();
                }
            } else if(receiveBuffer[3] == PacketType.NACK_UPLOAD_FILE_FIRST.getCode() || receiveBuffer[3] == PacketType.NACK_UPLOAD_FILE_NEXT.getCode()) {
                // nothing to do
            } else if(receiveBuffer[3] == PacketType.NACK_REQUEST_RETRANSMIT_FILE.getCode()){
                // A retransmit refusal restarts the session flow by sending the device info again.
                sendClientDeviceInfo();
            } else if(receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_LAST.getCode() || receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_CANCEL.getCode()) {
                // Upload finished or cancelled: the resume record from parseFileInfo no longer
                // applies.
                currentItemPath = "";
                remoteFileSize = 0;
                if(this.inputStream != null) {
                    try{
                        this.inputStream.close();
                        this.inputStream = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // For items with scheduleDays of zero or more, the upload folder equal to the
                // file's parent gets the item's dateAdded as its last-create date, persisted under
                // a key suffixed with the folder index and mirrored in memory when that index
                // exists.
                if(this.currentItem.scheduleDays >= 0 && session.iUploadFolderPathCount > 0) {
                    File f = new File(this.currentItem.uri);
                    for(int i=0; i < session.iUploadFolderPathCount; i++) {
                        if (session.alUploadFolderPath.get(i).equals(f.getParent())) {
                            this.session.SetLongValue("alUploadFolderLastCreateDate"+String.valueOf(i), this.currentItem.dateAdded);
                            if(i <= session.alUploadFolderLastCreateDate.size() - 1) {
                                session.alUploadFolderLastCreateDate.set(i, this.currentItem.dateAdded);
                            }
                            break;
                        }
                    }
                }

                // Sources inside the app's default directory are deleted after the transfer; files
                // elsewhere stay in place.
                if (this.currentItem.uri.startsWith(session.AppDefaultDirPath())) {
                    try {
                        File f = new File(this.currentItem.uri);
                        if(f.exists()) {
                            f.delete();
                        }
                    } catch (Exception e) {}
                }

                this.itemQueue.deleteById(this.currentItem.rowId);
                // Items added by the watcher are recorded for scheduled removal before the
                // schedule is processed.
                if (this.currentItem.type == PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_WATCH) {
                    session.DbAddNewScheduleRemoveFile(this.currentItem.uri);
                }
                session.DbProcessScheduleRemoveFile();

                if(this.currentItem.state > 0)
                    this.service.onStatus("service_msg", "show_connected");

                // Counters and 100% are reported only for a completed upload, not for a cancel.
                if(receiveBuffer[3] == PacketType.ACK_UPLOAD_FILE_LAST.getCode()) {
                    this.service.onStatus("out_perc", "100%");
                    this.service.onStatus("update_notification", "");
                    this.session.iTotalFileSentSinceInstall+=1;
                    this.session.SaveAllToPubCfgFileEnc();
                    this.session.UpdateTotalFileSentRecvSinceInstall();
                }

                // 取队列中的下一项
                if(this.itemQueue.countItems(true) > 0) {
                    // Scans at most queuedCount entries for one whose source still exists,
                    // deleting each missing one from the queue; if none is left, the station is
                    // asked for new files instead.
                    this.queuedCount= this.itemQueue.countItems(true);
                    currentItem = null;
                    for(int i=0; i < this.queuedCount; i++) {
                        currentItem= itemQueue.nextItem(false);
                        if(currentItem.exists(this.service.getApplicationContext())) {
                            break;
                        }
                        this.itemQueue.deleteById(this.currentItem.rowId);
                        currentItem = null;
                    }

                    if(currentItem==null) {
                        this.sendAskNewFiles();
                        return;
                    }

                    // A positive lastUsed ties the item to a folder record: if that folder is the
                    // one just created the upload goes out directly, otherwise its folders are
                    // created first.
                    if(currentItem.lastUsed > 0) {
                        if(currentItem.lastUsed == this.currentFolderId.longValue()) {
                            this.sendUploadRequest();
                        } else {
                            this.requestFolderCreation();
                        }
                    } else {
                        if(currentItem.state > 0)
                            this.service.onStatus("service_msg", "show_syncing");
                        this.sendUploadRequest();
                    }
                } else { //no items to be uploaded
                    service.onStatus("service_msg", "no_more_item");
                    this.sendAskNewFiles();
                }

            } else if(receiveBuffer[3] == PacketType.ACK_CLIENT_ASK_ANY_NEW_FILES_FROM_STATION.getCode()) {
                // Big-endian count at offset 4: zero means nothing to download, and byte 8 equal
                // to 1 then starts a sync pass at the first sync folder when any are configured. A
                // non-zero count starts a download and resets the idle count.
                if(readIntAt(receiveBuffer, 4, true) == 0) {
                    if(receiveBuffer[8] == 1) {
                        if(session.iSyncFolderPathCount > 0) {
                            this.service.onStatus("service_msg", "show_syncing");
                            this.syncFolderIndex = 0;
                            this.sendSyncFolderFilesList();
                        } else {
                            this.delayThenHeartbeat();
                        }
                    } else {
                        this.delayThenHeartbeat();
                    }
                } else {
                    this.idleTicks = 0;
                    this.sendReadyDownload();
                }
            } else if(receiveBuffer[3] == PacketType.CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL.getCode()) {
                // Moves to the next sync folder, and after the last one ends the pass with a
                // heartbeat; a negative index means no pass is running, so the reply only triggers
                // an idle heartbeat.
                if(this.syncFolderIndex >= 0) {
                    this.syncFolderIndex = this.syncFolderIndex + 1;
                    if(this.syncFolderIndex < syncFolderList.size()) {
                        this.sendSyncFolderFilesList();
                    } else {
                        this.syncFolderIndex = -1;
                        this.sendHeartbeat();
                        this.service.onStatus("service_msg", "show_connected");
                    }
                } else {
                    this.delayThenHeartbeat();
                }
            } else if(receiveBuffer[3] == PacketType.CLIENT_SYNC_FOLDER_FILES_LIST_RESULT.getCode()) {
                if(this.queueSyncFolderFiles() > 0) {
                    // Rewriting the code at offset 3 makes the recursive call take the next-folder
                    // branch above, reusing its advance-or-finish logic.
                    receiveBuffer[3] = (byte)PacketType.CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL.getCode();
                    this.handlePacket();
                } else {
                    this.syncFolderIndex = -1;
                    this.delayThenHeartbeat();
                }
            } else if(receiveBuffer[3] == PacketType.CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL.getCode()) {
                // The remove list is acknowledged only when its folder id was known and parsing
                // succeeded; otherwise the sync pass ends.
                if(this.handleRemoveFilesList() > 0) {
                    this.sendPacket(PacketType.ACK_CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL);
                } else {
                    this.syncFolderIndex = -1;
                    this.delayThenHeartbeat();
                }
            } else if(receiveBuffer[3] == PacketType.CLIENT_DOWNLOAD_FILE_INFO.getCode()) {
                this.handleDownloadFileInfo();
                // Downloads with expireDays above 0 are shown by relative name, others by bare
                // file name; lastModified holds the total size announced by the station.
                if (transferState.state.expireDays > 0) {
                    service.onStatus("item_in_info", transferState.state.name + ","+StorageFileHelper.formatFileSize(transferState.state.lastModified) + ",0%");
                } else {
                    service.onStatus("item_in_info", transferState.state.path + ","+StorageFileHelper.formatFileSize(transferState.state.lastModified) + ",0%");
                }
            } else if(receiveBuffer[3] == PacketType.DOWNLOAD_FILE_FIRST.getCode()) {
                this.handleDownloadFileFirst();
            } else if(receiveBuffer[3] == PacketType.DOWNLOAD_FILE_NEXT.getCode()) {
                this.handleDownloadFileNext();
            } else if(receiveBuffer[3] == PacketType.DOWNLOAD_FILE_LAST.getCode()) {
                this.handleDownloadFileLast();
            } else if(receiveBuffer[3] == PacketType.NO_MORE_DOWNLOAD_FILE.getCode()){
                // End of the download phase: after a one-second pause and a notification, the
                // download state is cleared and the next queued upload starts, or the link idles.
                service.onStatus("service_msg", "no_more_item");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                notifyNewItems();

                transferState.reset();
                if(itemQueue.countItems(true) > 0) {
                    currentItem= itemQueue.nextItem(false);
                    this.idleTicks = 0;
                    this.sendUploadRequest();
                } else {
                    this.delayThenHeartbeat();
                }
            } else {
                byte packetCode = receiveBuffer[3];
                PacketType.ACK_CONNECTION_CLOSE.getCode();
                return;
            }
        } else {
            if(receiveBuffer[3] == PacketType.NACK_CONTINUE_DOWNLOAD_FILE.getCode()) {
                // The station refused to resume, so the partial download and its sidecar are
                // deleted; findPendingTempFile below then finds nothing and the upload queue is
                // used.
                deleteTempFiles();
            } else if(receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() || receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode()
                    || (receiveBuffer[3] == PacketType.ACK_CLIENT_HEARTBEAT.getCode() && this.packetLength == 7)) {
                // Friendly-name replies and a seven-byte heartbeat ack carry two status bytes,
                // stored in the session; a license mode other than 2 with a non-zero second byte
                // is reported as expired.
                int licenseType = session.iLicenseMode = receiveBuffer[4] & 0xFF;
                int licenseExpired = session.iStationDeviceTableRowIndex = receiveBuffer[5] & 0xFF;
                if (licenseType != 2 && licenseExpired > 0) {
                    service.onStatus("service_msg", "station_expired");
                }
            } else if(receiveBuffer[3] == PacketType.ACK_CLIENT_HEARTBEAT.getCode() && this.packetLength > 7) {
                // A heartbeat ack longer than seven bytes carries an encoded station command
                // instead.
                handleStationCommand();
            }

            // 如果是 CLIENT_DEVICE_FRIENDLY_NAME 站台回复
            if(receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() || receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode()) {
                // The friendly-name reply completes the login: side connections open, the
                // sync-folder list and the partial-upload record are parsed, and the silence
                // monitor starts.
                this.onConnected();
                if(receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode()) {
                    this.handleFriendlyName(6);
                } else if(receiveBuffer[3] == PacketType.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode()) {
                    this.handleFriendlyName2();
                }
                this.parseFileInfo(); // parse remote file information
                this.startMonitorThread();
                // When the station reports a partial upload, unfinished download files are
                // discarded, so the code below goes to the queue and can resume that upload.
                if (!currentItemPath.equals("")) {
                    this.deleteTempFiles();
                }
            }
            // 查找以前没下载完的文件
            this.tempUploadFile= this.findPendingTempFile();
            // Runs after every packet of this branch, heartbeat acks included: an unfinished
            // download with data takes priority, then the upload queue, then asking the station
            // for new files.
            if(this.tempUploadFile==null || tempUploadFile.length() <= 0) {
                queuedCount = itemQueue.countItems(true);
                if(queuedCount > 0) //there are items in queue to send
                {
                    currentItem = null;
                    for(int i=0; i < queuedCount; i++) {
                        currentItem= itemQueue.nextItem(false);

                        if(currentItem!=null) {
                            if(currentItem.exists(this.service.getApplicationContext())) {
                                break;
                            } else {
                                this.itemQueue.deleteById(this.currentItem.rowId);
                                currentItem = null;
                            }
                        }
                    }

                    if(currentItem == null) {
                        this.sendAskNewFiles();
                        return;
                    }
                    this.idleTicks = 0;
                    // Same path and same size as the station's partial record: the upload
                    // continues from resumeOffset instead of starting over.
                    if(this.currentItem.uri.equals(currentItemPath) && this.currentItem.fileSize == remoteFileSize) {
                        sendDownloadResume();
                        return;
                    }
                    // Any other item makes the partial record stale, so it is cleared before the
                    // normal upload path.
                    currentItemPath = "";
                    remoteFileSize = -1;
                    resumeOffset = -1;
                    remoteFileKey = -1;

                    // Items tied to a folder record go through folder creation first; the upload
                    // request follows the last ACK_CREATE_FOLDER.
                    if(currentItem.lastUsed > 0) {
                        this.requestFolderCreation();
                        return;
                    }
                    if(currentItem.state > 0)
                        this.service.onStatus("service_msg", "show_syncing");
                    this.sendUploadRequest();
                } else { //no items to be uploaded
                    this.service.onStatus("service_msg", "next_item");
                    this.sendAskNewFiles();
                }
            } else { // 以前下载过文件
                String[] itemInfo = this.utils.readFileAsString(this.tempUploadFile.getAbsolutePath()+".txt").split("\n");
                transferState.state.reset();
                transferState.state.path = itemInfo[0];
                transferState.state.extension= itemInfo[1];
                transferState.state.index= Integer.valueOf(itemInfo[2]);
                transferState.state.lastModified = Long.valueOf(itemInfo[3]);
                transferState.state.scheduleId = Integer.valueOf(itemInfo[4]);
                transferState.state.expireDays = Integer.valueOf(itemInfo[5]);
                transferState.state.name= itemInfo[6];
                transferState.state.fileSize= this.tempUploadFile.length();
                // title is the ninth line and may be absent, which leaves it empty.
                transferState.state.title= itemInfo.length > 8 ? itemInfo[8] : "";
                // The old stream is closed so handleDownloadFileNext reopens the file in append
                // mode.
                if(this.tempOutput != null) {
                    try {
                        this.tempOutput.close();
                        this.tempOutput= null;
                    } catch (Exception ex) {}
                }
                //resume download
                this.sendContinueDownloadRequest();
            }
        }
    }

    /**
     * Starts the side services once the station accepts the device: notification-listener
     * registration and an optional broadcast, then two MssConnection sessions; any existing
     * sessions are only flagged with stopRequested before being replaced.
     */
    private void onConnected() {
        // 可以开始接收通知栏的信息了
        this.service.registerNlsReceiver();
        if(this.session.bAllowAccessNotifications) {
            Intent sendReady = new Intent ("com.bridevan.paw.ms2nls");
            sendReady.putExtra("szMssConnected","1");
            sendReady.putExtra("szSendAllActiveNotifications", !this.session.bSendAllActiveNtfToPcWhenConnected ? "0" : "1");
            this.service.sendBroadcast(sendReady);
        }
        // IP and port come from the current profile, which connectAndServe updated with the
        // address just used; port 8000 gives side ports 8001 and 8002.
        ConnProfile s = session.aoConnProfile[session.iCurrentConnProfileId];
        String ip = s.szStationIp;
        int port = Integer.valueOf(s.szPort);
        if (this.service.firstSession != null) {
            this.service.firstSession.stopRequested = true;
        }
        if (this.service.secondSession != null) {
            this.service.secondSession.stopRequested = true;
        }
        this.service.firstSession = new MssConnection(this.service, session, utils, 0);
        this.service.firstSession.connect(ip, port + 1);
        this.service.secondSession = new MssConnection(this.service, session, utils, 1);
        this.service.secondSession.connect(ip, port + 2);
    }

    /**
     * The notification is posted to the main looper because this runs on the thread inside
     * connectAndServe.
     */
    private void notifyNewItems() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.showNotification("New item(s) received.");
            }
        });
    }

    /**
     * Returns the first .msatmp file in the app cache folder that has a matching .txt sidecar, or
     * null; a temp file without its sidecar is not treated as resumable.
     */
    private File findPendingTempFile(){
        File[] tempFiles = new File(this.session.CreateAppCacheFolderIfNotExists()).listFiles();
        for (int j = 0; j < tempFiles.length; j++) {
            try {
                if (tempFiles[j].getName().endsWith(".msatmp") && new File(tempFiles[j].getAbsolutePath()+".txt").exists()) {
                    return tempFiles[j];
                }
            } catch (Exception ex2) {
            }
        }
        return null;
    }

    /**
     * Deletes every .msatmp file and then every .msatmp.txt sidecar in the app cache folder in two
     * passes; failures on single files and on the listing are swallowed, so no exception leaves
     * the call.
     */
    private void deleteTempFiles(){
        try {
            File[] tempFiles = new File(this.session.CreateAppCacheFolderIfNotExists()).listFiles();
            for (int j = 0; j < tempFiles.length; j++) {
                try {
                    if (tempFiles[j].getName().endsWith(".msatmp")) {
                        tempFiles[j].delete();
                    }
                } catch (Exception ex2) {}
            }
            File[] fileList = new File(this.session.CreateAppCacheFolderIfNotExists()).listFiles();
            for (int k = 0; k < fileList.length; k++) {
                try {
                    if (fileList[k].getName().endsWith(".msatmp.txt")) {
                        fileList[k].delete();
                    }
                } catch (Exception ex3) {}
            }
        } catch (Exception ex4) {
        }
    }

    /**
     * Builds the newline-separated list of files in a sync folder, relative to the folder when
     * subfolders are included and plain names otherwise, leaving out hidden files unless allowed.
     * It returns what it has so far when the service stops.
     */
    private String buildFileListing(SyncFolderInfo sf) {
        ArrayList<String> fileArray = new ArrayList<>();
        File folder = new File(sf.szSyncFolderPathDev);
        String entries = "";
        if (sf.bIncludeSubfolder) {
            this.session.FolderListAllFiles(fileArray, sf.szSyncFolderPathDev, true);
            for (String filePath : fileArray) {
                File f1 = new File(filePath);
                if (f1.isFile()) {
                    if (this.service.stopped) {
                        return entries;
                    }

                    if (!sf.bIncludeHidden && f1.isHidden()) {
                        continue;
                    }

                    // The relative name drops the folder path and its separator: folder /sdcard/A
                    // and file /sdcard/A/b/c.txt give b/c.txt.
                    int folderLen = sf.szSyncFolderPathDev.length();
                    String fileName = f1.getAbsolutePath().substring(folderLen + 1);
                    if (entries.equals("")) {
                        entries = fileName;
                    } else {
                        entries = entries + "\n" + fileName;
                    }
                }
            }
            return entries;
        }

        try {
            File[] files = folder.listFiles();
            for (File f1 : files) {
                try {
                    if (this.service.stopped) {
                        return entries;
                    }

                    if (f1.isFile() && (sf.bIncludeHidden || !f1.isHidden())) {
                        String fileName = f1.getName();
                        if (entries.equals("")) {
                            entries = fileName;
                        } else {
                            entries = entries + "\n" + fileName;
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            return entries;
        }

        return entries;
    }

    /**
     * Asks the station to continue a download: index little-endian at 4, total size at 8, bytes
     * already held at 16, name length at 24, key index at 26, encoded name from 27 and byte 13
     * after it. A 10-byte name makes a 38-byte packet with the terminator at 37.
     */
    private void sendContinueDownloadRequest() {
        byte[] fileNameBytes = transferState.state.path.getBytes();
        int lenFileName = fileNameBytes.length;
        int packetLen = 28 + lenFileName;
        byte[] connRequestPacket= new byte[packetLen];
        lastPacketType=PacketType.REQ_CONTINUE_DOWNLOAD_FILE;
        connRequestPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        // High and low length bytes: 300 gives (300 - 44) / 256 = 1 and 300 % 256 = 44.
        connRequestPacket[1]=(byte)((packetLen-packetLen%256)/256);
        connRequestPacket[2]=(byte)( packetLen%256);
        connRequestPacket[3]=(byte)lastPacketType.getCode();

        ByteBuffer buffer= ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(transferState.state.index);
        System.arraycopy(buffer.array(), 0, connRequestPacket, 4, 4);

        buffer= ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(transferState.state.lastModified);
        System.arraycopy(buffer.array(), 0, connRequestPacket, 8, 8);

        buffer= ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(transferState.state.fileSize);
        System.arraycopy(buffer.array(), 0, connRequestPacket, 16, 8);

        buffer= ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putShort((short)fileNameBytes.length);
        System.arraycopy(buffer.array(), 0, connRequestPacket, 24, 2);

        int idxFile = session.GetRandomNumber(0, 15);
        connRequestPacket[26]= (byte)idxFile;
        byte[] encryptedFileNameBytes = Settings.EncodeArrayToArray(fileNameBytes, Settings.aszEncodeLicKey[idxFile], 0, fileNameBytes.length);
        System.arraycopy(encryptedFileNameBytes, 0, connRequestPacket, 27, encryptedFileNameBytes.length);

        connRequestPacket[lenFileName + 27]= 13;
        try {
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Continues an upload the station already holds part of: the source is opened and skipped to
     * resumeOffset, and the rest follows, starting with a chunk that asks for confirmation. Size
     * 100000 and offset 40915 leave 59085 bytes. The file key comes from the station's record, not
     * from a new upload request.
     */
    private void sendDownloadResume()
    {
        localPath = currentItem.uri;
        fileSize = currentItem.fileSize;
        remainingBytes = fileSize - resumeOffset;
        fileKey = remoteFileKey;
        ByteBuffer buffer= ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(fileKey);
        fileKeyBytes = buffer.array();
        currentFile = new File(localPath);

        try {
            inputStream = new BufferedInputStream(new FileInputStream(currentFile));
            inputStream.skip(resumeOffset);
        } catch (Exception e) {
        }

        sendUploadNextChunk(true);
    }

    /**
     * Reads the whole file as text and, if it has any bytes, posts a main-thread task that puts it
     * on the clipboard and shows a long toast; any failure leaves the clipboard unchanged.
     */
    private void copyQuickText(String path) {
        File file = new File(path);
        byte[] textBytes = null;
        try {
            if (file.exists()) {
                FileInputStream stream = new FileInputStream(file);
                textBytes = new byte[(int) file.length()];
                stream.read(textBytes);
                stream.close();
            }
        } catch (Exception e) {}
        try {
            if (textBytes.length > 0) {
                quickText = new String(textBytes);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The clipboard service is fetched on first use and reused afterwards.
                        if (clipboardManager == null) {
                            clipboardManager = (ClipboardManager) service.getApplicationContext().getSystemService("clipboard");
                        }
                        ClipData data = ClipData.newPlainText("MobileSync Quick Text", quickText);
                        clipboardManager.setPrimaryClip(data);
                        Toast.makeText(service.getApplicationContext(), "Quick Text copied to clipboard", 1).show();
                    }
                });
            }
        } catch (Exception e) {}
    }

    // 站台20秒内没有任何回应时关闭输入流, 让接收循环退出
    private void startMonitorThread() {
        // At most one monitor per connection: the field is cleared only in connectAndServe's
        // finally block, after interruptMonitor.
        if (monitorThread == null) {
            monitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!service.stopped) {
                        synchronized (ackLock) {
                            // Marked silent before each wait; any received data or sent upload
                            // chunk clears the flag, so only a full 20 seconds with neither leaves
                            // it set.
                            stationSilent = true;
                        }
                        // Heartbeats read the last level sampled here rather than querying the
                        // battery themselves.
                        batteryLevel = (int) utils.getBatteryLevel();
                        try {
                            Thread.sleep(20000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                        if (!stationSilent) {
                            continue;
                        }
                        // Closing the input makes the blocked read in connectAndServe fail, which
                        // exits the receive loop and runs its cleanup.
                        try {
                            if (input != null) {
                                input.close();
                            }
                        } catch (Exception e) {
                        }
                        return;
                    }
                    Log.v("PAW_COM", "Exit thread tMonitorStationACK");
                }
            });
            monitorThread.start();
        }
    }

    /**
     * Ensures the folders of currentItem's folder record exist on the station before its upload.
     * The first item of a folder loads the record, lists all its subfolders into subFolders,
     * caches it and sends the first CREATE_FOLDER; later items of the same folder, or a record
     * without a path, go straight to the upload request.
     */
    private void requestFolderCreation() {
        if (pendingFolders == null) {
            pendingFolders = new HashMap<>();
        }
        if (!pendingFolders.containsKey(currentItem.lastUsed)) {
            FolderEntry2 fr = folderStore.findById(currentItem.lastUsed);
            String folderPath = fr.path;
            if (folderPath != null) {
                this.session.FolderListAllFolders(fr.subFolders, folderPath, fr.includeSubFolder);
                pendingFolders.put(fr.id, fr);
                currentFolderId = fr.id;
                sendCreateFolder();
            } else {
                sendUploadRequest();
            }
        } else {
            sendUploadRequest();
        }
    }

    /**
     * Appends the receivedLength bytes at the front of receiveBuffer to leftoverBytes; the next
     * read is joined after them and the combined bytes are parsed again from the start.
     */
    private void carryOverPartialPacket() {
        if (leftoverBytes == null) {
            leftoverBytes = new byte[receivedLength];
            System.arraycopy(receiveBuffer, 0, leftoverBytes, 0, receivedLength);
        } else {
            int oldLen = leftoverBytes.length;
            leftoverBytes = Arrays.copyOf(leftoverBytes, leftoverBytes.length + receivedLength);
            System.arraycopy(receiveBuffer, 0, leftoverBytes, oldLen, receivedLength);
        }
    }

    /**
     * Starts a download: index big-endian at 4 and data from 8 up to the terminator, so a 100-byte
     * packet holds 91 data bytes. The sidecar written next to the temp file records everything a
     * resume needs. A wrong index or failed write is answered with NACK, a stopped service with
     * CONNECTION_CLOSE.
     */
    public void handleDownloadFileFirst() {
        int fileIndex = readIntAt(receiveBuffer, 4, true);
        int dataLen = packetLength - 9;
        byte[] data = new byte[dataLen];
        System.arraycopy(receiveBuffer, 8, data, 0, dataLen);
        boolean inTargetFolder = false;
        // True when the download names a target folder on a secondary volume; the expireDays and
        // plain branches then create the temp file in that folder instead of the app cache.
        if (!transferState.state.title.equals("") && utils.volumes.isOnSecondaryVolume(transferState.state.title)) {
            inTargetFolder = true;
        }
        if (transferState.state.index == fileIndex) {
            int received = packetLength - 9;
            // fileSize now counts bytes received and lastModified holds the announced total; 8183
            // of 20000 gives 40.915, stored in lastPercent as 40.
            transferState.state.fileSize = received;
            percentDone = received * 100.0 / transferState.state.lastModified;
            lastPercent = (int) percentDone;
            if (transferState.state.expireDays > 0) {
                service.onStatus("item_in_info", transferState.state.name + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + "," + Math.round(percentDone) + "%");
            } else {
                service.onStatus("item_in_info", transferState.state.path + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + "," + Math.round(percentDone) + "%");
            }
            // Older partial downloads in the cache are removed first, so findPendingTempFile sees
            // at most this one there.
            deleteTempFiles();
            boolean written = false;
            try {
                if (transferState.state.expireDays > 0) {
                    if (inTargetFolder) {
                        File folder = new File(transferState.state.title);
                        if (!folder.exists()) {
                            folder.mkdirs();
                        }
                        tempUploadFile = File.createTempFile(".msa", ".msatmp", new File(transferState.state.title));
                    } else {
                        tempUploadFile = File.createTempFile(".msa", ".msatmp", new File(session.CreateAppCacheFolderIfNotExists()));
                    }
                } else if (transferState.state.scheduleId > 0) {
                    service.onStatus("service_msg", "show_syncing");
                    tempUploadFile = File.createTempFile(".msa", ".msatmp", new File(session.CreateAppCacheFolderIfNotExists()));
                } else if (inTargetFolder) {
                    File folder = new File(transferState.state.title);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    tempUploadFile = File.createTempFile(".msa", ".msatmp", new File(transferState.state.title));
                } else {
                    tempUploadFile = File.createTempFile(".msa", ".msatmp", new File(session.CreateAppCacheFolderIfNotExists()));
                }
                // written turns true once the first data is on disk; a failure writing the sidecar
                // is only logged and does not change the reply.
                tempOutput = new FileOutputStream(tempUploadFile);
                tempOutput.write(data);
                written = true;
                // 保存下载信息, 用于断点续传
                String itemInfo = transferState.state.path + "\n" + transferState.state.extension + "\n" + transferState.state.index + "\n"
                        + transferState.state.lastModified + "\n" + transferState.state.scheduleId + "\n" + transferState.state.expireDays + "\n"
                        + transferState.state.name + "\n" + transferState.state.fileSize + "\n" + transferState.state.title;
                try {
                    OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(tempUploadFile.getParent(),
                            tempUploadFile.getName() + ".txt")));
                    writer.write(itemInfo);
                    writer.close();
                } catch (IOException e) {
                    Log.e("Exception", "File write failed: " + e.toString() + "\n" + tempUploadFile.getAbsolutePath());
                }
            } catch (Exception e) {
                System.out.println("Exception while writing file " + e);
            }
            if (service.stopped) {
                sendPacket(PacketType.CONNECTION_CLOSE);
                try {
                    if (tempOutput != null) {
                        tempOutput.close();
                        tempOutput = null;
                    }
                } catch (Exception e) {}
            } else if (written) {
                sendPacket(PacketType.ACK_DOWNLOAD_FILE_FIRST);
            } else {
                sendPacket(PacketType.NACK_DOWNLOAD_FILE_FIRST);
            }
        } else {
            sendPacket(PacketType.NACK_DOWNLOAD_FILE_FIRST);
        }
    }

    /**
     * Reads a download announcement and decides where the file goes. Layout: index at 4, name
     * length at 8, name at 9, then size, expireDays and scheduleId big-endian, then a two-byte
     * folder length low byte first and the folder. With a 5-byte name: size at 14, expireDays at
     * 22, scheduleId at 26, folder length at 30, folder at 32.
     */
    public void handleDownloadFileInfo() {
        int nameLen = receiveBuffer[8] & 0xFF;
        byte[] indexBytes = new byte[4];
        byte[] sizeBytes = new byte[8];
        byte[] expireBytes = new byte[4];
        byte[] scheduleBytes = new byte[4];
        byte[] nameBytes = new byte[nameLen];
        byte[] folderLenBytes = new byte[2];
        System.arraycopy(receiveBuffer, 4, indexBytes, 0, 4);
        System.arraycopy(receiveBuffer, 9, nameBytes, 0, nameLen);
        System.arraycopy(receiveBuffer, nameLen + 9, sizeBytes, 0, 8);
        System.arraycopy(receiveBuffer, nameLen + 17, expireBytes, 0, 4);
        System.arraycopy(receiveBuffer, nameLen + 21, scheduleBytes, 0, 4);
        System.arraycopy(receiveBuffer, nameLen + 25, folderLenBytes, 0, 2);
        // Low byte first: bytes 0x10 and 0x01 give 16 + 256 = 272.
        int folderLen = (folderLenBytes[0] & 0xFF) + (folderLenBytes[1] & 0xFF) * 256;
        String folder;
        if (folderLen > 0) {
            byte[] folderBytes = new byte[folderLen];
            System.arraycopy(receiveBuffer, nameLen + 27, folderBytes, 0, folderLen);
            folder = new String(folderBytes);
        } else {
            folder = "";
        }
        // The state fields are used as follows: lastModified keeps the total size, extension the
        // full destination path, path the file name, name the relative name and title the target
        // folder.
        transferState.state.reset();
        transferState.state.index = ByteBuffer.wrap(indexBytes).getInt();
        transferState.state.lastModified = ByteBuffer.wrap(sizeBytes).getLong();
        transferState.state.expireDays = ByteBuffer.wrap(expireBytes).getInt();
        transferState.state.scheduleId = ByteBuffer.wrap(scheduleBytes).getInt();
        transferState.state.title = folder;
        // Accepted only when the download folder has more free space than the announced size;
        // otherwise NACK.
        if (session.AvailableStorageSize(session.szDownloadFolderPath) > transferState.state.lastModified) {
            if (transferState.state.expireDays > 0) {
                // With expireDays above 0 the name is a relative path that may use backslashes; it
                // is normalised to forward slashes with a leading slash and placed under the given
                // folder or the default download folder.
                transferState.state.name = new String(nameBytes);
                transferState.state.name = transferState.state.name.replace("\\", "/");
                if (!transferState.state.name.startsWith("/")) {
                    transferState.state.name = "/" + transferState.state.name;
                }
                if (folder.equals("")) {
                    transferState.state.extension = session.szDownloadFolderPath + transferState.state.name;
                } else {
                    transferState.state.extension = folder + transferState.state.name;
                }
                File file = new File(transferState.state.extension);
                // Each branch rejects a name that resolves outside its base folder, such as one
                // containing /../, with a reset state and NACK before anything is created.
                if (!isWithin(folder.equals("") ? String.valueOf(session.szDownloadFolderPath) : folder, file)) {
                    transferState.state.reset();
                    sendPacket(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                    return;
                }
                transferState.state.path = file.getName();
                // Missing parent folders are created so the final rename in handleDownloadFileLast
                // has a destination.
                if (!file.getParentFile().exists() || !file.getParentFile().isDirectory()) {
                    try {
                        File parent = new File(file.getParent());
                        if (parent.exists()) {
                            if (!parent.isDirectory()) {
                                parent.mkdirs();
                            }
                        } else {
                            parent.mkdirs();
                        }
                    } catch (Exception e) {
                    }
                }
            } else if (transferState.state.scheduleId > 0) {
                // With scheduleId above 0 the name begins with the station-side path of the
                // matching sync folder; that prefix is replaced by the device path, so the station
                // path plus \a\b.txt becomes the device path plus /a/b.txt.
                for (SyncFolderInfo sf : syncFolderList) {
                    if (sf.iDbId == transferState.state.scheduleId) {
                        transferState.state.name = new String(nameBytes);
                        if (transferState.state.name.startsWith(sf.szSyncFolderPathWin)) {
                            transferState.state.name = transferState.state.name.substring(sf.szSyncFolderPathWin.length());
                            transferState.state.name = transferState.state.name.replace("\\", "/");
                            if (!transferState.state.name.startsWith("/")) {
                                transferState.state.name = "/" + transferState.state.name;
                            }
                            transferState.state.extension = sf.szSyncFolderPathDev + transferState.state.name;
                            File file = new File(transferState.state.extension);
                            if (!isWithin(sf.szSyncFolderPathDev, file)) {
                                transferState.state.reset();
                                sendPacket(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                                return;
                            }
                            transferState.state.path = file.getName();
                            if (!file.getParentFile().exists() || !file.getParentFile().isDirectory()) {
                                try {
                                    File parent = new File(file.getParent());
                                    if (parent.exists()) {
                                        if (!parent.isDirectory()) {
                                            parent.mkdirs();
                                        }
                                    } else {
                                        parent.mkdirs();
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                // Plain download: the name goes into the given folder, or the session's download
                // folder when none is given.
                transferState.state.path = new String(nameBytes);
                boolean inside;
                if (folderLen > 0) {
                    transferState.state.extension = folder + "/" + transferState.state.path;
                    inside = isWithin(folder, new File(transferState.state.extension));
                } else {
                    inside = isWithin(String.valueOf(session.oDownloadFolderPath), new File(session.oDownloadFolderPath, transferState.state.path));
                }
                if (!inside) {
                    transferState.state.reset();
                    sendPacket(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                    return;
                }
            }
            sendPacket(PacketType.ACK_CLIENT_DOWNLOAD_FILE_INFO);
        } else {
            sendPacket(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);
        }
    }

    /**
     * Finishes a download whose index matches: closes the temp stream, moves the file to its
     * destination by case, updates counters, media index and sidecar, then resets the state and
     * acknowledges. A wrong index gets NACK and leaves everything in place.
     */
    public void handleDownloadFileLast() {
        int fileIndex = readIntAt(receiveBuffer, 4, true);
        if (transferState.state.index == fileIndex) {
            try {
                if (tempOutput != null) {
                    tempOutput.close();
                    tempOutput = null;
                }
            } catch (Exception e) {}
            if (tempUploadFile != null && tempUploadFile.exists()) {
                File target = null;
                if (transferState.state.expireDays > 0) {
                    try {
                        target = new File(transferState.state.extension);
                        tempUploadFile.renameTo(target);
                        // When a target folder was given, the second side session is told the new
                        // file's folder, name and length in a TRANSFER_MSS2MSA_FOLDER message.
                        if (!transferState.state.title.equals("")) {
                            String message = String.valueOf(FileOperations.OperationType.TRANSFER_MSS2MSA_FOLDER.getCode()) + "\n"
                                    + target.getParent() + "|" + transferState.state.path + "|0|" + target.length();
                            service.secondSession.sendText(message);
                        }
                        service.onStatus("item_in_info", transferState.state.name + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + ",100%");
                    } catch (Exception e) {
                    }
                } else if (transferState.state.scheduleId > 0) {
                    // Sync folders on a secondary volume are written through the tree Uri mapped
                    // for that volume, with TransferTask copying the temp file there; without a
                    // mapped Uri or a matching sync folder the temp file is deleted.
                    if (utils.volumes.isOnSecondaryVolume(transferState.state.extension)) {
                        // 可移动存储上的同步目录通过授权的目录 Uri 复制
                        boolean copyStarted = false;
                        String volumeRoot = utils.getStorageRootFor(transferState.state.extension);
                        if (volumeRoot != null) {
                            String treeUri = session.getSAFMapUri(volumeRoot);
                            if (treeUri != null && !treeUri.isEmpty()) {
                                Uri uri = Uri.parse(treeUri);
                                ArrayList<String> files = new ArrayList<>();
                                files.add(tempUploadFile.getAbsolutePath());
                                for (SyncFolderInfo sf : syncFolderList) {
                                    if (sf.iDbId == transferState.state.scheduleId) {
                                        new TransferTask(service, session, utils, files, sf.szSyncFolderPathDev, transferState.state.path, uri).execute();
                                        copyStarted = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!copyStarted) {
                            try {
                                tempUploadFile.delete();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        try {
                            target = new File(transferState.state.extension);
                            // The existing file is deleted first so the rename can take its place;
                            // if the rename still leaves no target, the data is copied and the
                            // temp file removed.
                            if (target.exists()) {
                                target.delete();
                            }
                            tempUploadFile.renameTo(target);
                            if (!target.exists()) {
                                StorageFileHelper.copyFile(tempUploadFile, target);
                                tempUploadFile.delete();
                            }
                        } catch (Exception e) {
                        }
                    }
                    service.onStatus("service_msg", "show_connected");
                    // The status line shows the relative name without its leading slash.
                    if (transferState.state.name.startsWith("/")) {
                        transferState.state.name = transferState.state.name.substring(1);
                    }
                    service.onStatus("item_in_info", transferState.state.name + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + ",100%");
                } else {
                    try {
                        if (transferState.state.title.equals("")) {
                            target = new File(session.oDownloadFolderPath, transferState.state.path);
                        } else {
                            target = new File(transferState.state.extension);
                        }
                        // The side session is told only when the rename succeeded and a target
                        // folder was given.
                        if (tempUploadFile.renameTo(target) && !transferState.state.title.equals("")) {
                            String message = String.valueOf(FileOperations.OperationType.TRANSFER_MSS2MSA_FOLDER.getCode()) + "\n"
                                    + target.getParent() + "|" + transferState.state.path + "|0|" + target.length();
                            service.secondSession.sendText(message);
                        }
                        service.onStatus("item_in_info", transferState.state.path + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + ",100%");
                        // Files whose name starts with _QT are copied to the clipboard as quick
                        // text when that setting is on.
                        if (session.bQuickTextRecvCopyToCB && transferState.state.path.startsWith("_QT")) {
                            copyQuickText(target.getAbsolutePath());
                        }
                    } catch (Exception e) {
                    }
                }
                service.onStatus("update_notification", "");
                session.iTotalFileRecvSinceInstall++;
                session.SaveAllToPubCfgFileEnc();
                session.UpdateTotalFileSentRecvSinceInstall();
                // Both the new file and the removed sidecar are passed to MediaRefresher.
                if (target != null) {
                    new MediaRefresher(service.getApplicationContext(), target, null);
                }
                try {
                    File infoFile = new File(tempUploadFile.getAbsolutePath() + ".txt");
                    infoFile.delete();
                    new MediaRefresher(service.getApplicationContext(), infoFile, null);
                } catch (Exception e) {}
            }
            // The state is reset and ACK sent even when no temp file existed.
            transferState.state.reset();
            sendPacket(PacketType.ACK_DOWNLOAD_FILE_LAST);
        } else {
            sendPacket(PacketType.NACK_DOWNLOAD_FILE_LAST);
        }
    }

    /**
     * Appends one download chunk: flag at 4, where 1 means a reply is expected, index at 5 and
     * data from 9, so dataLen is packetLength - 10. A successful chunk without the flag gets no
     * reply.
     */
    public void handleDownloadFileNext() {
        int fileIndex = readIntAt(receiveBuffer, 5, true);
        boolean needAck = receiveBuffer[4] == 1;
        int dataLen = packetLength - 10;
        byte[] data = new byte[dataLen];
        System.arraycopy(receiveBuffer, 9, data, 0, dataLen);
        if (transferState.state.index == fileIndex) {
            // After a resume the stream is null, so the temp file is reopened in append mode to
            // continue after its existing bytes.
            if (this.tempOutput == null && tempUploadFile != null && tempUploadFile.exists()) {
                try {
                    this.tempOutput = new FileOutputStream(tempUploadFile, true);
                } catch (Exception e) {
                    Log.d("PAW", "ProcessDownloadFileNextPacket");
                }
            }
            transferState.state.fileSize += (long) (packetLength - 10);
            // Percent of received over total, capped at 100: 250000 of 1000000 gives 25.0; a
            // status update goes out only when the whole percent changes.
            percentDone = (double) (transferState.state.fileSize * 100L) / transferState.state.lastModified;
            if (percentDone > 100.0) {
                percentDone = 100.0;
            }
            if (lastPercent != (int) percentDone) {
                if (transferState.state.expireDays > 0) {
                    service.onStatus("item_in_info", transferState.state.name + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + "," + Math.round(percentDone) + "%");
                } else {
                    service.onStatus("item_in_info", transferState.state.path + "," + StorageFileHelper.formatFileSize(transferState.state.lastModified) + "," + Math.round(percentDone) + "%");
                }
                lastPercent = (int) percentDone;
            }
            boolean written = false;
            try {
                if (tempOutput != null) {
                    tempOutput.write(data);
                    written = true;
                }
            } catch (Exception e) {}
            // A failed write is refused even when no reply was asked for, while an index mismatch
            // is refused only when one was asked for.
            if (service.stopped) {
                sendPacket(PacketType.CONNECTION_CLOSE);
                try {
                    if (tempOutput != null) {
                        tempOutput.close();
                        tempOutput = null;
                    }
                } catch (Exception e) {}
            } else if (!written) {
                sendPacket(PacketType.NACK_DOWNLOAD_FILE_NEXT);
            } else if (needAck) {
                sendPacket(PacketType.ACK_DOWNLOAD_FILE_NEXT);
            }
        } else if (needAck) {
            sendPacket(PacketType.NACK_DOWNLOAD_FILE_NEXT);
        }
    }

    // 解析站台下发的同步目录列表
    public int handleFriendlyName(int offset) {
        // Layout from offset: two-byte list length high byte first, one key byte, then the list.
        // Each line holds nine comma-separated fields: id, device path, station path, direction,
        // include-subfolders, include-hidden, delete option, enabled and start option, with 1
        // meaning true. Only enabled folders are kept, replacing the previous list; an empty list
        // returns 0 and leaves the old one.
        byte[] lenBytes = new byte[2];
        System.arraycopy(receiveBuffer, offset, lenBytes, 0, 2);
        short listLen = ByteBuffer.wrap(lenBytes).getShort();
        if (listLen == 0) {
            return 0;
        }
        byte[] listBytes = new byte[listLen];
        System.arraycopy(receiveBuffer, offset + 3, listBytes, 0, listLen);
        String list = new String(listBytes);
        byte keyIndex = receiveBuffer[offset + 2];
        String[] lines = list.split("\n");
        if (syncFolderList == null) {
            syncFolderList = new ArrayList<>();
        } else {
            syncFolderList.clear();
        }
        for (String line : lines) {
            String[] fields = line.split(",");
            SyncFolderInfo sf = new SyncFolderInfo();
            sf.iDbId = Integer.valueOf(fields[0]);
            sf.szSyncFolderPathDev = fields[1];
            sf.szSyncFolderPathWin = fields[2];
            sf.iSyncDir = Integer.valueOf(fields[3]);
            sf.bIncludeSubfolder = fields[4].equals("1") ? Boolean.TRUE : Boolean.FALSE;
            sf.bIncludeHidden = fields[5].equals("1") ? Boolean.TRUE : Boolean.FALSE;
            sf.bDeleteOption = fields[6].equals("1") ? Boolean.TRUE : Boolean.FALSE;
            sf.bIsEnabled = fields[7].equals("1") ? Boolean.TRUE : Boolean.FALSE;
            sf.iStartOption = Integer.valueOf(fields[8]);
            if (sf.bIsEnabled) {
                syncFolderList.add(sf);
            }
        }
        return syncFolderList.size();
    }

    /**
     * FRIENDLY_NAME2 reply: a name of receiveBuffer[6] bytes at offset 7, stored as the session
     * app key, followed by the same sync-folder list layout as the plain reply.
     */
    public void handleFriendlyName2() {
        byte nameLen = receiveBuffer[6];
        byte[] nameBytes = new byte[nameLen];
        System.arraycopy(receiveBuffer, 7, nameBytes, 0, nameLen);
        session.szAppKey = new String(nameBytes);
        session.UpdateAppKey();
        handleFriendlyName(receiveBuffer[6] + 7);
    }

    /**
     * Deletes files the station lists for a known sync folder: folder id at 4, list length at 8,
     * list from 13, one name per line. Names that resolve outside the folder are skipped. Returns
     * 1 on success and -1 for an unknown folder or any exception.
     */
    public int handleRemoveFilesList() {
        try {
            int folderId = readIntAt(receiveBuffer, 4, true);
            SyncFolderInfo sf = null;
            for (SyncFolderInfo candidate : syncFolderList) {
                if (candidate.iDbId == folderId) {
                    sf = candidate;
                    break;
                }
            }
            if (sf == null) {
                return -1;
            }
            int listLen = readIntAt(receiveBuffer, 8, true);
            byte keyIndex = receiveBuffer[12];
            byte[] listBytes = new byte[listLen];
            System.arraycopy(receiveBuffer, 13, listBytes, 0, listLen);
            String[] names = new String(listBytes).split("\n");
            for (String name : names) {
                String filePath = sf.szSyncFolderPathDev + "/" + name;
                File localFile = new File(filePath);
                if (isWithin(sf.szSyncFolderPathDev, localFile)) {
                    session.RemoveFile(localFile);
                }
            }
            return 1;
        } catch (Exception e) {}
        return -1;
    }

    /**
     * 连接站台并处理收到的数据, 直到连接断开
     */
    public void connectAndServe(MyService service, Settings settings, StorageFileHelper stationHelper, EntryList entryList, FileWatcher fileWatcher) {
        // Runs one whole connection on the calling thread and returns only when it ends. It tries
        // the first stationList entry twice with a 5-second timeout, then shows the await state
        // for 10 seconds and returns; after a connect it logs in and stays in the read loop until
        // the stream ends, the service stops or an exception occurs.
        this.service= service;
        this.session= settings;
        this.utils= stationHelper;
        this.transferState= fileWatcher;
        this.stationList = entryList;
        this.itemQueue = settings.itemStore;
        this.folderStore = settings.folderDao;
        // Fresh per connection: no leftover bytes, idle count, sync pass or last packet type from
        // an earlier session.
        this.leftoverBytes = null;
        idleTicks = 0;
        boolean isContinuing = false;
        lastPacketType= PacketType.IDLE; // 重置最后收发包信息
        syncFolderIndex = -1;
        running = true; // 改变通信主线程运行标志
        int iTryCount= 2;
        try {
            while(iTryCount > 0) {
                try {
                    Log.e("PawComm", "1) iTryCount = " + iTryCount);
                    this.service.connState = MyService.ServiceState.CONNECTING.getCode();
                    this.service.onStatus("connect_status", "fail");
                    this.service.onStatus("update_notification", "");
                    socket = new Socket(); //连接主机
                    socket.connect(new InetSocketAddress(((EntryList.EntryItem) stationList.entries.get(0)).text,
                            ((EntryList.EntryItem) stationList.entries.get(0)).index), 5000);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    session.AddLog("PAW_COM", "SocketTimeoutException");
                    // Each failure closes and clears the socket; socket being null below is the
                    // only sign that the attempt failed.
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e1) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    session.AddLog("PAW_COM", "SocketIOException");
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e1) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    session.AddLog("PAW_COM", "Exception");
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (IOException e1) {
                            e.printStackTrace();
                        }
                    }
                }
                if (socket == null) {
                    Log.e("PawComm", "2) connect failed: iTryCount = " + iTryCount);
                    this.service.connState = MyService.ServiceState.CONNECTING.getCode();
                    this.service.onStatus("connect_status", "fail");
                    // A stopped service ends the attempts at once.
                    if (this.service.stopped) {
                        session.AddLog("PAW_COM", "SocketIOException exit");
                        break;
                    }
                    iTryCount--;
                    // After the second failure the state shows await for 10 seconds and then
                    // connecting; iTryCount is 0, so the loop ends and the method returns without
                    // a connection.
                    if (iTryCount == 0) {
                        this.service.connState = MyService.ServiceState.AWAIT.getCode(); //switch to await mode
                        this.service.onStatus("connect_status", "wait");
                        this.service.onStatus("update_notification", "");
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException ignored) {
                        }
                        this.service.connState = MyService.ServiceState.CONNECTING.getCode(); //switch to connecting mode
                        this.service.onStatus("connect_status", "fail");
                        this.service.onStatus("update_notification", "");
                    }
                    continue;
                }
                this.service.connState = MyService.ServiceState.IN_RANGE.getCode();
                // The address that worked is saved into the current profile; onConnected later
                // reads it back to open the side connections.
                session.aoConnProfile[session.iCurrentConnProfileId].szStationIp = ((EntryList.EntryItem) this.stationList.entries.get(0)).text;
                session.aoConnProfile[session.iCurrentConnProfileId].szPort = String.valueOf(((EntryList.EntryItem) this.stationList.entries.get(0)).index);
                session.UpdateCurrentConnProfile();
                this.service.onStatus("connect_status", "success");
                this.service.onStatus("update_notification", "");
                // 连接成功时清空事件队列
                synchronized (this.service.eventLock) {
                    // Events queued while disconnected are discarded on connect.
                    this.service.eventQueue.clear();
                }
                iTryCount = 2;
                break;
            }

            if (socket != null) {
                this.service.connState = MyService.ServiceState.IN_RANGE.getCode(); // 连接到STA
                this.service.onStatus("connect_status", "success");
                input = new DataInputStream(socket.getInputStream());
                output = new DataOutputStream(socket.getOutputStream());
                // Folder records cached by an earlier connection are dropped, so every folder item
                // goes through creation again.
                currentFolderId = -1L;
                if (this.pendingFolders == null) {
                    this.pendingFolders = new HashMap<>();
                } else {
                    this.pendingFolders.clear();
                }

                // The login challenge goes first; ACK_CHALLENGE_STATION_ID_PWD then triggers the
                // device info.
                sendStationChallenge(); //发送连接STA请求

                // 监听STA发来的消息, 并根据消息执行相应的操作
                while ((receivedLength = input.read(receiveBuffer)) != -1) {
                    // A stop request ends the loop at once only when no download is recorded in
                    // transferState; otherwise the station gets ACK_CONNECTION_CLOSE and reading
                    // continues.
                    if (this.service.stopped) {
                        if (this.transferState.state.path.equals("")) {
                            this.sendConnectionClose();
                            break;
                        }
                        this.sendPacket(PacketType.ACK_CONNECTION_CLOSE);
                    }

                    synchronized (this.ackLock) {
                        // Any received data counts as life for the monitor.
                        this.stationSilent = false;
                    }

                    if (leftoverBytes != null) { //如有上次剩余数据，需要重组新包
                        int oldLen = this.leftoverBytes.length;
                        this.leftoverBytes = Arrays.copyOf(this.leftoverBytes, this.leftoverBytes.length + this.receivedLength);
                        System.arraycopy(this.receiveBuffer, 0, this.leftoverBytes, oldLen, this.receivedLength);
                        // Example: 3 carried bytes plus a full 8192-byte read make 8195, more than
                        // the buffer holds, so the joined array becomes receiveBuffer; shorter
                        // joins are copied into it.
                        if (this.receiveBuffer.length < this.leftoverBytes.length) {
                            this.receiveBuffer = this.leftoverBytes;
                            this.receivedLength = this.leftoverBytes.length;
                        } else {
                            System.arraycopy(this.leftoverBytes, 0, this.receiveBuffer, 0, this.leftoverBytes.length);
                            this.receivedLength = this.leftoverBytes.length;
                        }

                        this.leftoverBytes = null;
                    }

                    do {
                        // Fewer than 5 bytes cannot hold a complete packet, so they are kept and
                        // joined with the next read.
                        if (this.receivedLength < 5) {
                            this.carryOverPartialPacket();
                            isContinuing = true; // 读取的字节数太少，等待后续数据
                            break;
                        }

                        if (this.receiveBuffer[0] != (byte) 0xF0) { // 包头必须是0xF0
                            // A wrong first byte drops this read and any carry; the code does not
                            // search for the next 0xF0.
                            this.leftoverBytes = null;
                            break;
                        }

                        // Packet length is big-endian in bytes 1 and 2, so it ranges up to 65535;
                        // bytes 0x01 and 0x2C give 300.
                        this.packetLength = (this.receiveBuffer[1]&0xFF)*256 + (this.receiveBuffer[2]&0xFF); // 包长度
                        // The packet is not complete yet: everything is kept and the loop waits
                        // for more data.
                        if (this.packetLength > this.receivedLength) {
                            this.carryOverPartialPacket();
                            isContinuing = true;
                            break;
                        }

                        // Bytes beyond this packet belong to the next one and are saved before
                        // handlePacket runs. Example: 14 bytes holding packets of 5 and 9 leave 9
                        // bytes, which are moved to the front and parsed on the next pass.
                        if (this.packetLength < this.receivedLength) {
                            int carrySize = this.receivedLength - this.packetLength;
                            this.leftoverBytes = new byte[carrySize]; //本包之后剩余的部分
                            System.arraycopy(this.receiveBuffer, this.packetLength, this.leftoverBytes, 0, carrySize);
                        } else {
                            this.leftoverBytes = null;
                        }

                        this.handlePacket();
                        if (this.leftoverBytes == null) {
                            break;
                        }
                        if (this.receiveBuffer.length < this.leftoverBytes.length) {
                            this.receiveBuffer = this.leftoverBytes;
                            this.receivedLength = this.leftoverBytes.length;
                        } else {
                            System.arraycopy(this.leftoverBytes, 0, this.receiveBuffer, 0, this.leftoverBytes.length);
                            this.receivedLength = this.leftoverBytes.length;
                        }

                        this.leftoverBytes = null;
                    } while (!this.service.stopped);

                    // isContinuing skips the idle and stop checks when the read ended on a partial
                    // packet.
                    if (isContinuing) {
                        isContinuing = false;
                    } else {
                        // 200 idle heartbeats at 3000 ms each make 600000 ms, about 10 minutes;
                        // the schedule removal runs then and the count restarts.
                        if (idleTicks * 3000 >= 600000) {
                            idleTicks = 0;
                            this.session.DbProcessScheduleRemoveFile();
                        }

                        // 服务停止, 断开连接
                        if (this.service.stopped) {
                            if (this.transferState.state.path.equals("")) {
                                this.sendConnectionClose();
                                break;
                            }
                            this.sendPacket(PacketType.ACK_CONNECTION_CLOSE);
                        }
                    }
                }
            } else {
                session.AddLog("PAW_COM", "Socket cannot connect to station");
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 退出时复位所有连接和文件
            this.service.notifyNlsDisconnected();
            // Runs on every exit, failed connects included: side sessions close, the state returns
            // to connecting, streams, socket, upload source and temp download stream are closed,
            // and the monitor is interrupted and cleared so the next call can start a new one.
            if (this.service.firstSession != null) {
                this.service.firstSession.disconnect();
                this.service.firstSession.cleanup();
            }
            if (this.service.secondSession != null) {
                this.service.secondSession.disconnect();
                this.service.secondSession.cleanup();
            }
            this.service.connState = MyService.ServiceState.CONNECTING.getCode();
            this.service.onStatus("connect_status", "fail");
            if (input != null) {
                try {
                    input.close();
                    input = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                    output = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                    socket= null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream= null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            currentFile= null;
            if (tempOutput != null) {
                try {
                    tempOutput.close();
                    tempOutput = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            interruptMonitor();
            monitorThread = null;
            Log.e("PawComm", "3) exit finally: iTryCount = " + iTryCount);
        }
        running = false;
    }

    /**
     * Waits 3 seconds, then counts an idle tick and sends a heartbeat; an interrupt during the
     * wait skips the heartbeat only when the service has stopped.
     */
    public void delayThenHeartbeat() {
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e1) {
            if (service.stopped) {
                return;
            }
        }
        idleTicks+=1;
        sendHeartbeat();
    }

    public void sendAskNewFiles() {
        this.sendPacket(PacketType.CLIENT_ASK_ANY_NEW_FILES_FROM_STATION);
    }

    /**
     * Same five bytes as sendPacket with CONNECTION_CLOSE, but logged and recorded in
     * lastPacketType.
     */
    public void sendConnectionClose() {
        byte[] tempPacket= new byte[5];
        session.AddLog("PAW_COM", "CommTxConnectionClose");
        lastPacketType=PacketType.CONNECTION_CLOSE;
        tempPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        tempPacket[1]=0;
        tempPacket[2]=5;
        tempPacket[3]=(byte)lastPacketType.getCode();
        tempPacket[4]=13;
        try {
            output.write(tempPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one CREATE_FOLDER for the record in currentFolderId: the next subfolder, removed from
     * the list, or the folder itself when none are left. Layout: id big-endian at 4, folder length
     * byte at 12 with its key at 13, then item length, key and text, then a two-byte parent length
     * and the parent path. A 10-byte folder, 5-byte item and no parent give endIdx 33 and a
     * 34-byte packet.
     */
    public void sendCreateFolder() {
        if (this.pendingFolders == null) {
            return;
        }

        FolderEntry2 fr = this.pendingFolders.get(this.currentFolderId);
        if (fr == null) {
            return;
        }

        this.service.onStatus("out_perc", "0%"); // update progress

        String folderPath = fr.path;
        String rootItem;
        if (fr.subFolders.size() > 0) {
            rootItem = fr.subFolders.get(0);
            fr.subFolders.remove(0);
        } else {
            rootItem = folderPath;
        }

        ByteBuffer buffer= ByteBuffer.allocate(8);
        buffer.putLong(fr.id.longValue());

        int idx1 = session.GetRandomNumber(0, 15);
        byte[] folderBytes = Settings.EncodeTextToArray(folderPath, Settings.aszEncodeLicKey[idx1], 0);
        int idx2 = session.GetRandomNumber(0, 15);
        byte[] itemBytes = Settings.EncodeTextToArray(rootItem, Settings.aszEncodeLicKey[idx2], 0);
        byte[] parentBytes;
        int parentLen;
        if (!fr.destWinPath.equals("")) {
            // The parent path reuses the item's key index idx2, so no separate key byte is written
            // for it.
            parentBytes = Settings.EncodeTextToArray(fr.destWinPath, Settings.aszEncodeLicKey[idx2], 0);
            parentLen = parentBytes.length;
        } else {
            parentBytes = null;
            parentLen = 0;
        }

        int endIdx = folderBytes.length + 16 + itemBytes.length + 2 + parentLen;
        int packetLen = endIdx + 1;
        byte[] connRequestPacket= new byte[packetLen];
        lastPacketType=PacketType.CREATE_FOLDER;
        connRequestPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        connRequestPacket[1]=(byte)((packetLen-packetLen%256)/256);
        connRequestPacket[2]=(byte)( packetLen%256);
        connRequestPacket[3]=(byte)lastPacketType.getCode();
        System.arraycopy(buffer.array(), 0, connRequestPacket, 4, 8);

        connRequestPacket[12] = (byte)(folderBytes.length % 256);
        connRequestPacket[13] = (byte)idx1;
        System.arraycopy(folderBytes, 0, connRequestPacket, 14, folderBytes.length);

        connRequestPacket[folderBytes.length + 14] = (byte)(itemBytes.length % 256);
        connRequestPacket[folderBytes.length + 15] = (byte)idx2;
        System.arraycopy(itemBytes, 0, connRequestPacket, folderBytes.length + 16, itemBytes.length);

        int idx = folderBytes.length + 16 + itemBytes.length;
        connRequestPacket[idx] = (byte)((parentLen - parentLen%256)/256);
        connRequestPacket[idx+1] = (byte) (parentLen % 256);
        if (parentLen > 0) {
            System.arraycopy(parentBytes, 0, connRequestPacket, folderBytes.length + 18 + itemBytes.length, parentBytes.length);
        }
        connRequestPacket[endIdx]=13;
        try {
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device description after the station accepts the login. Encoded text fields each
     * carry a length byte and a key byte, except the local IP and the first existing queued item's
     * URI, which use two-byte lengths. Nine trailing bytes follow from idx: phone-call flag, three
     * zeros, API level, service-bound flag, interactive flag, call state and the terminator. The
     * scan also sets currentItem and removes queue entries whose sources are gone.
     */
    public void sendClientDeviceInfo()
    {
        DisplayMetrics dm = this.service.getApplicationContext().getResources().getDisplayMetrics();
        // Screen text in the form width_height_dpi, such as 1080_2400_420.
        String deviceInfo = String.valueOf(dm.widthPixels) + "_" + String.valueOf(dm.heightPixels) + "_" + String.valueOf(dm.densityDpi);

        int idxDev = session.GetRandomNumber(0, 15);
        byte[] deviceBytes = Settings.EncodeTextToArray(deviceInfo, Settings.aszEncodeLicKey[idxDev], 0);
        int idxDeviceName = session.GetRandomNumber(0, 15);
        byte[] deviceNameBytes= Settings.EncodeTextToArray(StationConnection.deviceName, Settings.aszEncodeLicKey[idxDeviceName], 0);
        int idxUser= session.GetRandomNumber(0, 15);
        byte[] userNameBytes= Settings.EncodeTextToArray(session.szFriendlyName, Settings.aszEncodeLicKey[idxUser], 0);
        int idxStationName= session.GetRandomNumber(0, 15);
        byte[] stationNameBytes= Settings.EncodeTextToArray(session.szAppKey, Settings.aszEncodeLicKey[idxStationName], 0);
        int idxLocalIp= session.GetRandomNumber(0, 15);
        byte[] localIpBytes = Settings.EncodeTextToArray(session.getLocalAddress(), Settings.aszEncodeLicKey[idxLocalIp], 0);
        int localIpLen = localIpBytes.length;
        int idxUriLen= session.GetRandomNumber(0, 15);
        byte[] uriBytes= new byte[0];

        currentItem=null;

        queuedCount= this.itemQueue.countItems(true);
        for(int i=0; i<queuedCount; i++) {
            currentItem= itemQueue.nextItem(false);
            if(currentItem!=null) {
                if(currentItem.exists(service.getApplicationContext())) {
                    break;
                } else {
                    itemQueue.deleteById(currentItem.rowId);
                    currentItem=null;
                }
            }
        }
        int uriLen;
        if(currentItem!=null)
        {
            uriBytes = Settings.EncodeTextToArray(currentItem.uri, Settings.aszEncodeLicKey[idxUriLen], 0);
            uriLen = uriBytes.length;
        } else {
            uriLen = 0;
        }

        // idx is 18 plus all field lengths: 6 bytes before the first field, 2 before each of the
        // next three, 3 before each of the last two.
        int idx = 18 + deviceNameBytes.length + userNameBytes.length + deviceBytes.length + stationNameBytes.length + localIpBytes.length + uriBytes.length;
        int packetLen= idx + 9;
        byte[] connRequestPacket= new byte[packetLen];
        lastPacketType=PacketType.CLIENT_DEVICE_FRIENDLY_NAME;
        connRequestPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        connRequestPacket[1]=(byte)((packetLen-packetLen%256)/256);
        connRequestPacket[2]=(byte)( packetLen%256);
        connRequestPacket[3]=(byte) lastPacketType.getCode();
        connRequestPacket[4]=(byte)deviceNameBytes.length;
        connRequestPacket[5]=(byte)idxDeviceName;
        System.arraycopy(deviceNameBytes, 0, connRequestPacket, 6, deviceNameBytes.length);

        connRequestPacket[6+deviceNameBytes.length]=(byte)userNameBytes.length;
        connRequestPacket[7+deviceNameBytes.length]=(byte)idxUser;
        System.arraycopy(userNameBytes, 0, connRequestPacket, 8+deviceNameBytes.length, userNameBytes.length);

        connRequestPacket[8+deviceNameBytes.length+userNameBytes.length]=(byte)deviceBytes.length;
        connRequestPacket[9+deviceNameBytes.length+userNameBytes.length]=(byte)idxDev;
        System.arraycopy(deviceBytes, 0, connRequestPacket, 10 + deviceNameBytes.length + userNameBytes.length,
            deviceBytes.length); //手机屏幕size

        connRequestPacket[10 + deviceNameBytes.length + userNameBytes.length + deviceBytes.length]=(byte)stationNameBytes.length;
        connRequestPacket[11 + deviceNameBytes.length + userNameBytes.length + deviceBytes.length]=(byte)idxStationName;
        System.arraycopy(stationNameBytes, 0, connRequestPacket, 12 + deviceNameBytes.length + userNameBytes.length +
            deviceBytes.length, stationNameBytes.length);

        int ptIdx = 12 + deviceNameBytes.length + userNameBytes.length + deviceBytes.length + stationNameBytes.length;
        connRequestPacket[ptIdx]=(byte)((localIpLen-localIpLen%256)/256); //local IP len
        connRequestPacket[1 + ptIdx]=(byte)(localIpLen%256); //local IP len
        connRequestPacket[2 + ptIdx]=(byte)(idxLocalIp);
        System.arraycopy(localIpBytes, 0, connRequestPacket, 3 + ptIdx, localIpLen); //local IP
        int uriIdx = 3 + ptIdx + localIpLen;
        connRequestPacket[uriIdx]=(byte)((uriLen-uriLen%256)/256); //URI len
        connRequestPacket[1 + uriIdx]=(byte)(uriLen%256); //URI len
        connRequestPacket[2 + uriIdx]=(byte)idxUriLen;
        System.arraycopy(uriBytes, 0, connRequestPacket, 3 + uriIdx, uriBytes.length); //URI

        connRequestPacket[idx] = (byte) (this.session.bAllowPhoneCall ? 1 : 0);
        for(int i=1; i<4;i++)
        {
            connRequestPacket[idx + i] = 0;
        }

        connRequestPacket[4 + idx] = (byte) Build.VERSION.SDK_INT; // Android API version
        if(this.service.bound && this.service.lifecycleCallbacks.isReady()) {
            connRequestPacket[5 + idx] = 1;
        } else {
            connRequestPacket[5 + idx] = 0;
        }

        connRequestPacket[6 + idx] = StorageFileHelper.isInteractive(service.getApplicationContext()) ? (byte) 1 : 0;

        if(this.session.bAllowPhoneCall) {
            if(this.service.callPhoneHelper != null ) {
                // Call state is sent only when calls are allowed and a helper exists; otherwise
                // -1.
                connRequestPacket[7 + idx] = (byte) (this.service.callPhoneHelper.getState());
            } else {
                connRequestPacket[7 + idx] = (byte) -1;
            }
        } else {
            connRequestPacket[7 + idx] = (byte) -1;
        }

        connRequestPacket[8 + idx] = 13;
        try {
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the first upload chunk right after ACK_REQUEST_UPLOAD_FILE_ID. The file key at bytes
     * 4-7 of that reply is kept raw for echoing and also assembled little-endian, so bytes 1, 2,
     * 0, 0 give 513. Paths starting with / are opened as files, anything else as a content URI.
     */
    public void sendFirstUploadChunk()
    {
        System.arraycopy(receiveBuffer, 4, fileKeyBytes, 0, 4);
        fileKey = (fileKeyBytes[0] & 0xFF) +
                (fileKeyBytes[1] & 0xFF) * 256 +
                (fileKeyBytes[2] & 0xFF) * 65536 +
                (fileKeyBytes[3] & 0xFF) * 16777216;

        try {
            byte[] connRequestPacket;
            if(localPath.startsWith("/")) {
                currentFile = new File(localPath);
                fileSize= currentFile.length();
                inputStream = new BufferedInputStream(new FileInputStream(currentFile));
            } else {
                currentFile = null;
                fileSize= utils.getContentSize(Uri.parse(localPath));
                inputStream = service.getContentResolver().openInputStream(Uri.parse(localPath));
            }

            // A file of up to 8183 bytes fits whole: the packet is size + 9 and remainingBytes
            // becomes 0, so the next ack goes straight to UPLOAD_FILE_LAST. Larger files send 8183
            // bytes in an 8192-byte packet; 20000 bytes leave 11817 and report 818300 / 20000 =
            // 40.915, shown as 41%.
            if(fileSize <= 8183) {
                fileChunk = new byte[(int) fileSize];
                connRequestPacket = new byte[(int) fileSize + 9];

                readChunk(inputStream, fileChunk, (int) fileSize);
                remainingBytes = 0;

                service.onStatus("out_perc", "100%");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
                this.service.onStatus("update_notification", "");
            } else {
                fileChunk= new byte[8183];
                connRequestPacket= new byte[8192]; //第一包最多这么大
                readChunk(inputStream, fileChunk, 8183);
                remainingBytes= fileSize - 8183;
                percentDone = 818300.0 / fileSize;
                lastPercent = (int)percentDone;
                this.service.onStatus("out_perc", Math.round(percentDone)+"%");
            }

            lastPacketType=PacketType.UPLOAD_FILE_FIRST;
            connRequestPacket[0]=(byte)0xF0; // byte is signed, use byte type as unsigned byte
            connRequestPacket[1]=(byte)((connRequestPacket.length - connRequestPacket.length%256)/256);
            connRequestPacket[2]=(byte)(connRequestPacket.length%256);
            connRequestPacket[3]=(byte)lastPacketType.getCode();
            System.arraycopy(fileKeyBytes, 0, connRequestPacket, 4, 4);
            // Layout: header, file key at 4, data from 8, byte 13 at the end.
            System.arraycopy(fileChunk, 0, connRequestPacket, 8, fileChunk.length);
            connRequestPacket[connRequestPacket.length - 1]=13;
            try {
                output.write(connRequestPacket);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one of two heartbeats: when idleTicks is 1 or a multiple of 12, 0 included, the
     * encoded status report from buildStatusReport; otherwise an 8-byte packet with charge state,
     * battery level and call state. Ticks 1 and 12 give the long form, ticks 2 to 11 the short
     * one.
     */
    public void sendHeartbeat() {
        try {
            lastPacketType = PacketType.CLIENT_HEARTBEAT;
            byte[] tempPacket;

            if (idleTicks != 1 && idleTicks % 12 != 0) {
                int battLevel = batteryLevel;
                // Charge state is 1 charging, 0 not charging, and 2 when the sampled level is
                // outside 0-100, as with the initial 999.
                int chargeState = battLevel >= 0 && battLevel <= 100 ? (utils.isCharging() ? 1 : 0) : 2;

                tempPacket = new byte[8];
                tempPacket[0] = (byte) 0xF0;
                tempPacket[1] = 0;
                tempPacket[2] = (byte)8;
                tempPacket[3] = (byte) lastPacketType.getCode();
                tempPacket[4] = (byte)(chargeState & 0xFF);
                tempPacket[5] = (byte) (batteryLevel & 0xFF);

                if (this.service.callPhoneHelper != null) {
                    tempPacket[6] = (byte) (this.service.callPhoneHelper.getState() & 0xFF);
                } else {
                    tempPacket[6] = (byte) -1;
                }
                tempPacket[7] = 13;
            } else {
                byte[] screenSizeBytes = this.utils.buildStatusReport().getBytes("UTF-8");
                int aLen = screenSizeBytes.length;

                ByteBuffer byteBufferLen = ByteBuffer.allocate(4);
                byteBufferLen.putInt(aLen);
                // Long form: total length in bytes 1-2, report length as a big-endian int at 4,
                // key at 8, report from 9, then the terminator; a 40-byte report makes a 50-byte
                // packet.
                int packetSize = aLen + 10;
                tempPacket = new byte[packetSize];
                int idxScreenSize = session.GetRandomNumber(0, 15);
                tempPacket[0] = (byte) 0xF0; // byte is signed, use byte type as unsigned byte
                tempPacket[3] = (byte) lastPacketType.getCode();
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.putShort((short) packetSize);
                System.arraycopy(buffer.array(), 0, tempPacket, 1, 2);

                byte[] encryptedBytes = Settings.EncodeArrayToArray(screenSizeBytes, Settings.aszEncodeLicKey[idxScreenSize], 0, -1);
                System.arraycopy(byteBufferLen.array(), 0, tempPacket, 4, 4);
                tempPacket[8] = (byte) idxScreenSize;
                System.arraycopy(encryptedBytes, 0, tempPacket, 9, aLen);
                tempPacket[9 + aLen] = 13;
            }

            output.write(tempPacket);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the end of the upload: header, the same file key and the terminator, 9 bytes in all.
     */
    public void sendUploadLast(){
        byte[] connRequestPacket=new byte[9];
        lastPacketType=PacketType.UPLOAD_FILE_LAST;

        connRequestPacket[0]= (byte) 0xF0; // byte is signed
        connRequestPacket[1]=0;
        connRequestPacket[2]=9;
        connRequestPacket[3]=(byte) lastPacketType.getCode();
        System.arraycopy(fileKeyBytes, 0, connRequestPacket, 4, 4);
        connRequestPacket[8]=13;
        try {
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the file list of the sync folder at syncFolderIndex: folder id big-endian at 4, list
     * length big-endian at 8, byte 12 left at zero, list from 13 as plain bytes, then the
     * terminator; the packet is 14 bytes longer than the list.
     */
    public void sendSyncFolderFilesList() {
        SyncFolderInfo fs = this.syncFolderList.get(this.syncFolderIndex);
        byte[] utf8Packet = this.buildFileListing(fs).getBytes();
        int filesListLen = utf8Packet.length;
        int idx = 14 + filesListLen;
        byte[] connRequestPacket = new byte[idx];
        lastPacketType=PacketType.ACK_CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL;

        connRequestPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        connRequestPacket[1]=(byte)((idx-idx%256)/256);
        connRequestPacket[2]=(byte)(idx%256);
        connRequestPacket[3]=(byte) lastPacketType.getCode();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(fs.iDbId);
        System.arraycopy(buffer.array(), 0, connRequestPacket, 4, 4);
        ByteBuffer buffer2= ByteBuffer.allocate(4);
        buffer2.putInt(utf8Packet.length);
        System.arraycopy(buffer2.array(), 0, connRequestPacket, 8, 4);
        System.arraycopy(utf8Packet, 0, connRequestPacket, 13, utf8Packet.length);
        connRequestPacket[13 + filesListLen] = 13;
        try {
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next chunk: flag at 4 set when the station must confirm, file key at 5, data from
     * 9, terminator, so a full 8183-byte chunk makes 8193 bytes. A final chunk of 8183 bytes or
     * less sets remainingBytes to 0 and skips the percent update; 3634 bytes left give a 3644-byte
     * packet.
     */
    public void sendUploadNextChunk(boolean isBatchDone) {
        try {
            byte[] connRequestPacket;
            if (remainingBytes <= 8183) {
                fileChunk = new byte[(int) remainingBytes];
                connRequestPacket = new byte[(int) remainingBytes + 10];
                readChunk(inputStream, fileChunk, (int) remainingBytes);
                remainingBytes = 0;
            } else {
                fileChunk = new byte[8183];
                connRequestPacket = new byte[8193];
                readChunk(inputStream, fileChunk, 8183);
                remainingBytes -= 8183;
                percentDone = (double) ((fileSize - remainingBytes) * 100L) / fileSize;
                if(lastPercent != (int)percentDone){
                    this.service.onStatus("out_perc", Math.round(percentDone)+"%");
                    lastPercent = (int)percentDone;
                }
            }
            lastPacketType = PacketType.UPLOAD_FILE_NEXT;
            connRequestPacket[0] = (byte) 0xF0; // byte is signed, use byte type as unsigned byte
            connRequestPacket[1] = (byte)((connRequestPacket.length - connRequestPacket.length%256)/256);
            connRequestPacket[2] = (byte)(connRequestPacket.length%256);
            connRequestPacket[3] = (byte) lastPacketType.getCode();
            if (isBatchDone) {
                connRequestPacket[4] = (byte) 1; // 要求站台确认
            } else {
                connRequestPacket[4] = (byte) 0;
            }
            System.arraycopy(fileKeyBytes, 0, connRequestPacket, 5, 4);
            System.arraycopy(fileChunk, 0, connRequestPacket, 9, fileChunk.length);
            connRequestPacket[connRequestPacket.length - 1] = 13;

            try {
                output.write(connRequestPacket);
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads until len bytes are in buf or the stream ends, since one read may return fewer bytes
     * than asked; at end of stream the rest of buf keeps its previous content, zeros for a new
     * array.
     */
    static void readChunk(InputStream inputStream, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = inputStream.read(buf, off, len - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
    }

    public void sendReadyDownload(){
        this.sendPacket(PacketType.READY_DOWNLOAD_FILE);
    }

    /**
     * Requests an upload id for currentItem and records its source in localPath for
     * sendFirstUploadChunk. Layout, numbers little-endian: size at 4, modified time at 12 and
     * again at 20, folder id at 28, origin at 36, path length at 40, path at 42, then label
     * length, label, item type and terminator. A 20-byte path without label makes 66 bytes with
     * the type at 64.
     */
    public int sendUploadRequest() {
        localPath = currentItem.uri;

        ByteBuffer buffer= ByteBuffer.allocate(8);
        byte[] fsizeBytes, pathBytes, pathLenBytes, modifiedBytes, folderIdBytes, originBytes, labelBytes, labelLenBytes;
        File currentFile;
        labelBytes = null;
        if(localPath.startsWith("/")) {
            pathBytes= this.localPath.getBytes();
            currentFile = new File(localPath);
            buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(currentFile.length());
        } else {
            // Content URIs are announced as Share/ plus the display name, with the size from the
            // content resolver and the current time as modified time.
            pathBytes = ("Share/" + currentItem.getDisplayName(service)).getBytes();
            long fsizes = this.utils.getContentSize(Uri.parse(localPath));
            buffer.order(ByteOrder.LITTLE_ENDIAN).putLong(fsizes);
            currentFile = null;
        }

        fsizeBytes = buffer.array();
        ByteBuffer buffer2 = ByteBuffer.allocate(2);
        buffer2.order(ByteOrder.LITTLE_ENDIAN).putShort((short)pathBytes.length);
        pathLenBytes = buffer2.array();

        ByteBuffer buffer3= ByteBuffer.allocate(8);
        if(localPath.startsWith("/")) {
            if (currentFile != null) {
                buffer3.order(ByteOrder.LITTLE_ENDIAN).putLong(currentFile.lastModified());
            }
        } else {
            Date d = StorageFileHelper.getDateDaysAgo(0);
            buffer3.order(ByteOrder.LITTLE_ENDIAN).putLong(d.getTime());
        }

        modifiedBytes = buffer3.array();
        ByteBuffer buffer4= ByteBuffer.allocate(8);
        if(currentItem.lastUsed> 0) {
            buffer4.order(ByteOrder.LITTLE_ENDIAN).putLong(currentItem.lastUsed);
        } else {
            buffer4.order(ByteOrder.LITTLE_ENDIAN).putLong(0L);
        }
        folderIdBytes = buffer4.array();

        ByteBuffer buffer5= ByteBuffer.allocate(4);
        // Origin carries the item's state, which sync-folder items set to their folder id; it is 0
        // when the state is not positive.
        if(currentItem.state > 0) {
            buffer5.order(ByteOrder.LITTLE_ENDIAN).putInt(currentItem.state);
        } else {
            buffer5.order(ByteOrder.LITTLE_ENDIAN).putInt(0);
        }
        originBytes = buffer5.array();

        ByteBuffer buffer6 = ByteBuffer.allocate(2);
        int labelLen;
        // Only items added from the file explorer send a label.
        if(currentItem.type == PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_MSS_FILE_EXPLORER) {
            labelBytes = currentItem.label.getBytes();
            buffer6.order(ByteOrder.LITTLE_ENDIAN).putShort((short) labelBytes.length);
            labelLen = labelBytes.length;
        } else {
            buffer6.order(ByteOrder.LITTLE_ENDIAN).putShort((short)0);
            labelLen = 0;
        }

        labelLenBytes = buffer6.array();

        int typeIdx = pathBytes.length + 44 + labelLen;
        int packetLen = typeIdx + 2;
        byte[] connRequestPacket = new byte[packetLen];

        lastPacketType=PacketType.REQUEST_UPLOAD_FILE_ID;
        connRequestPacket[0]= (byte) 0xF0; // byte is signed
        connRequestPacket[1]=(byte)((packetLen-packetLen%256)/256);
        connRequestPacket[2]=(byte)(packetLen%256);
        connRequestPacket[3]=(byte)lastPacketType.getCode();
        int idx = 4;
        System.arraycopy(fsizeBytes, 0, connRequestPacket, idx, fsizeBytes.length); //fileSize
        idx += fsizeBytes.length;
        System.arraycopy(modifiedBytes, 0, connRequestPacket, idx, modifiedBytes.length);
        idx += modifiedBytes.length;
        System.arraycopy(modifiedBytes, 0, connRequestPacket, idx, modifiedBytes.length); //last modified date
        idx += modifiedBytes.length;
        System.arraycopy(folderIdBytes, 0, connRequestPacket, idx, folderIdBytes.length);
        idx += folderIdBytes.length;
        System.arraycopy(originBytes, 0, connRequestPacket, idx, originBytes.length);
        idx += originBytes.length;
        System.arraycopy(pathLenBytes, 0, connRequestPacket, idx, pathLenBytes.length);
        idx += pathLenBytes.length;

        System.arraycopy(pathBytes, 0, connRequestPacket, idx, pathBytes.length); //file path
        idx += pathBytes.length;
        System.arraycopy(labelLenBytes, 0, connRequestPacket, idx, labelLenBytes.length);
        idx += labelLenBytes.length;
        if(labelLen > 0) {
            System.arraycopy(labelBytes, 0, connRequestPacket, idx, labelLen);
        }
        connRequestPacket[typeIdx] = (byte)currentItem.type.getCode();
        connRequestPacket[typeIdx + 1] = 13;

        boolean isDummy;
        try {
            output.write(connRequestPacket);
            output.flush();
            isDummy = localPath.equals("msa_p2p_empty_folder_dummy_file");
        } catch (IOException e) {
            e.printStackTrace();
            return 1;
        }
        // Returns 0 only for the empty-folder dummy path written successfully, so the caller can
        // remove that entry; everything else, a failed write included, returns 1.
        if(isDummy) {
            return 0;
        }
        return 1;
    }

    /**
     * Sends a bare five-byte packet that carries only its type; lastPacketType is not changed.
     */
    public void sendPacket(PacketType packetType) {
        byte[] packet= {(byte) 0xF0, 0, 5, (byte) packetType.getCode(), 13};
        try {
            output.write(packet);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the login: station id, or the literal __ip__ when connecting by address, then
     * password, version text and, if protection is on, the protect password, each encoded with its
     * own random key index after a length byte and a key byte. Without protection a single zero
     * byte stands in its place. The size is 13 plus the three encoded lengths, or 14 plus four
     * with protection.
     */
    public void sendStationChallenge()
    {
        int idxFile = session.GetRandomNumber(0, 15);
        byte[] encryptedPacket;
        if(session.aoConnProfile[session.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
            encryptedPacket = Settings.EncodeTextToArray(session.aoConnProfile[session.iCurrentConnProfileId].szStationId, Settings.aszEncodeLicKey[idxFile], 0);
        } else {
            encryptedPacket = Settings.EncodeTextToArray("__ip__", Settings.aszEncodeLicKey[idxFile], 0);
        }

        int idxTxt1 = session.GetRandomNumber(0, 15);
        byte[] txt1Bytes= Settings.EncodeTextToArray(session.aoConnProfile[session.iCurrentConnProfileId].szPwd, Settings.aszEncodeLicKey[idxTxt1], 0);
        String appVersionText = "2.71." + String.valueOf(110);

        int idxTxt2 = session.GetRandomNumber(0, 15);
        byte[] txt2Bytes= Settings.EncodeTextToArray(appVersionText, Settings.aszEncodeLicKey[idxTxt2], 0);
        int idxTxt3 = session.GetRandomNumber(0, 15);
        byte[] txt3Bytes= Settings.EncodeTextToArray(session.szProtectPwd, Settings.aszEncodeLicKey[idxTxt3], 0);
        byte[] tempPacket;
        if(session.bProtectPwd) {
            tempPacket = new byte[encryptedPacket.length + 8 + (txt1Bytes.length+1) + 1 + (txt2Bytes.length+1) + 1 + (txt3Bytes.length+1) + 1];
        } else {
            tempPacket = new byte[encryptedPacket.length + 8 + (txt1Bytes.length+1) + 1 + (txt2Bytes.length+1) + 2];
        }

        lastPacketType=PacketType.CLIENT_CHALLENGE_STATION_ID_PWD; // 向站台发送登录包
        tempPacket[0]= (byte) 0xF0; // byte is signed, use byte type as unsigned byte
        tempPacket[1]=(byte)((tempPacket.length - tempPacket.length%256)/256);
        tempPacket[2]=(byte)(tempPacket.length%256);
        tempPacket[3]=(byte) lastPacketType.getCode();
        tempPacket[4]=(byte)0;
        tempPacket[5]=(byte)encryptedPacket.length;
        tempPacket[6] = (byte) idxFile;
        System.arraycopy(encryptedPacket, 0, tempPacket, 7, encryptedPacket.length);

        tempPacket[7 + encryptedPacket.length] = (byte)txt1Bytes.length;
        tempPacket[8 + encryptedPacket.length] = (byte) idxTxt1;
        System.arraycopy(txt1Bytes, 0, tempPacket, 9 + encryptedPacket.length, txt1Bytes.length);

        tempPacket[9 + encryptedPacket.length + txt1Bytes.length] = (byte)txt2Bytes.length;
        tempPacket[10 + encryptedPacket.length + txt1Bytes.length] = (byte) idxTxt2;
        System.arraycopy(txt2Bytes, 0, tempPacket, 11 + encryptedPacket.length + txt1Bytes.length, txt2Bytes.length);

        if(session.bProtectPwd) {
            tempPacket[11 + encryptedPacket.length + txt1Bytes.length + txt2Bytes.length] = (byte)txt3Bytes.length;
            tempPacket[12 + encryptedPacket.length + txt1Bytes.length + txt2Bytes.length] = (byte) idxTxt3;
            System.arraycopy(txt3Bytes, 0, tempPacket, 13 + encryptedPacket.length + txt1Bytes.length + txt2Bytes.length, txt3Bytes.length);
        } else {
            tempPacket[11 + encryptedPacket.length + txt1Bytes.length + txt2Bytes.length] = 0; // No station password
        }

        tempPacket[tempPacket.length-1] = 13;

        try {
            output.write(tempPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        tempPacket[tempPacket.length-1] = 13;
    }

    /**
     * Reads four bytes at offset as an int, big-endian when the flag is true; bytes 0, 0, 1, 2
     * give 258 big-endian and 33619968 little-endian.
     */
    public int readIntAt(byte[] buf, int offset, Boolean isBigEndian){
        byte[] data = new byte[4];
        System.arraycopy(buf, offset, data, 0, 4);
        ByteBuffer buffer= isBigEndian.booleanValue() ? ByteBuffer.wrap(data) : ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Wakes the monitor thread from its sleep, and the interrupt makes it return.
     */
    public void interruptMonitor() {
        if (monitorThread != null) {
            monitorThread.interrupt();
        }
    }

    /** Whether target is base or lies under it, by canonical path. PawComm uses it too. */
    static boolean isWithin(String base, File target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The trailing separator keeps sibling names out: base /a/b accepts /a/b and /a/b/c
            // but not /a/bc. A path that cannot be resolved counts as outside.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public boolean hasCurrentItem(){
        return this.transferState.state.isPending();
    }

    // 把站台列出的同步文件加入上传队列
    public int queueSyncFolderFiles() {
        // Queues every file the station lists for a known sync folder as a sync upload item whose
        // state is the folder id, using the same layout as handleRemoveFilesList. Names that
        // resolve outside the folder are skipped; an empty list still returns 1, while an unknown
        // folder or an exception returns -1, which ends the sync pass.
        try {
            int folderId = readIntAt(receiveBuffer, 4, true);
            SyncFolderInfo sf = null;
            for (SyncFolderInfo candidate : syncFolderList) {
                if (candidate.iDbId == folderId) {
                    sf = candidate;
                    break;
                }
            }
            if (sf == null) {
                return -1;
            }
            int listLen = readIntAt(receiveBuffer, 8, true);
            byte keyIndex = receiveBuffer[12];
            byte[] listBytes = new byte[listLen];
            System.arraycopy(receiveBuffer, 13, listBytes, 0, listLen);
            String list = new String(listBytes);
            if (!list.equals("")) {
                String[] names = list.split("\n");
                boolean refreshStatus = false;
                long lastRefresh = 0L;
                for (String name : names) {
                    if (service.stopped) {
                        break;
                    }
                    try {
                        PawItem item = new PawItem();
                        item.type = PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_SYNC_FOLDER;
                        item.state = sf.iDbId;
                        item.uri = sf.szSyncFolderPathDev + "/" + name;
                        File file = new File(item.uri);
                        if (!isWithin(sf.szSyncFolderPathDev, file)) {
                            continue;
                        }
                        item.fileSize = file.length();
                        itemQueue.insert(item);
                    } catch (Exception e) {
                        continue;
                    }
                    // 每秒最多刷新一次状态提示
                    if (lastRefresh == 0L) {
                        // The first queued item shows next_item and then no_more_item; later ones
                        // refresh no_more_item at most once a second, each with a 100 ms pause.
                        lastRefresh = System.currentTimeMillis();
                        service.onStatus("service_msg", "next_item");
                        refreshStatus = true;
                    } else if (System.currentTimeMillis() - lastRefresh > 1000L) {
                        lastRefresh = System.currentTimeMillis();
                        refreshStatus = true;
                    }
                    if (refreshStatus) {
                        service.onStatus("service_msg", "no_more_item");
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                        }
                        refreshStatus = false;
                    }
                }
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    // 按站台要求在本机创建文件夹, 并回复创建结果
    public void createRemoteFolders() {
        // Creates the folders the station asks for and answers with ACK_CREATE_FOLDER. Layout: key
        // byte at 4, folder-list length big-endian at 5, encoded list from 9, then the base length
        // and the base path under the same key. A 20-byte list puts the base length at 29 and the
        // base at 33.
        int keyIndex = receiveBuffer[4] & 0xFF;
        byte[] lenBytes = new byte[4];
        System.arraycopy(receiveBuffer, 5, lenBytes, 0, 4);
        int foldersLen = ByteBuffer.wrap(lenBytes).getInt();
        byte[] foldersBytes = new byte[foldersLen];
        System.arraycopy(receiveBuffer, 9, foldersBytes, 0, foldersLen);
        String folders = new String(Settings.EncodeArrayToArray(foldersBytes, Settings.aszEncodeLicKey[keyIndex], 0, -1));
        byte[] baseLenBytes = new byte[4];
        System.arraycopy(receiveBuffer, foldersLen + 9, baseLenBytes, 0, 4);
        int baseLen = ByteBuffer.wrap(baseLenBytes).getInt();
        byte[] baseBytes = new byte[baseLen];
        String basePath;
        if (baseLen > 0) {
            System.arraycopy(receiveBuffer, foldersLen + 13, baseBytes, 0, baseLen);
            basePath = new String(Settings.EncodeArrayToArray(baseBytes, Settings.aszEncodeLicKey[keyIndex], 0, -1));
        } else {
            basePath = "";
        }
        String reply = "";
        for (String folderName : folders.split("\n")) {
            // Names go under the base path, or the default download folder when no base is given;
            // any that resolve outside it are skipped.
            String folderPath = baseLen > 0 ? basePath + "/" + folderName : session.szDefaultDownloadFolderPath + "/" + folderName;
            File folder = new File(folderPath);
            if (!isWithin(baseLen > 0 ? basePath : String.valueOf(session.szDefaultDownloadFolderPath), folder)) {
                continue;
            }
            if (!folder.exists() || !folder.isDirectory()) {
                folder.mkdirs();
            }
            // Only folders under a given base are reported back, one parent|name|1|0 line each
            // after the operation code.
            if (baseLen > 0) {
                if (reply.equals("")) {
                    reply = String.valueOf(FileOperations.OperationType.TRANSFER_MSS2MSA_FOLDER.getCode());
                }
                reply = reply + "\n" + folder.getParent() + "|" + folder.getName() + "|1|0";
            }
        }
        try {
            byte[] replyBytes = reply.getBytes();
            int replyLen = replyBytes.length;
            // Reply: key at 4, reply length little-endian at 5, encoded reply from 9, terminator;
            // with no base the reply is empty and the packet is 10 bytes.
            int packetLen = replyLen + 10;
            byte[] connRequestPacket = new byte[packetLen];
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(replyLen);
            int idxReply = session.GetRandomNumber(0, 15);
            connRequestPacket[0] = (byte) 0xF0;
            connRequestPacket[1] = (byte) ((packetLen - packetLen % 256) / 256);
            connRequestPacket[2] = (byte) (packetLen % 256);
            connRequestPacket[3] = (byte) PacketType.ACK_CREATE_FOLDER.getCode();
            connRequestPacket[4] = (byte) idxReply;
            System.arraycopy(buffer.array(), 0, connRequestPacket, 5, 4);
            System.arraycopy(Settings.EncodeArrayToArray(replyBytes, Settings.aszEncodeLicKey[idxReply], 0, -1), 0, connRequestPacket, 9, replyLen);
            connRequestPacket[replyLen + 9] = 13;
            output.write(connRequestPacket);
            output.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Type codes written at offset 3 of every packet; all stay below 128, so handlePacket can
     * compare the signed byte directly with getCode().
     */
    public enum PacketType {
        IDLE(0),
        CLIENT_CHALLENGE_STATION_ID_PWD(1),
        ACK_CHALLENGE_STATION_ID_PWD(2),
        NACK_CHALLENGE_STATION_ID(3),
        CLIENT_DEVICE_FRIENDLY_NAME(4),
        ACK_CLIENT_DEVICE_FRIENDLY_NAME(5),
        NACK_CLIENT_DEVICE_FRIENDLY_NAME(6),
        MU_DISK_SPACE(7),
        ACK_MU_DISK_SPACE(8),
        NACK_MU_DISK_SPACE(9),
        REQUEST_UPLOAD_FILE_ID(10),
        ACK_REQUEST_UPLOAD_FILE_ID(11),
        NACK_REQUEST_UPLOAD_FILE_ID(12),
        UPLOAD_FILE_FIRST(13),
        ACK_UPLOAD_FILE_FIRST(14),
        NACK_UPLOAD_FILE_FIRST(15),
        UPLOAD_FILE_NEXT(16),
        ACK_UPLOAD_FILE_NEXT(17),
        NACK_UPLOAD_FILE_NEXT(18),
        UPLOAD_FILE_LAST(19),
        ACK_UPLOAD_FILE_LAST(20),
        NACK_UPLOAD_FILE_LAST(21),
        CONNECTION_CLOSE(22),
        CLIENT_SHUTDOWN(23),
        NACK_REQUEST_RETRANSMIT_FILE(24),
        NACK_CHALLENGE_STATION_PWD(25),
        CLIENT_HEARTBEAT(26),
        ACK_CLIENT_HEARTBEAT(27),
        CLIENT_ASK_ANY_NEW_FILES_FROM_STATION(28),
        ACK_CLIENT_ASK_ANY_NEW_FILES_FROM_STATION(29),
        CLIENT_DOWNLOAD_FILE_INFO(30),
        ACK_CLIENT_DOWNLOAD_FILE_INFO(31),
        NACK_CLIENT_DOWNLOAD_FILE_INFO(32),
        READY_DOWNLOAD_FILE(33),
        DOWNLOAD_FILE_FIRST(34),
        ACK_DOWNLOAD_FILE_FIRST(35),
        NACK_DOWNLOAD_FILE_FIRST(36),
        DOWNLOAD_FILE_NEXT(37),
        ACK_DOWNLOAD_FILE_NEXT(38),
        NACK_DOWNLOAD_FILE_NEXT(39),
        DOWNLOAD_FILE_LAST(40),
        ACK_DOWNLOAD_FILE_LAST(41),
        NACK_DOWNLOAD_FILE_LAST(42),
        NO_MORE_DOWNLOAD_FILE(43),
        ACK_CONNECTION_CLOSE(44),
        CREATE_FOLDER(45),
        ACK_CREATE_FOLDER(46),
        P2P_CLOSE_DATA_SOCKET(47),
        ACK_CLIENT_DEVICE_FRIENDLY_NAME2(48),
        CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL(51),
        ACK_CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL(52),
        CLIENT_SYNC_FOLDER_FILES_LIST_RESULT(53),
        ACK_CLIENT_SYNC_FOLDER_FILES_LIST_RESULT(54),
        CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL(55),
        ACK_CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL(56),
        //resume capability
        REQ_CONTINUE_DOWNLOAD_FILE(57),
        NACK_CONTINUE_DOWNLOAD_FILE(58),
        ACK_UPLOAD_FILE_CANCEL(59);

        /**
         * Numeric code sent on the wire; senders cast it to a byte when writing it.
         */
        private final int code;

        private PacketType(int c) {
            code = c;
        }

        public int getCode() {
            return code;
        }
    }
}
