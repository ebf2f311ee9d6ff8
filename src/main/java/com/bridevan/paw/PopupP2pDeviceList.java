/*
 * Popup listing Wi-Fi P2P peer devices through ListAdapterPopupP2pDeviceList. The adapter receives
 * the same list object passed in, so callers change that list and then call
 * notifyAdaptorDataSetChanged to refresh the view. Cancel stops all P2P work in MainActivity
 * before dismissing.
 */
package com.bridevan.paw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.p2p.WifiP2pDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

public class PopupP2pDeviceList extends PopupWindow {
	private Context oContext;
	private Settings oSettings;
	private Util oUtil;
	private TextView	txtP2pMyDevice;
	private ListView lvwPeerDeviceList;
	private Button cmdCancel;

	private ListAdapterPopupP2pDeviceList oListAdapterPopupP2pDeviceList;

	private ArrayList<WifiP2pDevice> alP2pDeviceList;

	@SuppressLint("SetTextI18n")
	public PopupP2pDeviceList(Context context, Settings s, Util u, ArrayList<WifiP2pDevice> list) {
		super(context);
		oContext = context;
		oSettings = s;
		oUtil = u;
		alP2pDeviceList	=	list;

		View view = LayoutInflater.from(oContext).inflate(R.layout.activity_popup_p2p_device_list, null);
		setContentView(view);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable(null, ""));
		setOutsideTouchable(false);			//	prevent click outside to close itself (PopupWindow)
		update();

		// Peer device list view
		lvwPeerDeviceList	=	(ListView) view.findViewById(R.id.lvwPeerDeviceList);

		// use customized adapter for better display and feature control
		oListAdapterPopupP2pDeviceList = new ListAdapterPopupP2pDeviceList(((MainActivity) oContext), oSettings, oUtil, alP2pDeviceList);
		lvwPeerDeviceList.setAdapter(oListAdapterPopupP2pDeviceList);

		cmdCancel = (Button)view.findViewById(R.id.cmdCancel);
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// close popup share and p2p room if needed
				MainActivity oMainActivity = ((MainActivity) oContext);
				// All P2P work stops first; CloseP2pDeviceListPopupWindow(false) is called only in
				// send mode, while dismiss runs in every mode.
				oMainActivity.P2pStopAll();
				if(oMainActivity.eP2pConnectMode == MainActivity.MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND) {  // only in share&send mode
					oMainActivity.CloseP2pDeviceListPopupWindow(false);
				}

				dismiss();
			}
		});
	}

	/**
	 * Call on the UI thread after changing alP2pDeviceList, since the adapter reads that same
	 * list.
	 */
	public void notifyAdaptorDataSetChanged() {
		oListAdapterPopupP2pDeviceList.notifyDataSetChanged();
	}

}
