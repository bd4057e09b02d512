/*
 * Wraps a MabIABPurchaseInfo and copies four values from its purchaseData into top-level fields.
 * Both constructors fill those copies the same way, so purchaseInfo and its purchaseData must be
 * non-null. Only purchaseInfo is written to a Parcel, and the copies are rebuilt from it on read.
 * Equality and hash code depend only on orderId.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Locale;

public class MabIABTransactionDetails implements Parcelable {

	/**
	 * @deprecated This metadata duplicates existent properties.
	 */
	@Deprecated
	public final String  productId;

	/**
	 * @deprecated This metadata duplicates existent properties.
	 */
	@Deprecated
	public final String  orderId;

	/**
	 * @deprecated This metadata duplicates existent properties.
	 */
	@Deprecated
	public final String  purchaseToken;

	/**
	 * @deprecated This metadata duplicates existent properties.
	 */
	@Deprecated
	public final Date purchaseTime;


	/**
	 * Contains the metadata associated with the purchase.
	 */
	public final MabIABPurchaseInfo purchaseInfo;

	/**
	 * Throws NullPointerException if purchaseInfo or its purchaseData is null.
	 */
	public MabIABTransactionDetails(MabIABPurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
		this.productId = this.purchaseInfo.purchaseData.productId;
		this.orderId = this.purchaseInfo.purchaseData.orderId;
		this.purchaseToken = this.purchaseInfo.purchaseData.purchaseToken;
		this.purchaseTime = this.purchaseInfo.purchaseData.purchaseTime;
	}

	@Override
	public String toString() {
		// Locale.US keeps the formatting independent of the device language; the Date prints
		// through its own toString.
		return String.format(Locale.US,
				"%s purchased at %s(%s). Token: %s, Signature: %s",
				this.productId,
				this.purchaseTime,
				this.orderId,
				this.purchaseToken,
				this.purchaseInfo.signature);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MabIABTransactionDetails that = (MabIABTransactionDetails) o;

		// Two objects are equal when both orderIds are equal or both are null; every other field,
		// including purchaseInfo, is ignored, which matches hashCode.
		return !(orderId != null ? !orderId.equals(that.orderId) : that.orderId != null);

	}

	@Override
	public int hashCode() {
		return orderId != null ? orderId.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.purchaseInfo, flags);
	}

	protected MabIABTransactionDetails(Parcel in) {
		// The class loader lets readParcelable find MabIABPurchaseInfo's CREATOR.
		this.purchaseInfo = in.readParcelable(MabIABPurchaseInfo.class.getClassLoader());
		this.productId = this.purchaseInfo.purchaseData.productId;
		this.orderId = this.purchaseInfo.purchaseData.orderId;
		this.purchaseToken = this.purchaseInfo.purchaseData.purchaseToken;
		this.purchaseTime = this.purchaseInfo.purchaseData.purchaseTime;
	}

	public static final Parcelable.Creator<MabIABTransactionDetails> CREATOR = new Parcelable.Creator<MabIABTransactionDetails>() {
		@Override
		public MabIABTransactionDetails createFromParcel(Parcel source) {
			return new MabIABTransactionDetails(source);
		}

		@Override
		public MabIABTransactionDetails[] newArray(int size) {
			return new MabIABTransactionDetails[size];
		}
	};
}
