/*
 * Shows pdf items in one of two ways, chosen by getFragmentType. With any type but 1, each page is
 * the inherited web page opening a Google Drive link to the file, with the address bar hidden.
 * With type 1, each bound page gets a MabPdfView added to its container. These views are kept in a
 * list so their bitmaps can be recycled when visibility changes or views are released. A page
 * going offscreen has its pdf view released.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class PdfPage extends WebPage
{
	/**
	 * Pdf views created by bindWebView in pdf-view mode. The list is emptied by
	 * updateTitleVisibility after their bitmaps are recycled.
	 */
	private ArrayList<MabPdfView> pdfViews = new ArrayList<MabPdfView>();
	/** The view that the pdf views of the bound pages were added to. */
	private ViewGroup container;

	/** A page shows its pdf in the web view; local pdfs (fragment type 1) are drawn by pdf views. */
	boolean isSinglePage()
	{
		return getFragmentType() != 1;
	}

	@Override
	int getLayoutId(Integer flags)
	{
		if (isSinglePage())
		{
			return super.getLayoutId(flags);
		}
		return R.layout.mab_module_pager_pdf_container;
	}

	@Override
	int getPagerMode()
	{
		return isSinglePage() ? 1 : 2;
	}

	@Override
	boolean isRetained()
	{
		return true;
	}

	@Override
	void restoreState(Bundle savedInstanceState)
	{
	}

	/**
	 * Reuses the fragment that PdfPageFragment2.removeFragment returns for the item's id, if there
	 * is one. Otherwise it builds a new fragment tagged with the module id and given the item id.
	 */
	@Override
	@Deprecated
	public Fragment createFragment(FragmentManager fm, int position)
	{
		PdfPageFragment2 f = PdfPageFragment2.removeFragment(fm, items.get(position).getId());
		if (f != null)
		{
			return f;
		}
		f = new PdfPageFragment2(moduleId, position, items, true);
		f.setPageTag(refreshPlayerAt(position));
		f.setPageId(items.get(position).getId());
		return f;
	}

	/**
	 * Ignores the position: every page tag is the module id as text, so module 42 gives "42".
	 */
	private String refreshPlayerAt(int position)
	{
		String pageId = String.valueOf(moduleId);
		return pageId;
	}

	/**
	 * Web-view mode opens the file's Drive edit link, built from the base name that DialogUtils
	 * derives from the item's category.
	 */
	@Override
	String getPageUrl(ListItem item)
	{
		return "https://drive.google.com/file/d/" + DialogUtils.driveBaseName(item.getCategory())
				+ "/edit?usp=sharing";
	}

	@Override
	void bindWebView(View view, Context context, int position)
	{
		if (isSinglePage() == true)
		{
			super.bindWebView(view, context, position);
		}
		else
		{
			// The pdf path is resolved from the item's category, and this page listens for the
			// view's page changes.
			MabPdfView pdfView = new MabPdfView(getHostContext(), moduleId, position, items,
				resolvePath(items.get(position).getCategory()), null, true, false);

			pdfView.setPageChangeListener(this);
			ViewGroup parentGroup = (ViewGroup)view;
			parentGroup.addView(pdfView);
			// Only the latest container is remembered; releaseViews clears its children.
			container = parentGroup;
			pdfViews.add(pdfView);
		}		
	}
	
	@Override
	void onPageStateChanged(int position, boolean offscreen, Object container)
	{	
		if (isSinglePage() == true)
		{
			super.onPageStateChanged(position, offscreen, container);
		}
		else
		{		
			// Releases only the first pdf view found in the page's container; other children are
			// left alone.
			if (container instanceof ViewGroup)
			{
				ViewGroup layout = (ViewGroup)container;
				for (int i=0; i< layout.getChildCount(); i++)
				{
					if (layout.getChildAt(i) instanceof MabPdfView)
					{
						((MabPdfView)layout.getChildAt(i)).release();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public int getPageStyle()
	{
		return 1;
	}
	
	/**
	 * Recycles the bitmap behind the view's pdf image, then clears the image view so it no longer
	 * points at the recycled bitmap.
	 */
	void recyclePdfImage(MabPdfView view)
	{
		ImageView imageView = view.getIvPdfImage();
		if (imageView != null)
		{
			if (AppUtils.hasBitmapDrawable(imageView))
			{
				BitmapDrawable bmpDrawable = (BitmapDrawable)imageView.getDrawable();
				if (bmpDrawable != null)
				{
					Bitmap bitmap = bmpDrawable.getBitmap();
					if (bitmap != null)
					{
						bitmap.recycle();
					}
				}
			}
			imageView.setImageBitmap(null);
		}
	}

	@Override
	boolean hasFooter()
	{
		return false;
	}
	
	/**
	 * Recycles and forgets every tracked pdf view, then removes all children of the last
	 * container.
	 */
	@Override
	void releaseViews()
	{
		super.releaseViews();
		updateTitleVisibility();
		if (this.container != null)
		{
			this.container.removeAllViews();
			this.container = null;
		}
	}
	
	@Override
	void onVisibilityChanged(boolean isVisible)
	{
		if (isSinglePage() == true)
		{
			super.onVisibilityChanged(isVisible);
		}
		else
		{
			updateTitleVisibility();
		}
	}
	
	/**
	 * Recycles each tracked pdf view's bitmap and removes the view from the list. A
	 * ConcurrentModificationException ends the pass and leaves the remaining views in the list.
	 */
	private void updateTitleVisibility()
	{
		try
		{
			Iterator<MabPdfView> iter2 = pdfViews.iterator();
			while (iter2.hasNext())
			{
				recyclePdfImage(iter2.next());
				iter2.remove();
			}
		}
		catch (ConcurrentModificationException cme)
		{
		}
	}

	/**
	 * False hides the address bar that WebPage.bindWebView would otherwise show.
	 */
	@Override
	boolean getPlayableItems()
	{
		return false;
	}
}
