package uk.co.tellefen.listengine;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.catalistapp.mab.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DrivePrototypes_PrepareMedia extends FragmentActivity implements View.OnClickListener {

	private int rowId;
	private String itemTitle;
	private LinearLayout progressContainer;
	private TextView remainingView;
	private boolean videoMode;
	private boolean playlistMode;
	private boolean slideshowMode;
	private boolean displayNotes;
	private boolean syncedSlideshowMode;
	private int mediaCount;
	private int mediaMode;
	private List<ListItem> selectedItems = new ArrayList<ListItem>();
	private FragmentManager fragmentManager;

	//Audio parameters.
	private String audioFileName = "";

	//Sound parameters.
	private String soundFilePath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//Set the current theme.
		if (PreferenceManager
				.getDefaultSharedPreferences(this)
				.getBoolean("LightTheme", false) == true) {

			this.setTheme(R.style.clst_light_theme);

		} else {

			this.setTheme(R.style.clst_dark_theme);
		}

		setContentView(R.layout.activity_drive_prepare_media);

		slideshowMode = getIntent().getBooleanExtra("SLIDESHOWMODE", false);
		playlistMode = getIntent().getBooleanExtra("PLAYLISTMODE", false);
		syncedSlideshowMode = getIntent().getBooleanExtra("SYNCEDSLIDESHOWMODE", false);
		videoMode = getIntent().getBooleanExtra("VIDEOMODE", false);
		displayNotes = getIntent().getBooleanExtra("DISPLAYNOTES", true);
		rowId = getIntent().getIntExtra("ROWID", ListEngineConfig.DEFAULT_ROW_ID);
		itemTitle = getIntent().getStringExtra("ITEMTITLE");
		audioFileName = getIntent().getStringExtra("AUDIOFILENAME");
		remainingView = (TextView) findViewById(R.id.tv_num_remaining);
		progressContainer = (LinearLayout) this.findViewById(R.id.ll_drive_prepare_container);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLightTheme = sharedPrefs.getBoolean("LightTheme", false);

		updateBackground(isLightTheme);
		// The checks run in this order, so video takes precedence over slideshow, and slideshow
		// over synced slideshow. The codes are 1 audio, 2 video, 3 image, and 4 audio with
		// synchronised artwork.
		if (videoMode) {

			//Video.
			mediaMode = 2;

		} else if (slideshowMode) {

			//Image.
			mediaMode = 3;

		} else if (syncedSlideshowMode) {

			//Audio with synchronised artwork.
			mediaMode = 4;

		} else {

			//Audio.
			mediaMode = 1;
		}

		//Load the list of media elements to be fetched from Google Drive.
		if (!playlistMode) {

			soundFilePath = getIntent().getStringExtra("SOUNDFILEPATH");
			mediaCount = 1;

		} else {

			// This count must equal the number of fragments created below. In mode 4 an item adds
			// one for each of its audio and artwork fields that holds a Drive link, so an item can
			// count twice.
			mediaCount = loadMediaList(mediaMode);
		}

		// The pending count starts at the number of files to fetch. It is set before the watcher
		// is attached, so this initial value does not trigger a launch.
		remainingView.setText(((Integer) mediaCount).toString());
		remainingView.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
		   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) {

		       // The pending count shown here is the completion signal: every fetched file lowers
		       // it by one, whether it succeeded or failed, and reaching zero launches the player
		       // exactly once and closes this screen.
		       if (Integer.parseInt(s.toString()) == 0) {

		    	   //We have fetched all the media from Google Drive, so now kick off the display or playback.
		    	   Intent intent;
		    	   if (slideshowMode) {

		    		   intent = new Intent(DrivePrototypes_PrepareMedia.this, SlideshowActivity.class);
		    		   intent.putExtra("LISTTITLE", itemTitle);

		    	   } else {

		    		   intent = new Intent(DrivePrototypes_PrepareMedia.this, MMPlayAudioActivity.class);

		    		   intent.putExtra("ITEMTITLE", itemTitle);
		    		   intent.putExtra("PLAYLISTMODE", playlistMode);
		    		   intent.putExtra("ROWID", rowId);
		    		   intent.putExtra("SYNCEDSLIDESHOWMODE", syncedSlideshowMode);
		    		   intent.putExtra("VIDEOMODE", videoMode);
		    	   }

		    	   intent.putExtra("DISPLAYNOTES", displayNotes);

		    	   //If this is not a playlist, pass on the single file name and its cached path.
		    	   if (playlistMode == false) {

		    		   intent.putExtra("AUDIOFILENAME", audioFileName);
		    		   intent.putExtra("SOUNDFILEPATH", soundFilePath);
		    	   }

		    	   startActivity(intent);
				   overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				   finish();
		       }
		    }
		});

		fragmentManager = getSupportFragmentManager();

		//Create some fragments to start fetching the various media items which will ultimately
		//be pushed into the best available media player. All the fragments will be displayed
		//vertically in the layout for this file.
		if (playlistMode) {

			//The items to fetch were collected by loadMediaList(); each fragment fetches one
			//Google Drive file and has a corresponding task that does the work.
			for (ListItem thisItem : selectedItems) {

				//Pick the Drive reference field that matches the media mode.
				Bundle bundle;
				String dictionaryDriveIdString = "";
				String dictionaryDriveIdStringOptional = "";

				// The field read for each mode must match the field loadMediaList checked.
				// Otherwise the number of fragments will differ from the pending count.
				if (mediaMode == 3) {

					dictionaryDriveIdString = DialogUtils.driveIdFor(thisItem.getCategory());

				} else if (mediaMode == 1) {

					dictionaryDriveIdString = DialogUtils.driveIdFor(thisItem.getReference());
				} else if (mediaMode == 2) {

					dictionaryDriveIdString = DialogUtils.driveIdFor(thisItem.getAuthor());

					//Synced slideshow means slideshow synchronised to audio, so we fetch both the audio
					//track and its associated artwork.
				} else if (mediaMode == 4) {

					dictionaryDriveIdString = DialogUtils.driveIdFor(thisItem.getReference());
					dictionaryDriveIdStringOptional = DialogUtils.driveIdFor(thisItem.getCategory());
				}

				MediaDownloadFragment f;
				if (dictionaryDriveIdString != null && dictionaryDriveIdString.equals("") == false) {

					f = new MediaDownloadFragment();
					bundle = new Bundle();

					//Fragment uses this data to identify which track on the list should be updated with the
					//Google Drive data as identified by the drive ID above.
					bundle.putString("DRIVEIDTOPROCESS", dictionaryDriveIdString);
					bundle.putInt("ITEMID", thisItem.getId());

					// Mode 4 fetches its audio part as plain audio (type 1). Its artwork is
					// started separately below as type 3.
					if (mediaMode == 1
							|| mediaMode == 4) {

						//Audio.
						bundle.putInt("CURRENTMEDIATYPE", 1);

					} else if (mediaMode == 3) {

						//Image.
						bundle.putInt("CURRENTMEDIATYPE", 3);

					} else if (mediaMode == 2) {

						//Video.
						bundle.putInt("CURRENTMEDIATYPE", 2);
					}

					f.setArguments(bundle);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.ll_frag_container, f);
					transaction.commit();
				}

				//This will trigger a new fragment downloading and cacheing the corresponding
				//artwork associated with each audio track for the synced slideshow case.
				MediaDownloadFragment mediaDownloadFragment;
				// This is set only in mode 4. The artwork fragment reuses the same ITEMID, so both
				// downloads update the same list item, each in its own field.
				if (dictionaryDriveIdStringOptional != null && dictionaryDriveIdStringOptional.equals("") == false) {

					mediaDownloadFragment = new MediaDownloadFragment();
					bundle = new Bundle();

					//Fragment uses this data to identify which track on the list should be updated with the
					//Google Drive data as identified by the drive ID above.
					bundle.putString("DRIVEIDTOPROCESS", dictionaryDriveIdStringOptional);
					bundle.putInt("ITEMID", thisItem.getId());
					//Image.
					bundle.putInt("CURRENTMEDIATYPE", 3);

					mediaDownloadFragment.setArguments(bundle);
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.add(R.id.ll_frag_container, mediaDownloadFragment);
					transaction.commit();
				}
			}

		} else {

			//In this case we simply launch a single fragment to fetch the single media file.
			MediaDownloadFragment f = new MediaDownloadFragment();
			Bundle bundle = new Bundle();

			bundle.putString("DRIVEIDTOPROCESS", DialogUtils.driveIdFor(soundFilePath));
			bundle.putInt("ITEMID", rowId);

			f.setArguments(bundle);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Unlike the playlist path, this replaces any fragment in the container, and no media
			// type is passed, so the task's extension comes from the bundle default.
			transaction.replace(R.id.ll_frag_container, f);
			transaction.commit();
		}
	}

	//Collects the items whose media fields relevant to the media type hold Drive references
	//and returns the number of files to fetch.
	private int loadMediaList(int mediaType) {

		int fieldCount = 0;
		if (slideshowMode) {

			//Get the display items of this slideshow.
			ListSession itemProvider = ListSession.getInstance();
			List<ListItem> displayItems = itemProvider.getDisplayItems();
			fieldCount = 0;
			for (ListItem thisItem : displayItems) {

				String imageFileName = thisItem.getCategory();

			    	//If this item has a media field, proceed to fetch its content from Google Drive.
				if (imageFileName != null
						&& imageFileName.equals("") == false
						&& DialogUtils.isDriveId(imageFileName) == true) {

					selectedItems.add(thisItem);
					fieldCount++;
				}
			}

		} else {

			//Get the audio tracks of this playlist.
			AppContextProvider itemProvider = AppContextProvider.getInstance();
			List<ListItem> audioTracks = itemProvider.getAudioTracks();
		    fieldCount = 0;

			for (ListItem thisItem : audioTracks) {

				// In this branch, mode 3 selects no field, so slideshow items are only gathered
				// through the slideshowMode branch above.
				if (mediaType == 4) {

					String audioFileName = thisItem.getReference();
					boolean audioFileHasCorrectDriveFormat = false;
					if (audioFileName != null
							&& audioFileName.equals("") == false
							&& DialogUtils.isDriveId(audioFileName) == true) {

						audioFileHasCorrectDriveFormat = true;
					}

					String imageFileName = thisItem.getCategory();
					boolean imageFileHasCorrectDriveFormat = false;

					if (imageFileName != null
							&& imageFileName.equals("") == false
							&& DialogUtils.isDriveId(imageFileName) == true) {

						imageFileHasCorrectDriveFormat = true;
					}

					//The standard case and allow for cases where one item is in the right format and the other is not. In
					//the latter event we will download the item we can and ignore the other.
					if (audioFileHasCorrectDriveFormat || imageFileHasCorrectDriveFormat) {

						selectedItems.add(thisItem);
						if(audioFileHasCorrectDriveFormat) {

							fieldCount++;
						}

						if(imageFileHasCorrectDriveFormat) {

							fieldCount++;
						}
					}

				} else {

					//Include only the media field that we are interested in fetching at this time.
					String driveID = "";
					if (mediaType == 1) {

						driveID = thisItem.getReference();

					} else if (mediaType == 2) {

						driveID = thisItem.getAuthor();
					}

			    	//If this item has a media field, proceed to fetch its content from Google Drive.
					if (driveID != null
							&& driveID.equals("") == false
							&& DialogUtils.isDriveId(driveID) == true) {

						selectedItems.add(thisItem);
						fieldCount++;
					}
				}
			}
		}

		return(fieldCount);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		default: {

			break;
		}
		}
	}

	@Override
    protected void onSaveInstanceState (Bundle outState) {

		super.onSaveInstanceState(outState);

	}

	//Paints the background gradient for the current theme.
    private void updateBackground(boolean isLightTheme) {
    	int colourStart;
    	int colourStop;
    	boolean halfScreenGradient = false;
   	    GradientDrawable colourDrawable;

	    colourStart = ClstColors.readStoredColor(this, 1, false, isLightTheme);
	    colourStop = ClstColors.readStoredColor(this, 1, true, isLightTheme);

	    colourDrawable = ClstColors.createGradient(colourStart, colourStop,
	    		halfScreenGradient, GradientDrawable.Orientation.TOP_BOTTOM);

       	progressContainer.setBackgroundDrawable(colourDrawable);
    }

	//Media download fragment attaches to the DrivePrototypes_PrepareMedia activity to fetch artwork and audio
	//files to populate a playlist.
	public static class MediaDownloadFragment extends Fragment implements ConnectionCallbacks, OnConnectionFailedListener {

		private TextView connectingText;
		private ProgressBar connectingProgress;
		private ProgressBar uploadProgress;
		private LinearLayout progressLayout;
		private TextView downloadingText;
		DriveId driveId;
		String driveIdString = "";
		DriveFile driveFile;
		private GoogleApiClient apiClient;
		private String driveTitle = "";

		//Size and modified time of this fragment's own file, read by its download task.
		private long fileSize = 0;
		private long modifiedTime = 0;

		//Set once this fragment's item has started downloading or has been counted as done.
		private boolean itemHandled = false;

		//The ID of the media object we are fetching, media type is the type of artwork used to derive
		//the file extension when saving to the cache.
		private int itemId;
		private int mediaType;

		//The activity the fragment is attached to, whose views and media list it updates.
		private DrivePrototypes_PrepareMedia host;

		@Override
		public void onAttach(Context context) {

			super.onAttach(context);
			host = (DrivePrototypes_PrepareMedia) context;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Bundle bundle = getArguments();
			driveIdString = bundle.getString("DRIVEIDTOPROCESS");
			itemId = bundle.getInt("ITEMID");
			mediaType = bundle.getInt("CURRENTMEDIATYPE");

			super.onCreate(savedInstanceState);
			View rootView = inflater.inflate(R.layout.activity_drive_prepare_media_frag, container, false);

			connectingText = (TextView) rootView.findViewById(R.id.tv_connecting);
			connectingProgress = (ProgressBar) rootView.findViewById(R.id.pb_connecting);
			uploadProgress = (ProgressBar) rootView.findViewById(R.id.pb_uploading);
			// Progress runs on a 0 to 1000 scale: 100 marks connection, and 1000 marks completion.
			uploadProgress.setMax(1000);
			progressLayout = (LinearLayout) rootView.findViewById(R.id.ll_progress);
			downloadingText = (TextView) rootView.findViewById(R.id.tv_downloading);
			downloadingText.setText(getResources().getString(R.string.google_drive_prepare_getting));

			return rootView;
		}

		@Override
		public void onResume() {

			super.onResume();

			// Create the API client and bind it to an instance variable.
			// We use this instance as the callback for connection and connection failures.
			// Since no account name is passed, the user is prompted to choose.
			if (apiClient == null) {

				apiClient = new GoogleApiClient.Builder(host.getApplicationContext())
		        .addApi(Drive.API)
		        .addScope(Drive.SCOPE_FILE)
		        .addScope(Drive.SCOPE_APPFOLDER)
		        .addConnectionCallbacks(this)
		        .addOnConnectionFailedListener(this)
		        .build();
			}

			// Connect the client.
			showConnecting();
			apiClient.connect ();
		}

		//This callback is invoked when the Drive API client successfully connects.
		@Override
		public void onConnected(Bundle connectionHint) {

			AppPrefs.getInstance();

	        //Get the drive ID of the specific drive file used by the player.
	        DriveId requestedId = DriveId.decodeFromString(driveIdString);

	        //A folder has no content to download, so only its metadata is requested.
	        boolean folderIdEncountered = (requestedId.getResourceType() == 1);
	        if (folderIdEncountered == false){

	            driveFile = requestedId.asDriveFile();

	            //Fetch the metadata; the download is started from its callback.
	            driveFile.getMetadata(getApiClient()).setResultCallback(metadataCallback);

	        } else {

	            requestedId.asDriveResource().getMetadata(getApiClient()).setResultCallback(metadataCallback);
	        }

			showConnected();
		}

		//Show that connection to Google Drive is in progress.
		private void showConnecting() {

			connectingText.setVisibility(View.VISIBLE);
			connectingText.setText(getResources().getString(R.string.google_drive_general_connecting));
			connectingProgress.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
		}

		//Show that connection to Google Drive has been established.
		private void showConnected() {

			connectingText.setVisibility(View.VISIBLE);
			connectingText.setText(getResources().getString(R.string.google_drive_connected));
			connectingProgress.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}

		//Show the name of the item being downloaded.
		private void showStatus(String itemToDownload) {

			connectingText.setVisibility(View.VISIBLE);
			connectingText.setText(itemToDownload);
		}

		//Show that connection to Google Drive is lost.
		private void showDisconnected() {

			connectingText.setVisibility(View.VISIBLE);
			connectingText.setText(getResources().getString(R.string.google_drive_disconnected));
			connectingProgress.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		}

		//Display failed to connect message.
		private void showConnectionFailed() {

			connectingText.setVisibility(View.VISIBLE);
			connectingText.setText(getResources().getString(R.string.google_drive_connection_failed));
			connectingProgress.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		}

		//Handles resolution callbacks. This is typically where the user has authenticated with our client,
		//so get back and into the main flow again ASAP.
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);

		    switch (requestCode) {

		        // Request code 1 matches the one passed to startResolutionForResult in
		        // onConnectionFailed. The client reconnects only when the user completed the
		        // resolution.
		        case 1: {

		            if (resultCode == FragmentActivity.RESULT_OK) {
		            	showConnecting();
		            	apiClient.connect();
		            }

		            break;
		        }
		    }
		}

		@Override
		public void onPause() {

			//Disconnected from Google Drive.
			if (apiClient != null) {
				// The client is disconnected only if it was ever built.
				apiClient.disconnect();
			}

			super.onPause();
		}

		//Implementation of the interface class method functions.
		@Override
		public void onConnectionSuspended(int cause) {

			showDisconnected();
	        Log.i("TestFragment", "GoogleApiClient connection suspended");
	    }

		//Called typically when the app is not yet authorized, and authorization dialog is displayed to the user.
		@Override
		public void onConnectionFailed(ConnectionResult result) {

	        Log.i("TestFragment", "GoogleApiClient connection failed: " + result.toString());
	        showConnectionFailed();
	        // With no resolution available, a Play Services error dialog is shown, and no retry is
	        // made from here.
	        if (!result.hasResolution()) {

	            //Show an appropriate dialog with the error retrieved from the play services manager.
	            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), host, 0);
	            if (errorDialog != null) {
	            	errorDialog.show();
	            }
	            return;
	        }

	        //The failure has a resolution. Resolve it.
	        try {

	            result.startResolutionForResult(host, 1);

	        } catch (IntentSender.SendIntentException e) {

	            Log.e("TestFragment", "Exception while starting resolution activity", e);
	        }
	    }

	    public void showToast(final String toast) {
	    	DialogUtils.showLongToast(host.getApplicationContext(), toast);
	    }

	    public GoogleApiClient getApiClient() {
	    	return apiClient;
	    }

	    final private ResultCallback<DriveResource.MetadataResult> metadataCallback =
	    		new ResultCallback<DriveResource.MetadataResult>() {

		    @Override
		    public void onResult(DriveResource.MetadataResult result) {

		        //A reconnection must not start this item again or count it twice.
		        if (itemHandled) {
		            return;
		        }

		        if(result.getStatus().isSuccess() == false){

		        	//The asynchronous callback failed to execute.
		        	showToast(getResources().getString(R.string.google_drive_file_not_found_error));
		        	itemHandled = true;
		        	host.remainingView.setText(((Integer) (Integer.parseInt(host.remainingView.getText().toString()) - 1)).toString());
		            return;
		        }

		        Metadata metadata = result.getMetadata();
		        if (metadata == null){

	            	//The meta-data is null which means this task needs to be abandoned.
	            	itemHandled = true;
	            	host.remainingView.setText(((Integer) (Integer.parseInt(host.remainingView.getText().toString()) - 1)).toString());
	                return;

		        } else {

	                //Grab the Drive ID, which names the cached file.
	                driveId = metadata.getDriveId();
	                driveTitle = metadata.getTitle();

	    			//Show which item we are downloading.
                	showStatus(driveTitle);
	                // driveFile is set only for non-folder IDs in onConnected, so folder metadata
	                // never starts a download.
	                if(driveFile != null){

	                	fileSize = metadata.getFileSize();
	                	modifiedTime = metadata.getModifiedDate().getTime();

	                	//Start downloading the playlist item.
		                // Match up the Drive ID meta-data with the actual item so we can display a sensible accompanying name.
		    			ListItem thisMatchingDisplayItem = null;
		                // In playlist mode the download starts only when an item with this
		                // fragment's itemId is found. Its detail is set to the Drive title for
		                // display.
		                if (host.playlistMode) {

						    for (ListItem testItem: host.selectedItems) {

							    if (testItem.getId() == itemId) {

							    	thisMatchingDisplayItem = testItem;
							    	thisMatchingDisplayItem.setDetail(driveTitle);
							    	break;
							    }
						    }

						} else {

							// In single-file mode the Drive title becomes the file name passed to
							// the player.
							host.audioFileName = driveTitle;
						}

		                if (host.playlistMode == false ||
		                		thisMatchingDisplayItem != null) {

						    itemHandled = true;
						    new DownloadTask(host, downloadingText, mediaType)
						    	.execute(new ListItem[]{thisMatchingDisplayItem});
					    }
	                }
		        }
		    }
		};

	    //Downloads a file from Drive into the local cache.
	    public class DownloadTask extends ContextAsyncTask<ListItem, Integer, Boolean> {

	    	ListItem mediaItem;
			TextView statusText;
			int currentMediaType;
			String extension = "";

			public DownloadTask(Context context, TextView txView, int mediaType) {

				super(context);

				statusText= txView;
	            currentMediaType = mediaType;

	            switch (currentMediaType) {

		    		//Audio.
		    		case 1: {

		    			extension = host.getResources().getString(R.string.google_drive_cache_audio_extension);
		    			break;
		    		}

		    		//Image.
		    		case 3: {

		    			extension = host.getResources().getString(R.string.google_drive_cache_image_extension);
		    			break;
		    		}

		    		//Video.
		    		case 2: {

		    			extension = host.getResources().getString(R.string.google_drive_cache_video_extension);
		    			break;
		    		}
	            }
			}

			String localPath;
			long lastModified;
			File downloadFile;

	        @Override
	        protected Boolean runInBackground(ListItem... items) {

	        	mediaItem = items[0];

	        	//Show the initial progress.
	        	publishProgress(100);

	            //Drive ID is more or less a random string so that should ensure filename uniqueness.
	            localPath = Environment.getExternalStorageDirectory() + "//" +
	            		getResources().getString(R.string.mabui_file_directory) + "//" +
	            		getResources().getString(R.string.mabui_general_file_directory) + "//" +
	            		driveId.getResourceId();

	            localPath += "." + extension;

	            //Check whether the file has been downloaded previously.
            	downloadFile = new File(localPath);
	        	//Check whether a file needs downloading or not, if it has changed remotely we should always refetch it.
            	boolean fileExists = downloadFile.exists();
            	boolean needToDownload = true;
            	if (fileExists) {

            		lastModified = downloadFile.lastModified();
            		// A cached file whose timestamp is the same as or newer than the Drive
            		// modified time is treated as current, and the download is skipped. This
            		// relies on the metadata callback having set modifiedTime before the task
            		// runs.
            		if (lastModified > modifiedTime ||
            				lastModified  == modifiedTime ) {

                    	needToDownload = false;
            		}
            	}

            	//If no need to download, the cached version is the most up to date version of the file.
            	if (!needToDownload) {

            		// Returning true here lets onPostExecute register the cached path and lower
            		// the pending count as for a fresh download.
            		return(true);
            	}

	            // Open the file contents, blocking until they are ready.
	            DriveApi.DriveContentsResult result =
	                        driveFile.open(getApiClient(),
	                        		DriveFile.MODE_READ_ONLY, null).await();
	            if (!result.getStatus().isSuccess()) {

	            	//Failed to open the file.

	                return(false);
	            }

	            //Fetch the contents and write them to the SD card.
	            OutputStream outputStream = null;
	            InputStream input = null;
	            try {

	            	//Refresh the file content.
				    outputStream = new FileOutputStream(downloadFile);

		            //Download the file's raw bytes.
		            input = result.getDriveContents().getInputStream();
		            // The output file has already been created at this point, so it is closed
		            // before returning failure.
		            if (input == null) {

		            	outputStream.close();
		            	return(false);
		            }

		            int bufferLength = 8192;
		            byte [] bytes = new byte [bufferLength];
		            long count;

		            // With the 8192-byte buffer, numVals is the number of full buffers in the
		            // file, capped at Integer.MAX_VALUE. For example, a 90,000 byte file gives 10
		            // steps.
		            long maxValue = (fileSize / bytes.length);
		        	int numVals = maxValue > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxValue;

		        	//Keep progress bar values in range 100 to 1000, with initial value representing the slight delay
		        	//caused by establishing the Google Drive connection etc. By keeping the initial value well
		        	//above zero the progress bar display appears more positive to the user.
		        	int initialValue = 100;
		        	int maxValueToUse = 1000 - initialValue;
		        	//Files smaller than one buffer give no intermediate progress steps.
		        	int increment = numVals > 0 ? maxValueToUse / numVals : 0;
		        	int count1 = 0;
		        	int progressCount = initialValue;

		        	while((count = input.read(bytes)) > 0) {

				        outputStream.write(bytes,0, (int) count);
				        count1++;
				        // Reads beyond numVals, such as the final partial buffer or a file larger
				        // than its metadata says, write data but publish no progress, so the bar
				        // never passes 1000.
				        if (count1 <= numVals) {

				        	progressCount += increment;

				        	//Values of 1000 will represent the end of the progress bar, ie 100%.
				        	publishProgress (progressCount);
				        }
					}

		        	//Done, so close down objects and carry on.
		        	input.close();
		        	outputStream.close();

		        } catch (IOException e) {

		            Log.e("TestFragment", "IOException while appending to the output stream", e);
		            return(false);
		        } finally {

		            try {
		            	if (input != null) input.close();
		            	if (outputStream != null) outputStream.close();
		            } catch (IOException e) {
		            	Log.e("TestFragment", "IOException while closing the streams", e);
		            }
		        }

	            return(true);
	        }

	        @Override
	        protected void onPostExecute(Boolean result) {

	        	String resultString;
	        	if (result == false) {

	        		downloadingText.setText(getResources().getString(R.string.google_drive_download_failed));

					//A failed item still counts as done, and the progress bar is reset.
	        		host.remainingView.setText(((Integer) (Integer.parseInt(host.remainingView.getText().toString()) - 1)).toString());
	            	publishProgress (0);
	            	return;

	        	} else {

	        		if (downloadFile.exists()) {

		        		// This repeats the comparison from runInBackground on the same
		        		// lastModified value, so it reports whether the cached copy was reused or
		        		// replaced.
		        		if (lastModified > modifiedTime ||
	            				lastModified  == modifiedTime )  {

		        			//File wasn't downloaded because the cached copy is up to date.
	    	        		resultString = getResources().getString(R.string.google_drive_prepare_cache_up_to_date);
		        		} else {

		        			//The cached copy was older, so the latest version has been fetched.
		        			resultString = getResources().getString(R.string.google_drive_prepare_latest_file_cached);
	        			}

	        		} else {

		        		resultString =getResources().getString(R.string.google_drive_prepare_new_file_cached);
	        		}

	        		downloadingText.setText(resultString);
	        	}

	        	//In playlist mode, register the path of the cached file in the field of the item
	        	//that matches the media type.
	        	if (host.playlistMode) {

	        		// The media type decides which field receives the cached path: audio goes to
	        		// name, image to alias, video to full name. This is why the two mode 4
	        		// downloads for one item do not overwrite each other.
	        		switch (currentMediaType) {

		        		//Audio.
		        		case 1: {

		        			mediaItem.setName(localPath);
		        			break;
		        		}

		        		//Image.
		        		case 3: {

							mediaItem.setAlias(localPath);
		        			break;
		        		}

		        		//Video.
		        		case 2: {

		        			mediaItem.setFullName(localPath);
		        			break;
		        		}
	        		}

	        	} else {

	        		//Make a note of the path in the member variable; it is passed on to the player.
	        		host.soundFilePath = localPath;
	        	}

        		//Mark the item as complete by reducing the number of items pending count.
	        	host.remainingView.setText(((Integer) (Integer.parseInt(host.remainingView.getText().toString()) - 1)).toString());
	        	publishProgress (1000);
	        }

	        @Override
	        protected void onProgressUpdate(Integer... progress) {

	            uploadProgress.setProgress(progress[0]);
	        }
	    }
	}
}
