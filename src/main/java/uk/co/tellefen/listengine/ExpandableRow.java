/*
 * Shows one list item's stored properties across a set of row layouts. The caller supplies the
 * layouts, data source, row id and screen settings through setters, then calls applyProperties.
 * That method reads each property code from the data source according to its field type and passes
 * it to one of three apply methods. These set row weights, hide empty rows, record the expanded
 * state, and load the background and image. The layout type decides which physical row some codes
 * land in. updateExpandIcon uses the expanded flag and section weight collected during the same
 * pass.
 */
package uk.co.tellefen.listengine;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.catalistapp.mab.R;

public class ExpandableRow {

	private String title;
	/**
	 * Passed to applyBackground when code 1 is applied.
	 */
	public long itemId;
	private int level;
	private boolean checked;
	private int fontSize;
	/**
	 * Section row weight read from code 96. updateExpandIcon restores it when expanded and uses
	 * zero when collapsed.
	 */
	private float weight;
	private boolean compact;
	private boolean wide;
	private int screenId;
	/**
	 * Key the data source getters use to read this row's properties.
	 */
	private long rowId;
	/**
	 * Set by code 179.
	 */
	private boolean enabled = false;
	private boolean expanded;
	private ImageButton expandButton;
	private int indentLevel;
	private String label;
	/**
	 * Taken from the screen's layout config in applyProperties, or from setScreenStyle. Types 1, 2
	 * and 7 give the fourth and fifth row codes their own rows; other types move those codes up
	 * one row.
	 */
	private int layoutType;

	// Data Source
	private ListDatabase dataSource;

	// UI
	private LinearLayout titleRow;
	private LinearLayout sectionRow;

	private LinearLayout subsectionRow;

	private LinearLayout firstRow;

	private LinearLayout secondRow;

	private LinearLayout thirdRow;

	private LinearLayout fourthRow;

	private LinearLayout fifthRow;

	private LinearLayout sixthRow;

	private LinearLayout seventhRow;

	private LinearLayout eighthRow;
	
	private LinearLayout ninthRow;
	

	private LinearLayout detailRow;
	
	public ExpandableRow()
	{
		level = 0;
		title = "";
		wide = false;

	}
	
	/**
	 * When visibleOnly is true, only codes that AppUtils.isVisibleCode accepts are applied; when
	 * false, every code in the order is applied.
	 */
	public void applyProperties(boolean visibleOnly)
	{
		int[] fieldOrder;
		// Without a layout config, the default order is used and layoutType keeps whatever value
		// setScreenStyle or an earlier pass gave it.
		if (AppUtils.hasLayoutConfig(this.screenId))
		{
			layoutType = AppUtils.getLayoutType(this.screenId, this.compact);
			fieldOrder = AppUtils.getFieldOrder(this.screenId, this.compact);
		}
		else
		{
			fieldOrder = AppUtils.getDefaultFieldOrder();
		}
		int[] normalized = AppUtils.normalizeOrder(fieldOrder);
		int[] sorted = AppUtils.sortCodes(normalized);
		for (int i = 0; i < sorted.length; i++)
		{
			if (!visibleOnly || AppUtils.isVisibleCode(sorted[i]))
			{
				// The field type picks the getter: 0 reads text, 1 an integer and 2 a boolean. Any
				// other type is skipped. Every read uses rowId and the same final argument, 2.
				switch (AppUtils.getFieldType(AppUtils.getPropertyType(sorted[i]))) {
				case 0:
					String valStr = dataSource.getPropertyText(rowId, null, sorted[i], 2);
					applyStringProperty(sorted[i], valStr);
					break;
				case 1:
					int valInt = dataSource.getPropertyInteger(rowId, null, sorted[i], 2);
					applyIntProperty(sorted[i], valInt);
					break;
				case 2:
					boolean valBool = dataSource.getPropertyBoolean(rowId, null, sorted[i], 2);
					applyBooleanProperty(sorted[i], valBool);
					break;
				}	
			}
		}
		
		// Runs only for layout type 3, and only in the pass whose visibleOnly matches whether code
		// 3 is visible. So across one visible-only pass and one full pass it runs exactly once,
		// after the loop has set expanded and weight.
		if ((layoutType == 3) && (visibleOnly == AppUtils.isVisibleCode(3)))
		{
			updateExpandIcon();
		}
	}

	/**
	 * Code 97 sets the flag that updateExpandIcon reads; code 51 is accepted and ignored.
	 */
	private void applyBooleanProperty(int code, boolean val) {
		switch (code)
		{
		case 97:
			expanded = val;
			break;
		case 51:
			break;
		}
	}

