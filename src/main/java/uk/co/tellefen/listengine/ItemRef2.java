/*
 * Pairs a kind code with a reference id as a simple value holder.
 */
package uk.co.tellefen.listengine;

public class ItemRef2 {
	protected int kind = 0;
	protected long refId = 0;
	
	ItemRef2(int kind, long refId)
	{
		this.kind = kind;
		this.refId = refId;
	}
}
