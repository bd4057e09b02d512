/*
 * Holds static lookup tables that tie property, option and layout codes to default values, input
 * layouts, stored option values and layout resources, plus a few lookup methods over them. Several
 * tables line up by position: PROPERTY_KEY_CODES with THEME_DEFAULT_VALUES, PROPERTY_INPUT_LAYOUTS
 * with FLAG_ARRAY, and PANEL_ACTIVITY_LAYOUTS with PANEL_EMBEDDED_LAYOUTS and LAYOUT_CATEGORY_MAP,
 * so an entry added to one must go at the same position in its partners. getOptionsArrayResId
 * returns the options array for a property id, while getOptionValue and getTextSizeValue turn a
 * picked index into the stored value for those same ids. isEmbeddableLayoutName turns a layout
 * name into a layout code and tests it with isPanelLayoutId.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

/**
 * Static configuration tables and lookup utilities.
 */
public class ListEngineConfig {

    /**
     * These are public and not final, so other code can reassign them; FILL_TYPE_CODES copies both
     * values when the class is initialised, so a later reassignment leaves that table unchanged.
     */
    public static int DEFAULT_SPAN_LARGE = 3;
    public static int DEFAULT_SPAN_SMALL = 4;

    /**
     * Each theme key is THEME_KEY_PREFIX followed by a two letter tag; the eight palette key
     * strings are also written out literally at positions 18 to 25 of THEME_DEFAULT_VALUES, so
     * renaming a key means changing those literals too.
     */
    public static String THEME_TEXT_COLOR_KEY = "THEME TC";
    public static String THEME_BACKGROUND_KEY = "THEME BG";
    public static String THEME_TABLE_ROW_KEY = "THEME TR";
    public static String THEME_PALETTE_1_KEY = "THEME P1";
    public static String THEME_PALETTE_2_KEY = "THEME P2";
    public static String THEME_PALETTE_3_KEY = "THEME P3";
    public static String THEME_PALETTE_4_KEY = "THEME P4";
    public static String THEME_PALETTE_5_KEY = "THEME P5";
    public static String THEME_PALETTE_6_KEY = "THEME P6";
    public static String THEME_PALETTE_7_KEY = "THEME P7";
    public static String THEME_PALETTE_8_KEY = "THEME P8";

    public static String THEME_KEY_PREFIX = "THEME ";
    public static String PALETTE_KEY_PREFIX = "PALETTE ";

    public static String DEFAULT_ACTIVITY_LAYOUT_NAME = "mab_activity_default";
    public static String PANEL_NO_BANNER_LAYOUT_NAME = "mab_activity_1_panel_no_banner";
    public static String PANEL_LAYOUT_NAME = "mab_activity_1_panel";
    /**
     * THEME_MODE_VALUES holds only MODE_FIRST and MODE_SECOND, so MODE_THIRD is never returned by
     * getOptionValue for property 35.
     */
    public static int MODE_FIRST = 1;
    public static int MODE_SECOND = 2;
    public static int MODE_THIRD = 3;
    public static int SIZE_SMALL = 1;
    public static int SIZE_MEDIUM = 2;
    public static int SIZE_LARGE = 3;
    public static int SIZE_XLARGE = 4;
    public static int SIZE_XXLARGE = 5;
    /**
     * These two values become the first two entries of FILL_TYPE_CODES, copied at class
     * initialisation like the span values.
     */
    public static int ORIENTATION_FIRST = 1;
    public static int ORIENTATION_SECOND = 2;
    /** No row id given. */
    public static int DEFAULT_ROW_ID = -1;
    /** The theme colour number of the background (see AppUtils.resolveColor). */
    public static int backgroundColorId = 1;
    /** The list file open in a test run; empty otherwise. */
    public static String currentListFile = "";

    static final int[] FIRST_CODE_PAIR = {238, 179};
    static final int[] SECOND_CODE_PAIR = {237, 206};

    //Default values, by position, for the codes in PROPERTY_KEY_CODES
    static final String[] THEME_DEFAULT_VALUES = {"", "New app", "", "", "", "", "0", "#00000000", "0", "false", "", "false", "",
            "#00000000", "", "", "", "", "THEME P1", "THEME P2", "THEME P3", "THEME P4", "THEME P5", "THEME P6",
            "THEME P7", "THEME P8", "", "false", "false", "", "false", "", ""};

