package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Loads an image given an image path, image size, and item id, read from the tag of the 
 * given view.  The view must have a tag like 
 * { "IMAGEPATH" => String path, "IMAGESIZE" = desired size in pixels, "ITEMID" = position in the list }
 * The image is only shown if the view still holds the same ITEMID when loading finishes.
 */
public class ImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {
	
   	private ImageView imageView;
	private ProgressBar progressBar;
	private List<ImageLoadTask> pendingTasks;
	private Context context;
	private DriveHelper driveService;
	private boolean useCache;
	private int imageSize;
	private String imagePath;
	private int itemId;
	private String cacheName = null;
	
	public ImageLoadTask(Context contextIn, ImageView imageViewIn, ProgressBar progressBarIn, List<ImageLoadTask> pendingTasksIn, DriveHelper driveServiceIn, boolean useCacheIn) {
    	imageView = imageViewIn;
    	progressBar = progressBarIn;
    	pendingTasks = pendingTasksIn;
		context = contextIn;
		useCache = useCacheIn;
		driveService = driveServiceIn;
		// read the request values from the view's tag
        Bundle requestVals = (Bundle) imageViewIn.getTag();

        imageSize = requestVals.getInt("IMAGESIZE");
        imagePath = requestVals.getString("IMAGEPATH");
        itemId = requestVals.getInt("ITEMID");
        
        // Each task adds itself to the shared list on creation; the owner of that list removes it.
        pendingTasksIn.add(this);
        
        // If the path is a drive id, derive the cache name from it
        if (DialogUtils.isDriveId(imagePath)) {
        	// Only Drive ids get a cache name; a null cache name means a local file or a URL.
        	cacheName = DialogUtils.driveBaseName(imagePath);
        }
	}

    protected Bitmap loadImage(Object... params) {
    	Bitmap drawable = null;

    	// have a look at the bundle for the image path, etc.
    	Bundle requestVals = (Bundle) imageView.getTag();
    	if (isCancelled()) return null;
        int itemPos = requestVals.getInt("ITEMID");

        // the view may show another item by now, so check against the currently saved bundle
        if (itemPos==itemId) {
        	try {
        		if (cacheName == null) {
        			// We have a simple local file or a url
        			drawable = DialogUtils.loadBitmapFromUri(context, Uri.parse(imagePath),imageSize, true);
        		}
        		else {
        			// we have a drive path, and we've derived a nice short cache key
        			File f = null;
            		// We can retrieve it from cache
        			String mediaType = AppUtils.getFileExtension(imagePath);
            		f = AppUtils.findLocalFile(context, cacheName, mediaType, useCache);
            		if (f!=null) {
            			drawable = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(f.getAbsolutePath()),imageSize, true);
            		}
            		else {
            			// Or we have to retrieve it from Google Drive
            			if (driveService.getService() == null) {
            				// accStore is null here, so this call throws a NullPointerException
            				// whenever the Drive service is not yet set up.
            				DriveUtils.AccountStore accStore = null;
            				driveService.initFromCallback(null, accStore.loadAccountName());
            				driveService.checkService();
            			}
            			if (isCancelled()) return drawable;
            			
                		if (!driveService.isConnected()) return drawable; // we'll have to wait now
                		String path = AppUtils.getCacheFolder(context, useCache);
                		File imageFile = null;
                		String driveStorageId = null;
                		com.google.api.services.drive.model.File driveFileResource = driveService.getFile(cacheName, true, AppUtils.getFileExtension(imagePath), useCache);
                		if (driveFileResource!=null) {
                			String fileType = AppUtils.getFileExtension(driveFileResource.getFileExtension());
                			driveStorageId = driveFileResource.getTitle();
                			String fileCopyName = cacheName + "." + fileType;
                			String filePath = path + fileCopyName;
                			imageFile = new File(filePath);
                			OutputStream os = new FileOutputStream(imageFile);
                			long len = driveFileResource.getFileSize();
                			long timestamp = driveFileResource.getModifiedDate().getValue();
                			// Drops the milliseconds, e.g. 1234567 becomes 1234000, since
                			// setLastModified may keep whole seconds only.
                			long androidLastModified = (timestamp/1000) * 1000;
                			String imageUrl = driveFileResource.getDownloadUrl();
                			InputStream inputStream = driveService.openStream(imageUrl, null);
                			if ( inputStream == null ) {
                				// No stream, so drop the empty file
                				if (imageFile.exists()) imageFile.delete();
                				return drawable;
                			}

                			byte[] buffer = new byte[1024];
                			int bytesRead;
                			try {
                				while ((bytesRead = inputStream.read(buffer)) > 0) {
                					os.write(buffer, 0, bytesRead);
                				}
                				os.flush();
                				imageFile.setLastModified(androidLastModified);
                				inputStream.close();
                				os.close();
                				driveService.reset();

                				// A cancelled download deletes its file, so only complete copies
                				// stay in the cache folder.
                				if (isCancelled() && imageFile.exists()) imageFile.delete();
                				
                				if (!isCancelled()) { // can try to load it
                					drawable = DialogUtils.loadBitmapFromUri(context, Uri.parse(imageFile.getAbsolutePath()), imageSize, true);
                					if (!useCache) {
                						HashMap<String,IntStringPair> cache = AppPrefs.getInstance().getCache();
                						// The cache map is updated only when useCache is false.
                						cache.put(cacheName, new IntStringPair(3, driveStorageId));
                					}
                				}
                				else { // cancelled while downloading
                					drawable = null;
                				}
                			} catch (IOException e) {
                				e.printStackTrace();
                			}

                		}
            			
            		}

        		}
        	}
        	catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        else {
			cancel(true);
        }

        return drawable;
    }
    
    /** Does the UI Thread: show the loaded image */
    protected void showBitmap(Bitmap loadedBitmap) {
    	if (!isCancelled()) {
    		// only show the result if the view still holds the same item
   			Bundle requestValues = (Bundle) imageView.getTag();
    		if (requestValues == null) return; 
    		int itemPos = requestValues.getInt("ITEMID");

    		// The view may have moved to another item since the load began; its image is left
    		// unchanged.
    		if (itemPos!=itemId) return;
    			
    		imageView.setVisibility(View.VISIBLE);
   			if (progressBar!=null) progressBar.setVisibility(View.GONE);

    		if (loadedBitmap!=null && !loadedBitmap.isRecycled()) {
    			if (requestValues!=null && requestValues.getInt("ITEMID")==itemId)
    				imageView.setImageBitmap(loadedBitmap);
    		}
    		else {
    			// show the placeholder picture
   				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.picture));
    		}
    	}
    }
    
	@Override
    protected void onCancelled() {
    	super.onCancelled();
	}
	
    @Override
    protected Bitmap doInBackground(Object... params) {
        return loadImage(params);
    }
    
    @Override
    protected void onPostExecute(Bitmap loadedBitmap) {
        showBitmap(loadedBitmap);
    }

}
