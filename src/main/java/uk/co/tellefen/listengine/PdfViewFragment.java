package uk.co.tellefen.listengine;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.catalistapp.mab.R;

/**
 * In single-document mode this falls back to the web browser behaviour; otherwise it renders a
 * MabPdfView inside its own container.
 */
public class PdfViewFragment extends WebBrowserFragment implements MabPdfView.PageChangeListener {
    private String driveFileName;
    private String driveFileId;

    protected MabPdfView pdfView;

    LinearLayout pdfContainer;

    @Override
    String getArgumentUrl() {
        // Returns null when no item is loaded.
        return listItems.size() > 0 ? listItems.get(0).getDescription() : null;
    }

    @Override
    public void bindViews() {
        if (isSingleDocument()) {
            super.bindViews();
        } else {
            pdfContainer = (LinearLayout) findView(R.id.ll_pdf_view_container);
        }
    }

    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
        if (isSingleDocument()) {
            super.restoreDisplayState(savedInstanceState);
        } else {
            // The PDF view is built only for exactly one item, and any previous view is released
            // first.
            if (listItems.size() == 1) {
                if (pdfView != null) {
                    pdfView.release();
                }
                pdfContainer.removeAllViews();
                pdfView = new MabPdfView(getActivity(), screenId,
                        0, listItems
                        , resolvePath(listItems.get(0).getCategory()), getPageChangeListener2(), true, isSinglePage());
                pdfView.setPreventSingleClick(getArguments().getBoolean("ARG_NO_S_CLICK", false));
                pdfView.setMiniAppId(miniAppId);
                pdfView.setPageChangeListener(this);
                pdfView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                pdfContainer.addView(pdfView);
            }
        }
    }

    @Override
    public void onResult(int actionCode, String webUrl) {
        super.onResult(actionCode, webUrl);
        switch (actionCode) {
            case 196:
                String[] parts = webUrl.split(AppUtils.VALUE_SEPARATOR);
                // When restored from saved state the existing item is kept. The data is drive id,
                // name and url separated by VALUE_SEPARATOR, and missing parts stay unchanged.
                if (!fromSavedState) {
                    if (parts.length > 0) {
                        driveFileId = parts[0];
                    }
                    if (parts.length > 1) {
                        driveFileName = parts[1];
                    }
                    if (parts.length > 2) {
                        attachedUrl = parts[2];
                        reloadUrl = attachedUrl;
                    }
                    listItems.clear();
                    ListItem newItem = new ListItem(0, driveFileName);
                    newItem.setDescription(attachedUrl);
                    // A typed address is saved as its own url part too (AppUtils.propertyValueOf): it names no Drive file
                    newItem.setCategory(attachedUrl != null && attachedUrl.equals(driveFileId) ? attachedUrl : getString(R.string.google_driveid_prefix) + driveFileId + ".pdf"); // store URI
                    listItems.add(newItem);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void bindListeners() {
        if (isSingleDocument()) {
            super.bindListeners();
        } else {
            if (pdfView != null) {
                pdfView.setPageChangeListener(this);
            }
        }
    }

    @Override
    void releaseViews() {
        super.releaseViews();
        if (!isSingleDocument()) {
            if (pdfView != null) {
                pdfView.release();
            }
        }
    }

    int getStaticLayoutId() {
        return R.layout.mab_module_static_pdf;
    }

    @Override
    int getLayoutId() {
        if (isSingleDocument()) {
            // Zero is returned in single-document mode instead of the static PDF layout.
            return 0;
        } else {
            return getStaticLayoutId();
        }
    }

    /** The page shown changed; subclasses update what depends on it. */
    void refreshPageState() {
    }

    MabPdfView.RenderedListener getPageChangeListener2() {
        return null;
    }

    boolean isSinglePage() {
        return false;
    }

    /** In single-document mode the document is shown in the browser rather than in a MabPdfView. */
    boolean isSingleDocument() {
        return false;
    }

    /** Shows source; in single-document mode the browser loads it, a MabPdfView loads its own item. */
    void loadSource(String source) {
        if (isSingleDocument()) {
            loadWebsite(source);
        }
    }
}
