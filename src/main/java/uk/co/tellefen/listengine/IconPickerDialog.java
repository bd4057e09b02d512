/*
 * Shows a grid of drawables from which the user picks one and returns its resource id and entry
 * name. initDialog binds the views, loads the drawables for propertyType and the current group,
 * and for some types builds a bar of group buttons. onCreateDialog restores or resolves the
 * selection and attaches the grid. It also adds OK and Cancel, plus a Search/Browse toggle.
 * Results go to an explicit IconPickerListener if one was set, else to the target fragment.
 * SearchIconsTask scans every group for entry names containing the search text and swaps the grid
 * adapter.
 */
package uk.co.tellefen.listengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.util.ArrayList;

public class IconPickerDialog extends BaseDialogFragment2 {
    /**
     * When set, this receives the OK and Cancel callbacks in place of the target fragment.
     */
    private IconPickerListener listener;
    private ProgressDialog progressDialog;
	private GridView drawablesGrid;
	private ImageView selectedImageView;
	private TextView selectedNameView;
	private DrawablePickerAdapter drawableAdapter;
	private LinearLayout searchLayout;
	private LinearLayout browseLayout;
	private EditText searchEditText;
	private ImageButton searchButton;
	private LinearLayout groupButtonBar;
	/**
	 * The drawable resource id of the current pick; null or 0 means nothing is chosen yet.
	 */
	private Integer selectedResId;
	private String selectedName = "";
	/**
	 * Index of the shown group, shared by the group buttons, their colouring and
	 * AppUtils.getDrawables.
	 */
	private Integer selectedGroup = 0;
    private ArrayList<IdKeyPair> drawables;
	
	public interface IconPickerListener {
		public void onIconSelected(int drawableId, String qualifiedName, int targetType);
		public void onCancel();
	}
	
