/*
 * Replaces the search-text url with one built from a chosen place and sub-region. With no place
 * the local feed is used; with a place and an index above 0 it builds a geo url naming the nation;
 * otherwise it builds a plain geo url. Settings 207 and 208 set the place and index unless
 * settings are locked, and getSaveTarget returning false hides the search-term row.
 */
package uk.co.tellefen.listengine;

public class RegionalNewsFragment extends GoogleNewsSearchFragment
{
    private String regionName = "";
    /**
     * -1 means no index has been chosen yet; 0 also counts as no sub-region in buildQuery.
     */
    private int regionIndex = -1;



    @Override
    String buildQuery() {

        String query = "";
        if (regionName.equals(""))
            query = buildLocalUrl();
        else {
            // Example: place "Leeds" with index 2 gives a geo url ending
            // "Leeds,United%20Kingdom/Leeds,Scotland" plus the edition query.
            if (regionIndex > 0)
                query = buildGeoUrlForRegion(regionName, getRegionName());
            else
                // no sub-region chosen
                query = buildGeoUrl(regionName);
        }

        return query;
    }

    private String getRegionName() {

        String searchText = "";
        switch(regionIndex) {
            case 0:
                searchText = "";
                break;
            case 1:
                searchText = "England";
                break;
            case 2:
                searchText = "Scotland";
                break;
            case 3:
                searchText = "Wales";
                break;
            case 4:
                searchText = "Northern Ireland";
                break;
            default:
                searchText = AppUtils.formatText("");
                break;
        }
        return searchText;
    }

    @Override
    public void onResult(int itemId, String message) {
        super.onResult(itemId, message);

        // The region is applied on the next load, because buildQuery reads it only when
        // populateTitle runs.
        if (itemId == 207) {
            // new region chosen
            if (! settingsLocked)
                regionName = AppUtils.formatText(message);
        }
    }

    @Override
    public void onNumberResult(int itemId, int argValue) {
        super.onNumberResult(itemId, argValue);

        if (itemId == 208) {
            // new region index chosen
            if (! settingsLocked)
                regionIndex = argValue;
        }
    }

    @Override
    boolean getSaveTarget() {
        return false;
    }
}
