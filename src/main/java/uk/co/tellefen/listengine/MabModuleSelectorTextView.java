/*
 * Text view with three helpers, each of which shows its first argument as the view's text; the int
 * forms are converted to decimal strings with String.valueOf, so displayInt and displayCount
 * behave the same.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MabModuleSelectorTextView extends TextView {

	public MabModuleSelectorTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MabModuleSelectorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MabModuleSelectorTextView(Context context) {
		super(context);
	}
	
    public void displayInt(int preference, int value) {
    	this.setText(String.valueOf(preference));
    }
    
    public void displayText(String preference, int value) {
    	this.setText(preference);
    }
    
    public void displayCount(int preference, int value) {
    	this.setText(String.valueOf(preference));
    }
}
