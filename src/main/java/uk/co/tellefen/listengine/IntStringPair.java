package uk.co.tellefen.listengine;

/**
 * Simple container for string and integer pairs.
 */
public class IntStringPair
{
	/**
	 * Fields are public and can be changed after construction; null arguments are stored as given.
	 */
	public Integer code = 0;
	public String  label = "";

	/**
	 *
	 * @param code Code of the item
	 * @param label Label of the item
	 */
	public IntStringPair(Integer code, String label)
	{
		this.code = code; this.label = label;
	}
}
