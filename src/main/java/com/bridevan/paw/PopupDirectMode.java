/*
 * Popup shown during Direct Mode setup, with a status panel holding Cancel and a failure panel
 * holding a second cancel button. The constructor registers itself as the DirectModeComm's views,
 * so that object can reach these public widgets later. Cancel starts disabled, and
 * GuiDisableCancelButton returns it to that state from any thread. A confirmed cancel stops
 * communication, releases the hotspot and then tells MainActivity the mode has disconnected.
 */
package com.bridevan.paw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopupDirectMode extends PopupWindow {
	private Context oContext;
	private Settings oSettings;
	private Util oUtil;
	private MainActivity oMainActivity	=	null;
	private DirectModeComm oDirectMode	=	null;

	public LinearLayout layoutDirectMode;
	public TextView txtDmFriendlyName;
	public TextView txtDmConnectPwd;
	public Button cmdCancel;
	public RelativeLayout layoutDmFail;
	public TextView lblDmFail;
	public Button cmdCancel2;

	@SuppressLint("SetTextI18n")
	public PopupDirectMode(Context context, Settings s, Util u, DirectModeComm d) {
		super(context);
		oContext = context;
        // The context must be a MainActivity; any other context throws ClassCastException here.
        oMainActivity = (MainActivity)context;
		oSettings = s;
		oUtil = u;
		oDirectMode = d;
		oDirectMode.views = PopupDirectMode.this;	// link popup win for later controlling

		View view = LayoutInflater.from(context).inflate(R.layout.activity_popup_direct_mode, null);
		setContentView(view);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable(null, ""));
		setOutsideTouchable(false);		// prevent click outside to close itself (PopupWindow)
		update();

		layoutDirectMode		=	view.findViewById(R.id.layoutDirectMode);
		txtDmFriendlyName		=	view.findViewById(R.id.txtDmFriendlyName);
		txtDmConnectPwd			=	view.findViewById(R.id.txtDmConnectPwd);
		cmdCancel				=	view.findViewById(R.id.cmdCancel);
		cmdCancel.setTextColor(oContext.getResources().getColor(R.color.colorStaCmdTextDisabled));	// set default state
		cmdCancel.setEnabled(false);
		cmdCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// AskConfirmCancel requires API 26 or newer, so on older devices tapping Cancel
				// does nothing.
				if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
					AskConfirmCancel();
				}
			}
		});

		layoutDmFail			=	view.findViewById(R.id.layoutDmFail);
		lblDmFail				=	view.findViewById(R.id.lblDmFail);
		cmdCancel2				=	view.findViewById(R.id.cmdCancel2);
		cmdCancel2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The failure panel's button goes straight to MainActivity's setup-fail handler,
				// with no confirmation dialog.
				oMainActivity.GuiDirectModeSetupFail();
			}
		});
	}

	//<editor-fold desc="Disable Cancel button">
	public void GuiDisableCancelButton()
	{
		// Posted to the UI thread so callers on other threads can use it.
		oMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cmdCancel.setTextColor(oContext.getResources().getColor(R.color.colorStaCmdTextDisabled));
				cmdCancel.setEnabled(false);
			}
		});
	}
	//</editor-fold>

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void AskConfirmCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(oContext);
		builder.setIcon(R.mipmap.ic_launcher);

		builder.setTitle("Confirm to stop Direct Mode connection?");
		builder.setMessage(Html.fromHtml("For security reason restricted by Android system, if Direct mode (app running as hotspot) is stopped, it can be run again when the app is restarted. Press OK to proceed."));

		builder.setCancelable(false);		// cannot press 'back' key
		builder.setPositiveButton(
				"Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Communication stops before the hotspot is released, and the GUI is
						// updated only after both.
						oDirectMode.stopCommunication();
						oDirectMode.releaseHotspot();
						oMainActivity.GuiDirectModeDisconnected();
					}
				});
		builder.setNegativeButton(
				"Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Declining only closes the dialog; Direct Mode keeps running.
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert.show();
	}
}
