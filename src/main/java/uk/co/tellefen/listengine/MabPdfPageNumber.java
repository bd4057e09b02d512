/*
 * Pairs a PDF page number with its display label and parcels them int first, then string.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

public class MabPdfPageNumber implements Parcelable {
	
	private int pageNumber = 0;
	private String label = "";

	public MabPdfPageNumber(int pageNumber, String label) {
		setPageNumber(pageNumber);
		setLabel(label);
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pageNumber);
		dest.writeString(label);
	}
	public static final Parcelable.Creator<MabPdfPageNumber> CREATOR = new Parcelable.Creator() {
	    public MabPdfPageNumber createFromParcel(Parcel in) {
	      return new MabPdfPageNumber(in);
	    }

	    public MabPdfPageNumber[] newArray(int size) {
	      return new MabPdfPageNumber[size];
	    }
	  };
	/**
	 * Bypasses the setters and reads the fields directly; the read order must mirror
	 * writeToParcel.
	 */
	protected MabPdfPageNumber(Parcel in) {
		pageNumber = in.readInt();
		label = in.readString();
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}

}
