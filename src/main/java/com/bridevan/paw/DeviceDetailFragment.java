/*
 * Runs one side of a Wi-Fi Direct file exchange: once a group forms, onConnectionInfoAvailable
 * starts a FileTransferTask that listens on port 8988 for the control connection as group owner,
 * or connects to the owner there as peer. Both sides then trade small framed packets (0xf0 start
 * byte, two length bytes, a type byte, payload, 0x0d footer) on that connection, answering
 * heartbeats with heartbeats while neither queue has work. A sender announces folders with
 * CREATE_FOLDER and each file with CLIENT_DOWNLOAD_FILE_INFO; after the receiver's ACK it streams
 * the raw bytes over a second socket on port 8989, and the receiver writes them into a temp file
 * that is renamed when complete. All packet handling runs on the task's single background thread
 * and shares receiveBuffer, packetBuffer, header, currentItem and the folder fields, while a
 * watchdog thread closes every socket when a ten-second period passes without a heartbeat, folder
 * packet or stream progress clearing its flag.
 */
package com.bridevan.paw;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bridevan.paw.StationConnection.PacketType;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A fragment that manages a particular peer and allows interaction with device
 * i.e. setting up network connection and transferring data.
 */
public class DeviceDetailFragment extends Fragment implements WifiP2pManager.ConnectionInfoListener {
    private static final String TAG = "MSA_P2P";
    /**
     * Queue uri that marks an empty folder: such items skip the file-existence checks, carry zero
     * size and dates, and make sendFileInfo return -2 once the packet is written; the receiver
     * recognises the same name in parseFileInfo and creates no file for it.
     */
    private static final String MSA_P2P_EMPTY_FOLDER_DUMMY_FILE = "msa_p2p_empty_folder_dummy_file";

    private View rootView = null;
    /**
     * Task started by the most recent onConnectionInfoAvailable call; its constructor also
     * registers it with the activity through SetP2pDirectAsyncTask.
     */
    private FileTransferTask transferTask;
    /**
     * Last connection info from the framework, also passed to the activity through infoAvailable.
     */
    private WifiP2pInfo connectionInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The connect and disconnect buttons below are looked up in this inflated view, so the
        // layout must contain btn_connect and btn_disconnect.
        rootView = inflater.inflate(R.layout.device_detail, null);

