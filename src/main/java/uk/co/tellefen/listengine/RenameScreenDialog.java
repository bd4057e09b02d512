/*
 * Renames one screen of an app in ListDatabase. The title field is prefilled with the stored
 * title, or with the text typed before the fragment was recreated. appId and screenId come from
 * the two-argument constructor and are carried through the saved-state bundle along with that
 * text. The OK button's handler is replaced after the dialog is shown, so failed validation leaves
 * the dialog open. On success the title is written, then onRenamed is called on the listener found
 * by findListener and on any listener given to setListener. The same layout is inflated in
 * onCreateView when the fragment is embedded, and in onCreateDialog otherwise.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.catalistapp.mab.R;

public class RenameScreenDialog extends androidx.fragment.app.DialogFragment {
	android.widget.EditText titleField;
	long appId;
	long screenId;
	View dialogView;
	boolean titleChanged = false;
	
	public interface RenameListener {
		public void onRenamed();
	};
	
	private RenameListener listener;

	public RenameScreenDialog(long appId, long id){
		this.appId = appId;
		screenId = id;
	}

	public RenameScreenDialog(){
		
	}
	
  @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retains this fragment across configuration changes; appId and screenId are also saved in
        // the bundle so they survive when the fragment is restored after the process is killed.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            // The current field values act as defaults, so a bundle without these keys keeps the
            // constructor's ids.
            appId = savedInstanceState.getLong("APPID", appId);
            screenId = savedInstanceState.getLong("SCREENID", screenId);
        }
	}
  
  @Override public View onCreateView(LayoutInflater localInflater, ViewGroup container, Bundle savedInstanceState)
  {
		// When the fragment is shown as a dialog, its content comes from onCreateDialog instead.
		if (getShowsDialog())
      return super.onCreateView(localInflater, container, savedInstanceState);
		
  	dialogView = localInflater.inflate(R.layout.mab_rename_screen_title_dialog, container, false);
		titleField = (android.widget.EditText)dialogView.findViewById(R.id.et_ma_rename_screen_title);
		return prefillTitleField(localInflater, dialogView, savedInstanceState);
  	
  }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the typed text, so prefillTitleField restores it instead of the stored title.
		outState.putString("NEWNAME", titleField.getText().toString());
		outState.putLong("APPID", appId);
		outState.putLong("SCREENID", screenId);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	  // Get the layout inflater
	  LayoutInflater inflater = getActivity().getLayoutInflater();
	  dialogView = inflater.inflate(R.layout.mab_rename_screen_title_dialog, null);

	  titleField = (android.widget.EditText)dialogView.findViewById(R.id.et_ma_rename_screen_title);

	  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  builder.setTitle(getResources().getString(R.string.mab_rename_screen_dialog_title));
	  // Apply the layout to the view
	  prefillTitleField(inflater, dialogView, savedInstanceState);
	  builder.setView(dialogView);
	  // Add action buttons
	  builder.setPositiveButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int id) {

	             }
	         });
	  builder.setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int id) {
	          
	      }
	  });

	  // getButton returns the buttons only once the dialog is shown, so the listener must be set
	  // after this call.
	  AlertDialog dialog = builder.show();
	  // Overriding the button's own click listener stops the default automatic dismiss, so invalid
	  // input keeps the dialog open.
	  dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
	     @Override
	     public void onClick(View v) {
 				String errMessage = "";
				boolean valid = true;
				String title = titleField.getText().toString();
				ListDatabase db = new ListDatabase(getActivity());
				AppUtils.openDatabase(db, null, null);
				String oldScreenTitle = db.getScreenTitle((int)screenId);
				boolean inUse = db.screenTitleExists(title, appId);
				
					// Checks run in order: a title already in use by another screen, then an empty
					// title, then an unchanged title. For example, with stored title "Home" and
					// typed "Home", inUse is true but the first test fails; the third test catches
					// it instead.
					if (inUse && !title.equals(oldScreenTitle)) {
				  	errMessage = getResources().getString(R.string.mab_new_screen_name_dialog_nameinuse_errmsg);
				  	errorDialog = DialogUtils.showConfirmDialog(errMessage, getActivity(), true, null, false);
				  	valid = false;
				  } else if (title.equals("")) {
				  	errMessage = getResources().getString(R.string.mab_new_name_noname_errmsg);
				  	errorDialog = DialogUtils.showConfirmDialog(errMessage, getActivity(), true, null, false);
				  	valid = false;
				  } else if (title.equals(oldScreenTitle)) {
				  	errMessage = getResources().getString(R.string.mab_new_name_noname_errmsg);
				  	errorDialog = DialogUtils.showConfirmDialog(errMessage, getActivity(), true, null, false);
				  	valid = false;
				  }
					// The database is closed on both paths, because it is opened anew on each
					// click.
					if (valid == false)
						db.closeDatabase();
					else {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
						db.setScreenTitle((int)screenId, title);
						db.closeDatabase();
				  	//Pass back callback to activity
				  	RenameListener l = findListener();
				  	if (l != null)
				  		l.onRenamed();
				  	if (listener != null)
				  		listener.onRenamed();
				  	dismiss();
				  }
	     }
	    });
	  return dialog;
	}
	  	
	  	
  private View prefillTitleField(LayoutInflater inflater, View view, Bundle savedInstanceState) 
  {
  	ListDatabase db = new ListDatabase(getActivity());
  	AppUtils.openDatabase(db, null, null);
  	// The saved typed text takes precedence over the stored title, which is the fallback when
  	// NEWNAME is absent.
  	if (savedInstanceState != null)
  		titleField.setText(savedInstanceState.getString("NEWNAME", db.getScreenTitle((int)screenId)));
  	else
  		titleField.setText(db.getScreenTitle((int)screenId));
  	db.closeDatabase();
  	
  	return view;
  }
  
  @Override
  public void onDestroyView() {
      // Clear the dismiss message so the retained dialog is not dismissed along with its view
      if (getDialog() != null && getRetainInstance()) {
              getDialog().setDismissMessage(null);
      }
      super.onDestroyView();
  }

  @Override
  public void onResume() {
      super.onResume();

	  }
  
  /**
   * Looks first for the fragment under the current fragment tag, then for the activity itself.
   * Returns null if neither implements RenameListener. The host activity must be a
   * MabDriveRootSherlockActivity for the cast to succeed.
   */
  public RenameListener findListener() {
		RenameListener listener = null;
		
			MabDriveRootSherlockActivity parent = ((MabDriveRootSherlockActivity)getActivity());
			if (parent != null)
			{
				androidx.fragment.app.FragmentManager fm = parent.getSupportFragmentManager();
				if (fm != null) {
					androidx.fragment.app.Fragment fragment = fm.findFragmentByTag(AppUtils.getCurrentFragmentTag());
					if (fragment != null && fragment instanceof RenameListener)
						listener = (RenameListener) fragment;
				}
					
				if ((listener == null) && (parent instanceof RenameListener))
					listener = (RenameListener) parent;
			}
		return listener;
	}
  
  public void setListener(RenameListener listener) {
  	this.listener = listener;
  }
  
  /**
   * Holds the most recent validation error dialog, so onDetach can dismiss it when the fragment
   * leaves its activity.
   */
  private AlertDialog errorDialog;
  
  @Override
  public void onDetach() {
  	super.onDetach();
  	
  	if (this.errorDialog != null)
  		errorDialog.dismiss();
  }
  
}
