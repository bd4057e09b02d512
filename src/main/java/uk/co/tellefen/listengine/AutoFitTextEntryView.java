/*
 * An entry view with no list items: it re-applies its display value to its display view, and
 * reports auto-fit text only when that view is an AutoFitText.
 */
package uk.co.tellefen.listengine;

import android.view.View;

import java.util.ArrayList;

public class AutoFitTextEntryView extends BaseEntryView {
	public AutoFitTextEntryView() {
		super();
	}
	@Override
	public ArrayList<String> getItems() {
		return new ArrayList<String>();
	}
	@Override
	public void refreshView() {
		if (displayView!=null){
			applyDisplayValue(displayValue);
		}
	}
	@Override
	boolean hasAutoFitText() {
		return displayView != null && displayView instanceof AutoFitText;
	}
	@Override
	View getContentView(){
		return displayView;
	}
}
