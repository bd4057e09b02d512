/*
 * Callback reporting a new title, whether it is a subheading, and its subtitle.
 */
package uk.co.tellefen.listengine;

public interface TitleListener {

    void onTitleChanged(String title, boolean subheading, String subTitle);
}
