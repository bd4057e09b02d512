/*
 * Loads an RSS feed into a list of articles and opens a browser activity when an article is
 * tapped. populateTitle calls the prepareQuery hook, which subclasses use to set feedUrl, then
 * starts an RssLoadTask that reports back through onArticlesLoaded, where the list adapter is
 * built. Settings arrive through onResult by id and set the background and text colors, the url,
 * the feed id and the article limit. Swipe, the refresh button and restoreDisplayState all reload
 * through populateTitle. onPause cancels the running task, and onResume restarts the load if the
 * first one never finished.
 */
package uk.co.tellefen.listengine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.catalistapp.mab.R;

import java.util.List;

public class RssFeedFragment extends ItemEditFragment implements FeedListener
{

    @Override
    int getLayoutId() {
        return R.layout.mab_module_rss_feed;
    }

    ListView listView;
    private ProgressBar progressBar;
    private LinearLayout progressContainer;
	private SwipeRefreshLayout refreshLayout;
	private ImageButton refreshButton;
    /**
     * Null until the first load delivers a list; the click handler reads it.
     */
    List<ArticleItem> articles = null;
    /**
     * Set by setting 131 or by prepareQuery, and normalized again before each load.
     */
    String feedUrl = "";
    private RssLoadTask feedTask;
    /**
     * Despite its name, this holds a resolved color, used as the adapter background.
     */
    protected int displayStyle = 0;
    private int textColor = 0;
	private ArticleAdapter articleAdapter; 
	/**
	 * Set true when a load starts and false in onArticlesLoaded; onResume reloads while it is
	 * still true.
	 */
	private boolean firstLoad = true;
	/**
	 * A swipe refresh sets this so the progress bar stays hidden under the swipe spinner.
	 */
	private boolean refreshing = false;
	private int articleLimit = 100;
    /**
     * 0 means the click handler passes moduleId as the module id instead.
     */
    private int feedId = 0;
	LinearLayout termContainer;
    private String feedName;

    @Override
    public void bindViews() {
    	super.bindViews();

		termContainer = (LinearLayout) findView(R.id.ll_mab_rss_google_term);
		// The search-term row is shown only for subclasses whose getSaveTarget returns true.
		termContainer.setVisibility(getSaveTarget() ? View.VISIBLE : View.GONE);
		refreshLayout = (SwipeRefreshLayout) findView(R.id.srl_mab_rss_refresher);
        listView = (ListView) findView(R.id.lv_mab_rss_feed);
        refreshButton = (ImageButton) findView(R.id.ib_mab_rss_refresh);
		progressBar = (ProgressBar)findView(R.id.pb_mab_rss);
		progressContainer = (LinearLayout) findView(R.id.ll_mab_rss_progbar_container);
    }

