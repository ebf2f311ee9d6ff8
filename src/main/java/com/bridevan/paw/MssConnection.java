package com.bridevan.paw;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One side-channel session with the station, opened after login on the station's port + 1
 * (index 0, station -> app requests for the PC-side file explorer) or port + 2 (index 1, app ->
 * station events: queued NotificationInfo events, file-operation notices, folder replies).
 * Stand-in framing (the tree holds no side-channel protocol): the main channel's packets,
 * F0 | total length BE(2) | type | payload | 0D. A text packet has type TEXT_PACKET and the payload
 * length BE(4) | key index (0, the text is plain) | UTF-8 text; the first text line is the
 * FileOperations.OperationType code (or the NotificationInfo lines for events). Heartbeats are the
 * 5-byte CLIENT_HEARTBEAT packet, every 10 s.
 */
public class MssConnection {
    public static final int TEXT_PACKET = 49;

    private MyService service;
    private Settings settings;
    private StorageFileHelper storageHelper;
    private int channel;
    private FileOperations fileOperations = null;

    private Socket socket = null;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private final Object sendLock = new Object();

    public boolean stopped = false;
    public boolean stopRequested = false;
    public Thread connectThread = null;
    private Thread heartbeatThread = null;

    public MssConnection(MyService service, Settings settings, StorageFileHelper storageHelper, int channel) {
        this.service = service;
        this.settings = settings;
        this.storageHelper = storageHelper;
        this.channel = channel;
    }

    public void connect(final String ip, final int port) {
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(ip, port), 5000);
                    input = new DataInputStream(socket.getInputStream());
                    output = new DataOutputStream(socket.getOutputStream());
                    startHeartbeat();
                    if (channel == 0) {
                        serveRequests();
                    } else {
                        sendEvents();
                    }
                } catch (Exception e) {
                    Log.e("PAW_MSS", "session " + channel + ": " + e);
                } finally {
                    interruptHeartbeat();
                    closeStreams();
                }
            }
        });
        connectThread.start();
    }

    private boolean isActive() {
        return !stopped && !stopRequested && !service.stopped;
    }

    /**
     * Index 0: reads the station's requests and answers each one on this session.
     */
    private void serveRequests() throws IOException {
        fileOperations = new FileOperations(service, settings, storageHelper);
        while (isActive()) {
            byte[] header = new byte[3];
            input.readFully(header);
            if (header[0] != (byte) 0xF0) continue;
            int length = (header[1] & 0xFF) * 256 + (header[2] & 0xFF);
            if (length < 5) continue;
            byte[] rest = new byte[length - 3];
            input.readFully(rest);
            if (rest[0] != TEXT_PACKET) continue;
            int textLen = ByteBuffer.wrap(rest, 1, 4).getInt();
            String request = new String(rest, 6, textLen, "UTF-8");
            sendText(handleRequest(request));
        }
    }

    /**
     * Lines: [0] operation code, [1] modifier, [2] path, [3..] items ("name|..."). The answer starts
     * with the same code, then the result.
     */
    private String handleRequest(String request) {
        String[] lines = request.split("\n");
        int op;
        try {
            op = Integer.parseInt(lines[0].trim());
        } catch (Exception e) {
            return FileOperations.OperationType.NONE.getCode() + "\n" + FileOperations.ResultCode.FAILED_GENERAL.getCode();
        }
        fileOperations.resetCancel();
        if (op == FileOperations.OperationType.NEW_FOLDER.getCode()) {
            return op + "\n" + fileOperations.createFolder(request, lines).getCode();
        } else if (op == FileOperations.OperationType.DELETE.getCode()) {
            return fileOperations.deleteEntries(request, lines);
        } else if (op == FileOperations.OperationType.COPY.getCode() || op == FileOperations.OperationType.MOVE.getCode()) {
            FileOperations.ResultCode r = fileOperations.startTransfer(op == FileOperations.OperationType.COPY.getCode(), request, lines);
            return op + "\n" + r.getCode() + "\n" + fileOperations.log;
        } else if (op == FileOperations.OperationType.RENAME.getCode()) {
            String[] item = lines[3].split("\\|");
            return op + "\n" + fileOperations.renameEntry(lines[2], item[0], item[1], item.length > 2 && item[2].equals("1")).getCode();
        } else if (op == FileOperations.OperationType.DETAILS.getCode()) {
            return fileOperations.getSizeInfo(request, lines);
        }
        return op + "\n" + FileOperations.ResultCode.FAILED_GENERAL.getCode();
    }

    /**
     * Index 1: sends the service's queued events. Producers interrupt connectThread after queuing,
     * which ends the wait at once.
     */
    private void sendEvents() {
        while (isActive()) {
            ArrayList events = new ArrayList();
            synchronized (service.eventLock) {
                events.addAll(service.eventQueue);
                service.eventQueue.clear();
            }
            for (Object o : events) {
                sendText(((NotificationInfo) o).toText());
            }
            try {
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
            }
        }
    }

    private void startHeartbeat() {
        heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isActive()) {
                    try {
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    sendPacket(StationConnection.PacketType.CLIENT_HEARTBEAT);
                }
            }
        });
        heartbeatThread.start();
    }

    private void sendPacket(StationConnection.PacketType type) {
        byte[] packet = {(byte) 0xF0, 0, 5, (byte) type.getCode(), 13};
        synchronized (sendLock) {
            try {
                if (output == null) return;
                output.write(packet);
                output.flush();
            } catch (IOException e) {
                Log.e("PAW_MSS", "send: " + e);
            }
        }
    }

    public void sendText(String text) {
        try {
            byte[] textBytes = text.getBytes("UTF-8");
            int packetLen = textBytes.length + 10;
            byte[] packet = new byte[packetLen];
            packet[0] = (byte) 0xF0;
            packet[1] = (byte) ((packetLen - packetLen % 256) / 256);
            packet[2] = (byte) (packetLen % 256);
            packet[3] = (byte) TEXT_PACKET;
            System.arraycopy(ByteBuffer.allocate(4).putInt(textBytes.length).array(), 0, packet, 4, 4);
            packet[8] = 0;
            System.arraycopy(textBytes, 0, packet, 9, textBytes.length);
            packet[packetLen - 1] = 13;
            synchronized (sendLock) {
                if (output == null) return;
                output.write(packet);
                output.flush();
            }
        } catch (IOException e) {
            Log.e("PAW_MSS", "sendText: " + e);
        }
    }

    /**
     * Tells the station about a file change made on its behalf: "<code>\n<source>|<target>".
     */
    public void notifyOperation(FileOperations.OperationType type, String source, String target) {
        sendText(type.getCode() + "\n" + source + "|" + target);
    }

    public void interruptHeartbeat() {
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
    }

    public void closeStreams() {
        synchronized (sendLock) {
            try { if (input != null) { input.close(); input = null; } } catch (Exception ignored) {}
            try { if (output != null) { output.close(); output = null; } } catch (Exception ignored) {}
            try { if (socket != null) { socket.close(); socket = null; } } catch (Exception ignored) {}
        }
    }

    /**
     * Says goodbye to the station and stops both threads; the streams close when connectThread ends.
     */
    public void disconnect() {
        stopped = true;
        sendPacket(StationConnection.PacketType.CONNECTION_CLOSE);
        interruptHeartbeat();
        if (connectThread != null) {
            connectThread.interrupt();
        }
    }

    public void cleanup() {
        if (fileOperations != null) {
            fileOperations.cancelled = true;
        }
        closeStreams();
    }
}
