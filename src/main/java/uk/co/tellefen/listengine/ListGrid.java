/*
 * Keeps a rows-by-columns table of GridCell objects with separate visible counts, serialises it as
 * a JSON array of rows under key T, and renders it into an Android TableLayout in two forms.
 * buildDisplayTable draws read-only cells; it reads a bold flag as a span over the columns to the
 * right, and a column-0 merged flag as a join with the row below, drawing the section's other
 * columns as a nested table. Clicking an allowed display cell calls editTableOnClick, which
 * rebuilds the same TableLayout through buildEditableTable with one EditText per cell. The style
 * and height helpers walk the built view tree afterwards and expect the shapes the builders make:
 * one TableRow per row, header cells wrapped in a LinearLayout, and at most one nested
 * TableLayout, as the last child of a row.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListGrid {
	
	/**
	 * One GridRow per row; after a shrinking setRows or setCols these lists can hold more entries
	 * than rows or cols, and only the counts bound access.
	 */
	private ArrayList<GridRow> cellRows = new ArrayList<GridRow>();
	/**
	 * Cap applied by toJson and fromJson; columns from index 20 on are neither written nor read.
	 */
	static int MAX_COLUMNS = 20;
	static int MAX_ROWS = 200;
	private int cols = 1;
	private int rows = 1;
	/**
	 * Columns and rows at or beyond these counts are still built, but both table builders set them
	 * to GONE; the insert and remove methods move these counts in step with cols and rows.
	 */
	private int visibleCols = 1;
	private int visibleRows = 1;

	public interface CellSelectionListener {
		void onCellSelected(GridCell cell);
	}
	
	/**
	 * Writes {"T": [[cell, ...], ...]} with each cell from GridCell.toJson; a 25-column grid
	 * writes only the first 20 cells of each row.
	 */
	public static JSONObject toJson(ListGrid grid) throws JSONException {
		JSONArray rowArrayArray = new JSONArray();
		for (int r = 0; r < grid.getRows(); r++) {
			JSONArray rowArray = new JSONArray();
			for (int c = 0; c < grid.getCols(); c ++) {
				if (c == MAX_COLUMNS) {
					break;
				}
				rowArray.put(c, grid.getCell(c, r).toJson());
			}
			rowArrayArray.put(r, rowArray);
		}
		JSONObject json = new JSONObject();
		json.put("T", rowArrayArray);
		return json;
	}
	
	/**
	 * A null object gives the 3 by 3 default grid. A missing T key or an empty T array throws
	 * before the grid exists, so null is returned; a row shorter than the first throws after the
	 * grid is created, so a partly filled grid comes back.
	 */
	public static ListGrid fromJson(JSONObject json) {
		ListGrid grid = null;
		try {
			if (json != null) {
				JSONArray tableJarr = json.getJSONArray("T");
				int rows = tableJarr.length();
				// The width comes from the first row alone and is capped at 20; the visible counts
				// are set equal to the full size.
				int cols = Math.min(MAX_COLUMNS, tableJarr.getJSONArray(0).length());
				grid = new ListGrid(cols,rows,cols,rows);
				
				for (int r = 0; r < rows; r++) {
					JSONArray rowJarr = tableJarr.getJSONArray(r);
					for (int c = 0; c < cols; c ++) {
						if (c != MAX_COLUMNS) {
							grid.setCell(c, r, GridCell.fromJson((JSONObject) rowJarr.get(c)));
						}
					}
				}
			} else {
				grid = ListGrid.createDefault();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return grid;
	}
	
	/**
	 * Builds rows lists of cols blank cells each; the visible counts are stored as given and are
	 * not checked against the size.
	 */
	public ListGrid(int cols, int rows, int visibleCols, int visibleRows) {
		this.cols = cols;
		this.rows = rows;
		this.visibleCols = visibleCols;
		this.visibleRows = visibleRows;
		for (int row = 0; row < rows; row++) {
			GridRow rowObj = new GridRow(cols);
			cellRows.add(rowObj);
		}
	}
	
	/**
	 * Only upper bounds are checked: an index at or past cols or rows gives null, while a negative
	 * index reaches ArrayList and throws.
	 */
	public GridCell getCell(int col, int row) {
		if (col < this.cols && row < this.rows) {
			return cellRows.get(row).getCells().get(col);
		}
		return null;
	}
	
	/**
	 * Stores the given object itself, so later changes to it show in the grid; out-of-range
	 * positions are ignored.
	 */
	public void setCell(int col, int row, GridCell cell) {
		if (col < this.cols && row < this.rows) {
			cellRows.get(row).setCell(col, cell);
		}
	}
	
	public void setCellText(int col, int row, String text) {
		if (col < this.cols && row < this.rows) {
			cellRows.get(row).getCells().get(col).setText(text);
		}
	}
	
	public int getCols() {
		return this.cols;
	}
	
	/**
	 * Growing appends blank cells to every row from oldCols up to the new count. Shrinking only
	 * lowers cols, so the dropped cells stay in each row and reappear if the count is raised
	 * again, with the new blank cells after them.
	 */
	public void setCols(int cols) {
		int oldCols = this.cols;
		this.cols = cols;
		if (cols > oldCols) {
			for (int r = 0; r < getRows(); r++) {
				GridRow row = cellRows.get(r);
				for (int c = oldCols; c < cols; c++) {
					row.addCell();
				}
			}
		}
	}
	
	public int getRows() {
		return this.rows;
	}
	
	/**
	 * Growing appends blank rows of the current width; shrinking only lowers the count and leaves
	 * the extra GridRow objects in the list.
	 */
	public void setRows(int rows) {
		int oldRows = this.rows;
		this.rows = rows;
		if (rows > oldRows) {
			for (int r = oldRows; r < rows; r++) {
				cellRows.add(new GridRow(getCols()));
			}
		}
	}
	
	/**
	 * Starts at child 1, so the first row is left alone, and expects child 0 of each later row to
	 * be a LinearLayout whose first child is a TextView; only that first cell of each row is
	 * restyled, with the size in sp.
	 */
	protected static void styleBodyRows(Activity activity, TableLayout table, int color, int backgroundColor, float textSize) {
		int rows = table.getChildCount();
		for (int r = 1; r < rows; r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			LinearLayout noMergedCol = (LinearLayout) row.getChildAt(0);
			TextView textView = (TextView) noMergedCol.getChildAt(0);
			textView.setTextColor(color);
			textView.setBackgroundColor(backgroundColor);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
	}
	
	/**
	 * Restyles the header containers in the first row. When it meets a nested table it styles
	 * every cell inside it, unwrapping LinearLayout containers, then stops, because that table
	 * holds all the remaining columns; plain TextView children are left unchanged.
	 */
	protected static void styleFirstRowCells(ListGrid grid, TableLayout table, int backgroundColour, int textColor, float textSize) {
		TableRow row = (TableRow) table.getChildAt(0);
		int cols = grid.getCols();
		for (int c = 0; c < cols; c++) {
			View view = row.getChildAt(c);
			if (view instanceof TableLayout) {
				TableLayout subTable = (TableLayout) view;
				int rows = subTable.getChildCount();
				for (int r = 0; r < rows; r++) {
					TableRow subRow = (TableRow) subTable.getChildAt(r);
					int subCols = subRow.getChildCount();
					for (int sc = 0; sc < subCols; sc++) {
						TextView textView;
						View subView = subRow.getChildAt(sc);
						if (subView instanceof LinearLayout) {
							textView = (TextView) ((LinearLayout) subView).getChildAt(0);
						} else {
							textView = (TextView) subView;
						}
						textView.setBackgroundColor(backgroundColour);
						textView.setTextColor(textColor);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					}
				}
				break;
			}
			if (view instanceof LinearLayout) {
				TextView textView = (TextView) ((LinearLayout) view).getChildAt(0);
				textView.setBackgroundColor(backgroundColour);
				textView.setTextColor(textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
		}
	}
	
	protected static void applyTextStyle(ListGrid grid, TableLayout table, int textColor, float textSize, boolean firstRowHeader, boolean firstColHeader) {
		int rows = table.getChildCount();
		for (int r = 0; r < rows; r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			int cols = grid.getCols();
			for (int c = 0; c < cols; c++) {
				// Skips row 0 when firstRowHeader is set and column 0 of later rows when
				// firstColHeader is set; with both flags set, only cells with r > 0 and c > 0
				// change.
				if ((!firstRowHeader || r != 0) && (!firstColHeader || (r == 0 || c != 0))) {
					View view = row.getChildAt(c);
					// LinearLayout header containers match neither branch and keep their styling.
					if (view instanceof TextView) {
						TextView textView = (TextView) row.getChildAt(c);
						textView.setTextColor(textColor);
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
					} else if (view instanceof TableLayout) {
						TableLayout subTable = (TableLayout) view;
						int subRows = subTable.getChildCount();
						for (int sr = 0; sr < subRows; sr++) {
							TableRow subRow = (TableRow) subTable.getChildAt(sr);
							int subCols = subRow.getChildCount();
							for (int sc = 0; sc < subCols; sc++) {
								TextView subView = (TextView) subRow.getChildAt(sc);
								subView.setTextColor(textColor);
								subView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
							}
						}
						// A nested table is always the row's last child, so the column loop ends
						// here.
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Clears the table and rebuilds it with one EditText per cell, each tagged with its row and
	 * column so the focus listener can look up the GridCell and pass it to listener. A bold cell
	 * widens over the columns to its right. Column 0 below a merged column-0 cell is painted blue,
	 * and cells beyond the visible counts are built but hidden.
	 */
	protected static void buildEditableTable(final Activity activity, final ListGrid grid, TableLayout table, final CellSelectionListener listener) {
		table.removeAllViews();
		boolean lastCellIsMerged = false;
		for (int r = 0; r < grid.getRows(); r++) {
			TableRow tr = new TableRow(activity);
			tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			boolean skipNext = false;
			for (int c = 0; c < grid.getCols(); c++) {
				EditText view = (EditText) activity.getLayoutInflater().inflate(R.layout.mab_table_cell_edit_text, null);
				final int row = r;
				final int col = c;
				Bundle tag = new Bundle();
				tag.putInt("TAG_ROW", r);
				tag.putInt("TAG_COL", c);
				view.setTag(tag);
				view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				    @Override
				    public void onFocusChange(View v, boolean hasFocus) {
				        if (hasFocus && listener != null) {
				        	Bundle tag = (Bundle) v.getTag();
				        	listener.onCellSelected(grid.getCell(tag.getInt("TAG_COL"), tag.getInt("TAG_ROW")));
				        }
				    }
				});
				TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
				// A cell right after a bold one is hidden and keeps weight 0, so it takes no
				// width. Example with three columns and cells 0 and 1 bold: cell 0 gets weight 1 +
				// 1 (cell 1) + 1 = 3, while cells 1 and 2 are hidden, so cell 0 fills the row.
				if ((c > 0) ? grid.getCell(c - 1, r).isBold() : false) {
					view.setVisibility(View.GONE);
					skipNext = true;
				} else {
					skipNext = false;
				}
				if (!skipNext) {
					// The last column never widens, as there is no column to its right to cover.
					if (grid.getCell(c, r).isBold() && c != grid.getCols() - 1) {
						float weight = 1;
						for (int cm = c + 1; cm < grid.getCols() && grid.getCell(cm, r).isBold(); cm++) {
							weight++;
						}
						lp.weight = weight + 1;
					} else {
						lp.weight = 1;
					}
				}
				view.setLayoutParams(lp);
				GridCell cell = grid.getCell(col, row);
				String text = cell.getText();
				view.setText(text);
				view.setTypeface(Typeface.create(view.getTypeface(), cell.getStyle()));
				tr.addView(view);
				if (c >= grid.getVisibleCols()) {
					view.setVisibility(View.GONE);
				}
				// lastCellIsMerged carries across rows: it holds the merged flag of the previous
				// row's column-0 cell, so a merged cell in row 0 turns column 0 of row 1 blue.
				if (col == 0) {
					if (lastCellIsMerged) {
						view.setBackgroundColor(activity.getResources().getColor(R.color.blue));
					}
					lastCellIsMerged = grid.getCell(col, row).isMerged();
				}
			}
			table.addView(tr);
			// Hidden rows are still added, so child indices of the table keep matching grid rows.
			if (r >= grid.getVisibleRows()) {
				tr.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Clears the table and draws a read-only version, advancing r past whole vertical sections. A
	 * column-0 cell with its merged flag set joins the row below; the section runs through the
	 * first later row whose column-0 cell is not merged, or to the grid's end. Header cells are
	 * LinearLayout containers inflated from mab_table_header_cell_layout. A cell gets a click
	 * listener that switches to the editable table only when the current user's effective role
	 * passes MabUser.isAllowedTransition with 0.
	 */
	protected static void buildDisplayTable(final Activity activity, final ListGrid grid, final TableLayout table, boolean forceFirstRowHeader, boolean forceFirstColHeader, Boolean allowEdit, final ListEngineTableFragment tableFragment) {
		table.removeAllViews();
		boolean sectioned = false;
		for (int r = 0; r < grid.getRows(); ) {
			TableRow tr = new TableRow(activity);
			tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
			boolean skipNext = false;
			int sectionLength = 0;
			for (int c = 0; c < grid.getCols(); c++) {
				if (sectioned && sectionLength > 0) {
					// the remaining columns of a vertically merged section go into a nested table
					TableLayout innerTable = new TableLayout(activity);
					TableRow.LayoutParams tlp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
					// The nested table gets weight cols - 1, one unit for each column it stands in
					// for.
					tlp.weight = grid.cols - 1;
					innerTable.setLayoutParams(tlp);
					// A section of length n covers rows r to r + n, so it has n + 1 inner rows;
					// rows past the end of the grid stay blank in the copy.
					int rows = sectionLength + 1;
					int cols = grid.getCols() - 1;
					ListGrid innerGrid = new ListGrid(cols, rows, cols, rows);
					for (int innerRow = 0; innerRow < rows; innerRow++) {
						int truerow = innerRow + r;
						if (truerow < grid.getRows()) {
							for (int innerCol = 0; innerCol < cols; innerCol++) {
								GridCell cell = grid.getCell(innerCol + 1, truerow);
								// Copies mean the inner grid never shares cell objects with the
								// outer one.
								innerGrid.setCell(innerCol, innerRow, GridCell.copyCell(cell));
							}
						}
					}
					// Only a section starting at row 0 passes the header flag on, and because
					// allowEdit is true in the recursive call, every inner row is then drawn as
					// header cells.
					boolean makeHeaderRow = (r == 0) && forceFirstRowHeader;
					buildDisplayTable(activity, innerGrid, innerTable, makeHeaderRow, false, true, tableFragment);
					// The recursive call wired clicks to rebuild the inner copy into innerTable;
					// this rebinds them so that a click edits the outer grid in the outer table
					// instead.
					rebindNestedClicks(innerTable, editTableOnClick(activity, grid, table, tableFragment));
					tr.addView(innerTable);
					break;
				}
				final int row = r;
				final int col = c;
				boolean headerRow = false;
				View textView;
				// A cell is a header when allowEdit and forceFirstRowHeader are both set (then
				// every cell), when it is in row 0 with forceFirstRowHeader, or when it is in
				// column 0 below row 0 with forceFirstColHeader.
				if ((allowEdit && forceFirstRowHeader) || (forceFirstRowHeader && r == 0) || (forceFirstColHeader && r != 0 && c == 0)) {
					LinearLayout cellContainer = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mab_table_header_cell_layout, null);
					textView = cellContainer;
					headerRow = true;
				} else {
					textView = (TextView) activity.getLayoutInflater().inflate(R.layout.mab_table_cell_text_view, null);
				}
				if (MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0)) {
					textView.setOnClickListener(editTableOnClick(activity, grid, table, tableFragment));
				}
				TableRow.LayoutParams lp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT);
				if (c > 0) {
					if (sectioned) {
						// always display section
					} else if ((c > 0) ? grid.getCell(c - 1, r).isBold() : false) {
						textView.setVisibility(View.GONE);
						skipNext = true;
					} else {
						skipNext = false;
					}
				} else {
					// sectioned is reset at each row's column 0 and then read by the later columns
					// of that row.
					sectioned = grid.getCell(c, r).isMerged();
					if (sectioned && sectionLength == 0) {
						// Counts how many rows below r continue the section. Example: merged flags
						// on column 0 of rows 0, 1 and 2 but not row 3 give sectionLength 3 at r =
						// 0, so rows 0 to 3 form one section; a merged cell in the last row gives
						// 1, because the cell below is null.
						for (int nr = 0; nr < (grid.getRows() - r); nr++) {
							sectionLength = nr + 1;
							if ((grid.getCell(c, r + sectionLength) == null) || !grid.getCell(c, r + sectionLength).isMerged()) {
								break;
							}
						}
					}
				}
				if (!skipNext) {
					// The span is read from the section's last row, which is r itself when the row
					// is unsectioned; the weight rule matches the editable table, so a bold cell
					// followed by one more bold cell gets weight 3.
					GridCell gcCurrent = grid.getCell(col, r + sectionLength);
					if (gcCurrent != null && gcCurrent.isBold() && c != grid.getCols() - 1) {
						float weight = 1;
						for (int cm = c + 1; cm < grid.getCols(); cm++) {
							GridCell gc = grid.getCell(cm, r + sectionLength);
							if (gc == null || !gc.isBold()) {
								break;
							}
							weight++;
						}
						lp.weight = weight + 1;
					} else {
						lp.weight = 1;
					}
				}
				textView.setLayoutParams(lp);
				GridCell cell = grid.getCell(col, row);
				if (cell != null) {
					String text = cell.getText();
					if (headerRow) {
						((TextView) ((LinearLayout) textView).getChildAt(0)).setText(text);
					} else {
						((TextView) textView).setText(text);
					}
					if (headerRow) {
						((TextView) ((LinearLayout) textView).getChildAt(0)).setTypeface(Typeface.create(((TextView) ((LinearLayout) textView).getChildAt(0)).getTypeface(), cell.getStyle()));
					} else {
						((TextView) textView).setTypeface(Typeface.create(((TextView) textView).getTypeface(), cell.getStyle()));
					}
					tr.addView(textView);
				}
				if (col >= grid.getVisibleCols()) {
					textView.setVisibility(View.GONE);
				}
			}
			table.addView(tr);
			// Only the first row of a section is tested against the visible count.
			if (r >= grid.getVisibleRows()) {
				tr.setVisibility(View.GONE);
			}
			// Because r jumps over whole sections, one TableRow here can stand for several grid
			// rows, so child indices in this table follow sections rather than grid rows.
			r += sectionLength + 1;
		}
	}
	
	/**
	 * Shows the fragment's save bar, then rebuilds the same TableLayout as EditTexts with a
	 * listener that ignores selections, then calls launchDefaultIntent when the activity is a
	 * MabDriveRootSherlockActivity.
	 */
	private static View.OnClickListener editTableOnClick(final Activity activity, final ListGrid grid, final TableLayout table, final ListEngineTableFragment tableFragment) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tableFragment.setSaveBarVisible(true);
				CellSelectionListener listener = new CellSelectionListener() {
					@Override
					public void onCellSelected(GridCell cell) {
						// nothing to do
					}
				};
				buildEditableTable(activity, grid, table, listener);
				if (activity instanceof MabDriveRootSherlockActivity) {
					((MabDriveRootSherlockActivity) activity).launchDefaultIntent();
				}
			}
		};
	}
	
	/**
	 * Descends only through TableLayout and TableRow containers; any other view is a leaf. A leaf
	 * gets outer only if it already had a click listener, so cells that the role check left
	 * without one stay unclickable.
	 */
	private static void rebindNestedClicks(View view, View.OnClickListener outer) {
		if (view instanceof TableLayout || view instanceof TableRow) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				rebindNestedClicks(group.getChildAt(i), outer);
			}
		} else if (view.hasOnClickListeners()) {
			view.setOnClickListener(outer);
		}
	}
	
	/**
	 * Sets each cell's height to its row's measured height so the cells in a row line up, with
	 * header text views 2 dp shorter to leave room inside their container. It stops and returns
	 * false at the first row whose height is still 0, as for a table not yet laid out; rows before
	 * that one have already been changed, so the caller can run it again later.
	 */
	protected static boolean matchRowHeights(ListGrid grid, TableLayout table, boolean forcedRowHeader, boolean forcedColHeader) {
		Context context = AppContextProvider.getAppContext();
		// 2 dp rounded to pixels: a density of 3.0 gives 3.0 * 2 + 0.5 = 6.5, which is cast to 6.
		int padding = (int) (context.getResources().getDisplayMetrics().density * 2 + 0.5f);
		int rows = table.getChildCount();
		for (int r = 0; r < rows; r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			int rowHeight = row.getHeight();
			if (rowHeight == 0) {
				return false;
			}
			row.setGravity(Gravity.FILL_VERTICAL);
			int cols = grid.getCols();
			for (int c = 0; c < cols; c++) {
				// Header positions are row 0 with forcedRowHeader and column 0 below it with
				// forcedColHeader; they hold LinearLayout containers or a nested table.
				if ((forcedRowHeader && r == 0) || (forcedColHeader && (r != 0 && c == 0))) {
					View view = row.getChildAt(c);
					if (view instanceof TableLayout) {
						TableLayout subTable = (TableLayout) view;
						int subRows = subTable.getChildCount();
						for (int sr = 0; sr < subRows; sr++) {
							TableRow subRow = (TableRow) subTable.getChildAt(sr);
							int subRowHeight = subRow.getHeight();
							subRow.setGravity(Gravity.FILL_VERTICAL);
							// Nested tables hold cols - 1 columns, as buildDisplayTable builds
							// them, so the loop stops there.
							for (int sc = 0; sc < grid.getCols() - 1; sc++) {
								View subView = subRow.getChildAt(sc);
								int height = subRowHeight;
								TextView textView;
								if (subView instanceof LinearLayout) {
									textView = (TextView) ((LinearLayout)subView).getChildAt(0);
									height -= padding;
								} else {
									textView = (TextView) subView;
								}
								textView.setHeight(height);
							}
						}
						break;
					}
					if (view instanceof LinearLayout) {
						TextView textView = (TextView) ((LinearLayout) view).getChildAt(0);
						textView.setHeight(rowHeight - padding);
					}
				} else {
					View view = row.getChildAt(c);
					if (view instanceof TextView) {
						TextView textView = (TextView) row.getChildAt(c);
						textView.setHeight(rowHeight);
					} else if (view instanceof TableLayout) {
						TableLayout subTable = (TableLayout) view;
						int subRows = subTable.getChildCount();
						for (int sr = 0; sr < subRows; sr++) {
							TableRow subRow = (TableRow) subTable.getChildAt(sr);
							int subRowHeight = subRow.getHeight();
							subRow.setGravity(Gravity.FILL_VERTICAL);
							for (int sc = 0; sc < grid.getCols() - 1; sc++) {
								TextView subView = (TextView) subRow.getChildAt(sc);
								subView.setHeight(subRowHeight);
							}
						}
						break;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Inner, non-static class holding one row's cells; setCell only replaces an existing index and
	 * throws for one past the end, so each row is filled to width first, as the constructor does.
	 */
	private class GridRow {
		private ArrayList<GridCell> cells = new ArrayList<GridCell>();
		public GridRow(int cols) {
			for (int c = 0; c < cols; c++) {
				addCell();
			}
		}
		public void addCell() {
			cells.add(new GridCell(""));
		}
		public void setCell(int index, GridCell cell) {
			cells.set(index, cell);
		}
		public ArrayList<GridCell> getCells() {
			return cells;
		}
	}
	
	/**
	 * 3 by 3 and fully visible; fromJson also returns this for a null object.
	 */
	public static ListGrid createDefault() {
		return new ListGrid(3, 3, 3, 3);
	}

	/**
	 * Yields the row count, the rows label, X, the column count and the columns label, using the
	 * full size rather than the visible counts.
	 */
	public String describe(Context context) {
		return String.valueOf(rows) + " " + context.getResources().getString(R.string.mab_general_rows) + " X " + String.valueOf(cols) +  " " + context.getResources().getString(R.string.mab_general_cols);
	}

	public int getVisibleCols() {
		return visibleCols;
	}

	public void setVisibleCols(int visibleCols) {
		this.visibleCols = visibleCols;
	}

	public int getVisibleRows() {
		return visibleRows;
	}

	public void setVisibleRows(int visibleRows) {
		this.visibleRows = visibleRows;
	}

	/**
	 * Inserts a blank row at rowIndex, shifting later rows down, and counts it as visible as well;
	 * an index above the list size throws from ArrayList.
	 */
	public void insertRow(int rowIndex) {
		GridRow newRow = new GridRow(this.cols);
		cellRows.add(rowIndex, newRow);
		rows++;		
		visibleRows++;
	}

	public void removeRow(int rowIndex) {
		cellRows.remove(rowIndex);
		rows--;		
		visibleRows--;
	}

	/**
	 * Changes only the first rows entries; the column is removed from each, and both column counts
	 * drop by one.
	 */
	public void removeColumn(int colIndex) {
		for (int r = 0; r < this.rows; r++) {
			GridRow row = cellRows.get(r);
			row.getCells().remove(colIndex);
		}
		cols--;
		visibleCols--;
	}

	public void insertColumn(int colIndex) {
		for (int r = 0; r < this.rows; r++) {
			GridRow row = cellRows.get(r);
			row.getCells().add(colIndex, new GridCell(""));
		}
		cols++;
		visibleCols++;
	}
}