	@Override
	public void bindListeners() {
		super.bindListeners();

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Must be set before populateTitle, which checks it to decide whether to show the
				// progress bar.
				refreshing = true;
				populateTitle();

			}
		});

        refreshButton.setOnClickListener(new View.OnClickListener() {
	
	            @Override
	            public void onClick(View v) {
					populateTitle();
	            }
	        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> a, View v, int index, long id) {
                // called when an individual list item is clicked
                ArticleItem clickedItem = ((ArticleAdapter) a.getAdapter()).getItem(index);
                Bundle bundle = new Bundle();
                // clicked, so start the article browser and pass the articles
                Intent i = new Intent(getActivity(), MabActivityBrowserFrags.class);

                i.putExtra("EX_NSITEMID", itemId);
                i.putExtra("EX_NSMODID", feedId > 0 ? feedId : moduleId);
                i.putExtra("EX_MAID", miniAppId);
                i.putExtra("EX_RSS_VIEW", true);
                i.putExtra("EX_CUSTOM_TITLE",clickedItem.getDescription());
				Intent parentIntent = getActivity().getIntent();
				i.putExtra("EX_ICRESPTH", parentIntent.getStringExtra("EX_ICRESPTH"));
                i.putExtra("EX_RSS_AL", bundle);
                // When updateBuyButton is true, every article is passed. Example: 3 articles with
                // the second tapped give ARTICLENUM0 to ARTICLENUM2, EX_RSS_CA 1 and EX_RSS_NA 3.
                // Otherwise only the tapped article is sent, as ARTICLENUM0 with a count of 1.
                if (updateBuyButton()) {
                	int count = 0;
	                for (ArticleItem item:articles) {
		                bundle.putSerializable("ARTICLENUM" + count, item);
		                count++;
		            }
		            i.putExtra("EX_RSS_CA", index);
		            i.putExtra("EX_RSS_NA", count);
                }
                else {
                	bundle.putSerializable("ARTICLENUM" + 0, clickedItem);
                	i.putExtra("EX_RSS_NA", 1);
                }
                

                startActivity(i);

                // update the article's read state
                ArticleItem.setMarkedRead(clickedItem.getTitle(), false);
            }
        });
    }

    @Override
    public void restoreDisplayState(Bundle savedInstanceState) {
    	super.restoreDisplayState(savedInstanceState);

		// Restoring state always starts a fresh load.
		populateTitle();
    }

    void populateTitle() {

		// prepareQuery runs even when settings are locked, so subclasses still rebuild feedUrl.
		prepareQuery();

		// With settings locked or feature "32" off, nothing loads and firstLoad keeps its value.
		if (!settingsLocked) {
			if (AppUtils.isFeatureEnabled("32")) {
				firstLoad = true;
				if (!refreshing)
					progressBar.setVisibility(View.VISIBLE);
				// now fill in the feed url and launch task to get feed text

				feedTask = new RssLoadTask(getActivity(), this, articleLimit, itemId, feedId);

				// Normalizing here also covers urls that prepareQuery built.
				feedUrl = AppUtils.normalizeUrl(feedUrl);
				feedTask.execute(feedUrl);

				// Tracking registers the task with the activity; onPause untracks it.
				if (getActivity() instanceof MabActivity)
					((MabActivity)getActivity()).trackAsyncTask(feedTask);
			}
		}
    }
    
    void prepareQuery() {

    }

	@Override
	public void onResult(int type, String message) {
		super.onResult(type, message);
		switch(type) {
			case 49:
				// The raw key is kept in feedName and later passed to applyBackground.
				displayStyle = AppUtils.resolveColor(appContext, miniAppId, message, AppUtils.themeVariant(themeIndex));
                feedName = message;
				break;
			case 131:
				if (!settingsLocked)
					feedUrl = AppUtils.normalizeUrl(message);
				break;

			case 167:
				// The theme text color key leaves textColor at 0, so the adapter keeps its own
				// accent color.
				if (!message.equals(ListEngineConfig.THEME_TEXT_COLOR_KEY))
					textColor = AppUtils.resolveColor(appContext, miniAppId, message, AppUtils.themeVariant(themeIndex));
				break;
			case 170:
				if (!message.equals("")) {
					// For a group record, the group index is mapped to a module id under parentId.
					// An index of 0 or a lookup result of -1 leaves feedId unchanged.
					ModuleRecord st = ModuleRecord.parse(message);
					if (!st.isGroup())
						feedId = st.getModuleType();
					else {
						// need feed group id and look up modid
						int targetId = st.getGroupIndex();
						if (targetId != 0) {
							ListDatabase localDb = new ListDatabase(getActivity());
				        	AppUtils.openDatabase(localDb, null, null);
				    		long localReturnId = findModuleIdForGroup(targetId, localDb, parentId);
				    		localDb.closeDatabase();
		    		
				    		if (localReturnId != -1)
				    			feedId = (int) localReturnId;
				    	}							        	
					}
				}	
				break;

			case 173:
				// A limit that is not a number keeps the one before.
				if (!settingsLocked && message.matches("\\d{1,9}"))
					articleLimit = Integer.valueOf(message);
				break;
            default:
                break;
        }
	}

    @Override
    public void onArticlesLoaded(List<ArticleItem> articles, long order, long groupDivisor) {

    	// Loading state is reset even if the fragment has been detached.
    	firstLoad = false;
		refreshLayout.setRefreshing(false);
        refreshing = false;
		this.articles = articles;
		progressBar.setVisibility(View.GONE);
		
		// The adapter is built only while attached, but onDataChanged runs either way.
		if (getActivity() != null) {
			// call the adapter constructor with values
            List<ArticleItem> list = articles;
            // For a null or empty list, the previous adapter stays in place and the toasts suggest
            // switching between http and https.
            if (list != null && list.size() > 0) {
            
				// pass the values to the list view
                articleAdapter = new ArticleAdapter(getActivity(), R.layout.mab_rss_article_list_item, R.id.mab_rss_list_headline, articles, order, groupDivisor);
                articleAdapter.setBackgroundColor(displayStyle);
                // 0 means no text color was set, so no accent is applied.
                if (textColor != 0)
                    articleAdapter.setAccentColor(textColor);
				listView.setAdapter(articleAdapter);
				AppUtils.applyBackground(progressContainer, this.miniAppId, feedName, this.themeIndex);
			}
            else {
            	DialogUtils.showShortToast(getActivity(), "No news items found ...");
            	// may be the secure/insecure switch is needed
            	if (feedUrl.startsWith("http://")) {
            		DialogUtils.showShortToast(getActivity(), "Try entering a secure url starting with https://");
            	}
            	else if (feedUrl.startsWith("https://"))
            		DialogUtils.showShortToast(getActivity(), "Try entering a url starting with http://");
            }
		}
		
		onDataChanged();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	// cancel the asynctask
		if (feedTask != null && ! feedTask.isCancelled()) {
			feedTask.cancel(true);

			if (getActivity() instanceof MabActivity)
				((MabActivity)getActivity()).untrackAsyncTask(feedTask);
		}
    }


	@Override
	public void onResume() {
		super.onResume();
		
		// listView is null until bindViews has run.
		if (listView != null) {
			
			// still waiting for the first load, so start it again
			if (firstLoad) {
				restoreDisplayState((Bundle) null);
			}
			else {
                ArticleAdapter listAdapter = (ArticleAdapter) listView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (listView != null) {
			ArticleAdapter listAdapter = (ArticleAdapter) listView.getAdapter();
		}
		if (feedTask != null)
			feedTask.cancel(true);
		
		// Clears the items and stops any image loads still running.
		if (articleAdapter != null) {
			articleAdapter.clear();
			articleAdapter.cancelImageTasks();
			articleAdapter = null;
		}
	}


	boolean getSaveTarget() {
		return false;
	}

	@Override
	public boolean allowsRefresh() {
		return true;
	}

	@Override
	void bindItem(ListDatabase dbHelper, long rowId) {
	}

	@Override
	void onItemsLoaded(ListItem item) {
	}

	/**
	 * Returning false makes a click pass only the tapped article.
	 */
	boolean updateBuyButton() {
		return false;
	}

	@Override
	public boolean isInputEmpty() {
		// True only when the search-term row is visible and the search field is empty; a hidden
		// row always gives false.
		return !(termContainer.getVisibility() == View.GONE || ! titleField.getText().toString().equals(""));
	}
}
