/*
 * A PdfPage that prepares with load mode 5 and reports fragment type 1, so its pages are drawn by
 * pdf views, not the web view.
 */
package uk.co.tellefen.listengine;

public class LocalPdfPage extends PdfPage
{
	@Override
	public boolean prepareContent()
	{
		loadMode = 5;
		return super.prepareContent();
	}

	@Override
	String getMimeType()
	{
		return "application/pdf";
	}
	
	@Override
	int getFragmentType()
	{
		return 1;
	}		
}
