package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds ChatMessage items to chat bubbles: view type 0 is a message sent by the current user
 * (right bubble) and type 1 is anyone else's (left bubble). Image rows load their bitmap on an
 * ImageLoadTask, using the Bundle tag on the ImageView to tell whether a finished load still
 * belongs to the row being shown.
 */
public class ChatAdapter extends ArrayAdapter<ChatMessage> {

	public boolean skipImageCache = false;	
	private Context context;
	private List<ChatMessage> items;
	/**
	 * Every ImageLoadTask that gets past its constructor is added here so cancelAll can reach it;
	 * tasks remove themselves when they finish or are cancelled.
	 */
	private volatile List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
	private MabUser user = null;
	private int leftBubbleColor = 0;
	private int rightBubbleColor = 0;
	private int leftTextColor = 0;
	private int rightTextColor = 0;
	private int leftNameColor = 0;
	protected DriveHelper session = new DriveHelper(false);
	boolean linkifyEmail = true;
	boolean linkifyWeb = true;
	boolean linkifyMap = true;
	/**
	 * Stays -1 while no link type is enabled, and in that case getView leaves the TextView's own
	 * auto-link mask as it is.
	 */
	int autoLinkMask = -1;

	public ChatAdapter(Activity context, int viewId, List<ChatMessage> objects, boolean linkifyEmail, boolean linkifyWeb, boolean linkifyMap) {
	
		super(context, viewId, objects);		
		this.linkifyEmail = linkifyEmail;
		this.linkifyWeb = linkifyWeb;
		this.linkifyMap = linkifyMap;
		
		// The first enabled type replaces the -1 sentinel and later ones are ORed in, so with all
		// three flags the mask is EMAIL_ADDRESSES | WEB_URLS | PHONE_NUMBERS.
		if (this.linkifyEmail) autoLinkMask = autoLinkMask == -1 ? Linkify.EMAIL_ADDRESSES : (autoLinkMask | Linkify.EMAIL_ADDRESSES);
		if (this.linkifyWeb) autoLinkMask = autoLinkMask == -1 ? Linkify.WEB_URLS : (autoLinkMask | Linkify.WEB_URLS);		
		if (this.linkifyMap) autoLinkMask = autoLinkMask == -1 ? Linkify.PHONE_NUMBERS : (autoLinkMask | Linkify.PHONE_NUMBERS);
		
		this.context = context;
		this.items = objects;
		AppContextProvider contextProvider = AppContextProvider.getInstance();
		// The user is read once here, so getItemViewType sorts rows against the user who was
		// current when the adapter was built.
		this.user = contextProvider.getCurrentUser();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int type = getItemViewType(position);
		// The layout has to match getItemViewType, because a recycled convertView is reused only
		// for rows of the same type.
		int resource = type == 0 ? R.layout.mab_chat_bubble_right : R.layout.mab_chat_bubble_left;
		
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(resource, parent, false);		

			holder.messageView = (TextView)convertView.findViewById(R.id.tv_chat_msg);
			holder.messageView.setLinksClickable(true);
			holder.messageView.setMovementMethod(LinkMovementMethod.getInstance());
			if (linkifyEmail) Linkify.addLinks(holder.messageView, Linkify.EMAIL_ADDRESSES);			
			if (linkifyWeb) Linkify.addLinks(holder.messageView, Linkify.WEB_URLS);
			if (linkifyMap) Linkify.addLinks(holder.messageView, Linkify.PHONE_NUMBERS);
			// With an auto-link mask set, every later setText is linkified again; the addLinks
			// calls above act only on the text present at inflation.
			if (autoLinkMask != -1) holder.messageView.setAutoLinkMask(autoLinkMask);
			
			holder.userView = (TextView)convertView.findViewById(R.id.tv_chat_user);
			holder.bubble = (LinearLayout)convertView.findViewById(R.id.ll_chat_bubble);
			holder.infoView = (TextView)convertView.findViewById(R.id.tv_chat_info);
			holder.image = (ImageView)convertView.findViewById(R.id.iv_chat_img);
			holder.imageProgress = (ProgressBar)convertView.findViewById(R.id.pb_chat_img);
			
			if (holder.image != null) {
				holder.image.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(final View view) {
		                // on click show dialog with big view of image
		                if(view.getTag() == null)
		                    return;
		                final Dialog settingsDialog = new Dialog(context,
		                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		                settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		                settingsDialog.setContentView(R.layout.mab_preview_image);

		                ImageView ivPreview = (ImageView) settingsDialog.findViewById(R.id.iv_preview_image);
		                Button button = (Button) settingsDialog.findViewById(R.id.btnIvClose);
		                button.setOnClickListener(new View.OnClickListener() {
		                    @Override
		                    public void onClick(View arg0) {
		                        settingsDialog.dismiss();
		                    }
		                });
		                Bundle bData = (Bundle)view.getTag();
		                // An IMAGESIZE of -1 is passed through as the target size for the
		                // full-screen preview instead of the 256 thumbnail size. The same Bundle
		                // stays as the thumbnail's tag, so the thumbnail's tag now also carries
		                // -1.
		                bData.putInt("IMAGESIZE", -1);
		                ivPreview.setTag(bData);
		                // No progress bar is given, so the preview shows no loading indicator; the
		                // task reads the path and item id from the tag set just above.
		                new ImageLoadTask(ivPreview, null).execute();
		                settingsDialog.show();
		            }
		        });
			}
			
