/*
 * Backs a checkable list of quick-text entries and shows each entry's display name reformatted as
 * a date-and-time label. Each row's check state lives in the bIsChecked flag of the shared
 * FolderExplorerListItem list, so it survives rows being re-created. A tap on the row or on its
 * checkbox flips that flag and redraws the list. It then recounts every checked item to colour or
 * grey the delete, view and share icons passed in, and to set the hosting activity's
 * bCanViewInGallery flag. The context must be a MainActivity, because both click handlers cast it
 * to one.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListAdapterReceiveFolderQuickText extends ArrayAdapter<String> {

	private final Activity oContext;
    /**
     * Held by reference, so the caller and this adapter see the same items and check flags.
     */
    private ArrayList<FolderExplorerListItem> alFolderExplorerListItem = null;
    /**
     * Reassigned on every getView call, so it holds the checkbox of the row inflated most
     * recently.
     */
    private CheckBox chkSelected = null;
	private Util oUtil = null;
	private Settings oSettings = null;

	private ImageView icoDelete = null;
	private ImageView icoView = null;
	private ImageView icoShare = null;

	public ListAdapterReceiveFolderQuickText(Activity oGivenContext, Settings oGivenSettings, Util oGiveUtil, ArrayList<FolderExplorerListItem> aoGivenFolderExplorerListItem, ImageView icoGivenDelete, ImageView icoGivenView, ImageView icoGivenShare) {
        
		// No backing array is given to ArrayAdapter; getCount below takes the row count from the
		// item list instead.
		super(oGivenContext, R.layout.folder_explorer_checkbox_list_item3);

        oContext = oGivenContext; 
        alFolderExplorerListItem = aoGivenFolderExplorerListItem;
		oSettings = oGivenSettings;
		oUtil = oGiveUtil;
        icoDelete = icoGivenDelete;
        icoView = icoGivenView;
        icoShare = icoGivenShare;
	}
	
	@Override
	public int getCount() { 
		return alFolderExplorerListItem.size();
	}
	
	public long getItemId(int iGivenPosition) {
		return iGivenPosition;
	}
	
	public View getView(final int position, View view, ViewGroup parent) {

		LayoutInflater oInflater = oContext.getLayoutInflater();
		// A fresh row is inflated on every call; the recycled view argument is not used.
		final View vwRootView = oInflater.inflate(R.layout.folder_explorer_checkbox_list_item3, null, true);
		
		/* Set our checkbox */
		chkSelected = (CheckBox)vwRootView.findViewById(R.id.checkBox);
		final TextView lblPath = (TextView)vwRootView.findViewById(R.id.txtPath);

        vwRootView.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
				// The stored flag is flipped first so that the count below already includes this
				// change.
				alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;
				chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);

				// Redrawing the list makes each row re-read its flag at the setChecked call near
				// the end of getView.
				ListAdapterReceiveFolderQuickText.this.notifyDataSetChanged();
				
				long iTotalSelected = 0;
				MainActivity oMainActivity = (MainActivity)oContext;

				// Starts true and is cleared by any checked item that is neither an image, a video
				// nor a text file.
				oMainActivity.bCanViewInGallery = true;

                for(int i=0; i<alFolderExplorerListItem.size();i++)
                {
                    if (alFolderExplorerListItem.get(i).bIsChecked)
                    {
						iTotalSelected++;

						if (!oUtil.IsImageFile(alFolderExplorerListItem.get(i).szItemFullPath) &&
							!oUtil.IsVideoFile(alFolderExplorerListItem.get(i).szItemFullPath) &&
							!oUtil.IsTextFile(alFolderExplorerListItem.get(i).szItemFullPath)) {

							oMainActivity.bCanViewInGallery = false;
						}
					}
                }

				// Example: three items checked, one of them a PDF, gives a count of 3 and the last
				// branch; the PDF cleared the flag, so delete and share light up while view stays
				// grey. With exactly one checked item the view icon is lit whatever the file type.
				if (iTotalSelected == 0) {
					icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                    icoView.setImageResource(R.drawable.view_grey_215x215);
                    icoShare.setImageResource(R.drawable.share_grey_128x128);
					// No selection also forces the gallery flag false, even though the loop left
					// it true.
					oMainActivity.bCanViewInGallery = false;
				}
				else if (iTotalSelected == 1){
					icoDelete.setImageResource(R.drawable.trash_128x128);
					icoView.setImageResource(R.drawable.view_215x215);
                    icoShare.setImageResource(R.drawable.share_128x128);
				}
				else {
					icoDelete.setImageResource(R.drawable.trash_128x128);
					icoShare.setImageResource(R.drawable.share_128x128);

					// Check if the selected files can be viewed in gallery
					if (oMainActivity.bCanViewInGallery) {
						icoView.setImageResource(R.drawable.view_215x215);
					}
					else {
						icoView.setImageResource(R.drawable.view_grey_215x215);
					}
				}
            }
        });
		
		// Mirrors the row click listener step for step, so a tap on the box itself gives the same
		// toggle and icon update.
		chkSelected.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				alFolderExplorerListItem.get(position).bIsChecked = !alFolderExplorerListItem.get(position).bIsChecked;
				chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
				
				ListAdapterReceiveFolderQuickText.this.notifyDataSetChanged();
				
				long iTotalSelected = 0;
				MainActivity oMainActivity = (MainActivity)oContext;

				oMainActivity.bCanViewInGallery = true;

                for(int i=0; i<alFolderExplorerListItem.size();i++)
                {
                    if (alFolderExplorerListItem.get(i).bIsChecked) 
                    {
                    	iTotalSelected++;

						if (!oUtil.IsImageFile(alFolderExplorerListItem.get(i).szItemFullPath) &&
								!oUtil.IsVideoFile(alFolderExplorerListItem.get(i).szItemFullPath) &&
								!oUtil.IsTextFile(alFolderExplorerListItem.get(i).szItemFullPath)) {

							oMainActivity.bCanViewInGallery = false;
						}
                    }
                }
                
                if (iTotalSelected == 0) {
					icoDelete.setImageResource(R.drawable.trash_grey_128x128);
                    icoView.setImageResource(R.drawable.view_grey_215x215);
                    icoShare.setImageResource(R.drawable.share_grey_128x128);
					oMainActivity.bCanViewInGallery = false;
				}
				else if (iTotalSelected == 1){
					icoDelete.setImageResource(R.drawable.trash_128x128);
					icoView.setImageResource(R.drawable.view_215x215);
                    icoShare.setImageResource(R.drawable.share_128x128);
				}
				else {
					icoDelete.setImageResource(R.drawable.trash_128x128);
					icoShare.setImageResource(R.drawable.share_128x128);

					// Check if the selected files can be viewed in gallery
					if (oMainActivity.bCanViewInGallery) {
						icoView.setImageResource(R.drawable.view_215x215);
					}
					else {
						icoView.setImageResource(R.drawable.view_grey_215x215);
					}
				}
			}
		});
		
		// The row is new on every call, so the box is rebound from the stored flag.
		chkSelected.setChecked(alFolderExplorerListItem.get(position).bIsChecked);
		
		// Display name is formatted as a timestamp: yyyy-MM-dd HH:mm:ss
		String szQuickText = alFolderExplorerListItem.get(position).szItemDisplayName.substring(3, 7) + "-"
			        + alFolderExplorerListItem.get(position).szItemDisplayName.substring(7, 9) + "-"
			        + alFolderExplorerListItem.get(position).szItemDisplayName.substring(9, 11) + " "
			        + alFolderExplorerListItem.get(position).szItemDisplayName.substring(11, 13) + ":"
			        + alFolderExplorerListItem.get(position).szItemDisplayName.substring(13, 15) + ":"
			        + alFolderExplorerListItem.get(position).szItemDisplayName.substring(15, 17);
		
        // The label is cut from characters 3 to 16 of the display name into six fields. The name
        // therefore needs at least 17 characters, or substring throws. For example,
        // "ABC12345678901234" becomes "1234-56-78 90:12:34".
        lblPath.setText(szQuickText);
		
		return vwRootView;
	}
}
