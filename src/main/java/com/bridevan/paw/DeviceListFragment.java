package com.bridevan.paw;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The peer-list fragment (R.id.frag_list in MainActivity's layout). It keeps this device as the
 * Wi-Fi P2P framework reports it and hands discovered peers to the host activity, which shows them
 * in PopupP2pDeviceList.
 */
public class DeviceListFragment extends Fragment implements WifiP2pManager.PeerListListener {

    private View rootView = null;
    private WifiP2pDevice device = null;
    private DeviceActionListener oParentActivity = null;
    private final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    /**
     * Implemented by the host activity (MainActivity): peer actions and the P2P transfer callbacks.
     */
    public interface DeviceActionListener {
        void showDetails(WifiP2pDevice device);
        void connect(WifiP2pDevice device, WifiP2pConfig oConfig);
        void disconnect();
        void cancelDisconnect();
        void infoAvailable(WifiP2pInfo info);
        void P2pPeersAvailable(Collection<WifiP2pDevice> listReguestedPeers);
        void P2pStartSendItem(PawItem oItemSending);
        void P2pItemSent(PawItem oItemSent);
        MainActivity.PopupState GetPopupState();
        void P2pToast(String szText);
        void P2pGuiNextItemInDetail(String szNextItemNamePath, String szSize, String szPerc);
        void P2pGuiNextItemOutDetail(PawItem oNextItem, String szPerc);
        void P2pGuiItemInCount(int iItemInCount);
        void P2pGuiItemOutCount(int iItemOutCount);
        void P2pGuiNextItemOutClear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.device_list, null);
        return rootView;
    }

    public void SetParentActivity(DeviceActionListener oParentActivity) {
        this.oParentActivity = oParentActivity;
    }

    /**
     * A new discovery starts from an empty peer list, so the host drops the peers of the last one.
     */
    public void onInitiateDiscovery() {
        peers.clear();
        if (oParentActivity != null)
            oParentActivity.P2pPeersAvailable(peers);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList peerList) {
        peers.clear();
        peers.addAll(peerList.getDeviceList());
        if (oParentActivity != null)
            oParentActivity.P2pPeersAvailable(peers);
    }

    /**
     * This device, as reported by WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.
     */
    public WifiP2pDevice getDevice() {
        return device;
    }

    public void updateThisDevice(WifiP2pDevice device) {
        this.device = device;
    }
}
