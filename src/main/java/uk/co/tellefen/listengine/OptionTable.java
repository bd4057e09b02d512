package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;

import com.catalistapp.mab.R;

/*
 * This class holds option values and the string resources of their labels.
 *
 * Options are organised in groups, and each group is picked by its type index.
 * A value's position within its group is the position of its label in the
 * labels returned for that group.
 */

class OptionTable {
	public static int NO_VALUE = 0;
	public static int TYPE_PHONE = 2;
	public static int TYPE_URL = 1;
	public static int GROUP_EMPTY = NO_VALUE;
	public static int OPTION_1 = 1;
	public static int OPTION_2 = 2;
	public static int OPTION_3 = 3;
	public static int OPTION_4 = 4;
	public static int OPTION_5 = 5;
	public static int OPTION_6 = 6;
	public static int OPTION_7 = 7;
	public static int OPTION_8 = 8;
	public static int OPTION_9 = 9;
	public static int OPTION_10 = 10;
	public static int OPTION_11 = 11;
	public static int OPTION_12 = 12;
	public static int OPTION_13 = 13;
	public static int OPTION_14 = 14;
	public static int OPTION_15 = 15;
	public static int OPTION_16 = 16;
	public static int OPTION_17 = 17;
	public static int OPTION_18 = 18;
	public static int OPTION_19 = 19;
	public static int OPTION_20 = 20;
	public static int OPTION_21 = 21;
	public static int OPTION_22 = 22;
	public static int OPTION_23 = 23;
	public static int OPTION_24 = 24;
	public static int OPTION_25 = 25;
	public static int OPTION_26 = 26;
	public static int OPTION_27 = 27;
	public static int OPTION_28 = 28;
	// Label string resource ids, indexed by option value
	// (0 no category, 19 to 27 the advertiser categories of the groups; values no group offers read "Other").
	private static int[] labelResourceIds = {
			R.string.mab_ad_category_any,
			R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other,
			R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other,
			R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other, R.string.mab_ad_category_other,
			R.string.mab_ad_category_shops, R.string.mab_ad_category_food, R.string.mab_ad_category_services,
			R.string.mab_ad_category_trades, R.string.mab_ad_category_health, R.string.mab_ad_category_leisure,
			R.string.mab_ad_category_property, R.string.mab_ad_category_motoring, R.string.mab_ad_category_other,
			R.string.mab_ad_category_other
	};
	// Option groups
	// each value in a group maps to a label at the same position.

	// Group: no value
	private static int[] urlOnlyGroup = { OptionTable.GROUP_EMPTY };
	// Group: empty
	private static int[] noneGroup = {};
	// Group: extended options
	private static int[] extendedOptionGroup = {
			OptionTable.OPTION_19,
			OptionTable.OPTION_20,
			OptionTable.OPTION_21,
			OptionTable.OPTION_22,
			OptionTable.OPTION_23,
			OptionTable.OPTION_24,
			OptionTable.OPTION_25,
			OptionTable.OPTION_26,
			OptionTable.OPTION_27
	};
	private static int[] basicGroup = ArrayUtils.concat(OptionTable.urlOnlyGroup, OptionTable.noneGroup);
	// Group: Url options with extras
	private static int[] urlGroupWithExtras = ArrayUtils.concat(OptionTable.urlOnlyGroup, OptionTable.extendedOptionGroup);
	// Group: The full complement
	private static int[] fullGroup = ArrayUtils.concat(OptionTable.urlOnlyGroup, ArrayUtils.concat(OptionTable.noneGroup, OptionTable.extendedOptionGroup));
	// The groups, indexed by type
	private static int[][] groupsByType = { OptionTable.fullGroup, OptionTable.basicGroup, OptionTable.urlGroupWithExtras };

	/*
	 * Return the string resource id for the option label
	 *
	 * param option	The option to return a string resource id for.
	 * returns		The string resource id.
	 */
	static int labelResourceId(int option) {
		return OptionTable.labelResourceIds[option];
	}

	static String[] getLabels(Context context, int type) {
		/*
		 * Return the labels of the options in the group of the given type
		 */
		int[] group = OptionTable.groupsByType[type];
		String[] labels = new String[group.length];

		Resources res = context.getResources();
		for (int i = 0; i < labels.length; i++) {
			labels[i] = res.getString(OptionTable.labelResourceIds[group[i]]);
		}
		return labels;
	}

	static int getValueAt(int position, int type) {
		/*
		 * Return the value for the label at the given position
		 */
		return OptionTable.groupsByType[type][position];
	}

	static int indexOfValue(int value, int type) {
		/*
		 * Return the index for the given value
		 */
		int[] group = OptionTable.groupsByType[type];
		for (int i = 0; i < group.length; i++) {
			if (group[i] == value) {
				return i;
			}
		}
		return 0;
	}
}
