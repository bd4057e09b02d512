package uk.co.tellefen.listengine;

/**
 * Gets a callback if a link is clicked
 */
public interface LinkClickListener
{
    /**
     * Callback that gets called if a link is clicked
     * @param url The url of the link
     */
    void onLinkClick(String url);
}
