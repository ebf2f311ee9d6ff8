/*
 * Runs one of several batch jobs off the UI thread, usually behind a modal ProgressDialog. The
 * constructor used decides the job: each constructor sets one owner field, and onPreExecute,
 * doInBackground and onPostExecute test those fields in the same order to pick their branch. The
 * queueing branches walk checked list items, selected grid items or shared URIs and record them
 * through Settings or MainActivity as outgoing items. The move branches copy files or folder trees
 * to a destination folder and delete each source only after its copy succeeds, using DocumentFile
 * and the tree Uri on removable storage or plain File calls elsewhere. Counters, the cancel flag
 * and the dialog are fields shared between the worker thread and Runnables posted to the UI
 * thread.
 */
package com.bridevan.paw;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.documentfile.provider.DocumentFile;
import android.text.Html;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The AsyncTask takes no parameters and returns no result, so all input arrives through the
 * constructor and all outcome is reported through fields such as bSuccess and calls on the owner.
 */
public class SendMultiBackgroundTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Owner references. Each constructor sets exactly one of them. The lifecycle methods check
	 * them in the order MainActivity, grid, file explorer, folder explorer, apps, move and
	 * service, and the first non-null one chooses the branch.
	 */
	private MainActivity oMainActivity = null;
	private ShowFolderItemsGridActivity oShowFolderItemsGridActivity = null;
	private ShowAppsItemsActivity oShowAppsItemsActivity = null;	
	private SendFileExplorerActivity oSendFileExplorerActivity = null;
	private SendFolderExplorerActivity oSendFolderExplorerActivity = null;	
	private MyService oService = null;
	private MoveItemsExplorerActivity oMoveItemsExplorerActivity = null;
	/**
	 * Destination folder for both move branches. It must be an existing directory, or
	 * doInBackground returns before moving anything.
	 */
	private String szMoveItemsDestPath = "";
	/**
	 * Used only by the service branch, as the display name of every document it creates.
	 */
	private String szDestFileName = "";
	/**
	 * Document tree granted for removable storage. When the destination is on removable storage
	 * and this is null, both move branches return without copying.
	 */
	private Uri treeUri = null;
	
	private ArrayList<PawItem> alFolderItems;
	private ArrayList<String> alSelectedItemPath;
	private ArrayList<Uri> alImageUris;
	private ArrayList<FolderExplorerListItem>alFolderExplorerListItems;
	/**
	 * Created non-cancelable by every constructor except the service one. For the service owner it
	 * stays null, and the dialog is never touched on that path.
	 */
	private ProgressDialog dialog;
	/**
	 * These counters are shared with the progress Runnables. Those Runnables read the fields when
	 * the UI thread runs them, not when they are posted, so a message can show a later count than
	 * the one that triggered it.
	 */
	private int iCounter = 0;
	private int iMaxCounter = 0;
	private int iCheckedCounter = 0;
	/**
	 * Copy of the folder index for the progress Runnable in the folder-explorer branch, which
	 * builds the folder path from it.
	 */
	int iCounterForAsync = 0;
	private Settings oSettings;
	/**
	 * Written by ShowMovingFileDialogMsg just before it posts its Runnable. A Runnable that runs
	 * late shows the most recently stored pair.
	 */
	private File oFileMovingFrom, oFileMovingTo;
	private Util oUtil;
	/**
	 * The removable-storage branches reset this before each item, so after their loops it reflects
	 * only the last item. The primary-storage branch sets it after any item that throws no
	 * exception.
	 */
	private boolean bSuccess = false; // move/copy to sdcard success or not
	/**
	 * Set only by the dialog's Cancel button on the UI thread. The move and copy code polls it
	 * between items, between path segments and between 1 KB buffers. It is separate from
	 * AsyncTask's own isCancelled() state.
	 */
	private boolean isCanceled = false;
	
	/**
	 * Dismisses the dialog if it is showing, then cancels the task with interruption. After
	 * cancel(true), AsyncTask calls onCancelled rather than onPostExecute, so no completion
	 * callback reaches the owner.
	 */
	public void CloseDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		cancel(true);
	}

	/**
	 * Queues shared content URIs from MainActivity. Unlike the other MainActivity constructor, it
	 * takes Settings from the activity itself.
	 */
	public SendMultiBackgroundTask(MainActivity oMainActivity,
			ArrayList<Uri> alImageUris) {
		dialog = new ProgressDialog(oMainActivity);
		dialog.setCancelable(false);
		this.oSettings = oMainActivity.oSettings;
		this.oMainActivity = oMainActivity;
		this.alImageUris = alImageUris;
	}
	
	/**
	 * Queues checked files and folders from MainActivity. doInBackground later chooses direct-mode
	 * or P2P handling from the connection settings.
	 */
	public SendMultiBackgroundTask(MainActivity oMainActivity,
			Settings oSettings,
			ArrayList<FolderExplorerListItem> alFolderExplorerListItems) {
		dialog = new ProgressDialog(oMainActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;

		this.oMainActivity = oMainActivity;
		this.alFolderExplorerListItems = alFolderExplorerListItems;
	}
	
	/**
	 * Queues checked file entries from the file explorer, one outgoing item per checked entry.
	 */
	public SendMultiBackgroundTask(SendFileExplorerActivity oSendFileExplorerActivity,
			Settings oSettings,
			ArrayList<FolderExplorerListItem> alFolderExplorerListItems) {
		dialog = new ProgressDialog(oSendFileExplorerActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;

		this.oSendFileExplorerActivity = oSendFileExplorerActivity;
		this.alFolderExplorerListItems = alFolderExplorerListItems;
	}
	
	/**
	 * Queues checked folders from the folder explorer. Each folder becomes a folder transfer
	 * record holding its listed files.
	 */
	public SendMultiBackgroundTask(SendFolderExplorerActivity oSendFolderExplorerActivity,
			Settings oSettings,
			ArrayList<FolderExplorerListItem> alFolderExplorerListItems) {
		dialog = new ProgressDialog(oSendFolderExplorerActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;

		this.oSendFolderExplorerActivity = oSendFolderExplorerActivity;
		this.alFolderExplorerListItems = alFolderExplorerListItems;
	}

	/**
	 * Apps list loader. No item list is needed, and doInBackground just calls loadInstalledApps on
	 * the owner.
	 */
	public SendMultiBackgroundTask(ShowAppsItemsActivity oShowAppsItemsActivity,
			Settings oSettings, Util oUtil) {
		dialog = new ProgressDialog(oShowAppsItemsActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;

		this.oUtil = oUtil;
		this.oShowAppsItemsActivity = oShowAppsItemsActivity;
	}
	
	/**
	 * Queues the selected PawItems of the grid activity by their uri field.
	 */
	public SendMultiBackgroundTask(
			ShowFolderItemsGridActivity oShowFolderItemsGridActivity,
			Settings oSettings, ArrayList<PawItem> alFolderItems) {
		dialog = new ProgressDialog(oShowFolderItemsGridActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;

		this.oShowFolderItemsGridActivity = oShowFolderItemsGridActivity;
		this.alFolderItems = alFolderItems;
	}

	/**
	 * Moves the selected paths into szMoveItemsDestPath. This is the only owner for which the
	 * dialog gets a Cancel button.
	 */
	public SendMultiBackgroundTask(MoveItemsExplorerActivity oMoveItemsExplorerActivity,
			Settings oSettings, Util oUtil,
	ArrayList<String> alSelectedItemPath,
	String szMoveItemsDestPath, Uri treeUri) {
		dialog = new ProgressDialog(oMoveItemsExplorerActivity);
		dialog.setCancelable(false);

		this.oSettings = oSettings;
		this.oUtil = oUtil;

		this.oMoveItemsExplorerActivity = oMoveItemsExplorerActivity;
		this.alSelectedItemPath = alSelectedItemPath;
		this.szMoveItemsDestPath = szMoveItemsDestPath;
		this.treeUri = treeUri;
	}

	/**
	 * Headless copy for the service. No ProgressDialog is created here, so dialog stays null.
	 */
	public SendMultiBackgroundTask(MyService oService,
			Settings oSettings, Util oUtil,
			ArrayList<String> alSelectedItemPath,
			String szMoveItemsDestPath, String szDestFileName, Uri treeUri) {
		
		this.oSettings = oSettings;
		this.oUtil = oUtil;

		this.oService = oService;
		this.alSelectedItemPath = alSelectedItemPath;
		this.szMoveItemsDestPath = szMoveItemsDestPath;
		this.szDestFileName = szDestFileName;
		this.treeUri = treeUri;
	}
	
	/**
	 * Runs on the UI thread before doInBackground. It sets the dialog message for the owner and
	 * shows the dialog.
	 */
	@Override
	protected void onPreExecute() {

		if(oMainActivity!=null) {
			oMainActivity.WatchFolderCheck();
		}

		// Cleared before any work starts, so the move loops begin in a non-cancelled state.
		isCanceled = false;

		if (oMainActivity != null) {
			dialog.setMessage("Adding items to send list");
		} else if (oShowFolderItemsGridActivity != null) {
			dialog.setMessage("Adding items to send list");
		} else if (oSendFileExplorerActivity != null) {
			dialog.setMessage("Adding items to send list");
		} else if (oSendFolderExplorerActivity != null) {
			dialog.setMessage("Adding items to send list");
		} else if (oShowAppsItemsActivity != null) {
			dialog.setMessage("Loading apps list");
		} else if (oMoveItemsExplorerActivity != null) {
			dialog.setMessage("Moving items");

			// The Cancel button only dismisses the dialog and raises isCanceled. It does not call
			// cancel(), so doInBackground finishes through its own return and onPostExecute still
			// runs, calling proceedToSendActivity.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							isCanceled = true;
						}
					});
		}

		// False only for the service owner.
		if (dialog != null) {
			dialog.show();
		}
	}

	/**
	 * Runs on the UI thread after doInBackground returns. Errors from dismissing the dialog and
	 * from the owner callbacks are swallowed.
	 */
	@Override
	protected void onPostExecute(Void unused) {
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {

				}
			}
		}

		// A task stopped with cancel(true), by CloseDialog or by the stop checks in
		// doInBackground, gets no owner callback.
		if (isCancelled()) {
			return;
		}

		try {
			if (oMainActivity != null) {
				// The station and P2P branches here mirror the choice made in doInBackground, so
				// each completion callback matches the method that filled the database.
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					oMainActivity.GuiUpdateNextItem(false, true, true);
					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
						oMainActivity.AddDmItemsComplete();
					}
					else {
						oMainActivity.UpdateNotification();
						// In this branch iMaxCounter was set by AddShareFilesToDb: the shared URI
						// count, capped at 1000. For example, 1200 shared URIs report 1000.
						String szMessage = iMaxCounter
								+ " file items are added to MobileSync App and the transfer will start when network connection with Station is established.";

						Toast.makeText(oMainActivity, szMessage, Toast.LENGTH_LONG).show();
					}
				}
				else {
					oMainActivity.AddP2pItemsComplete();
				}
			} else if (oShowFolderItemsGridActivity != null) {
				oShowFolderItemsGridActivity.AddItemsComplete();
			} else if (oSendFileExplorerActivity != null) {
				oSendFileExplorerActivity.showAddedMessage();
			} else if (oSendFolderExplorerActivity != null) {
				oSendFolderExplorerActivity.onItemsQueued();
			} else if (oShowAppsItemsActivity != null) {
				oShowAppsItemsActivity.adapter
						.notifyDataSetChanged();
			} else if (oMoveItemsExplorerActivity != null) {
				// The toast depends on bSuccess, but proceedToSendActivity is called whether or
				// not the move succeeded.
				if (bSuccess)

					Toast.makeText(
							oMoveItemsExplorerActivity,
							Html.fromHtml("File(s) moved to <b>"
									+ oUtil
											.GetFixStorageNameFolderFilePath(szMoveItemsDestPath)
									+ "</b>"), Toast.LENGTH_LONG).show();
				oMoveItemsExplorerActivity.proceedToSendActivity();
			} else 
			if (oService != null) {
				
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Runs on the worker thread and dispatches on the owner field. Any exception that escapes a
	 * branch is printed, and the method always returns null.
	 */
	@Override
	protected Void doInBackground(Void... unused) {
		try {
			if (oMainActivity != null) {
				// Called first, before any items are added for MainActivity.
				oMainActivity.CheckSendListFileExist();
				// Station mode with direct connection goes to AddFilesfoldersToDbForDm. Other
				// station methods queue the shared URIs. Any other connect mode uses the P2P
				// variant.
				if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION) {
					if (oSettings.aoConnProfile[oSettings.iCurrentConnProfileId].eStationConnectMethod == Settings.EStationConnectionMethod.BY_DIRECT_MODE) {
						AddFilesfoldersToDbForDm();
					}
					else {
						AddShareFilesToDb();
					}
				}
				else {
					AddFilesfoldersToDbForP2p();
				}
			} else if (oShowFolderItemsGridActivity != null) {
				// The first pass counts the selected items and caps the count at 1000. The second
				// pass adds items and returns as soon as the count is reached. For example, with
				// 1500 selected, only the first 1000 selected items in list order are queued.
				if (alFolderItems != null) {
					iMaxCounter = 0;
					iCheckedCounter = 0;

					for (iCounter = 0; iCounter < alFolderItems.size(); iCounter++) {
						if (alFolderItems.get(iCounter).selected == true) {
							iMaxCounter++;
						}
					}

					if (iMaxCounter > 1000) {
						iMaxCounter = 1000;
					}

					for (iCounter = 0; iCounter < alFolderItems.size(); iCounter++) {
						// Checked before every item. The owner's stop flag or an AsyncTask
						// cancellation ends the task and closes the dialog.
						if (oShowFolderItemsGridActivity.bStopMultiBackgroundTask || isCancelled()) {
							cancel(true);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}

							return null;
						}

						if (alFolderItems.get(iCounter).selected == false) {

						} else {
							// Queues the item by its uri with -1, the same argument every
							// non-folder add in this class passes.
							oSettings.DbAddNewItemOut(
									alFolderItems.get(iCounter).uri,
									-1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
							iCheckedCounter++;

							// A Runnable is posted for every added item, but the message changes
							// only when the count it reads is a multiple of 10.
							oShowFolderItemsGridActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (dialog.isShowing()) {
										if (iCheckedCounter % 10 == 0) {
											dialog.setMessage("Adding items to send list ("
													+ String.valueOf(iCheckedCounter)
													+ "/"
													+ String.valueOf(iMaxCounter)
													+ ")");
										}
									}
								}
							});
						}

						// The early exit when the cap is reached also covers an empty selection.
						// With nothing selected, iMaxCounter is 0, so the first iteration returns.
						if (iCheckedCounter >= iMaxCounter) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}

							return null;
						}
					}
				}
			} else if (oSendFileExplorerActivity != null) {
				// Same two-pass scheme as the grid branch, using bIsChecked and szItemFullPath.
				// The owner's paused flag acts as the stop signal.
				if (alFolderExplorerListItems != null) {
					iMaxCounter = 0;
					iCheckedCounter = 0;

					for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
						if (alFolderExplorerListItems.get(iCounter).bIsChecked == true) {
							iMaxCounter++;
						}
					}

					if (iMaxCounter > 1000) {
						iMaxCounter = 1000;
					}

					for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
						if (oSendFileExplorerActivity.paused || isCancelled()) {
							cancel(true);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}

							return null;
						}

						if (alFolderExplorerListItems.get(iCounter).bIsChecked == false) {

						} else {
							oSettings.DbAddNewItemOut(alFolderExplorerListItems.get(iCounter).szItemFullPath,
									-1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
							iCheckedCounter++;

							oSendFileExplorerActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (dialog.isShowing()) {
										if (iCheckedCounter % 10 == 0) {
											dialog.setMessage("Adding items to send list ("
													+ String.valueOf(iCheckedCounter)
													+ "/"
													+ String.valueOf(iMaxCounter)
													+ ")");
										}
									}
								}
							});				
						}

						if (iCheckedCounter >= iMaxCounter) {
							if (dialog.isShowing()) {
								dialog.dismiss();
							}

							return null;
						}
					}
				}
			} else if (oSendFolderExplorerActivity != null) {
				// Each checked folder is expanded into its files and recorded under a new folder
				// transfer record.
				if (alFolderExplorerListItems != null) {
					iMaxCounter = 0;
					iCheckedCounter = 0;

					for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
						if (alFolderExplorerListItems.get(iCounter).bIsChecked == true) {
							iMaxCounter++;
						}
					}

					if (iMaxCounter > 10) {
						iMaxCounter = 10;
					}

					for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
						if (oSendFolderExplorerActivity.isPaused || isCancelled()) {
							cancel(true);
							if (dialog.isShowing()) {
								dialog.dismiss();
							}

							return null;
						}

						// Stored before the checked test, so the progress message always names the
						// folder currently being processed.
						iCounterForAsync = iCounter;
					  
						if (alFolderExplorerListItems.get(iCounter).bIsChecked == false) {
							continue;
						}	  else {
							ArrayList<String> alAllFilesPath;
							int iFileCounter = 0;
							
							alAllFilesPath = new ArrayList<String>();				  
							// Reset for every folder, so the progress count is per folder, not for
							// the whole selection.
							iCheckedCounter = 0;
							
							// Collects the folder's file paths into alAllFilesPath, descending
							// into subfolders when bIncludeSubFolder is set.
							oSettings.FolderListAllFiles(
									alAllFilesPath,
									alFolderExplorerListItems.get(iCounter).szItemFullPath,
									alFolderExplorerListItems.get(iCounter).bIncludeSubFolder);
							
							// The folder record is created before any file is added, because every
							// file entry and the dummy entry reference its id. The final false
							// argument is what the P2P variant passes as true.
							FolderEntry2 oPawFolderTxItem = oSettings.DbAddNewFolderTx(
									alFolderExplorerListItems.get(iCounter).szItemFullPath,
									alFolderExplorerListItems.get(iCounter).bIncludeSubFolder, 
									false);	
							
							if (alAllFilesPath.size() == 0) { // empty folder still needs an entry
								oSettings.DbAddNewDummyItemOutForFolderTx(oPawFolderTxItem.id);
							}
							else {
								for(iFileCounter=0;iFileCounter<alAllFilesPath.size();iFileCounter++){
									// A stop ends the current folder's file loop; the check at the
									// top of the folder loop then ends the task.
									if (oSendFolderExplorerActivity.isPaused || isCancelled()) {
										cancel(true);
										if (dialog.isShowing()) {
											dialog.dismiss();
										}

										break;
									}
									
									// Paths containing "/.msa.0" are not queued and do not advance
									// the counter.
									if (alAllFilesPath.get(iFileCounter).contains("/.msa.0")) {
										continue;
									}
									
									oSettings.DbAddNewItemOutForFolderTx(
									alAllFilesPath.get(iFileCounter),
									oPawFolderTxItem.id,
									PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
									
									iCheckedCounter++;

									// For example, a folder of 25 files with none skipped updates
									// the message at 10, 20 and 25.
									if (iCheckedCounter % 10 == 0 || iCheckedCounter == alAllFilesPath.size()) {
										oSendFolderExplorerActivity.runOnUiThread(new Runnable() {
											public void run() {
												if (dialog.isShowing()) {
														// HTML puts the folder path in bold on its own line.
														// The total shown is the folder's file count, not
														// iMaxCounter.
														dialog.setMessage(Html.fromHtml("Adding items in folder <br><b>"
															+ alFolderExplorerListItems.get(iCounterForAsync).szItemFullPath 
															+ "</b> to send list ("
															+ String.valueOf(iCheckedCounter)
															+ "/"
															+ String.valueOf(alAllFilesPath.size())
															+ ")"));
												}
											}
										});				
									}
								}
							}
						}
					}
				}
			} else if (oMoveItemsExplorerActivity != null) {
				// Move for the explorer activity. The destination must exist as a directory.
				// Otherwise nothing is moved, and bSuccess stays false.
				if (alSelectedItemPath != null) {
					File oDestFolderFile = new File(szMoveItemsDestPath);
					if (oDestFolderFile.exists() == true
							&& oDestFolderFile.isDirectory() == true) {

					} else {
						return null;
					}

					// On removable storage, writes go through the document tree, which needs
					// treeUri and the mount root of the destination.
					if (oUtil.IsFileOrFolderInRemovableStorage(oDestFolderFile
							.getAbsolutePath()) == true) {
						if (treeUri == null) {
							return null;
						}
						int i;
						String szStorageVolume, szFullPath;

						if ((szStorageVolume = oUtil
								.getFileFolderMountStoragePath(oDestFolderFile
										.getAbsolutePath())) == null) {
							return null;
						}

						szFullPath = oDestFolderFile.getAbsolutePath();

						// The mount root must occur in the destination path for the relative path
						// below to be taken from it.
						if (szFullPath.indexOf(szStorageVolume) < 0) {
							return null;
						}

						DocumentFile destDocumentFile;

						// now we have treeUri.
						destDocumentFile = DocumentFile.fromTreeUri(
								oMoveItemsExplorerActivity, treeUri);
						// For example, mount root "/storage/ABCD-1234" and destination
						// "/storage/ABCD-1234/Pictures/Trip" give "/Pictures/Trip", then the
						// segments "Pictures" and "Trip". Each segment is looked up from the tree
						// root with findFile.
						String szRealFolderPath = szFullPath
								.substring(szStorageVolume.length());

						// An empty relative path means the destination is the tree root itself, so
						// no lookup is needed.
						if (!szRealFolderPath.equals("")) {
							if (szRealFolderPath.startsWith("/")) {
								szRealFolderPath = szRealFolderPath
										.substring(1);
							}

							String szArray[] = szRealFolderPath.split("/");

							for (i = 0; i < szArray.length; i++) {
								if (isCanceled) {
									return null;
								}

								DocumentFile oFindDocumentFile = destDocumentFile
										.findFile(szArray[i]);
								// A missing segment aborts the whole move before any item is
								// copied.
								if (oFindDocumentFile == null) {
									return null;
								}

								destDocumentFile = oFindDocumentFile;
							}
						}

						for (i = 0; i < alSelectedItemPath.size(); i++) {
							if (isCanceled) {
								return null;
							}

							// Reset for every item, so a failure on one file cannot reuse the
							// success of the previous one.
							bSuccess = false;

							File oFile = new File(alSelectedItemPath.get(i));

							try {
								if (oFile.isFile() == true) {
									DocumentFile oFindDocumentFile = null;
									InputStream in = null;
									OutputStream out = null;

									try {
										// Updates the dialog to name the item before copying
										// starts.
										ShowMovingFileDialogMsg(oFile, oDestFolderFile);
										oFindDocumentFile = destDocumentFile.createFile(Util.getMimeType(oFile),
												oFile.getName());

										out = oMoveItemsExplorerActivity.getContentResolver().openOutputStream(oFindDocumentFile.getUri());
										in = new FileInputStream(alSelectedItemPath.get(i));

										byte[] buffer = new byte[1024];
										int read;
										// Copies in 1 KB chunks and stops early when Cancel is
										// pressed. bSuccess is set only when the loop reaches end
										// of stream without a cancel.
										while ((read = in.read(buffer)) != -1 && !isCanceled) {
											out.write(buffer, 0, read);
										}

										if (isCanceled == false)
											bSuccess = true;
									}
									catch (Exception e) {
									} finally {
										if (in != null) {
											try {
												in.close();
											} catch (Exception e) {	}
										}
										if (out != null) {
											try {
												out.flush();
												out.close();
											} catch (Exception e) {	}
										}

										// delete partial target file if the move was canceled
										try {
											if (isCanceled && oFindDocumentFile != null && oFindDocumentFile.exists()) {
												oFindDocumentFile.delete();
											}
										}
										catch (Exception e) {
										}
									}

									// The source is deleted only after a complete copy. A
									// MediaRefresher is then built for the removed file.
									if (bSuccess && oFile.delete()) {
										new MediaRefresher(
												oMoveItemsExplorerActivity,
												oFile, null);
									}
								} else {
									ShowMovingFileDialogMsg(oFile, oDestFolderFile);
									// Folders are copied recursively through the document tree.
									// The source tree is deleted only when every child copied and
									// no cancel occurred.
									if (copyDocumentDirectory(
											oFile, new File(oDestFolderFile, oFile
													.getName()),
											oMoveItemsExplorerActivity,
											treeUri, szStorageVolume)) {
										oUtil.deleteFolderRecursive(oFile, true);
									}
								}
							} catch (Exception e) {
							}
						}
					} else {
						// On the same storage a plain rename is tried first. When renameTo fails,
						// for example across file systems, the file is copied and the source is
						// deleted.
						int i;
						for (i = 0; i < alSelectedItemPath.size(); i++) {
							if (isCanceled) {
								return null;
							}

							try {
								File oFile = new File(alSelectedItemPath.get(i));
								ShowMovingFileDialogMsg(oFile, oDestFolderFile);

								if (oFile.isFile() == true) {
									if (oFile.renameTo(new File(
											szMoveItemsDestPath, oFile.getName())) == false) {
										Util.copyFile(
												oFile,
												new File(szMoveItemsDestPath,
														oFile.getName()));
										oFile.delete();
									}
								} else {
									// The source folder is deleted only when copyDirectory returns
									// true, meaning the whole tree was copied without a cancel.
									if (copyDirectory(
											oFile,
											new File(oDestFolderFile
													.getAbsolutePath()
													+ "/"
													+ oFile.getName())))

										Util.deleteDirectory(oFile);
								}

								// Reached only if the item threw no exception. The toast in
								// onPostExecute relies on this flag.
								bSuccess = true;
							} catch (Exception e) {
							}
						}
					}
				}
			} else if (oService != null) {
				// copy the file to the destination folder and delete the original
				
				if (alSelectedItemPath != null) {
					// The service branch works like the removable-storage move, with three
					// differences. It has no dialog updates. Each created document is named
					// szDestFileName. Destinations that are not on removable storage are skipped
					// entirely.
					File oDestFolderFile = new File(szMoveItemsDestPath);

					if (oDestFolderFile.exists() == true
							&& oDestFolderFile.isDirectory() == true) {

					} else {
						return null;
					}

					if (oUtil.IsFileOrFolderInRemovableStorage(oDestFolderFile.getAbsolutePath()) == true) {
						if (treeUri == null) {
							return null;
						}

						int i;
						String szStorageVolume, szFullPath;

						if ((szStorageVolume = oUtil.getFileFolderMountStoragePath(oDestFolderFile.getAbsolutePath())) == null) {
							return null;
						}

						szFullPath = oDestFolderFile.getAbsolutePath();

						if (szFullPath.indexOf(szStorageVolume) < 0) {
							return null;
						}

						DocumentFile destDocumentFile;

						destDocumentFile = DocumentFile.fromTreeUri(oService, treeUri);
						
						String szRealFolderPath = szFullPath.substring(szStorageVolume.length());
						
						if (!szRealFolderPath.equals("")) {
							if (szRealFolderPath.startsWith("/")) {
								szRealFolderPath = szRealFolderPath.substring(1);
							}

							String szArray[] = szRealFolderPath.split("/");

							for (i = 0; i < szArray.length; i++) {
								if (isCanceled) {
									return null;
								}

								DocumentFile oFindDocumentFile = destDocumentFile.findFile(szArray[i]);
								if (oFindDocumentFile == null) {
									return null;
								}

								destDocumentFile = oFindDocumentFile;
							}
						}

						for (i = 0; i < alSelectedItemPath.size(); i++) {
							DocumentFile oFindDocumentFile;
							
							if (isCanceled) {
								return null;
							}

							bSuccess = false;

							File oFile = new File(alSelectedItemPath.get(i));

							// Only regular files are copied here. Other items keep bSuccess false,
							// so they are neither copied nor deleted.
							if (oFile.isFile() == true) {										
								// create new document file in destination
								oFindDocumentFile = null;
								InputStream in = null;
								OutputStream out = null;					
								
								try {		
									// Every file in the list is created under the same
									// szDestFileName, not under its own name.
									oFindDocumentFile = destDocumentFile.createFile(Util.getMimeType(oFile),
											szDestFileName);	
									
									out = oService.getContentResolver().openOutputStream(oFindDocumentFile.getUri());

									in = new FileInputStream(alSelectedItemPath.get(i));
									
									byte[] buffer = new byte[1024];
									int read;
									while ((read = in.read(buffer)) != -1 && !isCanceled) {
											out.write(buffer, 0, read);																														
									}

									if (isCanceled == false)
										bSuccess = true;
								}
								catch (Exception e) {
								} finally {
									if (in != null) {
										try {
											in.close();
										} catch (Exception e) {	}
									}
									if (out != null) {
										try {	
											out.flush();
											out.close();
										} catch (Exception e) {	}
									}										
																						
									// delete file in destination folder if the copy was canceled
									try {
										if (isCanceled && oFindDocumentFile != null && oFindDocumentFile.exists()) {
											oFindDocumentFile.delete();
										}
									}
									catch (Exception e) {
									}
								}								
							}

							try {
								// The original is removed only after a complete, uncancelled copy.
								if (bSuccess && oFile.delete()) {
									MediaRefresher oPawMediaScannerConnectionClient
														= new MediaRefresher(
														oService,
														oFile, null);					
								}
							} catch (Exception e) {
							}
						}
					}
				}
				
				
			} else {
				// Apps owner: the list is loaded here, and the adapter is refreshed later in
				// onPostExecute.
				if (oShowAppsItemsActivity != null) {
					oShowAppsItemsActivity.loadInstalledApps();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Direct-mode queueing of checked explorer items. Existing folders, hidden ones included,
	 * become folder transfer records with their files. Existing non-hidden files are queued
	 * singly. Items that are neither are skipped.
	 */
	private void AddFilesfoldersToDbForDm() {
		if (alFolderExplorerListItems != null) {
			iMaxCounter = 0;
			iCheckedCounter = 0;

			for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
				if (alFolderExplorerListItems.get(iCounter).bIsChecked == true) {
					iMaxCounter++;
				}
			}

			// Caps the count used by the progress text and the early return at 1000.
			if (iMaxCounter > 1000) {
				iMaxCounter = 1000;
			}

			for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
				// Checked before every item. A stop inside the file loop below only breaks that
				// loop, and this check then ends the method on the next item.
				if (oMainActivity.bStopMultiBackgroundTask || isCancelled()) {
					cancel(true);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					return;
				}

				if (alFolderExplorerListItems.get(iCounter).bIsChecked == false) {
					continue;
				}

				iCheckedCounter = 0;

				File oFile;                           
				oFile = new File(alFolderExplorerListItems.get(iCounter).szItemFullPath);

				if (oFile.isDirectory() == true
						&& oFile.exists() == true) {
					ArrayList<String> alAllFilesPath;
					int iFileCounter = 0;

					alAllFilesPath = new ArrayList<String>();

					oSettings.FolderListAllFiles(
							alAllFilesPath,
							alFolderExplorerListItems.get(iCounter).szItemFullPath,
							alFolderExplorerListItems.get(iCounter).bIncludeSubFolder);

					// The final false argument marks a non-P2P folder record.
					// AddFilesfoldersToDbForP2p passes true.
					FolderEntry2 oPawFolderTxItem = oSettings.DbAddNewFolderTx(
							alFolderExplorerListItems.get(iCounter).szItemFullPath,
							alFolderExplorerListItems.get(iCounter).bIncludeSubFolder, false);

					iCheckedCounter++;

					// A folder with no files still gets a dummy outgoing entry, so its record is
					// not left empty.
					if (alAllFilesPath.size() == 0) { // empty folder still needs an entry
						oSettings.DbAddNewDummyItemOutForFolderTx(oPawFolderTxItem.id);
					}
					else {
						for(iFileCounter=0;iFileCounter<alAllFilesPath.size();iFileCounter++){
								if (oMainActivity.bStopMultiBackgroundTask || isCancelled()) {
									cancel(true);
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
									break;
								}

								// Files whose path contains "/.msa.0" are skipped, as in the other
								// folder loops.
								if (alAllFilesPath.get(iFileCounter).contains("/.msa.0"))
										continue;

								oSettings.DbAddNewItemOutForFolderTx(
										alAllFilesPath.get(iFileCounter),
										oPawFolderTxItem.id,
										PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

								if (iCheckedCounter % 10 == 0 || iCheckedCounter == alAllFilesPath.size()) {
									oMainActivity.runOnUiThread(new Runnable() {
										public void run() {
											if (dialog.isShowing()) {
												if (iCheckedCounter % 10 == 0) {
													dialog.setMessage("Adding items to send list ("
													+ String.valueOf(iCheckedCounter)
													+ "/"
													+ String.valueOf(iMaxCounter)
													+ ")");
												}
											}
										}
									});
								}
						}
					}
				}
				else if (oFile.isFile() == true && oFile.isHidden() == false
						&& oFile.exists() == true) {

					// A single file is queued without a folder record, using -1 like the other
					// non-folder adds.
					oSettings.DbAddNewItemOut(
							oFile.getAbsolutePath(),
							-1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);

					iCheckedCounter++;

					oMainActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (dialog.isShowing()) {
								if (iCheckedCounter % 10 == 0) {
									dialog.setMessage("Adding items to send list ("
									+ String.valueOf(iCheckedCounter)
									+ "/"
									+ String.valueOf(iMaxCounter)
									+ ")");
								}
							}
						}
					});
				}

				if (iCheckedCounter >= iMaxCounter) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					return;
				}
			}
		}
	}

	/**
	 * Queues shared URIs through MainActivity in list order. iMaxCounter is the list size capped
	 * at 1000, and the loop bound is iMaxCounter, so URIs past the first 1000 are not added.
	 */
	private void AddShareFilesToDb() {
		if (alImageUris != null) {
			iMaxCounter = alImageUris.size();
			if (iMaxCounter > 1000) {
				iMaxCounter = 1000;
			}

			for (iCounter = 0; iCounter < iMaxCounter; iCounter++) {
				if (oMainActivity.bStopMultiBackgroundTask || isCancelled()) {
					cancel(true);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					return;
				}

				oMainActivity.AddNewShareItemToDb(alImageUris.get(iCounter));

				oMainActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (dialog.isShowing()) {
							// Progress here uses iCounter, read on the UI thread when the Runnable
							// runs, not a checked-item counter.
							if (iCounter % 10 == 0) {
								dialog.setMessage("Adding items to send list ("
										+ String.valueOf(iCounter)
										+ "/"
										+ String.valueOf(iMaxCounter)
										+ ")");
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * P2P counterpart of AddFilesfoldersToDbForDm. It differs in four ways: it excludes hidden
	 * folders, passes true to DbAddNewFolderTx, uses the P2P dummy entry, and tags items as
	 * PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P.
	 */
	private void AddFilesfoldersToDbForP2p() {
		if (alFolderExplorerListItems != null) {
			iMaxCounter = 0;
			iCheckedCounter = 0;

			for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
				if (alFolderExplorerListItems.get(iCounter).bIsChecked == true) {
					iMaxCounter++;
				}
			}

			if (iMaxCounter > 1000) {
				iMaxCounter = 1000;
			}

			for (iCounter = 0; iCounter < alFolderExplorerListItems.size(); iCounter++) {
				if (oMainActivity.bStopMultiBackgroundTask || isCancelled()) {
					cancel(true);
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					return;
				}

				if (alFolderExplorerListItems.get(iCounter).bIsChecked == false) {
					continue;
				}

				iCheckedCounter = 0;

				File oFile;
				oFile = new File(alFolderExplorerListItems.get(iCounter).szItemFullPath);

				if (oFile.isDirectory() == true
						&& oFile.isHidden() == false
						&& oFile.exists() == true) {
					ArrayList<String> alAllFilesPath;
					int iFileCounter = 0;

					alAllFilesPath = new ArrayList<String>();

					oSettings.FolderListAllFiles(
							alAllFilesPath,
							alFolderExplorerListItems.get(iCounter).szItemFullPath,
							alFolderExplorerListItems.get(iCounter).bIncludeSubFolder);

					FolderEntry2 oPawFolderTxItem = oSettings.DbAddNewFolderTx(
							alFolderExplorerListItems.get(iCounter).szItemFullPath,
							alFolderExplorerListItems.get(iCounter).bIncludeSubFolder, true);

					iCheckedCounter++;

					if (alAllFilesPath.size() == 0) { // empty folder still needs an entry
						// The P2P variant of the dummy entry keeps an empty folder visible in the
						// P2P transfer.
						oSettings.DbAddNewDummyItemOutForFolderTxP2p(oPawFolderTxItem.id);
					}
					else {
						for(iFileCounter=0;iFileCounter<alAllFilesPath.size();iFileCounter++) {
							if (oMainActivity.bStopMultiBackgroundTask ||
									isCancelled()) {
								cancel(true);
								if (dialog.isShowing()) {
									dialog.dismiss();
								}
								break;
							}

							if (alAllFilesPath.get(iFileCounter).contains("/.msa.0"))
								continue;

							oSettings.DbAddNewItemOutForFolderTx(
									alAllFilesPath.get(iFileCounter),
									oPawFolderTxItem.id,
									PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P);

							if (iCheckedCounter % 10 == 0 || iCheckedCounter == alAllFilesPath.size()) {
								oMainActivity.runOnUiThread(new Runnable() {
									public void run() {
										if (dialog.isShowing()) {
											if (iCheckedCounter % 10 == 0) {
												dialog.setMessage("Adding items to send list ("
														+ String.valueOf(iCheckedCounter)
														+ "/"
														+ String.valueOf(iMaxCounter)
														+ ")");
											    }
										}
									}
								});
							}
						}
					}
				}
				else if (oFile.isFile() == true && oFile.isHidden() == false
						&& oFile.exists() == true) {

					oSettings.DbAddNewItemOut(
							oFile.getAbsolutePath(),
							-1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_FOR_P2P);

					iCheckedCounter++;

					oMainActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (dialog.isShowing()) {
								if (iCheckedCounter % 10 == 0) {
									dialog.setMessage("Adding items to send list ("
											+ String.valueOf(iCheckedCounter)
											+ "/"
											+ String.valueOf(iMaxCounter)
											+ ")");
								}
							}
						}
					});
				}

				if (iCheckedCounter >= iMaxCounter) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					return;
				}

			}
		}
	}

	/**
	 * Stores the pair in fields so the posted Runnable can read them. It is called only from the
	 * move-activity branch, since it posts through oMoveItemsExplorerActivity.
	 */
	private void ShowMovingFileDialogMsg(File oFileMovingFrom, File oFileMovingTo) {
		this.oFileMovingFrom = oFileMovingFrom;
		this.oFileMovingTo = oFileMovingTo;

		oMoveItemsExplorerActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog.isShowing()) {
					dialog.setMessage(Html.fromHtml("Moving <b>"
							+ oFileMovingFrom.getName() + "</b>" + " to <b>"
							+ oUtil.GetFixStorageNameFolderFilePath(oFileMovingTo.getAbsolutePath()) + "</b>"));
				}
			}
		});
	}

	/**
	 * Recursive plain-file copy. It returns false on cancel and true when the tree was copied. I/O
	 * errors propagate to the caller, which then keeps the source.
	 */
	private boolean copyDirectory(File sourceLocation, File targetLocation)
			throws IOException {

		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// mkdir creates a single level. This works because the recursion creates each
				// parent before its children, starting under the existing destination folder.
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for (int i = 0; i < children.length; i++) {
				if (isCanceled) {
					return false;
				}

				if (copyDirectory(new File(sourceLocation, children[i]),
						new File(targetLocation, children[i])) == false) {
					return false;
				}
			}
		} else {

			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out;
			try {
				// If the output cannot be opened, the input is closed before the exception is
				// rethrown.
				out = new FileOutputStream(targetLocation);
			} catch (IOException e) {
				in.close();
				throw e;
			}
			
			try {
				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					if (isCanceled) {
						// Returning from inside the try still runs the finally block below, which
						// removes the partly written target.
						return false;
					}
					
					out.write(buf, 0, len);
				}
			} finally {
				in.close();
				out.close();

				// Any cancel, mid-copy or just before closing, deletes the target file so no
				// truncated copy remains.
				if (isCanceled) {
					if (targetLocation.exists()) {
						targetLocation.delete();
					}
					
					return false;
				}
			}
		}
		
		return true;
	}

	// Copies a file or folder tree to removable storage through the document tree of treeUri.
	private boolean copyDocumentDirectory(File oSourceFile, File oTargetFile, 		
			Context oContext,
			Uri treeUri, String szStorageVolume) throws IOException
	{
		// File case: walk from the tree root to the target's parent folder, replace any same-named
		// document, then stream the bytes. Any missing parent segment returns false and leaves the
		// source in place.
		if (oSourceFile.isDirectory() == false) {
			DocumentFile oFindDocumentFile;
			int i;

			DocumentFile destDocumentFile;
			destDocumentFile = DocumentFile.fromTreeUri(oContext, treeUri);
			String szParentFolderPath = oTargetFile.getParent();
			// For example, parent "/storage/ABCD-1234/Music/Album" with mount root
			// "/storage/ABCD-1234" gives "/Music/Album", which becomes the segments "Music" and
			// "Album".
			szParentFolderPath = szParentFolderPath.substring(szStorageVolume.length());

			if (!szParentFolderPath.equals("")) {
				if (szParentFolderPath.startsWith("/")) {
					szParentFolderPath = szParentFolderPath.substring(1);
				}

				String szArray[] = szParentFolderPath.split("/");

				for (i = 0; i < szArray.length; i++) {
					if (isCanceled) {
						return false;
					}
					
					oFindDocumentFile = destDocumentFile.findFile(szArray[i]);
					if (oFindDocumentFile == null) {
						return false;
					}

					destDocumentFile = oFindDocumentFile;
				}
			}

			oFindDocumentFile = destDocumentFile.findFile(oSourceFile.getName());
			// An existing document with the source's name is deleted first, so the new copy
			// replaces it.
			if (oFindDocumentFile != null && oFindDocumentFile.exists()) {
				oFindDocumentFile.delete();
			}

			oFindDocumentFile = destDocumentFile.createFile(Util.getMimeType(oSourceFile),
					oSourceFile.getName());

			InputStream in = new FileInputStream(oSourceFile);
			OutputStream out = null;

			try {
				out = oContext.getContentResolver().openOutputStream(oFindDocumentFile.getUri());

				byte[] buffer = new byte[1024];
				int read;

				// The loop stops early on cancel. The partial document is then deleted below.
				while ((read = in.read(buffer)) > 0 && !isCanceled) {
					out.write(buffer, 0, read);
				}
			} finally {
				// The nested finally closes the output stream even if closing the input throws.
				try {
					in.close();
				} finally {
					if (out != null) {
						out.close();
					}
				}
			}

			if (isCanceled) {
				if (oFindDocumentFile.exists()) {
					oFindDocumentFile.delete();
				}

				return false;
			}
		}
		else {
			// Folder case: make sure the target folder exists in the document tree, then recurse
			// into each child of the source.
			File oChildSourceFolder = null;
			DocumentFile oFindDocumentFile;
			int i, iStartPos;
			String szFullPath;

			if (oTargetFile.exists() == false) {
				szFullPath = oTargetFile.getAbsolutePath();
				// indexOf finds the mount root anywhere in the path, and the relative path is
				// taken from just after it.
				if ((iStartPos = szFullPath.indexOf(szStorageVolume))  < 0) {
					return false;
				}

				String szRealFolderPath = szFullPath
						.substring(iStartPos + szStorageVolume.length());

				if (szRealFolderPath.startsWith("/")) {
					szRealFolderPath = szRealFolderPath
							.substring(1);
				}

				String szArray[] = szRealFolderPath.split("/");

				DocumentFile destDocumentFile;
				destDocumentFile = DocumentFile.fromTreeUri(oContext, treeUri);

				// find or create each folder of the target path
				for (i = 0; i < szArray.length; i++) {
					if (isCanceled) {
						return false;
					}
					
					oFindDocumentFile = destDocumentFile
							.findFile(szArray[i]);
					if (oFindDocumentFile == null) {
						oFindDocumentFile = destDocumentFile
								.createDirectory(szArray[i]);
						if (oFindDocumentFile == null) {
							return false;
						}
					}

					destDocumentFile = oFindDocumentFile;
				}
			}

			// The first child that fails or is cancelled stops the loop, returning false so the
			// caller keeps the source tree.
			String szArray[] = oSourceFile.list();
			for (i = 0; i < szArray.length; i++) {
				if (isCanceled) {
					return false;
				}
				
				oChildSourceFolder = new File(oSourceFile, szArray[i]);

				if (copyDocumentDirectory(
						oChildSourceFolder, new File(oTargetFile, szArray[i]), oContext, treeUri, szStorageVolume) == false) {
					return false;
				}
			}
		}

		return true;
	}
}
