package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.lang.ref.WeakReference;

public class FolderSelectFragment extends Fragment {

	int mediaType = -1;
	
	private TextView showMeText;
	
	private boolean pendingPaste = false;
	private String lastSelectedId = ""; // id of the last folder that was found
	
    private String folderName = "";
    
    TextView folderNameText;
    
    private EditText folderIdEdit;
    
    private ImageButton startDriveButton;
    
    LinearLayout instructionsLayout;
    
    private ImageButton pasteButton;
    
    
	public String getFolderName() {
		return folderName;
	}
	
	public void setFolderName(String name) {
		this.folderName = name;
	}

	// creates the fragment for the given media type
	public static FolderSelectFragment newInstance(int mediaType) {
		FolderSelectFragment fragment = new FolderSelectFragment();
		Bundle args = new Bundle();
		args.putInt("T", mediaType);
		// The media type travels in the arguments bundle under "T" so it survives the fragment
		// being recreated; onCreate(Bundle) reads it back.
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	setRetainInstance(true);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mediaType = getArguments().getInt("T"); // T for "type"
		}
		// restore the pending paste state
		if (savedInstanceState != null) {
			// Defaults to true when the key is absent, so a restored state without it still checks
			// the clipboard on the next resume.
			pendingPaste = savedInstanceState.getBoolean("mGetting", true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.mab_drive_folder_select_fragment, container,
				false);
		
		folderIdEdit = (EditText) view.findViewById(R.id.et_drive_fldr_manual_id);
		
		// the button toggles whether the folder id can be edited
		ImageButton button = (ImageButton) view.findViewById(R.id.btn_enable_edittext);
		button.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) {
	        	  folderIdEdit.setEnabled(!folderIdEdit.isEnabled());
	          }
		});
		
		// heading text depends on the media type
        TextView headingTV = (TextView) view.findViewById(R.id.tv_sel_frag_heading);
        headingTV.setText(getHeadingText());
        
        // optional help
    	// get references to show me link and the instructions
        showMeText = (TextView) view.findViewById(R.id.tv_sel_frag_show_me);
        instructionsLayout = (LinearLayout) view.findViewById(R.id.ll_sel_frag_instruct);
        
        // On click, show the help video
        Button showYouTubeBtn = (Button) view.findViewById(R.id.btn_show_video);
        showYouTubeBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View view) {
            	Intent youTubeIntent = new Intent(getActivity(), MabActivityYouTube.class);
            	youTubeIntent.putExtra("EX_YT_ID", "l3qQ7um9NrE");
            	startActivity(youTubeIntent);
            }
        });
        
        // toggle the instructions
        showMeText.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		instructionsLayout.setVisibility((instructionsLayout.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE));
        	}
        });

        folderNameText = (TextView) view.findViewById(R.id.tv_drive_fldr_name);
        
        // Restore our title on a rotation
        if (savedInstanceState != null) {
        	// The title is restored from saved state here because the view is rebuilt after a
        	// rotation and the label would otherwise be blank.
        	setFolderName(savedInstanceState.getString("folderName"));
        	folderNameText.setText(buildFolderLabel(getFolderName()));
        }
        
        // paste button
        pasteButton = (ImageButton) view.findViewById(R.id.ib_drive_fldr_paste);
        
        // open button
        startDriveButton = (ImageButton) view.findViewById(R.id.ib_start_gdrive_app);
        
        // set handlers
        pasteButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View buttonView) {
        		String uri = AppUtils.getClipboardText();
        		// An empty clipboard or an unbuilt view does nothing; only a non-empty extracted
        		// id is saved and looked up.
        		if (!uri.equals("") && folderIdEdit!=null) {
        			// can we get a folder id out of the paste?
        			String folderId = AppUtils.extractDriveId(uri);
        			if (folderId != null && !folderId.equals("")) {
        				folderIdEdit.setText(folderId);
    					AppUtils.saveFolderId(mediaType, folderId);
        				lookupFolder(folderId);
        			}
        		}
        	}
        });

        startDriveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View buttonView) {
        		// Marks that the user left for the Drive app, so onResume() checks the clipboard for a
        		// copied link when the fragment resumes.
        		pendingPaste = true;
        		AppUtils.openDriveApp(getActivity());
        	}
        });
        
		// If we already have a folder id stored, fetch its folder name
		lookupFolder(AppUtils.getFolderId(mediaType));
		
		return view;
	}
	
	private String getHeadingText() {
        // An unlisted media type leaves the id at 0, and getString(0) then fails, so every type
        // this fragment is made for needs a case here.
        int stringId = 0;
        switch (mediaType) {
        case 2:
        	stringId = R.string.google_drive_select_image_folder_text;
        	break;
        case 3:
        	stringId = R.string.google_drive_select_video_folder_text;
        	break;
        case 1:
        	stringId = R.string.google_drive_select_audio_folder_text;
        	break;
        case 14:
        	stringId = R.string.google_drive_select_pdf_folder_text;
        	break;
        case 15:	
        	stringId = R.string.google_drive_select_folder_text;
        	break;
        }
        return getResources().getString(stringId);		
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved with the same keys that onCreate(Bundle) and the view setup read back.
		outState.putBoolean("mGetting", pendingPaste);
		outState.putString("folderName", getFolderName());
	}

	/**
	 * lastSelectedId changes only once a lookup confirms a folder; the error paths use it to
	 * restore or clear the field.
	 */
	void updateSelectedFolder(String folderName, String folderId) {
        setFolderName(folderName);
		folderNameText.setText(buildFolderLabel(folderName));
		lastSelectedId = folderId;
	}

	void lookupFolder(String folderId) {
		// Null or empty ids are ignored, so no lookup task starts for them.
		if (folderId != null && !folderId.equals("")) {
			folderIdEdit.setText(folderId);
			// get the folder name and put in the view
	    	new FolderLookupTask(this).execute(folderId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pendingPaste) {
			String uri = AppUtils.getClipboardText();
			if (!uri.equals("")) {
				// can we get a folder id out of the paste?
				String folderId = AppUtils.extractDriveId(uri);
				// Skips the id already selected, so returning without copying a new link does not
				// repeat the lookup.
				if (folderId != null && !folderId.equals("") && !folderId.equals(lastSelectedId)) {
					lookupFolder(folderId);
				}
			}
			// Cleared whether or not a usable id was found, so the clipboard is checked only once
			// per trip to the Drive app.
			pendingPaste = false;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Type 15 is never written back on detach; the other types save whatever is in the edit
		// field, even if empty.
		if (mediaType!=15)
			saveSelection();
	}
	
	void saveSelection() {
			AppUtils.saveFolderId(mediaType, folderIdEdit.getText().toString());
	}

	private static class FolderLookupTask extends AsyncTask<String,Void,com.google.api.services.drive.model.File> {

		private String lastFolderId = "";
		/**
		 * Weak reference so a slow lookup does not keep a destroyed fragment alive.
		 */
		private WeakReference<FolderSelectFragment> ownerRef;

		FolderLookupTask(FolderSelectFragment owner) {
			ownerRef = new WeakReference<FolderSelectFragment>(owner);
		}

		protected com.google.api.services.drive.model.File doInBackground(String... params) {
			return lookup(params);
		}
		
		protected com.google.api.services.drive.model.File lookup(String... params) {
			CloudLibrary gdh = new CloudLibrary();
			lastFolderId = params[0];
			try {
				// Any failure yields null, which showLookupResult treats as a download error.
				return gdh.fetchDriveFileInfo(lastFolderId);
			}
			catch (Exception e) {
				return null;
			}
		}

	    // doInBackground returns this, so this runs on the UI thread
	    @Override
	    protected void onPostExecute(com.google.api.services.drive.model.File result) {
	        showLookupResult(result);
	    }
	    
		protected void showLookupResult(com.google.api.services.drive.model.File result) {
			super.onPostExecute(result);
			com.google.api.services.drive.model.File folder = result;
			boolean isFolder = false;
			FolderSelectFragment fragment = ownerRef.get();

			if (folder != null) {
				// Only this MIME type counts as a folder; any other file gets the not-a-folder
				// dialog.
				isFolder = folder.getMimeType().equals("application/vnd.google-apps.folder");
				// the fragment may be gone by the time the lookup finishes
				if (fragment!=null && fragment.getActivity()!=null && !fragment.getActivity().isFinishing()) {
					if (isFolder)
						fragment.updateSelectedFolder(folder.getTitle(), lastFolderId);
					else 
						fragment.showNotFolderError(folder.getTitle(), folder.getMimeType());
				}
			} else if (AppUtils.isFeatureEnabled("14") && (fragment!=null && fragment.getActivity()!=null && !fragment.getActivity().isFinishing())) {
				// The download error is shown only when option "14" is set; otherwise a failed
				// lookup is silent.
				fragment.showDownloadError();
			}
		}
	
	}

	private void showNotFolderError(String fileName, String mimeType) {
		ConfirmDialogBase odd = new ConfirmDialogBase(getString(R.string.mab_sharing_required), getString(R.string.google_drive_not_a_folder) + " " + fileName + " (" + mimeType + ")", null, 0, 0L, false);
		odd.show(getActivity().getSupportFragmentManager(), "SH_APOLOGY");
		// Puts back the id of the last confirmed folder, so the field never keeps an id that is
		// not a folder.
		folderIdEdit.setText(lastSelectedId); // restore the id of the last folder found
	}

	private void showDownloadError() {
		ConfirmDialogBase odd = new ConfirmDialogBase(getString(R.string.mab_sharing_required), getString(R.string.mab_http_gdrive_dl_error), null, 0, 0L, false);
		odd.show(getActivity().getSupportFragmentManager(), "SH_APOLOGY");
		// Clears both the field and the remembered id, so the next paste of the same id is looked
		// up again.
		folderIdEdit.setText("");
		lastSelectedId = "";
	}

	/**
	 * Builds the label shown for the selected folder
	 * @param folderName
	 */
	private String buildFolderLabel(String folderName) {
		// Unknown types fall to the default case and use 0, so getString(0) fails for them as in
		// getHeadingText.
		int selectedStringId = R.string.google_drive_video_folder_selected_text;
		switch(mediaType) {
		case 3: 
			selectedStringId = R.string.google_drive_video_folder_selected_text; 
			break;
		case 2: 
			selectedStringId = R.string.google_drive_image_folder_selected_text;
			break;
		case 1: 
			selectedStringId = R.string.google_drive_audio_folder_selected_text;
			break;
		case 14: 
			selectedStringId = R.string.google_drive_pdf_folder_selected_text;
			break;
		case 15:
			selectedStringId = R.string.google_drive_video_folder_selected_text;
			break;
		default:
			selectedStringId = 0;
			break;
		}
		return getResources().getString(selectedStringId) + ": " + folderName;
	}

	String getEnteredFolderId() {
		return folderIdEdit.getText().toString();
	}

}
