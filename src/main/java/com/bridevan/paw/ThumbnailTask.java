/*
 * Loads one thumbnail bitmap off the UI thread for an ImageView whose tag holds either a
 * filesystem path starting with "/" or a content URI string, then shows it on the UI thread. Each
 * constructor records the host activity, the helpers and at most one owning adapter; that adapter
 * decides which cancellation flag doInBackground checks, whether gallery handling applies, and
 * which pending-load counter applyBitmap decrements. doInBackground picks a decoding route by
 * source (path or URI) and by file kind (image, video, apk, other), falling back to built-in
 * drawables. onPostExecute and onCancelled both end in applyBitmap, so the counter is released
 * whether or not the task finishes. For gallery images, pass 0 shows a quick system thumbnail, and
 * applyBitmap then starts a pass 1 task that reloads the image through Glide.
 */
package com.bridevan.paw;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

class ThumbnailTask extends AsyncTask {
    /**
     * 0 for the first gallery load and 1 for the follow-up Glide reload; only the gallery
     * constructor sets it, so every other task keeps 0.
     */
    private int pass;
    /**
     * Degrees read through settings in doInBackground and reset to 0 whenever Glide produced the
     * bitmap; applyBitmap rotates the result when it is nonzero, and decodeUriSampled reads it to
     * decide whether to swap the requested width and height.
     */
    private int rotation;
    /**
     * Target size in pixels; the list constructors fix it at 50x50, which the video branch of
     * doInBackground treats as the small case (reqWidth <= 50).
     */
    private int reqWidth, reqHeight;
    /**
     * Cast to a specific activity type in doInBackground according to which adapter is set, so it
     * must match that adapter's host screen.
     */
    private Activity activity = null;
    /**
     * Snapshot of the view's tag at construction; applyBitmap compares it with the current tag to
     * detect a view that now shows another item.
     */
    private String path;
    private ImageView imageView;

    private Settings settings = null;
    private StorageFileHelper fileHelper = null;

    /**
     * At most one of the adapter fields below is non-null per task; it selects the cancellation
     * check in doInBackground and the counter released in applyBitmap.
     */
    private SelectableFileAdapter selectableFileAdapter = null;
    private SendListAdapter sendListAdapter = null;

    private ExplorerFileAdapter explorerFileAdapter = null;
    private SelectableExplorerAdapter selectableExplorerAdapter = null;

    private SendFolderAdapter sendFolderAdapter = null;

    private SendFileListAdapter sendFileListAdapter = null;
    private ExplorerAdapter explorerAdapter = null;
    private CheckableFileAdapter checkableFileAdapter = null;
    private FileGridAdapter fileGridAdapter = null;
    /**
     * Non-null only for gallery tasks, which switch to full-size decoding, the play-icon overlay
     * for videos and the two-pass image load, and which release no counter.
     */
    private GalleryActivity.GalleryPagerAdapter galleryPagerAdapter = null;

    private ShowTargetFoldersAdapter showTargetFoldersAdapter = null;
    private FileListAdapter fileListAdapter = null;

