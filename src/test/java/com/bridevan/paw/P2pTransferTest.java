package com.bridevan.paw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Wi-Fi P2P from MainActivity's P2P tab. The Wi-Fi P2P system is Robolectric's shadow, which gives the
 * peers and the connection info a real system would (WifiP2pSystem below adds discovery and the peer list,
 * which the host's shadow lacks), with the system's broadcasts. The other phone runs this app: its side of
 * DeviceDetailFragment's link (loopback, 127.0.0.1:8988 control / 8989 data, either group role) is Peer below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pTransferTest.WifiP2pSystem.class)
public class P2pTransferTest {
    static final byte HEARTBEAT = 26, ACK_HEARTBEAT = 27, FILE_INFO = 30, ACK_FILE_INFO = 31, CLOSE_DATA = 47;

    /** The system's Wi-Fi P2P service: discovery succeeds and the peer list is the peers in range. */
    @Implements(WifiP2pManager.class)
    public static class WifiP2pSystem extends ShadowWifiP2pManager {
        static WifiP2pManager.Channel channel;
        static final List<WifiP2pDevice> peersInRange = new ArrayList<>();

        @Implementation
        protected WifiP2pManager.Channel initialize(Context c, Looper looper, WifiP2pManager.ChannelListener l) {
            channel = super.initialize(c, looper, l);
            return channel;
        }

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            new Handler(Looper.getMainLooper()).post(l::onSuccess);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peersInRange));
            new Handler(Looper.getMainLooper()).post(() -> l.onPeersAvailable(list));
        }
    }

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Settings settings;
    private Peer peer;
    private final WifiP2pDevice phoneB = new WifiP2pDevice();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PawDbHandler.getDatabase(app).close(); // a fresh install: the app's one connection outlives a test
        settings = new Settings(app);
        settings.CreateNew();
        settings.ReloadAll();
        settings.szFriendlyName = "Phone A";
        settings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
        settings.SaveAll();
        WifiP2pSystem.peersInRange.clear();
        phoneB.deviceName = "Phone B";
        phoneB.deviceAddress = "02:00:00:00:00:0b";
        phoneB.primaryDeviceType = "10-0050F204-5";   // a smartphone
        phoneB.status = WifiP2pDevice.AVAILABLE;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) peer.close();
        activity.P2pStopAll();
        idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void sendQueuedItemsArriveAtPeer() throws Exception {
        File outDir = new File(Environment.getExternalStorageDirectory(), "PeerShare");
        byte[] big = new byte[20000];
        new Random(7).nextBytes(big);
        write(new File(outDir, "photo.jpg"), big);
        write(new File(outDir, "note.txt"), "meet at 8".getBytes());
        File peerDir = Files.createTempDirectory("phoneB").toFile();
        peer = new Peer(false, peerDir, null, false);

        systemBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        activity.findViewById(R.id.cmdP2pConnectSend).performClick();
        idle();
        assertEquals(MainActivity.MsaP2pState.MSA_P2P_STATE_DISCOVERING, activity.GetMsaP2pState());

        // Phone B (in Receive) is found: the peer list popup shows it; tapping it connects
        WifiP2pSystem.peersInRange.add(phoneB);
        systemBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ListView peers = (ListView) onScreen(R.id.lvwPeerDeviceList);
        assertNotNull("peer list popup", peers);
        shadowOf(peers).populateItems();
        shadowOf(peers).findItemContainingText("Phone B").performClick();
        idle();
        assertEquals(MainActivity.MsaP2pState.MSA_P2P_STATE_CONNECTING, activity.GetMsaP2pState());

        connected(true);   // the system made this phone the group owner
        assertEquals("Connected", text(R.id.txtStatus));
        assertEquals("Phone B", text(R.id.txtStationID));
        waitFor("the link to the peer", () -> peer.linked);

        // Pick what to send: the explorer popup, into the folder, tick both files, add
        activity.findViewById(R.id.cmdP2pFileFolder).performClick();
        idle();
        ListView files = (ListView) onScreen(R.id.lvwFile);
        shadowOf(files).populateItems();
        shadowOf(files).clickFirstItemContainingText("PeerShare/");
        shadowOf(files).populateItems();
        shadowOf(files).clickFirstItemContainingText("photo.jpg");
        shadowOf(files).clickFirstItemContainingText("note.txt");
        onScreen(R.id.icoAddFile).performClick();
        waitFor("the items queued", () -> "2".equals(text(R.id.txtItemsOutCount)));

        waitFor("the items at the peer", () -> peer.closed);
        assertArrayEquals(big, Files.readAllBytes(new File(peerDir, "photo.jpg").toPath()));
        assertEquals("meet at 8", new String(Files.readAllBytes(new File(peerDir, "note.txt").toPath())));
        waitFor("the send list emptied", () -> "0".equals(text(R.id.txtItemsOutCount)));
        assertEquals("Item(s) sent to peer device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiveFileFromPeerLandsInReceiveFolder() throws Exception {
        receiveSongFromPeer(false);
    }

    /** Two control packets that arrive in one read are both handled while the link is connected. */
    @Test
    public void packetsArrivingTogetherAreEachHandled() throws Exception {
        receiveSongFromPeer(true);
    }

    private void receiveSongFromPeer(boolean bundled) throws Exception {
        File receiveDir = new File(settings.szDownloadFolderPath);
        ShadowStatFs.registerStats(receiveDir, 100000, 50000, 50000);   // free space on the phone
        byte[] song = new byte[30000];
        new Random(3).nextBytes(song);
        File peerFile = write(new File(Files.createTempDirectory("phoneB").toFile(), "song.mp3"), song);
        peer = new Peer(true, null, peerFile, bundled);

        systemBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        activity.findViewById(R.id.cmdP2pConnectRecv).performClick();
        idle();
        assertEquals(MainActivity.MsaP2pState.MSA_P2P_STATE_DISCOVERING, activity.GetMsaP2pState());
        int before = settings.ItemCountInReceiveFolder();

        // Phone B (in Send) connects to us; it owns the group
        connected(false);
        assertEquals("Connected", text(R.id.txtStatus));

        waitFor("the peer's file received", () -> peer.closed);
        waitFor("the received count", () -> String.valueOf(before + 1).equals(text(R.id.txtItemsInCount)));
        assertArrayEquals(song, Files.readAllBytes(new File(receiveDir, "song.mp3").toPath()));
        assertEquals("Item(s) received and stored in receive folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendWhileWifiP2pIsOffAsksToTurnOnWifi() {
        systemBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        activity.findViewById(R.id.cmdP2pConnectSend).performClick();
        idle();
        assertEquals("Please turn on Wi-Fi to enable peer devices discovery.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.MsaP2pState.MSA_P2P_STATE_DISCONNECTED, activity.GetMsaP2pState());
        assertEquals("START", ((TextView) activity.findViewById(R.id.cmdStartStop)).getText().toString());
    }

    /** The system reports the group formed with Phone B; its owner's address is 127.0.0.1. */
    private void connected(boolean thisPhoneOwnsGroup) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = thisPhoneOwnsGroup;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(WifiP2pSystem.channel, info);
        WifiP2pGroup group = new WifiP2pGroup();
        if (thisPhoneOwnsGroup) group.addClient(phoneB);
        else group.setOwner(phoneB);
        group.setIsGroupOwner(thisPhoneOwnsGroup);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
        systemBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, net)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
    }

    private void systemBroadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A view in any window on screen (the popups' too). */
    private static View onScreen(int id) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    private static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * Phone B running this app, its side of the link on loopback (127.0.0.1, control port 8988, data port 8989):
     * as group owner it listens on 8988 and sends the first heartbeat, else it connects to this phone's 8988.
     * It either receives the files this phone offers (into receiveDir; the receiver listens on 8989) or offers
     * fileToSend (the sender connects to the receiver's 8989).
     */
    static class Peer extends Thread {
        final boolean owner, bundled;
        final File receiveDir, fileToSend;
        final ServerSocket control, data;
        volatile boolean linked, closed;
        Socket link, dataLink;

        /** bundled: as group owner, its first heartbeat and its file offer go out in one write. */
        Peer(boolean owner, File receiveDir, File fileToSend, boolean bundled) throws IOException {
            this.owner = owner;
            this.bundled = bundled;
            this.receiveDir = receiveDir;
            this.fileToSend = fileToSend;
            control = owner ? listen(8988) : null;
            data = receiveDir != null ? listen(8989) : null;
            setDaemon(true);
            start();
        }

        static ServerSocket listen(int port) throws IOException {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress("127.0.0.1", port));
            s.setSoTimeout(20000);
            return s;
        }

        @Override
        public void run() {
            try {
                link = owner ? control.accept() : connect(8988);
                link.setSoTimeout(20000);
                linked = true;
                DataInputStream in = new DataInputStream(link.getInputStream());
                OutputStream out = link.getOutputStream();
                boolean sent = false;
                byte heartbeat = owner ? HEARTBEAT : ACK_HEARTBEAT;
                if (owner && bundled) {
                    byte[] info = fileInfo(fileToSend), both = Arrays.copyOf(frame(HEARTBEAT), 5 + info.length);
                    System.arraycopy(info, 0, both, 5, info.length);
                    send(out, both);
                } else if (owner) send(out, frame(HEARTBEAT));
                while (true) {
                    byte[] f = new byte[3];
                    in.readFully(f);
                    int len = (f[1] & 0xff) * 256 + (f[2] & 0xff);
                    byte[] p = new byte[len];
                    System.arraycopy(f, 0, p, 0, 3);
                    in.readFully(p, 3, len - 3);
                    boolean isHeartbeat = p[3] == HEARTBEAT || p[3] == ACK_HEARTBEAT;
                    if (isHeartbeat && fileToSend == null) {
                        send(out, frame(heartbeat));
                    } else if (isHeartbeat && !sent) {
                        if (!bundled) send(out, fileInfo(fileToSend));
                    } else if (isHeartbeat) {
                        if (dataLink != null) { send(out, frame(CLOSE_DATA)); dataLink.close(); dataLink = null; }
                        else break;   // its answer to the close: done
                    } else if (p[3] == ACK_FILE_INFO) {
                        Thread.sleep(1000);   // as the app does before it connects the data port
                        dataLink = connect(8989);
                        dataLink.getOutputStream().write(Files.readAllBytes(fileToSend.toPath()));
                        dataLink.getOutputStream().flush();
                        sent = true;
                    } else if (p[3] == FILE_INFO) {
                        long size = ByteBuffer.wrap(p, 4, 8).getLong();
                        String name = new String(p, 32, len - 33);
                        send(out, frame(ACK_FILE_INFO));
                        if (dataLink == null) dataLink = data.accept();
                        byte[] content = new byte[(int) size];
                        new DataInputStream(dataLink.getInputStream()).readFully(content);
                        write(new File(receiveDir, name), content);
                        send(out, frame(heartbeat));
                    } else if (p[3] == CLOSE_DATA) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closed = true;
                close();
            }
        }

        /** This phone's port on 127.0.0.1, once it listens (bounded). */
        static Socket connect(int port) throws Exception {
            for (int attempt = 0; ; attempt++) {
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress("127.0.0.1", port), 15000);
                    return s;
                } catch (IOException refused) {
                    if (attempt == 100) throw refused;
                    Thread.sleep(100);
                }
            }
        }

        static byte[] frame(byte type) {
            return new byte[]{(byte) 0xf0, 0, 5, type, 0x0d};
        }

        static byte[] fileInfo(File f) {
            byte[] name = f.getName().getBytes();
            ByteBuffer b = ByteBuffer.allocate(33 + name.length);
            b.put((byte) 0xf0).putShort((short) (33 + name.length)).put(FILE_INFO);
            b.putLong(f.length()).putLong(f.lastModified()).putLong(f.lastModified()).putInt(0).put(name).put((byte) 0x0d);
            return b.array();
        }

        static void send(OutputStream out, byte[] b) throws IOException {
            out.write(b);
            out.flush();
        }

        void close() {
            for (java.io.Closeable c : new java.io.Closeable[]{dataLink, link, data, control}) {
                try { if (c != null) c.close(); } catch (IOException ignored) { }
            }
        }
    }
}
