/*
 * Uses the image-with-text layout and turns on the text editor for the image attachment.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class AttachImagePlainFragment extends AttachImageFragment {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_attach_image_text;
    }

    @Override
    boolean hasTextEditor() {
        return true;
    }

}
