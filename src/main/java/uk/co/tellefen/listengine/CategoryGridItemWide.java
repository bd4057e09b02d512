/*
 * Category grid that works as CategoryGridItem but hides its header.
 */
package uk.co.tellefen.listengine;

public class CategoryGridItemWide extends CategoryGridItem {

	@Override
	boolean isHeaderHidden() {
		return true;
	}
}
