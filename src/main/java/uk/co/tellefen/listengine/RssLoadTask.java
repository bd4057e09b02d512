/*
 * Loads one feed URL off the UI thread. loadFeed parses it with a FeedHandler, sorts the articles
 * in reverse natural order, marks those already stored as read through applyReadState, and records
 * the list id in resultId. onPostExecute hands the list, feedId and resultId to the FeedListener
 * unless the activity is finishing. A MabActivity host tracks the task from onPreExecute until
 * delivery.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RssLoadTask extends AsyncTask {

	private Activity activity;
	private int maxItems = 100;
	private FeedListener listener = null;
	/**
	 * resultId is written in loadFeed on the worker thread and read in onPostExecute, which
	 * AsyncTask runs after doInBackground.
	 */
	Integer feedId = 0;
	long categoryId = 0;
	long resultId = 0; 
	
	
	@Override
	protected Object doInBackground(Object[] params) {
		// Only the first URL is used (the raw task gets an Object[]); a null result means cancelled
		// or failed.
		return loadFeed((String) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		// On failure the result is null, and the listener receives a null list.
		deliverResults((List<ArticleItem>) result); 
	}
	
	public RssLoadTask (Activity activity, FeedListener listener,  int maxItems, long feedId, long categoryId)
	{
		this.activity  = activity;
		this.listener = listener; 
		this.maxItems = maxItems;
		this.feedId = (int) feedId;
		this.categoryId = categoryId;
	}
	
	@Override
	protected void onPreExecute()
	{    	
		if (!this.isCancelled())
		{
			if (activity instanceof MabActivity) 
			{
				((MabActivity) activity).trackAsyncTask(this);
			}
		}
	}
	
	
	
	protected void deliverResults(List<ArticleItem> articles)
	{
		
		
		if (!activity.isFinishing() && listener != null)
		{
			// The third argument is resultId, the list id from applyReadState, not categoryId.
			listener.onArticlesLoaded(articles, feedId, resultId);
		}
		
		if (activity instanceof MabActivity) 
		{
			((MabActivity) activity).untrackAsyncTask(this);
		}
		
	}
	
	
	
	protected  List<ArticleItem> loadFeed(String... urls) {
		
		if (this.isCancelled()) return null;
				
		final String urlString = urls[0];

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // FeedHandler matches local names, which a parser reports only when namespace aware.
        spf.setNamespaceAware(true);
        SAXParser sp;
        FeedHandler handler = new FeedHandler(maxItems);
        
        
        try
        {
            sp = spf.newSAXParser();
            URL url = null;
            
           	try {
            	url = new URL(urlString);
            	
            	XMLReader xr = sp.getXMLReader();
            	
                xr.setContentHandler(handler);
                xr.setEntityResolver(handler);
                // In dev mode the whole feed is downloaded once just to log it; the parse below
                // opens a second connection.
                if (AppUtils.isDevMode(AppContextProvider.getAppContext()))
                {
                
	                InputStream is = url.openStream();      
	                
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	                byte[] buffer = new byte[1024];
	                int length = 0;
	                while( (length = is.read(buffer)) != -1 ) {
	                    baos.write(buffer, 0, length);
	                }
	
	                String data = new String(baos.toString("UTF-8"));
	                data = data.trim();
	                Log.v("ASPECIAL", data);
                }
                // The parser detects the encoding from the byte stream.
                xr.parse(new InputSource(url.openStream()));

                // reverseOrder uses natural ordering, so with two or more items ArticleItem must
                // implement Comparable or sort throws ClassCastException.
                Collections.sort(handler.getItems(), Collections.reverseOrder());       
                
                long listItemId = applyReadState(handler.getItems());
                
                resultId = listItemId;
            	
                return handler.getItems();

            }
            catch (IOException e) 
            {
            	// A malformed URL or a network error ends here, and the method returns null.
            	e.printStackTrace();
            }
            catch (SAXException e) 
            {
            	e.printStackTrace();
            	// retry, reading the feed through a character stream
            	try { 
                	// Reads characters with the platform default charset. The same handler is
                	// reused, so items collected before the first parse failed remain in its list
                	// and count toward maxItems.
                	InputStreamReader reader = new InputStreamReader(url.openStream());
                	
                	InputSource is = new InputSource();
                	is.setCharacterStream(reader);
                	sp.parse(is, handler);
                	                	
                	Collections.sort(handler.getItems(), Collections.reverseOrder());       

                    long listItemId = applyReadState(handler.getItems());
                    
                    resultId = listItemId;
                    
                	return handler.getItems();
            		
            	}
            	catch (SAXException e1) 
            	{
            		e1.printStackTrace();
            	}
            	catch (IOException e1) 
            	{
            		e1.printStackTrace();
            	}
            	
            	return null;
            } 
        }
        catch (ParserConfigurationException e) 
        {
        	e.printStackTrace();
        }
        catch (SAXException e) 
        {
        	e.printStackTrace();
        }
        
        return null;        
	}
	
	
	// Marks the articles already stored in the list as read and returns the id of that list
	private long applyReadState(List<ArticleItem> items)
	{
		ListDatabase db = new ListDatabase(activity);
        AppUtils.openDatabase(db, null, null);
				        
        // Without a category the feed id is itself the list id; otherwise the database maps the
        // category to its module list item.
        long listItemId  = feedId;
        
        if (categoryId != 0)
        {
        	listItemId = db.getModuleListItemId(categoryId);
        }
        
        Cursor itemCursor = db.queryChildItems((int) listItemId, false, false);
		// On an empty cursor isAfterLast is already true, so no article is touched.
		itemCursor.moveToFirst();
		
		while (!itemCursor.isAfterLast())
		{
			String title = itemCursor.getString(itemCursor.getColumnIndex("mmi_notes"));
			
			// Each stored row marks at most one article: the first whose getTitle equals mmi_notes
			// or whose getDisplayTitle equals mmi_website. Rows g1 and g2 against articles g2 and
			// g1 mark both articles.
			for (ArticleItem i : items)
			{
				String iTitle =  i.getTitle();
				
				if (title  != null && iTitle != null && iTitle.equals(title))
				{
					i.setRead(true);
					break;
				}
				else
				{
					String website = itemCursor.getString(itemCursor.getColumnIndex("mmi_website"));
					
					if (i.getDisplayTitle().equals(website))
					{
						i.setRead(true);
						break;
					}
				}
			}
						
			itemCursor.moveToNext();	
		}
		
		db.closeDatabase();
		
		return listItemId;
	}
	
	
	
}
