/*
 * Subclasses AttachImagePlainFragment unchanged, adding no members.
 */
package uk.co.tellefen.listengine;

public class AttachImageBasicFragment extends AttachImagePlainFragment {

}
