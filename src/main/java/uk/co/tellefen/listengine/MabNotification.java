/*
 * Holds a notification's type, title, message and priority, and carries them across Android
 * Parcels. The public constructor and getType reset a type above maxType to 0. equals treats null
 * and empty text as the same value, and hashCode matches that.
 */
package uk.co.tellefen.listengine;

import android.os.Parcel;
import android.os.Parcelable;

public class MabNotification implements Parcelable {

    /**
     * Upper bound for type: a value such as 7 becomes 0, while negative values are kept as given.
     */
    private static int maxType = 6;
    private int type = 0;
    private String title = "";
    private String message = "";
    private int priority = 0;

    public MabNotification(int type, String title, String message, int priority) {
        super();
        this.type = type;
        if(this.type > maxType) {
            this.type = 0;
        }
        this.title = title;
        this.message = message;
        this.priority = priority;
    }

    /**
     * Reads the fields in the order writeToParcel writes them (int, string, string, int); changing
     * one order without the other misreads every later field. There is no type check here, so an
     * out-of-range type is reset only when getType is first called.
     */
    private MabNotification(Parcel in) {
        super();
        type = in.readInt();
        this.title = in.readString();
        this.message = in.readString();
        priority = in.readInt();
    }

    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(priority);

	}
	public static final Parcelable.Creator<MabNotification> CREATOR = new Parcelable.Creator() {
	    public MabNotification createFromParcel(Parcel in) {
	    	return new MabNotification(in);
	    }

	    public MabNotification[] newArray(int size) {
	      return new MabNotification[size];
	    }
	  };

    public int getType() {
        if(type > maxType) {
            type = 0;
        }
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null adds 0 and "".hashCode() is also 0, so titles that equals treats as the same hash
        // alike.
        result = prime * result + ((title == null) ? 0 : title.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        result = prime * result + type;
        result = prime * result + priority;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MabNotification o = (MabNotification) obj;
        // Null and empty text count as the same value: a null title against "" passes this check
        // and the next one, so the two compare equal.
        if((title == null || title.equals("")) !=
                (o.title == null || o.title.equals(""))
        ) {
            return false;
        }
        // Reached only when both sides are empty or both are non-empty; the null guards skip the
        // comparison when either side is null.
        if(title != null && o.title != null && !title.equals(o.title)) {
            return false;
        }

        // The same null-or-empty rule applied to message.
        if((message == null || message.equals("")) !=
                (o.message == null || o.message.equals(""))
                ) {
            return false;
        }
        if(message != null && o.message != null && !message.equals(o.message)) {
            return false;
        }
        if (type != o.type)
            return false;
        return priority == o.priority;
    }

    public int getPriority() {
        return priority;
    }
}
