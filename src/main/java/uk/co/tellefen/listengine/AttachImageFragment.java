/*
 * Shows an image attachment with a title for one item. The title comes from the first item's
 * category, and clearFields2 swaps in a placeholder chosen by theme. showProgress and hideProgress
 * both end in loadAttachment, one with a file in the cache folder and the other with the selected
 * Uri. A download error resets to the placeholder only while the activity is still live.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.catalistapp.mab.R;

public class AttachImageFragment extends AttachmentFragment {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_attach_image;
    }

    @Override
    String populateTitle() {
        // Returns an empty title when no item is loaded.
        if (listItems.size() > 0) {
            return listItems.get(0).getCategory();
        }
        return "";
    }

    @Override
    void clearFields2() {
        if (attachImage != null) {
            int drawableId;
            drawableId = isLightTheme() ? R.drawable.content_picture_light_theme : R.drawable.content_picture;
            Bitmap temp = BitmapFactory.decodeResource(getResources(), drawableId);
            // The decoded bitmap serves only as a check; the view is set from the resource id, and
            // bitmapNotOwned marks the image as a resource.
            if (!temp.isRecycled()) {
                bitmapNotOwned = true;
                attachImage.setImageResource(drawableId);
                AppUtils.applyImage(attachImage, getResources().getDrawable(drawableId));
            }
        }
    }

    @Override
    void showProgress() {
        Uri uri = AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), false) + DialogUtils.driveFileName(selectedPath));
        loadAttachment(selectedPath, uri);
    }

    @Override
    void hideProgress() {
        // The last path segment of the resolved data path becomes both driveId and the display
        // name.
        driveId = Uri.parse(AttachmentHelper.resolveDataPath(getActivity(), selectedUri)).getLastPathSegment().toString();
        setDisplayName(driveId);
        loadAttachment(selectedPath, selectedUri);
    }

    @Override
    int updateBuyButton() {
        return 1002;
    }

    @Override
    int getSaveTarget() {
        return R.id.et_mng_attach_image_filename;
    }

    @Override
    int getSourceId() {
        return 2;
    }

    @Override
    int getTitleFieldId() {
        return R.id.et_mng_attach_image_displayname;
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }

    @Override
    public void onDownloadError(int errorId, String errorMessage, int fileId, int progress) {
        // Skipped once the activity is gone or finishing, so no views are touched after that.
        if (getActivity() != null && !getActivity().isFinishing()) {
            super.onDownloadError(errorId, errorMessage, fileId, progress);
            clearFields2();
        }
    }

    @Override
    boolean isLoadAllowed() {
        return true;
    }
}
