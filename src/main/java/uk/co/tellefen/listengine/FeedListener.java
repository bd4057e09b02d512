/*
 * Callback receiving a loaded article list with its feed and list ids.
 */
package uk.co.tellefen.listengine;

import java.util.List;

public interface FeedListener {
	void onArticlesLoaded(List<ArticleItem> articles, long feedId, long categoryId);
}