	/**
	 * Maps a code to a target row. Several equivalent codes share each row; for example, 13, 25
	 * and 158 all go to the first row. For row codes the value is a weight: zero hides the row,
	 * and any other number becomes the row's layout weight.
	 */
	private void applyStringProperty(int code, String val)
	{
		LinearLayout targetRow = null;
		boolean isHeading = false;
		boolean showRow = false;
		
		switch (code)
		{
		case 10:
		case 22:
		case 95:
		case 155:
			// Title Row
			targetRow = titleRow;
			isHeading = true;
			showRow = true;
			break;
		case 11:
		case 23:
		case 156:
			// Section Row
			targetRow = sectionRow;
			isHeading = true;
			showRow = true;
			break;
		case 12:
		case 24:
		case 157:
			// Subsection Row
			targetRow = subsectionRow;
			isHeading = true;
			showRow = true;
			break;
		case 13:
		case 25:
		case 158:
			// First row
			targetRow = getRowByIndex(1);
			showRow = true;
			break;
		case 14:
		case 26:
		case 159:
			// Second row
			targetRow = getRowByIndex(2);
			showRow = true;
			break;
		case 15:
		case 27:
		case 160:
			// Third row
			targetRow = getRowByIndex(3);
			showRow = true;
			break;
		case 16:
		case 28:
		case 161:
			// Fourth row; only layout types 1, 2 and 7 give it its own slot
			targetRow = getRowByIndex((layoutType == 2 || 
					layoutType == 1 || layoutType == 7) ? 4 : 3);
			showRow = true;
			break;
		case 17:
		case 29:
		case 162:
			// Fifth row; only layout types 1, 2 and 7 give it its own slot
			targetRow = getRowByIndex((layoutType == 2 || 
					layoutType == 1 || layoutType == 7) ? 5 : 4);
			showRow = true;
			break;
		case 18:
		case 30:
		case 163:
			// Sixth row
			targetRow = getRowByIndex(6);
			showRow = true;
			break;
		case 19:
		case 31:
		case 164:
			// Seventh row
			targetRow = getRowByIndex(7);
			showRow = true;
			break;
		case 20:
		case 32:
		case 165:
			// Eighth row
			targetRow = getRowByIndex(8);
			showRow = true;
			break;
		case 21:
		case 33:
		case 166:
			// Ninth row
			targetRow = getRowByIndex(9);
			showRow = true;
			break;
		case 96:
			// Section row size
			targetRow = getSectionRow();
			// Code 96 records the section weight for updateExpandIcon and also sets the section
			// row's weight in the step below.
			weight = Float.parseFloat(val);
			isHeading = true;
			showRow = true;
			break;
		case 179:
			// Enabled flag
			enabled = !val.equals("");
			break;
		case 138:
			// Indent level
			this.setLevel(Integer.valueOf(val));
			break;
		case 209:
			this.setLabel(val);
			break;
		}
		
		// Collapse empty row
		if (showRow && (targetRow != null))
		{
			// Unlike the weight parse below, this parse is not guarded, so a non-numeric value for
			// a row code throws before the try block.
			if (Float.parseFloat(val) == 0)
			{
				targetRow.setVisibility(View.GONE);
				// Hiding a heading also hides the rows that belong to it
				if (isHeading)
				{
					// Example: code 10 with value "0" hides the title row and the first and second
					// rows, plus the third row for layout types 1, 2 and 7. Code 96 is also a
					// heading but matches none of these groups, so a zero there hides only the
					// section row.
					if ((code == 10) || (code == 22) || (code == 155))
					{
						firstRow.setVisibility(View.GONE );
						secondRow.setVisibility(View.GONE );
						if ((layoutType == 2) || (layoutType == 1) || (layoutType == 7))
						{
							thirdRow.setVisibility(View.GONE);
						}
					}
					if ((code == 11) || (code == 23) || (code == 156))
					{
						fourthRow.setVisibility(View.GONE );
						if ((layoutType == 2) || (layoutType == 1) || (layoutType == 7))
						{
							fifthRow.setVisibility(View.GONE );
							sixthRow.setVisibility(View.GONE );
						}
						else if ((layoutType == 5) || (layoutType == 4) || (layoutType == 6))
						{
							thirdRow.setVisibility(View.GONE);
						}
					}
					if ((code == 12) || (code == 24) || (code == 157))
					{
						seventhRow.setVisibility(View.GONE );
						eighthRow.setVisibility(View.GONE );
						ninthRow.setVisibility(View.GONE );
					}
				}
			}
			else
			{
				// Set the weight for this row
				LayoutParams params = (LayoutParams)targetRow.getLayoutParams();
				try
				{
					params.weight = Float.parseFloat(val);
					targetRow.setLayoutParams(params);
				}
				catch (NumberFormatException nfe)
				{
					nfe.printStackTrace();
				}
			}
		}
		// Codes 1 and 45 get no target row in the switch, so only this step acts on them. Code 1
		// styles the detail row background using the item id and font size.
		if (code == 1)
		{
			AppUtils.applyBackground(detailRow, itemId, val, fontSize);
		}
		else if (code == 45)
		{
			title = val;
			// Code 45 stores the value as the title and loads it as an image into the detail row.
			// The size is 400 in compact or wide mode and -1 otherwise.
			AppUtils.loadImage(detailRow.getContext(), detailRow, title, 
					(this.compact || this.wide) ? 400 : -1,
					null, null, null, null, false, null, false,
					-1, true, null, false);
		}
	}
	
