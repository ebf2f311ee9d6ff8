package com.bridevan.paw;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.Date;

/**
 * Main screen for Station, Direct and P2P modes. It also takes Wi-Fi P2P channel callbacks and
 * device list actions.
 */
public class MainActivity extends AppCompatActivity implements WifiP2pManager.ChannelListener,
		DeviceListFragment.DeviceActionListener {

	/**
	 * Each popup opener checks for IDLE and sets its own state before showing the window. While
	 * the state is not IDLE, most buttons on this screen do nothing.
	 */
	public PopupState ePopupState = PopupState.IDLE;

	private ImageView icoPC = null;
	private ImageView icoDevice = null;
	private ImageView icoDevice2 = null;
	private ImageView icoConnectArrow = null;
	private ImageView icoItemsOut = null;
	private ImageView icoItemsIn = null;
	private ImageView icoItemsInBG = null;
	private ImageView icoItemsOutBG = null;
	private ImageView icoBgWatchFolders = null;
	private ImageView icoWatchFolders = null;
	private ImageView icoBgSyncFolders = null;
	private ImageView icoSyncFolders = null;
	private ImageView icoNextItem = null;
	private ImageView icoNextItemIsVideo = null;
	private ImageView icoNextItemIsFolderTx = null;
	private ImageView icoNextItemRemove = null;
	private ImageView icoNextItemRemoveBG = null;
	private ImageView icoBG1 = null;
	private ImageView icoBG2 = null;
	private ImageView icoBG3 = null;
	private ImageView icoBG4 = null;

	private LocalBroadcastManager bManager;

	private Button cmdMore;
	private Button cmdStartStop;

	private RelativeLayout layoutMain;
	private RelativeLayout layoutBottom;
	private LinearLayout layoutConnection;
	private LinearLayout layoutItemsInOutWatch;
	private LinearLayout layoutItemsOut;
	private LinearLayout layoutItemsIn;
	private LinearLayout layoutWatchFolders;
	private RelativeLayout layoutDevice;
	private RelativeLayout layoutP2pConnect;

	private TextView txtPawStatus;
	public TextView txtFailConnect;
	private TextView txtProfile;
	private ScrollView layoutMainScroll;
	private TextView txtNextAction;
	public TextView txtNextItemPath;
	private TextView txtNextItemSize;

	private TextView txtPerc;
	public TextView txtItemsOutCount;
	public TextView txtItemsInCount;
	private TextView txtWatchFoldersCount;
	private TextView txtSyncFoldersCount;

	// Station mode
	private TextView txtFriendlyName;
	private TextView txtStationID;
	private TextView txtIPAddressPort;

	// P2P mode
	private LinearLayout layoutP2pConnectButtons;
	private TextView txtP2pConnectHint;
	private TextView txtP2pConnectHint0;

	private LinearLayout layoutButtonsStation;
	private RelativeLayout layoutButtonsP2p;
	private Button cmdFiles;
	private Button cmdFolders;
	private Button cmdSendText;
	private Button cmdStaDmFilesFolders;

	private Button cmdP2pFileFolder;

	private View lineSelectStation = null;
	private View lineSelectP2P = null;

	public TextView lblStationID;
	private TextView lblStation;
	private TextView lblFriendlyName;
	private TextView lblItemsOutCount;
	private TextView lblItemsTobeSent;
	private TextView lblItemsReceived;
	private TextView lblWatchFolders;
	private TextView lblSyncFolders;

	public Settings				oSettings			= null;
	private PawFileManager		oPawFileManager		= null;
	private Util				oUtil				= null;
	private DirectModeComm		oDirectMode			= null;

	/**
	 * While true, the file, folder, text, send and receive handlers return without doing anything.
	 */
	public boolean 				bFirstTimeRun		= false;

	private PawItem 			oNextPawItem		= null;

	private PawDbTbItemsOut		oDbTbItemsOut		= null;
	private PawDbTbFolderTx		oDbTbFolderTx 		= null;

	private boolean bAppPermissionsGood = false;
	private boolean bAppPermissionsGoodLocation = false;

	private BroadcastReceiver bReceiver;
	private Thread tPollFileThread;
	private Boolean bExitPollFileThread;
	private ServiceConnection Mconnection;

	// Wi-Fi P2P
	private boolean bIsWifiP2pEnabled = false;
	/**
	 * P2P connection states with fixed integer codes 0 to 5.
	 */
	public enum MsaP2pState {
		MSA_P2P_STATE_DISCONNECTED(0),
		MSA_P2P_STATE_DISCOVERING(1),
		MSA_P2P_STATE_CONNECTING(2),
		MSA_P2P_STATE_CONNECTED(3),
		MSA_P2P_STATE_SENDING(4),
		MSA_P2P_STATE_RECEIVING(5),
		;
		private final int code;
		private MsaP2pState(int c) {
			code = c;
		}
		public int getCode() {
			return code;
		}
		public static MsaP2pState fromInt(int code) {
			for (MsaP2pState p : MsaP2pState.values()) {
				if (p.getCode() == code) {
					return p;
				}
			}
			// Any code outside 0 to 5 gives null, not an exception.
			return null;
		}
	}
	public MsaP2pState eMsaP2pState = MsaP2pState.MSA_P2P_STATE_DISCONNECTED;
	public MsaP2pConnectMode eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_NONE;

	/**
	 * Builds the main screen. Settings are loaded and cleaned only when permissions are good, and
	 * views are bound in every case. Whether the service is running decides the final state of the
	 * screen.
	 */
	private void StartMainActivity() {
		// Show app logo in the action bar
		ActionBar ab = this.getSupportActionBar();
		ab.setLogo(R.mipmap.ic_launcher);
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowHomeEnabled(true);
		// The screen stays on while this activity is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		bManager = LocalBroadcastManager.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.bridevan.paw.receive_broadcast");
		// Only broadcasts sent through LocalBroadcastManager in this process with this action
		// reach bReceiver. bReceiver has to be assigned before this runs.
		bManager.registerReceiver(bReceiver, intentFilter);

		oSettings.removeAllCacheFiles();

		if (bAppPermissionsGood) {
			if (!oSettings.CreateAppPubFolderIfNotExists()) {
				// fail to create default app public folder
				oUtil.ShowMsgBox("App permissions", "Fail to create app default public folder ["+oSettings.szDefaultDownloadFolderPath+"].\nPlease check app permissions and restart app.");
				// Clearing the flag skips all settings loading below and leaves Start disabled.
				// The method then ends right after the views are wired.
				bAppPermissionsGood = false;
			}
		}

		if (bAppPermissionsGood) {
			// check if this is first time run
			bFirstTimeRun = oSettings.IsFirstTimeRun();
			// The rename has to come before the existence check below, otherwise a config file
			// still under the old name would not be found.
			oSettings.RenameOldToNewPubCfgFileEncIfExist();
			if (bFirstTimeRun) {
				// A first run that finds the encrypted public config file is handled as an update.
				// Settings are rebuilt from that file and saved, and bFirstTimeRun is cleared so
				// the buttons work at once.
				if (oSettings.IsPubCfgFileEncExist()) {
					oSettings.CreateNew();
					oSettings.LoadSettingsFromPubCfgFileEnc();
					oSettings.SaveAll();
					bFirstTimeRun = false;
					oUtil.ShowMsgBox("Important note", "MobileSync App for Android is updated successfully. This is a major update and it must work with MobileSync Station for Windows v1.7.15.0 or above. Please check and update MobileSync Station for Windows to latest version.");
				} else {
					// In this branch bFirstTimeRun stays true, which keeps the file, folder, text,
					// send and receive handlers inert.
					oSettings.AddLog("PAW_MAIN", "First time run info box");
					oUtil.ShowFirstTimeRunMsgBox("First time run",
							"Thank you for using MobileSync App!<br/><br/>" +
									"MobileSync App supports Peer to Peer (P2P) mode and Station mode.<br/><br/>" +
									"In P2P mode, users can transfer files and folders between Android devices through <b>Wi-Fi Direct</b> without using mobile data or connecting to wireless access point nearby.<br/><br/>" +
									"In Station mode, by using <b>MobileSync Station for Windows</b>, users can manage Android phone(s) wirelessly within local network. It enables recent files management, fast file/folder transfer and notification mirroring of SMS, emails and social media app messages (like WhatsApp etc).<br/><br/>" +
									"Even if local network is not available (e.g. outdoor), use Direct Mode to transfer files and text between Windows pc and mobile devices.<br/><br/>" +
									"MobileSync Station for Windows is totally free for single device non-commercial use. Visit <u>http://www.vendor.example/product/</u> to download latest version of MobileSync Station for Windows.<br/>"
					);
				}
			} else {
				oSettings.CreateNew();
				// Load settings every time enter this page
				oSettings.ReloadAll();
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					CheckSettingsConnectParams(true);
				}
				bFirstTimeRun = false;
			}
			oSettings.DelAllOldDebugLogFile();

			oSettings.DbProcessScheduleRemoveFile();
			oSettings.DelUnusedFolderTxId();

			// Skipped for an empty path, so the cleanup never runs on an unset download folder.
			if (!oSettings.szDownloadFolderPath.equals(""))
				oSettings.DelAllTmpFileInTargetFolder(oSettings.szDownloadFolderPath);

			// Delete all p2p items
			oDbTbItemsOut = oSettings.oDbTbItemsOut;
			oDbTbItemsOut.deleteAllP2PItems();
			oDbTbFolderTx = oSettings.oDbTbFolderTx;
			oDbTbFolderTx.deleteAllP2PItems();

			// Created once. A later call of this method keeps the existing manager and its upload
			// folder info.
			if (oPawFileManager == null) {
				oPawFileManager = new PawFileManager(oSettings);
				oPawFileManager.AssignUploadFolderInfo();
			}
		}

		layoutMainScroll = (ScrollView) findViewById(R.id.layoutMainScroll);
		layoutConnection = (LinearLayout) findViewById(R.id.layoutConnection);
		layoutItemsInOutWatch = (LinearLayout) findViewById(R.id.layoutItemsInOutWatch);
		layoutP2pConnect = (RelativeLayout) findViewById(R.id.layoutP2pConnect);

		layoutP2pConnectButtons = (LinearLayout) findViewById(R.id.layoutP2pConnectButtons);

		layoutButtonsP2p = (RelativeLayout) findViewById(R.id.layoutButtonsP2p);
		layoutButtonsP2p.setVisibility(View.INVISIBLE);
		layoutButtonsStation = (LinearLayout) findViewById(R.id.layoutButtonsStation);

		layoutWatchFolders = (LinearLayout) findViewById(R.id.layoutWatchFolders);
		layoutItemsOut = (LinearLayout) findViewById(R.id.layoutItemsOut);
		layoutItemsIn = (LinearLayout) findViewById(R.id.layoutItemsIn);
		layoutDevice = (RelativeLayout) findViewById(R.id.layoutDevice);
		layoutBottom = (RelativeLayout) findViewById(R.id.layoutBottom);
		layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		icoPC = (ImageView) findViewById(R.id.icoPC);
		icoPC.setImageResource(R.drawable.pc_icon2);
		icoDevice = (ImageView) findViewById(R.id.icoDevice);
		icoDevice.setImageResource(R.drawable.mobile_icon_96x96);
		icoDevice2 = (ImageView) findViewById(R.id.icoDevice2);
		icoDevice2.setImageResource(R.drawable.mobile_icon_96x96);
		icoConnectArrow = (ImageView) findViewById(R.id.icoConnectArrow);
		icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
		icoItemsOutBG = (ImageView) findViewById(R.id.icoItemsOutBG);
		icoItemsInBG = (ImageView) findViewById(R.id.icoItemsInBG);

		icoItemsOut = (ImageView) findViewById(R.id.icoItemsOut);
		icoItemsOut.setImageResource(R.drawable.item_out_96x96);
		icoItemsIn = (ImageView) findViewById(R.id.icoItemsIn);
		icoItemsIn.setImageResource(R.drawable.item_in_96x96);
		icoWatchFolders = (ImageView) findViewById(R.id.icoWatchFolders);
		icoWatchFolders.setImageResource(R.drawable.watch_folder_128);
		icoSyncFolders = (ImageView) findViewById(R.id.icoSyncFolders);
		icoSyncFolders.setImageResource(R.drawable.folder_sync2a);

		icoBgWatchFolders = (ImageView) findViewById(R.id.icoBgWatchFolders);
		icoBgSyncFolders = (ImageView) findViewById(R.id.icoBgSyncFolders);

		lblStationID = (TextView) findViewById(R.id.lblStationID);
		lblFriendlyName = (TextView) findViewById(R.id.lblFriendlyName);
		lblItemsOutCount = (TextView) findViewById(R.id.lblItemsOutCount);
		lblItemsTobeSent = (TextView) findViewById(R.id.lblItemsTobeSent);
		lblItemsReceived = (TextView) findViewById(R.id.lblItemsReceived);
		lblWatchFolders = (TextView) findViewById(R.id.lblWatchFolders);
		lblSyncFolders = (TextView) findViewById(R.id.lblSyncFolders);
		lblStation = (TextView) findViewById(R.id.lblStation);

		txtPawStatus = (TextView) findViewById(R.id.txtStatus);
		txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
		txtPawStatus.setVisibility(View.VISIBLE);

		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		txtProfile = (TextView) findViewById(R.id.txtProfile);
		// iCurrentConnProfileId must be a valid index into aoConnProfile; the whole method indexes
		// it this way.
		txtProfile.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szProfileName);

		txtStationID = (TextView) findViewById(R.id.txtStationID);
		txtIPAddressPort = (TextView) findViewById(R.id.txtIPAddressPort);
		txtFriendlyName = (TextView) findViewById(R.id.txtFriendlyName);
		txtFriendlyName.setVisibility(View.VISIBLE);
		txtFriendlyName.setText(oSettings.szFriendlyName);
		// ID and IP profiles show their target; any other connect method is Direct mode.
		if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
			txtStationID.setText(oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId);
			txtStationID.setVisibility(View.VISIBLE);
			txtIPAddressPort.setVisibility(View.INVISIBLE);
		} else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
			txtIPAddressPort.setText("IP: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp + "\nPort: " + oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPort);
			txtStationID.setVisibility(View.INVISIBLE);
			txtIPAddressPort.setVisibility(View.VISIBLE);
		} else {
			txtStationID.setVisibility(View.VISIBLE);
			txtStationID.setText("Direct Mode");
			txtIPAddressPort.setVisibility(View.INVISIBLE);
		}

		txtPerc = (TextView) findViewById(R.id.txtPerc);
		txtPerc.setTextColor(Color.rgb(255, 255, 255));
		txtPerc.setVisibility(View.INVISIBLE);

		txtItemsOutCount = (TextView) findViewById(R.id.txtItemsOutCount);
		txtItemsInCount = (TextView) findViewById(R.id.txtItemsInCount);
		txtWatchFoldersCount = (TextView) findViewById(R.id.txtWatchFoldersCount);
		txtSyncFoldersCount = (TextView) findViewById(R.id.txtSyncFoldersCount);

		txtNextAction = (TextView) findViewById(R.id.lblNextAction);
		txtNextAction.setTextColor(Color.rgb(255, 255, 255));
		txtNextAction.setVisibility(View.INVISIBLE);
		txtNextItemPath = (TextView) findViewById(R.id.txtNextItemPath);
		txtNextItemPath.setVisibility(View.INVISIBLE);
		txtNextItemSize = (TextView) findViewById(R.id.txtNextItemSize);
		txtNextItemSize.setVisibility(View.INVISIBLE);

		txtFailConnect = (TextView) findViewById(R.id.txtFailConnect);
		txtFailConnect.setTextColor(Color.rgb(255, 255, 255));
		txtFailConnect.setVisibility(View.INVISIBLE);

		cmdMore = (Button) findViewById(R.id.cmdMore);
		cmdMore.setVisibility(View.INVISIBLE);

		txtP2pConnectHint = (TextView) findViewById(R.id.txtP2pConnectHint);
		txtP2pConnectHint0 = (TextView) findViewById(R.id.txtP2pConnectHint0);

		((Button) findViewById(R.id.cmdP2pConnectSend)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is cleared first so a result from an earlier tap is not reused. The
				// connect runs only if checkAndRequestPermissionsLocation set the flag during this
				// call.
				eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_SEND;
				bAppPermissionsGoodLocation = false;
				checkAndRequestPermissionsLocation();
				if (bAppPermissionsGoodLocation)
					P2pConnectSend();
			}
		});
		((Button) findViewById(R.id.cmdP2pConnectRecv)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				eP2pConnectMode = MsaP2pConnectMode.MSA_P2P_CONNECT_MODE_RECEIVE;
				bAppPermissionsGoodLocation = false;
				checkAndRequestPermissionsLocation();
				if (bAppPermissionsGoodLocation)
					P2pConnectReceive();
			}
		});


		cmdFiles = (Button) findViewById(R.id.cmdFiles);
		cmdFolders = (Button) findViewById(R.id.cmdFolders);
		cmdSendText = (Button) findViewById(R.id.cmdSendText);
		cmdStaDmFilesFolders = (Button) findViewById(R.id.cmdStaDmFilesFolders);

		cmdFiles.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				// The flag and the interrupt are both used: the interrupt also wakes the poll
				// thread if it is blocked in a sleep or wait.
				bExitPollFileThread = true;
				if (tPollFileThread != null) {
					tPollFileThread.interrupt();
				}
				startActivity(new Intent(MainActivity.this, ShowFolderTypeGridActivity.class));
			}
		});

		cmdFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				bExitPollFileThread = true;
				if (tPollFileThread != null) {
					tPollFileThread.interrupt();
				}
				startActivity(new Intent(MainActivity.this, SendFolderExplorerActivity.class));
			}
		});

		cmdSendText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				CreateQuickTextInputDialog();
			}
		});

		cmdStaDmFilesFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				if (bFirstTimeRun)
					return;
				// The state is set before the popup is shown, so a repeated tap returns at the
				// check above.
				ePopupState = PopupState.DM_FILE_EXPLORER;
				ShowDmSendFileExplorerPopupWindow();
			}
		});

		icoNextItem = (ImageView) findViewById(R.id.icoNextItem);
		icoNextItem.setVisibility(View.INVISIBLE);
		icoNextItemIsVideo = (ImageView) findViewById(R.id.icoIsVideo);
		icoNextItemIsVideo.setVisibility(View.INVISIBLE);
		icoNextItemIsFolderTx = (ImageView) findViewById(R.id.icoIsFolderTx);
		icoNextItemIsFolderTx.setVisibility(View.INVISIBLE);
		icoNextItemRemove = (ImageView) findViewById(R.id.icoNextItemRemove);
		icoNextItemRemove.setVisibility(View.INVISIBLE);
		icoNextItemRemove.setImageResource(R.drawable.cancel_32x32);
		icoNextItemRemoveBG = (ImageView) findViewById(R.id.icoNextItemRemoveBG);
		icoNextItemRemoveBG.setVisibility(View.INVISIBLE);

		icoBG1 = (ImageView) findViewById(R.id.icoBG1);
		icoBG2 = (ImageView) findViewById(R.id.icoBG2);
		icoBG3 = (ImageView) findViewById(R.id.icoBG3);
		icoBG3.setVisibility(View.INVISIBLE);
		icoBG4 = (ImageView) findViewById(R.id.icoBG4);

		lineSelectStation = (View)findViewById(R.id.lineSelectStation);
		lineSelectP2P = (View)findViewById(R.id.lineSelectP2P);

		Button cmdModeStation = (Button) findViewById(R.id.cmdModeStation);
		Button cmdModeP2P = (Button) findViewById(R.id.cmdModeP2P);
		cmdModeStation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					return;
				} else {
					// P2P mode
					if (eMsaP2pState != MsaP2pState.MSA_P2P_STATE_DISCONNECTED) {
						// Switching to Station mode is allowed only from
						// MSA_P2P_STATE_DISCONNECTED.
						Toast.makeText(MainActivity.this, "Please stop P2P connection before switching to Station mode", Toast.LENGTH_LONG).show();
					} else {
						oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
						oSettings.UpdateConnectMode();
						GuiGoStationMode(true);
					}
				}
			}
		});
		cmdModeP2P.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
					return;
				} else {
					// Station mode
					if (!txtPawStatus.getText().equals("Disconnected")) {
						Toast.makeText(MainActivity.this, "Please stop Station connection before switching to P2P mode", Toast.LENGTH_LONG).show();
					} else {
						if (isMyServiceRunning(MyService.class)) {
							Toast.makeText(MainActivity.this, "Please stop Station connection before switching to P2P mode", Toast.LENGTH_LONG).show();
						} else {
							oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_P2P;
							oSettings.UpdateConnectMode();
							GuiGoP2PMode();
						}
					}
				}
			}
		});

		cmdP2pFileFolder = (Button) findViewById(R.id.cmdP2pFileFolder);
		cmdP2pFileFolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.P2P_FILE_EXPLORER;
				ShowP2pSendFileExplorerPopupWindow();
			}
		});

		 cmdStartStop = (Button) findViewById(R.id.cmdStartStop);
		 cmdStartStop.setVisibility(View.VISIBLE);

		if (!bAppPermissionsGood)
			cmdStartStop.setEnabled(false);

		 cmdStartStop.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					if (ePopupState != PopupState.IDLE)
						return;
					// Leftover temp files in the download folder are removed on every Start or
					// Stop tap in Station mode.
					oSettings.DelAllTmpFileInTargetFolder(oSettings.szDownloadFolderPath);

					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID ||
						oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
						//
						//	Station mode
						//
						if (!isMyServiceRunning(MyService.class)) {
							// Sanity check
							boolean bNeedToFillInSettings = true;
							if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID){
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty()) {
									bNeedToFillInSettings = false;
									txtFailConnect.setText("Station ID is missing in Settings menu");
								}
							} else {
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty()) {
									bNeedToFillInSettings = false;
									txtFailConnect.setText("Station IP address is missing in Settings menu");
								}
							}
							if (oSettings.szFriendlyName.isEmpty()) {
								bNeedToFillInSettings = false;
								txtFailConnect.setText("Friendly Name is missing in Settings menu");
							}
							if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty()) {
								bNeedToFillInSettings = false;
								txtFailConnect.setText("Connect Password is missing in Settings menu");
							}
							if (bNeedToFillInSettings) {
								// The button is disabled while the service starts, so it cannot be
								// started twice. The connect method is copied for the service and
								// the config file saved before startService.
								cmdStartStop.setEnabled(false);
								cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
								txtFailConnect.setText("");
								icoNextItemRemove.setVisibility(View.INVISIBLE);
								icoNextItemRemoveBG.setVisibility(View.INVISIBLE);
								Glide.with(MainActivity.this).load(R.drawable.arrow_connecting).asGif().into(icoConnectArrow);
								oSettings.eStationConnectMethodForService = oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod;
								oSettings.UpdateConnectMethodForService();
								oSettings.SaveAllToPubCfgFileEnc();
								Intent intent = new Intent(MainActivity.this, MyService.class);
								// The service is both started and bound. Starting keeps it running
								// after this activity unbinds, and binding delivers the
								// Mconnection callbacks.
								startService(intent);
								bindService(intent, Mconnection, Context.BIND_AUTO_CREATE);
							}
						} else {
							// Disconnect
							cmdStartStop.setEnabled(false);
							if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
								cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
								if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID ||
									oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
									ThreadDoStopService();
								}
							}
						}
					} else {
						//
						// Direct mode
						//
						if (cmdStartStop.getText().equals("START")) {
							bAppPermissionsGoodLocation = false;
							checkAndRequestPermissionsLocation();
							if (bAppPermissionsGoodLocation)
								DirectModeStart();
						}
						else {
							AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
							alert.setIcon(R.mipmap.ic_launcher);
							alert.setTitle("Confirm to stop Direct Mode connection?");
							alert.setMessage(Html.fromHtml("For security reason restricted by Android system, if Direct mode (app running as hotspot) is stopped, it can be run again when the app is restarted. Press OK to proceed."));
							alert.setCancelable(false);
							alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int buttonId) {
											// Disconnect
											oDirectMode.Disconnect();
											GuiDirectModeDisconnected();
										}
									}
							);

							alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									}
							);
							AlertDialog dialog = alert.create();
							dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							dialog.show();
						}
					}
				} else {
					//
					// P2P Mode
					//
					if (bIsWifiP2pEnabled) {
						if (cmdStartStop.getText().equals("START")) {
							// From Lollipop on, discovery does not start unless location service
							// is on.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								boolean bIsLocationEnabled = oSettings.CheckAndShowAlertLocationServiceEnabled(0);
								if (!bIsLocationEnabled)
									return;
							}
							P2pDiscoveryStart();
						} else {
							// Stop
							icoBG2.setVisibility(View.VISIBLE);
							layoutP2pConnect.setVisibility(View.VISIBLE);
							layoutConnection.setVisibility(View.INVISIBLE);
							P2pStopAll();
						}
					} else {
						Toast.makeText(MainActivity.this, "Please turn on Wi-Fi.", Toast.LENGTH_LONG).show();
					}
				}
			 }
		 });

		cmdMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (ePopupState != PopupState.IDLE)
					return;
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					// Station mode
					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID)
						oUtil.ShowSettingsHelpMsgBox(0, 0, 0);
					else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP)
						oUtil.ShowSettingsHelpMsgBox(0, 0, 1);
					else
						oUtil.ShowSettingsHelpMsgBox(0, 0, 2);
				} else {
					// P2P Mode
					oUtil.ShowMsgBox("MobileSync App",
						"With Peer to Peer (P2P) transfer, you can send files and folders directly to your friend's Android device through <b>Wi-Fi Direct</b> without using mobile data or connecting to wireless access point nearby. Follow below steps to set up P2P connection and transfer files between two Android devices<br/><br/>"+
						"1. On your Android device, open MobileSync App and tap <b>P2P mode</b> tab on the bottom right.<br/><br/>"+
						"2. On <b>P2P mode</b> main screen, tab Send. The device is now discovering available device nearby.<br/><br/>"+
						"a. If you do not have a friendly name yet, follow the prompts to create one in Settings page.<br/><br/>"+
						"b. If Wi-Fi is turned off, the app will request you to turn on Wi-Fi.<br/><br/>"+
						"c. For Android 6.0 Marshmallow or above, Location service has to be turned on. Follow the instructions on the screen and enable Location service.<br/><br/>"+
						"3. Ask your friend to open MobileSync App, tap <b>P2P mode</b> tab and tab <b>Receive</b>.<br/><br/>"+
						"4. Wait a moment for your device to discover your friend's device. When your friend's device is found, a device list with the friendly name of your friend's device will appear on your device.<br/><br/>"+
						"5. Tap the friendly name of your friend's device and wait until connection is made. The connection status is now <b>Connected</b> on both devices.<br/><br/>"+
						"6. Now tab the Files & Folders button and select files and folders you want to send.<br/><br/>"+
						"7. All files and folders received will be stored at Receive folder and its path is <b>Internal Storage/MobileSync App</b>. Tab <b>Received</b> to open receive folder explorer."
					);
				}
			}
		});

		icoItemsOut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.READY_TO_SEND;
				ShowReadyToSendPopupWindow();
			}
		});
		lblItemsTobeSent.setText("Send");

		lblItemsTobeSent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.READY_TO_SEND;
				ShowReadyToSendPopupWindow();
			}
		});

		icoItemsIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.RECEIVED_FILE;
				ShowReceiveFolderPopupWindow();
			}
		});

		lblItemsReceived.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!bAppPermissionsGood)
					return;
				if (bFirstTimeRun)
					return;
				if (ePopupState != PopupState.IDLE)
					return;
				ePopupState = PopupState.RECEIVED_FILE;
				ShowReceiveFolderPopupWindow();
			}
		});

		txtWatchFoldersCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The count, icon, label and background all run the same watch folder action.
				WatchFolderGroupClick();
			}
		});
		icoWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		lblWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		icoBgWatchFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WatchFolderGroupClick();
			}
		});
		txtSyncFoldersCount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		icoSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		lblSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});
		icoBgSyncFolders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SyncFolderGroupClick();
			}
		});

		icoNextItemRemove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (oNextPawItem != null) {
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// Checked again because the field can be replaced between
									// showing the dialog and pressing Yes.
									if (oNextPawItem != null) {
										oDbTbItemsOut.delete(oNextPawItem.iId);
										// A file is deleted only for items whose path contains
										// "quicktext" and ends in ".txt", ignoring case. For any
										// other item only the list entry is removed.
										if (oNextPawItem.szFilePathOrText.toLowerCase().contains("quicktext")) {
											// Delete quick text file
											if (oNextPawItem.szFilePathOrText.toLowerCase().endsWith(".txt")) {
												oSettings.DelQuickTextFileInAppDir(oNextPawItem.szFilePathOrText, false);
											}
										}
									}
									GuiUpdateNextItem(false, true, true);
									// reset last create date of each upload folder to now
									Date dtNow = Util.GetNow(0);
									for (int iUploadFolderId=0; iUploadFolderId<oSettings.iUploadFolderPathCount; iUploadFolderId++) {
										oSettings.SetLongValue("alUploadFolderLastCreateDate"+String.valueOf(iUploadFolderId), dtNow.getTime());
										oSettings.alUploadFolderLastCreateDate.set(iUploadFolderId, dtNow.getTime());
									}
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									//No button clicked
									break;
							}
						}
					};
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					String szOptMsg = "";

					File sourceFile = new File(oNextPawItem.szFilePathOrText);
					boolean bIsQuickText = oUtil.IsQuickTextFile(sourceFile.getName());
					// The note about storage being untouched is shown only for real files, not for
					// quick text.
					if (!bIsQuickText)
						szOptMsg = "\n\nRemoving send list item will not affect the actual file in device storage.";
					builder.setMessage("Confirm to remove next item from send list?" + szOptMsg).setPositiveButton("Yes", dialogClickListener)
							.setNegativeButton("No", dialogClickListener).show();
				}
			}
		});

		GuiUpdateColor();

		// Without permissions the screen ends here with Start disabled and no service binding.
		if (!bAppPermissionsGood)
			return;

		// After a device boot with auto-start on, P2P mode is switched back to Station mode. If
		// the service is not running yet but the profile fields are filled, Start is disabled and
		// the method returns here. That skips the disconnected-state setup and the launch intent
		// handling below.
		if (oSettings.IsSystemJustBootUp() && oSettings.bStartServiceOnDeviceBoot) {
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P) {
				oSettings.eConnectMode = Settings.EConnectionMode.CONNECT_MODE_STATION;
				oSettings.UpdateConnectMode();
				GuiGoStationMode(false);
			}
			if (!isMyServiceRunning(MyService.class)) {
				// Sanity check
				if (!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.isEmpty() &&
					!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.isEmpty() &&
					!oSettings.szFriendlyName.isEmpty()	) {
					Toast.makeText(MainActivity.this, "Waiting for MobileSync App service startup", Toast.LENGTH_LONG).show();
					cmdStartStop.setEnabled(false);
					cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
					return;
				}
			}
		}

		if (!isMyServiceRunning(MyService.class)) {
			txtPawStatus.setTextColor(Color.rgb(255, 255, 255));
			txtPawStatus.setText("Disconnected");
			cmdStartStop.setText("START");
			cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
			icoConnectArrow.setImageResource(R.drawable.connect_arrow_fail);
			// The disabled colour is set first. The branches below switch to white only when they
			// enable the button.
			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
				cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorStaCmdTextDisabled));
			} else {
				// P2P mode
				cmdStartStop.setTextColor(MainActivity.this.getResources().getColor(R.color.colorP2pCmdTextDisabled));
			}
			if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_ID) {
				// Start is enabled only when the current profile is complete. By station ID, the
				// ID needs at least 6 characters and the password at least 4, so a 5-character ID
				// keeps the button disabled. By IP, the address must be non-empty and the password
				// at least 4. Direct mode needs only a friendly name.
				if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationId.length()>=6 && !oSettings.szFriendlyName.isEmpty() && oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.length()>=4) {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				} else {
					cmdStartStop.setEnabled(false);
				}
			} else if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_STATION_IP) {
				if (!oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szStationIp.isEmpty() && !oSettings.szFriendlyName.isEmpty() && oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].szPwd.length()>=4) {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				} else {
					cmdStartStop.setEnabled(false);
				}
			} else {
				// Direct mode
				if (oSettings.szFriendlyName.isEmpty()) {
					cmdStartStop.setEnabled(false);
				} else {
					cmdStartStop.setEnabled(true);
					cmdStartStop.setTextColor(Color.rgb(255, 255, 255));
				}
			}

			GuiUpdateNextItem(true, true, true);

			if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_P2P)
				GuiGoP2PMode();
			else
				GuiGoStationMode(false);
		} else {
			// The service is already running, so the screen rebinds through Mconnection and the
			// disconnected-state setup above is skipped.
			bindService(new Intent(this, MyService.class), Mconnection, Context.BIND_AUTO_CREATE);
		}

		// This runs last so the views and settings are in place, but it is not reached on a
		// permission failure or while waiting for the boot service.
		ProcessActionIntentIfThereIs(getIntent());
	}

}
