package com.bridevan.paw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Passes the Wi-Fi P2P framework broadcasts (state, peers, connection, this device) to MainActivity
 * and its P2P fragments.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private MainActivity activity;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, MainActivity activity) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            activity.setIsWifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // the peer list arrives asynchronously in DeviceListFragment.onPeersAvailable
            if (manager != null) {
                manager.requestPeers(channel, (WifiP2pManager.PeerListListener) activity.getSupportFragmentManager()
                        .findFragmentById(R.id.frag_list));
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            if (manager == null)
                return;
            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo != null && networkInfo.isConnected()) {
                // Only a connection MainActivity is waiting for (connecting, or discovering on the
                // receiving side) starts the transfer task, once.
                if (activity.GetMsaP2pState() == MainActivity.MsaP2pState.MSA_P2P_STATE_CONNECTING
                        || activity.GetMsaP2pState() == MainActivity.MsaP2pState.MSA_P2P_STATE_DISCOVERING) {
                    activity.P2pDeviceConnected(PeerName((WifiP2pGroup) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP)));
                    // the group owner's address and role go to DeviceDetailFragment.onConnectionInfoAvailable
                    manager.requestConnectionInfo(channel, (DeviceDetailFragment) activity.getSupportFragmentManager()
                            .findFragmentById(R.id.frag_detail));
                }
            } else if (activity.GetMsaP2pState() == MainActivity.MsaP2pState.MSA_P2P_STATE_CONNECTED
                    || activity.GetMsaP2pState() == MainActivity.MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
                // Link lost, or removed by disconnect(): the stop path closes the task sockets and
                // resets the views. Discovering and connecting are left to MainActivity.
                activity.P2pStopAll();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            DeviceListFragment fragment = (DeviceListFragment) activity.getSupportFragmentManager()
                    .findFragmentById(R.id.frag_list);
            if (fragment != null)
                fragment.updateThisDevice(device);
            activity.updateThisDevice(device);
        }
    }

    /**
     * The other device's name: the owner's when this device is a client, else the first client's.
     * "" keeps the name MainActivity already shows.
     */
    private String PeerName(WifiP2pGroup group) {
        if (group == null)
            return "";
        if (group.isGroupOwner()) {
            for (WifiP2pDevice client : group.getClientList())
                return client.deviceName;
            return "";
        }
        return (group.getOwner() != null) ? group.getOwner().deviceName : "";
    }
}
