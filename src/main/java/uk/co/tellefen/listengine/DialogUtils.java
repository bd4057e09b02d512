package uk.co.tellefen.listengine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Icon;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.catalistapp.mab.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Nearly everything here is static and shares only the few static fields below; operatorSymbolOf,
 * tidyTabs and the inner TitleUpdateTask are the exceptions and need a DialogUtils instance.
 */
public class DialogUtils {

	/**
	 * Prefix marking an image reference as a named drawable: resourceNameFromUri strips it and
	 * drawableUriFor adds it, so "R.drawable.icon" names the drawable "icon".
	 */
	public static String drawablePrefix = "R.drawable.";
	private static String placeholderToken = "$$%$$";

	// number conversion
	private static DecimalFormat largeNumberFormat = new DecimalFormat("");
	/**
	 * The "#" pattern formats with no fraction digits and half-even rounding, so 12.0 becomes "12"
	 * and 2.5 becomes "2"; it is used for every value whose precision is 0.
	 */
	private static NumberFormat wholeNumberFormat = new DecimalFormat("#");
	/**
	 * Just under ten million; results above it skip fixed-decimal rounding in calculate and
	 * sumRounded.
	 */
	static Double largeValueLimit = 9.99999999E06;

	// tab handling
	private static int tabPadding = 12;

	/**
	 * Shows a centred CustomToast only while the context can still display one: it must be
	 * non-null, not a finishing Activity, and not a MabDriveRootSherlockActivity whose stopped
	 * flag is set. Any exception from building or showing the toast is swallowed, so callers can
	 * invoke it from lifecycle callbacks or background paths without guarding it themselves.
	 */
	private static void showToast(Context context, String message, int duration) {

		if ((context != null) &&
				((!(context instanceof Activity)) || !((Activity) context).isFinishing()) &&
				((!(context instanceof MabDriveRootSherlockActivity)) || !((MabDriveRootSherlockActivity) context).stopped)) {
			try {
				CustomToast toast = CustomToast.makeToast(context, message, duration);
				// The failure listener only logs; a toast that cannot be shown is otherwise
				// ignored.
				toast.setListener(new CustomToast.ToastListener() {

					@Override
					public void onFailed(Toast toast2) {
						Log.e("failed toast", "");
					}

				});
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			catch (Exception e) {
			}
		}

	}

	public static void showShortToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, String message) {
		showToast(context, message, Toast.LENGTH_LONG);
	}

	/**
	 * Turns a breadth-first tree list into display order, where each child follows its parent.
	 * Level 0 items are appended as they come; each deeper item is inserted right after its
	 * parent. Without canOverride, items whose override count is -1 are left out, and because
	 * their children then find no parent in the result, whole subtrees drop out with them. The
	 * loop ends when the input is exhausted or the result already holds as many items as the
	 * input.
	 */
	public static List<TreeItem> flattenListTree(List<TreeItem> treeItems, boolean canOverride) {
		List<TreeItem> flat = new ArrayList<TreeItem>();

		ListIterator<TreeItem> it = treeItems.listIterator();

		if (!treeItems.isEmpty()) {
			int currLevel = 0;
			TreeItem item;
			for (;;) {
				if (!it.hasNext() || (flat.size() >= treeItems.size())) {
					break;
				}
				item = it.next();
				if (item.getDepth() == currLevel) {
					// Only level 0 items are appended at the end; every deeper item is placed
					// relative to its parent below.
					if (currLevel == 0) {
						// add as top level
						if (canOverride || (item.getOverrideCount() != -1)) {
							flat.add(item);
						}
					}
					else if (canOverride || (item.getOverrideCount() != -1)) {
						// insert directly after the parent
						TreeItem dummy = new TreeItem();
						// The dummy carries only the parent id, so the parent is found only if
						// TreeItem equality matches on the id. Inserting at parent + 1 puts later
						// siblings ahead of earlier ones: parent P with children C1 then C2 ends
						// as [P, C2, C1]. A child whose parent was not placed is skipped.
						dummy.setId(item.getParentId());
						if (flat.contains(dummy)) {
							flat.add(flat.indexOf(dummy) + 1, item);
						}
					}
				}
				else {
					// An item deeper than the current level raises the level and steps the
					// iterator back, so the same item is examined again at the next level; with
					// depths 0, 0, 1, 2 each item is accepted once at its own level. An item
					// shallower than currLevel would never match again, so the input must be
					// ordered by non-decreasing depth, as loadConfigTree builds it.
					currLevel++;
					it.previous();
				}
			}
		}

		return flat;
	}

	/**
	 * Builds the configuration tree breadth-first. Roots are the unlinked items when filterId is
	 * ListConfigActivity.ROOT_ID, otherwise the children of filterId, all at depth 0 with filterId
	 * as parent. The loop below iterates treeItems while children are appended to it, so each
	 * appended child is later visited as an anchor itself and the result lists depth 0, then depth
	 * 1 and so on, which flattenListTree requires. A null excludeId2 excludes id 0.
	 */
	public static List<TreeItem> loadConfigTree(Context context, boolean includeOtherSystems, Integer excludeId2, int filterId) {
		List<TreeItem> treeItems = new ArrayList<TreeItem>();

		int excludeId = 0;
		if (excludeId2 != null) {
			excludeId = excludeId2.intValue();
		}
		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		Cursor rootCursor;
		if (filterId == ListConfigActivity.ROOT_ID.intValue()) {
			rootCursor = myDbHelper.queryUnlinkedItems();
		}
		else {
			rootCursor = myDbHelper.queryChildItems(Integer.valueOf(filterId), false, false);
		}

		int currItemId = rootCursor.getColumnIndex("_id");
		int listconfig_description = rootCursor.getColumnIndex("mmi_title");
		int listconfig_config_id = rootCursor.getColumnIndex("mmi_config_id");
		int listconfig_listconfig_id = rootCursor.getColumnIndex("mmi_listconfig_id");

		rootCursor.moveToFirst();
		while (!rootCursor.isAfterLast()) {
			TreeItem rootItem = new TreeItem(rootCursor.getInt(currItemId), filterId, 0, rootCursor.getString(listconfig_description), rootCursor.getInt(listconfig_config_id));
			// Roots keep the raw listconfig id as override count, including 0; only children map 0
			// to -1.
			rootItem.setOverrideCount(rootCursor.getInt(listconfig_listconfig_id));
			treeItems.add(rootItem);
			rootCursor.moveToNext();
		}

		rootCursor.close();

		for (int currPos = 0; currPos < treeItems.size(); currPos++) {
			TreeItem anchor = treeItems.get(currPos);

			int parentId = anchor.getId();
			int parentAgg = anchor.getOverrideCount();

			// children are shown only for marked parents other than the excluded one
			if (parentId != excludeId && (includeOtherSystems || parentAgg != -1) && parentAgg != -1) {
				// An anchor with override count -1 is never expanded, whatever includeOtherSystems
				// says, so children mapped to -1 below remain leaves.
				Cursor c = myDbHelper.queryChildItems(Integer.valueOf(parentId), false, true);

				// Children sit one level below their anchor: a root's children get depth 1 and
				// theirs depth 2.
				int wantedLevel = treeItems.get(currPos).getDepth() + 1;

				currItemId = c.getColumnIndex("_id");
				listconfig_description = c.getColumnIndex("mmi_title");
				listconfig_config_id = c.getColumnIndex("mmi_config_id");
				listconfig_listconfig_id = c.getColumnIndex("mmi_listconfig_id");

				c.moveToFirst();
				int rowPos = 0;
				while (!c.isAfterLast()) {
					int itemId = c.getInt(currItemId);
					String itemDesc = c.getString(listconfig_description);
					int itemListConfigId = c.getInt(listconfig_config_id);
					int itemAgg = c.getInt(listconfig_listconfig_id);
					// Without includeOtherSystems a child whose listconfig id is 0 is skipped;
					// with it, such a child is kept with override count -1.
					if (includeOtherSystems || (!includeOtherSystems && (itemAgg != 0))) {
						TreeItem item = new TreeItem(itemId, parentId, wantedLevel, itemDesc, itemListConfigId);
						item.setOverrideCount((itemAgg == 0) ? -1 : itemAgg);
						treeItems.add(item);
					}
					rowPos++;
					c.moveToNext();
				}

				// rowPos counts every child row, including rows skipped above, so numChildren can
				// exceed the number of children actually added.
				anchor.setNumChildren(rowPos);

				c.close();
			}
		}

		myDbHelper.closeDatabase();
		return treeItems;
	}

	/**
	 * Builds a synthetic heading item that stands for the root rather than any row: id and parent
	 * are ROOT_ID, depth and child count are -1, and the override count holds the database's
	 * default configuration id.
	 */
	public static TreeItem createMyListsHeading(Context context) {

		TreeItem mylistsItem = new TreeItem();
		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);
		mylistsItem.setParentId(ListConfigActivity.ROOT_ID.intValue());
		mylistsItem.setOverrideCount(myDbHelper.getDefaultConfigurationId());

		mylistsItem.setTitle(context.getResources().getString(R.string.mylists_heading));
		mylistsItem.setId(ListConfigActivity.ROOT_ID.intValue());
		mylistsItem.setNumChildren(-1);
		mylistsItem.setDepth(-1);

