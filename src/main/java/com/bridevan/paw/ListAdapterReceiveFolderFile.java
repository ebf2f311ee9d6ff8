/*
 * Backs the receive-folder browser, building one row per FolderExplorerListItem with its name,
 * modified time, size or child count, and a checkbox. The ".." parent entry gets no date, size or
 * checkbox. Icons are chosen by file type, with image and video thumbnails read from the MSACache
 * folder or started as ThumbnailTasks, limited by iLoaderCount under oLock. Checkbox clicks go to
 * ProcessItemClick, which toggles bIsChecked on items that are not busy and asks MainActivity's
 * oPopupReceiveFolder to update its icons.
 */
package com.bridevan.paw;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_FLING;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ListAdapterReceiveFolderFile extends ArrayAdapter<String> {

	/**
	 * Guards iLoaderCount, the number of counted thumbnail tasks in flight: getView raises it
	 * before starting a task, and the task's onPostExecute lowers it.
	 */
	public final Object oLock = new Object();
	public int iLoaderCount = 0;

	private StorageFileHelper oFileHelper = null;

	/**
	 * Thumbnail loader for one row: a ThumbnailTask that frees its iLoaderCount slot when it is done.
	 */
	private ThumbnailTask LoadImage(ImageView oImageView) {
		// Created once on first use and shared by every thumbnail task from this adapter.
		if (oFileHelper == null) oFileHelper = new StorageFileHelper(oContext);
		return new ThumbnailTask(oContext, oSettings, oFileHelper, oImageView, 50, 50) {
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// Runs after ThumbnailTask's own post-execute work and frees a slot for later
				// rows.
				synchronized (oLock) { iLoaderCount--; }
			}
		};
	}
	/**
	 * Cast to MainActivity in getView and ProcessItemClick, so it must be a MainActivity.
	 */
	private final Activity oContext;
	private ArrayList<FolderExplorerListItem> alFolderExplorerListItem = null;
	/**
	 * Reassigned by each getView call, so it refers to the checkbox of the row built most
	 * recently.
	 */
	private CheckBox chkSelected = null;
	private Util oUtil = null;
	private Settings oSettings = null;
	private ImageView icoMove = null;
	private ImageView icoDelete = null;
	private ImageView icoView = null;
	private ImageView icoShare = null;

	public ListAdapterReceiveFolderFile(
			Activity oContext,
			Settings oSettings,
			Util oUtil,
			ArrayList<FolderExplorerListItem> alFolderExplorerListItem,
			ImageView icoMove,
			ImageView icoDelete,
			ImageView icoView,
			ImageView icoShare) {
		super(oContext,	R.layout.receive_folder_checkbox_list_item);
		this.oContext = oContext;
		this.alFolderExplorerListItem = alFolderExplorerListItem;
		this.oSettings = oSettings;
		this.oUtil = oUtil;
		this.icoMove = icoMove;
		this.icoDelete = icoDelete;
		this.icoView = icoView;
		this.icoShare = icoShare;
	}

	/**
	 * Sized from alFolderExplorerListItem, the caller's list, not ArrayAdapter's own storage.
	 */
	public int getCount() {
		return alFolderExplorerListItem.size();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call and the recycled view is ignored, so each field is set
	 * again here.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = oContext.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.receive_folder_checkbox_list_item, null, true);
		chkSelected = (CheckBox) rowView.findViewById(R.id.checkBox);
		TextView txtPath = (TextView) rowView.findViewById(R.id.txtPath);
		txtPath.setTextColor(Color.rgb(255, 255, 255));
		TextView txtDOM = (TextView) rowView.findViewById(R.id.txtDOM);
		txtDOM.setTextColor(Color.rgb(255, 255, 255));
		TextView txtSize = (TextView) rowView.findViewById(R.id.txtSize);
		txtSize.setTextColor(Color.rgb(255, 255, 255));
		ImageView iconFile = (ImageView) rowView.findViewById(R.id.iconfile);
		ImageView icoIsVideo = (ImageView) rowView.findViewById(R.id.iconIsVideo);

		// Only the checkbox is wired to ProcessItemClick; tapping elsewhere on the row is not
		// handled by this adapter.
		chkSelected.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProcessItemClick(position);
			}
		});
		String szItemFullPath = alFolderExplorerListItem.get(position).szItemFullPath;
		File oFileName = new File(szItemFullPath);
		// Busy items hide their checkbox; other items show their bIsChecked state.
		if (alFolderExplorerListItem.get(position).bIsBusy == true) {
			chkSelected.setVisibility(View.INVISIBLE);
		} else {
			chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
		}
		txtPath.setText(alFolderExplorerListItem.get(position).szItemDisplayName);
		// The ".." parent entry skips the date and size and hides its checkbox.
		if (alFolderExplorerListItem.get(position).szItemDisplayName.equals("..") == false) {
			// The pattern gives a two-digit day, month and year followed by 24-hour time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
			txtDOM.setText(dateFormat.format(alFolderExplorerListItem.get(position).dtDOM));
			if (alFolderExplorerListItem.get(position).bItemIsDirectory == true) {
				String szItemFullPath2 = alFolderExplorerListItem.get(position).szItemFullPath;
				File oFile = new File(szItemFullPath2);
				// If the path is gone or is not a directory, the size text keeps its layout
				// default.
				if (oFile.exists()) {
					if (oFile.isDirectory()) {
						File[] aFiles = oFile.listFiles();
						// listFiles can return null, which counts as 0; only counts above 1 use
						// the plural, so 0 shows "0 item" and 3 shows "3 items".
						int iItems = (aFiles == null) ? 0 : aFiles.length;
						String szItemName = " item";
						if (iItems > 1) {
							szItemName = " items";
						}
						txtSize.setText(String.valueOf(iItems) + szItemName);
					}
				}
			} else {
				// Files show lSize formatted by StorageFileHelper.formatFileSize.
				txtSize.setText(StorageFileHelper.formatFileSize(alFolderExplorerListItem.get(position).lSize));
			}
		} else {
			chkSelected.setVisibility(View.INVISIBLE);
		}

		icoIsVideo.setVisibility(View.INVISIBLE);

		// Directories are matched before any file-type test, so a folder with an image-like name
		// still gets a folder icon.
		if (alFolderExplorerListItem.get(position).bItemIsDirectory == true) {
			if (alFolderExplorerListItem.get(position).szItemDisplayName.equals("..")) {
				iconFile.setImageResource(R.drawable.folder_parent_64x64);
			} else {
				iconFile.setImageResource(R.drawable.folder_64x64);
			}
		} else if (oUtil.IsImageFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			// The cache is keyed by the file name taken from the full path, not by the display
			// name.
			File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFileName.getName());
			if (oCacheFile.exists()) { //Cache file exists, reuse
				Bitmap myBitmap = BitmapFactory.decodeFile(oCacheFile.getAbsolutePath());
				iconFile.setImageBitmap(myBitmap);
			} else {
				iconFile.setImageResource(R.drawable.file_image_128x128);
				iconFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
				// On API 11+, tasks run on the thread pool but are skipped while flinging or once
				// 50 are counted; older versions call execute() without these checks.
				if (Build.VERSION.SDK_INT >= 11) {
					if (((MainActivity) oContext).iListViewScrollState != SCROLL_STATE_FLING) {
						if (iLoaderCount < 50) {
							synchronized (oLock) {
								iLoaderCount++;
								ThumbnailTask oLoadImage = LoadImage(iconFile);
								oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				} else {
					ThumbnailTask oLoadImage = LoadImage(iconFile);
					oLoadImage.execute();
				}
			}
		} else if (oUtil.IsVideoFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			// The video overlay is shown even when a cached bitmap is used.
			icoIsVideo.setVisibility(View.VISIBLE);
			icoIsVideo.bringToFront();
			File oCacheFile = new File(oContext.getFilesDir(), "MSACache/" + oFileName.getName());
			if (oCacheFile.exists()) { //Cache file exists, reuse
				Bitmap myBitmap = BitmapFactory.decodeFile(oCacheFile.getAbsolutePath());
				iconFile.setImageBitmap(myBitmap);
			} else {
				iconFile.setImageResource(R.drawable.file_video_128x128);
				iconFile.setTag(alFolderExplorerListItem.get(position).szItemFullPath);
				if (Build.VERSION.SDK_INT >= 11) {
					if (((MainActivity) oContext).iListViewScrollState != SCROLL_STATE_FLING) {
						if (iLoaderCount < 50) {
							synchronized (oLock) {
								iLoaderCount++;
								ThumbnailTask oLoadImage = LoadImage(iconFile);
								oLoadImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}
				} else {
					ThumbnailTask oLoadImage = LoadImage(iconFile);
					oLoadImage.execute();
				}
			}
		} else if (oUtil.IsAudioFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			// The remaining types get fixed icons, and the first matching test wins.
			iconFile.setImageResource(R.drawable.file_audio_128x128);
		} else if (oUtil.IsTextFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_txt_128x128);
		} else if (oUtil.IsAcrobatFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_pdf_128x128);
		} else if (oUtil.IsMSPowerpointFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_ppt_128x128);
		} else if (oUtil.IsMSExcelFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_excel_128x128);
		} else if (oUtil.IsMSWordFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_word_128x128);
		} else if (oUtil.IsArchiveFile(alFolderExplorerListItem.get(position).szItemDisplayName) == true) {
			iconFile.setImageResource(R.drawable.file_archive_128x128);
		} else {
			iconFile.setImageResource(R.drawable.file_blank_128x128);
		}
		return rowView;
	}

	private void ProcessItemClick(int position) {
		// Busy items ignore clicks. Otherwise the flag is toggled, the list redrawn, and the popup
		// asked to update its action icons.
		if (alFolderExplorerListItem.get(position).bIsBusy == false) {
			alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;
			chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
			notifyDataSetChanged();
			MainActivity oMainActivity = (MainActivity) oContext;
			oMainActivity.oPopupReceiveFolder.UpdateActivityIcon();
		}		
	} 
}
