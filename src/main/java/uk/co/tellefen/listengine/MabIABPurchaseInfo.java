/*
 * Wraps one store purchase so it can be passed between Android components. The constructor keeps
 * the raw JSON and the signature and parses the JSON once into a MabIABPurchaseData. The parcel
 * carries only the two strings, and the creator rebuilds the object through the same constructor,
 * so purchaseData is always derived from responseData and never travels on its own.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A purchase as the store reports it: the signed purchase JSON, its signature, and the record
 * read from that JSON. When the JSON cannot be read, purchaseData is null.
 */
public class MabIABPurchaseInfo implements Parcelable {

    public final String responseData;
    public final String signature;
    public final MabIABPurchaseData purchaseData;

    public MabIABPurchaseInfo(String responseData, String signature) {
        this.responseData = responseData;
        this.signature = signature;
        this.purchaseData = parse(responseData);
    }

    /**
     * A missing string key becomes null, a missing or zero purchaseTime becomes a null date, and a
     * missing autoRenewing becomes false. A JSON syntax error gives null for the whole record
     * rather than a partial one.
     */
    private static MabIABPurchaseData parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            MabIABPurchaseData data = new MabIABPurchaseData();
            data.orderId = o.optString("orderId", null);
            data.packageName = o.optString("packageName", null);
            data.productId = o.optString("productId", null);
            long time = o.optLong("purchaseTime", 0);
            data.purchaseTime = time != 0 ? new Date(time) : null;
            int state = o.optInt("purchaseState", 0);
            // purchaseState is read as an ordinal into PurchaseState, so 1 maps to values()[1]. A
            // negative number, or one at or past the number of constants, maps to null.
            data.purchaseState = state >= 0 && state < PurchaseState.values().length ? PurchaseState.values()[state] : null;
            data.developerPayload = o.optString("developerPayload", null);
            data.purchaseToken = o.optString("purchaseToken", null);
            data.autoRenewing = o.optBoolean("autoRenewing", false);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the JSON and the signature are written; the record is read from the JSON again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(responseData);
        dest.writeString(signature);
    }

    public static final Parcelable.Creator<MabIABPurchaseInfo> CREATOR = new Parcelable.Creator<MabIABPurchaseInfo>() {
        @Override
        public MabIABPurchaseInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first read gets responseData and the
            // second gets signature, which matches the write order above.
            return new MabIABPurchaseInfo(source.readString(), source.readString());
        }

        @Override
        public MabIABPurchaseInfo[] newArray(int size) {
            return new MabIABPurchaseInfo[size];
        }
    };
}