			convertView.setTag(holder);
		}
		
		if (position == 0) {
			// The 80 px top padding applies only to the first row. It is reset on every other row
			// because a recycled view may have been row 0.
			convertView.setPadding(0, 80, 0, 0);
		} else {
			convertView.setPadding(0, 0, 0, 0);
		}
		
		ChatMessage chatMsg = getItem(position);
		
		if (chatMsg != null) {
			
			boolean hasImage = chatMsg.getImageUrl() != null && !chatMsg.getImageUrl().equals("");
			boolean imageLoadedAlready = false;
			
			if (holder.image != null) { 
				if (hasImage) {
					
					// item has an image URL set
					// check if the selected item already has the required image loaded,
					// in which case there is nothing more to do
					
					Bundle bData = (Bundle)holder.image.getTag();
					// A view counts as already showing the image only when its tag holds both this
					// position and this image path. A recycled view from another row, or a changed
					// URL at the same position, forces a reload.
					imageLoadedAlready = (bData != null && 
							 			  bData.getInt("ITEMID") == position &&  
							 			  bData.getString("IMAGEPATH").equals(chatMsg.getImageUrl()));
					
					if (!imageLoadedAlready) {
					
						// so the adapter will definitely need to set an image, but at this stage we don't
						// know whether the view holder is displaying a general image (possibly for another list item)
						// let's hide the image view now and only restore it once the image is set
							
						holder.image.setVisibility(View.INVISIBLE);
						if (holder.imageProgress != null) holder.imageProgress.setVisibility(View.VISIBLE);						
					}	
					
				} else {
					
					// item doesn't have an image URL set
					holder.image.setVisibility(View.GONE);
					if (holder.imageProgress != null) holder.imageProgress.setVisibility(View.INVISIBLE);					
				}	
			}
			
			holder.messageView.setText(chatMsg.getMessage());
			
			int bubbleColor = 0;
			
			if (type == 0) {
				bubbleColor = rightBubbleColor;
				if (rightTextColor != 0) holder.messageView.setTextColor(rightTextColor);
			} else {
				// Only left bubbles set the sender name; right-bubble layouts have no name to
				// show.
				holder.userView.setText(chatMsg.getUserName());
				bubbleColor = leftBubbleColor;
				if (leftTextColor != 0) holder.messageView.setTextColor(leftTextColor);				
				if (leftNameColor != 0) holder.userView.setTextColor(leftNameColor);	
			}
			
			holder.infoView.setText(chatMsg.getTimeAgo());	

			// A colour of 0 means unset, so the layout's own bubble background is kept. The same
			// rule applies to the text and name colours above.
			if (bubbleColor != 0) {			
				// set the bubble color
				holder.bubble.getBackground().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_IN);
			}
			
			if (holder.image != null) { 
				
				// this layout has an image view
				
				if (hasImage) {						

					// item has an image path or URL to display (item may not have been downloaded to the cache yet)

					Bundle bundle = new Bundle();					
					bundle.putInt("ITEMID", position); // set the integer ID so the async task knows which item it's for						
					bundle.putString("IMAGEPATH", chatMsg.getImageUrl());
					bundle.putInt("IMAGESIZE", 256);
										
					// The tag is replaced before any load starts, so a task still running for this
					// view's previous row sees an ITEMID that differs from its own and discards
					// its result.
					holder.image.setTag(bundle);


					if (!imageLoadedAlready) {

						// the image is not displayed for this item, so now set it (one way or the other...)

						boolean showProgressBar = true;

						// The synchronous cache path is used only for Drive items and only when
						// skipImageCache is false; anything else falls through to the background
						// task.
						if (!skipImageCache && DialogUtils.isDriveId(chatMsg.getImageUrl())) {

							// this is a drive file, so check for a cached copy

							String basename = DialogUtils.driveBaseName(chatMsg.getImageUrl());

							File localFile = AppUtils.findLocalFile(context, basename, AppUtils.getFileExtension(chatMsg.getImageUrl()), false);

							if (localFile != null) {

								// we'll use the local file rather than the URI provided

								Bitmap bitmap = null;

								Log.d("MCDBG", position + ": cached file not null");

								try {

									BitmapDrawable bmpDrawable = (BitmapDrawable) holder.image.getDrawable();

									if (bmpDrawable != null && bmpDrawable.getBitmap() != null && !bmpDrawable.getBitmap().isRecycled()) {
										Log.d("MCDBG", position + ": old bmp recycled");
										// The bitmap already in the view is recycled before the
										// cached file is decoded.
										bmpDrawable.getBitmap().recycle();
									}

									int side = 256;

									bitmap = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(localFile.getAbsolutePath()), side, true);

								} catch (IOException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (bitmap != null) {

									Log.d("MCDBG", position + ": getview new bmp created");

									holder.image.setVisibility(View.VISIBLE);

									if (holder.imageProgress != null) { 
										holder.imageProgress.setVisibility(View.INVISIBLE);								 
									}
									
									if (!bitmap.isRecycled()) {
										holder.image.setImageBitmap(bitmap);
										Animation fadeAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
										holder.image.startAnimation(fadeAnim);										
										// The background task is started only when the cached
										// bitmap was actually shown. A missing file, a decode
										// failure or an exception all leave showProgressBar true.
										showProgressBar = false;
									}
								}

							} else {
								Log.d("MCDBG", position + ": cached file is null");
							}								
						}

						if (showProgressBar) {									

							Log.d("MCDBG", position + ": Image NOT loaded already, making task call");
							new ImageLoadTask(holder.image, holder.imageProgress).execute();
						}
					} else {
						Log.d("MCDBG", position + ": Image loaded already, no task call");
					}
				}
					
				else { // no image for this item

					// item doesn't have an image url

					holder.image.setVisibility(View.GONE);
					// The tag is cleared so the preview click handler ignores this row and running
					// tasks see that the view has no matching item.
					holder.image.setTag(null);
					if (holder.imageProgress != null) holder.imageProgress.setVisibility(View.INVISIBLE);				
				}
			}
		}

		return convertView;
	}
	
	private class ViewHolder {
		TextView userView;
		TextView messageView;
		TextView infoView;
		ImageView image;
		ProgressBar imageProgress;
		LinearLayout bubble;
	}
	@Override
	public int getItemViewType(int pos) {
		
		// Type 0 marks a message sent by the current user.
		return items.get(pos).isSentBy(user)?0:1;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return.
		return 2;
	}
	
	void setBubbleColors(int leftBubble, int rightBubble) {
		leftBubbleColor = leftBubble;
		rightBubbleColor = rightBubble;
	}
	
	void setTextColors(int leftText, int rightText, int leftName) {
		leftTextColor = leftText;
		rightTextColor = rightText;
		leftNameColor = leftName;
	}
	/**
	 * Tasks are cancelled with mayInterruptIfRunning false, so a load already under way finishes
	 * its current step and is then dropped through its isCancelled checks.
	 */
	public void cancelAll() {

		for (AsyncTask t : this.runningTasks) {

			if (t != null) {

				t.cancel(false);
			}
		}
    }	
	/**
	 * Loads one bitmap for an ImageView, taking the path, the item id and the target size from the
	 * view's Bundle tag at construction time.
	 */
	class ImageLoadTask extends AsyncTask {
		
        private String imagePath = null;
        private String cacheKey = null;
        private ImageView imageView = null;
        private ProgressBar progressBar = null;
        private int itemId;
        private int imageSize;
        
        public ImageLoadTask(ImageView imageView, ProgressBar progressBar) {
        	       
        	this.imageView = imageView;
        	this.progressBar = progressBar;
        	
        	Bundle bData = (Bundle)imageView.getTag();
        	
        	if (bData == null) {
        		
        		// With no tag there is nothing to load, so the task cancels itself before it is
        		// executed and is never added to runningTasks.
        		this.cancel(true);
        	
        	} else {
            
        		if (bData == null) Log.d("MCDBG", "tag gone to null 1");
        		this.imagePath = bData.getString("IMAGEPATH");
        		if (bData == null) Log.d("MCDBG", "tag gone to null 2");
        		this.itemId = bData.getInt("ITEMID");
        		if (bData == null) Log.d("MCDBG", "tag gone to null 3");
        		this.imageSize = bData.getInt("IMAGESIZE");
        		Log.d("MCDBG", "New load task - ID = " + itemId + " & item ref = " + this.imagePath);
        		
        		runningTasks.add(this);
        		
        		if (DialogUtils.isDriveId(imagePath)) {
        			// cacheKey is set only for Drive ids, and that is what sends loadBitmap down
        			// the cache and Drive branch instead of loading the URI directly.
        			this.cacheKey = DialogUtils.driveBaseName(imagePath);
        		}
        	}
         }

        @Override
        protected Object doInBackground(Object... urls) {
            return loadBitmap(urls);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap)result);
        }
        
        protected Bitmap loadBitmap(Object... object) {
        
	    	Bitmap bitmap = null;

	    	// Cancellation is checked again before each slow step, so a task cancelled by
	    	// cancelAll or by a view mismatch stops as early as it can.
	    	if (isCancelled()) return null;
        	
        	Bundle bData = (Bundle)imageView.getTag();
        	Log.d("MCDBG", "BG: Task item = " + this.itemId + "; bundle id = " + ((bData == null)?"null":bData.getInt("ITEMID")));

        	if (isCancelled()) return null;

        	// The view may have been recycled for another row since construction. The load goes
        	// ahead only while the tag still names this task's item.
        	if (bData != null && bData.getInt("ITEMID") == this.itemId) {
        		
            	Log.d("MCDBG", "IDs match so doing image");
        		
        		try {

        			if (cacheKey == null) {

        				bitmap = DialogUtils.loadBitmapFromUri(context, Uri.parse(imagePath), imageSize, true);

        			} else {

        				// the bitmap is a Google Drive file
        				// in which case get it

        				boolean callDriveService = true;
        				File localFile = AppUtils.findLocalFile(context, cacheKey, AppUtils.getFileExtension(imagePath), false);

        				if (localFile != null) {  

        					// avoid a Google Drive service call if we can
        					// although we could end up with a null bitmap and therefore still end up making the
        					// Drive service call at the end

        					callDriveService = false;

        					bitmap = DialogUtils.loadBitmapFromUri(context, AppUtils.toFileUri(localFile.getAbsolutePath()), imageSize, true);
        					// If the cached file cannot be decoded, the file is fetched again from
        					// Drive.
        					if (bitmap == null) callDriveService = true;
        				}


        				if (callDriveService) {

        					Log.d("MCDBG", "In adapter... no cached file for id = " + this.itemId);

        					if (session.getService() == null) {
        						session.initFromCallback((DriveHelper.DriveCallback)null, ((DriveUtils.AccountStore)null).loadAccountName());
        						session.checkService();
        					}

        					if (isCancelled()) return null;

        					// Without a connected session the task returns null and the view is
        					// left hidden with its progress bar still showing.
        					if (!session.isConnected()) return null;

        					String destinationPath = AppUtils.getCacheFolder(context, false);
        					com.google.api.services.drive.model.File fileResource = session.getFile(cacheKey, true, AppUtils.getFileExtension(imagePath), false);

        					if (fileResource == null) return null;

        					String extension = AppUtils.extensionOf(fileResource.getFileExtension());

        					String fileMimeType = fileResource.getTitle();
        					String fileName = cacheKey + "." + extension;
        					String filePath = destinationPath + fileName;
        					File downloadFile = new File(filePath);
        					FileOutputStream fileOutStream  = new FileOutputStream(downloadFile);

        					fileResource.getFileSize().longValue();
        					long lastModDate = fileResource.getModifiedDate().getValue(); 
        					String downloadUrl = fileResource.getDownloadUrl();

        					InputStream inputStream = session.openStream(downloadUrl, null);

        					// no stream from the server, so drop the empty local file
        					if (inputStream == null) { 

        						if (downloadFile.exists()) {
        							downloadFile.delete();
        						}
        					} else { // we have a file
        						try {
        							//copy the result from the server to the local file
        							byte[] buffer = new byte[8192];
        							int bytesRead = 0;
        							// The loop stops when read returns -1 at end of stream.
        							while ((bytesRead = inputStream.read(buffer)) > 0) {
        								fileOutStream.write(buffer, 0, bytesRead);
        							}
        							fileOutStream.flush();

        							//set the correct file date
        							downloadFile.setLastModified((lastModDate/1000)*1000);

        							inputStream.close();
        							fileOutStream.close();
        							session.reset();
        						} catch (IOException e) {

        							// connection issue or interrupt

        							e.printStackTrace();
        							return null;
        						}

        						if (isCancelled()) {
        							// A cancellation that arrives during the download deletes the
        							// new file, so no half-used copy stays in the cache.
        							if (downloadFile.exists()) downloadFile.delete();
        						}

        						if (isCancelled()) return null;

        						bitmap = DialogUtils.loadBitmapFromUri(context, Uri.parse(downloadFile.getAbsolutePath()), imageSize, true);

        						// After a download the item's mime type is recorded in the app
        						// cache under the Drive base name.
        						IntStringPair customCacheItem = new IntStringPair(3, fileMimeType);
        						AppPrefs.getInstance().getCache().put(cacheKey, customCacheItem);
        					}
        				} 
        			}
        		} catch (IOException e) {
        			e.printStackTrace();
        		}        		

        	} else {
            	
 				// adapter position and this instance's item id don't match, so the view holder isn't displaying the right item now
                // this should free any memory attributable to this instance

            	// The view now shows another row and this is the background thread, so the view is
            	// left as it is; the task lets go of it and cancels itself, so a null result is never shown.
            	imageView = null;

        		this.cancel(true);

            	bitmap = null;            	
            } 
        	
        	return bitmap;
        }
        
        protected void showBitmap(Bitmap bitmap) {
        	        	
        	// A cancelled task shows nothing, even when its bitmap finished loading.
        	if (bitmap != null && !isCancelled()) {
	        	
		    	Bundle bData = (Bundle)imageView.getTag();		    	
		 	    	      
		    	// The tag is checked again on the UI thread, because the row may have been
		    	// recycled while the load was in the background.
		    	if (bData != null && bData.getInt("ITEMID") == this.itemId) {
		    	
					 // set the bitmap if tags match
		    		
		    		imageView.setVisibility(View.VISIBLE);						
		    		if (this.progressBar != null) this.progressBar.setVisibility(View.INVISIBLE);										
	
					// ensure the holder/item combination is still valid
	            	
					if (bitmap != null && bData != null && bData.getInt("ITEMID") == this.itemId) {
						if (!bitmap.isRecycled()) {
							imageView.setImageBitmap(bitmap);
							Animation fadeAnim = AnimationUtils.loadAnimation(ChatAdapter.this.context, R.anim.fade_in);
							imageView.startAnimation(fadeAnim);
						}
					} else {
	            		
		            	bData.getInt("ITEMID");

				    }

		    	} else {
		        	
					// the holder is displaying a different item, so the loaded bitmap is not shown
		            // and is freed; the image view keeps the other row's picture
	
		        	bitmap.recycle();
		        	
	            	imageView = null;
	            	// Each exit from showBitmap removes the task from runningTasks.
	            	runningTasks.remove(this);
		            return;
	            } 
		    	  
		    		    	 
		}	

		runningTasks.remove(this);
	}

	@Override
	protected void onCancelled() {
		runningTasks.remove(this);
		super.onCancelled();
	}
}

}
