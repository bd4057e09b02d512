/*
 * Mutable holder of three public float coordinates: x, y and z.
 */
package uk.co.tellefen.listengine;

public class Vector3 {
	
    public float x;
    public float y;
    public float z;
}
