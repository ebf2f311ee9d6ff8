/*
 * Backs the "Ready to send" list, building one row per PawItem in the shared alPawItemList, which
 * the adapter also changes itself. getView renders folder entries (lastUsed > 0) from the
 * oSettings.oDbTbFolderTx record. It deletes file entries that no longer exist from oDbTbItemsOut
 * and from the list. Remaining file entries get an icon by file type, with thumbnails read from
 * the MSACache folder or started as ThumbnailTasks, limited by iLoaderCount under oLock. Row and
 * checkbox clicks go to ProcessClick, which toggles selection and then updates the select-all box,
 * the remove, view and share icons, and the bCanViewInGallery and bCanShare flags on MainActivity.
 */
package com.bridevan.paw;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ListAdapterReadyToSend extends ArrayAdapter<String> {
	/**
	 * Cast to MainActivity in getView and ProcessClick, so the adapter must be created with a
	 * MainActivity.
	 */
	private final Activity oContext;
	/**
	 * Reassigned on every getView call, so it holds the checkbox of the row built most recently;
	 * ProcessClick updates this box.
	 */
	private CheckBox chkSelected = null;
	/**
	 * The caller's list, read by getCount and changed by add and getView; ArrayAdapter's own
	 * storage is not used for the rows.
	 */
	private ArrayList<PawItem> alPawItemList = null;
	private Util oUtil = null;
	private Settings oSettings = null;
	private ImageView icoRemove = null;
	private ImageView icoViewSendItem = null;
	private ImageView icoShareSendItem = null;
	private CheckBox chkSelectAll = null;
	/**
	 * Guards iLoaderCount, the number of counted thumbnail tasks in flight: getView raises it
	 * before starting a task, and onPostExecute lowers it.
	 */
	public final Object oLock = new Object();
	public int iLoaderCount = 0;

	private StorageFileHelper oFileHelper = null;

	/**
	 * Thumbnail loader for one row: a ThumbnailTask that frees its iLoaderCount slot when it is done.
	 */
	private ThumbnailTask LoadImage(ImageView oImageView) {
		// Created once on first use, then shared by every thumbnail task of this adapter.
		if (oFileHelper == null) oFileHelper = new StorageFileHelper(oContext);
		return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
			@Override
			protected void onPostExecute(Object result) {
				// The decrement runs after ThumbnailTask's own post-execute work, which frees the
				// slot for a later getView.
				super.onPostExecute(result);
				synchronized (oLock) { iLoaderCount--; }
			}
		};
	}

	public ListAdapterReadyToSend(Activity oContext, Settings oSettings, Util oUtil, ArrayList<PawItem> alPawItemList, CheckBox chkSelectAll, ImageView icoViewSendItem, ImageView icoShareSendItem, ImageView icoRemove) {
		// Rows come from folder_explorer_checkbox_list_item2 in getView, so this layout id does
		// not shape the rows.
		super(oContext, R.layout.folder_explorer_list_item);
		this.oContext = oContext;
		this.alPawItemList = alPawItemList;
		this.oUtil = oUtil;
		this.oSettings = oSettings;
		this.icoRemove = icoRemove;
		this.icoViewSendItem = icoViewSendItem;
		this.icoShareSendItem = icoShareSendItem;
		this.chkSelectAll = chkSelectAll;
	}

	@Override
	public int getCount() {
		// Sized from alPawItemList, so items must be added through add(PawItem) rather than
		// ArrayAdapter's add to show up.
		return alPawItemList.size();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(PawItem oPawItem) {
		alPawItemList.add(oPawItem);
		notifyDataSetChanged();
	}

	/**
	 * On a non-empty list, clears every selection and marks the first item checked, which hides
	 * its checkbox and makes ProcessClick ignore toggles on it. It then unticks select-all and
	 * greys the remove icon. An empty list is left untouched.
	 */
	public void ConnectionInRange() {
		if (alPawItemList.size() > 0) {
			for (int i = 0; i < alPawItemList.size(); i++) {
				alPawItemList.get(i).selected = false;
			}
			alPawItemList.get(0).checked = true;
			notifyDataSetChanged();
		chkSelectAll.setChecked(false);
		icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
		}
	}

	/**
	 * Inflates a new row on every call and ignores the recycled view, so every row state is set
	 * again here.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = oContext.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.folder_explorer_checkbox_list_item2, null, true);
		chkSelected = (CheckBox) rowView.findViewById(R.id.checkBox);
		TextView txtDisplayName = (TextView) rowView.findViewById(R.id.txtDisplayName);
		TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);
		ImageView imgIcoFile = (ImageView) rowView.findViewById(R.id.icofile);
		ImageView imgIcoIsVideo = (ImageView) rowView.findViewById(R.id.icoIsVideo);
		ImageView imgIcoIsFolderTx = (ImageView) rowView.findViewById(R.id.icoIsFolderTx);

		// The video and folder overlays start hidden; only the video branch shows its overlay
		// again.
		imgIcoIsVideo.setVisibility(View.INVISIBLE);
		imgIcoIsFolderTx.setVisibility(View.INVISIBLE);

		// A position past the end gets a blank row and refreshes the item counters on MainActivity
		// with the current size.
		if (position >= alPawItemList.size()) {
			chkSelected.setVisibility(View.GONE);
			imgIcoFile.setVisibility(View.GONE);
			txtDisplayName.setVisibility(View.GONE);
			txtPath.setVisibility(View.GONE);
			MainActivity oMainActivity = (MainActivity) oContext;
			oMainActivity.txtItemsOutCount.setText(String.valueOf(alPawItemList.size()));
			oMainActivity.cmdItemsReadyToSend.setText(Html.fromHtml("<u>Ready to send</u> <small>(" + String.valueOf(alPawItemList.size()) + ")</small>"));
		} else {
			// INVISIBLE rather than GONE keeps the layout space of a checked row's hidden
			// checkbox.
			if (alPawItemList.get(position).checked == true) {
				chkSelected.setVisibility(View.INVISIBLE);
			} else {
				chkSelected.setVisibility(View.VISIBLE);
			}
			imgIcoIsFolderTx.setVisibility(View.INVISIBLE);
			chkSelected.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ProcessClick(position);
				}
			});
			// A tap on the checkbox or anywhere on the row has the same effect.
			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ProcessClick(position);
				}
			});
			// lastUsed > 0 marks a folder entry, and lastUsed is the record id looked up in
			// oDbTbFolderTx.
			if (alPawItemList.get(position).lastUsed > 0) {
				if (alPawItemList.get(position).checked == false) {
					chkSelected.setChecked(alPawItemList.get(position).selected);
				}
				imgIcoFile.setImageResource(R.drawable.folder_64x64);
				// Any failure in the lookup is swallowed and leaves the name and path text empty.
				try {
					String szFolderPath = oSettings.oDbTbFolderTx.getRecordById(alPawItemList.get(position).lastUsed).path;
					File oDir = new File(szFolderPath);
					txtPath.setText(szFolderPath);
					// The marker uri shows the folder with a count of 0; otherwise priority is
					// shown as the count, e.g. a folder "Photos" with priority 12 displays "Photos
					// (12)".
					if (alPawItemList.get(position).uri.equals("msa_p2p_empty_folder_dummy_file")) {
						txtDisplayName.setText(Html.fromHtml(oDir.getName() + " <small>(0)</small>"));
					} else { 
						txtDisplayName.setText(Html.fromHtml(oDir.getName() + " <small>(" + String.valueOf(alPawItemList.get(position).priority) + ")</small>"));
					}
				} catch (Exception e) {
				}
			} else 
			{
				// A missing file is deleted from oDbTbItemsOut by rowId and removed from the list
				// while this row is being drawn. notifyDataSetChanged then makes the list redraw
				// with the shorter list, and the counters are refreshed.
				if (alPawItemList.get(position).exists(oContext) == false) {
					chkSelected.setVisibility(View.GONE);
					imgIcoFile.setVisibility(View.GONE);
					txtDisplayName.setVisibility(View.GONE);
					txtPath.setVisibility(View.GONE);
					oSettings.oDbTbItemsOut.delete(alPawItemList.get(position).rowId);
					alPawItemList.remove(position);
					notifyDataSetChanged();
					MainActivity oMainActivity = (MainActivity) oContext;
					oMainActivity.txtItemsOutCount.setText(String.valueOf(alPawItemList.size()));
					oMainActivity.cmdItemsReadyToSend.setText(Html.fromHtml("<u>Ready to send</u> <small>(" + String.valueOf(alPawItemList.size()) + ")</small>"));
				} else {

					String szItemName = alPawItemList.get(position).getDisplayName(oContext);
					// A uri starting with "/" is a file path; any other uri is shown with a
					// "Share: " prefix and no path.
					if (alPawItemList.get(position).uri.startsWith("/")) {
						txtDisplayName.setText(szItemName);
					} else {
						txtDisplayName.setText("Share: " + szItemName);
					}
					if (alPawItemList.get(position).checked == false) {
						chkSelected.setChecked(alPawItemList.get(position).selected);
					}
					// Quick-text items show no path, even if the uri starts with "/".
					if (alPawItemList.get(position).uri.indexOf("mobilesync_quicktext_") >= 0) {
						txtPath.setText("");
					} else {
						if (alPawItemList.get(position).uri.startsWith("/")) {
							txtPath.setText(oUtil.GetFixStorageNameFolderFilePath(alPawItemList.get(position).uri));
						} else {
							txtPath.setText("");
						}
					}
					if (oUtil.IsImageFile(szItemName) == true) {
						// The cache file is named by display name and, when present, is decoded on
						// the calling thread; otherwise a placeholder is shown and the view is
						// tagged with the item uri.
						File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + szItemName);
						if (oCacheFile.exists()) { //Cache file exists, reuse
							Bitmap myBitmap = BitmapFactory.decodeFile(oCacheFile.getAbsolutePath());
							imgIcoFile.setImageBitmap(myBitmap);
						} else {
							imgIcoFile.setImageResource(R.drawable.file_image_128x128);
							imgIcoFile.setTag(alPawItemList.get(position).uri);
							// On API 11+, tasks run on the thread pool but are skipped while
							// flinging or once 50 are counted, leaving the placeholder until the
							// row is drawn again; older versions call execute() without these
							// checks.
							if (Build.VERSION.SDK_INT >= 11) {
								if (((MainActivity) oContext).iListViewScrollState != SCROLL_STATE_FLING) {
									if (iLoaderCount < 50) {
										synchronized (oLock) {
											iLoaderCount++;
											ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
											oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
								}
							} else {
								ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
								oLoadImage.execute();
							}

						}
					} else if (oUtil.IsVideoFile(szItemName) == true) {
						imgIcoIsVideo.setVisibility(View.VISIBLE);
						imgIcoIsVideo.bringToFront();
						// Video thumbnails share the image cache naming; the overlay marks the row
						// as video even when a cached bitmap is shown.
						File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + szItemName);
						if (oCacheFile.exists()) { //Cache file exists, reuse
							Bitmap myBitmap = BitmapFactory.decodeFile(oCacheFile.getAbsolutePath());
							imgIcoFile.setImageBitmap(myBitmap);
						} else {
							imgIcoFile.setImageResource(R.drawable.file_video_128x128);
							imgIcoFile.setTag(alPawItemList.get(position).uri);
							if (Build.VERSION.SDK_INT >= 11) {
								if (((MainActivity) oContext).iListViewScrollState != SCROLL_STATE_FLING) {
									if (iLoaderCount < 50) {
										synchronized (oLock) {
											iLoaderCount++;
											ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
											oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
										}
									}
								}
							} else {
								ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
								oLoadImage.execute();
							}
						}
					} else if (oUtil.IsAPKFile(szItemName) == true) {
						// APK thumbnails are cached under the name plus ".png", and unlike images
						// and videos they are started even during a fling.
						File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + szItemName + ".png");
						if (oCacheFile.exists()) { //Cache file exists, reuse
							Bitmap myBitmap = BitmapFactory.decodeFile(oCacheFile.getAbsolutePath());
							imgIcoFile.setImageBitmap(myBitmap);
						} else {
							imgIcoFile.setImageResource(R.drawable.file_image_128x128);
							imgIcoFile.setTag(alPawItemList.get(position).uri);
							if (Build.VERSION.SDK_INT >= 11) {
								if (iLoaderCount < 50) {
									synchronized (oLock) {
										iLoaderCount++;
										ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
										oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								}
							} else {
								ThumbnailTask oLoadImage = LoadImage(imgIcoFile);
								oLoadImage.execute();
							}
						}
					} else if (oUtil.IsAudioFile(szItemName) == true) {
						// The remaining types get fixed icons, and the first matching test wins.
						imgIcoFile.setImageResource(R.drawable.file_audio_128x128);
					} else if (oUtil.IsTextFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_txt_128x128);
					} else if (oUtil.IsAcrobatFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_pdf_128x128);
					} else if (oUtil.IsMSPowerpointFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_ppt_128x128);
					} else if (oUtil.IsMSExcelFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_excel_128x128);
					} else if (oUtil.IsMSWordFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_word_128x128);
					} else if (oUtil.IsArchiveFile(szItemName) == true) {
						imgIcoFile.setImageResource(R.drawable.file_archive_128x128);
					} else {
						imgIcoFile.setImageResource(R.drawable.file_blank_128x128);
					}
				}
			}
		}
		return rowView;
	}

	/**
	 * Items marked checked keep their selection. The loop then rescans all items:
	 * bCanViewInGallery stays true only if every selected item is an image, video or text file and
	 * not a folder, and bCanShare turns false if any selected item is a folder. For example, with
	 * a photo and a folder selected, iSelected is 2 and both flags are false.
	 */
	private void ProcessClick(int position) {
		if (alPawItemList.get(position).checked == false) {
			alPawItemList.get(position).selected = !alPawItemList.get(position).selected;
			chkSelected.setChecked(alPawItemList.get(position).selected);
			notifyDataSetChanged();
		}
		MainActivity oMainActivity = (MainActivity) oContext;
		oMainActivity.bCanViewInGallery = true;
		oMainActivity.bCanShare = true;
		int iSelected = 0;
		for (int i = 0; i < alPawItemList.size(); i++) {
			if (alPawItemList.get(i).selected == true) {
				iSelected++;
				if (oMainActivity.bCanViewInGallery == true) {
					if (oUtil.IsImageFile(alPawItemList.get(i).getDisplayName(oContext)) == false && oUtil.IsVideoFile(alPawItemList.get(i).getDisplayName(oContext)) == false && oUtil.IsTextFile(alPawItemList.get(i).getDisplayName(oContext)) == false || alPawItemList.get(i).lastUsed > 0) {
						oMainActivity.bCanViewInGallery = false;
					}
				}
				if (oMainActivity.bCanShare == true) {
					if (alPawItemList.get(i).lastUsed > 0) {
						oMainActivity.bCanShare = false;
					}
				}
			}
		}

		// Select-all is ticked only when the selected count equals the list size.
		if (iSelected == alPawItemList.size()) {
			chkSelectAll.setChecked(true);
		} else {
			chkSelectAll.setChecked(false);
		}

		// With nothing selected, every icon is grey and gallery viewing is off; bCanShare keeps
		// its true value from above.
		if (iSelected == 0) {
			icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
			icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
			icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
			oMainActivity.bCanViewInGallery = false;
		} else if (iSelected == 1) {
			icoRemove.setImageResource(R.drawable.cancel_32x32);
			if (oMainActivity.bCanShare == true) {
				icoShareSendItem.setImageResource(R.drawable.share_128x128);
			} else {
				icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
			}
			icoViewSendItem.setImageResource(R.drawable.view_215x215);
		} else if (iSelected > 1) {
			icoRemove.setImageResource(R.drawable.cancel_32x32);
			icoShareSendItem.setImageResource(R.drawable.share_128x128);
			if (oMainActivity.bCanShare == true) {
				icoShareSendItem.setImageResource(R.drawable.share_128x128);
			} else {
				icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
			}
			if (oMainActivity.bCanViewInGallery == true) {
				icoViewSendItem.setImageResource(R.drawable.view_215x215);
			} else {
				icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
			}
		}
	}
}
