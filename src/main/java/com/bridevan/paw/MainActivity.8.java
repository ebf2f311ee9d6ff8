package com.bridevan.paw;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener {

	/**
	 * Each constant carries a fixed integer code. fromInt looks states up by that code, not by
	 * ordinal, so codes must stay unique.
	 */
	public enum PopupState
	{
		IDLE(0),
		READY_TO_SEND(1),
		RECEIVED_FILE(2),
		RECEIVED_QUICK_TEXT(3),
		QUICK_TEXT_INPUT(4),
		WATCH_FOLDER(5),
		P2P_DEVICE_LIST(6),
		P2P_FILE_EXPLORER(7),
		DM_CONNECT(8),
		DM_FILE_EXPLORER(9),
		SYNC_FOLDER(10);

		private final int code;
		PopupState(int code){
			this.code = code;
		}
		public int getCode(){ return code; }
		/**
		 * Scans all constants for a matching code and returns null when none matches, so callers
		 * must handle null for unknown values.
		 */
		public static PopupState fromInt(int i) {
			for (PopupState b : PopupState.values()) {
				if (b.getCode() == i) { return b; }
			}
			return null;
		}
	};

	/**
	 * Same code-based lookup as PopupState. fromInt returns null for an unknown code.
	 */
	public enum MsaP2pState {
		MSA_P2P_STATE_DISCONNECTED(0),   // P2P & File transfer are closed
		MSA_P2P_STATE_DISCOVERING(1),    // Discovering p2p device
		MSA_P2P_STATE_CONNECTING(2),     // Connecting to p2p device
		MSA_P2P_STATE_CONNECTED(3),      // P2P & File transfer are opened
		MSA_P2P_STATE_SENDING(4),        // Sending item
		MSA_P2P_STATE_RECEIVING(5);       // Receiving item

		private final int code;
		MsaP2pState(int code){
			this.code = code;
		}
		public int getCode(){ return code; }
		public static MsaP2pState fromInt(int i) {
			for (MsaP2pState b : MsaP2pState.values()) {
				if (b.getCode() == i) { return b; }
			}
			return null;
		}
	};

	/**
	 * Any value other than IDLE makes onOptionsItemSelected swallow menu clicks, so every popup
	 * path must set this back to IDLE when it closes.
	 */
	public PopupState ePopupState = PopupState.IDLE;

	private ImageView icoConnectArrow = null;
	private ImageView icoItemsOut = null;
	private ImageView icoNextItem = null;
	private ImageView icoNextItemIsVideo = null;
	private ImageView icoNextItemIsFolderTx = null;
	private ImageView icoNextItemRemove = null;
	private ImageView icoNextItemRemoveBG = null;
	private ImageView icoBG3 = null;
	private TextView txtPawStatus = null;
	private Button cmdStartStop = null;
	private TextView txtPerc = null;
	public TextView txtFailConnect = null;
	private TextView txtNextAction = null;
	public TextView txtNextItemPath = null;
	private TextView txtNextItemSize = null;
	private Button cmdMore = null;

	private MyService myService = null;

	public Settings oSettings = null;
	private PawFileManager oPawFileManager = null;
	private Util oUtil = null;
	private DirectModeComm oDirectMode = null;

	public PopupDirectMode oPopupDirectMode = null;

	private boolean isBind = false;

	int versionCode = 79;
	String versionName = "2.19";

	public boolean bFirstTimeRun = false;

	private PawItem oNextPawItem = null;
	private PawDbTbItemsOut oDbTbItemsOut = null;
	private PawDbTbFolderTx oDbTbFolderTx = null;

	private String szStopServiceTextCode = "";

	private boolean bAppPermissionsGood = false;

	private String szLastTxRxPerc = "";

	public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;

	private ArrayList<PawItem> alPawItemList = null;
	private ListAdapterReadyToSend oListAdapterReadyToSend = null;
	public Button cmdItemsReadyToSend = null;

	private Thread tMediaStoreScannerThread;
	private Thread tPollFileThread;
	private Boolean bExitPollFileThread;

	private ServiceConnection Mconnection;

	/**
	 * Does nothing on first run. Any earlier DirectModeComm has its sockets closed before a new
	 * one is built, so two instances never hold sockets at once.
	 */
	private void ShowDirectModeWindow() {
		if (bFirstTimeRun) {return;}
		if (oDirectMode != null) {
			oDirectMode.CloseAllSocket();
			oDirectMode = null;
		}

		ePopupState = PopupState.DM_CONNECT;
		oDirectMode = new DirectModeComm(MainActivity.this, oSettings, oUtil, oPawFileManager);
		oPopupDirectMode = new PopupDirectMode(MainActivity.this, oSettings, oUtil, oDirectMode);

		try {
			final WeakReference<Activity> weakActivity = new WeakReference<>(MainActivity.this);
			// The popup is anchored to icoItemsOut, and the hotspot is turned on only while the
			// activity is not finishing. Any failure here is silently ignored.
			if (weakActivity.get() != null && !weakActivity.get().isFinishing()) {
				oPopupDirectMode.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
				oDirectMode.TurnOnHotspot();
			}
		} catch (Exception e) {}
	}

	/**
	 * Order matters: the main thread is told to stop, the service is stopped, the connection is
	 * unbound only if bound, and then up to 3000 ms is spent waiting for the thread to exit. Only
	 * after that is the file poller restarted.
	 */
	private void DoStopService(final String szStopServiceTextCode_) {
		// Kept in a field because the delayed UI reset reads it about 1 s later. A second call
		// within that second replaces the message shown.
		szStopServiceTextCode = szStopServiceTextCode_;

		if (myService != null) {
			myService.stopMainThread();
		}

		try {
			stopService(new Intent(MainActivity.this, MyService.class));
		} catch(Exception e) {}

		if (isBind) {
			unbindService(Mconnection);
		}
		isBind = false;

		if (myService != null) {
			myService.WaitForServiceMainThreadExit(3000);
		}

		// Restart watch file thread
		CreateFilePollerAndObserver();

		// Reset main form
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The form is reset about 1 s after the stop sequence, on the UI thread.
					Thread.sleep(1000);
				} catch (InterruptedException ie) {}

				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						boolean bHasNextItemToSend = false;

						txtPawStatus.setTextColor(Color.rgb(255,255,255));
						txtPawStatus.setText("Disconnected");
						cmdStartStop.setText("START");
						cmdStartStop.setTextColor(Color.rgb(255,255,255));
						cmdStartStop.setEnabled(true);
						icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);

						txtPerc.setText("");
						txtPerc.setVisibility(View.INVISIBLE);
						szLastTxRxPerc = "";

						if (isReceiving()) {
							GuiUpdateNextItem(false, true, true);
						}

						// An empty code means a normal stop, and only then are pending outgoing
						// items checked. With an error code, the next-item area is cleared and
						// only the error text is kept. Unknown codes leave txtFailConnect as it
						// was.
						if (szStopServiceTextCode.equals("")) {
							txtFailConnect.setText("");
							txtFailConnect.setVisibility(View.INVISIBLE);

							if (oDbTbItemsOut.getRecordCount(true)>0) {
								bHasNextItemToSend = true;
							}
						} else {
							if (szStopServiceTextCode.equals("wrong_station_id") || szStopServiceTextCode.equals("wrong_station_pwd")) {
								txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
								txtFailConnect.setText("Incorrect Station ID or Connect Password");
								txtFailConnect.setVisibility(View.VISIBLE);
							} else if (szStopServiceTextCode.equals("station_expired")) {
								txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
								txtFailConnect.setText("We are sorry that only one mobile device is supported when running MobileSync Station for Windows in Free version.");
								txtFailConnect.setVisibility(View.VISIBLE);
							}
						}

						if (bHasNextItemToSend) {
							icoNextItemRemove.setVisibility(View.VISIBLE);
							icoNextItemRemoveBG.setVisibility(View.VISIBLE);
							icoBG3.setVisibility(View.VISIBLE);

							if (cmdMore.getVisibility() == View.VISIBLE) {
								txtFailConnect.setVisibility(View.INVISIBLE);
								cmdMore.setVisibility(View.INVISIBLE);
							}

							icoNextItem.setVisibility(View.VISIBLE);
							if (oNextPawItem != null) {
								if (oUtil.IsVideoFile(oNextPawItem.szFilePathOrText)) {
									icoNextItemIsVideo.setVisibility(View.VISIBLE);
								} else {
									icoNextItemIsVideo.setVisibility(View.INVISIBLE);
								}

								// A value of -1 or less means the item is not part of a folder
								// transfer.
								if (oNextPawItem.iFolderTransferId > -1) {
									icoNextItemIsFolderTx.setVisibility(View.VISIBLE);
								} else {
									icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
								}
							} else {
								icoNextItemIsVideo.setVisibility(View.INVISIBLE);
								icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
							}
							txtNextAction.setVisibility(View.VISIBLE);
							txtNextItemPath.setVisibility(View.VISIBLE);
							txtNextItemSize.setVisibility(View.VISIBLE);

							GuiUpdateNextItem(false, true, true);
						} else {
							GuiClearNextItem();
							if (szStopServiceTextCode.equals("")) {
								cmdMore.setVisibility(View.INVISIBLE);
							}
						}

					}
				});
			}
		}).start();
	}

	/**
	 * Receiving is inferred from the visible action label containing "receive", which
	 * GuiShowNextRecvItem sets to "Receive item". Changing that label text changes this result.
	 */
	public boolean isReceiving() {
		if (txtNextAction != null) {
			if (txtNextAction.getVisibility() == View.VISIBLE) {
				return txtNextAction.getText().toString().toLowerCase().contains("receive");
			}
		}
		return false;
	}

	/**
	 * Pass true for the disconnected view and false for the connected view. With true, it returns
	 * at once when the service is not running.
	 */
	public void ShowFailConnectToStationMsg(Boolean bForceShow) {
		//
		// function could be called frequent, so check does service running before continue
		//

		if (bForceShow) {
			if (isMyServiceRunning(MyService.class) == false) {return;}
		}

		if (bForceShow) {
			// Show that this device is not connected to Station
			txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
			txtFailConnect.setText("My device \"" + oSettings.szFriendlyName + "\" will establish connection to target MobileSync Station over Wi-Fi when they are in same network.");
			GuiClearNextItem();
			txtFailConnect.setVisibility(View.VISIBLE);
			cmdMore.setVisibility(View.VISIBLE);
			txtPawStatus.setTextColor(Color.rgb(255,255,255));

			if (myService == null) {
				if (isMyServiceRunning(MyService.class)) {
					bindService(new Intent(MainActivity.this, MyService.class), Mconnection, Context.BIND_AUTO_CREATE);
				}
			} else {
				// While connecting, it returns early so the animated arrow is not replaced by the
				// fail arrow set further down.
				if (myService.eAppConnectionStatus == MyService.EPAW_APP_CONNECTION_STATUS.CONNECTING.getValue()) {
					txtPawStatus.setText("Connecting");

					try {
						Glide.with(MainActivity.this).load(R.drawable.arrow_connecting).asGif().into(icoConnectArrow);
					} catch (Exception e) {
					}
					return;
				} else if (myService.eAppConnectionStatus == MyService.EPAW_APP_CONNECTION_STATUS.NO_WIFI.getValue()) {
					txtPawStatus.setText("Wi-Fi off");
					icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
				}
			}

			icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
		} else {
			// Show that this device has connected to Station & ready to transfer item
			txtPawStatus.setText("Connected");

			if (ePopupState == PopupState.READY_TO_SEND) {
				if (oListAdapterReadyToSend != null) {
					oListAdapterReadyToSend.ConnectionInRange();
				}
			}

			txtPawStatus.setTextColor(Color.rgb(255,255,255));
			icoConnectArrow.setImageResource(R.drawable.connect_arrow_ok);
			cmdStartStop.setText("STOP");
			cmdStartStop.setTextColor(Color.rgb(255,255,255));
			cmdStartStop.setEnabled(true);
			txtFailConnect.setVisibility(View.INVISIBLE);
			cmdMore.setVisibility(View.INVISIBLE);
			// Refreshes the next-item row through ThreadRunGuiUpdateNextItem rather than calling
			// GuiUpdateNextItem directly.
			ThreadRunGuiUpdateNextItem(false, true, false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Shows the receive row. The remove icons are hidden because an incoming item cannot be
	 * removed from the queue.
	 */
	public void GuiShowNextRecvItem(String szItemPathText, String szItemSizeText, String szPercText) {
		txtNextAction.setText("Receive item");
		txtNextAction.setVisibility(View.VISIBLE);
		txtNextItemPath.setText(szItemPathText);
		txtNextItemPath.setVisibility(View.VISIBLE);
		txtNextItemSize.setText(szItemSizeText);
		txtNextItemSize.setVisibility(View.VISIBLE);
		txtPerc.setText(szPercText);
		txtPerc.setVisibility(View.VISIBLE);

		icoNextItem.setImageResource(R.drawable.download_48x48);
		icoNextItem.setVisibility(View.VISIBLE);

		icoNextItemIsVideo.setVisibility(View.INVISIBLE);

		icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);

		icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
		icoNextItemRemove.setVisibility(View.INVISIBLE);
		icoBG3.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() != R.id.mnu_info) {
			// Just after boot, when station ID, password and friendly name are all set but the
			// service has not started yet, every item except Info is swallowed with a toast.
			if (oSettings.IsSystemJustBootUp() && (isMyServiceRunning(MyService.class) == false)) {
				if ((oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty() == false) &&
						(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty() == false) &&
						(oSettings.szFriendlyName.isEmpty() == false)) {
					Toast.makeText(MainActivity.this, "Waiting for MobileSync App service startup", Toast.LENGTH_LONG).show();
					return true;
				}
			}
		}

		// Menu actions are ignored while any popup state is active.
		if (ePopupState != MainActivity.PopupState.IDLE) {
			return true;
		}

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.mnu_info) {
			oUtil.ShowMsgBox("MobileSync App", "<BR/><small>Version " + versionName + "." + String.valueOf(versionCode) +
					"<BR/><BR/>" +
					"MobileSync App is designed for automated files, folders and text transfer between Android device and Windows pc. " +
					"It also supports files and folders transfer between two Android devices.<BR/><BR/>" +
					"To connect to Windows PC, download and install <Strong>MobileSync Station for Windows</Strong> v1.7.15.0 (or above) from below link.<BR/><BR/>" +
					"<a href=\"http://www.downloads.example/product/\">http://www.downloads.example/product</a><BR/><BR/>" +
					"2020 Sample Works<BR/>" +
					"All rights reserved.</small>");

			return true;
		} else if (id == R.id.mnu_settings) {
			// Settings stays locked until app permissions have been confirmed.
			if (bAppPermissionsGood == false) {
				return true;
			}

			// Settings may open only when the active connection for the current mode (Direct Mode,
			// station service, or P2P) is stopped.
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
					if (oDirectMode != null) {
						if (oDirectMode.eDmState != DirectModeComm.DmConnectState.DM_DISCONNECTED) {
							Toast.makeText(MainActivity.this, "Please stop Direct Mode connection before entering Settings page.", Toast.LENGTH_LONG).show();
							return true;
						}
					}
				} else {
					if (isMyServiceRunning(MyService.class)) {
						Toast.makeText(MainActivity.this, "Please stop Station connection before entering Settings page.", Toast.LENGTH_LONG).show();
						return true;
					}
				}
			} else {
				// CONNECT_MODE_P2P
				if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
					Toast.makeText(MainActivity.this, "Please stop P2P connection before entering Settings page.", Toast.LENGTH_LONG).show();
					return true;
				}
			}

			// The flag stops both poller loops. interrupt only wakes tPollFileThread. The scanner
			// thread notices the flag after its current 10 s sleep.
			bExitPollFileThread = true;
			if (tPollFileThread != null) {
				tPollFileThread.interrupt();
			}

			Intent i = new Intent(MainActivity.this, SettingsActivity.class);
			startActivity(i);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drops queued items whose file no longer exists, and folder jobs whose path is missing or not
	 * a directory. The table and filter used depend on the connect mode. Any exception ends the
	 * sweep and leaves the remaining entries untouched.
	 */
	public void CheckSendListFileExist() {
		try {
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				PawItem oPawItem;
				// The count is taken once before the loop, so entries added during the sweep are
				// not visited.
				int iCount = oDbTbItemsOut.getRecordCount(true);
				for (int i = 0; i < iCount; i++) {
					oPawItem = oDbTbItemsOut.getNextRecord(false);
					if (oPawItem != null) {
						File dbgFile = new File(oPawItem.szFilePathOrText);
						if (!dbgFile.exists()) {
							oDbTbItemsOut.delete(oPawItem.iId);
						}
					}
				}

				PawFolderTxItem oPawFolderItem;
				iCount = oDbTbFolderTx.getRecordCount(false);
				for (int i = 0; i < iCount; i++) {
					oPawFolderItem = oDbTbFolderTx.getNextRecord(false);
					if (oPawFolderItem != null) {
						File dbgFolder = new File(oPawFolderItem.szFolderPath);
						if (!dbgFolder.isDirectory() || !dbgFolder.exists()) {
							oDbTbFolderTx.delete(oPawFolderItem.iId);
						}
					}
				}
			} else {
				PawItem oPawItem;
				int iCount = oDbTbItemsOut.getRecordCountP2p(true);
				for (int i = 0; i < iCount; i++) {
					oPawItem = oDbTbItemsOut.getNextRecord(true);
					if (oPawItem != null) {
						File dbgFile = new File(oPawItem.szFilePathOrText);
						if (!dbgFile.exists()) {
							oDbTbItemsOut.delete(oPawItem.iId);
						}
					}
				}

				PawFolderTxItem oPawFolderItem;
				iCount = oDbTbFolderTx.getRecordCount(true);
				for (int i = 0; i < iCount; i++) {
					oPawFolderItem = oDbTbFolderTx.getNextRecord(true);
					if (oPawFolderItem != null) {
						File dbgFolder = new File(oPawFolderItem.szFolderPath);
						if (!dbgFolder.isDirectory() || !dbgFolder.exists()) {
							oDbTbFolderTx.delete(oPawFolderItem.iId);
						}
					}
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * The popup state becomes QUICK_TEXT_INPUT before the dialog shows. The dialog cannot be
	 * cancelled by Back or an outside touch, so only Ok or Cancel resets the state to IDLE.
	 */
	private void CreateQuickTextInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		final EditText txtQuickText = new EditText(MainActivity.this);
		txtQuickText.setSingleLine(false);
		txtQuickText.setMinLines(5);
		txtQuickText.setMovementMethod(new ScrollingMovementMethod());
		txtQuickText.setVerticalScrollBarEnabled(true);
		builder.setView(txtQuickText);
		builder.setIcon(R.mipmap.ic_launcher);
		if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
		{
			builder.setTitle("Send quick text to MobileSync Station:");
		} else {
			builder.setTitle("Send quick text to peer device:");
		}
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String szQuickText = txtQuickText.getText().toString().trim();
				// Text that is empty after trimming queues nothing, but the state is still reset.
				if (szQuickText.equals("") == false) {
					// The file name is built from a timestamp, so each send creates a separate
					// file.
					String szQuickTextFile = "mobilesync_quicktext_" + oUtil.GetNowDateTimeString(0) + ".txt";
					String szTextFullPath = oSettings.CreateNewQuickTextFile(szQuickTextFile, szQuickText);
					PawItem oNewItem = AddNewShareTextItemToDb(szTextFullPath);
					if (oNewItem != null) { // safe check
						GuiUpdateNextItem(false, true, true);

						if ((ePopupState == PopupState.READY_TO_SEND) && (alPawItemList != null)) {
							if (oListAdapterReadyToSend != null) {
								oListAdapterReadyToSend.add(oNewItem);
							}

							if (cmdItemsReadyToSend != null) {
								// The badge counts queued items plus folder jobs. For example, 3
								// items and 2 folders show "Send (5)" with "Send" underlined.
								int iItemsToSendCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
								cmdItemsReadyToSend.setText(
										Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iItemsToSendCount) + ")</small>")
								);
							}
						}
					}
				}

				ePopupState = PopupState.IDLE;
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ePopupState = PopupState.IDLE;
				dialog.cancel();
			}
		});

		ePopupState = PopupState.QUICK_TEXT_INPUT;
		AlertDialog alert01 = builder.create();
		// Opens the soft keyboard together with the dialog.
		alert01.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alert01.show();
	}

	/**
	 * Matches by fully qualified class name against running services. Any exception counts as not
	 * running.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * True only when the active network is Wi-Fi. Mobile data, any other type, or no active
	 * network all return false.
	 */
	public final boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getActiveNetworkInfo();

		if (wifiNetwork != null) {
			if (wifiNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				return true; // wifi is running
			}
			if (wifiNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				// mobile data
			}
		}
		return false;
	}

	/**
	 * Not started when no upload folders are configured.
	 */
	private void CreateMediaStoreScannerThread() {
		if (oSettings.iUploadFolderPathCount <= 0) {return;}

		tMediaStoreScannerThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Checks the exit flag before each pass and before each folder, and sleeps 10 s
				// between passes. An interrupt only cuts that sleep short.
				while (!bExitPollFileThread) {
					// Check upload folders
					String szFolderPath;
					File oFolderPath;
					for (int i = 0; i < oSettings.iUploadFolderPathCount; i++) {
						if (bExitPollFileThread) {break;}

						// Folders disabled in settings are skipped.
						if (oSettings.alUploadFolderIsEnabled.get(i) == true) {
							szFolderPath = oSettings.alUploadFolderPath.get(i);
							oFolderPath = new File(szFolderPath);
							if (oFolderPath.exists()) {

							}
						}
					}

					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {}
				}
			}
		});
		tMediaStoreScannerThread.start();
	}

}
