/*
 * Shows a dialog of four buttons built at runtime, one per preview device. Each button's view id
 * is also its device code. Tapping a button passes that code to the registered listener and closes
 * the dialog.
 */
package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

public class DeviceSelectDialog extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Must be set through setDeviceSelectListener before any button is tapped, because onClick
	 * calls it without a check.
	 */
	DeviceSelectListener listener;
	
	@Override
	void initViews() {

	}

	@Override
	boolean saveInput(ListDatabase database) {
		// Always true, as there is no input to save or check; the choice is made by tapping a
		// button.
		return true;
	}

	@Override
	String getMessage2() {
		return null;
	}

	@Override
	int getLayoutId() {
		return R.layout.mab_dialog_select_preview_device;
	}

	@Override
	void bindFields(ListDatabase db, Bundle savedInstanceState) {
		LinearLayout l = (LinearLayout)getContentView().findViewById(R.id.ll_device_list);
		Button phoneButton = new Button(getActivity());
		phoneButton.setText(ArticlePreviewDialog.getDeviceName(0));
		// The view id doubles as the device code, so onClick can read it back with getId.
		phoneButton.setId(0);
		phoneButton.setOnClickListener(this);

		Button fireButton = new Button(getActivity());
		fireButton.setText(ArticlePreviewDialog.getDeviceName(2));
		fireButton.setId(2);
		fireButton.setOnClickListener(this);

		Button tabletButton = new Button(getActivity());
		tabletButton.setText(ArticlePreviewDialog.getDeviceName(1));
		tabletButton.setId(1);
		tabletButton.setOnClickListener(this);
		
		Button googleTVButton = new Button(getActivity());
		googleTVButton.setText(ArticlePreviewDialog.getDeviceName(3));
		googleTVButton.setId(3);
		googleTVButton.setOnClickListener(this);				
		
		// The buttons appear in the order of codes 0, 2, 1, 3, which is not the order of their
		// ids.
		l.addView(phoneButton);
		l.addView(fireButton);
		l.addView(tabletButton);
		l.addView(googleTVButton);		
		

	}

	@Override
	String getDialogTitle() {
		return getString(R.string.mab_article_preview_select_device);
	}

	@Override
	boolean validateInput(ListDatabase database) {
		return true;
	}

	public void setDeviceSelectListener(DeviceSelectListener listener) {
		this.listener = listener;
		
	}

	public interface DeviceSelectListener {
		public void onDeviceSelected(int deviceId);
	}

	@Override
	public void onClick(View v) {
		listener.onDeviceSelected(v.getId());
		dismiss();			 
	}


}
