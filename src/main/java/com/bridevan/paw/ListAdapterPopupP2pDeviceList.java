/*
 * Lists discovered Wi-Fi P2P peers by device name, one row per WifiP2pDevice in alP2pDeviceList.
 * Tapping a row builds a WifiP2pConfig from that peer's address with push-button WPS setup. It
 * then asks MainActivity to connect and closes the device-list popup through MainActivity.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.graphics.Color;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterPopupP2pDeviceList extends ArrayAdapter<String> {

    //---member variables---
    private final Activity oContext;
    private final Settings oSettings;
    private final Util oUtil;
    private ArrayList<WifiP2pDevice> alP2pDeviceList = null;

    //---constructor---
    public ListAdapterPopupP2pDeviceList(Activity context, Settings settings, Util util, ArrayList<WifiP2pDevice> alDeviceList) {

        super(context, R.layout.p2p_device_list_item);
        this.oContext = context;
        oSettings = settings;
        oUtil = util;
        alP2pDeviceList = alDeviceList;
    }

    @Override
    public int getCount() {
        // The count comes from the device list passed in, not from the base adapter's String
        // items.
        return alP2pDeviceList.size();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        //---inflate the row with the owning activity's inflater---
        LayoutInflater inflater = oContext.getLayoutInflater();
        // A fresh row is inflated for every position; the recycled view argument is not used.
        View rowView = inflater.inflate(R.layout.p2p_device_list_item, null, true);

        TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);
        txtPath.setText(alP2pDeviceList.get(position).deviceName);
        txtPath.setTextColor(Color.rgb(255, 255, 255));
        txtPath.setTextSize(28);

        ImageView icoFile = (ImageView) rowView.findViewById(R.id.iconfile);
        icoFile.setVisibility(View.VISIBLE);
        ImageView icoVideo = (ImageView) rowView.findViewById(R.id.iconIsVideo);
        // The video badge in this layout is set to GONE, so it takes no space in a device row.
        icoVideo.setVisibility(View.GONE);

        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // The adapter must be created with a MainActivity as its context, otherwise this
                // cast throws ClassCastException on the first tap.
                MainActivity mainActivity = (MainActivity) oContext;

                WifiP2pConfig config = new WifiP2pConfig();
                config.deviceAddress = alP2pDeviceList.get(position).deviceAddress;
                // PBC selects push-button WPS, so the connection is set up without entering a PIN.
                config.wps.setup = WpsInfo.PBC;

                // The connection is requested before the popup closes, using the device and the
                // config built just above.
                mainActivity.connect(alP2pDeviceList.get(position), config);
                mainActivity.CloseP2pDeviceListPopupWindow(true);
            }
        });

        return rowView;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
