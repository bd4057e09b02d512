/*
 * Builds the ordered pages of two in-app guides from string and drawable resources, and turns a
 * page list into ListItem rows for display. buildContentItems and buildIntroItems both get the
 * application Context from AppContextProvider, so that provider must already hold a Context before
 * either is called. Each page stores its icon as the decimal text of a drawable resource id, or ""
 * when it has none. toListRows maps pages to rows in list order: heading and icon go to the
 * ListItem constructor, title becomes the comment and description the reference.
 */
package uk.co.tellefen.listengine;

import android.content.Context;

import com.catalistapp.mab.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of an in-app guide: heading, text, optional icon and description.
 */
public class GuideItem implements Serializable {

	/**
	 * Every page built in this class passes "" here, so toListRows always copies an empty
	 * reference for these two guides.
	 */
	private String description;
	/**
	 * Drawable resource id as a string, or empty for no icon
	 */
	private String icon;
	/**
	 * Only the first pages of each guide carry a heading (two in content, three in intro); every
	 * later page passes "".
	 */
	private String heading;
    /**
     * Main page text, taken from a string resource; in the intro guide item28_2 leaves it empty
     * and shows only an image.
     */
    private String title;
	private int rowCount;
	private int hitCount;
	private int score;
	private String subtitle;
	private String footer;

	/**
	 * Parameters run head, title, icon, description, which is not the field declaration order, so
	 * a swapped argument compiles silently; nulls are stored as given.
	 */
	public GuideItem(String head, String title, String icn, String descr ) {
        description = descr;
        icon = icn;
        heading = head;
        this.title = title;
		rowCount = 0;
		hitCount = 0;
		score = 0;
		subtitle = "";
		footer = "";

     }

