/*
 * Shows one PDF, picked by itemIndex from a list of items, by rendering it to bitmaps page by
 * page, with first, previous, next and last buttons and a seek-bar panel. onCreateView turns the
 * item's category into a file. A plain URI string is opened at once. A drive id is looked up in
 * the local cache and is also handed to a FileDownloadTask, whose onDownloadComplete reopens the
 * downloaded copy. loadFromUri opens a PdfRenderer and calls showPage, which keeps one page open
 * at a time, renders it and refreshes the controls. stateSaved makes late downloads be ignored
 * after onSaveInstanceState, and onDestroyView closes the renderer and recycles the shown bitmap.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/* Pager fragment that renders one page of a PDF document at a time,
 * with controls for moving between pages.
 */
@Deprecated
public class PdfPageFragment2 extends Fragment
implements TouchImageView.PageChangeScrollListener,
FileDownloadTask.DownloadListener {
    
    
    private long sourceId;
    /**
     * Stays -1 until setPageId is called; removeFragment matches fragments on this value.
     */
    protected long pageId = -1;
    
    private List<ListItem> pageItems;
    /**
     * Index into pageItems of the item whose category names the PDF.
     */
    protected int itemIndex;
    private MabPdfView.PageChangeListener pageChangeListener;
    
    protected ViewGroup pageContainer;
    protected TouchImageView imageView;
    private ImageButton prevPageButton;
    private ImageButton nextPageButton;
    private ImageButton firstPageButton;
    private ImageButton lastPageButton;
    private TextView pageNumberText;
    private ImageButton closeButton;
    private LinearLayout pageSelectPanel;
    private SeekBar pageSeekBar;
	private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
	/**
	 * Zero-based page to show after loading; restored from the "mCurrentPage" saved state.
	 */
	private int currentPageIndex = 0;
	
	protected String pageTag = "";
	private boolean preserveState;
	/**
	 * Set in onSaveInstanceState and cleared in onCreateView; while it is set, download results
	 * are ignored.
	 */
	private boolean stateSaved;
	
	FileDownloadTask loadTask;
    
    public PdfPageFragment2() {}

    /**
     * pageIndex selects a list item, not a PDF page. preserveState is applied as retain-instance
     * in onCreate.
     */
    public PdfPageFragment2(long sourceId, int pageIndex, List<ListItem> items, boolean preserveState) {
        this.pageItems = items;
        this.itemIndex = pageIndex;
        this.setSourceId(sourceId);
        this.preserveState = preserveState;
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        

    	stateSaved = false;
        
    	// The no-argument constructor leaves pageItems null, so a fragment created that way shows
    	// nothing.
    	if (container == null || pageItems == null || itemIndex >= pageItems.size()) {
    		/* Without a container or a valid item there is nothing to show. */
            return null;
        }

        // Check if any state saved
        if (savedInstanceState != null) {
        	// Only the page index is restored; the PDF itself is reopened from its source below.
        	currentPageIndex = savedInstanceState.getInt("mCurrentPage", currentPageIndex);
        }
        // Point to layout.
        pageContainer = (ViewGroup) inflater.inflate(R.layout.mab_module_pager_pdf_page, container, false);

        /* Get a reference to the TouchImageView */
        imageView  = (TouchImageView) pageContainer.findViewById(R.id.iv_pdf_image);
        // The image view reports edge overscroll back through onLeftEdgeReached and
        // onRightEdgeReached.
        imageView.setPageChangeScrollListener(this);
        
        // Page navigation controls.
        prevPageButton = (ImageButton) pageContainer.findViewById(R.id.btn_pdf_prev_page);
        nextPageButton = (ImageButton) pageContainer.findViewById(R.id.btn_pdf_next_page);
        firstPageButton = (ImageButton) pageContainer.findViewById(R.id.btn_pdf_first_page);
        lastPageButton = (ImageButton) pageContainer.findViewById(R.id.btn_pdf_last_page);
        pageNumberText = (TextView) pageContainer.findViewById(R.id.tv_pdf_page_num);
        closeButton = (ImageButton) pageContainer.findViewById(R.id.ib_ma_pdf_page_select_close);
        pageSelectPanel = (LinearLayout) pageContainer.findViewById(R.id.ll_ma_pdf_page_select_panel);
        pageSeekBar = (SeekBar) pageContainer.findViewById(R.id.sb_ma_pdf_page_select);
                              
        closeButton.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_HIDE_PANEL));
        pageNumberText.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_SHOW_PANEL));        
        prevPageButton.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_PREVIOUS));
        nextPageButton.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_NEXT));
        firstPageButton.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_FIRST));
        lastPageButton.setOnClickListener(createPageButtonListener(MabPdfView.ACTION_LAST));   
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Only user drags move pages; progress changes made in code by updateButtonStates
			// calling setProgress are ignored here.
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
				if (pdfRenderer != null && tracking) {
					showPage(progress);
				}
			}
		});
        
    	String srcName;
		boolean returnUri = true;
		ProgressBar progressSpinner;
		LinearLayout progressContainer;

		progressSpinner = (ProgressBar) pageContainer.findViewById(R.id.pb_pdf_presenter_image);
		progressContainer = (LinearLayout) pageContainer.findViewById(R.id.ll_ma_progress_container);

		// The item's category holds either a drive id or a URI string.
		srcName = pageItems.get(itemIndex).getCategory().toString();
		
		if (progressSpinner != null ) {
			progressSpinner.setVisibility(View.VISIBLE);
		}
		
		if (progressContainer != null) {
			progressContainer.setVisibility(View.VISIBLE);
		}
		
		if (DialogUtils.isDriveId(srcName)) {								
			String driveName = DialogUtils.driveBaseName(srcName);
			if (driveName != null) {
				File cacheFile;
				// A cached copy lets the PDF open immediately. The download still runs, and its
				// completion reloads the file.
				cacheFile = AppUtils.findLocalFile(getActivity(), driveName, AppUtils.getFileExtension(srcName), false);
				
				if (cacheFile != null) {
					srcName = AppUtils.toFileUri(cacheFile.getAbsolutePath()).toString();
					returnUri = true;
				} else {
					// With no cached copy, opening waits for onDownloadComplete.
					returnUri = false;
				}
				
				// Download type 14 is the value that onDownloadComplete checks, and this fragment
				// is the listener.
				loadTask = new FileDownloadTask(this,
						14,
						getActivity(), 
						progressSpinner,
						progressContainer, 
						driveName, 
						false,
						null,
						false,
						AppUtils.getFileExtension(srcName),
						false,
						false,
						-1,
						null,
						true);

				loadTask.execute();
			} else {
				// A drive id with no base name loads nothing.
				returnUri = false;
			}
		}

		// For non-drive items returnUri stays true, so the category string itself is parsed as the
		// URI.
		if (returnUri) {
			// Convert String to Uri
			loadFromUri(Uri.parse(srcName));
			if (progressSpinner != null) {
				progressSpinner.setVisibility(View.GONE);
			}

			if (progressContainer != null) {
				progressContainer.setVisibility(View.GONE);
			}          
		}
			    
		return pageContainer;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// preserveState is only set by the four-argument constructor; otherwise it is false.
		setRetainInstance(preserveState);
	}
    
	void showPage(int index) {
		if (pdfRenderer == null) return;

        // Only the upper bound is clamped. With 5 pages, showPage(7) opens index 4 and shows
        // "5/5".
        if (pdfRenderer.getPageCount() <= index) {
            index = pdfRenderer.getPageCount() - 1;
        }

        // Close the current page before opening another one.
        if (currentPage != null) {
            currentPage.close();
        }

        pageNumberText.setText(String.valueOf(index + 1) + "/" + String.valueOf(pdfRenderer.getPageCount()));
        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(index);

        // Important: the destination bitmap must be ARGB (not RGB).
        final Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);

        // Rendering goes into the bitmap returned by prepareBitmap, which may not be the one
        // created above.
        Bitmap preparedBitmap = AppUtils.prepareBitmap(getActivity(), bitmap, 0, 0, false, -1);


        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        currentPage.render(preparedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // Display the page
        if (!preparedBitmap.isRecycled()) {
        	imageView.setImageBitmap(preparedBitmap);
        }
        
        // Runs after the new page is open, because it reads currentPage's index.
        updateButtonStates();
        
        /* Notify the page change listener of the new page. */
        if (pageChangeListener != null) {
        	// Passes the page index together with the item's id and category.
        	pageChangeListener.onPageChanged(index, pageItems.get(itemIndex).getId(), pageItems.get(itemIndex).getCategory());
        }
        
    }
	
	private View.OnClickListener createPageButtonListener(final int action) {	
		
			return (new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Every action, including showing and hiding the page panel, is ignored until
					// a page is open.
					if (currentPage != null) {
						if (action == MabPdfView.ACTION_PREVIOUS) {
							showPage(currentPage.getIndex() - 1);	                		
						} else if (action == MabPdfView.ACTION_NEXT) {
							showPage(currentPage.getIndex() + 1);
						} else if (action == MabPdfView.ACTION_FIRST) {
							showPage(0);
						} else if (action == MabPdfView.ACTION_LAST) {
							showPage(pdfRenderer.getPageCount() - 1);
						} else if (action == MabPdfView.ACTION_SHOW_PANEL) {
							pageSelectPanel.setVisibility(View.VISIBLE);
						}	else if (action == MabPdfView.ACTION_HIDE_PANEL) {
							pageSelectPanel.setVisibility(View.GONE);
						}
					}
				}             	
            });
		
	}
    
	private void updateButtonStates() {
		boolean isEnabled;
		if (currentPage != null) {
			int index = currentPage.getIndex();
			int pageCount = pdfRenderer.getPageCount();

			// Previous is disabled on the first page and next on the last. For example, index 4 of
			// 5 pages enables previous only.
			isEnabled = (index == 0) ? false : true;
			prevPageButton.setEnabled(isEnabled);

			isEnabled = (index + 1 < pageCount) ? true : false;
			nextPageButton.setEnabled(isEnabled);
			
			pageSeekBar.setProgress(index);
		} else {
			prevPageButton.setEnabled(false);
			nextPageButton.setEnabled(false);
		}
	}

	private void openPdf(Activity context, String imagePath) {
		
		File dataFile ;
		
		if (imagePath != null) {
			dataFile = new File(imagePath);			
			
			try {
				// Any renderer already open, such as one for the cached copy before a download
				// finishes, is closed before the new one opens.
				if (pdfRenderer != null) {
					closePdf();
				}
				fileDescriptor = ParcelFileDescriptor.open(dataFile, ParcelFileDescriptor.MODE_READ_ONLY);
				pdfRenderer = new PdfRenderer(fileDescriptor);
				if (pdfRenderer != null) {
					if (pageSeekBar != null) {
						// Max is the page count minus one, so progress values equal zero-based
						// page indexes.
						pageSeekBar.setMax(pdfRenderer.getPageCount() - 1);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file swaps in the placeholder image. Other I/O errors are only logged
				// and leave no renderer.
				showPlaceholder();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	protected void closePdf() throws IOException {
		// Closes in dependency order: the page, then the renderer that opened it, then the
		// descriptor it reads from. Each is nulled, so repeat calls do nothing.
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
		/* Substitutes a graphic placeholder in the case of no image found */
		if (imageView != null) {
			imageView.setImageResource(R.drawable.content_picture);			
		}

	}

	@Override
	public void onLeftEdgeReached() {		
		// Overscrolling past an edge flashes the matching button only when moving that way is
		// possible.
		if (prevPageButton.isEnabled()) {
			AppUtils.flashView((View) prevPageButton);	
		}
	}

	@Override
	public void onRightEdgeReached() {
		if (nextPageButton.isEnabled()) {
			AppUtils.flashView((View) nextPageButton);	
		}	    		
	}

	protected void loadFromUri(Uri imageUri) {

		String  filePath = AppUtils.toFilePath(imageUri.toString());
		
		try {
			openPdf(getActivity(), filePath);
		} finally {
			// In a finally block so a page is attempted even if opening throws; showPage returns
			// at once when no renderer exists.
			showPage(currentPageIndex);  
		}
        
	}
	
	@Override
	public void onDownloadComplete(int downloadType, String baseName,
			String localName, String downloadUrl, String title,
			boolean openAttachMenu, int downloadStatus) {
		// Loads only while attached, before state is saved, when the open flag is set and the type
		// is 14. The file path is the cache folder with localName appended.
		if (getActivity() != null) {
			if (!stateSaved) {
				if (openAttachMenu) {
					if (downloadType == 14) {
						loadFromUri(AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), false) + localName));
					}
				}
			}
		}
	}

	@Override
	public void onDownloadError(int downloadType, String baseName, int messageLevel,
			int errorCode) {
		
	}
	
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	// A running download is cancelled so it cannot deliver into a fragment whose state is
    	// being saved.
    	if (loadTask != null) {
    		loadTask.cancel(true);
    	}
        super.onSaveInstanceState(savedInstanceState);

        if (currentPage != null) {
            // Nothing is stored if no page is open, so a restore starts from the field's current
            // value.
            savedInstanceState.putInt("mCurrentPage", currentPage.getIndex());
        }

        stateSaved = true;
    }

	public void setPageId(long id) {
		pageId = id;		
	}
    
	public long getPageId() {
		return pageId;		
	}
	
	public void setPageTag(String tag) {		
		pageTag = tag;
	}
	
	/**
	 * Removes the first PdfPageFragment2 whose pageId equals targetId and runs the transaction
	 * immediately. Returns that fragment, or null if none match.
	 */
	@Deprecated
	protected static PdfPageFragment2 removeFragment(FragmentManager manager, long targetId) {
		
		PdfPageFragment2 returnFrag = null;
		List <Fragment> fragList = manager.getFragments();
		if (fragList != null) {
			for(Fragment frag: fragList ){
			    if (frag instanceof PdfPageFragment2) {
			    	PdfPageFragment2 pdfFrag = (PdfPageFragment2) frag; 
			    	if (pdfFrag.getPageId() == targetId) {
			    		returnFrag = pdfFrag;
			    		manager.beginTransaction().remove(frag).commit();
			    		manager.executePendingTransactions();
			    		return returnFrag;
			    	}
			    }
			}
		}
		return returnFrag;
	}

	protected void releaseResources() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		
		try {
			closePdf();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (imageView != null) {
			// When a live bitmap is found, it is logged, recycled and detached, and imageView is
			// nulled, so later calls skip this block.
			BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
			if(drawable != null) {
				if (drawable.getBitmap() != null) {
					if (!drawable.getBitmap().isRecycled()) {
						AuditLog.logItem(
								8,
								0,
								"(6)" + Integer.toHexString(drawable.getBitmap().hashCode()), 
								false);
						drawable.getBitmap().recycle();    
						imageView.setImageDrawable(null);
						imageView = null;
					}
					
				}
	        }	
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Runs each time the view is torn down, so the renderer, descriptor and shown bitmap do
		// not outlive the view.
		releaseResources();
	}
	
	public void setSourceId(long dataId) {
		sourceId = dataId;
	}

}
