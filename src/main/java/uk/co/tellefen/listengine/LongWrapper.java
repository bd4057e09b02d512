/*
 * Wraps one Long in a field that package code can reassign.
 */
package uk.co.tellefen.listengine;

public class LongWrapper {
	public LongWrapper(Long l) {
		value = l;
	}
	Long value = 0l;
}
