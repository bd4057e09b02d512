/*
 * Checks IconCatalog's parallel arrays against the app's resources. For every merged group, the
 * drawable ids and the names have the same length, and each name is the resource entry name of the
 * id at its index. Theme groups are also compared with the merged groups shifted by 14.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The icon picker reaches a drawable and its name through the same offset and index. */
@RunWith(RobolectricTestRunner.class)
public class IconCatalogTest {

	@Test
	public void everyMergedGroupNamesItsDrawablesInOrder() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (int offset = 0; offset < 46; offset++) {
			int[] drawables = IconCatalog.getMergedDrawables(offset);
			String[] names = IconCatalog.getMergedNames(offset);
			assertEquals("group " + offset, names.length, drawables.length);
			for (int i = 0; i < names.length; i++) {
				assertEquals("group " + offset + " index " + i, names[i], res.getResourceEntryName(drawables[i]));
			}
		}
	}

	@Test
	public void themeOffsetsSitFourteenBelowMergedOnes() {
		// Theme offsets 0 to 31 land on merged offsets 14 to 45, the last of the 46 groups checked
		// above.
		for (int offset = 0; offset < 32; offset++) {
			assertArrayEquals(IconCatalog.getMergedDrawables(offset + 14), IconCatalog.getDrawables(offset));
			assertArrayEquals(IconCatalog.getMergedNames(offset + 14), IconCatalog.getNames(offset));
		}
	}
}
