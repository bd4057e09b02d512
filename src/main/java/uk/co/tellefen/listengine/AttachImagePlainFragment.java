package uk.co.tellefen.listengine;

/**
 * Same as the image fragment but with a text editor enabled.
 */
public class AttachImagePlainFragment extends AttachImageFragment {

    @Override
    boolean hasTextEditor() {
        return true;
    }

}
