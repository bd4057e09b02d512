package uk.co.tellefen.listengine;

import android.text.TextPaint;

public class LinkRun extends TextRun
{
    /** The URL of the link. */
    public String url;

    /** Where the link is on the canvas. */
    public float left, top, bottom;

    /** Size of the tap area that starts at left, top. */
    public float width, height;

    /**
     * The first argument is the displayed text passed to the superclass. u is the link target
     * stored in url.
     */
    public LinkRun( String url, int start, int end, float hOffset, TextPaint linkPaint, String u )
    {
        super( url, start, end, hOffset, linkPaint );
        this.url = u;
    }
}
