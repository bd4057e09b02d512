package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A listing entry that round-trips through the database and a short-keyed JSON form.
 */
public class ListingItem {

	private String description, owner, uuid, icon, resId, contactInfo, tag;
	private boolean flagged;
	private String title;
	private Integer priority;
	private Integer state;

	public ListingItem(String rId, String title, String description, String uuid, String icon, String owner, Integer priority, Integer state, String tag, String contactInfo) {
		this.flagged = false;
		this.resId = rId;
		this.title = title;
		this.description = description;
		setIcon(icon);
		setOwner(owner);
		setUuid(uuid);
		this.priority = priority;
		this.state = state;
		this.tag = tag;
		setContactInfo(contactInfo);
	}

	public ListingItem(ListDatabase listDb, long rowId) {
		this.flagged = false;
		this.title = listDb.getPropertyText(rowId, -1, 4, 1);
		this.description = listDb.getPropertyText(rowId, -1, 8, 1);
		this.uuid = listDb.getMiniAppUuid(rowId);
		this.icon = listDb.getPropertyText(rowId, -99999, 50, 1);
		this.resId = listDb.getSharedDbResId(rowId);

		this.state = listDb.getMiniAppShareType(rowId);
		// Owner is only read, from property 192, for state 3; other states get an empty owner.
		this.owner = (this.state == 3) ? listDb.getPropertyText(rowId, -1, 192, 1) : "";

		this.priority = -1;
		this.tag = listDb.getPropertyText(rowId, -1, 192, 1);
		String contactInfo = listDb.getPropertyText(rowId, null, 198, 1);
		// When column 198 holds a value the two fields swap: uuid becomes contact info and the
		// stored value becomes uuid.
		if (!contactInfo.equals("")) {		// The old uuid becomes the contact info, the stored value the uuid
			setContactInfo(uuid);
			this.uuid = contactInfo;
		} else {
			setContactInfo("");
		}
	}

	public static JSONObject toJson(ListingItem listingItem) throws JSONException {
		JSONObject retObj = new JSONObject();
		retObj.put("MR", listingItem.getResId());
		retObj.put("MT", listingItem.getTitle());
		retObj.put("MD", listingItem.getDescription());
		retObj.put("MU", listingItem.getUuid());
		retObj.put("MI", listingItem.getIcon());
		retObj.put("MP", listingItem.getOwner());
		retObj.put("MN", listingItem.getPriority());
		retObj.put("MS", listingItem.getState());
		retObj.put("MC", listingItem.getTag());
		retObj.put("ME", listingItem.getContactInfo());

		// The NT/ND keys are written alongside MT/MD so readers of either key set can load the
		// item.
		if (AppContextProvider.getInstance().useNewKeys) {
			retObj.put("NT", listingItem.getTitle());
			retObj.put("ND", listingItem.getDescription());
		}

		return retObj;
	}	

	public static ListingItem fromJson(JSONObject jItem) throws JSONException {
		if (jItem == null) {
			// A null input gives a placeholder item rather than an exception.
			return new ListingItem("NULL Resid error", "Title error", "Description error", "uuid error", "Icon error", "Owner error", -1, 0, "", "");
		}

		String contactInfo = "";
		try {
			// Throws a JSONException if the key is missing
			contactInfo = jItem.getString("ME");
		} catch (JSONException e) {
		}
		String tag = "";
		try {
			// Throws a JSONException if the key is missing
			tag = jItem.getString("MC");
		} catch (JSONException e) {
		}
		String owner = "";
		try {
			// Throws a JSONException if the key is missing
			owner = jItem.getString("MP");
		} catch (JSONException e) {
		}
		Integer priority = -1;
		try {
			// Throws a JSONException if the key is missing
			priority = jItem.getInt("MN");
		} catch (JSONException e) {
		}
		Integer state = 0;
		try {
			// Throws a JSONException if the key is missing
			state = jItem.getInt("MS");
		} catch (JSONException e) {
		}
		String title;
		// NT/ND take precedence; MT/MD are the fallback, and a missing pair throws.
		try {
			title = jItem.getString("NT");
		} catch (JSONException e) {
			title = jItem.getString("MT");
		}		
		String description;
		try {
			description = jItem.getString("ND");
		} catch (JSONException e) {
			description = jItem.getString("MD");
		}		

		// MR, MU and MI are required; their absence throws JSONException.
		return new ListingItem(jItem.getString("MR"), title, description, jItem.getString("MU"), jItem.getString("MI"), owner, priority, state, tag, contactInfo);
	}

	// Getters and setters
	public String getResId() {
		return resId;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getDisplayDescription() {
		if (AppUtils.isNewListEngine(AppContextProvider.getAppContext())) {
			if (isNewItem()) {
				return description;
			} else {
				// Prefixes the description with a note when the item belongs to the other list
				// engine.
				return AppContextProvider.getAppContext().getResources().getString(R.string.mab_old_app_desc) + AppUtils.LINE_BREAK + description;   	
			}
		} else {
			if (isNewItem()) {
				return AppContextProvider.getAppContext().getResources().getString(R.string.mab_new_app_desc) + AppUtils.LINE_BREAK + description;   	
			} else {
				return description;
			}		}
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	/** The listing belongs to the signed-in account. */
	public boolean isOwned() {
		String account = DriveUtils.AccountStore.loadAccountName();
		return owner != null && account != null && owner.equalsIgnoreCase(account);
	}

	/** The app's file is on the device. */
	public boolean isInstalled() {
		return AppUtils.isMabexInstalled(AppContextProvider.getAppContext(), uuid);
	}

	public String getTag() {
		return tag;
	}

	public String getContactInfo() {
		return contactInfo;
	}
	
	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}


	public String getMatchingResId() {
		// Contact info wins when non-empty; a null contact info throws here.
		return (!getContactInfo().equals("")) ? getContactInfo() : getUuid();
	}

	/**
	 * Is this item a new item?
	 * Compares the item's resId to the contact info (or uuid when that is empty).
	 *
	 * @return boolean  Is this a new item
	 */
	public boolean isNewItem() {
		String RIValue = getMatchingResId();
		// In the new engine a null resId counts as new; otherwise resId must equal the matching
		// id.
		return ((AppUtils.isNewListEngine(AppContextProvider.getAppContext()) && resId == null)	||
				(resId != null &&
						RIValue != null &&
						resId.equals(RIValue)));
	}


	/**
	 * In the newer list engine: 0 for new items or when GET_ACCOUNTS is granted, else 2.
	 * In the old list engine: 1 for new items, else 0.
	 * 
	 * @return int    The id of the app that this object is suitable for
	 */
	public int getTargetAppId(androidx.fragment.app.FragmentActivity ourActivity) {
		if (AppUtils.isNewListEngine(AppContextProvider.getAppContext())) {									// We are in the newer list engine paradigm
			
			if (isNewItem()){
				return 0;
			}
			
			// This item is old style, so the result depends on the GET_ACCOUNTS permission.
			PermissionHelper permissionsManager = new PermissionHelper();
			if (permissionsManager.isPermissionGranted(ourActivity, "android.permission.GET_ACCOUNTS"))
				return 0;
				else										// We dont have the permission 
				return 2;	
				
		} else {																			// We are in the old list engine paradigm	
			if (isNewItem()) {
				return 1;
			} else {
				return 0;
			}
		}

	}

}