    /**
     * Five of these codes (232, 130, 1, 45 and 231) also appear in PROPERTY_KEY_CODES.
     */
    static final int TOOLBAR_KEY_CODES[] = {
        232,
        168,
        130,
        1,
        45,
        138,
        233,
        36,
        51,
        231,
        209
    };

    /**
     * Sixteen codes read as four groups of four, each group led by a code from 139 to 143.
     */
    static final int ALIGN_CODES_FULL[] = {
        139,
        10,
        11,
        12,
        141,
        13,
        14,
        15,
        142,
        16,
        17,
        18,
        143,
        19,
        20,
        21
    };
    /**
     * Keeps the first three codes of each of the first three groups of four in ALIGN_CODES_FULL,
     * nine codes in all; SPACING_CODES_SHORT and BORDER_CODES_SHORT are cut from their full tables
     * the same way.
     */
    static final int ALIGN_CODES_SHORT[] = {
        139,
        10,
        11,
        141,
        13,
        14,
        142,
        16,
        17,
    };

    static final int SPACING_CODES_FULL[] = {
        140,
        22,
        23,
        24,
        144,
        25,
        26,
        27,
        145,
        28,
        29,
        30,
        146,
        31,
        32,
        33
    };
    static final int SPACING_CODES_SHORT[] = {
        140,
        22,
        23,
        144,
        25,
        26,
        145,
        28,
        29,
    };

    static final int SPLIT_CODES[] = {
        95,
        96,
        97
    };

    static final int BORDER_CODES_SHORT[] = {
        151,
        155,
        156,
        152,
        158,
        159,
        153,
        161,
        162
    };

    static final int BORDER_CODES_FULL[] = {
        151,
        155,
        156,
        157,
        152,
        158,
        159,
        160,
        153,
        161,
        162,
        163,
        154,
        164,
        165,
        166
    };

    /**
     * Its single code, 45, is also listed in TOOLBAR_KEY_CODES and PROPERTY_KEY_CODES.
     */
    static final int DIVIDER_CODES[] = {
        45
    };

    static final int DEFAULT_PAIR_CODES[] = {
        197,
        198
    };

    /**
     * Holds 89 strings, so unlike THEME_DEFAULT_VALUES it does not line up with the 33 codes of
     * PROPERTY_KEY_CODES.
     */
    static final String[] PROPERTY_DEFAULT_VALUES = {"", "false", "", "#00000000", "", "0", "", "", "true", "", "", "", "1", "1", "1", "",
            "1", "1", "1", "", "1", "1", "1", "", "1", "1", "1", "", "1", "1", "", "1", "1", "", "1", "1", "", "1", "1",
            "1", "", "1", "1", "1", "", "1", "1", "1", "", "1", "1", "1", "", "1", "1", "", "1", "1", "", "1", "1", "3",
            "1", "true", "", "1", "1", "", "1", "1", "", "1", "1", "", "1", "1", "1", "", "1", "1", "1", "", "1", "1",
            "1", "", "1", "1", "1"};

    /**
     * The 33 codes here match THEME_DEFAULT_VALUES position by position; for example code 4, at
     * position 1, gets the default "New app".
     */
    static final int PROPERTY_KEY_CODES[] = {
        229,
        4,
        8,
        50,
        192,
        230,
        35,
        194,
        80,
        249,
        234,
        248,
        130,
        1,
        45,
        7,
        266,
        228,
        37,
        38,
        39,
        40,
        41,
        42,
        136,
        137,
        232,
        187,
        190,
        231,
        265,
        176,
        177,
    };