	private void applyIntProperty(int code, int val)
	{
		switch (code)
		{
		// Only code 197 is used; it sets the indent level.
		case 197:
			this.setIndentLevel(val);
			break;
		}
	}

	
	/**
	 * Collapsing sets the section row weight to zero, and expanding restores the weight read from
	 * code 96. If code 96 was never read, weight stays 0 and the row collapses even when expanded.
	 * The section row and expand button must be set beforehand.
	 */
	private void updateExpandIcon()
	{
		LinearLayout row = getSectionRow();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
        params.weight = expanded ? weight : 0.0f;
        row.setLayoutParams(params);
        
        TypedArray a;
        if (expanded)
        {
            a = row.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_expand_icon });
        }
        else
        {
            a = row.getContext().getTheme().obtainStyledAttributes(new int[]{R.attr.Clst_list_collapse_icon });
        }
        // The icon comes from the theme attribute for expand or collapse; the TypedArray is
        // recycled after its resource id is read.
        int attributeResourceId = a.getResourceId(0, 0);
        Drawable drawable = row.getContext().getResources().getDrawable(attributeResourceId);
        expandButton.setImageDrawable(drawable );
        a.recycle();
	}
	
	/**
	 * Indexes 1 to 9 map to the numbered rows. Any other index returns null, which
	 * applyStringProperty treats as having no row.
	 */
	private LinearLayout getRowByIndex(int index)
	{
		LinearLayout targetRow = null;
		
		switch (index)
		{
		case 1:
			targetRow = firstRow; break;
		case 2:
			targetRow = secondRow;break;
		case 3:
			targetRow = thirdRow;break;
		case 4:
			targetRow = fourthRow;break;
		case 5:
			targetRow = fifthRow;break;
		case 6:
			targetRow = sixthRow;break;
		case 7:
			targetRow = seventhRow;break;
		case 8:
			targetRow = eighthRow;break;
		case 9:
			targetRow = ninthRow;break;
		}
		
		return targetRow;
	}

	
	/**
	 * Set the layout that holds the title row of this list item
	 * @param titleRow
	 */
	public void setTitleRow(LinearLayout titleRow) {
		this.titleRow = titleRow;
	}

	public LinearLayout getSectionRow() {
		return sectionRow;
	}

	public void setSectionRow(LinearLayout sectionRow) {
		this.sectionRow = sectionRow;
	}

	public void setSubsectionRow(LinearLayout subsectionRow) {
		this.subsectionRow = subsectionRow;
	}

	public void setFirstRow(LinearLayout firstRow) {
		this.firstRow = firstRow;
	}

	public void setSecondRow(LinearLayout secondRow) {
		this.secondRow = secondRow;
	}

	public void setThirdRow(LinearLayout thirdRow) {
		this.thirdRow = thirdRow;
	}

	public void setFourthRow(LinearLayout fourthRow) {
		this.fourthRow = fourthRow;
	}

	public void setFifthRow(LinearLayout fifthRow) {
		this.fifthRow = fifthRow;
	}

	public void setSixthRow(LinearLayout sixthRow) {
		this.sixthRow = sixthRow;
	}

	public void setSeventhRow(LinearLayout seventhRow) {
		this.seventhRow = seventhRow;
	}

	public void setEighthRow(LinearLayout eighthRow) {
		this.eighthRow = eighthRow;
	}

	public void setNinthRow(LinearLayout ninthRow) {
		this.ninthRow = ninthRow;
	}

	public void setDetailRow(LinearLayout detailRow) {
		this.detailRow = detailRow;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public void setScreenId(int screenId) {
		this.screenId = screenId;
	}

	public void setDataSource(ListDatabase dataSource) {
		this.dataSource = dataSource;
	}

	public void setWide(boolean wide) {
		this.wide = wide;
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public void setExpandButton(ImageButton expandButton) {
		this.expandButton = expandButton;
	}

	public float getWeight() {
		return weight;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Sets the layout type that applyProperties keeps when the screen has no layout config.
	 */
	public void setScreenStyle(int layoutType) {
		this.layoutType = layoutType;
	}

}
