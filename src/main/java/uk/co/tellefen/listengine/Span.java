/*
 * Holds a public horizontal and vertical float offset pair.
 */
package uk.co.tellefen.listengine;

public class Span
{
    public float offsetX, offsetY;
}