    //Input layouts used to edit property values, by input type
    static final int[] PROPERTY_INPUT_LAYOUTS = {R.layout.mab_property_input_text_new_new,
            R.layout.mab_property_input_radio_new_new,
            R.layout.mab_property_input_color_new_new,
            R.layout.mab_property_input_checkbox,
            R.layout.mab_property_input_drawable_new_new,
            R.layout.mab_property_input_long_text_new_new,
            R.layout.mab_property_input_text_integer_new_new,
            R.layout.mab_property_input_layout_weight_slider_new,
            R.layout.mab_property_input_color_new_new,
            R.layout.mab_property_input_formatted_text_new,
            R.layout.mab_property_input_image_new_new,
            R.layout.mab_property_input_screen_id_new,
            R.layout.mab_property_input_timezone_id_new,
            R.layout.mab_property_input_module_new_new,
            R.layout.mab_property_input_text_integer_new_new,
            R.layout.mab_property_input_intent_target_new,
            R.layout.mab_property_input_message,
            R.layout.mab_property_input_article_ins_new,
            R.layout.mab_property_input_table_new,
            R.layout.mab_property_input_sections,
            R.layout.mab_property_input_divider,
            R.layout.mab_property_input_url_new,
            R.layout.mab_property_input_ad_unit_new,
            R.layout.mab_property_input_preview,
            R.layout.mab_property_input_text_integer_new_new,
            R.layout.mab_property_input_select_props_new,
            R.layout.mab_property_input_url_list_new,
            R.layout.mab_property_input_drive_folder,
            R.layout.mab_property_input_static_pdf_new,
            R.layout.mab_property_input_text_new_new,
            R.layout.mab_property_input_twitter_handle,
            R.layout.mab_property_input_fb_user_name,
            R.layout.mab_property_input_email,
            R.layout.mab_property_input_phone,
            R.layout.mab_property_input_module_new_new,
            R.layout.mab_property_input_static_video_new,
            R.layout.mab_property_input_text_integer_new_new,
            R.layout.mab_property_input_audio,
            R.layout.mab_property_input_ugroup,
            R.layout.mab_property_input_data_capture};

    /**
     * Every entry lies between 0 and 39, the same range as the positions of the 40 entry
     * PROPERTY_INPUT_LAYOUTS and FLAG_ARRAY; FLAG_ARRAY is nonzero only at positions 1, 3, 11, 29
     * and 38.
     */
    static final int OPTION_INDEX_MAP[] = {1, 2, 2, 1, 0, 2, 3, 4, 5, 1, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
            7, 7, 7, 3, 1, 4, 8, 8, 8, 8, 8, 8, 9, 1, 10, 10, 1, 1, 2, 4, 3, 2, 2, 11, 1, 11, 1, 3, 0, 4, 11, 3, 0, 4,
            11, 3, 0, 4, 11, 3, 0, 4, 11, 3, 0, 4, 11, 12, 3, 1, 13, 14, 34, 14, 34, 14, 34, 14, 34, 14, 34, 14, 1, 15,
            7, 7, 3, 1, 1, 3, 2, 3, 3, 16, 16, 16, 3, 17, 17, 17, 17, 17, 17, 17, 17, 18, 2, 2, 2, 2, 2, 3, 3, 1, 1, 19,
            20, 20, 20, 20, 21, 22, 21, 5, 5, 8, 8, 7, 20, 20, 20, 20, 20, 20, 20, 20, 2, 23, 2, 2, 20, 20, 20, 20, 7,
            7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 2, 3, 21, 34, 21, 1, 24, 13, 3, 0, 5, 1, 25, 34, 3, 3, 3, 3, 3, 3, 3, 26,
            5, 3, 27, 10, 2, 2, 34, 28, 29, 0, 3, 30, 31, 3, 32, 33, 3, 25, 0, 1, 5, 1, 35, 36, 3, 3, 3, 3, 3, 1, 1, 2,
            2, 2, 2, 2, 2, 3, 20, 20, 20, 20, 20, 20, 20, 20, 20, 3, 20, 20, 3, 3, 3, 3, 3, 0, 0, 1, 3, 3, 3, 0, 0, 1,
            3, 3, 6, 3, 3, 37, 3, 20, 3, 3, 38, 39, 3, 10, 3, 2, 3, 0, 0, 0, 10, 34, 9, 3};

    //One flag per entry of PROPERTY_INPUT_LAYOUTS
    static final int FLAG_ARRAY[] = {0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 0, 0, 1, 0};
    public static final int DEFAULT_FLAG_ARRAY[] = {
        1
    };
    /**
     * The codes are not in ascending order (24 comes before 18), so a lookup must scan the whole
     * array rather than binary search it.
     */
    public static final int VISIBLE_PROPERTY_CODES[] = {0, 4, 5, 6, 9, 10, 11, 15, 16, 24, 18, 21, 26, 28, 32, 33, 34, 36, 37, 38};

