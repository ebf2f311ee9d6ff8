package com.bridevan.paw;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This activity receives Wi-Fi P2P channel events and device actions from DeviceListFragment. The
 * part shown here builds and runs the ready-to-send popup.
 */
public class MainActivity
              extends AppCompatActivity implements WifiP2pManager.ChannelListener, DeviceListFragment.DeviceActionListener
{
    private TextView txtPawStatus;
    public TextView txtItemsOutCount;
    private ImageView icoItemsOut = null;
    private ImageView icoBG1 = null;
    public Settings oSettings = null;

    private Util oUtil = null;
    private PopupWindow popupWinItemsToSend = null;
    private PawItem oNextPawItem = null;
    private PawDbTbItemsOut oDbTbItemsOut = null;
    private PawDbTbFolderTx oDbTbFolderTx = null;
    public int iListViewScrollState = 0;

    private DeviceDetailFragment.P2pDirectAsyncTask oP2pDirectAsyncTask = null;

    private ArrayList<PawItem> alPawItemList = null;
    private ListAdapterReadyToSend oListAdapterReadyToSend = null;
    private ListView lvwItemsToSend = null;
    public Button cmdItemsReadyToSend = null;
    private Button cmdItemsSendLog = null;
    private ImageView icoRemove = null;
    private ImageView icoViewSendItem = null;
    private ImageView icoShareSendItem = null;
    private CheckBox chkSelectAll = null;
    /**
     * Set when a removal skips an item that is still transferring, which triggers the warning
     * toast.
     */
    private boolean bShowCannotCancelTransferringItem = false;
    public boolean bCanViewInGallery = false;
    public boolean bCanShare = false;

    private boolean bAddFileOnReadyToSendPopupWindow = false;
    private Thread tPollFileThread;
    private Boolean bExitPollFileThread;

    /**
     * Loads the send list for the current connection mode, builds the ready-to-send popup and its
     * controls, and shows it centred over icoItemsOut. A new popup and a new adapter are built on
     * every call.
     */
    private void ShowReadyToSendPopupWindow()
    {
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            // This compares the exact status text, so any other wording on txtPawStatus, or a
            // trailing space, falls through to getAll2(false).
            if (txtPawStatus.getText().equals("Connected") || txtPawStatus.getText().equals("Syncing"))
            {
                // Pending records use oNextPawItem's path and folder transfer id, so oNextPawItem
                // must be non-null whenever the status reads "Connected" or "Syncing" with records
                // pending.
                if (oDbTbItemsOut.getRecordCount(true) > 0)
                    this.alPawItemList = oDbTbItemsOut.getAll2(oNextPawItem.szFilePathOrText, oNextPawItem.iFolderTransferId);
                else
                    this.alPawItemList = oDbTbItemsOut.getAll2(false);
            }
            else
                this.alPawItemList = oDbTbItemsOut.getAll2(false);
        }
        else
        {
            // In p2p mode the list is always loaded with getAll2(true), whatever the status text
            // says.
            this.alPawItemList = oDbTbItemsOut.getAll2(true);
            // Only a single-item transfer (iFolderTransferId <= 0) is flagged here, by matching
            // iId, and the loop stops at the first match. A folder transfer in progress leaves
            // every list item with bIsTransferring as loaded.
            if ((this.oP2pDirectAsyncTask != null) && (this.oP2pDirectAsyncTask.oNextPawItem != null) && this.oP2pDirectAsyncTask.oNextPawItem.bIsTransferring)
            {
                if (this.oP2pDirectAsyncTask.oNextPawItem.iFolderTransferId <= 0) //item
                {
                    for (PawItem oItem : this.alPawItemList)
                    {
                        if (oItem.iId == this.oP2pDirectAsyncTask.oNextPawItem.iId)
                        {
                            oItem.bIsTransferring = true;
                            break;
                        }
                    }
                }
            }
        }
        LayoutInflater layoutInflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.activity_popup_items_send, null);
        this.popupWinItemsToSend = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWinItemsToSend.setOutsideTouchable(false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // An 80 px margin is taken off each dimension. On a 1080 x 1920 display the popup is 1000
        // x 1840, leaving 40 px on each side when centred.
        this.popupWinItemsToSend.setWidth(displayMetrics.widthPixels - 80);
        this.popupWinItemsToSend.setHeight(displayMetrics.heightPixels - 80);
        RelativeLayout layoutBG = (RelativeLayout) customView.findViewById(R.id.layoutBG);
        ImageView icoBG1 = (ImageView) customView.findViewById(R.id.icoBG1);
        ImageView icoBGFooter = (ImageView) customView.findViewById(R.id.icoBGFooter);
        Button cmdClose = (Button) customView.findViewById(R.id.cmdClose);
        this.bAddFileOnReadyToSendPopupWindow = false;
        this.chkSelectAll = (CheckBox) customView.findViewById(R.id.chkSelectAll);
        // Select-all is enabled only when the list exists and is not empty. Otherwise it is greyed
        // out.
        if (this.alPawItemList != null)
        {
            if (this.alPawItemList.size() == 0)
            {
                this.chkSelectAll.setEnabled(false);
                this.chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
            }
            else
            {
                this.chkSelectAll.setEnabled(true);
                this.chkSelectAll.setTextColor(Color.WHITE);
            }
        }
        else
        {
            this.chkSelectAll.setEnabled(false);
            this.chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
        }
        this.chkSelectAll.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(final View v)
                        {
                            if (alPawItemList != null)
                            {
                                if (((CheckBox) v).isChecked()) //checked
                                {
                                    int iCount = 0;
                                    bCanViewInGallery = true;
                                    bCanShare = true;
                                    for (PawItem oItem : alPawItemList)
                                    {
                                        // Items being transferred are neither checked nor counted,
                                        // and they do not affect the gallery or share flags. So 3
                                        // items, one transferring and one a folder, give iCount 2,
                                        // share grey and view grey.
                                        if (!oItem.bIsTransferring)
                                        {
                                            oItem.bIsChecked = true;
                                            iCount++;
                                            if (bCanViewInGallery)
                                            {
                                                // Gallery viewing needs every counted item to be an
                                                // image, video or text file and not part of a folder
                                                // transfer. One item that fails either test turns it
                                                // off for the whole selection.
                                                if (!oUtil.IsImageFile(oItem.szFilePathOrText) && !oUtil.IsVideoFile(oItem.szFilePathOrText) && !oUtil.IsTextFile(oItem.szFilePathOrText))
                                                    bCanViewInGallery = false;
                                                else if (oItem.iFolderTransferId > 0)
                                                    bCanViewInGallery = false;
                                            }
                                            if (bCanShare)
                                            {
                                                if (oItem.iFolderTransferId > 0)
                                                    bCanShare = false;
                                            }
                                        }
                                    }
                                    if (iCount >= 1)
                                    {
                                        icoRemove.setImageResource(R.drawable.cancel_32x32);
                                        if (bCanShare)
                                            icoShareSendItem.setImageResource(R.drawable.share_128x128);
                                        else
                                            icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                        // A single counted item always gets the active view icon,
                                        // whatever bCanViewInGallery says, because the view click
                                        // can open one file with an external app.
                                        if (iCount > 1)
                                        {
                                            if (bCanViewInGallery)
                                                icoViewSendItem.setImageResource(R.drawable.view_215x215);
                                            else
                                                icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                        }
                                        else if (iCount == 1)
                                            icoViewSendItem.setImageResource(R.drawable.view_215x215);
                                    }
                                    else
                                    {
                                        icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                        icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                        icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                        bCanViewInGallery = false;
                                    }
                                }
                                else
                                {
                                    // Unchecking skips transferring items, so they keep whatever
                                    // checked state they had.
                                    for (PawItem oItem : alPawItemList)
                                    {
                                        if (!oItem.bIsTransferring)
                                            oItem.bIsChecked = false;
                                    }
                                    bCanViewInGallery = false;
                                    bCanShare = false;
                                    icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                    icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                    icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                }
                                oListAdapterReadyToSend.notifyDataSetChanged();
                            }
                        }
                    }
                );
        this.cmdItemsReadyToSend = (Button) customView.findViewById(R.id.cmdItemsReadyToSend);
        this.cmdItemsReadyToSend.setVisibility(View.VISIBLE);
        UpdateReadyToSendHeaderText();
        this.cmdItemsReadyToSend.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // This only re-shows the list when it is hidden. Tapping while the
                                // list is visible does nothing.
                                if (lvwItemsToSend.getVisibility() == View.INVISIBLE)
                                {
                                    lvwItemsToSend.setVisibility(View.VISIBLE);
                                    UpdateReadyToSendHeaderText();
                                    cmdItemsSendLog.setText("Send log");
                                }
                            }
                        }
                );
        this.cmdItemsSendLog = (Button) customView.findViewById(R.id.cmdItemsSendLog);
        // The send log button starts hidden, and only its label changes when the list is shown
        // again.
        this.cmdItemsSendLog.setVisibility(View.INVISIBLE);
        this.icoViewSendItem = (ImageView) customView.findViewById(R.id.icoViewSendItem);
        this.icoShareSendItem = (ImageView) customView.findViewById(R.id.icoShareSendItem);
        // View and share get listeners only in station mode. In p2p mode the icons are hidden
        // instead, so their click handling never runs.
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
            icoViewSendItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PawItem oSelectedItem = null;
                    int iItemsSelected = 0;
                    ArrayList<String> alSelectedItemPath = new ArrayList<String>();

                    for (int i = 0; i < alPawItemList.size(); i++)
                    {
                        if (alPawItemList.get(i).bIsChecked)
                        {
                            oSelectedItem = alPawItemList.get(i);
                            alSelectedItemPath.add(oSelectedItem.szFilePathOrText);
                            iItemsSelected++;
                        }
                    }
                    // With nothing checked, the gallery path is turned off and neither branch
                    // runs. With one checked item, it opens in an external viewer even when it
                    // cannot go to the gallery.
                    if (iItemsSelected == 0)
                        bCanViewInGallery = false;
                    if (bCanViewInGallery)
                    {
                        // The flag asks the poll thread to stop, and interrupt() wakes it if it is
                        // blocked in sleep or wait. Both happen before the gallery starts.
                        bExitPollFileThread = true;
                        if (tPollFileThread != null)
                            tPollFileThread.interrupt();
                        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                        intent.putExtra("foldertype", "readytosend");
                        intent.putStringArrayListExtra("alSelectedItemPath", alSelectedItemPath);
                        startActivity(intent);
                    }
                    else if (iItemsSelected == 1)
                    {
                        if (oSelectedItem != null)
                        {
                            final String szFilePath = oSelectedItem.szFilePathOrText;
                            File fFile = new File(szFilePath);
                            // The extension is taken after the last dot and lowercased, so
                            // "clip.MP4" gives "mp4". A path with no dot, or an extension
                            // MimeTypeMap does not know, opens nothing and gives no message.
                            int iPosExt = szFilePath.lastIndexOf(".");
                            if (iPosExt > -1)
                            {
                                String szExt = szFilePath.substring(iPosExt + 1);
                                if (szExt != null)
                                {
                                    // Any failure to resolve the URI or start the chooser is
                                    // swallowed, and the tap does nothing.
                                    try
                                    {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(szExt.toLowerCase());
                                        if (mimeType != null)
                                        {
                                            if (android.os.Build.VERSION.SDK_INT >= 24) //nougat or above
                                            {
                                                Uri uri = FileProvider.getUriForFile(MainActivity.this, getApplicationContext().getPackageName() + ".provider", fFile);
                                                intent.setDataAndType(uri, mimeType);
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                MainActivity.this.startActivity(Intent.createChooser(intent, "Open with"));
                                            }
                                            else
                                            {
                                                intent.setDataAndType(Uri.fromFile(fFile), mimeType);
                                                MainActivity.this.startActivity(Intent.createChooser(intent, "Open with"));
                                            }
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            });
            icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
            icoShareSendItem.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // bCanShare is cleared whenever a checked item belongs to a folder transfer,
                    // so tapping the grey share icon does nothing.
                    if (!bCanShare)
                        return;
                    ArrayList<String> alSelectedItemPath = new ArrayList<String>();

                    for (int i = 0; i < alPawItemList.size(); i++)
                    {
                        if (alPawItemList.get(i).bIsChecked)
                        {
                            alSelectedItemPath.add(alPawItemList.get(i).szFilePathOrText);
                        }
                    }
                    oUtil.shareTo(MainActivity.this, alSelectedItemPath);
                }
            });
        }
        else //-----------p2p direct-------------
        {
            icoViewSendItem.setVisibility(View.INVISIBLE);
            icoShareSendItem.setVisibility(View.INVISIBLE);
            // In p2p mode the popup is restyled with the p2p background and colours. The popup's
            // own icoBG1 is used here, not the field of the same name.
            layoutBG.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.popup_activity_style_p2p));
            icoBG1.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            icoBGFooter.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            cmdItemsReadyToSend.setBackgroundColor(getResources().getColor(R.color.colorP2pLo));
            cmdClose.setBackgroundColor(getResources().getColor(R.color.colorP2pCmd));
        }
        this.icoRemove = (ImageView) customView.findViewById(R.id.icoRemove);
        this.icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
        this.icoRemove.setEnabled(true);
        this.icoRemove.setOnClickListener(new View.OnClickListener()
                                          {
                                              @Override
                                              public void onClick(View v)
                                              {
                                                  int iCount = 0;
                                                  int iTextFileCount = 0;
                                                  for (int i = 0; i < alPawItemList.size(); i++)
                                                  {
                                                      if (alPawItemList.get(i).bIsChecked)
                                                      {
                                                          iCount++;
                                                          // Only the file name, not the full path, is tested
                                                          // for quick text.
                                                          if (oUtil.IsQuickTextFile((new File(alPawItemList.get(i).szFilePathOrText)).getName()))
                                                              iTextFileCount++;
                                                      }
                                                  }
                                                  // With no checked items the tap does nothing, and no
                                                  // dialog is shown.
                                                  if (iCount == 0)
                                                      return;

                                                  // With select-all on, the whole list and every row
                                                  // of both tables are deleted, without the per-item
                                                  // bIsTransferring check the other branch makes.
                                                  if (chkSelectAll.isChecked())
                                                  {
                                                      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which)
                                                          {
                                                              switch (which)
                                                              {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                      alPawItemList.clear();
                                                                      if (oDbTbItemsOut != null)
                                                                          oDbTbItemsOut.deleteAll();
                                                                      if (oDbTbFolderTx != null)
                                                                          oDbTbFolderTx.deleteAll();
                                                                      oListAdapterReadyToSend.notifyDataSetChanged();
                                                                      chkSelectAll.setChecked(false);
                                                                      chkSelectAll.setEnabled(false);
                                                                      chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
                                                                      icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                                                      icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                                                      icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                                                      UpdateReadyToSendHeaderText();
                                                                      break;
                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                      break;
                                                              }
                                                          }

                                                      };
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                      String szMsg = "Confirm to remove " + String.valueOf(iCount) + " selected item(s) from send list?";
                                                      // The note about device storage appears only when at
                                                      // least one checked item is not a quick text file.
                                                      // With 3 checked and 1 quick text file, the note is
                                                      // shown.
                                                      if (iTextFileCount < iCount)
                                                          szMsg += " \n\nRemoving send list items will not affect the actual files in device storage.";
                                                      builder.setMessage(szMsg)
                                                              .setPositiveButton("Yes", dialogClickListener)
                                                              .setNegativeButton("No", dialogClickListener).show();
                                                  }
                                                  else
                                                  {
                                                      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                                      {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which)
                                                          {
                                                              boolean bFlag;
                                                              switch (which)
                                                              {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                      // repeat until a pass removes nothing more
                                                                      do
                                                                      {
                                                                          bFlag = true;
                                                                          for (int i = 0; i < alPawItemList.size(); i++)
                                                                          {
                                                                              if (alPawItemList.get(i).bIsChecked)
                                                                              {
                                                                                  if (alPawItemList.get(i).iFolderTransferId > 0) //folder
                                                                                  {
                                                                                      if (!alPawItemList.get(i).bIsTransferring)
                                                                                      {
                                                                                          oDbTbItemsOut.DeleteByFolderTxId(alPawItemList.get(i).iFolderTransferId);
                                                                                          oDbTbFolderTx.delete(alPawItemList.get(i).iFolderTransferId);
                                                                                          alPawItemList.remove(i);
                                                                                          bFlag = false;
                                                                                      }
                                                                                      else
                                                                                          bShowCannotCancelTransferringItem = true;
                                                                                  }
                                                                                  else //item
                                                                                  {
                                                                                      if (!alPawItemList.get(i).bIsTransferring)
                                                                                      {
                                                                                          oDbTbItemsOut.delete(alPawItemList.get(i).iId);
                                                                                          alPawItemList.remove(i);
                                                                                          bFlag = false;
                                                                                      }
                                                                                      else
                                                                                          bShowCannotCancelTransferringItem = true;
                                                                                  }
                                                                              }
                                                                          }
                                                                      } while (bFlag == false);
                                                                      // The warning appears once after all passes, however
                                                                      // many transferring items were skipped.
                                                                      if (bShowCannotCancelTransferringItem)
                                                                          Toast.makeText(MainActivity.this, "Item transferring in progress cannot be cancelled ", Toast.LENGTH_LONG).show();
                                                                      oListAdapterReadyToSend.notifyDataSetChanged();
                                                                      chkSelectAll.setChecked(false);
                                                                      // Select-all stays enabled while any item, including
                                                                      // one still transferring, remains in the list.
                                                                      if (alPawItemList.size() == 0)
                                                                      {
                                                                          chkSelectAll.setEnabled(false);
                                                                          chkSelectAll.setTextColor(Color.rgb(128, 128, 128));
                                                                      }
                                                                      icoShareSendItem.setImageResource(R.drawable.share_grey_128x128);
                                                                      icoRemove.setImageResource(R.drawable.cancel_grey_32x32);
                                                                      icoViewSendItem.setImageResource(R.drawable.view_grey_215x215);
                                                                      UpdateReadyToSendHeaderText();
                                                                      break;

                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                      break;
                                                              }
                                                          }
                                                      };
                                                      String szMsg;
                                                      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                      szMsg = "Confirm to remove " + String.valueOf(iCount) + " selected item(s) from send list?";
                                                      if (iTextFileCount < iCount)
                                                          szMsg += " \n\nRemoving send list items will not affect the actual files in device storage.";
                                                      builder.setMessage(szMsg)
                                                              .setPositiveButton("Yes", dialogClickListener)
                                                              .setNegativeButton("No", dialogClickListener).show();
                                                  }
                                              }
                                          }
             );
        this.lvwItemsToSend = (ListView) customView.findViewById(R.id.lvwItemsSend);
        this.lvwItemsToSend.setOnScrollListener
            (
                new AbsListView.OnScrollListener()
                {
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                    {
                    }

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState)
                    {
                        // The latest scroll state is kept in a public field so that code outside
                        // this listener can read it.
                        iListViewScrollState = scrollState;
                        // Rows are refreshed once scrolling comes to rest, not on every scroll
                        // event.
                        if (scrollState == SCROLL_STATE_IDLE)
                            oListAdapterReadyToSend.notifyDataSetChanged();
                    }
                }
            );
        // The adapter works on the same alPawItemList instance, so removals done here show after
        // notifyDataSetChanged. The checkbox and the three icons are passed to it, and it can
        // change them too.
        oListAdapterReadyToSend = new ListAdapterReadyToSend(this, oSettings, oUtil, alPawItemList, chkSelectAll, icoViewSendItem, icoShareSendItem, icoRemove);
        lvwItemsToSend.setAdapter(oListAdapterReadyToSend);
        cmdClose.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            // The count label outside the popup is set from the
                                            // list size. That can differ from the header count,
                                            // which sums database records.
                                            txtItemsOutCount.setText(String.valueOf(alPawItemList.size()));
                                            CloseItemsToSendPopupWindow();
                                        }
                                    }
        );
        try
        {
            WeakReference<MainActivity> mWeakReference = new WeakReference<MainActivity>(MainActivity.this);
            // Showing a window on a finishing activity fails, so the popup is shown only while the
            // activity is still active. Any exception from showAtLocation is ignored and the popup
            // stays hidden.
            if (mWeakReference.get() != null && !mWeakReference.get().isFinishing())
                popupWinItemsToSend.showAtLocation(icoItemsOut, Gravity.CENTER, 0, 0);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Refreshes the header button label with a count of pending records. The count comes from the
     * database (item rows plus folder transfer rows), not from alPawItemList. For example, 4 item
     * rows and 1 folder row give "Send (5)" with "Send" underlined. A null list shows "Send" with
     * no count.
     */
    private void UpdateReadyToSendHeaderText()
    {
        int iCount;
        if (oSettings.eConnectMode == Settings.EConnectionMode.CONNECT_MODE_STATION)
        {
            if (this.alPawItemList != null)
            {
                iCount = oDbTbItemsOut.getRecordCount(false) + oDbTbFolderTx.getRecordCount(false);
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iCount) + ")</small>"));
            }
            else
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u>"));
        }
        else //p2p direct
        {
            if (this.alPawItemList != null)
            {
                // The p2p count uses getRecordCountP2p(false) for items and getRecordCount(true)
                // for folders. Station mode uses getRecordCount(false) for both.
                iCount = oDbTbItemsOut.getRecordCountP2p(false) + oDbTbFolderTx.getRecordCount(true);
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u> <small>(" + String.valueOf(iCount) + ")</small>"));
            }
            else
                cmdItemsReadyToSend.setText(Html.fromHtml("<u>Send</u>"));
        }
    }
}
