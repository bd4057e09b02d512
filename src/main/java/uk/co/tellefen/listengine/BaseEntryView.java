/*
 * Holds the value that one entry shows and writes it into displayView when that view is a
 * TextView. Subclasses supply displayView, the entry's items, its content view and whether it
 * auto-fits text.
 */
package uk.co.tellefen.listengine;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Presents the value of one entry (displayValue) in a display view; subclasses give the entry's
 * selectable items and the view that shows it.
 */
public abstract class BaseEntryView {

	protected View displayView;
	protected String displayValue = "";

	public abstract ArrayList<String> getItems();

	public abstract void refreshView();

	abstract boolean hasAutoFitText();

	abstract View getContentView();

	/** Shows value in the display view, when it shows text. */
	void applyDisplayValue(String value) {
		// The value is stored even when displayView is null or shows no text; in that case nothing
		// on screen changes.
		displayValue = value;
		if (displayView instanceof TextView) {
			((TextView) displayView).setText(value);
		}
	}
}