    /**
     * Each table lists stored values in option order, so the index picked from a list is not the
     * value: ITEM_ORDER_VALUES turns index 0 into 5 and index 1 into 1.
     */
    static final int[] DRIVE_FOLDER_ORDER_VALUES = {1, 7, 2, 6};
    static final int[] ITEM_ORDER_VALUES = {5, 1, 4, 7, 2, 3, 6};
    static final int[] COMP_ORDER_VALUES = {1, 2};
    static final int[] BUSINESS_TYPE_VALUES = {BusinessTypeCodes.FIRST, BusinessTypeCodes.SECOND, BusinessTypeCodes.THIRD};
    static final int[] TODO_ORDER_VALUES = {5, 8, 1, 4, 3};
    static final int[] MAP_TYPE_VALUES = {1, 3, 4, 2};
    /**
     * Both this table and SLIDE_ANIMATION_VALUES map each index to itself, so their stored value
     * equals the picked index.
     */
    static final int[] COUNTRY_VALUES = {0, 1, 2, 3, 4};
    static final int[] PAGE_ANIMATION_VALUES = {1, 2, 3, 4};
    static final int[] SLIDE_ANIMATION_VALUES = {0, 1, 2, 3, 4, 5};
    /**
     * Index 0 here yields -1, the same result getOptionValue gives for a property id with no
     * table, so property 80's first option cannot be told apart from an unknown id by the returned
     * value alone.
     */
    static final int[] ORIENTATION_VALUES = {-1, 0, 1};
    static final int[] COLLECTION_SCOPE_VALUES = {1, 2};
    static final int[] AGGREGATION_TYPE_VALUES = {1, 2, 3};
    static final int[] NOTIF_ON_NEW_VALUES = {1, 2, 3};
    static final int[] THEME_MODE_VALUES = {MODE_FIRST, MODE_SECOND};

    /**
     * getOptionValue returns these for property 48, whose options array is
     * mab_text_horizontal_alignment_options.
     */
    public static final int ITEM_CODES_A[] = {
        3,
        17,
        5,
    };
    /**
     * getOptionValue returns these nine codes for property 99, whose options array is
     * mab_text_alignment_options.
     */
    public static final int ITEM_CODES_B[] = {
        51,
        49,
        53,
        19,
        17,
        21,
        83,
        81,
        85,
    };

    /**
     * Built from four other constants, this gives property 55 the values 1, 2, 3 and 4 for indexes
     * 0 to 3.
     */
    static public final int FILL_TYPE_CODES[] = {
        ORIENTATION_FIRST,
        ORIENTATION_SECOND,
        DEFAULT_SPAN_LARGE,
        DEFAULT_SPAN_SMALL,
    };
    /**
     * Property 47 gets 1, 2 and 5 for indexes 0, 1 and 2, since SIZE_LARGE and SIZE_XLARGE are
     * skipped.
     */
    public static final int[] IMAGE_SCALE_TYPE_VALUES = {SIZE_SMALL, SIZE_MEDIUM, SIZE_XXLARGE};

    /**
     * Six sizes in ascending order; getTextSizeValue accepts indexes 0 to 5, and index 6 or above
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final float TEXT_SIZE_VALUES[] = {
        12.0F,
        14.0F,
        18.0F,
        22.0F,
        32.0F,
        44.0F,
    };

    /**
     * Lists every layout code from 0 to 12 exactly once and forms the first row of LAYOUT_GROUPS.
     */
    static final int LAYOUT_CODES_ALL[] = {
        10,
        0,
        4,
        5,
        1,
        2,
        6,
        7,
        8,
        3,
        11,
        9,
        12
    };

    /**
     * Together with SINGLE_CODE_TWELVE these are the codes isPanelLayoutId accepts: 0, 6, 7, 8, 11
     * and 12.
     */
    static final int PANEL_GROUP_CODES[] = {
        0,
        8,
        6,
        7,
        11
    };
    static final int SINGLE_CODE_TEN[] = {
            10
    };
    static final int GROUP_CODES_456[] = {
            4,
            5,
            6
    };
    static final int GROUP_CODES_127[] = {
            1,
            2,
            7
    };
    static final int GROUP_CODES_89[] = {
            8,
            9
    };
    static final int GROUP_CODES_311[] = 
    {
        3,
        11
    };
    static final int SINGLE_CODE_TWELVE[] = {
        12
    };

