/*
 * A Point that also carries a text label and an int kind, and can be passed through a Parcel. Its
 * constructors place the point by absolute coordinates, by fractions of the screen size, or by
 * percentages inside a view's on-screen bounds. writeToParcel and readFromParcel must keep the
 * same order: x, y, label, kind.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;

public class Rd_LabeledPoint extends Point implements Parcelable  {
    private String label;
    /**
     * Defaults to 0; the view-based constructors set it to the view's id.
     */
    private int kind = 0;
 
    public Rd_LabeledPoint() {
       super();
    }

	public Rd_LabeledPoint(int x, int y, String label) {
		super();
		this.x = x;
		this.y = y;
		this.setLabel(label);
	}

    /**
     * x and y are fractions of the screen size. For example, a width of 1080 with x 0.5 gives 540.
     * On SDK levels above 13 the size comes from getSize.
     */
    public Rd_LabeledPoint(Activity theActivity, float x, float y, String label) {
       super();
       Display display = theActivity.getWindowManager().getDefaultDisplay(); 
       int width;
       int height;
       if (Build.VERSION.SDK_INT > 13) {
          Point size = new Point();
          display.getSize(size);
          width = size.x;
          height = size.y;  }
       else {
          width = display.getWidth();  
          height = display.getHeight();  }
       this.x = (int) (width * x);
       this.y = (int) (height * y);
       this.setLabel(label);
    }

	/**
	 * The percentages run from 0 to 100 of the view's measured size. For example, a view at screen
	 * x 100 with measured width 200 and xPercent 50 gives x = 100 + 100 = 200. Before layout the
	 * measured size is 0, so the point is the view's top-left corner.
	 */
	public Rd_LabeledPoint(View theView, float xPercent, float yPercent, String label) {
		super();
		int[] location = new int[2];
		// Get the x,y location of this view
		theView.getLocationOnScreen(location);
		x = location[0] + Math.round(theView.getMeasuredWidth() * xPercent / 100);
		y = location[1] + Math.round(theView.getMeasuredHeight() * yPercent / 100);
		this.setLabel(label);
		this.setKind(theView.getId());
	}

	public Rd_LabeledPoint(View theView, String label) {
		// Places the point at the centre of the view.
		this(theView, 50f, 50f, label);
	}
 
    public String getLabel() {
       return label;  }
 
    public void setLabel(String label) {
       this.label = label;  }
 
    @Override
    public void writeToParcel(Parcel theParcel, int flags) {
       // The field order here must match readFromParcel.
       theParcel.writeInt(x);
       theParcel.writeInt(y);
       theParcel.writeString(label);
       theParcel.writeInt(kind);  }
 
    public void readFromParcel(Parcel theParcel) {
       x = theParcel.readInt();
       y = theParcel.readInt();
       label = theParcel.readString();
       kind = theParcel.readInt();  }
 
    /**
     * Builds a point with the no-argument constructor and then fills it from the parcel.
     */
    public static final Parcelable.Creator<Rd_LabeledPoint > CREATOR =
       new Parcelable.Creator<Rd_LabeledPoint >() {
          public Rd_LabeledPoint  createFromParcel(Parcel in) {
             return readPoint(in);  }
          public Rd_LabeledPoint  readPoint(Parcel theParcel) {
             Rd_LabeledPoint  point = new Rd_LabeledPoint ();
             point.readFromParcel(theParcel);
             return point;  }
          public Rd_LabeledPoint [] newArray(int size) {
             return newPointArray(size);  }
          public Rd_LabeledPoint [] newPointArray(int size) {
              return new Rd_LabeledPoint [size];  }
       };

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}  
 
}
