/*
 * These tests sort three items with Collections.sort, so the order comes from SortableListItem's
 * compareTo. The mode is given to every item and picks either the number or the text key.
 */
package uk.co.tellefen.listengine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** List sorting: modes 6 and 7 sort by number, the others by key. */
public class SortableListItemTest {

	private static List<String> sorted(int mode) {
		// The numbers are 3, 10 and -2. Mode 6 gives c, b, a (ascending) and mode 7 gives a, b, c
		// (descending).
		List<SortableListItem> items = new ArrayList<>(Arrays.asList(
				new SortableListItem("b", "beta", "", "", mode, 3, "", 0),
				new SortableListItem("a", "Zulu", "", "", mode, 10, "", 1),
				new SortableListItem("c", "alpha", "", "", mode, -2, "", 2)));
		Collections.sort(items);
		List<String> names = new ArrayList<>();
		for (SortableListItem item : items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void sortsByNumberUpOrDownOrByKey() {
		assertEquals(Arrays.asList("c", "b", "a"), sorted(6));
		assertEquals(Arrays.asList("a", "b", "c"), sorted(7));
		// Sorting by key orders "Zulu", "alpha", "beta". Capital Z comes before small letters, so
		// the comparison is case-sensitive.
		assertEquals(Arrays.asList("a", "c", "b"), sorted(1));
	}
}
