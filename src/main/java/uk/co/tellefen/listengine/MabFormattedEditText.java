/*
 * Rich-text editor view whose bold, italics and bullets toggle buttons are attached from outside
 * and kept in two-way sync with the text. A button click goes through setStyleButton, which
 * inserts a bullet or toggles a StyleSpan over the selection. Moving the caret runs
 * onSelectionChanged, which sets each button's checked state from the spans and bullet symbol
 * around it. Typing runs StyleSpanWatcher, which applies the checked styles to each new character
 * and starts a bullet on each new line. Text moves in and out as Html through getTextHTML and
 * setTextHTML, and the textChanged flag records edits unless a state restore is under way.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.catalistapp.mab.R;

public class MabFormattedEditText extends EditText {

	/**
	 * Each button stays null until its setter is called. onSelectionChanged and the watcher check
	 * for null first; setStyleButton only touches bulletsButton when called with 2, which happens
	 * only from that button's own click listener.
	 */
	private ToggleButton boldButton;
	private ToggleButton italicsButton;
	private ToggleButton bulletsButton;
	private Paint linePaint;
	private PathEffect dashEffect;
	private float density;
	private Rect lineBounds;
	/**
	 * When true, onDraw adds a dashed rule under every text line; it is off by default.
	 */
	private boolean linedText = false;
	/**
	 * Set by every button click and by every edit made while restoringInstanceState is false; only
	 * setTextChanged clears it.
	 */
	private boolean textChanged = false;
	/**
	 * Set to true by callers before a state restore, so the text the view restores is not counted
	 * as an edit; onRestoreInstanceState sets it back to false once super has finished.
	 */
	private boolean restoringInstanceState = false;

	public MabFormattedEditText(Context context) {
		super(context);
		initialise();
	}

	public MabFormattedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialise();
	}

	public MabFormattedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}
	
	/**
	 * Shared by all three constructors. The stroke width is one density-independent pixel, while
	 * the dash intervals of 4 on and 2 off are raw pixels.
	 */
	private void initialise() {
		lineBounds = new Rect();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		linePaint = new Paint();
		linePaint.setStyle(Style.STROKE);
		linePaint.setColor(Color.DKGRAY);
		linePaint.setStrokeWidth(1.0f * density);
		dashEffect = new DashPathEffect(new float[]{4, 2, 4 ,2}, 0);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		addTextChangedListener(new StyleSpanWatcher());
	}
	
	// styleSection: 0 = bold, 1 = italics, 2 = bullets
	private void setStyleButton(int styleSection) {
		// Handles a click on one of the toggle buttons, whose checked state has already flipped by
		// the time the listener runs. With a bare caret and the bullets button just turned on, a
		// bullet and a space go at the start of the caret's line. With a selection, bold or
		// italics is toggled over it, and bullets with a selection do nothing.
		textChanged = true;
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();
        if (selectionStart == selectionEnd && styleSection == 2
        		&& bulletsButton.isChecked()) {
			Editable text = this.getText();
			String textString = text.toString();
			int insertLocation = 0;
			if (selectionStart > 0) {
				// insert the bullet at the start of the current line
				int lastEOL = textString.lastIndexOf(AppUtils.LINE_BREAK, selectionStart-1)+1;
				insertLocation = lastEOL;
			}
			text.insert(insertLocation,getBulletSymbol() + " ");
        }
        // A backwards drag leaves start after end; swapping gives the ascending range that
        // getSpans and setSpan expect.
        if (selectionStart > selectionEnd) {
            int temp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = temp;
        }
        if (selectionEnd > selectionStart) {
        	Spannable str = this.getText();
        	switch (styleSection) {
        	case 0:
        		// getSpans returns every StyleSpan overlapping the selection, so any bold span
        		// touching it is removed whole, even past the selection's ends. Only when none was
        		// found is a new bold span added, which makes the button a toggle.
        		// EXCLUSIVE_INCLUSIVE lets text typed at the span's end join it.
        		StyleSpan boldSpans[] = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        		boolean gotStyle = false;
    			for (int i=0; i<boldSpans.length; i++) {
    				if (boldSpans[i].getStyle() == Typeface.BOLD) {
    					str.removeSpan(boldSpans[i]);
    					gotStyle = true;
    				}
    			}
    			if (!gotStyle) {
    				str.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    			}
        		this.setSelection(selectionStart, selectionEnd);
        		break;
        	case 1:
        		// The same toggle as the bold case, for ITALIC spans; neither case removes
        		// BOLD_ITALIC spans.
        		StyleSpan italicSpans[] = str.getSpans(selectionStart, selectionEnd, StyleSpan.class);
        		gotStyle = false;
    			for (int i=0; i<italicSpans.length; i++) {
    				if (italicSpans[i].getStyle() == Typeface.ITALIC) {
    					str.removeSpan(italicSpans[i]);
    					gotStyle = true;
    				}
    			}
    			if (!gotStyle) {
    				str.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    			}
        		this.setSelection(selectionStart, selectionEnd);
        		break;
        	default:
        		break;
        	}
        }
	}
	
	/**
	 * Runs on every caret or selection move and sets the three buttons from the text. It also runs
	 * when no buttons are attached, which is why each button is null-checked before use.
	 */
	@Override
	public void onSelectionChanged(int selectionStart, int selectionEnd) {
		CharacterStyle[] styleSpans;
        boolean bold = false;
        boolean italics = false;
        boolean bullets = false;
        // the bullets button reflects whether the cursor's line starts with a bullet
        if (selectionStart == selectionEnd) {
        	String text = getText().toString();
        	// At position 0 the line is bulleted only if a bullet symbol occurs before the first
        	// AppUtils.LINE_BREAK.
        	if (selectionStart == 0) {
        		// Example: with a bullet symbol at index 0 and the first break at index 4, 0 < 4,
        		// so the line counts as bulleted; a first bullet at index 9, past the break,
        		// belongs to a later line.
        		int bulletPosition = text.indexOf(getBulletSymbol(), selectionStart);
        		int eolPosition = text.indexOf(AppUtils.LINE_BREAK, selectionStart);
        		if (bulletPosition != -1) {
        			if (eolPosition == -1 || bulletPosition < eolPosition) {
        				bullets = true;
        			} else {
        				bullets = false;
        			}
        		} else {
        			bullets = false;
        		}
        	} else if (selectionStart > 0) {
        		// Elsewhere the line is bulleted when the nearest bullet symbol at or before the
        		// caret comes after the nearest AppUtils.LINE_BREAK.
        		int bulletPosition = text.lastIndexOf(getBulletSymbol(), selectionStart);
        		int eolPosition = text.lastIndexOf(AppUtils.LINE_BREAK, selectionStart);
        		if (bulletPosition != -1) {
        			if (bulletPosition > eolPosition) {
        				bullets = true;
        			} else if (eolPosition == selectionStart) {
        				// Reached when the caret sits right at a line break, such as at the end of
        				// a bulleted line: the break found there is the one ending this very line,
        				// so the earlier test fails even when the line is bulleted. Example:
        				// bullet at 10, caret and break at 15; if the text from 10 to 15 holds no
        				// break, the bullet is on the caret's line.
        				String testStr = TextUtils.substring(text, bulletPosition, eolPosition);
        				if (testStr != null && testStr.lastIndexOf(AppUtils.LINE_BREAK, selectionStart-1) == -1) {
        					bullets = true;
        				} else {
        					bullets = false;
        				}
        			} else {
        				bullets = false;
        			}
        		} else {
        			bullets = false;
        		}
        	} else {
        		bullets = false;
        	}
        }
		// For a bare caret, styles are read from the character before it, which is the span the
		// next typed character joins through EXCLUSIVE_INCLUSIVE. At position 0, and for a
		// selection, the else branch runs instead.
		if (selectionStart > 0 && selectionStart == selectionEnd) {
			styleSpans = getText().getSpans(selectionStart-1, selectionStart, CharacterStyle.class);
			for (int i=0; i<styleSpans.length; i++) {
				if (styleSpans[i] instanceof StyleSpan) {
					if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.BOLD) {
						bold = true;
					} else if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.ITALIC) {
						italics = true;
					} else if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.BOLD_ITALIC) {
						italics = true;
						bold = true;
					}
				}
			}
		} else {
			// For a selection, a style counts only when one span covers the selection whole. For
			// example, bold over 2..8 lights the button for selection 3..7 but not for 3..9.
			// BOLD_ITALIC sets both flags.
			styleSpans = getText().getSpans(selectionStart, selectionEnd, CharacterStyle.class);
			for (int i=0; i<styleSpans.length; i++) {
				if (styleSpans[i] instanceof StyleSpan) {
					if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.BOLD) {
						if (getText().getSpanStart(styleSpans[i]) <= selectionStart
							&& getText().getSpanEnd(styleSpans[i]) >= selectionEnd) {
							bold = true;
						}
					} else if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.ITALIC) {
						if (getText().getSpanStart(styleSpans[i]) <= selectionStart
								&& getText().getSpanEnd(styleSpans[i]) >= selectionEnd) {
								italics = true;
								}
					} else if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.BOLD_ITALIC) {
						if (getText().getSpanStart(styleSpans[i]) <= selectionStart
								&& getText().getSpanEnd(styleSpans[i]) >= selectionEnd) {
								italics = true;
								bold = true;
						}
					}
				}
			}
		}
        if (bulletsButton != null) {
	        if (bullets) {
	        	bulletsButton.setChecked(true);
	        } else {
	        	bulletsButton.setChecked(false);
	        }
        }
        if (boldButton != null) {
	        if (bold) {
	        	boldButton.setChecked(true);
	        } else {
	        	boldButton.setChecked(false);
	        }
        }
        if (italicsButton != null) {
	        if (italics) {
	        	italicsButton.setChecked(true);
	        } else {
	        	italicsButton.setChecked(false);
	        }
        }
	}
	
	public Spanned getSpannedText() {
		return this.getText();
	}
	
	public void setSpannedText(Spanned newText) {
		this.setText(newText);
	}
	
	public String getStringText() {
		return this.getText().toString();
	}
	
	public void setStringText(String newText) {
		this.setText(newText);
	}
	
	/**
	 * clearComposingText removes the input method's composing state from the text before
	 * Html.toHtml converts the spans.
	 */
	public String getTextHTML() {
		clearComposingText();
		String text = Html.toHtml(this.getText());
		return text;
	}
	
	public void setTextHTML(String htmlString) {
		// Html.fromHtml turns the markup into spans such as StyleSpan, which the button logic
		// reads; the result goes through AppUtils.trimSpanned before it becomes the view's text.
		Spanned sourceString = Html.fromHtml(htmlString);
		sourceString = AppUtils.trimSpanned(sourceString);
		this.setText(sourceString);
	}
	
    /**
     * Stores the button and replaces its click listener so that each click calls setStyleButton
     * with 0; the italics and bullets setters do the same with 1 and 2.
     */
    public void setBoldButton(ToggleButton boldButton) {
    	this.boldButton = boldButton;
       	this.boldButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
        		setStyleButton(0);
        	}
    	});
    }
    
    public void setItalicsButton(ToggleButton italicsButton) {
    	this.italicsButton = italicsButton;
       	this.italicsButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
        		setStyleButton(1);
        	}
    	});
    }
    
    public void setBulletsButton(ToggleButton bulletsButton) {
    	this.bulletsButton = bulletsButton;
       	this.bulletsButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
        		setStyleButton(2);
        	}
    	});
    }
    
	/**
	 * Draws over the normal text only when linedText is set. For each layout line, getLineBounds
	 * fills lineBounds and returns the baseline, and a dashed stroke runs across the line's width
	 * one pixel below it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isLinedText()) {
	        Path linePath;
	        linePaint.setPathEffect(dashEffect);
		    int count = getLineCount();
		    for (int i=0; i<count; i++) {
		    	int baseline = getLineBounds(i, lineBounds);
		    	linePath = new Path();
		    	linePath.moveTo(lineBounds.left, baseline+1);
		    	linePath.lineTo(lineBounds.right, baseline+1);
		    	canvas.drawPath(linePath, linePaint);
		    }
	    }
	}
	
	public boolean isLinedText() {
		return linedText;
	}

	public void setLinedText(boolean linedText) {
		this.linedText = linedText;
	}
	
	public boolean getTextChanged() {
		return textChanged;
	}

	public void setTextChanged(boolean textChanged) {
		this.textChanged = textChanged;
	}

	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}

	/**
	 * super restores the saved text, which fires the watcher; only after that is the flag cleared,
	 * so edits from then on count again.
	 */
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		setRestoringInstanceState(false);
	}
	
	public boolean isRestoringInstanceState() {
		return restoringInstanceState;
	}

	public void setRestoringInstanceState(boolean restoringInstanceState) {
		this.restoringInstanceState = restoringInstanceState;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
	/**
	 * Read from resources on each call; every bullet test and insertion in this class uses this
	 * string.
	 */
	private String getBulletSymbol() {
		return getResources().getString(R.string.general_bullet_symbol);
	}

	/**
	 * Registered in initialise. beforeTextChanged and onTextChanged record the size of each change
	 * in the fields below, and afterTextChanged reads them, so it relies on TextWatcher calling
	 * the three methods in that order for each edit.
	 */
	private class StyleSpanWatcher implements TextWatcher {

		/**
		 * lengthBefore is the number of characters being replaced and lengthAfter the number
		 * inserted; typing one character gives 0 and 1, and deleting one gives 1 and 0.
		 */
		private int lengthBefore = 0;
		private int lengthAfter = 0;
		private int lineCountBefore = 0;
		private int lineCountAfter = 0;
		
		/**
		 * Applies the buttons' styles to the newly typed character just before the caret, but only
		 * when the edit inserted more characters than it removed. If a button is on and no
		 * matching span covers that character, a one-character span is added; if a button is off
		 * and a span covers it, that span is split.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			int selectionStart = Selection.getSelectionStart(s);
			if (!isRestoringInstanceState()) {
				textChanged = true;
			}
			// A negative value means there is no selection; clamping it to 0 skips the styling
			// below.
			if (selectionStart < 0) {
				selectionStart = 0;
			}
			if (selectionStart > 0 && lengthAfter > lengthBefore) {
				CharacterStyle[] styleSpans;
				styleSpans = s.getSpans(selectionStart-1, selectionStart, CharacterStyle.class);
				StyleSpan boldSpan = null;
				StyleSpan italicsSpan = null;
		    	for (int i=0; i<styleSpans.length; i++) {
					if (styleSpans[i] instanceof StyleSpan) {
						if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.BOLD) {
							boldSpan = (StyleSpan)styleSpans[i];
						} else if (((StyleSpan)styleSpans[i]).getStyle() == Typeface.ITALIC) {
							italicsSpan = (StyleSpan)styleSpans[i];
						}
					}
		    	}
		    	if (boldButton != null) {
					if (boldButton.isChecked() && boldSpan == null) {
						s.setSpan(new StyleSpan(Typeface.BOLD), selectionStart-1, selectionStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					} else if (!boldButton.isChecked() && boldSpan != null) {
						// split the existing span around the last typed character
						int spanStart = s.getSpanStart(boldSpan);
						int spanEnd = s.getSpanEnd(boldSpan);
						s.removeSpan(boldSpan);
						// Example: with bold span 2..6 and bold off, a character typed at 4 leaves
						// the caret at 5; the span is replaced by 2..4 and 5..6, so 4..5 stays
						// plain.
						if (spanStart <= selectionStart-1) {
							s.setSpan(new StyleSpan(Typeface.BOLD), spanStart, selectionStart-1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						if (spanEnd > selectionStart) {
							s.setSpan(new StyleSpan(Typeface.BOLD), selectionStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					}
		    	}
		    	if (italicsButton != null) {
					if (italicsButton.isChecked() && italicsSpan == null) {
						s.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart-1, selectionStart, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					} else if (italicsButton != null && !italicsButton.isChecked() && italicsSpan != null) {
						int spanStart = s.getSpanStart(italicsSpan);
						int spanEnd = s.getSpanEnd(italicsSpan);
						s.removeSpan(italicsSpan);
						if (spanStart <= selectionStart-1) {
							s.setSpan(new StyleSpan(Typeface.ITALIC), spanStart, selectionStart-1, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						if (spanEnd > selectionStart) {
							s.setSpan(new StyleSpan(Typeface.ITALIC), selectionStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					}
		    	}				
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			lengthBefore = count;
			lineCountBefore = AppUtils.countLines(s);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			lengthAfter = count;
			lineCountAfter = AppUtils.countLines(s);
			// Looks at the character just before the caret, with the edit already in place.
			int cursorLocation = getSelectionStart() - 1;
			String text = getText().toString();
			String symbol = "";
			if (text.length() > 0 && cursorLocation >= 0) {
				symbol = TextUtils.substring(text, cursorLocation, cursorLocation+1);
			}
			// continue the bullet list when a new line is typed
			if (symbol.equals(AppUtils.LINE_BREAK)) {
				// Example: typing a line break on a bulleted line replaces 0 characters with 1 and
				// raises the line count by one, so with the bullets button on, a bullet and a
				// space start the new line.
				if (lengthAfter > lengthBefore && lineCountAfter > lineCountBefore
						&& bulletsButton != null) {
					if (bulletsButton.isChecked()) {
						Editable elements = getText();
						elements.insert(getSelectionStart(), getBulletSymbol() + " ");
					}
				}
			}
		}
	}
}