		myDbHelper.closeDatabase();
		return mylistsItem;
	}

	/**
	 * Posts one message to the handler: what carries percentWork, which is 1 at every call in this
	 * class, arg1 the overall progress and arg2 the scan percentage. During a load arg1 goes 50,
	 * then 100, up to 900 in per-row steps and finally 950, so it runs above 100.
	 */
	private static void sendProgress(Handler fileProgressHandler, int percentWork, int progressPercent, int scanPercent) {
		Message completeMessage = Message.obtain();
		completeMessage.what = percentWork;
		completeMessage.arg1 = progressPercent;
		completeMessage.arg2 = scanPercent;
		fileProgressHandler.sendMessage(completeMessage);
	}

	/**
	 * Applies a binary operator to param1 and param2, or a one-argument function matched against
	 * localised labels from the string resources to param2 alone, then rounds to precision
	 * decimals. Division, modulo, root, logarithms and reciprocal return 0 instead of failing on
	 * zero, and square root returns 0 for negative input. An operator matching no branch yields 0.
	 * Example: 10 / 3 at precision 2 gives 333.33 after scaling, rounded to 333, so 3.33.
	 */
	private static Double calculate(double param1, double param2, String operator, int precision, Context context) {
		Double result = Double.valueOf(0);
		double pr = Math.pow(10, precision);

		if (operator.equals("+")) {
			result = param1 + param2;
		}
		else if (operator.equals("-")) {
			result = param1 - param2;
		}
		else if (operator.equals("*")) {
			result = param1 * param2;
		}
		else if (operator.equals("/")) {
			result = (param2 != 0) ? (param1 / param2) : 0;
		}
		else if (operator.equals("^")) {
			result = Math.pow(param1, param2);
		}
		else if (operator.equals("")) {
			// Takes the param2-th root of param1: 27 with 3 gives 27^(1/3) = 3; param2 of 0 gives
			// 0.
			result = (param2 != 0) ? (Math.pow(param1, 1 / param2)) : 0;
		}
		else if (operator.equals("%")) {
			result = (param2 != 0) ? (param1 % param2) : 0;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_div_100_text))) {
			// The function branches from here on ignore param1; loadListItems passes 0.0 for it on
			// single-operand fields.
			result = param2 / 100;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_mult_100_text))) {
			result = param2 * 100;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_double_text))) {
			result = param2 * 2;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_treble_text))) {
			result = param2 * 3;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_half_text))) {
			result = param2 / 2;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_third_text))) {
			result = param2 / 3;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_square_text))) {
			result = Math.pow(param2, 2);
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_cube_text))) {
			result = Math.pow(param2, 3);
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_sin_text))) {
			// Math.sin expects radians, so param2 is treated as degrees and converted first: 30
			// gives 0.5. The hyperbolic and other trigonometric branches convert the same way.
			result = Math.sin(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_sinh_text))) {
			result = Math.sinh(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_cos_text))) {
			result = Math.cos(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_cosh_text))) {
			result = Math.cosh(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_tan_text))) {
			result = Math.tan(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_tanh_text))) {
			result = Math.tanh(Math.toRadians(param2));
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_log10_text))) {
			result = (param2 != 0) ? Math.log10(param2) : 0;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_ln_text))) {
			result = (param2 != 0) ? Math.log(param2) : 0;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_sqrt_text))) {
			result = (param2 >= 0) ? Math.sqrt(param2) : 0;
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_cubert_text))) {
			result = Math.cbrt(param2);
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_exp_text))) {
			result = Math.exp(param2);
		}
		else if (operator.equals(context.getString(R.string.config_calc_number_function_recip_text))) {
			result = param2 != 0 ? (1 / param2) : 0;
		}

		// Scaling by 10^precision and back keeps that many decimals: 1.23456 at precision 3 gives
		// round(1234.56) = 1235, so 1.235. A rounded result above largeValueLimit is passed
		// through largeNumberFormat and parsed back instead.
		double scaled = Math.round(result.doubleValue() * pr);
		Double rounded = scaled / pr;
		return rounded.doubleValue() > largeValueLimit.doubleValue() ? Double.valueOf(largeNumberFormat.format(rounded)) : rounded;
	}

	/**
	 * Walks up the parent chain from itemId until the parent is ListConfigActivity.ROOT_ID,
	 * prepending each ancestor's title, then joins them with trailing slashes. The item's own
	 * title is not included: an item under B under A gives "A/B/", and an item directly under the
	 * root gives an empty string. Each level costs one parent query and one title query.
	 */
	public static String getFolderPath(Context context, Integer itemId) {
		// returns a string (the folder path) to itemId

		String path = "";
		ArrayList<String> pathLevels = new ArrayList<String>();

		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		int ixItem = itemId;
		boolean isMore;
		do {
			int ix = myDbHelper.findParentItemId(Integer.valueOf(ixItem));
			isMore = false;
			if (ix != ListConfigActivity.ROOT_ID) {
				pathLevels.add(0, myDbHelper.getItemTitleOrEmpty(ix));
				isMore = true;
				ixItem = ix;
			}
		} while (isMore);

		for (String element : pathLevels) {
			path += element + "/";
		}

		myDbHelper.closeDatabase();

		return path;
	}

	/**
	 * Reads the field definitions of one list configuration into ConfigField objects in cursor
	 * order, with item field id -1 because no item values are loaded here. The constructor depends
	 * on the type code: 2 gets the selection list id, 9 the stored constant plus its display flag,
	 * and every other type an empty value; the type-specific extras below are then layered on.
	 */
	public static ArrayList<ConfigField> loadConfigFields(Context context, Integer listConfigId, boolean includeOtherSystems) {

		ArrayList<ConfigField> configFields = new ArrayList<ConfigField>();

		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		Cursor fieldsCursor = myDbHelper.queryConfigFields(listConfigId, includeOtherSystems);

		int field_type = fieldsCursor.getColumnIndex("mmcfg_fld_type_value");
		int field_fiid = fieldsCursor.getColumnIndex("mmcfg_fld_config_id");
		int field_cfid = fieldsCursor.getColumnIndex("_id");
		int field_caption = fieldsCursor.getColumnIndex("mmcfg_fld_caption");
		int field_sort = fieldsCursor.getColumnIndex("mmcfg_fld_key_yesno");
		int field_parm = fieldsCursor.getColumnIndex("mmcfg_fld_sel_list_id");
		int field_iclass = fieldsCursor.getColumnIndex("mmcfg_fld_seqnum");
		int field_aggregates = fieldsCursor.getColumnIndex("mmcfg_fld_agg_flags");
		int field_operand1 = fieldsCursor.getColumnIndex("mmcfg_fld_operand1_config_fld_id");
		int field_operand2 = fieldsCursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id");
		int field_operator = fieldsCursor.getColumnIndex("mmcfg_fld_operator");
		int field_constant_value = fieldsCursor.getColumnIndex("mmcfg_fld_constant_value");
		int field_bool = fieldsCursor.getColumnIndex("mmcfg_fld_display_in_list");
		int field_datetime_default = fieldsCursor.getColumnIndex("mmcfg_fld_datetime_default");

		if (fieldsCursor.moveToFirst()) {
			fieldsCursor.moveToFirst();
			while (!fieldsCursor.isAfterLast()) {
				Integer fld_type = fieldsCursor.getInt(field_type);
				ConfigField configField;
				if (fld_type.equals(2)) {
					configField = new ConfigField(-1,
							fieldsCursor.getInt(field_fiid),
							fieldsCursor.getInt(field_cfid),
							fieldsCursor.getInt(field_parm),
							-1,
							"",
							Integer.valueOf(fieldsCursor.getInt(field_type)),
							fieldsCursor.getString(field_caption),
							fieldsCursor.getInt(field_sort) == 1,
							fieldsCursor.getInt(field_iclass),
							false);
				}
				else if (fld_type.equals(9)) {
					configField = new ConfigField(-1,
							fieldsCursor.getInt(field_fiid),
							fieldsCursor.getInt(field_cfid),
							fieldsCursor.getString(field_constant_value),
							Integer.valueOf(fieldsCursor.getInt(field_type)),
							fieldsCursor.getString(field_caption),
							fieldsCursor.getInt(field_sort) == 1,
							fieldsCursor.getInt(field_iclass),
							false);
					configField.setOptionFlag(fieldsCursor.getInt(field_bool) == 1);
				}
				else {
					configField = new ConfigField(-1,
							fieldsCursor.getInt(field_fiid),
							fieldsCursor.getInt(field_cfid),
							"",
							Integer.valueOf(fieldsCursor.getInt(field_type)),
							fieldsCursor.getString(field_caption),
							fieldsCursor.getInt(field_sort) == 1,
							fieldsCursor.getInt(field_iclass),
							false);
				}
				// Types 8, 10, 11 and 12 carry two operand field ids and an operator; all of them
				// except 11 also take the display flag.
				if (fld_type.equals(8) || fld_type.equals(10) || fld_type.equals(12) || fld_type.equals(11)) {
					configField.setOperand1FieldId(fieldsCursor.getInt(field_operand1));
					configField.setOperand2FieldId(fieldsCursor.getInt(field_operand2));
					configField.setOperator(fieldsCursor.getString(field_operator));
					if (!fld_type.equals(11)) {
						configField.setOptionFlag(fieldsCursor.getInt(field_bool) == 1);
					}
				}
				// Aggregate flags, with the bit values tested by hasTotalFlag and the other
				// has…Flag methods, are kept for types 6, 8, 11 and 12 only.
				if (fld_type.equals(8) || fld_type.equals(6) || fld_type.equals(12) || fld_type.equals(11)) {
					configField.setAggregates(Integer.valueOf(fieldsCursor.getInt(field_aggregates)));
				}
				// Type 10 keeps its constant as the value; readListItems reads the same column as
				// that field's running-total starting value.
				if (fld_type.equals(10)) {
					configField.setValue(fieldsCursor.getString(field_constant_value));
				}
				// Date and time types (3 and 5) keep the flag from the datetime-default column.
				if (fld_type.equals(3) || fld_type.equals(5)) {
					configField.setDateTimeDefault(fieldsCursor.getInt(field_datetime_default) == 1);
				}

				configFields.add(configField);

				fieldsCursor.moveToNext();
			}
		}

		fieldsCursor.close();
		myDbHelper.closeDatabase();
		return configFields;
	}

	/**
	 * Fills item values into the given field definitions in place and returns the same list. Each
	 * value row is matched to the first field whose config field id equals the row's _id; rows
	 * with no matching field are skipped. Which column becomes the value depends on the type: text
	 * for 1, 6 and 13, selection id for 2 and 7, date-time text for 3 and 5, tickbox for 4.
	 * Calculated types 8, 10, 11 and 12 receive only their item field id.
	 */
	public static ArrayList<ConfigField> loadFieldValues(Context context, Integer listId, ArrayList<ConfigField> fields, Integer itemId) {

		new ArrayList<>();
		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);
		Cursor fieldsCursor = myDbHelper.queryItemFieldValues(listId, itemId);

		int field_id = fieldsCursor.getColumnIndex("_id");
		int text = fieldsCursor.getColumnIndex("mmi_fld_item_text");
		int field_fiid = fieldsCursor.getColumnIndex("_fiid");
		int tickbox = fieldsCursor.getColumnIndex("mmi_fld_item_tickbox");
		int datetime = fieldsCursor.getColumnIndex("mmi_fld_item_datetime");
		int selection_id = fieldsCursor.getColumnIndex("mmi_fld_item_selection_id");

		fieldsCursor.moveToFirst();
		while (!fieldsCursor.isAfterLast()) {

			for (ConfigField item1 : fields) {

				Integer cfaid = (int) item1.getConfigFieldId();
				Integer interval = item1.getFieldType();

				if (!cfaid.equals(fieldsCursor.getInt(field_id))) {
					continue;
				}

				item1.setItemFieldId(fieldsCursor.getInt(field_fiid));

				if (interval.equals(1) || interval.equals(6) || interval.equals(13)) {
					item1.setValue(fieldsCursor.getString(text));
				}
				else if (interval.equals(8) || interval.equals(11) || interval.equals(10) || interval.equals(12)) {
					// calculated values are not stored
				}
				else if (interval.equals(2) || interval.equals(7)) {
					item1.setSelectionId(fieldsCursor.getInt(selection_id));
				}
				else if (interval.equals(3) || interval.equals(5)) {
					item1.setDateTime(fieldsCursor.getString(datetime));
				}
				else if (interval.equals(4)) {
					item1.setTicked(fieldsCursor.getInt(tickbox) == 1);
				}
				break;
			}

			fieldsCursor.moveToNext();
		}
		fieldsCursor.close();
		myDbHelper.closeDatabase();

		return fields;
	}

	/**
	 * Collects the items of one list that are linked to a module of list or record type, titles
	 * each with the module's property 4 text followed by the module type's name in brackets, then
	 * sorts them by ListItem's natural order. Items whose module is of any other type are left
	 * out.
	 */
	public static ArrayList<ListItem> loadModuleEntries(Context context, long listId) {
		ArrayList<ListItem> entries = new ArrayList<ListItem>();
		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		Cursor modulesCursor = myDbHelper.getItemsForModule(listId);

		int list_id = modulesCursor.getColumnIndex("_id");
		int title = modulesCursor.getColumnIndex("mmi_title");

		modulesCursor.moveToFirst();
		while (!modulesCursor.isAfterLast()) {
			ListItem listData = new ListItem(modulesCursor.getInt(list_id), modulesCursor.getString(title));

			long moduleId = myDbHelper.findModuleIdByListItem(listData.getId());
			int moduleType = myDbHelper.getModuleType(moduleId);
			if (AppUtils.isListModuleType(moduleType) ||
					AppUtils.isRecordModuleType(moduleType)) {
				String moduleName = "";
				try {
					// The names array is indexed by module type; a type beyond its end throws here
					// and leaves the name empty, giving a title ending in " []".
					moduleName = context.getResources().getStringArray(R.array.mab_module_names)[moduleType];
				}
				catch (Exception e) {
				}

				listData.setTitle(myDbHelper.getPropertyText(moduleId, Integer.valueOf(moduleType), 4, 0)
						+ " [" + moduleName + "]");

				entries.add(listData);
			}

			modulesCursor.moveToNext();
		}

		Collections.sort(entries);

		modulesCursor.close();
		myDbHelper.closeDatabase();

		return entries;
	}

	/**
	 * Wraps the module entries in a ListItemAdapter with separate layouts for the closed spinner
	 * and its drop-down rows.
	 */
	public static ListItemAdapter createModuleSpinnerAdapter(Context context, long listId) {
		ArrayList<ListItem> entries = loadModuleEntries(context, listId);
		return new ListItemAdapter(context, R.layout.clst_spinner_display_row,
				R.id.tv_clst_spinner_selector_text,
				entries,
				R.layout.clst_spinner_selector_row,
				R.id.tv_clst_spinner_selector_text);
	}

	/**
	 * Builds one line describing an item's imported fields, such as "<notice> - Size: 12;  Done:
	 * Yes;  ", each field adding its caption, its value and a semicolon with two spaces. Text
	 * types 1, 6 and 13 show their text, 9 its constant, 4 yes or no, 3 a date and 5 a time in the
	 * device's format; other types, null text and empty dates show only the caption. An item with
	 * no imported fields returns an empty string.
	 */
	public static String describeImportedFields(Context context, int listId, int itemId) {

		SimpleDateFormat dateFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
		SimpleDateFormat timeFormat = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
		String descr = "";

		System.getProperty("line.separator");

		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		Cursor importedFields = myDbHelper.getImportFieldsWithItemValues(Integer.valueOf(listId), Integer.valueOf(itemId));
		if (importedFields.moveToFirst()) {
			int field_type = importedFields.getColumnIndex("mmcfg_fld_type_value");
			int att1desc = importedFields.getColumnIndex("mmcfg_fld_caption");
			int field_text = importedFields.getColumnIndex("mmi_fld_item_text");
			int field_tickbox = importedFields.getColumnIndex("mmi_fld_item_tickbox");
			int field_datetime = importedFields.getColumnIndex("mmi_fld_item_datetime");
			int field_default = importedFields.getColumnIndex("mmcfg_fld_constant_value");

			descr = context.getResources().getString(R.string.imported_field_notification) + " - ";

			importedFields.moveToFirst();
			while (!importedFields.isAfterLast()) {

				descr += importedFields.getString(att1desc) + ": ";
				Integer type = importedFields.getInt(field_type);
				if ((type.equals(1) || type.equals(6) || type.equals(13))
						&& importedFields.getString(field_text) != null) {
					descr += importedFields.getString(field_text) + ";  ";
				}
				else if (type.equals(9)) {
					descr += importedFields.getString(field_default) + ";  ";
				}
				else if (type.equals(8)) {
					// calculated values are not described
				}
				else if (type.equals(4)) {
					descr += ((importedFields.getInt(field_tickbox) == 1) ?
							context.getResources().getString(R.string.general_yes) :
							context.getResources().getString(R.string.general_no)) + ";  ";
				}
				else if (type.equals(3) && importedFields.getString(field_datetime) != null
						&& importedFields.getString(field_datetime).length() != 0) {
					Date date1 = null;
					try {
						// Dates are stored in ListDatabase.DATE_FORMAT and times in
						// DATETIME_FORMAT, so each type is parsed with its own pattern before
						// being reformatted for the device.
						date1 = dateFormat.parse(importedFields.getString(field_datetime));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					descr += DateFormat.getDateFormat(context).format(date1) + ";  ";
				}
				else if (type.equals(5) && importedFields.getString(field_datetime) != null
						&& importedFields.getString(field_datetime).length() != 0) {
					Date date1 = null;
					try {
						date1 = timeFormat.parse(importedFields.getString(field_datetime));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					descr += DateFormat.getTimeFormat(context).format(date1) + ";  ";
				}

				importedFields.moveToNext();
			}
		}

		importedFields.close();

		myDbHelper.closeDatabase();

		return descr;
	}

	/**
	 * Rebuilds the table with one checkbox row for each field of types 1, 3, 4, 5, 6, 9 and 13 in
	 * the list's configuration, and shows the caption only when the configuration has more than
	 * one field; with one field or none the table stays empty and the caption is hidden. Each
	 * checkbox id is the field's config field id, so callers can find it, and its tag is 2 for
	 * types 6 and 9 and 1 for the rest.
	 */
	public static void populateFieldCheckboxes(TableLayout tl, Context context, int listId, TextView caption) {
		// populate checkboxes for each attached field

		tl.removeAllViews();
		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		ArrayList<ConfigField> fields = loadConfigFields(context, Integer.valueOf(myDbHelper.getItemConfigId(listId)), false);
		CheckBox fieldCb;
		if (fields != null && fields.size() > 1) {
			for (ConfigField fieldRec : fields) {
				// only tickbox, date/time, text and number fields can be filled or cleared
				if (!(fieldRec.getFieldType().equals(1) ||
						fieldRec.getFieldType().equals(3) ||
						fieldRec.getFieldType().equals(13) ||
						fieldRec.getFieldType().equals(4) ||
						fieldRec.getFieldType().equals(5) ||
						fieldRec.getFieldType().equals(6) ||
						fieldRec.getFieldType().equals(9))) {
					continue;
				}

				TableRow fieldRow = new TableRow(context);
				fieldRow.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				fieldCb = new CheckBox(context);
				fieldCb.setEnabled(true);
				fieldCb.setFocusable(true);
				fieldCb.setClickable(true);
				fieldCb.setTextAppearance(context, R.style.CLSTDialogCaptionTextMediumSize);
				// Any touch marks an EditConfigFields screen as changed; returning false lets the
				// checkbox toggle as usual.
				fieldCb.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (context instanceof EditConfigFields) {
							((EditConfigFields) context).screenIsDirty = true;
						}
						return false;
					}
				});

				if (fieldRec.getFieldType().equals(6) ||
						fieldRec.getFieldType().equals(9)) {
					fieldCb.setTag(Integer.valueOf(2));
				}
				else {
					fieldCb.setTag(Integer.valueOf(1));
				}

				fieldCb.setText(fieldRec.getCaption() + " (" + myDbHelper.getFieldTypeName(fieldRec.getFieldType()) + ")");
				fieldCb.setId((int) fieldRec.getConfigFieldId());
				fieldRow.addView(fieldCb, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
				tl.addView(fieldRow, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			caption.setVisibility(View.VISIBLE);
		}
		else {
			caption.setVisibility(View.GONE);
		}
		myDbHelper.closeDatabase();

	}

	/**
	 * Maps a single aggregate bit (1 total, 2 mean, 4 median, 8 range, 16 standard deviation, 32
	 * min, 64 max) to its caption. A combined mask such as 3 matches no case and leaves the
	 * caption empty apart from the rolling suffix added when calculated is set.
	 */
	public static String aggregateCaption(Context context, int operatorId, boolean calculated) {
		String caption = "";

		switch (operatorId) {
		case 4:
			caption = context.getResources().getString(R.string.new_config_item_agg_median_caption);
			break;
		case 8:
			caption = context.getResources().getString(R.string.new_config_item_agg_range_caption);
			break;
		case 16:
			caption = context.getResources().getString(R.string.new_config_item_agg_stddev_caption);
			break;
		case 32:
			caption = context.getResources().getString(R.string.new_config_item_agg_min_caption);
			break;
		case 64:
			caption = context.getResources().getString(R.string.new_config_item_agg_max_caption);
			break;
		case 1:
			caption = context.getResources().getString(R.string.new_config_item_agg_total_caption);
			break;
		case 2:
			caption = context.getResources().getString(R.string.new_config_item_agg_mean_caption);
			break;
		}

		if (calculated) {
			caption += " - " + context.getResources().getString(R.string.mab_general_rolling);
		}

		return caption;
	}

	/**
	 * Each has…Flag method tests one bit of an aggregate mask; a mask of 35 (32 + 2 + 1) has min,
	 * mean and total set.
	 */
	public static boolean hasTotalFlag(Integer field) {
		return (field.intValue() & 1) != 0;
	}

	public static boolean hasMeanFlag(Integer field) {
		return (field.intValue() & 2) != 0;
	}

	public static boolean hasMedianFlag(Integer field) {
		return (field.intValue() & 4) != 0;
	}

	public static boolean hasRangeFlag(Integer field) {
		return (field.intValue() & 8) != 0;
	}

	public static boolean hasMinFlag(Integer field) {
		return (field.intValue() & 0x20) != 0;
	}

	public static boolean hasMaxFlag(Integer field) {
		return (field.intValue() & 0x40) != 0;
	}

	public static boolean hasStdDevFlag(Integer field) {
		return (field.intValue() & 0x10) != 0;
	}

	/**
	 * Sums the values; a total above largeValueLimit goes through largeNumberFormat instead of
	 * rounding. Otherwise it rounds to dps decimals: [1.25, 2.5] at dps 1 sums to 3.75, scales to
	 * 37.5, rounds to 38 and returns 3.8. An empty list returns 0.
	 */
	public static double sumRounded(List<Double> data, int dps) {
		double total = 0;
		double scaleFactor = Math.pow(10, dps);

		//Calculate sum of field's elements.
		for (Double element : data) {
			total += element;
		}

		if (total > largeValueLimit) {
			return Double.valueOf(largeNumberFormat.format(total));
		}
		else {
			return (Math.round(total * scaleFactor) / scaleFactor);
		}
	}

	/**
	 * Largest value without rounding, or 0 for an empty list, so an empty column and a column of
	 * zeros look the same.
	 */
	public static double maxOf(List<Double> data) {
		double max;

		if (data.size() != 0) {
			max = data.get(0);

			for (double v : data) {
				if (v > max)
					max = v;
			}
		}
		else {
			max = 0;
		}

		return max;
	}

	/**
	 * Smallest value without rounding, or 0 for an empty list.
	 */
	public static double minOf(List<Double> data) {
		double min;

		if (data.size() != 0) {
			min = data.get(0);

			for (double v : data) {
				if (v < min)
					min = v;
			}
		}
		else {
			min = 0;
		}

		return min;
	}

	/**
	 * Arithmetic mean rounded to dps decimals: [1, 2, 2] at dps 2 gives 5 / 3 = 1.666…, scaled to
	 * 166.67, rounded to 167, so 1.67. An empty list gives 0.
	 */
	public static double meanRounded(List<Double> numbersList, int dps) {
		double mean = 0;
		double scaleFactor = Math.pow(10, dps);

		if (numbersList.size() != 0) {
			//Calculate mean of field's elements.

			double sum = 0;

			for (Double element : numbersList) {
				sum += element;
			}

			mean = sum / numbersList.size();
		}
		return (Math.round(mean * scaleFactor) / scaleFactor);
	}

	/**
	 * An else-if is enough because max and min both start at the first value, so no value can beat
	 * both. [4, 9, 1] gives max 9, min 1 and range 8; an empty list gives 0.
	 */
	public static double rangeRounded(List<Double> numbersList, int dps) {
		Double range = 0.0;
		Double max;
		Double min;
		double scaleFactor = Math.pow(10, dps);

		if (numbersList.size() != 0) {
			//Calculate range of field's elements.
			max = numbersList.get(0);
			min = numbersList.get(0);

			for (Double v : numbersList) {
				if (v > max)
					max = v;
				else if (v < min) {
					min = v;
				}
			}

			range = max - min;
		}
		return (Math.round(range * scaleFactor) / scaleFactor);
	}

	/**
	 * Sorts numbersList in place, so the caller's list is reordered. An even count averages the
	 * two middle values: [5, 1, 3, 2] sorts to [1, 2, 3, 5] and gives (2 + 3) / 2 = 2.5; an odd
	 * count takes the middle one. An empty list gives 0.
	 */
	public static double medianRounded(List<Double> numbersList, int dps) {
		double scaleFactor = Math.pow(10, dps);

		double median = 0;

		if (numbersList.size() == 0) {
			median = 0;
		}
		else if (numbersList.size() == 1) {
			median = numbersList.get(0);
		}
		else {
			Collections.sort(numbersList);

			double m1;
			double m2 = numbersList.get(numbersList.size() / 2);

			if ((numbersList.size() % 2) == 0) {
				m1 = numbersList.get((numbersList.size() / 2) - 1);

				median = (m1 + m2) / 2;
			}
			else {
				median = m2;
			}
		}

		return (Math.round(median * scaleFactor) / scaleFactor);
	}

	/**
	 * Population variance, dividing by n rather than n - 1, around the mean already rounded to
	 * dps, and then rounded again: [1, 3] has mean 2, squared distances 1 + 1 = 2, and variance 2
	 * / 2 = 1.
	 */
	public static double varianceRounded(List<Double> numbersList, int dps) {
		double variance = 0;
		double scaleFactor = Math.pow(10, dps);

		if (numbersList.size() != 0) {
			double sqrdDistSum = 0;

			double scaledMean = meanRounded(numbersList, dps);

			for (double v : numbersList) {
				sqrdDistSum += (scaledMean - v) * (scaledMean - v);
			}

			variance = sqrdDistSum / numbersList.size();
		}
		return (Math.round(variance * scaleFactor) / scaleFactor);
	}

	/**
	 * The same population variance, but around a mean supplied by the caller;
	 * buildAggregateSummaries passes its rolling mean so the spread follows the values seen so
	 * far.
	 */
	public static double varianceAround(List<Double> numbersList, double mean, int dps) {
		double variance = 0;
		double scaleFactor = Math.pow(10, dps);

		if (numbersList.size() != 0) {
			//Calculate deviation around value of field's elements.

			double sqrdDistSum = 0;

			for (double v : numbersList) {
				sqrdDistSum += Math.pow(mean - (v), 2);
			}

			variance = sqrdDistSum / numbersList.size();
		}
		return (Math.round(variance * scaleFactor) / scaleFactor);
	}

	/**
	 * Square root of the already rounded variance, rounded again: variance 2 at dps 2 gives
	 * 1.414…, shown as 1.41.
	 */
	public static double stdDevRounded(List<Double> numbersList, int dps) {
		double stdDev = Math.sqrt(varianceRounded(numbersList, dps));
		double scaleFactor = Math.pow(10, dps);

		return (Math.round(stdDev * scaleFactor) / scaleFactor);
	}

	/**
	 * Turns a stored operator symbol into its localised label; any other string, such as a
	 * function label, is returned unchanged.
	 */
	public static String operatorLabel(Context context, String operator) {
		String display_operator;

		if (operator.equals("+")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_plus_text);
		}
		else if (operator.equals("-")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_minus_text);
		}
		else if (operator.equals("*")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_multiply_text);
		}
		else if (operator.equals("/")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_divide_text);
		}
		else if (operator.equals("^")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_power_text);
		}
		else if (operator.equals("%")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_mod_text);
		}
		else if (operator.equals("")) {
			display_operator = context.getResources().getString(R.string.config_calc_number_operator_root_text);
		}
		else {
			display_operator = operator;
		}
		return display_operator;
	}

	/**
	 * Instance method, unlike its neighbours; input matching none of the seven operator labels is
	 * returned unchanged.
	 */
	public String operatorSymbolOf(Context context, String operator) {
		String s = operator;

		if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_plus_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_minus_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_multiply_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_divide_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_power_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_mod_text))) {
			s = "";
		}
		else if (operator.equals(context.getResources().getString(R.string.config_calc_number_operator_root_text))) {
			s = "";
		}

		return s;
	}

	/**
	 * Fills the spinner with the configuration's own fields and then, unless getAggregates is set,
	 * with fields imported from other configurations, captioned "source/field". The returned
	 * options are in adapter order, so callers can map a spinner position back to an option. A
	 * selected value of 0 leaves the spinner on its default first position.
	 */
	public static List<FieldOption> populateFieldSpinner(Context context, Spinner s, long listConfigId, Integer excludeCfaId, boolean getAggregates, boolean getTextAndNumberOnly, int selected) {

		List<FieldOption> values = new ArrayList<FieldOption>();

		ListDatabase mDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(mDbHelper, null, null);

		Cursor fieldCursor = mDbHelper.queryConfigFieldsForConfig(listConfigId, excludeCfaId, getAggregates, getTextAndNumberOnly);

		if (fieldCursor.moveToFirst()) {
			int fieldId = fieldCursor.getColumnIndex("mmcfg_fld_config_id");
			int order = fieldCursor.getColumnIndex("_id");
			int caption = fieldCursor.getColumnIndex("mmcfg_fld_caption");

			fieldCursor.moveToFirst();
			while (!fieldCursor.isAfterLast()) {
				FieldOption configField = new FieldOption();
				configField.setSourceId(fieldCursor.getLong(fieldId));
				configField.setFieldId(fieldCursor.getLong(order));
				configField.setCaption(fieldCursor.getString(caption));
				// Own fields take their configuration as sourceId and their row id as fieldId;
				// imported options below take the importing configuration and imported field ids
				// instead and keep the import row in importFieldId and its sequence in order.
				configField.setImported(false);
				values.add(configField);

				fieldCursor.moveToNext();
			}
		}
		if (!getAggregates) {
			// The first cursor is closed before the variable is reused; whichever cursor is
			// assigned last is closed after the adapter is set.
			fieldCursor.close();
			fieldCursor = mDbHelper.queryTodoFieldImports(listConfigId);

			if (fieldCursor.moveToFirst()) {
				int fieldId = fieldCursor.getColumnIndex("_id");
				int fieldListconfigId = fieldCursor.getColumnIndex("mmcfg_ifld_config_id");
				int order = fieldCursor.getColumnIndex("mmcfg_ifld_config_fld_id");
				int fieldCaption = fieldCursor.getColumnIndex("mmcfg_fld_caption");
				int caption = fieldCursor.getColumnIndex("fi_mmcfg_fld_caption");
				int fieldAgg = fieldCursor.getColumnIndex("mmcfg_ifld_import_config_fld_id");

				fieldCursor.moveToFirst();
				while (!fieldCursor.isAfterLast()) {
					FieldOption configField = new FieldOption();
					configField.setSourceId(fieldCursor.getLong(fieldListconfigId));
					configField.setFieldId(fieldCursor.getLong(fieldAgg));
					configField.setImportFieldId(fieldCursor.getLong(fieldId));
					configField.setOrder(Long.valueOf(fieldCursor.getLong(order)));

					configField.setCaption(fieldCursor.getString(caption) + "/" + fieldCursor.getString(fieldCaption));
					configField.setImported(true);
					values.add(configField);

					fieldCursor.moveToNext();
				}
			}
		}

		FieldSpinnerAdapter mAdapter = new FieldSpinnerAdapter(context,
				R.layout.clst_spinner_display_row,
				R.id.tv_clst_spinner_selector_text,
				values,
				R.layout.clst_spinner_selector_row,
				R.id.tv_clst_spinner_selector_text);
		s.setAdapter(mAdapter);
		s.setFocusable(true);
		s.setFocusableInTouchMode(false);
		if (selected != 0) {
			s.setSelection(selected);
		}
		fieldCursor.close();
		mDbHelper.closeDatabase();

		return values;

	}

	/**
	 * Binds the number-function labels using the caller's open ListDatabase; the caller keeps
	 * ownership and closes it.
	 */
	public static void populateListSpinner(Context context, Spinner s, ListDatabase myDbHelper, int selected) {
		List<String> myItems = myDbHelper.getNumberFunctionLabels();

		ArrayAdapter<String> types = new ArrayAdapter<String>(context,
				R.layout.clst_simple_spinner_display_row,
				myItems);

		types.setDropDownViewResource(R.layout.clst_simple_spinner_item);
		s.setAdapter(types);
		s.setFocusable(true);
		s.setFocusableInTouchMode(false);
		if (selected != 0) {
			s.setSelection(selected);
		}

	}

	/**
	 * Binds the reminder options with the mab spinner layouts and sets no selection.
	 */
	public static void populateMabSpinner(Context context, Spinner s) {
		List<String> myItems = ListDatabase.getReminderOptions(context);

		ArrayAdapter<String> types = new ArrayAdapter<String>(context,
				R.layout.mab_simple_spinner_item,
				myItems);

		types.setDropDownViewResource(R.layout.mab_simple_spinner_dropdown_item);
		s.setAdapter(types);
		s.setFocusable(true);
		s.setFocusableInTouchMode(false);
	}

	/**
	 * Binds the operator labels using the caller's open ListDatabase; a selected value of 0 leaves
	 * the first entry chosen.
	 */
	public static void populateConfigSpinner(Context context, Spinner s, ListDatabase myDbHelper, int selected) {
		List<String> myItems = myDbHelper.getOperatorLabels();

		ArrayAdapter<String> types = new ArrayAdapter<String>(context,
				R.layout.clst_simple_spinner_display_row,
				myItems);

		types.setDropDownViewResource(R.layout.clst_simple_spinner_item);
		s.setAdapter(types);
		s.setFocusable(true);
		s.setFocusableInTouchMode(false);
		if (selected != 0) {
			s.setSelection(selected);
		}
	}

	/**
	 * Adds the id to the session's tracked ids; selectConfigRows calls this once for each item of
	 * a configuration.
	 */
	public static void selectConfigId(Integer stateId) {
		ListSession.getInstance().addTrackedId(stateId.intValue());
	}

	/**
	 * Replaces the table contents with a header row and one row per metric. The columns shown are
	 * the bitwise OR of every metric's aggregate flags, so a metric lacking a column still gets an
	 * empty cell and the rows stay aligned: metrics with flags 1 and 32 both get Total and Min
	 * columns. An empty metrics list leaves the table untouched.
	 */
	public static TableLayout renderAggregateTable(TableLayout masterTL, List<Metrics> metrics, Context context, boolean fullAggregation) {

		if (metrics.size() != 0) {
			int coverageMask = 0;

			for (Metrics metric : metrics) {
				coverageMask |= metric.getAggregates().intValue();
			}

			masterTL.removeAllViews();
			masterTL.addView(buildAggregateHeaderRow(coverageMask, context), new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			for (Metrics metric : metrics) {
				masterTL.addView(buildAggregateRow(metric, coverageMask, context, fullAggregation), new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}

		}

		return masterTL;

	}

	/**
	 * Builds one row: a caption cell, then a cell for each aggregate in coverageMask, in the fixed
	 * order total, max, min, mean, median, range, standard deviation, which must match
	 * buildAggregateHeaderRow. Only aggregates the metric asks for get the value-cell style, and
	 * their values are computed from the metric's value list only when fullAggregation is set.
	 */
	private static TableRow buildAggregateRow(Metrics metric, int coverageMask, Context context, boolean fullAggregation) {

		// These bit values match the ones tested by the has…Flag methods and are stored as each
		// value cell's tag.
		int totalMaskBit = 1;
		int meanMaskBit = 2;
		int medianMaskBit = 4;
		int rangeMaskBit = 8;
		int stdDevMaskBit = 16;
		int minMaskBit = 32;
		int maxMaskBit = 64;

		TextView resultTV;

		TableRow calcTR = new TableRow(context);

		resultTV = new TextView(context);
		resultTV.setText(metric.getCaption());

		styleHeaderCell(resultTV, true, context);
		// The caption cell and its wrapper get an empty-string tag, while value cells carry an
		// Integer mask bit.
		resultTV.setTag("");
		calcTR.setPadding(2, 2, 2, 2);
		LinearLayout caption_tdl = new LinearLayout(context);
		caption_tdl.addView(resultTV);
		caption_tdl.setTag("");
		calcTR.addView(caption_tdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		int aggFlag = metric.getAggregates();

		////////TOTAL
		if (hasTotalFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(totalMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasTotalFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(sumRounded(metric.getValues(), metric.getPrecision())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MAX
		if (hasMaxFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(maxMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasMaxFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(maxOf(metric.getValues())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MIN
		if (hasMinFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(minMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasMinFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(minOf(metric.getValues())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MEAN
		if (hasMeanFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(meanMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasMeanFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(meanRounded(metric.getValues(), metric.getPrecision())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MEDIAN
		if (hasMedianFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(medianMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasMedianFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(medianRounded(metric.getValues(), metric.getPrecision())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////RANGE
		if (hasRangeFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(rangeMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasRangeFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(rangeRounded(metric.getValues(), metric.getPrecision())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////STDDEV
		if (hasStdDevFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setTag(Integer.valueOf(stdDevMaskBit));
			LinearLayout resultTdl = new LinearLayout(context);
			resultTdl.addView(resultTV);
			if (hasStdDevFlag(aggFlag)) {
				if (fullAggregation) {
					resultTV.setText(formatNumber(Double.valueOf(stdDevRounded(metric.getValues(), metric.getPrecision())), metric.getPrecision()));
				}
				styleValueCell(resultTV, false, context);
			}
			calcTR.addView(resultTdl, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}

		return calcTR;
	}

	/**
	 * Precision 0 uses wholeNumberFormat, which drops decimals with half-even rounding (2.5 gives
	 * "2", 3.5 gives "4"); any other precision uses Double.toString, so 2.50 shows as "2.5" and
	 * values from ten million upwards appear in exponent form such as "1.0E7".
	 */
	public static String formatNumber(Double number, int dps) {
		if (dps == 0) {
			return wholeNumberFormat.format(number);
		}
		else {
			return number.toString();
		}
	}

	/**
	 * Builds the header row with a field caption column and one caption per aggregate in
	 * coverageMask, in the same order as buildAggregateRow.
	 */
	public static TableRow buildAggregateHeaderRow(int coverageMask, Context context) {
		TextView resultTV;

		TableRow calcTR = new TableRow(context);

		resultTV = new TextView(context);
		resultTV.setText(context.getResources().getString(R.string.general_field_col_caption));
		styleHeaderCell(resultTV, true, context);
		calcTR.setPadding(2, 2, 2, 2);
		calcTR.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		////////TOTAL
		if (hasTotalFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_total_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MAX
		if (hasMaxFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_max_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MIN
		if (hasMinFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_min_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MEAN
		if (hasMeanFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_mean_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////MEDIAN
		if (hasMedianFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_median_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////RANGE
		if (hasRangeFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_range_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		////////STDDEV
		if (hasStdDevFlag(coverageMask)) {
			resultTV = new TextView(context);
			resultTV.setText(context.getResources().getString(R.string.new_config_item_agg_stddev_caption));
			styleHeaderCell(resultTV, true, context);
			calcTR.addView(resultTV, new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}
		return calcTR;
	}

	/**
	 * Value cells get small text, full width with 1 px side margins, and, when forHeading is
	 * false, the boxed background with 4 px side padding; buildAggregateRow always passes false.
	 */
	private static void styleValueCell(TextView resultTV, boolean forHeading, Context context) {
		resultTV.setTextAppearance(context, R.style.MMTextSmallSize);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		p.setMargins(1, 0, 1, 0);
		resultTV.setLayoutParams(p);
		if (!forHeading) {
			resultTV.setBackgroundResource(R.drawable.clst_aggcalc_field_bg);
			resultTV.setPadding(4, 0, 4, 0);
		}
	}

	/**
	 * Every caller in this class passes forHeading true, so only the small text appearance is
	 * applied here.
	 */
	private static void styleHeaderCell(TextView resultTV, boolean forHeading, Context context) {
		resultTV.setTextAppearance(context, R.style.MMTextSmallSize);
		if (!forHeading) {
			resultTV.setBackgroundResource(R.drawable.clst_aggcalc_field_bg);
			resultTV.setPadding(1, 0, 1, 0);
		}
	}

	/**
	 * Collects one Metrics object per aggregated column across the items and, depending on
	 * calculate, either writes rolling statistics into each field or hands every matching field
	 * the shared Metrics. Columns are found in item order from fields with non-zero aggregate
	 * flags; values are then read from every item of the same configuration at the recorded field
	 * position. Each Metrics gets its list of values at the end for later full aggregation.
	 */
	public static List<Metrics> buildAggregateSummaries(List<ListItem> items, Context context, boolean calculate) {
		// go through each item to find aggregated fields

		List<EngineKey> aggregatedColumnConfigs = new ArrayList<EngineKey>();
		for (ListItem item : items) {
			int rowIx = 0;
			for (ConfigField field : item.getEntries()) {
				if (field.getAggregates().intValue() != 0) {
					// A key is built from the item's configuration, the field's config field id
					// and its selection id; contains() skips keys already collected, so each
					// distinct key, as EngineKey equality decides, is kept once with the caption,
					// flags and precision of its first occurrence.
					EngineKey aggCol = new EngineKey(item.getConfigId(),
							field.getConfigFieldId(),
							field.getSelectionId());
					if (!aggregatedColumnConfigs.contains(aggCol)) {
						// rowIx counts every entry, aggregated or not, so it is the field's index
						// in getEntries() and is used later to fetch the same field from other
						// items of that configuration; those items must list their fields in the
						// same order.
						aggCol.setState(rowIx);
						aggCol.setCount(field.getAggregates());
						aggCol.setLabel(field.getCaption());
						aggCol.setRetries(field.getPrecision());
						aggregatedColumnConfigs.add(aggCol);
					}
				}
				rowIx++;
			}
		}

		List<Metrics> aggregateData = new ArrayList<Metrics>();

		for (EngineKey ifldStruct : aggregatedColumnConfigs) {
			// sourceRows starts at -1 so that sourceRows + 1 is the number of values seen; with
			// values 2 then 4 the rolling total goes 2, 6 and the rolling mean 2, then 6 / 2 = 3.
			int sourceRows = -1;
			Double.valueOf(0.0);
			List<Double> numbersList = new ArrayList<Double>();
			Metrics calcRec = new Metrics(ifldStruct.getSize());
			calcRec.setAggregates(ifldStruct.getCount());
			calcRec.setCaption(ifldStruct.getLabel());
			calcRec.setPrecision(ifldStruct.getRetries());
			for (ListItem item : items) {
				if (item.getConfigId() == ifldStruct.getIndex()) {
					ConfigField field = item.getEntries().get(ifldStruct.getState());
					// Empty values are left out of the statistics, yet the field below still
					// receives the current rolling value or the Metrics. A non-numeric value
					// throws NumberFormatException out of the method.
					if (field.getValue() != null && field.getValue().length() != 0) {
						Double value = Double.valueOf(field.getValue());
						numbersList.add(value);
						sourceRows++;
						if (calculate) {
							calcRec.setTotal(Double.valueOf(calcRec.getTotal() == null ? value.doubleValue()
									: calcRec.getTotal().doubleValue() + value.doubleValue()));
							calcRec.setMean(Double.valueOf(roundTo(Double.valueOf(calcRec.getTotal() / (double) (sourceRows + 1)), ifldStruct.getRetries())));
							calcRec.setPrecision(ifldStruct.getRetries());
							if ((calcRec.getMin() == null) || (value < calcRec.getMin())) {
								calcRec.setMin(value);
							}
							if ((calcRec.getMax() == null) || (value > calcRec.getMax())) {
								calcRec.setMax(value);
							}
							calcRec.setRange(Double.valueOf(calcRec.getMax().doubleValue() - calcRec.getMin().doubleValue()));
							// Standard deviation and median are recomputed over all values seen so
							// far, and only when their flags are set; medianRounded also sorts
							// numbersList in place, which changes the order of the list later
							// stored as the Metrics values.
							if (hasStdDevFlag(ifldStruct.getCount())) {
								calcRec.setStdDev(Double.valueOf(roundTo(Double.valueOf(Math.sqrt(Double.valueOf(varianceAround(numbersList,
										calcRec.getMean().doubleValue(), ifldStruct.getRetries())).doubleValue())), ifldStruct.getRetries())));
							}
							if (hasMedianFlag(ifldStruct.getCount())) {
								calcRec.setMedian(Double.valueOf(medianRounded(numbersList, ifldStruct.getRetries())));
							}
						}
					}
					// In calculate mode each field gets the rolling value as it stood at its own
					// position in the list; otherwise every matching field shares the one Metrics
					// object, which receives its value list only after this loop.
					if (calculate) {
						field.setRollingValue(calcRec.getRollingValue());
					}
					else {
						field.setMetrics(calcRec);
					}
				}
			}
			calcRec.setValues(numbersList);
			aggregateData.add(calcRec);
		}
		return aggregateData;
	}

	/**
	 * Rounds half up at dps decimals: 3.14159 at 2 scales to 314.159, rounds to 314 and returns
	 * 3.14.
	 */
	public static double roundTo(Double num, int dps) {
		double scaleFactor = Math.pow(10, dps);
		return (Math.round(num.doubleValue() * scaleFactor) / scaleFactor);
	}

	/**
	 * Returns three quarters of preferredSize when it exceeds 800 density-independent pixels on
	 * this display, else -1. At density 2 the threshold is 1600 px, so 2000 gives 1500 and 1000
	 * gives -1.
	 */
	public static int scaleLargeDimension(int preferredSize) {
		return preferredSize > AppContextProvider.getAppContext().getResources().getDisplayMetrics().density * 800.0F
				? preferredSize * 3 / 4 : -1;
	}

	// selects the set of records/fields (with their parents etc) to display
	public static List<ListItem> loadListItems(Context context, int configId, boolean idIsList,
			int orderId, boolean idIsSelection, int combinationId, boolean getContacts,
			boolean getContacts2, boolean getPendingRecords,
			Handler fileProgressHandler, int reportOrder, Integer reportField,
			AsyncTask loadMasterList, boolean isMasterList, Integer masterListCaseId,
			int operand1Id,
			int operand2Id,
			int operator,
			int pivotId) {

		// Loads the items to display and fills in values the database does not store. The query is
		// chosen by the flags in priority order: under idIsList, children with counts, items of
		// the list's configuration, pending ids, the master to-do list, or items by selection;
		// under idIsSelection, the combination's children; otherwise a filtered query. After
		// reading, calculated fields (8, 12) are resolved per item, running totals (10) carried
		// across items in list order, and summaries (11) computed. A null context returns an empty
		// list.
		List<ListItem> items = new ArrayList<ListItem>();

		if (context == null) {
			return items;
		}

		ListDatabase myDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(myDbHelper, null, null);

		if (fileProgressHandler != null) {
			// First progress report, before any query; readListItems continues from 100 and this
			// method finishes at 950.
			sendProgress(fileProgressHandler, 1, 50, 0);
		}

		Cursor listRecordCursor;
		if (idIsList) {
			if (getContacts) {
				listRecordCursor = myDbHelper.queryItemWithChildCount(Integer.valueOf(configId));
			}
			else if (getContacts2) {
				listRecordCursor = myDbHelper.queryItemsByConfig(
						Integer.valueOf(myDbHelper.getItemConfigId(configId)),
						Integer.valueOf(reportOrder),
						Integer.valueOf(configId));
			}
			else if (getPendingRecords) {
				// Builds a quoted, comma-separated id list from the session's pending ids, so ids
				// 4 and 9 give "'4','9'"; an empty set gives an empty string.
				String waitingIds = "";
				for (Integer waitingId : ListSession.getInstance().pendingIds) {
					if (!waitingIds.equals("")) {
						waitingIds += ",";
					}
					waitingIds += "'" + waitingId.toString() + "'";
				}
				listRecordCursor = myDbHelper.queryItemsByIds(waitingIds, masterListCaseId, operand1Id);
			}
			else if (isMasterList) {
				listRecordCursor = myDbHelper.queryTodoItems(Integer.valueOf(orderId));
			}
			else {
				listRecordCursor = myDbHelper.queryItemsBySelection(Integer.valueOf(configId), Integer.valueOf(orderId));
			}
		}
		else if (idIsSelection) {
			listRecordCursor = myDbHelper.queryItemWithChildCount(Integer.valueOf(combinationId));
		}
		else {
			listRecordCursor = myDbHelper.queryItemsByFilter(Integer.valueOf(configId), null,
					Integer.valueOf(masterListCaseId == null ? reportOrder : masterListCaseId.intValue()),
					operand1Id, operand2Id, operator, pivotId);
		}

		items = readListItems(context, myDbHelper, listRecordCursor, idIsList, fileProgressHandler, loadMasterList);
		listRecordCursor.close();

		myDbHelper.closeDatabase();

		// Sort keys of stored types 3, 5 and 6 are already set by readListItems, so these items
		// can be sorted now; reportOrder 1 sorts ascending and 2 descending by ListItem's natural
		// order. Calculated sort keys wait for the second sort further down.
		if (!idIsSelection &&
				(reportOrder == 1 || reportOrder == 2) &&
				(reportField != null) &&
				(reportField.equals(3) || reportField.equals(5) || reportField.equals(6))) {
			if (reportOrder == 1) {
				Collections.sort(items);
			}
			else if (reportOrder == 2) {
				Collections.sort(items, Collections.reverseOrder());
			}
		}

		// Scratch lists for one item at a time, cleared after each item: known fields have a
		// usable value, pending fields still need calculating, and blank fields have an empty
		// value, which makes anything calculated from them blank too.
		List<ConfigField> knownFields = new ArrayList<ConfigField>();
		List<ConfigField> pendingFields = new ArrayList<ConfigField>();
		List<ConfigField> blankFields = new ArrayList<ConfigField>();
		for (ListItem item : items) {
			List<ConfigField> rowFields = item.getEntries();
			if (rowFields != null) {
				for (ConfigField field : rowFields) {
					boolean isCalcField = field.getFieldType().equals(Integer.valueOf(8)) || field.getFieldType().equals(Integer.valueOf(12));
					boolean isValueField = field.getFieldType().equals(Integer.valueOf(9)) || field.getFieldType().equals(Integer.valueOf(6));
					if (isCalcField) {
						pendingFields.add(field);
						continue;
					}
					if (isValueField) {
						// A constant or number with a value counts as known, an empty one as
						// blank. Text, date and other types enter neither list, so a calculation
						// using them as operand never resolves and keeps its empty value.
						if (field.getValue() != null && !field.getValue().equals("")) {
							knownFields.add(field);
							continue;
						}
						blankFields.add(field);
					}
				}
			}

			// resolve calculated fields repeatedly, as operands may themselves be calculated
			int rowRepeats = pendingFields.size();
			boolean sortValueSet = false;
			// rowRepeats is refreshed from the pending list's size after every step, because
			// resolved fields are removed from it inside the loop. The outer loop repeats while a
			// pass removes something, so a chain such as C = B * 2 with B = A + 1 resolves in two
			// passes when C comes first: B is done in pass one and C in pass two.
			while (rowRepeats > 0) {
				int pendingBefore = pendingFields.size();
				for (int rowIx = 0; rowIx < rowRepeats; rowRepeats = pendingFields.size(), rowIx++) {
					ConfigField field = pendingFields.get(rowIx);
					Double.valueOf(0.0);
					int operand2Code = field.getOperand2FieldId();
					int operand1Code = field.getOperand1FieldId();

					ConfigField opd2 = null;
					// opd2 is looked up first for both types, and type 8 looks both operands up
					// again below. An imported field matches only when its selection id also
					// equals the selection id recorded for that operand, so the same imported
					// field reached through different selections is kept apart.
					for (ConfigField findField : rowFields) {
						if ((!findField.isImported() && findField.getConfigFieldId() == operand2Code)
								|| (findField.isImported() && findField.getConfigFieldId() == operand2Code
								&& field.getOperand2SelectionId() == findField.getSelectionId())) {
							opd2 = findField;
							break;
						}
					}

					Double result;
					if (field.getFieldType().intValue() != 12) {
						if (field.getFieldType().intValue() != 8) {
							continue;
						}
						ConfigField opd1 = null;
						boolean found1 = false;
						boolean found2 = false;
						for (ConfigField findField : rowFields) {
							if (!findField.isImported() && findField.getConfigFieldId() == operand1Code
									|| findField.isImported() && (findField.getConfigFieldId() == operand1Code
									&& field.getOperand1SelectionId() == findField.getSelectionId())) {
								opd1 = findField;
								found1 = true;
							}
							if (!findField.isImported() && findField.getConfigFieldId() == operand2Code
									|| findField.isImported() && findField.getConfigFieldId() == operand2Code
									&& field.getOperand2SelectionId() == findField.getSelectionId()) {
								opd2 = findField;
								found2 = true;
							}
							if (found1 && found2) {
								break;
							}
						}
						if (opd1 == null || opd2 == null) {
							continue;
						}
						// A blank operand makes the result blank: the field moves to blankFields
						// so fields depending on it also end blank instead of waiting forever.
						if (blankFields.contains(opd2) || blankFields.contains(opd1)) {
							blankFields.add(field);
							pendingFields.remove(field);
							continue;
						}
						// An operand that is not yet known is retried on the next pass.
						if (!knownFields.contains(opd1) || !knownFields.contains(opd2)) {
							continue;
						}
						result = calculate(Double.valueOf(opd1.getValue()).doubleValue(), Double.valueOf(opd2.getValue()).doubleValue(),
								field.getOperator(), field.getPrecision(), context);
						// Precision 0 stores a whole number such as "12"; any other precision
						// stores the double's own text, such as "3.33".
						field.setValue(field.getPrecision() == 0 ? wholeNumberFormat.format(result) : String.valueOf(result));
						knownFields.add(field);
						pendingFields.remove(field);
						// The first key field whose type matches the item's sort type sets the
						// item's sort value; once sortValueSet is true later ones are skipped.
						if (sortValueSet || item.getSortType().intValue() != 8 || !field.isKeyField()) {
							continue;
						}
						item.setSortValue(result);
					}
					else {
						if (opd2 == null) {
							continue;
						}
						if (blankFields.contains(opd2)) {
							blankFields.add(field);
							pendingFields.remove(field);
							continue;
						}
						if (!knownFields.contains(opd2)) {
							continue;
						}
						// Single-operand functions get 0.0 as the first argument, which calculate
						// ignores for them.
						result = calculate(0.0, Double.valueOf(opd2.getValue()).doubleValue(), field.getOperator(), field.getPrecision(), context);
						field.setValue(field.getPrecision() == 0 ? wholeNumberFormat.format(result) : String.valueOf(result));
						knownFields.add(field);
						pendingFields.remove(field);
						if (sortValueSet || item.getSortType().intValue() != 12 || !field.isKeyField()) {
							continue;
						}
						item.setSortValue(result);
					}
					sortValueSet = true;
				}
				// stop when a whole pass resolved nothing
				if (pendingFields.size() == pendingBefore) {
					break;
				}
			}
			knownFields.clear();
			pendingFields.clear();
			blankFields.clear();
		}

		// running totals carried from item to item
		List<RunningTotal> itemRollTotals = new ArrayList<RunningTotal>();
		// Totals are matched across items by the field's config id, kept in timeMillis; ratio
		// holds the running value and count the operand's index in the row, taken from the first
		// item that has the field. Later items read the operand at that same index, so they must
		// list their fields in the same order. Example: starting value 0, operator +, operand
		// values 5, empty and 3 show 5.0, 5.0 and 8.0.
		for (ListItem item : items) {
			if (item.hasRunningTotals()) {
				List<ConfigField> rowFields = item.getEntries();
				for (ConfigField field : rowFields) {
					if (field.getFieldType().equals(10)) {
						String operatorStr = field.getOperator();
						boolean found = false;
						for (RunningTotal total : itemRollTotals) {
							if (total.timeMillis != field.getConfigFieldId()) {
								continue;
							}
							String valueString = rowFields.get(total.count).getValue();
							double rollTotal = total.ratio;
							if (valueString != null && valueString.length() != 0) {
								double newTotal = calculate(rollTotal, Double.valueOf(valueString).doubleValue(), operatorStr, field.getPrecision(), context);
								field.setValue(String.valueOf(newTotal));
								total.ratio = newTotal;
							}
							else {
								field.setValue(String.valueOf(rollTotal));
							}
							found = true;
							break;
						}
						if (!found) {
							RunningTotal rt = new RunningTotal();
							rt.timeMillis = field.getConfigFieldId();
							rt.ratio = Double.valueOf(field.getInitialValue());
							int operandCode = field.getOperand2FieldId();
							int ix = 0;
							String valueString = null;
							for (ConfigField findField : rowFields) {
								if (findField.getConfigFieldId() == operandCode) {
									valueString = findField.getValue();
									rt.count = ix;
									break;
								}
								ix++;
							}
							// If the first item's operand is empty, its field keeps the loaded
							// constant and the total starts from the starting value alone.
							if (valueString != null && valueString.length() != 0) {
								double newTotal = calculate(rt.ratio, Double.valueOf(valueString).doubleValue(), operatorStr, field.getPrecision(), context);
								field.setValue(String.valueOf(newTotal));
								rt.ratio = newTotal;
							}
							itemRollTotals.add(rt);
						}
					}
				}
			}
		}

		for (ListItem item : items) {
			if (item.hasCalculatedSummaries()) {
				List<ConfigField> rowFields = item.getEntries();
				for (ConfigField field : rowFields) {
					// Summary fields combine two operands of the same item; a missing or empty
					// operand leaves the field empty rather than 0.
					if (field.getFieldType().equals(11)) {
						int operand1Code = field.getOperand1FieldId();
						int operand2Code = field.getOperand2FieldId();
						int output_pr = field.getPrecision();
						String operatorStr = field.getOperator();
						Double.valueOf(0.0);
						String value1 = null;
						String value2 = null;
						for (ConfigField findField : rowFields) {
							if (!findField.isImported() && findField.getConfigFieldId() == operand1Code
									|| findField.isImported() && findField.getConfigFieldId() == operand1Code
									&& field.getOperand1SelectionId() == findField.getSelectionId()) {
								value1 = findField.getValue();
							}
							if (!findField.isImported() && findField.getConfigFieldId() == operand2Code
									|| findField.isImported() && findField.getConfigFieldId() == operand2Code
									&& field.getOperand2SelectionId() == findField.getSelectionId()) {
								value2 = findField.getValue();
							}
						}
						if (value1 != null && value2 != null) {
							if (!value1.equals("") && !value2.equals("")) {
								Double result = calculate(Double.valueOf(value1).doubleValue(), Double.valueOf(value2).doubleValue(),
										operatorStr, output_pr, context);
								field.setValue(output_pr == 0 ? wholeNumberFormat.format(result) : String.valueOf(result));
							}
							else {
								field.setValue("");
							}
						}
						else {
							field.setValue("");
						}
					}
				}
			}
		}

		// Items keyed on a calculated field (8 or 12) can only be sorted now that their sort
		// values are set.
		if (!idIsSelection && (reportOrder == 1 || reportOrder == 2) && reportField != null
				&& (reportField.equals(8) || reportField.equals(12))) {
			if (reportOrder == 1) {
				Collections.sort(items);
			}
			else if (reportOrder == 2) {
				Collections.sort(items, Collections.reverseOrder());
			}
		}

		if (fileProgressHandler != null) {
			// Final progress report; 950 with the scan at 100.
			sendProgress(fileProgressHandler, 1, 950, 100);
		}

		return items;
	}

	// selects the records/fields to display for a list/module item
	public static List<ListItem> readListItems(Context context, ListDatabase myDbHelper, Cursor listRecordCursor, boolean idIsList, Handler fileProgressHandler, AsyncTask loadMasterList) {
		// Folds a cursor holding one row per field of each item, with each item's rows adjacent,
		// into ListItem objects carrying their ConfigField entries. A new item id starts an item,
		// either reused from the queued-item list, whose field rows are then skipped, or built
		// from the row's item columns; every further row adds one field. An item is committed when
		// the next row has another id or the cursor ends. Any exception abandons the read and
		// returns an empty list.
		try {
			// With UTC timestamps enabled, created times are shown in the default locale's
			// date-time style; otherwise as the device's short date.
			java.text.DateFormat dateFormat = AppContextProvider.utcTimestampsEnabled ? java.text.DateFormat.getDateTimeInstance()
					: DateFormat.getDateFormat(context);
			SimpleDateFormat dateParser = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
			SimpleDateFormat dateTimeParser = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
			SimpleDateFormat altDateTimeParser = new SimpleDateFormat(ListDatabase.DATETIME_ZONE_FORMAT);
			SimpleDateFormat fallbackDateTimeParser = new SimpleDateFormat(ListDatabase.DATETIME_FORMAT);
			List<ListItem> result = new ArrayList<ListItem>();

			double accPct;
			double recPct;
			double scanStep;
			// Progress starts at 100 and rises to 900 across the rows, while the scan percentage
			// rises to 100: with 400 rows each row adds (900 - 100) / 400 = 2 and 100 / 400 =
			// 0.25.
			if (fileProgressHandler != null) {
				accPct = 100;
				sendProgress(fileProgressHandler, 1, (int) Math.round(accPct), 0);
			}
			else {
				accPct = 0.0;
			}
			if (fileProgressHandler != null && listRecordCursor.moveToFirst()) {
				recPct = (900 - accPct) / listRecordCursor.getCount();
				scanStep = 100.0 / listRecordCursor.getCount();
			}
			else {
				// Without a handler, or with an empty cursor, the step sizes are never used.
				scanStep = 0.0;
				recPct = 1.0;
			}

			int list_id = listRecordCursor.getColumnIndex("_id");
			int title = listRecordCursor.getColumnIndex("mmi_title");
			int reminder = listRecordCursor.getColumnIndex("mmi_remind_text");
			int created = listRecordCursor.getColumnIndex("mmi_created_datetime");
			int modified = listRecordCursor.getColumnIndex("updated_datetime");
			int field_config_id = listRecordCursor.getColumnIndex("mmi_config_id");
			int field_listconfig_id = listRecordCursor.getColumnIndex("mmi_listconfig_id");
			int notes = listRecordCursor.getColumnIndex("mmi_notes");
			int image_filename = listRecordCursor.getColumnIndex("mmi_media_image_file");
			int completed = listRecordCursor.getColumnIndex("mmi_todo");
			int subtitle = listRecordCursor.getColumnIndex("mmi_todo_due_date");
			int map_lat = listRecordCursor.getColumnIndex("mmi_map_lat");
			int map_long = listRecordCursor.getColumnIndex("mmi_map_long");
			int map_zoom = listRecordCursor.getColumnIndex("mmi_map_zoom");
			int map_type = listRecordCursor.getColumnIndex("mmi_map_type");
			int field_fiid = listRecordCursor.getColumnIndex("_fiid");
			int field_id = listRecordCursor.getColumnIndex("mmcfg_fld_config_id");
			int field_cfid = listRecordCursor.getColumnIndex("_cfid");
			int field_text = listRecordCursor.getColumnIndex("mmi_fld_item_text");
			int field_tickbox = listRecordCursor.getColumnIndex("mmi_fld_item_tickbox");
			int field_datetime = listRecordCursor.getColumnIndex("mmi_fld_item_datetime");
			int field_caption = listRecordCursor.getColumnIndex("mmcfg_fld_caption");
			int field_sort = listRecordCursor.getColumnIndex("mmcfg_fld_key_yesno");
			int field_type = listRecordCursor.getColumnIndex("mmcfg_fld_type_value");
			int field_selection_parm = listRecordCursor.getColumnIndex("mmcfg_fld_sel_list_id");
			int field_selection_id = listRecordCursor.getColumnIndex("mmi_fld_item_selection_id");
			int field_aggregates = listRecordCursor.getColumnIndex("mmcfg_fld_agg_flags");
			int field_operand1 = listRecordCursor.getColumnIndex("mmcfg_fld_operand1_config_fld_id");
			int field_operand2 = listRecordCursor.getColumnIndex("mmcfg_fld_operand2_config_fld_id");
			int operand1_seln_fld_id = listRecordCursor.getColumnIndex("mmcfg_fld_operand1_seln_config_fld_id");
			int operand2_seln_fld_id = listRecordCursor.getColumnIndex("mmcfg_fld_operand2_seln_config_fld_id");
			int field_option_flag = listRecordCursor.getColumnIndex("mmcfg_fld_display_in_list");
			int datetime_default = listRecordCursor.getColumnIndex("mmcfg_fld_datetime_default");
			int operator_value = listRecordCursor.getColumnIndex("mmcfg_fld_operator");
			int field_iclass = listRecordCursor.getColumnIndex("mmcfg_fld_seqnum");
			int field_constant_value = listRecordCursor.getColumnIndex("mmcfg_fld_constant_value");
			int field_precision = listRecordCursor.getColumnIndex("mmcfg_fld_num_dps");
			int field_todo = listRecordCursor.getColumnIndex("mmcfg_todo_list");
			int num_children;
			// num_children exists only in the cursors used when idIsList is false; -1 marks it as
			// absent.
			if (!idIsList) {
				num_children = listRecordCursor.getColumnIndex("num_children");
			}
			else {
				num_children = -1;
			}

			listRecordCursor.moveToFirst();
			ListItem listData = null;
			Integer item_sort_type = null;
			int last_list_id = -1;
			// cachedItem is true while the current item came from the queue, so its field rows are
			// skipped instead of adding entries a second time.
			boolean cachedItem = false;
			boolean subColumnsLoaded = false;
			double scanPct = 0.0;
			boolean hasCalculations = false;
			boolean hasRunningTotals = false;
			boolean hasCalculatedSummaries = false;
			boolean sortValueSet = false;
			boolean sortTimeAdded = false;
			int sub_fiid = -1;
			int sub_field_id = -1;
			int sub_cfid = -1;
			int sub_text = -1;
			int sub_tickbox = -1;
			int sub_datetime = -1;
			int sub_caption = -1;
			int sub_sort = -1;
			int sub_type = -1;
			int sub_aggregates = -1;
			int sub_iclass = -1;
			int sub_constant_value = -1;

			while (!listRecordCursor.isAfterLast()) {
				// A change of item id starts the next item; a cancelled loader stops the read here
				// and returns the items committed so far.
				if (last_list_id != listRecordCursor.getInt(list_id)) {
					if (loadMasterList != null && loadMasterList.isCancelled()) {
						break;
					}
					// findQueuedItem returns only queue entries at position 2; a reused item gets
					// only a fresh child count and contact.
					listData = findQueuedItem(listRecordCursor.getInt(list_id));
					if (listData != null) {
						last_list_id = listRecordCursor.getInt(list_id);
						if (!idIsList) {
							listData.setChildCount(listRecordCursor.getInt(num_children));
						}
						cachedItem = true;
					}
					else {
						listData = new ListItem(listRecordCursor.getInt(list_id),
								listRecordCursor.getString(title),
								idIsList ? -1 : listRecordCursor.getInt(num_children),
								listRecordCursor.getInt(field_config_id),
								listRecordCursor.getInt(field_listconfig_id),
								listRecordCursor.getString(image_filename),
								listRecordCursor.getString(notes));
						Double latitude = listRecordCursor.getDouble(map_lat);
						Double longitude = listRecordCursor.getDouble(map_long);
						Float zoom = listRecordCursor.getFloat(map_zoom);
						listData.setMapLocation(new MapLocation(latitude, longitude, zoom, listRecordCursor.getInt(map_type)));
						listData.setCompleted(listRecordCursor.getInt(completed) == 1);
						listData.setSubtitle(listRecordCursor.getString(subtitle));
						listData.setImageFile(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_media_image_file")));
						listData.setVideoFile(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_media_video_file")));
						listData.setAudioFile(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_media_audio_file")));
						listData.setWebsite(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_website")));
						listData.setOriginalAudioFile(listData.getAudioFile());
						listData.setOriginalImageFile(listData.getImageFile());

						listData.setUserId(listRecordCursor.getInt(listRecordCursor.getColumnIndex("user_id")));

						listData.setReminderText(listRecordCursor.getString(reminder));
						listData.setReminderClearedDate(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_remind_cleared_date")));
						listData.setReminderEnabled(listRecordCursor.getInt(listRecordCursor.getColumnIndex("mmi_remind")) == 1);
						listData.setStatus(listRecordCursor.getInt(listRecordCursor.getColumnIndex("mmi_status")));

						// User id 0 gets the label for role 0 as owner name and owner type 0; any
						// other user's name and role are looked up.
						String ownerName;
						if (listData.getUserId() == 0) {
							ownerName = AppUtils.getRoleLabel(context.getResources(), 0, false);
						}
						else {
							ownerName = myDbHelper.getUserName(listData.getUserId());
						}
						listData.setOwnerName(ownerName);

						listData.setOwnerType((listData.getUserId() == 0) ? 0 : myDbHelper.getUserRole(listData.getUserId()));

						listData.setTodoList(listRecordCursor.getInt(field_todo) == 1);
						listData.setCreated(listRecordCursor.getString(created));
						listData.setUpdated(listRecordCursor.getString(modified));

						// Created timestamps are parsed with the zone-aware pattern first and the
						// plain date-time pattern second; if both fail the display text stays
						// unset.
						if (AppContextProvider.utcTimestampsEnabled) {
							try {
								Date date = altDateTimeParser.parse(listData.getCreated());
								listData.setCreatedDisplay(dateFormat.format(date));
							} catch (ParseException e) {
								try {
									listData.setCreatedDisplay(java.text.DateFormat.getDateTimeInstance().format(fallbackDateTimeParser.parse(listData.getCreated())));
								} catch (ParseException e2) {
									e2.printStackTrace();
								}
							}
						}
						else {
							try {
								listData.setCreatedDisplay(dateFormat.format(dateParser.parse(listData.getCreated())));
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						// The per-item calculation and sort flags start afresh for each newly
						// built item.
						last_list_id = listRecordCursor.getInt(list_id);
						item_sort_type = null;
						cachedItem = false;
						hasCalculations = false;
						hasRunningTotals = false;
						hasCalculatedSummaries = false;
						sortValueSet = false;
						sortTimeAdded = false;
					}

					// set list item contact
					listData.setContact(listRecordCursor.getString(listRecordCursor.getColumnIndex("mmi_contact")));
					if (listData.getContact() != null) {
						listData.getContact().equals("");
					}
				}

				// Each field row becomes a ConfigField chosen by its type code; a type matching no
				// branch adds nothing.
				if (!cachedItem) {
					new ConfigField(false);
					Integer combinationType = listRecordCursor.getInt(field_type);
					if (combinationType.equals(1) || combinationType.equals(6) || combinationType.equals(13)) {
						ConfigField struct = new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getString(field_text),
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false);
						// Among the text-like types only number fields (6) keep aggregate flags.
						if (combinationType.equals(6)) {
							struct.setAggregates(Integer.valueOf(listRecordCursor.getInt(field_aggregates)));
						}
						listData.addEntry(struct);
					}
					else if (combinationType.equals(10) || combinationType.equals(11)) {
						// The item records which deferred kinds it holds so loadListItems can skip
						// items without running totals or summaries.
						if (combinationType.equals(10)) {
							hasRunningTotals = true;
						}
						else if (combinationType.equals(11)) {
							hasCalculatedSummaries = true;
						}
						ConfigField struct = new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getString(field_constant_value),
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false);
						struct.setOperand1FieldId(listRecordCursor.getInt(field_operand1));
						struct.setOperand2FieldId(listRecordCursor.getInt(field_operand2));
						struct.setOperator(listRecordCursor.getString(operator_value));
						// Precision is stored as text and parsed here; a non-numeric value throws
						// and ends the whole read with an empty list.
						struct.setPrecision(Integer.valueOf(listRecordCursor.getString(field_precision)).intValue());
						if (combinationType.equals(10)) {
							struct.setInitialValue(listRecordCursor.getString(field_constant_value));
						}
						listData.addEntry(struct);
					}
					else if (combinationType.equals(9)) {
						// Constants take -1 as item field id and are never key fields, since the
						// key flag is passed as false.
						ConfigField struct = new ConfigField(-1,
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getString(field_constant_value),
								combinationType,
								listRecordCursor.getString(field_caption),
								false,
								listRecordCursor.getInt(field_iclass),
								false);
						struct.setOptionFlag(listRecordCursor.getInt(field_option_flag) == 1);
						listData.addEntry(struct);
					}
					else if (combinationType.equals(8) || combinationType.equals(12)) {
						ConfigField struct = new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								"",
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false);
						struct.setOperand1FieldId(listRecordCursor.getInt(field_operand1));
						struct.setOperand2FieldId(listRecordCursor.getInt(field_operand2));
						struct.setOperand1SelectionId(listRecordCursor.getInt(operand1_seln_fld_id));
						struct.setOperand2SelectionId(listRecordCursor.getInt(operand2_seln_fld_id));
						struct.setOperator(listRecordCursor.getString(operator_value));
						struct.setAggregates(Integer.valueOf(listRecordCursor.getInt(field_aggregates)));
						struct.setOptionFlag(listRecordCursor.getInt(field_option_flag) == 1);
						struct.setPrecision(Integer.valueOf(listRecordCursor.getString(field_precision)).intValue());
						listData.addEntry(struct);
						hasCalculations = true;
					}
					else if (combinationType.equals(4)) {
						listData.addEntry(new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getInt(field_tickbox) == 1,
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false));
					}
					else if (combinationType.equals(2) || combinationType.equals(7)) {
						// Selection id 0 means nothing is selected and gives an empty text without
						// a lookup.
						String selectionText = listRecordCursor.getInt(field_selection_id) == 0 ? ""
								: myDbHelper.getItemTitleOrEmpty(listRecordCursor.getInt(field_selection_id));
						ConfigField struct = new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getInt(field_selection_parm),
								listRecordCursor.getInt(field_selection_id),
								selectionText,
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false);
						listData.addEntry(struct);

						// add the fields of the selected record
						Cursor subCursor = myDbHelper.getImportFieldsWithItemValues(Integer.valueOf(listRecordCursor.getInt(field_selection_id)),
								Integer.valueOf(listRecordCursor.getInt(field_cfid)));
						// Each imported field is added right after its selection field, flagged
						// imported and tied to it through the source config field id, parent item
						// field id and config field id set below.
						if (subCursor.moveToFirst()) {
							// Column indexes are read once and reused, since every sub-cursor
							// comes from the same query.
							if (!subColumnsLoaded) {
								sub_fiid = subCursor.getColumnIndex("_fiid");
								sub_field_id = subCursor.getColumnIndex("mmcfg_fld_config_id");
								sub_cfid = subCursor.getColumnIndex("_id");
								sub_text = subCursor.getColumnIndex("mmi_fld_item_text");
								sub_tickbox = subCursor.getColumnIndex("mmi_fld_item_tickbox");
								sub_datetime = subCursor.getColumnIndex("mmi_fld_item_datetime");
								sub_caption = subCursor.getColumnIndex("mmcfg_fld_caption");
								sub_sort = subCursor.getColumnIndex("mmcfg_fld_key_yesno");
								sub_type = subCursor.getColumnIndex("mmcfg_fld_type_value");
								sub_aggregates = subCursor.getColumnIndex("mmcfg_fld_agg_flags");
								sub_iclass = subCursor.getColumnIndex("mmcfg_fld_seqnum");
								sub_constant_value = subCursor.getColumnIndex("mmcfg_fld_constant_value");
								subColumnsLoaded = true;
							}
							subCursor.moveToFirst();
							while (!subCursor.isAfterLast()) {
								// A sub-field of a type not handled below stays as this bare
								// imported placeholder but is still linked and added.
								ConfigField subField = new ConfigField(true);
								Integer subFieldType = subCursor.getInt(sub_type);
								if (subFieldType.equals(1) || subFieldType.equals(6) || subFieldType.equals(13)) {
									subField = new ConfigField(subCursor.getInt(sub_fiid),
											subCursor.getInt(sub_field_id),
											subCursor.getInt(sub_cfid),
											subCursor.getString(sub_text),
											subCursor.getInt(sub_type),
											subCursor.getString(sub_caption),
											subCursor.getInt(sub_sort) == 1,
											subCursor.getInt(sub_iclass),
											true);
									if (subFieldType.equals(6)) {
										subField.setAggregates(Integer.valueOf(subCursor.getInt(sub_aggregates)));
									}
								}
								else if (subFieldType.equals(9)) {
									subField = new ConfigField(subCursor.getInt(sub_fiid),
											subCursor.getInt(sub_field_id),
											subCursor.getInt(sub_cfid),
											subCursor.getString(sub_constant_value),
											subCursor.getInt(sub_type),
											subCursor.getString(sub_caption),
											subCursor.getInt(sub_sort) == 1,
											subCursor.getInt(sub_iclass),
											true);
								}
								else if (Integer.valueOf(subCursor.getInt(sub_type)).equals(4)) {
									subField = new ConfigField(subCursor.getInt(sub_fiid),
											subCursor.getInt(sub_field_id),
											subCursor.getInt(sub_cfid),
											subCursor.getInt(sub_tickbox) == 1,
											subCursor.getInt(sub_type),
											subCursor.getString(sub_caption),
											subCursor.getInt(sub_sort) == 1,
											subCursor.getInt(sub_iclass),
											true);
								}
								else if (subFieldType.equals(3) || subFieldType.equals(5)) {
									subField = new ConfigField(subCursor.getInt(sub_fiid),
											subCursor.getInt(sub_field_id),
											subCursor.getInt(sub_cfid),
											subCursor.getString(sub_datetime),
											subCursor.getInt(sub_type),
											subCursor.getString(sub_caption),
											subCursor.getInt(sub_sort) == 1,
											subCursor.getInt(sub_iclass),
											true);
								}
								subField.setSourceConfigFieldId((long) listRecordCursor.getInt(field_cfid));
								subField.setParentItemFieldId(struct.getItemFieldId());
								subField.setConfigFieldId(struct.getConfigFieldId());
								listData.addEntry(subField);
								subCursor.moveToNext();
							}
						}
						subCursor.close();
					}
					else if (combinationType.equals(3) || combinationType.equals(5)) {
						ConfigField struct = new ConfigField(listRecordCursor.getInt(field_fiid),
								listRecordCursor.getInt(field_id),
								listRecordCursor.getInt(field_cfid),
								listRecordCursor.getString(field_datetime),
								combinationType,
								listRecordCursor.getString(field_caption),
								listRecordCursor.getInt(field_sort) == 1,
								listRecordCursor.getInt(field_iclass),
								false);
						struct.setDateTimeDefault(listRecordCursor.getInt(datetime_default) == 1);
						listData.addEntry(struct);
					}

					// The flags are set again after every row, so they cover all rows read so far
					// for the item.
					listData.setHasCalculations(hasCalculations);
					listData.setHasRunningTotals(hasRunningTotals);
					listData.setHasCalculatedSummaries(hasCalculatedSummaries);

					// the first sort field provides the item's sort value
					if (!sortValueSet && listRecordCursor.getInt(field_sort) == 1) {
						// Blank keys sort last in ascending order: an empty number gets
						// Double.MAX_VALUE, and an empty time or an empty or unparseable date gets
						// Long.MAX_VALUE. A time key becomes milliseconds since midnight, a date
						// key milliseconds since the epoch. Other key types set the sort type but
						// no sort value.
						Long sortMillis = Long.MAX_VALUE;
						if (combinationType.equals(6)) {
							String valueString = listRecordCursor.getString(field_text);
							if (valueString != null && valueString.length() != 0) {
								listData.setSortValue(Double.valueOf(Double.valueOf(valueString).doubleValue()));
							}
							else {
								listData.setSortValue(Double.valueOf(Double.MAX_VALUE));
							}
						}
						else if (combinationType.equals(5)) {
							String valueString = listRecordCursor.getString(field_datetime);
							if (valueString != null && valueString.length() != 0) {
								sortMillis = timeOfDayMillis(listRecordCursor.getString(field_datetime), dateTimeParser, dateParser);
							}
							listData.setSortValue(Double.valueOf(sortMillis.doubleValue()));
						}
						else if (combinationType.equals(3)) {
							String valueString = listRecordCursor.getString(field_datetime);
							if (valueString != null && valueString.length() != 0) {
								try {
									sortMillis = dateParser.parse(listRecordCursor.getString(field_datetime)).getTime();
								} catch (ParseException e) {
									e.printStackTrace();
									sortMillis = Long.MAX_VALUE;
								}
							}
							listData.setSortValue(Double.valueOf(sortMillis.doubleValue()));
						}
						listData.setSortType(Integer.valueOf(listRecordCursor.getInt(field_type)));
						item_sort_type = combinationType;
						sortValueSet = true;
					}
					// a date sort field combined with a time sort field
					if (item_sort_type != null && sortValueSet && !sortTimeAdded && (listRecordCursor.getInt(field_sort) == 1
							&& (item_sort_type.equals(3) && combinationType.equals(5) || item_sort_type.equals(5) && combinationType.equals(3)))) {
						// A later key of the other kind, a time after a date or a date after a
						// time, is added to the sort value once, so items order by date and then
						// time; a 9:30 time adds 34,200,000. An empty or unparseable part adds 0.
						Long sortMillis = 0L;
						if (combinationType.equals(5)) {
							String valueString = listRecordCursor.getString(field_datetime);
							if (valueString != null && valueString.length() != 0) {
								sortMillis = timeOfDayMillis(listRecordCursor.getString(field_datetime), dateTimeParser, dateParser);
							}
						}
						else if (combinationType.equals(3)) {
							String valueString = listRecordCursor.getString(field_datetime);
							if (valueString != null && valueString.length() != 0) {
								try {
									sortMillis = dateParser.parse(listRecordCursor.getString(field_datetime)).getTime();
								} catch (ParseException e) {
									e.printStackTrace();
									sortMillis = 0L;
								}
							}
						}
						listData.setSortValue(Double.valueOf(listData.getSortValue().doubleValue() + Double.valueOf(sortMillis.doubleValue()).doubleValue()));
						sortTimeAdded = true;
					}
				}

				// commit the item when the next row belongs to another item
				if (listRecordCursor.moveToNext()) {
					if (last_list_id != listRecordCursor.getInt(list_id)) {
						result.add(listData);
					}
					// Stepping back leaves the loop's own moveToNext at the end as the only real
					// advance.
					listRecordCursor.moveToPrevious();
				}
				else {
					result.add(listData);
				}
				if (fileProgressHandler != null) {
					// Progress is reported after every row, not only after each finished item.
					accPct += recPct;
					scanPct += scanStep;
					sendProgress(fileProgressHandler, 1, (int) Math.round(accPct), (int) Math.round(scanPct));
				}
				listRecordCursor.moveToNext();
			}

			if (fileProgressHandler != null) {
				// Reading finished; arg1 settles at 900 and the scan at 100.
				sendProgress(fileProgressHandler, 1, 900, 100);
			}
			return result;

		} catch (Exception e) {
			return new ArrayList<ListItem>();
		}
	}

	/**
	 * Returns the milliseconds between the value's midnight and its full timestamp: a value at
	 * 14:05:00 gives 50,700,000. The date-only format reads just the leading date part, and hours,
	 * minutes and seconds are zeroed on top of that. A parse failure returns 0.
	 */
	private static Long timeOfDayMillis(String value, SimpleDateFormat dateTimeFormat, SimpleDateFormat dateFormat) {
		Long.valueOf(0L);
		Long timeOfDay;
		try {
			Long fullValue = dateTimeFormat.parse(value).getTime();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dateFormat.parse(value));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			timeOfDay = fullValue - cal.getTimeInMillis();
		} catch (ParseException e1) {
			e1.printStackTrace();
			timeOfDay = 0L;
		}

		return timeOfDay;
	}

	/**
	 * Recursively lists the views under v. A non-group returns just itself. For a group, each
	 * child contributes the group followed by that child's own collected views, so a group with
	 * leaf children A and B gives [group, A, group, B] and an empty group gives an empty list.
	 */
	public static ArrayList<View> collectViews(View v) {

		if (v instanceof ViewGroup) {
			ArrayList<View> temp = new ArrayList<View>();
			ViewGroup localViewGroup = (ViewGroup) v;

			for (int i = 0; i < localViewGroup.getChildCount(); i++) {
				View currentView = localViewGroup.getChildAt(i);

				ArrayList<View> views = new ArrayList<View>();
				views.add(v);
				views.addAll(collectViews(currentView));
				temp.addAll(views);

			}
			return temp;
		}
		else {
			ArrayList<View> temp = new ArrayList<View>();
			temp.add(v);

			return temp;
		}
	}

	/**
	 * Shows a non-cancelable dialog whose OK button reports onPositive with the message, and, with
	 * twoButtons, a Cancel button that reports onNegative; both pass 0 and 0L. The title is the
	 * input-error title when isError, else the confirm title. Returns the shown dialog, or null
	 * when building or showing it throws.
	 */
	public static AlertDialog showConfirmDialog(String message, Context context, boolean isError, ConfirmDialogBase.ConfirmListener listener, boolean twoButtons) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			builder.setTitle(context.getResources().getString(isError ? R.string.general_input_error_title : R.string.mab_general_confirm));
			builder.setCancelable(false);
			builder.setPositiveButton(context.getResources().getString(R.string.general_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null)
								listener.onPositive(message, 0, 0L);
						}
					});
			if (twoButtons) {
				builder.setNegativeButton(context.getResources().getString(R.string.general_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (listener != null)
									listener.onNegative(message, 0, 0L);
							}
						});
			}
			AlertDialog dialog = builder.create();
			dialog.show();
			return dialog;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Marks each item of the configuration as tracked in the session through selectConfigId; the
	 * caller owns the database, which must already be open.
	 */
	public static void selectConfigRows(ListDatabase mDbHelper, int configId) {
		Cursor configCursor = mDbHelper.getItemsByListConfig(Integer.valueOf(configId));

		if (configCursor.moveToFirst()) {
			int configRowId = configCursor.getColumnIndex("_id");

			configCursor.moveToFirst();
			while (!configCursor.isAfterLast()) {

				selectConfigId(Integer.valueOf(configCursor.getInt(configRowId)));

				configCursor.moveToNext();
			}
		}

		configCursor.close();
	}

	/**
	 * Reformats a ListDatabase.DATE_FORMAT string into the device's short date format; an
	 * unparseable string gives an empty string.
	 */
	public static String formatDateString(Context context, String dateString) {
		SimpleDateFormat timeStampFormat = new SimpleDateFormat(ListDatabase.DATE_FORMAT);
		String formatted = "";
		Date timeStampDate;
		try {
			// watch out, could be empty and return null
			timeStampDate = timeStampFormat.parse(dateString);
			if (timeStampDate == null) {
				return formatted;
			}
		} catch (ParseException e) {
			e.printStackTrace();
			return formatted;
		}
		formatted = DateFormat.getDateFormat(context).format(timeStampDate);
		return formatted;
	}

	/**
	 * Counts bytes by reading the stream to its end in 8 KiB chunks, so the stream is consumed and
	 * must be reopened before it can be decoded. An IOException stops the count and returns the
	 * bytes read so far.
	 */
	public static int countStreamBytes(InputStream is) {
		int sizeOfChunk = 1024 * 8;
		int totalSize = 0;
		byte[] buffer = new byte[sizeOfChunk];
		int bufferLength;

		try {
			while ((bufferLength = is.read(buffer)) != -1) {
				totalSize += bufferLength;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalSize;
	}

	/**
	 * Streams over 1 MiB decode with a power-of-two sample size of 2^(int)(log2(sqrt(bytes / 1
	 * MiB)) + 1); the square root turns the byte ratio into a per-side ratio. A 4 MiB stream gives
	 * 2^(1 + 1) = 4, and a 2 MiB one 2^(int)(0.5 + 1) = 2.
	 */
	public static Bitmap decodeScaledBitmap(InputStream iStream, int byteCount) {
		Bitmap chosenbitmap;
		if (byteCount > 1048576) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			double ddd = byteCount;
			options.inSampleSize = (int) Math.pow(2.0,
					(int) (Math.log10(Math.sqrt(ddd / 1.048576E06)) / Math.log10(2.0) + 1.0));
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			chosenbitmap = BitmapFactory.decodeStream(iStream, null, options);
		}
		else {
			chosenbitmap = BitmapFactory.decodeStream(iStream);
		}
		return chosenbitmap;
	}

	/**
	 * Returns all Data rows of the raw contact; the caller must close the cursor, which can be
	 * null.
	 */
	public static Cursor queryContactData(Context context, String rawContactId) {
		Cursor c = context.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, null,
				ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[]{rawContactId}, null);
		return c;
	}

	/**
	 * Fills the name field from the first row's display name and sets the badge image. Before SDK
	 * 11 the photo comes from the contact's photo stream; later from the row's photo URI, falling
	 * back to the photo id column. The default contact picture is used whenever neither yields an
	 * image or parsing throws.
	 */
	public static void loadContactBadge(Context context, String contactId, EditText fieldForName, QuickContactBadge badgeField) {
		Cursor c;
		c = queryContactData(context, contactId);
		if (c != null) {
			if (c.moveToFirst()) {
				if (fieldForName != null) {
					fieldForName.setText(c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
				}
				String photo = "";
				if (Build.VERSION.SDK_INT < 11) {
					Uri myPersonUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
					InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), myPersonUri);
					if (stream != null) {
						badgeField.setImageBitmap(BitmapFactory.decodeStream(stream));
					}
					else {
						// no contact picture defined - so set to default picture resource
						badgeField.setImageDrawable(
								context.getResources().getDrawable(R.drawable.ic_contact_picture));
					}
				}
				else {
					if (c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_URI)) != null) {
						photo = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_URI));
					}
					else if (c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_ID)) != null) {
						photo = c.getString(c.getColumnIndex(ContactsContract.Data.PHOTO_ID));
					}
					if ((photo != null) && !photo.equals("")) {
						try {
							Uri u = Uri.parse(photo);
							if (u != null) {
								badgeField.setImageURI(u);
							}
							else {
								// no contact picture defined - so set to default picture resource
								badgeField.setImageDrawable(
										context.getResources().getDrawable(R.drawable.ic_contact_picture));
							}
						} catch (Exception e) {
							// no contact picture defined - so set to default picture resource
							badgeField.setImageDrawable(
									context.getResources().getDrawable(R.drawable.ic_contact_picture));
						}
					}
					else {
						// no contact picture defined - so set to default picture resource
						badgeField.setImageDrawable(
								context.getResources().getDrawable(R.drawable.ic_contact_picture));
					}
				}

			}
			c.close();
		}
	}

	/**
	 * Shows a plain dialog with the message in large bold text under the input-error title; it has
	 * no buttons of its own.
	 */
	static public void showErrorDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context);
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, R.style.MMTextLargeSizeBold);
		tv.setPadding(4, 4, 4, 4);
		tv.setText(msg);
		dialog.setContentView(tv);
		dialog.setTitle(context.getResources().getString(R.string.general_input_error_title));
		dialog.show();
	}

	/**
	 * True when some activity resolves the intent with the default category; otherwise a short
	 * toast says the action is unavailable. A null context or intent returns false without a
	 * toast.
	 */
	public static boolean isIntentHandled(Context context, Intent intent) {
		boolean available = false;
		if ((context != null) && (intent != null)) {
			if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				available = true;
			}
			if (!available) {
				showShortToast(context, context.getResources().getString(R.string.general_action_not_available));
			}
		}

		return available;
	}

	/**
	 * The context must be an Activity: the cast for the fade transition comes after startActivity,
	 * so another context type starts the notepad and then throws ClassCastException.
	 */
	public static void openNotepad(Context context) {
		Intent show_mab_notepad_activity = new Intent(context, EditNotepad.class);

		context.startActivity(show_mab_notepad_activity);
		((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * When the auto_backup preference is on (default true), posts a copy of the app's listEngineDb
	 * database file to the app folder on external storage. The Handler is created on the calling
	 * thread, so the copy runs later on that thread's looper, which the caller must have. Nothing
	 * is copied when external storage is not writable, and any failure shows a toast naming the
	 * exception.
	 */
	public static void backupDatabase(Context context) {
		Handler fileWriterHandler = new Handler();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Runnable backupDatabase = new Runnable() {
			@Override
			public void run() {
				try {
					File sd = Environment.getExternalStorageDirectory();
					File data = Environment.getDataDirectory();

					if (sd.canWrite()) {
						String currentDBPath = "" + context.getPackageName() + "//databases//listEngineDb";
						String backupDBPath = context.getResources().getString(R.string.mabui_file_directory) + "//listEngineDb";

						File currentDB = new File(data, currentDBPath);
						File backupDB = new File(sd, backupDBPath);

						FileInputStream srcStream = new FileInputStream(currentDB);
						FileOutputStream dstStream = new FileOutputStream(backupDB);
						FileChannel src = srcStream.getChannel();
						FileChannel dst = dstStream.getChannel();
						if (src != null && dst != null) {
							// transferFrom copies src.size() bytes from position 0 into the backup
							// file, which the output stream has truncated, so an earlier backup is
							// replaced.
							dst.transferFrom(src, 0, src.size());
						}
						if (src != null) {
							src.close();
						}
						if (dst != null) {
							dst.close();
						}
						srcStream.close();
						dstStream.close();
					}
				} catch (Exception e) {
					showShortToast(context, context.getResources().getString(R.string.backup_unsuccessful_message) + " - " + e.toString());
				}
			}
		};

		if (preferences.getBoolean("auto_backup", true)) {
			fileWriterHandler.post(backupDatabase);
		}

	}

	/**
	 * Maps a field type code to its coloured marker: codes 1 and 13 blue, 2 and 7 bronze, 6 and 9
	 * green, 3 and 5 pink, 4 purple, and the calculated codes 8, 10, 11 and 12 red; any other code
	 * returns 0.
	 */
	public static int ballDrawableFor(Integer fld_type) {
		int ball = 0;

		if (fld_type.equals(Integer.valueOf(1)) || fld_type.equals(Integer.valueOf(13))) {
			ball = R.drawable.ball_blue;
		}
		else if (fld_type.equals(Integer.valueOf(2)) || fld_type.equals(Integer.valueOf(7))) {
			ball = R.drawable.ball_bronze;
		}
		else if (fld_type.equals(Integer.valueOf(6)) || fld_type.equals(Integer.valueOf(9))) {
			ball = R.drawable.ball_green;
		}
		else if (fld_type.equals(Integer.valueOf(3)) || fld_type.equals(Integer.valueOf(5))) {
			ball = R.drawable.ball_pink;
		}
		else if (fld_type.equals(Integer.valueOf(4))) {
			ball = R.drawable.ball_purple;
		}
		else if (fld_type.equals(Integer.valueOf(8)) || fld_type.equals(Integer.valueOf(10))
				|| fld_type.equals(Integer.valueOf(11)) || fld_type.equals(Integer.valueOf(12))) {
			ball = R.drawable.ball_red;
		}

		return ball;
	}

	/**
	 * Type 4 builds an intent for the main screen carrying the database file's URI under the
	 * database folder plus a fresh random UUID on every call. Other types open BaseListActivity
	 * with the list's title, row id and the default configuration id, with flags selecting graph
	 * mode for type 2 and slideshow mode for type 3.
	 */
	public static Intent createLaunchIntent(Context context, int cutType, String dbTitle, Integer configId) {
		Intent launchIntent;

		if (cutType == 4) {
			Uri u = Uri.parse("file://" + AppUtils.getDatabaseFolder(context) + dbTitle);
			launchIntent = new Intent(context.getApplicationContext(), MabActivityMainScreen.class);
			launchIntent.setAction("uk.co.tellefen.listengine.MabActivityMainScreen");
			launchIntent.putExtra("EXT_SC_MA", true);
			launchIntent.putExtra("EXT_SC_MA_NM", u.toString());
			launchIntent.putExtra("UNIQUE", UUID.randomUUID().toString());
		}
		else {
			launchIntent = new Intent(context.getApplicationContext(), BaseListActivity.class);
			launchIntent.setAction(Intent.ACTION_MAIN);
			// selects the list details
			launchIntent.putExtra("LAUNCHSHORTCUT", true);
			launchIntent.putExtra("DEVICESCUTTYPE", cutType);
			launchIntent.putExtra("AUTOLAUNCHTITLE", dbTitle);
			launchIntent.putExtra("AUTOLAUNCHROWID", configId);
			ListDatabase myDbHelper = new ListDatabase(context);
			AppUtils.openDatabase(myDbHelper, null, null);
			launchIntent.putExtra("AUTOLAUNCHCONFIGID", myDbHelper.getDefaultConfigurationId());
			myDbHelper.closeDatabase();
			launchIntent.putExtra("LAUNCHGRAPH", cutType == 2);
			launchIntent.putExtra("LAUNCHSLIDESHOW", cutType == 3);
		}
		return launchIntent;
	}

	/**
	 * Builds the legacy launcher payload wrapping launchIntent. The name is the title plus a
	 * bracketed suffix, e.g. "Shopping (12)" for type 1 or "Shopping (<chart suffix> - 12)" for
	 * type 2; type 4 uses the mini app's title property instead. A supplied bitmap becomes the
	 * icon, otherwise the type's drawable, falling back to content_picture when fromContext
	 * throws. configId must be non-null for every type, because the suffix is built from it.
	 */
	public static Intent buildShortcutIntent(Context context, Intent launchIntent, int cutType, String dbTitle, Integer configId, boolean updateIcon, Bitmap pictureBitmap) {
		String titleSuffix = " (";
		String monitorTitle = "";
		Intent shortCutIntent = new Intent();

		// the home screen launches the wrapped intent
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);

		shortCutIntent.putExtra("DEVICESCUTTYPE", cutType);

		int monitorResource;

		switch (cutType) {
		case 1:
			monitorResource = R.drawable.clst_trainee_bookmark_scut;
			break;
		case 2:
			monitorResource = R.drawable.clst_trainee_statistics_scut;
			titleSuffix = " (" + context.getResources().getString(R.string.device_scut_chart_name_suffix) + " - ";
			break;
		case 3:
			monitorResource = R.drawable.clst_trainee_pictures_scut;
			titleSuffix = " (" + context.getResources().getString(R.string.device_scut_sshow_name_suffix) + " - ";
			break;
		case 4: {
			ListDatabase myDbHelper = new ListDatabase(context);

			// Opens with no name in default mode unless updateIcon is set; otherwise passes
			// dbTitle so the named database is read.
			if (AppContextProvider.getInstance().isDefaultMode() && !updateIcon) {
				AppUtils.openDatabase(myDbHelper, null, null);
			}
			else {
				AppUtils.openDatabase(myDbHelper, dbTitle, Boolean.valueOf(true));
			}

			Cursor pictureCursor = myDbHelper.getMiniAppDetails(true, -1L);

			if (pictureCursor.moveToFirst()) {
				// Property 50 of the mini app holds a drawable name and property 4 its title; a
				// name with no matching drawable gives id 0.
				monitorResource = getResourceId(context,
						myDbHelper.getPropertyText(pictureCursor.getLong(pictureCursor.getColumnIndex("mapp_id")), Integer.valueOf(-99999), 50, 1),
						"drawable");
				monitorTitle = myDbHelper.getPropertyText(pictureCursor.getLong(pictureCursor.getColumnIndex("mapp_id")), Integer.valueOf(-99999), 4, 1);
			}
			else {
				monitorResource = R.drawable.ic_launcher;
			}

			pictureCursor.close();
			myDbHelper.closeDatabase();

			break;
		}
		default:
			monitorResource = 0;
			break;
		}
		String fullSuffix = titleSuffix + configId.toString() + ")";
		shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, (cutType != 4) ? (dbTitle + fullSuffix) : monitorTitle);

		if (pictureBitmap != null) {
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, pictureBitmap);
		}
		else {
			Intent.ShortcutIconResource shortcutIconResource;
			try {
				shortcutIconResource = Intent.ShortcutIconResource.fromContext(context, monitorResource);
			} catch (Exception e) {
				// use default icon
				e.printStackTrace();
				shortcutIconResource = Intent.ShortcutIconResource.fromContext(context, R.drawable.content_picture);
			}
			shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIconResource);
		}
		return shortCutIntent;
	}

	/**
	 * On API 26 and later, when pinning is supported, builds a ShortcutInfo with id dbTitle,
	 * labelled and iconed from the mini app details whatever cutType is. If dbTitle's preferences
	 * already record prefsKey, the shortcut is enabled and updated; otherwise a pin request is
	 * made whose callback broadcast carries the id and key. Earlier releases broadcast the
	 * launcher install intent. The created flag is then stored under configId's preferences for
	 * types other than 4, and under dbTitle's for type 4 only below API 26. Every exception is
	 * swallowed.
	 */
	private static void createHomeShortcut(Context context, int cutType, String dbTitle, Integer configId, String prefsKey, boolean canStart, Bitmap pictureBitmap) {
		try {
			Intent launchIntent = createLaunchIntent(context, cutType, dbTitle, configId);
			Log.d("SCUTS", "create scut method");
			if (Build.VERSION.SDK_INT >= 26) {

				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				if (shortcutManager.isRequestPinShortcutSupported()) {

					ListDatabase myDbHelper = new ListDatabase(context);

					if (AppContextProvider.getInstance().isDefaultMode() && !canStart) {
						AppUtils.openDatabase(myDbHelper, null, null);
					}
					else {
						AppUtils.openDatabase(myDbHelper, dbTitle, Boolean.valueOf(true));
					}

					Cursor pictureCursor = myDbHelper.getMiniAppDetails(true, -1L);

					String shortLabel = context.getString(R.string.mab_general_unset_title);

					int image_id;
					if (pictureCursor.moveToFirst()) {
						image_id = getResourceId(context,
								myDbHelper.getPropertyText(pictureCursor.getLong(pictureCursor.getColumnIndex("mapp_id")),
										Integer.valueOf(-99999), 50, 1),
								"drawable");
						shortLabel = myDbHelper.getPropertyText(pictureCursor.getLong(pictureCursor.getColumnIndex("mapp_id")),
								Integer.valueOf(-99999), 4, 1);
					}
					else {
						image_id = R.drawable.ic_launcher;
					}
					pictureCursor.close();

					myDbHelper.closeDatabase();

					ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, dbTitle)
							.setShortLabel(shortLabel)
							.setLongLabel(shortLabel);

					if (pictureBitmap != null) {
						builder.setIcon(Icon.createWithBitmap(pictureBitmap));
					}
					else {
						builder.setIcon(Icon.createWithResource(context, image_id));
					}

					builder.setIntent(launchIntent);
					ShortcutInfo info = builder.build();

					try {
						if (context.getSharedPreferences(dbTitle, Context.MODE_PRIVATE).getBoolean(prefsKey, false)) {
							// enable/update
							shortcutManager.enableShortcuts(Collections.singletonList(dbTitle));
							shortcutManager.updateShortcuts(Collections.singletonList(info));
						}
						else {
							AppContextProvider.getInstance().registerOreoShortcutReceiver();

							Intent scutCreated = shortcutManager.createShortcutResultIntent(info);

							scutCreated.setAction("uk.co.tellefen.listengine.oreo_scut");
							scutCreated.putExtra("OREO_SCUT_ID", dbTitle);
							scutCreated.putExtra("OREO_SCUT_PREFS_KEY", prefsKey);

							PendingIntent successCallback = PendingIntent.getBroadcast(AppContextProvider.getAppContext(), 0, scutCreated, 0);

							Log.d("SCUTS", "OREO request scut");

							shortcutManager.requestPinShortcut(info, successCallback.getIntentSender());
						}
					} catch (Exception e) {
						if (AppUtils.isDevMode(context)) {
							showLongToast(context, "exception " + e.toString());
						}
					}
				}
			}
			else {
				Intent shortCutIntent = buildShortcutIntent(context, launchIntent, cutType, dbTitle, configId, canStart, pictureBitmap);
				shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

				try {
					context.sendBroadcast(shortCutIntent);
				} catch (RuntimeException e) {
					e.printStackTrace();
					showLongToast(context, "Sorry, the shortcut was not added - icon size "
							+ pictureBitmap.getByteCount() + " may be too large. Please try uninstall and reinstall.");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (cutType != 4) {
				context.getSharedPreferences(configId.toString(), Context.MODE_PRIVATE).edit().putBoolean(prefsKey, true).commit();
			}
			else if (Build.VERSION.SDK_INT < 26) {
				Log.d("SCUTADDED", "createShortcut() SETTING PREF " + dbTitle + ":" + prefsKey + " to true");
				context.getSharedPreferences(dbTitle, Context.MODE_PRIVATE).edit().putBoolean(prefsKey, true).commit();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Adds (shortCutState true) or removes a home shortcut and keeps its created flag in
	 * SharedPreferences: key IconCreated for types 1 and 4, ChartIconCreated for 2 and
	 * SShowIconCreated for 3, in a file named by configId, or by dbTitle for type 4. On API 26 and
	 * later, removing a shortcut that was never recorded does nothing. Adding is skipped entirely
	 * when localeIsEnglish is true.
	 */
	public static void setDeviceShortcut2(Context context, boolean shortCutState, int cutType, String dbTitle, Integer configId, boolean localeIsEnglish, boolean canStart, Bitmap pictureBitmap) {

		String prefsKey = "";

		switch (cutType) {
		case 1:
			prefsKey = "IconCreated";
			break;
		case 2:
			prefsKey = "ChartIconCreated";
			break;
		case 3:
			prefsKey = "SShowIconCreated";
			break;
		case 4:
			prefsKey = "IconCreated";
			break;
		default:
			break;
		}

		boolean shortcutExists;
		if (cutType != 4) {
			shortcutExists = context.getSharedPreferences(configId.toString(), Context.MODE_PRIVATE)
					.getBoolean(prefsKey, false);
		}
		else {
			shortcutExists = context.getSharedPreferences(dbTitle, Context.MODE_PRIVATE)
					.getBoolean(prefsKey, false);
		}

		if ((Build.VERSION.SDK_INT < 26) || shortCutState || shortcutExists) {
			// Add shortcut
			if (shortCutState) {
				Log.d("SCUTS", "setDeviceShortcut() - start add scut");
				if (!localeIsEnglish) {
					Bitmap shortcutBitmap = null;
					if (pictureBitmap != null) {
						// The picture is scaled to 256 and copied as a mutable bitmap before being
						// handed to the shortcut.
						Bitmap scaled = AppUtils.scaleBitmap(pictureBitmap, 256, false);
						shortcutBitmap = scaled.copy(scaled.getConfig(), true);
					}
					createHomeShortcut(context, cutType, dbTitle, configId, prefsKey, canStart, shortcutBitmap);
				}
			}
			else {
				if (Build.VERSION.SDK_INT >= 26) {
					ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
					// Disables the pinned shortcut with id dbTitle; the type 4 flag is cleared
					// only below API 26, matching where createHomeShortcut sets it.
					shortcutManager.disableShortcuts(Collections.singletonList(dbTitle),
							"Mabui app has been uninstalled...");
				}
				else {
					// Remove-shortcut
					Intent shortCutIntent = buildShortcutIntent(context, createLaunchIntent(context, cutType, dbTitle, configId), cutType, dbTitle, configId, canStart, null);
					shortCutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
					context.sendBroadcast(shortCutIntent);
				}
				if (cutType != 4) {
					context.getSharedPreferences(configId.toString(), Context.MODE_PRIVATE).edit().putBoolean(prefsKey, false).commit();
				}
				else if (Build.VERSION.SDK_INT < 26) {
					context.getSharedPreferences(dbTitle, Context.MODE_PRIVATE).edit().putBoolean(prefsKey, false).commit();
				}
			}
		}
	}

	// dialog help handler

	public static AlertDialog showHelpDialog(int featureCode, int errorCode,
			Context context, int[] helpIds, int[] menuIds,
			ArrayList<String> taskNames, String caption, boolean requireConfirm,
			SelectionListener listener, String disclaimer, boolean isConfig, boolean showTutorial) {

		// Builds and shows a help dialog from the HelpItemStore rows for the feature and error
		// code pair, plus optional extra help and menu items. Feature 5 with error 25 is the
		// welcome screen and feature 6 the intro; both use the info item layouts with a footnote.
		// Feature 5 with error 40, or requireConfirm, requires Accept, which records the help as
		// seen, stamps the notepad's update time and reports onRangeSelected; otherwise Close
		// records it and reports onSelectionChanged. The dialog cannot be cancelled.
		boolean welcome = (featureCode == 5) && (errorCode == 25);
		boolean intro = (featureCode == 6);

		boolean display_info = intro || welcome;

		boolean mustConfirm = ((featureCode == 5) && (errorCode == 40)) || requireConfirm;

		HelpItemStore helpItemStore = new HelpItemStore(context);
		helpItemStore.open();

		Cursor cursor = helpItemStore.search(featureCode, errorCode, "%");

		LayoutInflater inflater = LayoutInflater.from(context);

		View v = inflater.inflate(R.layout.clst_help_dialog, null);

		LinearLayout parent = (LinearLayout) v.findViewById(R.id.ll_help_dialog_container);

		cursor.moveToFirst();
		String lastTitle = "";
		while (!cursor.isAfterLast()) {
			int helpRid;
			if (display_info) {
				helpRid = isConfig ? R.layout.clst_help_dialog_custom_item : R.layout.clst_help_dialog_intro_item;
			}
			else {
				helpRid = R.layout.clst_help_dialog_item;
			}
			View vv = inflater.inflate(helpRid, null);

			TextView tv = (TextView) vv.findViewById(R.id.tv_display_help_info);

			if (display_info) {
				TextView footnote = (TextView) vv.findViewById(R.id.tv_display_help_footnote);
				footnote.setText(context.getResources().getString(isConfig ? R.string.help_item_custom_disclaimer : R.string.help_item_upgrade_instructions));
				// The intro dialog takes its title from the first help row; later rows do not
				// change it.
				if (intro && lastTitle.equals("")) {
					lastTitle = cursor.getString(cursor.getColumnIndex("help_title"));
				}
			}
			else {
				((TextView) vv.findViewById(R.id.tv_display_help_title))
						.setText(cursor.getString(cursor.getColumnIndex("help_title")));
			}
			// For configuration help a supplied disclaimer is prefixed to every item's notes.
			tv.setText(((isConfig && (disclaimer != null)) ? disclaimer : "") + cursor.getString(cursor.getColumnIndex("help_notes")));

			// Linkify failures are ignored and the text is then shown without links.
			try {
				Linkify.addLinks(tv, Linkify.ALL);
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			} catch (Exception e) {
			}

			parent.addView(vv);

			cursor.moveToNext();
		}

		cursor.close();

		if (helpIds != null && helpIds.length > 0) {
			TextView extraItemHeading = new TextView(context);
			extraItemHeading.setText(context.getString(R.string.help_extra_mab_content_general));
			extraItemHeading.setPadding(8, 8, 8, 8);
			extraItemHeading.setTextColor(context.getResources().getColor(R.color.blue));
			parent.addView(extraItemHeading);

			for (int index = 0; index < helpIds.length; index++) {
				parent.addView(HelpItemStore.inflateHelpItem(context, helpIds[index], null));
			}
		}

		if (menuIds != null && menuIds.length > 0) {
			TextView extraItemHeading = new TextView(context);
			extraItemHeading.setText(context.getString(R.string.help_extra_mab_menus_general));
			extraItemHeading.setPadding(8, 8, 8, 8);
			extraItemHeading.setTextColor(context.getResources().getColor(R.color.blue));
			parent.addView(extraItemHeading);

			for (int index = 0; index < menuIds.length; index++) {
				// taskNames must be empty or hold an entry for every menu id, otherwise get(index)
				// throws.
				parent.addView(HelpItemStore.inflateHelpItem(context, menuIds[index], taskNames.size() == 0 ? null : taskNames.get(index)));
			}
		}

		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(false);
		// The welcome screen has its own icon and title; intro, confirm and captioned dialogs use
		// the app logo with the caption or the intro's first title; plain help gets no title.
		if (welcome) {
			dialog.setIcon(context.getResources().getDrawable(R.drawable.greenball));
			dialog.setTitle(context.getResources().getString(R.string.mab_general_welcome_to) +
					" " + context.getResources().getString(R.string.mabui_slogan_standard_text));
		}
		else if (intro || mustConfirm || (caption != null)) {
			dialog.setIcon(context.getResources().getDrawable(R.drawable.app_logo));
			dialog.setTitle(caption != null ? caption : lastTitle);
		}
		dialog.setView(v);

		helpItemStore.close();

		if (mustConfirm) {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.general_accept), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext())
							.edit().putBoolean(getPrefsKey(featureCode, errorCode), true).commit();

					ListDatabase mDbHelper = new ListDatabase(AppContextProvider.getAppContext());
					AppUtils.openDatabase(mDbHelper, null, null);
					mDbHelper.setNotepadUpdatedDatetime(new SimpleDateFormat(ListDatabase.DATETIME_FORMAT).format(new Date()));
					AppContextProvider.getInstance().setNotepadUpdated(mDbHelper.getNotepadUpdatedDatetime());
					mDbHelper.closeDatabase();

					if (listener != null) {
						listener.onRangeSelected(featureCode, errorCode);
					}
					dialog2.dismiss();
				}
			});
		}
		else {
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.general_close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext())
							.edit()
							.putBoolean(getPrefsKey(featureCode, errorCode), true).commit();
					dialog2.dismiss();
					if (listener != null) {
						listener.onSelectionChanged();
					}
				}
			});
		}

		// Decline appears only on plain help that must be confirmed; info and tutorial dialogs get
		// a stop-displaying button instead, and plain help without confirmation has a single
		// button.
		if (!display_info && !showTutorial) {
			if (mustConfirm) {
				dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.general_decline), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog2, int which) {

						if (listener != null) {
							listener.onRangeDeselected(featureCode, errorCode);
						}
						dialog2.dismiss();
					}
				});
			}
		}
		else {
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.intro_screen_stop_displaying), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog2, int which) {
					// A MabDriveRootSherlockActivity handles the dismissal itself; any other
					// context only sets the intro_displayed preference.
					if (context instanceof MabDriveRootSherlockActivity) {
						((MabDriveRootSherlockActivity) context).dismissIntro(true, false, isConfig);
					}
					else {
						PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext()).edit().putBoolean("intro_displayed", true)
								.commit();
					}
					if (listener != null) {
						listener.onSelectionChanged();
					}

					dialog2.dismiss();
				}
			});
			if (intro && !isConfig) {
				// The neutral label names the action, offering to turn tutorial mode off while it
				// is on (default on); each press flips the stored flag.
				String caption2 = (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppUtils.tutorialModePrefKey(), true)) ?
						(context.getResources().getString(R.string.mab_menu_tut_mode_off)) : (context.getResources().getString(R.string.mab_menu_tut_mode_on));
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, caption2, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog2, int which) {
						PreferenceManager.getDefaultSharedPreferences(context)
								.edit()
								.putBoolean(AppUtils.tutorialModePrefKey(),
										!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AppUtils.tutorialModePrefKey(), true))
								.commit();
						if (listener != null) {
							listener.onSelectionChanged();
						}
					}
				});
			}

		}

		// The intro counts as shown from this point, before the dialog is displayed.
		AppContextProvider.getInstance().setIntroShown(true);

		dialog.show();
		// Styling comes after show(), once the dialog's views exist.
		AppUtils.styleDialog(dialog);

		return dialog;

	}

	/**
	 * Reads the flag both help dialog buttons write under getPrefsKey for the same pair; false
	 * when it was never written.
	 */
	public static boolean wasHelpShown(int feature, int error) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContextProvider.getAppContext());
		boolean intro_displayed = preferences.getBoolean(getPrefsKey(feature, error), false);

		return intro_displayed;
	}

	/**
	 * Gives the preference key for a help pair; only four pairs with feature 5 have their own
	 * branch, and every other pair keeps the initial value.
	 */
	static String getPrefsKey(int featureCode,
			int errorCode) {

		String prefsKey = "";
		if ((featureCode == 5) && (errorCode == 65)) {
			prefsKey = "";
		}
		else if ((featureCode == 5) && (errorCode == 41)) {
			prefsKey = "";
		}
		else if ((featureCode == 5) && (errorCode == 40)) {
			prefsKey = "";
		}
		else if ((featureCode == 5) && (errorCode == 57)) {
			prefsKey = "";
		}

		return prefsKey;
	}

	/**
	 * Loads a banner only when the notepad type is typeOne; any other type hides both the ad view
	 * and its container. Load failures show a toast only in dev mode.
	 */
	public static void showBannerAd(AdView adView, LinearLayout adLayout) {
		if (AppContextProvider.getNotepadType() == AppContextProvider.typeOne.intValue()) {
			try {
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

				configureAdRequest(adRequestBuilder);
				AdRequest adRequest = adRequestBuilder.build();

				adView.setAdListener(new AdListener() {

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						if (AppUtils.isDevMode(AppContextProvider.getAppContext())) {
							showLongToast(AppContextProvider.getAppContext(),
									"Dev mode message - banner ad failed (Error " + errorCode + " - 3 means no inventory?");
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

				});
				adView.loadAd(adRequest);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			adView.setVisibility(View.GONE);
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts loading the interstitial, first assigning the app's interstitial unit id if none is
	 * set; a null ad does nothing.
	 */
	public static void showInterstitialAd(InterstitialAd interstitial) {
		if (interstitial != null) {
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			configureAdRequest(adRequestBuilder);
			AdRequest adRequest = adRequestBuilder.build();

			if (interstitial.getAdUnitId() == null) {
				interstitial.setAdUnitId(AppContextProvider.getAppContext().getResources().getString(R.string.admob_mab_interstitial_1));
			}

			interstitial.loadAd(adRequest);
		}
	}

	/**
	 * Adds the fixed test devices and then, when ads are allowed and the current user's effective
	 * role is 0, this device's hashed id as well, so requests from it count as test requests; a
	 * failure to hash is ignored.
	 */
	static void configureAdRequest(AdRequest.Builder adRequestBuilder) {
		adRequestBuilder.addTestDevice("");
		adRequestBuilder.addTestDevice("");
		adRequestBuilder.addTestDevice("");
		adRequestBuilder.addTestDevice("");
		adRequestBuilder.addTestDevice("");
		adRequestBuilder.addTestDevice("");

		if (AppUtils.isAdsAllowed(AppContextProvider.getAppContext())) {

			MabUser user = AppContextProvider.getInstance().getCurrentUser();

			if ((user != null) && (user.getEffectiveRole() == 0)) {
				try {
					adRequestBuilder.addTestDevice(deviceIdHash());
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Hex digest of the device's ANDROID_ID, upper-cased.
	 */
	public static String deviceIdHash() {
		return md5Hex(Settings.Secure.getString(AppContextProvider.getAppContext().getContentResolver(),
				Settings.Secure.ANDROID_ID)).toUpperCase();
	}

	/**
	 * Hex-encodes the digest of the message's bytes in the platform default charset; returns null
	 * when the digest algorithm is unavailable, which makes deviceIdHash throw, as
	 * configureAdRequest expects and catches.
	 */
	public static String md5Hex(String message) {
		try {
			byte[] digest = MessageDigest.getInstance("").digest(message.getBytes());
			StringBuffer h = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// OR-ing in 0x100 forces three hex digits so substring(1, 3) keeps two, leading
				// zero included: byte 0x0a becomes "10a" and then "0a".
				h.append(Integer.toHexString(digest[i] & 0xff | 0x100).substring(1, 3));
			}
			return h.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Shows the interstitial only for notepad type typeOne, once it has loaded and AppPrefs says
	 * one is due, then restarts that timer; returns whether it was shown.
	 */
	public static boolean showInterstitialIfReady(InterstitialAd mInterstitialAd) {
		if (AppContextProvider.getNotepadType() == AppContextProvider.typeOne.intValue() &&
				mInterstitialAd.isLoaded() &&
				AppPrefs.getInstance().isInterstitialDue()) {
			mInterstitialAd.show();
			AppPrefs.getInstance().resetInterstitialTimer();
			return true;
		}
		return false;
	}

	/**
	 * Does nothing unless services are allowed. When pinned, the service is stopped and started
	 * again with CREATELIST and POPULATELIST set, after logging audit entry 11 with the config id;
	 * start failures show a toast. When not pinned it is only stopped.
	 */
	public static void toggleMasterListService(Context context, boolean listPinned, int configId) {

		if (!AppUtils.isServiceAllowed(context, false)) {
			return;
		}

		Intent createUpdatedList = new Intent();
		createUpdatedList.setClass(AppContextProvider.getAppContext(), MasterListService.class);
		createUpdatedList.putExtra("CREATELIST", true);
		createUpdatedList.putExtra("POPULATELIST", true);

		if (listPinned) {
			context.stopService(createUpdatedList);
			try {
				AuditLog.logItem(11, 0, "" + configId, false);
				context.startService(createUpdatedList);
			} catch (IllegalStateException e1) {
				showLongToast(context, "IllegalStateException: Start Master List service failed - performance may be affected.");
			} catch (Exception e1) {
				showLongToast(context, "Exception: Start Master List service failed - performance may be affected");
			}
		}
		else {
			context.stopService(createUpdatedList);
		}
	}

	/**
	 * Starts the service with POPULATELIST but not CREATELIST, when services are allowed.
	 */
	public static void refreshMasterList(Context context) {

		if (!AppUtils.isServiceAllowed(context, false)) {
			return;
		}

		Intent createUpdatedList = new Intent();
		createUpdatedList.setClass(AppContextProvider.getAppContext(), MasterListService.class);
		createUpdatedList.putExtra("CREATELIST", false);
		createUpdatedList.putExtra("POPULATELIST", true);
		context.startService(createUpdatedList);

	}

	/**
	 * Appends a new entry at position 3; readListItems reuses only entries at position 2, so this
	 * item is read afresh until something moves it to 2. Nothing happens while the shared list is
	 * null.
	 */
	static public void queueListItem(int list_id, String list_title) {
		PositionedItem queuedItem = new PositionedItem(new ListItem(list_id, list_title), 3);
		if (AppContextProvider.getInstance().getBillingItems() != null) {
			AppContextProvider.getInstance().getBillingItems().add(queuedItem);
		}
	}

	/**
	 * Returns the cached ListItem of the first entry at position 2 for list_id, or null, so
	 * readListItems rebuilds items at any other position.
	 */
	static public ListItem findQueuedItem(int list_id) {
		if (AppContextProvider.getInstance().getBillingItems() != null) {
			for (PositionedItem queued_package : AppContextProvider.getInstance().getBillingItems()) {
				if ((queued_package.getPosition() == 2) && (queued_package.getItem().getId() == list_id)) {
					return queued_package.getItem();
				}
			}
		}

		return null;
	}

	/**
	 * Sets the position of the first entry for list_id only; ids not in the list are ignored.
	 */
	static public void updateQueuedItemStatus(int list_id, int state) {
		if (AppContextProvider.getInstance().getBillingItems() != null) {
			for (PositionedItem queued_package : AppContextProvider.getInstance().getBillingItems()) {
				if (queued_package.getItem().getId() == list_id) {
					queued_package.setPosition(state);
					break;
				}
			}
		}
	}

	/**
	 * Marks a refresh as pending, moves every item of the configuration to position 3 so
	 * readListItems reads them afresh, then asks the master list service to repopulate.
	 */
	static public void queueRowsForConfig(int list_config_id, Context context) {
		AppContextProvider.getInstance().refreshPending = true;

		ListDatabase mDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(mDbHelper, null, null);
		Cursor modList = mDbHelper.getItemsByConfig(Integer.valueOf(list_config_id));

		modList.moveToFirst();
		while (!modList.isAfterLast()) {
			updateQueuedItemStatus(modList.getInt(modList.getColumnIndex("_id")), 3);
			modList.moveToNext();
		}

		mDbHelper.closeDatabase();

		refreshMasterList(context);

		modList.close();

	}

	/**
	 * Same as queueRowsForConfig for every item in the database, but without restarting the
	 * service.
	 */
	static public void queueAllRows(Context context) {
		AppContextProvider.getInstance().refreshPending = true;

		ListDatabase mDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(mDbHelper, null, null);

		Cursor modList = mDbHelper.getAllListItems();

		modList.moveToFirst();
		while (!modList.isAfterLast()) {
			updateQueuedItemStatus(modList.getInt(modList.getColumnIndex("_id")), 3);
			modList.moveToNext();
		}

		mDbHelper.closeDatabase();

		modList.close();

	}

	/**
	 * Same for the direct children of one list, without restarting the service.
	 */
	static public void queueRowsForList(int list_id, Context context) {
		AppContextProvider.getInstance().refreshPending = true;

		ListDatabase mDbHelper = new ListDatabase(context);
		AppUtils.openDatabase(mDbHelper, null, null);

		Cursor modList = mDbHelper.queryChildItems(Integer.valueOf(list_id), false, false);

		modList.moveToFirst();
		while (!modList.isAfterLast()) {
			updateQueuedItemStatus(modList.getInt(modList.getColumnIndex("_id")), 3);
			modList.moveToNext();
		}

		mDbHelper.closeDatabase();

		modList.close();

	}

	/**
	 * Instance method. On SDK 11 and below gives each tab tabPadding px at left and right while
	 * keeping its vertical padding; on every version long tab titles are ellipsized at the end.
	 * The loop runs one index past the last tab, where getChildAt returns null and is skipped.
	 */
	public void tidyTabs(TabHost tabHost) {

		int tabCount = tabHost.getTabWidget().getTabCount();
		for (int i = 0; i <= tabCount; i++) {
			View v1 = tabHost.getTabWidget().getChildAt(i);

			if (v1 != null) {
				//SDK <= 3.0
				if (Build.VERSION.SDK_INT <= 11) {
					int bottom = v1.getPaddingBottom();
					int top = v1.getPaddingTop();
					v1.setPadding(tabPadding, top, tabPadding, bottom);
				}

				TextView tv = (TextView) v1.findViewById(android.R.id.title);
				if (tv != null) {
					tv.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
		}
	}

	/**
	 * Drops everything from the last dot: "photo.jpg" gives "photo" and "a.tar.gz" gives "a.tar".
	 * A dot earlier in a path counts too, so "dir.v2/file" gives "dir".
	 */
	public static String stripExtension(String str) {
		// Get position of last '.'.
		int pos = str.lastIndexOf('.');

		// If there wasn't any '.' just return the string as is.
		return pos != -1 ? str.substring(0, pos) : str;
	}

	/**
	 * Resolves an image reference to a bitmap. A string that parses as an integer is tried as a
	 * drawable resource id, and one starting with drawablePrefix as a drawable name; a name with
	 * no drawable, like any other reference, is opened through the content resolver, falling back
	 * to a plain file path. Drive ids and references that open nothing return null. Decoding and
	 * sizing are left to decodeImage.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static Bitmap loadBitmapFromUri(Context context, Uri u, int MAX_BITMAP_SIZE, boolean in_preview)
			throws IOException {

		if (u == null) {
			return null;
		}

		boolean isResourceId = isInteger(u.toString());
		boolean resourceFound;
		if (isResourceId) {
			try {
				context.getResources().getDrawable(Integer.valueOf(u.toString()).intValue());
				resourceFound = true;
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				resourceFound = false;
			}
		}
		else {
			resourceFound = false;
		}

		// REFERENCE IMAGES
		boolean localImage = true;
		String inputFile;
		Uri imageUri;
		if (!resourceFound && !(inputFile = resourceNameFromUri(u.toString())).equals("")) {
			int image_id = getResourceId(context, inputFile, "drawable");
			if (image_id == 0) {
				localImage = false;
			}
			if (localImage) {
				// The resolved id travels on as a numeric URI string, which decodeImage decodes
				// back into the id.
				imageUri = Uri.parse(Integer.valueOf(image_id).toString());
			}
			else {
				imageUri = u;
			}
		}
		else {
			imageUri = u;
			// A numeric reference naming a real resource is decoded as a resource; a numeric one
			// that does not is opened as content.
			localImage = resourceFound;
		}

		boolean driveImage = !localImage ? isDriveId(imageUri.toString()) : false;

		InputStream iStream;
		if (!localImage && !driveImage) {
			try {
				iStream = context.getContentResolver().openInputStream(imageUri);
			} catch (Exception e) {
				File curr = new File(imageUri.toString());
				if (curr.exists()) {
					imageUri = Uri.fromFile(curr);
					iStream = new FileInputStream(curr);
				}
				else {
					iStream = null;
				}

				e.printStackTrace();
			}
		}
		else {
			iStream = null;
		}

		if (iStream == null && !localImage) {
			return null;
		}

		Bitmap chosenbitmap = decodeImage(context,
				imageUri,
				MAX_BITMAP_SIZE,
				in_preview,
				localImage,
				false,
				iStream,
				null,
				null);

		if (iStream != null) {
			iStream.close();
		}

		return chosenbitmap;
	}

	/**
	 * Returns the drawable name after drawablePrefix, so "R.drawable.icon" gives "icon"; the bare
	 * prefix or any other string gives an empty string.
	 */
	public static String resourceNameFromUri(String uriString) {
		if (uriString.length() <= drawablePrefix.length()) {
			return "";
		}
		else {
			if (!uriString.startsWith(drawablePrefix)) {
				return "";
			}
			return uriString.substring(drawablePrefix.length());
		}
	}

	public static String drawableUriFor(String resourceName) {
		return drawablePrefix + resourceName;
	}

	public static boolean uriExists(String uriString) {
		boolean exists = true;

		// drive ids are treated as existing
		if (!isDriveId(uriString) && !new File(uriString).exists()) {

			File f = null;
			try {
				URI uri = new URI(uriString);
				f = new File(uri);
			}
			catch (URISyntaxException urise) {
				urise.printStackTrace();
			}
			catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}

			if (f == null || !f.exists()) {
				exists = false;
			}
		}

		return exists;
	}

	/**
	 * True when Integer.parseInt accepts the whole string: "42" and "-7" pass, while "4.2", "",
	 * null and values beyond int range do not.
	 */
	public static boolean isInteger(String input) {
		try {
			Integer.parseInt(input);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Removes as many leading characters as the prefix has without checking them; driveBaseName
	 * and driveFileName call isDriveId first.
	 */
	public static String stripDrivePrefix(String driveIdStr) {
		return driveIdStr.substring(AppContextProvider.getAppContext().getResources().getString(R.string.google_driveid_prefix).length());
	}

	public static String driveBaseName(String driveId) {
		if (isDriveId(driveId)) {
			return stripExtension(stripDrivePrefix(driveId));
		}
		return null;
	}

	public static String driveFileName(String driveId) {
		if (isDriveId(driveId)) {
			return appendExtension(stripDrivePrefix(driveId));
		}
		return null;
	}

	/**
	 * Replaces any extension with the one AppUtils derives from the name's MIME type, so
	 * "scan.png" with an image/jpeg type would end in that type's extension.
	 */
	public static String appendExtension(String driveId) {
		String ext = AppUtils.extensionOf(AppUtils.mimeTypeOf(driveId));
		return stripExtension(driveId) + "." + ext;
	}

	/**
	 * Needs the prefix plus at least one more character; null and the bare prefix are not drive
	 * ids.
	 */
	public static boolean isDriveId(String driveId) {
		String googleDrivePrefix = AppContextProvider.getAppContext().getResources().getString(R.string.google_driveid_prefix);
		return (driveId != null
				&& driveId.length() > googleDrivePrefix.length()
				&& driveId.substring(0, googleDrivePrefix.length()).equals(googleDrivePrefix));
	}

	/**
	 * File URIs read the EXIF orientation tag and return 0, 90, 180 or 270, with 0 also on read
	 * errors; other URIs query the content provider's orientation column and return -1 unless
	 * exactly one row comes back. The URI must carry a scheme.
	 */
	public static int readExifRotation(Context context, Uri _uri) {
		if (_uri.getScheme().compareTo("file") == 0) {
			try {
				ExifInterface exif = new ExifInterface(_uri.getPath());
				return rotationForOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				e.printStackTrace();
				return 0;
			}
		}

		Cursor cursor = context.getContentResolver().query(_uri, new String[]{"orientation"}, null, null, null);

		if (cursor.getCount() != 1) {
			cursor.close();
			return -1;
		}

		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();

		return orientation;
	}

	/**
	 * Decodes an image from a drawable resource, a supplied stream or descriptor, or the uri's content,
	 * sampling it down to the requested or window size and applying the exif rotation.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static Bitmap decodeImage(Context context,
			Uri imagePath,
			int maxBitmapSize,
			boolean resizeForWindow,
			boolean localImage,
			boolean useSuppliedSource,
			InputStream iStream,
			FileDescriptor fd,
			InputStream inputStream) {

		// Decoding runs in two passes: a bounds-only pass learns the size, then the real decode
		// uses a sample size. The supplied stream is closed after the first pass, so the second
		// pass reads a descriptor opened from the URI, the supplied fd or inputStream, or the
		// resource.
		int sampleSize = 1;
		if (iStream == null && !localImage) {
			return null;
		}

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (localImage) {
				BitmapFactory.decodeResource(context.getResources(),
						Integer.decode(imagePath.toString()).intValue(),
						options);
			}
			else {
				BitmapFactory.decodeStream(iStream, null, options);
			}
			if (iStream != null) {
				iStream.close();
			}

			int w;
			int h;
			int rotateImageHack;
			if (localImage) {
				w = options.outWidth;
				h = options.outHeight;
				rotateImageHack = 0;
			}
			else {
				if (resizeForWindow) {
					// EXIF rotation is read only when fitting to the window; a 90 or 270 degree
					// image swaps width and height so sizing uses its displayed shape.
					rotateImageHack = readExifRotation(context, imagePath);
				}
				else {
					rotateImageHack = 0;
				}
				if (rotateImageHack == 90 || rotateImageHack == 270) {
					w = options.outHeight;
					h = options.outWidth;
				}
				else {
					w = options.outWidth;
					h = options.outHeight;
				}
			}

			double height;
			double width;
			int limit;
			// A fixed size bounds both sides by the smaller of maxBitmapSize and the stored
			// display area pixels. Otherwise the target fits the window: in portrait (orientation
			// 1) a tall or square image takes the long side minus system bars as height and a wide
			// one the short side as width; in landscape the height is the short side minus system
			// bars. The other side follows the image's aspect ratio.
			if (maxBitmapSize != -1) {
				limit = Math.min(maxBitmapSize, AppContextProvider.getInstance().getDisplayAreaPixels());
				height = limit;
				width = height;
			}
			else {
				double ratio = (double) w / (double) h;
				if (context.getResources().getConfiguration().orientation == 1) {
					if (ratio <= 1.0) {
						height = AppContextProvider.getInstance().getDisplayLong() - AppContextProvider.getInstance().getSystemBarsHeight();
						width = ratio * height;
					}
					else {
						width = AppContextProvider.getInstance().getDisplayShort();
						height = width / ratio;
					}
				}
				else {
					height = AppContextProvider.getInstance().getDisplayShort() - AppContextProvider.getInstance().getSystemBarsHeight();
					width = ratio * height;
				}
				limit = maxBitmapSize;
			}

			AssetFileDescriptor assetFd;
			if (!localImage && !useSuppliedSource) {
				assetFd = context.getContentResolver().openAssetFileDescriptor(imagePath, "r");
			}
			else {
				assetFd = null;
			}
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			if (maxBitmapSize == -1) {
				// Window fitting doubles the sample size while both halved sides still exceed the
				// target: a 3000 x 4000 image fitted into 1350 x 1800 checks 1500 x 2000 at 1,
				// then 750 x 1000 at 2, and uses 2.
				if (h > height || w > width) {
					final int halfHeight = h / 2;
					final int halfWidth = w / 2;
					while ((halfHeight / sampleSize) > height && (halfWidth / sampleSize) > width) {
						sampleSize *= 2;
					}
				}
			}
			else if (w > limit || h > limit) {
				// A fixed size uses the truncated larger ratio instead: 4000 x 3000 with limit
				// 1000 gives 4, and 1500 x 1000 gives 1.
				float scaleLimit = limit;
				sampleSize = (int) Math.max(w / scaleLimit, h / scaleLimit);
			}
			options.inSampleSize = sampleSize;

			Bitmap chosenbitmap;
			try {
				if (localImage) {
					chosenbitmap = BitmapFactory.decodeResource(context.getResources(),
							Integer.decode(imagePath.toString()).intValue(), options);
				}
				else if (useSuppliedSource && fd == null) {
					chosenbitmap = BitmapFactory.decodeStream(inputStream, null, options);
				}
				else if (useSuppliedSource && fd != null) {
					chosenbitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
				}
				else {
					chosenbitmap = BitmapFactory.decodeFileDescriptor(assetFd.getFileDescriptor(), null, options);
				}
			} catch (OutOfMemoryError e) {
				// Running out of memory shows a toast and yields null instead of crashing the
				// caller.
				try {
					showShortToast(context, "Failed to process image due to low memory");
				} catch (RuntimeException re) {
				}
				chosenbitmap = null;
			}
			if (assetFd != null) {
				assetFd.close();
			}

			// Rotation creates a new bitmap turned clockwise by the EXIF angle.
			if (chosenbitmap != null && rotateImageHack > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateImageHack);
				chosenbitmap = Bitmap.createBitmap(chosenbitmap,
						0,
						0,
						chosenbitmap.getWidth(),
						chosenbitmap.getHeight(),
						matrix,
						true);
			}
			return chosenbitmap;

		} catch (Exception e) {
			// Any other failure, such as a URI that cannot be opened, shows a toast and returns
			// null.
			try {
				showLongToast(AppContextProvider.getAppContext(), "Image load error...");
			} catch (Exception toastException) {
			}
			return null;
		}
	}

	/**
	 * Looks up a resource of the given type by name in this package; 0 when there is none.
	 */
	public static int getResourceId(Context context, String pVariableName, String pResourcename) {
		return context.getResources().getIdentifier(pVariableName, pResourcename, context.getPackageName());
	}

	/**
	 * These sync and drive preference accessors write with commit(), which blocks until the value
	 * is saved, and read with a default of false.
	 */
	static void setDataSyncAutomatic(Context context, boolean syncAutomatically) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("data_sync_automatic", syncAutomatically).commit();
	}

	static boolean isDataSyncAutomatic(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("data_sync_automatic", false);
	}

	static void setDeviceDataSync(Context context, boolean localOnly) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("device_data_sync", localOnly).commit();
	}

	static boolean isDeviceDataSync(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_data_sync", false);
	}

	static boolean isDriveEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("drive_enabled", false);
	}

	static void setDriveEnabled(Context context, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("drive_enabled", enabled).commit();
	}

	static boolean isDriveQuestionAnswered(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("drive_question_answered", false);
	}

	static void setDriveQuestionAnswered(Context context, boolean answered) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putBoolean("drive_question_answered", answered).commit();
	}

	/**
	 * True only when there is an active network that is connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	/**
	 * Delegates with the second argument false.
	 */
	public static boolean shouldShowHelp(Context context) {
		return AppUtils.shouldShowHelp(context, false);
	}

	/** Stops the master list service that refreshMasterList and toggleMasterListService start. */
	public static void releaseResources(Context context) {
		Intent masterList = new Intent();
		masterList.setClass(AppContextProvider.getAppContext(), MasterListService.class);
		context.stopService(masterList);
	}

	/**
	 * True only when drive is enabled and folder_selection_option holds its default,
	 * always-choose.
	 */
	public static boolean isAlwaysChooseFolder(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (isDriveEnabled(context)) {
			return preferences.getString("folder_selection_option", "always-choose").equals("always-choose");
		}
		return false;
	}

	/**
	 * Defaults to asking for confirmation when the preference was never set.
	 */
	public static boolean shouldConfirmDriveUpload(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getBoolean("drive_upload_confirm", true);
	}

	/**
	 * Stores display sizes in AppContextProvider and SharedPreferences, only when both bar heights
	 * are non-zero. As computed: SystemBarsHeight is screen height minus statusBarHeight,
	 * DisplayDimensionLong and Short the larger and smaller screen sides, and
	 * DisplayAreaDimensionInPixels the larger bar height. decodeImage reads these to size bitmaps.
	 * A 1080 x 1920 portrait screen with bars 63 and 147 stores 1857, 1920, 1080 and 147.
	 */
	public static void storeDisplayMetrics(Context context,
			DisplayMetrics disp,
			int statusBarHeight,
			int actionBarHeight,
			boolean recordState) {

		if (statusBarHeight != 0 && actionBarHeight != 0) {
			int screenHeight = disp.heightPixels;
			int screenWidth = disp.widthPixels;
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			AppContextProvider.getInstance().setSystemBarsHeight(screenHeight - statusBarHeight);
			sharedPreferences.edit().putInt("SystemBarsHeight", AppContextProvider.getInstance().getSystemBarsHeight()).commit();
			AppContextProvider.getInstance().setDisplayLong(Math.max(screenHeight, screenWidth));
			sharedPreferences.edit().putInt("DisplayDimensionLong", AppContextProvider.getInstance().getDisplayLong()).commit();
			AppContextProvider.getInstance().setDisplayShort(Math.min(screenHeight, screenWidth));
			sharedPreferences.edit().putInt("DisplayDimensionShort", AppContextProvider.getInstance().getDisplayShort()).commit();
			AppContextProvider.getInstance().setDisplayAreaPixels(Math.max(statusBarHeight, actionBarHeight));
			sharedPreferences.edit().putInt("DisplayAreaDimensionInPixels", AppContextProvider.getInstance().getDisplayAreaPixels()).commit();
		}

	}

	/**
	 * Scales uniformly by the smaller of the two ratios: a 400 x 200 bitmap into 100 x 100 uses
	 * min(0.5, 0.25) = 0.25 and gives 100 x 50. Non-positive limits return bm unchanged.
	 */
	public static Bitmap scaleBitmapToFit(Bitmap bm, float maxHeight, float maxWidth, boolean filter) {

		if ((maxHeight > 0) && (maxWidth > 0)) {
			float widthRatio = maxWidth / bm.getWidth();
			float scale = Math.min(maxHeight / bm.getHeight(), widthRatio);

			Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.round(bm.getWidth() * scale), Math.round(scale * bm.getHeight()), filter);
			// When a new bitmap was produced the original is logged and recycled, so callers must
			// use only the returned one afterwards.
			if (!scaled.equals(bm)) {
				AuditLog.logItem(8, 0, "(11.2)" + Integer.toHexString(bm.hashCode()), false);
				bm.recycle();
			}
			return scaled;
		}

		return bm;
	}

	/**
	 * Internal storage uses the app's files directory; otherwise the app folder under the external
	 * storage root.
	 */
	public static String appStorageDirectory(Context context) {
		if (MMManageAttachments.useInternalStorage) {
			// internal storage, no paths reqd
			return context.getFilesDir().toString();
		}
		return Environment.getExternalStorageDirectory().getAbsoluteFile() + "/"
				+ context.getResources().getString(R.string.mabui_file_directory);
	}

	/**
	 * Joins the ids with commas: [3, 7] gives "3,7" and an empty list gives an empty string.
	 */
	public static String joinIds(ArrayList<Long> ids) {
		String allIds = "";
		for (Long currId : ids) {
			if (allIds != "") {
				allIds += ",";
			}
			allIds += currId.toString();
		}
		return allIds;
	}

	/**
	 * Splits on every comma, keeping empty pieces: "a,,b" gives ["a", "", "b"] and "" gives [""].
	 * nextComma and comma are always searched from the same index, so each piece runs up to the
	 * next comma.
	 */
	public static ArrayList<String> splitStrings(String workingString) {

		ArrayList<String> strings = new ArrayList<String>();

		// split values to array
		int ix = 0;
		int last_ix = 0;

		for (;;) {
			int nextComma = workingString.indexOf(",", ix);
			int comma = workingString.indexOf(",", last_ix);
			if (comma == -1) {
				break;
			}
			strings.add(workingString.substring(last_ix, comma));
			last_ix = nextComma + 1;
			ix = comma + 1;
		}

		strings.add(workingString.substring(last_ix, workingString.length()));
		return strings;
	}

	/**
	 * An empty string gives an empty list; otherwise every piece must parse, so "1,,2" or a
	 * trailing comma throws NumberFormatException.
	 */
	public static ArrayList<Long> splitLongs(String workingString) {

		ArrayList<Long> ids = new ArrayList<Long>();
		if (workingString.equals("")) {
			return ids;
		}

		// split IDs to array
		int ix = 0;
		int last_ix = 0;

		for (;;) {
			int nextComma = workingString.indexOf(",", ix);
			int comma = workingString.indexOf(",", last_ix);
			if (comma == -1) {
				break;
			}
			ids.add(Long.valueOf(workingString.substring(last_ix, comma)));
			last_ix = nextComma + 1;
			ix = comma + 1;
		}

		ids.add(Long.valueOf(workingString.substring(last_ix, workingString.length())));
		return ids;
	}

	/**
	 * Same splitting as splitLongs, into Integers, with the same rule that every piece must parse.
	 */
	public static ArrayList<Integer> splitIntegers(String workingString) {

		ArrayList<Integer> ids = new ArrayList<Integer>();
		if (workingString.equals("")) {
			return ids;
		}

		// split IDs to array
		int ix = 0;
		int last_ix = 0;

		for (;;) {
			int nextComma = workingString.indexOf(",", ix);
			int comma = workingString.indexOf(",", last_ix);
			if (comma == -1) {
				break;
			}
			ids.add(Integer.valueOf(workingString.substring(last_ix, comma)));
			last_ix = nextComma + 1;
			ix = comma + 1;
		}

		ids.add(Integer.valueOf(workingString.substring(last_ix, workingString.length())));
		return ids;
	}

	/**
	 * Copies params into currParmsI from index 0 and returns one "?" per param joined by commas,
	 * so three params give "?,?,?". currParmsI must have room for every param; an empty list
	 * returns an empty string.
	 */
	public static String fillPlaceholders(ArrayList<String> params, String[] currParmsI) {
		String placeHolders = "";
		for (int i = 0; i < params.size(); i++) {
			currParmsI[i] = params.get(i);
			if (placeHolders.length() > 0)
				placeHolders += ",";
			placeHolders += "?";
		}
		return placeHolders;
	}

	/**
	 * Same as fillPlaceholders, storing each object's toString() value.
	 */
	public static String fillPlaceholdersFromObjects(ArrayList<?> longs, String[] currParmsI) {
		String placeHolders = "";
		for (int i = 0; i < longs.size(); i++) {
			currParmsI[i] = longs.get(i).toString();
			if (placeHolders.length() > 0)
				placeHolders += ",";
			placeHolders += "?";
		}
		return placeHolders;
	}

	/**
	 * Adds the drive prefix to a raw id, the reverse of stripDrivePrefix.
	 */
	public static String driveIdFor(String googleId) {
		return AppContextProvider.getAppContext().getString(R.string.google_driveid_prefix) + googleId;
	}

	public static void unusedHook(Context context, int ix) {
	}

	/**
	 * Only the three plain rotation tags map to degrees; normal, flipped and transposed
	 * orientations give 0.
	 */
	public static int rotationForOrientation(int mOrientation) {
		if (mOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		}
		if (mOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		}
		if (mOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public static void unusedInit(Context context) {
	}

	public static boolean isSupportedFor(int device_scut, Context context) {
		return true;
	}

	public static boolean isAvailableFor(int device_scut, Context context) {
		return true;
	}

	public static boolean isEnabledFor(int device_scut, Context context) {
		return true;
	}

	/**
	 * Inner class, so it is created through a DialogUtils instance. Rebuilds empty item titles in
	 * the background and reports a running count in a toast on the UI thread.
	 */
	public class TitleUpdateTask extends AsyncTask {
		CustomToast progressToast;
		String waitMessage1 = "";
		String waitMessage2 = "";
		int configId;
		Context context;
		int mode;

		@Override
		protected Object doInBackground(Object[] params) {
			return updateTitles();
		}

		@Override
		protected void onPostExecute(Object result) {
			finishTitleUpdate((Void) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values) {
			publishProgressMessage((Integer[]) values);
		}

		/**
		 * mode 1 selects items through a configuration field and mode 2 items of a configuration;
		 * any other mode makes updateTitles do nothing.
		 */
		public TitleUpdateTask(int list_config_id, Context context, int mode) {
			this.configId = list_config_id;
			this.context = context;
			this.mode = mode;
			waitMessage1 = context.getResources().getString(R.string.updating_titles_wait_message_1);
			waitMessage2 = context.getResources().getString(R.string.updating_titles_wait_message_2);
		}

		/**
		 * Only items whose title is empty and that have field values get a rebuilt title from
		 * ListConfigWalker; each such item's direct children are then rebuilt too, whatever their
		 * current titles. Every rebuilt item moves to queue position 3 so readListItems reads it
		 * afresh. The published counter rises once per empty-titled item and once per child
		 * visited.
		 */
		protected Void updateTitles(Void... params) {

			ListDatabase mDbHelper = new ListDatabase(context);

			AppUtils.openDatabase(mDbHelper, null, null);

			Cursor modList;
			if (mode == 1) {
				modList = mDbHelper.getItemsForConfigField(Integer.valueOf(configId));
			}
			else if (mode == 2) {
				modList = mDbHelper.getItemsByConfig(Integer.valueOf(configId));
			}
			else {
				modList = null;
			}

			if (modList != null) {
				modList.moveToFirst();
				int ix = 0;
				while (!modList.isAfterLast()) {
					if (modList.getString(modList.getColumnIndex("mmi_title")).equals("")) {
						publishProgress(new Integer[]{ix++});
						Cursor singleModList = mDbHelper.queryItemFieldValues(Integer.valueOf(modList.getInt(modList.getColumnIndex("_id"))),
								Integer.valueOf(modList.getInt(modList.getColumnIndex("mmi_config_id"))));
						if (singleModList.moveToFirst()) {
							// set title
							ListConfigWalker listWalker = new ListConfigWalker(context, modList.getInt(modList.getColumnIndex("_id")));
							mDbHelper.setListItemTitle(Integer.valueOf(modList.getInt(modList.getColumnIndex("_id"))), listWalker.buildTitle(singleModList));
							updateQueuedItemStatus(modList.getInt(modList.getColumnIndex("_id")), 3);

							// update sublists
							Cursor children = mDbHelper.queryChildItems(Integer.valueOf(modList.getInt(modList.getColumnIndex("_id"))), false, false);
							children.moveToFirst();
							while (!children.isAfterLast()) {
								Cursor childList = mDbHelper.queryItemFieldValues(Integer.valueOf(children.getInt(children.getColumnIndex("_id"))),
										Integer.valueOf(children.getInt(children.getColumnIndex("mmi_config_id"))));
								publishProgress(new Integer[]{ix++});
								if (childList.moveToFirst()) {
									// set title
									ListConfigWalker childWalker = new ListConfigWalker(context, children.getInt(children.getColumnIndex("_id")));
									mDbHelper.setListItemTitle(Integer.valueOf(children.getInt(children.getColumnIndex("_id"))),
											childWalker.buildTitle(childList));
									updateQueuedItemStatus(children.getInt(children.getColumnIndex("_id")), 3);
								}
								childList.close();
								children.moveToNext();
							}
							children.close();
						}
						singleModList.close();
					}
					modList.moveToNext();
				}

				modList.close();
			}

			mDbHelper.closeDatabase();

			return null;
		}

		protected void finishTitleUpdate(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Cancels the previous toast before showing the new count, so progress toasts do not queue
		 * up behind one another.
		 */
		protected void publishProgressMessage(Integer... values) {
			super.onProgressUpdate(values);
			if (progressToast != null) {
				progressToast.cancel();
			}

			progressToast = CustomToast.makeToast(
					context,
					waitMessage1 + values[0] + " " + waitMessage2,
					Toast.LENGTH_SHORT);
			progressToast.setGravity(Gravity.CENTER, 0, 0);
			progressToast.show();
		}

	}

}