    /**
     * Gallery constructor, the only one that sets pass. The path comes from imageView.getTag(), so
     * a view without a tag throws here.
     */
    public ThumbnailTask(Activity activity, GalleryActivity.GalleryPagerAdapter galleryPagerAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView, int reqWidth, int reqHeight, int pass) {
        this.pass = pass;

        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.galleryPagerAdapter = galleryPagerAdapter;

        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * Grid and checkable variants take the caller's size instead of the fixed 50x50 used by the
     * list constructors.
     */
    public ThumbnailTask(Activity activity, FileGridAdapter fileGridAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView, int reqWidth, int reqHeight) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.fileGridAdapter = fileGridAdapter;

        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    public ThumbnailTask(Activity activity, CheckableFileAdapter checkableFileAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView, int reqWidth, int reqHeight) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.checkableFileAdapter = checkableFileAdapter;

        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    /**
     * List-style constructors fix the size at 50x50, so videos get the small 96x96 or MICRO_KIND
     * thumbnail and no square crop.
     */
    public ThumbnailTask(Activity activity, ExplorerFileAdapter explorerFileAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.explorerFileAdapter = explorerFileAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, SendFileListAdapter sendFileListAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.sendFileListAdapter = sendFileListAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, FileListAdapter fileListAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.fileListAdapter = fileListAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, ShowTargetFoldersAdapter showTargetFoldersAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.showTargetFoldersAdapter = showTargetFoldersAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, SendFolderAdapter sendFolderAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.sendFolderAdapter = sendFolderAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, ExplorerAdapter explorerAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.explorerAdapter = explorerAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, SelectableFileAdapter selectableFileAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.selectableFileAdapter = selectableFileAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, SendListAdapter sendListAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.sendListAdapter = sendListAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    public ThumbnailTask(Activity activity, SelectableExplorerAdapter selectableExplorerAdapter,
                         Settings settings, StorageFileHelper fileHelper, ImageView imageView) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.selectableExplorerAdapter = selectableExplorerAdapter;

        this.reqWidth = 50;
        this.reqHeight = 50;
    }

    /**
     * No owning adapter: no cancellation flag is checked and applyBitmap releases no counter.
     */
    public ThumbnailTask(Activity activity, Settings settings, StorageFileHelper fileHelper,
                         ImageView imageView, int reqWidth, int reqHeight) {
        this.imageView = imageView;
        this.path = imageView.getTag().toString();

        this.activity = activity;
        this.settings = settings;
        this.fileHelper = fileHelper;

        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    // Draws both bitmaps centered on a new canvas, the second one on top.
    private Bitmap composeCentered(Bitmap image, int width, int height, Bitmap background) {
        float x, y, cx, cy;

        // Each offset centres one bitmap on the canvas; for a 400x300 canvas and a 96x96 icon, cx
        // = 152 and cy = 102. A bitmap larger than the canvas gets negative offsets and is
        // clipped.
        x = (float)((double)(width - image.getWidth()) / (double)2);
        y = (float)((double)(height - image.getHeight()) / (double)2);

        cx = (float)((double)(width - background.getWidth()) / (double)2);
        cy = (float)((double)(height - background.getHeight()) / (double)2);

        // The canvas takes the first bitmap's config, and the second bitmap is drawn after the
        // first so it overlays it.
        Bitmap combined = Bitmap.createBitmap(width, height, image.getConfig());
        Canvas canvas = new Canvas(combined);

        canvas.drawBitmap(image, x, y, null);
        canvas.drawBitmap(background, cx, cy, null);

        return combined;
    }

    /**
     * Returns a power-of-two sample size that keeps both halved dimensions above the request. For
     * a 4000x3000 bounds decode and a 50x50 request, hl = 1500 and wl = 2000 double the size
     * through 2, 4, 8, 16 and 32, stopping when 1500 / 32 = 46 is no longer above 50, so 32 gives
     * about 125x93 pixels. It returns 1 when the image already fits or the bounds decode left the
     * sizes at -1.
     */
    public static  int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int h = options.outHeight;
        final int w = options.outWidth;

        int inSampleSize = 1;

        if (h > reqHeight || w > reqWidth) {
            int hl = h / 2;
            int wl = w / 2;
            while (((hl / inSampleSize) > reqHeight) && ((wl / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes twice: first only the bounds into options, then the real pixels at the chosen sample
     * size.
     */
    static Bitmap decodeSampledBitmap(String path, int rotation, int reqWidth, int reqHeight) {
        Bitmap result;

        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(path, options);
            // 0 or 360 keeps the request as given; any other rotation swaps the requested width
            // and height before sampling, to suit the image's stored orientation.
            if ((rotation == 0) || (rotation == 360)) {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
            }
            options.inJustDecodeBounds = false;

            result = BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    public static Bitmap drawableToBitmap (Drawable d) {
        Bitmap bitmap = null;
        try {
            // A BitmapDrawable hands back its own bitmap directly, with no drawing step.
            if (d instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) d;

                return bitmapDrawable.getBitmap();
            }

            int width = d.getIntrinsicWidth();

            // Drawables without an intrinsic size report -1; clamping to 1 keeps createBitmap from
            // rejecting a zero or negative size.
            width = width > 0 ? width : 1;

            int height = d.getIntrinsicHeight();

            height = height > 0 ? height : 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            // Bounds span the whole canvas so the drawable renders at its intrinsic size.
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

            d.draw(canvas);
        } catch (Exception e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Writes the shown bitmap as PNG under filesDir/.MSACache, named after the file name for paths
     * or after the display name for URIs. If that directory doesn't exist, opening the stream
     * throws and the error is swallowed, so nothing is cached.
     */
    private void cacheBitmap(Bitmap bitmap) {
        String name;
        if (path.startsWith("/")) {
            name = new java.io.File(path).getName();
        } else {
            Uri uri = Uri.parse(path);

            name = fileHelper.getDisplayNameWithExtension(uri);
        }

        java.io.File f;

        // Apk names get ".png" appended, since the stored bitmap is the package icon rather than
        // the file's own contents.
        if (fileHelper.isApk(name)) {
            f = new java.io.File(activity.getFilesDir(), ".MSACache/" + name + ".png");
        } else if (galleryPagerAdapter != null) {
            f = new java.io.File(activity.getFilesDir(), ".MSACache/" + String.valueOf(reqWidth) + "_" + name);
        } else {
            f = new java.io.File(activity.getFilesDir(), ".MSACache/" + name);
        }

        try {
            java.io.OutputStream fout = new java.io.FileOutputStream(f);
            // PNG is lossless, so the quality value 85 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fout);

            fout.flush();
            fout.close();
        } catch (Exception e) {}
    }

    /**
     * Content-URI counterpart of decodeSampledBitmap; it reads the rotation field, so the caller
     * must set rotation before calling.
     */
    public Bitmap decodeUriSampled(String path, int reqWidth, int reqHeight) {
        // First, decode only the dimensions - don't load the image just yet

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        java.io.InputStream stream;

        try {
            // The stream is opened twice, because the bounds decode consumes the first stream and
            // a content stream can't be rewound.
            stream = this.activity.getContentResolver().openInputStream(Uri.parse(path));

            // A resolver that yields no stream makes the method return null, and the caller keeps
            // its null result.
            if (stream == null) {
                return null;
            }

            BitmapFactory.decodeStream(stream, null, options);

            // Uses the field rotation, set at the call site in doInBackground, to swap the
            // requested width and height in the same way as decodeSampledBitmap.
            if ((rotation == 0) || (rotation == 360)) {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            } else {
                options.inSampleSize = calculateInSampleSize(options, reqHeight, reqWidth);
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            stream.close();

            stream = activity.getContentResolver().openInputStream(Uri.parse(path));

            Bitmap result = BitmapFactory.decodeStream(stream, null, options);

            stream.close();

            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Stop early when the hosting screen no longer wants thumbnails
        if (explorerFileAdapter != null) {
            // The cast requires the host screen to match the adapter; when its flag is set,
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which still
            // releases the adapter's counter.
            if (((SendFileExplorerActivity)activity).isPicking) {
                cancel(true);
                return null;
            }
        } else if (sendFolderAdapter != null) {
            if (((SendFolderExplorerActivity)activity).isPaused){
                cancel(true);
                return null;
            }
        } else if (explorerAdapter != null) {
            if (((MoveItemsExplorerActivity)activity).isLoading) {
                cancel(true);
                return null;
            }
        } else if (showTargetFoldersAdapter != null) {
            if (((ShowTargetFoldersActivity)activity).backPressed) {
                cancel(true);
                return null;
            }
        }

        // Covers a cancellation requested from outside before any decoding starts.
        if (isCancelled()) {
            return null;
        }

        // A leading "/" marks a filesystem path; anything else is parsed as a URI and classified
        // by its display name.
        if (path.startsWith("/")) {
            java.io.File file = new java.io.File(path);

            // A missing file returns null, and applyBitmap then hides the view.
            if (file.exists()) {
                if (fileHelper.isImage(path)) {
                    Bitmap result = null;

                    if (galleryPagerAdapter != null) {
                        // Pass 0 asks the helper for a quick system thumbnail: on Q and later at
                        // 512x384, on older releases with kind 1 plus the orientation from
                        // settings so applyBitmap can rotate it.
                        if (pass == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                result = fileHelper.getImageThumbnail(file.getAbsolutePath(), -1, new Size(512, 384));
                            } else {
                                rotation = settings.GetImageOrientationInDegrees(path);

                                result = fileHelper.getImageThumbnail(file.getAbsolutePath(), 1, null);
                            }

                            if (result == null) {
                                try {
                                    // The shared settings lock lets only one task hold a Glide
                                    // load at a time; get() blocks this background thread until
                                    // the load ends. rotation is cleared so applyBitmap leaves
                                    // Glide's result unrotated.
                                    synchronized (settings.oLoadImageGlideLock) {
                                        result = Glide.with(activity)
                                                .asBitmap()
                                                .load(file.getAbsolutePath())
                                                .submit(reqWidth, reqHeight)
                                                .get();

                                        rotation = 0;
                                    }
                                } catch (Exception e) {

                                }
                            }
                        } else {
                            // Pass 1: a signature built from the current time gives Glide a new
                            // cache key on each call, so the image is decoded again at reqWidth x
                            // reqHeight instead of being served from cache.
                            try {
                                synchronized (settings.oLoadImageGlideLock) {
                                    result = Glide.with(activity)
                                            .asBitmap()
                                            .load(file.getAbsolutePath())
                                            .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                                            .submit(reqWidth, reqHeight)
                                            .get();

                                    rotation = 0;
                                }
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        // Non-gallery images: the orientation is read first, then a sampled
                        // decode, then a centre crop to a square of the shorter side; a 125x93
                        // decode becomes 93x93. OPTIONS_RECYCLE_INPUT recycles the uncropped
                        // bitmap.
                        rotation = settings.GetImageOrientationInDegrees(path);

                        Bitmap thumbnail = decodeSampledBitmap(file.getAbsolutePath(), rotation, reqWidth, reqHeight);

                        if (thumbnail != null) {
                            int length = squareSize(thumbnail);

                            if (length > 0) {
                                thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, length, length, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                                result = thumbnail;
                            }
                        }
                    }

                    // Filesystem images always end with a bitmap through the ic_photo placeholder;
                    // the URI image branch has no such fallback and may return null.
                    if (result == null) {
                        result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_photo);
                    }

                    return result;
                } else if (fileHelper.isVideo(path)) {
                    Bitmap result = null;

                    // Gallery videos: the first frame is scaled to fit inside reqWidth x reqHeight
                    // with its aspect ratio kept, then the play icon is centred on it.
                    if (galleryPagerAdapter != null) {
                        Bitmap play = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_play);

                        try {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

                            metaRetriever.setDataSource(path);

                            Bitmap original = metaRetriever.getFrameAtTime(0);

                            metaRetriever.release();

                            if (original == null) {
                                result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                            } else {
                                int width = reqWidth;
                                int height = reqHeight;

                                double thumbnailRatio = ((double)original.getWidth() / (double)original.getHeight());
                                double desiredRatio = ((double)reqWidth / (double)reqHeight);

                                // A wider target than the frame fixes the height and narrows the
                                // width; otherwise the width is fixed. For a 1080x1920 target and
                                // a 1920x1080 frame, 0.5625 < 1.778, so height = floor(0.5625 x
                                // 1080) = 607, giving 1080x607.
                                if (desiredRatio > thumbnailRatio) {
                                    width = (int)Math.floor((double)height * thumbnailRatio);
                                } else {
                                    height = (int)Math.floor((1.0 / thumbnailRatio) * (double)width);
                                }

                                original = Bitmap.createScaledBitmap(original, width, height, true);

                                // The canvas equals the scaled frame, so the frame sits at 0,0 and
                                // only the play icon is centred; an icon larger than the frame is
                                // clipped.
                                result = composeCentered(original, width, height, play);

                                if (result == null) {
                                    result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                                }
                            }
                        } catch (Exception e) {
                            result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                        }
                    } else {
                        // 50x50 list tasks get a small thumbnail as is; larger requests get a
                        // 512x384 or MINI_KIND thumbnail cropped to a square.
                        if (reqWidth <= 50) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                result = fileHelper.getVideoThumbnail(path, -1, new Size(96, 96));
                            } else {
                                result = fileHelper.getVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                            }
                        } else {
                            Bitmap thumbnail;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                thumbnail = fileHelper.getVideoThumbnail(path, -1, new Size(512, 384));
                            } else {
                                thumbnail = fileHelper.getVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            }

                            if (thumbnail != null) {
                                int length = squareSize(thumbnail);

                                if (length > 0) {
                                    thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, length, length, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                                    result = thumbnail;
                                }
                            }
                        }

                        // When the helper returns nothing, ThumbnailUtils is tried with the same
                        // small/large split and the same square crop for the large case.
                        if (result == null) {
                            if (reqWidth <= 50) {
                                result = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                            } else {
                                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);

                                if (thumbnail != null) {
                                    int length = squareSize(thumbnail);

                                    if (length > 0) {
                                        thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, length, length, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                                        result = thumbnail;
                                    }
                                }
                            }
                        }

                        // The ic_video placeholder is the last fallback, so this branch never
                        // returns null.
                        if (result == null) {
                            result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                        }
                    }

                    return result;
                } else if (fileHelper.isApk(path)) {
                    try {
                        // Reads the icon out of the archive itself; setting sourceDir and
                        // publicSourceDir points loadIcon at the apk's resources. An archive that
                        // can't be parsed gives a null packageInfo, and the resulting exception
                        // falls through to ic_file.
                        PackageManager pm = activity.getPackageManager();

                        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);

                        ApplicationInfo info = packageInfo.applicationInfo;
                        info.sourceDir = path;
                        info.publicSourceDir = path;

                        Drawable drawable = info.loadIcon(pm);

                        Bitmap icon = drawableToBitmap(drawable);

                        if (icon == null) {
                            icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_file);
                        }

                        return icon;
                    } catch (Exception e) {
                        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_file);
                    }
                } else {
                    // Any other existing file shows the generic file icon.
                    return BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_file);
                }
            } else {
                return null;
            }
        } else {
            Uri uri = Uri.parse(path);

            // The display name, with its extension, is the only input used to classify URI
            // content.
            String name = fileHelper.getDisplayNameWithExtension(uri);

            if (fileHelper.isImage(name)) {
                Bitmap result = null;

                if (galleryPagerAdapter != null) {
                    // Same two-pass scheme as for filesystem images, but the helper and Glide
                    // receive the URI string itself.
                    if (pass == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            result = fileHelper.getImageThumbnail(path, -1, new Size(512, 384));
                        } else {
                            rotation = settings.GetImageOrientationInDegrees(path);

                            result = fileHelper.getImageThumbnail(path, 1, null);
                        }

                        if (result == null) {
                            try {
                                synchronized (settings.oLoadImageGlideLock) {
                                    result = Glide.with(activity)
                                            .asBitmap()
                                            .load(path)
                                            .submit(reqWidth, reqHeight)
                                            .get();

                                    rotation = 0;
                                }
                            } catch (Exception e) {}
                        }
                    } else {
                        try {
                            synchronized (settings.oLoadImageGlideLock) {
                                result = Glide.with(activity)
                                        .asBitmap()
                                        .load(path)
                                        .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                                        .submit(reqWidth, reqHeight)
                                        .get();

                                rotation = 0;
                            }
                        } catch (Exception e) {}
                    }
                } else {
                    // rotation must be set before decodeUriSampled, which reads the field to
                    // decide whether to swap the requested size.
                    rotation = settings.GetImageOrientationInDegrees(path);

                    Bitmap thumbnail = decodeUriSampled(path, reqWidth, reqHeight);

                    if (thumbnail != null) {
                        int length = squareSize(thumbnail);

                        if (length > 0) {
                            thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, length, length, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                            result = thumbnail;
                        }
                    }
                }

                // A failed decode returns null here, so applyBitmap hides the view instead of
                // showing a placeholder.
                return result;
            } else if (fileHelper.isVideo(name)) {
                Bitmap result = null;

                if (galleryPagerAdapter != null) {
                    Bitmap play = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_play);

                    // firstVideoFrame opens the URI through the activity's content resolver and
                    // releases the retriever itself.
                    Bitmap original = firstVideoFrame(Uri.parse(path));

                    if (original == null) {
                        result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                    } else {
                        int width = reqWidth;
                        int height = reqHeight;

                        double thumbnailRatio = ((double)original.getWidth() / (double)original.getHeight());
                        double desiredRatio = ((double)reqWidth / (double)reqHeight);

                        if (desiredRatio > thumbnailRatio) {
                            width = (int)Math.floor((double)height * thumbnailRatio);
                        } else {
                            height = (int)Math.floor((1.0 / thumbnailRatio) * (double)width);
                        }

                        original = Bitmap.createScaledBitmap(original, width, height, true);

                        result = composeCentered(original, width, height, play);

                        if (result == null) {
                            result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                        }
                    }
                } else {
                    // Non-gallery URI videos are only scaled to fit the request, with no square
                    // crop and no play overlay; for a 50x50 request and a 1920x1080 frame, 1.0 <
                    // 1.778, so the result is 50x28.
                    Bitmap original = firstVideoFrame(Uri.parse(path));

                    if (original == null) {
                        result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                    } else {
                        int width = reqWidth;
                        int height = reqHeight;

                        double thumbnailRatio = ((double)original.getWidth() / (double)original.getHeight());
                        double desiredRatio = ((double)reqWidth / (double)reqHeight);

                        if (desiredRatio > thumbnailRatio) {
                            width = (int)Math.floor((double)height * thumbnailRatio);
                        } else {
                            height = (int)Math.floor((1.0 / thumbnailRatio) * (double)width);
                        }

                        result = Bitmap.createScaledBitmap(original, width, height, true);

                        if (result == null) {
                            result = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_video);
                        }
                    }
                }

                return result;
            } else if (fileHelper.isApk(name)) {
                return BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_file);
            } else {
                return BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_file);
            }
        }
    }

    /**
     * The shorter side, used as the square crop size; null gives 0, which makes callers skip the
     * crop.
     */
    public int squareSize(Bitmap bitmap) {
        if (bitmap != null) {
            return Math.min(bitmap.getWidth(), bitmap.getHeight());
        }

        return 0;
    }

    /**
     * Runs on the UI thread; shows the result only if the view still carries this task's path and
     * the task wasn't cancelled, then always releases the owning adapter's counter.
     */
    protected void applyBitmap(Bitmap bitmap) {
        // Views get reused for other items, so a stale result is dropped when the tag has changed
        // since construction; the counter below is still released.
        if (this.imageView.getTag().toString().equals(this.path)) {
            if (!this.isCancelled()) {
                // A null result, from a missing file, a failed URI decode or a cancelled task,
                // hides the view.
                if (bitmap == null) {
                    this.imageView.setVisibility(View.GONE);
                } else {
                    if (this.imageView != null) {
                        this.imageView.setVisibility(View.VISIBLE);

                        if (galleryPagerAdapter != null) {
                            String name;

                            // Paths are classified by the full path and URIs by their display
                            // name, matching the checks in doInBackground.
                            if (this.path.startsWith("/")) {
                                name = this.path;
                            } else {
                                Uri uri = Uri.parse(path);

                                name = fileHelper.getDisplayNameWithExtension(uri);
                            }

                            if (this.fileHelper.isImage(name)) {
                                // Pass 0 shows the quick thumbnail, rotated if needed, then starts
                                // pass 1 on the thread pool for the same view and size; pass 1
                                // shows its Glide result unrotated and starts nothing more.
                                if (pass == 0) {
                                    if (rotation == 0) {
                                        this.imageView.setImageBitmap(bitmap);
                                    } else {
                                        Bitmap tmp = settings.RotateImage(bitmap, path, rotation);

                                        this.imageView.setImageBitmap(tmp);
                                    }

                                    // Follow the quick preview with a second, uncached pass
                                    new ThumbnailTask(activity,
                                            galleryPagerAdapter,
                                            settings,
                                            fileHelper,
                                            imageView,
                                            reqWidth,
                                            reqHeight,
                                            1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    this.imageView.setImageBitmap(bitmap);
                                }
                            } else if (this.fileHelper.isVideo(name)) {
                                if (rotation == 0) {
                                    this.imageView.setImageBitmap(bitmap);
                                } else {
                                    Bitmap tmp = settings.RotateImage(bitmap, path, rotation);

                                    this.imageView.setImageBitmap(tmp);
                                }
                            }
                        } else {
                            // Non-gallery results are shown and cached in the orientation shown,
                            // so the cached file matches what the user saw.
                            if (rotation == 0) {
                                this.imageView.setImageBitmap(bitmap);

                                cacheBitmap(bitmap);
                            } else {
                                Bitmap tmp = settings.RotateImage(bitmap, path, rotation);

                                this.imageView.setImageBitmap(tmp);

                                cacheBitmap(tmp);
                            }
                        }
                    } else {
                        this.imageView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Release this task's slot in the owning adapter's pending-load count
        if (this.selectableFileAdapter != null) {
            // Each adapter's counter is changed under that adapter's own lock object; gallery and
            // no-adapter tasks match no branch and change nothing.
            synchronized (this.selectableFileAdapter.lock) {
                selectableFileAdapter.loadingCount--;
            }
        } else if (this.sendListAdapter != null) {
            synchronized (this.sendListAdapter.selectionLock) {
                sendListAdapter.loadingCount--;
            }
        } else if (this.selectableExplorerAdapter != null) {
            synchronized (this.selectableExplorerAdapter.selectionLock) {
                selectableExplorerAdapter.loadingCount--;
            }
        } else if (this.explorerFileAdapter != null) {
            synchronized (this.explorerFileAdapter.lock) {
                explorerFileAdapter.loadingCount--;
            }
        } else if (this.sendFolderAdapter != null) {
            synchronized (this.sendFolderAdapter.lock) {
                sendFolderAdapter.pendingLoads--;
            }
        } else if (this.sendFileListAdapter != null) {
            synchronized (this.sendFileListAdapter.lock) {
                sendFileListAdapter.loadingCount--;
            }
        } else if (this.explorerAdapter != null) {
            synchronized (this.explorerAdapter.countLock) {
                explorerAdapter.loadingCount--;
            }
        } else if (this.showTargetFoldersAdapter != null) {
            synchronized (this.showTargetFoldersAdapter.lock) {
                showTargetFoldersAdapter.pendingLoads--;
            }
        } else if (this.fileListAdapter != null) {
            synchronized (this.fileListAdapter.lock) {
                fileListAdapter.activeThumbnailTasks--;
            }
        }
    }

    /**
     * The first frame of the video at uri, or null when it can't be opened or read. The retriever is
     * released either way.
     */
    private Bitmap firstVideoFrame(Uri uri) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();

        try {
            // The Context and Uri overload resolves content URIs through the resolver.
            metaRetriever.setDataSource(activity, uri);

            // A time of 0 with the default option asks for the sync frame closest to the start of
            // the video.
            return metaRetriever.getFrameAtTime(0);
        } catch (Exception e) {
            return null;
        } finally {
            // release is guarded so an exception there can't replace the frame or the null already
            // being returned.
            try {
                metaRetriever.release();
            } catch (Exception e) {}
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Receives doInBackground's return value on the UI thread; every branch returns a Bitmap
        // or null, so the cast holds.
        applyBitmap((Bitmap)result);
    }

    @Override
    protected void onCancelled(Object result) {
        // Cancelled tasks skip onPostExecute, so the pending-load count is released here.
        applyBitmap(null);
    }
}
