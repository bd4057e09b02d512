/*
 * Android view that shows one PDF page at a time from an item in a list, with buttons, a
 * page-number label and a seek bar for moving between pages. Once the layout is bound, the
 * selected item's category string is used as a file location. A drive id with a base name starts a
 * download task whose completion reopens the cached copy; otherwise, or when a local copy already
 * exists, the file is opened at once. Opening creates a PdfRenderer over a read-only descriptor
 * and reports the page count, and showPage renders the requested page into a bitmap in a
 * TouchImageView. The renderer, the open page and the descriptor are shared state that
 * closeRenderer and release tear down.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MabPdfView extends LinearLayout implements GestureDetector.OnDoubleTapListener, 
TouchImageView.PageChangeScrollListener, FileDownloadTask.DownloadListener {
	/**
	 * Receives the page count as soon as a document is opened, before any page is drawn.
	 */
	public interface RenderedListener {
		public void onPageCountReady(int count);
	}
	/**
	 * Called after each successful render with the zero-based page index, the item's id and its
	 * category.
	 */
	public interface PageChangeListener {
		public void onPageChanged(int pageIndex, long id, String pdfPath);
	}
	/**
	 * Index into items of the document being shown; bindViews, showPage and onSingleTapConfirmed
	 * all read items.get(itemIndex).
	 */
	protected int itemIndex;
	private long moduleId;
	private long miniAppId;
	private List<ListItem> items;
	/**
	 * Download started by bindViews with method 14; release and onSaveInstanceState cancel it.
	 */
	private FileDownloadTask renderTask;

	protected TouchImageView imageView;

    private ImageButton closeButton;
    private LinearLayout pagePanel;
	private SeekBar pageSeekBar;
	
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton firstButton;
    private ImageButton lastButton;


	private LinearLayout pageButtons;
	private PageChangeListener pageChangeListener;
	private RenderedListener renderedListener;
	private PdfRenderer pdfRenderer;
	private ParcelFileDescriptor fileDescriptor;

	/**
	 * The single open PdfRenderer page; it must be closed before another is opened or before the
	 * renderer is closed.
	 */
	private PdfRenderer.Page currentPage;
	/**
	 * Page drawn whenever a file is opened; only setPageIndex writes it, so button or seek-bar
	 * navigation does not change it.
	 */
	private int pageIndex = 0;
	/**
	 * Set by onSaveInstanceState so that a download finishing afterwards is ignored; setup clears
	 * it again.
	 */
	private boolean loadingFlag;
    private boolean preventSingleClick = false;
    /**
     * When true and a RenderedListener is set, the renderer is closed right after the page count
     * is reported, so no page is drawn.
     */
    private boolean reloadOnOpen = false;

    /**
     * Action codes that createButtonClickListener compares to decide what a button does.
     */
    static int ACTION_NEXT = 1;
    static int ACTION_PREVIOUS = 2;
    static int ACTION_FIRST = 3;
    static int ACTION_LAST = 4;
    static int ACTION_SHOW_PANEL = 5;
    static int ACTION_HIDE_PANEL = 6;
    private boolean showPageButtons = true;

    /**
     * Sentinel meaning unset; onSingleTapConfirmed then uses module type 92.
     */
    private int popupModuleType = -99999;
    private TextView pageNumberText;

    /**
     * Leaves items null, so bindViews wires the controls but loads no document.
     */
    public MabPdfView(Context context) {
		super(context);
		init(context);
	}
	
	public MabPdfView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * The listener, button visibility, start page and items are set before init because init
	 * inflates the layout and bindViews starts loading at once. In the reverse order items would
	 * still be null and nothing would load.
	 */
	public MabPdfView(Context context, long moduleId, int itemIndex,
			List<ListItem> items, int pageIndex,
			RenderedListener listener, boolean showPageButtons, boolean reloadOnOpen) {
		super(context);
        this.reloadOnOpen = reloadOnOpen;
		setOnRenderedListener(listener);
        this.showPageButtons = showPageButtons;
		setPageIndex(pageIndex);
		setup(moduleId, itemIndex, items);
		init(context);
	}

	public void setup(long moduleId, int itemIndex, List<ListItem> items) {
		this.loadingFlag = false;
		this.items = items;
		this.itemIndex = itemIndex;
		setModuleId(moduleId);
	}

	/**
	 * Looks up the controls, wires their listeners, then starts loading the current item; it runs
	 * from init and from onFinishInflate.
	 */
	private void bindViews() {
		imageView = (TouchImageView) findViewById(R.id.iv_pdf_image);
		imageView.setPageChangeScrollListener(this);
		imageView.setOnDoubleTapListener(this);
        pageButtons = (LinearLayout) findViewById(R.id.ll_pdf_page_buttons);
        prevButton = (ImageButton) findViewById(R.id.btn_pdf_prev_page);
        nextButton = (ImageButton) findViewById(R.id.btn_pdf_next_page);
        firstButton = (ImageButton) findViewById(R.id.btn_pdf_first_page);
        lastButton = (ImageButton) findViewById(R.id.btn_pdf_last_page);
        pageNumberText = (TextView) findViewById(R.id.tv_pdf_page_num);
        closeButton = (ImageButton) findViewById(R.id.ib_ma_pdf_page_select_close);
        pagePanel = (LinearLayout) findViewById(R.id.ll_ma_pdf_page_select_panel);
        pageSeekBar = (SeekBar) findViewById(R.id.sb_ma_pdf_page_select);
        pageButtons.setVisibility(showPageButtons ? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(createButtonClickListener(ACTION_HIDE_PANEL));
        pageNumberText.setOnClickListener(createButtonClickListener(ACTION_SHOW_PANEL));
        prevButton.setOnClickListener(createButtonClickListener(ACTION_PREVIOUS));
        nextButton.setOnClickListener(createButtonClickListener(ACTION_NEXT));
        firstButton.setOnClickListener(createButtonClickListener(ACTION_FIRST));
        lastButton.setOnClickListener(createButtonClickListener(ACTION_LAST));
		pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Records whether the user is dragging, so the setProgress call in updateButtons does
			// not render the page again.
			boolean tracking = false;
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				tracking = false;
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				tracking = true;
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress maps one-to-one to the zero-based page index because openFile sets max
				// to pageCount - 1.
				if(pdfRenderer != null && tracking) {
					showPage(progress);
				}
			}
		});

		//start to download the file for this item

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_pdf_presenter_image);
		LinearLayout progressContainer = (LinearLayout) findViewById(R.id.ll_ma_progress_container);
		// With no items, nothing is loaded and the progress views are left as they are.
		if (items == null) {
			return;
		}
		String driveId = items.get(itemIndex).getCategory().toString();
		// A category that is not a drive id is opened directly as a URI.
		boolean fromLocalStorage = true;
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (progressContainer != null) {
			progressContainer.setVisibility(View.VISIBLE);
		}
		// A drive id is opened locally only if a file with its base name and extension is already
		// stored; the download task is started in both cases.
		if(DialogUtils.isDriveId(driveId)) {
			fromLocalStorage = false;
			String baseName = DialogUtils.driveBaseName(driveId);
			if(baseName != null) {
				//see if the file exists locally
				File localFile = AppUtils.findLocalFile(getContext(), baseName, AppUtils.getFileExtension(driveId), false);
				if(localFile != null) {
					fromLocalStorage = true;
					// Replacing driveId with the local file URI lets the shared open path below
					// read it.
					String uriString = AppUtils.toFileUri(localFile.getAbsolutePath()).toString();
					driveId = uriString;
				}
				// Method 14 is the value onDownloadComplete switches on to reopen the file from
				// the cache folder.
				renderTask = new FileDownloadTask(this, 14, this.getContext(),
						progressBar, progressContainer, baseName, false, null, false,
						AppUtils.getFileExtension(driveId), false, false, -1, null, true);
				renderTask.execute();
			}
		}
		// The progress views are hidden here only for an immediate open; for a download they are
		// handed to the task.
		if(fromLocalStorage) {
			try {
				openUri(Uri.parse(driveId));
			} catch (IOException e) {
				showPlaceholder();
				e.printStackTrace();
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			if (progressContainer != null) {
				progressContainer.setVisibility(View.GONE);
			}
		}
	}

	private void init(Context context)
	{
		// Inflate
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.mab_module_pager_pdf_page, this);
		bindViews();
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }
	/**
	 * Frees everything the view holds: it cancels the download, closes the renderer, recycles the
	 * shown bitmap and drops the listeners. imageView is null afterwards, and showPage does not
	 * check for that, so showPage must not be called after this.
	 */
	protected void release() {
		if(renderTask != null) {
			renderTask.cancel(true);
			renderTask = null;
		}
		try {
			closeRenderer();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(imageView != null) {
			BitmapDrawable bitmap = (BitmapDrawable) imageView.getDrawable();
			// A tag of true marks the placeholder set by showPlaceholder, whose resource bitmap is
			// not recycled; a missing tag counts as false.
			if((imageView.getTag() == null ? true : (boolean) imageView.getTag() == false)
				&& bitmap != null && bitmap.getBitmap() != null && !bitmap.getBitmap().isRecycled()
			) {
                bitmap.getBitmap().recycle();
			}
			imageView.setTag(false);
			imageView.setImageDrawable(null);
			imageView.setImageBitmap(null);
			imageView.setPageChangeScrollListener(null);
			imageView.setOnDoubleTapListener(null);
			imageView = null;
		}
		if(pageChangeListener != null) {
			pageChangeListener = null;
		}
		if(renderedListener != null) {
			renderedListener = null;
		}
	}

	public long getModuleId() {
		return moduleId;
	}

	public void setModuleId(long moduleId) {
		this.moduleId = moduleId;
	}

	public PageChangeListener getPageChangeListener() {
		return pageChangeListener;
	}

	public void setPageChangeListener(PageChangeListener pageChangeListener) {
		this.pageChangeListener = pageChangeListener;
	}
	
	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	
	@Override
	public void onLeftEdgeReached() {
        // Flashes the previous-page button as a hint when a swipe reaches the left edge; on the
        // first page the button is disabled, so nothing flashes.
        if(showPageButtons && prevButton.isEnabled()) {
            AppUtils.flashView(prevButton);
        }
	}

	@Override
	public void onRightEdgeReached() {
        if(showPageButtons && nextButton.isEnabled()){
            AppUtils.flashView(nextButton);
        }
	}
	public void showPage(int index) {
		// With no renderer (never opened, or closed because of reloadOnOpen) or an empty document,
		// resources are released and nothing is drawn.
		if (pdfRenderer == null || pdfRenderer.getPageCount() == 0) {
			try {
				closeRenderer();
			} catch(Exception e) {
			}
			return;
		}
		// Make sure to close the current page before opening another one.
		if (pdfRenderer.getPageCount() <= index) {
			// Only the upper end is clamped: for example, index 12 in a 10-page file becomes 9.
			index = pdfRenderer.getPageCount() -1;
		}
		if (null != currentPage) {
			currentPage.close();
		}
		// The label is one-based, so index 2 of 10 pages shows 3/10.
		pageNumberText.setText((index + 1) + "/" +
				String.valueOf(pdfRenderer.getPageCount()));
		// Use `openPage` to open a specific page in PDF.
		try {
			currentPage = pdfRenderer.openPage(index);
		} catch (IllegalArgumentException iae) {
			DialogUtils.showErrorDialog(getContext(), "Page index: " + getContext().getResources().getString(R.string.mab_pdf_render_error_msg));
			iae.printStackTrace();
		} catch (java.lang.Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when openPage failed; the bitmap is sized from the page's width and
			// height.
			Bitmap bitmap = null;
			try {
				bitmap = Bitmap.createBitmap(
						currentPage.getWidth(),
						currentPage.getHeight(),
						Bitmap.Config.ARGB_8888);
			} catch(OutOfMemoryError ome) {
				DialogUtils.showErrorDialog(getContext(), "OOM2: " + getContext().getResources().getString(R.string.mab_pdf_render_error_msg));
				ome.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
			// If the allocation fails or prepareBitmap returns null, the placeholder is shown
			// instead of a page.
			if(bitmap != null) {
				bitmap = AppUtils.prepareBitmap(getContext(), bitmap, 0, 0, false, -1);
				if(bitmap != null) {
					// Important: the destination bitmap must be ARGB (not RGB).
					currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
					// Display the page
					if(!bitmap.isRecycled()) {
						imageView.setImageBitmap(bitmap);
					}
					// The buttons and seek bar are synced only after a successful render.
					updateButtons();
					if(pageChangeListener != null) {
						pageChangeListener.onPageChanged(index, this.items.get(itemIndex).getId(),
								this.items.get(itemIndex).getCategory());
					}
				} else {
					showPlaceholder();
				}
			} else {
				showPlaceholder();
			}
		}

	}

	
	private View.OnClickListener createButtonClickListener(final int action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action, the panel toggles included, is ignored until a page is open.
                if (null != currentPage) {
                	if(action == ACTION_PREVIOUS) {
                		// Previous and next step from the open page's index, not from pageIndex.
                		showPage(currentPage.getIndex() - 1);
                	} else if(action == ACTION_NEXT) {
                		showPage(currentPage.getIndex() + 1);
                	} else if(action == ACTION_FIRST) {
                		showPage(0);
                	} else if(action == ACTION_LAST) {
                		showPage(pdfRenderer.getPageCount() - 1);
                	} else if(action == ACTION_SHOW_PANEL) {
                        pagePanel.setVisibility(View.VISIBLE);
                   	} else if(action == ACTION_HIDE_PANEL) {
                        pagePanel.setVisibility(View.GONE);
                    }
                }
            }
        };
	}
	
    private void updateButtons() {
        if (null != currentPage) {
            int index = currentPage.getIndex();
            int pageCount = pdfRenderer.getPageCount();
            // Example: at index 9 of 10 pages, previous is enabled and next is disabled.
            prevButton.setEnabled( index != 0);
            nextButton.setEnabled( index + 1 < pageCount);
            // The seek bar listener ignores this change because tracking is false.
            pageSeekBar.setProgress(index);
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }
    
    private void openFile(String filePath) throws IOException {
        if(filePath != null) {
	        File file = new File(filePath);
	            try {
	        		// Any earlier renderer is closed first so that its page and descriptor are not
	        		// left open.
	        		if(pdfRenderer != null) {
	        			closeRenderer();
	        		}
					fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
					// Create a new renderer
					pdfRenderer = new PdfRenderer(fileDescriptor);
					if(pdfRenderer != null) {
                        if(pageSeekBar != null) {
				            // Max is pageCount - 1 so that the seek bar's 0..max range matches
				            // zero-based page indices.
				            pageSeekBar.setMax(pdfRenderer.getPageCount() - 1);
                        }
						if(this.renderedListener != null) {
							this.renderedListener.onPageCountReady(pdfRenderer.getPageCount());
							// This close happens only when a listener is set; the showPage call
							// that openUri makes next then finds no renderer and draws nothing.
							if(reloadOnOpen) {
								closeRenderer();
							}
						}
					}
				} catch (FileNotFoundException e) {
					showPlaceholder();
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
        }
    }

    /**
     * Closes PdfRenderer and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    protected void closeRenderer() throws IOException {
        // The order matters: page, then renderer, then descriptor, because PdfRenderer must have
        // no open page when it is closed and it reads from the descriptor.
        if (null != currentPage) {
            currentPage.close();
            currentPage = null;
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (null != fileDescriptor) {
            fileDescriptor.close();
            fileDescriptor = null;
        }
    }
    
    protected void showPlaceholder() {
        if (imageView != null) {
        	// The tag marks this drawable so that release will not recycle its bitmap.
        	imageView.setImageDrawable(getResources().getDrawable(R.drawable.application_pdf));
    		imageView.setTag(true);
        }
    }
    
    protected void openUri(Uri uri) throws IOException {
    	// Converts the URI to a plain path because openFile opens a File.
    	String filePath = AppUtils.toFilePath(uri.toString());
    	try {
			openFile(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			showPlaceholder();
		} finally {
			// Always tries to draw pageIndex, even after a failure; showPage returns early when no
			// renderer exists.
			showPage(pageIndex);
		}
    }

	@Override
	public void onDownloadComplete(int method, String destinationPath, String fileName, String linkUrl, String mimeType, boolean rebuild, int param) {
		// Ignored when there is no context, after state has been saved, or when the task reports
		// no rebuild.
		if (this.getContext() == null || loadingFlag || !rebuild) {
			return;
		}
        try {
            switch (method) {
            case 14: {
            	// The downloaded file is read from the cache folder joined with the reported file
            	// name.
            	openUri(AppUtils.toFileUri(AppUtils.getCacheFolder(this.getContext(), false)+fileName));
    		    break;
    		    }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showPlaceholder();
        }

	}

	@Override
	protected Parcelable onSaveInstanceState() {
        // Stores the open page's index under mCurrentPage and returns this bundle rather than the
        // superclass state.
        final Bundle bundle = new Bundle();
		if(renderTask != null) {
			renderTask.cancel(true);
		}
        if (null != currentPage) {
            bundle.putInt("mCurrentPage", currentPage.getIndex());
        }
        // Prevents any later onDownloadComplete from reopening the file.
        loadingFlag = true;
        super.onSaveInstanceState();
		return bundle;
	}

	@Override
	public void onDownloadError(int method, String linkString, int reason, int httpStatusCode) {
		// The link text is shown to the user only when it is non-empty; the placeholder replaces
		// the page in either case.
		if(!linkString.equals("")) {
			DialogUtils.showLongToast(getContext(), linkString);
		}
		showPlaceholder();
	}


	public TouchImageView getIvPdfImage() {
		return imageView;
	}

	public void setIvPdfImage(TouchImageView ivPdfImage) {
		this.imageView = ivPdfImage;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		// When this is set, taps are not handled and no dialog opens.
		if(preventSingleClick) {
			return false;
		}
        // Opens the document in a dialog fragment of popupModuleType, or of type 92 if that was
        // never set.
        BaseFragment frag = (BaseFragment) AppUtils.createModuleFragment((popupModuleType == -99999) ? 92 : popupModuleType, true, true);
        Bundle bundle = new Bundle();
        bundle.putInt("ARG_M_T", 92);
        bundle.putLong("ARG_M_ID", -1);
        bundle.putLong("ARG_A_ID", miniAppId);
        bundle.putLong("ARG_S_ID", -1);
        bundle.putBoolean("ARG_I_S_M", false);
        bundle.putBoolean("ARG_I_I_O_O_M", false);
        bundle.putBoolean("ARG_NO_S_CLICK", true);
        bundle.putInt("ARG_T_T", ListEngineConfig.MODE_FIRST);
        bundle.putLong("ARG_N_S_I_ID", -1);
        bundle.putBoolean("ARG_S_I_V", false);
        frag.setArguments(bundle);
        if (getContext() instanceof FragmentActivity) {
            frag.show(((FragmentActivity) getContext()).getSupportFragmentManager(),"PDFDIALOG");
            ((FragmentActivity) getContext()).getSupportFragmentManager().executePendingTransactions();
            frag.loadDocument(
                    items.get(itemIndex).getTitle(),
                    items.get(itemIndex).getCategory().toString(),
                    null);
        }
		// The tap is consumed even when the context is not a FragmentActivity and nothing opens.
		return true;
	}

	public long getMiniAppId() {
		return miniAppId;
	}

	public void setMiniAppId(long miniAppId) {
		this.miniAppId = miniAppId;
	}

    public void setPreventSingleClick(boolean preventSingleClick) {
        this.preventSingleClick = preventSingleClick;
    }

	public RenderedListener getOnRenderedListener() {
		return renderedListener;
	}

	public void setOnRenderedListener(RenderedListener renderedListener) {
		this.renderedListener = renderedListener;
	}

    public void setPopupModuleType(int popupModuleType) {
        this.popupModuleType = popupModuleType;
    }

	@Override
	protected void finalize() throws Throwable {
		// Logs under the tag LEAK when the garbage collector finalizes this view.
		Log.d("LEAK", "Finalizing PDFView object " + getId());
		super.finalize();
	}
}