	 @Override
     public Dialog onCreateDialog(Bundle savedInstanceState) {
		 super.onCreateDialog(savedInstanceState);
        if(savedInstanceState != null) {
        	selectedResId = savedInstanceState.getInt("SELECTEDRESID");
        	selectedGroup = savedInstanceState.getInt("SELECTEDGROUP");
        } else {
        	// getIdentifier turns the stored drawable name into an id and returns 0 when no
        	// drawable has that name, which the check below skips.
        	selectedResId = getActivity().getResources().getIdentifier((String)arguments.getString("INITIALVALUE"), "drawable", getActivity().getPackageName());
        }
        if(selectedResId != null && selectedResId != 0) {
	        selectedName = getActivity().getResources().getResourceEntryName(selectedResId);
	        selectedNameView.setText(selectedName);
	        selectedImageView.setBackgroundResource(selectedResId);
        }
        drawablesGrid.setAdapter(drawableAdapter);
        drawablesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each grid item is an IdKeyPair whose id is the resource id and whose key is the
				// entry name shown to the user.
				selectedResId = ((IdKeyPair)parent.getAdapter().getItem(position)).getId();
				selectedName = ((IdKeyPair)parent.getAdapter().getItem(position)).getKey();
				selectedNameView.setText(selectedName);
		        selectedImageView.setBackgroundResource(selectedResId);
			}
        	
        });
		dialogBuilder.setTitle(getResources().getString(R.string.mab_general_select_image));
		dialogBuilder.setPositiveButton(
			getResources().getString(R.string.general_ok), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// An explicit listener wins; otherwise the target fragment is cast to
					// IconPickerListener.
					if(listener == null) {
						Fragment f = findTargetFragment();
						if (f != null) {
			    			((IconPickerDialog.IconPickerListener)f).onIconSelected(selectedResId, selectedName, propertyType);
			    		}
					} else {
						listener.onIconSelected(selectedResId, selectedName, propertyType);
					}
				}
			});
		dialogBuilder.setNegativeButton(getResources().getString(R.string.general_cancel), 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener == null) {
						Fragment f = findTargetFragment();
						if (f != null) {
			    			((IconPickerDialog.IconPickerListener)f).onCancel();
			    		}
					} else {
						listener.onCancel();
					}
				}
			});
		if(hasSearchButton()) {
			// The empty handler only creates the button; its real click handler is set on the
			// Button after show().
			dialogBuilder.setNeutralButton(getResources().getString(R.string.general_search), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		}
		Dialog d = dialogBuilder.show();
		// getButton only returns a button once the dialog is shown, which is why this follows
		// show().
		Button b = ((AlertDialog)d).getButton(AlertDialog.BUTTON_NEUTRAL);
		if(hasSearchButton()) {
			// Toggles between the search panel and the group browser
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If the label reads Search, the search panel is shown, the browser is hidden
					// and the label becomes Browse; the next click reverses each step.
					searchEditText.requestFocus();
					String buttonText = ((Button)v).getText().toString();
					searchLayout.setVisibility(buttonText.equals(getResources().getString(R.string.general_search)) ? View.VISIBLE : View.GONE);
					browseLayout.setVisibility(buttonText.equals(getResources().getString(R.string.general_search)) ? View.GONE: View.VISIBLE);
					((Button)v).setText(buttonText.equals(getResources().getString(R.string.general_search)) ? 
							getResources().getString(R.string.general_browse) : getResources().getString(R.string.general_search));
				}
			});
		}
		AppUtils.styleDialog(d);
		return d;
	 }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		outState.putInt("SELECTEDRESID", selectedResId);
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void initDialog() {
		super.initDialog();
		browseLayout = (LinearLayout) dialogView.findViewById(R.id.ll_browse_drawables);
		// The browse panel starts visible only for the types that have group browsing; search
		// always starts hidden.
		browseLayout.setVisibility(hasBrowseLayout() ? View.VISIBLE : View.GONE);
		searchLayout = (LinearLayout) dialogView.findViewById(R.id.ll_search_drawables);
		searchLayout.setVisibility(View.GONE);
		searchEditText = (EditText) dialogView.findViewById(R.id.et_search_drawables);
		searchButton = (ImageButton) dialogView.findViewById(R.id.ib_search_drawables);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchEditText.clearFocus();
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				// A new task is created on each search because an AsyncTask can run only once.
				new SearchIconsTask().execute();
			}
		});
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
			    // The keyboard's search action takes the same path as tapping the search button,
			    // hiding the keyboard and running the task.
			    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			    	searchButton.performClick();
			        return true;
			    }
				return false;
			}
		});
		drawablesGrid = (GridView) dialogView.findViewById(R.id.gv_drawables);
		selectedNameView  = (TextView) dialogView.findViewById(R.id.tv_ma_selected_drawable);
		selectedImageView = (ImageView) dialogView.findViewById(R.id.iv_ma_selected_drawable);
		// The first list comes from selectedGroup, which is 0 on first display.
		drawables = AppUtils.getDrawables(getActivity(), propertyType, selectedGroup);
        drawableAdapter = new DrawablePickerAdapter(getActivity(), drawables);
        if(this.isIconGroupsMode() || this.isScreenIconsMode()) {
	        groupButtonBar = (LinearLayout) dialogView.findViewById(R.id.ll_drawable_group_button_bar);
	        String[] iconGroups = null;
	        // In screen-icons mode the screen groups come first and the general groups follow, so
	        // a button's index is its position in that joined list.
	        if(this.isIconGroupsMode()) {
	        	iconGroups = getResources().getStringArray(R.array.mab_icon_groups);
	        } else if (this.isScreenIconsMode()) {
	        	String[] screenIconGroups = getResources().getStringArray(R.array.mab_screen_icon_groups);
	        	String[] generalIconGroups = getResources().getStringArray(R.array.mab_icon_groups);
	        	iconGroups = ArrayUtils.concat(screenIconGroups, generalIconGroups);
	        }
	        for(int i = 0; i< iconGroups.length; i++) {
	        	Button groupButton = (Button) getActivity().getLayoutInflater().inflate(R.layout.mab_button_bar_button, null);
	        	groupButton.setText(iconGroups[i]);
	        	// The tag holds the group index, read back on click both to load that group and to
	        	// mark it selected.
	        	groupButton.setTag(i);
	        	groupButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A fresh adapter replaces the old one, so the grid shows only the tapped
						// group.
						drawables = AppUtils.getDrawables(getActivity(), propertyType, (Integer) v.getTag());
						drawableAdapter = new DrawablePickerAdapter(getActivity(), drawables);
						drawablesGrid.setAdapter(drawableAdapter);
						selectedGroup = (Integer) v.getTag();
						updateGroupButtonColors();
					}
	        	});
	        	groupButtonBar.addView(groupButton);
	        }
	        // Colours the bar once so the starting group is highlighted before any tap.
	        updateGroupButtonColors();
        }
	}

	private boolean isIconGroupsMode() {
		return propertyType == 50;
	}
	
	private boolean isScreenIconsMode() {
		return propertyType == 36 
				|| propertyType == 60
				|| propertyType == 64
				|| propertyType == 68
				|| propertyType == 72
				|| propertyType == 76;
				
	}
	/**
	 * A Button whose child index equals selectedGroup turns blue and every other Button gray, so
	 * the bar's children must keep the order of the group indices.
	 */
	private void updateGroupButtonColors() {
		int count = groupButtonBar.getChildCount();
    	for (int i = 0; i< count; i++) {
    		if(groupButtonBar.getChildAt(i) instanceof Button) {
    			if(i == selectedGroup) {
    				((Button)groupButtonBar.getChildAt(i)).setTextColor(getResources().getColor(R.color.blue));
    			} else {
    				((Button)groupButtonBar.getChildAt(i)).setTextColor(getResources().getColor(R.color.gray));
    			}
    		}
    	}
	}

	@Override
	public int getRequestCode() {
		return 1;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.mab_dialog_drawable_picker;
	}
	
	public void setListener(IconPickerListener l) {
		this.listener = l;
    	// Setting an activity of this type as listener also calls its launchDefaultIntent straight
    	// away.
    	if (listener instanceof MabDriveRootSherlockActivity) {
			((MabDriveRootSherlockActivity)l).launchDefaultIntent();
		}
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Closes any progress dialog still open from a search, so none outlives the torn-down
	    // view.
	    if (progressDialog != null && progressDialog.isShowing()) {
	    	progressDialog.dismiss();
	        progressDialog = null;
	    }
	}
	
	/**
	 * True for the same seven type codes as hasBrowseLayout, which are the union of the
	 * icon-groups and screen-icons modes.
	 */
	private boolean hasSearchButton() {
		return propertyType == 36
				|| propertyType == 50
				|| propertyType == 60
				|| propertyType == 64
				|| propertyType == 68
				|| propertyType == 72
				|| propertyType == 76
				;
	}
	
	private boolean hasBrowseLayout() {
		return propertyType == 36
				|| propertyType == 50
				|| propertyType == 60
				|| propertyType == 64
				|| propertyType == 68
				|| propertyType == 72
				|| propertyType == 76
				;
	}
	
	private class SearchIconsTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * The search text is read and lowercased when the task object is built on the UI thread,
		 * before it runs in the background.
		 */
		String searchText = searchEditText.getText().toString().toLowerCase();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// An empty search shows no progress dialog, and doInBackground returns at once,
			// leaving drawableAdapter unchanged.
			if(!searchText.equals("")) {
				progressDialog = ProgressDialog.show(getActivity(), 
						"Searching icons", 
						"Please wait a moment...");
			}
		}
		
		protected Void doInBackground(Void... params) {
			if(searchText.equals("") || isCancelled()) {
				return null;
			}
			String[] iconGroups = null;
			if(isIconGroupsMode()) {
				iconGroups = 
						getResources().getStringArray(R.array.mab_icon_groups);
			} else if(isScreenIconsMode()) {
				iconGroups = ArrayUtils.concat(
						getResources().getStringArray(R.array.mab_screen_icon_groups),
						getResources().getStringArray(R.array.mab_icon_groups));
			}
			ArrayList<IdKeyPair> matchingDrawables = new ArrayList<IdKeyPair>();
			// Every group index is searched. Matching is a substring test on the entry name
			// against the lowercased text, so searching "arrow" keeps a key such as "arrow_left".
			// A drawable already collected from an earlier group is not added again.
			for(int i = 0; i< iconGroups.length; i++) {
				ArrayList<IdKeyPair> groupDrawables = AppUtils.getDrawables(getActivity(), propertyType, i);
				for(IdKeyPair drawable: groupDrawables) {
					if(!matchingDrawables.contains(drawable) && drawable.getKey().contains(searchText)) {
						matchingDrawables.add(drawable);
					}
				}
				
			};
			// The adapter is built here but attached to the grid only in onPostExecute on the UI
			// thread.
			drawableAdapter = new DrawablePickerAdapter(getActivity(), matchingDrawables);
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task neither swaps the adapter nor closes the progress dialog.
			if(isCancelled()) {
				return;
			}
			super.onPostExecute(result);
			drawablesGrid.setAdapter(drawableAdapter);
			if (progressDialog != null && progressDialog.isShowing()) {
		    	progressDialog.dismiss();
		        progressDialog = null;
		    }
		}
		
	}
}