    /**
     * After the first row the groups overlap: 6, 7, 8 and 11 each sit both in PANEL_GROUP_CODES
     * and in one other group, so a code can belong to several groups.
     */
    static final int LAYOUT_GROUPS[][] = {
        LAYOUT_CODES_ALL,
        SINGLE_CODE_TEN,
        PANEL_GROUP_CODES,
        GROUP_CODES_456,
        GROUP_CODES_127,
        GROUP_CODES_89,
        GROUP_CODES_311,
        SINGLE_CODE_TWELVE,
    };
    /**
     * Thirty layouts; position i matches PANEL_EMBEDDED_LAYOUTS[i] and LAYOUT_CATEGORY_MAP[i]. For
     * example the single panel layout at position 0 has code 10, which isPanelLayoutId rejects,
     * while the two equal panels at position 1 have code 0, which it accepts.
     */
    static final int PANEL_ACTIVITY_LAYOUTS[] = {
        R.layout.mab_activity_1_panel,
        R.layout.mab_activity_2_equal_panels,
        R.layout.mab_activity_2_panels_25_75,
        R.layout.mab_activity_2_panels_15_85,
        R.layout.mab_activity_2_panels_75_25,
        R.layout.mab_activity_2_panels_85_15,
        R.layout.mab_activity_wrap_gutterx1,
        R.layout.mab_activity_table_dynamic_rows_3x3,
        R.layout.mab_activity_table_dynamic_rows_2x2,
        R.layout.mab_activity_table_dynamic_cols_3x3,
        R.layout.mab_activity_table_dynamic_cols_2x2,
        R.layout.mab_activity_table_dynamic_rows_gutterx1,
        R.layout.mab_activity_table_dynamic_fluid_2x2,
        R.layout.mab_activity_table_dynamic_fluid_3x3,
        R.layout.mab_activity_wrap1_match2,
        R.layout.mab_activity_match1_wrap2,
        R.layout.mab_activity_wrap1_2_match3,
        R.layout.mab_activity_match1_wrap2_3,
        R.layout.mab_activity_match1_2_wrap3,
        R.layout.mab_activity_fixed_50_50,
        R.layout.mab_activity_fixed_25_75,
        R.layout.mab_activity_fixed_15_85,
        R.layout.mab_activity_fixed_75_25,
        R.layout.mab_activity_fixed_85_15,
        R.layout.mab_activity_3_panels_stack,
        R.layout.mab_activity_wrap1_match2_gutterx1,
        R.layout.mab_activity_fixed_match1_wrap2,
        R.layout.mab_activity_fixed_match1_wrap2_3,
        R.layout.mab_activity_semi_match1_wrap2_3,
        R.layout.mab_activity_semi_wrap1_m2_w3
    };
    //Same order as PANEL_ACTIVITY_LAYOUTS
    static final int PANEL_EMBEDDED_LAYOUTS[] = {
        R.layout.mab_embedded_1_panel,
        R.layout.mab_embedded_2_equal_panels,
        R.layout.mab_embedded_2_panels_25_75,
        R.layout.mab_embedded_2_panels_15_85,
        R.layout.mab_embedded_2_panels_75_25,
        R.layout.mab_embedded_2_panels_85_15,
        R.layout.mab_embedded_wrap_gutterx1,
        R.layout.mab_embedded_table_dynamic_rows_3x3,
        R.layout.mab_embedded_table_dynamic_rows_2x2,
        R.layout.mab_embedded_table_dynamic_cols_3x3,
        R.layout.mab_embedded_table_dynamic_cols_2x2,
        R.layout.mab_embedded_table_dynamic_rows_gutterx1,
        R.layout.mab_embedded_table_dynamic_fluid_2x2,
        R.layout.mab_embedded_table_dynamic_fluid_3x3,
        R.layout.mab_embedded_wrap1_match2,
        R.layout.mab_embedded_match1_wrap2,
        R.layout.mab_embedded_wrap1_2_match3,
        R.layout.mab_embedded_match1_wrap2_3,
        R.layout.mab_embedded_match1_2_wrap3,
        R.layout.mab_embedded_fixed_50_50,
        R.layout.mab_embedded_fixed_25_75,
        R.layout.mab_embedded_fixed_15_85,
        R.layout.mab_embedded_fixed_75_25,
        R.layout.mab_embedded_fixed_85_15,
        R.layout.mab_embedded_3_panels_stack,
        R.layout.mab_embedded_wrap1_match2_gutterx1,
        R.layout.mab_embedded_fixed_match1_wrap2,
        R.layout.mab_embedded_fixed_match1_wrap2_3,
        R.layout.mab_embedded_semi_match1_wrap2_3,
        R.layout.mab_embedded_semi_wrap1_m2_w3
    };

