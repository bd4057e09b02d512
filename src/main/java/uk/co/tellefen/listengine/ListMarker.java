/*
 * Empty marker interface with no methods, so implementing it only adds the type.
 */
package uk.co.tellefen.listengine;

public interface ListMarker {
}
