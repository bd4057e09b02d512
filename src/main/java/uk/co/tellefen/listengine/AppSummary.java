/*
 * Builds a display summary of one app from its stored properties as soon as it is constructed. The
 * URL, title, description, version and owner are each read as property text from ListDatabase.
 * Selection is then decided from the signed-in account and the app's ListingItem. When the stored
 * account name differs from the role-zero user's email and the item is not owned, a localized note
 * is put in front of the description.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

public class AppSummary {
    private boolean selected = false;
    private String url;
    private String version;
    private String title;
    private String description;
    private String owner;
    private ListDatabase database;
    private long appId;
    
    /**
     * loadFields runs inside the constructor, so database and appId must be assigned first or
     * every lookup would use null or zero.
     */
    public AppSummary(ListDatabase database, long appId) {
        super();
        this.database = database;
        this.appId = appId;
        loadFields();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    // TODO: Move property IDs to Constants
    private void loadFields() {
        // Each field uses the same second and fourth arguments; only the third argument picks
        // which property is read.
        setUrl(database.getPropertyText(this.appId, 0 - 99999, 250, 1));
        setTitle(database.getPropertyText(this.appId, 0 - 99999, 4, 1));
        setDescription(database.getPropertyText(this.appId, 0 - 99999, 8, 1));
        setVersion(database.getPropertyText(this.appId, 0 - 99999, 50, 1));
        setOwner(database.getPropertyText(this.appId, 0 - 99999, 192, 1));
        // Is this an old version?
        ListingItem item = new ListingItem(this.database, appId);
        boolean appListed = item.isOwned();
        // Selection and the old-app note are only worked out when the user is signed in and an
        // account name is stored; otherwise selected stays false and the description is left as
        // loaded.
        if (AppUtils.isSignedIn(AppContextProvider.getAppContext()) && DriveUtils.AccountStore.loadAccountName() != null) {
            // True only when the stored account name matches the email of the app's role-zero
            // user.
            boolean current = DriveUtils.AccountStore.loadAccountName().equals(database.findRoleZeroUser(appId).getEmail());
            // For example, a matching account on an item that is not owned gives selected true; an
            // owned item is never selected.
            setSelected(current && !appListed);
            // A different account on an item that is not owned gets the old-app text, a line
            // break, then the original description.
            if (!current && !appListed) {
                setDescription(AppContextProvider.getAppContext().getString(R.string.mab_old_app_desc) + AppUtils.LINE_BREAK + getDescription());
            }
        }
    }

    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
