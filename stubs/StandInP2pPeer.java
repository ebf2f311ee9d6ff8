// StandInP2pPeer.java - stands in for the other phone in the app's Wi-Fi P2P (phone to phone) transfer. That phone is not here.
//
// Run:   java stubs/StandInP2pPeer.java send <host> <file-or-folder>...
//            acts as the group CLIENT: connects to the owner at host:8988 and sends the items
//        java stubs/StandInP2pPeer.java receive <dir> [bindHost=127.0.0.1]
//            acts as the group OWNER: listens on bindHost:8988 and stores received items in dir
//
// What it does: it speaks the protocol of DeviceDetailFragment.FileTransferTask. That protocol has no
// encoded fields, so no keys are involved.
//   Frame: F0 | total length BE(2) | type | payload | 0D. Plain command: F0 00 05 <type> 0D.
//   Control TCP 8988: the owner listens (15 s accept timeout) and sends heartbeat 26 first. The client
//   connects after 1 s and answers with 27. An idle side waits 1 s before answering.
//   The side with queued items sends on a heartbeat:
//     45 create folder: id int64 BE | rootLen | key idx | root | subLen | key idx | sub | 0D, answered by 46;
//     30 file info: size int64 BE | mtime | mtime | folder id int32 | name | 0D.
//   The receiver answers 31 (then reads exactly size bytes on data port 8989 and sends a heartbeat),
//   or 32 for no space, or only a heartbeat for an empty file or a refused name.
//   Data TCP 8989: the receiver listens, once per batch. The sender connects 1 s after the first 31 and
//   keeps the connection for the batch. When nothing is left, the sender closes it and sends 47; the
//   receiver closes its side and answers with a heartbeat.
// A folder argument is sent the app's way: one 45 per sub-folder (or one for the root), then its files
// with names "Root/sub/file". An empty folder is sent as the app's "msa_p2p_empty_folder_dummy_file".
// Ends by itself: send mode after the receiver answers 47, or when no owner listens within 15 s (it
// retries the connect, so it may be started before the phone owns the group); receive mode when the
// peer closes, when no peer connects within 15 s, after 60 s without a file or folder packet, or after
// 20 s without any packet.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StandInP2pPeer {
    static final int CONTROL = 8988, DATA = 8989, READ_TIMEOUT_MS = 20_000, RECEIVE_IDLE_MS = 60_000;
    static final String DUMMY = "msa_p2p_empty_folder_dummy_file";

    static DataOutputStream out;
    static boolean owner;

    public static void main(String[] a) throws Exception {
        if (a.length >= 3 && a[0].equals("send")) send(a[1], Arrays.copyOfRange(a, 2, a.length));
        else if (a.length >= 2 && a[0].equals("receive")) receive(new File(a[1]), a.length > 2 ? a[2] : "127.0.0.1");
        else {
            System.out.println("usage: java stubs/StandInP2pPeer.java send <host> <file-or-folder>...");
            System.out.println("       java stubs/StandInP2pPeer.java receive <dir> [bindHost=127.0.0.1]");
            System.out.println("Stand-in for the other phone in Wi-Fi P2P mode (control 8988, data 8989).");
        }
    }

    // ---------------------------------------------------------------- send (group client)
    static class Folder { long id; String root; Deque<String> subs = new ArrayDeque<>(); }
    static class Item { File file; String name; Folder folder; }

    static void send(String host, String[] paths) throws Exception {
        Deque<Item> queue = new ArrayDeque<>();
        long nextFolderId = 1;
        for (String s : paths) {
            File f = new File(s);
            if (f.isFile()) {
                Item it = new Item();
                it.file = f;
                it.name = f.getName();
                queue.add(it);
            } else if (f.isDirectory()) {
                Folder fo = new Folder();
                fo.id = nextFolderId++;
                fo.root = f.getName();
                List<Item> files = new ArrayList<>();
                walk(f, fo.root, fo, files);
                if (files.isEmpty()) {
                    Item it = new Item();
                    it.name = DUMMY;
                    it.folder = fo;
                    files.add(it);
                }
                queue.addAll(files);
            } else {
                log("skipping " + s + " (not a file or folder)");
            }
        }
        if (queue.isEmpty()) { log("nothing to send"); return; }
        Thread.sleep(1000);   // the app's client waits 1 s before connecting
        Socket sock = null;
        int tries = 0;
        long end = System.currentTimeMillis() + 15000;   // the owner listens 15 s after the group forms: retry within that
        while (sock == null && System.currentTimeMillis() < end) {
            sock = new Socket();
            try {
                sock.connect(new InetSocketAddress(host, CONTROL), 15000);
            } catch (IOException e) {
                sock.close();
                sock = null;
                if (tries++ == 0) log("no group owner at " + host + ":" + CONTROL + " yet (" + e.getMessage() + "); retrying for 15 s");
                Thread.sleep(1000);
            }
        }
        if (sock == null) { log("no group owner listening within 15 s, exiting"); return; }
        Socket dataSock = null;
        try (Socket c = sock) {
            c.setSoTimeout(READ_TIMEOUT_MS);
            log("connected to group owner " + host + ":" + CONTROL + "; " + queue.size() + " item(s) queued; waiting for its heartbeat");
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            out = new DataOutputStream(c.getOutputStream());
            owner = false;
            Folder current = null;
            boolean active = false, closeSent = false;
            byte[] p;
            while ((p = readPacket(in)) != null) {
                int t = p[3] & 0xFF;
                log("<- " + name(t) + " " + hex(p, 24));
                Item head = queue.peek();
                if (t == 26 || t == 27) {
                    if (closeSent) { log("receiver answered the close; all done"); break; }
                    if (head == null) {
                        if (dataSock != null) { dataSock.close(); dataSock = null; }
                        send("P2P_CLOSE_DATA_SOCKET (47)", cmd(47));
                        closeSent = true;
                    } else {
                        active = true;
                        if (head.folder != null && head.folder != current) {
                            current = head.folder;
                            sendFolder(current);
                        } else {
                            sendInfo(head, queue);
                        }
                    }
                } else if (t == 46) {
                    if (current != null && !current.subs.isEmpty()) sendFolder(current);
                    else if (head != null) sendInfo(head, queue);
                } else if (t == 31) {
                    if (head == null) continue;
                    if (dataSock == null) dataSock = connectData(host);
                    if (dataSock == null) { log("cannot open the data connection, ending"); break; }
                    long n = Files.copy(head.file.toPath(), dataSock.getOutputStream());
                    dataSock.getOutputStream().flush();
                    log("   sent " + n + " raw bytes of " + head.file + " on the data connection; waiting for a heartbeat");
                    queue.poll();
                } else if (t == 32) {
                    // the app's sender has no branch for 32 and would offer the same item again; the stand-in drops it
                    log("   receiver refused " + (head == null ? "?" : head.name) + " (no space); dropping it");
                    queue.poll();
                } else {
                    log("   not expected by a sender; ignored");
                }
            }
            if (p == null) log("receiver closed the connection");
            if (!active) log("nothing was sent");
        } catch (SocketTimeoutException e) {
            log("no packet for " + READ_TIMEOUT_MS / 1000 + " s, ending");
        } finally {
            if (dataSock != null) dataSock.close();
        }
        log(queue.isEmpty() ? "send done" : "send ended with " + queue.size() + " item(s) not sent");
    }

    static void walk(File dir, String rel, Folder fo, List<Item> files) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            String r = rel + "/" + f.getName();
            if (f.isDirectory()) {
                fo.subs.add(r);
                walk(f, r, fo, files);
            } else if (f.isFile()) {
                Item it = new Item();
                it.file = f;
                it.name = r;
                it.folder = fo;
                files.add(it);
            }
        }
    }

    // 45: id int64 BE | rootLen | key idx | root | subLen | key idx | sub | 0D (key idx unused: nothing is encoded)
    static void sendFolder(Folder fo) throws IOException {
        String sub = fo.subs.isEmpty() ? fo.root : fo.subs.poll();
        byte[] root = fo.root.getBytes(StandardCharsets.UTF_8), s = sub.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(12 + root.length + s.length);
        b.putLong(fo.id).put((byte) root.length).put((byte) 0).put(root).put((byte) s.length).put((byte) 0).put(s);
        send("CREATE_FOLDER (45) id=" + fo.id + " root=" + fo.root + " sub=" + sub, pkt(45, b.array()));
    }

    // 30: size int64 BE | mtime int64 | mtime int64 | folder id int32 | name | 0D
    static void sendInfo(Item it, Deque<Item> queue) throws IOException {
        long size = it.file == null ? 0 : it.file.length(), mtime = it.file == null ? 0 : it.file.lastModified();
        byte[] nm = it.name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(28 + nm.length);
        b.putLong(size).putLong(mtime).putLong(mtime).putInt(it.folder == null ? 0 : (int) it.folder.id).put(nm);
        send("FILE_INFO (30) " + it.name + " size=" + size, pkt(30, b.array()));
        if (it.file == null || size == 0) {
            queue.poll();   // empty file or empty-folder marker: no 31 and no data, the receiver just heartbeats
        }
    }

    static Socket connectData(String host) throws InterruptedException {
        Thread.sleep(1000);   // the app's sender waits 1 s before its first data connect
        for (int i = 0; i < 5; i++) {
            try {
                Socket d = new Socket();
                d.connect(new InetSocketAddress(host, DATA), 15000);
                log("   data connection to " + host + ":" + DATA + " open");
                return d;
            } catch (IOException e) {
                log("   data connect failed: " + e.getMessage());
                Thread.sleep(1000);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- receive (group owner)
    static void receive(File dir, String bindHost) throws Exception {
        dir.mkdirs();
        if (!dir.isDirectory()) { log("not a folder: " + dir); return; }
        InetAddress bind = InetAddress.getByName(bindHost);
        ServerSocket dataServer = null;
        Socket dataSock = null;
        try (ServerSocket ss = new ServerSocket(CONTROL, 5, bind)) {
            ss.setSoTimeout(15000);
            log("group owner listening on " + bindHost + ":" + CONTROL + ", files go to " + dir.getAbsolutePath());
            Socket c;
            try {
                c = ss.accept();
            } catch (SocketTimeoutException e) {
                log("no peer within 15 s, exiting");
                return;
            }
            try (c) {
                c.setSoTimeout(READ_TIMEOUT_MS);
                log("peer connected from " + c.getRemoteSocketAddress());
                DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
                out = new DataOutputStream(c.getOutputStream());
                owner = true;
                send("CLIENT_HEARTBEAT (26)", cmd(26));
                long lastWork = System.currentTimeMillis();
                byte[] p;
                while ((p = readPacket(in)) != null) {
                    int t = p[3] & 0xFF;
                    log("<- " + name(t) + " " + hex(p, 24));
                    if (t == 26 || t == 27) {
                        if (System.currentTimeMillis() - lastWork > RECEIVE_IDLE_MS) { log("idle for " + RECEIVE_IDLE_MS / 1000 + " s, ending"); break; }
                        sleep(1000);
                        heartbeat();
                        continue;
                    }
                    lastWork = System.currentTimeMillis();
                    if (t == 45) {
                        int rl = p.length > 16 ? p[12] & 0xFF : 0;
                        int sl = p.length >= 17 + rl ? p[14 + rl] & 0xFF : -1;
                        if (sl < 0 || p.length < 17 + rl + sl) { log("   malformed"); continue; }
                        String root = new String(p, 14, rl, StandardCharsets.UTF_8), sub = new String(p, 16 + rl, sl, StandardCharsets.UTF_8);
                        log("   create folder id=" + ByteBuffer.wrap(p, 4, 8).getLong() + " root=" + root + " sub=" + sub);
                        if (hasParent(root) || hasParent(sub)) { log("   \"..\" in a name: refused, no answer (as the app)"); continue; }
                        new File(dir, root).mkdirs();
                        new File(dir, sub).mkdirs();
                        send("ACK_CREATE_FOLDER (46)", cmd(46));
                    } else if (t == 30) {
                        if (p.length < 33) { log("   malformed"); continue; }
                        ByteBuffer b = ByteBuffer.wrap(p);
                        long size = b.getLong(4);
                        int folderId = b.getInt(28);
                        String name = new String(p, 32, p.length - 33, StandardCharsets.UTF_8);
                        log("   file info: " + name + " size=" + size + " mtime=" + new Date(b.getLong(12)) + " folderId=" + folderId);
                        if (dir.getUsableSpace() <= size) {
                            send("NACK_FILE_INFO (32), no space", cmd(32));
                        } else if (folderId > 0 && name.equals(DUMMY)) {
                            log("   empty-folder marker: nothing to receive");
                        } else if (hasParent(name)) {
                            log("   \"..\" in the name: refused (the app sends no 32 here, only the heartbeat)");
                        } else {
                            File target = new File(dir, name.startsWith("/") ? name.substring(1) : name);
                            target.getParentFile().mkdirs();
                            if (size == 0) {
                                target.createNewFile();
                                log("   empty file created: " + target);
                            } else {
                                send("ACK_FILE_INFO (31)", cmd(31));
                                if (dataServer == null) {
                                    dataServer = new ServerSocket(DATA, 5, bind);
                                    dataServer.setSoTimeout(15000);
                                    dataSock = dataServer.accept();
                                    dataSock.setSoTimeout(READ_TIMEOUT_MS);
                                    log("   data connection from " + dataSock.getRemoteSocketAddress());
                                }
                                File temp = File.createTempFile("PAW_COM", null, target.getParentFile());
                                long got = 0;
                                try (OutputStream o = new BufferedOutputStream(new FileOutputStream(temp))) {
                                    InputStream din = dataSock.getInputStream();
                                    byte[] buf = new byte[8192];
                                    while (got < size) {
                                        int n = din.read(buf, 0, (int) Math.min(buf.length, size - got));
                                        if (n < 0) break;
                                        o.write(buf, 0, n);
                                        got += n;
                                    }
                                }
                                if (got < size) { temp.delete(); log("   data ended after " + got + " of " + size + " bytes, ending"); break; }
                                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                log("   received " + got + " bytes -> " + target);
                            }
                        }
                        heartbeat();
                    } else if (t == 47) {
                        if (dataSock != null) { dataSock.close(); dataSock = null; }
                        if (dataServer != null) { dataServer.close(); dataServer = null; }
                        log("   batch finished, data sockets closed");
                        heartbeat();
                    } else {
                        log("   not handled; ignored");
                    }
                }
                if (p == null) log("peer closed the connection");
            } catch (SocketTimeoutException e) {
                log("timed out (" + e.getMessage() + "), ending");
            }
        } finally {
            if (dataSock != null) dataSock.close();
            if (dataServer != null) dataServer.close();
        }
        log("receive done");
    }

    static boolean hasParent(String path) {
        for (String s : path.split("[/\\\\]")) if (s.equals("..")) return true;
        return false;
    }

    // ---------------------------------------------------------------- common
    static void heartbeat() throws IOException {
        if (owner) send("CLIENT_HEARTBEAT (26)", cmd(26));
        else send("ACK_CLIENT_HEARTBEAT (27)", cmd(27));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    static String name(int t) {
        switch (t) {
            case 26: return "HEARTBEAT (26)";
            case 27: return "HEARTBEAT_REPLY (27)";
            case 30: return "FILE_INFO (30)";
            case 31: return "FILE_INFO_OK (31)";
            case 32: return "FILE_INFO_REFUSED (32)";
            case 45: return "CREATE_FOLDER (45)";
            case 46: return "CREATE_FOLDER_OK (46)";
            case 47: return "CLOSE_DATA_SOCKET (47)";
            default: return "type " + t;
        }
    }

    static void send(String what, byte[] p) throws IOException {
        out.write(p);   // one packet per write: the app may drop a second packet that arrives in the same read
        out.flush();
        log("-> " + what);
    }

    static byte[] cmd(int type) {
        return pkt(type, new byte[0]);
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

    static byte[] readPacket(DataInputStream in) throws IOException {
        int b;
        while ((b = in.read()) != 0xF0) if (b < 0) return null;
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
            return null;
        }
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
