/*
 * Turns the words typed into titleField into a news search RSS url and stores it in the inherited
 * feedUrl, which the parent's populateTitle then loads. The flow is: a search key press or a
 * parent refresh calls populateTitle, which calls prepareQuery, then buildQuery, and each url ends
 * with the same edition query built from the device's default locale. buildQuery is the override
 * point: a subclass can return a local or geo url instead, using buildLocalUrl, buildGeoUrl or
 * buildGeoUrlForRegion. getSaveTarget returning true makes the parent show the search-term row.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.catalistapp.mab.R;

import java.util.Locale;

public class GoogleNewsSearchFragment extends RssFeedFragment
{
	/**
	 * Search urls append the encoded terms, a slash, the same terms again, then the edition query.
	 */
	static String searchUrlBase = ServerUrls.getNewsBaseUrl() + "news/rss/explore/section/q/";
	static String localFeedUrl = ServerUrls.getNewsBaseUrl() + "news/rss/local";
    static String forYouFeedUrl = ServerUrls.getNewsBaseUrl() + "news/rss/sfy";
    static String geoFeedUrl = ServerUrls.getNewsBaseUrl() + "news/rss/local/section/geo/";
    /**
     * Sits between the place and the second copy of it in buildGeoUrlForRegion; its comma is
     * literal, not encoded.
     */
    static String ukLocationSuffix = ",United%20Kingdom/";
    /**
     * Only editionParam starts with "?", so buildEditionQuery must put it first and the "&"
     * parameters after it.
     */
    static String editionParam = "?ned=";
    static String languageParam = "&hl=";
    static String regionParam = "&gl=";

    @Override
    void prepareQuery() {
    	
    	// build the query url and set the feedurl field
    	feedUrl = buildQuery();
    	// The keyboard is hidden only when a url was actually built.
    	if (! feedUrl.equals("")) {
	    	// hide the keyboard
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(titleField.getWindowToken(), 0);
    	}
    }

    String buildQuery() {
        return buildSearchUrl();
    }

    String buildGeoUrl(String place) {
        // Example: place "Leeds" gives geoFeedUrl + "Leeds/Leeds" + the edition query, with the
        // place encoded in both segments.
        return geoFeedUrl + Uri.encode(place) + "/" + Uri.encode(place) + buildEditionQuery();
    }

    String buildGeoUrlForRegion(String place, String chosenRegion) {
        // Example: place "Leeds" and region "Wales" give geoFeedUrl +
        // "Leeds,United%20Kingdom/Leeds,Wales" + the edition query.
        return geoFeedUrl + Uri.encode(place) + ukLocationSuffix + Uri.encode(place) + "," + Uri.encode(chosenRegion) + buildEditionQuery();
    }

    private String buildSearchUrl() {
        String input = titleField.getText().toString();
        String appendText = "";
        // Splitting on single spaces means a doubled space gives an empty term, so "uk  news"
        // becomes "uk%20%20news". Leading empty terms are skipped because appendText is still
        // empty. Empty input yields searchUrlBase + "/" + the edition query.
        String[] terms = input.split(" ");
        for(int i = 0; i < terms.length; i++) {
            if (appendText.equals(""))
                appendText = Uri.encode(terms[i]);
            else
                appendText = appendText + "%20" + Uri.encode(terms[i]);
        }

        // Example: "local vote" becomes searchUrlBase + "local%20vote/local%20vote" + the edition
        // query.
        return searchUrlBase + appendText + "/" + appendText + buildEditionQuery();
    }

    private String buildEditionQuery() {
        String countryCode = getCountryCode();

        String languageCode = getLanguageTag(countryCode);

        String editionCountry = getEditionCountry(countryCode);

        // Example: a default locale of en-GB gives "?ned=uk&hl=en-GB&gl=GB".
        return  editionParam +
                editionCountry +
                languageParam +
                languageCode +
                regionParam +
                countryCode;
    }

    private String getCountryCode() {
        // This is empty when the default locale has no country, which leads to edition "us",
        // legacy language "en" and an empty gl value.
        return Locale.getDefault().getCountry();
    }

    private String getLanguageTag(String countryCode) {
        String languageCode;
        // Locale.toLanguageTag only exists from API 21, so older devices use the fixed country
        // table instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            languageCode = Locale.getDefault().toLanguageTag();
        }
        else {
            languageCode = getLegacyLanguage(countryCode);
        }
        return languageCode;
    }

    String buildLocalUrl() {
        return  localFeedUrl + buildEditionQuery();
    }

    private String getLegacyLanguage(String countryCode) {
        String languageCode;
        // Countries missing from this table fall back to plain "en".
        if (countryCode.equals("GB"))
            languageCode = "en-gb";
        else if (countryCode.equals("IE"))
            languageCode = "en_ie";
        else if (countryCode.equals("US"))
            languageCode = "en-us";
        else if (countryCode.equals("CA"))
            languageCode = "en-ca";
        else if (countryCode.equals("AU"))
            languageCode = "en-au";
        else if (countryCode.equals("NZ"))
            languageCode = "en-nz";
        else if (countryCode.equals("ZA"))
            languageCode = "en_za";
        else
            languageCode = "en";
        return languageCode;
    }

    private String getEditionCountry(String countryCode) {
        String editionCountry;
        // Any country not listed, including an empty one, uses the "us" edition.
        if (countryCode.equals("GB"))
            editionCountry = "uk";
        else if (countryCode.equals("IE"))
            editionCountry = "en_ie";
        else if (countryCode.equals("US"))
            editionCountry = "us";
        else if (countryCode.equals("CA"))
            editionCountry = "ca";
        else if (countryCode.equals("AU"))
            editionCountry = "au";
        else if (countryCode.equals("NZ"))
            editionCountry = "nz";
        else if (countryCode.equals("IN"))
            editionCountry = "in";
        else if (countryCode.equals("IL"))
            editionCountry = "en_il";
        else if (countryCode.equals("ZA"))
            editionCountry = "en_za";
        else
            editionCountry = "us";
        return editionCountry;
    }

    @Override
    public void bindListeners() {
    	super.bindListeners();
    	
    	// Only the keyboard's search action starts a load; returning false for other actions
    	// leaves them to the default handling.
    	titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// load the feed for the search text
					populateTitle();
					return true;
				}
				return false;
			}
		});

    }
    
    @Override
    public void bindViews()
    {
    	super.bindViews();

    	// Whether the search field can be edited depends on the current user's effective role; a
    	// disabled field is drawn in the blue color instead.
    	titleField.setEnabled(MabUser.isAllowedTransition(AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0));
        
    	if (! titleField.isEnabled())
    		titleField.setTextColor(getResources().getColor(R.color.blue));
    }
   
	
	@Override
    boolean getSaveTarget() {
		return true;

	}
}
