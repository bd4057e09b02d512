/*
 * Holds one APK request record as a flat set of fields and converts it to and from JSON. fromJson
 * reads each key on its own and keeps a default for any key that is missing or has the wrong type.
 * toJson writes the same keys back. parseList and parseFirstJson take a JSON array string and run
 * each element, or only the first, through fromJson. parseFirstJson also re-serialises the result
 * with toJson, so unknown keys are dropped and missing ones are filled with defaults. Flags such
 * as paywall and remAds are stored as ints, and the static label methods map status, reason and
 * target codes to string resources.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.res.Resources;

import com.catalistapp.mab.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkRecord {  //MyMab APK Request Record

	/**
	 * Defaults to 0 here and in fromJson when "_id" is absent, but fromJson gives -1 when handed a
	 * null object.
	 */
	private long recordId = 0;
	private String uuid = "";
	private String clientEmail = "";
	private int businessCategory = OptionTable.GROUP_EMPTY;
	private String ownerEmail = "";
	private String icon = "";
	private String clientIcon = "";
	private String packageName = "";
	/**
	 * -1 means no merchant type has been chosen; hasMerchantType treats both -1 and 0 as having no
	 * type.
	 */
	private int merchantType = -1;
	private int devAccount = 0;
	private int merchAccount = 0;
	private int paywall = 0;
	private int remAds = 0;
	/**
	 * -1 maps to the "started" label in statusLabel, which is the first of statusValues.
	 */
	private int status = -1; 
	private int reason = 0;
	private String otherReason = "";
	private int target = 0;
	private String otherTarget = "";
	private String admobId = "";
	private String bannerId = "";
	private String interstitialId = "";
	private String mabVersion = "";
	
	/**
	 * Codes that come before the main status sequence; statusLabel gives each of -4, -3 and -2 its
	 * own pre-status label.
	 */
	static final int preStatusValues [] = {-4, -3, -2}; 
	static final int [] statusValues = {-1, 0, 1, 2, 3};
	/**
	 * Parallel to reasonValues: entry i is the label for reasonValues[i], and reasonLabels relies
	 * on both arrays having six entries.
	 */
	static final int reasonLabelIds [] = {R.string.mab_general_blank, 
		R.string.mab_apk_rsn_indiv, R.string.mab_apk_rsn_own_org, 
		R.string.mab_apk_rsn_emp_org, R.string.mab_apk_rsn_other_org, 
		R.string.mab_general_other};
	/**
	 * Parallel to targetValues, with five entries each; targetLabels indexes this array by
	 * position in targetValues.
	 */
	static final int targetLabelIds [] = {R.string.mab_general_blank, 
		R.string.mab_apk_tgt_pub, R.string.mab_apk_tgt_custs, 
		R.string.mab_apk_tgt_social, R.string.mab_general_other}; 
	static final int [] targetValues = {0, 1, 2, 3, 4}; 
	static final int [] reasonValues = {0, 1, 2, 3, 4, 5}; 
	
	/**
	 * Returns an empty list when the string is not a JSON array. If an element is not an object,
	 * parsing stops there and the records built so far are kept, so "[{...}, 5, {...}]" yields one
	 * record.
	 */
	public static List<ApkRecord> parseList (String jsonString) {
		List<ApkRecord> apkRequests = new ArrayList<ApkRecord>();
		JSONArray jList;
		try {
			jList = new JSONArray(jsonString);
			int n = jList.length();
			if (n > 0) {
				for (int i = 0; i < n; i++) {
					JSONObject obj = jList.getJSONObject(i);
					apkRequests.add(ApkRecord.fromJson(obj));
				}
			}
		} catch (JSONException e) {
		}
		return apkRequests;
	}
	
	/**
	 * Returns "" when the string is not a JSON array or the array is empty, because
	 * getJSONObject(0) then throws. Otherwise the first element is rebuilt with fromJson and
	 * written back with toJson.
	 */
	public static String parseFirstJson (String jsonString) {
		JSONArray jList;
		try {
			jList = new JSONArray(jsonString);
			return ApkRecord.toJson(ApkRecord.fromJson(jList.getJSONObject(0))).toString();
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public int getBusinessCategory() {
		return businessCategory;
	}


	public void setBusinessCategory(int businessCategory) {
		this.businessCategory = businessCategory;
	}


	public String getOwnerEmail() {
		return ownerEmail;
	}


	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}


	public int getReason() {
		return reason;
	}


	public void setReason(int reason) {
		this.reason = reason;
	}


	public int getTarget() {
		return target;
	}


	public void setTarget(int target) {
		this.target = target;
	}


	public int getMerchAccount() {
		return merchAccount;
	}


	public void setMerchAccount(int merchAccount) {
		this.merchAccount = merchAccount;
	}


	public String getOtherTarget() {
		return otherTarget;
	}


	public void setOtherTarget(String otherTarget) {
		this.otherTarget = otherTarget;
	}


	public String getAdmobId() {
		return admobId;
	}


	public void setAdmobId(String admobId) {
		this.admobId = admobId;
	}


	public int getMerchantType() {
		return merchantType;
	}


	public void setMerchantType(int merchantType) {
		this.merchantType = merchantType;
	}


	public String getOtherReason() {
		return otherReason;
	}


	public void setOtherReason(String otherReason) {
		this.otherReason = otherReason;
	}


	public int getStatus() {
		return status;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	int getDevAccount() {
		return devAccount;
	}


	public void setDevAccount(int devAccount) {
		this.devAccount = devAccount;
	}


	public String getMabVersion() {
		return mabVersion;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getClientEmail() {
		return clientEmail;
	}


	public void setBannerId(String bannerId) {
		this.bannerId = bannerId;
	}


	/**
	 * Only the exact value 1 counts as enabled, so a stored 2 reads as false.
	 */
	public boolean isRemAdsEnabled() {
		if (remAds == 1) {
			return true;
		}
		return false;
	}


	public void setInterstitialId(String interstitialId) {
		this.interstitialId = interstitialId;
	}


	public long getRecordId() {
		return recordId;
	}


	public String getUuid() {
		return uuid;
	}


	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}


	public String getIcon() {
		return icon;
	}


	public String getClientIcon() {
		return clientIcon;
	}


	public String getPackageName() {
		return packageName;
	}


	int getPaywall() {
		return paywall;
	}


	int getRemAds() {
		return remAds;
	}


	/**
	 * Collapses the flag to 0 or 1, replacing any other stored value.
	 */
	public void setRemAdsEnabled(boolean newRemValue) {
		this.remAds = newRemValue ? 1 : 0;
	}


	// dev account is 0 or 1, or a client email is given
	public boolean hasDevAccountDetails() {
		return devAccount == 0 || devAccount == 1 || !getClientEmail().equals("");
	}


	/**
	 * True only for 0 or 1; any other value, such as -1, means the merchant account details are
	 * still missing.
	 */
	public boolean hasMerchAccountDetails() {
		return merchAccount == 0 || merchAccount == 1;
	}


	/**
	 * Example: merchantType 0 with paywall 2 gives false, because isPaywallEnabled accepts only 1.
	 * merchantType 3 with paywall 0 gives true.
	 */
	boolean isMonetised() {
		return hasMerchantType() || isPaywallEnabled();
	}


	// merchant type neither 0 nor unset (-1)
	boolean hasMerchantType() {
		return getMerchantType() != 0 && getMerchantType() != -1;
	}


	public boolean isMerchantTypeOneOrTwo() {
		return merchantType == 1 || merchantType == 2;
	}


	public boolean isMerchantTypeOneOrThree() {
		return merchantType == 1 || merchantType == 3;
	}


	public boolean isPaywallEnabled() {
		return paywall == 1;
	}


	@Override
	public boolean equals(Object obj) {
		// Every field takes part, including recordId, and strings are compared in a null-safe way,
		// so two records parsed from the same JSON are equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ApkRecord other = (ApkRecord) obj;
		if (recordId != other.recordId)
			return false;
		if (businessCategory != other.businessCategory)
			return false;
		if (merchantType != other.merchantType)
			return false;
		if (devAccount != other.devAccount)
			return false;
		if (merchAccount != other.merchAccount)
			return false;
		if (paywall != other.paywall)
			return false;
		if (remAds != other.remAds)
			return false;
		if (status != other.status)
			return false;
		if (reason != other.reason)
			return false;
		if (target != other.target)
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		if (clientEmail == null) {
			if (other.clientEmail != null)
				return false;
		} else if (!clientEmail.equals(other.clientEmail))
			return false;
		if (ownerEmail == null) {
			if (other.ownerEmail != null)
				return false;
		} else if (!ownerEmail.equals(other.ownerEmail))
			return false;
		if (icon == null) {
			if (other.icon != null)
				return false;
		} else if (!icon.equals(other.icon))
			return false;
		if (clientIcon == null) {
			if (other.clientIcon != null)
				return false;
		} else if (!clientIcon.equals(other.clientIcon))
			return false;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		if (otherReason == null) {
			if (other.otherReason != null)
				return false;
		} else if (!otherReason.equals(other.otherReason))
			return false;
		if (otherTarget == null) {
			if (other.otherTarget != null)
				return false;
		} else if (!otherTarget.equals(other.otherTarget))
			return false;
		if (admobId == null) {
			if (other.admobId != null)
				return false;
		} else if (!admobId.equals(other.admobId))
			return false;
		if (bannerId == null) {
			if (other.bannerId != null)
				return false;
		} else if (!bannerId.equals(other.bannerId))
			return false;
		if (interstitialId == null) {
			if (other.interstitialId != null)
				return false;
		} else if (!interstitialId.equals(other.interstitialId))
			return false;
		if (mabVersion == null) {
			if (other.mabVersion != null)
				return false;
		} else if (!mabVersion.equals(other.mabVersion))
			return false;
		return true;
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes in the same fields that equals compares, so equal records always produce equal
		// hashes.
		int result = 0;
		// Folds the 64-bit id into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (recordId ^ (recordId >>> 32));
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		result = prime * result
				+ ((clientEmail == null) ? 0 : clientEmail.hashCode());
		result = prime * result + businessCategory;
		result = prime * result
				+ ((ownerEmail == null) ? 0 : ownerEmail.hashCode());
		result = prime * result + ((icon == null) ? 0 : icon.hashCode());
		result = prime * result
				+ ((clientIcon == null) ? 0 : clientIcon.hashCode());
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + merchantType;
		result = prime * result + devAccount;
		result = prime * result + merchAccount;
		result = prime * result + paywall;
		result = prime * result + remAds;
		result = prime * result + status;
		result = prime * result + reason;
		result = prime * result
				+ ((otherReason == null) ? 0 : otherReason.hashCode());
		result = prime * result + target;
		result = prime * result
				+ ((otherTarget == null) ? 0 : otherTarget.hashCode());
		result = prime * result + ((admobId == null) ? 0 : admobId.hashCode());
		result = prime * result + ((bannerId == null) ? 0 : bannerId.hashCode());
		result = prime * result
				+ ((interstitialId == null) ? 0 : interstitialId.hashCode());
		result = prime * result
				+ ((mabVersion == null) ? 0 : mabVersion.hashCode());
		return result;
	}


	public String getInterstitialId() {
		return interstitialId;
	}

	public interface ApkRecordCallback {
		public void onAccept();
		public void onDismiss();
	}
	
	//constructor
	public ApkRecord (long recordId, String uuid, String ownerEmail, int devAccount, int merchAccount,
			String clientEmail, String icon, String clientIcon, String packageName, int merchantType, int status, 
			int paywall, int remAds, String admobId, String bannerId, String interstitialId, 
			int businessCategory, int reason, String otherReason, int target, String otherTarget,
			String mabVersion) {
		
		// Stores each argument as given, with no checks. The parameter order differs from the
		// field order (ownerEmail comes before devAccount, clientEmail after merchAccount), and
		// both calls in fromJson must follow it.
		this.recordId = recordId;
		this.uuid = uuid;
		this.devAccount = devAccount;
		this.merchAccount = merchAccount;
		this.clientEmail = clientEmail;
		this.ownerEmail = ownerEmail;
		this.icon = icon;
		this.clientIcon = clientIcon;
		this.packageName = packageName;
		this.merchantType = merchantType;
		this.status = status;
		this.paywall = paywall;
		this.remAds = remAds;
		this.admobId = admobId;
		this.bannerId = bannerId;
		this.interstitialId = interstitialId;
		this.businessCategory = businessCategory;
		this.reason = reason;
		this.otherReason = otherReason;
		this.target = target;
		this.otherTarget = otherTarget;
		this.mabVersion = mabVersion;
	}
	

	/**
	 * True when status is 2 or paywall is 2, 3 or 4. The value 1, which isPaywallEnabled treats as
	 * on, does not count here, so status 1 with paywall 1 gives false.
	 */
	public static boolean isActionable(int status, int paywall) {
		if (status == 2 || paywall == 3 || paywall == 2 || paywall == 4) {
			return true;
		}
		return false;
	}
	
	public String getBannerId() {
		return bannerId;
	}
	

	/**
	 * Writes only 0 or 1, so any earlier paywall value of 2 to 4, which isActionable checks, is
	 * overwritten.
	 */
	public void setPaywallEnabled(boolean newPaywallValue) {
		this.paywall = newPaywallValue ? 1 : 0;
	}
	
	/**
	 * Codes with no case fall back to the general error message. For example, status 4 shows that
	 * message, and 99 shows the not-set label.
	 */
	public static String statusLabel(Context context, int status) {
		int resId = R.string.mab_general_error_msg;
		switch (status) {
		case -4:
			resId = R.string.mab_pre_apk_status_started;
			break;
		case -3:
			resId = R.string.mab_pre_apk_status_detconf;  
			break;
		case -2:
			resId = R.string.mab_pre_apk_status_emlconf;  
			break;
		case -1:
			resId = R.string.mab_apk_status_started;
			break;
		case 0:
			resId = R.string.mab_apk_status_ordered;
			break;
		case 1:
			resId = R.string.mab_apk_status_built;
			break;
		case 2:
			resId = R.string.mab_apk_status_tested;
			break;
		case 3:
			resId = R.string.mab_apk_status_delivered;
			break;
		case 99:
			resId = R.string.general_not_set;
			break;
		default:
			break;
		}
		return context.getResources().getString(resId);
	}
	
	static String[] reasonLabels (Context context) {
		// The array is sized from reasonValues but filled from reasonLabelIds, so result index i
		// labels the value reasonValues[i].
		String [] labels = new String [reasonValues.length];
		Resources res = context.getResources();
		for (int i=0; i < labels.length; i++) {
			labels[i] = res.getString(reasonLabelIds[i]);
		}
		return labels;
	}
	
	static String[] targetLabels (Context context) {
		// Same pairing as reasonLabels, using targetValues for the size and targetLabelIds for the
		// strings.
		String [] labels = new String [targetValues.length];
		Resources res = context.getResources();
		for (int i=0; i < labels.length; i++) {
			labels[i] = res.getString(targetLabelIds[i]);
		}
		return labels;
	}
	
	//Parsing / De-serialising and serialising to JSON 
	public static JSONObject toJson(ApkRecord apk) throws JSONException {
		// These keys must match the ones read in fromJson; a key renamed on one side alone makes
		// that field fall back to its default on the round trip.
		JSONObject json = new JSONObject();
		json.put("_id", apk.getRecordId());
		json.put("uuid", apk.getUuid());
		json.put("c_icon", apk.getClientIcon());
		json.put("icon", apk.getIcon());
		json.put("status", apk.getStatus());
		json.put("dev_acct", apk.getDevAccount());
		json.put("merch_acct", apk.getMerchAccount());
		json.put("c_email", apk.getClientEmail());
		json.put("o_email", apk.getOwnerEmail());
		json.put("pkg", apk.getPackageName());
		json.put("m_type", apk.getMerchantType());
		json.put("paywall", apk.getPaywall());
		json.put("rem_ads", apk.getRemAds());
		json.put("banner_id", apk.getBannerId());
		json.put("inter_id", apk.getInterstitialId());
		json.put("bus_cat", apk.getBusinessCategory());
		json.put("mab_ver", apk.getMabVersion());
		json.put("admob_id", apk.getAdmobId());
		json.put("reason", apk.getReason());
		json.put("o_reason", apk.getOtherReason());
		json.put("target", apk.getTarget());
		json.put("o_target", apk.getOtherTarget());
		return json;
	}

	public static ApkRecord fromJson(JSONObject obj) {
		//json may be null
		if (obj == null) {
			// A null object gives a record with recordId -1, status -1 and merchantType -1, and
			// every string empty.
			return new ApkRecord(-1, "", "", 0, 0, "", "", "", "", -1, -1, 
					0, 0, "", "", "", OptionTable.GROUP_EMPTY, 0, "", 0, "", "");
		} else {
			//property defaults
			long recordId = 0;
			String uuid = "";
			int businessCategory = OptionTable.GROUP_EMPTY;
			String ownerEmail = "";
			String icon = "";
			String clientIcon = "";
			String packageName = "";
			int merchantType = -1;
			int devAccount = 0; 
			int merchAccount = 0;
			int paywall = 0;
			int remAds = 0;
			int status = -1;
			int reason = 0;
			String otherReason = "";
			int target = 0;
			String otherTarget = "";
			String admobId = "";
			String bannerId = "";
			String interstitialId = "";
			String clientEmail = ""; 
			String mabVersion = "";
			
			// Each key sits in its own try block, so a missing or mistyped key resets only that
			// one field to the default above, while the rest still load.
			try {
				 businessCategory = obj.getInt("bus_cat");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				recordId = obj.getInt("_id");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				uuid = obj.getString("uuid");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				status = obj.getInt("status");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				merchantType = obj.getInt("m_type");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				icon = obj.getString("icon");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				clientIcon = obj.getString("c_icon");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				packageName = obj.getString("pkg");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				devAccount = obj.getInt("dev_acct");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				merchAccount = obj.getInt("merch_acct");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				clientEmail = obj.getString("c_email");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				ownerEmail = obj.getString("o_email");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				paywall = obj.getInt("paywall");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				remAds = obj.getInt("rem_ads");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				admobId = obj.getString("admob_id");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				bannerId = obj.getString("banner_id");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				interstitialId = obj.getString("inter_id");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				reason  = obj.getInt("reason");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				otherReason  = obj.getString("o_reason");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				target  = obj.getInt("target");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				otherTarget  = obj.getString("o_target");
			} catch (JSONException e) {
				//do nothing
			}
			try {
				mabVersion  = obj.getString("mab_ver");
			} catch (JSONException e) {
				//do nothing
			}
			// The arguments follow the constructor's order, not the order the keys were read in.
			return new ApkRecord (recordId, uuid, ownerEmail, devAccount, merchAccount,
					clientEmail, icon, clientIcon, packageName, merchantType, status, 
					paywall, remAds, admobId, bannerId, interstitialId, 
					businessCategory, reason, otherReason, target, otherTarget, mabVersion);
		}
	}
}
