/*
 * SAX handler that turns RSS item and Atom entry elements into ArticleItem objects, up to
 * maxItems. startElement notes when an item opens, captures link href and media url attributes,
 * and clears the text buffer; characters fills the buffer. endElement copies the buffered text
 * into the current item by element name and adds the item to the list when it closes. Per-item
 * flags and pending URLs are reset at each item end, so state does not carry between items.
 */
package uk.co.tellefen.listengine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class FeedHandler extends DefaultHandler {

    private static String rssTag = "RSS";
    
    private ArticleItem currentItem = new ArticleItem();
    private List<ArticleItem> items = new ArrayList<ArticleItem>();
    /**
     * Counts items added. Once it reaches maxItems, start and end handling stop, though the parser
     * still reads the rest of the document.
     */
    private int itemCount = 0;
    /**
     * Cleared at every start tag and never at end tags, so an end tag sees the text after the last
     * child opened. For <author><name>Ann</name>\n</author>, the author end sees "Ann\n", which
     * trim reduces to Ann.
     */
    StringBuffer textBuffer = new StringBuffer();
    /**
     * True from an item or entry start to its end; elements outside items, such as a channel title
     * or image, are ignored.
     */
    private boolean inItem= false;

    
    private String pendingUrl;
    /**
     * URL attribute from the latest enclosure, thumbnail or content start tag, waiting to become
     * the summary at the next description, content or thumbnail end.
     */
    private String enclosureUrl;
    
    private boolean titleSeen = false;
    private boolean descriptionSeen = false;
    private boolean dateSeen = false;
    private boolean updatedSeen = false;
    private boolean authorSeen = false;
    private boolean idSeen = false;
    /**
     * First accepted link href of the current item; once it is set, later link tags in the item
     * are not examined.
     */
    private String linkHref = "";
    
    private int maxItems = 100;
    private String updatedText = "";
    
    public FeedHandler (int maxItems)
    {
    	this.maxItems = maxItems;
    }
    
    /**
     * External entities declared by the feed are never loaded.
     **/
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
    
    /**
     * This will be called when the tags of the XML starts.
     **/
	 @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) {
	
		if (itemCount < maxItems) {
    		
    		if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry"))
    		{

        		inItem = true;
               	linkHref = "";
           	}
                
           	if (inItem)
        	{
           
           		// A link with no type attribute is accepted, and one with a type only if it is
           		// text/html. Given <link type="application/atom+xml" href="a"/> then <link
           		// type="text/html" href="b"/>, the first is skipped and linkHref becomes b.
           		if (linkHref.equals("") && localName.equalsIgnoreCase("link"))
           		{
               		if (atts.getLength() > 0)
               		{
               			String linkValue = "";
               			boolean isAlternate = false;
               			boolean isHtml = false;
                        for (int i = 0 ; i < atts.getLength(); i++)
                        {
                        	if (atts.getLocalName(i).equalsIgnoreCase("href"))
                        	{
                        		linkValue = atts.getValue(i);
                        	}
                        	else if (atts.getLocalName(i).equalsIgnoreCase("type"))
                        	{
                        		isAlternate = true;
                        		
                        		if (atts.getValue(i).equalsIgnoreCase("text/html"))
                        		{
                        			isHtml = true;
                        		}
                        	}
                        }
                        
                        if (!isAlternate || (isAlternate && isHtml))
           	    		{
                        	linkHref = linkValue;
           	    		}
               		}
           		}
           		else if (localName.equalsIgnoreCase("enclosure") || localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("media:thumbnail") || localName.equalsIgnoreCase("media:content") || localName.equalsIgnoreCase("content"))
             	{
             		if (atts.getLength() > 0)
             		{
             			// look for a url
                        for (int i = 0 ; i < atts.getLength(); i++)
                        {
                        	// Only the first url attribute counts, and a later matching tag
                        	// overwrites the pending URL.
                        	if (atts.getLocalName(i).equalsIgnoreCase("url"))
                        	{
                        		enclosureUrl = atts.getValue(i);
                        		break;
                        	}
                        }
           		   }
             	}

           	}
        	
    	}
		       
        textBuffer = new StringBuffer();
    }

    /**
     * This will be called when the tags of the XML end.
     **/
    @Override
    public void endElement(String namespaceURI, String localName,
            String qName) {

    	if (inItem && itemCount < maxItems)
    	{
   	    	// The feed's title goes to description; description or content goes to
   	    	// cleanDescription; id or guid goes to title; author goes to link; link goes to
   	    	// customTitle. The seen flags keep the first title, description, date and id of each
   	    	// item.
   	    	if (!titleSeen && localName.equalsIgnoreCase("title"))
	        {
   	    		currentItem.setDescription(textBuffer.toString().trim());
    	        titleSeen = true;	
	        }        
	        else if (!descriptionSeen && (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("content")))
	        {
	        	currentItem.setCleanDescription(textBuffer.toString().trim());
	        	
        		descriptionSeen = true;
        		
   	    		// use the enclosure url as image, else the first img tag of the description
        		if (enclosureUrl != null)
	    		{
            		// An enclosure seen before the description wins, and it is consumed so a later
            		// thumbnail end does not reuse it.
            		currentItem.setSummary(enclosureUrl);
            		enclosureUrl = null;
            	}
	    		else
	    		{
	    			try
	    			{
		    			// With no enclosure, Jsoup scans the description HTML and the first img
		    			// with a src becomes the image. A parse failure is printed and leaves the
		    			// summary unchanged.
		    			org.jsoup.select.Elements elements = Jsoup.parse(currentItem.getCleanDescription()).select("img");
		    			
		            	if (elements.size() > 0)
		        		{
		            		for (org.jsoup.nodes.Element e : elements)    
		                    {
		            			if (e.hasAttr("src"))
		            			{
		            				currentItem.setSummary(e.attr("src"));
			            			break;
		            			}
		                    }
		        		}
	    			}
	    			catch (Exception ex)
	    			{
	    				ex.printStackTrace();
	    			}
	    		}
	        }
	        else if (!dateSeen && (localName.equalsIgnoreCase("pubdate") || localName.equalsIgnoreCase("published")))
	        {
	            currentItem.setPubDate(textBuffer.toString());
	            
	            dateSeen = true;
	        }
	        else if (localName.equalsIgnoreCase("updated"))
	        {
	        	// Kept only as a fallback date for the item end.
	        	updatedSeen = true;
	        	updatedText = textBuffer.toString();

	        }
	        else if (localName.equalsIgnoreCase("link"))
	        {
 	           	// RSS links carry text and Atom links an href, so the buffered text is used when
 	           	// present, else the accepted href. Whitespace-only text counts as present.
 	           	if (textBuffer.length() > 0)
            	{
	        		currentItem.setCustomTitle(textBuffer.toString());
            	}
	           	else if (!linkHref.equals(""))
	           	{
	           		currentItem.setCustomTitle(linkHref);
	           	}
	        }
	        else if (localName.equalsIgnoreCase("author"))
	        {
	            // author always overwrites and sets authorSeen, which stops managingEditor,
	            // contributor or source from replacing it later in the item.
	            currentItem.setLink(textBuffer.toString().trim());
	            authorSeen = true;
	        }
	        else if (!idSeen && (localName.equalsIgnoreCase("id") || localName.equalsIgnoreCase("guid")))
	        {
	            currentItem.setTitle(textBuffer.toString());
	
	            idSeen = true;
	        }
	        else if (localName.equalsIgnoreCase("image"))
	        {
	            // An image element's text overrides any summary set earlier in the item.
	            currentItem.setSummary(textBuffer.toString().trim());
	        }
	        else if (localName.equalsIgnoreCase("thumbnail") || localName.equalsIgnoreCase("media:thumbnail"))
	        {
		        if (enclosureUrl != null)
	    		{
            		currentItem.setSummary(enclosureUrl);
            		enclosureUrl = null;
            	}
	        }
	        else if (!authorSeen && (localName.equalsIgnoreCase("managingEditor") || localName.equalsIgnoreCase("contributor") || localName.equalsIgnoreCase("source")))
	        {

	            currentItem.setLink(textBuffer.toString().trim());
	            authorSeen = true;
	        }
	        
	        if (localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("entry"))
	    	{    		
	        	// An Atom entry with <updated> but no <published> gets the updated text as its
	        	// date.
	        	if (!dateSeen && updatedSeen)
	        	{
	        		currentItem.setPubDate(updatedText);
	        	}
		        
	        	// reset the per-item state for the next item
	        	titleSeen = false;
	            descriptionSeen = false;
	            dateSeen = false;
	            authorSeen = false;
	            idSeen = false;
		        updatedSeen = false;
	        	updatedText = "";
		
		        pendingUrl = null;
		        enclosureUrl = null;
		        
		        inItem = false;
	        	
		        // Kept in document order; RssLoadTask sorts it afterwards.
		        items.add(currentItem);
		        currentItem = new ArticleItem();

	        	itemCount++;
	    	}
    	}
    }

    /**
     * This will be called when there are characters in XML and Used to 
     * get the text between Tags. 
     **/
    @Override
    public void characters(char ch[], int startIdx, int length) {
    	
    	if (length > 0)
    	{
    		textBuffer.append(new String(ch, startIdx, length));
    	
    	}


    }
    
    
    public List<ArticleItem> getItems()
    {
    	// Returns the live list, which RssLoadTask sorts in place.
    	return items;
    }

}
