// StandInDirectClient.java - stands in for the PC station in the app's direct mode. The station program is not part of this project.
//
// Run:   java stubs/StandInDirectClient.java [host=127.0.0.1] [port=63222] [dataPort=63223] [saveDir]
//        saveDir: where uploaded files are stored. If it is left out, the bytes are counted and dropped.
//
// What it does: in direct mode the phone is the server (DirectModeComm listens on 63222 for control and
// 63223 for file data), and the station joins the phone's hotspot as a TCP client. This stand-in
// connects to host:port and sends nothing at first, because the phone speaks first (CHALLENGE, type 1).
// It prints every packet and replies the way DirectModeComm expects:
//   1 -> ACK 2; 4 -> ACK 5 (7 bytes: licence mode 0 = unpaid, device-table row 0 = the one free device);
//   ASK 28 -> ACK 29 count 0; HEARTBEAT 26 -> ACK 27 (5 bytes);
//   REQUEST_UPLOAD 10 -> ACK 11, then it connects to dataPort (kept open, as the phone keeps its socket),
//   reads exactly "size" raw bytes, and sends ACK 27 so the phone's queue check runs again (no control
//   packet follows an upload in the code);
//   CREATE_FOLDER 45 -> ACK 46; CONNECTION_CLOSE 22 ends the session.
// Where it stops: the app's XOR keys (Settings.aszEncodeLicKey) are 16 blank strings. This stand-in
// decodes nothing and has no key. Login fields (1 and 4) and folder names (45) are taken only when
// every encoded field is empty, which is what the app's routine makes from empty strings. Otherwise it
// prints that the login cannot be checked and disconnects. With the blank keys the phone throws while
// encoding "__dm__", sends nothing and closes the connection: against this build the stand-in
// connects, prints "phone closed the connection" and ends.
// It does not push downloads (ASK is always answered 0).
// Time limits: connect 5 s (3 tries); 30 s without a packet or 120 s of only heartbeat/ask traffic ends it.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StandInDirectClient {
    static final int READ_TIMEOUT_MS = 30_000, IDLE_LIMIT_MS = 120_000;
    static final String BLANK_KEYS = "the app's XOR keys are 16 blank strings in this project and this stand-in has no key and decodes nothing";

    static String host;
    static int dataPort;
    static File saveDir;
    static DataOutputStream out;
    static Socket dataSock;
    static int stage = 0;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].startsWith("-")) {
            System.out.println("usage: java stubs/StandInDirectClient.java [host=127.0.0.1] [port=63222] [dataPort=63223] [saveDir]");
            System.out.println("Stand-in station client for the app's direct mode (the phone listens).");
            return;
        }
        host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 63222;
        dataPort = args.length > 2 ? Integer.parseInt(args[2]) : 63223;
        if (args.length > 3) {
            saveDir = new File(args[3]);
            saveDir.mkdirs();
        }
        Socket s = null;
        for (int i = 1; i <= 3 && s == null; i++) {
            try {
                s = new Socket();
                s.connect(new InetSocketAddress(host, port), 5000);
            } catch (IOException e) {
                log("connect " + host + ":" + port + " try " + i + " failed: " + e.getMessage());
                s = null;
                if (i < 3) Thread.sleep(1000);
            }
        }
        if (s == null) { log("giving up"); return; }
        log("connected to " + host + ":" + port + "; waiting for the phone's CHALLENGE (the phone speaks first)");
        try (Socket c = s) {
            c.setSoTimeout(READ_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            out = new DataOutputStream(c.getOutputStream());
            long lastActivity = System.currentTimeMillis();
            while (System.currentTimeMillis() - lastActivity < IDLE_LIMIT_MS) {
                byte[] p = readPacket(in);
                if (p == null) { log("phone closed the connection" + (stage == 0 ? " before its CHALLENGE (with the blank keys it throws while encoding \"__dm__\")" : "")); break; }
                int t = p[3] & 0xFF;
                if (t != 26 && t != 28) lastActivity = System.currentTimeMillis();
                if (!handle(p)) break;
            }
        } catch (SocketTimeoutException e) {
            log("no packet for " + READ_TIMEOUT_MS / 1000 + " s" + (stage == 0 ? " (no challenge: with blank keys the phone cannot build one)" : "") + ", ending");
        } finally {
            if (dataSock != null) dataSock.close();
        }
        log("direct-mode stand-in done");
    }

    static boolean handle(byte[] p) throws IOException {
        int t = p[3] & 0xFF;
        log("<- type " + t + " (" + p.length + " bytes) " + hex(p, 24));
        if (stage == 0 && t != 1 || stage == 1 && t != 4) {
            log("   expected type " + (stage == 0 ? 1 : 4) + " first, ignored");
            return true;
        }
        switch (t) {
            case 1: {
                // [4] table byte, segments "__dm__", app token, version (len, key index, bytes), then 0x00 or password segment, 0D
                int[] enc = segments(p, 5, new String[]{"platform \"__dm__\"", "app token", "app version"}, 3);
                if (enc == null) return false;
                int pos = enc[1], encoded = enc[0];
                if (pos == p.length - 2) log("   no protect password");
                else if (pos + 2 <= p.length - 1) {
                    log("   segment protect password: " + (p[pos] & 0xFF) + " encoded bytes");
                    encoded += p[pos] & 0xFF;
                }
                if (encoded > 0) return cannotCheck(encoded);
                log("   all login fields empty (no key needed); nothing to compare, accepting");
                send("ACK_CHALLENGE_STATION_ID_PWD (2)", pkt(2, new byte[0]));
                stage = 1;
                return true;
            }
            case 4: {
                int[] enc = segments(p, 4, new String[]{"model", "friendly name", "screen w_h_dpi", "phone address"}, 4);
                if (enc == null) return false;
                if (enc[0] > 0) return cannotCheck(enc[0]);
                log("   all device fields empty (no key needed). Answering as an UNPAID station: licence mode 0, row 0");
                send("ACK_CLIENT_DEVICE_FRIENDLY_NAME (5)", pkt(5, new byte[]{0, 0}));
                stage = 2;
                return true;
            }
            case 28:
                send("ACK_ASK (29), count 0", pkt(29, new byte[4]));
                return true;
            case 26:
                send("ACK_CLIENT_HEARTBEAT (27)", pkt(27, new byte[0]));
                return true;
            case 10:
                return upload(p);
            case 45: {
                // [4..11] folder id BE, then path and sub-folder segments (len, key index, encoded bytes), 0D
                log("   CREATE_FOLDER id=" + ByteBuffer.wrap(p, 4, 8).getLong());
                int[] enc = segments(p, 12, new String[]{"folder path", "sub-folder"}, 2);
                if (enc == null) return false;
                if (enc[0] > 0) return cannotCheck(enc[0]);
                send("ACK_CREATE_FOLDER (46)", pkt(46, new byte[0]));
                return true;
            }
            case 22: log("   CONNECTION_CLOSE from the phone"); return false;
            case 44: log("   ACK_CONNECTION_CLOSE"); return true;
            default: log("   not handled by this stand-in; no reply"); return true;
        }
    }

    // Reads n segments of (length byte, key index byte, bytes) from pos; returns {encoded byte total, next pos}.
    static int[] segments(byte[] p, int pos, String[] names, int n) {
        int encoded = 0;
        for (int i = 0; i < n; i++) {
            if (pos + 2 > p.length - 1) { log("   malformed packet, ending"); return null; }
            int l = p[pos] & 0xFF;
            log("   segment " + names[i] + ": " + l + " encoded bytes, key index " + (p[pos + 1] & 0xFF));
            encoded += l;
            pos += 2 + l;
        }
        if (pos > p.length - 1) { log("   malformed packet, ending"); return null; }
        return new int[]{encoded, pos};
    }

    static boolean cannotCheck(int encoded) {
        log("   LOGIN CANNOT BE CHECKED: " + encoded + " encoded bytes, and " + BLANK_KEYS + ". Going no further; disconnecting.");
        return false;
    }

    // Type 10, direct-mode layout (LE): size(8) mtime(8) mtime(8) folderId(8) path [36..len-2] 0D.
    static boolean upload(byte[] p) throws IOException {
        if (p.length < 37) { log("   too short"); return true; }
        ByteBuffer le = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        long size = le.getLong(4), mtime = le.getLong(12), folderId = le.getLong(28);
        String path = new String(p, 36, p.length - 37, StandardCharsets.UTF_8);
        log("   REQUEST_UPLOAD_FILE_ID: path=" + path + " size=" + size + " mtime=" + new Date(mtime) + " folderId=" + folderId);
        if (path.equals("msa_p2p_empty_folder_dummy_file")) {
            log("   empty-folder marker: the phone sends nothing more for it; sending ACK 27 so its queue check runs");
            send("ACK_CLIENT_HEARTBEAT (27)", pkt(27, new byte[0]));
            return true;
        }
        send("ACK_REQUEST_UPLOAD_FILE_ID (11)", pkt(11, new byte[4]));
        if (dataSock == null) {
            // the phone opens its 63223 listener only after reading ACK 11 (15 s accept timeout): retry for up to 15 s
            for (int i = 0; i < 30 && dataSock == null; i++) {
                try {
                    Socket d = new Socket();
                    d.connect(new InetSocketAddress(host, dataPort), 2000);
                    d.setSoTimeout(READ_TIMEOUT_MS);
                    dataSock = d;
                } catch (IOException e) {
                    try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                }
            }
            if (dataSock == null) { log("   could not connect to data port " + dataPort + ", ending"); return false; }
            log("   data connection to " + host + ":" + dataPort + " open (kept for later uploads)");
        }
        File temp = null;
        OutputStream fo = OutputStream.nullOutputStream();
        if (saveDir != null) {
            temp = File.createTempFile(".standin-dm-", ".part", saveDir);
            fo = new BufferedOutputStream(new FileOutputStream(temp));
        }
        InputStream din = dataSock.getInputStream();
        byte[] buf = new byte[8192];
        long got = 0;
        try (OutputStream o = fo) {
            while (got < size) {
                int n = din.read(buf, 0, (int) Math.min(buf.length, size - got));
                if (n < 0) break;
                o.write(buf, 0, n);
                got += n;
            }
        }
        log("   received " + got + " of " + size + " raw bytes on the data connection");
        if (temp != null) {
            if (got == size) {
                String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
                if (name.isEmpty() || name.equals("..") || name.equals(".")) name = "upload";
                File dest = new File(saveDir, name);
                for (int i = 1; dest.exists() && i < 1000; i++) dest = new File(saveDir, i + "_" + name);
                Files.move(temp.toPath(), dest.toPath());
                log("   saved as " + dest);
            } else temp.delete();
        }
        if (got < size) { log("   data connection ended early, ending"); return false; }
        send("ACK_CLIENT_HEARTBEAT (27), so the phone runs its queue check", pkt(27, new byte[0]));
        return true;
    }

    static void send(String what, byte[] p) throws IOException {
        out.write(p);
        out.flush();
        log("-> " + what + " " + hex(p, 24));
    }

    static byte[] readPacket(DataInputStream in) throws IOException {
        int b, skipped = 0;
        while ((b = in.read()) != 0xF0) {
            if (b < 0) return null;
            skipped++;
        }
        if (skipped > 0) log("   skipped " + skipped + " bytes before F0");
        try {
            int len = in.readUnsignedShort();
            if (len < 5) throw new IOException("packet length " + len + " < 5");
            byte[] p = new byte[len];
            p[0] = (byte) 0xF0;
            p[1] = (byte) (len >> 8);
            p[2] = (byte) len;
            in.readFully(p, 3, len - 3);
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

    static void log(String s) {
        System.out.println(String.format("%tT ", new Date()) + s);
    }
}
