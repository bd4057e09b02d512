/*
 * Pairs each background texture drawable id with its resource name, so textureNames[i] names the
 * drawable held in textureIds[i].
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

/**
 * Background textures: drawable ids and the matching resource names.
 *
 */
public class BackgroundTextures {
	/**
	 * Eight entries, and their order matters, because the array index is what links each id to its
	 * name in textureNames.
	 */
	public static int textureIds[] = {
										R.drawable.mab_texture_cork,
										R.drawable.mab_20_corrugated_cardboard_background_sml,
										R.drawable.mab_8_cork_board_background_sml,
										R.drawable.mab_4_old_brick_background_sml,
										R.drawable.mab_18_rough_stone_background_sml,
										R.drawable.mab_42_tan_cardboard_background_sml,
										R.drawable.mab_45_weathered_wood_background_sml,
										R.drawable.mab_eggshell
									 };
	/**
	 * Must keep the same length and order as textureIds, or an index would pair a name with a
	 * different drawable.
	 */
	public static String textureNames[] = {
											"mab_texture_cork",
											"mab_20_corrugated_cardboard_background_sml",
											"mab_8_cork_board_background_sml",
											"mab_4_old_brick_background_sml",
											"mab_18_rough_stone_background_sml",
											"mab_42_tan_cardboard_background_sml",
											"mab_45_weathered_wood_background_sml",
											"mab_eggshell"
										};
}
