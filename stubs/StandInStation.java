// StandInStation.java - stands in for the PC-side "station" program. That program is not part of this project.
//
// Run:   java stubs/StandInStation.java <outDir> [port] [sessions]
//        outDir: folder that receives uploaded files (created if missing)
//        port: default 63180. Listens on 127.0.0.1 only, on port (main channel) plus port+1 and port+2 (MSS side channels)
//        sessions: how many phone sessions to serve before exiting (default 1)
//
// What it does: it plays the station side of the app's station mode (StationConnection is the TCP client).
// It reads packets framed as F0 | total length BE(2) | type | payload | 0D and prints each one. It answers
// the login as an UNPAID station: ACK 5 carries licence mode 0 and device-table row 0, the single device
// a free station allows. It answers CLIENT_ASK (28) with "no files, no sync" and CLIENT_HEARTBEAT (26)
// with a plain ACK 27, and it stores uploads (10/13/16/19) in outDir. On port+1 and port+2 it only
// accepts and prints what MssConnection sends, using that class's own stand-in framing.
//
// Where it stops: the app's XOR keys (Settings.aszEncodeLicKey) are 16 blank strings here. The stand-in
// has no key and decodes nothing. A login packet (1 or 4) whose encoded fields are all empty is what the
// app's routine makes from empty strings, and it needs no key. If any encoded field is non-empty, the
// stand-in prints that the login cannot be checked and ends the session without replying. With the blank
// keys the app itself throws on non-empty text before it writes the challenge, so a real phone only
// connects and closes. It does not push downloads (ASK is always answered with count 0).
// Time limits: 120 s to wait for a phone; a session ends after 30 s without a packet, or after 120 s of
// nothing but heartbeat/ask traffic.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StandInStation {
    static final int ACCEPT_TIMEOUT_MS = 120_000, READ_TIMEOUT_MS = 30_000, IDLE_LIMIT_MS = 120_000;
    static final String BLANK_KEYS = "the app's XOR keys are 16 blank strings in this project and this stand-in has no key and decodes nothing";
    static volatile boolean stopping = false;
    static final List<Socket> mssSockets = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args[0].startsWith("-")) {
            System.out.println("usage: java stubs/StandInStation.java <outDir> [port=63180] [sessions=1]");
            System.out.println("Stand-in PC station for the app's station mode; listens on 127.0.0.1:port, port+1, port+2.");
            return;
        }
        File outDir = new File(args[0]);
        outDir.mkdirs();
        if (!outDir.isDirectory()) { System.out.println("not a folder: " + outDir); return; }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 63180;
        int sessions = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try (ServerSocket main = new ServerSocket(port, 5, lo);
             ServerSocket mss1 = new ServerSocket(port + 1, 5, lo);
             ServerSocket mss2 = new ServerSocket(port + 2, 5, lo)) {
            startMssListener(mss1, "MSS port+1 (index 0, station->app requests)");
            startMssListener(mss2, "MSS port+2 (index 1, app->station events)");
            main.setSoTimeout(ACCEPT_TIMEOUT_MS);
            log("station listening on 127.0.0.1:" + port + " (MSS on " + (port + 1) + ", " + (port + 2) + "), uploads go to " + outDir.getAbsolutePath());
            for (int s = 1; s <= sessions; s++) {
                Socket c;
                try {
                    c = main.accept();
                } catch (SocketTimeoutException e) {
                    log("no phone connected within " + ACCEPT_TIMEOUT_MS / 1000 + " s, exiting");
                    break;
                }
                log("session " + s + ": phone connected from " + c.getRemoteSocketAddress());
                try (c) {
                    new Session(c, outDir).run();
                } catch (IOException e) {
                    log("session ended: " + e);
                }
                synchronized (mssSockets) {
                    for (Socket m : mssSockets) try { m.close(); } catch (IOException ignored) {}
                    mssSockets.clear();
                }
            }
        } finally {
            stopping = true;
        }
        log("station stand-in done");
    }

    static class Session {
        final Socket sock;
        final File outDir;
        DataInputStream in;
        DataOutputStream out;
        int stage = 0;              // 0: wait for challenge (1), 1: wait for device info (4), 2: logged in
        int nextKey = 1;
        byte[] curKey = null;       // upload file key as sent in ACK 11 (the phone echoes the bytes)
        String curPath;
        long curSize, curGot;
        File curTemp;
        OutputStream curOut;
        long lastActivity = System.currentTimeMillis();

        Session(Socket s, File dir) { sock = s; outDir = dir; }

        void run() throws IOException {
            sock.setSoTimeout(READ_TIMEOUT_MS);
            in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            out = new DataOutputStream(sock.getOutputStream());
            try {
                while (true) {
                    if (System.currentTimeMillis() - lastActivity > IDLE_LIMIT_MS) {
                        log("only heartbeat/ask traffic for " + IDLE_LIMIT_MS / 1000 + " s, ending session");
                        break;
                    }
                    byte[] p = readPacket(in);
                    if (p == null) { log("phone closed the connection" + (stage == 0 ? " before sending anything (with the blank keys the app throws while building the challenge)" : "")); break; }
                    if (!handle(p)) break;
                }
            } catch (SocketTimeoutException e) {
                log("no packet for " + READ_TIMEOUT_MS / 1000 + " s, ending session");
            } finally {
                if (curOut != null) { curOut.close(); log("partial upload left in " + curTemp); }
            }
        }

        boolean handle(byte[] p) throws IOException {
            int t = p[3] & 0xFF, len = p.length;
            log("<- type " + t + " (" + len + " bytes) " + hex(p, 24));
            if (stage == 0 && t != 1 || stage == 1 && t != 4) {
                log("   not logged in yet (expected type " + (stage == 0 ? 1 : 4) + "), ignored");
                return true;
            }
            switch (t) {
                case 1: return challenge(p);
                case 4: return deviceInfo(p);
                case 28:
                    log("   CLIENT_ASK_ANY_NEW_FILES: answering count 0, sync flag 0");
                    send("ACK_ASK (29)", pkt(29, new byte[5]));
                    return true;
                case 26:
                    if (len == 8) log("   short heartbeat: charge=" + (p[4] & 0xFF) + " battery=" + (p[5] & 0xFF) + "% callState=" + (p[6] & 0xFF));
                    else if (len >= 10) log("   long heartbeat: status text " + ByteBuffer.wrap(p, 4, 4).getInt() + " bytes, key index " + (p[8] & 0xFF) + ", not decoded (" + BLANK_KEYS + ")");
                    send("ACK_CLIENT_HEARTBEAT (27)", pkt(27, new byte[0]));
                    return true;
                case 10: lastActivity = System.currentTimeMillis(); return uploadRequest(p);
                case 13: case 16: case 19: lastActivity = System.currentTimeMillis(); return uploadData(p, t);
                case 45:
                    lastActivity = System.currentTimeMillis();
                    return createFolder(p);
                case 57:
                    log("   REQ_CONTINUE_DOWNLOAD_FILE: this stand-in never sent a download; name field not read. Answering NACK 58");
                    send("NACK_CONTINUE_DOWNLOAD_FILE (58)", pkt(58, new byte[0]));
                    return true;
                case 22: log("   CONNECTION_CLOSE from the phone"); return false;
                case 44: log("   ACK_CONNECTION_CLOSE (phone is stopping during a download)"); return true;
                default: log("   type " + t + " is not handled by this stand-in; no reply"); return true;
            }
        }

        // Type 1: [4] table byte, segments A, B, C (len 1 byte, key index 1 byte, bytes), then 0x00 or segment D, 0D.
        boolean challenge(byte[] p) throws IOException {
            String[] names = {"A station id or \"__ip__\"", "B connect password", "C app version"};
            int pos = 5, encoded = 0;
            log("   CLIENT_CHALLENGE_STATION_ID_PWD, table byte " + (p[4] & 0xFF));
            for (String n : names) {
                if (pos + 2 > p.length - 1) { log("   malformed challenge, ending session"); return false; }
                int l = p[pos] & 0xFF;
                log("   segment " + n + ": " + l + " encoded bytes, key index " + (p[pos + 1] & 0xFF));
                encoded += l;
                pos += 2 + l;
            }
            if (pos == p.length - 2) {
                log("   no protect password (byte " + (p[pos] & 0xFF) + ")");
            } else if (pos + 2 <= p.length - 1) {
                int l = p[pos] & 0xFF;
                log("   segment D protect password: " + l + " encoded bytes, key index " + (p[pos + 1] & 0xFF));
                encoded += l;
                pos += 2 + l;
            }
            if (pos > p.length - 1) { log("   malformed challenge, ending session"); return false; }
            if (encoded > 0) return cannotCheck(encoded);
            log("   all login fields are empty (what the app's routine makes from empty strings with blank keys); no key needed.");
            log("   this stand-in has no station id or password set, so there is nothing to compare: accepting");
            send("ACK_CHALLENGE_STATION_ID_PWD (2)", pkt(2, new byte[0]));
            stage = 1;
            return true;
        }

        // Type 4: four segments with 1-byte length, two with 2-byte BE length (each with key index), then 8 flag bytes, 0D.
        boolean deviceInfo(byte[] p) throws IOException {
            String[] names = {"model", "friendly name", "screen w_h_dpi", "app key", "phone IP", "first queued item"};
            int pos = 4, encoded = 0;
            for (int i = 0; i < names.length; i++) {
                int l;
                if (i < 4) { l = p[pos] & 0xFF; pos++; } else { l = ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF); pos += 2; }
                log("   segment " + names[i] + ": " + l + " encoded bytes, key index " + (p[pos] & 0xFF));
                pos += 1 + l;
                encoded += l;
                if (pos > p.length - 1) { log("   malformed device info, ending session"); return false; }
            }
            if (pos + 9 != p.length) log("   note: flag block expected at " + pos + ".." + (pos + 8) + " of " + p.length);
            if (encoded > 0) return cannotCheck(encoded);
            if (pos + 8 < p.length) {
                log("   flags: call=" + p[pos] + " sdk=" + (p[pos + 4] & 0xFF) + " uiBound=" + p[pos + 5] + " screenOn=" + p[pos + 6] + " callState=" + (p[pos + 7] & 0xFF));
            }
            log("   all device fields empty; no key needed. Answering as an UNPAID station: licence mode 0 (2 would be paid),");
            log("   device-table row 0 (the one device a free station allows; row > 0 makes the app report station_expired)");
            byte[] body = new byte[27];   // [4] mode 0, [5] row 0, [6..7] list len 0, [8] key, [9..10] resume path len 0, size, offset, key = 0
            send("ACK_CLIENT_DEVICE_FRIENDLY_NAME (5)", pkt(5, body));
            stage = 2;
            return true;
        }

        boolean cannotCheck(int encoded) {
            log("   LOGIN CANNOT BE CHECKED: " + encoded + " encoded bytes, and " + BLANK_KEYS + ".");
            log("   (With the blank keys the app's own encoder throws on non-empty text, so this packet came from a build with other keys.)");
            log("   Going no further: no ACK/NACK sent, session closed.");
            return false;
        }

        // Type 10 (LE): size(8) mtime(8) mtime(8) folderTxId(8) syncId(4) pathLen(2) path labelLen(2) label itemType(1) 0D.
        boolean uploadRequest(byte[] p) throws IOException {
            ByteBuffer le = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            if (p.length < 47) { log("   REQUEST_UPLOAD_FILE_ID too short"); send("NACK_REQUEST_UPLOAD_FILE_ID (12)", pkt(12, new byte[1])); return true; }
            long size = le.getLong(4), mtime = le.getLong(12), folderTx = le.getLong(28);
            int syncId = le.getInt(36), pathLen = le.getShort(40) & 0xFFFF;
            if (42 + pathLen + 4 > p.length) { log("   path length " + pathLen + " does not fit"); send("NACK_REQUEST_UPLOAD_FILE_ID (12)", pkt(12, new byte[1])); return true; }
            String path = new String(p, 42, pathLen, StandardCharsets.UTF_8);
            int labelLen = le.getShort(42 + pathLen) & 0xFFFF;
            String label = 44 + pathLen + labelLen < p.length ? new String(p, 44 + pathLen, labelLen, StandardCharsets.UTF_8) : "?";
            int itemType = 44 + pathLen + labelLen < p.length ? p[44 + pathLen + labelLen] & 0xFF : -1;
            log("   REQUEST_UPLOAD_FILE_ID: path=" + path + " size=" + size + " mtime=" + new Date(mtime) + " folderTx=" + folderTx
                    + " syncId=" + syncId + " label=\"" + label + "\" itemType=" + itemType);
            if (p.length != 46 + pathLen + labelLen) log("   note: length " + p.length + ", layout gives " + (46 + pathLen + labelLen));
            if (path.equals("msa_p2p_empty_folder_dummy_file")) {
                log("   empty-folder marker: nothing to receive. The app expects no ACK 11 here; this stand-in sends ACK 27 so its queue check runs");
                send("ACK_CLIENT_HEARTBEAT (27)", pkt(27, new byte[0]));
                return true;
            }
            if (outDir.getUsableSpace() <= size) {
                send("NACK_REQUEST_UPLOAD_FILE_ID (12), [4]=1 no disk space", pkt(12, new byte[]{1}));
                return true;
            }
            if (curOut != null) { curOut.close(); curTemp.delete(); log("   dropped unfinished upload " + curPath); }
            curKey = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(nextKey++).array();
            curPath = path;
            curSize = size;
            curGot = 0;
            curTemp = File.createTempFile(".standin-upload-", ".part", outDir);
            curOut = new BufferedOutputStream(new FileOutputStream(curTemp));
            send("ACK_REQUEST_UPLOAD_FILE_ID (11), file key " + (nextKey - 1), pkt(11, curKey));
            return true;
        }

        // 13: [4..7] key, data [8..len-2]; 16: [4] ackReq, [5..8] key, data [9..len-2]; 19: [4..7] key.
        boolean uploadData(byte[] p, int t) throws IOException {
            int keyAt = t == 16 ? 5 : 4;
            if (curOut == null || p.length < keyAt + 5 || !Arrays.equals(Arrays.copyOfRange(p, keyAt, keyAt + 4), curKey)) {
                log("   no upload open for this file key");
                send("NACK (" + (t + 2) + ")", pkt(t + 2, new byte[0]));
                return true;
            }
            int from = keyAt + 4, n = p.length - 1 - from;
            if (t != 19) { curOut.write(p, from, n); curGot += n; }
            if (t == 13) {
                log("   UPLOAD_FILE_FIRST: " + n + " bytes (" + curGot + "/" + curSize + ")");
                send("ACK_UPLOAD_FILE_FIRST (14)", pkt(14, new byte[0]));
            } else if (t == 16) {
                if (p[4] == 1) {
                    log("   UPLOAD_FILE_NEXT with ack request (" + curGot + "/" + curSize + ")");
                    send("ACK_UPLOAD_FILE_NEXT (17)", pkt(17, new byte[0]));
                }
            } else {
                curOut.close();
                curOut = null;
                File dest = uniqueName(curPath);
                Files.move(curTemp.toPath(), dest.toPath());
                log("   UPLOAD_FILE_LAST: received " + curGot + " of " + curSize + " bytes" + (curGot == curSize ? "" : " (SIZE MISMATCH)") + " -> " + dest);
                send("ACK_UPLOAD_FILE_LAST (20)", pkt(20, new byte[0]));
            }
            return true;
        }

        // Type 45 P->S: [4..11] folderTxId BE, len k root, len k sub, parentLen BE(2) parent, 0D (names encoded).
        boolean createFolder(byte[] p) throws IOException {
            if (p.length < 19) { log("   CREATE_FOLDER too short"); return true; }
            long id = ByteBuffer.wrap(p, 4, 8).getLong();
            int rootLen = p[12] & 0xFF, pos = 14 + rootLen;
            int subLen = pos < p.length ? p[pos] & 0xFF : 0;
            pos += 2 + subLen;
            int parentLen = pos + 1 < p.length ? ((p[pos] & 0xFF) << 8) | (p[pos + 1] & 0xFF) : 0;
            log("   CREATE_FOLDER id=" + id + ": root " + rootLen + ", sub-folder " + subLen + ", parent " + parentLen + " encoded bytes");
            if (rootLen + subLen + parentLen > 0) return cannotCheck(rootLen + subLen + parentLen);
            log("   all names empty: nothing to create");
            send("ACK_CREATE_FOLDER (46)", pkt(46, new byte[0]));
            return true;
        }

        File uniqueName(String path) {
            String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
            if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "upload";
            File f = new File(outDir, name);
            for (int i = 1; f.exists() && i < 1000; i++) f = new File(outDir, i + "_" + name);
            return f;
        }

        void send(String what, byte[] p) throws IOException {
            out.write(p);
            out.flush();
            log("-> " + what + " " + hex(p, 24));
        }
    }

    // MssConnection's framing (a stand-in itself): 26 heartbeat, 22 close, 49 text = len BE(4) | key index (0 = plain) | UTF-8.
    static void startMssListener(ServerSocket ss, String label) throws IOException {
        ss.setSoTimeout(1000);
        Thread t = new Thread(() -> {
            while (!stopping && !ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    mssSockets.add(s);
                    log(label + ": connected from " + s.getRemoteSocketAddress());
                    Thread r = new Thread(() -> readMss(s, label));
                    r.setDaemon(true);
                    r.start();
                } catch (SocketTimeoutException e) {
                    // poll the stop flag
                } catch (IOException e) {
                    break;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static void readMss(Socket s, String label) {
        try (s) {
            s.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            byte[] p;
            while ((p = readPacket(in)) != null) {
                int t = p[3] & 0xFF;
                if (t == 26) log(label + ": heartbeat");
                else if (t == 22) log(label + ": connection close");
                else if (t == 49 && p.length >= 10) {
                    int n = ByteBuffer.wrap(p, 4, 4).getInt();
                    if (p[8] == 0 && 9 + n < p.length) log(label + ": text (plain, key index 0):\n" + new String(p, 9, n, StandardCharsets.UTF_8));
                    else log(label + ": text of " + n + " bytes with key index " + (p[8] & 0xFF) + ", not decoded");
                } else log(label + ": type " + t + " " + hex(p, 24));
            }
            log(label + ": closed by the phone");
        } catch (IOException e) {
            log(label + ": ended (" + e.getMessage() + ")");
        }
    }

    static byte[] readPacket(DataInputStream in) throws IOException {
        int b, skipped = 0;
        while ((b = in.read()) != 0xF0) {
            if (b < 0) return null;
            skipped++;
        }
        if (skipped > 0) log("   skipped " + skipped + " bytes before F0 (the app would drop such a read)");
        int len;
        try {
            len = in.readUnsignedShort();
            if (len < 5) throw new IOException("packet length " + len + " < 5");
            byte[] p = new byte[len];
            p[0] = (byte) 0xF0;
            p[1] = (byte) (len >> 8);
            p[2] = (byte) len;
            in.readFully(p, 3, len - 3);
            if (p[len - 1] != 0x0D) log("   note: last byte is not 0D (the app does not check it either)");
            return p;
        } catch (EOFException e) {
            log("   connection closed in the middle of a packet");
            return null;
        }
    }

    static byte[] pkt(int type, byte[] body) {
        int len = body.length + 5;
        byte[] p = new byte[len];
        p[0] = (byte) 0xF0;
        p[1] = (byte) (len >> 8);
        p[2] = (byte) len;
        p[3] = (byte) type;
        System.arraycopy(body, 0, p, 4, body.length);
        p[len - 1] = 0x0D;
        return p;
    }

    static String hex(byte[] p, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(p.length, max); i++) sb.append(String.format("%02X ", p[i]));
        return sb.append(p.length > max ? "..." : "").toString().trim();
    }

    static synchronized void log(String s) {
        System.out.println(String.format("%tT ", new Date()) + s);
    }
}
