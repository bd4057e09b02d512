/*
 * Resolves the media files that a single item or a playlist refers to: each file not found on the
 * device gets a MediaCloudFragment, and the activity counts down as those fragments report back.
 * onCreate picks a media mode from the intent flags, countItems fills mediaItems and the file
 * total, and prepareBatch adds fragments for ten items at a time. The FileActionListener callbacks
 * onFileChosen and onFileStatus decrement the remaining-count TextView and call advanceBatch,
 * which starts the next batch after ten results. The TextView's text is itself the countdown
 * state, and a watcher on it finishes the activity at 0. Batch position survives recreation
 * through the saved instance state.
 */
package uk.co.tellefen.listengine;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MabActivityPrepareMedia extends FragmentActivity implements View.OnClickListener, FileActionListener
{
	private String itemTitle;
	private int rowId;
	private boolean playlistMode;
	private boolean videoMode;
	private boolean slideshowMode;
	private boolean syncedSlideshowMode;
	private boolean displayNotes;
	private long firstRowId = 0;
	private long lastRowId = 0;
	/**
	 * Counts files, not items: a mode-4 item with both an audio and an image reference counts
	 * twice.
	 */
	private int totalItems;
	/**
	 * Filled only by countItems, which must run before prepareBatch walks this list; each
	 * qualifying item appears once even when it contributes two files.
	 */
	private List<ListItem> mediaItems = new ArrayList<ListItem>();
	// 1 audio, 2 video, 3 slides, 4 audio with slides
	private int mediaMode;
	/**
	 * Holds the countdown as decimal text; every result is applied by parsing this text,
	 * subtracting one and writing it back.
	 */
	private TextView remainingText;
	private LinearLayout container;
	private FragmentManager fragmentManager;
	private String soundFilePath = "";
	private String audioFileName = "";
	private TextView latestFilenameText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores batch progress only; the fragments already added are restored by the
		// FragmentManager.
		if (savedInstanceState != null) {
			mBatchNumber = savedInstanceState.getInt("mBatchNumber", 1);
			mBatchCount = savedInstanceState.getInt("mBatchCount", 0);
		}
		// The ISLIGHTTHEME extra forces the light theme; otherwise the LightTheme preference
		// decides. The theme is set before setContentView so the layout is inflated with it.
		if (getIntent().getBooleanExtra("ISLIGHTTHEME", false) == true) {
			setTheme(R.style.clst_light_theme);
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MabActivityPrepareMedia.this);
			Boolean lightTheme = sp.getBoolean("LightTheme", false);
			if(lightTheme == true) {
				setTheme(R.style.clst_light_theme);
			}
			else {
				setTheme(R.style.clst_dark_theme);
			}
		}
		setContentView(R.layout.activity_drive_prepare_media);
		// With the feature off, the activity cancels and finishes without reading any extras.
		if (!AppUtils.isFeatureEnabled("12")) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			slideList = GuideItem.toListRows((List<GuideItem>) getIntent().getSerializableExtra("SLIDELIST"));
			slideshowMode = getIntent().getBooleanExtra("SLIDESHOWMODE", false);
			playlistMode = getIntent().getBooleanExtra("PLAYLISTMODE", false);
			syncedSlideshowMode = getIntent().getBooleanExtra("SYNCEDSLIDESHOWMODE", false);
			videoMode = getIntent().getBooleanExtra("VIDEOMODE", false);
			displayNotes = getIntent().getBooleanExtra("DISPLAYNOTES", true);
			rowId = getIntent().getIntExtra("ROWID", ListConfigActivity.NO_ID);
			itemTitle = getIntent().getStringExtra("ITEMTITLE");
			audioFileName = getIntent().getStringExtra("AUDIOFILENAME");
			remainingText = (TextView) findViewById(R.id.tv_num_remaining);
			latestFilenameText = (TextView) findViewById(R.id.tv_latest_filename);
			container = (LinearLayout) findViewById(R.id.ll_drive_prepare_container);
			// Video takes precedence, then a synced slideshow gives 4 whether or not slideshowMode
			// is set. For example, slideshowMode true with the other two false gives 3, and all
			// three false gives 1.
			if (videoMode) {
				mediaMode = 2;
			} else {
				if (slideshowMode) {
					if (syncedSlideshowMode) {
						mediaMode = 4;
					} else {
						mediaMode = 3;
					}
				} else {
					if (syncedSlideshowMode) {
						mediaMode = 4;
					} else {
						mediaMode = 1;
					}
				}
			}
			// A single file comes from SOUNDFILEPATH and counts as one. A playlist is counted
			// instead, and countItems may already have called finish if it found nothing.
			if (!playlistMode) {
				soundFilePath = getIntent().getStringExtra("SOUNDFILEPATH");
				totalItems = 1;
			} else {
				totalItems = countItems(mediaMode);
			}
			remainingText.setText(Integer.valueOf(totalItems).toString());
			// The watcher is attached after the initial value is set, so it reacts only to later
			// decrements and ends the activity once every expected file has reported.
			remainingText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int numRemaining = Integer.parseInt(s.toString());
					if (numRemaining == 0) {
						finish();
					}
				}
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
			fragmentManager = getSupportFragmentManager();
			// On recreation the FragmentManager brings back the fragments already added, so new
			// ones are added only on a fresh start.
			if (savedInstanceState == null) {
				if (playlistMode) {
					prepareBatch();
				} else {
					MediaCloudFragment mcf = new MediaCloudFragment();
					Bundle args = new Bundle();
					args.putString(MediaCloudFragment.resIdArg, soundFilePath);
					// upload type 1: audio
					args.putInt(MediaCloudFragment.uploadTypeArg, 1);
					// In the single-file case the same path serves as both resource id and file
					// name, and replace leaves only this fragment in the container.
					args.putString(MediaCloudFragment.fileNameArg, soundFilePath);
					mcf.setArguments(args);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.replace(R.id.ll_frag_container, mcf);
					transaction.commit();
				}
			}
		}
	}

	/**
	 * The 1-based index of the current batch of ten items and the number of results counted in it;
	 * both are saved in onSaveInstanceState.
	 */
	int mBatchNumber = 1;
	int mBatchCount = 0;

	private void prepareBatch() {
		int count = 0;
		// Copied locally because advanceBatch below may raise mBatchNumber and recurse into
		// prepareBatch for the next batch; the copy keeps this loop on its own window.
		int batchNumber = mBatchNumber;
		boolean cloudMediaFound = false;
		for (ListItem recSound : mediaItems) {
			count++;
			// count is 1-based, so batch 2 covers items 11 to 20: counts 1 to 10 are skipped and
			// count 21 breaks the loop.
			if (count > ((batchNumber * 10))) {
				break;
			}
			if (count > ((batchNumber - 1) * 10)) {
				//we might have media of different types for same item
				String resId = "";
				String resId2 = "";
				String title = "";
				String fileName = "";
				String fileName2 = "";
				//resolve the type of media for this item
				// upload types: 0 none, 1 audio, 2 photo, 3 video
				int uploadType = 0;
				int uploadType2 = 0;
				// Mode 4 resolves two files per item, the audio as the first and the image as the
				// second; only mode 1 passes a title.
				if (mediaMode == 3) {
					resId = DialogUtils.driveBaseName(recSound.getImageFile());
					fileName = recSound.getImageFile();
					uploadType = 2;
				} else if (mediaMode == 1) {
					resId = DialogUtils.driveBaseName(recSound.getAudioFile());
					fileName = recSound.getAudioFile();
					title = recSound.getTitle();
					uploadType = 1;
				} else if (mediaMode == 2) {
					resId = DialogUtils.driveBaseName(recSound.getVideoFile());
					fileName = recSound.getVideoFile();
					uploadType = 3;
				} else if (mediaMode == 4) {
					resId = DialogUtils.driveBaseName(recSound.getAudioFile());
					fileName = recSound.getAudioFile();
					uploadType = 1;
					resId2 = DialogUtils.driveBaseName(recSound.getImageFile());
					fileName2 = recSound.getImageFile();
					uploadType2 = 2;
				}
				//check if resId is available offline and if not add a new fragment
				if (resId != null && !resId.equals("")) {
					boolean noWifi = false;
					File fileOut = null;
					final Uri fileSource = AppUtils.toFileUri(fileName);
					fileOut = AppUtils.resolveLocalFile(this, resId, fileSource, noWifi);
					if (fileOut == null) {		//does the media exist locally?
						MediaCloudFragment mcf = new MediaCloudFragment();
						mcf.setRemote(AppUtils.isRemoteFile(resId));
						Bundle args = new Bundle();
						args.putString(MediaCloudFragment.titleArg, title);
						args.putString(MediaCloudFragment.resIdArg, resId);
						// Only the first missing non-remote file in this call starts without
						// delay, and later non-remote files get the delay flag; remote files
						// neither wait nor set it.
						boolean invokeWithDelay = cloudMediaFound
								&& !AppUtils.isRemoteFile(resId);
						args.putBoolean(MediaCloudFragment.delayArg, invokeWithDelay);
						args.putString(MediaCloudFragment.fileNameArg, fileName);
						args.putInt(MediaCloudFragment.uploadTypeArg, uploadType);
						mcf.setArguments(args);
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						// Tagged with resId so the fragment can be looked up by tag when its
						// result arrives.
						transaction.add(R.id.ll_frag_container, mcf, resId);
						transaction.commit();
						if (!cloudMediaFound && !AppUtils.isRemoteFile(resId)) {
							cloudMediaFound = true;
						}
					} else {	//local file exists
						// A file already on the device counts as a result at once, so it advances
						// the batch and the countdown immediately.
						advanceBatch();
						int numRemaining = Integer.parseInt(remainingText.getText().toString()) - 1;
						remainingText.setText(Integer.valueOf(numRemaining).toString());
					}
				}
				// Handled independently of the first file, so one mode-4 item can add up to two
				// fragments and two results.
				if (resId2 != null && !resId2.equals("")) {
					boolean noWifi = false;
					File fileOut = null;
					final Uri fileSource = AppUtils.toFileUri(fileName2);
					fileOut = AppUtils.resolveLocalFile(this, resId2, fileSource, noWifi);
					if (fileOut == null) {		//does the media exist locally?
						MediaCloudFragment mcf = new MediaCloudFragment();
						mcf.setRemote(AppUtils.isRemoteFile(resId2));
						Bundle args = new Bundle();
						boolean invokeWithDelay = cloudMediaFound && !AppUtils.isRemoteFile(resId2);
						args.putBoolean(MediaCloudFragment.delayArg, invokeWithDelay);
						args.putString(MediaCloudFragment.resIdArg, resId2);
						args.putInt(MediaCloudFragment.uploadTypeArg, uploadType2);
						args.putString(MediaCloudFragment.fileNameArg, fileName2);
						mcf.setArguments(args);
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						transaction.add(R.id.ll_frag_container, mcf, resId2);
						transaction.commit();
						if (!cloudMediaFound && !AppUtils.isRemoteFile(resId2)) {
							cloudMediaFound = true;
						}
					} else {	//local file exists
						advanceBatch();
						int numRemaining = Integer.parseInt(remainingText.getText().toString()) - 1;
						remainingText.setText(Integer.valueOf(numRemaining).toString());
					}
				}
			}
		}
	}

	private List<ListItem> slideList = null;

	/**
	 * Counts the file references that pass DialogUtils.isDriveId and adds each item with at least
	 * one such reference to mediaItems. For example, in mode 4, one item with audio and image ids
	 * plus two items with only audio ids give 4. Finishes the activity when the count is 0.
	 */
	private int countItems(int mode) {
		int itemCount = 0;
		List<ListItem> theListItems = null;
		// Slides passed in the intent take priority over the session's display items.
		if (slideList == null) {
			theListItems = ListSession.getInstance().getDisplayItems();
		} else {
			theListItems = slideList;
		}
		if (theListItems != null) {
			if (slideshowMode == true) {
				for (ListItem recSound : theListItems) {
					String resId = "";
					String resId2 = "";
					boolean summ = false;
					boolean summ2 = false;
					// Mode 3 ignores audio, so only images count.
					resId = mode == 3 ? "" : recSound.getAudioFile();
					if (resId == null || resId.equals("") || !DialogUtils.isDriveId(resId)) {
					} else {
						summ = true;
					}
					resId2 = recSound.getImageFile();

					if (resId2 == null || resId2.equals("") || !DialogUtils.isDriveId(resId2)) {
					} else {
						summ2 = true;
					}
					if (summ || summ2) {
						mediaItems.add(recSound);
						if (summ) {
							itemCount += 1;
						}
						if (summ2) {
							itemCount += 1;
						}
					}
				}
			} else {
				// Outside slideshow mode the items come from the app context's audio tracks;
				// theListItems only decides whether counting runs at all.
				List<ListItem> audioTracks = AppContextProvider.getInstance().getAudioTracks();
				for (ListItem recSound : audioTracks) {
					if (mode == 4) {
						boolean summ = false;
						boolean summ2 = false;
						String resId = recSound.getAudioFile();
						if (resId == null || resId.equals("") || !DialogUtils.isDriveId(resId)) {
						} else {
							summ = true;
						}
						String resId2 = recSound.getImageFile();

						if (resId2 == null || resId2.equals("") || !DialogUtils.isDriveId(resId2)) {
						} else {
							summ2 = true;
						}
						if (summ || summ2) {
							mediaItems.add(recSound);
							if (summ) {
								itemCount += 1;
							}
							if (summ2) {
								itemCount += 1;
							}
						}
					} else {
						String resId = "";
						// Modes 1 and 2 take one file per item; any other mode leaves resId empty
						// and counts nothing.
						if (mode == 1) {
							resId = recSound.getAudioFile();
						} else if (mode == 2) {
							resId = recSound.getVideoFile();
						}
						if (resId == null || resId.equals("") || !DialogUtils.isDriveId(resId)) {
						} else {
							mediaItems.add(recSound);
							itemCount += 1;
						}
					}
				}
			}
		}
		if (itemCount == 0) {
			finish();
		}
		return itemCount;
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		default:
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved so a recreated activity resumes the same batch window.
		savedInstanceState.putInt("mBatchNumber", mBatchNumber);
		savedInstanceState.putInt("mBatchCount", mBatchCount);
	}

	@Override
	public void onFileChosen(int context, String resId, Uri fileToSend, String title) {
		// Counts the result before anything else, which may start the next batch.
		advanceBatch();
		Uri uri = Uri.parse(resId);
		// Derives the tag to look up from resId's last path segment without its extension; if no
		// fragment has that tag, nothing is dismissed.
		String fileName = uri.getLastPathSegment();
		fileName = DialogUtils.stripExtension(fileName);
		DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(fileName);
		if (fragment != null) {
			// dismissAllowingStateLoss does not require the state to be unsaved; any
			// IllegalStateException still thrown is only printed.
			try {
				fragment.dismissAllowingStateLoss();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
		int numRemaining = Integer.parseInt(remainingText.getText().toString()) - 1;
		remainingText.setText(Integer.valueOf(numRemaining).toString());
		latestFilenameText.setText(" [" + title + "]");
	}
	private void advanceBatch() {
		//indicate download progress
		mBatchCount++;
		// Counts results, not items: the 10th result in batch 1 moves to batch 2 and adds
		// fragments for items 11 to 20. In mode 4 an item can give two results, so a batch can end
		// before all of its items are done.
		if (mBatchCount >= 10) {
			mBatchNumber++;
			mBatchCount = 0;
			prepareBatch();
		}
	}

	@Override
	public void onFileStatus(int status) {
		advanceBatch();
		// Every status counts as one finished file, whatever its value.
		int numRemaining = Integer.parseInt(remainingText.getText().toString()) - 1;
		remainingText.setText(Integer.valueOf(numRemaining).toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mab_ok_only_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		int id = item.getItemId();
		// Both the home button and the accept item simply close the activity.
		if (id == android.R.id.home || id == R.id.menu_mab_accept) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}
