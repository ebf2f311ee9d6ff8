package com.bridevan.paw;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.core.app.NotificationCompat;
import androidx.core.content.PermissionChecker;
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

public class PawComm
{
    /**
     * Manufacturer and model joined by a space; CommTxDeviceFriendlyName sends it encoded as the
     * device-name field. It is public and not final, so other code can replace it before a
     * handshake.
     */
    public static String szDeviceName = Build.MANUFACTURER + " " + Build.MODEL;
    /**
     * Milliseconds CommSleepAndHeartbeat blocks before each heartbeat; Run also multiplies it by
     * iHBCounter to estimate how long the link has been idle.
     */
    public static final int HEARTBEAT_SLEEP_TIME = 3000;
    /**
     * Threshold in milliseconds for that estimate: with a 3000 ms heartbeat, Run reaches it after
     * 200 heartbeats without a reset of iHBCounter, then calls DbProcessScheduleRemoveFile and
     * restarts the count.
     */
    private static final int TIME_STOP_HB_ANY_DISCONNECT = 600000;
    /**
     * First byte of every frame in both directions; the receive loop discards data that doesn't
     * start with it.
     */
    private static final byte MU_PACKAT_HEADER = (byte)0xf0;
    /**
     * Last byte of every frame this class builds; received frames are split by their length field,
     * and this byte is not checked on input.
     */
    private static final byte MU_PACKAT_TAILER = (byte)0x0d;
    /**
     * Send and receive frame size caps; the receive buffer starts at MU_MAX_PACKET_SIZE_RX bytes
     * but can be replaced by a larger array.
     */
    private static final int MU_MAX_PACKET_SIZE_TX = 1024 * 8;
    private static final int MU_MAX_PACKET_SIZE_RX = 1024 * 8;
    /**
     * With 8192 bytes per frame this leaves 8183 content bytes, so a full first upload frame is
     * exactly 8192 bytes; next-packet frames add a one-byte ack flag and come to 8193.
     */
    private static final int MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET = MU_MAX_PACKET_SIZE_TX - 9;         //Max packet size minus header, length, command, file id and tailer

    private static final int MU_MAX_FILE_SIZE_FREE_VER_SHORT = 10;
    private static final int MU_MAX_FILE_SIZE_FREE_VER_LONG = 10485760;

    private MyService oService;
    private Settings oSettings;
    private Util oUtil;
    private PawFileManager oPawFileManager;
    private PawServerInfo oPawServerConnectInfo;
    /**
     * Outgoing-item queue and folder-transfer records, both taken from oSettings at the start of
     * each Run.
     */
    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;

    /**
     * Socket and streams of the current session; Run creates them after a successful connect and
     * nulls them in its finally block, so every CommTx method needs a live session because it
     * writes to oDO.
     */
    private Socket oSocket = null;
    private DataInputStream oDI = null;
    private DataOutputStream oDO = null;

    /**
     * Total and still-unsent byte counts of the file being uploaded; the upload burst in
     * ProcessInBuffer runs while the remainder is above zero.
     */
    private long lSizeTargetFile;
    private long lSizeRemainTargetFile;
    /**
     * Set only for uploads from a filesystem path; content-URI uploads leave it null and read
     * through the content resolver.
     */
    private File oTargetFile;
    /**
     * Open stream of the upload source, read one chunk per frame; closed when the station
     * acknowledges the last frame or by Run's cleanup.
     */
    private InputStream isUploadFile;
    /**
     * Receive buffer. Only the first iReadLen bytes are valid. When pending plus newly read bytes
     * exceed its length, the combined array replaces it, so its length grows and never shrinks
     * within an instance.
     */
    private byte[] abRx = new byte[MU_MAX_PACKET_SIZE_RX];
    private byte[] abFileContent;
    /**
     * Null when no bytes are waiting; otherwise either a partial frame kept until the next read or
     * the bytes that followed the frame just dispatched.
     */
    private byte[] abLastInBuffer = null;                   //To save unprocess in buffer
    /**
     * Count of valid bytes at the start of abRx, set by each read and by every move of pending
     * bytes to the front.
     */
    private int iReadLen = 0;
    /**
     * Total length of the frame being dispatched, header and tailer included; the download
     * handlers derive their content length from it.
     */
    private int iPacketLen = 0;
    /**
     * Path or URI string of the item being uploaded; a leading slash selects file access, and
     * anything else is parsed as a content URI.
     */
    private String szNextUploadImageFullPath = "";
    /**
     * Upload id granted by the station. The four raw bytes are echoed unchanged in every upload
     * frame, and the int form is decoded from them little-endian.
     */
    private int iUploadFileId = -1;
    private byte[] abUploadFileId = new byte[4];
    /**
     * Transmit buffer shared by all CommTx methods; each one replaces it with a new array sized
     * for its frame before writing, so its contents only mean something during that call.
     */
    private byte[] abTx;
    /**
     * Progress percentage of the current transfer and the integer part last shown; notifications
     * are posted only when the integer part changes, which limits them to about 100 per file.
     */
    private double dPerc;
    private int iLastPerc;
    /**
     * Temporary file receiving a download and its open stream; the first download frame creates
     * them, the last closes and renames the file, and Run's cleanup deletes it if a session ends
     * midway.
     */
    private File oTempDownloadFile = null;
    private FileOutputStream fosTemp = null;
    /**
     * Heartbeats sent since the last reset; transfer steps reset it to zero, CommTxHeartBeatParams
     * uses it to choose the long form, and Run uses it for the removal timer.
     */
    public int iHBCounter = 0;
    /**
     * Upload frames sent since the last ack request; reaching 500 sets bNextTxPacketRequireAck and
     * pauses the burst until the station answers.
     */
    private int iCounterNextTxPacketRequireAck = 0;
    private boolean bNextTxPacketRequireAck = false;
    /**
     * Outgoing item currently being uploaded or about to be; ProcessInBuffer picks it from
     * oDbTbItemsOut, and the upload and folder steps read its fields.
     */
    public PawItem oNextPawItem = null;
    private int iItemOutCount;
    private PawFileManager.DownloadFileInfo oNextDownloadFile = null;
    /**
     * Watchdog thread and its flag: the thread sets the flag every 20 seconds and the receive path
     * clears it, and both writes take oLockMonitorStationACK.
     */
    private Thread tMonitorStationACK = null;
    private boolean bMonitorStationACK = false;
    private final Object oLockMonitorStationACK = new Object();
    private Thread tThreadWait;

    /**
     * Folder transfers already started this session, keyed by transfer id, each holding the
     * subfolder paths still to be created; Run clears it at connect.
     */
    private Map<Long, PawFolderTxItem> dicFolderTxItem = null;
    /**
     * Id of the folder transfer whose CREATE_FOLDER frames are in flight, or -1 when there is
     * none.
     */
    private Long lCurrentFolderTxId = -1L;
    private int lCurrentFolderTxIdMSS = -1;

    /**
     * Enabled sync folders parsed from the friendly-name ack; a list exchange walks them by
     * iCurrentSyncFolderInfoItem, which is -1 when no exchange is running.
     */
    private ArrayList<SyncFolderInfo> alSyncFolderInfo = null;
    private int iCurrentSyncFolderInfoItem = -1;

    /**
     * Starts at 999, outside 0..100, until the watchdog thread reads the battery; until then the
     * heartbeat reports charging state 2.
     */
    private int iBatteryLevel = 999;

    /**
     * Command code of the frame most recently built by a CommTx method.
     */
    private EPAW_MU_TCP_PACKET_CMD_ID ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.IDLE;

    /**
     * Clipboard service obtained on first use, and the text to put on it; both are used from a
     * main-thread runnable.
     */
    private ClipboardManager clipboard;
    String szAllQuickText = "";


