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
 * Popup listing items through a FileEntries.PopupItemAdapter. Its only button ends the P2P
 * connection as well as closing the popup.
 */
public class ItemPickerPopup extends PopupWindow {
	private Context context;
	private AppSettings settings;
	private StorageFileHelper helper;
	private FileEntries.PopupItemAdapter adapter;
	private ListView listView;
	private Button closeButton;
	private ArrayList items;

	public ItemPickerPopup(Context context, AppSettings s, StorageFileHelper h, ArrayList i) {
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

		// The context must be a MainActivity, or this cast throws ClassCastException. The same
		// holds in the close handler below.
		adapter = new FileEntries.PopupItemAdapter((MainActivity)context, settings, helper, items);
		listView.setAdapter(adapter);

		closeButton = (Button) v.findViewById(R.id.cancelMenu);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity m=(MainActivity) context;

				// disconnect.
				m.onP2pDisconnectRequested();

				// and revert to default state only if SEND mode is active!!!
				if( m.connectMode == MainActivity.P2pConnectMode.MSA_P2P_CONNECT_MODE_SEND )
					m.resetState(false);

				// The popup is dismissed in every mode; only the reset depends on SEND mode.
				dismiss();
			}
		});
    }

	/**
	 * This only tells the adapter to redraw from its data. Callers change the list first, then
	 * call this.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
}
