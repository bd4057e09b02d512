/*
 * Confirms downloading a listing item, showing its title, description, share type and icon in a
 * custom layout. setItem must run before the views are bound, because bindFields reads both the
 * item and the alreadyDownloaded flag that setItem computes. The icon either comes from a drawable
 * resource at once or is loaded from the item's tag URL with this dialog as download listener; the
 * icon view turning visible marks it ready. Once the icon is ready, OK hands the item and its
 * bitmap through submitDownload to the hosting activity if it is an ImageLoadListener, unless the
 * item is already installed.
 */
package uk.co.tellefen.listengine;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

public class DownloadConfirmDialog extends ConfirmDialogBase implements FileDownloadTask.DownloadListener {

    private ImageView iconView;
    private TextView nameView;
    private TextView shareTypeView;
    private TextView descriptionView;
    private TextView titleView;
    private ProgressBar progressBar;
    String iconUrl = "";
    private ListingItem item;
    /**
     * Protected so that DownloadAltConfirmDialog can pass it to onImageLoaded.
     */
    protected SortableListItem listener;
    private boolean alreadyDownloaded = false;

    @Override
    boolean saveInput(ListDatabase database) {
        // The icon must finish loading before the download can be confirmed
        if (iconView.getVisibility() != View.VISIBLE) {
            DialogUtils.showLongToast(getActivity(), getResources().getString(R.string.mab_icon_in_progress_wait));
            return false;
        }
        ImageLoadListener ncl = null;
        if (getActivity() != null && getActivity() instanceof ImageLoadListener) {
            ncl = (ImageLoadListener)getActivity();
        }
        // When the item is already installed, or the activity is not an ImageLoadListener, OK
        // submits nothing but still returns true.
        if (ncl != null && !alreadyDownloaded) {
            Bitmap bmp = null;
            BitmapDrawable drawable = (BitmapDrawable)iconView.getDrawable();
            // bmp stays null when the icon view holds no drawable, and that null is passed on.
            if (drawable != null) {
                bmp = drawable.getBitmap();
            }
            submitDownload(ncl, item, bmp);
        }
        return true;
    }

    void submitDownload(ImageLoadListener ncl, ListingItem item, Bitmap bmp) {
        // With templates supported, isParentList is true only for an item whose owner equals
        // CREATE_NEW_KEY; without template support it is always false.
        if (MabActivityInstallMabex.supportsTemplates()) {
            boolean isParentList = item.getOwner().equals(MabActivityInstallMabex.CREATE_NEW_KEY);
            ncl.onImageReady(item, bmp, isParentList);
        }
        else {
            ncl.onImageReady(item, bmp, false);
        }
    }

    @Override
    String getDialogTitle() {
        return getString(R.string.mab_confirm_dload_dlg_title);
    }

    @Override
    void initViews() {
        super.initViews();
        nameView = (TextView)getContentView().findViewById(R.id.tv_dlg_download_title);
        shareTypeView = (TextView)getContentView().findViewById(R.id.tv_dlg_download_share_type);
        iconView = (ImageView)getContentView().findViewById(R.id.iv_dlg_dload_icon);
        progressBar = (ProgressBar)getContentView().findViewById(R.id.pb_dlg_dload_icon);
        descriptionView = (TextView)getContentView().findViewById(R.id.tv_dlg_download_description);
        titleView = (TextView)getContentView().findViewById(R.id.tv_dlg_info_text);
    }

    @Override
    public void onDownloadComplete(int position, String uuidStr, String localPath, String secondary,
            String checksum, boolean isThumb, int id) {
        // Called by the image load started in bindFields; from this point saveInput accepts OK.
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadError(int position, String message, int id, int reqCode) {
        // An empty message gives no toast; the icon stays hidden in either case.
        if (!message.equals("")) {
            DialogUtils.showLongToast(getActivity(), message);
        }

    }

    public void setListener(SortableListItem listener) {
        this.listener = listener;
    }

    @Override
    int getLayoutId() {
        return R.layout.mab_dialog_confirm_dload;
    }

    public void setItem(ListingItem item) {
        this.item = item;
        if (MabActivityInstallMabex.supportsTemplates()) {
            // With templates supported, an item in state 1 is never counted as already downloaded.
            // Every other item, and every item without template support, is checked as installed
            // by its uuid.
            alreadyDownloaded = item.getState() == 1 ? false : AppUtils.isMabexInstalled(
                    AppContextProvider.getAppContext(), item.getUuid());
        }
        else {
            alreadyDownloaded = AppUtils.isMabexInstalled(AppContextProvider.getAppContext(), item.getUuid());
        }
    }

    @Override
    void bindFields(ListDatabase database, Bundle savedInstanceState) {
        super.bindFields(database, savedInstanceState);
        if (item != null) {
            nameView.setText(item.getTitle());
            // An empty description shows the no-description string; otherwise the display
            // description is shown, not the raw one.
            descriptionView.setText(item.getDescription().equals("") ? getActivity().getResources().getString(
                    R.string.mab_general_no_desc) : item.getDisplayDescription());
            titleView.setText(getString(alreadyDownloaded ? R.string.mab_confirm_dload_already_text
                    : R.string.mab_confirm_dload_dlg_text));

            iconUrl = item.getTag();
            // With no tag URL, the icon resource named by getIcon is shown at once and is ready.
            // With a URL, the progress bar shows until the load reports back through
            // onDownloadComplete.
            if (iconUrl == null || iconUrl.equals("")) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(DialogUtils.getResourceId(getActivity(), item.getIcon(), "drawable"));
            }
            else {
                progressBar.setVisibility(View.VISIBLE);
                AppUtils.loadImage(getActivity(), null, iconUrl, 100, iconView, null, progressBar, this, false, null, false,
                        -1, true, null, false);
            }

            shareTypeView.setText(AppUtils.getShareTypeLabel(getActivity(), item.getState()));
        }
    }

    @Override
    String getMessage2() {
        // No message text is returned; the layout's own views carry the content.
        return "";
    }
}
