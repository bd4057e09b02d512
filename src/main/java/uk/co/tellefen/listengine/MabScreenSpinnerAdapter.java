package uk.co.tellefen.listengine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.List;

/**
 * Spinner adapter over screens with separate layouts for the closed view and the drop-down list.
 */
public class MabScreenSpinnerAdapter extends ArrayAdapter {
	Context context; 
	int layoutId;    
	int textViewId;
	int dropDownLayoutId;
	int dropDownTextViewId;
	int maxChars = 0;
	private List<MabScreen> screens;

	public MabScreenSpinnerAdapter(Context context, int layoutResourceId, int textViewResourceId, List<MabScreen> screens, int dropDownLayoutResourceId, int dropDownTextViewResourceId, int maxChars) {
		super(context, layoutResourceId, textViewResourceId, screens);
		this.screens = screens;
		this.context = context;
		this.layoutId = layoutResourceId;
		this.textViewId = textViewResourceId;
		this.dropDownTextViewId = dropDownTextViewResourceId;
		this.dropDownLayoutId = dropDownLayoutResourceId;
		this.maxChars = maxChars;
	}

	/*
	* we are overriding the getView method here -
	* this is what defines how each list item will look.
	*/
	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		// assign the view we are converting to a local variable
		View v = convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {

		  LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  // Inflated without a parent, so root layout parameters from the layout file are not
		  // applied.
		  v = inflater.inflate(layoutId, null);

		}

		// i refers to the screen at the current position
		MabScreen i = screens.get(position);

		if (i != null) {

		  TextView tvn = (TextView) v.findViewById(textViewId);
		  String screenName = screens.get(position).getTitle();
		  // Any positive maxChars truncates to 30 characters; the maxChars value itself is not the
		  // limit used.
		  tvn.setText(maxChars > 0 ? AppUtils.truncate(screenName, 30) : screenName);
		}

		return v;

	}
	
	@Override
	public int getCount(){
		return screens.size();
	}

	@Override
	public Object getItem(int position) {
		return getScreen(position);
	}

	public MabScreen getScreen(int position) {
		return screens.get(position);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){

		// assign the view we are converting to a local variable
		View v = convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {

		  LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		  v = inflater.inflate(dropDownLayoutId, null);

		}

		// i refers to the screen at the current position
		MabScreen i = screens.get(position);

		if (i != null) {

		  // The drop-down layout must contain tv_list_row_id, or the setText below throws.
		  TextView tvv = (TextView) v.findViewById(R.id.tv_list_row_id);
		  TextView tvn = (TextView) v.findViewById(dropDownTextViewId);
		  
		  tvn.setText(screens.get(position).getTitle());
		  tvv.setText(String.valueOf(screens.get(position).getScreenId()));
		}

		return v;

	}


	
}
