/*
 * Shows the session's display items that have a non-empty category as a slideshow, stepped by
 * swipes or by a timed Runnable that a tap starts and stops, with optional notes and a recent-item
 * panel. imageIndices maps slide numbers to item positions, and currentPage holds the slide on
 * screen. Every step goes through showSlide, which advances currentPage and then either flips
 * among all frames when there are five images or fewer, or shifts a five-frame window centred on
 * the current slide through addFrame. Bitmaps leaving the flipper are recycled unless they are the
 * shared placeholder.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SlideshowActivity extends BaseDriveActivity implements
		View.OnClickListener {

	/**
	 * Set from the slideshow_style preference. Forward steps use nextIn and nextOut, and backward
	 * steps use prevIn and prevOut.
	 */
	private Animation prevInAnimation, prevOutAnimation, nextInAnimation,
			nextOutAnimation;
	private List<ListItem> items = new ArrayList<ListItem>();
	/**
	 * Backs the item panel's adapter. rotateRecentItem keeps it at one entry, the current item.
	 */
	private List<ListItem> recentItems = new ArrayList<ListItem>();
	private ViewFlipper imageFlipper;
	/**
	 * Entry n is the index in items of the nth image item, so slide numbers index this list and
	 * not items.
	 */
	private List<Integer> imageIndices = new ArrayList<Integer>();
	private MenuItem playPauseItem;
	/**
	 * Flipper child that shows the current slide: 2 when more than five images fill a five-frame
	 * window, otherwise 0.
	 */
	private int startPosition = 0;
	/**
	 * Index into imageIndices of the slide on screen. advanceIndex wraps it at both ends.
	 */
	private int currentPage = 0;
	/**
	 * Milliseconds between auto-advance steps, replaced in onCreate from the slideshow_interval
	 * preference.
	 */
	private int intervalMs = DEFAULT_INTERVAL_SECS * 1000;
	private boolean playing = false;
	private static final int DEFAULT_INTERVAL_SECS = 3;
	private boolean showNotes = false;
	private boolean showItemPanel = false;
	private static int screenWidth, screenHeight;
	private AlertDialog helpDialog;
	private androidx.appcompat.app.ActionBar actionBar;
	private Menu optionsMenu;
	private boolean lightTheme;
	private LinearLayout itemPanel;
	private AdView adView;
	private LinearLayout adContainer;
	private GestureDetector gestureDetector;
	View.OnTouchListener touchListener;
	RelativeLayout notesContainer;
	Handler handler;
	Runnable autoAdvanceTask;
	TextView notesHeaderView;
	TextView titleView;
	TextView notesView;
	ListView listView;
	MabListAdapter noteAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		lightTheme = prefs.getBoolean("LightTheme", false);
		// Set the theme from the preference
		if (lightTheme) {
			setTheme(R.style.clst_light_theme);
		} else {
			setTheme(R.style.clst_dark_theme);
		}

		setContentView(R.layout.activity_slideshow);

		final String slideshowStyle = prefs.getString("slideshow_style",
				"circular");

		// Load appropriate animations
		if (slideshowStyle.equals("circular")) {
			prevInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_left_disc);
			nextInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right_disc);
			nextOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left_disc);
			prevOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_right_disc);
		} else if (slideshowStyle.equals("slots")) {
			prevInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_left_slots);
			nextInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right_slots);
			nextOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left_slots);
			prevOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_right_slots);
		} else if (slideshowStyle.equals("simple")) {
			prevInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_left_simple);
			nextInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right_simple);
			nextOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left_simple);
			prevOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_right_simple);
		} else if (slideshowStyle.equals("fade")) {
			// Fade uses the same in and out animation for both directions, so forward and backward
			// steps look alike.
			prevInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_in);
			nextInAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_in);
			nextOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_out);
			prevOutAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_fade_out);
		}

		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		screenWidth = display.widthPixels;
		screenHeight = display.heightPixels;

		imageFlipper = (ViewFlipper) findViewById(R.id.imageFrames);
		listView = (ListView) findViewById(R.id.lv_lists_screen);
		itemPanel = (LinearLayout) findViewById(R.id.ll_slideshow_item_panel);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(lightTheme ? getResources().getDrawable(
				R.drawable.clst_actionbar_bg_light_theme) : getResources()
				.getDrawable(R.drawable.clst_actionbar_bg));

		// The LISTTITLE extra replaces the action bar title only when it is present and not empty.
		String listType = getIntent().getStringExtra("LISTTITLE");

		if (listType != null && !listType.equals("")) {
			actionBar.setTitle(listType);
		}

		// Load the AdMob banner ad, if the adView object is available
		if (findViewById(R.id.ad) != null) {
			adView = (AdView) findViewById(R.id.ad);
			adContainer = (LinearLayout) findViewById(R.id.ll_banner_ad_container);
			DialogUtils.showBannerAd(adView, adContainer);
		}

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The interval is a string of whole seconds, and parseInt throws NumberFormatException on
		// non-numeric text. For example, "3" gives 3000 ms, while "" and "0" both end at 5000 ms
		// through the check below.
		String intervalSecsStr = settings.getString("slideshow_interval", "3");
		showItemPanel = settings.getBoolean("slideshow_item_display", false);
		itemPanel.setVisibility(showItemPanel ? LinearLayout.VISIBLE
				: LinearLayout.GONE);

		if (intervalSecsStr.equals("")) {
			intervalMs = 0;
		} else {
			intervalMs = Integer.parseInt(intervalSecsStr) * 1000;
		}

		// Default to 5 seconds per slide if not specified
		if (intervalMs == 0) {
			intervalMs = 5000;
		}

		// Items must be set before loadInitialImages, which reads them to build imageIndices and
		// the first frames.
		items = ListSession.getInstance().getDisplayItems();
		// DISPLAYNOTES is true when the extra is absent. updateNotes reads it.
		showNotes = getIntent().getBooleanExtra("DISPLAYNOTES", true);

		loadInitialImages();

		gestureDetector = new GestureDetector(new GestureListener());

		// Each event goes to the gesture detector and is consumed only when the detector reports
		// it handled, as with a confirmed single tap.
		touchListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				} else {
					return false;
				}
			}
		};

		handler = new Handler();

		// The click listener makes the flipper clickable, so it takes ACTION_DOWN and keeps
		// receiving the MOVE and UP events the touch listener needs. Without it, flings and taps
		// would not reach the detector.
		imageFlipper.setOnClickListener(this);
		imageFlipper.setOnTouchListener(touchListener);

		notesContainer = (RelativeLayout) findViewById(R.id.rl_slideshow_image_notes);
		notesHeaderView = (TextView) findViewById(R.id.tv_mm_slideshow_item_notes);
		titleView = (TextView) findViewById(R.id.tv_mm_image_title);
		notesView = (TextView) findViewById(R.id.tv_mm_slideshow_item_notes);

		// With no images, a message replaces the title, and notes and the panel are left alone
		// because both read imageIndices.
		if (imageIndices.size() > 0) {
			titleView.setText(items.get(imageIndices.get(0)).getTitle());
			updateNotes();
			if (showItemPanel) {
				updateRecentItems();
			}
		} else {
			titleView.setText(getResources().getString(R.string.slideshow_no_images_found_text));
		}

		// Position is restored by replaying forward steps from slide 0. For example, CurrentPage 3
		// runs showSlide(0, ...) three times, and only the last step updates the title and notes
		// and sets the displayed child. startPosition is read first because addFrame displays that
		// child.
		if (savedInstanceState != null) {
			startPosition = savedInstanceState.getInt("StartDisplayPosition");
			if (savedInstanceState.getInt("CurrentPage", 0) != 0) {
				// showSlide divides by imageIndices.size(), but returns at once when there are
				// no images.
				for (int screen = 0; screen < savedInstanceState.getInt(
						"CurrentPage", 0); screen++) {
					showSlide(0, screen == savedInstanceState.getInt(
							"CurrentPage", 0) - 1);
				}
			}
		}
	}

	/*
	 * Drops the frame at one end of the flipper and adds a frame for the image
	 * two positions away from the current one at the other end.
	 */
	private void addFrame(int addPosition, boolean showAddedView) {

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		int dispPosition = 0;

		// With more than five images, the flipper holds frames for slides currentPage-2 to
		// currentPage+2, and currentPage has already moved. A forward step (0) drops child 0 and
		// appends the slide two ahead. A back step (1) drops child 4 and inserts the slide two
		// behind at the front. With 8 images, stepping forward from 0 to 1 turns frames 6,7,0,1,2
		// into 7,0,1,2,3.
		if (addPosition == 0) {
			View prevFrame = imageFlipper.getChildAt(0);

			if (prevFrame instanceof ImageView) {
				Drawable imageDrawable = ((ImageView) prevFrame).getDrawable();
				if (imageDrawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageDrawable);
					if (!isPlaceholderBitmap(bitmapDrawable.getBitmap())) {
						// The dropped frame's bitmap is recycled to free its memory, except the
						// placeholder, which comes from a shared resource.
						bitmapDrawable.getBitmap().recycle();
					}
				}
			}
			imageFlipper.removeViewAt(0);
			dispPosition = (currentPage + 2) % imageIndices.size();
		} else if (addPosition == 1) {
			View prevFrame = imageFlipper.getChildAt(4);

			if (prevFrame instanceof ImageView) {
				Drawable imageDrawable = ((ImageView) prevFrame).getDrawable();
				if (imageDrawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageDrawable);
					if (!isPlaceholderBitmap(bitmapDrawable.getBitmap())) {
						bitmapDrawable.getBitmap().recycle();
					}
				}
			}
			imageFlipper.removeViewAt(4);
			// Adding the size before the modulo keeps the result non-negative. With 8 images and
			// currentPage 1, (1 - 2 + 8) % 8 = 7.
			dispPosition = (currentPage - 2 + imageIndices.size())
					% imageIndices.size();
		}

		String imageName = items.get(imageIndices.get(dispPosition))
				.getCategory();

		ImageView newFrame = new ImageView(this);
		newFrame.setLayoutParams(layoutParams);

		// ImageLoadTask reads these values back from the tag in its constructor, and it checks
		// ITEMID again before showing its result.
		Bundle tagData = new Bundle();
		tagData.putInt("ITEMID", items.get(imageIndices.get(dispPosition))
				.getId());
		tagData.putString("IMAGEPATH", imageName);
		tagData.putInt("REQITEMNUM", dispPosition);

		newFrame.setTag(tagData);

		boolean loadImage = true;

		if (addPosition == 0) {
			imageFlipper.addView(newFrame);
		} else if (addPosition == 1) {
			imageFlipper.addView(newFrame, 0);
		}

		if (showAddedView) {
			// After the shift, the middle child holds the current slide. Skipping this on the
			// silent restore steps leaves the display where it was.
			imageFlipper.setDisplayedChild(startPosition);
		}

		// A Drive category is shown from a local copy when findLocalFile finds one. Otherwise a
		// FileDownloadTask is handed the frame to fill, and a category whose base name cannot be
		// extracted leaves the frame empty.
		if (DialogUtils.isDriveId(imageName)) {

			String driveFileName = DialogUtils.driveBaseName(imageName);

			if (driveFileName != null) {
				File driveImageFile = AppUtils.findLocalFile(this,
						driveFileName, AppUtils.getFileExtension(imageName), false);

				if (driveImageFile != null) {
					imageName = AppUtils.toFileUri(
							driveImageFile.getAbsolutePath())
							.toString();
				} else {
					FileDownloadTask fileDownloadTask = new FileDownloadTask(null,
							2, this, null, null,
							driveFileName, false, null, false, imageName,
							false, false, -1, null, true);
					fileDownloadTask.setImageView(newFrame);
					fileDownloadTask.execute();
					loadImage = false;
				}
			} else {
				loadImage = false;
			}
		}

		// The frame is already in the flipper, so it stays blank until the task's onPostExecute
		// sets a bitmap.
		if (loadImage) {
			// Load the new bitmap in the background
			new ImageLoadTask(newFrame).execute();
		}
	}

	/**
	 * Direction 0 moves forward and wraps by modulo, so 7 becomes 0 with 8 images. Direction 1
	 * moves back and wraps 0 to size - 1. A forward step with an empty imageIndices divides by
	 * zero, which is why showSlide checks for empty first.
	 */
	private void advanceIndex(int direction) {
		if (direction == 0) {
			currentPage++;
			currentPage = currentPage % imageIndices.size();
		} else if (direction == 1) {
			currentPage--;
			if (currentPage < 0) {
				currentPage = imageIndices.size() - 1;
			}
		}
	}

	/**
	 * Builds imageIndices, then creates up to five frames. Unlike addFrame, it decodes local
	 * images directly on the calling thread before showing child startPosition.
	 */
	private void loadInitialImages() {
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		boolean imageLoadFail = false;

		for (int i = 0; i < items.size(); i++) {
			String thisItemCategory = items.get(i).getCategory();

			// Filter out any items which are not images
			if (thisItemCategory != null
					&& !thisItemCategory.equals("")) {
				imageIndices.add(i);
			}
		}

		int flipperBase = 0;
		startPosition = 0;

		// If more than 5 items, set the flipperBase 2 positions before the end
		// of the list.
		if (imageIndices.size() > 5) {
			// With 8 images, flipperBase 6 gives frames for slides 6, 7, 0, 1, 2, and
			// startPosition 2 shows slide 0, which is the window addFrame then maintains.
			flipperBase = imageIndices.size() - 2;
			startPosition = 2;
		}

		// With five or fewer images, each one gets a frame in order, and showSlide only flips
		// among them.
		for (int i = 0; i < 5 && i < imageIndices.size(); i++) {
			ImageView newFrame = new ImageView(this);

			String imagePath = items.get(
					imageIndices.get((flipperBase + i) % imageIndices.size()))
					.getCategory();

			boolean loadImage = true;

			if (DialogUtils.isDriveId(imagePath)) {

				String driveFileName = DialogUtils.driveBaseName(imagePath);

				if (driveFileName != null) {
					File driveImageFile = AppUtils
							.findLocalFile(this, driveFileName,
									AppUtils.getFileExtension(imagePath),
									false);

					if (driveImageFile != null) {
						imagePath = AppUtils.toFileUri(
								driveImageFile.getAbsolutePath())
								.toString();
					} else {
						FileDownloadTask fileDownloadTask = new FileDownloadTask(null,
								2, this, null, null,
								driveFileName, false, null, false, imagePath,
								false, false, -1, null, true);
						fileDownloadTask.setImageView(newFrame);
						fileDownloadTask.execute();
						loadImage = false;
					}
				} else {
					loadImage = false;
				}
			}

			if (loadImage) {
				// Set before the load so that an IOException, which skips the reset below, still
				// leads to the placeholder.
				imageLoadFail = true;
				try {
					Bitmap image = DialogUtils.loadBitmapFromUri(
							getApplicationContext(), Uri.parse(imagePath), -1,
							true);

					if (image != null) {
						newFrame.setImageBitmap(image);
						newFrame.setLayoutParams(layoutParams);

						imageFlipper.addView(newFrame);
						imageLoadFail = false;
					} else {
						imageLoadFail = true;
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			} else {
				// A frame waiting on a download, or with no usable Drive name, is added empty.
				newFrame.setLayoutParams(layoutParams);
				imageFlipper.addView(newFrame);
				imageLoadFail = false;
			}

			// A failed frame was not added above, so it is added here once with the placeholder,
			// and a toast names the item.
			if (imageLoadFail) {
				newFrame.setImageResource(R.drawable.content_picture);
				imageFlipper.addView(newFrame);
				DialogUtils.showLongToast(
						this,
						getResources().getString(R.string.image_not_found_text)
								+ " "
								+ items.get(imageIndices.get((flipperBase + i)
										% imageIndices.size())).getTitle());
			}
		}

		imageFlipper.setDisplayedChild(startPosition);
	}

	@Override
	protected void onDestroy() {
		// Destroy any AdMob banner view
		if (adView != null) {
			adView.destroy();
		}

		// Destroy any dialog which might be open
		if (helpDialog != null) {
			helpDialog.dismiss();
		}

		// Release bitmaps as soon as possible to maximise available memory
		int childCount = imageFlipper.getChildCount();

		for (int i = 0; i < childCount; ++i) {
			View view = imageFlipper.getChildAt(i);

			if (view instanceof ImageView) {
				final ImageView imageView = (ImageView) view;

				Drawable imageDrawable = imageView.getDrawable();
				if (imageDrawable instanceof BitmapDrawable) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable) imageDrawable;
					if (!isPlaceholderBitmap(bitmapDrawable.getBitmap())) {
						bitmapDrawable.getBitmap().recycle();
					}
				}
			}
		}
		imageFlipper.removeAllViews();

		// Now pass to the superclass so it can do its own thing
		super.onDestroy();

		// Clear the autorun task
		handler.removeCallbacks(autoAdvanceTask);

		// Release the adapter and flipper references
		noteAdapter = null;
		imageFlipper = null;
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
		// playing becomes false here, so playback stays stopped after onResume until the user
		// starts it again.
		stopPlayback();
	}

	/*
	 * True if the bitmap is the shared placeholder resource bitmap.
	 */
	private boolean isPlaceholderBitmap(Bitmap bitmap) {
		// Compares by identity against the bitmap of the content_picture drawable, the image set
		// on frames that failed to load.
		Drawable placeholder = getResources().getDrawable(R.drawable.content_picture);
		return placeholder instanceof BitmapDrawable
				&& ((BitmapDrawable) placeholder).getBitmap() == bitmap;
	}

	/**
	 * Returns at once with no images. Title, notes and panel change only when isDisplayedChild is
	 * true, which lets the restore loop in onCreate step silently until its last step.
	 */
	private void showSlide(int direction, boolean isDisplayedChild) {
		if (imageIndices.isEmpty()) {
			return;
		}
		advanceIndex(direction);
		if (isDisplayedChild) {
			titleView
					.setText(items.get(imageIndices.get(currentPage)).getTitle());
			updateNotes();
			if (showItemPanel) {
				updateRecentItems();
			}
		}

		if (imageIndices.size() > 5) {
			addFrame(direction, isDisplayedChild);
		} else {
			if (direction == 0) {
				// ViewFlipper wraps past either end, so these flips stay in step with the wrap in
				// advanceIndex.
				imageFlipper.showNext();
			} else if (direction == 1) {
				imageFlipper.showPrevious();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.slideshow_screen_menu, menu);

		// togglePlayPause and stopPlayback set the icon and title of the item kept here.
		optionsMenu = menu;
		playPauseItem = optionsMenu.findItem(R.id.menu_play_pause);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.menu_home) {
			// Don't carry on execution so stop playback. Clear the autorun task.
			handler.removeCallbacks(autoAdvanceTask);
			// Home and up mark the session dirty before leaving, while cancel leaves without doing
			// so.
			ListSession.getInstance().setDirty(true);
			this.setResult(RESULT_OK);
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_play_pause) {
			togglePlayPause();
			return true;
		} else if (item.getItemId() == R.id.menu_cancel) {
			handler.removeCallbacks(autoAdvanceTask);
			this.setResult(RESULT_OK);
			finish();
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			// Don't carry on execution so stop playback. Clear the autorun task.
			handler.removeCallbacks(autoAdvanceTask);
			this.setResult(RESULT_OK);
			ListSession.getInstance().setDirty(true);
			androidx.core.app.NavUtils.navigateUpFromSameTask(this);
			return true;
		} else if (item.getItemId() == R.id.menu_notepad) {
			// Notepad and both help actions fall through to the superclass call at the end instead
			// of returning true.
			DialogUtils.openNotepad(this);
		} else if (item.getItemId() == R.id.menu_context_help) {
			// Playback stops first so slides do not change behind the help dialog. The dialog is
			// kept so onDestroy can dismiss it.
			if (playing) {
				stopPlayback();
			}

			helpDialog = DialogUtils
					.showHelpDialog(
							2,
							14,
							this, null, null, null, null, false, null, null,
							false, false);
		} else if (item.getItemId() == R.id.menu_help) {
			Intent clstHelpIntent = new Intent(this, ClstHelpActivity.class);
			clstHelpIntent.putExtra("CATEGORY", 2);
			clstHelpIntent.putExtra("SUBCATEGORY", 14);
			startActivity(clstHelpIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles the play and pause feature of the slideshow. If this is in play
	 * mode, change to pause mode and cancel the call to advance to the next
	 * image. If in pause mode, change to play mode and call the slide to
	 * advance.
	 */
	private void togglePlayPause() {
		if (!playing) {
			playPauseItem
					.setIcon(lightTheme ? R.drawable.av_pause_light_theme
							: R.drawable.av_pause);
			playPauseItem.setTitle(getString(R.string.general_pause));

			// The old Runnable is removed before it is replaced, so only the new one below stays
			// queued.
			handler.removeCallbacks(autoAdvanceTask);

			// Auto-advance always steps forward, so the forward animations are set before the
			// first step.
			imageFlipper.setInAnimation(nextInAnimation);
			imageFlipper.setOutAnimation(nextOutAnimation);

			imageFlipper.getInAnimation().setAnimationListener(
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
						}
					});

			// The Runnable reposts itself before stepping, so steps continue every intervalMs
			// until removeCallbacks is given this same instance.
			autoAdvanceTask = new Runnable() {
				public void run() {

					handler.postDelayed(autoAdvanceTask, intervalMs);
					showSlide(0, true);
				}
			};

			// Start playback after a 0.5 second delay
			handler.postDelayed(autoAdvanceTask, 500);
			playing = true;
			// The action bar stays hidden while playing and is shown again only by this toggle.
			actionBar.hide();
		} else if (playing) {
			stopPlayback();
			actionBar.show();
		}
	}

	/*
	 * Stops playback of the slideshow if its auto-advance is currently active.
	 */
	private void stopPlayback() {
		// Removes the pending step and sets the item back to Play. Of the two setIcon calls, the
		// icon set by the second is the one left on the item.
		handler.removeCallbacks(autoAdvanceTask);
		playPauseItem
				.setIcon(lightTheme ? R.drawable.av_pause_light_theme
						: R.drawable.av_pause);
		playPauseItem
				.setIcon(lightTheme ? R.drawable.images_slideshow_light_theme
						: R.drawable.images_slideshow);
		playPauseItem.setTitle(getString(R.string.general_play));
		playing = false;
	}

	/*
	 * On saving the instance state, save the position in the list and the
	 * current display mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// onCreate reads back StartDisplayPosition and CurrentPage to replay the slide position.
		savedInstanceState.putInt("CurrentImage",
				imageFlipper.getDisplayedChild());
		savedInstanceState.putInt("StartDisplayPosition", startPosition);
		savedInstanceState.putInt("CurrentPage", currentPage);
		savedInstanceState.putBoolean("PlayingBack", playing);
	}

	/**
	 * Taps and swipes are handled by GestureListener through the touch listener.
	 */
	@Override
	public void onClick(View view) {
		// Do nothing
	}

	// Class to listen for swipes and taps on the image and respond
	// appropriately
	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Reporting the tap as handled lets the touch listener consume the up event. Play and
		 * pause wait for onSingleTapConfirmed, which fires only when no double tap follows.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		/**
		 * Distances are in pixels and speed in pixels per second: a step needs more than 120 px of
		 * horizontal travel at more than 200 px/s. Each step removes the pending auto-advance
		 * step, and the method returns false so the touch listener does not consume the fling.
		 */
		@Override
		public boolean onFling(MotionEvent from, MotionEvent to,
				float velocityX, float velocityY) {
			try {
				// Ignore swipes with too much vertical movement
				if (Math.abs(from.getY() - to.getY()) > 250) {
					return false;
				}

				// Right to left swipe shows the next image, left to right the
				// previous one
				if (from.getX() - to.getX() > 120
						&& Math.abs(velocityX) > 200) {
					handler.removeCallbacks(autoAdvanceTask);

					imageFlipper.setInAnimation(nextInAnimation);
					imageFlipper.setOutAnimation(nextOutAnimation);

					showSlide(0, true);
				} else if (to.getX() - from.getX() > 120
						&& Math.abs(velocityX) > 200) {
					handler.removeCallbacks(autoAdvanceTask);

					imageFlipper.setInAnimation(prevInAnimation);
					imageFlipper.setOutAnimation(prevOutAnimation);

					showSlide(1, true);
				}

			} catch (Exception e) {
				// Ignore errors from stray screen presses
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			togglePlayPause();
			return true;
		}
	}

	/**
	 * Decodes one frame's image on a background thread and sets it on that frame on the main
	 * thread. When decoding gives null, it sets the placeholder and shows a toast instead.
	 */
	private class ImageLoadTask extends AsyncTask {
		private String imagePath;
		private int requestIndex;
		private int itemId;
		private ImageView target;
		private boolean cancelled = false;

		public ImageLoadTask(ImageView newFrame) {
			target = newFrame;

			Bundle tagData = (Bundle) newFrame.getTag();
			imagePath = tagData.getString("IMAGEPATH");
			itemId = tagData.getInt("ITEMID");
			requestIndex = tagData.getInt("REQITEMNUM");

			// The tag keeps the raw category, so a Drive id is turned here into a file URI in the
			// cache folder, named by driveFileName.
			if (DialogUtils.isDriveId(imagePath)) {
				String filePath = AppUtils.getCacheFolder(SlideshowActivity.this,
						false)
						+ DialogUtils.driveFileName(imagePath);
				imagePath = AppUtils.toFileUri(filePath).toString();
			}
		}

		protected Bitmap decodeImage(Object... params) {

			Bitmap bmp = null;
			try {
				bmp = DialogUtils.loadBitmapFromUri(getApplicationContext(),
						Uri.parse(imagePath), -1, true);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			return bmp;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return decodeImage(params);
		}

		protected void showBitmap(Bitmap bmp) {
			Bundle tagData = (Bundle) target.getTag();

			// The result is applied only while the frame's tag still names the item id it had when
			// the task was built.
			if (!cancelled && tagData != null
					&& tagData.getInt("ITEMID") == itemId) {
				if (bmp != null && target != null) {
					target.setImageBitmap(bmp);
				} else {
					target.setImageResource(R.drawable.content_picture);

					// requestIndex is the slide number from the tag, mapped through imageIndices
					// to find the item's title.
					DialogUtils.showLongToast(getApplicationContext(),
							getString(R.string.image_not_found_text)
									+ " "
									+ items.get(
											imageIndices.get(requestIndex))
											.getTitle());
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			Bitmap bmp = (Bitmap) result;
			showBitmap(bmp);
		}
	}

	/*
	 * Updates the item notes to reflect the current image item in the
	 * slideshow.
	 */
	private void updateNotes() {
		String notes = items.get(imageIndices.get(currentPage)).getComment();

		// Drive images follow showNotes alone. Any other category shows notes when showNotes is
		// set or when DialogUtils.isInteger accepts the category. Null or empty notes always hide
		// the container.
		if ((DialogUtils.isDriveId(items.get(imageIndices.get(currentPage)).getCategory())
				? showNotes
				: (showNotes || DialogUtils
						.isInteger(items.get(imageIndices.get(currentPage)).getCategory())))
				&& notes != null && !notes.equals("")) {
			notesView.setText(notes);
			notesContainer.setVisibility(RelativeLayout.VISIBLE);
		} else {
			notesView.setText("");
			notesContainer.setVisibility(RelativeLayout.GONE);
		}
	}

	/*
	 * Updates the recent items panel, if active.
	 */
	private void updateRecentItems() {
		rotateRecentItem();
		refreshRecentAdapter();
	}

	/**
	 * Removing an entry before each add keeps the list at one item, so [A] becomes [B] on the next
	 * slide.
	 */
	private void rotateRecentItem() {
		if (recentItems.size() > 0) {
			recentItems.remove(0);
		}

		recentItems.add(items.get(imageIndices.get(currentPage)));
	}

	/*
	 * Switches to the recent items adapter.
	 */
	private void refreshRecentAdapter() {
		// A new adapter is built for every slide. The cast holds because recentItems is created as
		// an ArrayList.
		noteAdapter = new MabListAdapter(this, R.layout.list_mmitem_row,
				R.id.tl_row_id, (ArrayList<ListItem>) recentItems, false, false, true, false, null);
		listView.setAdapter(noteAdapter);
		noteAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		// Resumes the ad paused in onPause. Playback is not restarted here.
		if (adView != null) {
			adView.resume();
		}

		super.onResume();
	}
}
