/*
 * Static helpers for a linear string search and for joining two arrays of one type into a new
 * array, with the first array's elements before the second's.
 */
package uk.co.tellefen.listengine;

public class ArrayUtils {
	/**
	 * Scans in order and stops at the first equal element. Every element must be non-null because
	 * equals is called on it; a null string simply matches nothing.
	 */
	static boolean contains(String[] items, String string) {
		boolean result = false;
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(string)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A null second array returns the first array itself, not a copy, and inner rows are shared
	 * rather than copied. Example: {{1},{2}} and {{3}} give {{1},{2},{3}}.
	 */
	static int[][] concat(int[][] array1, int[][] array2) {
		if (array2 == null) {
			return array1;
		}
		int[][] array = new int[array1.length + array2.length][];
		for (int i = 0; i < array.length; i++) {
			if (i < array1.length) {
				array[i] = array1[i];
			} else {
				array[i] = array2[i - array1.length];
			}
		}
		return array;
	}

	static int[] concat(int[] array1, int[] array2) {
		if (array2 == null) {
			return array1;
		}
		int[] array = new int[array1.length + array2.length];
		for (int i = 0; i < array.length; i++) {
			if (i < array1.length) {
				array[i] = array1[i];
			} else {
				array[i] = array2[i - array1.length];
			}
		}
		return array;
	}

	static String[][] concat(String[][] array1, String[][] array2) {
		if (array2 == null) {
			return array1;
		}
		String[][] array = new String[array1.length + array2.length][];
		for (int i = 0; i < array.length; i++) {
			if (i < array1.length) {
				array[i] = array1[i];
			} else {
				array[i] = array2[i - array1.length];
			}
		}
		return array;
	}

	static String[] concat(String[] array1, String[] array2) {
		if (array2 == null) {
			return array1;
		}
		String[] array = new String[array1.length + array2.length];
		for (int i = 0; i < array.length; i++) {
			if (i < array1.length) {
				array[i] = array1[i];
			} else {
				array[i] = array2[i - array1.length];
			}
		}
		return array;
	}
}
