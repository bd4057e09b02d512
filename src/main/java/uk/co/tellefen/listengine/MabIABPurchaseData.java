/*
 * Holds the fields of one in-app billing purchase and lets them travel in a Parcel. writeToParcel
 * and the Parcel constructor must handle the fields in the same order, and Android rebuilds an
 * instance through CREATOR, which calls that constructor.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MabIABPurchaseData implements Parcelable {

	public String orderId;
	public String packageName;
	public String productId;
	public Date purchaseTime;
	public PurchaseState purchaseState;
	public String developerPayload;
	public String purchaseToken;
	public boolean autoRenewing;

	public MabIABPurchaseData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.orderId);
		dest.writeString(this.packageName);
		dest.writeString(this.productId);
		// -1 stands for a null purchaseTime and for a null purchaseState. The state is written as
		// its enum ordinal, so reading it back depends on PurchaseState keeping its constant
		// order.
		dest.writeLong(this.purchaseTime != null ? this.purchaseTime.getTime() : -1);
		dest.writeInt(this.purchaseState == null ? -1 : this.purchaseState.ordinal());
		dest.writeString(this.developerPayload);
		dest.writeString(this.purchaseToken);
		dest.writeByte(this.autoRenewing ? (byte) 1 : (byte) 0);
	}

	protected MabIABPurchaseData(Parcel in) {
		this.orderId = in.readString();
		this.packageName = in.readString();
		this.productId = in.readString();
		long tmpPurchaseTime = in.readLong();
		this.purchaseTime = tmpPurchaseTime == -1 ? null : new Date(tmpPurchaseTime);
		int tmpPurchaseState = in.readInt();
		this.purchaseState = tmpPurchaseState == -1 ? null : PurchaseState.values()[tmpPurchaseState];
		this.developerPayload = in.readString();
		this.purchaseToken = in.readString();
		this.autoRenewing = in.readByte() != 0;
	}

	public static final Parcelable.Creator<MabIABPurchaseData> CREATOR = new Parcelable.Creator<MabIABPurchaseData>() {
		@Override
		public MabIABPurchaseData createFromParcel(Parcel source) {
			return new MabIABPurchaseData(source);
		}

		@Override
		public MabIABPurchaseData[] newArray(int size) {
			return new MabIABPurchaseData[size];
		}
	};

}
