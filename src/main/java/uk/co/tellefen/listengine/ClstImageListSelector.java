/*
 * Lets the user pick images from the device's media store in a checkable grid and save them as a
 * new list, one child item per image, under a typed title. loadImages reads the media rows into
 * the images map, keyed by grid position, and ImageAdapter shows that map. ThumbnailTask fills
 * each ImageItem's thumbnail in the background and caches it for later binds. The selectedStates
 * array runs alongside the map: it is written on every checkbox or thumbnail toggle, saved in the
 * instance bundle and read back by the save menu action. onDestroy cancels every thumbnail task
 * that was started and dismisses the help dialog.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.catalistapp.mab.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClstImageListSelector extends AppCompatActivity {

	private GridView imageGrid;
	ImageAdapter imageAdapter;
	/**
	 * Check states restored from the instance bundle; loadImages reads them only while rebuilding
	 * the images map.
	 */
	boolean[] savedCheckStates;
	/**
	 * Live selection per grid position. It is sized to the cursor count on each load, saved in
	 * onSaveInstanceState and walked by the save action to pick which images become child items.
	 */
	boolean[] selectedStates;
	private EditText titleField;
	private AlertDialog dialog;
	
	/**
	 * Keyed by cursor position, so keys run from 0 to count-1 and match the grid position and the
	 * view tags set in getView.
	 */
	private Map<Integer, ImageItem> images = new HashMap<Integer, ClstImageListSelector.ImageItem>();
	/**
	 * Every task started by getView is kept here so onDestroy can cancel it.
	 */
	private List<ThumbnailTask> thumbnailTasks = new ArrayList<ClstImageListSelector.ThumbnailTask>();
	
	@Override
    protected void onCreate(final Bundle savedInstanceState) {
        
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imagelist);
	
        final ActionBar bar = getSupportActionBar();
	    bar.setDisplayHomeAsUpEnabled(true);
	    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.clst_actionbar_bg));
	    bar.setTitle(getResources().getString(R.string.title_activity_image_list));
	    bar.setDisplayHomeAsUpEnabled(true);
        
        imageGrid = (GridView) findViewById(R.id.PhoneImageGrid);
        titleField = (EditText) findViewById(R.id.et_title_for_quick_list);
        
        // The saved array must be read before reloadImages, because loadImages copies it into
        // selectedStates and the items while it builds them.
        if(savedInstanceState != null) {
        	
        	savedCheckStates = savedInstanceState.getBooleanArray("checkBoxState");
        	
        }
        
        reloadImages();
                
    }
    
    /**
     * Rebuilds the map from the media store and attaches a new adapter. Clearing first drops any
     * entries left from a previous load.
     */
    public void reloadImages() {
    	
    	images.clear();
    	
    	loadImages();
    	
    	imageAdapter = new ImageAdapter();
        imageGrid.setAdapter(imageAdapter);
        imageAdapter.notifyDataSetChanged();
        
    }
    
    /**
     * Queries every external image ordered by _ID and turns each row into an ImageItem stored
     * under its row position. If the cursor is null, the map stays empty and selectedStates is
     * left as it was.
     */
    private void loadImages() {
    	
    	final String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// With no saved state the length is 0, so nothing is copied and every item starts
		// unselected.
		final boolean hasSaved = savedCheckStates != null ? true:false;
    	final int checkStateLength = (hasSaved)?savedCheckStates.length:0;
    	
		final Cursor cursor = managedQuery(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												projection,       // Which columns to return
												null,       // Which rows to return (all rows)
												null,       // Selection arguments (none)
												MediaStore.Images.Media._ID     // Ordering
												);
		
		if (cursor != null) {
			
			/*
			 * Build an ImageItem for each image and index it by position in the images map.
			 */
			final int photoIDIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            
            final int count = cursor.getCount();
            
            selectedStates = new boolean[count];
            
            if(hasSaved) {
            	
            	// Copies only the overlap of the two arrays. A saved length of 5 with 3 rows
            	// copies 3; a saved length of 2 with 3 rows copies 2 and leaves position 2 false.
            	for(int selected=0; selected < checkStateLength && selected < count ; selected++) {
            		
            		selectedStates[selected] = savedCheckStates[selected];
            		
            	}
            	
            }
            
            for (int i=0; i<count; i++) {
                
            	cursor.moveToPosition(i);
                
                final int imageID = cursor.getInt(photoIDIndex);
                
                final String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                
                final ImageItem imageItem = new ImageItem(imageID, data);
                
                imageItem.setVideo(false);
                
                // The item flag is set from selectedStates, which already holds the restored
                // value, so the map and the array agree.
                if(hasSaved && i < checkStateLength) {
                	
                	imageItem.setSelected(selectedStates[i]);
                	
                }
                
                imageItem.setUri(Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + imageID));
                
                images.put(i, imageItem);
                
            }
			
		}
		    	
    }
    
    /**
     * Saves the live selection under the key that onCreate reads back.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
    	
    	outState.putBooleanArray("checkBoxState", selectedStates);
    	
    }
    
    /**
     * Handles four menu actions: up navigation, context help, save and close. The save action
     * builds the whole list inside one database transaction.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		final int ID = item.getItemId();
		
		if (ID == android.R.id.home)
		{
			
			// Marks the shared session dirty before navigating up, so the parent screen knows its
			// data may have changed.
			final ListSession session = ListSession.getInstance();
			
			session.setDirty(true);
			
			androidx.core.app.NavUtils.navigateUpFromSameTask(this);
			
			return true;
			
		}
		else if (ID == R.id.menu_context_help)
		{
			
			dialog = DialogUtils.showHelpDialog(

					2,

					38,

					this,

					null,

					null,

					null,

					null,

					false,

					null,

					null,

					false,

					false

					);
			
		}
		else if (ID == R.id.menu_save)
		{
			
			// An empty title stops the save with an error dialog, and nothing is written.
			final String title = titleField.getText().toString();
			
			if(title.equals("")) {
				
				final String message = getResources().getString(R.string.list_notitle_error);
				
				DialogUtils.showConfirmDialog(
							
						message,
							
						this,
							
						true,
							
						null,
							
						false
							
						);
				
			}
			else {
				
				final List <String> titleComponents = new ArrayList <String>();
				
				final ListDatabase db = new ListDatabase(getApplicationContext());
				
				AppUtils.openDatabase(db, null, null);

				final Cursor configs = db.queryConfigurationsOfType3();
				
				int selectedConfigId = -1;
				int fieldId = -1;
				int filenameFieldId = -1;
				int descriptionFieldId = -1;
				
				// Walks the type-3 configurations until the first one with mmcfg_system_list equal
				// to 1. Its fields are then scanned once, and break ends the walk.
				if(configs.moveToFirst()) {
					
					configs.moveToFirst();
		            
					while(configs.isAfterLast() == false) {
						
						if(configs.getInt(configs.getColumnIndex("mmcfg_system_list")) == 1) {
							
							selectedConfigId = configs.getInt(configs.getColumnIndex("_id"));
							
							final Cursor fields = db.queryConfigFields(selectedConfigId, false);
							
							fields.moveToFirst();
							
							while(fields.isAfterLast() == false) {
								
								// Each of the three captions is matched against a resource string
								// to record that field's id. The caption is added to
								// titleComponents only when the field's mmcfg_fld_key_yesno is 1,
								// so the order of titleComponents follows the field cursor's
								// order.
								if(fields.getString(fields.getColumnIndex("mmcfg_fld_caption")).equals(
										getResources().getString(R.string.default_config_field_title_caption)
										)) {
									fieldId = fields.getInt(fields.getColumnIndex("_id"));
									
									if(fields.getInt(fields.getColumnIndex("mmcfg_fld_key_yesno")) == 1) {
										
										titleComponents.add(
												getResources().getString(R.string.default_config_field_title_caption)
												);
										
									}
									
								}
								
								if(fields.getString(fields.getColumnIndex("mmcfg_fld_caption")).equals(
										getResources().getString(R.string.default_config_image_field_filename_caption)
										)) {
									filenameFieldId = fields.getInt(fields.getColumnIndex("_id"));
									
									if(fields.getInt(fields.getColumnIndex("mmcfg_fld_key_yesno")) == 1) {
										
										titleComponents.add(
												getResources().getString(R.string.default_config_image_field_filename_caption)
												);
										
									}
									
								}
								
								if(fields.getString(fields.getColumnIndex("mmcfg_fld_caption")).equals(
										getResources().getString(R.string.default_config_image_field_description_caption)
										)) {
									descriptionFieldId = fields.getInt(fields.getColumnIndex("_id"));
									
									if(fields.getInt(fields.getColumnIndex("mmcfg_fld_key_yesno")) == 1) {
										
										titleComponents.add(
												getResources().getString(R.string.default_config_image_field_description_caption)
												);
										
									}
									
								}
								
								fields.moveToNext();
								
							}
							
							fields.close();
							
							break;
							
						}
						else {
							
							configs.moveToNext();
							
						}
						
					}
					
				}
				
				configs.close();
				
				// Saving needs both a matching configuration and its title field; the filename and
				// description ids may still be -1 here.
				if((selectedConfigId != -1) && (fieldId != -1)) {
					
					int donePhotos = 0;
					
					final String titleText = titleField.getText().toString();
					
					long id = -1;
					
					try {
						
						db.beginTransaction();
						
						// Inserts the parent list item under the default parent, with the typed
						// title.
						id = db.insertItem(
									
									getApplicationContext(),
									titleText,
									0,
									"",
									"",
									"",
									"",
									"",
									ListConstants.defaultParentId,
									"",
									1
									
									);
						
						// The title is also stored as a field value against the default
						// configuration's first field, while the list itself is linked to the
						// selected configuration just below.
						final int dfltListId = db.getDefaultConfigurationId();
						
						final int dfltFieldId = db.getFirstFieldId(dfltListId);
						db.insertItemField(id, dfltListId, dfltFieldId, titleText);
						
						db.setItemListConfig(id, selectedConfigId);
						
						DialogUtils.queueListItem((int)id, titleText);
						
						// Each true entry becomes one child item. For example [true,false,true]
						// creates children at positions 0 and 2 and leaves donePhotos at 2.
						final int total = selectedStates.length;

						for (int photo = 0; photo < total; photo++) {
							
							if(selectedStates[photo]) {
								
								final ImageItem imageItem = images.get(photo);
								
								final String photoAbsolutePath = imageItem.getPath();
								
								String photoTitle = "";
								
								int fieldCount = 0;
								
								// Builds the child's title from the key components. A delimiter
								// goes before a component only when text has already been added,
								// and only the filename component appends text. So components
								// [title caption, filename caption] give just the file name, e.g.
								// IMG_1.jpg.
								for(final String components : titleComponents) {
									
									fieldCount++;
									
									if((photoTitle.equals("") == false) &&
											(fieldCount <= titleComponents.size())
											) {
										
										photoTitle += 

												getResources().getString(R.string.list_item_title_delimiter) + 

												" "
												
												;
										
									}
									
									if(components.equals(getResources().getString(R.string.default_config_image_field_filename_caption))) {
										
										photoTitle += Uri.parse(photoAbsolutePath).getLastPathSegment();
										
									}
									
								}
									
								// The child stores its grid position as the order value, its media
								// URI and the parent id cast to int.
								final long ipid = db.insertItem(
											
										getApplicationContext(),
										photoTitle,
										photo,
										images.get(photo).getUri().toString(),
										"",
										"",
										"",
										"",
										(int)id,
										"",
										1
										
										);
								
								// The filename field gets the last path segment of the DATA path,
								// and the description field starts empty.
								db.insertItemField(ipid, selectedConfigId, filenameFieldId, Uri.parse(photoAbsolutePath).getLastPathSegment());
								db.insertItemField(ipid, selectedConfigId, descriptionFieldId, "");
									
								DialogUtils.queueListItem((int)ipid, photoTitle);
								
								donePhotos++;
								
							}
							
						}
						
						// Reached only if every insert above succeeded; any exception skips it and
						// goes to the catch.
						db.markTransactionSuccessful();
						
					}
					catch(final Exception e) {
						
						e.printStackTrace();
						
						// Resetting id tells the code after the transaction that the save failed,
						// so the screen stays open.
						id = -1;
						
					}
					finally {
						
						// Runs on both success and failure, so the transaction begun above is
						// always ended.
						db.endTransaction();
						
					}
					
					db.closeDatabase();
					
					if(id == -1) {
						
						return true;
						
					}
					
					DialogUtils.queueAllRows(getApplicationContext());
					DialogUtils.refreshMasterList(getApplicationContext());
					
					// This screen finishes before the new list screen starts, so going back from
					// that screen skips this one.
					finish();
					
					/*
					 * Open the list that was just created
					 */
					final Intent listIntent = new Intent(getApplicationContext(), ListConstants.class);
					// NUMCHILDREN carries the number of child items actually inserted, not the
					// number of grid rows.
					listIntent.putExtra("CONFIGID", selectedConfigId);
					listIntent.putExtra("ROWID", Integer.valueOf((int)id));
					listIntent.putExtra("TITLE", title);
					listIntent.putExtra("NUMCHILDREN", donePhotos);
					
					startActivity(listIntent);
					
					overridePendingTransition(
							
							R.anim.fade_in, R.anim.fade_out
							
							);
				}
				else {
					
					final String message = getResources().getString(R.string.general_cfg_not_found_error);
					
					DialogUtils.showConfirmDialog(
							
							message,
							
							this,
							
							true,
							
							null,
							
							false
							
							);
					
				}
				
				db.closeDatabase();
				
			}
			
		}
		else if(ID == R.id.menu_close) {
			
			finish();
			
		}
		
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override	
	public boolean onCreateOptionsMenu(
		
		final Menu menu
		
		)	{
	
		getMenuInflater().inflate(

				R.menu.quick_list_screen_menu,

				menu

				);

		return true;
		
	}
	
	/**
	 * Drops the item map, and the thumbnails cached in it, then cancels every tracked thumbnail
	 * task. The list is nulled afterwards, so this cleanup depends on running once.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		/*
		 * Destroy the bitmaps
		 */
		if(images != null) {
		   
			images.clear();
			images = null;
			
		}
		
		for(final ThumbnailTask thumbnailTask: thumbnailTasks) {
			
			if(thumbnailTask != null) {
			   
				thumbnailTask.cancel(true);
				
			}
			
		}
		
		thumbnailTasks.clear();
		thumbnailTasks = null;
		
		if(dialog != null) {
			
			dialog.dismiss();
			
		}
		
	}
	
	/**
	 * One media row: its _ID, its DATA path, its content URI, the selection flag mirrored in
	 * selectedStates, and a thumbnail that is filled in on first load and reused on later binds.
	 */
	public class ImageItem {
		
		private int id;
		private boolean video;
	    private Bitmap thumbnail;
	    private boolean selected;
	    private String path;
	    private Uri imageUri;
	    
	    public ImageItem(int id, String path) {
	    	
	     this.id = id;
	     this.path = path;
	     
	    }
	    
		public int getId() {
			return id;
		}

		public String getPath() {
			
			return path;
			
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public Bitmap getThumbnail() {
			return thumbnail;
		}
		
		public void setThumbnail(Bitmap bitmap) { 
			thumbnail = bitmap;
			}
		
		public boolean isVideo() {
			return video;
		}
		
		public void setVideo(boolean v) {
			video = v;
		}
		
		public Uri getUri() {
			return imageUri;
		}

		public void setUri(Uri imageUri) {
			this.imageUri = imageUri;
		}
	}
	
	/**
	 * Loads one grid cell's thumbnail off the main thread and sets it only if the cell still shows
	 * the same position.
	 */
	class ThumbnailTask extends AsyncTask<Object, Integer, Object> {
		private ImageView imageView;
        /**
         * The position the view was bound to when the task was created, taken from the view's tag.
         */
        private volatile Integer position;

		protected Object doInBackground(Object... params) {
	        return loadThumbnail(params);
	    }

	    protected void onPostExecute(Object result) {
	        showThumbnail((Bitmap)result);
	        }

		public ThumbnailTask(ImageView imageView) {
            this.imageView = imageView;
            
            this.position = (Integer) imageView.getTag();
            
       
        }
		
		/**
		 * Skips loading when cancelled or when the view has since been rebound to another
		 * position. Otherwise it loads a thumbnail only if none is cached and the id is non-zero,
		 * and returns whatever the item holds, which may still be null.
		 */
		protected Bitmap loadThumbnail(Object... params) {
			
            if (isCancelled()) {
                return null;
            }

            // Compare the current ViewHolder position against the original position.
            // If they don't match, the ImageView has been recycled and we return.
            final Integer tag = (Integer) imageView.getTag();

			if (tag == null || tag != position) {

                return null;

			}

            ImageItem imageItem = images.get(position);

            // Video items use the media store's micro thumbnail; other items are decoded from
            // their content URI through DialogUtils.loadBitmapFromUri.
            if (imageItem.getThumbnail() == null && imageItem.getId() != 0) {

            	if (imageItem.isVideo()) {

                    imageItem.setThumbnail(
                    		MediaStore.Video.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), 
                    				imageItem.getId(), MediaStore.Video.Thumbnails.MICRO_KIND, null));

            	}
            	else {

            		try {

            			// The bitmap is stored on the item, so later binds of this position take
            			// the cached branch in getView and start no task.
            			final Bitmap bitmap1 = DialogUtils.loadBitmapFromUri(getApplicationContext(), imageItem.getUri(), 80, true);
            			imageItem.setThumbnail(bitmap1);

            		}
            		catch (IOException e) {

            			e.printStackTrace();

            		}

                }

            }
                        
            return imageItem.getThumbnail();
        }

        /**
         * Runs on the main thread with the loaded bitmap and checks cancellation and the view's
         * tag again, because the view may have been recycled while loading.
         */
        protected void showThumbnail(Bitmap bitmap) {

        	if (isCancelled()) {

        		return;
        	}

            super.onPostExecute(bitmap);
            
            // That ViewHolder should have the same position as the current thumbnail.
            final Integer tag = (Integer)imageView.getTag();
            
			if (tag == null || tag != position) {

                return;
			}
            
            // A null bitmap leaves the view invisible, as getView set it.
            if (bitmap != null) {

                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);

            }
            
        }
		
		@Override
		protected void onCancelled() {

			super.onCancelled();
		}
	}
	
	/**
	 * Serves the images map to the grid, using the map key as both the position and the item id.
	 */
	class ImageAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        
        public ImageAdapter() {
        	
        	inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        }
        
        public int getCount() {
			
        	return images.size();
        }

        public Object getItem(int position) {
        	
			return images.get(position);
        }

        public long getItemId(int position) {
            
        	return position;
        	
        }

        /**
         * Reuses recycled cells through a ViewHolder and attaches the listeners only when a cell
         * is first inflated. Every bind resets the position tags and the check state, so those
         * listeners always act on the cell's current position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
        		
        	ViewHolder holder;
        	View v = convertView;
            if(convertView == null) {
            	
            	holder = new ViewHolder();
            	
            	v = inflater.inflate(R.layout.clst_imagelist_item, null);
            	
            	holder.thumb = (ImageView) v.findViewById(R.id.thumbImage);
            	
            	// Shows a tint on press and clears it on cancel; returning false lets the click
            	// and long-click listeners still fire.
            	holder.thumb.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						
						updateTouchFilter(v, event, false);
							
						return false;
						
					}
				});
            	
            	// A tap on the thumbnail toggles the checkbox found through the parent layout,
            	// then writes the new value to both the item and selectedStates so they stay in
            	// step.
            	holder.thumb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						final Integer tag = (Integer) v.getTag();
						
						final RelativeLayout rv = (RelativeLayout)v.getParent();
						
						final LinearLayout ll = (LinearLayout)rv.findViewById(R.id.ll_image_select_cbox_container);						
						final CheckBox cb = (CheckBox)ll.findViewById(R.id.itemCheckBox);
						
						final boolean currentValue = cb.isChecked();
						
						cb.setChecked(!currentValue);
						
						ImageItem imageItem = images.get(tag);
						
						imageItem.setSelected(!currentValue);
						
						selectedStates[tag] = !currentValue;
						
						updateTouchFilter(v, null, true);
						
					}
				});
            	
            	// A long press opens the image's content URI in an external viewer and clears the
            	// press tint, which the touch listener does not clear on release.
            	holder.thumb.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
					
						final Integer tag = (Integer) v.getTag();
						
						final Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						
						intent.setDataAndType(
								
								images.get(tag).getUri(),
								"image/*"
								
								);
						
						startActivity(intent);
						
						updateTouchFilter(v, null, true);
						
						return true;
						
					}
				});
            	
            	holder.checkBox = (CheckBox) v.findViewById(R.id.itemCheckBox);
            	// Clicking the checkbox itself copies its new state into the item and
            	// selectedStates, using the position stored in its tag.
            	holder.checkBox.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						Integer tag = (Integer) v.getTag();
						
						ImageItem imageItem = images.get(tag);
						
						final CheckBox cb = (CheckBox)v;
						
						imageItem.setSelected(cb.isChecked());
						
						selectedStates[tag] = cb.isChecked();
						
					}
				});
            	v.setTag(holder);
            }
            else
            	holder = (ViewHolder) v.getTag();
             
        	// The tags must be set on every bind, because the click handlers and ThumbnailTask
        	// read the position from them.
        	holder.checkBox.setTag(position);
            holder.checkBox.setChecked(images.get(position).isSelected());
            holder.thumb.setTag(position);
            // Hidden until a bitmap is set, so a recycled cell never shows the previous position's
            // image.
            holder.thumb.setVisibility(View.INVISIBLE);
            
            ThumbnailTask thumb = null;

			if (images.get(position).getThumbnail() != null) {
				
				holder.thumb.setImageBitmap(images.get(position).getThumbnail());		
				holder.thumb.setVisibility(View.VISIBLE);

			}
			else {

				thumb = new ThumbnailTask(holder.thumb);
				thumb.execute();
				
				// Each uncached bind starts a new task, so scrolling can add many entries here
				// before onDestroy cancels them.
				thumbnailTasks.add(thumb);

			}
            
            return v;
        }

		class ViewHolder { 
		    ImageView thumb; 
		    CheckBox checkBox;
			}

	}

	/*
	 * Shows or clears the touch-related colour filter on an image view
	 */
	
	private void updateTouchFilter(
			
			final View v, final MotionEvent me, final boolean forceClearFilter
			
			) {
		
		// A forced clear ignores the event, so callers that pass true may pass a null event.
		// Otherwise ACTION_DOWN applies a multiply tint and ACTION_CANCEL removes it.
		if(forceClearFilter) {
			
			((ImageView)v).clearColorFilter();
			
		}
		else if(me.getAction() == MotionEvent.ACTION_DOWN) {

			((ImageView)v).setColorFilter(
					
					getResources().getColor(

							R.color.clst_widget_selected

							),
							
					PorterDuff.Mode.MULTIPLY
										
					);

			((ImageView)v).invalidate();
		
		}
		else if (me.getAction() == MotionEvent.ACTION_CANCEL) {
			
			((ImageView)v).clearColorFilter();
		
		}
		
	}
	
    @Override
    protected void onResume() {

    	super.onResume();

    	DialogUtils.unusedHook(getApplicationContext(), 1);

	}
    
    @Override
    protected void onPause() {

    	super.onPause();

    	DialogUtils.unusedHook(getApplicationContext(), 5);
	}
    
}
