/*
 * Shows the entries of a shared list one per page in a swipeable viewer. Each entry is either an
 * absolute file path or a content URI string; images and video thumbnails appear as zoomable
 * images and text files as scrollable text. onCreate reads the calling screen's context from
 * Intent extras, wires the pager, top-bar buttons, a play button and a VideoView, and keeps
 * currentPath in step with the page in view. A delete is confirmed in a dialog and then done
 * either with a direct File delete or through a storage access framework tree URI that comes back
 * through onActivityResult. After a delete the entry leaves both the pager list and the caller's
 * list, and the back key builds an Intent back to the screen that opened the gallery.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GalleryActivity extends AppCompatActivity
{
	/**
	 * Helper for file type checks, display names, volumes and sharing; onCreate points its
	 * settings field at sendListHelper.
	 */
	private StorageFileHelper helper = null;
	/**
	 * Database-backed settings used to add items to the outgoing list and to store and look up the
	 * tree URI saved for each storage root.
	 */
	private Settings sendListHelper = null;
	/**
	 * Raw entry of the selected page, either a path starting with "/" or a content URI string;
	 * every button handler acts on this value, and only removeCurrentItem sets it to "" when the
	 * last entry goes.
	 */
	private String currentPath;
	/**
	 * String entries taken from ListHolder slot 1; the adapter reads this list live and
	 * removeCurrentItem removes from this same reference.
	 */
	private ArrayList filePaths;
	/**
	 * Screen width and height, handed to each ThumbnailTask as the target size.
	 */
	private Point screenSize;
	private ImageView topBar = null;
	private ImageView typeIcon = null;
	private ImageView deleteButton = null;
	private ImageView shareButton = null;
	private ImageView copyButton = null;
	private ImageView addButton = null;
	private TextView nameView = null;
	private TextView dateView = null;
	private TextView sizeView = null;
	private TextView durationView = null;
	/**
	 * Chooses the folder or file icon in showControls; showItemInfo sets it true for an existing
	 * path entry and false for a content URI entry, and leaves it unchanged for a path that no
	 * longer exists.
	 */
	private boolean isMedia;
	private boolean itemsChanged;
	/**
	 * True after showSystemUi and false after hideSystemUi; taps on image and text pages switch
	 * between the two based on it.
	 */
	private boolean systemUiVisible;
	private GalleryPagerAdapter pagerAdapter;
	private ViewPager pager = null;
	private VideoView videoView = null;
	private ImageView playButton = null;
	private MediaController mediaController;
	/**
	 * Category or location string from the caller that decides which buttons show, which element
	 * type removeFromList expects and where onBackPressed returns; equals is called on it
	 * directly, so the szFolderType extra is expected to be present.
	 */
	private String folderType;
	/**
	 * Caller's folder context read from the extras and passed back unchanged by onBackPressed;
	 * parentId defaults to -1.
	 */
	private long parentId;
	private String folderName;
	private String folderPath;
	/**
	 * Selection count from the caller, lowered by one for each entry removeFromList takes out of
	 * the shared list and handed back on return.
	 */
	private int selectedCount = 0;
	/**
	 * Scroll position of the calling list, passed back unchanged in onBackPressed.
	 */
	private int firstVisiblePosition = -1;
	/**
	 * Name of the opening screen; "MainActivity" and "SendFileActivity" select different buttons,
	 * list element types and return targets.
	 */
	private String activityFrom;
	/**
	 * Tree URI string read by onActivityResult when no Intent carries one; the delete handler
	 * fills it with the mapping saved for the file's storage root.
	 */
	private String pendingTreeUri = null;
	
	/**
	 * Builds one view per filePaths entry on demand; it keeps no list of its own and reads the
	 * outer filePaths on every call, so any change to that list needs the pager to be refreshed.
	 */
	public class GalleryPagerAdapter extends PagerAdapter
	{
		private Activity activity;
		
		public GalleryPagerAdapter(Activity activityIn)
		{
			activity = activityIn;
		}
		
		@Override
		public int getCount()
		{
			// The count comes straight from the outer list, so a removed entry disappears once the
			// pager rebuilds its pages.
			return filePaths.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup containerIn, final int iPosition)
		{
			if (containerIn == null)
			{
				throw new IllegalArgumentException("container must be a ViewGroup");
			}
			
			// Entries starting with "/" are file paths and are type-checked as they stand; any
			// other entry is parsed as a content URI and its display name with extension is
			// checked, since the type checks go by file name.
			String szFilePath;
			if (((String)filePaths.get(iPosition)).startsWith("/"))
			{
				szFilePath = (String)filePaths.get(iPosition);
			}
			else
			{
				szFilePath = helper.getDisplayNameWithExtension(Uri.parse((String)filePaths.get(iPosition)));
			}
			
			// Images and videos both get a zoomable image; for a video it shows the thumbnail, and
			// playback runs in the separate VideoView through the play button.
			if (helper.isImage(szFilePath) || helper.isVideo(szFilePath))
			{
				ZoomImageView imageView = new ZoomImageView(activity);
				// The handler reads the entry back from the view tag rather than the captured
				// position, and only image entries toggle the controls and system bars.
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View viewIn)
					{
						ImageView imageView = (ImageView)viewIn;
						String szFilePath = "";
						if (imageView.getTag().toString().startsWith("/"))
						{
							szFilePath = imageView.getTag().toString();
						}
						else
						{
							szFilePath = helper.getDisplayNameWithExtension(Uri.parse(imageView.getTag().toString()));
						}
						
						if (helper.isImage(szFilePath))
						{
							if (systemUiVisible == true)
							{
								hideSystemUi();
								hideControls();
							}
							else
							{
								showSystemUi();
								showControls();
							}
						}
					}
				});
				
				// The tag holds the raw entry, which both this page's click handler and the copy
				// button's findViewWithTag lookup rely on.
				imageView.setTag(filePaths.get(iPosition));
				
				if (!helper.isImage(szFilePath))
				{
					imageView.setEnabled(false);
				}
				
				// Loads the thumbnail on the shared thread pool instead of the main thread; the
				// task receives this adapter and the screen size as the target.
				ThumbnailTask task = new ThumbnailTask(activity, this, sendListHelper, helper, imageView, screenSize.x, screenSize.y, 0);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				containerIn.addView(imageView);
				return imageView;
			}
			else if (helper.isTextFile(szFilePath))
			{
				// Text entries get a full-size ScrollView holding white text, filled with the
				// result of readFirstChars for a limit of 2048.
				ScrollView scrollView = new ScrollView(activity);
				scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				
				TextView textView = new TextView(activity);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(20);
				textView.setPadding(8, 5, 8, 5);
				// Tagged with the raw entry so the copy button can find this TextView through
				// pager.findViewWithTag.
				textView.setTag(filePaths.get(iPosition));
				scrollView.addView(textView);
				
				// Tapping text also moves the pager: under the top bar while the controls are
				// shown, full screen while they are hidden.
				textView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View viewIn)
				    {
						if (systemUiVisible == true)
						{
							hideSystemUi();
							hideControls();
							layoutPager(false);
						}
						else
						{
							showSystemUi();
							showControls();
							layoutPager(true);
						}
				    }
				});
				// Update text safely
				String szTextContent = "";
				try
				{
					// A read failure or a null result leaves the text empty, and the page still
					// appears.
					szTextContent = helper.readFirstChars(((String)filePaths.get(iPosition)), 2048);
				}
				catch (Exception e) {}
				
				if (szTextContent != null)
				{
					textView.setText(szTextContent);
				}
				
				containerIn.addView(scrollView);
				return scrollView;
			}
			else
			{
				// Any other file type gets an empty ImageView, so the pager still has a page for
				// the position.
				ImageView imageView = new ImageView(activity);
				containerIn.addView(imageView);
				return imageView;
			}
		}
		
		@Override
		public void destroyItem(ViewGroup containerIn, int iPosition, Object objectIn)
		{
			// Pages are keyed by their own view, so the object handed back here is the view to
			// detach.
			containerIn.removeView((View)objectIn);
		}
		
		@Override
		public boolean isViewFromObject(View viewIn, Object objectIn)
		{
			// Matches instantiateItem, which returns the page view itself as the key.
			return viewIn == objectIn;
		}
	}
	
	/**
	 * Sets up state in a fixed order: helpers and Intent extras first, then views, then the first
	 * entry's info and layout, and only then the adapter and listeners. showControls reads
	 * currentPath and activityFrom, so both are expected to be set by the time it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceStateIn)
	{
		super.onCreate(savedInstanceStateIn);
		setContentView(R.layout.my_gallery);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}
		
		helper = new StorageFileHelper(this);
		
		sendListHelper = new Settings(this);
		sendListHelper.ReloadAll();
		helper.settings = sendListHelper;
		
		folderType = getIntent().getStringExtra("szFolderType");
		parentId = getIntent().getLongExtra("lParentId", -1);
		folderName = getIntent().getStringExtra("szFolderName");
		folderPath = getIntent().getStringExtra("szFolderPath");
		activityFrom = getIntent().getStringExtra("szActivityFrom");
		selectedCount = getIntent().getIntExtra("iSelectedCount", 0);
		firstVisiblePosition = getIntent().getIntExtra("iFirstVisibleRowPosition", -1);
		itemsChanged = false;
		
		// Slot 1 of ListHolder holds the entries to page through; slot 0 holds the caller's own
		// list, which removeFromList edits.
		filePaths = ListHolder.get(1);
		
		screenSize = helper.getScreenSize();
		
		topBar = (ImageView)findViewById(R.id.topbar);
		typeIcon = (ImageView)findViewById(R.id.typeicon);
		deleteButton = (ImageView)findViewById(R.id.deletebutton);
		shareButton = (ImageView)findViewById(R.id.sharebutton);
		copyButton = (ImageView)findViewById(R.id.copybutton);
		addButton = (ImageView)findViewById(R.id.addbutton);
		nameView = (TextView)findViewById(R.id.namepath);
		dateView = (TextView)findViewById(R.id.datemodified);
		sizeView = (TextView)findViewById(R.id.filesize);
		durationView = (TextView)findViewById(R.id.videoduration);
		pager = (ViewPager)findViewById(R.id.pager);
		videoView = (VideoView)findViewById(R.id.videoviewer);
		playButton = (ImageView)findViewById(R.id.playbutton);
		
		//Show play button for video
		playButton.setVisibility(View.VISIBLE);
		playButton.bringToFront();
		
		// Base button visibility from the caller; showControls sets these again each time the
		// controls are shown.
		if (folderType.equals("received") || folderType.equals("readytosend"))
		{
			addButton.setVisibility(View.INVISIBLE);
		}
		
		if (folderType.equals("readytosend"))
		{
			deleteButton.setVisibility(View.INVISIBLE);
		}
		
		// Only SendFileActivity callers lose the delete button here; MainActivity or a missing
		// value leaves it as it is.
		if (activityFrom != null)
		{
			if (!activityFrom.equals("MainActivity"))
			{
				if (activityFrom.equals("SendFileActivity"))
				{
					deleteButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		//Media controller for video playback, back key returns to the pager
		mediaController = new MediaController(this)
		{
			// A back key press while the controller has focus stops playback and returns to the
			// pager; the event is still passed on to the controller.
			@Override
			public boolean dispatchKeyEvent(KeyEvent event)
			{
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				{
					if (event.getAction() == KeyEvent.ACTION_DOWN)
					{
						stopVideoAndShowPager();
					}
				}
				
				return super.dispatchKeyEvent(event);
			}
		};
		
		// From API 28 a listener also catches back key releases that no view handled, with the
		// same return to the pager; returning false leaves the event unconsumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
		{
			// unhandled events will be sent to the listener.
			mediaController.addOnUnhandledKeyEventListener(new View.OnUnhandledKeyEventListener()
			{
				@Override
				public boolean onUnhandledKeyEvent(View v, KeyEvent event)
				{
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
					{
						if (event.getAction() == KeyEvent.ACTION_UP)
						{
							stopVideoAndShowPager();
						}
					}
					
					return false;
				}
			});
		}
		
		//Set up system ui event listener, if the status bar is shown, go back to full screen
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int i_visibility)
			{
				// showSystemUi keeps the fullscreen flag set, so this fires only when something
				// else clears it, and full immersive mode is then restored.
				if ((i_visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					hideSystemUi();
				}
			}
		});
		
		// Before an adapter is attached the pager reports item 0, so this prepares the first
		// entry; onPageSelected takes over for later pages.
		if (filePaths.size() > 0)
		{
			//Initial item
			currentPath = (String)filePaths.get(pager.getCurrentItem());
			String szFilePath;
			if (((String)filePaths.get(pager.getCurrentItem())).startsWith("/"))
			{
				szFilePath = currentPath;
			}
			else
			{
				szFilePath = helper.getDisplayNameWithExtension(Uri.parse(currentPath));
			}
			
			showItemInfo(pager.getCurrentItem());
			
			//Show or hide play button
			playButton.setVisibility(View.GONE);
			// The play button is hidden by default and shown only for video; images and video use
			// the full-screen layout, and text goes under the top bar.
			if (helper.isVideo(szFilePath))
			{
				playButton.setVisibility(View.VISIBLE);
				layoutPager(false);
			}
			else if (helper.isImage(szFilePath))
			{
				layoutPager(false);
			}
			else if (helper.isTextFile(szFilePath))
			{
				layoutPager(true);
			}
		}
		
		// Controls and system bars start out visible when the gallery opens.
		showControls();
		showSystemUi();
		
		pagerAdapter = new GalleryPagerAdapter(this);
		pager.setAdapter(pagerAdapter);
		// Keeps currentPath, the info row, the play button and the pager layout in step with the
		// page in view, then shows the controls and system bars again after every page change.
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int i_position, float f_positionOffset,
			int i_positionOffsetPixels)
			{
			}
			
			@Override
			public void onPageScrollStateChanged(int i_state)
			{
			}
			
			@Override
			public void onPageSelected(int i_position)
			{
				currentPath = (String)filePaths.get(i_position);
				String szFilePath;
				if (((String)filePaths.get(i_position)).startsWith("/"))
				{
					szFilePath = currentPath;
				}
				else
				{
					szFilePath = helper.getDisplayNameWithExtension(Uri.parse(currentPath));
				}
				
				showItemInfo(i_position);
				
				//Show or hide play button
				playButton.setVisibility(View.GONE);
				if (helper.isVideo(szFilePath))
				{
					layoutPager(false);
					playButton.setVisibility(View.VISIBLE);
					playButton.bringToFront();
				}
				else if (helper.isImage(szFilePath))
				{
					layoutPager(false);
				}
				else if (helper.isTextFile(szFilePath))
				{
					layoutPager(true);
				}
				
				showControls();
				showSystemUi();
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View viewIn)
			{
				try
				{
					// Adds the current entry, path or URI string, to the outgoing list as a file
					// the user added; any exception shows the failure snackbar instead.
					sendListHelper.DbAddNewItemOut(currentPath, -1, PawItem.ItemType.PAW_ITEM_TYPE_FILE_ADDED_BY_USER_IN_APP);
					StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Item added to send list");
				}
				catch (Exception e)
				{
					StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Could not add item to send list");
					
				}
			}
		});
		
		copyButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View viewIn)
			{
				try
				{
					String szFilePath = "";
					// Resolves the file name the same way the adapter does, then copies what the
					// text page's TextView holds, found by its tag, so only the text loaded into
					// the view is copied; non-text pages do nothing.
					if ((((String)filePaths.get(pager.getCurrentItem()))).startsWith("/"))
					{
						szFilePath = (String)filePaths.get(pager.getCurrentItem());
					}
					else
					{
						szFilePath = helper.getDisplayNameWithExtension(Uri.parse((String)filePaths.get(pager.getCurrentItem())));
					}
					
					if (helper.isTextFile(szFilePath))
					{
						TextView textView = pager.findViewWithTag(filePaths.get(pager.getCurrentItem()));
						String szText = textView.getText().toString();
						ClipboardManager clipboard = (ClipboardManager)getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Text", szText);
						clipboard.setPrimaryClip(clip);
						StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Copy to clipboard");
					}
				}
				catch (Exception e)
				{
					
				}
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Runs after the user answers the confirmation dialog; only Yes deletes, and only
				// for path entries, since content URI entries fall through with no action.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int i_which)
					{
						switch (i_which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							if (currentPath.startsWith("/"))
							{
								showSystemUi();
								// A direct File delete is used when the app holds all-files access
								// on Android 11 or later, or when the path is not on a secondary
								// volume; otherwise the delete needs a storage access framework
								// grant.
								if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
								Environment.isExternalStorageManager()) ||
								!helper.volumes.isOnSecondaryVolume(currentPath))
								{
									try
									{
										File fileCurrent = new File(currentPath);
										// A quick text item in the ready-to-send folder also has
										// its outgoing database row removed by absolute path,
										// before the existence check, so the row goes even when
										// the file is already missing.
										if (folderType.equals("readytosend"))
										{
											if (fileCurrent.getName().contains("mobilesync_quicktext"))
											{
												sendListHelper.oDbTbItemsOut.delete(fileCurrent.getAbsolutePath());
											}
										}
										
										if (fileCurrent.exists())
										{
											if (fileCurrent.delete())
											{
												// These steps follow a successful delete only:
												// MediaRefresher is created for the removed file,
												// the caller's list loses the entry, and then the
												// pager drops the page, which may call onBackPressed
												// when it was the last one.
												MediaRefresher refresher = new MediaRefresher(GalleryActivity.this, fileCurrent, null);
												itemsChanged = true;
												removeFromList(fileCurrent);
												StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Item(s) deleted");
												removeCurrentItem();
												// For category folder types the helper's cache for
												// that type is deleted as well.
												if (folderType.equals("image") ||
												folderType.equals("video") ||
												folderType.equals("audio") ||
												folderType.equals("document") ||
												folderType.equals("others"))
												{
													helper.deleteMsaCache(GalleryActivity.this, folderType);
												}
											}
										}
									}
									catch (Exception e)
									{
										StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Could not delete item");
										
									}
								}
								else
								{
									//No direct file access: deleting goes through the storage access framework
									//Need to get the storage root directory path
									String szStorageRootPath = helper.getStorageRootFor(currentPath);
									
									// With no storage root for the path, the delete stops without
									// a message.
									if (szStorageRootPath == null)
									{
										return;
									}
									
									// A tree URI saved for this root (onActivityResult saves one
									// after a successful delete) is reused by calling
									// onActivityResult directly with a null Intent, which then
									// reads pendingTreeUri; an empty saved string does nothing.
									pendingTreeUri = sendListHelper.getSAFMapUri(szStorageRootPath);
									if (pendingTreeUri != null)
									{
										if (!pendingTreeUri.isEmpty())
										{
											onActivityResult(27, Activity.RESULT_OK, null);
										}
									}
									else
									{
										//Need permission to delete file in SD card
										//Show alert dialog to get user to select all of SD card directory
										AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
										final View dialogView = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.custom_dialog, null);
										builder.setView(dialogView);
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogIn, int i_which)
											{
												dialogIn.dismiss();
												//Get user to select all of SD card
												Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
												// The picker result comes back through
												// onActivityResult with request code 27; the user
												// has to pick the volume root, because
												// onActivityResult rejects any other folder.
												startActivityForResult(intent, 27);
											}
										});
										
										//Set dialog text and icon for the storage type
										TextView textView = (TextView)dialogView.findViewById(R.id.customtext);
										ImageView iconView = (ImageView)dialogView.findViewById(R.id.customicon);
										// The dialog text and icon depend on whether the path is
										// on a secondary volume.
										if (!helper.volumes.isOnSecondaryVolume(currentPath))
										{
											textView.setText(Html.fromHtml(getResources().getString(R.string.savefiletostorage)));
											iconView.setImageResource(R.drawable.dialog_storage_icon);
										}
										else if (helper.volumes.isOnSecondaryVolume(currentPath))
										{
											textView.setText(Html.fromHtml(getResources().getString(R.string.savefiletosdcard)));
											iconView.setImageResource(R.drawable.dialog_sdcard_icon);
										}
										
										builder.show();
									}
								}
							}
							
							break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							showSystemUi();
							break;
						}
					}
				};
				
				// System bars come back before the dialog opens, and both dialog answers call
				// showSystemUi again.
				showSystemUi();
				
				// The dialog is made non-cancelable, so the back key and outside taps cannot close
				// it and only Yes or No dismisses it.
				AlertDialog.Builder alert = new AlertDialog.Builder(GalleryActivity.this, android.R.style.Theme_Holo_Dialog);
				alert.setTitle(Html.fromHtml("Delete files"))
					.setIcon(R.mipmap.ic_launcher)
					.setMessage("Delete file cannot be undone. Confirm to delete file?")
					.setPositiveButton("Yes", clickListener)
					.setNegativeButton("No", clickListener)
					.show()
					.setCancelable(false);
			}
		});
		
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View viewIn)
			{
				// Only path entries can be shared; the path is wrapped in a one-item list for
				// helper.shareFiles.
				if (currentPath.startsWith("/"))
				{
					ArrayList alFileList = new ArrayList();
					alFileList.add(currentPath);
					helper.shareFiles(GalleryActivity.this, alFileList);
				}
			}
		});
		
		// The play button sits above the pager, so its listener both starts playback on a tap and
		// turns horizontal swipes into page changes.
		playButton.setOnTouchListener(new SwipeGestureListener(this)
		{
			@Override
			public void onTap()
			{
				// Playback starts only for an existing video file or for a content URI that opens
				// and names a video; any failed check returns before the VideoView is touched and
				// also skips super.onTap.
				if (currentPath.startsWith("/"))
				{
					File fileCurrent = new File(currentPath);
					if (!fileCurrent.exists())
					{
						return;
					}
					
					if (!helper.isVideo(currentPath))
					{
						return;
					}
				}
				else
				{
					Uri content = Uri.parse(currentPath);
					try
					{
						// Opening and closing a stream checks that the URI can still be read
						// before playback starts.
						InputStream is = getApplicationContext().getContentResolver().openInputStream(content);
						if (is == null)
						{
							return;
						}
						else
						{
							is.close();
						}
						
						String szFilePath = helper.getDisplayNameWithExtension(content);
						if (!helper.isVideo(szFilePath))
						{
							return;
						}
					}
					catch (Exception e)
					{
						return;
					}
				}
				
				try
				{
					// Any earlier playback is stopped first; the pager becomes INVISIBLE rather
					// than GONE, so it keeps its layout while the VideoView covers the screen.
					videoView.stopPlayback();
					hideControls();
					hideSystemUi();
					playButton.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
					pager.setVisibility(View.INVISIBLE);
					
					if (currentPath.startsWith("/"))
					{
						videoView.setVideoPath(currentPath);
					}
					else
					{
						videoView.setVideoURI(Uri.parse(currentPath));
					}
					videoView.start();
				}
				catch (Exception e)
				{
					
				}
				
				super.onTap();
			}
			
			@Override
			public void onSwipeRight()
			{
				// Swiping right goes back one page and stays put at the start; from page 0,
				// setCurrentItem(0) keeps the same page.
				int i_position = pager.getCurrentItem();
				if (i_position >= 1)
				{
					i_position--;
				}
				
				pager.setCurrentItem(i_position, true);
			}
			
			@Override
			public void onSwipeLeft()
			{
				// Swiping left moves forward and stops at the last index; with 3 entries, page 2
				// stays at 2.
				int i_position = pager.getCurrentItem();
				if (i_position < filePaths.size() - 1)
				{
					i_position++;
				}
				
				pager.setCurrentItem(i_position, true);
			}
		});
		
		videoView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Each touch down toggles the media controller together with the controls and
				// system bars; returning true consumes every touch, so the VideoView does no other
				// touch handling.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (mediaController.isShowing())
					{
						mediaController.hide();
						hideControls();
						hideSystemUi();
					}
					else
					{
						// The controller is attached to the VideoView here, the first time it is
						// shown; show(0) keeps it up with no timeout until the next tap hides it,
						// and 140 is added as bottom padding.
						mediaController.setPadding(1, 1, 1, 140);
						mediaController.setAnchorView(videoView);
						videoView.setMediaController(mediaController);
						mediaController.show(0);
						
						showSystemUi();
						showControls();
					}
				}
				return true;
			}
		});
		
		// When a video ends, the pager, play button, controls and system bars come back, as in
		// stopVideoAndShowPager but without the delay.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				videoView.setVisibility(View.GONE);
				pager.setVisibility(View.VISIBLE);
				
				playButton.setVisibility(View.VISIBLE);
				
				showControls();
				showSystemUi();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Text pages sit under the top bar; image and video pages get new params with no BELOW rule,
	 * so they fill the whole parent.
	 */
	private void layoutPager(boolean top)
	{
		if (top)
		{
			//Show below top bar
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)pager.getLayoutParams();
			// addRule edits the pager's current params in place, and setting them again makes the
			// layout run again.
			params.addRule(RelativeLayout.BELOW, R.id.topbar);
			pager.setLayoutParams(params);
		}
		else
		{
			//Show full screen
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			pager.setLayoutParams(params);
		}
	}
	
	/**
	 * Drops the selected page once its file is gone. With a single entry left, currentPath is
	 * cleared and onBackPressed runs. Otherwise a fresh adapter rebuilds every page: with 3
	 * entries, removing the last (index 2) shows index 1, and removing index 0 keeps index 0,
	 * which now shows the former second entry.
	 */
	private void removeCurrentItem()
	{
		if (filePaths.size() == 1)
		{
			currentPath = "";
			onBackPressed();
		}
		else if (filePaths.size() > 1)
		{
			int iIndexToRemove = pager.getCurrentItem();
			if (iIndexToRemove == filePaths.size() - 1)
			{
				filePaths.remove(iIndexToRemove);
				// A new adapter is set rather than relying on notifyDataSetChanged alone, because
				// the default getItemPosition keeps existing pages where they are.
				pagerAdapter = new GalleryPagerAdapter(this);
				pager.setAdapter(pagerAdapter);
				pager.setCurrentItem(filePaths.size() - 1);
				currentPath = (String)filePaths.get(filePaths.size() - 1);
				showItemInfo(filePaths.size() - 1);
			}
			else
			{
				if (iIndexToRemove >= 0)
				{
					filePaths.remove(iIndexToRemove);
					pagerAdapter = new GalleryPagerAdapter(this);
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(iIndexToRemove);
					currentPath = (String)filePaths.get(iIndexToRemove);
					showItemInfo(iIndexToRemove);
				}
			}
			
			showControls();
			pagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes the deleted file from the caller's list in ListHolder slot 0, whose element type
	 * depends on folderType and activityFrom: FileEntry compared by path, or PawItem compared by
	 * uri. Only the first match is removed, selectedCount drops by one for it, and any exception
	 * leaves the list as it is.
	 */
	private void removeFromList(File fileCurrent)
	{
		try
		{
			if (folderType.equals("storage_internal") ||
			folderType.equals("storage_removable") ||
			folderType.equals("download") ||
			folderType.equals("received") ||
			folderType.equals("readytosend"))
			{
				// Storage, download, received and ready-to-send lists hold FileEntry items, and a
				// matching entry marked hidden is skipped. The loop breaks right after
				// list.remove, because advancing the iterator after a removal made outside it
				// would throw.
				ArrayList alFileListFinal = ListHolder.get(0);
				Iterator iterator = alFileListFinal.iterator();
				while (iterator.hasNext())
				{
					FileEntry entry = (FileEntry)iterator.next();
					if (entry.path.equals(fileCurrent.getAbsolutePath()))
					{
						if (!entry.hidden)
						{
							alFileListFinal.remove(entry);
							selectedCount = selectedCount - 1;
							break;
						}
					}
				}
			}
			else if (folderType.equals("recent_all") ||
			folderType.equals("recent_image") ||
			folderType.equals("recent_video") ||
			folderType.equals("recent_audio") ||
			folderType.equals("recent_document") ||
			folderType.equals("recent_others"))
			{
				// Recent lists hold PawItem items, whose uri string is matched against the file's
				// absolute path.
				ArrayList alFileListFinal = ListHolder.get(0);
				Iterator iterator = alFileListFinal.iterator();
				while (iterator.hasNext())
				{
					PawItem item = (PawItem)iterator.next();
					if (item.uri.equals(fileCurrent.getAbsolutePath()))
					{
						alFileListFinal.remove(item);
						selectedCount = selectedCount - 1;
						break;
					}
				}
			}
			else if (folderType.equals("image") ||
			folderType.equals("video") ||
			folderType.equals("audio") ||
			folderType.equals("document") ||
			folderType.equals("others"))
			{
				//Called from MainActivity
				if (activityFrom.equals("MainActivity"))
				{
					// From MainActivity, category lists hold FileEntry items handled as in the
					// storage case, so a hidden match is kept.
					ArrayList alFileListFinal = ListHolder.get(0);
					Iterator iterator = alFileListFinal.iterator();
					while (iterator.hasNext())
					{
						FileEntry entry = (FileEntry)iterator.next();
						if (entry.path.equals(fileCurrent.getAbsolutePath()))
						{
							if (!entry.hidden)
							{
								alFileListFinal.remove(entry);
								selectedCount = selectedCount - 1;
								break;
							}
						}
					}
				}
				else if (activityFrom.equals("SendFileActivity"))
				{
					// From SendFileActivity, category lists hold PawItem items, and a null list is
					// skipped.
					ArrayList alFileListFinal = ListHolder.get(0);
					if (alFileListFinal != null)
					{
						Iterator iterator = alFileListFinal.iterator();
						while (iterator.hasNext())
						{
							PawItem item = (PawItem)iterator.next();
							if (item.uri.equals(fileCurrent.getAbsolutePath()))
							{
								alFileListFinal.remove(item);
								selectedCount = selectedCount - 1;
								break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Fills the top bar's name, size, date and duration for one entry; positions out of range are
	 * ignored, and a path entry that no longer exists leaves the previous values on screen.
	 */
	private void showItemInfo(int iPosition)
	{
		if (filePaths.size() > 0)
		{
			if (iPosition >= 0 && iPosition < filePaths.size())
			{
				if (((String)filePaths.get(iPosition)).startsWith("/"))
				{
					File fileCurrent = new File(((String)filePaths.get(iPosition)));
					if (fileCurrent.exists())
					{
						// Both branches set isMedia to true; internal storage gets the folder icon
						// and a secondary volume the SD card icon.
						if (!helper.volumes.isOnSecondaryVolume(fileCurrent.getAbsolutePath()))
						{
							isMedia = true;
							typeIcon.setImageResource(R.drawable.folder_icon);
						}
						else if (helper.volumes.isOnSecondaryVolume(fileCurrent.getAbsolutePath()))
						{
							isMedia = true;
							typeIcon.setImageResource(R.drawable.sdcard_icon);
						}
						else
						{
							isMedia = false;
							typeIcon.setImageResource(R.drawable.file_icon);
						}
						
						nameView.setText(fileCurrent.getName());
						
						sizeView.setText(Formatter.formatShortFileSize(getApplicationContext(), fileCurrent.length()));
						dateView.setText(helper.formatDate(fileCurrent.lastModified(), null));
						
						// The duration is read from currentPath rather than the entry at
						// iPosition, so callers set currentPath before calling this.
						if (helper.isVideo(currentPath))
						{
							// The duration is divided by 1000 to get seconds and then split:
							// 3725000 gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, so
							// the hours form is used. Under an hour only minutes and seconds
							// appear, each part going through leftPad with width 2 and '0'.
							long totalSeconds = helper.getVideoDuration(currentPath) / 1000;
							long iHours = totalSeconds / 3600;
							long iMinutes = (totalSeconds - (iHours * 3600)) / 60;
							long iSeconds = totalSeconds - (iHours * 3600) - (iMinutes * 60);
							
							if (iHours > 0)
							{
								durationView.setText(Settings.leftPad(String.valueOf(iHours), 2, '0') +
								":" + Settings.leftPad(String.valueOf(iMinutes), 2, '0') +
								":" + Settings.leftPad(String.valueOf(iSeconds), 2, '0'));
							}
							else
							{
								durationView.setText(Settings.leftPad(String.valueOf(iMinutes), 2, '0') +
								":" + Settings.leftPad(String.valueOf(iSeconds), 2, '0'));
							}
						}
						else
						{
							durationView.setText("");
						}
					}
				}
				else
				{
					isMedia = false;
					// Content URI entries show a "Share:" name, the helper's content size as a
					// plain number, and an empty date and duration.
					nameView.setText("Share: " + helper.getDisplayNameWithExtension(Uri.parse(currentPath)));
					sizeView.setText(String.valueOf(helper.getContentSize(Uri.parse((String)filePaths.get(iPosition)))));
					dateView.setText("");
					durationView.setText("");
				}
			}
		}
	}
	
	/**
	 * Hides the top bar and its items with INVISIBLE, which keeps their layout space; the copy
	 * button stays INVISIBLE for text files and GONE otherwise.
	 */
	private void hideControls()
	{
		//Make top bar invisible but don't hide it
		topBar.setVisibility(View.INVISIBLE);
		if (isMedia)
		{
			typeIcon.setVisibility(View.INVISIBLE);
		}
		else
		{
			typeIcon.setVisibility(View.INVISIBLE);
		}
		
		if (helper.isTextFile(currentPath))
		{
			copyButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			copyButton.setVisibility(View.GONE);
		}
		
		deleteButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		addButton.setVisibility(View.INVISIBLE);
		nameView.setVisibility(View.INVISIBLE);
		dateView.setVisibility(View.INVISIBLE);
		sizeView.setVisibility(View.INVISIBLE);
		durationView.setVisibility(View.INVISIBLE);
	}
	
	private void hideSystemUi()
	{
		// Full immersive mode: status and navigation bars are hidden, the layout extends behind
		// them, and sticky immersion means a swipe shows the bars only for a short time.
		getWindow().getDecorView().setSystemUiVisibility
		(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
		View.SYSTEM_UI_FLAG_FULLSCREEN | 
		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		systemUiVisible = false;
	}
	
	/**
	 * Back key handler for the media controller: it stops playback if it is running, swaps back to
	 * the pager and play button, and shows the controls; the system bars come back 100 ms later
	 * through a Handler bound to the calling thread.
	 */
	private void stopVideoAndShowPager()
	{
		try
		{
			if (videoView.isPlaying())
			{
				videoView.stopPlayback();
			}

			videoView.setVisibility(View.GONE);
		}
		catch (Exception e) {}

		pager.setVisibility(View.VISIBLE);
		playButton.setVisibility(View.VISIBLE);
		playButton.bringToFront();
		showControls();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				showSystemUi();
			}
		}, 100);
	}
	
	/**
	 * Shows the top bar and decides which buttons appear: path entries get the copy button for
	 * text files plus buttons chosen by caller and folder type, while content URI entries show
	 * only the name. bringToFront keeps each item above the pager and the VideoView.
	 */
	private void showControls()
	{
		topBar.setVisibility(View.VISIBLE);
		topBar.bringToFront();
		
		if (isMedia)
		{
			typeIcon.setImageResource(R.drawable.folder_icon);
		}
		else
		{
			typeIcon.setImageResource(R.drawable.file_icon);
		}
		
		typeIcon.setVisibility(View.VISIBLE);
		typeIcon.bringToFront();
		
		if (currentPath.startsWith("/"))
		{
			if (helper.isTextFile(currentPath))
			{
				copyButton.setVisibility(View.VISIBLE);
			}
			else
			{
				copyButton.setVisibility(View.GONE);
			}
			
			// From MainActivity, received and ready-to-send folders get no add button here, and
			// only received gets share; other folders get add, delete and share. From
			// SendFileActivity only add shows. activityFrom is expected to be non-null at this
			// point.
			if (activityFrom.equals("MainActivity"))
			{
				if (!(folderType.equals("received") ||
				folderType.equals("readytosend")))
				{
					addButton.setVisibility(View.VISIBLE);
					addButton.bringToFront();
					
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.bringToFront();
					
					shareButton.setVisibility(View.VISIBLE);
					shareButton.bringToFront();
				}
				else
				{
					if (folderType.equals("received"))
					{
						shareButton.setVisibility(View.VISIBLE);
						shareButton.bringToFront();
					}
					
					addButton.setVisibility(View.INVISIBLE);
					addButton.bringToFront();
				}
			}
			else if (activityFrom.equals("SendFileActivity"))
			{
				addButton.setVisibility(View.VISIBLE);
				addButton.bringToFront();
				deleteButton.setVisibility(View.INVISIBLE);
				shareButton.setVisibility(View.INVISIBLE);
			}
			
			dateView.setVisibility(View.VISIBLE);
			dateView.bringToFront();
			
			sizeView.setVisibility(View.VISIBLE);
			sizeView.bringToFront();
			
			durationView.setVisibility(View.VISIBLE);
			durationView.bringToFront();
		}
		else
		{
			copyButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
			addButton.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
			sizeView.setVisibility(View.GONE);
			durationView.setVisibility(View.GONE);
		}
		
		nameView.setVisibility(View.VISIBLE);
		nameView.bringToFront();
	}
	
	/**
	 * Shows the navigation bar while keeping the status bar hidden and the layout stable; leaving
	 * FULLSCREEN set stops the visibility listener in onCreate from switching back to immersive
	 * mode.
	 */
	private void showSystemUi()
	{
		getWindow().getDecorView().setSystemUiVisibility
		(View.SYSTEM_UI_FLAG_FULLSCREEN |
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		systemUiVisible = true;
	}
	
	/**
	 * Back works in stages: first stop a playing video or hide the controller, then hide a
	 * VideoView that is still shown, and only then start the screen that opened the gallery. It
	 * calls startActivity and not super, so this activity is not finished here.
	 */
	@Override
	public void onBackPressed()
	{
		if (videoView.isPlaying() || mediaController.isShowing())
		{
			videoView.stopPlayback();
			videoView.setVisibility(View.GONE);
			mediaController.hide();
			
			pager.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			playButton.bringToFront();
			showControls();
		}
		else
		{
			if (videoView.isShown())
			{
				videoView.setVisibility(View.GONE);
				mediaController.hide();
				
				pager.setVisibility(View.VISIBLE);
				playButton.setVisibility(View.VISIBLE);
				playButton.bringToFront();
				showControls();
			}
			else
			{
				Intent intent = null;
				
				// Category folders return to SendFileExplorerActivity when opened from
				// MainActivity, or to ShowFolderItemsActivity when opened from SendFileActivity,
				// carrying the folder, selection count and scroll position.
				if (folderType.equals("image") ||
				folderType.equals("video") ||
				folderType.equals("audio") ||
				folderType.equals("document") ||
				folderType.equals("others"))
				{
					if (activityFrom.equals("MainActivity"))
					{
						intent = new Intent(getBaseContext(), SendFileExplorerActivity.class);
					}
					else if (activityFrom.equals("SendFileActivity"))
					{
						intent = new Intent(getBaseContext(), ShowFolderItemsActivity.class);
					}
					
					intent.putExtra("lParentId", parentId);
					intent.putExtra("szFolderName", folderName);
					intent.putExtra("szFolderPath", folderPath);
					intent.putExtra("szFolderType", folderType);
					intent.putExtra("szActivityFrom", activityFrom);
					intent.putExtra("iSelectedCount", selectedCount);
					intent.putExtra("iFirstVisibleRowPosition", firstVisiblePosition);
					intent.putExtra("szIsFromGalleryPage", "1");
					startActivity(intent);
				}
				else if (folderType.equals("readytosend"))
				{
					// Ready-to-send and received folders return to MainActivity; received also
					// passes its folder type.
					intent = new Intent(getBaseContext(), MainActivity.class);
					intent.putExtra("szIsFromGalleryPage", "1");
					startActivity(intent);
				}
				else if (folderType.equals("received"))
				{
					intent = new Intent(getBaseContext(), MainActivity.class);
					intent.putExtra("szFolderType", folderType);
					intent.putExtra("szIsFromGalleryPage", "1");
					startActivity(intent);
				}
				else if (folderType.equals("recent_all") ||
				folderType.equals("recent_image") ||
				folderType.equals("recent_video") ||
				folderType.equals("recent_audio") ||
				folderType.equals("recent_document") ||
				folderType.equals("recent_others") ||
				folderType.equals("download") ||
				folderType.equals("storage_internal") ||
				folderType.equals("storage_removable"))
				{
					// Recent, download and storage folders return to the explorer with the volume
					// index of currentPath and szRescan "1"; after the last entry was deleted,
					// currentPath is "".
					intent = new Intent(getBaseContext(), SendFileExplorerActivity.class);
					intent.putExtra("szFolderType", folderType);
					intent.putExtra("iStorageIndex", helper.volumes.getVolumeIndexForPath(currentPath));
					intent.putExtra("szActivityFrom", activityFrom);
					intent.putExtra("szFolderPath", folderPath);
					intent.putExtra("iSelectedCount", selectedCount);
					intent.putExtra("iFirstVisibleRowPosition", firstVisiblePosition);
					intent.putExtra("szIsFromGalleryPage", "1");
					intent.putExtra("szRescan", "1");
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Handles the tree URI for storage access framework deletes, taken from the folder picker or,
	 * with a null Intent, from pendingTreeUri. The URI has to be a volume root other than primary
	 * storage; the file's parent folders are then walked by name from that root and the file is
	 * deleted. Every other outcome, including a cancelled picker, shows "Incorrect root
	 * directory", and the request code is not checked.
	 */
	@Override
	public void onActivityResult(int i_requestCode, int i_resultCode, Intent intent)
	{
		super.onActivityResult(i_requestCode, i_resultCode, intent);
		boolean bReturn = false;
		if (i_resultCode == Activity.RESULT_OK)
		{
			//Obtain the SAF URI from the returned Intent, or use the one saved for this storage
			Uri treeUri;
			
			if (intent != null)
			{
				treeUri = intent.getData();
			}
			else
			{
				treeUri = Uri.parse(pendingTreeUri);
			}
			
			// Tree URIs are percent-encoded, so "%3A" is the colon of the document id:
			// primary-storage trees are skipped, and only a tree that ends right after the colon,
			// a volume root, is used; upper-casing makes both tests ignore case.
			if (!treeUri.toString().toUpperCase().contains("PRIMARY%3A"))
			{
				if (treeUri.toString().toUpperCase().endsWith("%3A"))
				{
					//Root of the selected SD card
					String szStorageRootPath = helper.getStorageRootFor(currentPath);
					
					if (szStorageRootPath == null)
					{
						return;
					}
					
					//Segments of currentPath after szStorageRootPath
					String szChildFilePath = currentPath.substring(currentPath.indexOf(szStorageRootPath) + szStorageRootPath.length());
					//E.g. assume szStorageRootPath == "/storage/abd-efd/Androids" and currentPath is "/storage/abd-efd/Androids/obb"
					//So szChildFilePath = "obb"
					//Might with a leading "/"
					if (szChildFilePath.startsWith("/"))
					{
						szChildFilePath = szChildFilePath.substring(1);
					}
					
					//Walk down the parent folders, leaving out the last part (the file itself)
					String[] segments = szChildFilePath.split("/");
					
					// With root "/storage/card" and currentPath "/storage/card/DCIM/a.jpg", the
					// child path is "DCIM/a.jpg" and the segments are "DCIM" and "a.jpg". The loop
					// walks only "DCIM", leaving the node on the file's parent, and a folder that
					// cannot be found ends the walk with null, so nothing is deleted.
					DocumentFile documentNode = DocumentFile.fromTreeUri(this, treeUri);
					for (int i = 0; i < segments.length - 1; i++)
					{
						String segment = segments[i];
						documentNode = documentNode.findFile(segment);
						if (documentNode == null)
						{
							break;
						}
					}
					
					if (documentNode != null)
					{
						//Delete the file
						bReturn = deleteDocumentFile(documentNode);
						// Only after a successful delete are the tree URI saved for this root and
						// its read and write grant persisted, which lets later deletes on the same
						// root skip the picker.
						if (bReturn)
						{
							//Persist access permissions
							sendListHelper.DbAddNewSAFMapPathUri(szStorageRootPath, treeUri.toString());
							getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
					}
				}
			}
		}
		
		if (bReturn)
		{
			StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Item(s) deleted");
			// A success ends the same way as a direct delete: snackbar, page removal and, for
			// category folder types, the cache deletion; deleteDocumentFile has already updated
			// the caller's list.
			removeCurrentItem();
			if (folderType.equals("image") ||
			folderType.equals("video") ||
			folderType.equals("audio") ||
			folderType.equals("document") ||
			folderType.equals("others"))
			{
				helper.deleteMsaCache(GalleryActivity.this, folderType);
			}
		}
		else
		{
			StorageFileHelper.showSnackbar(findViewById(android.R.id.content), "Incorrect root directory");
		}
	}
	
	/**
	 * Deletes the file named by currentPath inside the given parent folder, building the child's
	 * document URI by appending the encoded "/" and the file name to the parent's URI. A false
	 * result from deleteDocument still counts as success when no child with that name remains; on
	 * success it sets itemsChanged, creates a MediaRefresher for the file and removes it from the
	 * caller's list.
	 */
	private boolean deleteDocumentFile(DocumentFile docNode)
	{
		//Delete the file
		File file = new File(currentPath);
		Uri uri = Uri.parse(docNode.getUri().toString() + "%2F" + file.getName());
		try
		{
			// A failed delete is reported as failure when a child with this name still exists.
			// Exceptions from the provider also count as failure.
			if (!DocumentsContract.deleteDocument(getContentResolver(), uri))
			{
				DocumentFile child = docNode.findFile(file.getName());
				if (child != null && child.exists())
				{
					return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		MediaRefresher refresher;
		itemsChanged = true;
		refresher = new MediaRefresher(this, file, null);
		removeFromList(file);
		return true;
	}
}