        rootView.findViewById(R.id.btn_connect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

        // The hosting activity must implement DeviceListFragment.DeviceActionListener; this cast
        // is repeated wherever the fragment or task reports to the UI and throws
        // ClassCastException otherwise.
        rootView.findViewById(R.id.btn_disconnect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                    }
                });
        return rootView;
    }

    /**
     * Starts a transfer task only when groupFormed is true. The owner passes no address because it
     * learns the peer's address from the accepted control socket, while the peer needs
     * groupOwnerAddress to dial the owner on both the control and data ports.
     */
    @Override
    public void onConnectionInfoAvailable(final WifiP2pInfo info) {
        connectionInfo = info;
        ((DeviceListFragment.DeviceActionListener) getActivity()).infoAvailable(connectionInfo);
        if (info.groupFormed && info.isGroupOwner) {
            transferTask = new FileTransferTask((MainActivity) getActivity(), true, null);
            // THREAD_POOL_EXECUTOR lets this task run next to other AsyncTasks instead of queuing
            // on the default serial executor, which matters because connectInBackground blocks in
            // its read loop until the connection ends.
            transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (info.groupFormed) {
            transferTask = new FileTransferTask((MainActivity) getActivity(), false, info.groupOwnerAddress.getHostAddress());
            transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void showDetails(WifiP2pDevice device) {
    }

    /**
     * Size of each chunk read while copying file bytes and of the initial control receive buffer;
     * a packet longer than this makes connectInBackground swap in a larger array.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Background task owning the sockets and all protocol state for one connection. doInBackground
     * runs connectInBackground, whose read loop cuts the stream into packets and hands each to
     * handlePacket, so every protocol step below runs on that one thread; only the watchdog thread
     * touches the sockets from elsewhere, through closeAll.
     */
    public class FileTransferTask extends AsyncTask {

        /**
         * Streams over the control socket, created in connectInBackground after the connection is
         * made; every send method writes to outputStream, so none may run before that.
         */
        private DataInputStream inputStream = null;
        private DataOutputStream outputStream = null;

        /**
         * Holds the packet being handled starting at index 0, which is where handlePacket,
         * parseFileInfo and createDirectories read their fixed offsets.
         */
        private byte[] receiveBuffer = new byte[BUFFER_SIZE];
        /**
         * Number of valid bytes in receiveBuffer; appendPartialData copies exactly this many.
         */
        private int bytesRead;
        /**
         * Outgoing packet, rebuilt from scratch by each send method before it is written.
         */
        private byte[] packetBuffer;
        private MainActivity activity;
        private Settings fileStore = null;
        private TransferItemStore transferQueue = null;
        private FolderTransferDao historyStore = null;
        Boolean pendingPartial = false;
        /**
         * Bytes carried between reads: either an incomplete packet or the bytes that followed the
         * packet just handled.
         */
        private byte[] partialData = null;

        /**
         * Folder entries keyed by folder id as loaded by loadFileEntry; cleared when a folder's
         * last item is sent, when sockets reset, and at connection start.
         */
        private Map fileEntries = null;
        /**
         * On the sending side the id of the folder whose entry is loaded; on the receiving side
         * the id taken from the first CREATE_FOLDER; -1 means none.
         */
        private Long currentFileId = -1L;
        /**
         * Total length of the current packet from its two length bytes; parseFileInfo subtracts
         * the fixed part from it to size the file name.
         */
        private int expectedLength = 0;
        /**
         * Counts idle heartbeats sent through sendDelayed; set back to 0 whenever a queue item is
         * picked.
         */
        private int retryCount = 0;
        private boolean isGroupOwner;
        private String groupOwnerAddress;
        /**
         * Set only on the group owner from the accepted control socket, and used to dial the
         * peer's data port.
         */
        private String remoteAddress;
        /**
         * clientSocket carries control packets and dataSocket the file bytes; serverSocket is the
         * owner's listener on 8988 and receiveServerSocket the receiving side's listener on 8989.
         */
        private Socket clientSocket = null;
        private Socket dataSocket = null;
        public ServerSocket serverSocket = null;
        private ServerSocket receiveServerSocket = null;
        private int pendingCount = 0;
        /**
         * Queue item being sent; its lastUsed above zero marks an item that belongs to a folder
         * and holds that folder's id.
         */
        public PawItem currentItem = null;
        /**
         * Temp file and its stream for the incoming file; parseFileInfo opens them and receiveFile
         * closes, renames or deletes them.
         */
        private File tempFile = null;
        private TransferHeader header = null;
        private FileOutputStream tempOutputStream = null;
        private int receivedCount = 0;
        /**
         * ackReceived is set to true by the watchdog at the start of each period and set back to
         * false by any activity; still true at the end of the period means the link was idle.
         */
        private Thread watchdogThread = null;
        private boolean ackReceived = false;
        /**
         * Guards ackReceived between this thread and the watchdog thread.
         */
        private final Object lock = new Object();
        /**
         * True from the first item picked in a batch until the queue runs dry; it decides whether
         * an empty queue ends the batch with P2P_CLOSE_DATA_SOCKET or just sends another idle
         * heartbeat.
         */
        private boolean sendingActive = false;

        /**
         * Pulls the item queue and folder store from activity.oSettings, so the activity must have
         * those ready before a group forms.
         */
        public FileTransferTask(MainActivity activity, boolean isGroupOwner, String groupOwnerAddress) {
            this.activity = activity;
            this.activity.SetP2pDirectAsyncTask(this);
            this.fileStore = this.activity.oSettings;
            this.transferQueue = this.fileStore.itemStore;
            this.historyStore = this.fileStore.folderDao;
            this.isGroupOwner = isGroupOwner;
            this.groupOwnerAddress = groupOwnerAddress;
            this.header = new TransferHeader();
        }

        /**
         * Ends a transfer batch: forgets the loaded folder and closes only the data socket and its
         * listener, leaving the control connection open. Because the ACK_CLIENT_DOWNLOAD_FILE_INFO
         * branch and receiveFile both test for null, the next file opens a fresh data socket.
         */
        private void resetSockets() {
            this.receivedCount = 0;
            this.currentFileId = -1L;

            if (fileEntries != null) {
                fileEntries.clear();
            }

            try {
                if (this.dataSocket != null) {
                    this.dataSocket.close();
                    this.dataSocket = null;
                }
            } catch (Exception e) {
            }

            try {
                if (this.receiveServerSocket != null) {
                    this.receiveServerSocket.close();
                    this.receiveServerSocket = null;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Builds and writes the CLIENT_DOWNLOAD_FILE_INFO packet for currentItem: 4 header bytes,
         * an 8-byte size, 8-byte modified time, the same time again in the created slot, a 4-byte
         * folder id, the name bytes and the 0x0d footer, all numbers big-endian as ByteBuffer
         * writes them by default.
         */
        private int sendFileInfo() {
            // 0 = empty file, nothing more to send
            // 1 = file contents follow
            // -1 = error
            // -2 = empty folder marker

            if (!currentItem.uri.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE)) {
                File checkFile = null;

                try {
                    checkFile = new File(currentItem.uri);

                    // A missing or unreadable source fails here before anything is written, so the
                    // peer never sees a packet for that item.
                    if (!checkFile.canRead() || !checkFile.exists()) {
                        // error  return -1
                        return -1;
                    }
                } catch (Exception e) {
                    // error  return -1
                    return -1;
                }
            }

            byte[] fileName;

            // For folder items the name sent is a path relative to the folder's parent, which
            // needs the folder entry that loadFileEntry stored under currentFileId.
            if (currentItem.lastUsed > 0) {
                // queue item belongs to folder
                FolderEntry2 folderEntry = (FolderEntry2) fileEntries.get(currentFileId);

                if (currentItem.uri.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE)) {
                    fileName = MSA_P2P_EMPTY_FOLDER_DUMMY_FILE.getBytes();
                } else {
                    if (currentItem.uri.startsWith(folderEntry.path)) {
                        // Cutting at the last slash of the folder path keeps the folder's own
                        // name: folder /sdcard/Pics and item /sdcard/Pics/sub/a.jpg give pathPos 7
                        // and the name Pics/sub/a.jpg, which the receiver appends to its download
                        // folder.
                        int pathPos = folderEntry.path.lastIndexOf("/");
                        String fullPath = currentItem.uri.substring(pathPos + 1);
                        fileName = fullPath.getBytes();
                    } else {
                        // error return -1
                        return -1;
                    }
                }
            } else {
                // single queue item
                File singleFile = new File(currentItem.uri);
                // A standalone item sends only its bare name, so the receiver stores it directly
                // in the download folder.
                fileName = singleFile.getName().getBytes();
            }

            byte[] fileSize;
            byte[] fileModified;
            byte[] fileFolderId;
            File sourceFile = null;

            // The empty-folder marker has no file behind it, so size and dates go out as zero and
            // only the folder id is real.
            if (currentItem.uri.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE)) {
                ByteBuffer sizeBuffer = ByteBuffer.allocate(8);
                sizeBuffer.putLong(0L);
                fileSize = sizeBuffer.array();

                ByteBuffer modBuffer = ByteBuffer.allocate(8);
                modBuffer.putLong(0L);
                fileModified = modBuffer.array();

                ByteBuffer folderBuffer = ByteBuffer.allocate(4);
                // The folder id travels as 4 bytes and comes back out on the receiver as
                // header.entryType, where zero means a standalone file.
                folderBuffer.putInt((int) currentItem.lastUsed);
                fileFolderId = folderBuffer.array();
            } else {
                sourceFile = new File(currentItem.uri);

                ByteBuffer sizeBuffer = ByteBuffer.allocate(8);
                sizeBuffer.putLong(sourceFile.length());
                fileSize = sizeBuffer.array();

                ByteBuffer modBuffer = ByteBuffer.allocate(8);
                modBuffer.putLong(sourceFile.lastModified());
                fileModified = modBuffer.array();

                ByteBuffer folderBuffer = ByteBuffer.allocate(4);
                if (currentItem.lastUsed > 0) {
                    folderBuffer.putInt((int) currentItem.lastUsed);
                } else {
                    folderBuffer.putInt(0);
                }
                fileFolderId = folderBuffer.array();
            }

            // The fixed part is 8+8+8+4 bytes plus 5 framing bytes (4 header, 1 footer), so the
            // total is the name length plus 33: a 5-byte name such as a.txt gives 38, and
            // parseFileInfo reverses this with expectedLength - 33.
            int totalLength = fileSize.length + fileModified.length + fileModified.length + fileFolderId.length + fileName.length + 5;
            packetBuffer = new byte[totalLength];

            // header and total length
            packetBuffer[0] = (byte) 0xf0;
            // The total length is split into a high and a low byte: 300 gives 1 and 44, 38 gives 0
            // and 38, so two bytes can describe at most 65535.
            packetBuffer[1] = (byte) ((packetBuffer.length - (packetBuffer.length % 256)) / 256);
            packetBuffer[2] = (byte) (packetBuffer.length % 256);
            packetBuffer[3] = (byte) PacketType.CLIENT_DOWNLOAD_FILE_INFO.getCode();
            int pos = 4;

            // file size
            System.arraycopy(fileSize, 0, packetBuffer, pos, fileSize.length);
            pos += fileSize.length;

            // date modified
            System.arraycopy(fileModified, 0, packetBuffer, pos, fileModified.length);
            pos += fileModified.length;

            // created date
            System.arraycopy(fileModified, 0, packetBuffer, pos, fileModified.length);
            pos += fileModified.length;

            // folder id
            System.arraycopy(fileFolderId, 0, packetBuffer, pos, fileFolderId.length);
            pos += fileFolderId.length;

            // file name
            System.arraycopy(fileName, 0, packetBuffer, pos, fileName.length);
            pos += fileName.length;

            // footer denotes end of packet
            packetBuffer[pos] = (byte) 0x0d;

            // send to peer
            try {
                // On a write failure -1 is returned, and every caller treats -1 by deleting the
                // item's queue row.
                outputStream.write(packetBuffer);
                outputStream.flush();

            } catch (IOException e) {
                e.printStackTrace();

                return -1;
            }

            if (currentItem.uri.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE)) {
                return -2;
            } else if (sourceFile != null) {
                // A zero-length file needs no data socket: the receiver creates it empty from this
                // packet alone, so the caller removes the item immediately.
                if (sourceFile.length() == 0) {
                    return 0;
                }

                return 1;
            }

            return -1;
        }

        // watchdog timer
        private void startWatchdog() {
            // Starts at most one watchdog; connectInBackground nulls the field first so each
            // connection gets its own. The thread loops while either control socket is set, and
            // once the loop ends, by timeout or because another caller nulled both sockets, it
            // reports cancelDisconnect to the activity.
            if (watchdogThread == null) {
                watchdogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (clientSocket != null || serverSocket != null) {
                            synchronized (lock) {
                                // Armed before sleeping; any heartbeat, folder packet or stream
                                // progress during the next ten seconds sets it back to false.
                                ackReceived = true;
                            }

                            try {
                                Thread.sleep(10000); // 10 seconds
                            } catch (InterruptedException e) {
                            }

                            // Still true means nothing cleared it for a whole period, so every
                            // socket is closed, which also makes the blocking read in
                            // connectInBackground fail and end the task.
                            if (ackReceived) {
                                // timed out with no activity - disconnect
                                closeAll();
                                break;
                            }
                        }

                        ((DeviceListFragment.DeviceActionListener) getActivity()).cancelDisconnect();
                    }
                });

                watchdogThread.start();
            }
        }

        /**
         * Loads the folder for currentItem.lastUsed once: it looks the folder up in folderDao,
         * fills its subFolders via FolderListAllFolders (honouring includeSubFolder), stores it
         * under its id as currentFileId and sends the first CREATE_FOLDER. If the row is missing
         * or has no path, nothing is sent in reply to the heartbeat.
         */
        private void loadFileEntry() {
            if (fileEntries == null) {
                fileEntries = new HashMap<Long, FolderEntry2>();
            }

            if (!fileEntries.containsKey(currentItem.lastUsed)) {
                FolderEntry2 checkFile = fileStore.folderDao.findById(currentItem.lastUsed);

                if (checkFile != null && checkFile.path != null) {
                    // displayName, the last component of the folder path, is what sendFileName
                    // sends as the root folder name.
                    checkFile.displayName = new File(checkFile.path).getName();
                    fileStore.FolderListAllFolders(checkFile.subFolders, checkFile.path, checkFile.includeSubFolder);
                    fileEntries.put(checkFile.id, checkFile);
                    currentFileId = checkFile.id;
                    sendFileName();
                }
            }
        }

        /**
         * Takes up to pendingItems items from the queue and deletes each one whose file no longer
         * exists, so a stale row is not offered again; the empty-folder marker passes without a
         * file check. With 3 pending where the first file is gone and the second exists, the first
         * row is deleted and the second item is returned after 2 attempts; null means no usable
         * item was found.
         */
        private PawItem pickNextItem(int pendingItems) {
            PawItem nextItem = null;
            int attempts = 0;

            while (attempts < pendingItems) {
                nextItem = transferQueue.nextItem(true);

                if (nextItem != null) {
                    if (nextItem.uri.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE) || new File(nextItem.uri).exists()) {
                        break;
                    }

                    transferQueue.deleteById(nextItem.rowId);
                    nextItem = null;
                }

                attempts++;
            }

            return nextItem;
        }

        /**
         * Refreshes the sent/received totals and reports as the outgoing count the sum of
         * transferQueue.countP2pItems(false) and historyStore.countByP2p(true).
         */
        private void refreshProgress() {
            fileStore.UpdateTotalFileSentRecvSinceInstall();
            int progress = transferQueue.countP2pItems(false) + historyStore.countByP2p(true);
            ((DeviceListFragment.DeviceActionListener) DeviceDetailFragment.this.getActivity()).P2pGuiItemOutCount(progress);
        }

        /**
         * Appends the first bytesRead bytes of receiveBuffer to partialData, growing it by copy;
         * with partialData null this is a plain copy. The read loop prepends these bytes to the
         * next read.
         */
        private void appendPartialData() {
            byte[] newData;

            if (partialData == null) {
                newData = new byte[bytesRead];
                partialData = newData;
                System.arraycopy(receiveBuffer, 0, partialData, 0, bytesRead);
            } else {
                int position = partialData.length;
                newData = Arrays.copyOf(partialData, partialData.length + bytesRead);
                partialData = newData;

                System.arraycopy(receiveBuffer, 0, partialData, position, bytesRead);
            }
        }

        /**
         * Acts on the packet at the start of receiveBuffer by its type byte at index 3. Heartbeats
         * decide the next sending step, folder packets create folders or continue a folder,
         * file-info packets start a receive, their ACK starts a send, and P2P_CLOSE_DATA_SOCKET
         * ends a receive batch; any other type is ignored. Replies reuse the shared packetBuffer
         * and the recursive calls reuse receiveBuffer as it stands.
         */
        private void handlePacket() {
            // Both heartbeat codes take this branch; the reply type depends only on role,
            // CLIENT_HEARTBEAT from the owner and ACK_CLIENT_HEARTBEAT from the peer, so the two
            // sides alternate.
            if (receiveBuffer[3] == PacketType.CLIENT_HEARTBEAT.getCode() || receiveBuffer[3] == PacketType.ACK_CLIENT_HEARTBEAT.getCode()) {
                synchronized (lock) {
                    ackReceived = false;
                }

                // see if we have any work to do
                pendingCount = transferQueue.countItems(true);

                if (pendingCount > 0) {
                    // pick next item to transfer, filtering out missing files
                    currentItem = pickNextItem(pendingCount);

                    // Null means every pending row pointed at a missing file and was deleted by
                    // pickNextItem.
                    if (currentItem == null) {
                        // A batch that was underway has just finished: the data side is reset, the
                        // UI refreshed and the peer told to close its own data socket; otherwise
                        // this is an idle round and the heartbeat is paced by sendDelayed.
                        if (sendingActive) {
                            sendingActive = false;

                            // all done sending
                            resetSockets();
                            refreshProgress();
                            ((DeviceListFragment.DeviceActionListener) DeviceDetailFragment.this.getActivity()).P2pGuiItemInCount(fileStore.ItemCountInReceiveFolder());
                            ((DeviceListFragment.DeviceActionListener) DeviceDetailFragment.this.getActivity()).P2pToast("Item(s) sent to peer device.");
                            // The peer's P2P_CLOSE_DATA_SOCKET branch closes its 8989 listener, so
                            // the next batch reopens both ends.
                            sendCommand(PacketType.P2P_CLOSE_DATA_SOCKET);
                        } else {
                            // wait for peer, send heart beat
                            if (isGroupOwner) {
                                sendDelayed(PacketType.CLIENT_HEARTBEAT);
                            } else {
                                sendDelayed(PacketType.ACK_CLIENT_HEARTBEAT);
                            }
                        }
                    } else {
                        // sendingActive set here is what later turns an empty queue into the
                        // end-of-batch path.
                        retryCount = 0;
                        sendingActive = true;

                        // we have file to transfer
                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pStartSendItem(currentItem);

                        // Folder items follow three cases: no folder loaded, so load it and
                        // announce it; the same folder loaded with no sub-folders left to
                        // announce, so send the file info; or a different folder, so drop the old
                        // entry and load the new one. While sub-folders remain nothing is sent
                        // here, because ACK_CREATE_FOLDER drives those.
                        if (currentItem.lastUsed > 0) {
                            // this belongs to a folder
                            if (currentFileId == -1) {
                                // need to load file entry
                                loadFileEntry();
                            } else if (currentItem.lastUsed == currentFileId) {
                                if (fileEntries != null) {
                                    FolderEntry2 folderEntry = (FolderEntry2) fileEntries.get(currentFileId);

                                    if (folderEntry != null && folderEntry.subFolders.size() == 0) {
                                        // folder details sent to peer
                                        int fileInfoResult = sendFileInfo();

                                        // Result 1 leaves the item queued; the transfer continues
                                        // when the peer answers with
                                        // ACK_CLIENT_DOWNLOAD_FILE_INFO.
                                        if (fileInfoResult == 0) {
                                            // no contents in file
                                            transferQueue.deleteById(currentItem.rowId);
                                            refreshProgress();
                                        } else if (fileInfoResult == -2) {
                                            // Done sending last folder item
                                            // Remove from peer folder queue
                                            transferQueue.deleteById(currentItem.rowId);
                                            // The marker is a folder's last queued item, so the
                                            // folder row and the loaded entry are dropped and the
                                            // next folder item starts with a fresh loadFileEntry.
                                            historyStore.deleteById(currentItem.lastUsed);
                                            currentFileId = -1L;
                                            fileEntries.clear();
                                            refreshProgress();
                                        } else if (fileInfoResult == -1) {
                                            // file not found
                                            transferQueue.deleteById(currentItem.rowId);
                                            refreshProgress();
                                            // Re-enters with the same heartbeat byte still in
                                            // receiveBuffer, so the next queue item is tried at
                                            // once; each pass deletes one row before recursing.
                                            handlePacket();
                                        }
                                    }
                                }
                            } else {
                                // new folder item, disregard existing file entry
                                currentFileId = -1L;
                                loadFileEntry();
                            }
                        } else {
                            // standalone file, send details back to peer
                            int fileInfoResult = sendFileInfo();

                            if (fileInfoResult == 0) {
                                // no contents in file
                                transferQueue.deleteById(currentItem.rowId);
                                refreshProgress();

                                // The UI gets a separate PawItem holding currentItem's rowId,
                                // lastUsed, checked and uri.
                                PawItem removeItem = new PawItem();
                                removeItem.rowId = currentItem.rowId;
                                removeItem.lastUsed = currentItem.lastUsed;
                                removeItem.checked = currentItem.checked;
                                removeItem.uri = currentItem.uri;

                                // For a folder item the UI is told only once no rows of that
                                // folder remain, and the folder row is deleted at the same moment.
                                if (currentItem.lastUsed > 0) {
                                    if (transferQueue.countInFolder(currentItem.lastUsed) == 0) {
                                        // all items from folder sent
                                        // remove folder entry
                                        historyStore.deleteById(currentItem.lastUsed);
                                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                    }
                                } else {
                                    ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                }
                            } else if (fileInfoResult == -2) {
                                // Done sending last folder item
                                // Remove from peer folder queue
                                transferQueue.deleteById(currentItem.rowId);
                                historyStore.deleteById(currentItem.lastUsed);
                                currentFileId = -1L;
                                fileEntries.clear();
                                refreshProgress();

                                PawItem removeItem = new PawItem();
                                removeItem.rowId = currentItem.rowId;
                                removeItem.lastUsed = currentItem.lastUsed;
                                removeItem.checked = currentItem.checked;
                                removeItem.uri = currentItem.uri;

                                if (currentItem.lastUsed > 0) {
                                    if (transferQueue.countInFolder(currentItem.lastUsed) == 0) {
                                        // all items from folder sent
                                        // remove folder entry
                                        historyStore.deleteById(currentItem.lastUsed);
                                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                    }
                                } else {
                                    ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                }

                            } else if (fileInfoResult == -1) {
                                // file not found, try next item
                                transferQueue.deleteById(currentItem.rowId);
                                refreshProgress();
                                handlePacket();
                            }
                        }
                    }
                } else {
                    // no pending items
                    if (receivedCount > 0) {
                        // No work left on this side, so the count of items received in this batch
                        // starts again from zero.
                        receivedCount = 0;
                    }

                    ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemOutClear();

                    // Same end-of-batch handling as when pickNextItem found nothing, here reached
                    // because the queue count itself is zero.
                    if (sendingActive) {
                        sendingActive = false;

                        // all done sending
                        resetSockets();
                        sendCommand(PacketType.P2P_CLOSE_DATA_SOCKET);
                        refreshProgress();
                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiItemInCount(fileStore.ItemCountInReceiveFolder());
                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pToast("Item(s) sent to peer device.");
                    } else {
                        // wait for peer, send heart beat
                        if (isGroupOwner) {
                            sendDelayed(PacketType.CLIENT_HEARTBEAT);
                        } else {
                            sendDelayed(PacketType.ACK_CLIENT_HEARTBEAT);
                        }
                    }
                }
            } else if (receiveBuffer[3] == PacketType.CLIENT_DOWNLOAD_FILE_INFO.getCode()) {
                // parse file information
                int result = parseFileInfo();

                // Only result 1 opens the data path: the ACK tells the sender to connect to port
                // 8989, and receiveFile blocks this thread until the announced bytes arrive. For
                // -1, storage or temp-file failures have already sent
                // NACK_CLIENT_DOWNLOAD_FILE_INFO, while a name with a '..' segment sends none.
                if (result == 1) {
                    // parse file contents
                    sendCommand(PacketType.ACK_CLIENT_DOWNLOAD_FILE_INFO);
                    receiveFile();
                } else if (result == -2) {
                    // empty folder marker, nothing to receive
                    ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiItemInCount(fileStore.ItemCountInReceiveFolder());
                }

                // Answering with a heartbeat hands the turn back, so the sender picks its next
                // item; it goes out at once rather than through sendDelayed.
                if (isGroupOwner) {
                    sendCommand(PacketType.CLIENT_HEARTBEAT);
                } else {
                    sendCommand(PacketType.ACK_CLIENT_HEARTBEAT);
                }
            } else if (receiveBuffer[3] == PacketType.ACK_CLIENT_DOWNLOAD_FILE_INFO.getCode()) {
                // The data socket is opened once per batch and kept for later files until
                // resetSockets; the 1 s pause lets the receiver's 8989 listener, opened in
                // receiveFile right after its ACK, start listening. The owner dials the peer's
                // remoteAddress and the peer dials the owner, each with a 15 s connect timeout.
                if (dataSocket == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    try {
                        dataSocket = new Socket();
                        dataSocket.bind(null);

                        if (isGroupOwner) {
                            dataSocket.connect(new InetSocketAddress(remoteAddress, 8989), 15000);
                        } else {
                            dataSocket.connect(new InetSocketAddress(groupOwnerAddress, 8989), 15000);
                        }
                    } catch (Exception e) {
                        // A failed connect is only logged; the isConnected test below then turns
                        // it into a disconnect.
                        android.util.Log.d(TAG, e.toString());
                    }
                }

                // True means the item is finished and leaves the queue; a file that is empty by
                // now sends no bytes and still counts as sent.
                boolean moveFile = true;

                try {
                    if (!dataSocket.isConnected()) {
                        moveFile = false;
                    } else {
                        OutputStream stream = dataSocket.getOutputStream();
                        File sourceFile = new File(currentItem.uri);

                        if (sourceFile.length() > 0) {
                            // copy to peer
                            InputStream is = null;

                            try {
                                is = activity.getContentResolver().openInputStream(Uri.fromFile(sourceFile));
                            } catch (Exception e) {
                                android.util.Log.d(TAG, e.toString());
                            }

                            // The checked flag set here is carried into the copy handed to
                            // P2pItemSent.
                            currentItem.checked = true;
                            try {
                                moveFile = copyStream(is, stream);
                            } finally {
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    moveFile = false;
                } catch (Throwable e) {
                    ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                    // Errors other than IOException disconnect the activity and propagate, which
                    // ends connectInBackground's read loop.
                    throw e;
                }

                // The queue row is removed only after copyStream returns true; a failed send
                // disconnects the whole connection instead of retrying.
                if (moveFile) {
                    // file sent - remove from queue
                    transferQueue.deleteById(currentItem.rowId);
                    refreshProgress();

                    PawItem removeItem = new PawItem();
                    removeItem.rowId = currentItem.rowId;
                    removeItem.lastUsed = currentItem.lastUsed;
                    removeItem.checked = currentItem.checked;
                    removeItem.uri = currentItem.uri;

                    if (currentItem.lastUsed > 0) {
                        if (transferQueue.countInFolder(currentItem.lastUsed) == 0) {
                            // all items from folder sent
                            // remove folder entry
                            historyStore.deleteById(currentItem.lastUsed);
                            ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                        }
                    } else {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                    }
                } else {
                    ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                }
            } else if (receiveBuffer[3] == PacketType.P2P_CLOSE_DATA_SOCKET.getCode()) {
                // Receiving side of the end of a batch: closes the data socket and 8989 listener,
                // refreshes counts and resumes the heartbeat exchange without delay.
                resetSockets();
                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemOutClear();
                refreshProgress();
                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiItemInCount(fileStore.ItemCountInReceiveFolder());

                // wait for peer, send heart beat
                if (isGroupOwner) {
                    sendCommand(PacketType.CLIENT_HEARTBEAT);
                } else {
                    sendCommand(PacketType.ACK_CLIENT_HEARTBEAT);
                }

                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pToast("Item(s) received and stored in receive folder.");
            } else if (receiveBuffer[3] == PacketType.CREATE_FOLDER.getCode()) {
                // create required folders
                synchronized (lock) {
                    // Clears the watchdog flag, then creates the root and sub-folder from the
                    // packet; the ACK goes out only when createDirectories succeeds, so a failure
                    // leaves the sender waiting.
                    ackReceived = false;
                }

                // peer asking for root and sub-folder creation
                if (createDirectories()) {
                    // send ack when all folders established
                    sendCommand(PacketType.ACK_CREATE_FOLDER);
                }
            } else if (receiveBuffer[3] == PacketType.ACK_CREATE_FOLDER.getCode()) {
                // sub-folders created on peer
                synchronized (lock) {
                    // Sender side: each ACK_CREATE_FOLDER means the previous folder path exists on
                    // the peer, so another path or the first file can follow.
                    ackReceived = false;
                }

                // send remaining folder paths
                if (fileEntries != null && currentFileId > 0) {
                    FolderEntry2 fileEntry = (FolderEntry2) fileEntries.get(currentFileId);

                    // The loaded entry is gone, so the folder id is forgotten and nothing is sent
                    // in reply.
                    if (fileEntry == null) {
                        currentFileId = -1L;
                    } else {
                        // Sub-folders go one per CREATE_FOLDER round trip; once the list is empty
                        // the waiting file's info packet follows.
                        if (fileEntry.subFolders.size() > 0) {
                            // send another sub-folder path
                            sendFileName();
                        } else {
                            if (currentItem != null) {
                                int fileInfoResult = sendFileInfo();

                                if (fileInfoResult == 0) {
                                    // no contents in file
                                    transferQueue.deleteById(currentItem.rowId);
                                    refreshProgress();

                                    PawItem removeItem = new PawItem();
                                    removeItem.rowId = currentItem.rowId;
                                    removeItem.lastUsed = currentItem.lastUsed;
                                    removeItem.checked = currentItem.checked;
                                    removeItem.uri = currentItem.uri;

                                    if (currentItem.lastUsed > 0) {
                                        if (transferQueue.countInFolder(currentItem.lastUsed) == 0) {
                                            // all items from folder sent
                                            // remove folder entry
                                            historyStore.deleteById(currentItem.lastUsed);
                                            ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                        }
                                    } else {
                                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                    }
                                } else if (fileInfoResult == -2) {
                                    // Done sending last folder item
                                    // Remove from peer folder queue
                                    transferQueue.deleteById(currentItem.rowId);
                                    historyStore.deleteById(currentItem.lastUsed);
                                    currentFileId = -1L;
                                    fileEntries.clear();
                                    refreshProgress();

                                    PawItem removeItem = new PawItem();
                                    removeItem.rowId = currentItem.rowId;
                                    removeItem.lastUsed = currentItem.lastUsed;
                                    removeItem.checked = currentItem.checked;
                                    removeItem.uri = currentItem.uri;

                                    if (currentItem.lastUsed > 0) {
                                        if (transferQueue.countInFolder(currentItem.lastUsed) == 0) {
                                            // all items from folder sent
                                            // remove folder entry
                                            historyStore.deleteById(currentItem.lastUsed);
                                            ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                        }
                                    } else {
                                        ((DeviceListFragment.DeviceActionListener) getActivity()).P2pItemSent(removeItem);
                                    }
                                } else if (fileInfoResult == -1) {
                                    // file not found
                                    transferQueue.deleteById(currentItem.rowId);
                                    refreshProgress();

                                    // With no current item and sendingActive false, the recursive
                                    // heartbeat pass below sends an idle heartbeat if nothing else
                                    // is queued instead of ending a batch.
                                    currentItem = null;
                                    sendingActive = false;

                                    // wait for peer, send heart beat
                                    if (isGroupOwner) {
                                        // The type byte is rewritten to a heartbeat code so the
                                        // recursive call takes the heartbeat branch and picks the
                                        // next queue item; either code reaches that branch.
                                        receiveBuffer[3] = (byte) PacketType.ACK_CLIENT_HEARTBEAT.getCode();
                                    } else {
                                        receiveBuffer[3] = (byte) PacketType.CLIENT_HEARTBEAT.getCode();
                                    }

                                    handlePacket();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Receives the bytes announced by the last file-info packet into tempOutputStream. The
         * 8989 listener and the accepted dataSocket are created for the first file of a batch and
         * reused for later files until resetSockets closes them; a bind failure, a 15 s accept
         * timeout or a failed stream disconnects the whole connection.
         */
        private void receiveFile() {
            if (receiveServerSocket == null) {
                try {
                    receiveServerSocket = new ServerSocket(8989);
                    receiveServerSocket.setSoTimeout(15000);
                } catch (Exception e) {
                    ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();

                    return;
                }

                try {
                    dataSocket = receiveServerSocket.accept();
                } catch (Exception e) {
                    if (getActivity() != null) {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                    }

                    return;
                }
            }

            if (dataSocket != null) {
                try {
                    // receiveStream returns false only when a read fails, and then the partial
                    // temp file is closed and deleted.
                    if (!receiveStream(dataSocket.getInputStream(), tempOutputStream, header)) {
                        if (tempFile.exists()) {
                            // item not moved
                            try {
                                tempOutputStream.close();
                                tempFile.delete();
                            } catch (Exception e) {
                            }
                        }

                        if (getActivity() != null) {
                            ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                        }
                    } else {
                        // file received, rename it
                        tempOutputStream.close();
                        if (tempFile.exists()) {
                            // The rename stays in the temp file's own directory, which
                            // parseFileInfo chose as the destination's parent, so the finished
                            // file takes header.fileName there.
                            File outFile = new File(tempFile.getParent(), header.fileName);
                            tempFile.renameTo(outFile);
                            receivedCount++;
                        }
                    }
                } catch (Exception e) {
                    if (tempFile.exists()) {
                        // temp file not moved
                        try {
                            tempOutputStream.close();
                            tempFile.delete();
                        } catch (Exception e2) {
                        }
                    }

                    if (getActivity() != null) {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                    }
                }
            } else {
                if (getActivity() != null) {
                    ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                }
            }
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Returns connectInBackground's result, which onPostExecute receives on the UI thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return connectInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is cast to String, matching connectInBackground's return type.
            showCopiedMessage((String) result);
        }

        /**
         * Closes each socket in its own try so one failure does not skip the rest. Nulling
         * clientSocket and serverSocket lets the watchdog loop end, and closing clientSocket makes
         * the blocking control read fail; it is called both by the watchdog and when the read loop
         * sees end of stream.
         */
        public void closeAll() {
            try {
                if (clientSocket != null) {
                    clientSocket.close();
                    clientSocket = null;
                }
            } catch (Exception e) {
            }

            try {
                if (dataSocket != null) {
                    dataSocket.close();
                    dataSocket = null;
                }
            } catch (Exception e) {
            }

            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (Exception e) {
            }

            try {
                if (receiveServerSocket != null) {
                    receiveServerSocket.close();
                    receiveServerSocket = null;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Paces idle heartbeats to about one per second per side by blocking this thread, and
         * counts each such round in retryCount.
         */
        public void sendDelayed(PacketType ackPacket) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            retryCount++;
            sendCommand(ackPacket);
        }

        /**
         * Builds a CREATE_FOLDER packet for the loaded folder: header, 8-byte folder id at 4, root
         * name length at 12 and a filler byte at 13, root name from 14, then sub-path length, a
         * filler byte, sub-path and the footer. Each call consumes the head of subFolders; with
         * none left both names are displayName, so the receiver only makes the root. Nothing is
         * sent when no folder entry is loaded.
         */
        public void sendFileName() {
            if (fileEntries == null) {
                return;
            }

            FolderEntry2 folderEntry = (FolderEntry2) fileEntries.get(currentFileId);

            if (folderEntry == null) {
                return;
            }

            String rootPath = folderEntry.displayName;
            String subPath = folderEntry.displayName;

            if (folderEntry.subFolders.size() > 0) {
                // paths remaining
                subPath = folderEntry.subFolders.get(0);
                folderEntry.subFolders.remove(0);

                // Paths under the folder are cut like file names in sendFileInfo, so
                // /sdcard/Pics/sub becomes Pics/sub, relative to the receiver's download folder.
                if (subPath.startsWith(folderEntry.path)) {
                    int pathPos = folderEntry.path.lastIndexOf("/");
                    subPath = subPath.substring(pathPos + 1);
                }
            }

            // The folder id goes out big-endian, matching readLong(..., true) in
            // createDirectories.
            ByteBuffer folderBuffer = ByteBuffer.allocate(8);
            folderBuffer.putLong(folderEntry.id);
            // Each name length is followed by a value from fileStore.GetRandomNumber(0, 15);
            // createDirectories reads that byte but takes sizes only from the length bytes.
            int inuse1 = fileStore.GetRandomNumber(0, 15);
            byte[] rootFile = rootPath.getBytes();
            int inuse2 = fileStore.GetRandomNumber(0, 15);
            byte[] subFile = subPath.getBytes();

            int pos;
            // Total is both names plus 17 framing and field bytes written as 16 + 1: root Pics (4)
            // and sub Pics/sub (8) give 29.
            int totalLength = rootFile.length + 16 + subFile.length + 1;
            packetBuffer = new byte[totalLength];

            // header and total length
            packetBuffer[0] = (byte) 0xf0;
            packetBuffer[1] = (byte) ((packetBuffer.length - (packetBuffer.length % 256)) / 256);
            packetBuffer[2] = (byte) (packetBuffer.length % 256);

            // command
            packetBuffer[3] = (byte) PacketType.CREATE_FOLDER.getCode();

            // folder id
            pos = 4;
            System.arraycopy(folderBuffer.array(), 0, packetBuffer, pos, 8);
            pos += 8;

            // root name length
            packetBuffer[pos] = (byte) (rootFile.length % 256);
            pos++;
            packetBuffer[pos] = (byte) inuse1;
            pos++;

            // root name
            System.arraycopy(rootFile, 0, packetBuffer, pos, rootFile.length);
            pos += rootFile.length;

            // sub folder length
            packetBuffer[pos] = (byte) (subFile.length % 256);
            pos++;
            packetBuffer[pos] = (byte) inuse2;
            pos++;

            // sub folder name
            System.arraycopy(subFile, 0, packetBuffer, pos, subFile.length);
            pos += subFile.length;

            // end packet
            packetBuffer[pos] = (byte) 0x0d;

            // send to peer
            try {
                outputStream.write(packetBuffer);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the fixed 5-byte control packet: start byte, length 0 and 5, the command code,
         * footer. A write failure is only printed, so callers cannot tell it happened.
         */
        public void sendCommand(PacketType command) {
            packetBuffer = new byte[5];

            // header and total length
            packetBuffer[0] = (byte) 0xf0;
            packetBuffer[1] = (byte) ((packetBuffer.length - (packetBuffer.length % 256)) / 256);
            packetBuffer[2] = (byte) (packetBuffer.length % 256);

            // command
            packetBuffer[3] = (byte) command.getCode();

            // end packet
            packetBuffer[4] = (byte) 0x0d;

            // send to peer
            try {
                outputStream.write(packetBuffer);
                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the item's bytes until end of input or until currentItem.fileSize bytes are
         * written, reporting progress at most once a second; a file of 2,000,000 bytes with
         * 500,000 copied shows 25%. Each progress tick also clears the watchdog flag so a long
         * transfer is not taken for an idle link. It returns false only on IOException and shows
         * 100% only when the full size was reached.
         */
        public boolean copyStream(InputStream inStream, OutputStream outStream) {
            long bytesCopied = 0;
            byte buffer[] = new byte[BUFFER_SIZE];
            int bytesRead;
            long progressTime = System.currentTimeMillis();
            double dispPercent = -1;

            try {
                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemOutDetail(currentItem, "0%");

                synchronized (lock) {
                    ackReceived = false;
                }

                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                    bytesCopied += bytesRead;

                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - progressTime) > 1000) {
                        double percentComplete = (double) (100 * bytesCopied) / currentItem.fileSize;

                        // Only a higher percentage is shown, so the display never moves backwards.
                        if (percentComplete > dispPercent) {
                            ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemOutDetail(currentItem, String.valueOf(Math.round(percentComplete)) + "%");
                            dispPercent = percentComplete;
                        }

                        synchronized (lock) {
                            ackReceived = false;
                            progressTime = currentTime;
                        }
                    }

                    // Stops as soon as the announced size is reached, matching the receiver, which
                    // also stops at that size on the shared data socket.
                    if (bytesCopied >= currentItem.fileSize) {
                        break;
                    }
                }
            } catch (IOException e) {
                android.util.Log.d(TAG, e.toString());

                return false;
            }

            if (bytesCopied >= currentItem.fileSize) {
                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemOutDetail(currentItem, "100%");
            }

            return true;
        }

        /**
         * Mirror of copyStream for the receiving side. It must stop at header.totalSize rather
         * than wait for end of stream, because the sender keeps the data socket open for the next
         * file and a further read would block. Folder items are shown by their relative path,
         * standalone files by name.
         */
        public boolean receiveStream(InputStream inStream, OutputStream outStream, TransferHeader header) {
            long bytesCopied = 0;
            byte buffer[] = new byte[BUFFER_SIZE];
            int bytesRead;
            long progressTime = System.currentTimeMillis();
            double dispPercent = -1;
            String dispFile;

            try {
                synchronized (lock) {
                    ackReceived = false;
                }

                if (header.entryType > 0) {
                    dispFile = header.relativePath;
                } else {
                    dispFile = header.fileName;
                }

                while ((bytesRead = inStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, bytesRead);
                    bytesCopied += bytesRead;

                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - progressTime) > 1000) {
                        // Percent is 100 * received / totalSize; totalSize is above zero here
                        // because zero-size files never reach receiveFile.
                        double percentComplete = (double) (100 * bytesCopied) / header.totalSize;

                        if (percentComplete > dispPercent) {
                            ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemInDetail(dispFile, StorageFileHelper.formatFileSize(header.totalSize), String.valueOf(Math.round(percentComplete)) + "%");
                            dispPercent = percentComplete;
                        }

                        synchronized (lock) {
                            ackReceived = false;
                            progressTime = currentTime;
                        }
                    }

                    if (bytesCopied >= header.totalSize) {
                        break;
                    }
                }
            } catch (IOException e) {
                android.util.Log.d(TAG, e.toString());

                return false;
            }

            if (bytesCopied >= header.totalSize) {
                ((DeviceListFragment.DeviceActionListener) getActivity()).P2pGuiNextItemInDetail(dispFile, StorageFileHelper.formatFileSize(header.totalSize), "100%");
            }

            return true;
        }

        /**
         * Splits on both slash and backslash and reports true only for a segment that is exactly
         * '..': Pics/../x gives true, a..b gives false.
         */
        private boolean hasParentReference(String path) {
            for (String part : path.split("[/\\\\]")) {
                if (part.equals("..")) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Copies 8 bytes from offset and reads them big-endian unless isBigEndian is false, in
         * which case little-endian.
         */
        public long readLong(byte[] bytes, int offset, Boolean isBigEndian) {
            byte[] dest = new byte[8];
            System.arraycopy(bytes, offset, dest, 0, 8);
            ByteBuffer buffer;

            if (isBigEndian) {
                buffer = ByteBuffer.wrap(dest);
            } else {
                buffer = ByteBuffer.wrap(dest).order(ByteOrder.LITTLE_ENDIAN);
            }

            return buffer.getLong();
        }

        /**
         * Parses a CREATE_FOLDER packet at the offsets sendFileName writes: with a 4-byte root
         * name, the sub-path length sits at 18 and the sub-path starts at 20. Both names are made
         * under the download folder with mkdirs, names with a '..' segment are refused, and any
         * exception, such as a length pointing past the buffer, returns false so no ACK is sent.
         */
        public boolean createDirectories() {
            try {
                int rootLength = receiveBuffer[12] & 0xff;
                int subLength = receiveBuffer[rootLength + 14] & 0xff;

                byte[] folderId = new byte[8];
                byte[] rootBytes = new byte[rootLength];
                byte[] subBytes = new byte[subLength];

                System.arraycopy(receiveBuffer, 4, folderId, 0, 8);
                int inUse1 = (int) receiveBuffer[13];
                System.arraycopy(receiveBuffer, 14, rootBytes, 0, rootLength);
                String rootPath =
                        new String(rootBytes);
                int inUse2 = (int) receiveBuffer[rootLength + 15];
                System.arraycopy(receiveBuffer, rootLength + 16, subBytes, 0, subLength);
                String subPath = new String(subBytes);

                if (hasParentReference(rootPath) || hasParentReference(subPath)) {
                    return false;
                }

                // Only the first CREATE_FOLDER of a folder sets the id; later ones for the same
                // folder keep it until resetSockets clears it.
                if (currentFileId == -1L) {
                    // register folder id
                    currentFileId = readLong(folderId, 0, true);
                }

                File newRoot = new File(fileStore.szDownloadFolderPath + File.separator + rootPath);

                if (!newRoot.exists()) {
                    newRoot.mkdirs();
                }

                File newFolder = new File(fileStore.szDownloadFolderPath + File.separator + subPath);

                if (!newFolder.exists()) {
                    newFolder.mkdirs();
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Parses a CLIENT_DOWNLOAD_FILE_INFO packet: size at 4, folder id at 28 after the two
         * 8-byte dates at 12 and 20, which are not read, and the name from 32 up to the footer. It
         * fills header and returns the same codes sendFileInfo does: 1 with a temp file open for
         * the data, 0 for an empty file already created, -2 for the empty-folder marker, -1 on
         * rejection or failure.
         */
        public int parseFileInfo() {
            int fileNameLength = expectedLength - 33;
            byte[] fileSize = new byte[8];
            byte[] folderBytes = new byte[4];
            byte[] fileNameBytes = new byte[fileNameLength];

            System.arraycopy(receiveBuffer, 4, fileSize, 0, 8);
            System.arraycopy(receiveBuffer, 28, folderBytes, 0, 4);
            System.arraycopy(receiveBuffer, 32, fileNameBytes, 0, fileNameBytes.length);
            header.reset();

            // file size
            ByteBuffer longBuffer = ByteBuffer.wrap(fileSize);
            header.totalSize = longBuffer.getLong();

            // folder id
            ByteBuffer intBuffer = ByteBuffer.wrap(folderBytes);
            header.entryType = intBuffer.getInt();

            // Free space must be strictly larger than the announced size, otherwise the sender
            // gets a NACK.
            if (fileStore.AvailableStorageSize(fileStore.szDownloadFolderPath) > header.totalSize) {
                if (header.entryType > 0) {
                    header.relativePath = new String(fileNameBytes);

                    // The marker only makes the peer count the folder; its directories already
                    // came through CREATE_FOLDER.
                    if (header.relativePath.equals(MSA_P2P_EMPTY_FOLDER_DUMMY_FILE)) {
                        // item is an empty folder marker
                        header.reset();

                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }

                        return -2;
                    }

                    // A relative path with a '..' segment is refused before any file or folder is
                    // touched.
                    if (hasParentReference(header.relativePath)) {
                        header.reset();
                        return -1;
                    }

                    // Joins with exactly one slash whether or not the relative path starts with
                    // one.
                    if (header.relativePath.startsWith("/")) {
                        header.fullPath = fileStore.szDownloadFolderPath + header.relativePath;
                    } else {
                        header.fullPath = fileStore.szDownloadFolderPath + "/" + header.relativePath;
                    }

                    File checkFile = new File(header.fullPath);
                    header.fileName = checkFile.getName();

                    // The parent folder is created when absent, or when the name exists but is not
                    // a directory.
                    if (!checkFile.getParentFile().exists() || !checkFile.getParentFile().isDirectory()) {
                        // check folder exists
                        try {
                            File checkFolder = new File(checkFile.getParent());

                            if (checkFolder.exists()) {
                                if (!checkFolder.isDirectory()) {
                                    checkFolder.mkdirs();
                                }
                            } else {
                                checkFolder.mkdirs();
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // standalone file
                    header.fileName = new String(fileNameBytes);

                    if (hasParentReference(header.fileName)) {
                        header.reset();
                        return -1;
                    }

                    header.fullPath = fileStore.szDownloadFolderPath + "/" + header.fileName;
                }

                // An empty file is created now and needs no ACK or data socket; the caller replies
                // with a heartbeat after the 200 ms pause.
                if (header.totalSize == 0) {
                    File emptyFile = new File(header.fullPath);

                    try {
                        emptyFile.createNewFile();
                        header.reset();
                    } catch (Exception e) {
                        return -1;
                    }

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    return 0;
                }

                try {
                    if (header.entryType > 0) {
                        // The temp file goes in the destination's own directory so receiveFile's
                        // rename stays within that directory; File.createTempFile adds the default
                        // .tmp suffix when the suffix is null.
                        tempFile = File.createTempFile("PAW_COM", null, (new File(header.fullPath)).getParentFile());
                    } else {
                        tempFile = File.createTempFile("PAW_COM", null, new File(fileStore.szDownloadFolderPath));
                    }

                    tempOutputStream = new FileOutputStream(tempFile);
                } catch (Exception e) {
                    sendCommand(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);

                    return -1;
                }

                return 1;
            } else {
                sendCommand(PacketType.NACK_CLIENT_DOWNLOAD_FILE_INFO);

                return -1;
            }
        }

        /*
         * Opens the control connection to the peer and processes incoming
         * packets until the connection ends.
         */
        protected String connectInBackground(Void... params) {
            // Sets up the control connection by role: the owner accepts on 8988 with a 15 s
            // timeout, the peer connects to the owner's 8988. Any failure here reports disconnect
            // and ends the task before the watchdog starts.
            try {
                if (isGroupOwner) {
                    serverSocket = new ServerSocket(8988);
                    serverSocket.setSoTimeout(15000);
                    try {
                        clientSocket = serverSocket.accept();
                        // The remote address text is cut between its first character and the first
                        // colon, so /host:port becomes host.
                        remoteAddress = clientSocket.getRemoteSocketAddress().toString();
                        int position = remoteAddress.indexOf(":");
                        remoteAddress = remoteAddress.substring(1, position);
                    } catch (SocketTimeoutException e) {
                        ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                        return null;
                    }
                } else {
                    try {
                        // The peer waits a second so the owner's server socket has a chance to be
                        // listening before the connect.
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }

                    try {
                        clientSocket = new Socket();
                        clientSocket.bind(null);
                        clientSocket.connect(new InetSocketAddress(groupOwnerAddress, 8988), 15000);
                    } catch (Exception e) {
                        try {
                            ((DeviceListFragment.DeviceActionListener) getActivity()).disconnect();
                        } catch (Exception ee) {
                        }

                        try {
                            if (clientSocket != null) {
                                clientSocket.close();
                                clientSocket = null;
                            }
                        } catch (IOException ee) {
                            Log.e(TAG, ee.getMessage());
                        }

                        return null;
                    }
                }

                inputStream = new DataInputStream(clientSocket.getInputStream());
                outputStream = new DataOutputStream(clientSocket.getOutputStream());
                // Per-connection state is reset here so a task that ran before starts clean, and
                // nulling the watchdog field lets startWatchdog create a new thread.
                currentFileId = -1L;
                watchdogThread = null;
                startWatchdog();

                if (fileEntries == null) {
                    fileEntries = new HashMap<Long, FolderEntry2>();
                } else {
                    fileEntries.clear();
                }

                if (isGroupOwner) {
                    android.util.Log.d(TAG, "Device is group owner");
                    // The owner speaks first and the peer only answers, so this heartbeat starts
                    // the ping-pong; without it neither side would send.
                    sendCommand(PacketType.CLIENT_HEARTBEAT);
                } else {
                    android.util.Log.d(TAG, "Device is peer");
                }

                // Each read may hold part of a packet, one packet or several, so the loop below
                // cuts the bytes into packets using their length bytes. Example: 12 bytes holding
                // a 5-byte command and the first 7 of a 38-byte file-info packet handle the
                // command, keep 7 bytes, and the next read of 31 completes the 38.
                while ((bytesRead = inputStream.read(receiveBuffer)) != -1) {
                    // Leftover bytes from the last read go in front of the new ones so a packet
                    // split across reads is handled whole.
                    if (partialData != null) {
                        int length = partialData.length;
                        partialData = Arrays.copyOf(partialData, partialData.length + bytesRead);
                        System.arraycopy(receiveBuffer, 0, partialData, length, bytesRead);

                        // A merged packet larger than the buffer replaces the buffer outright, so
                        // handlePacket can still read it from index 0.
                        if (receiveBuffer.length < partialData.length) {
                            receiveBuffer = partialData;
                            bytesRead = receiveBuffer.length;
                        } else {
                            System.arraycopy(partialData, 0, receiveBuffer, 0, partialData.length);
                            bytesRead = partialData.length;
                        }

                        partialData = null;
                    }

                    while (true) {
                        // Fewer than 5 bytes cannot hold even a command packet's framing, so they
                        // wait for more.
                        if (bytesRead < 5) {
                            // not enough for a packet header, keep for next read
                            appendPartialData();
                            pendingPartial = true;
                            break;
                        }

                        // Data that does not start with the 0xf0 start byte is dropped together
                        // with any leftover.
                        if (receiveBuffer[0] != (byte) 0xf0) {
                            // invalid data received, drop it
                            partialData = null;
                            break;
                        }

                        // Length is read unsigned from bytes 1 and 2: bytes 0 and 38 give 38.
                        expectedLength = (receiveBuffer[1] & 0xff) * 256 + (receiveBuffer[2] & 0xff);

                        // An incomplete packet is held back until enough bytes arrive.
                        if (expectedLength > bytesRead) {
                            // more data to receive
                            appendPartialData();
                            pendingPartial = true;
                            break;
                        }

                        // Bytes past this packet are kept aside before handlePacket runs, because
                        // handling may rewrite receiveBuffer[3] or recurse.
                        if (expectedLength < bytesRead) {
                            byte[] newData = new byte[bytesRead - expectedLength];
                            System.arraycopy(receiveBuffer, expectedLength, newData, 0, newData.length);
                            partialData = newData;
                        } else {
                            partialData = null;
                        }

                        // This call can block for a whole file transfer, during which no further
                        // control bytes are read.
                        handlePacket();

                        if (partialData == null) {
                            break;
                        }

                        // move the remaining data to the start of the buffer
                        if (receiveBuffer.length < partialData.length) {
                            receiveBuffer = partialData;
                            bytesRead = receiveBuffer.length;
                        } else {
                            System.arraycopy(partialData, 0, receiveBuffer, 0, partialData.length);
                            bytesRead = partialData.length;
                        }

                        partialData = null;

                        // Stops cutting packets once the activity reports the P2P state as
                        // disconnected; the outer read continues until the socket ends.
                        if (activity.GetMsaP2pState() == MainActivity.MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                            break;
                        }
                    }

                    if (pendingPartial) {
                        pendingPartial = false;
                    }
                }

                // End of stream from the peer closes every socket, which also lets the watchdog
                // thread finish.
                closeAll();

            } catch (IOException e) {
                // An IOException here includes the read failing after closeAll has closed the
                // control socket.
                Log.e(TAG, e.getMessage());
            }

            return null;
        }

        /**
         * Shows a message with the copied file when a result is returned.
         */
        protected void showCopiedMessage(String result) {
            // Shows a snackbar on the activity's content view only for a non-null result.
            if (result != null) {
                View rootView = activity.findViewById(android.R.id.content);
                StorageFileHelper.showSnackbar(rootView, "File copied - " + result);
            }
        }

    }

    /**
     * Fields parsed from the last CLIENT_DOWNLOAD_FILE_INFO: totalSize bounds receiveStream,
     * entryType holds the folder id (above zero for folder items), fileName names the finished
     * file and fullPath its destination. reset restores the initial values; parseFileInfo calls it
     * before every parse and again after the marker, '..' and empty-file cases.
     */
    public class TransferHeader {
        int status = -1;
        String fileName = "";
        String relativePath = "";
        String fullPath = "";
        long totalSize = 0;
        long offset = 0;
        int entryType = -1;

        public void reset() {
            status = -1;
            fileName = "";
            relativePath = "";
            fullPath = "";
            totalSize = 0;
            offset = 0;
            entryType = -1;
        }
    }

}
