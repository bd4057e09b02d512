/*
 * Wraps one mutable int that callers read, overwrite or raise by one.
 */
package uk.co.tellefen.listengine;

public class Counter {
		int value;

		public Counter(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
		public void setValue(int value) {
			this.value = value;
		}
		public void increment() {
			this.value++;
		}
	}
