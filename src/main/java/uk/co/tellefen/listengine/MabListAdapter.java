package uk.co.tellefen.listengine;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MabListAdapter extends ArrayAdapter<ListItem> implements SectionIndexer,
		ConfirmDialogBase.ConfirmListener {
	/**
	 * Loads one bitmap for an ImageView whose tag is a Bundle holding ITEMID, IMAGEPATH and
	 * IMAGESIZE. The constructor copies these values, so a later change of the tag (the row
	 * rebound to another item) can be detected by comparing ITEMID. Each task registers itself in
	 * runningTasks so that clearTasks can cancel it. deliverBitmap and onCancelled remove it
	 * again.
	 */
	class ThumbnailLoadTask extends AsyncTask {

		private ImageView imageView;
		private ProgressBar progressBar;
		private String imagePath;
		/**
		 * Stays null for plain URIs. It is set only when DialogUtils.isDriveId accepts the path,
		 * and that switches loadBitmap to the cache-then-download branch.
		 */
		private String driveBaseName = null;
		private int itemId;
		private int imageSize;

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on the background thread. The returned bitmap, or null, is handed to
			// onPostExecute and then to deliverBitmap.
			return loadBitmap(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverBitmap((Bitmap) result);
		}

		public ThumbnailLoadTask(ImageView imageView, ProgressBar progressBar) {
			super();
			this.imageView = imageView;
			this.progressBar = progressBar;

			// Precondition: the view's tag must already be a non-null Bundle. getView and the
			// image preview dialog both set it before they construct the task.
			Bundle tag = (Bundle) imageView.getTag();
			this.imagePath = tag.getString("IMAGEPATH");
			this.itemId = tag.getInt("ITEMID");
			this.imageSize = tag.getInt("IMAGESIZE");
			// Construction happens in getView or in a click handler, both on the main thread, so
			// additions to runningTasks come from that thread.
			runningTasks.add(this);

			if (DialogUtils.isDriveId(this.imagePath))
				this.driveBaseName = DialogUtils.driveBaseName(this.imagePath);
		}

		protected Bitmap loadBitmap(Object... objects) {

			// Stays null on every failure path. deliverBitmap then shows placeholderImage instead.
			Bitmap image = null;
			Bundle tag = (Bundle) imageView.getTag();
			// Checks for cancellation before any disk or network work, so a task cancelled by
			// clearTasks before it starts does no loading.
			if (isCancelled())
				return null;

			// Reads the tag again on the background thread. If the row has been rebound since
			// construction, ITEMID differs or the tag is null, and the else branch drops the load.
			if ((tag != null) && (tag.getInt("ITEMID") == itemId)) {
				if (driveBaseName == null) {
					try {
						// Decodes straight from the stored URI at imageSize. Thumbnails pass
						// getImageSize(); the preview dialog passes -1.
						image = DialogUtils.loadBitmapFromUri(appContext,
								Uri.parse(imagePath), imageSize, true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// for drive files check the files cache first
					boolean driveLoading = true;

					try {
						// Looks up a local copy by the Drive base name and the extension of
						// imagePath, in the cache folder selected by largeImages.
						File cached = AppUtils.findLocalFile(hostContext,
								driveBaseName, AppUtils.getFileExtension(imagePath),
								largeImages);

						if (cached != null) {
							image = DialogUtils.loadBitmapFromUri(appContext,
									AppUtils.toFileUri(cached.getAbsolutePath()),
									imageSize, true);
							if (image == null)
								driveLoading = true;
							else
								driveLoading = false;
						}
					} catch (IOException e) {
						e.printStackTrace();
						// An IOException while checking the cache ends the whole load with null,
						// without attempting a download.
						return null;
					}

					if (driveLoading) {
						OutputStream outputStream;

						try {
							// Connects the shared syncState lazily, on the first download, with no
							// callback and the stored account name. Later tasks of this adapter
							// reuse the same service.
							if (syncState.getService() == null) {
								syncState.initFromCallback(
										(DriveHelper.DriveCallback) null,
										DriveUtils.AccountStore.loadAccountName());
								syncState.checkService();
							}

							// image is still null on this path, so an early return leaves
							// deliverBitmap to show the placeholder.
							if (isCancelled())
								return image;

							if (!syncState.isConnected())
								return image;

							// Open a file for writing and download the file
							// using the URL stored in the latest metadata.
							String path = AppUtils
									.getCacheFolder(appContext,
											largeImages);
							// Asks for Drive metadata matching the base name and extension. A null
							// result means nothing to download, and the placeholder stays.
							com.google.api.services.drive.model.File driveFile = syncState
									.getFile(driveBaseName, true, AppUtils
											.getFileExtension(imagePath),
											largeImages);
							if (driveFile == null)
								return image;

							// The cached file name is the base name plus the extension reported by
							// the Drive metadata, which may differ from the extension in
							// imagePath.
							String fileExt = AppUtils.extensionOf(driveFile.getFileExtension());
							// The Drive file's title is what gets stored as the second value of
							// the IntStringPair in the app cache further down.
							String mimeType = driveFile.getTitle();
							String fileName = driveBaseName + "." + fileExt;
							path += fileName;

							File file = new File(path);
							outputStream = new FileOutputStream(file);

							// The modified time is read before the download so it can be stamped
							// on the finished file.
							long date = driveFile.getModifiedDate().getValue();
							String downloadUrl = driveFile.getDownloadUrl();
							InputStream inputStream = syncState
									.openStream(downloadUrl, null);
							// Opening the FileOutputStream has already created the file. When no
							// stream is available it is deleted, so the cache check above never
							// finds an empty file.
							if (inputStream == null) {
								if (file.exists())
									file.delete();
								return image;
							}

							// Copies in 8192-byte chunks until read returns 0 or -1.
							byte[] buffer = new byte[8192];
							int len;
							while ((len = inputStream.read(buffer)) > 0) {
								outputStream.write(buffer, 0, len);
							}
							// copy and set modified date, truncated to whole seconds
							outputStream.flush();
							// For example, a modified time of 1234567 ms is stored as 1234000 ms.
							file.setLastModified(date / 1000L * 1000L);
							inputStream.close();
							outputStream.close();

							// reset connection to allow a new file transfer
							syncState.reset();
							// A task cancelled during the download deletes the file it just wrote
							// and returns without decoding.
							if (isCancelled() && file.exists())
								file.delete();
							if (isCancelled())
								return image;

							// Decodes the newly downloaded file at the requested size, the same
							// way as a cache hit.
							image = DialogUtils.loadBitmapFromUri(
									appContext,
									Uri.parse(file
											.getAbsolutePath()),
									imageSize, true);

							// Only small thumbnails record the base name in the app-wide cache,
							// together with the Drive title.
							if (!largeImages) {
								AppPrefs
								.getInstance()
								.getCache()
								.put(driveBaseName, new IntStringPair(3, mimeType));
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// cancel the loader if the view is recycled
				BitmapDrawable imageDrawable = ((BitmapDrawable) imageView
						.getDrawable());
				if ((imageDrawable != null) && (imageDrawable.getBitmap() != null)
						&& !imageDrawable.getBitmap().isRecycled()) {
					if (imageDrawable.getBitmap().hashCode() != placeholderImage
							.hashCode())
						if (imageDrawable.getBitmap().hashCode() != pdfIcon
								.hashCode())
							if (imageDrawable.getBitmap().hashCode() != audioIcon
									.hashCode()) {

							}

					AppUtils.setBackground((View) this.imageView, (Drawable) null);
				}
				AppUtils.setBackground((View) this.imageView, (Drawable) null);
				imageView = null;
				this.cancel(true);
			}
			return image;
		}

		/**
		 * Runs on the main thread. Nothing happens for a cancelled task, whose removal from
		 * runningTasks is handled by onCancelled.
		 */
		protected void deliverBitmap(Bitmap bitmap) {
			if (!isCancelled()) {
				Bundle tag = (Bundle) imageView.getTag();
				int imageItemId;

				// The view was rebound while loading. The bitmap is discarded, the view is cleared
				// and the task unregisters itself.
				if ((tag == null)
						|| (tag.getInt("ITEMID") != itemId)) {

					BitmapDrawable imageDrawable = ((BitmapDrawable) imageView
							.getDrawable());
					if ((imageDrawable != null) && (imageDrawable.getBitmap() != null)
							&& !imageDrawable.getBitmap().isRecycled()) {

						// The shared placeholder, pdf and audio bitmaps are compared by hash. The
						// shown bitmap now belongs to another item and is never recycled; only
						// this task's unused result is.
						if (imageDrawable.getBitmap().hashCode() != placeholderImage
								.hashCode())
							if (imageDrawable.getBitmap().hashCode() != pdfIcon
									.hashCode())
								if (imageDrawable.getBitmap()
										.hashCode() != audioIcon
										.hashCode()) {

									// Writes the hash of the bitmap currently shown to the audit
									// log before this task's result is recycled.
									AuditLog
									.logItem(
											8,
											0,
											"(12.1)"
											+ Integer.toHexString(imageDrawable
													.getBitmap()
													.hashCode()),
											false);
									if ((bitmap != null) && !bitmap.isRecycled())
										bitmap.recycle();

								}

						AppUtils.setBackground((View) this.imageView,
								(Drawable) null);
						imageView.setImageDrawable(null);
					}

					this.imageView = null;
					// Logs heap figures only in dev mode; see logMemoryUsage.
					logMemoryUsage();
					runningTasks.remove(this);
					return;
				}

				// Makes the image view, its parent and its grandparent visible, undoing the
				// INVISIBLE state that getView sets through setWidgetVisibility while a load is
				// pending.
				imageView.setVisibility(ImageView.VISIBLE);
				if ((imageView.getParent() != null)
						&& (imageView.getParent() instanceof ViewGroup)) {
					((ViewGroup) imageView.getParent()).setVisibility(View.VISIBLE);
					ViewParent parent = (ViewParent) imageView.getParent()
							.getParent();
					if ((parent != null) && (parent instanceof ViewGroup))
						((ViewGroup) parent).setVisibility(View.VISIBLE);
				}

				// The preview dialog passes no progress bar, so this may be null.
				if (progressBar != null)
					progressBar.setVisibility(ProgressBar.GONE);

				// Shows the bitmap only when it exists and the tag still names this task's item,
				// with a fade-in animation from hostContext.
				if ((bitmap != null) && (tag != null)
						&& (tag.getInt("ITEMID") == itemId)) {
					if (!bitmap.isRecycled()) {
						imageView.setImageBitmap(bitmap);
						Animation fadeIn = AnimationUtils.loadAnimation(
								hostContext, R.anim.fade_in);
						imageView.startAnimation(fadeIn);
					}
				} else {
					imageItemId = tag.getInt("ITEMID");
					// A failed load falls back to the shared placeholder, unless that bitmap has
					// been recycled.
					if (!placeholderImage.isRecycled())
						imageView.setImageBitmap(placeholderImage);
				}
				runningTasks.remove(this);
			}
		}

		@Override
		protected void onCancelled() {
			runningTasks.remove(this);
			super.onCancelled();
		}
	}

	/**
	 * Row background colour applied in getView. The default 0 is the fully transparent colour int.
	 */
	private int backgroundColor = 0;
	private int layoutResId;
	/**
	 * True only when the host's exact class is PreviewConfig. It suppresses every click listener
	 * and shows preview placeholder text for field type 7.
	 */
	private boolean previewMode;
	public boolean playerMode;
	protected Context appContext;
	private boolean collapsed = false;
	/**
	 * Position whose equalizer is shown. -1 matches no row.
	 */
	private int selectedPosition = -1;
	/**
	 * True when the constructor found more than two distinct config ids. Together with fieldsOnly
	 * it makes getView hide notes, widgets and field tables and show fieldsProgress.
	 */
	private boolean multiColumnFields;
	/**
	 * Pools of prebuilt tables filled by the constructor. A holder claims one by clearing its
	 * reusable flag, so each pooled table is attached to at most one row.
	 */
	List<FieldsTableBuilder> fieldsTables = new ArrayList<FieldsTableBuilder>();
	List<AggCalcsTableBuilder> aggCalcsTables = new ArrayList<AggCalcsTableBuilder>();
	private com.google.android.gms.common.api.GoogleApiClient googleApiClient = null;
	/**
	 * One DriveHelper shared by all thumbnail tasks of this adapter, connected lazily on the first
	 * download.
	 */
	protected DriveHelper syncState = new DriveHelper(false);
	private boolean hideTodo;
	/**
	 * Set by setHasCheckboxes. When true, field type 6 values pass through formatField before
	 * display.
	 */
	private boolean formatFields;

	/**
	 * Chooses GONE instead of INVISIBLE for the image widget of rows without an image.
	 */
	private boolean todoChecked;
	/**
	 * Enables the drag handle lookup, and decides which list view's scroll position the sublist
	 * button saves.
	 */
	private boolean useDragSort;
	private boolean dueDateVisible = true;
	/**
	 * Set through setColumnCount. When showIndicator is on, the indicator view is visible only at
	 * this position.
	 */
	private int indicatorPosition;
	/**
	 * Set through setIndicatorPosition. It decides whether getView looks up and toggles the
	 * indicator view.
	 */
	private boolean showIndicator;
	/**
	 * The hosting Activity, cast to Activity for the inflater and transitions and to several host
	 * classes in click handlers. appContext serves resources, toasts and databases.
	 */
	private Context hostContext;
	/**
	 * Only selectable adapters look up the fields container and table, so only they show field
	 * values.
	 */
	private boolean selectable = false;
	/**
	 * Set through setIndicatorHidden. When true, the row background comes from the item's mode on
	 * every bind instead of once at inflation.
	 */
	boolean checkboxHidden;
	private int textColor = 0;
	boolean dateFormatted;
	/**
	 * Gives edit and delete permission checks, item lookup by id, and title click and long-click
	 * callbacks.
	 */
	ItemAdapterListener actionListener = null;
	/**
	 * Receives overflow, edit, reply and sublist actions and parent notifications after a delete.
	 * It also decides selectability.
	 */
	ListItemActionListener itemActionListener;
	/**
	 * Must be set before rows are inflated. Title and notes listeners are attached only at
	 * inflation, while the item tags they read are set on each bind.
	 */
	private boolean longClickEnabled;

	/**
	 * Views found once per inflated row, stored as the row's tag and reused when the row is
	 * recycled. It also holds the fields and aggregate builders claimed for that row.
	 */
	private class ItemViewHolder {
		ProgressBar fieldsProgress;
		ProgressBar imageProgress;
		View indicatorView;
		FieldsTableBuilder fieldsBuilder;
		List<View> fieldViews;
		ImageView dragHandle;
		LinearLayout fieldsContainer;
		LinearLayout aggCalcsContainer;
		LinearLayout itemTop;
		TableLayout fieldsTable, aggCalcsTable;
		public LinearLayout audioImageContainer;
		TextView titleView, configIdView, createdView, dueDateView, rowIdView;
		TextView notesView;
		TextView jsonOutputView;
		ImageView imageWidget, audioWidget, videoWidget, websiteWidget;
		CheckBox todoCheckBox;
		public TextView generalInfo;
		QuickContactBadge contactWidget;
		TextView contactNameView;
		EqualizerView equalizerView;
		ImageButton deleteButton, overflowButton, editButton;
		TextView notesCaptionView;
		Button sublistButton, addReplyButton;
		TextView selectedTextView;
		LinearLayout widgetsContainer;
		AggCalcsTableBuilder aggCalcsBuilder;

		// returns false when a prebuilt table was taken over and still has to be
		// added to its container
		private boolean ensureAggCalcs(ListItem item) {

			// Fields-only multi-column mode and loading mode show a progress bar instead of
			// tables, so no table is prepared.
			if ((fieldsOnly && multiColumnFields) || isLoadingMode())
				return true;

			ArrayList<ConfigField> entries = item.getEntries();
			List<Metrics> metrics = new ArrayList<Metrics>();
			int selectedCounters = 0;

			for (ConfigField entry : entries) {

				if (entry.getMetrics() != null) {
					Metrics tempMetrics = entry.getMetrics();
					metrics.add(tempMetrics);
					selectedCounters |= tempMetrics.getAggregates().intValue();
				}
			}
			if (selectedCounters != 0) {
				// does a table already exist and is it free to reuse
				for (AggCalcsTableBuilder tableBuilder : aggCalcsTables) {

					if ((tableBuilder.groupKey == entries.get(0)
							.getConfigId()) && tableBuilder.reusable) {
						aggCalcsBuilder = tableBuilder;
						aggCalcsTable = aggCalcsBuilder.table;
						// Clearing reusable keeps any other row from claiming this table.
						aggCalcsBuilder.reusable = false;
						return false;
					}
				}

				// A holder builds its own table at most once. Later calls with a builder present
				// return without rebuilding.
				if (aggCalcsBuilder == null) {
					aggCalcsBuilder = new AggCalcsTableBuilder(
							aggCalcsTable, false, entries);
					aggCalcsBuilder.build(selectedCounters, metrics);
				}

				return true;
			}
			return true;

		}

		// returns false when a prebuilt table was taken over and still has to be
		// added to its container
		private boolean ensureFieldsTable(ListItem item) {
			if ((fieldsOnly && multiColumnFields) || isLoadingMode())
				return true;

			ArrayList<ConfigField> entries = item.getEntries();

			if ((entries != null) && (fieldsTables != null)) {
				boolean selectItem = false;

				if (entries != null) {

					// A single entry of field type 1 counts as a select item, and no fields table
					// is made for it. With two or more entries selectItem stays false.
					selectItem = (entries.size() == 1) ? entries.get(0)
							.getFieldType().equals(Integer.valueOf(1)) : false;
				}

				if ((entries != null) && !selectItem) {
					for (FieldsTableBuilder fieldsTableBuilder : fieldsTables) {
						if ((fieldsTableBuilder.groupKey == entries.get(0)
								.getConfigId())
								&& fieldsTableBuilder.reusable) {
							// Taking over a pooled builder also takes its table and its value
							// views, which getView fills later.
							fieldsBuilder = fieldsTableBuilder;
							fieldsTable = fieldsBuilder.table;
							fieldViews = fieldsBuilder.views;
							fieldsBuilder.reusable = false;
							return false;
						}
					}

					// Builds into the table found in the row layout, marked not reusable, so it
					// never enters the pool.
					if (fieldsBuilder == null) {
						fieldViews = new ArrayList<View>();
						fieldsBuilder = new FieldsTableBuilder(fieldsTable,
								false, entries, fieldViews);
						fieldsBuilder.build();
					}
				}
				return true;
			}
			return true;
		}
	}

	/**
	 * Distinct uppercase first letters of titles, in order of first appearance. "apple" gives "A";
	 * an empty title gives a single space through padToLength.
	 */
	private List<String> sectionLabels = new ArrayList<String>();
	private boolean indicatorVisible = true;
	private int columnLimit = 1;
	/**
	 * Parses item notes as due dates and field type 3 values using the database date pattern. Like
	 * dateParser below, it is used only inside getView on the main thread, which matters because
	 * SimpleDateFormat is not thread-safe.
	 */
	SimpleDateFormat dueDateParser = new SimpleDateFormat(
			ListDatabase.DATE_FORMAT);
	private boolean notesHidden;
	private boolean jsonVisible;
	private boolean imagePreviewEnabled;
	/**
	 * Parses field type 5 values using the database date-time pattern, which timeFormat then
	 * prints as a local time.
	 */
	SimpleDateFormat dateParser = new SimpleDateFormat(
			ListDatabase.DATETIME_FORMAT);
	/**
	 * Set through setLocked. The sublist button is visible only when both this and allowSubLists
	 * are true.
	 */
	private boolean subListsEnabled;
	/**
	 * Also switches the sublist button between the listener callback and the activity-launch path.
	 */
	boolean allowSubLists = true;
	/**
	 * Set through setEditAllowed. It is read only by isLocked.
	 */
	private boolean locked;
	private boolean embedded;

	/**
	 * Shows the selected-text view only when the database reports parent ids for the item. The
	 * target's tag must be the item id as an Integer before construction.
	 */
	class TodoCheckTask extends AsyncTask {

		private TextView target;
		private int itemId;

		@Override
		protected Object doInBackground(Object[] params) {
			return checkTodo(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showTodoState((Boolean) result);
		}

		public TodoCheckTask(TextView target) {
			super();
			this.target = target;
			this.itemId = (Integer) target.getTag();
		}

		protected Boolean checkTodo(Object... params) {
			// Each check opens its own database connection on the background thread and closes it
			// before returning.
			ListDatabase db = new ListDatabase(appContext);
			AppUtils.openDatabase(db, null, null);

			Cursor cursor = db.getParentIdsForSelection(Integer.valueOf(itemId));
			// true when at least one parent row exists.
			boolean hasParent = cursor.moveToFirst();
			cursor.close();
			db.closeDatabase();
			return hasParent;
		}

		protected void showTodoState(Boolean todoMode) {
			Integer tag = (Integer) target.getTag();
			// Updates the view only if it still carries the same item id, so a recycled row keeps
			// the state computed for its current item.
			if ((tag != null) && tag.equals(itemId)) {
				if ((todoMode != null) && (target != null)) {
					target.setVisibility(todoMode ? View.VISIBLE
							: View.INVISIBLE);
				} else {
					target.setVisibility(TextView.INVISIBLE);
				}
			}
		}
	}

	private class TodoUpdateTask extends AsyncTask {
		int itemId;
		boolean checked;

		@Override
		protected Object doInBackground(Object[] params) {
			return updateTodo((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishUpdate((Void) result);
		}

		private TodoUpdateTask(int itemId, boolean checked) {
			super();
			this.itemId = itemId;
			this.checked = checked;
		}

		protected Void updateTodo(Void... params) {
			ListDatabase db = new ListDatabase(appContext);
			AppUtils.openDatabase(db, null, null);
			db.setItemTodo((long) itemId, checked);

			// Unchecking also clears the stored due date and updates the queued item status with
			// 3.
			if (!checked) {
				db.setTodoDueDate(Integer.valueOf(itemId), (String) null);
				DialogUtils.updateQueuedItemStatus(itemId, 3);
			}
			db.closeDatabase();

			return null;
		}

		protected void finishUpdate(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Marks the first item with this id and, when unchecked, clears its note, which holds
			// the due date. The due date line therefore disappears before the database write
			// completes.
			for (ListItem listItem : items) {
				if (listItem.getId() != itemId)
					continue;
				listItem.setSelected(checked);
				if (!checked)
					listItem.setNote(null);
				break;
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * Written by every FieldsTableBuilder.build call. It holds min(option-flagged entries,
	 * columnLimit) for the most recently built table.
	 */
	private int fieldsPerRow;
	private ViewGroup listParent;

	private int dueDateColor = 0;

	/**
	 * Decoded once in the constructor. deliverBitmap compares these three shared bitmaps by hash
	 * and never recycles them.
	 */
	Bitmap placeholderImage;
	Bitmap pdfIcon;
	Bitmap audioIcon;
	/**
	 * Thumbnail tasks register here in their constructor and leave in deliverBitmap or
	 * onCancelled, all on the main thread. clearTasks cancels every entry.
	 */
	private volatile List<AsyncTask> runningTasks = new ArrayList<AsyncTask>();
	/**
	 * Side in pixels passed as IMAGESIZE to thumbnail loads. enableLargeImages sets it to 80 as
	 * well.
	 */
	private int imageSize = 80;
	/**
	 * getView, getItemId, the click handlers and onPositive all read and change this list
	 * directly.
	 */
	private volatile ArrayList<ListItem> items;
	private boolean loadingMode = false;
	private boolean editable = false;
	private boolean largeImages;
	/**
	 * Text after the child count on the sublist button, set through setSelectedTitle.
	 */
	private String childCountLabel = "";
	/**
	 * Text of the add reply button, used only when not empty.
	 */
	private String todoLabel = "";
	LayoutInflater inflater;
	public boolean showAggCalcs;
	/**
	 * Device-locale date and time formats, created at construction.
	 */
	DateFormat dateFormat;
	DateFormat timeFormat;

	/** The option labels of a poll, the hidden field flags and the display modes of replies. */
	private String[] labels;
	private int hiddenFields;
	private boolean replyMode, compactMode, hideActions;
	/**
	 * The display options of a module list (ModuleListFragment): vote counts, the play button,
	 * the audio controls, the row header, the owners and details of items, the dividers, and who
	 * hears of the media shown.
	 */
	private boolean votingMode, playButtonShown, audioControlsShown, headerShown = true, ownersShown, detailsShown,
			dividerShown;
	private MediaListener mediaListener;

	/** As below, without aggregate calculations. */
	public MabListAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<ListItem> items, boolean embedded, boolean useDragSort,
			boolean hideTodo, ListItemActionListener itemActionListener) {
		this(context, resource, textViewResourceId, items, embedded, useDragSort, hideTodo, false,
				itemActionListener);
	}

	/**
	 * The order of steps matters. playerMode must be known before computeColumnCount. columnLimit
	 * and the inflater must be set before the loop, because buildFieldsTable inflates and
	 * FieldsTableBuilder.build reads columnLimit.
	 */
	public MabListAdapter(Context context, int resource, int textViewResourceId,
			ArrayList<ListItem> items, boolean embedded, boolean useDragSort,
			boolean hideTodo, boolean showAggCalcs,
			ListItemActionListener itemActionListener) {
		super(context, resource, textViewResourceId, items);

		// Shared icons are decoded from app resources once per adapter.
		appContext = AppContextProvider.getAppContext();
		placeholderImage = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.picture);
		pdfIcon = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.application_pdf);
		audioIcon = BitmapFactory.decodeResource(
				appContext.getResources(), R.drawable.loudspeaker);
		this.items = items;
		hostContext = context;
		this.embedded = embedded;
		this.useDragSort = useDragSort;
		this.layoutResId = resource;
		this.hideTodo = hideTodo;
		this.itemActionListener = itemActionListener;

		// Compares exact classes, so a subclass of any of these activities does not switch on
		// preview, player or tabbed mode.
		Class hostClass = context.getClass();
		previewMode = hostClass.equals(PreviewConfig.class);
		playerMode = hostClass.equals(SlideshowActivity.class)
				|| hostClass.equals(MMPlayAudioActivity.class);
		// Tabbed view needs a ListTabActivity host whose tabbed flag is set; the cast runs only
		// after the class check.
		tabbedView = hostClass.equals(ListTabActivity.class)
				&& ((ListTabActivity) context).tabbed;
		// Resolves the theme's colour attributes to resource ids. Index order matches the array,
		// and a missing attribute gives 0.
		TypedArray a = hostContext.obtainStyledAttributes(new int[] {
				R.attr.Clst_caption_text_color,
				R.attr.Clst_todo_due_text_color,
				R.attr.Clst_todo_overdue_date_text_color,
				R.attr.Clst_todo_text_color, R.attr.Clst_item_title_text_color,
				R.attr.Clst_parent_item_title_text_color });
		captionColorRes = a.getResourceId(0, 0);
		todoDueColorRes = a.getResourceId(1, 0);
		todoOverdueColorRes = a.getResourceId(2, 0);
		todoColorRes = a.getResourceId(3, 0);
		itemTitleColorRes = a.getResourceId(4, 0);
		parentTitleColorRes = a.getResourceId(5, 0);
		a.recycle();
		// Must come after playerMode is set, because player mode changes the count.
		columnLimit = computeColumnCount();

		// The host context must be an Activity, or this cast throws.
		inflater = ((Activity) this.hostContext).getLayoutInflater();
		for (ListItem item : items) {
			// A label is the first character uppercased and padded to one: "milk" gives "M", and
			// an empty title gives " ".
			int labelLength = Math.min(1, item.getTitle().length());
			String sectionLabel = MabListAdapter.padToLength(item.getTitle()
					.toUpperCase().substring(0, labelLength), 1);
			if (!sectionLabels.contains(sectionLabel))
				sectionLabels.add(sectionLabel);

			// convert field metadata to view types
			// there is one view/view type per pattern of multiple entry fields
			// in a row
			if (!viewTypes.contains(item.getConfigId())) {
				viewTypes.add(Integer.valueOf(item.getConfigId()));
				// A row without fields (no entries, as a new ListItem starts) gets no fields table.
				if (item.getEntries() != null && !item.getEntries().isEmpty()) {

					// one bind per item
					int numSimilarItems = 0;

					for (ListItem tmpItem : items) {
						if (tmpItem.getConfigId() == item.getConfigId())
							numSimilarItems++;
					}

					int iterations = Math.min(numSimilarItems, 5);
					for (int i = 0; i < iterations; i++) {
						// corresponding fields table
						buildFieldsTable(item.getEntries());
						buildAggCalcsTable(item.getEntries());
					}
				}
			}
		}
		// Fixed at construction. With config ids 3, 7 and 9 in the list the size is 3, and the
		// result is true.
		multiColumnFields = (viewTypes.size() > 2);
		this.showAggCalcs = showAggCalcs;
		dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
		timeFormat = android.text.format.DateFormat.getTimeFormat(appContext);
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Starts from the screen size class: 1 for small or normal, 4 for xlarge, 2 otherwise. Player
	 * mode subtracts 2 and adds 1 back in portrait; other modes subtract 1 in portrait. The result
	 * is at least 1. Examples: xlarge landscape gives 4, xlarge portrait in player mode gives 3,
	 * normal portrait gives 0 clamped to 1.
	 */
	private int computeColumnCount() {
		int screenSize = 0;
		int result;

		screenSize = ListSession.getInstance().getScreenSize();
		switch (screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			result = 1;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			result = 4;
			break;
		default:
			result = 2;
			break;
		}

		if (playerMode) {
			result = result - 2;
			if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				result++;
			}
		} else {
			if (appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				result--;
			}
		}

		if (result < 1)
			result = 1;

		return result;
	}

	private List<Integer> viewTypes = new ArrayList<Integer>();

	/**
	 * Linear scan for the item's config id. With viewTypes [4, 9] an item with config id 9 returns
	 * 1.
	 */
	@Override
	public int getItemViewType(int position) {
		// derive view type from rating and associated entries metadata
		int result = 0;

		Iterator<Integer> it = viewTypes.iterator();
		while (it.hasNext() && !it.next().equals(items.get(position).getConfigId())) {
			result++;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		// if there are no entries create default view type
		if (viewTypes.size() == 0)
			return 1;
		else
			return viewTypes.size();
	}

	int todoOverdueColorRes;
	/**
	 * Taken once at construction. Due dates are judged overdue against this moment, not the time
	 * of each bind.
	 */
	Date now = new Date();
	int captionColorRes;
	int todoDueColorRes;
	int todoColorRes;
	int itemTitleColorRes;
	int parentTitleColorRes;
	/**
	 * Combined with multiColumnFields, it turns rows into placeholders without fields, notes or
	 * widgets.
	 */
	public boolean fieldsOnly = false;

	/**
	 * A new row is inflated, its views are found, listeners are attached once and tables are
	 * claimed or built; then the holder is stored as the tag. A recycled row reuses that holder.
	 * Either way the content below is bound again on every call, and listeners read the current
	 * item from view tags or the hidden row id text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder = new ItemViewHolder();

		// A position past the end of items returns convertView unchanged.
		if (position >= items.size())
			return convertView;

		ListItem item = items.get(position);

		// A media type counts as present only for a non-null, non-empty path or address.
		boolean hasImage = (item.getImageFile() != null)
				&& !item.getImageFile().equals("");
		boolean hasAudio = (item.getAudioFile() != null)
				&& !item.getAudioFile().equals("");
		boolean hasVideo = (item.getVideoFile() != null)
				&& !item.getVideoFile().equals("");
		boolean hasWebsite = (item.getWebsite() != null)
				&& !item.getWebsite().equals("");

		View view = convertView;

		if (view == null) {
			view = this.inflateRow(layoutResId, inflater, parent);

			if (showIndicator) {
				holder.indicatorView = (View) view
						.findViewById(R.id.v_indicator);
			}

			holder.itemTop = (LinearLayout) view
					.findViewById(R.id.ll_ma_item_top);
			// Layouts without the top container fall back to the item container id.
			if (holder.itemTop == null)
				holder.itemTop = (LinearLayout) view
						.findViewById(R.id.ll_ma_item_container);

			// The background is set once here when checkboxes are visible. When they are hidden it
			// is set on each bind from the item's mode.
			if ((holder.itemTop != null) && !isCheckboxHidden())
				holder.itemTop.setBackgroundColor(getBackgroundColor());

			if (useDragSort) {
				holder.dragHandle = (ImageView) view
						.findViewById(R.id.drag_handle);
				if (holder.dragHandle != null) {
					holder.dragHandle
							.setVisibility(isIndicatorVisible() ? View.VISIBLE
									: View.GONE);
				}
			}

			holder.configIdView = (TextView) view
					.findViewById(R.id.tl_item_list_config_id);
			holder.rowIdView = (TextView) view.findViewById(R.id.tl_row_id);
			holder.titleView = (TextView) view.findViewById(R.id.tl_row_title);
			holder.notesView = (TextView) view.findViewById(R.id.tl_row_notes);
			holder.jsonOutputView = (TextView) view
					.findViewById(R.id.tl_row_json_output);
			holder.selectedTextView = (TextView) view
					.findViewById(R.id.tl_item_selected_text);
			holder.deleteButton = (ImageButton) view
					.findViewById(R.id.ib_mab_row_delete);
			holder.editButton = (ImageButton) view
					.findViewById(R.id.ib_edit_item);
			holder.overflowButton = (ImageButton) view
					.findViewById(R.id.ib_overflow);
			holder.createdView = (TextView) view
					.findViewById(R.id.tl_row_created);
			holder.generalInfo = (TextView) view
					.findViewById(R.id.tv_mab_item_gen_info);
			holder.dueDateView = (TextView) view
					.findViewById(R.id.tl_todo_due_date);
			holder.sublistButton = (Button) view
					.findViewById(R.id.tbl_row_mmitem_sublist_button);
			holder.addReplyButton = (Button) view
					.findViewById(R.id.tbl_row_mmitem_add_reply_button);
			holder.todoCheckBox = (CheckBox) view
					.findViewById(R.id.tl_row_todo);
			holder.notesCaptionView = (TextView) view
					.findViewById(R.id.tl_notes_caption);

			holder.imageWidget = (ImageView) view
					.findViewById(R.id.tbl3_tr_image_widget);
			holder.audioWidget = (ImageView) view
					.findViewById(R.id.tbl3_tr_audio_widget);
			holder.videoWidget = (ImageView) view
					.findViewById(R.id.tbl3_tr_video_widget);
			holder.websiteWidget = (ImageView) view
					.findViewById(R.id.tbl3_tr_website_widget);
			holder.contactWidget = (QuickContactBadge) view
					.findViewById(R.id.tbl3_tr_contact_widget);
			if (holder.contactWidget != null)
				holder.contactWidget
						.setMode(ContactsContract.QuickContact.MODE_LARGE);
			holder.contactNameView = (TextView) view
					.findViewById(R.id.tl_contact_name);
			if (holder.fieldsProgress != null)
				holder.fieldsProgress = (ProgressBar) view
						.findViewById(R.id.pb_fields_mmitem_row);
			holder.imageProgress = (ProgressBar) view
					.findViewById(R.id.pb_image_mmitem_row);
			holder.equalizerView = (EqualizerView) view
					.findViewById(R.id.eqv_playing);
			holder.audioImageContainer = (LinearLayout) view
					.findViewById(R.id.ll_audio_image);

			// Preview mode attaches no listeners. Each listener is created once per inflated row
			// and looks up its item at click time, so it stays correct after the row is rebound.
			if (!previewMode) {
				if (holder.overflowButton != null)
					holder.overflowButton.setOnClickListener(new OnClickListener() {
						// Forwards the overflow tap to onItemLongClicked with the item stored in
						// the button's tag.
						@Override
						public void onClick(View v) {
							ListItem item = (ListItem) v.getTag();

							if (itemActionListener != null)
								itemActionListener.onItemLongClicked(v, item);
						}

					});

				if (holder.editButton != null)
					holder.editButton.setOnClickListener(new OnClickListener() {
						// Passes the tagged item's id to onItemDeleted, but only when the listener
						// reports the item as selectable.
						@Override
						public void onClick(View v) {
							ListItem item = (ListItem) v.getTag();

							if (itemActionListener != null
									&& itemActionListener.isItemSelectable(item))
								itemActionListener.onItemDeleted(item.getId());
						}

					});

				if (holder.deleteButton != null)
					holder.deleteButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							ListItem item = (ListItem) v.getTag();
							// Deleting is allowed if the adapter is editable, or if actionListener
							// allows both delete and edit for the item, or if itemActionListener
							// reports it selectable.
							boolean selectable = isEditAllowed()
									|| ((actionListener != null)
											&& actionListener.canDelete(item)
											&& actionListener
													.canEdit(actionListener
															.findItem(item.getId())));
							selectable = selectable
									|| ((itemActionListener != null) && itemActionListener
											.isItemSelectable(item));
							if (!selectable) {
								showNotAllowedMessage();
							} else {
								// Items with children are not deleted. An error dialog with
								// request code 0 is shown, which onPositive ignores. The host must
								// be a MabDriveRootSherlockActivity for this cast.
								if (item.getChildCount() > 0) {
									ConfirmDialogBase dialog = new ConfirmDialogBase(
											hostContext
													.getString(R.string.general_input_error_title),
											hostContext
													.getString(R.string.mab_general_mab_no_delete_parent_msg),
											MabListAdapter.this, 0, 0L, false);

									Bundle args = new Bundle();
									args.putBoolean("CNCL", false);
									dialog.setArguments(args);
									dialog.show(
											((MabDriveRootSherlockActivity) hostContext)
													.getSupportFragmentManager(),
											"HAS_CHILD");
								} else {
									// request to delete selected item
									if (hostContext instanceof MabDriveRootSherlockActivity) {
										ConfirmDialogBase dialog = new ConfirmDialogBase(
												hostContext.getResources()
														.getString(
																R.string.mab_delete_item_dialog_title),
												hostContext
														.getResources()
														.getString(
																R.string.mab_general_are_you_sure),
												MabListAdapter.this,
												8,
												item.getId(), false);
										dialog.show(
												((MabDriveRootSherlockActivity) hostContext)
														.getSupportFragmentManager(),
												"");
									}
								}
							}
						}
					});

				if (longClickEnabled) {
					// Long-pressing the title sends the item to onItemClicked, and a plain tap
					// sends it to onBindItem together with listParent.
					holder.titleView
							.setOnLongClickListener(new OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									ListItem item = (ListItem) v.getTag();
									if (MabListAdapter.this.getActionListener() != null) {
										MabListAdapter.this
												.getActionListener()
												.onItemClicked(item);
									}
									return true; // always consume event
								}
							});

					holder.titleView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ListItem item = (ListItem) v.getTag();
							if (MabListAdapter.this.getActionListener() != null)
								MabListAdapter.this.getActionListener()
										.onBindItem(item, listParent);
						}
					});

					// notesView is looked up only if the layout has it, but binding later tags it
					// unconditionally when long clicks are enabled.
					if (holder.notesView != null)
						holder.notesView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								ListItem item = (ListItem) v.getTag();
								if (MabListAdapter.this.getActionListener() != null)
									MabListAdapter.this.getActionListener()
											.onBindItem(item, listParent);
							}
						});
				}

				if (holder.audioWidget != null)
					if (isClickable()) {
						holder.audioWidget
								.setOnTouchListener(new View.OnTouchListener() {

									@Override
									public boolean onTouch(View v,
											MotionEvent event) {
										// Tints on press. Returning false lets the click listener
										// still fire, and that listener clears the tint.
										tintImageView(v, event, false);
										return false;
									}
								});

						holder.audioWidget.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								// Layout precondition: the widget's grandparent must be a
								// LinearLayout containing the hidden row id TextView, whose text
								// is the item id set during binding.
								LinearLayout parent = (LinearLayout) ((LinearLayout) v
										.getParent()).getParent();
								TextView rowId = (TextView) parent
										.findViewById(R.id.tl_row_id);
								int itemId = Integer.valueOf(rowId.getText()
										.toString());

								String audioFile = "";
								// Takes the audio path of the first item with that id. It stays
								// empty when no item matches.
								for (ListItem item : items) {
									if (item.getId() == itemId) {
										audioFile = item.getAudioFile();
										break;
									}
								}

								// drive files are checked in local storage
								String checkPath = DialogUtils.isDriveId(audioFile)
										? AppUtils.getCacheFolder(hostContext, false)
												+ DialogUtils.driveFileName(audioFile)
										: audioFile;

								if (DialogUtils.uriExists(checkPath)) {
									TextView rowTitle = (TextView) parent
											.findViewById(R.id.tl_row_title);
									Intent audioPlayer = new Intent(
											hostContext,
											MMPlayAudioActivity.class);
									// The player gets the original stored path, not the cache path
									// used for the existence check.
									audioPlayer.putExtra("AUDIOFILENAME", Uri
											.parse(audioFile).getLastPathSegment());
									audioPlayer.putExtra("SOUNDFILEPATH",
											audioFile);
									audioPlayer.putExtra("ROWID", itemId);
									audioPlayer.putExtra("ITEMTITLE", rowTitle
											.getText().toString());
									audioPlayer.putExtra("VIDEOMODE", false);
									audioPlayer
											.putExtra("PLAYLISTMODE", false);
									hostContext.startActivity(audioPlayer);
									((Activity) hostContext)
											.overridePendingTransition(
													R.anim.fade_in,
													R.anim.fade_out);

									// Flags the host so it refreshes, or records that an item was
									// opened, when the user comes back.
									if (hostContext instanceof ListConfigActivity) {
										if (!((ListConfigActivity) hostContext).isRefreshPending()) {
											((ListConfigActivity) hostContext).needsRefresh = true;
										}
									} else if (hostContext instanceof ListTabActivity) {
										((ListTabActivity) hostContext).itemOpened = true;
									}
								} else {
									DialogUtils
											.showShortToast(
													appContext,
													appContext
															.getResources()
															.getString(
																	R.string.audio_not_found_text));
								}

								tintImageView(v, null, true);
							}
						});
					}
				if (holder.videoWidget != null) {

					holder.videoWidget.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							tintImageView(v, event, false);
							return false;
						}
					});

					// Same flow as the audio widget, with VIDEOMODE true and no Drive cache lookup
					// before the existence check.
					holder.videoWidget.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							LinearLayout parent = (LinearLayout) ((LinearLayout) v
									.getParent()).getParent();
							TextView rowId = (TextView) parent
									.findViewById(R.id.tl_row_id);
							int itemId = Integer.valueOf(rowId.getText()
									.toString());

							String videoPath = "";
							for (ListItem item : items) {
								if (item.getId() == itemId) {
									videoPath = item.getVideoFile();
									break;
								}
							}

							if (DialogUtils.uriExists(videoPath)) {
								TextView rowTitle = (TextView) parent
										.findViewById(R.id.tl_row_title);
								Intent videoPlayer = new Intent(hostContext,
										MMPlayAudioActivity.class);
								videoPlayer.putExtra("SOUNDFILEPATH", videoPath);
								videoPlayer.putExtra("AUDIOFILENAME",
										Uri.parse(videoPath).getLastPathSegment());
								videoPlayer.putExtra("ROWID", itemId);
								videoPlayer.putExtra("ITEMTITLE", rowTitle
										.getText().toString());
								videoPlayer.putExtra("VIDEOMODE", true);
								hostContext.startActivity(videoPlayer);
								((Activity) hostContext).overridePendingTransition(
										R.anim.fade_in, R.anim.fade_out);

								if (hostContext instanceof ListConfigActivity) {
									if (!((ListConfigActivity) hostContext).isRefreshPending()) {
										((ListConfigActivity) hostContext).needsRefresh = true;
									}
								} else if (hostContext instanceof ListTabActivity) {
									((ListTabActivity) hostContext).itemOpened = true;
								}
							} else {
								DialogUtils
										.showShortToast(
												appContext,
												appContext
														.getResources()
														.getString(
																R.string.video_not_found_text));
							}

							tintImageView(v, null, true);

						}
					});
				}

				if (holder.websiteWidget != null) {

					holder.websiteWidget.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							tintImageView(v, event, false);
							return false;
						}
					});

					// Opens the in-app browser with the item's website, with attachments off. No
					// existence check is made.
					holder.websiteWidget.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							LinearLayout parent = (LinearLayout) ((LinearLayout) v
									.getParent()).getParent();
							TextView rowId = (TextView) parent
									.findViewById(R.id.tl_row_id);
							int itemId = Integer.valueOf(rowId.getText()
									.toString());

							String address = "";
							for (ListItem item : items) {
								if (item.getId() == itemId) {
									address = item.getWebsite();
									break;
								}
							}

							Intent browser = new Intent(hostContext,
									MMBrowser.class);
							browser.putExtra("WEBSITE", address);
							browser.putExtra("ALLOWATTACH", false);
							hostContext.startActivity(browser);
							((Activity) hostContext).overridePendingTransition(
									R.anim.fade_in, R.anim.fade_out);

							if (hostContext instanceof ListConfigActivity) {
								if (!((ListConfigActivity) hostContext).isRefreshPending()) {
									((ListConfigActivity) hostContext).needsRefresh = true;
								}
							} else if (hostContext instanceof ListTabActivity) {
								((ListTabActivity) hostContext).itemOpened = true;
							}

							tintImageView(v, null, true);
						}
					});
				}

				// The preview listener is attached only when descriptions are shown or previews
				// are enabled; isDescriptionShown returns false in this class.
				if ((isDescriptionShown() || isImagePreviewEnabled())
						&& (holder.imageWidget != null)) {
					holder.imageWidget.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							tintImageView(v, event, false);
							return false;
						}
					});

					holder.imageWidget.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							LinearLayout parent = (LinearLayout) ((LinearLayout) v
									.getParent()).getParent();
							TextView rowId = (TextView) parent
									.findViewById(R.id.tl_row_id);
							int itemId = Integer.valueOf(rowId.getText()
									.toString());

							String imagePath = "";
							long updatedAt = 0;
							for (ListItem item : items) {
								if (item.getId() == itemId) {
									imagePath = item.getImageFile();
									updatedAt = item.getUpdatedAt();
									long currentUser = AppContextProvider.getInstance()
											.getMaxAdsMillis();
									int comparison = (updatedAt < currentUser)
											? -1 : ((updatedAt == currentUser) ? 0 : 1);
									break;
								}
							}

							// Opens a full-screen translucent dialog showing the image at the size
							// the -1 IMAGESIZE selects.
							final Dialog dialog = new Dialog(hostContext,
									android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

							dialog.setContentView(R.layout.mab_preview_image);
							ImageView ivPreview = (ImageView) dialog
									.findViewById(R.id.iv_preview_image);

							Button btnClose = (Button) dialog
									.findViewById(R.id.btnIvClose);
							// Closing calls launchRequestIntent on a MabDriveRootSherlockActivity
							// host and then dismisses. Opening called launchDefaultIntent on the
							// same kind of host.
							btnClose.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View closeView) {

									if (hostContext != null)
										if (hostContext instanceof MabDriveRootSherlockActivity)
											((MabDriveRootSherlockActivity) hostContext)
													.launchRequestIntent();
									dialog.dismiss();
								}
							});

							// The tag must be in place before ThumbnailLoadTask is constructed,
							// since its constructor reads it. No progress bar is passed, and the
							// task also registers in runningTasks.
							Bundle tag = new Bundle();
							tag.putInt("ITEMID", itemId);
							tag.putString("IMAGEPATH", imagePath);
							tag.putInt("IMAGESIZE", -1);
							ivPreview.setTag(tag);
							ThumbnailLoadTask loader = MabListAdapter.this.new ThumbnailLoadTask(
									ivPreview, null);
							loader.execute();
							if (hostContext != null)
								if (hostContext instanceof MabDriveRootSherlockActivity)
									((MabDriveRootSherlockActivity) hostContext)
											.launchDefaultIntent();
							dialog.show();

							tintImageView(v, null, true);
						}

					});
				}

				if (holder.todoCheckBox != null)
					holder.todoCheckBox.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {

							CheckBox checkBox = (CheckBox) view;
							LinearLayout parent = (LinearLayout) ((LinearLayout) checkBox
									.getParent()).getParent();

							TextView rowId = (TextView) parent
									.findViewById(R.id.tl_row_id);
							int itemId = Integer.valueOf(rowId.getText()
									.toString());

							// Player mode always refuses the click.
							boolean clickAllowed = true;
							if (playerMode)
								clickAllowed = false;
							else {
								// Otherwise the click is allowed when embedded, in tabbed view,
								// for a host that is not ListConfigActivity, or when that host's
								// main panel is GONE. The cast runs only after the instanceof test
								// fails.
								if (embedded
										|| tabbedView
										|| !(hostContext instanceof ListConfigActivity)
										|| ((ListConfigActivity) hostContext).mainPanel
												.getVisibility() == LinearLayout.GONE) {
									clickAllowed = true;
								} else
									clickAllowed = false;

								// edit locks take precedence
								if (actionListener != null) {
									// This replaces the result above. A lock can therefore deny a
									// click the panel check allowed, and can also allow one it
									// denied.
									clickAllowed = actionListener
											.canEdit(actionListener
													.findItem(itemId));
									if (!clickAllowed)
										showNotAllowedMessage();
								}
							}

							if (clickAllowed) {
								// do not allow todo to be set on parent item
								boolean cancelTodo = false;
								ListDatabase db = new ListDatabase(appContext);
								AppUtils.openDatabase(db, null, null);
								Cursor parentList = db
										.queryParentConnections(Integer.valueOf(itemId));
								if (!parentList.moveToFirst()) {
									checkBox.setChecked(false);
									cancelTodo = true;
									DialogUtils
											.showShortToast(
													appContext,
													appContext
															.getResources()
															.getString(
																	R.string.set_todo_for_toplevel_item_error));
								}

								parentList.close();
								db.closeDatabase();

								if (!cancelTodo) {
									// Checking the box asks the host for a due date. Embedded or
									// tabbed adapters need a ListTabActivity host for this cast.
									if (checkBox.isChecked()
											&& ((hostContext instanceof ListTabActivity) || (hostContext instanceof ListConfigActivity))) {
										if (embedded || tabbedView) {
											((ListTabActivity) hostContext)
													.showDialog(itemId);
										} else {
											((ListConfigActivity) hostContext).inputPending = false;
											((ListConfigActivity) hostContext).awaitingInput = true;
											((ListConfigActivity) hostContext).showDialog(itemId);
										}
									}

									// Writes the checkbox state, inverted when isTodoChecked is
									// true; here isTodoChecked returns false, so the state is
									// written as is.
									TodoUpdateTask todoUpdate = new TodoUpdateTask(
											itemId,
											isTodoChecked() ? !checkBox
													.isChecked() : checkBox
															.isChecked());
									todoUpdate.execute(new Void[0]);

									// finally, if running in tabbed view,
									// update checked or unchecked id sets on
									// the parenting Activity
									if (tabbedView
											&& (hostContext instanceof ListTabActivity)
											&& (((ListTabActivity) hostContext).getParent() instanceof ListFilterIds)) {
										ListFilterIds filterIds = (ListFilterIds) ((ListTabActivity) hostContext)
												.getParent();
										if (checkBox.isChecked()) {
											filterIds.checkedIds.add(Integer.valueOf(itemId));
											int index = 0;
											for (Integer id : filterIds.uncheckedIds) {
												if (id.intValue() == itemId) {
													filterIds.uncheckedIds
															.remove(index);
													break;
												}
												index++;
											}
										} else {
											filterIds.uncheckedIds.add(Integer.valueOf(itemId));
											int index = 0;
											for (Integer id : filterIds.checkedIds) {
												if (id.intValue() == itemId) {
													filterIds.checkedIds
															.remove(index);
													break;
												}
												index++;
											}
										}
									}
								}
							} else {
								// revert the checkbox to what it was
								checkBox.setChecked(!checkBox.isChecked());
							}

						}
					});

				if (holder.addReplyButton != null) {
					// Reads the PID, ICFG and PTTL bundle set during binding, which is present
					// only when canDeleteAll allowed the reply button. It reports them with the
					// root id and true to onItemUpdated.
					holder.addReplyButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (allowSubLists) {
								if ((v.getTag() != null)
										&& (hostContext != null)) {

									Bundle tag = (Bundle) v.getTag();

									int itemId = tag.getInt("PID", -1);
									long configId = tag.getLong("ICFG", -1L);
									String itemTitle = tag.getString("PTTL", "");

									if (itemActionListener != null)
										itemActionListener.onItemUpdated(itemId,
												itemTitle, configId,
												ListConfigActivity.ROOT_ID.intValue(),
												true);

								}

							}
						}
					});

				}

				if (holder.sublistButton != null) {

					// With sublists allowed, the tagged item is passed to onItemNamed. Otherwise
					// the host's child list is opened or created.
					holder.sublistButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (allowSubLists) {

								if ((v.getTag() != null)
										&& (hostContext != null)) {

									Bundle tag = (Bundle) v.getTag();

									int itemId = tag.getInt("PID", -1);
									long configId = tag.getLong("ICFG", -1L);
									String itemTitle = tag.getString("PTTL", "");

									if (itemActionListener != null)
										itemActionListener.onItemNamed(itemId,
												itemTitle, configId);

								}

							} else {
								boolean clickAllowed;
								if (embedded || tabbedView)
									clickAllowed = true;
								else {
									// A non-embedded, non-tabbed host must be a
									// ListConfigActivity. Its scroll position is saved from the
									// drag list or the plain list, depending on useDragSort.
									clickAllowed = (((ListConfigActivity) hostContext).mainPanel
											.getVisibility() == LinearLayout.GONE);
									((ListConfigActivity) hostContext).savedScrollPosition = (useDragSort) ? ((ListConfigActivity) hostContext).dragListView
											.getFirstVisiblePosition()
											: ((ListConfigActivity) hostContext).listView
													.getFirstVisiblePosition();
								}

								if (clickAllowed) {

									LinearLayout parent = (LinearLayout) ((LinearLayout) v
											.getParent()).getParent();
									TextView rowId = (TextView) parent
											.findViewById(R.id.tl_row_id);
									int itemId = Integer.valueOf(rowId.getText()
											.toString());

									// to get item title from item selected by
									// id
									int index = 0;
									String itemTitle = "";
									for (ListItem item : items) {
										if (item.getId() == itemId) {
											itemTitle = item.getTitle();
											break;
										}
										index++;
									}

									((ListConfigActivity) hostContext).selectedItemIndex = index;
									((ListConfigActivity) hostContext).selectedRowId = itemId;
									TextView configView = (TextView) parent
											.findViewById(R.id.tl_item_list_config_id);
									// A config id of 0 means the item has no child list yet, so
									// the new-sublist flow runs.
									int itemConfigId = Integer.valueOf(configView
											.getText().toString());
									boolean launchIntent = false;

									Intent listConfigIntent = new Intent();
									if (itemConfigId != 0) {
										listConfigIntent.setClass(hostContext,
												ListConfigActivity.class);
										listConfigIntent.putExtra("CONFIGID",
												itemConfigId);
										listConfigIntent.putExtra("TITLE",
												itemTitle);
										listConfigIntent.putExtra("ROWID", itemId);
										launchIntent = true;
									} else {
										// create new config by running inline
										// activity with a list data entry
										AppContextProvider.getInstance().sublistPending = true;
										ListDatabase db = new ListDatabase(
												appContext);
										AppUtils.openDatabase(db, null, null);
										int numItems = db.countUserListItems();
										db.closeDatabase();
										// At 10000 or more items a rating reminder may be shown,
										// and its result is stored. The new-sublist screen opens
										// only when that result is null.
										if (numItems >= 10000) {
											((ListConfigActivity) hostContext).pendingSublist = ReminderManager
													.showRatingReminder(
															hostContext,
															5);
										} else
											((ListConfigActivity) hostContext).pendingSublist = null;

										if (((ListConfigActivity) hostContext).pendingSublist == null) {
											listConfigIntent.setClass(hostContext,
													SelectConfigForList.class);
											listConfigIntent.putExtra(
													"ITEMROWID", itemId);
											listConfigIntent.putExtra(
													"NEWSUBLIST", true);
											listConfigIntent.putExtra("LISTTITLE",
													itemTitle);
											launchIntent = true;
										}
									}

									if (launchIntent) {

										hostContext.startActivity(listConfigIntent);
										((Activity) hostContext)
												.overridePendingTransition(
														R.anim.fade_in,
														R.anim.fade_out);
									}
								}
							}
						}
					});
				}

			}

			// Only selectable adapters look up the fields container, so the ensureFieldsTable
			// calls below do nothing for the rest.
			if (isSelectable()) {
				holder.fieldsContainer = (LinearLayout) view
						.findViewById(R.id.ll_item_fields_table_container);
				holder.fieldsTable = (TableLayout) view
						.findViewById(R.id.tbl_fields_mmitem_row);
			}

			holder.widgetsContainer = (LinearLayout) view
					.findViewById(R.id.ll_mmitem_row_widgets);
			holder.aggCalcsContainer = (LinearLayout) view
					.findViewById(R.id.ll_item_aggcalcs_table_container);
			holder.aggCalcsTable = (TableLayout) view
					.findViewById(R.id.tbl_aggcalcs_mmitem_row);

			// A pooled table is detached, so it is added to the container here. A table built by
			// the holder is already part of the inflated layout.
			if (holder.fieldsContainer != null && !holder.ensureFieldsTable(item)) {
				holder.fieldsContainer.addView(holder.fieldsTable,
						new TableLayout.LayoutParams(
								TableLayout.LayoutParams.FILL_PARENT,
								TableLayout.LayoutParams.WRAP_CONTENT));

			}

			if (showAggCalcs) {
				// ensureAggCalcs returns false only when it took over a pooled table, and only
				// then is the table added to the container. The layout params and margins apply in
				// both cases.
				boolean prebuilt = holder.ensureAggCalcs(item);
				TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				tableParams.setMargins(2, 2, 2, 2);
				holder.aggCalcsTable.setLayoutParams(tableParams);
				if (!prebuilt)
					holder.aggCalcsContainer.addView(holder.aggCalcsTable,
							tableParams);
			}

			view.setTag(holder);
		} else {
			holder = (ItemViewHolder) view.getTag();
		}

		// Requires indicatorView, looked up at inflation when showIndicator was already on.
		if (showIndicator) {
			holder.indicatorView.setVisibility((position == getIndicatorPosition()) ? View.VISIBLE
					: View.GONE);
		}

		if (holder.widgetsContainer != null) {

			holder.widgetsContainer
					.setVisibility(((hasImage || hasVideo || hasWebsite || hasAudio)) ? View.VISIBLE
							: View.GONE);
		}

		// true when the image view already carries this item's id and path, for example a row
		// rebound to the same item. Its current picture is then kept, and no new loader starts.
		boolean reusedImage = false;
		if (holder.imageWidget != null) {
			if (hasImage) {
				Bundle tag = (Bundle) holder.imageWidget.getTag();
				reusedImage = (tag != null)
						&& (tag.getInt("ITEMID") == item.getId())
						&& (tag.getString("IMAGEPATH")
								.equals(item.getImageFile()));

				if (!reusedImage) {
					setWidgetVisibility(holder.imageWidget,
							holder.audioImageContainer, View.INVISIBLE);
					if (holder.imageProgress != null)
						holder.imageProgress.setVisibility(ProgressBar.VISIBLE);
				}
			} else {
				setWidgetVisibility(holder.imageWidget,
						holder.audioImageContainer, View.GONE);
				if (holder.imageProgress != null)
					holder.imageProgress.setVisibility(ProgressBar.GONE);
			}
		}

		if (holder.equalizerView != null) {
			AsyncAudioPlayer player = AppContextProvider.getInstance().getAudioPlayer();
			// The equalizer shows only on selectedPosition, animating while the app's audio player
			// is playing and frozen otherwise.
			if ((selectedPosition == position) && (player != null)) {
				if (player.isPlaying()) {
					holder.equalizerView.animateBars();
				} else {
					holder.equalizerView.stopBars();
				}
				holder.equalizerView.setVisibility(View.VISIBLE);
			} else {
				holder.equalizerView.setVisibility(View.GONE);
			}
		}

		if (item != null) {
			// The edit button shows only when the item is selectable and the listener allows
			// selecting all.
			if ((holder.editButton != null) && (itemActionListener != null))
				holder.editButton
						.setVisibility(
								itemActionListener.isItemSelectable(item)
										&& itemActionListener.canSelectAll() ? View.VISIBLE
										: View.GONE);

			if ((holder.itemTop != null) && (isCheckboxHidden())) {

				// A non-zero item mode is used directly as the row's background colour.
				if (item.getMode() != 0)
					holder.itemTop.setBackgroundColor(item.getMode());
				else
					holder.itemTop.setBackgroundColor(getBackgroundColor());
			}
			// populate or overwrite content
			if (holder.todoCheckBox != null) {
				if (hideTodo && !tabbedView) {
					holder.todoCheckBox.setVisibility(View.GONE);
				} else {
					holder.todoCheckBox.setVisibility(View.VISIBLE);
					// The checkbox shows item.getSelected(), inverted when isTodoChecked is true,
					// and the text colour follows the checked state.
					boolean checked = isTodoChecked() ? !item.getSelected()
							: item.getSelected();
					holder.todoCheckBox.setChecked(checked);
					holder.todoCheckBox.setTextColor(checked ? appContext.getResources().getColor(R.color.mm_todo_blue) :
							appContext.getResources().getColor(R.color.mm_general_dark_gray_text));
				}

				// In tabbed view or for expanded items, an item that is not selected gets a
				// strike-through title, and a selected item has it cleared.
				if (tabbedView || item.isExpanded()) {
					if (!item.getSelected())
						holder.titleView.setPaintFlags(holder.titleView
								.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					else
						holder.titleView.setPaintFlags(holder.titleView
								.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
			}

			if ((fieldsOnly && multiColumnFields) || isLoadingMode()) {
				if (holder.notesView != null) {
					holder.notesView.setVisibility(View.GONE);
					if (holder.notesCaptionView != null)
						holder.notesCaptionView.setVisibility(View.GONE);
				}
				if (holder.selectedTextView != null) {
					holder.selectedTextView.setVisibility(View.GONE);
				}
				if (holder.widgetsContainer != null) {

					holder.widgetsContainer.setVisibility(View.GONE);
				}
			} else {
				// Starts a parent check on each bind. The tag has to be set first because the
				// task's constructor reads it.
				if (!embedded && (holder.selectedTextView != null)) {
					holder.selectedTextView.setTag(Integer.valueOf(item.getId()));
					TodoCheckTask todoCheckTask = this.new TodoCheckTask(
							holder.selectedTextView);
					todoCheckTask.execute();
				}
				if ((holder.contactWidget != null)
						&& (holder.contactNameView != null)) {
					// The contact badge and name are reset on every bind.
					holder.contactWidget.setVisibility(View.INVISIBLE);
					holder.contactNameView.setVisibility(View.GONE);
					holder.contactNameView.setText("");
				}

				if (holder.imageWidget != null)
					if (hasImage) {
						// A fresh tag replaces the old one before any loader starts. A loader
						// still running for the previous item then sees a different ITEMID and
						// drops its result.
						Bundle tag = new Bundle();
						tag.putInt("ITEMID", item.getId());
						tag.putString("IMAGEPATH", item.getImageFile());
						tag.putInt("IMAGESIZE", getImageSize());
						holder.imageWidget.setTag(tag);

						// A thumbnail already held by the item is shown at once, with no task.
						if ((item.getThumbnail() != null)
								&& !item.getThumbnail().isRecycled()) {

							holder.imageWidget.setImageBitmap(item
									.getThumbnail());
							setWidgetVisibility(holder.imageWidget,
									holder.audioImageContainer, View.VISIBLE);
							if (holder.imageProgress != null)
								holder.imageProgress.setVisibility(ProgressBar.GONE);
						} else {
							if (!reusedImage) {
								ThumbnailLoadTask loader = this.new ThumbnailLoadTask(
										holder.imageWidget, holder.imageProgress);
								loader.execute();
							}
						}
					} else {
						setWidgetVisibility(holder.imageWidget,
								holder.audioImageContainer,
								(todoChecked ? View.GONE : View.INVISIBLE));
						holder.imageWidget.setTag(null);
						if (holder.imageProgress != null)
							holder.imageProgress.setVisibility(ProgressBar.GONE);
					}

				if (holder.audioWidget != null) {
					if (hasAudio)
						holder.audioWidget.setVisibility(View.VISIBLE);
					else
						holder.audioWidget.setVisibility(View.INVISIBLE);
				}

				if (holder.videoWidget != null) {
					if (hasVideo)
						holder.videoWidget.setVisibility(View.VISIBLE);
					else
						holder.videoWidget.setVisibility(View.INVISIBLE);
				}

				if (holder.websiteWidget != null) {
					if (hasWebsite)
						holder.websiteWidget.setVisibility(View.VISIBLE);
					else
						holder.websiteWidget.setVisibility(View.INVISIBLE);
				}

				if (holder.generalInfo != null) {
					if (dueDateVisible) {
						holder.generalInfo.setVisibility(View.VISIBLE);
						holder.generalInfo.setText(item.getDisplayText(
								appContext, isDateFormatted()));
					} else {
						holder.generalInfo.setVisibility(View.GONE);
						holder.generalInfo.setText("");
					}

				}

				if (holder.createdView != null)
					holder.createdView.setText(appContext
							.getString(R.string.date_created_field_caption)
							+ ": "
							+ item.getDate());

				// The item's note holds the due date in the database date pattern. Visibility
				// changes only when isDueDateShown is true, which it is not in this class.
				if (holder.dueDateView != null)
					if ((item.getNote() != null) && !item.getNote().equals("")) {
						if (isDueDateShown())
							holder.dueDateView.setVisibility(View.VISIBLE);
						try {
							Date date = dueDateParser.parse(item.getNote());
							if (date != null) {
								String dateStr = dateFormat.format(date);
								holder.dueDateView.setText(appContext
										.getString(R.string.todo_due_date_caption)
										+ ": " + dateStr);
								// A date before the construction time is shown in red, any other
								// in blue.
								if (date.before(now)) {
									holder.dueDateView.setTextColor(appContext
											.getResources().getColor(
													R.color.todo_date_red));
								} else {
									holder.dueDateView.setTextColor(appContext
											.getResources().getColor(
													R.color.mm_todo_blue));
								}
							} else {
								holder.dueDateView.setText(appContext
										.getString(R.string.todo_due_date_caption)
										+ ":");
								holder.dueDateView.setTextColor(appContext
										.getResources().getColor(
												R.color.mm_todo_blue));
							}
						} catch (ParseException e) {
							e.printStackTrace();
							holder.dueDateView.setText(appContext
									.getString(R.string.todo_due_date_caption)
									+ ":");
							holder.dueDateView.setTextColor(appContext
									.getResources().getColor(
											R.color.mm_todo_blue));
						}
					} else {
						holder.dueDateView.setText("");
						if (isDueDateShown())
							holder.dueDateView.setVisibility(View.GONE);
					}

				if (isJsonVisible() && holder.jsonOutputView != null) {
					holder.jsonOutputView.setVisibility(View.VISIBLE);
					// The version string is parsed as JSON and only the details name is shown; see
					// parseDescription.
					String cleaned = parseDescription(item.getVersion());
					holder.jsonOutputView.setText(cleaned);
				}

				if (holder.notesView != null)
					if ((item.getComment() == null)
							|| item.getComment().equals("") || isNotesHidden()) {
						holder.notesView.setVisibility(View.GONE);
						holder.notesView.setText("");
						if (holder.notesCaptionView != null)
							holder.notesCaptionView.setVisibility(View.GONE);
					} else {
						holder.notesView.setVisibility(View.VISIBLE);
						holder.notesView.setText(AppUtils
								.stripTags(getDescription(item)));
						if (holder.notesCaptionView != null)
							holder.notesCaptionView.setVisibility(View.VISIBLE);

						if (getDueDateColor() != 0)
							holder.notesView.setTextColor(getDueDateColor());

					}
			}

			holder.configIdView.setText(String.valueOf(item.getListConfigId()));
			// The title gets a one-based position prefix unless in player mode.
			holder.titleView.setText(getRowTitle(item, position));

			if (getTextColor() != 0)
				holder.titleView.setTextColor(getTextColor());

			// Click listeners attached at inflation read the item from these tags.
			if (longClickEnabled) {
				holder.titleView.setTag(item);
				holder.notesView.setTag(item);
			}

			if (holder.deleteButton != null)
				holder.deleteButton.setTag(item);
			if (holder.editButton != null)
				holder.editButton.setTag(item);
			if (holder.overflowButton != null)
				holder.overflowButton.setTag(item);

			holder.rowIdView.setText(String.valueOf(item.getId()));

			if (holder.sublistButton != null) {
				if (allowSubLists && subListsEnabled) {
					holder.sublistButton.setVisibility(View.VISIBLE);
					// The same bundle is shared by the sublist and reply buttons.
					Bundle tag = new Bundle();
					tag.putInt("PID", item.getId());
					tag.putLong("ICFG", item.getConfigId());
					tag.putString("PTTL",
							getRowTitle(item, position).toString());
					holder.sublistButton.setTag(tag);
					if (holder.addReplyButton != null) {
						if ((itemActionListener != null)
								&& itemActionListener.canDeleteAll()) {
							if (!getTodoLabel().equals(""))
								holder.addReplyButton.setText(getTodoLabel());

							holder.addReplyButton.setVisibility(View.VISIBLE);
							holder.addReplyButton.setTag(tag);
						} else {
							holder.addReplyButton.setVisibility(View.GONE);
							holder.addReplyButton.setTag(null);
						}
					}
				} else {
					holder.sublistButton.setVisibility(View.GONE);
					holder.sublistButton.setTag(null);
					if (holder.addReplyButton != null)
						holder.addReplyButton.setVisibility(View.GONE);
				}

				if (!embedded && !playerMode) {
					if (holder.configIdView.getText().toString().equals("0")
							&& !hideTodo) {
						holder.titleView.setTextColor(hostContext
								.getResources().getColor(itemTitleColorRes));
						holder.sublistButton.setText("");
						holder.sublistButton
								.setCompoundDrawablesWithIntrinsicBounds(
										0,
										0,
										R.drawable.clst_koloria_add_symbol,
										0);
					} else {
						if (allowSubLists) {
							holder.sublistButton.setText(
									String.valueOf(item.getChildCount()) + " " + getChildCountLabel());
						} else {
							holder.titleView.setTextColor(hostContext
									.getResources().getColor(
											parentTitleColorRes));
							holder.sublistButton.setText(String.valueOf(item
									.getChildCount())
									+ " "
									+ appContext
											.getResources()
											.getString(
													R.string.list_numchildren_caption));
							holder.sublistButton
									.setCompoundDrawablesWithIntrinsicBounds(
											0,
											0,
											R.drawable.clst_koloria_button_next,
											0);
						}
					}
				} else {
					// Embedded and player adapters never show the sublist or reply buttons.
					holder.sublistButton.setVisibility(View.GONE);
					if (holder.addReplyButton != null)
						holder.addReplyButton.setVisibility(View.GONE);
					holder.titleView.setTextColor(hostContext.getResources()
							.getColor(itemTitleColorRes));
				}
			}

			ArrayList<ConfigField> entries = null;
			boolean selectItem = false;
			if ((fieldsOnly && multiColumnFields) || isLoadingMode()) {

				if (holder.fieldsProgress != null)
					holder.fieldsProgress.setVisibility(ProgressBar.VISIBLE);
				if (holder.fieldsTable != null)
					holder.fieldsTable.setVisibility(TableLayout.GONE);
				if (showAggCalcs)
					holder.aggCalcsTable.setVisibility(TableLayout.GONE);

			} else {
				// Non-selectable adapters pass null entries, so nothing below fills field views.
				entries = isSelectable() ? item.getEntries() : null;

				if (entries != null) {
					selectItem = (entries.size() == 1) ? entries.get(0)
							.getFieldType().equals(Integer.valueOf(1)) : false;
					// A holder that has no field views yet tries again to claim or build a table
					// for this item.
					if (holder.fieldViews == null) {
						if (holder.fieldsContainer != null)
							if (!holder.ensureFieldsTable(item))
								holder.fieldsContainer
										.addView(holder.fieldsTable,
												new TableLayout.LayoutParams(
														TableLayout.LayoutParams.FILL_PARENT,
														TableLayout.LayoutParams.WRAP_CONTENT));
					}
					if (holder.fieldsProgress != null)
						holder.fieldsProgress.setVisibility(ProgressBar.GONE);
					if (holder.fieldsTable != null)
						holder.fieldsTable.setVisibility(TableLayout.VISIBLE);
					if (showAggCalcs) {
						// An aggregate table that is still empty is prepared with the same
						// claim-or-build step used at inflation.
						if (holder.aggCalcsTable.getChildCount() == 0) {
							boolean prebuilt = holder.ensureAggCalcs(item);
							TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
									TableLayout.LayoutParams.FILL_PARENT,
									TableLayout.LayoutParams.WRAP_CONTENT);
							tableParams.setMargins(2, 2, 2, 2);
							holder.aggCalcsTable.setLayoutParams(tableParams);
							if (!prebuilt)
								holder.aggCalcsContainer.addView(
										holder.aggCalcsTable, tableParams);
						}
						holder.aggCalcsTable.setVisibility(TableLayout.VISIBLE);
					}
				}
			}

			if (holder.fieldViews != null) {
				if (!(fieldsOnly && multiColumnFields) && !isLoadingMode()) {
					if (entries != null) {
						if (!selectItem) {
							// currentPos is one-based and advances only for option-flagged entries
							// that have a view. This matches FieldsTableBuilder.build, which adds
							// one view per flagged entry in entry order. With entries A flagged, B
							// not, C flagged, A fills view 0 and C fills view 1.
							int currentPos = 1;
							int selectIndex = 0;
							for (ConfigField entry : entries) {
								Integer entryFieldId = entry.getFieldType();

								boolean hasView = entry.getOptionFlag()
										&& (holder.fieldViews.size() >= currentPos);
								if (hasView) {
									// These field types show their raw value as text, or empty
									// text for null.
									if (entryFieldId.equals(1)
											|| entryFieldId.equals(13)
											|| entryFieldId.equals(8)
											|| entryFieldId.equals(9)
											|| entryFieldId.equals(12)
											|| entryFieldId.equals(10)
											|| entryFieldId.equals(11)) {
										if (entry.getValue() != null)
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText(entry.getValue());
										else
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText("");
									} else if (entryFieldId.equals(6)) {
										// Type 6 values go through formatField when formatFields
										// is set.
										if (entry.getValue() != null) {
											if (formatFields) {
												((TextView) holder.fieldViews
														.get(currentPos - 1))
														.setText(formatField(entry
																.getValue()));
											} else {
												((TextView) holder.fieldViews
														.get(currentPos - 1))
														.setText(entry
																.getValue());
											}
										} else
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText("");
									} else if (entryFieldId.equals(3)) {
										// Type 3 values are parsed with the date pattern and shown
										// in the locale's date format. An unparsable value shows
										// as empty.
										if ((entry.getDateTime() != null)
												&& !entry.getDateTime().equals(
														"")) {
											Date date;
											try {
												date = dueDateParser
														.parse(entry
																.getDateTime());
											} catch (ParseException e) {
												e.printStackTrace();
												date = null;
											}
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText((date != null) ? dateFormat
															.format(date) : "");

										} else
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText("");
									} else if (entryFieldId.equals(5)) {
										// Type 5 values are parsed with the date-time pattern and
										// shown in the locale's time format. An unparsable value
										// shows as empty.
										if ((entry.getDateTime() != null)
												&& !entry.getDateTime().equals(
														"")) {
											Date time;
											try {
												time = dateParser
														.parse(entry
																.getDateTime());
											} catch (ParseException e) {
												e.printStackTrace();
												time = null;
											}
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText((time != null) ? timeFormat
															.format(time) : "");

										} else
											((TextView) holder.fieldViews
													.get(currentPos - 1))
													.setText("");
									} else if (entryFieldId.equals(4)) {
										((CheckBox) holder.fieldViews
												.get(currentPos - 1))
												.setChecked(entry.isTicked());
									} else if (entryFieldId.equals(2)) {
										((TextView) holder.fieldViews
												.get(currentPos - 1))
												.setText(entry.getSelectionText());
									} else if (entryFieldId.equals(7)) {
										((TextView) holder.fieldViews
												.get(currentPos - 1))
												.setText(previewMode ? appContext
														.getResources()
														.getString(
																R.string.config_preview_dummy_self_select)
														: entry.getSelectionText());
									}
									currentPos++;
								}

								if (showAggCalcs) {
									if (entry.getMetrics() != null) {
										Metrics metrics = entry.getMetrics();
										// Incremented before use, so the first entry with metrics
										// reads table row 1 and row 0 is never filled here.
										selectIndex++;
										TableRow row = (TableRow) holder.aggCalcsTable
												.getChildAt(selectIndex);
										for (int i = 0; i < row.getChildCount(); i++) {

											TextView metricView = (TextView) ((LinearLayout) row
													.getChildAt(i))
													.getChildAt(0);

											// Each metric cell's tag names its statistic: 1 total,
											// 64 max, 2 mean, 4 median, 32 min, 8 range, 16
											// standard deviation. A cell is set only when the
											// entry's aggregate flags include that statistic, and
											// a null value shows as empty. Values are rounded to
											// the metric's precision, then formatted with it.
											if (metricView.getTag().equals(1)
													&& DialogUtils
															.hasTotalFlag(metrics
																	.getAggregates())) {
												if (metrics.getTotal() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getTotal(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(64)
													&& DialogUtils
															.hasMaxFlag(metrics
																	.getAggregates())) {
												if (metrics.getMax() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getMax(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(2)
													&& DialogUtils
															.hasMeanFlag(metrics
																	.getAggregates())) {
												if (metrics.getMean() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getMean(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(4)
													&& DialogUtils
															.hasMedianFlag(metrics
																	.getAggregates())) {
												if (metrics.getMedian() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getMedian(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(32)
													&& DialogUtils
															.hasMinFlag(metrics
																	.getAggregates())) {
												if (metrics.getMin() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getMin(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(8)
													&& DialogUtils
															.hasRangeFlag(metrics
																	.getAggregates())) {
												if (metrics.getRange() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getRange(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
											if (metricView.getTag().equals(16)
													&& DialogUtils
															.hasStdDevFlag(metrics
																	.getAggregates())) {
												if (metrics
														.getStdDev() != null)
													metricView
															.setText(DialogUtils
																	.formatNumber(
																			Double.valueOf(DialogUtils
																					.roundTo(
																							metrics.getStdDev(),
																							metrics.getPrecision())),
																			metrics.getPrecision()));
												else
													metricView
															.setText("");
											}
										}

									}
								}
							}
						}
					}
				}
			}

		}

		return view;
	}

	/**
	 * Applies the same visibility to the widget and to its container; either may be null.
	 */
	private void setWidgetVisibility(ImageView widget,
			LinearLayout imageLayout, int flags) {
		if (widget != null)
			widget.setVisibility(flags);
		if (imageLayout != null)
			imageLayout.setVisibility(flags);
	}

	/**
	 * Sets the text shown after the child count on the sublist button.
	 */
	void setSelectedTitle(String title) {
		childCountLabel = title;
	}

	private String getTodoLabel() {

		return todoLabel;
	}

	private String getChildCountLabel() {

		return childCountLabel;
	}

	/**
	 * Null or empty text gives "". Malformed JSON is logged and also gives "". Otherwise the
	 * parsed details name is returned.
	 */
	private String parseDescription(String jsonText) {
		if ((jsonText == null) || jsonText.equals(""))
			return "";
		else
			try {
				ItemDetails details = ItemDetails.fromJson(new JSONObject(
						jsonText));
				if (details == null)
					return "";
				else
					return details.name;
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
	}

	protected void showNotAllowedMessage() {
		DialogUtils
				.showShortToast(
						appContext,
						appContext
								.getResources()
								.getString(
										R.string.mab_general_item_update_not_allowed_message));
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;

	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Called only from the constructor. It inflates a detached table, builds it as reusable and
	 * adds it to the pool.
	 */
	private void buildFieldsTable(ArrayList<ConfigField> entries) {
		// build fields table for this name list
		TableLayout fieldsTable = (TableLayout) inflater.inflate(
				R.layout.cls_list_item_fields_table, null);
		List<View> fieldViews = new ArrayList<View>();
		FieldsTableBuilder fieldsTableBuilder = new FieldsTableBuilder(
				fieldsTable, true, entries, fieldViews);
		fieldsTableBuilder.build();
		fieldsTables.add(fieldsTableBuilder);
	}

	/**
	 * Adds a pooled aggregate table only when some entry has metric flags; with no flags nothing
	 * is inflated.
	 */
	private void buildAggCalcsTable(ArrayList<ConfigField> entries) {
		// build aggregate calculations table for this list
		List<Metrics> metrics = new ArrayList<Metrics>();
		int selectedCounters = 0;

		for (ConfigField entry : entries) {

			if (entry.getMetrics() != null) {
				Metrics tempMetrics = entry.getMetrics();
				metrics.add(tempMetrics);
				selectedCounters |= tempMetrics.getAggregates().intValue();
			}
		}

		if (selectedCounters != 0) {

			TableLayout table = (TableLayout) inflater.inflate(
					R.layout.cls_list_item_aggcalcs_table, null);
			AggCalcsTableBuilder aggCalcsTableBuilder = new AggCalcsTableBuilder(
					table, true, entries);
			aggCalcsTableBuilder.build(selectedCounters, metrics);
			aggCalcsTables.add(aggCalcsTableBuilder);
		}
	}

	/**
	 * reset clears the tint. ACTION_DOWN applies a multiply tint and ACTION_CANCEL clears it.
	 * Other actions, such as ACTION_UP, keep the tint until the click handler calls this with
	 * reset. event may be null only when reset is true.
	 */
	private void tintImageView(View view, MotionEvent event, boolean reset) {
		if (reset) {
			((ImageView) view).clearColorFilter();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ImageView imageView = (ImageView) view;
			imageView.setColorFilter(appContext.getResources().getColor(R.color.clst_widget_selected),
					PorterDuff.Mode.MULTIPLY);
			imageView.invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) view).clearColorFilter();
		}
	}

	/**
	 * Lays out caption and value cell pairs for option-flagged entries, fieldsPerRow pairs per
	 * TableRow, and collects the value views in entry order. groupKey is the first entry's config
	 * id, so the constructor needs at least one entry.
	 */
	private class FieldsTableBuilder {
		TableLayout table;
		ArrayList<ConfigField> entries;
		boolean reusable;
		long groupKey;
		List<View> views;

		public FieldsTableBuilder(TableLayout table, boolean reusable,
				ArrayList<ConfigField> entries, List<View> views) {
			super();
			this.table = table;
			this.reusable = reusable;
			groupKey = entries.get(0).getConfigId();
			this.entries = entries;
			this.views = views;
		}

		public void build() {
			boolean selectItem = false;
			if (entries != null) {
				selectItem = (entries.size() == 1) ? entries.get(0).getFieldType()
						.equals(Integer.valueOf(1)) : false;
			}

			if ((entries != null) && !selectItem) {
				int entriesToShow = entries.size(), spCount = 0;
				for (ConfigField entry : entries) {
					if (entry.getOptionFlag())
						spCount++;
				}
				// Equals min(flagged entries, columnLimit). Five flagged entries with a limit of 2
				// give 2 pairs per row; no flagged entries give 0, and no row is added.
				if (spCount < columnLimit)
					fieldsPerRow = spCount;
				else
					fieldsPerRow = columnLimit;
				// Caption weight is 6 + fieldsPerRow against a value weight of 10: 7 for one pair,
				// 8 for two, 10 for four.
				int labelWeight = 10 - (4 - fieldsPerRow);
				int selectCount = 0, rowCount = 0, idCounter = 1;

				TableRow tableRow = new TableRow(appContext);
				tableRow.setPadding(0, 2, 0, 2);
				tableRow.setLayoutParams(new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT));
				tableRow.setGravity(Gravity.CENTER_VERTICAL);
				try {
					for (ConfigField entry : entries) {
						entry.getConfigFieldId();
						Integer entryFieldId = entry.getFieldType();

						if (entry.getOptionFlag()) {
							TextView selectTitle = (TextView) inflater
									.inflate(
											R.layout.cls_list_item_field_caption,
											null).findViewById(
											R.id.tv_clst_list_item_field_caption);
							selectTitle.setText(entry.getCaption() + ":");
							tableRow.addView(selectTitle,
									new TableRow.LayoutParams(
											0,
											LinearLayout.LayoutParams.WRAP_CONTENT,
											labelWeight));

							if (entryFieldId.equals(4)) {
								CheckBox checkBox = new CheckBox(appContext);
								// Ids run from 1 within each table, in the order the value views
								// are created.
								checkBox.setId(idCounter);
								checkBox.setButtonDrawable(R.drawable.checkbox);
								checkBox.setText("");
								checkBox.setBackgroundResource(0);
								// The checkbox only displays the stored tick state; it is disabled
								// and takes no focus or clicks.
								checkBox.setEnabled(false);
								checkBox.setFocusable(false);
								checkBox.setClickable(false);

								tableRow.addView(checkBox,
										new TableRow.LayoutParams(
												0,
												LinearLayout.LayoutParams.WRAP_CONTENT,
												10));
								views.add(checkBox);
							} else {

								TextView selectResult = (TextView) inflater
										.inflate(getLayoutId(), null)
										.findViewById(
												R.id.tv_clst_list_item_text_field);
								selectResult.setId(idCounter);
								tableRow.addView(selectResult,
										new TableRow.LayoutParams(
												0,
												LinearLayout.LayoutParams.WRAP_CONTENT,
												10));
								views.add(selectResult);
							}
							selectCount++;
							idCounter++;

						}
						// rowCount counts every entry, flagged or not, so the last-row test fires
						// on the final entry even when that entry is not flagged.
						rowCount++;
						if ((selectCount > 0)
								&& ((selectCount == fieldsPerRow) || (rowCount == entriesToShow))) {

							// Example with three flagged entries and fieldsPerRow 2: the row is
							// added after the second entry and a new row starts. The third entry
							// ends the list with selectCount 1, so its row is added and padded
							// with one blank pair.
							table.addView(tableRow,
									new TableLayout.LayoutParams(
											TableLayout.LayoutParams.FILL_PARENT,
											TableLayout.LayoutParams.WRAP_CONTENT));
							if (selectCount == fieldsPerRow) {
								// start a new row
								tableRow = new TableRow(appContext);
								tableRow.setPadding(0, 2, 0, 2);
								tableRow.setLayoutParams(new TableRow.LayoutParams(
										TableRow.LayoutParams.FILL_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT));
								selectCount = 0;
							} else {
								// complete incomplete row
								if (rowCount == entriesToShow) {
									// Empty captions and invisible value cells fill out the last
									// row so that its columns line up with the full rows above.
									int padCells = fieldsPerRow - selectCount;
									for (int i = 1; i <= padCells; i++) {
										TextView dummyTitle = (TextView) inflater
												.inflate(
														R.layout.cls_list_item_field_caption,
														null)
												.findViewById(
														R.id.tv_clst_list_item_field_caption);
										tableRow.addView(
												dummyTitle,
												new TableRow.LayoutParams(
														0,
														LinearLayout.LayoutParams.WRAP_CONTENT,
														labelWeight));
										TextView dummyValue = (TextView) inflater
												.inflate(
														R.layout.cls_list_item_text_field,
														null)
												.findViewById(
														R.id.tv_clst_list_item_text_field);
										dummyValue.setVisibility(View.INVISIBLE);

										tableRow.addView(
												dummyValue,
												new TableRow.LayoutParams(
														0,
														LinearLayout.LayoutParams.WRAP_CONTENT,
														10));
									}
								}
							}
						}
					}
				} catch (ConcurrentModificationException e) {
					// The table keeps whatever rows were added before the exception.
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Prepares an aggregate table for one config id, with the same groupKey and reusable rules as
	 * FieldsTableBuilder. build replaces table with the TableLayout returned by
	 * DialogUtils.renderAggregateTable for the given metrics.
	 */
	private class AggCalcsTableBuilder {
		TableLayout table;
		ArrayList<ConfigField> entries;
		boolean reusable;
		long groupKey;

		public AggCalcsTableBuilder(TableLayout table, boolean reusable,
				ArrayList<ConfigField> entries) {
			super();
			this.table = table;
			this.reusable = reusable;
			groupKey = entries.get(0).getConfigId();
			this.entries = entries;
		}

		public void build(int selectedCounterFlags, List<Metrics> metrics) {
			table = DialogUtils.renderAggregateTable(table, metrics,
					appContext, false);
		}

	}

	/**
	 * Left-justifies within the given width through a format pattern: ("A", 1) gives "A", ("", 1)
	 * gives " ", and longer strings are not cut.
	 */
	public static String padToLength(String str, int length) {
		return String.format("%1$-" + length + "s", str);
	}

	/**
	 * Recomputes each item's label and returns the first position whose label matches the
	 * section's label. It returns 0 when the section index is out of range or nothing matches.
	 */
	@Override
	public int getPositionForSection(int section) {

		if (section < sectionLabels.size()) {
			for (int i = 0; i < getCount(); i++) {
				int labelLength = Math.min(1, getItem(i).getTitle().length());
				String sectionLabel = MabListAdapter.padToLength(getItem(i)
						.getTitle().toUpperCase().substring(0, labelLength), 1);
				if (sectionLabel.equals(sectionLabels.get(section)))
					return i;
			}
		}
		return 0;
	}

	public CharSequence getDescription(ListItem item) {
		return item.getComment();
	}

	/**
	 * Position 2 with title "Milk" gives "3: Milk", or just "Milk" in player mode.
	 */
	public CharSequence getRowTitle(ListItem item, int position) {
		return playerMode ? item.getTitle() : String.valueOf(position + 1) + ": "
				+ item.getTitle();
	}

	/**
	 * Returns the item's database id, or 0 for a position past the end.
	 */
	@Override
	public long getItemId(int position) {
		if (position < items.size()) {
			ListItem item = items.get(position);
			return item.getId();
		} else
			return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}

	/**
	 * Copies sectionLabels into a new array in order.
	 */
	@Override
	public Object[] getSections() {
		String[] labels = new String[sectionLabels.size()];
		int counter = 0;
		for (String label : sectionLabels) {
			labels[counter] = label;
			counter++;
		}

		return labels;
	}

	public View inflateRow(int simpleListItem1, LayoutInflater inflater,
			ViewGroup parent) {
		// Passes attachToRoot false, so the parent supplies layout params without adding the row.
		return inflater.inflate(simpleListItem1, parent, false);
	}

	public boolean isLoadingMode() {
		return loadingMode;
	}

	public int getLayoutId() {
		// Layout inflated for each value cell of a fields table.
		return R.layout.cls_list_item_text_field;
	}

	/**
	 * cancel(false) lets a running background step finish, but onCancelled runs instead of
	 * deliverBitmap. Both table pools are then set to null.
	 */
	public void clearTasks() {
		for (AsyncTask task : runningTasks) {
			if (task != null) {
				task.cancel(false);
			}
		}

		if (fieldsTables != null)
			fieldsTables = null;
		if (aggCalcsTables != null)
			aggCalcsTables = null;
	}

	public int getImageSize() {
		return imageSize;
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	public void enableLargeImages() {
		// Large images use the large cache folder in loads, Drive downloads skip the app cache
		// entry, and the size is set to 80.
		largeImages = true;
		setImageSize(80);
	}

	public void setTodoChecked(boolean todoChecked) {
		this.todoChecked = todoChecked;
	}

	public void setHasCheckboxes(boolean hasCheckboxes) {
		// The flag set here makes field type 6 values pass through formatField.
		this.formatFields = hasCheckboxes;
	}

	public boolean isImagePreviewEnabled() {
		return imagePreviewEnabled;
	}

	public void setImagePreviewEnabled(boolean imagePreviewEnabled) {
		this.imagePreviewEnabled = imagePreviewEnabled;
	}

	public void setFlagged(boolean tabbedView) {
		this.tabbedView = tabbedView;
	}

	public void setLongClickEnabled(boolean longClickEnabled) {
		this.longClickEnabled = longClickEnabled;
	}

	public ViewGroup getListParent() {
		return listParent;
	}

	public void setListParent(ViewGroup listParent) {
		this.listParent = listParent;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	private boolean tabbedView;

	public int getDueDateColor() {
		return dueDateColor;
	}

	public void setDueDateColor(int dueDateColor) {
		this.dueDateColor = dueDateColor;
	}

	public boolean isDateFormatted() {
		return dateFormatted;
	}

	public void setDateFormatted(boolean dateFormatted) {
		this.dateFormatted = dateFormatted;
	}

	public void setDueDateVisible(boolean visible) {
		this.dueDateVisible = visible;
	}

	/**
	 * Only request code 8, the delete confirmation, has an effect. The parent is looked up first.
	 * If the delete hits a constraint, the item's module is deleted and the delete is tried once
	 * more. After success the item leaves the list, its queue status is set to 3, the list
	 * redraws, the listener gets the parent id and fragments refresh.
	 */
	@Override
	public void onPositive(String message, int requestCode, long itemId) {
		if (requestCode == 8) {
			int targetItemId;
			// Stays -1 if the parent lookup never completes.
			long parentConfigId = -1L;
			boolean success = true;

			ListDatabase db = new ListDatabase(hostContext);
			AppUtils.openDatabase(db, null, null);

			targetItemId = (int) itemId;

			try {
				parentConfigId = db.findParentItemId(Integer.valueOf(targetItemId));
				db.deleteListItem(itemId);
				db.closeDatabase();
			} catch (SQLiteConstraintException e) {
				// if this is a module, delete the module before the item
				int moduleId = db.findModuleIdByListItem(itemId);

				// An item with no module (id 0) cannot be deleted after a constraint failure.
				if (moduleId != 0) {
					// Module deletion must report exactly one row, or the item is not deleted.
					if (db.deleteModule(moduleId) != 1)
						success = false;
					if (success)
						try {
							db.deleteListItem(itemId);
							db.closeDatabase();
						} catch (SQLiteConstraintException f) {
							e.printStackTrace();
							DialogUtils.showShortToast(hostContext,
									"Sorry, delete failed ...");
							success = false;
						}
				} else
					success = false;
			}

			if (success) {
				// Removes only the first item with the deleted id.
				Iterator<ListItem> iter = items.iterator();

				while (iter.hasNext()) {
					if (iter.next().getId() == itemId) {
						iter.remove();
						break;
					}
				}

				DialogUtils.updateQueuedItemStatus(targetItemId, 3);

				notifyDataSetChanged();
				// notify parent
				if (itemActionListener != null)
					itemActionListener.onItemOpened(parentConfigId);

				if (hostContext instanceof FragmentActivity) {
					BaseFragment.refreshItems(
							(FragmentActivity) hostContext, null);
				}
			}
		}
	}

	@Override
	public void onNegative(String title, int requestCode, long itemId) {

	}

	public ItemAdapterListener getActionListener() {
		return actionListener;
	}

	public void setActionListener(ItemAdapterListener actionListener) {
		this.actionListener = actionListener;
	}

	public boolean isCheckboxHidden() {
		return checkboxHidden;
	}

	public void setIndicatorHidden(boolean indicatorHidden) {
		// Sets checkboxHidden, which controls where the row background comes from.
		this.checkboxHidden = indicatorHidden;
	}

	public boolean isIndicatorVisible() {
		return indicatorVisible;
	}

	public void setIndicatorVisible(boolean indicatorVisible) {
		this.indicatorVisible = indicatorVisible;
	}

	public int getIndicatorPosition() {
		return indicatorPosition;
	}

	public void setColumnCount(int position) {
		// Sets indicatorPosition, the row where the indicator shows.
		this.indicatorPosition = position;
	}

	public void setIndicatorPosition(boolean showIndicator) {
		// Sets showIndicator.
		this.showIndicator = showIndicator;
	}

	public boolean isEditAllowed() {
		// Reads editable, which setEditable sets directly and setReadOnly sets inverted.
		return editable;
	}

	public void setEditable(boolean editAllowed) {
		this.editable = editAllowed;
	}

	private void logMemoryUsage() {
		if (AppUtils.isDevMode(hostContext)) {
			long allocatedMemory;
			long freeMemory;

			Runtime info = Runtime.getRuntime();
			// Used memory is total minus free, in MiB, and available is max minus used. With total
			// 64, free 16 and max 256 MiB this logs 48 used and 208 available.
			allocatedMemory = (info.totalMemory() - info.freeMemory()) / 1048576L;
			freeMemory = info.maxMemory() / 1048576L - allocatedMemory;
			Log.d("MAIN", "Used Memory In MB = " + allocatedMemory
					+ "; available heap = " + freeMemory);
		}
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public boolean isJsonVisible() {
		return jsonVisible;
	}

	public void setJsonVisible(boolean jsonVisible) {
		this.jsonVisible = jsonVisible;
	}

	public boolean isNotesHidden() {
		return notesHidden;
	}

	public void setNotesHidden(boolean notesHidden) {
		this.notesHidden = notesHidden;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	public void setHiddenFields(int hiddenFields) {
		this.hiddenFields = hiddenFields;
	}

	public void setReplyMode(boolean replyMode) {
		this.replyMode = replyMode;
	}

	public void setReadOnly(boolean readOnly) {
		// Read-only true makes isEditAllowed false.
		this.editable = !readOnly;
	}

	public void setCompactMode(boolean compactMode) {
		this.compactMode = compactMode;
	}

	public void setHideActions(boolean hideActions) {
		this.hideActions = hideActions;
	}

	public void setPlayerMode(boolean playerMode) {
		this.playerMode = playerMode;
	}

	/** This sets todoLabel, the text of the add reply button. */
	public void setAddReplyLabel(String label) {
		todoLabel = label;
	}

	public void setVotingMode(boolean votingMode) {
		this.votingMode = votingMode;
	}

	public void setPlayButtonShown(boolean playButtonShown) {
		this.playButtonShown = playButtonShown;
	}

	public void setAudioControlsShown(boolean audioControlsShown) {
		this.audioControlsShown = audioControlsShown;
	}

	public void setHeaderShown(boolean headerShown) {
		this.headerShown = headerShown;
	}

	public void setOwnersShown(boolean ownersShown) {
		this.ownersShown = ownersShown;
	}

	public void setDetailsShown(boolean detailsShown) {
		this.detailsShown = detailsShown;
	}

	public void setDividerShown(boolean dividerShown) {
		this.dividerShown = dividerShown;
	}

	public void setMediaListener(MediaListener mediaListener) {
		this.mediaListener = mediaListener;
	}

	boolean isTodoChecked() {
		return false;
	}

	CharSequence formatField(String fieldValue) {
		// Returns the value unchanged.
		return fieldValue;
	}

	void onFilterChanged(String filterText) {

	}

	boolean isDueDateShown() {
		// Returns false here, so getView never changes the due date view's visibility.
		return false;
	}

	public void setLocked(boolean lockItems) {
		// Sets subListsEnabled, which the sublist button needs together with allowSubLists.
		this.subListsEnabled = lockItems;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setEditAllowed(boolean value) {
		// Sets locked, the value returned by isLocked.
		this.locked = value;
	}

	boolean isClickable() {
		// Returns true here, so the audio widget always gets its listeners outside preview mode.
		return true;
	}

	public boolean isDescriptionShown() {
		// Returns false here, so the image preview depends on imagePreviewEnabled alone.
		return false;
	}
}