    /**
     * Returns a new mutable list of 17 pages on every call. Page order comes only from the ret.add
     * calls, not from the variable names. item2 reuses the intro string mab_intro2_25, which is
     * also page 25 of the intro guide.
     */
    static List<GuideItem> buildContentItems() {
		List<GuideItem> ret = new ArrayList<>();
		// If this returns null, the first getString call throws a NullPointerException before any
		// page is built.
		Context appCtxt = AppContextProvider.getAppContext();

		GuideItem item0 = new GuideItem(appCtxt.getString(R.string.mab_general_content), appCtxt.getString(R.string.mab_cont_1), "", "");
		GuideItem item1 = new GuideItem(appCtxt.getString(R.string.mab_general_content), appCtxt.getString(R.string.mab_cont_2), "", "");
		GuideItem item2 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_25), "", "");
		// String.valueOf keeps only the int id's digits, so whatever shows the icon must parse the
		// text back to an int to load the drawable; "" marks a page with no image.
		GuideItem item3 = new GuideItem("", appCtxt.getString(R.string.mab_cont_4), String.valueOf(R.drawable.cont_cust_icon_2), "");
		GuideItem item4 = new GuideItem("", appCtxt.getString(R.string.mab_cont_5), String.valueOf(R.drawable.cont_attach_img), "");
		GuideItem item5 = new GuideItem("", appCtxt.getString(R.string.mab_cont_6), String.valueOf(R.drawable.cont_pix_select), "");
		GuideItem item6 = new GuideItem("", appCtxt.getString(R.string.mab_cont_7), String.valueOf(R.drawable.cont_cust_icon_all), "");
		GuideItem item7 = new GuideItem("", appCtxt.getString(R.string.mab_cont_8), String.valueOf(R.drawable.cont_attach_upld), "");
		GuideItem item8 = new GuideItem("", appCtxt.getString(R.string.mab_cont_9), "", "");
		GuideItem item8_2 = new GuideItem("", appCtxt.getString(R.string.mab_cont_9_2), String.valueOf(R.drawable.cont_audio_modules), "");
		GuideItem item9 = new GuideItem("", appCtxt.getString(R.string.mab_cont_10), String.valueOf(R.drawable.cont_mbr_view), "");
		GuideItem item10 = new GuideItem("", appCtxt.getString(R.string.mab_cont_11), String.valueOf(R.drawable.cont_guest_view), "");
		GuideItem item11 = new GuideItem("", appCtxt.getString(R.string.mab_cont_12), "", "");
		GuideItem item12 = new GuideItem("", appCtxt.getString(R.string.mab_cont_13), String.valueOf(R.drawable.cont_agg_scope_2), "");
		GuideItem item13 = new GuideItem("", appCtxt.getString(R.string.mab_cont_14), String.valueOf(R.drawable.cont_type1_type2), "");
		GuideItem item14 = new GuideItem("", appCtxt.getString(R.string.mab_cont_15), String.valueOf(R.drawable.cont_gallery), "");
		GuideItem item15 = new GuideItem("", appCtxt.getString(R.string.mab_cont_16), String.valueOf(R.drawable.intro_complete), "");

		// item8_2 is added between item8 and item9, so it becomes the tenth page (index 9) and
		// item9 moves to index 10.
		ret.add(item0);
		ret.add(item1);
		ret.add(item2);
		ret.add(item3);
		ret.add(item4);
		ret.add(item5);
		ret.add(item6);
		ret.add(item7);
		ret.add(item8);
		ret.add(item8_2);
		ret.add(item9);
		ret.add(item10);
		ret.add(item11);
		ret.add(item12);
		ret.add(item13);
		ret.add(item14);
		ret.add(item15);

		return ret;
    }

	/**
	 * Returns a new list of 38 pages: item0 to item36 plus item28_2. The string ids are
	 * deliberately not in numeric order (mab_intro2_4 comes before mab_intro2_3, for example); the
	 * add sequence below alone decides what the user sees.
	 */
	static List<GuideItem> buildIntroItems() {
		List<GuideItem> ret = new ArrayList<>();
		Context appCtxt = AppContextProvider.getAppContext();

		GuideItem item0 = new GuideItem(appCtxt.getString(R.string.mab_general_intro), appCtxt.getString(R.string.mab_intro2_1), "", "");
		GuideItem item1 = new GuideItem(appCtxt.getString(R.string.mab_general_intro), appCtxt.getString(R.string.mab_intro2_2), "", "");
		GuideItem item2 = new GuideItem(appCtxt.getString(R.string.mab_general_intro), appCtxt.getString(R.string.mab_intro2_24), "", "");
		GuideItem item3 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_4), String.valueOf(R.drawable.intro_bldng), "");
		GuideItem item4 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_3), String.valueOf(R.drawable.intro_3lev), "");
		GuideItem item5 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_9), String.valueOf(R.drawable.intro_all_props), "");
		GuideItem item6 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_14), String.valueOf(R.drawable.intro_3lev_w_props), "");
		GuideItem item7 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_5), String.valueOf(R.drawable.intro_arch_bld), "");
		GuideItem item8 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_18), String.valueOf(R.drawable.intro_des_icon), "");
		GuideItem item9 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_8), String.valueOf(R.drawable.intro_app_designer), "");
		GuideItem item10 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_6), String.valueOf(R.drawable.intro_scrn_layout), "");
		GuideItem item11 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_7), String.valueOf(R.drawable.intro_3lev_layouts_props), "");
		GuideItem item12 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_21), String.valueOf(R.drawable.intro_scrn_des1), "");
		GuideItem item13 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_22), String.valueOf(R.drawable.intro_mod_select), "");
		GuideItem item14 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_23), String.valueOf(R.drawable.intro_scrnlay_1), "");
		GuideItem item15 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_19), String.valueOf(R.drawable.intro_scrn_dsgn), "");
		GuideItem item16 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_13), String.valueOf(R.drawable.intro_bldng_types), "");
		GuideItem item17 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_10), String.valueOf(R.drawable.intro_themes), "");
		GuideItem item18 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_11), String.valueOf(R.drawable.intro_scrn_bgimg), "");
		GuideItem item19 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_12), String.valueOf(R.drawable.intro_navmenu), "");
		GuideItem item20 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_15), String.valueOf(R.drawable.intro_mod_props), "");
		GuideItem item21 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_20), String.valueOf(R.drawable.intro_conns), "");
		GuideItem item22 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_16), "", "");
		GuideItem item23 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_17), String.valueOf(R.drawable.intro_3lev_w_layouts), "");
		GuideItem item24 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_25), "", "");
		GuideItem item25 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_26), String.valueOf(R.drawable.intro_static_content), "");
		GuideItem item26 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_27), String.valueOf(R.drawable.intro_add_user_content), "");
		GuideItem item27 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_28), String.valueOf(R.drawable.intro_3lev_w_all), "");
		GuideItem item28 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_29), "", "");
		// An image-only page: its empty title becomes an empty row comment in toListRows.
		GuideItem item28_2 = new GuideItem("", "", String.valueOf(R.drawable.intro_studio_w_mod_imp), "");
		GuideItem item29 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_30), "", "");
		GuideItem item30 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_31), String.valueOf(R.drawable.intro_studio_final), "");
		GuideItem item31 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_32), String.valueOf(R.drawable.intro_access_types), "");
		GuideItem item32 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_33), String.valueOf(R.drawable.intro_activate), "");
		GuideItem item33 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_34), String.valueOf(R.drawable.intro_activation_type), "");
		GuideItem item34 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_35), String.valueOf(R.drawable.intro_scuts), "");
		GuideItem item35 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_36), "", "");
		GuideItem item36 = new GuideItem("", appCtxt.getString(R.string.mab_intro2_37), String.valueOf(R.drawable.intro_complete), "");


		// Display order follows these calls; item28_2 lands at index 29, between item28 and
		// item29.
		ret.add(item0);
		ret.add(item1);
		ret.add(item2);
		ret.add(item3);
		ret.add(item4);
		ret.add(item5);
		ret.add(item6);
		ret.add(item7);
		ret.add(item8);
		ret.add(item9);
		ret.add(item10);
		ret.add(item11);
		ret.add(item12);
		ret.add(item13);
		ret.add(item14);
		ret.add(item15);
		ret.add(item16);
		ret.add(item17);
		ret.add(item18);
		ret.add(item19);
		ret.add(item20);
		ret.add(item21);
		ret.add(item22);
		ret.add(item23);
		ret.add(item24);
		ret.add(item25);
		ret.add(item26);
		ret.add(item27);
		ret.add(item28);
		ret.add(item28_2);
		ret.add(item29);
		ret.add(item30);
		ret.add(item31);
		ret.add(item32);
		ret.add(item33);
		ret.add(item34);
		ret.add(item35);
		ret.add(item36);

		return ret;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Holds a drawable id as text or "", never a resolved resource; callers must treat "" as no
	 * icon.
	 */
	public String getIcon() {
		return icon;
	}

	public String getHeading() {
		return heading;
	}

	public String getTitle() {
		return title;
	}

    /**
     * A null source gives null, not an empty list, so callers must null-check; an empty source
     * gives an empty list. Otherwise there is one row per page, with the index as its first
     * argument and three zeros.
     */
    static List<ListItem> toListRows(List<GuideItem> src) {
		List<ListItem> ret = null;

		if (src != null) {
			ret = new ArrayList<>();
			if (src.size() > 0) {
				int rowCount = 0;
				for (GuideItem row: src) {
					// Row index comes from the loop counter, so with three pages the rows get ids
					// 0, 1 and 2 regardless of any earlier numbering.
					ListItem newRow = new ListItem(rowCount, row.getHeading(), 0, 0,
							 0, row.getIcon());
					newRow.setComment(row.getTitle());
					// Reads the field directly; this is the same value getDescription would
					// return.
					newRow.setReference(row.description);
					ret.add(newRow);
					// The counter is incremented after the row is built, so the first row is 0 and
					// the last is size minus one.
					rowCount++;
				}
			}
		}

		return ret;

	}
}
