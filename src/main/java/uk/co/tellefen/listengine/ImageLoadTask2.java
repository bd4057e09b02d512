/*
 * Loads a bitmap for an ImageView in the background and shows it only if the view still displays
 * the same item. The view's tag Bundle supplies the image path, an item identifier and a target
 * size; the identifier is checked again before loading and before display, because list rows are
 * reused. loadBitmap tries the shared memory cache first, then a local cache file, then a
 * download. URL paths are downloaded over HTTP and Drive ids through DriveHelper, both into the
 * cache folder. showBitmap then sets the image and caches it, shows a placeholder, or hides the
 * view and its container when the bitmap is not usable.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LruCache;

import com.catalistapp.mab.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

// TODO: Move Drive downloading to separate class and use that if no Bitmap in cache
class ImageLoadTask2 extends AsyncTask {
    /**
     * Used only when a local file is missing; it is re-initialised with the stored account name if
     * it has no service.
     */
    protected DriveHelper driveHelper;
    private ImageView imageView;
    private ProgressBar progressBar;
    private Context context;
    private int imageSize;
    /**
     * When true, imagePath is treated as a URL whose download is stored under hashName() with the
     * jpg extension.
     */
    private boolean useCache = false;
    private boolean recycleOnError;
    private ViewGroup container;
    /**
     * Set only when imagePath is a Drive id; the Drive base name is then both the local file name
     * and the key used to look up the file on Drive.
     */
    private String cacheKey = null;
    // TODO: Now never set
    private String placeholderKey = null;
    /**
     * Copied from the view's tag at construction, so later checks can tell whether the view has
     * since been given another item.
     */
    private String imagePath, itemIdentifier;
    /**
     * Shared memory cache keyed by item identifier; may be null, in which case caching is skipped.
     */
    LruCache<String, Bitmap> bitmapCache;
    
    
    @Override
    protected Object doInBackground(Object[] params) {
        // Runs off the UI thread; all inputs come from fields set in the constructor.
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread; result is null when nothing could be loaded.
        showBitmap((Bitmap)result);
    }

    /**
     * The ImageView tag must already be a Bundle holding IMAGEPATH, ITEMIDENTIFIER and IMAGESIZE,
     * or the cast and reads below fail.
     */
    public ImageLoadTask2(Context context, ImageView imageView, ProgressBar progressBar, List<AsyncTask> activeLoadTasks, DriveHelper driveHelper, boolean useCache, ViewGroup container, LruCache<String, Bitmap> bitmapCache, boolean recycleOnError) {
        super();
        this.bitmapCache = bitmapCache;
        this.driveHelper = driveHelper;
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.context = context;
        this.useCache = useCache;
        this.container = container;
        this.recycleOnError = recycleOnError;
        Bundle voTag = (Bundle) imageView.getTag();
        imagePath = voTag.getString("IMAGEPATH");
        itemIdentifier = voTag.getString("ITEMIDENTIFIER");
        this.imageSize = voTag.getInt("IMAGESIZE");
        // Registers itself in the caller's list so the caller can cancel tasks that are still
        // running.
        activeLoadTasks.add(this);
        if (DialogUtils.isDriveId(this.imagePath)) {
            cacheKey = DialogUtils.driveBaseName(this.imagePath);
        }
    }

    /**
     * Decimal form of the path's hashCode, so the name can carry a minus sign, for example
     * "-12345".
     */
    private String hashName() {
        return String.valueOf(imagePath.hashCode());
    }

    protected Bitmap loadBitmap(Object... params) {
        Bitmap bm = null;

        // A task cancelled before it starts returns null without touching any cache.
        if (!isCancelled()) {
            Bundle voTag = (Bundle) imageView.getTag();
            String imageIdentifier = voTag.getString("ITEMIDENTIFIER");
            // If the row was rebound to another item while this task waited, the task cancels
            // itself instead of loading a bitmap nobody will see.
            if (imageIdentifier.equals(itemIdentifier)) {
                try {
                    bm = getCachedBitmap(itemIdentifier);
                    // A cache hit that has not been recycled is returned as it is, and the file
                    // and network steps are skipped.
                    if (bm != null && !bm.isRecycled()) {
                        // Already in the memory cache
                    } else {
                        // Only URL downloads and Drive files go through local cache files; any
                        // other path is decoded directly in the final else branch.
                        if (useCache || cacheKey != null) {
                            // For example, a Drive id gives the Drive base name plus the extension
                            // of imagePath, while a URL gives the hash name plus "jpg".
                            String shortName = useCache ? hashName() : cacheKey;
                            String extension = useCache ? fileExtension() : AppUtils.getFileExtension(imagePath);
                            File imageFile = AppUtils.findLocalFile(context, shortName, extension, true);
                            // A cached local file is decoded at the requested size and nothing is
                            // downloaded.
                            if (imageFile != null) {
                                bm = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(imageFile.getAbsolutePath()), this.imageSize, true);
                            } else {
                                // Check for a left-over Drive service
                                if (driveHelper.getService() == null) {
                                    driveHelper.initFromCallback(null, DriveUtils.AccountStore.loadAccountName());
                                    driveHelper.checkService();
                                }
                                // Downloads only when the task is not cancelled and Drive is
                                // connected; otherwise bm stays null.
                                if (!isCancelled() && driveHelper.isConnected()) {
                                    String baseDir = AppUtils.getCacheFolder(context, true);
                                    // Save image to internal storage
                                    File f;
                                    long fileDate = 0;
                                    com.google.api.services.drive.model.File df = null;
                                    InputStream is = null;
                                    String mimeType = "";
                                    if (useCache) {
                                        f = new File(baseDir + hashName() + "." + fileExtension());
                                    } else {
                                        // Drive metadata is fetched first, because the local name
                                        // takes its extension from the Drive title and the MIME
                                        // type is recorded after download.
                                        df = driveHelper.getFile(cacheKey, true, AppUtils.getFileExtension(this.imagePath), true);
                                        if (df != null) {
                                            String fileName = df.getTitle();
                                            String fileType = AppUtils.extensionOf(fileName);
                                            mimeType = df.getMimeType();
                                            f = new File(baseDir + cacheKey + "." + fileType);
                                        } else return null;
                                    }
                                    // The output file is opened before either download starts;
                                    // each branch closes it in its finally block.
                                    OutputStream os = new FileOutputStream(f);
                                    // Drive modification time in milliseconds, used later to stamp
                                    // the local copy.
                                    if (!useCache) fileDate = df.getModifiedDate().getValue();
                                    // URL downloads finish and return inside this block, so the
                                    // Drive streaming code below only ever handles Drive files.
                                    if (useCache) {
                                        // Download the image from its URL into the local file
                                        InputStream urlStream = null;
                                        try {
                                            urlStream = new BufferedInputStream(new URL(this.imagePath).openStream(), 8192);
                                            int bytesRead;
                                            byte[] urlBuffer = new byte[8192];
                                            while ((bytesRead = urlStream.read(urlBuffer)) != -1) {
                                                os.write(urlBuffer, 0, bytesRead);
                                            }
                                            os.flush();
                                            // A download cancelled part-way removes its file so a
                                            // later lookup cannot pick up an image that was never
                                            // shown.
                                            if (isCancelled() && f.exists()) {
                                                f.delete();
                                            }
                                            if (!isCancelled()) {
                                                bm = DialogUtils.loadBitmapFromUri(context, Uri.parse(f.getAbsolutePath()), this.imageSize, true);
                                            }
                                        } catch (IOException ex) {
                                            // On a network or write failure the file is deleted
                                            // and bm stays null.
                                            Log.e("TEST", "Could not load Bitmap from: " + this.imagePath);
                                            if (f.exists()) f.delete();
                                        } finally {
                                            try {
                                                if (urlStream != null) urlStream.close();
                                                os.close();
                                            } catch (IOException ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                        return bm;
                                    }
                                    try {
                                        // Write the streamed Drive item to a local file
                                        is = driveHelper.openStream(useCache ? this.imagePath : driveHelper.getDownloadUrl(cacheKey, true), null);
                                        if (is != null) {
                                            int iBytesRead;
                                            byte[] buffer = new byte[1024];
                                            while ((iBytesRead = is.read(buffer)) > 0) {
                                                os.write(buffer, 0, iBytesRead);
                                            }
                                            os.flush();
                                            // Rounds down to whole seconds, for example
                                            // 1700000000123 ms becomes 1700000000000 ms.
                                            if (!useCache) f.setLastModified((fileDate / 1000) * 1000);
                                            is.close();
                                            os.close();
                                            // Called only after both streams are closed on the
                                            // success path.
                                            driveHelper.reset();
                                            if (isCancelled() && f.exists()) {
                                                f.delete();
                                            }
                                            if (!isCancelled()) {
                                                bm = DialogUtils.loadBitmapFromUri(context, Uri.parse(f.getAbsolutePath()), this.imageSize, true);
                                                // Record the MIME type of the downloaded Drive file
                                                if (!useCache) AppPrefs.getInstance().getCache().put(cacheKey, new IntStringPair(3, mimeType));
                                            }
                                        } else {
                                            // Give up and delete partial file
                                            if (f.exists()) f.delete();
                                            // No stream means nothing was written, so the empty
                                            // file is removed and null is returned.
                                            return null;
                                        }
                                    } catch (Exception ex) {
                                        // File may exist but not be complete
                                        ex.printStackTrace();
                                        // Any failure while streaming removes the file, because it
                                        // may be incomplete.
                                        if (f.exists()) f.delete();
                                    } finally {
                                        try {
                                            if (is != null) is.close();
                                            os.close();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Neither cached locally nor on Drive: load the raw URI
                            bm = DialogUtils.loadBitmapFromUri(context, Uri.parse(this.imagePath), this.imageSize, true);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception here is logged and bm is returned as it stood, often null.
                    ex.printStackTrace();
                }
            } else {
                // Cancelling means AsyncTask will call onCancelled instead of onPostExecute, so
                // nothing is shown.
                this.cancel(true);
            }
        }

        return bm;
    }

    /**
     * Runs on the UI thread and checks cancellation and the view's current item again, because the
     * row may have been reused during the background work.
     */
    protected void showBitmap(Bitmap bm) {
        if (!isCancelled()) {
            Bundle voTag = (Bundle) this.imageView.getTag();
            if (voTag != null) {
                String imageIdentifier = voTag.getString("ITEMIDENTIFIER");
                if (imageIdentifier.equals(itemIdentifier)) {
                    // The progress bar is hidden whenever the view still matches, whatever the
                    // outcome.
                    if (this.progressBar != null) {
                        this.progressBar.setVisibility(View.GONE);
                    }
                    // A usable bitmap is shown or replaced by the placeholder; an unusable one
                    // collapses the image and its container.
                    if (AppUtils.isBitmapUsable(bm)) {
                        if (bm != null && voTag != null && voTag.getString("ITEMIDENTIFIER").equals(itemIdentifier)) {
                            if (!bm.isRecycled()) {
                                imageView.setImageBitmap(bm);
                                this.imageView.setVisibility(View.VISIBLE);
                                // TODO: Could lock Bitmap and recycle() when marked for collection/when evicted/when Activity about to restart
                                // or use Glide
                                putCachedBitmap(itemIdentifier, bm);
                            } else {
                                // A bitmap recycled between loading and display falls back to the
                                // placeholder drawable.
                                imageView.setImageBitmap(null);
                                this.imageView.setVisibility(View.VISIBLE);
                                this.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.picture)); // TODO: Don't use placeholder; more code to change
                            }
                        } else {
                            imageView.setImageBitmap(null);
                            this.imageView.setVisibility(View.VISIBLE);
                            this.imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.picture));
                        }
                    } else {
                        // Won't be used
                        if (bm != null && !bm.isRecycled() && recycleOnError) {
                            AuditLog.logItem(8, 0, "(2)" + Integer.toHexString(bm.hashCode()), false);
                            bm.recycle();
                        }
                        // Change visibility on image view AND on its container
                        if (container != null) container.setVisibility(View.GONE);
                        this.imageView.setVisibility(View.GONE);
                        this.imageView.setImageBitmap(null);
                    }
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * A missing cache, a missing entry and a recycled bitmap all return null, so callers treat all
     * three as a cache miss.
     */
    public Bitmap getCachedBitmap(String key) {
        if (bitmapCache == null) return null;
        Bitmap cachedBitmap = bitmapCache.get(key);
        return (cachedBitmap != null && !cachedBitmap.isRecycled()) ? cachedBitmap : null;
    }

    public void putCachedBitmap(String key, Bitmap bm) {
        // The first bitmap stored for a key is kept; later puts for the same key are ignored.
        if (bitmapCache != null && bitmapCache.get(key) == null) {
            bitmapCache.put(key, bm);
        }
    }

    // Extension used for cached image files
    private String fileExtension() {
        // Fixed extension for URL downloads, used both when naming the file and when searching for
        // it.
        return "jpg";
    }


}
