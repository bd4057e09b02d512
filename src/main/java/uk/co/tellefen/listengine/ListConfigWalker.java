/*
 * Walks the graph of list items and list configurations stored in ListDatabase breadth-first. It
 * uses pendingIds as the queue and visitedIds as the set of ids already reached. fillTitles starts
 * from the parentId set by the one-argument constructor and follows getItemsBySelection from each
 * id. Along the way it writes a title built by buildTitle into items whose stored title is empty.
 * searchForTarget starts from rootId's children or from targetId's select-list fields, follows
 * select-list fields and child configurations, and reports whether targetId is reached. Neither
 * list is cleared by any method here, so a second walk on the same object skips every id the first
 * one reached.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.catalistapp.mab.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListConfigWalker {

	/**
	 * Every id already reached, so neither walk queues an id twice; it can hold an id more than
	 * once, because the first loop of fillTitles adds without checking.
	 */
	private List<Integer> visitedIds = new ArrayList<Integer>();
	/**
	 * Ids waiting to be expanded; both walks take from index 0 and append at the end.
	 */
	private List<Integer> pendingIds = new ArrayList<Integer>();
	private Context context;
	/**
	 * parentId is read only by fillTitles; rootId and targetId only by searchForTarget and its
	 * helpers.
	 */
	private Integer parentId;
	private Integer rootId;
	private Integer targetId;
	/**
	 * Set only when searchForTarget finds the target, and then always equal to targetId; null
	 * before that.
	 */
	private Integer selectionId;
	
	/**
	 * For searchForTarget; fillTitles needs the other constructor, which sets parentId.
	 */
	public ListConfigWalker(Context applicationContext, int rootId, int targetId) {
		this.context = applicationContext;
		this.setRootId(rootId);
		this.setTargetId(targetId);
	}
	
	public ListConfigWalker(Context applicationContext, int parentId) {
		this.context = applicationContext;
		this.setParentId(parentId);
	}
	
	/**
	 * Each title is filled only while the stored mmi_title is empty and the built title is not, so
	 * a title already set is never overwritten. One database connection stays open for the whole
	 * walk.
	 */
	public void fillTitles() {
		ListDatabase database = new ListDatabase(context);
		AppUtils.openDatabase(database, null, null);

		// The start id is marked visited first, so a selection leading back to it does not queue
		// it again.
		visitedIds.add(parentId);

		Cursor cursor = database.getItemsBySelection(parentId);
		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			// The first level is marked and queued without a visited check.
			visitedIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
			pendingIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
			
			// The item's field values under its own mmi_config_id are what buildTitle reads.
			Cursor cFields = database.queryItemFieldValues(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("mmi_config_id")));

			if ((cursor.getString(cursor.getColumnIndex("mmi_title"))).equals("")) {//then we don't have a title;
				String title = buildTitle(cFields);
				if (!title.equals("")) {
					database.setListItemTitle(cursor.getInt(cursor.getColumnIndex("_id")), title);
				}
			}

			cFields.close();
			cursor.moveToNext();
		}
		
		// pendingIds is used as a FIFO queue. Children already in visitedIds are not queued again,
		// so a cycle in the selections ends.
		while (!pendingIds.isEmpty()) {//walk the tree
			
			Integer id = pendingIds.get(0);
			pendingIds.remove(0);
	
			if (!visitedIds.contains(id)) {
				visitedIds.add(id);
			}
			
			cursor.close();
			cursor = database.getItemsBySelection(id);

			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				if (!visitedIds.contains(cursor.getInt(cursor.getColumnIndex("_id")))) {
					visitedIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
					pendingIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
				}

				Cursor cFields = database.queryItemFieldValues(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("mmi_config_id")));

				// Unlike the first level, the title is built for every row and only written when
				// the stored title is empty.
				String title = buildTitle(cFields);

				if (((cursor.getString(cursor.getColumnIndex("mmi_title"))).equals("")) &&
						!title.equals("")) {
					database.setListItemTitle(cursor.getInt(cursor.getColumnIndex("_id")), title);
				} 

				cFields.close();
				cursor.moveToNext();
			}
		}
		
		// Each earlier cursor is closed before it is reassigned; the last one is closed here.
		cursor.close();
		database.closeDatabase();
	}
	
	/**
	 * Joins the values of key fields that are not calculated types, in cursor order, with the
	 * delimiter resource plus a space between them. A selection field (type 2 or 7) adds the title
	 * of the item it points to and switches the joint around it to the selection separator. Types
	 * 1 and 6 add raw text, 13 text with tags stripped, 3 a locale date, 5 a locale time, and 4
	 * the caption with the yes or no string in brackets. An empty value adds nothing, but the
	 * joint before it is already written.
	 */
	public String buildTitle(Cursor fields) {
		
		String delimiter = context.getResources().getString(R.string.list_item_title_delimiter);
		String selectionSeparator = " " + context.getResources().getString(R.string.list_item_title_selection_delimiter) + " ";
		String title = "";
		// Set by the first key field, so that field gets no leading joint.
		Boolean fillingTitle = false;
		fields.moveToFirst();
		String value = "";
		
		// Flips at each selection field; while it is true, the next key field is joined by the
		// selection separator as well.
		boolean selectionSeparatorUsed = false;
		String separator = delimiter;
		
		while (!fields.isAfterLast()) {
			if (fields.getInt(fields.getColumnIndex("mmcfg_fld_key_yesno")) == 1) {//is key
				if (!ConfigFieldsScreen.isCalcType(fields.getInt(fields.getColumnIndex("mmcfg_fld_type_value")))) {//not in blacklist
					// With the delimiter d and the selection separator " s ", key fields text A, a
					// selection pointing at an item titled B, and text C build the title in steps.
					// It goes "A", then "A d ", which the selection trims to "A s B", then "A s B
					// s  C" with this flag reset, so a fourth field would be joined by d again.
					if (separator.equals(selectionSeparator)) {
						if (selectionSeparatorUsed) {
							separator = selectionSeparator;
							selectionSeparatorUsed = false;
						} else {
							separator = delimiter;
						}
					}
					if (fillingTitle && (title.length() != 0)) {
						title += (separator + " ");
					} else {
						fillingTitle = true;
					}
					Integer type = fields.getInt(fields.getColumnIndex("mmcfg_fld_type_value"));
					if (type.equals(1) || type.equals(6)) {
						value = fields.getString(fields.getColumnIndex("mmi_fld_item_text"));
						if (value == null) { value = ""; }
					} else if (type.equals(13)) {
						String text = fields.getString(fields.getColumnIndex("mmi_fld_item_text"));
						if (text != null) {
							value = AppUtils.stripTags(text);
						} else {
							value = "";
						}
					} else if (type.equals(3)) {
						SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
						Date d = null;
						String date = fields.getString(fields.getColumnIndex("mmi_fld_item_datetime"));
						if ((date == null) || date.equals("")) {
							value = "";
						} else {
							// On a parse failure d stays null, and the finally block leaves the
							// value empty.
							try { d = sdf.parse(date); }
							catch (ParseException e) {
								e.printStackTrace();
							} finally {
								value = (d != null) ? DateFormat.getDateFormat(context).format(d) : "";
							}
						}
					} else if (type.equals(5)) {
						SimpleDateFormat sdf = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
						Date d = null;
						String date = fields.getString(fields.getColumnIndex("mmi_fld_item_datetime"));
						if ((date == null) || date.equals("")) {
							value = "";
						} else {
							try { d = sdf.parse(date); }
							catch (ParseException e) {
								e.printStackTrace();
							} finally {
								value = (d != null) ? DateFormat.getTimeFormat(context).format(d) : "";
							}
						}
					} else if (type.equals(2) || type.equals(7)) {
						value = "";
						// a selection field starting a chain replaces the trailing delimiter with the selection separator
						if (!selectionSeparatorUsed && !title.equals("")) {
							// Only when the title ends with the joint written above, the delimiter
							// and its space, is that joint replaced; the check compares the one
							// character second from the end.
							if (title.substring(title.length()-2, title.length()-1).equals(delimiter)) {
								title = title.substring(0, title.length()-2);
								title += selectionSeparator;
							}
						}
						selectionSeparatorUsed = !selectionSeparatorUsed;
						Integer v = fields.getInt(fields.getColumnIndex("mmi_fld_item_selection_id"));
						// A selection id of 0 leaves the value empty; otherwise a separate
						// connection is opened to read the referenced item's title.
						if (v != 0) {
							ListDatabase database = new ListDatabase(context);
							AppUtils.openDatabase(database, null, null);
							value = database.getItemTitleOrEmpty(v);
							database.closeDatabase();
						}
						separator = selectionSeparator;
					} else if (type.equals(4)) {
						// A stored 1 counts as ticked, any other value as not ticked.
						boolean checked = fields.getInt(fields.getColumnIndex("mmi_fld_item_tickbox")) == 1 ? true : false;
						value = fields.getString(fields.getColumnIndex("mmcfg_fld_caption")) + " (";
						value += (checked ? context.getResources().getString(R.string.general_yes) :  context.getResources().getString(R.string.general_no));
						value += ")";
					}

					if (!value.equals("")) {
						title += value;
					}
				}
			}
			fields.moveToNext();
		}
		return title;
	}

	/**
	 * Used when searchForTarget gets reset true: queues the mmi_listconfig_id of each select-list
	 * field of targetId, without marking them visited.
	 */
	private void loadPendingIds() {
		ListDatabase database = new ListDatabase(context);
		AppUtils.openDatabase(database, null, null);
		Cursor cursor = database.querySelectListFields(getTargetId());

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Integer id = cursor.getInt(cursor.getColumnIndex("mmi_listconfig_id"));
			pendingIds.add(id);
			cursor.moveToNext();
		}
		
		cursor.close();
		database.closeDatabase();
	}
	
	/**
	 * Returns true as soon as targetId is dequeued, met as a row's mmi_listconfig_id, or met as
	 * one of that row's children, after storing it through setSelectionId. Returns false once the
	 * queue is empty. Each return closes the connection opened here.
	 */
	public boolean searchForTarget(boolean reset) {
		if (reset == false) {
			seedPendingIds();
		} else {
			loadPendingIds();
		}

		ListDatabase database = new ListDatabase(context);
		AppUtils.openDatabase(database, null, null);
		
		while (!pendingIds.isEmpty()) {//walk the tree
			List<Integer> newPendingIds = new ArrayList<Integer>();
			Integer id = pendingIds.get(0);
			pendingIds.remove(0);
			
			// Returning early here, or in the checks below, first closes the database and the
			// current cursor.
			if (id.equals(getTargetId())) {
				setSelectionId(id);
				database.closeDatabase();
				return true;
			}
			
			if (!visitedIds.contains(id)) {
				visitedIds.add(id);
			}
			
			// Each row gives a mmi_listconfig_id to queue and a mmcfg_fld_sel_list_id whose
			// children are queued too.
			Cursor cursor = database.querySelectListFields(id);
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				Integer fieldId = cursor.getInt(cursor.getColumnIndex("mmi_listconfig_id"));
				newPendingIds.add(fieldId);
				if (!visitedIds.contains(fieldId)) {
					visitedIds.add(fieldId);
					pendingIds.add(fieldId);
				}
				
				// The target test comes after the visited test, so a target already marked
				// visited, as seedPendingIds does, is still found here.
				if (fieldId.equals(getTargetId())) {
					setSelectionId(fieldId);
					cursor.close();
					database.closeDatabase();
					return true;
				}
				
				// getChildIds opens its own connection for every row, while this method's
				// connection stays open.
				List<Integer> childIds = getChildIds(cursor.getInt(cursor.getColumnIndex("mmcfg_fld_sel_list_id")));
				
				for (Integer childId : childIds) {
					// A child equal to the row's own mmi_listconfig_id is skipped; that id was
					// handled just above.
					if (cursor.getInt(cursor.getColumnIndex("mmi_listconfig_id")) != childId) {
						if (!visitedIds.contains(childId)) {
							newPendingIds.add(childId);
							pendingIds.add(childId);
							visitedIds.add(childId);
						}
						
						if (childId.equals(getTargetId())) {
							setSelectionId(childId);
							cursor.close();
							database.closeDatabase();
							return true;
						}
					}
				}
				
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		database.closeDatabase();
		return false;
	}

	/**
	 * Returns, in order, the first row's mmi_listconfig_id from queryItemWithChildCount2, then
	 * each mmi_config_id from queryChildConfigIds not already in the list. The list is empty when
	 * both queries return no rows.
	 */
	private List<Integer> getChildIds(Integer target) {
		List<Integer> childIds = new ArrayList<Integer>();

		ListDatabase database = new ListDatabase(context);
		AppUtils.openDatabase(database, null, null);
		Cursor parentCursor = database.queryItemWithChildCount2(target);
		
		if (parentCursor.moveToFirst()) {
			childIds.add(parentCursor.getInt(parentCursor.getColumnIndex("mmi_listconfig_id")));
		}
		parentCursor.close();

		Cursor configCursor = database.queryChildConfigIds(target);
		if (configCursor.moveToFirst()) {
			configCursor.moveToFirst();
			
			while (!configCursor.isAfterLast()) {
				if (!childIds.contains(configCursor.getInt(configCursor.getColumnIndex("mmi_config_id")))) {
					childIds.add(configCursor.getInt(configCursor.getColumnIndex("mmi_config_id")));
				}
				configCursor.moveToNext(); 
			}
		}
		
		configCursor.close();
		database.closeDatabase();
		return childIds;
	}
	
	/**
	 * Queues rootId's children and marks them visited. targetId is marked first, so when it turns
	 * up later as a field or child it is not queued again, though the checks in searchForTarget
	 * still match it.
	 */
	private void seedPendingIds() {
		List<Integer> childIds = new ArrayList<Integer>();
		
		childIds = getChildIds(rootId);
		visitedIds.add(targetId);
		
		for (Integer childId : childIds) {
			pendingIds.add(childId);
			visitedIds.add(childId);
		}
	}

	public void setRootId(Integer rootId) {
		this.rootId = rootId;
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	public Integer getSelectionId() {
		return selectionId;
	}

	public void setSelectionId(Integer selectionId) {
		this.selectionId = selectionId;
	}
}
