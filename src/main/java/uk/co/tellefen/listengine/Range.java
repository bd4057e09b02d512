/*
 * Four public int edges, top, bottom, left and right, with no behaviour.
 */
package uk.co.tellefen.listengine;

public class Range
{
    public int top;
    public int bottom;
    public int left;
    public int right;
}