    //Layout code for each entry of the panel layout tables
    static final int LAYOUT_CATEGORY_MAP[] = {10, 0, 0, 0, 0, 0, 11, 1, 4, 2, 5, 3, 6, 7, 8, 8, 8, 8, 8, 10, 10, 10, 10, 10, 9, 11, 9, 9,
            12, 12};
    /**
     * Each of these pairs holds the activity layout at index 0 and its embedded form at index 1,
     * the same two layouts found at one of positions 7 to 13 of the two panel tables.
     */
    static final int TABLE_ROWS_3X3_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_rows_3x3,
        R.layout.mab_embedded_table_dynamic_rows_3x3
    };
    static final int TABLE_ROWS_2X2_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_rows_2x2,
        R.layout.mab_embedded_table_dynamic_rows_2x2
    };
    static final int TABLE_COLS_3X3_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_cols_3x3,
        R.layout.mab_embedded_table_dynamic_cols_3x3
    };
    static final int TABLE_COLS_2X2_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_cols_2x2,
        R.layout.mab_embedded_table_dynamic_cols_2x2
    };
    static final int TABLE_ROWS_GUTTER_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_rows_gutterx1,
        R.layout.mab_embedded_table_dynamic_rows_gutterx1
    };
    static final int TABLE_FLUID_2X2_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_fluid_2x2,
        R.layout.mab_embedded_table_dynamic_fluid_2x2
    };
    static final int TABLE_FLUID_3X3_LAYOUTS[] = {
        R.layout.mab_activity_table_dynamic_fluid_3x3,
        R.layout.mab_embedded_table_dynamic_fluid_3x3
    };
    static final int[] SPECIAL_PROPERTY_CODES = {4, 43, 116, 135, 134};

    /** Whether a property type is one of SPECIAL_PROPERTY_CODES. */
    public static boolean isSpecialTypeCode(int code) {
        // A linear scan over five codes, so their order here does not affect the result.
        for (int special : SPECIAL_PROPERTY_CODES) {
            if (special == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the option value at the given index for a property with a fixed option list,
     * -1 if the property has no such list and 0 if the index is -1.
     */
    public static int getOptionValue(int propertyId, int index) {
        // Each case picks the value table for one property id; any other id returns -1 straight
        // away, before the index is used.
        int[] values;
        switch (propertyId) {
            case 3:
                values = MAP_TYPE_VALUES;
                break;
            case 9:
                values = COLLECTION_SCOPE_VALUES;
                break;
            case 35:
                values = THEME_MODE_VALUES;
                break;
            case 47:
                values = IMAGE_SCALE_TYPE_VALUES;
                break;
            case 48:
                values = ITEM_CODES_A;
                break;
            case 55:
                values = FILL_TYPE_CODES;
                break;
            case 80:
                values = ORIENTATION_VALUES;
                break;
            case 93:
                values = PAGE_ANIMATION_VALUES;
                break;
            case 98:
                values = AGGREGATION_TYPE_VALUES;
                break;
            case 99:
                values = ITEM_CODES_B;
                break;
            case 172:
                values = ITEM_ORDER_VALUES;
                break;
            case 178:
                values = TODO_ORDER_VALUES;
                break;
            case 208:
                values = COUNTRY_VALUES;
                break;
            case 210:
                values = DRIVE_FOLDER_ORDER_VALUES;
                break;
            case 218:
                values = COMP_ORDER_VALUES;
                break;
            case 219:
                values = BUSINESS_TYPE_VALUES;
                break;
            case 246:
                values = NOTIF_ON_NEW_VALUES;
                break;
            case 252:
                values = SLIDE_ANIMATION_VALUES;
                break;
            default:
                return -1;
        }
        // Index -1 gives 0 without reading a table, and any index outside 0 to length minus 1
        // throws ArrayIndexOutOfBoundsException. Example: property 3, index 3 gives
        // MAP_TYPE_VALUES[3], which is 2.
        return values != null && index != -1 ? values[index] : 0;
    }

    /**
     * Returns the text size at the given index for a text size property, otherwise 0.
     */
    public static float getTextSizeValue(int propertyId, int index) {
        float[] values;
        // Ids 0, 44 and 57 take the else branch and 124 and 125 the switch; all five read
        // TEXT_SIZE_VALUES, and they are the same five ids getOptionsArrayResId maps to
        // mab_textsize_options.
        if (propertyId != 0 && propertyId != 44 && propertyId != 57) {
            switch (propertyId) {
                case 124:
                case 125:
                    values = TEXT_SIZE_VALUES;
                    break;
                default:
                    values = null;
                    break;
            }
        } else {
            values = TEXT_SIZE_VALUES;
        }
        // Example: property 44, index 2 gives 18.0; any other property gives 0.0 whatever the
        // index, as does index -1.
        return values != null && index != -1 ? values[index] : 0.0F;
    }

    /**
     * Check whether the named layout is a panel layout. The default activity layout counts as
     * one, the single panel layouts do not.
     */
    public static boolean isEmbeddableLayoutName(String name)
    {
        // The three exact name checks run before the resource lookup, so these names never reach
        // getResourceId or getLayoutType; a null name throws NullPointerException at the first
        // equals.
        if (name.equals(PANEL_NO_BANNER_LAYOUT_NAME)) {return false;}
        if (name.equals(DEFAULT_ACTIVITY_LAYOUT_NAME)) {return true;}
        if (name.equals(PANEL_LAYOUT_NAME)) {return false;}
        // Any other name is turned into a layout resource id through the application context, then
        // into a layout code that isPanelLayoutId tests.
        return isPanelLayoutId(AppUtils.getLayoutType(DialogUtils.getResourceId(AppContextProvider.getAppContext(), name, "layout"), false));
    }
    /**
     * Check whether the layout code is one of PANEL_GROUP_CODES or SINGLE_CODE_TWELVE.
     */
    public static boolean isPanelLayoutId(int layoutId) {
        // Checks the five panel group codes first, then the single code 12; for example 12 is
        // accepted by the second loop and 9 by neither.
        for(int i = 0; i< PANEL_GROUP_CODES.length; i++)
        {
            if (PANEL_GROUP_CODES[i] == layoutId) {return true;}
        }

        for(int i = 0; i< SINGLE_CODE_TWELVE.length; i++)
        {
            if (SINGLE_CODE_TWELVE[i] == layoutId) {return true;}
        }
        return false;
    }

    /**
     * Returns true only for property ids 13, 27, 30, 31 and 35: 13, 27 and 35 skip the if and go
     * straight to return true, 30 and 31 break out of the switch to it, and every other id returns
     * false in the default branch.
     */
    public static boolean isFlaggedProperty(int propertyId) {
        if (propertyId != 13 && propertyId != 27 && propertyId != 35) {
            switch (propertyId) {
                case 30:
                case 31:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns the array resource holding the option labels for a property, or -1 if it has none.
     */
    public static int getOptionsArrayResId(int propertyId) {
        // Its ids are those of getOptionValue plus the five text size ids of getTextSizeValue, so
        // each property with an options array here has a value table in one of those two methods;
        // the -1 result matches getOptionValue's result for an id with no table.
        switch (propertyId) {
            case 0:
            case 44:
            case 57:
            case 124:
            case 125:
                return R.array.mab_textsize_options;
            case 3:
                return R.array.mab_map_type_options;
            case 9:
                return R.array.mab_collection_scope_options;
            case 35:
                return R.array.mab_light_dark_theme_options;
            case 47:
                return R.array.mab_image_scaletype_options;
            case 48:
                return R.array.mab_text_horizontal_alignment_options;
            case 55:
                return R.array.mab_ui_filltype_options;
            case 80:
                return R.array.mab_orientation_options;
            case 93:
                return R.array.mab_page_animation_options;
            case 98:
                return R.array.mab_aggregation_type_options;
            case 99:
                return R.array.mab_text_alignment_options;
            case 172:
                return R.array.mab_item_order_options;
            case 178:
                return R.array.mab_todo_order_options;
            case 208:
                return R.array.mab_uk_country_options;
            case 210:
                return R.array.mab_drive_folder_order_options;
            case 218:
                return R.array.mab_comp_order_options;
            case 219:
                return R.array.mab_business_type_options;
            case 246:
                return R.array.mab_notif_on_new_options;
            case 252:
                return R.array.mab_slide_animation_options;
            default:
                return -1;
        }
    }
}
