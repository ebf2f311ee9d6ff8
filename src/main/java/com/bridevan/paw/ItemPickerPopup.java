/*
 * Builds a wrap-content popup that shows the caller's items through an adapter. Its close button
 * stops P2P on the host activity before it dismisses the popup. The constructor casts its context
 * to MainActivity, both to build the adapter and inside the click handler, so it only works when
 * created from that activity. refresh() lets the caller redraw the list after changing its
 * contents.
 */
package com.bridevan.paw;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;

/**
 * Popup listing items through a ListAdapterPopupP2pDeviceList. Its only button ends the P2P
 * connection as well as closing the popup.
 */
public class ItemPickerPopup extends PopupWindow {
	private Context context;
	private Settings settings;
	private StorageFileHelper helper;
	private ListAdapterPopupP2pDeviceList adapter;
	private ListView listView;
	private Button closeButton;
	/**
	 * Holds the same list object the caller passed in, and the same object is handed to the
	 * adapter.
	 */
	private ArrayList items;

	public ItemPickerPopup(Context context, Settings s, StorageFileHelper h, ArrayList i) {
        super(context);
		this.context=context;
		settings=s;
		helper=h;
		items=i;

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_item_picker, null);
		setContentView(v);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable(null, ""));
		setOutsideTouchable(false);
		update();

		listView = (ListView) v.findViewById(R.id.item_list);

		adapter = new ListAdapterPopupP2pDeviceList((MainActivity)context, settings, settings.oUtil, items);
		listView.setAdapter(adapter);

		closeButton = (Button) v.findViewById(R.id.cancelMenu);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same cast as in the constructor: any context other than MainActivity fails here
				// with a ClassCastException.
				MainActivity m=(MainActivity) context;

				// disconnect.
				m.P2pStopAll();

				// and revert to default state only if SEND mode is active!!!
				if( m.eP2pConnectMode == MainActivity.MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND )
					m.CloseP2pDeviceListPopupWindow(false);

				// The popup is dismissed in every mode; only the revert to the default state is
				// limited to SEND mode.
				dismiss();
			}
		});
    }

	/**
	 * Asks the list to redraw from its adapter, with no new list taken here, so callers change the
	 * list they passed in and then call this.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
}