    /**
     * Runs one whole session and blocks until it ends, so it belongs on a worker thread. It stores
     * the collaborators, connects, sends the challenge, and processes frames until the station
     * closes the stream, the exit flag is seen or an exception occurs. It then releases every
     * resource. A later call starts a fresh session on the same instance.
     */
    public void Run(MyService oService, Settings oSettings, Util oUtil, PawServerInfo oPawServerConnectInfo, PawFileManager oPawFileManager)
    {
        this.oService = oService;
        this.oSettings = oSettings;
        this.oUtil = oUtil;
        this.oPawFileManager = oPawFileManager;
        this.oPawServerConnectInfo = oPawServerConnectInfo;
        oDbTbItemsOut = this.oSettings.oDbTbItemsOut;
        oDbTbFolderTx = this.oSettings.oDbTbFolderTx;
        // Per-session state is reset here because the same instance serves one session after
        // another.
        abLastInBuffer = null;
        Boolean bIncompletePacketForNext = false;
        iHBCounter = 0;

        // The profile's station IP is handed to oPawServerConnectInfo only when the settings
        // report a usable last-good address, and this happens before the connect loop reads
        // alServerList.
        Boolean bLastGoodReady = oSettings.LastGoodMUIpPortReady();

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.IDLE;
        iCurrentSyncFolderInfoItem = -1;

        if (bLastGoodReady)
            oPawServerConnectInfo.RelocateLastGoodIp(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp);

        try
        {
            // Connect budget: the count drops only when the last server in the list fails, so it
            // bounds the number of full passes over the list. With three servers up to 24 attempts
            // run, each waiting up to 5 seconds.
            int iTryConnectCount = 8;
            int iServerIndex = 0;

            // Every path through this body ends in a break or an exception, so it runs at most
            // once; retries happen in the inner loop.
            while(iTryConnectCount > 0)
            {
                while (oPawServerConnectInfo.ServerInfoCount() > 0 && iServerIndex < oPawServerConnectInfo.ServerInfoCount())
                {
                    try
                    {
                        // A fresh Socket is made for each attempt, because a socket whose connect
                        // failed is closed below and cannot be reused.
                        oSocket = new Socket();
                        oSocket.connect(new InetSocketAddress(oPawServerConnectInfo.alServerList.get(iServerIndex).m_szIp, oPawServerConnectInfo.alServerList.get(iServerIndex).m_iPort), 5000);      //5 second connect timeout
                        // The finally block still runs before this break takes effect; seeing a
                        // non-null socket, it records success and breaks again.
                        break;
                    } catch (SocketTimeoutException e)
                    {
                        e.printStackTrace();

                        oSettings.AddLog("PAW_COM", "SocketTimeoutException");
                        // Closing and nulling the socket here is what lets the finally block count
                        // this attempt as a failure; the two handlers below do the same.
                        if (oSocket != null)
                        {
                            try { oSocket.close(); oSocket = null; } catch (IOException ee) { e.printStackTrace(); }
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();

                        oSettings.AddLog("PAW_COM", "SocketIOException");
                        if (oSocket != null)
                        {
                            try { oSocket.close(); oSocket = null; } catch (IOException ee) { e.printStackTrace(); }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();

                        oSettings.AddLog("PAW_COM", "Exception");
                        if (oSocket != null)
                        {
                            try { oSocket.close(); oSocket = null; } catch (IOException ee) { e.printStackTrace(); }
                        }
                    } finally
                    {
                        // Runs after both success and failure, and tells them apart only by
                        // whether oSocket is null.
                        if (oSocket == null)
                        {
                            oService.eAppConnectionStatus = MyService.EPAW_APP_CONNECTION_STATUS.CONNECTING.getValue();
                            oService.ShowNotification("connect_status", "fail");
                            // A stop request ends the retries at once; this break leaves the inner
                            // loop.
                            if (oService.bExitMainThread)
                            {
                                oSettings.AddLog("PAW_COM", "SocketIOException exit");
                                break;
                            }

                            // Only a failure on the last list entry counts against the budget.
                            // Example: with two servers and a budget of 8, failing index 0 leaves
                            // 8 and failing index 1 leaves 7.
                            if ((iServerIndex + 1) == oPawServerConnectInfo.ServerInfoCount())
                                iTryConnectCount--;

                            oSettings.AddLog("PAW_COM", "Socket connect try: " + String.valueOf(iTryConnectCount));
                        }
                        else
                        {
                            oService.eAppConnectionStatus = MyService.EPAW_APP_CONNECTION_STATUS.IN_RANGE.getValue();
                            // Stores the address and port that worked into the current profile, so
                            // later reads of the profile, including the port arithmetic in
                            // SetupStage2, use them.
                            oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp = oPawServerConnectInfo.alServerList.get(iServerIndex).m_szIp;
                            oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPort = String.valueOf(oPawServerConnectInfo.alServerList.get(iServerIndex).m_iPort);
                            oSettings.UpdateCurrentConnProfile();

                            //Show notification
                            oService.ShowNotification("connect_status", "success");
                            //Show out and in info stuff
                            oService.ShowNotification("update_notification", "");
                            // Pending operation events are dropped on each new connection.
                            synchronized (oService.oLockOpEventList) { oService.alOpEvent.clear(); }
                            break;
                        }
                    }

                    // Moving past the last index either ends the loop when the budget is spent or
                    // wraps to index 0 for another pass.
                    iServerIndex++;

                    if (iServerIndex == oPawServerConnectInfo.ServerInfoCount())
                    {
                        if (iTryConnectCount <= 0)
                            break;

                        iServerIndex = 0;           //reset server index for the next round
                    }
                } //end while more LAN svr ip available

                // Null here means the budget ran out, the list was empty, or a stop was requested
                // during retries.
                if (oSocket == null)
                {
                    oSettings.AddLog("PAW_COM", "Socket cannot connect to station");
                    break;
                }
                else
                    oService.eAppConnectionStatus = MyService.EPAW_APP_CONNECTION_STATUS.IN_RANGE.getValue();

                oService.ShowNotification("connect_status", "success");

                oDI = new DataInputStream(oSocket.getInputStream());
                oDO = new DataOutputStream(oSocket.getOutputStream());

                // Folder-transfer state does not carry over from an earlier session.
                lCurrentFolderTxId = -1L;

                if (dicFolderTxItem == null)
                    dicFolderTxItem = new HashMap<Long, PawFolderTxItem>();
                else
                    dicFolderTxItem.clear();

                // The challenge is the first frame of the session; the station's answer arrives
                // through the loop below.
                CommTxStationId();

                //////////////////////
                // Main TCP loop    //
                //////////////////////
                while ((iReadLen = oDI.read(abRx)) != -1)
                {
                    // Each pass starts after oDI.read put up to abRx.length new bytes at the front
                    // of abRx; a return of -1 means the station closed the stream. On a stop
                    // request with no download in progress, a close frame is sent and the loop
                    // ends. During a download, ACK_CONNECTION_CLOSE is sent instead and reading
                    // continues.
                    if (oService.bExitMainThread)
                    {
                        if (oPawFileManager.oNextDownloadFileInfo.szFileName.equals(""))     //No file download in progress
                        {
                            CommTxConnectionClose();
                            break;
                        }
                        else        //File download in progress, tell station to stop sending immediately
                            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_CONNECTION_CLOSE);
                    }

                    // Any received data clears the watchdog flag, so the watchdog fires only after
                    // a full cycle with no read.
                    synchronized (oLockMonitorStationACK)
                    {
                        bMonitorStationACK = false;
                    }

                    //Combine buffer
                    if (abLastInBuffer != null)
                    {
                        // Pending bytes go first, then the new ones. Example: 3 pending and 100
                        // read give a 103-byte array that is copied back into abRx with iReadLen
                        // 103.
                        int iLen = abLastInBuffer.length;   //Backup before resize
                        //Resize buffer
                        abLastInBuffer = Arrays.copyOf(abLastInBuffer, abLastInBuffer.length + iReadLen);
                        System.arraycopy(abRx, 0, abLastInBuffer, iLen, iReadLen);

                        // When the combined data would not fit, the combined array itself becomes
                        // abRx.
                        if (abRx.length < abLastInBuffer.length)
                        {
                            abRx = abLastInBuffer;
                            iReadLen = abRx.length;
                        }
                        else
                        {
                            System.arraycopy(abLastInBuffer, 0, abRx, 0, abLastInBuffer.length);
                            iReadLen = abLastInBuffer.length;
                        }

                        // The pending bytes are now part of abRx, so the pending slot is cleared.
                        abLastInBuffer = new byte[0];
                        abLastInBuffer = null;
                    }

                    //Process all packet in buffer
                    do
                    {
                        // Five bytes make the smallest frame (header, two length bytes, command,
                        // tailer); anything shorter is kept whole and the loop goes back to
                        // reading.
                        if (iReadLen < 5)
                        {
                            IncompletePacketForNext();
                            bIncompletePacketForNext = true;
                            break;
                        }

                        // Data that doesn't start with the header is discarded together with any
                        // pending bytes, and the loop waits for the next read.
                        if (abRx[0] != MU_PACKAT_HEADER)
                        {
                            abLastInBuffer = null;
                            break;
                        }

                        // Big-endian 16-bit total length. Example: bytes 0x01 and 0x2C give 300.
                        iPacketLen = ((abRx[1] & 0x0ff) * 256) + (abRx[2] & 0x0ff);

                        // The frame extends past the data in hand, so all of it is kept and more
                        // is read.
                        if (iPacketLen > iReadLen)
                        {
                            IncompletePacketForNext();
                            bIncompletePacketForNext = true;
                            break;
                        }

                        // Bytes past this frame are saved before dispatch and moved to the front
                        // afterwards. Example: 12 bytes read with a 5-byte frame leave 7 saved.
                        if (iPacketLen < iReadLen)
                        {
                            int iLen = iReadLen - iPacketLen;
                            abLastInBuffer = new byte[iLen];
                            System.arraycopy(abRx, iPacketLen, abLastInBuffer, 0, iLen);
                        } else
                            abLastInBuffer = null;          //No next packet

                        // The handler sees the frame at the start of abRx and may block, for
                        // example while streaming an upload or sleeping before a heartbeat.
                        ProcessInBuffer();

                        // Leftover bytes are moved to the front of abRx, and the loop parses them
                        // as the next frame without another read.
                        if (abLastInBuffer != null)
                        {
                            if (abRx.length < abLastInBuffer.length)
                            {
                                abRx = abLastInBuffer;
                                iReadLen = abRx.length;
                            }
                            else
                            {
                                System.arraycopy(abLastInBuffer, 0, abRx, 0, abLastInBuffer.length);
                                iReadLen = abLastInBuffer.length;
                            }

                            abLastInBuffer = new byte[0];
                            abLastInBuffer = null;
                        } else
                            break;

                        // A stop request seen between frames ends parsing of this batch; the
                        // checks below handle it.
                        if (oService.bExitMainThread)
                            break;

                    } while (true);

                    // A partial frame skips the timer and exit checks below and goes straight back
                    // to reading.
                    if (bIncompletePacketForNext)       //Continue read socket
                    {
                        bIncompletePacketForNext = false;
                        continue;
                    }

                    // After 600000 ms of estimated idle time (200 heartbeats at 3000 ms), the
                    // counter restarts and scheduled removals are processed.
                    if ((iHBCounter * HEARTBEAT_SLEEP_TIME) >= TIME_STOP_HB_ANY_DISCONNECT)
                    {
                        iHBCounter = 0;

                        oSettings.DbProcessScheduleRemoveFile();
                    }

                    if (oService.bExitMainThread)
                    {
                        if (oPawFileManager.oNextDownloadFileInfo.szFileName.equals(""))     //No file download in progress
                        {
                            CommTxConnectionClose();
                            break;
                        }
                        else        //File download in progress, tell station to stop sending immediately
                            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_CONNECTION_CLOSE);
                    }
                }
                // Reached when the station closes the stream or the loop breaks on a stop request.
                break;
            } //end while not exit
        }
        catch (UnknownHostException e)
        {
            // Exceptions, including the one raised when the watchdog closes oDI, are only printed;
            // cleanup happens in the finally block.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Cleanup runs on every exit. It reports the state change, closes the two secondary
            // connections SetupStage2 opened, marks the app as connecting again, closes the
            // streams and the socket, and discards any half-written download.
            oService.UpdateMsaConnectStateToNls();

            if (oService.oPawComm2MSS2MSA != null)
            {
                oService.oPawComm2MSS2MSA.CloseAll();
            }
            if (oService.oPawComm2MSA2MSS != null)
            {
                oService.oPawComm2MSA2MSS.CloseAll();
            }

            oService.eAppConnectionStatus = MyService.EPAW_APP_CONNECTION_STATUS.CONNECTING.getValue();
            oService.ShowNotification("connect_status", "fail");

            if (oDI != null)
            {
                try {
                    oDI.close();
                    oDI = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (oDO != null)
            {
                try {
                    oDO.close();
                    oDO = null;
                }
                catch (IOException e) { e.printStackTrace(); }
            }

            if (oSocket != null)
            {
                try {
                    oSocket.close();
                    oSocket = null;
                }
                catch (IOException e) { e.printStackTrace(); }
            }

            // An upload cut off mid-file leaves its stream open; it is closed here.
            if (isUploadFile != null)
            {
                try {
                    isUploadFile.close();
                    isUploadFile = null;
                }
                catch (IOException e) { e.printStackTrace(); }
            }

            oTargetFile = null;

            if (fosTemp != null)
            {
                try {
                    fosTemp.close();
                } catch (IOException e) { e.printStackTrace(); }
            }

            // A download that never got its last frame leaves a temp file behind; it is deleted so
            // no partial file remains.
            if (oTempDownloadFile != null && oTempDownloadFile.exists())
            {
                try {
                    oTempDownloadFile.delete();
                    oTempDownloadFile = null;
                } catch (Exception e) { }
            }

            // Stops the watchdog; nulling the field lets CreateMonitorStationACK start a new
            // thread in the next session.
            InterruptThreadMonitorStationACK();

            tMonitorStationACK = null;
        }
    } //end Run

    /**
     * Starts the connection watchdog once per session. Each 20-second cycle sets the flag,
     * refreshes iBatteryLevel and sleeps. If no frame arrived meanwhile, the flag is still set and
     * the thread closes oDI, which makes the blocked read in Run fail and ends the session. An
     * interrupt or a stop request ends the thread without closing anything.
     */
    private void CreateMonitorStationACK()
    {
        // Later acks also call this, so an existing thread is kept rather than duplicated.
        if (tMonitorStationACK == null)
        {
            tMonitorStationACK = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    while (!oService.bExitMainThread)
                    {
                        synchronized (oLockMonitorStationACK)
                        {
                            bMonitorStationACK = true;
                        }

                        // The heartbeat reads this value, so the battery level it reports is at
                        // most about one cycle old.
                        iBatteryLevel = (int) oUtil.GetBatteryLevel();

                        try {
                            Thread.sleep(20000);  //sleep 20 seconds and check whether anything was received from the station
                        } catch (InterruptedException e) {
                            return;
                        }
                        // Still true means neither the receive loop nor the upload burst cleared
                        // it during the sleep.
                        if (bMonitorStationACK)        //Station did not reply within 20 seconds, terminate the connection
                        {
                            try { if (oDI != null) oDI.close(); } catch (Exception e) { }
                            return;
                        }
                    }
                    Log.v("PAW_COM", "Exit thread tMonitorStationACK");
                }
            });

            tMonitorStationACK.start();
        }
    }

    /**
     * Runs after a friendly-name ack. When notification access is allowed, it registers a receiver
     * and broadcasts to the notification-listener side whether all active notifications should be
     * sent now. It then opens two PawComm2 connections to the same station, on the two ports after
     * the main one.
     */
    private void SetupStage2()
    {
        if (oSettings.bAllowAccessNotifications)
        {
            oService.SetupBroardcastReceiverNLS2MS();

            Intent oIntent = new Intent("com.bridevan.paw.ms2nls");
            oIntent.putExtra("szMssConnected", "1");
            // Both extras are sent as the strings "1" or "0", not as booleans.
            String szSendAllActiveNtfToPcWhenConnected = "0";
            if (oSettings.bSendAllActiveNtfToPcWhenConnected)
                szSendAllActiveNtfToPcWhenConnected = "1";
            oIntent.putExtra("szSendAllActiveNotifications", szSendAllActiveNtfToPcWhenConnected);
            oService.sendBroadcast(oIntent);
        }

        String szServerIp = oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp;

        // Run wrote szPort from the port that connected, so it parses as a number here. Example:
        // main port 8000 gives 8001 for the connection with index 0 and 8002 for index 1.
        int iServerPort = Integer.valueOf(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPort);
        oService.oPawComm2MSS2MSA = new PawComm2(oService, oSettings, oUtil, 0);
        oService.oPawComm2MSS2MSA.SetupConnection(szServerIp, ++iServerPort);

        oService.oPawComm2MSA2MSS = new PawComm2(oService, oSettings, oUtil, 1);
        oService.oPawComm2MSA2MSS.SetupConnection(szServerIp, ++iServerPort);
    }

    /**
     * Interrupting the sleep makes the watchdog thread return at once.
     */
    public void InterruptThreadMonitorStationACK()
    {
        if (tMonitorStationACK != null)
            tMonitorStationACK.interrupt();
    }

    /**
     * Saves the valid bytes of abRx as pending, so the next read is appended after them; bytes
     * already pending stay in front.
     */
    private void IncompletePacketForNext()
    {
        if (abLastInBuffer == null)
        {
            abLastInBuffer = new byte[iReadLen];
            System.arraycopy(abRx, 0, abLastInBuffer, 0, iReadLen);
        } else
        {
            int iLen = abLastInBuffer.length;   //Backup before resize
            abLastInBuffer = Arrays.copyOf(abLastInBuffer, abLastInBuffer.length + iReadLen);
            System.arraycopy(abRx, 0, abLastInBuffer, iLen, iReadLen);
        }
    }

    /**
     * Starts a thread that sleeps ten seconds and ends; the caller does not wait for it.
     */
    private void ThreadWait()
    {
        tThreadWait = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    Thread.sleep(1000 * 10);  //sleep
                } catch (InterruptedException e) {
                }
            }
        });

        tThreadWait.start();
    }

    /**
     * Dispatches one received frame by its command byte at abRx[3]. Handlers read their fields at
     * fixed offsets of abRx and mostly finish by sending the next request, so the station's reply
     * selects the next step; a command with no branch is ignored. It runs on the reading thread
     * and can block for a long time during an upload burst or a heartbeat sleep.
     */
    private void ProcessInBuffer()
    {
        //Step 1: Challenge station ID and password
        if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CHALLENGE_STATION_ID_PWD.getCode())
        {
            // Id and password accepted; the friendly-name frame is the next handshake step.
            CommTxDeviceFriendlyName();
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_CHALLENGE_STATION_ID.getCode())
        {
            // A rejected station id or password only raises a notification; nothing more is sent
            // from here, and the watchdog has not started yet.
            oService.ShowNotification("service_msg", "wrong_station_id");
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_CHALLENGE_STATION_PWD.getCode())
        {
            oService.ShowNotification("service_msg", "wrong_station_pwd");
        }

        //Step 2: Monitor friendly name acception
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() ||
                abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode() ||
                abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_HEARTBEAT.getCode())
        {
            // License bytes come with either friendly-name ack, and with a heartbeat ack only when
            // it is 7 bytes long: header, two length bytes, command, the two values and the
            // tailer. A plain 5-byte heartbeat ack carries none.
            if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode() ||
                    abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode() ||
                    (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_HEARTBEAT.getCode() && iPacketLen == 7))
            {
                oSettings.iLicenseMode = abRx[4];
                oSettings.iStationDeviceTableRowIndex = abRx[5];
                // The expiry notice needs a license mode other than 2 and a positive row index;
                // both values are stored as received.
                if (oSettings.iLicenseMode != 2)
                {
                    if (oSettings.iStationDeviceTableRowIndex > 0)
                    {
                        oService.ShowNotification("service_msg", "station_expired");
                    }
                }
            }

            // The first ack form carries the sync-folder block at offset 6; the second carries an
            // app key first, and ProcessSyncFolderInfoWin2 reads past it.
            if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME.getCode())
            {
                SetupStage2();                  //Setup for Notification Listener and Handler

                ProcessSyncFolderInfoWin(6);
            } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DEVICE_FRIENDLY_NAME2.getCode())
            {
                SetupStage2();                  //Setup for Notification Listener and Handler
                ProcessSyncFolderInfoWin2();
            }

            // Started at the first ack of the session and kept for the rest of it.
            CreateMonitorStationACK();

            //Get all item out
            iItemOutCount = oDbTbItemsOut.getRecordCount(true);
            // Records are taken one at a time until one whose source still exists is found;
            // records whose source is missing are deleted from the queue.
            if (iItemOutCount > 0)
            {
                oNextPawItem = null;
                for (int i = 0; i < iItemOutCount; i++)
                {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(false);
                    // A null record is skipped without deleting anything.
                    if (oNextPawItem == null)
                        continue;

                    if (oNextPawItem.Exists(oService.getApplicationContext()))
                        break;
                    else
                    {
                        oDbTbItemsOut.delete(oNextPawItem.iId);
                        oNextPawItem = null;
                    }
                }

                // Nothing usable remains in the queue, so the session turns to the download side.
                if (oNextPawItem == null)
                {
                    CommTxAskAnyNewFilesFromStation();
                    return;
                }

                // Transfer activity restarts the idle heartbeat count.
                iHBCounter = 0;

                // Items that belong to a folder transfer first create their folder tree on the
                // station, before any file goes up.
                if (oNextPawItem.iFolderTransferId > 0)
                {
                    CreateNewFolder();
                    return;
                } else
                {
                    // Sync-folder items switch the status notification to syncing.
                    if (oNextPawItem.iSyncFolderId > 0)
                        oService.ShowNotification("service_msg", "show_syncing");

                    CommTxRequestUploadFileId();
                }
            } else
            {
                // Empty queue: notify and ask the station for files. Every heartbeat ack also
                // comes through this branch, so heartbeats double as polling in both directions.
                oService.ShowNotification("service_msg", "next_item");

                CommTxAskAnyNewFilesFromStation();
            }

        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CREATE_FOLDER.getCode())
        {
            // The station created one folder. If subfolders remain, the next one is sent;
            // otherwise folder creation ends and the upload id for the item is requested.
            if (dicFolderTxItem != null)
            {
                PawFolderTxItem oFolderTxItem = dicFolderTxItem.get(lCurrentFolderTxId);
                if (oFolderTxItem != null)
                {
                    if (oFolderTxItem.alSubfolderPath.size() > 0)
                        CommTxCreateFolderPacket();
                    else
                    {
                        lCurrentFolderTxId = -1L;

                        //Send image file
                        if (CommTxRequestUploadFileId() == 0)
                        {
                            // A return of 0 means the item was the empty-folder placeholder, so
                            // once the request is sent the item and its folder-transfer record are
                            // removed from the tables.
                            oDbTbItemsOut.delete(oNextPawItem.iId);
                            oDbTbFolderTx.delete(oNextPawItem.iFolderTransferId);
                            oNextPawItem = null;
                        }
                    }
                }
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.CREATE_FOLDER.getCode())
        {
            // The station asks this side to create a folder under the default download path.
            ProcessCreateFolder();
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_REQUEST_UPLOAD_FILE_ID.getCode())
        {
            // Upload id granted; progress starts from 0% and the first chunk goes out, carrying
            // the id from this reply.
            oService.ShowNotification("out_perc", "0%");

            CommTxFirstUploadFilePacket();
        }

        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_REQUEST_UPLOAD_FILE_ID.getCode())
        {
            // Byte 4 equal to 1 marks a full disk on the station; any refusal ends the session by
            // asking the station to close.
            if (abRx[4] == 1)
                oService.ShowNotification("service_msg", "station_no_disk_space");

            CommTxConnectionClose();

            oService.eAppConnectionStatus = MyService.EPAW_APP_CONNECTION_STATUS.CONNECTING.getValue();
            oService.ShowNotification("service_msg", "fail");
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_UPLOAD_FILE_FIRST.getCode() ||
                abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_UPLOAD_FILE_NEXT.getCode() ||
                abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_UPLOAD_FILE_FIRST.getCode() ||
                abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_UPLOAD_FILE_NEXT.getCode())
        {

            // Upload streaming: after a first-packet or next-packet ack, chunks are sent back to
            // back without waiting for replies. Every 500th chunk carries the ack-request flag and
            // stops the burst, and the station's ACK_UPLOAD_FILE_NEXT starts the next burst.
            // Example: a 10 MB file needs one first frame and 1281 next frames, so with the
            // counter starting at 0 it pauses after the 500th and the 1000th. The counter is a
            // field that carries over between files.
            if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_UPLOAD_FILE_FIRST.getCode() ||
                    abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_UPLOAD_FILE_NEXT.getCode())
            {
                bNextTxPacketRequireAck = false;

                while (lSizeRemainTargetFile > 0)
                {
                    // No frames are read during a burst, so the flag is cleared here to keep the
                    // watchdog from closing a busy connection.
                    synchronized (oLockMonitorStationACK)
                    {
                        bMonitorStationACK = false;
                    }

                    // A stop request ends the burst; the last frame is then not sent, because data
                    // remains.
                    if (oService.bExitMainThread)
                        break;

                    iCounterNextTxPacketRequireAck++;
                    if (iCounterNextTxPacketRequireAck >= 500)         //Receiver side require ack for next packet every 500 packets
                    {
                        iCounterNextTxPacketRequireAck = 0;
                        bNextTxPacketRequireAck = true;
                        CommTxNextUploadFilePacket(true);
                        break;
                    }
                    CommTxNextUploadFilePacket(false);
                }

                // The last frame goes out only when all data was sent and the burst did not stop
                // to wait for an ack.
                if (!bNextTxPacketRequireAck && lSizeRemainTargetFile <= 0)
                    CommTxLastUploadFilePacket();
            } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_UPLOAD_FILE_FIRST.getCode() ||
                    abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_UPLOAD_FILE_NEXT.getCode())
            {
                //Do nothing
            }
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NACK_REQUEST_RETRANSMIT_FILE.getCode())
        {
            //Send CLIENT_DEVICE_FRIENDLY_NAME once again
            CommTxDeviceFriendlyName();
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_UPLOAD_FILE_LAST.getCode())
        {
            // The station has the whole file, so the source stream is released before the item is
            // removed.
            if (isUploadFile != null)
            {
                try {
                    isUploadFile.close();
                    isUploadFile = null;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // For items from a watched folder, the item's iDOC is stored as the last create date
            // of the upload folder that equals the file's parent directory. It is saved in
            // settings, and in the in-memory list when that index exists.
            if (oNextPawItem.iWatchFolderId >= 0 && oSettings.iUploadFolderPathCount > 0)
            {
                File file = new File(oNextPawItem.szFilePathOrText);

                for (int i = 0; i < oSettings.iUploadFolderPathCount; i++)
                {
                    if (oSettings.alUploadFolderPath.get(i).equals(file.getParent()))
                    {
                        oSettings.SetLongValue("alUploadFolderLastCreateDate" + String.valueOf(i), oNextPawItem.iDOC);
                        if (i <= oSettings.alUploadFolderLastCreateDate.size() - 1)
                            oSettings.alUploadFolderLastCreateDate.set(i, oNextPawItem.iDOC);

                        break;
                    }
                }
            }

            //Remove temp file created in the app directory
            if (oNextPawItem.szFilePathOrText.startsWith(oSettings.AppDefaultDirPath()))
            {
                // Only files under the app's own directory are deleted here.
                try
                {
                    File file = new File(oNextPawItem.szFilePathOrText);
                    if (file.exists())
                        file.delete();
                } catch (Exception e) { }
            }

            // The item leaves the queue. Files added by folder watching are scheduled for removal,
            // and DbProcessScheduleRemoveFile is then called.
            oDbTbItemsOut.delete(oNextPawItem.iId);
            if (oNextPawItem.eType == PawItem.PawItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_WATCH)
                oSettings.DbAddNewScheduleRemoveFile(oNextPawItem.szFilePathOrText);

            oSettings.DbProcessScheduleRemoveFile();

            if (oNextPawItem.iSyncFolderId > 0)
                oService.ShowNotification("service_msg", "show_connected");

            // Final progress is shown, then a short pause comes before the summary notification.
            oService.ShowNotification("out_perc", "100%");

            try {
                Thread.sleep(100);  //sleep
            } catch (InterruptedException e) {
            }

            oService.ShowNotification("update_notification", "");

            // The lifetime sent counter is updated and all settings are saved after each file.
            oSettings.iTotalFileSentSinceInstall++;
            oSettings.UpdateTotalFileSentRecvSinceInstall();
            oSettings.SaveAllToPubCfgFileEnc();

            // Next item: the same existence search as after the handshake.
            if (oDbTbItemsOut.getRecordCount(true) > 0)
            {
                iItemOutCount = oDbTbItemsOut.getRecordCount(true);
                oNextPawItem = null;
                for (int i = 0; i < iItemOutCount; i++)
                {
                    oNextPawItem = oDbTbItemsOut.getNextRecord(false);

                    if (oNextPawItem.Exists(oService.getApplicationContext()))
                        break;
                    else
                    {
                        oDbTbItemsOut.delete(oNextPawItem.iId);
                        oNextPawItem = null;
                    }
                }

                if (oNextPawItem == null)
                {
                    CommTxAskAnyNewFilesFromStation();
                    return;
                }

                // An item of the folder transfer still being set up goes straight to upload.
                // Otherwise CreateNewFolder decides, and it also skips folder creation for a
                // transfer already set up this session.
                if (oNextPawItem.iFolderTransferId > 0)
                {
                    if (oNextPawItem.iFolderTransferId == lCurrentFolderTxId)
                    {
                        CommTxRequestUploadFileId();
                    } else
                    {
                        CreateNewFolder();
                    }

                } else      //Not dir
                {
                    if (oNextPawItem.iSyncFolderId > 0)
                        oService.ShowNotification("service_msg", "show_syncing");

                    CommTxRequestUploadFileId();
                }
            } else
            {
                oService.ShowNotification("service_msg", "no_more_item");
                CommTxAskAnyNewFilesFromStation();
            }
        } else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_ASK_ANY_NEW_FILES_FROM_STATION.getCode())
        {
            // Big-endian int at offset 4. Byte 8 is the sync-enable flag, read only when no
            // download is pending.
            int iRet = GetIntValueFromByteArray(abRx, 4, true); //0 = no more file, otherwise proceed with download

            if (iRet == 0)
            {
                byte bSyncEnable = abRx[8];

                // With sync enabled and folders configured locally, the list exchange starts at
                // folder 0; otherwise the session idles.
                if (bSyncEnable == 1)
                {
                    if (oSettings.iSyncFolderPathCount > 0)
                    {
                        oService.ShowNotification("service_msg", "show_syncing");
                        iCurrentSyncFolderInfoItem = 0;
                        CommTxNextSyncFolderFilesListAll();
                    } else
                    {
                        CommSleepAndHeartbeat();
                    }
                } else
                {
                    CommSleepAndHeartbeat();
                }
            } else
            {
                // Files are waiting on the station, so downloads begin.
                iHBCounter = 0;
                CommTxReadyDownloadFile();
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL.getCode())
        {
            // A non-negative index means a list exchange is running, and the station is asking for
            // the next folder's list.
            if (iCurrentSyncFolderInfoItem >= 0)
            {
                iCurrentSyncFolderInfoItem++;
                if (iCurrentSyncFolderInfoItem < alSyncFolderInfo.size())
                {
                    CommTxNextSyncFolderFilesListAll();
                }
                else
                {
                    // All lists are sent: the exchange ends and a heartbeat goes out at once,
                    // without the usual 3-second sleep.
                    iCurrentSyncFolderInfoItem = -1;

                    CommTxHeartBeatParams();
                    oService.ShowNotification("service_msg", "show_connected");
                }
            }
            else
            {
                CommSleepAndHeartbeat();
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_SYNC_FOLDER_FILES_LIST_RESULT.getCode())
        {
            // Files the station wants are queued. Then abRx[3] is overwritten and this method
            // recurses, so the next folder's list is sent without waiting for another frame.
            if (ProcessAndSendSyncFolderResultFiles() > 0)
            {
                abRx[3] = (byte)EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL.getCode();
                ProcessInBuffer();
            }
            else
            {
                // A failed result or an unknown folder ends the list exchange.
                iCurrentSyncFolderInfoItem = -1;
                CommSleepAndHeartbeat();
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL.getCode())
        {
            // Files the station listed for removal are deleted locally before the ack; a failure
            // ends the exchange instead.
            if (ProcessSyncFolderRemoveListDev() > 0)
            {
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL);
            }
            else
            {
                iCurrentSyncFolderInfoItem = -1;
                CommSleepAndHeartbeat();
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_DOWNLOAD_FILE_INFO.getCode())
        {
            // The notification starts at 0% and uses the subfolder path for folder transfers and
            // the bare name otherwise.
            ProcessDownloadFileInfo();
            if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
                oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + "0%");
            else
                oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileName + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + "0%");
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.DOWNLOAD_FILE_FIRST.getCode())
        {
            ProcessDownloadFileFirstPacket();
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.DOWNLOAD_FILE_NEXT.getCode())
        {
            ProcessDownloadFileNextPacket();
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.DOWNLOAD_FILE_LAST.getCode())
        {
            ProcessDownloadFileLastPacket();
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.NO_MORE_DOWNLOAD_FILE.getCode())
        {
            // The station has nothing more. After a one-second pause the heads-up notice shows,
            // the upload list is rebuilt, and either the first queued item starts or the session
            // idles.
            oService.ShowNotification("service_msg", "no_more_item");

            try {
                Thread.sleep(1000);  //sleep
            } catch (InterruptedException e) {
            }

            ShowHeadsUpNotification();

            oPawFileManager.BuildTargetUploadFilelist();
            if (oDbTbItemsOut.getRecordCount(true) > 0)
            {
                // Unlike the handshake path, this takes the first record without checking that its
                // source exists.
                oNextPawItem = oDbTbItemsOut.getNextRecord(false);

                iHBCounter = 0;

                CommTxRequestUploadFileId();
            } else
            {
                CommSleepAndHeartbeat();
            }
        }
        else if (abRx[3] == EPAW_MU_TCP_PACKET_CMD_ID.ACK_CONNECTION_CLOSE.getCode())
        {
            // The station's acknowledgement of a close needs no reply.
            return;
        }
    }

    /**
     * Sets up a folder transfer on the first item seen for it. It loads the record, lists its
     * subfolders into alSubfolderPath, stores it and sends the first CREATE_FOLDER. A record
     * without a folder path, or a transfer already set up, goes straight to the upload-id request.
     */
    private void CreateNewFolder() {
        if (dicFolderTxItem == null)
            dicFolderTxItem = new HashMap<Long, PawFolderTxItem>();
        if (!dicFolderTxItem.containsKey(oNextPawItem.iFolderTransferId)) {
            PawFolderTxItem oFolderTxItem = oDbTbFolderTx.getRecordById(oNextPawItem.iFolderTransferId);
            if (oFolderTxItem.szFolderPath != null)
            {
                oSettings.FolderListAllFolders(oFolderTxItem.alSubfolderPath, oFolderTxItem.szFolderPath, oFolderTxItem.bIncludeSubFolder);
                dicFolderTxItem.put(oFolderTxItem.iId, oFolderTxItem);
                lCurrentFolderTxId = oFolderTxItem.iId;
                CommTxCreateFolderPacket();
            }
            else
                CommTxRequestUploadFileId();
        }
        else
        {
            CommTxRequestUploadFileId();
        }
    }

    /**
     * Reads a folder name (length at byte 4, bytes from 5, decoded with the default charset) and
     * creates it, with any parent folders, under the default download folder. It acknowledges
     * whether or not creation succeeded. Example: length 5 and name "Music" create a Music folder
     * there.
     */
    public void ProcessCreateFolder()
    {
        int iFolderNameLen = abRx[4];
        byte abFolderName[] = new byte[iFolderNameLen];
        System.arraycopy(abRx, 5, abFolderName, 0, iFolderNameLen);
        String szFolderName = new String(abFolderName);
        // The name is appended as received, so separators inside it produce nested folders through
        // mkdirs.
        String szPath = oSettings.szDefaultDownloadFolderPath + "/" + szFolderName;

        File file = new File(szPath);
        if (!file.exists() || !file.isDirectory())
        {
            file.mkdirs();
        }

        CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_CREATE_FOLDER);
    }

    /**
     * Asks the station for an upload id for oNextPawItem. After the 4-byte frame start come the
     * size (8), the modified time (8), the same time again as create time (8), the folder-transfer
     * id (8) and the sync-folder id (4), all little-endian, then the name, the item type byte and
     * the tailer. Returns 0 only when the item is the empty-folder placeholder and the write
     * succeeded; otherwise it returns 1.
     */
    public int CommTxRequestUploadFileId()
    {
        szNextUploadImageFullPath = oNextPawItem.szFilePathOrText;

        ByteBuffer oFileSizeBB =  ByteBuffer.allocate(8);
        byte[] abName;
        File oFile = null;

        // Filesystem items send their full path as the name and use the file's length and modified
        // time.
        if (szNextUploadImageFullPath.startsWith("/"))
        {
            abName = szNextUploadImageFullPath.getBytes();
            oFile = new File(szNextUploadImageFullPath);
            oFileSizeBB.order(ByteOrder.LITTLE_ENDIAN).putLong(oFile.length());
        }
        else
        {
            // Content-URI items are named "Share/" plus the item name, sized through oUtil and
            // stamped with the current time.
            abName = ("Share/" + oNextPawItem.ItemName(oService)).getBytes();
            long lFileSize = oUtil.getFileSizeFromUri(Uri.parse(szNextUploadImageFullPath));
            oFileSizeBB.order(ByteOrder.LITTLE_ENDIAN).putLong(lFileSize);
        }

        final byte[] abFileSize = oFileSizeBB.array();

        ByteBuffer oFileTimeBB =  ByteBuffer.allocate(8);

        if (szNextUploadImageFullPath.startsWith("/"))
        {
            if (oFile != null)
                oFileTimeBB.order(ByteOrder.LITTLE_ENDIAN).putLong(oFile.lastModified());
        }
        else
        {
            Date oFileTime = Util.GetNow(0);
            oFileTimeBB.order(ByteOrder.LITTLE_ENDIAN).putLong(oFileTime.getTime());
        }

        final byte[] abFileTime = oFileTimeBB.array();

        ByteBuffer oFolderTxIdBB =  ByteBuffer.allocate(8);
        // Zero in the id fields means the item belongs to no folder transfer or sync folder.
        if (oNextPawItem.iFolderTransferId > 0)
            oFolderTxIdBB.order(ByteOrder.LITTLE_ENDIAN).putLong(oNextPawItem.iFolderTransferId);
        else
            oFolderTxIdBB.order(ByteOrder.LITTLE_ENDIAN).putLong(0);

        final byte[] abFolderTxId = oFolderTxIdBB.array();

        ByteBuffer oSyncFolderIdBB =  ByteBuffer.allocate(4);
        if (oNextPawItem.iSyncFolderId > 0)
            oSyncFolderIdBB.order(ByteOrder.LITTLE_ENDIAN).putInt(oNextPawItem.iSyncFolderId);
        else
            oSyncFolderIdBB.order(ByteOrder.LITTLE_ENDIAN).putInt(0);

        final byte[] abSyncFolderId = oSyncFolderIdBB.array();

        //Header + size, times and ids + name + 1 byte PawItemType + tailer
        abTx = new byte[4 + abFileSize.length + abFileTime.length + abFileTime.length + abFolderTxId.length + abSyncFolderId.length + abName.length + 1 + 1];

        // The frame is 42 bytes plus the name; a 13-byte path gives 55.
        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.REQUEST_UPLOAD_FILE_ID;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        // The high byte is length / 256 and the low byte length % 256, so frames must stay at or
        // below 65535 bytes. Example: 300 gives 1 and 44.
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();
        System.arraycopy(abFileSize, 0, abTx, 4, abFileSize.length);
        System.arraycopy(abFileTime, 0, abTx, abFileSize.length + 4, abFileTime.length);
        System.arraycopy(abFileTime, 0, abTx, abFileSize.length + 4 + abFileTime.length, abFileTime.length);        //Put create time = last time
        System.arraycopy(abFolderTxId, 0, abTx, abFileSize.length + 4 + abFileTime.length + abFileTime.length, abFolderTxId.length);
        System.arraycopy(abSyncFolderId, 0, abTx, abFileSize.length + 4 + abFileTime.length + abFileTime.length + abFolderTxId.length, abSyncFolderId.length);
        System.arraycopy(abName, 0, abTx, abFileSize.length + 4 + abFileTime.length + abFileTime.length + abFolderTxId.length + abSyncFolderId.length, abName.length);
        abTx[abTx.length - 2] = (byte) oNextPawItem.eType.getCode();
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();

            // The placeholder still sends its request; the 0 tells the caller to drop it from the
            // tables.
            if (szNextUploadImageFullPath.equals("msa_p2p_empty_folder_dummy_file"))
                return 0;

            return 1;

        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed write also returns 1, so the caller keeps the item.
        return 1;
    }

    /**
     * Handles the second friendly-name ack form. Byte 6 is the app-key length and the key follows
     * from byte 7; the key is saved and the sync-folder block is parsed right after it. Example: a
     * 16-byte key puts the block at offset 23.
     */
    public void ProcessSyncFolderInfoWin2()
    {
        byte[] abNewAppKey = new byte[abRx[6]];
        System.arraycopy(abRx, 7, abNewAppKey, 0, abRx[6]);

        oSettings.szAppKey = new String(abNewAppKey);
        oSettings.UpdateAppKey();

        ProcessSyncFolderInfoWin(6 + abRx[6] + 1);
    }

    /**
     * Sends the second handshake frame: device name, friendly name, screen size and density, app
     * key and the sync-folder list, each encoded with a key picked by index from
     * Settings.aszEncodeLicKey. Each field is preceded by a length byte and its key index, except
     * the sync list, which has a two-byte big-endian length before its index.
     */
    public void CommTxDeviceFriendlyName() {
        byte[] abDeviceName, abFriendlyName, abPackageInfo, abAppKey, abSyncFolderInfo, abEncodedBuffer;
        int iDeviceNameKeyIndex, iFriendlyNameKeyIndex, iPackageInfoKeyIndex, iAppKeyKeyIndex, iSyncFolderInfoKeyIndex, iRand;

        DisplayMetrics displayMetrics = oService.getApplicationContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int iDensity = displayMetrics.densityDpi;

        // Example: a 1080 by 2340 screen at 440 dpi gives "1080_2340_440".
        String szDisplayAndDensity = String.valueOf(width) + "_" + String.valueOf(height) + "_" + String.valueOf(iDensity);

        // A fresh key index is drawn for each field and sent beside it.
        iRand = oSettings.GetRandomNumber(0, 15);
        abPackageInfo = Settings.EncodeTextToArray(szDisplayAndDensity, Settings.aszEncodeLicKey[iRand], 0);
        iPackageInfoKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abDeviceName = Settings.EncodeTextToArray(szDeviceName, Settings.aszEncodeLicKey[iRand], 0);
        iDeviceNameKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abFriendlyName = Settings.EncodeTextToArray(oSettings.szFriendlyName, Settings.aszEncodeLicKey[iRand], 0);
        iFriendlyNameKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abAppKey = Settings.EncodeTextToArray(oSettings.szAppKey, Settings.aszEncodeLicKey[iRand], 0);
        iAppKeyKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abEncodedBuffer = Settings.EncodeTextToArray(oSettings.BuildSyncFolderPathDevList(), Settings.aszEncodeLicKey[iRand], 0);
        iSyncFolderInfoKeyIndex = iRand;

        int iSyncFolderInfoLen = abEncodedBuffer.length;
        abSyncFolderInfo = abEncodedBuffer;

        // The frame is 16 bytes plus the five encoded lengths: 4 for the frame start, 2 for each
        // of the four one-byte-length field headers, 3 for the list header and 1 for the tailer.
        abTx = new byte[4 + 1 + 1 + abDeviceName.length + 1 + 1 + abFriendlyName.length + 1 + 1 + abPackageInfo.length + 1 + 1 + abAppKey.length + 2 + 1 + iSyncFolderInfoLen + 1];

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_DEVICE_FRIENDLY_NAME;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();

        // One-byte length fields hold values up to 255.
        abTx[4] = (byte) abDeviceName.length;
        abTx[5] = (byte)iDeviceNameKeyIndex;

        System.arraycopy(abDeviceName, 0, abTx, 6, abDeviceName.length);
        abTx[6 + abDeviceName.length] = (byte) abFriendlyName.length;
        abTx[6 + abDeviceName.length + 1] = (byte)iFriendlyNameKeyIndex;

        System.arraycopy(abFriendlyName, 0, abTx, 6 + abDeviceName.length + 2, abFriendlyName.length);
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length] = (byte) abPackageInfo.length;
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 1] = (byte)iPackageInfoKeyIndex;

        System.arraycopy(abPackageInfo, 0, abTx, 6 + abDeviceName.length + 2 + abFriendlyName.length + 2, abPackageInfo.length);
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length] = (byte) abAppKey.length;
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 1] = (byte)iAppKeyKeyIndex;

        System.arraycopy(abAppKey, 0, abTx, 6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 2, abAppKey.length);
        // Sync list length as two big-endian bytes. Example: 600 bytes gives 2 and 88.
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 2 + abAppKey.length] = (byte) (iSyncFolderInfoLen / 256);
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 2 + abAppKey.length + 1] = (byte) (iSyncFolderInfoLen % 256);
        abTx[6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 2 + abAppKey.length + 2] = (byte)iSyncFolderInfoKeyIndex;

        System.arraycopy(abSyncFolderInfo, 0, abTx, 6 + abDeviceName.length + 2 + abFriendlyName.length + 2 + abPackageInfo.length + 2 + abAppKey.length + 3, iSyncFolderInfoLen);
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the first chunk of the file named by szNextUploadImageFullPath, using the id from the
     * station's reply, and opens the source stream that the later frames read from. A file of at
     * most 8183 bytes fits whole, which leaves nothing for next-packet frames.
     */
    public void CommTxFirstUploadFilePacket() {
        abUploadFileId[0] = abRx[4];
        abUploadFileId[1] = abRx[5];
        abUploadFileId[2] = abRx[6];
        abUploadFileId[3] = abRx[7];

        // Little-endian decode. Example: bytes 0x10, 0x27, 0, 0 give 10000.
        iUploadFileId = ((abRx[4] & 0x0ff) + ((abRx[5] & 0x0ff) * 256) + (abRx[6] & 0x0ff) * 256 * 256 + (abRx[7] & 0x0ff) * 256 * 256 * 256);

        try {
            if (szNextUploadImageFullPath.startsWith("/"))
            {
                oTargetFile = new File(szNextUploadImageFullPath);
                lSizeTargetFile = oTargetFile.length();

                isUploadFile = new BufferedInputStream(new FileInputStream(oTargetFile));
            }
            else
            {
                oTargetFile = null;
                lSizeTargetFile = oUtil.getFileSizeFromUri(Uri.parse(szNextUploadImageFullPath));
                isUploadFile = oService.getContentResolver().openInputStream(Uri.parse(szNextUploadImageFullPath));
            }

            // Small file: the whole content goes out in this frame and progress jumps to 100%.
            if (lSizeTargetFile <= MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET) {
                abFileContent = new byte[(int) lSizeTargetFile];
                // The frame is the content plus 9 bytes: header, two length bytes, command, four
                // id bytes and tailer.
                abTx = new byte[(int) lSizeTargetFile + 4 + 4 + 1];
                StationConnection.readChunk(isUploadFile, abFileContent, (int) lSizeTargetFile);
                // A remainder of zero makes the following ack lead straight to the last frame.
                lSizeRemainTargetFile = 0;

                oService.ShowNotification("out_perc", "100%");
                try {
                    Thread.sleep(100);  //sleep
                } catch (InterruptedException e) {
                }
                oService.ShowNotification("update_notification", "");
            } else {
                // Large file: only the first 8183 bytes go now. Example: a 20000-byte file leaves
                // 11817 and shows 41%.
                abFileContent = new byte[MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET];
                abTx = new byte[MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET + 4 + 4 + 1];
                StationConnection.readChunk(isUploadFile, abFileContent, MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET);
                lSizeRemainTargetFile = lSizeTargetFile - MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET;
                dPerc = (100.0 * MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET) / lSizeTargetFile;
                iLastPerc = (int) dPerc;
                oService.ShowNotification("out_perc", Math.round(dPerc) + "%");
            }

            ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.UPLOAD_FILE_FIRST;
            abTx[0] = (byte) MU_PACKAT_HEADER;
            abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
            abTx[2] = (byte) (abTx.length % 256);
            abTx[3] = (byte) ePawCmdState.getCode();
            System.arraycopy(abUploadFileId, 0, abTx, 4, 4);
            System.arraycopy(abFileContent, 0, abTx, 8, abFileContent.length);
            abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

            oSettings.AddLog("PAW_COM", "First packet");

        } catch (IOException e) {
            // On an open or read failure nothing is sent, so no ack comes back for this file.
            e.printStackTrace();
            return;
        }

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the next chunk; the flag byte at offset 4 asks the station to acknowledge this frame.
     * The final chunk takes whatever remains, at most 8183 bytes, and sets the remainder to zero.
     */
    public void CommTxNextUploadFilePacket(boolean bNextPacketRequireAck) {
        try {
            if (lSizeRemainTargetFile <= MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET) {
                abFileContent = new byte[(int) lSizeRemainTargetFile];
                // The frame is the content plus 10 bytes: the 9 of the first frame plus the flag.
                abTx = new byte[(int) lSizeRemainTargetFile + 4 + 4 + 1 + 1];
                StationConnection.readChunk(isUploadFile, abFileContent, (int) lSizeRemainTargetFile);
                lSizeRemainTargetFile = 0;
            }
            else
            {
                abFileContent = new byte[MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET];
                abTx = new byte[MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET + 4 + 4 + 1 + 1];
                StationConnection.readChunk(isUploadFile, abFileContent, MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET);
                // Example continuing a 20000-byte file: the second chunk leaves 3634 and shows
                // 82%; the third sends those 3634 bytes and ends the data.
                lSizeRemainTargetFile -= MU_MAX_FILE_CONTENT_SIZE_PER_TX_PACKET;
                dPerc = (100.0 * (lSizeTargetFile - lSizeRemainTargetFile)) / lSizeTargetFile;
                // Only a change in the integer percentage posts a notification; the final chunk
                // posts none.
                if (iLastPerc != (int) dPerc) {
                    oService.ShowNotification("out_perc", Math.round(dPerc) + "%");
                    iLastPerc = (int) dPerc;
                }
            }

            ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.UPLOAD_FILE_NEXT;
            abTx[0] = (byte) MU_PACKAT_HEADER;
            abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
            abTx[2] = (byte) (abTx.length % 256);
            abTx[3] = (byte) ePawCmdState.getCode();
            if (bNextPacketRequireAck)
                abTx[4] = (byte) 1;
            else
                abTx[4] = (byte) 0;
            // The id sits at offsets 5..8 here, one byte later than in the first frame, because of
            // the flag.
            System.arraycopy(abUploadFileId, 0, abTx, 5, 4);
            System.arraycopy(abFileContent, 0, abTx, 9, abFileContent.length);
            abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the end of the upload with a 9-byte frame holding only the upload id; the station's
     * ACK_UPLOAD_FILE_LAST then finishes the item.
     */
    public void CommTxLastUploadFilePacket() {
        abTx = new byte[4 + 4 + 1];

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.UPLOAD_FILE_LAST;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();
        System.arraycopy(abUploadFileId, 0, abTx, 4, 4);
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the station to close, with a bare 5-byte frame, and logs it.
     */
    public void CommTxConnectionClose()
    {
        abTx = new byte[4 + 1];
        oSettings.AddLog("PAW_COM", "CommTxConnectionClose");

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.CONNECTION_CLOSE;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the session's first frame. Byte 4 is 0; then come the station id (or the marker
     * "__ip__" when connecting by IP), the station password, the app version and, when protection
     * is on, the protect password. Each field is a length byte, its key index and the encoded
     * bytes. With protection off, a single zero length byte takes the place of the last field.
     */
    public void CommTxStationId() {
        byte[] abStationId, abStationPwd, abAppVersion, abAppProtectPwd;
        String szAppVersion = "";
        int iStationIdKeyIndex, iStationPwdKeyIndex, iAppPwdKeyIndex, iAppVersionKeyIndex;
        int iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
            abStationId = Settings.EncodeTextToArray(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId, Settings.aszEncodeLicKey[iRand], 0);
        else
        {
            abStationId = Settings.EncodeTextToArray("__ip__", Settings.aszEncodeLicKey[iRand], 0);
        }
        iStationIdKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abStationPwd = Settings.EncodeTextToArray(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd, Settings.aszEncodeLicKey[iRand], 0);
        iStationPwdKeyIndex = iRand;

        // App version string, encoded and sent like the other fields.
        szAppVersion = "2.19." + String.valueOf(79);

        iRand = oSettings.GetRandomNumber(0, 15);
        abAppVersion = Settings.EncodeTextToArray(szAppVersion, Settings.aszEncodeLicKey[iRand], 0);
        iAppVersionKeyIndex = iRand;

        iRand = oSettings.GetRandomNumber(0, 15);
        abAppProtectPwd = Settings.EncodeTextToArray(oSettings.szProtectPwd, Settings.aszEncodeLicKey[iRand], 0);
        iAppPwdKeyIndex = iRand;

        // The protect password field is present only when protection is enabled; the two array
        // sizes differ by its length plus 2.
        if (oSettings.bProtectPwd)
            abTx = new byte[abStationId.length + 1 + 1 + 4 + 1 + abStationPwd.length + 1 + 1 + abAppVersion.length + 1 + 1 + abAppProtectPwd.length + 1 + 1 + 1 + 1];
        else
            abTx = new byte[abStationId.length + 1 + 1 + 4 + 1 + abStationPwd.length + 1 + 1 + abAppVersion.length + 1 + 1 + 1 + 1];

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_CHALLENGE_STATION_ID_PWD;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();

        abTx[4] = (byte) (0);
        abTx[5] = (byte) abStationId.length;
        abTx[6] = (byte) iStationIdKeyIndex;
        System.arraycopy(abStationId, 0, abTx, 7, abStationId.length);

        abTx[7 + abStationId.length] = (byte) abStationPwd.length;
        abTx[7 + abStationId.length + 1] = (byte) iStationPwdKeyIndex;
        System.arraycopy(abStationPwd, 0, abTx, 7 + abStationId.length + 2, abStationPwd.length);

        abTx[7 + abStationId.length + 2 + abStationPwd.length] = (byte) abAppVersion.length;
        abTx[7 + abStationId.length + 2 + abStationPwd.length + 1] = (byte) iAppVersionKeyIndex;
        System.arraycopy(abAppVersion, 0, abTx, 7 + abStationId.length + 2 + abStationPwd.length + 2, abAppVersion.length);

        if (oSettings.bProtectPwd)
        {
            abTx[7 + abStationId.length + 2 + abStationPwd.length + 2 + abAppVersion.length] = (byte) abAppProtectPwd.length;
            abTx[7 + abStationId.length + 2 + abStationPwd.length + 2 + abAppVersion.length + 1] = (byte) iAppPwdKeyIndex;

            System.arraycopy(abAppProtectPwd, 0, abTx, 7 + abStationId.length + 2 + abStationPwd.length + 2 + abAppVersion.length + 2, abAppProtectPwd.length);
        } else
            abTx[7 + abStationId.length + 2 + abStationPwd.length + 2 + abAppVersion.length] = (byte) (0);  //No protect password

        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        //Send ID, pwd and app version
        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;
    }

    /**
     * Sends a heartbeat with the charging state and battery level. On iHBCounter 0, 1, 3, 6 and
     * every later multiple of 3 it sends the 39-byte form, which adds four little-endian 8-byte
     * storage sizes; otherwise the frame is 7 bytes.
     */
    public void CommTxHeartBeatParams()
    {
        int iIsCharging = 0;

        // Charging state is 1 or 0 for a valid level, and 2 when the level is unknown or out of
        // range.
        if (iBatteryLevel >= 0 && iBatteryLevel <= 100)
            iIsCharging = (oUtil.IsBatteryCharging()) ? 1 : 0;
        else
            iIsCharging = 2;

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_HEARTBEAT;

        if (iHBCounter == 1 || (iHBCounter % 3) == 0)           //Storage info on first heartbeat and every third one
        {
            ByteBuffer oPrimaryStorageTotalSize =  ByteBuffer.allocate(8);
            ByteBuffer oPrimaryStorageAvaliableSize =  ByteBuffer.allocate(8);
            ByteBuffer oRemovableStorageTotalSize =  ByteBuffer.allocate(8);
            ByteBuffer oRemovableStorageAvaliableSize =  ByteBuffer.allocate(8);

            abTx = new byte[4 + 1 + 1 + 8 + 8 + 8 + 8 + 1];

            // Storage figures are refreshed before the long form, with the method that matches the
            // API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                oUtil.StatFsRefresh2();
            else
                oUtil.StatFsRefresh();

            abTx[0] = (byte) MU_PACKAT_HEADER;
            abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
            abTx[2] = (byte) (abTx.length % 256);
            abTx[3] = (byte) ePawCmdState.getCode();
            abTx[4] = (byte)(iIsCharging & 0xff);
            // Only the low byte is sent, so the initial 999 goes out as 231.
            abTx[5] = (byte)(iBatteryLevel & 0xff);
            // Order of the sizes: primary total, primary available, removable total, removable
            // available.
            oPrimaryStorageTotalSize.order(ByteOrder.LITTLE_ENDIAN).putLong(oUtil.lPrimaryStorageTotalSize);
            System.arraycopy(oPrimaryStorageTotalSize.array(), 0, abTx, 6, 8);
            oPrimaryStorageAvaliableSize.order(ByteOrder.LITTLE_ENDIAN).putLong(oUtil.lPrimaryStorageAvailSize);
            System.arraycopy(oPrimaryStorageAvaliableSize.array(), 0, abTx, 14, 8);
            oRemovableStorageTotalSize.order(ByteOrder.LITTLE_ENDIAN).putLong(oUtil.lRemovableStorageTotalSize);
            System.arraycopy(oRemovableStorageTotalSize.array(), 0, abTx, 22, 8);
            oRemovableStorageAvaliableSize.order(ByteOrder.LITTLE_ENDIAN).putLong(oUtil.lRemovableStorageAvailSize);
            System.arraycopy(oRemovableStorageAvaliableSize.array(), 0, abTx, 30, 8);

            abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;
        } else
        {
            abTx = new byte[4 + 1 + 1 + 1];

            abTx[0] = (byte) MU_PACKAT_HEADER;
            abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
            abTx[2] = (byte) (abTx.length % 256);
            abTx[3] = (byte) ePawCmdState.getCode();
            abTx[4] = (byte)(iIsCharging & 0xff);
            abTx[5] = (byte)(iBatteryLevel & 0xff);

            abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;
        }

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a 5-byte frame holding only a command: 0xf0, 0x00, 0x05, the code, 0x0d.
     */
    public void CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID eCmd) {
        abTx = new byte[4 + 1];

        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) eCmd.getCode();
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void CommTxAskAnyNewFilesFromStation() {
        CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.CLIENT_ASK_ANY_NEW_FILES_FROM_STATION);
    }

    /**
     * Idles the session: blocks the reading thread for HEARTBEAT_SLEEP_TIME, then counts and sends
     * a heartbeat. A heartbeat ack from the station re-enters the queue branch of ProcessInBuffer.
     */
    public void CommSleepAndHeartbeat()
    {
        try {
            Thread.sleep(HEARTBEAT_SLEEP_TIME);      //sleep for HEARTBEAT_SLEEP_TIME millisecond
        } catch (InterruptedException e)
        {
            // An interrupt during a stop request returns without sending; any other interrupt
            // falls through and still sends the heartbeat.
            if (oService.bExitMainThread)
                return;
        }

        iHBCounter++;
        Log.e("PAW_COM", "HB count" + String.valueOf(iHBCounter));

        CommTxHeartBeatParams();
    }

    /**
     * Places a phone call to the given number, but only when CALL_PHONE is granted; otherwise it
     * does nothing.
     */
    private void makeCall(String szPMN)
    {

        if (PermissionChecker.checkSelfPermission(oService.getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
        {
            Uri oUri = Uri.parse("tel:" + szPMN);

            Intent oIntent = new Intent(Intent.ACTION_CALL,oUri);
            oService.getApplicationContext().startActivity(oIntent);
        }
    }

    /**
     * Command codes carried in byte 3 of each frame, shared by both directions.
     */
    public enum EPAW_MU_TCP_PACKET_CMD_ID
    {
        IDLE(0x00),
        CLIENT_CHALLENGE_STATION_ID_PWD(0x01),
        ACK_CHALLENGE_STATION_ID_PWD(0x02),
        NACK_CHALLENGE_STATION_ID(0x03),
        CLIENT_DEVICE_FRIENDLY_NAME(0x04),
        ACK_CLIENT_DEVICE_FRIENDLY_NAME(0x05),
        NACK_CLIENT_DEVICE_FRIENDLY_NAME(0x06),
        MU_DISK_SPACE(0x07),
        ACK_MU_DISK_SPACE(0x08),
        NACK_MU_DISK_SPACE(0x09),
        REQUEST_UPLOAD_FILE_ID(0x0a),
        ACK_REQUEST_UPLOAD_FILE_ID(0x0b),
        NACK_REQUEST_UPLOAD_FILE_ID(0x0c),
        UPLOAD_FILE_FIRST(0x0d),
        ACK_UPLOAD_FILE_FIRST(0x0e),
        NACK_UPLOAD_FILE_FIRST(0x0f),
        UPLOAD_FILE_NEXT(0x10),
        ACK_UPLOAD_FILE_NEXT(0x11),
        NACK_UPLOAD_FILE_NEXT(0x12),
        UPLOAD_FILE_LAST(0x13),
        ACK_UPLOAD_FILE_LAST(0x14),
        NACK_UPLOAD_FILE_LAST(0x15),
        CONNECTION_CLOSE(0x16),
        CLIENT_SHUTDOWN(0x17),
        NACK_REQUEST_RETRANSMIT_FILE(0x18),
        NACK_CHALLENGE_STATION_PWD(0x19),
        CLIENT_HEARTBEAT(0x1a),
        ACK_CLIENT_HEARTBEAT(0x1b),
        CLIENT_ASK_ANY_NEW_FILES_FROM_STATION(0x1c),
        ACK_CLIENT_ASK_ANY_NEW_FILES_FROM_STATION(0x1d),
        CLIENT_DOWNLOAD_FILE_INFO(0x1e),
        ACK_CLIENT_DOWNLOAD_FILE_INFO(0x1f),
        NACK_CLIENT_DOWNLOAD_FILE_INFO(0x20),
        READY_DOWNLOAD_FILE(0x21),
        DOWNLOAD_FILE_FIRST(0x22),
        ACK_DOWNLOAD_FILE_FIRST(0x23),
        NACK_DOWNLOAD_FILE_FIRST(0x24),
        DOWNLOAD_FILE_NEXT(0x25),
        ACK_DOWNLOAD_FILE_NEXT(0x26),
        NACK_DOWNLOAD_FILE_NEXT(0x27),
        DOWNLOAD_FILE_LAST(0x28),
        ACK_DOWNLOAD_FILE_LAST(0x29),
        NACK_DOWNLOAD_FILE_LAST(0x2a),
        NO_MORE_DOWNLOAD_FILE(0x2b),
        ACK_CONNECTION_CLOSE(0x2c),
        CREATE_FOLDER(0x2d),
        ACK_CREATE_FOLDER(0x2e),
        P2P_CLOSE_DATA_SOCKET(0x2f),
        ACK_CLIENT_DEVICE_FRIENDLY_NAME2(0x30),
        CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL(0x33),
        ACK_CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL(0x34),
        CLIENT_SYNC_FOLDER_FILES_LIST_RESULT(0x35),
        ACK_CLIENT_SYNC_FOLDER_FILES_LIST_RESULT(0x36),
        CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL(0x37),
        ACK_CLIENT_SYNC_FOLDER_REMOVE_FILES_LIST_ALL(0x38);

        /**
         * Wire value that is written to byte 3 and compared with it.
         */
        private final int code;

        EPAW_MU_TCP_PACKET_CMD_ID(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Sends the local file list of the sync folder at iCurrentSyncFolderInfoItem: its database id
     * and the list length as big-endian ints at offsets 4 and 8, byte 12 left zero, then the
     * newline-separated relative paths from offset 13. The result and removal frames handled later
     * use the same id and length layout.
     */
    public void CommTxNextSyncFolderFilesListAll()
    {
        SyncFolderInfo oSyncFolderInfo = alSyncFolderInfo.get(iCurrentSyncFolderInfoItem);
        // The list text is encoded with the default charset.
        byte[] abFilesList = BuildSyncFolderFilesList(oSyncFolderInfo).getBytes();

        abTx = new byte[4 + 4 + 4 + 1 + abFilesList.length + 1];

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_SEND_NEXT_SYNC_FOLDER_FILES_LIST_ALL;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();

        ByteBuffer oSyncFolderDbId = ByteBuffer.allocate(4);
        oSyncFolderDbId.putInt(oSyncFolderInfo.iDbId);

        ByteBuffer oLenBB =  ByteBuffer.allocate(4);
        oLenBB.putInt(abFilesList.length);

        System.arraycopy(oSyncFolderDbId.array(), 0, abTx, 4, 4);
        System.arraycopy(oLenBB.array(), 0, abTx, 8, 4);

        System.arraycopy(abFilesList, 0, abTx, 4 + 4 + 4 + 1, abFilesList.length);
        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one CREATE_FOLDER for the current folder transfer: the root path plus the next
     * subfolder, taken and removed from the front of alSubfolderPath, or the root again when none
     * remain. Each ack sends the next, so three listed subfolders cost three frames, and the
     * upload request goes out on the third ack.
     */
    public void CommTxCreateFolderPacket()
    {
        String szPathFirst = "";
        String szPathNext = "";

        if (dicFolderTxItem == null)
            return;

        PawFolderTxItem oItem = dicFolderTxItem.get(lCurrentFolderTxId);
        if (oItem == null)
            return;

        oService.ShowNotification("out_perc", "0%");

        szPathFirst = oItem.szFolderPath;
        if (oItem.alSubfolderPath.size() > 0)
        {
            szPathNext = oItem.alSubfolderPath.get(0);
            oItem.alSubfolderPath.remove(0);
        }
        else
            szPathNext = szPathFirst;

        // Transfer id as a big-endian long, unlike the little-endian id in the upload request.
        ByteBuffer oFolderTxIdBB =  ByteBuffer.allocate(8);
        oFolderTxIdBB.putLong(oItem.iId);

        int iKeyFirst = oSettings.GetRandomNumber(0, 15);
        byte[] abPathFirst = Settings.EncodeTextToArray(szPathFirst, Settings.aszEncodeLicKey[iKeyFirst], 0);

        int iKeyNext = oSettings.GetRandomNumber(0, 15);
        byte[] abPathNext = Settings.EncodeTextToArray(szPathNext, Settings.aszEncodeLicKey[iKeyNext], 0);

        abTx = new byte[4 + 8 + 1 + 1 + abPathFirst.length + 1 + 1 + abPathNext.length + 1];

        ePawCmdState = EPAW_MU_TCP_PACKET_CMD_ID.CREATE_FOLDER;
        abTx[0] = (byte) MU_PACKAT_HEADER;
        abTx[1] = (byte) ((abTx.length - (abTx.length % 256)) / 256);
        abTx[2] = (byte) (abTx.length % 256);
        abTx[3] = (byte) ePawCmdState.getCode();

        System.arraycopy(oFolderTxIdBB.array(), 0, abTx, 4, 8);

        // Path lengths are stored mod 256 in one byte.
        abTx[4 + 8] = (byte) (abPathFirst.length % 256);
        abTx[4 + 8 + 1] = (byte) iKeyFirst;

        System.arraycopy(abPathFirst, 0, abTx, 4 + 8 + 1 + 1, abPathFirst.length);

        abTx[4 + 8 + 1 + 1 + abPathFirst.length] = (byte) (abPathNext.length % 256);
        abTx[4 + 8 + 1 + 1 + abPathFirst.length + 1] = (byte) iKeyNext;

        System.arraycopy(abPathNext, 0, abTx, 4 + 8 + 1 + 1 + abPathFirst.length + 1 + 1, abPathNext.length);

        abTx[abTx.length - 1] = (byte) MU_PACKAT_TAILER;

        try {
            oDO.write(abTx);
            oDO.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void CommTxReadyDownloadFile()
    {
        CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.READY_DOWNLOAD_FILE);
    }

    /**
     * Reads the offered file's description and answers with an ack or a nack. Layout: file id (4)
     * at 4, name length at 8, name from 9, then size (8), folder-transfer id (4) and sync-folder
     * id (4), all big-endian. The file is accepted only when free space strictly exceeds its size
     * and its resolved path lies inside the target folder; missing parent folders are created.
     */
    public void ProcessDownloadFileInfo()
    {
        byte[] abFileId = new byte[4];
        // The length is read unsigned, so names can be up to 255 bytes.
        byte[] abFileName = new byte[abRx[8] & 0xFF];
        byte[] abFileSize = new byte[8];
        byte[] abFolderTxId = new byte[4];
        byte[] abSyncFolderId = new byte[4];

        System.arraycopy(abRx, 4, abFileId, 0, 4);

        System.arraycopy(abRx, 9, abFileName, 0, abFileName.length);
        System.arraycopy(abRx, 9 + abFileName.length, abFileSize, 0, abFileSize.length);
        System.arraycopy(abRx, 9 + abFileName.length + abFileSize.length, abFolderTxId, 0, abFolderTxId.length);
        System.arraycopy(abRx, 9 + abFileName.length + abFileSize.length + abFolderTxId.length, abSyncFolderId, 0, abSyncFolderId.length);

        // Earlier download state is cleared before the new fields are stored.
        oPawFileManager.oNextDownloadFileInfo.Reset();

        ByteBuffer oFileIdBB = ByteBuffer.wrap(abFileId);
        oPawFileManager.oNextDownloadFileInfo.iFileId = oFileIdBB.getInt();

        ByteBuffer oFileSizeBB = ByteBuffer.wrap(abFileSize);
        oPawFileManager.oNextDownloadFileInfo.iFileSize = oFileSizeBB.getLong();

        ByteBuffer oFolderTxIdBB = ByteBuffer.wrap(abFolderTxId);
        oPawFileManager.oNextDownloadFileInfo.iFolderTxId = oFolderTxIdBB.getInt();

        ByteBuffer oSyncFolderIdBB = ByteBuffer.wrap(abSyncFolderId);
        oPawFileManager.oNextDownloadFileInfo.iSyncFolderId = oSyncFolderIdBB.getInt();

        // Free space equal to the size counts as too little.
        if (oSettings.AvailableStorageSize(oSettings.szDownloadFolderPath) > oPawFileManager.oNextDownloadFileInfo.iFileSize)
        {
            if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
            {
                // Folder-transfer files keep their subfolder path below the download folder.
                // Example: "Photos\\Trip\\a.jpg" becomes "/Photos/Trip/a.jpg", the full path is
                // the download folder plus that, and the name is "a.jpg".
                oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = new String(abFileName);
                oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.replace("\\", "/");  //Convert Windows into Linux style
                if (!oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.startsWith("/"))
                    oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = "/" + oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath;
                oPawFileManager.oNextDownloadFileInfo.szFileFullPath = oSettings.szDownloadFolderPath + oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath;
                File file = new File(oPawFileManager.oNextDownloadFileInfo.szFileFullPath);
                // A path that resolves outside the download folder, for example through "..", is
                // refused and the state is cleared.
                if (!StationConnection.isWithin(oSettings.szDownloadFolderPath, file))
                {
                    oPawFileManager.oNextDownloadFileInfo.Reset();
                    CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                    return;
                }
                oPawFileManager.oNextDownloadFileInfo.szFileName = file.getName();

                // Missing parent folders are created here so the first frame can put its temp file
                // beside the target.
                if (!file.getParentFile().exists() || !file.getParentFile().isDirectory())
                {
                    try
                    {
                        File file2 = new File(file.getParent());
                        if (!file2.exists())
                        {
                            file2.mkdirs();
                        } else
                        {
                            if (!file2.isDirectory())
                                file2.mkdirs();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            else if (oPawFileManager.oNextDownloadFileInfo.iSyncFolderId > 0)
            {
                // Sync files are matched by sync-folder id, and the station's folder path is
                // stripped from the front. Example: with "C:\\Sync" as that path,
                // "C:\\Sync\\sub\\b.txt" becomes "/sub/b.txt" under the device folder.
                for (SyncFolderInfo syncFolderInfo : alSyncFolderInfo)
                {
                    if (syncFolderInfo.iDbId == oPawFileManager.oNextDownloadFileInfo.iSyncFolderId)
                    {
                        oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = new String(abFileName);
                        if (oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.startsWith(syncFolderInfo.szSyncFolderPathWin))
                        {
                            oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.substring(syncFolderInfo.szSyncFolderPathWin.length());
                            oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.replace("\\", "/");  //Convert Windows into Linux style
                            if (!oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.startsWith("/"))
                                oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = "/" + oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath;
                            oPawFileManager.oNextDownloadFileInfo.szFileFullPath = syncFolderInfo.szSyncFolderPathDev + oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath;
                            File file = new File(oPawFileManager.oNextDownloadFileInfo.szFileFullPath);
                            if (!StationConnection.isWithin(syncFolderInfo.szSyncFolderPathDev, file))
                            {
                                oPawFileManager.oNextDownloadFileInfo.Reset();
                                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                                return;
                            }
                            oPawFileManager.oNextDownloadFileInfo.szFileName = file.getName();

                            if (!file.getParentFile().exists() || !file.getParentFile().isDirectory())
                            {
                                try
                                {
                                    File file2 = new File(file.getParent());
                                    if (!file2.exists())
                                    {
                                        file2.mkdirs();
                                    } else
                                    {
                                        if (!file2.isDirectory())
                                            file2.mkdirs();
                                    }
                                } catch (Exception e) {
                                }
                            }

                            break;
                        }
                    }
                }
            }
            else
            {
                // Plain files keep only their name and land directly in the download folder.
                oPawFileManager.oNextDownloadFileInfo.szFileName = new String(abFileName);
                if (!StationConnection.isWithin(oSettings.szDownloadFolderPath, new File(oSettings.szDownloadFolderPath, oPawFileManager.oNextDownloadFileInfo.szFileName)))
                {
                    oPawFileManager.oNextDownloadFileInfo.Reset();
                    CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_CLIENT_DOWNLOAD_FILE_INFO);
                    return;
                }
            }

            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_CLIENT_DOWNLOAD_FILE_INFO);
        }
        else
            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_CLIENT_DOWNLOAD_FILE_INFO);
    }

    /**
     * Parses the sync-folder block at iOffset: a two-byte big-endian text length, a sync-enable
     * byte, then newline-separated lines of nine comma fields. Only enabled folders are kept, and
     * the count kept is returned. A zero length returns 0 and leaves the list from an earlier
     * parse in place. Example: "7,/sdcard/Pics,C:\\Pics,0,1,0,0,1,0" adds folder 7 with subfolders
     * included.
     */
    public int ProcessSyncFolderInfoWin(int iOffset)
    {
        byte[] abText = new byte[2];

        System.arraycopy(abRx, iOffset, abText, 0, 2);

        ByteBuffer oQuickTextLenBB = ByteBuffer.wrap(abText);
        short iQuickTextLen = oQuickTextLenBB.getShort();
        if (iQuickTextLen == 0)
            return 0;

        abText = new byte[iQuickTextLen];
        System.arraycopy(abRx, iOffset + 3, abText, 0, iQuickTextLen);

        String szText = new String(abText);

        Byte bSyncEnable = abRx[iOffset + 2];

        String aszSyncFolderLineItems[] = szText.split("\n");
        String aszSyncFolderFieldItems[];

        // The list object is reused and cleared, so references held elsewhere see the new content.
        if (alSyncFolderInfo == null)
            alSyncFolderInfo = new ArrayList<SyncFolderInfo>();
        else
            alSyncFolderInfo.clear();

        //Fields per line: DB id, device folder path, PC folder path, sync direction,
        //include subfolders, include hidden files, delete option, enabled, start option

        for (String szItems : aszSyncFolderLineItems)
        {
            aszSyncFolderFieldItems = szItems.split(",");

            SyncFolderInfo oItem = new SyncFolderInfo();
            // A line with fewer than nine fields or a non-numeric id or number field throws out of
            // this method.
            oItem.iDbId = Integer.valueOf(aszSyncFolderFieldItems[0]);
            oItem.szSyncFolderPathDev = aszSyncFolderFieldItems[1];
            oItem.szSyncFolderPathWin = aszSyncFolderFieldItems[2];
            oItem.iSyncDir = Integer.valueOf(aszSyncFolderFieldItems[3]);
            if (aszSyncFolderFieldItems[4].equals("1"))
                oItem.bIncludeSubfolder = true;
            else
                oItem.bIncludeSubfolder = false;

            if (aszSyncFolderFieldItems[5].equals("1"))
                oItem.bIncludeHidden = true;
            else
                oItem.bIncludeHidden = false;

            if (aszSyncFolderFieldItems[6].equals("1"))
                oItem.bDeleteOption = true;
            else
                oItem.bDeleteOption = false;

            if (aszSyncFolderFieldItems[7].equals("1"))
                oItem.bIsEnabled = true;
            else
                oItem.bIsEnabled = false;

            oItem.iStartOption = Integer.valueOf(aszSyncFolderFieldItems[8]);

            if (oItem.bIsEnabled)
                alSyncFolderInfo.add(oItem);
        }

        return alSyncFolderInfo.size();
    }

    /**
     * Deletes the device files the station listed for one sync folder. Layout: folder id and list
     * length as big-endian ints at 4 and 8, a flag at 12, and the newline-separated relative paths
     * from 13. Returns 1 when processed, and -1 for an unknown folder id or any exception.
     */
    public int ProcessSyncFolderRemoveListDev()
    {
        try {
            byte[] abLenAndText = new byte[4];
            byte bSyncIncludeSubFolder;
            SyncFolderInfo oSyncFolderInfo = null;
            int iSyncFolderFilesListLen;

            int iSyncFolderDBId = GetIntValueFromByteArray(abRx, 4, true);
            for (SyncFolderInfo oItem : alSyncFolderInfo) {
                if (oItem.iDbId == iSyncFolderDBId) {
                    oSyncFolderInfo = oItem;
                    break;
                }
            }

            if (oSyncFolderInfo == null)
                return -1;

            iSyncFolderFilesListLen = GetIntValueFromByteArray(abRx, 8, true);
            bSyncIncludeSubFolder = abRx[12];

            abLenAndText = new byte[iSyncFolderFilesListLen];
            System.arraycopy(abRx, 13, abLenAndText, 0, iSyncFolderFilesListLen);

            String szText = new String(abLenAndText);

            String aszSyncFilesListItems[] = szText.split("\n");

            for (String sz : aszSyncFilesListItems)
            {
                // Each entry is joined to the device folder path; entries that resolve outside
                // that folder are skipped.
                String szFileName = oSyncFolderInfo.szSyncFolderPathDev + "/" + sz;
                if (StationConnection.isWithin(oSyncFolderInfo.szSyncFolderPathDev, new File(szFileName)))
                    oSettings.RemoveFile(new File(szFileName));
            }

            return 1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Queues for upload the files the station asked for from one sync folder; the frame has the
     * same header layout as the removal list. Each line becomes a sync item with the file's
     * current length, and the items go out when the queue branch of ProcessInBuffer next runs.
     * Returns 1, even for an empty list, and -1 for an unknown folder or a failure.
     */
    public int ProcessAndSendSyncFolderResultFiles()
    {
        try
        {
            SyncFolderInfo oSyncFolderInfo = null;
            int iSyncFolderDBId = GetIntValueFromByteArray(abRx, 4, true);
            for (SyncFolderInfo oItem : alSyncFolderInfo)
            {
                if (oItem.iDbId == iSyncFolderDBId)
                {
                    oSyncFolderInfo = oItem;
                    break;
                }
            }

            if (oSyncFolderInfo == null)
                return -1;

            int iSyncFolderResultLen = GetIntValueFromByteArray(abRx, 8, true);
            byte bSyncIncludeSubFolder = abRx[12];

            byte[] abResult = new byte[iSyncFolderResultLen];
            System.arraycopy(abRx, 13, abResult, 0, iSyncFolderResultLen);

            String szResultFiles = new String(abResult);

            if (!szResultFiles.equals(""))
            {
                String aszFileItemNameList[] = szResultFiles.split("\n");

                long lOldTime = 0;
                boolean bUpdateNotification = false;
                for (String sz : aszFileItemNameList)
                {
                    // A stop request ends queuing partway; items already inserted stay queued.
                    if (oService.bExitMainThread)
                        break;

                    try
                    {
                        PawItem oPawItem = new PawItem();
                        oPawItem.eType = PawItem.PawItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_SYNC_FOLDER;
                        oPawItem.iSyncFolderId = oSyncFolderInfo.iDbId;
                        oPawItem.szFilePathOrText = oSyncFolderInfo.szSyncFolderPathDev + "/" + sz;

                        File f = new File(oPawItem.szFilePathOrText);
                        oPawItem.iFileSize = f.length();
                        oDbTbItemsOut.insert(oPawItem);
                    }
                    catch (Exception e) { continue; }

                    // Status updates are throttled: the first queued item shows them, and later
                    // ones only after more than 1000 ms have passed, each followed by a 100 ms
                    // pause. Example: 50 files queued over 2.5 seconds give about three updates.
                    if (lOldTime == 0)
                    {
                        lOldTime = System.currentTimeMillis();
                        oService.ShowNotification("service_msg", "next_item");
                        bUpdateNotification = true;
                    }
                    else
                    {
                        if (System.currentTimeMillis() - lOldTime > 1000)
                        {
                            lOldTime = System.currentTimeMillis();
                            bUpdateNotification = true;
                        }
                    }

                    if (bUpdateNotification)
                    {
                        bUpdateNotification = false;
                        oService.ShowNotification("service_msg", "no_more_item");
                        try {Thread.sleep(100);} catch (InterruptedException e) {}      //0.1 seconds sleep
                    }
                }
            }

            return 1;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Handles the first download chunk: big-endian file id at 4, content from 8 up to the tailer.
     * When the id matches the announced file, the content is written to a new temp file and
     * acknowledged; a write failure or an id mismatch gets a nack.
     */
    public void ProcessDownloadFileFirstPacket()
    {
        long lDownloadFileRespondId = GetIntValueFromByteArray(abRx, 4, true);

        // Content length is the frame length minus 9. Example: an 8192-byte frame carries 8183
        // bytes.
        byte[] abFileContent = new byte[iPacketLen - 9];        //Minus header, file id and tailer
        System.arraycopy(abRx, 8, abFileContent, 0, abFileContent.length);

        if (oPawFileManager.oNextDownloadFileInfo.iFileId == lDownloadFileRespondId) {
            oPawFileManager.oNextDownloadFileInfo.iBytesReceived = iPacketLen - 9;
            dPerc = 100.0 * oPawFileManager.oNextDownloadFileInfo.iBytesReceived / oPawFileManager.oNextDownloadFileInfo.iFileSize;
            iLastPerc = (int) dPerc;

            if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
                oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + Math.round(dPerc) + "%");
            else
                oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileName + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + Math.round(dPerc) + "%");

            boolean bTempFileWritten = false;
            try {
                // Folder-transfer temp files go into the target's own folder, so the final rename
                // stays within one directory; sync and plain files start in the download folder.
                if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
                    oTempDownloadFile = File.createTempFile("PAW_COM", null, new File(oPawFileManager.oNextDownloadFileInfo.szFileFullPath).getParentFile());
                else if (oPawFileManager.oNextDownloadFileInfo.iSyncFolderId > 0)
                {
                    oService.ShowNotification("service_msg", "show_syncing");
                    oTempDownloadFile = File.createTempFile("PAW_COM", null, new File(oSettings.szDownloadFolderPath));
                }
                else
                    oTempDownloadFile = File.createTempFile("PAW_COM", null, new File(oSettings.szDownloadFolderPath));

                fosTemp = new FileOutputStream(oTempDownloadFile);
                fosTemp.write(abFileContent);
                bTempFileWritten = true;
            } catch (Exception e) {
            }

            // On a stop request the station is told to close and the partial temp file is removed,
            // with no ack.
            if (oService.bExitMainThread) {
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.CONNECTION_CLOSE);

                try {
                    if (fosTemp != null)
                        fosTemp.close();
                } catch (Exception e) {
                }

                if (oTempDownloadFile != null && oTempDownloadFile.exists())
                {
                    try {
                        oTempDownloadFile.delete();
                        oTempDownloadFile = null;
                    } catch (Exception e) { }
                }

                return;
            }
            else if (bTempFileWritten)
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_DOWNLOAD_FILE_FIRST);
            else
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_DOWNLOAD_FILE_FIRST);
        }
        else
            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_DOWNLOAD_FILE_FIRST);
    }

    /**
     * Handles a middle download chunk: flag at 4, file id at 5..8, content from 9. Only flagged
     * chunks are acknowledged, matching the sender's every-500-frames pause. A failed write is
     * nacked whether flagged or not, and an unknown id only when flagged.
     */
    public void ProcessDownloadFileNextPacket()
    {
        Boolean bACK = false;
        if (abRx[4] == 1)
            bACK = true;

        long lDownloadFileRespondId = GetIntValueFromByteArray(abRx, 5, true);

        // Content length is the frame length minus 10.
        byte[] abFileContent = new byte[iPacketLen - 10];        //Minus header, ACK flag, file id and tailer
        System.arraycopy(abRx, 9, abFileContent, 0, abFileContent.length);

        if (oPawFileManager.oNextDownloadFileInfo.iFileId == lDownloadFileRespondId)
        {
            oPawFileManager.oNextDownloadFileInfo.iBytesReceived += iPacketLen - 10;
            dPerc = 100.0 * oPawFileManager.oNextDownloadFileInfo.iBytesReceived / oPawFileManager.oNextDownloadFileInfo.iFileSize;
            // Capped at 100 in case more bytes arrive than were announced.
            if (dPerc > 100)
                dPerc = 100;

            if (iLastPerc != (int) dPerc) {
                if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
                    oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + Math.round(dPerc) + "%");
                else
                    oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileName + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + Math.round(dPerc) + "%");

                iLastPerc = (int) dPerc;
            }

            boolean bTempFileWritten = false;
            try
            {
                if (fosTemp != null) {
                    fosTemp.write(abFileContent);
                    bTempFileWritten = true;
                }
            } catch (Exception e) { }

            if (oService.bExitMainThread)
            {
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.CONNECTION_CLOSE);

                try {
                    if (fosTemp != null) {
                        fosTemp.close();
                    }
                } catch (Exception e) {
                }

                if (oTempDownloadFile != null && oTempDownloadFile.exists())
                {
                    try
                    {
                        oTempDownloadFile.delete();
                        oTempDownloadFile = null;
                    } catch (Exception e) {
                    }
                }

                return;
            }

            // Unflagged chunks that were written get no reply, so the sender keeps streaming.
            if (!bTempFileWritten)
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_DOWNLOAD_FILE_NEXT);
            else if (bACK)
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_DOWNLOAD_FILE_NEXT);
        }
        else
        {
            if (bACK)
                CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_DOWNLOAD_FILE_NEXT);
        }
    }

    /**
     * Finishes a download when the id at 4 matches: closes the temp file, moves it to its final
     * place according to the transfer kind, updates the counters and the media scanner, clears the
     * download state and acknowledges. A mismatch is nacked.
     */
    public void ProcessDownloadFileLastPacket()
    {
        long lDownloadFileRespondId = GetIntValueFromByteArray(abRx, 4, true);
        if (oPawFileManager.oNextDownloadFileInfo.iFileId == lDownloadFileRespondId) {
            try {
                if (fosTemp != null) {
                    fosTemp.close();
                }
            } catch (Exception e) {
            }

            // After a successful rename the temp path no longer exists, so Run's cleanup leaves
            // the final file alone.
            if (oTempDownloadFile != null && oTempDownloadFile.exists())
            {
                File newfile = null;

                if (oPawFileManager.oNextDownloadFileInfo.iFolderTxId > 0)
                {
                    newfile = null;
                    try
                    {
                        // The temp file already sits in the target folder, so renaming it in place
                        // gives it its final name.
                        newfile =new File(oTempDownloadFile.getParent(), oPawFileManager.oNextDownloadFileInfo.szFileName);
                        oTempDownloadFile.renameTo(newfile);

                        //Notify Notification Centre
                        oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + "100%");
                    } catch (Exception e) { }
                }
                else if (oPawFileManager.oNextDownloadFileInfo.iSyncFolderId > 0)
                {
                    boolean bFileHandledByApplication = false;
                    newfile = null;
                    // Sync files on removable storage are handed to SendMultiBackgroundTask with
                    // the storage-access URI mapped to that mount point. When there is no mapping
                    // or no matching sync folder, the temp file is deleted instead.
                    if (oUtil.IsFileOrFolderInRemovableStorage(oPawFileManager.oNextDownloadFileInfo.szFileFullPath))
                    {
                        String szMountedPath = oUtil.getFileFolderMountStoragePath(oPawFileManager.oNextDownloadFileInfo.szFileFullPath);
                        if (szMountedPath != null)
                        {
                            String szUri = oSettings.getSAFMapUri(szMountedPath);
                            if (szUri != null && !szUri.isEmpty())
                            {
                                Uri oUri = Uri.parse(szUri);

                                ArrayList<String> aszList = new ArrayList<String>();
                                aszList.add(oTempDownloadFile.getAbsolutePath());

                                SyncFolderInfo oSelectedSyncFolderInfo = null;
                                for (SyncFolderInfo oSyncFolderItem : alSyncFolderInfo) {
                                    if (oSyncFolderItem.iDbId == oPawFileManager.oNextDownloadFileInfo.iSyncFolderId) {
                                        oSelectedSyncFolderInfo = oSyncFolderItem;
                                        break;
                                    }
                                }

                                if (oSelectedSyncFolderInfo != null)
                                {
                                    SendMultiBackgroundTask oSendMultiBackgroundTask = new SendMultiBackgroundTask(oService, oSettings, oUtil, aszList, oSelectedSyncFolderInfo.szSyncFolderPathDev, oPawFileManager.oNextDownloadFileInfo.szFileName, oUri);
                                    oSendMultiBackgroundTask.execute();

                                    bFileHandledByApplication = true;               //Handled by SendMultiBackgroundTask
                                }
                            }
                        }

                        if (!bFileHandledByApplication)
                        {
                            try {
                                oTempDownloadFile.delete();
                            } catch (Exception e) { }
                        }
                    }
                    else
                    {
                        try
                        {
                            // Internal storage: an existing file is replaced, by rename when
                            // possible and otherwise by copy then delete.
                            newfile = new File(oPawFileManager.oNextDownloadFileInfo.szFileFullPath);
                            if (newfile.exists())
                                newfile.delete();

                            oTempDownloadFile.renameTo(newfile);

                            if (!newfile.exists())
                            {
                                //Rename failed, copy instead
                                Util.copyFile(oTempDownloadFile, newfile);
                                oTempDownloadFile.delete();
                            }
                        } catch (Exception e) { }
                    }

                    oService.ShowNotification("service_msg", "show_connected");

                    // The leading slash is dropped for display.
                    if (oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.startsWith("/"))
                        oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath = oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath.substring(1);

                    //Notify Notification Centre
                    oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileWithSubFolderPath + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + "100%");
                }
                else
                {
                    try
                    {
                        // Plain files stay in the download folder, with the temp name swapped for
                        // the announced name.
                        newfile =new File(oTempDownloadFile.getParent(), oPawFileManager.oNextDownloadFileInfo.szFileName);
                        oTempDownloadFile.renameTo(newfile);

                        //Notify Notification Centre
                        oService.ShowNotification("item_in_info", oPawFileManager.oNextDownloadFileInfo.szFileName + "," + StorageFileHelper.formatFileSize(oPawFileManager.oNextDownloadFileInfo.iFileSize) + "," + "100%");

                        // When the setting is on, files whose names start with "_QT" are also
                        // copied to the clipboard.
                        if (oSettings.bQuickTextRecvCopyToCB)
                        {
                            if (oPawFileManager.oNextDownloadFileInfo.szFileName.startsWith("_QT"))
                                CopyQuickTextToClipboard(newfile.getAbsolutePath());
                        }
                    } catch (Exception e)
                    {
                    }
                }

                oService.ShowNotification("update_notification", "");

                // The receive counter and the settings are saved after each file.
                oSettings.iTotalFileRecvSinceInstall++;
                oSettings.UpdateTotalFileSentRecvSinceInstall();
                oSettings.SaveAllToPubCfgFileEnc();

                //Scan received file
                if (newfile != null)
                    new PawMediaScannerConnectionClient(oService.getApplicationContext(), newfile, null);
            }

            oPawFileManager.oNextDownloadFileInfo.Reset();

            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.ACK_DOWNLOAD_FILE_LAST);
        }
        else
        {
            CommTxSimpleCmdPacket(EPAW_MU_TCP_PACKET_CMD_ID.NACK_DOWNLOAD_FILE_LAST);
        }

    }

    /**
     * Builds the newline-separated list of files in a sync folder, as paths relative to that
     * folder. Subfolders are walked through FolderListAllFiles when enabled; otherwise only the
     * top level is listed. Hidden files are left out unless included. Returns an empty string when
     * the folder can't be listed or has no files, and a partial list when a stop is requested.
     */
    private String BuildSyncFolderFilesList(SyncFolderInfo pSyncFolderInfo)
    {
        String szBackupOldSyncList = "";

        ArrayList<String> currFileList = new ArrayList<String>();
        File folder = new File(pSyncFolderInfo.szSyncFolderPathDev);

        if (pSyncFolderInfo.bIncludeSubfolder) {
            oSettings.FolderListAllFiles(currFileList, pSyncFolderInfo.szSyncFolderPathDev, true);
            for (String currfilesrc : currFileList) {
                File f = new File(currfilesrc);
                if (f.isFile()) {
                    if (this.oService.bExitMainThread)
                        break;

                    //Hidden files
                    if (!pSyncFolderInfo.bIncludeHidden) {
                        if (f.isHidden())
                            continue;
                    }

                    //Path relative to the sync folder
                    int m = pSyncFolderInfo.szSyncFolderPathDev.length();
                    // Relies on each absolute path starting with the folder path and a separator.
                    // Example: "/sdcard/Sync/a/b.txt" under "/sdcard/Sync" gives "a/b.txt".
                    String szSubFolderPathToAddBeforeFileName = f.getAbsolutePath().substring(m + 1);

                    if (szBackupOldSyncList.equals(""))
                        szBackupOldSyncList = szSubFolderPathToAddBeforeFileName;
                    else
                        szBackupOldSyncList += "\n" + szSubFolderPathToAddBeforeFileName;
                }
            }
        }
        else
        {
            // listFiles returns null when the folder is missing or unreadable.
            File[] aFiles = folder.listFiles();
            if (aFiles == null)
                return szBackupOldSyncList;

            for (File file : aFiles) {
                if (this.oService.bExitMainThread)
                    break;

                if (file.isFile()) {
                    if (!pSyncFolderInfo.bIncludeHidden)            //Hidden file
                    {
                        if (file.isHidden())
                            continue;
                    }

                    String szItem = file.getName();

                    if (szBackupOldSyncList.equals(""))
                        szBackupOldSyncList = szItem;
                    else
                        szBackupOldSyncList += "\n" + szItem;
                }
            }
        }

        return szBackupOldSyncList;
    }


    /**
     * Reads four bytes at iOffset as an int: big-endian (the ByteBuffer default) when
     * bNetworkService is true, and little-endian otherwise. Example: bytes 00 00 01 02 give 258
     * big-endian and 33619968 little-endian.
     */
    public int GetIntValueFromByteArray(byte[] abByte, int iOffset, Boolean bNetworkService)
    {
        byte oPacketLengthHigh[] = new byte[4];
        System.arraycopy(abByte, iOffset, oPacketLengthHigh, 0, oPacketLengthHigh.length);
        ByteBuffer oPacketLengthHighBB;
        if (bNetworkService)
            oPacketLengthHighBB = ByteBuffer.wrap(oPacketLengthHigh);
        else
            oPacketLengthHighBB = ByteBuffer.wrap(oPacketLengthHigh).order(ByteOrder.LITTLE_ENDIAN);
        return oPacketLengthHighBB.getInt();                //Combine MSB and LSB
    }

    /**
     * Eight-byte counterpart, with the same byte-order switch.
     */
    public long GetLongValueFromByteArray(byte[] abByte, int iOffset, Boolean bNetworkService)
    {
        byte oPacketLengthHigh[] = new byte[8];
        System.arraycopy(abByte, iOffset, oPacketLengthHigh, 0, oPacketLengthHigh.length);
        ByteBuffer oPacketLengthHighBB;
        if (bNetworkService)
            oPacketLengthHighBB = ByteBuffer.wrap(oPacketLengthHigh);
        else
            oPacketLengthHighBB = ByteBuffer.wrap(oPacketLengthHigh).order(ByteOrder.LITTLE_ENDIAN);

        return oPacketLengthHighBB.getLong();
    }

    /**
     * Reads a received text file and, on the main thread, puts its text on the clipboard and shows
     * a toast. A missing file leaves buffer null; the exception that follows is caught, so nothing
     * is copied.
     */
    private void CopyQuickTextToClipboard(String szFilePath)
    {
        File file = new File(szFilePath);
        byte[] buffer = null;
        try
        {
            if (file.exists())
            {
                FileInputStream is = new FileInputStream(file);
                // The whole file is read into one array sized from its length.
                buffer = new byte[(int) file.length()];
                is.read(buffer);
                is.close();
            }
        } catch (Exception e) { }

        try
        {
            if (buffer.length > 0)
            {
                // Stored in a field so the posted runnable can read it on the main thread.
                szAllQuickText = new String(buffer);

                // The clipboard and toast calls are posted to the main looper because this method
                // runs on the reading thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (clipboard == null)
                            clipboard = (ClipboardManager) oService.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);

                        ClipData clip = ClipData.newPlainText("MobileSync Quick Text", szAllQuickText);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(oService.getApplicationContext(), "MobileSync Quick Text received and copied to clipboard", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) { }
    }

    /**
     * Shows a notice that new items arrived, posted to the main thread. From API 26 the service
     * helper builds it. Older versions get a high-priority, auto-cancelling notification with
     * default sound and vibration, whose tap brings MainActivity to the front.
     */
    private void ShowHeadsUpNotification()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    oService.NotificationForAPI26("New item(s) received.");
                else
                {
                    Intent intent = new Intent(oService.getApplicationContext(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.setAction(android.content.Intent.ACTION_MAIN);
                    PendingIntent pi = PendingIntent.getActivity(oService.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(oService.getApplicationContext())
                            .setSmallIcon(oSettings.getNotificationIcon())
                            .setContentTitle("MobileSync App")
                    .setContentText("New item(s) received.")
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi);

                    NotificationManager ntMgr = (NotificationManager) oService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

                    // Id 0, so a later notice replaces the earlier one.
                    ntMgr.notify(0, mBuilder.build());
                }
            }
        });
    }

}
