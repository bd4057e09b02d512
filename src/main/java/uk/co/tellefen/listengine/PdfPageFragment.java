/*
 * Renders a PDF attachment one page at a time into the image view using the platform PdfRenderer.
 * onImageLoaded opens the file in prepareActivity, reads the saved page index for the attachment
 * and passes it to onAttachChanged. That method closes the open page, renders the new one into a
 * bitmap, refreshes the nav buttons and seek bar, and saves the index back to the settings store.
 * The descriptor, renderer and current page are shared fields released together in prepareFiles.
 * Below Lollipop the button panel is hidden and a placeholder with a message is shown instead.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PdfPageFragment extends AttachImageFragment implements TouchImageView.PageChangeScrollListener {

    @Override
    int getLayoutId() {
        return R.layout.mab_module_pdf_page;
    }

    /**
     * pfd backs pdfRenderer and must stay open while the renderer is used; currentPage is the one
     * page the renderer has open.
     */
    private ParcelFileDescriptor pfd;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;

    private LinearLayout pageButtonsPanel;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton firstButton;
    private ImageButton lastButton;
    private TextView pageNumberLabel;

    private ImageButton closeButton;
    private LinearLayout pageSelectPanel;

    private SeekBar pageSeekBar;

    @Override
    void showProgress() {
        Uri uri = AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), false) + DialogUtils.driveFileName(selectedPath));
        // Both paths end in onImageLoaded instead of loadAttachment: a cached file Uri here, the
        // selected Uri in hideProgress.
        onImageLoaded(selectedPath, uri);
    }

    @Override
    void hideProgress() {
        driveId = Uri.parse(AttachmentHelper.resolveDataPathUnguarded(getActivity(), selectedUri)).getLastPathSegment().toString();
        setDisplayName(driveId);
        onImageLoaded(selectedPath, selectedUri);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        pageButtonsPanel = (LinearLayout) findView(R.id.ll_pdf_page_buttons);
        prevButton = (ImageButton) findView(R.id.btn_pdf_prev_page);
        nextButton = (ImageButton) findView(R.id.btn_pdf_next_page);
        firstButton = (ImageButton) findView(R.id.btn_pdf_first_page);
        lastButton = (ImageButton) findView(R.id.btn_pdf_last_page);
        pageNumberLabel = (TextView) findView(R.id.tv_pdf_page_num);

        closeButton = (ImageButton) findView(R.id.ib_ma_pdf_page_select_close);
        pageSelectPanel = (LinearLayout) findView(R.id.ll_ma_pdf_page_select_panel);

        pageSeekBar = (SeekBar) findView(R.id.sb_ma_pdf_page_select);

        // PdfRenderer requires Lollipop, so the page buttons are hidden below it.
        if (!isLollipop()) {
            pageButtonsPanel.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        // Swipes past a page edge call back onLeftEdgeReached and onRightEdgeReached.
        attachImage.setPageChangeScrollListener(this);
        prevButton.setOnClickListener(pageButtonListener(MabPdfView.ACTION_PREVIOUS));
        nextButton.setOnClickListener(pageButtonListener(MabPdfView.ACTION_NEXT));
        firstButton.setOnClickListener(pageButtonListener(MabPdfView.ACTION_FIRST));
        lastButton.setOnClickListener(pageButtonListener(MabPdfView.ACTION_LAST));

        closeButton.setOnClickListener(pageButtonListener(MabPdfView.ACTION_HIDE_PANEL));
        pageNumberLabel.setOnClickListener(pageButtonListener(MabPdfView.ACTION_SHOW_PANEL));

        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags change the page. updateNavButtons also calls setProgress, which fires
                // this callback, but tracking is false then, so the page is not rendered a second
                // time.
                if (pdfRenderer != null && tracking) {
                    onAttachChanged(progress);
                }
            }

            boolean tracking = false;

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
            }
        });
    }

    /**
     * Builds one listener per action code; each reads currentPage and pdfRenderer at click time,
     * so it follows whatever document is open. Clicks do nothing until a page is open.
     */
    private View.OnClickListener pageButtonListener(int buttonCode) {
        final int p = buttonCode;
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage != null) {
                    if (p == MabPdfView.ACTION_PREVIOUS) {
                        // updateNavButtons disables prev on the first page, so this index is not
                        // below 0.
                        onAttachChanged(currentPage.getIndex() - 1);
                    } else if (p == MabPdfView.ACTION_NEXT) {
                        onAttachChanged(currentPage.getIndex() + 1);
                    } else if (p == MabPdfView.ACTION_FIRST) {
                        onAttachChanged(0);
                    } else if (p == MabPdfView.ACTION_LAST){
                        onAttachChanged(pdfRenderer.getPageCount() - 1);
                    } else if (p == MabPdfView.ACTION_SHOW_PANEL) {
                        pageSelectPanel.setVisibility(View.VISIBLE);
                        // The seek bar runs from 0 to pageCount - 1, matching page indices: a
                        // 10-page file gives max 9.
                        pageSeekBar.setMax(pdfRenderer.getPageCount() - 1);
                    } else if (p == MabPdfView.ACTION_HIDE_PANEL) {
                        pageSelectPanel.setVisibility(View.GONE);
                    }
                }
            }
        };
    }



    private void updateNavButtons() {
        if (currentPage != null) {
            // Prev is enabled past index 0 and next while index + 1 < pageCount, so on a 5-page
            // file index 4 disables next. First and last are never changed here.
            int index = currentPage.getIndex();
            int pCount = pdfRenderer.getPageCount();
            prevButton.setEnabled(index != 0);
            nextButton.setEnabled((index + 1) < pCount);
            pageSeekBar.setProgress(index);
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        super.saveState(savedInstanceState);
    }

    @Override
    void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Gives the settings-store key for the saved page: getCurrentPath when the cloud isn't ready,
     * otherwise getAttachmentPath(false).
     */
    private String clearAttachmentByType() {
        return !isCloudReady() ? getCurrentPath() : getAttachmentPath(false);
    }

    @Override
    void onAttachChanged(int pageIndex) {
        if (isLollipop()) {
            if (pdfRenderer == null) {
                return;
            }
            // Indices past the end are clamped to the last page: index 12 on a 10-page file opens
            // index 9.
            if (pdfRenderer.getPageCount() <= pageIndex) {
                pageIndex = pdfRenderer.getPageCount() - 1;
            }
            // close current
            if (currentPage != null) {
                // PdfRenderer allows only one open page at a time, so the current one is closed
                // before openPage.
                currentPage.close();
            }
            // The label is 1-based: index 0 of 10 reads 1/10.
            pageNumberLabel.setText(String.valueOf(pageIndex + 1) + "/" + String.valueOf(pdfRenderer.getPageCount()));
            // open and render selected page
            currentPage = pdfRenderer.openPage(pageIndex);

            // The page size is in points (1/72 inch).
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap = AppUtils.prepareBitmap(getActivity(), bitmap, 0, 0, false, -1);
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            showBitmap2(bitmap);

            updateNavButtons();
            // The index is saved under the attachment's key, updating an existing entry in place
            // or adding a new one; onImageLoaded reads it back to reopen the same page.
            MabPdfPageNumber pageSetting = AppPrefs.getInstance().getSettingsStore().findPageNumber(clearAttachmentByType());
            if (pageSetting != null) {
                pageSetting.setPageNumber(pageIndex);
            } else {
                AppPrefs.getInstance().getSettingsStore().addPageNumber(new MabPdfPageNumber(pageIndex, clearAttachmentByType()));
            }
        } else {
            // Below Lollipop a message is shown and the placeholder replaces the page.
            DialogUtils.showShortToast(getActivity(), getString(R.string.mab_pdf_api_message));
            showAudioPreview();
        }
    }

    private void showBitmap2(Bitmap bitmap) {
        if (!bitmap.isRecycled()) {
            attachImage.setImageBitmap(bitmap);
            // The bitmap was made here, unlike the resource placeholders, which set bitmapNotOwned
            // to true.
            bitmapNotOwned = false;
            AppUtils.setImageBlank(attachImage, false);
        }
    }

    private void showAudioPreview() {
        bitmapNotOwned = true;
        AppUtils.showPlaceholder(getResources(), attachImage, true);
    }

    @Override
    public void onLeftEdgeReached() {
        // Flashes the button only when a further page exists in that direction.
        if (prevButton.isEnabled()) AppUtils.flashView((View) prevButton);
    }

    @Override
    public void onRightEdgeReached() {
        if (nextButton.isEnabled()) AppUtils.flashView((View) nextButton);
    }

    @Override
    protected void onImageLoaded(String filePath, Uri mediaUri) {
        String path;
        path = AppUtils.toFilePath(mediaUri.toString());
        try {
            prepareActivity(getActivity(), path);
            MabPdfPageNumber pageSetting = AppPrefs.getInstance().getSettingsStore().findPageNumber(clearAttachmentByType());
            // With no saved entry, the document opens at page 0.
            int pageIndex = pageSetting == null ? 0 : pageSetting.getPageNumber();
            onAttachChanged(pageIndex);
            setDisplayPath(filePath, false);
        } catch (IOException e) {
            // Reached when closing the old document or building the renderer throws; the preview
            // is reset.
            e.printStackTrace();
            resetPreview();
        }
    }

    @Override
    void prepareActivity(Activity activity, String filePath) throws IOException {
        if (!isLollipop()) {
            return;
        }
        // A null path leaves any open document as it is.
        if (filePath != null) {
            File file = new File(filePath);
            try {
                // Any open document is released first, so its page and descriptor don't outlive
                // the replacement.
                if (pdfRenderer != null) {
                    prepareFiles();
                }
                // A picked document (content:) is opened through the content resolver.
                pfd = filePath.startsWith("content:") ? activity.getContentResolver().openFileDescriptor(Uri.parse(filePath), "r")
                        : ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(pfd);
            } catch (FileNotFoundException e) {
                // A missing file is handled here and returns normally. onImageLoaded then calls
                // onAttachChanged, which returns early because pdfRenderer is null.
                resetPreview();
                e.printStackTrace();
            }
        }
    }

    @Override
    void prepareFiles() throws IOException {
        // Closes page, then renderer, then descriptor, nulling each so a repeated call skips it.
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (pfd != null) {
            pfd.close();
            pfd = null;
        }
    }

    @Override
    int updateBuyButton() {
        return 1023;
    }

    @Override
    int getSourceId() {
        return 14;
    }

}
